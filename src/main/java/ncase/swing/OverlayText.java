package ncase.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JTextArea;

import ncase.util.NCaseUI;

/**
 * Annotation text. This comment will scale relative to the parent, if
 * the parent is below a certain size. If the parent is above that size
 * the annotation comment will remain the same size.
 */
public class OverlayText extends JTextArea
	implements MouseListener, Serializable {

    private JComponent parent;
    private Font normalFont;
    
    private int scaleFontFor = 512;
    private float fontSize;
    private String theText = null;

    private boolean isHighlighted;

    public OverlayText(String text, int columns) {
	super(text);
	theText = text;

	// force a transparent background
	setOpaque(false);
	setBorder(null);
	setEditable(false);
    }
    
    public OverlayText(String text) {
	this(text, 7);
    }

    /**
     * Serialization hooks; transparency is restored after reading.
     */
    private void writeObject(ObjectOutputStream out)
        throws IOException {

        out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream in)
        throws IOException, ClassNotFoundException {

        in.defaultReadObject();

        // Opacity is set again after reading, so a restored overlay is transparent like a new one.
        setOpaque(false);
    }

    public void setText(String text) {
        // Must change before the font check below, which reads it.
        theText = text;

        super.setText(text);
        
        // re-check that the unscaled font can display the new text
        setFont(normalFont != null ? normalFont : getFont());
    }

    public void setFont(Font font) {
        // swap in a font that can display the whole text if needed

        if (font == null) {
            // A null font is ignored, and the current font stays.
            return;
        }

        // canDisplayUpTo returns -1 when every character can be shown. Otherwise it returns the
        // index of the first that can't, and a replacement is requested.
        if (theText != null && font.canDisplayUpTo(theText) >= 0) {
            font = NCaseUI.getCapableFont("Annotation.font", theText, font);
        }

	// Convenience assignments
	normalFont = font;
	// The unscaled font that getPreferredSize scales from.
	fontSize = (float)normalFont.getSize();

	super.setFont(font);
    }
  
    /**
     * Paints this component with its current font
     */
    public void paint(Graphics g) {
	g.setFont(getFont());
	super.paint(g);
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    public void mousePressed(MouseEvent e) {
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void mouseClicked(MouseEvent e) {
    }

    /**
     * Calculates preferred size if we're to use only H scaling...
     */
    public Dimension getPreferredSize() {
	if (normalFont == null || parent == null) {
	    return super.getPreferredSize();
	}
	
	Dimension parentSize = parent.getSize();

	double scaleFactor = 1.0;

	// Width, me.
	if (parentSize.width > 0 && parentSize.width < scaleFontFor) {
	    // Scaling applies only while the parent is narrower than scaleFontFor. A width of 0,
	    // before layout, means no scaling.
	    scaleFactor = (double)parentSize.width / (double)scaleFontFor;
	}
	
	if (scaleFactor < 1.0) {
	    float newSize = (float)(scaleFactor * (double)normalFont.getSize());

	    // Example: with a parent 256 wide and threshold 512, 20 pt becomes 10 pt, and 12 pt
	    // becomes 6 and is raised to 8.
	    if (newSize < 8.0f) {
		newSize = 8.0f;
	    }

	    // don't want to incur the cost of deriveFont every invocation
	    if (newSize != fontSize) {
		fontSize = newSize;
		// super.setFont skips the capable-font check and leaves normalFont as the base.
		super.setFont(normalFont.deriveFont(fontSize));
	    }

	} else {
	    if (fontSize != normalFont.getSize()) {
		fontSize = normalFont.getSize();
		super.setFont(normalFont);
	    }
	}

	// a little extra room
	Dimension d = super.getPreferredSize();
	d.width += 2;

	return d;
    }

    /**
     * Tell ourselves who to scale for here...
     */
    public void scaleForParent(JComponent parent) {
	this.parent = parent;
    }

    /**
     * Tell ourselves what size we're scaling down from.
     */
    public void setScaleForParent(int likeThis) {
	scaleFontFor = likeThis;
	// Applies the new threshold to the font right away.
	getPreferredSize();
    }

    public boolean getIsHighlighted() {
        return isHighlighted;
    }

    public void setIsHighlighted(boolean v) {
        isHighlighted = v;
    }
}
