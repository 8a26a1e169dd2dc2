package ncase.swing;

import javax.swing.JPopupMenu;

import ncase.util.MenuGenerator;

/** Makes the popup menu for a Tv object at a point; collapseMenu closes it. */
public interface TvMenuGenerator extends MenuGenerator {
    JPopupMenu makeMenu(TvObject o, int x, int y);
}
