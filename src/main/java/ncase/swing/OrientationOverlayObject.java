package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/**
 * Patient orientation letters (A/P/R/L/H/F) at one edge of an image. The location fractions name
 * the edge, so rotating or mirroring the image (which moves the fractions) moves the letters to
 * the matching edge.
 */
public class OrientationOverlayObject extends OverlayObject {
    private String letters;

    public OrientationOverlayObject(JComponent parent, String letters, int edge) {
        super(parent, NCaseUI.getInteger("Tv.orientationColorIndex"), null, -1, -1, edge);
        this.letters = letters;
        setIsMoveable(false);
        setIsSnappable(true);
        setRelativeToParent(true);
        setDicomAssociation("[0x0020][0x0020]");
        setLocation(edge == SwingConstants.EAST ? 1.0 : edge == SwingConstants.WEST ? 0.0 : 0.5,
                    edge == SwingConstants.SOUTH ? 1.0 : edge == SwingConstants.NORTH ? 0.0 : 0.5);
    }

    /** Anchors this at the edge nearest to the new location. */
    public void setLocation(double xd, double yd) {
        super.setLocation(xd, yd);
        if (Math.abs(xd - 0.5) >= Math.abs(yd - 0.5))
            anchor = xd < 0.5 ? SwingConstants.WEST : SwingConstants.EAST;
        else
            anchor = yd < 0.5 ? SwingConstants.NORTH : SwingConstants.SOUTH;
    }

    public Font getFont() {
        Font f = super.getFont();
        return f == null ? null : f.deriveFont(Font.BOLD);
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(fm.stringWidth(letters) + 4, fm.getHeight() + 2);
    }

    /** The letters in the foreground colour over a black shadow. */
    protected void paintOO(Graphics g) {
        g.setFont(getFont());
        int y = g.getFontMetrics().getAscent() + 1;
        g.setColor(Color.black);
        g.drawString(letters, 3, y + 1);
        g.setColor(getForeground());
        g.drawString(letters, 2, y);
    }
}
