package ncase.swing;

import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * Rectangular region of interest with corner handles. It shows the area, mean, minimum and
 * maximum of the pixels it covers and can serve as a mask of the image.
 */
public class OverlayBox extends OverlayContainer implements Mask {
    private static final int MIN = 4;

    /** Size of the region as fractions of the parent's data bounds; x,y is its centre. */
    protected double boxWidth, boxHeight;

    public OverlayBox(JComponent parent, int colorIndex, String label, int x, int y, int radius) {
        super(parent, colorIndex, label, -1, -1, 0);
        Rectangle db = getDataBounds();
        int side = Math.max(2 * radius, 48);
        boxWidth = side / (double)db.width;
        boxHeight = side / (double)db.height;
    }

    public Rectangle getFocusBounds() {
        Rectangle db = getDataBounds();
        return new Rectangle(getInsets().left, getInsets().top + getTitleBarHeight(),
                             (int)Math.round(boxWidth * db.width), (int)Math.round(boxHeight * db.height));
    }

    public Point getFocus() {
        Rectangle r = getFocusBounds();
        return new Point(r.x + r.width / 2, r.y + r.height / 2);
    }

    protected void paintOO(Graphics g) {
        super.paintOO(g);
        g.setColor(getForeground());
        drawShape(g, getFocusBounds());
    }

    protected void drawShape(Graphics g, Rectangle r) {
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }

    protected void layoutDraggables() {
        Rectangle r = getFocusBounds();
        addDraggable("tl", new Point(r.x, r.y));
        addDraggable("tr", new Point(r.x + r.width, r.y));
        addDraggable("bl", new Point(r.x, r.y + r.height));
        addDraggable("br", new Point(r.x + r.width, r.y + r.height));
        super.layoutDraggables();
    }

    /** A corner moves by dx,dy while the opposite corner stays. */
    public void dragDraggable(Draggable d, int dx, int dy) {
        Rectangle r = getFocusBounds(), db = getDataBounds();
        Point f = getFocus();
        int x0 = r.x, y0 = r.y, x1 = r.x + r.width, y1 = r.y + r.height;
        String id = d.getID();
        if (id.charAt(0) == 't') y0 = Math.min(y0 + dy, y1 - MIN); else y1 = Math.max(y1 + dy, y0 + MIN);
        if (id.charAt(1) == 'l') x0 = Math.min(x0 + dx, x1 - MIN); else x1 = Math.max(x1 + dx, x0 + MIN);
        boxWidth = (x1 - x0) / (double)db.width;
        boxHeight = (y1 - y0) / (double)db.height;
        refit(f, x0 + (x1 - x0) / 2 - f.x, y0 + (y1 - y0) / 2 - f.y);
    }

    /** A moved or reshaped mask is handed to the image again. */
    protected void informListeners(boolean delete) {
        super.informListeners(delete);
        if (!delete && isMask && parent instanceof AccessibleData) ((AccessibleData)parent).getImageOwner().updateMask(this);
    }

    public Object getMaskID() {
        return this;
    }

    /** Marks the data pixels whose centres lie inside the region, or outside it when inverted. */
    public void or(byte[] mask, int width, int height) {
        double cx = x * width, cy = y * height, rx = boxWidth * width / 2, ry = boxHeight * height / 2;
        for (int j = 0, i = 0; j < height; j++)
            for (int k = 0; k < width; k++, i++)
                if (inside((k + 0.5 - cx) / rx, (j + 0.5 - cy) / ry) != isInverted) mask[i] = 1;
    }

    /** u,v are offsets from the centre in half-sizes of the region. */
    protected boolean inside(double u, double v) {
        return Math.abs(u) <= 1 && Math.abs(v) <= 1;
    }

    public int getNumberOfMeasurements() {
        return 4;
    }

    public String getMeasurement(int i) {
        RoiStatistics s;
        try {
            s = ((AccessibleData)parent).getImageOwner().measureMask(this);
        } catch (Exception e) {
            s = new RoiStatistics();
        }
        NumberFormat nf = NumberFormat.getNumberInstance();
        nf.setMaximumFractionDigits(1);
        switch (i) {
        case 0: return "Area " + nf.format(s.area) + " " + s.sizeUnits + ("mm".equals(s.sizeUnits) ? "\u00b2" : "");
        case 1: return "Mean " + nf.format(s.average) + " " + (s.pixelUnits == null ? "" : s.pixelUnits);
        case 2: return "Min " + nf.format(s.min);
        default: return "Max " + nf.format(s.max);
        }
    }

    /** Changes with the geometry, so cached statistics of an older shape are not reused. */
    public String toString() {
        return getClass().getName() + "[" + x + "," + y + "," + boxWidth + "," + boxHeight + "," + isInverted + "]";
    }
}
