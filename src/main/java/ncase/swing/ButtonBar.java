package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;

import ncase.util.MenuGenerator;
import ncase.util.NCaseUI;

/**
 * This class is a utility class for arranging a group of buttons in a 
 * linear arrangement. Buttons are divided into contiguous groups and
 * the proper margins are drawn to indicate the grouping. Buttons
 * can be added individually or in exclusive groups. In an exclusive
 * group only one button can be active at any given time. Buttons
 * are defined with an associated icon as well as a rollover icon.
 */
public class ButtonBar extends JPanel implements ActionListener {
	/**
	 * Associates a component with the button group. The
	 * ButtonBar uses this information to visually group
	 * the buttons (e.g, see getGroupEndButtonIndex).
	 */
	private final static String GROUP_PROPERTY = "GRP";
	/**
	 * Associates a possible pulldown menu with a component.
	 * A ButtonBar places a pulldown button beside components
	 * with this property (e.g., see doLayout).
	 */
	private final static String ASSOCIATED_MENU = "MENU";
	/**
	 * The icon used for the pulldown menu button.
	 */
	private final static Icon triangle = new PullDownMenuIcon();
	/**
	 * The width of the PullDownButton.
	 */
	private final static int PULLDOWN_BUTTON_WIDTH = 16;
	/**
	 * The width of the gap between groups of buttons on the
	 * ButtonBar.
	 */
	private final static int GROUP_GAP = 4;
	/**
	 * True if the visual indicators for the handles should
	 * not be drawn at the front edge of the ButtonBar.
	 */
	private boolean hideHandles = false;
	
