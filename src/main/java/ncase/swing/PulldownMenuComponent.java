/*
 * Pairs a display component with a MenuLauncher that opens a JPopupMenu of the given labels. When
 * the field is a JTextField, it shows the selected label, is made read-only and has the launcher
 * at its right; otherwise the launcher sits at its left. Pressing either one opens the popup.
 * Choosing an item updates selection and the text, then sends a ListSelectionEvent to each
 * registered listener.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.MenuGenerator;

public class PulldownMenuComponent extends JComponent
	implements MouseListener, ActionListener, MenuGenerator {

	protected JComponent field;
	protected transient JPopupMenu popupmenu;
	protected MenuLauncher launcher;
	/**
	 * These are parallel arrays: enabled and icons, when not null, are read at the same indexes as
	 * menu.
	 */
	protected String menu[];
	protected boolean enabled[];
	protected Icon icons[];
	protected int selection;
	protected Vector listeners;

	public PulldownMenuComponent(JComponent field, String menu[], int index) {
		this(field, menu, null, index);
	}

	public PulldownMenuComponent(JComponent field, String menu[],
		boolean enabled[], int index) {
		this(field, menu, enabled, null, index);
	}

	public PulldownMenuComponent(JComponent field, String menu[],
		boolean enabled[], Icon icons[], int index) {
		this.menu = menu;
		this.field = field;
		this.enabled = enabled;
		this.icons = icons;
		setLayout(null);
		// index must be a valid menu index here.
		if (field instanceof JTextField) {
			((JTextField)field).setText(menu[index]);
			((JTextField)field).setEditable(false);
		}
		field.addMouseListener(this);
		add(field);

		selection = index;

		if (field instanceof JTextField)
			launcher = new MenuLauncher();
		else
			launcher = new MenuLauncher(false);
		launcher.addMouseListener(this);
		// Adding the launcher at index 0 puts it above the field in painting order, which matters
		// in the JTextField case, where it lies over the field's right end.
		add(launcher, 0);

		// The popup is built only after field is set, because each item copies the field's
		// colours.
		popupmenu = makeMenu();
		listeners = new Vector();
	}

	public void collapseMenu() {
		if (popupmenu.isVisible())
			popupmenu.setVisible(false);
	}

	public void addSelectionListener(ListSelectionListener l) {
		// A listener that is already registered is not added again.
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	/**
	 * Fires no selection event; only actionPerformed notifies listeners.
	 */
	public void setSelectedIndex(int index) {
		if (field instanceof JTextField)
			((JTextField)field).setText(menu[index]);
		selection = index;
	}

	public int getSelection() {
		return(selection);
	}

	public void setEnabled(boolean what) {
		field.setEnabled(what);
		launcher.setEnabled(what);
	}

	public void setEditable(boolean what) {
		launcher.setVisible(what);
	}

	public void setMenuOption(int index, String item, Icon icon) {
		menu[index] = item;
		icons[index] = icon;
		// The whole popup is rebuilt so the new label and icon appear the next time it opens.
		popupmenu = makeMenu();
	}

	public void doLayout() {
		Dimension size = getSize();
		Insets insets = field.getInsets();
		// The launcher is a square of side wh; for example, a height of 24 with field insets of 3
		// top and 3 bottom gives 18.
		int wh = size.height - (insets.top + insets.bottom);
		if (field instanceof JTextField) {
			field.setBounds(0, 0, size.width, size.height);
			launcher.setBounds(size.width - wh - insets.right, insets.top,
				wh, wh);
		}
		else {
			field.setBounds(wh, 0, size.width - wh, size.height);
			launcher.setBounds(0, insets.top, wh, wh);
		}
	}

	public void mousePressed(MouseEvent evt) {
		// Hiding the launcher through setEditable(false), or disabling it, also stops the popup
		// from opening.
		if (!launcher.isVisible() || !launcher.isEnabled())
			return;
		Insets insets = field.getInsets();
		// The popup opens at the field's inner top-left corner, on top of the field.
		popupmenu.show(field, insets.left, insets.top);
	}

	public void mouseClicked(MouseEvent evt) { }
	public void mouseReleased(MouseEvent evt) { }
	public void mouseEntered(MouseEvent evt) { }
	public void mouseExited(MouseEvent evt) { }

	private JPopupMenu makeMenu() {
		JMenuItem item;
		Color color = field.getBackground();
		Color fcolor = field.getForeground();
		JPopupMenu menu = new JPopupMenu();
		menu.setBackground(color);

		for (int i = 0; i < this.menu.length; i++) {
			if (icons != null)
				item = new JMenuItem(this.menu[i], icons[i]);
			else
				item = new JMenuItem(this.menu[i]);

			// The label also serves as the action command, which actionPerformed maps back to an
			// index.
			item.setActionCommand(this.menu[i]);
			item.addActionListener(this);
			item.setBackground(color);
			item.setForeground(fcolor);

			if (enabled != null)
				item.setEnabled(enabled[i]);

			menu.add(item);
		}
		return(menu);
	}

	public void actionPerformed(ActionEvent evt) {
		String action = evt.getActionCommand();

		if (field instanceof JTextField)
			((JTextField)field).setText(action);

		for (int i = 0; i < menu.length; i++) {
			// With duplicate labels the first match wins; a command that matches nothing leaves
			// selection unchanged.
			if (action.equals(menu[i])) {
				selection = i;
				break;
			}
		}

		// notify listeners until the index runs past the end of the vector
		try {
		// The event's first and last index are both the new selection, and isAdjusting is false.
		ListSelectionEvent lsEvt = new ListSelectionEvent(
			this, selection, selection, false);
		for (int i = 0; true; i++)
			((ListSelectionListener)listeners.elementAt(i)).valueChanged(lsEvt);
		}
		catch (Exception ex) {}
	}
}
