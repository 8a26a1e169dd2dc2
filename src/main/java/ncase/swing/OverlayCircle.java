package ncase.swing;

import java.awt.Graphics;
import java.awt.Rectangle;

import javax.swing.JComponent;

/** Elliptical region of interest inside the box of its corner handles. */
public class OverlayCircle extends OverlayBox {

    public OverlayCircle(JComponent parent, int colorIndex, String label, int x, int y, int radius) {
        super(parent, colorIndex, label, x, y, radius);
    }

    protected void drawShape(Graphics g, Rectangle r) {
        g.drawOval(r.x, r.y, r.width - 1, r.height - 1);
    }

    protected boolean inside(double u, double v) {
        return u * u + v * v <= 1;
    }
}
