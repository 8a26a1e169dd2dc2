package ncase.tree;

import javax.swing.JPopupMenu;

/**
 * A list model that offers its own popup menu for a row.
 */
public interface MenuSource {
  public JPopupMenu getMenu(String rowText);
}
