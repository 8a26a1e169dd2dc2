/*
 * Draws the colour scale stretched across a window held as low and high percent of a value range,
 * labels the two limits, and lets the mouse move that window. Listeners registered with
 * addEventListener get ColorBarEvents from fire: type 2 when the scale or its colours change, 3
 * for window moves, 4 for a plain click and 6 for a popup request; events from other sources are
 * relayed with this bar as source. The colour models are built lazily by getScale and cached until
 * scaleChanged or copy clears them. Mouse handling depends on order: press picks dragPart and
 * saves the start window, drag reads both, and release fires and resets them.
 */
package ncase.swing.colour;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.image.IndexColorModel;
import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.MouseInputAdapter;

/**
 * One colour bar: the colour scale as the window lays it over the value range (vertical for
 * EAST/WEST, horizontal for NORTH/SOUTH), with the window limits and units. Dragging moves the
 * window (near a limit mark only that limit), a click makes the bar current and the popup
 * trigger asks the container for its menu. The window is held in percent of the range (0..100,
 * 0..200 with range200); the absolute window is that share of absMin..absMax.
 */
public class ColorBar extends JComponent implements ColorBarEventListener, Serializable {
    /**
     * THICKNESS is the preferred size across the bar in pixels; GRAB is how many pixels from a
     * limit mark a press may land and still move only that limit.
     */
    private static final int THICKNESS = 48, GRAB = 3;
    private static final Font FONT = new Font("Dialog", Font.PLAIN, 10);
    /**
     * Prints at most two decimals, so 12.5 shows as "12.5" and 40 as "40".
     */
    private static final DecimalFormat FORMAT = new DecimalFormat("0.##");

    private int alignment;
    private ColorScale scale;
    private int scaleNum;
    private boolean inverted, absolute, range200, dragEvents, showLimits = true, limitBorder;
    /**
     * low and high are the window in percent; absMin..absMax is the value range that 0..100
     * percent stands for.
     */
    private double low = 0, high = 100, absMin = 0, absMax = 4095;
    private String units = "";
    private Color borderColor = Color.gray;
    private int borderSize;
    private Vector listeners = new Vector();
    /**
     * Caches filled lazily by getScale; setting them to null forces a rebuild from the current
     * scale.
     */
    private transient IndexColorModel cm, transparentCm;
    private transient Timer cine;
    private int cineDir;
    /**
     * dragPart is 0 for no drag, 1 for the low limit, 2 for the high limit and 3 for the whole
     * window; dragStart is the pixel position along the bar at the press.
     */
    private transient int dragPart, dragStart;
    private transient double startLow, startHigh;
    private transient boolean dragged;

    public ColorBar(int alignment) {
        this.alignment = alignment;
        // Field initialisers have already run, so the listener list exists; the type 2 event fired
        // here has no listeners yet.
        setScale(0);
        MouseInputAdapter m = new MouseInputAdapter() {
            public void mousePressed(MouseEvent e) { press(e); }
            public void mouseDragged(MouseEvent e) { drag(e); }
            public void mouseReleased(MouseEvent e) { release(e); }
        };
        addMouseListener(m);
        addMouseMotionListener(m);
    }

    public void addEventListener(ColorBarEventListener l) {
        // A listener added twice is kept once, so it is told of each event once.
        if (!listeners.contains(l)) listeners.addElement(l);
    }

    private void fire(ColorBarEvent e) {
        // Dispatches over a snapshot of the list, so a listener that adds or removes listeners
        // during the call does not change this loop.
        Object[] l = listeners.toArray();
        for (int i = 0; i < l.length; i++) ((ColorBarEventListener) l[i]).colorBarChange(e);
    }

    private void fire(int type) { fire(new ColorBarEvent(this, type)); }

    /** Passes the event on to the listeners with this bar as its source. */
    public void colorBarChange(ColorBarEvent e) {
        // Keeps the type, windowSelected and position but names this bar as source; repainting
        // first lets the bar show the change before listeners react.
        ColorBarEvent n = new ColorBarEvent(this, e.eventType, e.windowSelected);
        n.x = e.x;
        n.y = e.y;
        repaint();
        fire(n);
    }

