package ncase.swing;

import java.awt.Component;

/**
 * Told when a displayed page has loaded or changed its data, or has been removed.
 */
public interface DisplayPageListener
{
	public void dataLoaded(Component page);

	public void dataUpdated(Component page);

	public void pageRemoved(Component page);
}
