package ncase.swing;

import java.awt.Color;
import java.awt.Point;
import java.awt.event.ActionListener;

import javax.swing.JMenu;
import javax.swing.JMenuItem;

import ncase.util.NCaseUI;

/**
*
* TvMenu is a menu with optional icon for an {@link ncase.swing.TvObject}.
* Constructor takes the string of the menu name,
* a string for the icon, the ActionListener (the caller)...
*
******************************************************/
public class TvMenu extends JMenu
{
	public static final String MENU_LEADING = "      ";

	public TvMenu(String menu_name, String def_icon, ActionListener caller, TvObject tvObj, int x, int y) {
		this(menu_name, def_icon, null, null, null, caller, tvObj, x, y);
	}
	public TvMenu(String menu_name, String def_icon, String[] items, String[] icon_in_items, ActionListener caller, TvObject tvObj, int x, int y) {
		this(menu_name, def_icon, items, null, icon_in_items, caller, tvObj, x, y);
	}

	/*
	* icon_in_items: each of the items in the menu will have an icon of its own.
	* if null it will take the menu's icon.
	*/
	public TvMenu(String menu_name, String def_icon, String[] items, boolean[] enables, String[] icon_in_items, ActionListener caller, TvObject tvObj, int x, int y)
	{
		super();
		// The title takes its indent from getTitleLeading, so subclasses can change it for the
		// title alone; items always use MENU_LEADING.
		this.init(getTitleLeading() + NCaseUI.getTranslation(menu_name), NCaseUI.getIcon(def_icon));
		setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

		JMenuItem item;
		String s;
		String icon;
		// One Point object is shared by every item as its "Point" client property.
		Point pt = new Point(x, y);
		// Items are added until the items array runs out (or is null)
		try {
			// There is no bound check: the loop ends when items[k] throws, at the array end or at
			// once if items is null. Any other exception in the body also ends it, and the
			// remaining items are not added.
			for (int k = 0; true; k++) {
				s = items[k];
				try {
					// A null or shorter icon_in_items makes the item use the menu icon.
					icon = icon_in_items[k];
				}
				catch (Exception xx) {
					icon = def_icon;
				}
				item = makeItem(caller, pt, tvObj, s, s, menu_name, icon);
				item.setActionCommand(menu_name.toLowerCase(NCaseUI.getSystemLocale()) + "=" + s);
				try {
					// A null or shorter enables array leaves the item enabled.
					item.setEnabled(enables[k]);
				}
				catch (Exception xx) {
				}
				this.add(item);
			}
		}
		catch (Exception e) {
		}
	}
	

	protected String getTitleLeading() { return MENU_LEADING; }


	public JMenuItem makeItem(ActionListener caller, Point pt, TvObject tvObj, String key)
		{ return makeItem(caller, pt, tvObj, key, key, key); }
	public JMenuItem makeItem(ActionListener caller, Point pt, TvObject tvObj, String key, String title)
		{ return makeItem(caller, pt, tvObj, key, title, key); } 
	public JMenuItem makeItem(ActionListener caller, Point pt, TvObject tvObj, String key, String title, String parentTitle) {
		// The default icon name joins the parent title and the key, e.g. "Measure" and "Line" give
		// "MeasureLine.gif".
		return makeItem(caller, pt, tvObj, key, title, parentTitle, parentTitle + key + ".gif");
	}
	public JMenuItem makeItem(ActionListener caller, Point pt, TvObject tvObj, String key, String title, String parentTitle, String iconFileName) {
		JMenuItem item = new JMenuItem(MENU_LEADING + NCaseUI.getTranslation(title), NCaseUI.getIcon(iconFileName));
		item.addActionListener(caller);
		// Only the parent title is lower-cased, e.g. "Measure" and "Line" give "measure=Line".
		item.setActionCommand(parentTitle.toLowerCase(NCaseUI.getSystemLocale()) + "=" + key);
		
		// A listener can read these back from the event source.
		if (tvObj != null) item.putClientProperty("TvObject", tvObj);
		if (pt != null) item.putClientProperty("Point", pt);
		
		item.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		return item;
	}
}
