/*
 * Stacks a titled toolbar above a vertical list of DataSourceView panels inside one bordered
 * panel, and keeps a group-wide state saying whether all, some or none of the members are
 * selected. Members report their own checkbox changes through selectionChanged, which recounts the
 * state and pushes it to the toolbar checkbox. That checkbox in turn drives setAllSelected on
 * every member. Clicking the toolbar title toggles a collapsed flag read by doLayout and
 * getPreferredSize, and clicking its sort label re-adds the members in comparator order. The
 * toolbar is always added as the first child, so it is laid out on top.
 */
package com.jaltetia.client.swing.datasource;

import com.jaltetia.client.swing.util.DataSourceNameAlpheticalOrder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

public class DataSourceGroup extends JPanel { 

  /**
   * Member views in display order; kept in step with the panel's children, which hold the toolbar
   * followed by these same views.
   */
  private Vector sources;
  private GroupToolBar toolBar;
  /**
   * When true, doLayout moves every member out of view and getPreferredSize counts only the
   * toolbar; toggled by clicking the toolbar title.
   */
  private boolean collapsed = false;
  /**
   * Cleared by setAllSelected while it changes members one by one, so the selectionChanged
   * callback each change triggers skips the recount until the loop ends.
   */
  private boolean primedForChange = true;

  /**
   * the group already has members and all are selected
   */
  public static final int ALL_SELECTED = 1;
  /**
   * none of the members are selected
   */
  public static final int NONE_SELECTED = 2;
  /**
   * the group already has members and some but not all are selected
   */
  public static final int SOME_SELECTED = 3;

  /**
   * One of ALL_SELECTED, NONE_SELECTED or SOME_SELECTED; every assignment is followed by pushing
   * it to the toolbar.
   */
  private int state;

  public DataSourceGroup(String title) { 
    sources = new Vector();
    setLayout(null);
    setBorder(BorderFactory.createLineBorder((java.awt.Color.black)));
    // Added first so it is child 0 and is laid out above every member.
    toolBar = new GroupToolBar(this, title);
    add(toolBar);
    // We start NONE_SELECTED
    state = NONE_SELECTED;
    toolBar.setState(state);
  }

  public DataSourceGroup() { 
    this("");
  }

  // If it is empty, it is not visible
  public boolean isVisible() { 
    // An empty group also reports a zero preferred size, so it takes no room in its container.
    return super.isVisible() && !sources.isEmpty();
  }

  /**
   * Stacks children from a 4-pixel inset, each at its preferred height and the panel width minus
   * 8. When collapsed, every child is first placed one panel width to the right, outside the
   * visible area, and then the toolbar alone is moved back to the left inset.
   */
  public void doLayout() { 
    int x = 4;
    int y = 4;

    Dimension d = getSize();

    if (collapsed) { 
      x += d.width;
    }

    for(int i = 0; i < getComponentCount(); i++) { 
      JComponent c = (JComponent)getComponent(i);
      Dimension pref = c.getPreferredSize();
      c.setBounds(x, y, d.width - 8, pref.height);
      y += pref.height;
    }
    if (collapsed) { 
      x -= d.width;
      // again, have to layout the preferreds :-(
      y = 4;
      Dimension pref = toolBar.getPreferredSize();
      toolBar.setBounds(x,y, d.width - 8, pref.height);
      y += pref.height;
    }
  }

  /**
   * Width is the widest counted child plus 8, and height is the children's heights plus 8 for the
   * top and bottom insets; a 150x40 toolbar and two 200x60 members give 208x168 expanded and
   * 158x48 collapsed.
   */
  public Dimension getPreferredSize() { 
    Dimension rtn = new Dimension(0, 8);
    Dimension pref;

    if (!isVisible()) { 
      return new Dimension(0, 0);
    }

    if (collapsed) { 
      pref = toolBar.getPreferredSize();
      if (pref.width > rtn.width) { 
        rtn.width = pref.width;
      }
      rtn.height += pref.height;
    } else { 
      for(int i = 0; i < getComponentCount(); i++) { 
        pref = ((JComponent)getComponent(i)).getPreferredSize();
        if (pref.width > rtn.width) { 
          rtn.width = pref.width;
        }
        rtn.height += pref.height;
      }
    }

    rtn.width += 8;

    return rtn;
  }

  /**
   * A view that is already a member is ignored. The group state is recomputed when the new member
   * breaks the current uniform state.
   */
  public void addDataSource(DataSourceView source) { 
    // With the group at NONE_SELECTED, adding a selected view gives ALL_SELECTED if the group was
    // empty and SOME_SELECTED otherwise; a group already at SOME_SELECTED stays mixed whatever is
    // added.
    if (!sources.contains(source)) { 
      sources.add(source);
      add(source);
      // The back reference lets the view report its checkbox changes through selectionChanged.
      source.setGroup(this);
      invalidate();
      boolean selected = source.isSelected();
      if ((selected && (state == NONE_SELECTED)) || 
          (!selected && (state == ALL_SELECTED))) { 
        state = getGroupSelectedState();
        toolBar.setState(state);
      }
    }
  }

