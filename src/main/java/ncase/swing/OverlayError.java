/*
 * Paints a one-line message in red with a 2-pixel left margin, sized to the text plus a small
 * padding.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;

import javax.swing.JComponent;

/** Red error message centred over its parent, such as "Network Error !". */
public class OverlayError extends OverlayObject {
    private String message;

    public OverlayError(JComponent parent, String message) {
        super(parent, 0, null, -1, -1, 0);
        this.message = message;
    }

    public Dimension getPreferredSize() {
        FontMetrics fm = getFontMetrics(getFont());
        return new Dimension(fm.stringWidth(message) + 4, fm.getHeight() + 2);
    }

    protected void paintOO(Graphics g) {
        g.setFont(getFont());
        g.setColor(Color.red);
        // A baseline at the ascent plus 1 leaves a 1-pixel top margin within the 2 extra pixels of
        // height.
        g.drawString(message, 2, g.getFontMetrics().getAscent() + 1);
    }
}
