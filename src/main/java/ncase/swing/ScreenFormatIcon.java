/*
 * Draws a screen format as a small outline grid, 18 pixels square with a 1-pixel inset, and
 * recurses into bracketed sub-formats for single cells.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Graphics;
import java.util.StringTokenizer;

import javax.swing.Icon;

/** Icon drawing the cells of a grid format such as "2x1", "2*2" or "1*4(4*1/1*1/1*1/1*1)". */
public class ScreenFormatIcon implements Icon {
    private static final int SIZE = 18;
    private String format;

    public ScreenFormatIcon(String format) {
        this.format = format;
    }

    public int getIconWidth() { return SIZE; }

    public int getIconHeight() { return SIZE; }

    public void paintIcon(Component c, Graphics g, int x, int y) {
        g.setColor(c != null ? c.getForeground() : java.awt.Color.black);
        drawGrid(g, format, x + 1, y + 1, SIZE - 2, SIZE - 2);
    }

    /** Columns * rows, each cell either a rectangle or the sub-grid given in brackets. */
    private static void drawGrid(Graphics g, String spec, int x, int y, int w, int h) {
        int cols = 1, rows = 1, open = spec.indexOf('(');
        String[] subs = {};
        if (open >= 0) {
            int close = spec.lastIndexOf(')');
            // The sub-formats run from the first '(' to the last ')', or to the end when there is
            // none, and are split on '/'. They fill the cells in row-major order.
            subs = spec.substring(open + 1, close < open ? spec.length() : close).split("/");
        }
        try {
            // The first two tokens split at 'x', '*' or '(' give columns and rows:
            // "1*4(4*1/1*1/1*1/1*1)" gives 1 column and 4 rows, and its first cell holds 4
            // columns. A count that fails to parse stays 1.
            StringTokenizer st = new StringTokenizer(spec, "x*(");
            cols = Math.max(1, Integer.parseInt(st.nextToken().trim()));
            rows = Math.max(1, Integer.parseInt(st.nextToken().trim()));
        } catch (Exception e) {}
        for (int r = 0; r < rows; r++)
            for (int c = 0; c < cols; c++) {
                // Edges come from cumulative division, so the cells tile with no gaps: w=16 over 3
                // columns gives edges 0, 5, 10 and 16, and widths 5, 5 and 6.
                int cx = x + c * w / cols, cy = y + r * h / rows;
                int cw = x + (c + 1) * w / cols - cx, ch = y + (r + 1) * h / rows - cy;
                int i = r * cols + c;
                if (i < subs.length) drawGrid(g, subs[i], cx, cy, cw, ch);
                else g.drawRect(cx, cy, cw - 1, ch - 1);
            }
    }
}