  public void removeDataSource(DataSourceView source) { 
    if (sources.contains(source)) { 
      sources.remove(source);
      remove(source);
      // Clearing the reference stops the removed view from notifying this group.
      source.setGroup(null);
      invalidate();
      // Removing the last member gives NONE_SELECTED, the result of counting an empty list.
      state = getGroupSelectedState();
      toolBar.setState(state);
    }
  }

  /**
   * Each view is detached from the panel and has its group link cleared before the list is
   * emptied, so none keeps notifying this group.
   */
  public void removeAllDataSources() { 
    DataSourceView source = null;
    for(int i = 0; i < sources.size(); i++) { 
      source = (DataSourceView)sources.get(i);
      remove(source);
      source.setGroup(null);
    }
    sources.clear();
    invalidate();
  }

  /**
   * Each changed member saves its setting and calls back into selectionChanged, which is ignored
   * while primedForChange is false; the state is then recounted once after the loop. Members
   * already in the requested state are left untouched, so they are not saved again.
   */
  public void setAllSelected(boolean selected) { 
    // OK, turn off the primedForChange to avoid a cascading 
    // of notifications
    primedForChange = false;
    DataSourceView source = null;

    for(int i = 0; i < sources.size(); i++) { 
      source = (DataSourceView)sources.get(i);
      if (source.isSelected() != selected) { 
        source.setSelected(selected);
      }
    }
    primedForChange = true;
    state = getGroupSelectedState();
    toolBar.setState(state);
  }

  /**
   * Records whether any member is selected and whether any is not: both gives SOME_SELECTED, only
   * selected ones give ALL_SELECTED, and anything else, an empty group included, gives
   * NONE_SELECTED.
   */
  public int getGroupSelectedState() { 
    boolean one = false;
    boolean zero = false;
    DataSourceView source = null;

    for(int i = 0; i < sources.size(); i++) { 
      source = (DataSourceView)sources.get(i);
      if (source.isSelected()) { 
        one = true;
      } else {
        zero = true;
      }
    }
    if (one && zero) { 
      return SOME_SELECTED;
    } else if (one) { 
      return ALL_SELECTED;
    } else {
      return NONE_SELECTED;
    }
  }

  public void selectionChanged(DataSourceView source) { 
    // Calls from views that are not members, or that arrive during setAllSelected, are ignored.
    if (primedForChange && sources.contains(source)) { 
      state = getGroupSelectedState();
      toolBar.setState(state);
    } 
  }

