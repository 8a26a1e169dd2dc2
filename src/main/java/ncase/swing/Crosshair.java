/*
 * Draws one or two hair lines over a parent's data area, each with an optional dashed second edge
 * that marks a span, and labels them with pixel indices and a physical distance. Positions and
 * spans are kept as fractions of the data bounds, which come from the parent or, inside a Tv, from
 * its first contained component. A press near a line or span edge starts a drag that moves or
 * resizes those fractions, clamped to 0..1, and on release the new state goes to the registered
 * CrosshairListeners as one CrosshairEvent. Presses, drags and releases that start no drag are
 * re-sent to the parent listener with coordinates shifted into its space. stepX and stepY move by
 * whole image pixels once setScale has been called.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.util.NCaseUI;

public class Crosshair extends TvCursor {
	/**
	 * Bit flags: BOTH is the OR of the other two, and the code tests each hair with a bitwise AND.
	 */
	public static final int HORIZONTAL	= 0x01;
	public static final int VERTICAL	= 0x02;
	public static final int BOTH		= 0x03;
	private int    hairType; // which hairs are shown (HORIZONTAL, VERTICAL or BOTH)
	/**
	 * A press within this many pixels of a line or span edge grabs it.
	 */
	private static final int EVENT_MARGIN = 20; // in pixels
	private int plane;
	/**
	 * Position and span are fractions of the data bounds; a span can be negative, so the dashed
	 * edge may lie before the line.
	 */
	private double hairX;
	private double hairY;
	private double hairWidth;
	private double hairHeight;
	private int hairColor1;
	private int hairColor2;
	private String verticalLabel, horizontalLabel;
	/**
	 * Image size in pixels, used for index labels and pixel steps; 0 turns both off.
	 */
	private int targetWidth, targetHeight ;
	/**
	 * Physical size of one pixel; 0 or less hides the distance label.
	 */
	private double pixelWidth, pixelHeight ;
	private boolean invertX, invertY ;
	private JComponent parentListener;
	/**
	 * True from a press that grabbed a line or edge until the release, which then notifies
	 * listeners.
	 */
	private boolean updating;
	/**
	 * When set, dragging changes the span of the grabbed axes instead of their position.
	 */
	private boolean adjustSize;
	private int dragType;
	/**
	 * Last pointer position in fractions; each drag event applies only the change since this
	 * point.
	 */
	private double dragX;
	private double dragY;
	private boolean pointMode;

	private Vector xlisteners;

	/** 
	 * Creates a new Crosshair object.
	 */	
	public Crosshair(JComponent p, int type, int c1, int c2,
					double x, double y, double  h, double w) {
		super(p);
		setRelativeToParent(true); // for Tv children (ScrollPane)
		width = -1.0; // for Tv children (ScrollPane)
		height = -1.0; // for Tv children (ScrollPane)

		hairType	= type;
		hairX		= x;
		hairY		= y;
		hairWidth	= h;
		hairHeight	= w;
		hairColor1	= c1;
		hairColor2	= c2;
		xlisteners = new Vector();

		setFontScaleFor(256);
	}

	public void initEvent(JComponent c, MouseEvent e) {
		System.out.println("Crosshair init event....");
	}

	public void addCrosshairListener(CrosshairListener listener) {
		if (!xlisteners.contains(listener)) {
			xlisteners.addElement(listener);
		}
	}
	
	public void addParentListener(JComponent l) {
		parentListener = l;
	}
	
	public void setXY(double x, double y) {
		hairX = x;
		hairY = y;
	}

	public void setPlane(int p) { plane = p ; }
	public int getPlane() { return plane ; }

	public void setPointMode(boolean b) {
		pointMode = b;
	}

	public void setXScaleInverted(boolean b) {
		invertX = b ;
	}
	public void setYScaleInverted(boolean b) {
		invertY = b ;
	}

	/**
	 * Physical sizes are per pixel: the distance label multiplies them by a pixel count.
	 */
	public void setScale(int imagePixW, int imagePixH, double imagePhysW, double imagePhysH) {
		targetWidth = imagePixW ;
		targetHeight = imagePixH ;
		pixelWidth = imagePhysW ;
		pixelHeight = imagePhysH ;
	}

	public void setWidth(double w) {
		hairWidth = w;
	}
	
	public void setHeight(double h) {
		hairHeight = h;
	}
	
	/**
	 * Centres both hairs and removes any span.
	 */
	public void reset() {
		hairWidth = 0.0;
		hairHeight = 0.0;
		hairX = 0.5;
		hairY = 0.5;
	}
	
	public double getHairWidth() {
		return hairWidth;
	}

	public double getHairHeight() {
		return hairHeight;
	}

	public void setLabels(String v, String h) {
		verticalLabel = v;
		horizontalLabel = h;
	}

	/* (non-Javadoc)
	 * @see ncase.swing.TvCursor#paintOO(java.awt.Graphics)
	 */
	public void paintOO(Graphics g) {
		if (!isVisible() || getHidden()) {
			return;
		}
		if (parent == null || (!parent.isVisible())) {
			return;
		}

	    super.paintOO(g);

		Dimension size = parent.getSize(); // just values...
		try {
			// in a scrollpane, the size of the contained component is used instead
			size = ((Tv)parent).getTvComponent().getComponent(0).getSize();
		} catch (Exception exc) {
		}
		Rectangle db = getDataBounds();
		g.setFont(getFont());
		FontMetrics fm = g.getFontMetrics(getFont());
		int x;
		int y;
		if ((hairType & HORIZONTAL) != 0) {
			if (map != null) {
				g.setColor(map[hairColor1%map.length]);
			} else {
				g.setColor(Color.pink);
			}
			// Fraction to pixels, e.g. db.y 10, height 200, hairY 0.25 gives y 60.
			y = db.y + (int) (db.height * hairY);
			g.drawLine(0, y, size.width, y);
			if (hairHeight != 0) {
				// Dashes are 8 pixels on and 8 off; the leftover past the last full 16 is drawn
				// solid, e.g. width 100 gives 6 dashes, then 96 to 100.
				int hsteps = size.width/16;
				int hot = y + (int) (db.height * hairHeight);
				for (int i=0;i<hsteps;i++) {
					g.drawLine(i*16, hot, i*16+8, hot);
				}
				if (size.width % 16 != 0) {
					g.drawLine(hsteps*16, hot, size.width, hot);
				}
			}
			String edgeL = "";
			if (horizontalLabel != null) {
				edgeL = horizontalLabel + " ";
			}
			// Indices are 1-based over 0..targetHeight-1, e.g. targetHeight 256, hairY 0.25 gives
			// 64, or 192 when inverted.
			int res = targetHeight - 1 ;
			int y1, y2 ;
			if (invertY) {
				y1 = (int) ((1.0-hairY)*res) + 1 ;
				y2 = (int) ((1.0-(hairY+hairHeight))*res) + 1 ;
			} else {
				y1 = (int) (hairY*res) + 1  ;
				y2 = (int) ((hairY+hairHeight)*res) + 1 ;
			}
			// The range is always printed low to high; a span that ends on the same pixel prints
			// one index.
			if (targetHeight > 0) {
				if (y1 < y2) {
					edgeL += y1+":"+y2;
				} else if (y2 < y1) {
					edgeL += y2+":"+y1;
				} else {
					edgeL += y1 ;
				}
			}
			g.drawString(edgeL, 2, y-2);
			// Distance counts pixels inclusively, e.g. pixelHeight 0.5 with indices 64 and 74
			// gives 5.5; only the tenths digit is kept, truncated, and values under 1 are not
			// drawn.
			if (pixelHeight > 0) {
				if (hairHeight > 0) {
					// With a positive span the distance sits under the dashed edge instead of the
					// main line.
					y = db.y + (int) (db.height * (hairY+hairHeight));
				}
				double dist = pixelHeight * (1 + Math.abs(y1-y2)) ;
				int idist = (int) dist ;
				if (idist > 0) {
					int dec = (int) ((dist - idist)*10) ;
					g.drawString(""+idist+"."+dec+"mm", 2, y+fm.getHeight());
				}
			}
		}
		if ((hairType & VERTICAL) != 0) {
			if (map != null) {
				g.setColor(map[hairColor2%map.length]);
			} else {
				g.setColor(Color.red);
			}
			x = db.x + (int) (db.width * hairX);
			g.drawLine(x, 0, x, size.height);
			if (hairWidth != 0) {
				int vsteps = size.height/16;
				int wid = x + (int) (db.width * hairWidth);
				for (int i=0;i<vsteps;i++) {
					g.drawLine(wid, i*16, wid, i*16+8);
				}
				if (size.height % 16 != 0) {
					g.drawLine(wid, vsteps*16, wid, size.height);
				}
			}
			int fh = fm.getHeight();
			String edgeL = "";
			if (verticalLabel != null) {
				edgeL = verticalLabel + " ";
			}
			int res = targetWidth - 1 ;
			int x1, x2 ;
			if (invertX) {
				x1 = (int) ((1.0-hairX)*res) + 1 ;
				x2 = (int) ((1.0-(hairX+hairWidth))*res) + 1 ;
			} else {
				x1 = (int) (hairX*res) + 1  ;
				x2 = (int) ((hairX+hairWidth)*res) + 1 ;
			}
			if (targetWidth > 0) {
				if (x1 < x2) {
					edgeL += x1+":"+x2;
				} else if (x2 < x1) {
					edgeL += x2+":"+x1;
				} else {
					edgeL += x1 ;
				}
			}
			g.drawString(edgeL, x+2, fh+2);
			if (pixelWidth > 0) {
				double dist = pixelWidth * (1 + Math.abs(x1-x2)) ;
				if (hairWidth > 0) {
					x = db.x + (int) (db.width * (hairX+hairWidth));
				}
				// If the span is no wider than the label text, the distance drops one text line so
				// the two don't overlap.
				if ((int)(hairWidth*db.width) <= fm.stringWidth(" "+edgeL)) {
					fh += fm.getHeight() ;
				}
				int idist = (int) dist ;
				if (idist > 0) {
					int dec = (int) ((dist - idist)*10) ;
					g.drawString(""+idist+"."+dec+"mm", x+2, fh+2);
				}
			}
		}
	}
	
	/**
	 * Matches the parent's size, or the contained component's inside a Tv; 64x64 if that lookup
	 * throws.
	 */
	public Dimension getPreferredSize() {
		try {
			if (parent instanceof Tv) {
				return ((Tv)parent).getTvComponent().getComponent(0).getSize();
			} else {
				return parent.getSize();
			}
		} catch (Exception e) {
		}
		return new Dimension(64,64);
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
	 */
	public void mouseClicked(MouseEvent e) {
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mousePressed(java.awt.event.MouseEvent)
	 */
	public void mousePressed(MouseEvent e) {
		if (parentListener == null) {
			return;
		}
		dragType = 0;
		Rectangle db = getDataBounds();
		adjustSize = updating = false;
		// Start point in fractions of the data bounds, the reference for the first drag delta.
		dragY = (double) (e.getY()-db.y)/db.height;
		dragX = (double) (e.getX()-db.x)/db.width;
		if (pointMode && SwingUtilities.isLeftMouseButton(e)) {
			hairX = dragX;
			hairY = dragY;
		}
		// A line grab wins over its span edge on the same axis.
		if (startDragHorizontal(e)) {
			updating = true;
			dragType = HORIZONTAL;
		} else if (startDragHeight(e)) {
			updating = true;
			dragType = HORIZONTAL;
			adjustSize = true;
		}
		if (startDragVertical(e)) {
			updating = true;
			dragType |= VERTICAL;
		} else if ((!updating || (updating && adjustSize))
			&& startDragWidth(e)) {
			updating = true;
			dragType |= VERTICAL;
			adjustSize = true;
		}
		// Unused presses are forwarded only on the right button or outside point mode; the parent
		// listener must implement MouseListener for this cast.
		if (!updating && (SwingUtilities.isRightMouseButton(e) || (!pointMode))) {
			Point p = getLocation();
			((MouseListener)parentListener).mousePressed(new MouseEvent(
					parentListener, e.getID(), e.getWhen(), e.getModifiers(),
					e.getX() + p.x, e.getY() + p.y, e.getClickCount(), e.isPopupTrigger()));
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	public void mouseReleased(MouseEvent e) {
		if (parentListener == null) {
			return;
		}
		// A finished drag publishes its result; a release that ends no drag goes to the parent
		// instead.
		if (updating) {
			updating = false;
			updateListeners();
		} else {
			Point p = getLocation();
			((MouseListener)parentListener).mouseReleased(new MouseEvent(
					parentListener, e.getID(), e.getWhen(), e.getModifiers(),
					e.getX() + p.x, e.getY() + p.y, e.getClickCount(), e.isPopupTrigger()));
		}
	}

	/* (non-Javadoc)
	 * @see java.awt.event.MouseMotionListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	public void mouseDragged(MouseEvent e) {
		NCaseUI.notDead = true ;		// try to keep alive....
		if (parentListener == null) {
			return;
		}
		if (updating) {
			Rectangle db = getDataBounds();
			double mY = (double) (e.getY()-db.y)/db.height;
			// E.g. height 200, pointer from y 50 to 70 with db.y 0: d is -0.1 and the hair moves
			// down by 0.1.
			double d = dragY - mY;
			// The axis not being resized follows the pointer, so a drag that grabbed one hair also
			// shifts the other.
			if (adjustSize && (dragType & HORIZONTAL) != 0) {
				hairHeight -= d;				
			} else {
				hairY -= d;
			}
			if (hairY < 0.0) {
				hairY = 0.0;
			} else if (hairY > 1.0) {
				hairY = 1.0;
			}
			// The span is clamped after the position so the far edge stays in 0..1, e.g. hairY 0.8
			// with height 0.3 becomes 0.2.
			if (hairY + hairHeight < 0.0) {
				hairHeight = 0 - hairY;
			} else if (hairY + hairHeight > 1.0) {
				hairHeight = 1.0 - hairY;
			}
			dragY = mY;
			double mX = (double) (e.getX()-db.x)/db.width;
			d = dragX - mX;
			if (adjustSize && (dragType & VERTICAL) != 0) {
				hairWidth -= d;
			} else {
				hairX -= d;
			}
			if (hairX < 0.0) {
				hairX = 0.0;
			} else if (hairX > 1.0) {
				hairX = 1.0;
			}
			if (hairX + hairWidth < 0.0) {
				hairWidth = 0 - hairX;
			} else if (hairX + hairWidth > 1.0) {
				hairWidth = 1.0 - hairX;
			}
			dragX = mX;
			// Only repaints here; listeners hear of the change on release.
			repaint();
		} else {
			Point p = getLocation();
			((MouseMotionListener)parentListener).mouseDragged(new MouseEvent(
					parentListener, e.getID(), e.getWhen(), e.getModifiers(),
					e.getX() + p.x, e.getY() + p.y, e.getClickCount(), e.isPopupTrigger()));
		}
	}

	/**
	 * Any exception, such as a component that isn't AccessibleData, falls back to this component's
	 * own bounds.
	 */
	private Rectangle getDataBounds() {
		try {
			if (parent instanceof Tv) {
				return ((AccessibleData)((Tv)parent).getTvComponent().getComponent(0)).getDataBounds();
			}
			return ((AccessibleData)parent).getDataBounds();
		} catch (Exception e) {
		}
		return getBounds();
	}
 
	private boolean startDragHorizontal(MouseEvent e) {
		if (!isVisible() || getHidden()) {
			return false;
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			return false;
		}
		if ((hairType & HORIZONTAL) == 0) {
			return false;
		}
		Rectangle db = getDataBounds();
		// In point mode a left press always grabs and moves the hair to the pointer, unless the
		// bounds have no height.
		if (pointMode) {
			if (db.height > 0) {
				hairY = (double) (e.getY()-db.y)/db.height;
				return true;
			}
			return false;
		}
		int tempY = db.y + (int) (hairY * db.height);
		if (Math.abs(e.getY() - tempY) <= EVENT_MARGIN) {
			return true;
		}
		return false;
	}

	/**
	 * Has no right-button check, so a right press near the dashed edge also starts a resize.
	 */
	private boolean startDragHeight(MouseEvent e) {
		if (!isVisible() || getHidden()) {
			return false;
		}
		if ((hairType & HORIZONTAL) == 0) {
			return false;
		}
		Rectangle db = getDataBounds();
		int tempY = db.y + (int) ((hairY+hairHeight) * db.height);
		if (Math.abs(e.getY() - tempY) <= EVENT_MARGIN) {
			return true;
		}
		return false;
		
	}
	
	private boolean startDragVertical(MouseEvent e) {
		if (!isVisible() || getHidden()) {
			return false;
		}
		if (SwingUtilities.isRightMouseButton(e)) {
			return false;
		}
		if ((hairType & VERTICAL) == 0) {
			return false;
		}
		Rectangle db = getDataBounds();
		if (pointMode) {
			if (db.width > 0) {
				hairX = (double) (e.getX()-db.x)/db.width;
				return true;
			}
			return false;
		}
		int tempX = db.x + (int) (hairX * db.width);
		if (Math.abs(e.getX() - tempX) <= EVENT_MARGIN) {
			return true;
		}
		return false;
	}
	
	private boolean startDragWidth(MouseEvent e) {
		if (!isVisible() || getHidden()) {
			return false;
		}
		if ((hairType & VERTICAL) == 0) {
			return false;
		}
		Rectangle db = getDataBounds();
		int tempX = db.x + (int) ((hairX+hairWidth) * db.width);
		if (Math.abs(e.getX() - tempX) <= EVENT_MARGIN) {
			return true;
		}
		return false;
	}
	
	private void updateListeners() {
		// One event snapshot is shared by all listeners; a listener that throws stops delivery to
		// the ones after it.
		CrosshairEvent e = new CrosshairEvent(this, plane, hairX, hairY, hairWidth, hairHeight);
		// notifies listeners until the index runs past the end of the vector
		try {
			int i=0;
			while (true) {
				((CrosshairListener)xlisteners.elementAt(i++)).crosshairUpdate(e);
			}
		} catch (Exception ex) {
		}
	}
	
	public void stepY(int n) {
		if (targetHeight <= 0) {
			return ;
		}
		// One step is one image pixel as a fraction, e.g. targetHeight 256 gives 1/256; listeners
		// are told at once, but nothing is repainted here.
		double step = n / (double) targetHeight ;
		hairY += step ;
		if (hairY < 0.0) {
			hairY = 0.0;
		} else if (hairY > 1.0) {
			hairY = 1.0;
		}
		updateListeners() ;
	}

	public void stepX(int n) {
		if (targetWidth <= 0) {
			return ;
		}
		double step = n / (double) targetWidth ;
		hairX += step ;
		if (hairX < 0.0) {
			hairX = 0.0;
		} else if (hairX > 1.0) {
			hairX = 1.0;
		}
		updateListeners() ;
	}

	public void dispose() {
		// Drops forwarding and listeners before the base class disposes itself.
		parentListener = null;
		xlisteners.clear();
		super.dispose();
	}
	
	public String toString() {
		return "Crosshair["+isVisible()+","+getHidden()+","+getBounds()+","+getParent()+","+parent+"]";
	}
}
