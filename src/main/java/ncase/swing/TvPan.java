package ncase.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** Cursor that pans its clients by the mouse drag and shows the pan as "x,y". */
public class TvPan extends TvCursor {
    private int anchorX, anchorY;

    public TvPan(JComponent[] comp, int index, int colorIndex, String value, int anchor, String title) {
        super(comp, index, colorIndex, value, anchor, title);
    }

    public void initEvent(JComponent c, MouseEvent e) {
        anchorX = e.getX();
        anchorY = e.getY();
        activateClients(true);
    }

    /** Adds the motion since the previous event to the pan of every client. */
    public void deltaEvent(JComponent c, MouseEvent e) {
        int dx = e.getX() - anchorX, dy = e.getY() - anchorY;
        if (dx == 0 && dy == 0) return;
        anchorX = e.getX();
        anchorY = e.getY();
        Point shown = null;
        try {
            for (int i = 0; true; i++) {
                AccessibleData client = getClient(i);
                Point p = client.getPan();
                p = new Point(p.x + dx, p.y + dy);
                client.setPan(p);
                if (shown == null) shown = p;
            }
        } catch (Exception end) {}
        if (shown != null) setValue(shown.x + "," + shown.y);
        repaint();
    }

    public void updateEvent(JComponent c, MouseEvent e) {
        activateClients(false);
    }

    public boolean hasDragFocus() {
        return true;
    }
}