  /**
   * Rebuilds the child list from scratch: the toolbar goes back first so it stays on top, then the
   * members in their newly sorted order, and revalidate triggers a fresh layout.
   */
  public void sortSourcesByName(Comparator comparator) { 
    removeAll();
    add(toolBar);
    Collections.sort(sources, comparator);
    
    for(int i = 0; i < sources.size(); i++) { 
      add((Component)sources.get(i));
    }
    revalidate();
  }

  
  /**
   * Header for the group: a title label that toggles collapse, a sort label at the right edge, and
   * below them a checkbox that selects or clears every member.
   */
  private static class GroupToolBar extends JPanel implements ActionListener, 
                                                              MouseListener {

    private JLabel label;
    private JCheckBox groupSwitch;
    private JLabel azOrderButton;
    private boolean orderReverse;
    private Icon rwu;
    private Icon usd;

    private final DataSourceGroup group;

    public GroupToolBar(DataSourceGroup group, String title) {
      this(group);
      label.setText(title);
    }

    public GroupToolBar(DataSourceGroup group) { 
      super();
      this.group = group;
      orderReverse = false;
      setLayout(null);
      setFont(NCaseUI.getFont("Query.font", new Font("ariel", Font.PLAIN, 12)));

      // Created before chooseLabelIcon, which replaces this icon according to the collapsed flag
      // it reads through the group field set above.
      label = new JLabel(NCaseUI.getIcon("open.gif"), JLabel.LEADING);
      chooseLabelIcon();
      label.addMouseListener(this);
      add(label);

      azOrderButton = new JLabel(NCaseUI.getIcon("Alphabetical.gif"), 
                             JLabel.TRAILING);

      // The two icons the sort label alternates between; mouseClicked swaps them after each sort.
      rwu = NCaseUI.getIcon("Alphabetical.gif");
      usd = NCaseUI.getIcon("ReverseAlphabetical.gif");
      azOrderButton.addMouseListener(this);
      add(azOrderButton);

      // Clicks reach actionPerformed, which applies the checkbox state to every member; setState
      // later swaps the unselected icon as the group state changes.
      groupSwitch = new JCheckBox(NCaseUI.getTranslation("Search whole group"));
      groupSwitch.setToolTipText(NCaseUI.getTranslation("Search whole group"));
      groupSwitch.addActionListener(this);
      groupSwitch.setBackground(getBackground());
      groupSwitch.setIcon(NCaseUI.getIcon("off.gif"));
      groupSwitch.setSelectedIcon(NCaseUI.getIcon("on.gif"));
      add(groupSwitch);
    }

    /**
     * The title takes the width left of the sort label, the sort label sits 4 pixels from the
     * right edge, and the checkbox spans the full width on the next row, placed below the sort
     * label's height.
     */
    public void doLayout() { 
      int x = 4;
      int y = 4;

      Dimension d = getSize();

      Dimension pref = label.getPreferredSize();
      Dimension abpref = azOrderButton.getPreferredSize();
      label.setBounds(x, y, d.width - abpref.width - 8, pref.height);
      azOrderButton.setBounds(d.width - abpref.width - 4, y, abpref.width, abpref.height);

      y += abpref.height;

      pref = groupSwitch.getPreferredSize();
      groupSwitch.setBounds(x, y, d.width - 8, pref.height);
    }

    /**
     * Width is the title plus the sort label, or the checkbox if that is wider; height is 8 of
     * insets plus the taller of title and sort label plus the checkbox. A 100x16 title, a 20x20
     * sort label and a 140x24 checkbox give 140x52.
     */
    public Dimension getPreferredSize() { 
      Dimension rtn = new Dimension(0, 8);
      Dimension pref = label.getPreferredSize();

      if (pref.width > rtn.width) { 
        rtn.width = pref.width;
      }
      rtn.height += pref.height;

      Dimension abpref = azOrderButton.getPreferredSize();
      rtn.width += abpref.width;
      if (abpref.height > pref.height) { 
        rtn.height += (abpref.height - pref.height);
      }

      pref = groupSwitch.getPreferredSize();
      if (pref.width > rtn.width) { 
        rtn.width = pref.width;
      }
      rtn.height += pref.height;

      return rtn;
    }

    // ActionListener interface
    public void actionPerformed(ActionEvent event) { 
      // The checkbox shows selected only for ALL_SELECTED, so clicking it in a mixed group selects
      // every member.
      if (event.getSource() == groupSwitch) { 
        group.setAllSelected(groupSwitch.isSelected());
      }
    }

    private void chooseLabelIcon() { 
      if (group.collapsed) { 
        label.setIcon(NCaseUI.getIcon("closed.gif"));
      } else {
        label.setIcon(NCaseUI.getIcon("open.gif"));
      }
      // revalidate marks this bar and its ancestors, the group included, as needing layout, so a
      // collapse toggle re-runs the group's doLayout.
      revalidate();
    }

    /**
     * Only the unselected icon changes here; a selected box shows the on icon set in the
     * constructor. SOME_SELECTED clears the box with the partial icon, and any other value,
     * NONE_SELECTED included, clears it with the off icon.
     */
    private void setState(int state) { 
      switch(state) { 
      case ALL_SELECTED:
        groupSwitch.setSelected(true);
        groupSwitch.setIcon(NCaseUI.getIcon("off.gif"));
        break;
      case SOME_SELECTED:
        groupSwitch.setSelected(false);
        groupSwitch.setIcon(NCaseUI.getIcon("partiallyon.gif"));
        break;
      default:
        groupSwitch.setSelected(false);
        groupSwitch.setIcon(NCaseUI.getIcon("off.gif"));
        break;
      }
    }

    // MouseListener interface
    public void mouseClicked(MouseEvent event) { 
      if (event.getSource() == label) { 
        // Writes the group's private flag directly, which a nested class may do.
        group.collapsed = !group.collapsed;
        chooseLabelIcon();
      } 

      else if (event.getSource() == azOrderButton) {
        // Sorts with the current flag and then flips it, so successive clicks pass alternating
        // values; the icon set afterwards matches the flag the next click will pass.
        group.sortSourcesByName(new DataSourceNameAlpheticalOrder(orderReverse));
        orderReverse = !orderReverse;
        if (orderReverse) {
          azOrderButton.setIcon(usd);
        } else {
          azOrderButton.setIcon(rwu);
        }
      }
    }

    /**
     * Only clicks are used; the other mouse events are ignored.
     */
    public void mouseEntered(MouseEvent event) { 
    }
    public void mouseExited(MouseEvent event) { 
    }
    public void mousePressed(MouseEvent event) { 
    }
    public void mouseReleased(MouseEvent event) { 
    }
  }
}
