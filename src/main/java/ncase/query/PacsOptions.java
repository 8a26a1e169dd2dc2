package ncase.query;

import ncase.swing.HeadedPanel;

/**
 * Options page for a PACS; ExplorerOptions keeps a field of this type but shows no such page.
 */
public class PacsOptions extends HeadedPanel {
}