    public void copy(ColorBar o) {
        scaleNum = o.scaleNum;
        // The copy gets its scale from the factory by number, and only the inversion is applied to
        // it again.
        scale = ColorScaleFactory.getScale(scaleNum);
        inverted = o.inverted;
        if (inverted) scale.setScale(0, scale.maxPercent, true);
        cm = transparentCm = null;
        low = o.low;
        high = o.high;
        absMin = o.absMin;
        absMax = o.absMax;
        absolute = o.absolute;
        range200 = o.range200;
        units = o.units;
        repaint();
    }

    public void dispose() {
        stopCine();
        cine = null;
        listeners.removeAllElements();
    }

    // ---- window ----

    private double maxPct() { return range200 ? 200 : 100; }

    /**
     * For example, with range 0..4095, 50 percent gives 2047.5; percents above 100 in range200
     * mode give values above absMax.
     */
    private double toAbs(double pct) { return absMin + pct * (absMax - absMin) / 100.0; }

    public double getAbsBackground() { return toAbs(low); }

    public double getAbsSaturation() { return toAbs(high); }

    public double getAbsMin() { return absMin; }

    public double getAbsMax() { return absMax; }

    /** The value range; in absolute mode the absolute window stays where it was. */
    public void setAbsMinMax(double lo, double hi) {
        // Reads the old absolute limits before the range changes, so absolute mode can reapply
        // them: limits 1000 and 3000 become centre 2000 and width 2000.
        double b = getAbsBackground(), s = getAbsSaturation();
        absMin = lo;
        absMax = hi;
        if (absolute) setAbsWindow((b + s) / 2, s - b);
        repaint();
    }

    /** The window by centre and width in true units; true when it changed. */
    public boolean setAbsWindow(double centre, double width) {
        double r = absMax - absMin;
        // A zero range would divide by zero, so it is treated as one unit.
        if (r == 0) r = 1;
        // With range 0..4095, centre 2047.5 and width 4095 give low 0 and high 100; the result is
        // not clamped to 0..maxPct.
        double l = (centre - width / 2 - absMin) * 100 / r, h = (centre + width / 2 - absMin) * 100 / r;
        boolean changed = l != low || h != high;
        low = l;
        high = h;
        repaint();
        return changed;
    }

    public double getWindowBackground() { return low; }

    public double getWindowSaturation() { return high; }

    /** The window by its low and high limits in percent. */
    public void setWindowLevel(double lowPct, double highPct) {
        low = lowPct;
        high = highPct;
        repaint();
    }

    public boolean isAbsolute() { return absolute; }

    public void setIsAbsolute(boolean b) {
        absolute = b;
        repaint();
    }

    public boolean isRange200() { return range200; }

    public void setIsRange200(boolean b) {
        range200 = b;
        // Leaving 200 percent mode clips high to 100, then keeps low from passing high.
        high = Math.min(high, maxPct());
        low = Math.min(low, high);
        repaint();
    }

    public String getUnits() { return units; }

    public void setUnits(String u) {
        units = u == null ? "" : u;
        repaint();
    }

    // ---- scale ----

    public void setScale(int i) {
        scaleNum = i;
        scale = ColorScaleFactory.getScale(i);
        inverted = false;
        scaleChanged();
    }

    public void invertScale(boolean b) {
        inverted = b;
        // Lays the ramp out over the full percent range again, because the window is applied when
        // painting and imaging, not in the table.
        scale.setScale(0, scale.maxPercent, b);
        scaleChanged();
    }

    private void scaleChanged() {
        cm = transparentCm = null;
        repaint();
        fire(2);
    }

    public ColorScale getColorScale() { return scale; }

    public int getScaleNum() { return scaleNum; }

    public boolean isMonochrome() { return scale.isMonochrome(); }

    public Color[] getOverlayColors() { return scale.getOverlayColors(); }

    public IndexColorModel getOverlayScale() { return scale.getOverlayColorModel(); }

    public IndexColorModel getScale() { return getScale(false); }