	protected ActionListener listener;
	/**
	 * The horizontal gap between buttons.
	 */
	protected int hgap = 2;
	/**
	 * Top inset in the ButtonBar.
	 */
	protected int top = 2;
	/**
	 * Left inset in the ButtonBar.
	 */
	protected int left = 12;
	/**
	 * Bottom inset in the ButtonBar.
	 */
	protected int bottom = 2;
	/**
	 * Right inset in the ButtonBar.
	 */
	protected int right = 2;
	/**
	 * Constructor for a ButtonBar. A ButtonBar keeps track of its
	 * ActionListener so it can install sub-components.
	 *
	 * @param al The ActionListener that is associated with this ButtonBar.
	 */
	public ButtonBar(ActionListener al) {
		listener = al;
		
		setBackground(NCaseUI.getColor("Toolbar.background", SystemColor.control));
		setFont(new Font("Arial", Font.PLAIN, 11));
		setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
		// don't use a proper layout manager, but have doLayout
		// do the work and do it programatically.
		setLayout(null);
	}
	/**
	 * Adds a BarButton to this ButtonBar.
	 *
	 * @param b The BarButton to add to this ButtonBar.
	 * @param buttonGroup The name of the group that this button should
	 *        associate with.
	 */
	public void addButton(BarButton b, String buttonGroup) {
		addButton(b, buttonGroup, null);
	}
	/**
	 * Adds a BarButton with an associated pulldown menu to this ButtonBar.
	 *
	 * @param b The BarButton to add to this ButtonBar.
	 * @param buttonGroup The name of the group that this button should
	 *        associate with.
	 * @param pulldownMenu A JMenu to associate with the button.
	 */
	public void addButton(BarButton b, String buttonGroup, JMenu pulldownMenu) {
		addButton(b, buttonGroup, pulldownMenu, false);
	}
	/**
	 * Adds a BarButton with an associated pulldown menu to this ButtonBar.
	 *
	 * @param b The BarButton to add to this ButtonBar.
	 * @param buttonGroup The name of the group that this button should
	 *        associate with.
	 * @param pulldownMenu A JMenu to associate with the button.
	 * @param isMenuAction True if pressing the button should also
	 *        show the pulldown menu.
	 */
	public void addButton(BarButton b, String buttonGroup, JMenu pulldownMenu, boolean isMenuAction) {
		// Group membership lives in this client property, and layout, painting, enabling and
		// exclusive selection all compare it with equals. A null group puts the button in no
		// group.
		b.putClientProperty(this.GROUP_PROPERTY, buttonGroup);
		
		add(b);
		
		// do we need to add in a pulldown menu as well?
		if (pulldownMenu != null) {
			// The pulldown is added right after its button. Only the button carries
			// ASSOCIATED_MENU, so getMenuCount counts one per pulldown.
			PullDownButton pdb = new PullDownButton(this, b, pulldownMenu);
			b.putClientProperty(this.ASSOCIATED_MENU, pdb);
			b.addAssociatedMenuButton(pdb, isMenuAction);
			// Only items already in the menu get this bar as a listener. Items added later are not
			// registered.
			pdb.addMenuListener(this);
			add(pdb);
		}	
	}
	/**
	 * Enable or disable a given button.
	 *
	 * @param buttonKey The name of the button to be changed.
	 * @param selected Whether or not the button should be enabled.
	 */
	public void setButtonEnabled(String buttonKey, boolean selected) {
		BarButton b = getButton(buttonKey);
		if (b == null) {
			return;
		}
		b.setEnabled(selected);
	}
	/**
	 * Set the associated action and rollover icon for a given button.
	 *
	 * @param buttonKey The name of the button to be changed.
	 * @param actionCommand The key used to identify the ActionEvent.
	 * @param rolloverIcon The icon used when the button is 'rolled over'.
	 */
	public void setButtonAction(String buttonKey, String actionCommand, Icon rolloverIcon) {
		BarButton b = getButton(buttonKey);
		if (b == null) {
			return;
		}
		b.setActionCommand(actionCommand);
		b.setRolloverIcon(rolloverIcon);
	}
	/**
	 * Set the associated pulldown menu for a given button.
	 *
	 * @param buttonKey The name of the button to be changed.
	 * @param menu The JMenu to be put on the pulldownMenu button for
	 *             that given icon.
	 */
	public void setButtonMenu(String buttonKey, JMenu menu) {
		BarButton b = getButton(buttonKey);
		if (b == null) {
			return;
		}
		// The new menu's items are given this bar as a listener, so choosing them updates the
		// button's icon.
		PullDownButton pdb = b.getAssociatedMenuButton();
		if (pdb == null) {
			return;
		}
		pdb.setMenu(menu);
		pdb.addMenuListener(this);
	}
	/**
	 * Enable or disable all the buttons in a given group.
	 *
	 * @param groupKey The name of the group whose buttons to change.
	 * @param enabled If true then set all buttons in the group to enabled. Otherwise disable them.
	 */
	public void setButtonGroupEnabled(String groupKey, boolean enabled) {
		// The loop has no bound. getComponent throws once kl passes the last child, and the empty
		// catch ends the walk. Any other exception from a child also ends it at that point.
		try {
		        int	kl = 0;
		        for (;;) {
				// PullDownButtons never carry the group property. Only BarButtons match here, and
				// their setEnabled forwards to the attached pulldown.
				JComponent component = (JComponent)getComponent(kl++);
				String key = (String)component.getClientProperty(this.GROUP_PROPERTY);
				if ((key != null) && key.equals(groupKey)) { // enable it
		        		component.setEnabled(enabled);
		        	}
		        }
		} catch (Exception e) {}
	}
	/**
	 * Sets the pressed state for a given button in the ButtonBar. The
	 * visual representation of the toolbar button to the user will
	 * be changed.
	 *
	 * @param buttonKey The name of the button to be changed.
	 * @param pressed Whether or not the button is to be depressed.
	 */
	public void setButtonPressed(String buttonKey, boolean pressed) {
		BarButton b = getButton(buttonKey);
		if (b == null) {
			return;
		}
		b.setPressed(pressed);
	}
	/**
	 * Get the pressed state for a given button in the ButtonBar.
	 *
	 * @param buttonKey The name of the button to be inspected.
	 * @return The current pressed state of the button.
	 */
	public boolean getButtonPressed(String buttonKey) {
		BarButton b = getButton(buttonKey);
		if (b == null) {
			return false;
		}
		return b.isSelected();
	}

