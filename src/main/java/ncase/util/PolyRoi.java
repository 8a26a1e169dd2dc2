package ncase.util;

import java.awt.Graphics;
import java.io.Serializable;

/**
 * A polygon or polyline region of interest: x,y pairs, either image pixels (short values) or
 * fractions of the image size (double values).
 */
public class PolyRoi implements Serializable {

    private double[] points;
    private boolean fractions;
    private boolean closed;

    /** Points in image pixels; dims values per point, the first two are x and y. */
    public PolyRoi(short[] pts, int dims, boolean closed) {
        this(toXY(pts, dims), false, closed);
    }

    /** Points as fractions of the image width and height. */
    public PolyRoi(double[] pts, int dims, boolean closed) {
        this(toXY(pts, dims), true, closed);
    }

    private PolyRoi(double[] xy, boolean fractions, boolean closed) {
        this.points = xy;
        this.fractions = fractions;
        this.closed = closed;
    }

    private static double[] toXY(Object pts, int dims) {
        int n = java.lang.reflect.Array.getLength(pts) / Math.max(dims, 2);
        double[] xy = new double[n * 2];
        for (int i = 0; i < n; i++) {
            xy[2 * i] = ((Number) java.lang.reflect.Array.get(pts, i * dims)).doubleValue();
            xy[2 * i + 1] = ((Number) java.lang.reflect.Array.get(pts, i * dims + 1)).doubleValue();
        }
        return xy;
    }

    /** Draws the outline into the image drawn at x,y with size w x h. */
    public void draw(Graphics g, int x, int y, int w, int h) {
        int n = points.length / 2;
        int[] xs = new int[n], ys = new int[n];
        for (int i = 0; i < n; i++) {
            xs[i] = x + (int) (fractions ? points[2 * i] * w : points[2 * i]);
            ys[i] = y + (int) (fractions ? points[2 * i + 1] * h : points[2 * i + 1]);
        }
        if (closed)
            g.drawPolygon(xs, ys, n);
        else
            g.drawPolyline(xs, ys, n);
    }
}
