/*
 * Shows a loading percentage as a bar 100 pixels wide plus insets. setValue stores the new value
 * and repaints. getFocus returns the centre of the preferred size, so the meter is centred on its
 * location.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;

import javax.swing.JComponent;

/** Small progress bar with the percentage, shown over a Tv while its data loads. */
public class OverlayProgressMeter extends OverlayObject {
    private int percent;

    public OverlayProgressMeter(JComponent parent, int colorIndex, int percent) {
        super(parent, colorIndex, null, -1, -1, 0);
        this.percent = percent;
    }

    public void setValue(int percent) {
        this.percent = percent;
        repaint();
    }

    /** The centre, so the meter is placed centred on its location. */
    public Point getFocus() {
        Dimension d = getPreferredSize();
        return new Point(d.width / 2, d.height / 2);
    }

    public Dimension getPreferredSize() {
        Insets in = getInsets();
        return new Dimension(100 + in.left + in.right, getFontMetrics(getFont()).getHeight() + 4 + in.top + in.bottom);
    }

    protected void paintOO(Graphics g) {
        super.paintOO(g);
        Insets in = getInsets();
        int w = getWidth() - in.left - in.right, h = getHeight() - in.top - in.bottom;
        g.setColor(getForeground());
        g.drawRect(in.left, in.top, w - 1, h - 1);
        // The filled part is clamped to 0 to 100 percent of the inner width; with w=101 and 50
        // percent it is 50 pixels. The text still shows the stored value.
        g.fillRect(in.left, in.top, (w - 1) * Math.max(0, Math.min(100, percent)) / 100, h - 1);
        // XOR mode lets the text show over both the filled and the empty part. setPaintMode
        // afterwards keeps later painting normal.
        g.setXORMode(Color.black);
        FontMetrics fm = g.getFontMetrics();
        String s = percent + "%";
        // A baseline at (h + ascent - descent)/2 centres the glyphs vertically.
        g.drawString(s, in.left + (w - fm.stringWidth(s)) / 2, in.top + (h + fm.getAscent() - fm.getDescent()) / 2);
        g.setPaintMode();
    }
}
