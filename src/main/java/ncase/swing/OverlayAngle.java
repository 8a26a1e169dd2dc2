/*
 * Measures an angle on an image. The vertex is the focus, and the two arm ends are kept as offsets
 * from it in fractions of the parent's data bounds, so they scale with the image. layoutDraggables
 * places three handles from those offsets. A drag changes the offsets and refits the object around
 * them, and getMeasurement reads the angle from the rounded pixel offsets.
 */
package ncase.swing;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;

import javax.swing.JComponent;

/** Angle measurement: a vertex handle (the focus) and two arm handles; shows the angle between the arms. */
public class OverlayAngle extends OverlayContainer {
    private static final int MARGIN = 6;

    /** Arm ends relative to the vertex, as fractions of the parent's data bounds. */
    private double ax, ay, bx, by;

    public OverlayAngle(JComponent parent, int colorIndex, String label, int x, int y, int radius) {
        super(parent, colorIndex, label, -1, -1, 0);
        Rectangle db = getDataBounds();
        // Arms are at least 48 pixels long; with radius 10 on 512-wide data, ax is 48/512 =
        // 0.09375. ay stays 0, so arm a points right and arm b points up and right, giving 45
        // degrees at the start.
        int arm = Math.max(radius, 48);
        ax = arm / (double)db.width;
        bx = arm * 0.7 / db.width;
        by = -arm * 0.7 / db.height;
    }

    private Point arm(double fx, double fy) {
        Rectangle db = getDataBounds();
        return new Point((int)Math.round(fx * db.width), (int)Math.round(fy * db.height));
    }

    public Rectangle getFocusBounds() {
        Point a = arm(ax, ay), b = arm(bx, by);
        // Width and height of the box that holds the vertex (0,0) and both arm ends; the MARGIN on
        // each side keeps the handles inside.
        int w = Math.max(0, Math.max(a.x, b.x)) - Math.min(0, Math.min(a.x, b.x));
        int h = Math.max(0, Math.max(a.y, b.y)) - Math.min(0, Math.min(a.y, b.y));
        return new Rectangle(getInsets().left, getInsets().top + getTitleBarHeight(), w + 2 * MARGIN, h + 2 * MARGIN);
    }

    /** The vertex. */
    public Point getFocus() {
        Rectangle r = getFocusBounds();
        Point a = arm(ax, ay), b = arm(bx, by);
        // Negative arm offsets push the vertex right or down: with a=(48,0) and b=(34,-34), the
        // vertex sits MARGIN+34 below the top of the focus bounds.
        return new Point(r.x + MARGIN - Math.min(0, Math.min(a.x, b.x)), r.y + MARGIN - Math.min(0, Math.min(a.y, b.y)));
    }

    protected void paintOO(Graphics g) {
        super.paintOO(g);
        Point v = getFocus(), a = arm(ax, ay), b = arm(bx, by);
        g.setColor(getForeground());
        g.drawLine(v.x, v.y, v.x + a.x, v.y + a.y);
        g.drawLine(v.x, v.y, v.x + b.x, v.y + b.y);
    }

    protected void layoutDraggables() {
        Point v = getFocus(), a = arm(ax, ay), b = arm(bx, by);
        addDraggable("vertex", v);
        addDraggable("a", new Point(v.x + a.x, v.y + a.y));
        addDraggable("b", new Point(v.x + b.x, v.y + b.y));
        super.layoutDraggables();
    }

    /** An arm end moves alone; the vertex moves while the arm ends stay. */
    public void dragDraggable(Draggable d, int dx, int dy) {
        Rectangle db = getDataBounds();
        Point f = getFocus();
        double fx = dx / (double)db.width, fy = dy / (double)db.height;
        String id = d.getID();
        if ("a".equals(id)) {
            ax += fx;
            ay += fy;
        } else if ("b".equals(id)) {
            bx += fx;
            by += fy;
        } else {
            // The vertex moves, so both offsets shrink by the same fraction and the arm ends stay
            // put on the parent; refit then moves the focus by dx,dy.
            ax -= fx;
            ay -= fy;
            bx -= fx;
            by -= fy;
            refit(f, dx, dy);
            return;
        }
        // An arm end moved, so the vertex keeps its place on the parent.
        refit(f, 0, 0);
    }

    public int getNumberOfMeasurements() {
        return 1;
    }

    public String getMeasurement(int i) {
        Point a = arm(ax, ay), b = arm(bx, by);
        // atan2 of the cross and dot products gives the signed angle from a to b. Its absolute
        // value lies from 0 to 180 degrees, and zero-length arms give 0.
        double deg = Math.toDegrees(Math.abs(Math.atan2(a.x * b.y - a.y * b.x, a.x * b.x + a.y * b.y)));
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        return "Angle " + nf.format(deg) + "\u00b0";
    }
}
