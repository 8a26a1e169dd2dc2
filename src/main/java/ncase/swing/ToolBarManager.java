package ncase.swing;

import javax.swing.JMenu;

/** An application that offers a tools menu for the tool bar. */
public interface ToolBarManager {
    JMenu getToolsMenu();
}
