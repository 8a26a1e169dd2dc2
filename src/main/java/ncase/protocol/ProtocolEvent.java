package ncase.protocol;

import javax.swing.JComponent;

/**
 * An event of a protocol: 1 page added (value "monitor,page[,title]"), 2 title of tab page,
 * 3 icon of tab page, 5 report text (null removes the report area).
 */
public class ProtocolEvent
{
	public int eventType;
	public JComponent src;
	public int page;
	public String value;

	public ProtocolEvent(int eventType, JComponent src, int page, String value)
	{
		this.eventType = eventType;
		this.src = src;
		this.page = page;
		this.value = value;
	}
}
