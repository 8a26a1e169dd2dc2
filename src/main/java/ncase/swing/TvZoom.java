package ncase.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/** Cursor that zooms its clients by a vertical mouse drag (up enlarges) and shows "X zoom". */
public class TvZoom extends TvCursor {
    private int anchorY;
    private double startZoom;
    private Point centre;

    public TvZoom(JComponent[] comp, int index, int colorIndex, String value, int anchor, String title) {
        super(comp, index, colorIndex, value, anchor, title);
    }

    public void initEvent(JComponent c, MouseEvent e) {
        anchorY = e.getY();
        centre = e.getPoint();
        try {
            startZoom = Double.parseDouble(getValue().substring(2).trim());
        } catch (Exception ex) {
            startZoom = 1.0;
        }
        activateClients(true);
    }

    /** The zoom doubles for every 100 pixels dragged upwards from the press point. */
    public void deltaEvent(JComponent c, MouseEvent e) {
        double z = Math.round(startZoom * Math.pow(2.0, (anchorY - e.getY()) / 100.0) * 100.0) / 100.0;
        if (z < 0.1) z = 0.1;
        try {
            for (int i = 0; true; i++) getClient(i).setZoom(z, centre);
        } catch (Exception end) {}
        setValue("X " + z);
        repaint();
    }

    public void updateEvent(JComponent c, MouseEvent e) {
        activateClients(false);
    }

    public boolean hasDragFocus() {
        return true;
    }
}