	/**
	 * Turn all buttons in a group to be mutally exclusive.
	 * @param groupKey The name of the group whose buttons to make exclusive.
	 * @param defaultKey The button to initially make active.
	 */
	public void setExclusiveGroup(String groupKey, String defaultKey) {
		// Each call adds this bar as an ActionListener again. The loop ends by exception, as in
		// setButtonGroupEnabled.
		try {
		        int	kl = 0;
		        for (;;) {
				JComponent component = (JComponent)getComponent(kl++);
			  	String key = (String)component.getClientProperty(this.GROUP_PROPERTY);
				
				if ((key != null) && key.equals(groupKey)) { // set it
					((BarButton)component).setExclusive(true);
					// we need to add ourself as a listener so we can click
					// to change groups
					((BarButton)component).addActionListener(this);
				}
		        }
		} catch (Exception e) {}

		// This runs after the loop so the default is pressed once the group is exclusive. A null
		// or unmatched key changes nothing.
		this.setButtonPressed(defaultKey, true);
	}
	/**
	 * Turn on or off the availability of all buttons on the
	 * ButtonBar.
	 *
	 * @param enabled The new enabled status.
	 */
	public void setButtonsEnabled(boolean enabled) {
		try {
		        int	kl = 0;
		        for (;;) {
				JComponent component = (JComponent)getComponent(kl++);
				// PullDownButtons are reached too, but their setEnabled only swaps the arrow icon.
				component.setEnabled(enabled);
		        }
		} catch (Exception e) {}
	}
	/**
	 * Get a BarButton from a name.
	 *
	 * @param key The button to get.
	 * @return The BarButton, or null if it is not found.
	 */
	protected BarButton getButton(String key) {
		// This ends by exception, as above. A null key throws inside the try and gives null.
		try {
		        int	kl = 0;
		        for (;;) {
				Component component = getComponent(kl++);
				
				if (component instanceof BarButton) {
		        		BarButton b = (BarButton)component;
		        
		        		// This is a prefix match, so the first BarButton in add order whose
		        		// command starts with key wins. A key that prefixes another button's
		        		// command returns that button if it was added first.
		        		if (b.getActionCommand().startsWith(key)) {
		        			return b;
		        		}
		        	}
		        }
		} catch (Exception e) {}
		
		return null;
	}
	/** 
	 * Get the insets used for this component.
	 *
	 * @return The insets used by this component.
	 */
	public Insets getInsets() {
		// The insets are built from the fields on each call, so the border's own insets never
		// count. setLeftMargin takes effect at the next layout and paint.
		return new Insets(this.top, this.left, this.bottom, this.right);
	}
	/**
	 * Set the insets for the left edge of the ButtonBar. This will override the
	 * insets returned in getInsets for the left side of the ButtonBar.
	 *
	 * @param newLeft The new left margin of the ButtonBar.
	 */
	public void setLeftMargin(int newLeft) {
		this.left = newLeft;
	}
	/**
	 * Figure out what size we should be.
	 *
	 * @return The desired size of the ButtonBar.
	 */
	public Dimension getPreferredSize() {
		// Example: four buttons at most 24x30, groups A,A,B,C, no menus. Width is 4*24=96, plus
		// 3*2 hgap gives 102, plus 2 transitions * 4 gives 110, plus insets 12+2 gives 124. Height
		// is 30+2+2=34.
		Dimension d = getMaxButtonDimensions();
		int count = getComponentCount();
		int stopIndex, countIndex, menuCount;
		
		menuCount = getMenuCount();
		// Components are buttons plus pulldowns, and menuCount equals the number of pulldowns, so
		// this is the number of BarButtons.
		stopIndex = (count - menuCount);
		countIndex = groupChangeCount();
		
		d.width *= stopIndex;

		if (stopIndex > 1) {
			d.width += ((stopIndex - 1) * hgap);
		}
		if (countIndex > 0) {
			d.width += (countIndex * GROUP_GAP);
		}
		if (menuCount > 0) {
			d.width += (menuCount * PULLDOWN_BUTTON_WIDTH);
		}
		
		d.width+=left + right;
		d.height += top + bottom;

		return d;
	}
	/**
	 * Get the maximum stepping distance between buttons. The buttons
	 * can have different sizes for the icons. Since we don't want
	 * a ragged look, normalize the widths of the buttons so they are
	 * all the size of the biggest one.
	 *
	 * @return The maximum button size in the ButtonBar. 
	 */
	protected Dimension getMaxButtonDimensions() {
		// Only BarButtons count. With none the result is 0x0, and the preferred size is just the
		// insets, 14x4.
		Dimension d = new Dimension();
		
		for (int kl=0; kl < getComponentCount(); kl++) {
			Component component = getComponent(kl);
			if (component instanceof BarButton) {
				Dimension tmp = component.getPreferredSize();
				if (tmp.width > d.width) {
					d.width = tmp.width;
				}
				if (tmp.height > d.height) {
					d.height = tmp.height;
				}
			}
		}
		return d;
	}
	/**
	 * Find the total number of pulldown menus in the ButtonBar.
	 *
	 * @return The number of pulldown menus.
	 */
	protected int getMenuCount() {
		int count = 0;
		
		for (int kl=0; kl < getComponentCount(); kl++) {
			Component component = (JComponent)getComponent(kl);
			// This counts BarButtons that own a pulldown. The pulldowns themselves never get this
			// property.
			if (((JComponent)component).getClientProperty(this.ASSOCIATED_MENU) != null) {
				count++;
			}
		}
		return count;
	}
	/**
	 * For our exclusive group features, handle an ActionEvent
	 * from a button, a pulldown button or a pulldown menu item.
	 *
	 * @param e The ActionEvent which triggered this function.
	 */
	public void actionPerformed(ActionEvent e) {
		Object source = e.getSource();
		String actionCommand = e.getActionCommand();
		
		if (source instanceof BarButton) {
			// explicit change in states for this group
			BarButton bb = (BarButton)source;
			
			if (bb.getExclusive()) {
				setExclusiveSelection(bb);
			}
		} else if (source instanceof PullDownButton) {
			// select the icon
			PullDownButton pdb;
			
			Icon subIcon;
			BarButton parentButton;
			
			pdb = (PullDownButton)e.getSource();			
			// If no item has this command, the icon is null and the button's rollover and selected
			// icons are cleared.
			subIcon = pdb.getMenuIcon(actionCommand);
			parentButton = pdb.getParentButton();
			
			// whether or not we have a pressed icon,
			// leave selected
			parentButton.setRolloverIcon(subIcon);
			parentButton.setSelectedIcon(subIcon);

			// Only a menu follower takes the item's command. After that, getButton finds it by the
			// new command.
			if (parentButton.followsMenu()) {
				parentButton.setActionCommand(actionCommand);
			}
		} else if (source instanceof JMenuItem) {
			// check for a modal setting in the JMenuItem
			JMenuItem mi = (JMenuItem)source;
			
			// An item with a "non-modal" client property of any value leaves the button's icons
			// and command alone.
			Object wantsNonModalProperty = mi.getClientProperty("non-modal");
			
			if (wantsNonModalProperty == null) {
				Icon subIcon = ((JMenuItem)source).getIcon();
				PullDownButton pdb = getMenuOwner((JMenuItem)source);
				BarButton bb = pdb.getParentButton();
				
				bb.setRolloverIcon(subIcon);
				bb.setSelectedIcon(subIcon);
				
				if (bb.followsMenu()) {
					bb.setActionCommand(actionCommand);
				}
			}
		}
	}
	/**
	 * Find the pulldown button which owns the JMenuItem.
	 *
	 * @param mi The item to search for.
	 * @return The owner, if found, otherwise return null.
	 */
	protected PullDownButton getMenuOwner(JMenuItem mi) {
		try {
		        int	kl = 0;
		        for (;;) {
				Component component = (JComponent)getComponent(kl++);
			  	if (component instanceof PullDownButton) {
			  		PullDownButton pdb = (PullDownButton)component;
			  		if (pdb.isSubItem(mi)) {
			  			return pdb;
			  		}
			  	}
		        }
		} catch (Exception e) {}
	
		return null;
	}
	/**
	 * Set the depressed rollover icon for the given button. This
	 * routine may be called by implementors to override the common
	 * 'ro' icon which indicates the depression.
	 *
	 * @param key The name of the button to change.
	 * @param iconKey The resource key from which to extract the icon.
	 */
	protected void setPressedIcon(String key, String iconKey) {
		setPressedIcon(getButton(key), iconKey);
	}
	/**
	 * Set the depressed rollover icon for the given button. This
	 * routine may be called by implementors to override the common
	 * 'ro' icon which indicates the depression.
	 *
	 * @param b The button to change.
	 * @param iconKey The resource key from which to extract the icon.
	 */
	protected void setPressedIcon(BarButton b, String iconKey) {
		b.setRolloverIcon(NCaseUI.getIcon(iconKey));
		b.setSelectedIcon(NCaseUI.getIcon(iconKey));
	}
	/**
	 * Change the visual selection for a buttongroup.
	 *
	 * @param key The name of the button to change.
	 */
	protected void setExclusiveSelection(String key) {
		setExclusiveSelection(getButton(key));
	}
	/**
	 * Change the visual selection for a buttongroup.
	 *
	 * @param selected The selected button.
	 */
	protected void setExclusiveSelection(BarButton selected) {
		// Every member of the selected button's group is cast to BarButton. Only the selected one
		// ends up pressed, so a named group has exactly one pressed button.
		String key = (String)selected.getClientProperty(this.GROUP_PROPERTY);

		try {
		        int	kl = 0;
		        for (;;) {
				JComponent component = (JComponent)getComponent(kl++);
			  	String groupKey = (String)component.getClientProperty(this.GROUP_PROPERTY);
		  		
		  		if ((groupKey != null) && groupKey.equals(key)) { // set it
		  			((BarButton)component).setPressed(component == selected);
				}
		        }
		} catch (Exception e) {}
	}
	/**
	 * Lay out buttons in the ButtonBar. All components that
	 * are children of the ButtonBar will be placed in the
	 * ButtonBar, one by one. Components will be normalized to the maximum
	 * size among buttons. Gaps will be inserted between groups
	 * of buttons.
	 */
	public void doLayout() {
		// This ends by exception, like the other component walks. A partial layout is kept if a
		// child throws.
		Dimension d = getMaxButtonDimensions();
		int xPos = left;
		int yPos = top;
		int i;
		String groupKey;

		groupKey = null;
		try {
		        for (i=0; ; i++) {
				JComponent component = (JComponent)getComponent(i);
	  			
				// A pulldown is positioned with its owning button below, not in this pass.
				if (component instanceof PullDownButton) {
					continue;
				}
				
				Object _groupKey = component.getClientProperty(this.GROUP_PROPERTY);
				
				// The first component gets no gap. A gap is added when the group name changes or a
				// named group gives way to an ungrouped button, but never between two ungrouped
				// buttons.
				if (i > 0) {
					// add a gap between groups
					if (_groupKey == null) {
						if (groupKey != null) {
							xPos += GROUP_GAP;
						}
					} else if ((groupKey == null) || !groupKey.equals((String)_groupKey)) {
						xPos += GROUP_GAP;
					}
				}

				if (_groupKey != null) {
					groupKey = (String)_groupKey;
				} else {
					groupKey = null;
				}
					
				// Every button gets the same maximum size, so buttons with smaller icons are
				// widened to match.
				component.setBounds(xPos, yPos, d.width, d.height);
				
				Object q = component.getClientProperty(this.ASSOCIATED_MENU);
				if (q != null) {
					PullDownButton pdb = (PullDownButton)q;
					Dimension d2 = pdb.getPreferredSize();
					// The pulldown sits flush against the button's right edge. It takes its own
					// width of 16 and the attached button's preferred height.
					pdb.setBounds(xPos + d.width, yPos, d2.width, d2.height);
					xPos += d2.width;
				}
				
				// Example: with d.width 24 and a pulldown, the next button starts 24+16+2=42
				// further on, plus 4 if its group differs.
				xPos += d.width + hgap;
		        }
	        } catch (Exception e) {}
	}
	/**
	 * Return the number of transitions from one group to another
	 * inside this ButtonBar.
	 *
	 * @return The number of group to group transitions.
	 */
	public int groupChangeCount() {
		// Each found group end is followed by another group, so this is the number of groups minus
		// one. An empty bar gives 0.
		int pos = 0;
		int count = 0;
		
		while ((pos=getGroupEndButtonIndex(pos)) >= 0) {
			pos++;
			count++;
		}
		
		return count;
	}
	/**
	 * Draw the ButtonBar. In addition to the components themselves,
	 * this class draws the front handle and a visual division
	 * between button groups.
	 *
	 * @param g The graphics context to draw to.
	 */
	public void paint(Graphics g) {
		int i;
		int xPos, yPos, height;
		super.paint(g);
		
		int pos = 0;

		// draw start position grip
		xPos = left - 7;
		yPos = top + 4;
		// The grip and dividers stay 4 pixels clear of the top and bottom insets.
		height = getSize().height - (top + bottom + 8);
		
		if (!hideHandles) {
			g.setColor(Color.white);
			for (i=0; i < 1; i++) {
				g.drawLine(xPos, yPos, xPos, yPos + height);
				xPos++;
			}
			g.setColor(Color.gray);
			for (i=0; i < 2; i++) {
				g.drawLine(xPos, yPos, xPos, yPos + height);
				xPos++;
			}
			// These two short gray lines form a small tick at the grip's bottom end.
			g.drawLine(xPos - 3, yPos + height - 1, xPos - 1, yPos + height - 1);
			g.drawLine(xPos - 3, yPos + height, xPos - 1, yPos + height);
		}
		
		// now add in the dividers between all groups
		while ((pos=getGroupEndButtonIndex(pos)) >= 0) {
			JComponent component = (JComponent)getComponent(pos);
			Rectangle r = component.getBounds();
			// When the group's last button owns a pulldown, the divider follows the pulldown's
			// right edge instead.
			Object q = component.getClientProperty(this.ASSOCIATED_MENU);
			if (q != null) {
				PullDownButton pdb = (PullDownButton)q;
				r = pdb.getBounds();
			}
			
			// The divider is 2 pixels right of the group's edge, half of GROUP_GAP, as a gray line
			// with a white line beside it.
			xPos = r.x + r.width+2;
			yPos = top+4;
			height = getSize().height - (top + bottom + 8);
			
			g.setColor(Color.gray);
			g.drawLine(xPos, yPos, xPos, yPos + height);
			xPos++;
			g.setColor(Color.white);
			g.drawLine(xPos, yPos, xPos, yPos + height);
			pos++;
		}
	}
	
