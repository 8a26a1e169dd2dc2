package ncase.swing;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * The report text strip below an image page, at least the given number of lines high.
 */
public class ReportArea extends JScrollPane
{
	private JTextArea text;
	private int lines;

	public ReportArea(int minimumLines)
	{
		lines = minimumLines;
		text = new JTextArea();
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		setViewportView(text);
	}

	public void setEditable(boolean b)
		{ text.setEditable(b); }

	public void setText(String s)
		{ text.setText(s); }

	public Dimension getPreferredSize()
	{
		Dimension d = super.getPreferredSize();
		int h = lines * text.getFontMetrics(text.getFont()).getHeight() + 8;
		return new Dimension(d.width, Math.max(d.height, h));
	}
}
