package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ncase.util.DialogGenerator;
import ncase.util.NCaseUI;

/**
 * Abstraction that handles mouse moves and draws and handles movement on a 
 * per object level within a JComponent.  It respects the preferredSize of
 * its components including its label and internal components.
 */
public class OverlayObject extends JComponent 
    implements MouseListener, MouseMotionListener, DocumentListener, 
               ActionListener, Serializable, DialogGenerator {
    
    public static final int MIN_LABEL_WIDTH = 32;

    /** public read-only. Customizable piece of text and text metadata. */
    public OverlayText label;

    // Title bar buttons.
    protected JButton exitButton;
    protected JButton fontButton;
    protected JButton colorButton;
    protected boolean isMeasurement;
    protected boolean showLabel;

    // Coordinates of this thing on the parent and the width and height.
    // These numbers are SCALES 0-1.0 double-values.
    // NOTE: anyone using these values should consider them invalid if they are set to less than zero
    public double x = 0.0; // (-1.0 == invalid)
    public double y = 0.0; // (-1.0 == invalid)
    public double width = 0.0; // (-1.0 == invalid)
    public double height = 0.0; // (-1.0 == invalid)
    private int newy = 0; // Relative point where we initially place object.

    /** factor for zoom. */
    protected double zoom;

    /** anchor of this object on its parent. public read-only. */
    public int anchor; 

    /** color index for label, int DEFAULT = 0. public read-only. */
    public int colorIndex = 0;

    /** the color map. */
    protected Color[] map;

    private int fstyle_count = 0;

    /** the thing this is pasted on. */
    protected JComponent parent;

    /** minimum parent size. peculiar, but c'est la vie. */
    protected Dimension minimumParentSize;

    /** set on mouse enter and exit. */
    protected boolean selected;

    /** true while the object is being dragged.  See paintOO().   protected access */
    protected boolean isDragging  = false; 

    /** when adjust happens, do not do anything when mouse is entered or exited. protected access. */
    protected boolean isAdjusting = false; 
    
    /** true when editable.  Distinct from editable flag of the label, but they mirror each other. */
    protected boolean isEditable = false;

    /** true when this object can move. */
    protected boolean isMoveable = false;

    /** true when this can be turned from an annotation (title bar) to a label. */
    protected boolean isAnnotation = false;

    /** true when this snaps to 0,0. */
    protected boolean isSnappable = false;

    /** Text that will be displayed as part of paint(). */
    protected String title;

    // mouse origin.  should contain the last mousedragged point given to mouseDragged.
    private Point origin; 

    /** do not encrypt if this is false, otherwise use metadata tags. */
    protected boolean sensitiveDetail;

    /** associated dicom tag. [access:tvviewer] */
    protected String associatedDicomTag;

    /** when true this object is kept invisible. */
    protected boolean hidden;

    /** when true, we won't bother with the updating of this stupid thing */
    protected boolean notRelevant;

    // The listeners to this drawer (ala MouseListener over in Repaintable)
    protected Vector listeners;

    // The int offset from an item's paintObj to its head.
    protected static final int HEAD_OFFSET = 3;

    /** Fonts available for drawing and scaling.  Try to derive using deriveFont for a different size/attribute combo. */
    protected Font[] fonts;

    /** see fonts */
    protected int fontIndex;

    // Parent width below which the font is scaled down.
    private int scaleFontFor = 512; 

    /** when true, x/y values can be relative to parent shape/bounds.  default = false. */
    private boolean relativeToParent;

    // context menu of this object
    private JPopupMenu oomenu;

    /** true when this OO's location will be used as a mask. */
    protected boolean isMask;

    /** true when being a mask, we'll invert the selection. */
    protected boolean isInverted;

    static Class repaintableClass;

    /**
     * Construct with a receptor parent.  Layout = null, adds the mouse listeners
     * and sets up the fonts.
     * <p>If the receptor parent is not null, then scaling will occur based
     * on the width of the parent.
     */
    public OverlayObject(JComponent jc) {
	// The label does not exist yet, so the setFont call made by initFontList only sets this
	// component's font. Mouse listeners are attached before any child buttons are added.
	title = null;
	zoom = 1.0;
	setLayout(null);
	addMouseListener(this);
	addMouseMotionListener(this);
	parent   = jc;
	listeners = new Vector();
	setBackground(NCaseUI.getColor("Tv.backgroundColor")); // probably not necessary, but we'll do this anyway.
	initFontList();
	setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
    }

    /**
     * Construct without a receptor parent.
     */
    public OverlayObject() {
        this(null);
    }

    /**
     * Construct with a receptor parent, a color index, a label text, the position in percent
     * of the parent and an anchor.
     * <p>If the receptor parent is not null, then scaling will occur based
     * on the width of the parent.
     */
    public OverlayObject(JComponent jc, int colorIndex, String text, int wSize, int hSize, int anchor) {
        // The no-argument chain runs initFontList while the parent is still null. The parent is
        // assigned only afterwards.
        this();
        this.anchor = anchor;
        parent = jc;
	this.colorIndex = colorIndex;
        if ((text == null) || (text.length() <= 0)) {
            label = null;
        } else {
            // The label is created after the font list, so it gets getFont() scaled for the given
            // parent rather than the unscaled list entry.
            label = new OverlayText(text, 7);
            label.setFont(getFont());
            label.getDocument().addDocumentListener(this);
            label.scaleForParent(jc);
        }
	// Percent becomes a 0-1.0 scale, e.g. wSize 25 gives x = 0.25. Width and height start at -1.0,
	// which marks them as not yet valid.
	x = wSize / 100.0;
	y = hSize / 100.0;
	width  = -1.0;
	height = -1.0;
	if(label != null) {add(label);}
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();
    }

    /** 
     * A deserialized object is not opaque.
     */
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Only the default serializable fields are restored. Opacity is forced off so the image
        // underneath shows through.
        in.defaultReadObject();
        setOpaque(false);
    }

    /** create the font list, format is 'fontname-style-size', each entry may be overridden by Tv.annotationFont[i] */
    private void initFontList() {
	String[] _fonts = {
	    "ariel-plain-12", 
	    "ariel-plain-14", 
	    "ariel-plain-18", 
	    "ariel-plain-24", 
	    "ariel-plain-32", 
	};
	fonts = new Font[_fonts.length];
	// Each list entry below can be replaced by its own indexed key. Entries with no key fall back
	// to the decoded name-style-size string.
	Font defaultFont = NCaseUI.getFont("Tv.annotationFont", new Font("ariel", Font.PLAIN, 12));

	for(int j = 0; j < _fonts.length; j++) {
	    String key = "Tv.annotationFont[" + j + "]";
	    fonts[j] = NCaseUI.getFont(key, null);
	    if(fonts[j] == null)
		fonts[j] = Font.decode(_fonts[j]);
	}
	fontIndex = 0;

	// try to set the default font to the annotationFont if it's available, otherwise use the first font we made
	if(defaultFont != null) {
	    // This becomes the component font. getFont() returns it only while there is no parent;
	    // with a parent it returns fonts[fontIndex] instead.
	    setFont(defaultFont);
	}
	else {
	    setFont(fonts[fontIndex]);
	}
    }

    /** return the current font, scaled down (to at least 8 points) when the receptor parent is small. */
    public Font getFont() {
        // Without a parent there is nothing to scale against, so the plain component font is
        // returned and fonts[] is ignored.
        if (parent == null) {
            return super.getFont();
        }
	Dimension pdim = parent.getSize();
	Font font = fonts[fontIndex];
	if (pdim.width > 0 && pdim.width < scaleFontFor) {
	    // Points shrink in proportion to the parent width. A 24-point font on a 256-pixel parent
	    // with scaleFontFor 512 gives 256*24/512 = 12 points. A 12-point font there would give 6,
	    // which is raised to the 8-point floor. Parents of zero width or at least scaleFontFor
	    // wide get the unscaled font.
	    double newPts = (pdim.width * font.getSize()) /(double)scaleFontFor;
	    if (newPts < 8.0) {
                newPts = 8.0;
            }
	    font = font.deriveFont((float)newPts);
	}
	return font;
    }

    /** set the font index */
    public void setFont(int index) {
	// Wraps the index into the list, e.g. 7 with five fonts selects index 2. The index must not be
	// negative.
	fontIndex = index % (fonts.length);
	if (label != null) {
            label.setFont(fonts[fontIndex]);
        }
    }

    /** set the font scaling for the parent/receptor plane relationship */
    public void setFontScaleFor(int _scaleFontFor) {
	scaleFontFor = _scaleFontFor;
	if (label != null) {
            label.setScaleForParent(_scaleFontFor);
        }
    }

    /** marks this object's content as sensitive, so it must be encrypted. */
    public void mustEncrypt(boolean b) {
        sensitiveDetail = b;
    }

    /** 
     * is this meta-data sensitive?
     * Note that this will just determine if the object should encrypt itself appropriately.  It's up to the caller
     * to poll this and create an appropriate encryption method.  [access: tvviewer]
     */
    public boolean isSensitive() {
        return sensitiveDetail;
    }

    /** return a dicom tag associated with us */
    public String dicomTag() {
        if (sensitiveDetail) return "[0x0010][0x0010]";
        if (associatedDicomTag != null) return associatedDicomTag;
        return "[0x0008][0x0018]";
    }

    /** true if we're orientation, determined by tag. */
    public boolean isOrientation() {
	return "[0x0020][0x0020]".equals(dicomTag());
    }

    /** hidden.  see ImageDocument, tvviewer. */
    public void setHidden(boolean b) {
	// Unhiding only shows the object again if its parent chain is visible. Otherwise it stays
	// invisible until something else shows it.
	hidden = b;
        if (hidden) setVisible(false);
	else {
	    if (visibleParent()) setVisible(true);
        }
    }

    /** relevancy, which causes us to not pay attention to events.  see ImageDocument, tvviewer. */
    public void setRelevant(boolean b) {notRelevant = !b;}

    /** hidden.  see ImageDocument, tvviewer. */
    public boolean getHidden() {
	return hidden;
    }

    /** Associate this with a tag. */
    public void setDicomAssociation(String s) {
	associatedDicomTag = s;
    }

    /** set the minimum parent size. */
    public void setMinimumParentSize(Dimension d) {
        minimumParentSize = d;
    }

    /** see setMinimumParentSize */
    public void setMinimumParentSize(int width, int height) {
        setMinimumParentSize(new Dimension(width, height));
    }

    /** see setMinimumParentSize */
    public Dimension getMinimumParentSize() {
        return minimumParentSize;
    }

    /** Piecemeal to get data from the label, if it's never more than a single field.  not an accessor. */
    public String getValue() {
	// Without a label the title carries the value, so get and set stay symmetric.
	if (label != null) return label.getText();
	else return title;
    }

    /** Piecemeal to set data on the label if it's never more than a single field.  not a mutator. */
    public void setValue(String value) {
	if (label != null) label.setText(value);
	else title = value;
    }
    
    /** public to allow setting of this before calling adjust */
    public void setRelativeToParent(boolean b) {relativeToParent = b;}

    /** public to allow out-of-sight adjusting */
    public boolean getRelativeToParent() {return relativeToParent;}

    /** used to set values from the parent receptorPlane when it is zooming.  base will always be 1.0. */
    public void setZoom(double newZoom) {
	zoom = newZoom;
    }

    /** According to the orientation setting, layout the title bar and the labels.
     * @see #getPreferredSize
     * @see #getTitleBarHeight
     * @see #layoutTitleBar
     * @see #layoutLabel
     * @see #getPreferredLabelOrientation
     */
    public void doLayout() {
	layoutLabel();            // layout label and stuff
	layoutTitleBar();         // non-editable components at the top of the this
    }

    /** layout the buttons for editable bits. */
    protected void layoutTitleBar() {
	Insets pins = getInsets();
	Dimension box = getSize();

	// this (or getPreferredSize) should stop returning 0 when the user messes around with the size
	if (box.width <= 0 || box.height <= 0) return;
 
	Dimension de = new Dimension(0, 0);
	if (exitButton != null)  de = exitButton.getPreferredSize();

	Dimension df = new Dimension(0, 0);
	if (fontButton != null)  df = fontButton.getPreferredSize();

	Dimension dc = new Dimension(0, 0);
	if (colorButton != null) dc = colorButton.getPreferredSize();
	
	// place from the top right: the exit button, then the font, then the color button to their left.
	// if the title is higher than the titlebar height, the buttons will overwrite the title, hopefully.
	if (exitButton != null)  exitButton.setBounds(box.width - (de.width + 2), pins.top, de.width, de.height);
	// Buttons are packed right to left with a one-pixel gap. With a 100-pixel box and 16-pixel
	// buttons, exit sits at x = 82, font at 100-(16+16+3) = 65 and color at 100-(16+16+16+4) = 48.
	// The font and color offsets include the exit width even when that button is absent.
	if (fontButton != null)  fontButton.setBounds(box.width - (df.width + de.width + 3), pins.top, df.width, df.height);
	if (colorButton != null) colorButton.setBounds(box.width - (dc.width + df.width + de.width + 4), pins.top, dc.width, dc.height);
    }

    /** layout the label.  you can override this to get around other mucking b/c you'll be called by doLayout. */
    protected void layoutLabel() {
	if (label == null) return;             // don't have a label

	Dimension box = getSize();
	Insets in = getInsets();
	Dimension din = label.getPreferredSize();
	int placement = getPreferredLabelOrientation(); 
	// "right" holds the vertical position handed to setBounds. Placements run 1 to 8 clockwise
	// from the top. Any other value leaves the label at 0,0.
	int top = in.top + getTitleBarHeight();
	int left = 0,right = 0;

	switch (placement) {
	case 1: // top
	    left = (box.width - din.width) / 2;
	    right = top;
	    break;

	case 2: // upper right
	    left = box.width - din.width - in.right;
	    right = top;
	    break;

	case 3: // right
	    left = box.width - din.width - in.right;
	    // Vertically centres the label between the title bar and the bottom inset.
	    right = top + (((box.height - in.bottom - din.height) - top) / 2);
	    break;
	    
	case 4: // bottom right
	    left = box.width - din.width  - in.right;
	    right = box.height - (din.height + in.bottom);
	    break;
	 
	case 5: // bottom
	    left = (box.width - din.width) / 2;
	    right = box.height - (din.height + in.bottom);
	    break;
	    
	case 6: // bottom left
	    left = in.left;
	    right = box.height - (din.height + in.bottom);
	    break;

	case 7: // left
	    left = in.left;
	    right = top + (((box.height - in.bottom - din.height) - top) / 2);
	    break;

	case 8: // upper left
	    left = in.left;
	    right = top;
	    break;
	}
	label.setBounds(left, right, din.width, din.height);
    }

    public void setTitle(String s) {
	title = s;
    }

    /** based on the state */
    public Insets getInsets() {
	// Only moveable objects get the 5-pixel border that the dragging outline and buttons sit in.
	if (isMoveable) return new Insets(5, 5, 5, 5);
	else return new Insets(0, 0, 0, 0);
    }

    /** Origin of things inside... a title bar and spacing, based on state.... might be 0,0 if we're snappable. */
    public Point getFocus() {
        // A snappable object puts its content at its own top-left corner and ignores the title bar
        // and insets.
        if (isSnappable) return new Point(0, 0);
	Insets insets = getInsets();
	int titlebar = getTitleBarHeight();
	return new Point(insets.left, titlebar);
    }

    /** 
     * Bounds of the drawable stuff, which is what we care about.  Here this is
     * the focus point with an empty size.
     */
    public Rectangle getFocusBounds() {
	Point focus = getFocus();
	return new Rectangle(focus.x, focus.y, 0, 0);
    }

    /** height of the title bar, 0 when there is no exit button. */
    public int getTitleBarHeight() {
	if (exitButton != null) {
            // Two pixels of spacing below the exit button. The font and color buttons do not
            // affect this height.
            return exitButton.getPreferredSize().height + 2;
        }
	return 0;
    }

    /** return the width of the entire titlebar */
    public int getTitleBarWidth() {
	// Starts at 1 and adds each present button's width plus 1. Three 16-pixel buttons with 5-pixel
	// insets give 1 + 3*17 + 10 = 62.
	int buttonWidth = 1;
	if (exitButton != null)  
            buttonWidth = buttonWidth + exitButton.getPreferredSize().width + 1;
	if (fontButton != null)  
            buttonWidth = buttonWidth + fontButton.getPreferredSize().width + 1;
	if (colorButton != null) 
            buttonWidth = buttonWidth + colorButton.getPreferredSize().width + 1;
        
        Insets insets = getInsets();
	return buttonWidth + insets.left + insets.right;
    }

    /**
     * To maintain sanity, we'll update the size of the insets based on the maximum of 
     * the focus point,  plus the largest of the focus bounds, or insets.
     */
    public Insets getFocusInsets() {
	// getInsets returns a fresh object each call, so it can be widened here without affecting
	// anyone else. With focus at (5,18), empty focus bounds and a 100x60 size, the result is left
	// 5, top 18, right 95, bottom 42.
	Rectangle focusBounds = getFocusBounds();
	Dimension component   = getSize();
	Insets insets         = getInsets();

	// the content bounds.
	if (focusBounds.x > insets.left) insets.left  = focusBounds.x;
	if (focusBounds.y > insets.top)  insets.top   = focusBounds.y;
	if ((component.width - (focusBounds.x + focusBounds.width)) > insets.right) {
	    insets.right = component.width - (focusBounds.x + focusBounds.width);
	}
	if ((component.height - (focusBounds.y + focusBounds.height)) > insets.bottom) {
	    insets.bottom = component.height - (focusBounds.y + focusBounds.height);
	}

	return insets;
    }
     
    /** public to allow out-of-sight adjusting */
    public void setLocation(double xd, double yd) {
	// Only the 0-1.0 scale fields change. The component is not moved; Component.setLocation(Point)
	// does that.
	x = xd;
	y = yd;
    }
    
    /** public to allow out-of-sight adjusting */
    public void setIsMoveable(boolean b) {
	isMoveable = b;
    }

    /** true when this can be moved */
    public boolean getIsMoveable() {
	return isMoveable;
    }

    /** true when this is snappable */
    public void setIsSnappable(boolean b) {
	isSnappable = b;
    }

    /** true when this is snappable */
    public boolean getIsSnappable() {
	return isSnappable;
    }

    /** true makes this label and the components around it editable, so an exit button that fades in and out */
    public void setIsEditable(boolean b) {
	isEditable = b;
	if (label != null) label.setEditable(isEditable);
        setEnableExit(b);
    }

    /** off means exit button doesn't show. */
    public void setEnableExit(boolean b) {
        // Calling this repeatedly with the same value is harmless. The button is created once and
        // removed once.
        if (b == false && exitButton != null) {
            remove(exitButton);
            exitButton = null;
        } else if (b == true && exitButton == null) {
	    exitButton = new JButton(NCaseUI.getIcon("exit.gif"));
	    exitButton.setMargin(new Insets(0, 0, 0, 0));
	    exitButton.addActionListener(this);
	    exitButton.addMouseListener(this);
	    add(exitButton);
        }
    }

    /** delete. */
    public void delete() {
        // Any failure removing from the container, including having no container, is ignored so
        // listeners are still told about the deletion.
        try {
	    getParent().remove(this);
        } catch (Exception e) {}
        informListeners(true);
    }

    /** override for special removal action. */
    protected void doExit() {
        delete();
    }

    /** process Actions. */
    public void actionPerformed(ActionEvent ae) {
	final Object obj = ae.getSource();

	if(obj == exitButton) {
	    // The mask is withdrawn from the image owner before deletion, so the owner does not keep
	    // using a removed object.
	    if (isMask && parent instanceof AccessibleData && this instanceof Mask) {
		((AccessibleData)parent).getImageOwner().removeMask((Mask)this);
		isMask = false;
	    }
            doExit();
	}

	else if(obj == fontButton && label != null) {
	    // The font button cycles through the list and wraps back to the first font.
	    fontIndex = (fontIndex + 1) % fonts.length;
	    setFont(fonts[fontIndex]);
	    label.setFont(fonts[fontIndex]);
	 
	} else if((map != null) && (obj == colorButton) && label != null) {
	    // The color button cycles through the map and wraps. Nothing happens while no map is set.
	    colorIndex = (colorIndex + 1) % map.length;
	    label.setForeground(map[colorIndex]);
            setForeground(map[colorIndex]);
	}

        else {
            // Context-menu items register this object as their listener, so their action commands
            // arrive here.
            doMenuCommand(ae.getActionCommand());
        }
    }

    /** set the colormap for this [access:textviewer] */
    public void setColorMap(Color map[]) {
	this.map = map;
        // A null map or an empty map (modulo zero) throws, and both labels fall back to white.
        // Keeping the index and taking the remainder lets a saved color index survive a shorter
        // map.
        try { 
            int cix = colorIndex % map.length;
            if (label != null) label.setForeground(map[cix]);
            setForeground(map[cix]);
        } catch (Exception e) { // if something goes wrong, fall back to white.
            if (label != null) label.setForeground(Color.white);
            setForeground(Color.white);
        }
    }

    /** make me some menu action */
    protected void doMenuCommand(String command) {
        if (command.equals("Measure")) setMeasurementsVisible(true);
	else if (command.equals("!Measure")) setMeasurementsVisible(false);
	else if (command.equals("Apply Mask")) {
	    // These commands are only offered by makeOOMenu for Mask instances, which is what makes
	    // the cast valid. isInverted must be set before the mask is handed over.
	    if (parent instanceof AccessibleData) {
		isInverted = false;
		isMask = true;
		((AccessibleData)parent).getImageOwner().addMask((Mask)this);
	    }
	}
	else if (command.equals("Apply !Mask")) {
	    if (parent instanceof AccessibleData) {
		isInverted = true;
		isMask = true;
		((AccessibleData)parent).getImageOwner().addMask((Mask)this);
	    }
	}
    }

    /**
     * Show or hide the measurements, growing this object if they don't fit.
     */
    public void setMeasurementsVisible(boolean b) {
        // Repeated calls with the same state do nothing, so the object is not grown twice.
        if (isMeasurement == b) return;
	isMeasurement = b;
	// During measurement the label stays visible only when showLabel is set.
	if(label != null) label.setVisible(!isMeasurement || showLabel);
	if(isMeasurement) {
	    Point p = getLocation();
	    Dimension box = getSize();
	    Rectangle bounds = getFocusBounds();
	    Rectangle mbounds = getMeasurementsBounds();
	    // The object only grows here, never shrinks, with a 24-pixel margin. Empty focus bounds
	    // and 80-pixel measurements need a width of at least 104.
	    int validWidth = bounds.width + mbounds.width + 24;
	    int validHeight = mbounds.height + getTitleBarHeight() + 24;
	    if (box.width < validWidth || box.height < validHeight) {
                if (box.width < validWidth) box.width = validWidth;
                if (box.height < validHeight) box.height = validHeight;
		setBounds(p.x, p.y, box.width, box.height);
	    }
	}
    }

    /** select all text of the label. */
    public void selectAll() {
        if (label != null) label.selectAll();
    }

    /** this will also set the label, so make dang sure that the label is initialize before this is called the first time. */
    public void setFont(Font newFont) {
	super.setFont(newFont);
        if (label != null) label.setFont(newFont);
    }

    /** set the foreground color, also for the label and its caret. */
    public void setForeground(Color fc) {
	super.setForeground(fc);
        if (label != null) {
            label.setForeground(fc);
            label.setCaretColor(fc);
        }
    }

    /** true when this is editable */
    public boolean getIsEditable() {
	return isEditable;
    }     

    /** get parent. */
    public JComponent getOverlayParent() {return parent;}

    /** set the parent.  handles scaling of the font(s) as well. */
    public void setOverlayParent(JComponent parent) {
        this.parent = parent;
        if (label != null) label.scaleForParent(parent);
    }

    /** use this to paint into a single graphics object with another bufferedimage */
    public void paintScaled(Graphics g, int x, int y, int width, int height) {
	Dimension dim = getSize();
	// Returns before creating the image, since a BufferedImage cannot have a zero dimension.
	if (dim.width <= 0 || dim.height <= 0) return;
	BufferedImage bi = new BufferedImage(dim.width, dim.height, BufferedImage.TYPE_INT_ARGB);
	Graphics imageg = bi.getGraphics();

	// paint main stuff
	paintOO(imageg);

	// paint all child components except the buttons
	int comps = getComponentCount();
	for(int i = 0; i < comps; i++) {
	    Component c = getComponent(i);
	    // Title bar buttons are left out of the scaled rendering.
	    if (c instanceof JButton) {// exit buttons
		continue;
	    }
	    Rectangle b = c.getBounds();
	    // Each child gets a graphics context translated and clipped to its own bounds, matching
	    // normal Swing child painting.
	    Graphics cg = imageg.create(b.x, b.y, b.width, b.height);
	    c.paint(cg);
	    cg.dispose();
	}

	// scale the image into the target rectangle
	g.drawImage(bi.getScaledInstance(width, height, Image.SCALE_SMOOTH), x, y, null);
	// The off-screen context is released only after the scaled copy has been drawn.
	imageg.dispose();
    }

    /** draws the title as well as the title for the measurements bar. */
    public void paint(Graphics g) {
	// if the parent isn't visible, then don't paint.
	if (!visibleParent() || notRelevant) return;
        paintOO(g);
        paintChildren(g);
    }

    /** true when the parent and its ancestors up to the Repaintable are visible. */
    public boolean visibleParent() {
	Component jc = parent;
	if (jc == null) return false; // auxiliary check
	// A null parent counts as not visible. The walk checks each ancestor and stops on reaching a
	// Repaintable, whose own visibility is not checked.
	while (jc != null) {
	    if (!jc.isVisible()) return false;
	    jc = jc.getParent();
	    // stop at the repaintable class
            if (jc instanceof ncase.swing.Repaintable) break;
	}
	return true;
    }

    /** this method paints this ThingyObject */
    protected void paintOO(Graphics g) {
        Dimension size = getSize();
        g.setColor(getForeground());

	// the font might change scales, so set it here
	g.setFont(getFont());

	// it's layed out, except for a border.  if there is a title, then make sure it fits in the right spot.
	if (isDragging) {
            // The outline is drawn only while dragging.
            g.drawRect(0, 0, size.width-1, size.height-1);
        }

	if (title != null) {
	    FontMetrics fm = g.getFontMetrics(getFont());
	    int x = 2;
	    // Without a label the title sits one line above the bottom. With a label it goes 4 pixels
	    // above the label, aligned with its first character when modelToView succeeds.
	    int y = size.height - fm.getHeight();
	    if (label != null) {
		x = label.getLocation().x;
		y = label.getLocation().y - 4;
		try {
		    x = x + label.modelToView(0).x;   // start at the first character of the label
		} catch (Exception e) {
		}
	    }
	    g.drawString(title, x, y);
	}

        if (isMeasurement) {
            int nom = getNumberOfMeasurements();
            FontMetrics fm = g.getFontMetrics(getFont());
            // Measurements are right-aligned, one per line, starting one line below the title bar.
            int y = getInsets().top + getTitleBarHeight() + fm.getHeight();
            for (int i=0;i<nom;i++) {
                String m = getMeasurement(i);
                g.drawString(m, size.width - fm.stringWidth(m), y);
                y += fm.getHeight();
            }
        }
    }

    /** returns the measurements bounds relative to our own coords */
    public Rectangle getMeasurementsBounds() {
	Dimension box = getSize();
        Insets insets = getInsets();
	Rectangle bounds = new Rectangle(0, 0, 0, 0);
	int nom = getNumberOfMeasurements();
	FontMetrics fm = getFontMetrics(getFont());
	bounds.y = insets.top + getTitleBarHeight();
	bounds.height = nom * fm.getHeight();
	// figure out the spot based on the new size.
	for (int i=0;i<nom;i++) {
	    int sw = fm.stringWidth(getMeasurement(i));
	    if (sw > bounds.width) {
		bounds.width = sw;
		// Only the widest measurement sets x, so every row fits right-aligned inside the right
		// inset.
		bounds.x = box.width - insets.right - sw;
	    }
	}
	return bounds;
    }

    /** the amount of measuremens.  default 0.  */
    public int getNumberOfMeasurements() {
        return 0;
    }

    /** get a measurement given an index. */
    public String getMeasurement(int index) {
        return "Measurement" + index;
    }

    /** okay */
    public String toString() {
        if(label == null) {
            return super.toString();
        }
        Rectangle rect = getBounds();
        StringBuffer s = new StringBuffer();
        s.append("OO[");
        s.append(label.getText());
        s.append(",");
        s.append(isSnappable);
        s.append("] = ");
        s.append(x);
        s.append(",");
        s.append(y);
        s.append(",");
        s.append(width);
        s.append(",");
        s.append(height);
        s.append("(");
        s.append(rect.x);
        s.append(",");
        s.append(rect.y);
        s.append(",");
        s.append(rect.width);
        s.append(",");
        s.append(rect.height);
        s.append(",");
        s.append(getForeground());
        s.append(",");
        s.append(visibleParent());
        s.append(")\n");
        s.append("Parent = ");
        s.append(parent);
        s.append("\n");
        s.append("Overlay = ");
        s.append(getParent());
        return s.toString();
    }

    /**
     * Which position to prefer to put the label, see layoutLabel.  Bottom is the default.  
     */
    public int getPreferredLabelOrientation() {
	return 5;
    }

    /**
     * Try to return what we want the preferred size to be, room for title bar, label, title,
     * measurements and insets.
     */
    public Dimension getPreferredSize() {
	Rectangle rect = getFocusBounds(); // this is the bounds inside the insets.
	Insets    in   = getInsets();      // inside the insets is the first thing we need.
	Dimension dim  = new Dimension(rect.width + in.left + in.right, rect.height + in.top + in.bottom);

	int topHeight = 0;
	int topWidth = 0;

	if (exitButton != null) {
	    Dimension d = exitButton.getPreferredSize();
	    topHeight = d.height;
	    topWidth = d.width;
	}

	if (fontButton != null) {
	    Dimension d = fontButton.getPreferredSize();
	    topWidth = topWidth + d.width;
	    if(d.height > topHeight)topHeight = d.height;
	} 

	if (colorButton != null) {
	    Dimension d = colorButton.getPreferredSize();
	    topWidth = topWidth + d.width;
	    if(d.height > topHeight)topHeight = d.height;
	}

	// Check this up against the three-fold button top thing.
	if(topWidth > 0) dim.width += topWidth + 5; 
	// The title bar adds its summed button widths plus 5 to the width, and its tallest button plus
	// 2 to the height.
	if(topHeight > 0) dim.height += topHeight + 2; 
	    
	if(label != null) {
	    Dimension preferred = label.getPreferredSize();
	    // An editable label keeps at least MIN_LABEL_WIDTH even when empty, so there is still room
	    // to click into it.
	    if(preferred.width < MIN_LABEL_WIDTH && isEditable) preferred.width = MIN_LABEL_WIDTH;
	
	    if(preferred.width > (dim.width - in.left - in.right)) {
		dim.width = preferred.width + in.left + in.right;
	    }
	    dim.height += preferred.height + 2;
	}

	if(title != null) {
	    Font f = getFont();
	    if(f != null) {
		FontMetrics fm = getFontMetrics(f);
		dim.height += fm.getHeight();
		int width = fm.stringWidth(title); 
		if(width > (dim.width - in.left - in.right)) {
		    dim.width = width + in.left + in.right;
		}
	    }
	}

        if (isMeasurement) {
            int width = getMaxMeasurementWidth();
	    dim.width += width;
	    FontMetrics fm = getFontMetrics(getFont());
	    int nom = getNumberOfMeasurements();
            // 32 pixels of padding around the measurement lines. The height is raised only when
            // the current height, less the button height, is too small.
            int height = nom * fm.getHeight() + 32; 
            if ((dim.height - topHeight) < height) dim.height = height + topHeight + in.top + in.bottom;
        }
	
        return dim;
    }

    public int getMaxMeasurementWidth() {
        Font f = getFont();
        if (f == null) return 0;
        FontMetrics fm = getFontMetrics(f);
        int nom = getNumberOfMeasurements();
        int width = 0;
        for (int i=0;i<nom;i++) {
            int sw = fm.stringWidth(getMeasurement(i));
            if (sw > width) width = sw;
        }
        return width;
    }

    /** point to begin init'ing this experiment (for tv) */
    public void setNewY(int newy) {
	this.newy = newy;
    }

    /** point to begin init'ing this experiment (for tv) */
    public int getNewY() {
	return newy;
    }

    /** true when this is an annotation, i.e., can reset to label. */
    public boolean getIsAnnotation() {
	return isAnnotation;
    }

    /** true adds the font and color buttons and makes this editable, false removes all title bar buttons. */
    public void setIsAnnotation(boolean b) {
	isAnnotation = b;
	if (!isAnnotation) {
	    if (exitButton != null) {
                remove(exitButton);
                exitButton = null;
            }
	    if (fontButton != null) {
                remove(fontButton);
                fontButton = null;
            }
	    if (colorButton != null) {
                remove(colorButton);
                colorButton = null;
            }
	} else if(isAnnotation) {
            if (label != null && fontButton == null) {
                fontButton = new JButton(NCaseUI.getIcon("font.gif"));
                fontButton.setMargin(new Insets(0, 0, 0, 0));
                fontButton.addActionListener(this);
                fontButton.addMouseListener(this);
                add(fontButton);
            }
	    if (colorButton == null) {
	    colorButton = new JButton(NCaseUI.getIcon("colors.gif"));
	    colorButton.setMargin(new Insets(0, 0, 0, 0));
	    colorButton.addActionListener(this);
	    colorButton.addMouseListener(this);
	    add(colorButton);
	    }
	    // This also creates the exit button through setEnableExit. Turning annotation off removes
	    // the buttons but leaves the label's editable state alone.
	    setIsEditable(true);	
	}
    }
    
    protected Dimension getExitButtonSize() {
        if (exitButton == null) return new Dimension(0, 0);
	return exitButton.getPreferredSize();
    }

    /** resize to the preferred size. */
    public void changedUpdate(DocumentEvent e) {
        doReshape();
    }

    /** resize to the preferred size. */
    public void insertUpdate(DocumentEvent e) {
        doReshape();
    }

    /** resize to the preferred size. */
    public void removeUpdate(DocumentEvent e) {
        doReshape();
    }

    protected void doReshape() {
        // Every document change resizes the object to its preferred size, so typing grows or
        // shrinks it.
        setSize(getPreferredSize());
        validate();
    }

    /** adds a new listener, unless it is already registered. */
    public void addObjectListener(OverlayObjectListener l) {
        // A listener registered twice is still notified only once.
        if (listeners.contains(l)) return;
	listeners.addElement(l);
    }

    /** remove that pesky listener. */
    public void removeObjectListener(OverlayObjectListener l) {
	listeners.removeElement(l);
    }

    /** event handling. */
    protected void informListeners(boolean delete) {
	int i = 0;
	try {
	    // The loop ends when elementAt runs past the end and throws. An exception from any
	    // listener also silently skips the remaining ones. After dispose() the list is null, so
	    // this does nothing.
	    for(;;) {
		((OverlayObjectListener)listeners.elementAt(i++)).objectEvent(this, delete);
	    }
	}
	catch (Exception e) {
	    return;
	}
    }
     
    // ------------------------ MOUSE LISTENER ------------------------ //
     
    /** finishes a move, keeping this object inside its container. */
    public void mouseReleased(MouseEvent e) {
	// When this object is not shown or not relevant, the event goes to the Repaintable ancestor
	// instead.
	if (!visibleParent() || notRelevant) {
	    sendReleasedEventToParent(e);
	    return;
	}
	if (!(isMoveable || isDragging)) return;
        if (SwingUtilities.isRightMouseButton(e)) return;
 
	Container container = getParent();
	if (container == null) return;
	
	// Move the OO to the container the MouseReleased point.
	final Point position = getLocation();
	final Point nextspot = new Point(position.x + e.getX(), position.y + e.getY());

	// Might not check for the correct thing here
	Dimension dim = getPreferredSize();
	Rectangle bounds = container.getBounds();

	// Drag arithmetic in parent coordinates. Take position (50,40) and origin (60,45) from the
	// press. A release point of (12,8) gives nextspot (62,48), so newx = 52 and newy = 43.
	final int newx = ((nextspot.x - origin.x) + position.x);
	final int newy = ((nextspot.y - origin.y) + position.y);
	final int newwidth = newx + dim.width;
	final int newheight = newy + dim.height;

	// check width, then the location
	int clampedX;
	// The object is pinned to the right edge when it would overflow the container, otherwise kept
	// at or after its left edge. The vertical check below works the same way.
	if(newwidth > bounds.width) {
	    clampedX = bounds.width - dim.width;
	}
	else if(newx < 0) {
	    clampedX = 0;
	}
	else {
	    clampedX = newx;
	}

	// same as the vert
	int clampedY;
	if(newheight > bounds.height) {
	    clampedY = bounds.height - dim.height;
	}
	else if(newy < 0) {
	    clampedY = 0;
	}
	else {
	    clampedY = newy;
	}
	// This is Component.setLocation, which moves the component. The scale fields x and y stay
	// unchanged.
	setLocation(new Point(clampedX, clampedY));

	origin = nextspot;
	
	e.consume();
        informListeners(false);
	// Cleared after listeners run, so they still see isDragging set during this release.
	isDragging = false;
    }

    /** shows the context menu or starts moving this object. */
    public void mousePressed(MouseEvent e) {
	if (!visibleParent() || notRelevant) {
	    sendPressedEventToParent(e);
	    return;
	}
	// A non-moveable object offers no menu and records no origin.
	if (!isMoveable) return;
        if (SwingUtilities.isRightMouseButton(e)) {
            oomenu = makeOOMenu();
            if (oomenu == null) return;
            showMenu(oomenu, e.getX(), e.getY());
            return;
        }
	Point p = getLocation();
	// The origin is stored in parent coordinates. Drag and release handlers measure movement from
	// it.
	origin = new Point(p.x + e.getX(), p.y + e.getY());
	e.consume();
    }

    /** 
     * Add functionality to the tv context menu for this.  We're triggered when this is pressed.
     * Override {@link #doMenuCommand} to handle your stuff.
     */
    public JPopupMenu makeOOMenu() {
        JPopupMenu m = new JPopupMenu();
        m.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        JMenuItem item;
        if (isMeasurement) {
            item = makeMenuItem("Hide Measurements", "!Measure", "nomeasure.gif");
        } else {
            item = makeMenuItem("Show Measurements", "Measure", "measure.gif");
        }
        m.add(item);
	if (this instanceof Mask) {
	    m.add(makeMenuItem("Mask Inside ROI", "Apply Mask", "mask.gif"));
	    m.add(makeMenuItem("Mask Outside ROI", "Apply !Mask", "notmask.gif"));
	    item = makeMenuItem("Merge ROIS", "Merge Masks", "merge.gif");
	    item.setEnabled(false);
	    m.add(item);
	    item = makeMenuItem("Find Contour", "Contour Mask", "contour.gif");
	    item.setEnabled(false);
	    m.add(item);
	}

        item = makeMenuItem("Apply To All Frames", "Apply To All", "Cine.gif");
        item.setEnabled(false);
        m.add(item);

        item = makeMenuItem("Copy To All Frames", "Copy To All", "Cine.gif");
        item.setEnabled(false);
        m.add(item);

        item = makeMenuItem("Mirror On Next Image", "Mirror Next", "mirrorroi.gif");
        item.setEnabled(false);
        m.add(item);
        return m;
    }

    /** make a menu item for the context menu. */
    protected JMenuItem makeMenuItem(String title, String command, String icon) {
        JMenuItem result = new JMenuItem(NCaseUI.getTranslation(title), NCaseUI.getIcon(icon));
        result.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white)); 
        result.setActionCommand(command);
        result.addActionListener(this);
        return result;
    }

    /** show the context menu for this overlayobject. */
    protected void showMenu(JPopupMenu menu, int x, int y) {
        menu.show(this, x, y);
    }

    /** nope.  uses mouseReleased with isDragging and isMoveable to determine what to do. */
    public void mouseClicked(MouseEvent e) {
    }

    /** see mouseExited. */
    public void mouseEntered(MouseEvent e) {
	// While adjusting, the buttons and highlight stay as they are, but the selected state still
	// follows the mouse.
	if (!isMoveable) return;
	if(!isAdjusting) {
	    // show the title bar buttons and highlight the label.
	    setCursor(Cursor.getDefaultCursor());
	    if (exitButton != null)  exitButton.setVisible(true);
	    if (fontButton != null)  fontButton.setVisible(true);
	    if (colorButton != null) colorButton.setVisible(true);
	    if (label != null) label.setIsHighlighted(true);
	}
        setSelected(true);
    }

    /** set the selected state. */
    public void setSelected(boolean b) {
        selected = b;
        repaint();
    }

    /** see mouseEntered */
    public void mouseExited(MouseEvent e) {
	if (!isMoveable) return;
	if (!isAdjusting) {
	    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
	    if (exitButton != null)  exitButton.setVisible(false);
	    if (fontButton != null)  fontButton.setVisible(false);
	    if (colorButton != null) colorButton.setVisible(false);
	    if (label != null) {
                label.setIsHighlighted(false);
            }
	}
        setSelected(false);
    }

    /** only marks the user as active. */
    public void mouseMoved(MouseEvent e) {
        // Plain movement only marks the user as active. It never moves the object.
        NCaseUI.notDead = true;
    }

    /** just moves the thing around by the amount moved away from the mousePressed location. */
    public void mouseDragged(MouseEvent e) {
	if (!visibleParent() || notRelevant) {
	    sendDraggedEventToParent(e);
	    return;
	}
	NCaseUI.notDead = true;
	if (!isMoveable) return;
        if (SwingUtilities.isRightMouseButton(e)) return;

	// the origin will be the mouseDrag minus the mousePress from on the object
	// place the current location of the draggy based on the new origin and the old spot
	isDragging = true;

	final Point position = getLocation();
	final Point nextspot = new Point(position.x + e.getX(), position.y + e.getY());
	
	// The object moves by the distance since the last event. From origin (60,45), a drag point of
	// (12,8) at position (50,40) moves it to (52,43). nextspot then becomes the new origin.
	setLocation(new Point(position.x + (nextspot.x - origin.x),
			      position.y + (nextspot.y - origin.y)));
	origin = nextspot;
	
	e.consume();
        informListeners(false);
    }

    /** used to positively pick this object, to avoid gotchas. */
    public boolean contains(int x, int y) {
	// first thing, check label.  if it's not editable, then contains returns false.
	if(label != null && (!label.isEditable())) return false;
	else return super.contains(x, y);
    }

    /** release the references held by this object */
    public void dispose() {
	// After this, listener notification is a no-op and visibleParent() is false, so painting and
	// mouse handling stop.
	parent = null;
	listeners = null;
	map = null;
    }

    /** hide the context menu */
    public void collapseDialog() {
        if (oomenu != null && oomenu.isVisible()) oomenu.setVisible(false);
    }

    /** search upward for the Repaintable ancestor and pass the 
     * appropriately translated mouseEvent onto that guy. */
    private void sendPressedEventToParent(MouseEvent e) {
	// The Repaintable class is resolved once and cached in a static field shared by all instances.
	// If there is no such ancestor, the cast fails and the exception is swallowed, so the event is
	// dropped.
	Container parent = SwingUtilities.getAncestorOfClass(repaintableClass != null ? 
                                                             repaintableClass : 
                                                             (repaintableClass = classForName("ncase.swing.Repaintable")), 
                                                             this);
	try {
	    ((MouseListener)parent).mousePressed(eventToParentEvent(e));
	}
	catch(Exception ee) {
	}
    }

    /** search upward for the Repaintable ancestor and pass the 
     * appropriately translated mouseEvent onto that guy. */
    private void sendReleasedEventToParent(MouseEvent e) {
	Container parent = SwingUtilities.getAncestorOfClass(repaintableClass != null ? 
                                                             repaintableClass : 
                                                             (repaintableClass = classForName("ncase.swing.Repaintable")), 
                                                             this);
	try {
	    ((MouseListener)parent).mouseReleased(eventToParentEvent(e));
	}
	catch(Exception ee) {
	}
    }

    /** search upward for the Repaintable ancestor and pass the 
     * appropriately translated mouseEvent onto that guy. */
    private void sendDraggedEventToParent(MouseEvent e) {
	Container parent = SwingUtilities.getAncestorOfClass(repaintableClass != null ? 
                                                             repaintableClass : 
                                                             (repaintableClass = classForName("ncase.swing.Repaintable")),
                                                             this);
	try {
	    ((MouseMotionListener)parent).mouseDragged(eventToParentEvent(e));
	}
	catch(Exception ee) {
	}
    }

    /** Returns a mouseEvent for the Repaintable ancestor of this object. */
    private MouseEvent eventToParentEvent(MouseEvent e) {
        // get the event (from the perspective of this component) and translate it
	Container parent = SwingUtilities.getAncestorOfClass(repaintableClass != null ? 
                                                             repaintableClass : 
                                                             (repaintableClass = classForName("ncase.swing.Repaintable")),
                                                             this);
	if(parent != null) {
	    Point p = getLocation();
	    p.x += e.getX();
	    p.y += e.getY();
	    // The event point is shifted by this object's location, and the Repaintable ancestor
	    // becomes its source. When there is no ancestor, the original event is returned unchanged.
	    e = new MouseEvent(parent,
			       e.getID(),
			       e.getWhen(),
			       e.getModifiers(),
			       p.x,
			       p.y,
			       e.getClickCount(),
			       e.isPopupTrigger());
	}
	return e;
    }

    static Class classForName(String clazz) {
        try {
            return Class.forName(clazz);
        } catch (ClassNotFoundException ignore) {
            // A missing Repaintable class is rethrown as an error rather than a checked exception,
            // so the lazy lookups need no throws clause.
            throw new NoClassDefFoundError(ignore.getMessage());
        }
    }
}
