package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JPopupMenu;
import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import ncase.util.MenuGenerator;

/**
 * Tabbed pane that shows a popup menu when the selected tab is clicked with the
 * right mouse button.
 * <P>
 * The tabbed popup pane has several components
 * <OL>
 * <LI> A popup menu for each possible component following the tab - any number can be provided
 * <LI> client listeners (TabbedMenuPaneListener) notified on tab changes
 * </OL>
 * <P>
 * Note that the menu is shown from the <I>mousePressed(MouseEvent)</I> event.
 */
public class TabbedMenuPane extends JTabbedPane implements ChangeListener, MenuGenerator {
  
  
  
  /**
   * The pane serves as both the owner and the tab source of its own mouse adapter.
   */
  private TabMenuMouseAdapter mouseAdapter = new TabMenuMouseAdapter(this, this);

  /**
   * Holds TabbedMenuPaneListener entries, with no duplicates (see addTabSelectionListener).
   */
  private Vector listeners;
  
  public TabbedMenuPane() {
    
    // register the mouse adapter and this pane as its own change listener
    
    addMouseListener(mouseAdapter);
    // The pane listens to its own selection changes so it can arm the adapter's one-shot menu
    // block in stateChanged.
    addChangeListener(this);
    
    listeners = new Vector();
    
   
  }
  
  public void collapseMenu() {
    mouseAdapter.collapseMenu();
  }
  
 
  
  /**
   * Adds a tab selection listener unless it is already registered
   */
   
  public void addTabSelectionListener(TabbedMenuPaneListener selector) {
    if (!listeners.contains(selector)) 
      listeners.addElement(selector);
  }
  

  public void setMenu(Component c, JPopupMenu menu) {
    mouseAdapter.setMenu(c, menu);
  }

  public void removeMenu(Component component) {
    mouseAdapter.removeMenu(component);
  }
  
  /**
   * Executed when we detect a ChangeEvent
   */
  
  public void stateChanged(ChangeEvent e) {
    
    // Any tab change, whether by mouse or keyboard, makes the next mouse press be ignored for menu
    // purposes. This keeps the press that switched tabs from also opening the new tab's menu.
    mouseAdapter.disableMenu();
    
    // The loop ends when elementAt runs past the last listener and throws. An exception thrown by
    // a listener also ends it, so the listeners after that one are not notified.
    int a = 0;
    try {
      while (true) {
        ((TabbedMenuPaneListener) listeners.elementAt(a++)).stateChanged(this, e);
      }
    } catch (Exception ignore) { }
    
  }

  public JPopupMenu getJPopupMenu(Component contextHandle) {
    // Returns null when no menu is registered for the component.
    return (JPopupMenu) mouseAdapter.menus.get(contextHandle);
  }
  
  /**
   * Returns {@link Dimension Dimension(0,0)}
   */
   
  public Dimension getPreferredSize() { return new Dimension(0, 0); }

  /**
   * Returns {@link Dimension Dimension(0,0)}
   */
  
  public Dimension getMinimumSize() { return new Dimension(0, 0); }

  /**
   * Shows the popup menu of the selected tab on a right-click
   */
  
  private static class TabMenuMouseAdapter extends MouseAdapter 
                                           implements Serializable {
    
    private TabbedMenuPane tabs;
    private boolean menuDisabled;
    private Hashtable menus;
    private JPopupMenu lastMenu;
    private final TabbedMenuPane owner;
    
    public TabMenuMouseAdapter(final TabbedMenuPane owner, TabbedMenuPane jtp) {
      this.owner = owner;
      tabs = jtp;
      menus = new Hashtable();
      
    }
    
    public void disableMenu() {
      this.menuDisabled = true;
    }
    
    
    public void setMenu(Component c, JPopupMenu menu) {
      // A null menu unregisters the component, because Hashtable does not accept null values.
      if (menu == null) {
        removeMenu(c);
      } else {
        menus.put(c, menu);
      }
      
    }

    public void removeMenu(Component component) {
      menus.remove(component);
    }
    
    /**
     * Shows the menu if:
     * <OL> 
     * <LI> the press did not directly follow a tab change
     * <LI> mouse position is within one of the tabs
     * <LI> the tab under the mouse is the current tab
     * <LI> a menu exists for that tab's component
     * <LI> mouse is used with right button
     * </OL>
     */       
    
    public void mousePressed(MouseEvent e) {
      
      // The flag blocks exactly one press and is then cleared.
      if (menuDisabled) {
        menuDisabled = false;
        return;
      }
      
      int a = getTabIndexAt(e.getX(), e.getY());
      
      if (a<0) return;
      
      // Clicks on tabs other than the selected one never open a menu.
      if (a != tabs.getSelectedIndex()) return;
      
      Component tabA = tabs.getComponentAt(a);
      JPopupMenu popup = (JPopupMenu) menus.get(tabA);
      
      if ((popup != null) && SwingUtilities.isRightMouseButton(e)) {
        popup.show(tabs, e.getX(), e.getY());
        // Remembered so that collapseMenu can hide the menu later. Only the most recent menu is
        // tracked.
        lastMenu = popup;
      }
      
    }
      
    /**
     * Hides the last shown menu if it is still visible
     */
    private void collapseMenu() {
      if (null != lastMenu && lastMenu.isVisible()) {
        lastMenu.setVisible(false); 
      }
    }
    
    /**
     * Returns the tab index of a given coord pair or -1 if there isn't one
     */
    
    private int getTabIndexAt(int x, int y) {
      // Tabs are probed in order until getBoundsAt throws past the last index. A null bound ends
      // the search at once, so tabs after it are not checked.
      try {
        int a = 0;
        while (true) {
          Rectangle tabBounds = tabs.getBoundsAt(a);
          if (tabBounds == null) return -1;
          if (tabBounds.contains(x,y)) return a;
          a++;
        }
      } catch (Exception ignore) { /* ran past the last tab */ }
      
      return -1;
    }
    
  }

}
