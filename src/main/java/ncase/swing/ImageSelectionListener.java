package ncase.swing;

import java.util.Vector;

/**
 * Told when the selected rows (TreePaths) change; selection is null when unchanged.
 */
public interface ImageSelectionListener {
	public void selectionChanged(Object src, Vector selection);
}
