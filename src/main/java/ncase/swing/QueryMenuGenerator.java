package ncase.swing;

import javax.swing.JPopupMenu;
import javax.swing.JTree;

/**
 * Makes the popup menu for a point on a query tree.
 */
public interface QueryMenuGenerator
{
	public JPopupMenu makeMenu(JTree tree, int x, int y);
}
