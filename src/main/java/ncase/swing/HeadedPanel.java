package ncase.swing;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionListener;

import javax.swing.Icon;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Options page without layout manager: an icon and comment lines across the top 50 pixels, the
 * content placed below by the subclass. Events of the page go to the listener.
 */
public class HeadedPanel extends JPanel {
	protected Font bold;
	protected ActionListener listener;
	private Icon icon;
	private String[] comments;

	public HeadedPanel() {
		super(null);
		bold = getFont().deriveFont(Font.BOLD);
	}

	public void setHeading(Icon icon, String[] comments) {
		this.icon = icon;
		this.comments = comments;
		repaint();
	}

	public void setListener(ActionListener l) {
		listener = l;
	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		int x = 8;
		if (icon != null) {
			icon.paintIcon(this, g, x, 8);
			x += icon.getIconWidth() + 8;
		}
		g.setFont(getFont());
		g.setColor(getForeground());
		FontMetrics fm = g.getFontMetrics();
		for (int i = 0; comments != null && i < comments.length; i++)
			g.drawString(NCaseUI.getTranslation(comments[i]), x, 8 + fm.getAscent() + i * fm.getHeight());
	}
}
