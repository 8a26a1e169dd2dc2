package ncase.swing;

import java.awt.event.ActionListener;

/**
 * An application the workstation start places in a frame on its RootWindow.
 */
public interface PukkaApp
{
	public void setDesktopListener(ActionListener l);

	public void addQueryParameter(String key, String value, String filter);

	public void submitQueries();

	public String getName();

	public void dispose();
}
