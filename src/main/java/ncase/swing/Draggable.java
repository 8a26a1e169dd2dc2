/*
 * Draws a filled square handle whose place is stored as fractions of its OverlayContainer's size,
 * and turns the user's mouse gestures into container calls. A press lifts the handle and marks the
 * container as adjusting. Each drag passes the mouse movement since the last event to the
 * container, which moves the handle. Release sends one last zero move and clears the adjusting
 * flag. Entering the handle selects the container, and the handle is drawn only while the
 * container is selected or adjusting.
 */
package ncase.swing;

import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * Small square handle of an OverlayContainer. Its place is kept as fractions of the container
 * size; presses and drags are passed to the container, which moves it.
 */
public class Draggable extends JComponent implements MouseListener, MouseMotionListener {
    private OverlayContainer container;
    private String id;
    /**
     * Position as fractions of the container size, set only by the container through setFraction.
     */
    private double fx, fy;
    /**
     * Screen point of the last press or drag; null when no left-button drag is in progress.
     */
    private Point last;

    public Draggable(OverlayContainer container, String id) {
        this.container = container;
        this.id = id;
        addMouseListener(this);
        addMouseMotionListener(this);
        setCursor(Cursor.getPredefinedCursor(Cursor.CROSSHAIR_CURSOR));
    }

    public String getID() { return id; }

    public double getFX() { return fx; }

    public double getFY() { return fy; }

    void setFraction(double fx, double fy) {
        this.fx = fx;
        this.fy = fy;
    }

    /** Drawn only while the container is selected or being adjusted, so prints show no handles. */
    protected void paintComponent(Graphics g) {
        // Reads the container's selected and isAdjusting fields directly, so the handle becomes
        // visible when the container repaints after they change.
        if (container.selected || container.isAdjusting) {
            g.setColor(container.getForeground());
            g.fillRect(0, 0, getWidth(), getHeight());
        }
    }

    public void mousePressed(MouseEvent e) {
        // A right press leaves last null, so the drag and release that follow send no moves.
        if (SwingUtilities.isRightMouseButton(e)) return;
        // Screen coordinates stay fixed while the handle itself moves, whereas coordinates
        // relative to the handle would shift under the mouse.
        last = e.getLocationOnScreen();
        container.isAdjusting = true;
        container.liftDraggable(this, 0, 0);
        e.consume();
    }

    public void mouseDragged(MouseEvent e) {
        if (last == null) return;
        Point p = e.getLocationOnScreen();
        // Sends only the change since the previous event: from (100, 50) to (104, 47) sends dx =
        // 4, dy = -3.
        container.dragDraggable(this, p.x - last.x, p.y - last.y);
        last = p;
        e.consume();
    }

    public void mouseReleased(MouseEvent e) {
        // A zero move at the end of the drag lets the container finish placing the handle.
        if (last != null) container.dragDraggable(this, 0, 0);
        last = null;
        container.isAdjusting = false;
        container.repaint();
    }

    public void mouseEntered(MouseEvent e) {
        container.setSelected(true);
    }

    public void mouseExited(MouseEvent e) {}

    public void mouseClicked(MouseEvent e) {}

    public void mouseMoved(MouseEvent e) {}
}
