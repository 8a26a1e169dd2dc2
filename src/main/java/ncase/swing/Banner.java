package ncase.swing;

import javax.swing.Icon;
import javax.swing.JLabel;

/**
 * The banner strip along the top of an image page.
 */
public class Banner extends JLabel
{
	public Banner(Icon icon)
	{
		super(icon);
	}

	public Banner(String text)
	{
		super(text, CENTER);
	}
}
