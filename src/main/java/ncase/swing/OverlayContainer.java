package ncase.swing;

import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.JComponent;

/**
 * Overlay object holding named Draggable handles, kept at fractions of its size. Dragging a
 * handle moves it, refits this object to its preferred size (the handles keep their places) and
 * tells the listeners.
 */
public class OverlayContainer extends OverlayObject {
    private static final int HANDLE = 8;

    /** Fixed preferred size, when set. */
    protected Dimension pSize;

    /** The handles by id. */
    protected Hashtable draggables = new Hashtable();

    public OverlayContainer(JComponent parent, int colorIndex, String label, int x, int y, int anchor) {
        super(parent, colorIndex, label, x, y, anchor);
    }

    public Draggable getDraggable(String id) {
        return (Draggable)draggables.get(id);
    }

    /** The centre of the handle in this object's coordinates. */
    public Point getDraggableLocation(Draggable d) {
        Dimension s = getSize();
        return new Point((int)(d.getFX() * s.width), (int)(d.getFY() * s.height));
    }

    public void addDraggable(String id, Point p) {
        addDraggable(id, p, false);
    }

    /** Creates the handle, or moves it, to p. A new handle on top takes the mouse before the label. */
    public void addDraggable(String id, Point p, boolean onTop) {
        Draggable d = getDraggable(id);
        if (d == null) {
            d = new Draggable(this, id);
            draggables.put(id, d);
            add(d, onTop ? 0 : -1);
        }
        setDraggable(d, p);
    }

    public void removeDraggable(String id) {
        Draggable d = (Draggable)draggables.remove(id);
        if (d != null) remove(d);
    }

    private void setDraggable(Draggable d, Point p) {
        Dimension s = getSize();
        if (s.width <= 0 || s.height <= 0) s = getPreferredSize();
        d.setFraction((p.x + 0.5) / Math.max(1, s.width), (p.y + 0.5) / Math.max(1, s.height));
        layoutDraggable(d);
    }

    protected void layoutDraggables() {
        for (Enumeration e = draggables.elements(); e.hasMoreElements();) layoutDraggable((Draggable)e.nextElement());
    }

    protected void layoutDraggable(Draggable d) {
        Point p = getDraggableLocation(d);
        d.setBounds(p.x - HANDLE / 2, p.y - HANDLE / 2, HANDLE, HANDLE);
    }

    /** Lays out the label and handles; repaints, as the shape drawn between them moves too. */
    public void doLayout() {
        super.doLayout();
        layoutDraggables();
        repaint();
    }

    public Dimension getPreferredSize() {
        return pSize != null ? pSize : super.getPreferredSize();
    }

    /** Picks the handle up, moving it by dx,dy. */
    public void liftDraggable(Draggable d, int dx, int dy) {
        Point p = getDraggableLocation(d);
        p.translate(dx, dy);
        setDraggable(d, p);
    }

    /**
     * Moves the handle by dx,dy, refits this object to its preferred size (or larger, to hold the
     * handles) and tells the listeners. The handles keep their places on the parent: this object
     * moves as far as they need to stay inside it.
     */
    public void dragDraggable(Draggable d, int dx, int dy) {
        Dimension p = getPreferredSize();
        Hashtable at = new Hashtable();
        Rectangle r = null;
        for (Enumeration e = draggables.elements(); e.hasMoreElements();) {
            Draggable h = (Draggable)e.nextElement();
            Point l = getDraggableLocation(h);
            if (h == d) l.translate(dx, dy);
            at.put(h, l);
            Rectangle b = new Rectangle(l.x - HANDLE / 2, l.y - HANDLE / 2, HANDLE, HANDLE);
            r = r == null ? b : r.union(b);
        }
        p = new Dimension(Math.max(p.width, r.width), Math.max(p.height, r.height));
        int sx = Math.max(r.x + r.width - p.width, Math.min(0, r.x));
        int sy = Math.max(r.y + r.height - p.height, Math.min(0, r.y));
        setBounds(getX() + sx, getY() + sy, p.width, p.height);
        for (Enumeration e = at.keys(); e.hasMoreElements();) {
            Draggable h = (Draggable)e.nextElement();
            Point l = (Point)at.get(h);
            setDraggable(h, new Point(l.x - sx, l.y - sy));
        }
        doLayout();
        informListeners(false);
        repaint();
    }

    /**
     * After a change of shape: refits this object to its preferred size so that its focus lies
     * dx,dy from where the old focus lay, lays out the handles and tells the listeners.
     */
    protected void refit(Point oldFocus, int dx, int dy) {
        Point loc = getLocation(), f = getFocus();
        Dimension s = getPreferredSize();
        setBounds(loc.x + oldFocus.x + dx - f.x, loc.y + oldFocus.y + dy - f.y, s.width, s.height);
        doLayout();
        informListeners(false);
        repaint();
    }

    /** The data bounds of the parent, 512x512 when there is none yet. */
    protected Rectangle getDataBounds() {
        Rectangle r = null;
        if (parent instanceof AccessibleData) r = ((AccessibleData)parent).getDataBounds();
        else if (parent != null) r = parent.getBounds();
        return r == null || r.width <= 0 || r.height <= 0 ? new Rectangle(0, 0, 512, 512) : r;
    }
}
