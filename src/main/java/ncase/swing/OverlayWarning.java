/*
 * Shows a fixed warning icon over a parent component as an overlay that cannot be moved or closed
 * but can snap. The icon is built once from embedded image bytes and shared by every instance.
 * Painting, size and focus are fixed values, not taken from the parent's layout.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.ImageIcon;
import javax.swing.JComponent;

/**
 * Blanket warning icon shown over a component.
 */
public class OverlayWarning extends OverlayObject {

    // GIF image data of the warning icon
    private static final byte warningGif[] = {71, 73, 70, 56, 57, 97, 31, 0, 32, 0, -43, 47, 0, -51, -56, 25, 51, 47,
            10, -112, -113, 23, 118, 116, 13, -1, -1, 0, -1, -1, -1, -94, -98, -96, -57, -54, -54, 25, 26, 23, 17, 17,
            43, -27, -27, 4, -6, -9, 54, -86, -91, 44, -2, -2, 25, 43, 43, 42, 16, 16, 16, 110, 92, 9, 0, 0, 0, -75,
            -78, 11, 70, 66, 8, -21, -20, -20, 25, 22, 6, 88, 90, 73, -16, -16, 1, 6, 6, 6, -12, -11, -10, -1, -1, 12,
            13, 12, 1, -7, -6, -6, -1, -1, 5, -13, -13, 11, 5, 5, 0, -8, -8, 1, -4, -4, -4, 121, 122, 45, 3, 5, 7, -59,
            -63, 5, 1, 0, 4, 8, 7, 3, -5, -5, -5, -38, -38, 38, 6, 6, 31, -7, -7, 6, 76, 57, 19, 5, 1, 5, 8, 8, 9, -32,
            -32, 22, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 33, -7, 4, 1, 0, 0, 47, 0, 44, 0, 0, 0, 0, 31, 0,
            32, 0, 64, 6, -1, -64, -105, 112, 72, 44, 26, -113, -56, 98, -90, 96, -110, 52, 60, 4, 82, -92, 80, 72, 30,
            11, -111, -115, -126, -64, 37, -72, 28, -88, 110, 116, -54, -79, -102, -49, -24, 33, 53, -78, 42, 24, 78,
            105, 99, -63, 17, -72, 16, 60, 14, -124, -91, -47, 17, 76, 67, 102, 107, 16, 29, 98, 92, 2, 9, 2, -123, 4,
            10, 27, 5, 7, 113, -112, -111, 84, -114, 85, -111, 70, 39, 88, 2, 11, 12, 84, -128, -106, 47, 84, 31, 10,
            30, 8, 121, 32, 82, 84, -112, 5, 35, 17, 18, 93, 2, 41, -119, 92, 12, 37, 5, -98, 86, 88, 117, -118, -124,
            -123, 0, 38, -114, 87, 88, 24, 8, 15, -59, -58, -59, 45, 24, -55, 17, 17, 24, 35, -84, -115, -113, -97, -45,
            -44, -106, 28, -74, -43, 69, 20, 88, 5, 20, -39, 66, 84, 1, 11, 21, -35, -39, 88, 21, 0, 13, 13, 19, -27,
            -45, 88, 3, 29, 3, 8, 2, 29, 16, 5, 25, -97, 5, 37, 3, 4, 23, 1, -91, 80, 2, 0, -117, 19, 2, 11, 4, 46, 26,
            44, -92, 16, -95, -95, 31, 57, 111, 104, 48, 69, -104, 0, -30, 85, 10, 6, 93, 52, -40, 59, 80, 41, -55, 26,
            126, 98, 46, 76, -80, -45, -91, 3, -69, 84, 72, 10, 32, 96, 65, 66, 17, 9, 1, 46, 20, 13, -104, 2, 71, 78,
            -117, 10, 36, 11, -127, 96, -96, 66, 17, 1, 17, 9, 52, -107, 76, 26, 74, -76, 104, 81, 3, -33, -110, 42, 93,
            -102, 52, 8, 0, 59};

    /**
     * Decoded from the embedded bytes when the class loads and shared by every warning overlay;
     * the description string labels the icon.
     */
    public static final ImageIcon warningIcon
	= new ImageIcon(warningGif, "Warning.gif");

    public OverlayWarning(JComponent parent) {
	// The null label and placeholder position leave placement to the settings that follow, which
	// fix the overlay relative to the parent.
	super(parent, 0, null, -1, -1, 7);
	setIsMoveable(false);
	setIsSnappable(true);
	setRelativeToParent(true);
	setEnableExit(false);
    }

    /**
     * Paints the warning icon
     */
    public void paint(Graphics g) {
	// Without a parent there is nothing to warn about, so nothing is painted.
	if (parent == null) {
	    return;
	}

	// The icon is painted at the overlay's top-left corner with no scaling.
	warningIcon.paintIcon(this, g, 0, 0);
    }

    public Point getFocus() {
	// The focus is the centre of the fixed 36 by 36 preferred size.
	return new Point(18, 18);
    }

    public Dimension getPreferredSize() {
	// The size is fixed, so the overlay does not follow the parent's size.
	return new Dimension(36, 36);
    }

    public Rectangle getFocusBounds() {
	return new Rectangle(18, 18, 36, 36);
    }
}
