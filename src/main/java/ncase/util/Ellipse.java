package ncase.util;

import java.awt.Graphics;
import java.io.Serializable;

/**
 * An elliptical region of interest; centre and radii are fractions of the image size.
 */
public class Ellipse implements Serializable {

    private double cx, cy, rx, ry;

    public Ellipse(double cx, double cy, double rx, double ry) {
        this.cx = cx;
        this.cy = cy;
        this.rx = rx;
        this.ry = ry;
    }

    /** Draws the outline into the image drawn at x,y with size w x h. */
    public void drawEllipse(Graphics g, int x, int y, int w, int h) {
        g.drawOval(x + (int) ((cx - rx) * w), y + (int) ((cy - ry) * h),
                   (int) (2 * rx * w), (int) (2 * ry * h));
    }
}
