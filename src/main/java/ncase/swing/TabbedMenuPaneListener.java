package ncase.swing;

import javax.swing.event.ChangeEvent;

/**
 * Told of tab selection changes in a TabbedMenuPane.
 */
public interface TabbedMenuPaneListener
{
	public void stateChanged(Object source, ChangeEvent e);
}