    /** The colour model; with transparent, index 0 is transparent (fusion). Kept until the scale changes. */
    public IndexColorModel getScale(boolean transparent) {
        if (cm == null) cm = (IndexColorModel) scale.getColorModel();
        if (!transparent) return cm;
        if (transparentCm == null) {
            int n = cm.getMapSize();
            byte[] r = new byte[n], g = new byte[n], b = new byte[n];
            cm.getReds(r);
            cm.getGreens(g);
            cm.getBlues(b);
            // The same colours, with the last argument making index 0 the transparent entry.
            transparentCm = new IndexColorModel(cm.getPixelSize(), n, r, g, b, 0);
        }
        return transparentCm;
    }

    public int getScaleLength() { return getScale().getMapSize(); }

    public int getColorLevel(int i) { return getScale().getRGB(i); }

    public Color getBackgroundColor() { return new Color(getColorLevel(0)); }

    /** Position of this bar in its container. */
    public int getIndex() {
        Container p = getParent();
        // Gives 0 both for the first component and when the bar has no parent or is not found.
        for (int i = 0; p != null && i < p.getComponentCount(); i++)
            if (p.getComponent(i) == this) return i;
        return 0;
    }

    // ---- colour rotation ----

    public void startCine(int dir) {
        cineDir = dir;
        // One Timer is kept; a further startCine while running only changes the direction.
        if (cine == null) {
            cine = new Timer(100, new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    int n = scale.red.length;
                    // The double modulo keeps the offset in 0..n-1 for a negative direction: n
                    // 256, offset 0, direction -1 gives 255.
                    scale.offset = ((scale.offset + cineDir) % n + n) % n;
                    scale.setScale(0, scale.maxPercent, inverted);
                    scaleChanged();
                }
            });
        }
        cine.start();
    }

    public void stopCine() {
        if (cine != null) cine.stop();
    }

    public boolean getCineActive() { return cine != null && cine.isRunning(); }

    public boolean getCineUp() { return cineDir > 0; }

    // ---- look ----

    public int getAlignment() { return alignment; }

    public void setAlignment(int a) {
        alignment = a;
        revalidate();
        repaint();
    }

    private boolean vertical() { return alignment == SwingConstants.EAST || alignment == SwingConstants.WEST; }

    public void setBorderColor(Color c) {
        borderColor = c;
        repaint();
    }

    public void setBorderSize(int s) {
        borderSize = s;
        repaint();
    }

    public void setDragEventsEnabled(boolean b) { dragEvents = b; }

    public void showColorBarLimits(boolean b) {
        showLimits = b;
        repaint();
    }

    public void showLimitBorder(boolean b) {
        limitBorder = b;
        repaint();
    }

    public Dimension getPreferredSize() {
        return vertical() ? new Dimension(THICKNESS, 100) : new Dimension(100, THICKNESS);
    }

    public Dimension getMinimumSize() { return getPreferredSize(); }

    protected void paintComponent(Graphics g) {
        paintScaled(g, 0, 0, getWidth(), getHeight());
    }

    /** Paints the bar into the given rectangle (also for printing). */
    public void paintScaled(Graphics g, int x, int y, int w, int h) {
        IndexColorModel m = getScale();
        int n = m.getMapSize();
        if (borderSize > 0) {
            g.setColor(borderColor);
            g.fillRect(x, y, w, h);
        }
        x += borderSize;
        y += borderSize;
        w -= 2 * borderSize;
        h -= 2 * borderSize;
        boolean v = vertical();
        int len = v ? h : w;
        // Nothing is drawn when the border leaves no room.
        if (len <= 0) return;
        for (int k = 0; k < len; k++) {
            // p is the percent at the centre of pixel k; with len 200 and range 100, k 0 gives
            // 0.25.
            double p = (k + 0.5) * maxPct() / len;
            // With low 20, high 60 and 256 entries, p 40 gives (40 - 20) * 255 / 40 = 127; outside
            // the window the first or last entry is used.
            int i = p <= low ? 0 : p >= high ? n - 1 : (int) ((p - low) * (n - 1) / (high - low));
            g.setColor(new Color(m.getRGB(i)));
            // Vertical bars grow upward, so k 0 is the bottom row.
            if (v) g.drawLine(x, y + h - 1 - k, x + w - 1, y + h - 1 - k);
            else g.drawLine(x + k, y, x + k, y + h - 1);
        }
        g.setFont(FONT);
        FontMetrics fm = g.getFontMetrics();
        double[] pct = { low, high };
        for (int j = 0; j < 2; j++) {
            // A limit outside the range draws its mark at the end of the bar.
            int at = (int) Math.round(Math.max(0, Math.min(maxPct(), pct[j])) * (len - 1) / maxPct());
            int px = v ? x : x + at, py = v ? y + h - 1 - at : y;
            if (limitBorder) {
                g.setColor(getOverlayColors()[0]);
                if (v) g.drawLine(x, py, x + w - 1, py);
                else g.drawLine(px, y, px, y + h - 1);
            }
            if (!showLimits) continue;
            String s = absolute ? FORMAT.format(toAbs(pct[j])) + (units.length() > 0 ? " " + units : "")
                                : FORMAT.format(pct[j]) + "%";
            int sw = fm.stringWidth(s);
            // The high label sits right of its mark and the low label left, each pushed back
            // inside the bar.
            int tx = v ? x + 2 : (j == 1 ? Math.min(px + 2, x + w - sw - 2) : Math.max(px - sw - 2, x + 2));
            int ty = v ? (j == 1 ? Math.max(py - 2, y + fm.getAscent()) : Math.min(py + fm.getAscent() + 1, y + h - 2))
                       : y + h - 3;
            g.setColor(Color.black);
            // A black copy one pixel down and right, then white text, keeps labels readable over
            // any colour.
            g.drawString(s, tx + 1, ty + 1);
            g.setColor(Color.white);
            g.drawString(s, tx, ty);
        }
    }

    // ---- mouse: drag the window, click, popup ----

    /** Mouse position along the bar in pixels from the 0% end. */
    private int along(MouseEvent e) {
        return vertical() ? getHeight() - borderSize - 1 - e.getY() : e.getX() - borderSize;
    }

    private int length() {
        // At least 1, so the pixel to percent conversions never divide by zero.
        return Math.max(1, (vertical() ? getHeight() : getWidth()) - 2 * borderSize);
    }

    private void popup(MouseEvent e) {
        ColorBarEvent p = new ColorBarEvent(this, 6);
        p.x = e.getX();
        p.y = e.getY();
        fire(p);
    }

    private void press(MouseEvent e) {
        dragPart = 0;
        // The popup trigger may come on press or on release depending on the platform, so both are
        // checked.
        if (e.isPopupTrigger()) {
            popup(e);
            return;
        }
        if (!SwingUtilities.isLeftMouseButton(e)) return;
        dragStart = along(e);
        startLow = low;
        startHigh = high;
        dragged = false;
        double perPixel = maxPct() / length();
        // Limits are converted to pixels; low is tested first and wins when both marks are within
        // GRAB. With length 200 and range 100, low 20 sits at pixel 40, so a press at 42 gives
        // dragPart 1.
        dragPart = Math.abs(dragStart - low / perPixel) <= GRAB ? 1 : Math.abs(dragStart - high / perPixel) <= GRAB ? 2 : 3;
    }

    private void drag(MouseEvent e) {
        if (dragPart == 0) return;
        // The move is measured from the press and added to the saved window, so repeated drag
        // events do not add up rounding.
        double d = (along(e) - dragStart) * maxPct() / length();
        if (dragPart == 1) low = Math.max(0, Math.min(high, startLow + d));
        else if (dragPart == 2) high = Math.max(low, Math.min(maxPct(), startHigh + d));
        else {
            // Shifts the whole window, clamping the shift so neither end leaves 0..maxPct and the
            // width stays the same.
            d = Math.max(-startLow, Math.min(maxPct() - startHigh, d));
            low = startLow + d;
            high = startHigh + d;
        }
        dragged = true;
        repaint();
        // Without dragEvents, listeners get a single type 3 on release instead of one per motion.
        if (dragEvents) fire(3);
    }

    private void release(MouseEvent e) {
        // dragPart is nonzero only after a left press that was not a popup, so type 4 marks a
        // plain click.
        if (e.isPopupTrigger()) popup(e);
        else if (dragged) fire(3);
        else if (dragPart != 0) fire(4);
        dragPart = 0;
        dragged = false;
    }
}
