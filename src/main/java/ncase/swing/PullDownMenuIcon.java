/*
 * Draws a small black downward-pointing triangle, used as a pull-down arrow, with a gray line
 * along its right edge, inside a 10x10 icon.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.io.Serializable;

import javax.swing.Icon;

public class PullDownMenuIcon implements Icon, Serializable {
	/**
	 * Static and public, so changing it alters the size of every instance.
	 */
	public static int ICON_WIDTH = 10;
	public static int ICON_HEIGHT = 10;

	public void paintIcon(Component c, Graphics g, int x, int y) {
		g.setColor(Color.black);
		int xpoints[] = new int[3];
		int ypoints[] = new int[3];
		int center_x = x + ICON_WIDTH / 2;
		int center_y = y + ICON_HEIGHT / 2;
		// With x = y = 0, the apex is (5,8) and the base runs from (1,2) to (9,2).
		xpoints[0] = center_x;
		ypoints[0] = center_y + 3;
		xpoints[1] = xpoints[0] - 4;
		ypoints[1] = ypoints[0] - 6;
		xpoints[2] = xpoints[0] + 4;
		ypoints[2] = ypoints[1];
		g.fillPolygon(xpoints, ypoints, 3);

		g.setColor(Color.gray);
		g.drawLine(xpoints[2], ypoints[2], xpoints[0], ypoints[0]);
	}

	public int getIconWidth() {
		return(ICON_WIDTH);
	}

	public int getIconHeight() {
		return(ICON_HEIGHT);
	}
}