	/**
	 * This only affects painting. The left inset stays the same.
	 */
	public void setHandlesEnabled(boolean newVal) {
		this.hideHandles = !newVal;
	}
	/**
	 * Find the index of the first button encountered at the end
	 * of a series.
	 *
	 * @param index A starting point to seek from.
	 * @return The index at the end of a button group, or -1 if
	 *         there are no more buttons in a group.
	 */
	public int getGroupEndButtonIndex(int index) {
		// Example: [A1, A2, pd(A2), B1] from 0 scans A1, A2, skips pd, stops at B1 and returns 2,
		// the pulldown. From 3 the scan runs off the end and gives -1.
		try {
			for (;;) {
				Component component = getComponent(index);
				if (component instanceof BarButton) {
					break;
				}
				index++;
			}
			
	        	String key = (String)((JComponent)getComponent(index)).getClientProperty(this.GROUP_PROPERTY);
			Component component;
			for (index++;; index++) {
				component = getComponent(index);
				if (!(component instanceof BarButton)) {
					continue;
				}
				String _key = (String)((JComponent)component).getClientProperty(this.GROUP_PROPERTY);
				// A null group matches only another null group.
				if ((key == null) ? (_key != null) : !key.equals(_key)) {
					break;
				}
			}
		
			// The result is the index just before the first button of the next group, which may be
			// the previous button's pulldown.
			return index-1;
		} catch (Exception e) {}
		
		return -1;
	}
	/**
	 * A PullDownButton displays a pulldown menu beside a button.
	 */
	protected static class PullDownButton extends JButton implements MouseListener, MenuGenerator {
		private BarButton attachedTo;
		private JMenu menu;
		private final ButtonBar owner;
		/**
		 * Constructor for a PullDownButton.
		 * 
		 * @param parent The ButtonBar which owns this button.
		 * @param attachedTo The BarButton to which this button is attached.
		 * @param menu The JMenu to associate with this button.
		 */
		public PullDownButton(ButtonBar parent, BarButton attachedTo, JMenu menu) {
			super(ButtonBar.triangle);
			this.owner = parent;
			this.attachedTo = attachedTo;
			this.menu = menu;
			setBorderPainted(false);
			setFocusPainted(false);
			setOpaque(false);
			addMouseListener(this);
		}
		/**
		 * Hides the popup menu of this button.
		 */
		public void collapseMenu() {
			menu.setPopupMenuVisible(false);
		}
		/**
		 * Associates a different JMenu with this button.
		 * 
		 * @param newMenu The menu to associate with this pulldown.
		 */
		public void setMenu(JMenu newMenu) {
			this.menu = newMenu;
		}
		/**
		 * Gets the BarButton this instance is attached to.
		 * 
		 * @return The BarButton this instance is attached to.
		 */
		public BarButton getParentButton() {
			return this.attachedTo;
		}
		/**
		 * Empty stub, needed to satisfy the MouseListener interface.
		 * for PullDownButton instances.
		 * 
		 * @param e The MouseEvent to handle.
		 */
		public void mouseReleased(MouseEvent e) {
		}
		/**
		 * Empty stub, needed to satisfy the MouseListener interface.
		 * for PullDownButton instances.
		 * 
		 * @param e The MouseEvent to handle.
		 */
		public void mouseClicked(MouseEvent e) {
		}
		/**
		 * If the attached button is enabled, show the menu just
		 * below it.
		 * 
		 * @param e The MouseEvent to handle.
		 */
		public void mousePressed(MouseEvent e) {
			// The popup opens below the attached button's left edge, not under the arrow.
			if (attachedTo.isEnabled()) {
				Dimension size = attachedTo.getSize();
				menu.getPopupMenu().show(attachedTo, 0, size.height);
			}
		}
		/**
		 * This tells the PullDownButton control to notify the 'attached to'
		 * BarButton that the mouse has entered the control. We do this so
		 * that the user gets some immediate visual feedback whenever they
		 * are rolling the mouse in or out of an active region.
		 *
		 * @param e The MouseEvent to report.
		 */
		public void mouseEntered(MouseEvent e) {
			// Forwarding the enter makes the button and its arrow highlight together.
			if (attachedTo.isEnabled()) {
				setBorderPainted(true);
				// first handle the actual button
				attachedTo.mouseEntered(e);
				attachedTo.repaint();
				repaint();
			}
		}
		/**
		 * Show the pulldown icon only while enabled. The enabled
		 * state of the button itself is left unchanged.
		 *
		 * @param b The new enabled state.
		 */
		public void setEnabled(boolean b) {
			// super is not called, so this button stays enabled. mousePressed checks the attached
			// button instead.
			if (b) {
				setIcon(ButtonBar.triangle);
			} else {
				setIcon(null);
			}
		}
		/**
		 * This tells the PullDownButton control to notify the 'attached to'
		 * BarButton that the mouse has exited the control. We do this so
		 * that the user gets some immediate visual feedback whenever they
		 * are rolling the mouse in or out of an active region.
		 *
		 * @param e The MouseEvent to report.
		 */
		public void mouseExited(MouseEvent e) {
			if (attachedTo.isEnabled()) {
				setBorderPainted(false);
				// call the attached button itself
				attachedTo.mouseExited(e);
				attachedTo.repaint();
				repaint();
			}
		}
		/**
		 * The PullDownButton has a fixed width and the height
		 * of the attached button.
		 *
		 * @return The required size.
		 */
		public Dimension getPreferredSize() {
			return new Dimension(
				ButtonBar.PULLDOWN_BUTTON_WIDTH, attachedTo.getPreferredSize().height);
		}
		/**
		 * Add an ActionListener to the list of listeners registered
		 * for the JMenuItems that compose this pulldown.
		 * 
		 * @param al The ActionListener to add.
		 */
		public void addMenuListener(ActionListener al) {
			// The loop runs over every item index. A separator gives a null item, which is
			// skipped.
			try {
				for (int pos = 0; pos < menu.getItemCount(); pos++) {
					JMenuItem item = menu.getItem(pos);
					if (item != null) {
						item.addActionListener(al);
					}
				}
			} catch (Exception e) {}
		}
		/**
		 * Find the Icon associated with a menu item, by looking
		 * up the given ActionCommand value.
		 *
		 * @param itemKey The ActionCommand key to search for.
		 * @return The icon of the matching item, or null if none is found.
		 */
		public Icon getMenuIcon(String itemKey) {
			try {
				for (int pos = 0; ; pos++) {
					JMenuItem item = menu.getItem(pos);
					// A null itemKey throws and gives null.
					if (itemKey.equals(item.getActionCommand())) {
						return item.getIcon();
					}
				}
			} catch (Exception e) {}
			
			return null;
		}
		/**
		 * Discover if this JMenuItem is an item of the menu of this
		 * PullDownButton.
		 *
		 * @param mi The JMenuItem to search for.
		 * @return True if the item is a member of this PullDownButton's menu.
		 */
		public boolean isSubItem(JMenuItem mi) {
			try {
				for (int pos = 0; ; pos++) {
					// This compares by identity, so only the same item instance matches.
					if (menu.getItem(pos) == mi) {
						return true;
					}
				}
			} catch (Exception e) {}
			
			return false;
		}
	}
	/**
	 * This class is a convenience class to encapsulate the group
	 * state behaviors for a given buttongroup. BarButtons only do
	 * themselves, and don't coordinate with any other BarButtons.
	 */
	public static class BarButton extends JButton implements MouseListener {
		private Icon ro;
		private boolean exclusive;
		private boolean isMenuAction;
		private PullDownButton associatedPulldown;
		private ActionListener al;
		private boolean isMenuFollower; // follows current pulldown menu item
		private final ButtonBar owner;
		/**
		 * Create. A BarButton always tracks its own mouse events.
		 *
		 * @param parent The ButtonBar that owns this button.
		 * @param toolTipKey The resource key for the button text.
		 * @param icon The base filename for the leading icon. A '.gif'
		 *        extension will be appended on the end of the name to
		 *        produce the actual icon to grab the ImageIcon from.
		 * @param command The action command.
		 * @param listener The ActionListener to call when this button is pushed.
		 * @param defaultEnable Whether the button should be enabled by default.
		 */
		public BarButton(ButtonBar parent, String toolTipKey, String icon, String command, ActionListener listener, boolean defaultEnable) {
			// Example: icon "pan" loads "pan.gif" here and "panro.gif" as the rollover.
			super(NCaseUI.getTranslation(toolTipKey), NCaseUI.getIcon(icon + ".gif"));
			
			this.owner = parent;
			setFont(new Font("Arial", Font.PLAIN, 10));
			setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
			setForeground(Color.black);
			setHorizontalTextPosition(CENTER);
			setVerticalTextPosition(BOTTOM);
			setActionCommand(command);
			this.al = listener;
			addActionListener(listener);
			addMouseListener(this);
			setBorderPainted(false);
			setFocusPainted(false);
			setRolloverEnabled(true);
			// The rollover image doubles as the selected image, so a pressed button shows it.
			ro = NCaseUI.getIcon(icon + "ro.gif");
			setRolloverIcon(ro);
			setSelectedIcon(ro);
			setOpaque(false);
			setMargin(new Insets(1, 1, 1, 1));

			// No pulldown is attached yet. The arrow icon follows this state only from the next
			// setEnabled after addAssociatedMenuButton.
			setEnabled(defaultEnable);
		}
		/**
		 * Mark this button as explicitly following the current state
		 * of the attached pulldown menus.
		 *
		 * @param b The flag specifying whether it follows or not.
		 */
		public void setMenuFollower(boolean b) {
			this.isMenuFollower = b;
		}
		/**
		 * Return whether this button follows the state of the 
		 * associated pulldown menu or not.
		 *
		 * @return Returns true if the button is explicitly following the menu
		 *         or false otherwise.
		 */
		public boolean followsMenu() {
			return this.isMenuFollower;
		}
		/**
		 * Show the button border when the mouse enters an enabled button.
		 *
		 * @param e The MouseEvent specifying the mouse move.
		 */
		public void mouseEntered(MouseEvent e) {
			if (isEnabled()) {
				setBorderPainted(true);
				repaint();
			}
		}
		/**
		 * Turn off the button border unless the button is selected.
		 *
		 * @param e The MouseEvent specifying the mouse move.
		 */
		public void mouseExited(MouseEvent e) {
			if (isEnabled()) {
				// A selected button keeps its border after the mouse leaves.
				setBorderPainted(isSelected());
				repaint();
			}
		}
		/**
		 * If pressing this button should show the menu, pass the
		 * MouseEvent on to the associated PullDownButton.
		 *
		 * @param e The MouseEvent to handle.
		 */
		public void mousePressed(MouseEvent e) {
			// isMenuAction is only set together with a pulldown, so associatedPulldown is non-null
			// here.
			if (isMenuAction) {
				associatedPulldown.mousePressed(e);
			}
		}
		/**
		 * Empty stub, needed to satisfy the MouseListener interface.
		 * for BarButton instances.
		 * 
		 * @param e The MouseEvent to handle.
		 */
		public void mouseReleased(MouseEvent e) {
		}
		/**
		 * Empty stub, needed to satisfy the MouseListener interface.
		 * for BarButton instances.
		 * 
		 * @param e The MouseEvent to handle.
		 */
		public void mouseClicked(MouseEvent e) {
		}
		/**
		 * Visibly press or release the button.
		 *
		 * @param pressed Whether the button should be depressed or not.
		 *        A value of false forces the button into a non-depressed
		 *        state.
		 */
		public void setPressed(boolean pressed) {
			if (pressed) {
				setBorder(BorderFactory.createLoweredBevelBorder());
			} else {
				setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
				// ro tracks every setRolloverIcon call, so releasing restores the most recent
				// rollover, including one chosen from a menu.
				setRolloverIcon(ro);
			}
			
			// the button group state is identical to the selected state
			setSelected(pressed);
			// The border is painted exactly while the button is selected.
			setBorderPainted(isSelected());
		}
		/**
		 * Set the exclusive group setting for a BarButton. An exclusive
		 * button gets a lowered border, which is painted only while the
		 * button is selected.
		 *
		 * @param b The new exclusive state.
		 */
		public void setExclusive(boolean b) {
			exclusive = b;
			// An exclusive button uses the lowered border and paints it only while selected.
			if (b) {
				setBorder(BorderFactory.createLoweredBevelBorder());
			} else {
				setBorder(BorderFactory.createEtchedBorder(Color.white, Color.gray));
			}
			// test the selected state as well, for the moment.
			setBorderPainted(b && isSelected());
		}
		/**
		 * Get the exclusive group setting for this button.
		 *
		 * @return true if the button belongs to an exclusive group.
		 */
		public boolean getExclusive() {
			return exclusive;
		}
		/**
		 * Always be specifically aware of when the button is enabled
		 * or disabled, so that we don't show the menu if it is disabled.
		 *
		 * @param b The new enabled state.
		 */
		public void setEnabled(boolean b) {
			super.setEnabled(b);

			if (associatedPulldown != null) {
				associatedPulldown.setEnabled(b);
			}
		}
		/**
		 * Associate a pulldown button with this button.
		 *
		 * @param button The pulldown button to associate with this button.
		 * @param isMenuAction True if pressing this button should also
		 *        show the pulldown menu.
		 */
		public void addAssociatedMenuButton(PullDownButton button, boolean isMenuAction) {
			// This duplicates the property addButton sets, so a button attached directly still
			// gets laid out with its pulldown.
			putClientProperty(ASSOCIATED_MENU, button);
			associatedPulldown = button;
			this.isMenuAction = isMenuAction;
		}
		/**
		 * Returns the associate PullDownButton as set by the call
		 * to <code>addAssociatedMenuButton</code>.
		 */
		public PullDownButton getAssociatedMenuButton() {
			return associatedPulldown;
		}
		/**
		 * Update the rollover icon displayed. The default icon
		 * displayed is the base icon name followed by 'ro.gif'. If
		 * alternative temporary icons should be shown, they can use
		 * this method to update the rollover icon displayed.
		 * 
		 * @param icon The new icon to switch to, instead of the standard
		 *        'ro.gif' icon.
		 */
		public void setRolloverIcon(Icon icon) {
			// The field is kept in step so setPressed(false) reinstates this icon.
			ro = icon;
			super.setRolloverIcon(icon);
		}
		/** 
		 * Get the insets used for this component.
		 *
		 * @return The insets used by this component.
		 */
		public Insets getInsets() {
			// These fixed insets replace those of the border and the margin set in the
			// constructor.
			return new Insets(6, 3, 0, 3);
		}
	}
}
