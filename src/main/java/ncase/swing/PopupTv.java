/*
 * Shows a Tv view inside a movable overlay with a painted title bar and an exit button that hides
 * it. The overlay's box size is stored as fractions of the parent's data bounds, so getBoxWidth
 * and getBoxHeight rescale the box whenever those bounds change. Four corner handles, which
 * snapCorners places around getFocus, let the user resize the box. dragDraggable turns a corner's
 * new position into new fractions, clears the cached preferred size, re-places the corners and
 * lays the Tv out again below the title bar. Data files, graph preferences and curve points are
 * passed straight through to the Tv.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ncase.util.CurveFile;
import ncase.util.DataFile;

public class PopupTv extends OverlayContainer implements PopupMenuListener {
	private Dimension tvsize;
	private String tvtitle;
	private Font titleBarFont;
	private Tv tv;
	/**
	 * Box size as fractions of getDataBounds(); for example, a 256-pixel-wide box over
	 * 512-pixel-wide data gives width 0.5, and getBoxWidth turns that back into (int)(0.5*512+0.5)
	 * = 256.
	 */
	protected double width, height;

	public PopupTv(JComponent host, int tvwidth, int tvheight) {
		this("Associated Data", host, tvwidth, tvheight);
	}

	public PopupTv(String title, JComponent host, int tvwidth, int tvheight) {
		super(host, 0, null, -1, -1, 6);
		tvtitle = title;

		titleBarFont = new Font("Arial", Font.BOLD, 16);
		setIsMoveable(true);
		setIsSnappable(false);
		setRelativeToParent(true);
		setEnableExit(true);

		// With no parent yet, getDataBounds falls back to 512x512, so the initial fractions are
		// taken against that size.
		Rectangle databounds = getDataBounds();
		width = (double)tvwidth / (double)databounds.width;
		height = (double)tvheight / (double)databounds.height;

		tvsize = new Dimension(tvwidth, tvheight);
		tv = new Tv();
		// Mouse and motion events over the Tv are sent to this overlay's own handlers, which the
		// OverlayContainer superclass supplies.
		tv.addMouseListener(this);
		tv.addMouseMotionListener(this);
		add(tv);
	}

	/**
	 * Returns one of two tag strings, chosen by whether the Tv's current data file is a CurveFile.
	 */
	public String dicomTag() {
		if (tv.getDataFile() instanceof CurveFile)
			return("[0x5000][0x3000]");
		else
			return("[0x7fe0][0x0010]");
	}

	public void paint(Graphics g) {
		// Nothing is painted, children included, until the parent is set and showing.
		if (parent == null || !parent.isShowing()) return;

		if (exitButton != null && exitButton.isVisible()) {
			Dimension size = getSize();
			Rectangle exitbounds = exitButton.getBounds();
			Insets insets = getInsets();
			g.setColor(SystemColor.activeCaption);
			// The bar runs from the left inset to 4 pixels short of the exit button and matches
			// the button's height, with corners rounded by a third of that height; the title
			// baseline sits 4 pixels above the bar's bottom.
			g.fillRoundRect(insets.left, exitbounds.y,
				exitbounds.x - (insets.left + 4),
				exitbounds.height,
				exitbounds.height / 3,
				exitbounds.height / 3);

			g.setColor(SystemColor.activeCaptionText);
			g.setFont(titleBarFont);
			g.drawString(tvtitle, insets.left + 4,
				exitbounds.y + exitbounds.height - 4);
		}
		super.paint(g);
	}

	public void doLayout() {
		super.doLayout();

		Dimension size = getSize();
		// A zero or negative size is skipped, so the Tv never gets negative bounds.
		if (size.width <= 0 || size.height <= 0)
			return;

		Insets insets = getInsets();
		int y = insets.top + getTitleBarHeight();
		int w = size.width - (insets.left + insets.right);
		int h = size.height - (y + insets.bottom);
		// The Tv fills the interior below the title bar, inside the widened insets.
		tv.setBounds(insets.left, y, w, h);
		tv.invalidate();
		tv.doLayout();
	}

	public Insets getInsets() {
		Insets items = super.getInsets();
		// Widens the inherited insets by 2 on the left and top, 1 on the right and 5 at the
		// bottom; every layout and size calculation in this class goes through this method.
		items.left += 2;
		items.top += 2;
		items.right += 1;
		items.bottom += 5;
		return(items);
	}

	public void dragDraggable(Draggable drag, int dx, int dy) {
		super.dragDraggable(drag, dx, dy);

		Draggable tl, tr, br, bl;
		double boxw = getBoxWidth();
		double boxh = getBoxHeight();
		Point point;
		String id = drag.getID();

		// Each corner's new size comes from its two neighbours, which stay put. For example, tl
		// moved to (10,20) with tr at x 110 and bl at y 150 gives a 100 x 130 box. Any other
		// handle keeps the current size.
		if ("tl".equals(id)) {
			point = getDraggableLocation(drag);
			tr = getDraggable("tr");
			bl = getDraggable("bl");
			boxw = getDraggableLocation(tr).x - point.x;
			boxh = getDraggableLocation(bl).y - point.y;
		}
		else
		if ("tr".equals(id)) {
			point = getDraggableLocation(drag);
			tl = getDraggable("tl");
			br = getDraggable("br");
			boxw = point.x - getDraggableLocation(tl).x;
			boxh = getDraggableLocation(br).y - point.y;
		}
		else
		if ("br".equals(id)) {
			point = getDraggableLocation(drag);
			bl = getDraggable("bl");
			tr = getDraggable("tr");
			boxw = point.x - getDraggableLocation(bl).x;
			boxh = point.y - getDraggableLocation(tr).y;
		}
		else
		if ("bl".equals(id)) {
			point = getDraggableLocation(drag);
			br = getDraggable("br");
			tl = getDraggable("tl");
			boxw = getDraggableLocation(br).x - point.x;
			boxh = point.y - getDraggableLocation(tl).y;
		}

		Rectangle databounds = getDataBounds();
		// Sizes are clamped to at least 32 pixels before they are converted back to fractions.
		if (boxw < 32) boxw = 32;
		if (boxh < 32) boxh = 32;
		width = boxw / (double)databounds.width;
		height = boxh / (double)databounds.height;

		// Clearing the cached size makes getPreferredSize recompute from the new box.
		pSize = null;

		// Re-places all four corners around the focus for the new box size.
		snapCorners();

		// reposition the other handles; the loop ends when the enumeration runs out
		try {
		for (Enumeration e = draggables.elements(); true; ) {
			Draggable d = (Draggable)e.nextElement();
			// The dragged handle and the focus handle are left alone; each other handle gets a
			// zero-offset lift and drag through the superclass.
			if (d != drag && !"focus".equals(d.getID())) {
				liftDraggable(d, 0, 0);
				super.dragDraggable(d, 0, 0);
			}
		}
		}
		catch(Exception e) {}
		doLayout();
	}

	protected void layoutDraggables() {
		super.layoutDraggables();
		// Corners are created only when tl does not exist yet, that is, on the first layout.
		if (getDraggable("tl") == null) {
			snapCorners();
		}
	}

	/**
	 * Example: a focus at (130,150) and a 256 x 200 box give sx 128 and sy 100, so tl lands at
	 * (2,50) and br at (258,250); the (int) casts truncate fractional halves.
	 */
	private void snapCorners() {
		double sx, sy;
		Point focus;
		sx = getBoxWidth() / 2;
		sy = getBoxHeight() / 2;

		focus = getFocus();
		addDraggable("tl", new Point((int)(focus.x - sx), (int)(focus.y - sy)));
		layoutDraggable(getDraggable("tl"));

		addDraggable("tr", new Point((int)(focus.x + sx), (int)(focus.y - sy)));
		layoutDraggable(getDraggable("tr"));

		addDraggable("bl", new Point((int)(focus.x - sx), (int)(focus.y + sy)));
		layoutDraggable(getDraggable("bl"));

		addDraggable("br", new Point((int)(focus.x + sx), (int)(focus.y + sy)));
		layoutDraggable(getDraggable("br"));
	}

	public void popupMenuWillBecomeInvisible(PopupMenuEvent pme) { }
	public void popupMenuWillBecomeVisible(PopupMenuEvent pme) { }
	public void popupMenuCanceled(PopupMenuEvent pme) { }

	public void setHidden(boolean hide) {
		super.setHidden(hide);
		// Keeps the Tv's visibility in step with whatever the superclass decided.
		tv.setVisible(isVisible());
	}

	protected void doExit() {
		// Exiting hides the overlay rather than removing it, so setHidden(false) can show it
		// again.
		setHidden(true);
	}

	public Point getFocus() {
		Insets insets = getInsets();
		int y = insets.top + getTitleBarHeight();
		int w = getBoxWidth();
		int h = getBoxHeight();
		// The box sits at the left inset, directly under the title bar, and its centre uses
		// integer halves.
		return(new Point(insets.left + (w / 2), y + (h / 2)));
	}

	public Dimension getPreferredSize() {
		// pSize is cleared in dragDraggable whenever the box is resized.
		if (pSize != null)
			return(pSize);

		Insets insets = getInsets();
		int y = insets.top + getTitleBarHeight();
		Rectangle focusbounds = getFocusBounds();
		return(new Dimension(
			focusbounds.width + insets.left + insets.right,
			focusbounds.height + y + insets.bottom));
	}

	public int getBoxWidth() {
		Rectangle databounds = getDataBounds();
		return((int)(width * (double)databounds.width + 0.5));
	}

	public int getBoxHeight() {
		Rectangle databounds = getDataBounds();
		return((int)(height * (double)databounds.height + 0.5));
	}

	public Rectangle getFocusBounds() {
		Point focus = getFocus();
		int w = getBoxWidth();
		int h = getBoxHeight();
		// Because focus x is insets.left + w/2, the rectangle always starts at insets.left,
		// whether w is odd or even; the same holds vertically below the title bar.
		return(new Rectangle(focus.x - (w / 2), focus.y - (h / 2), w, h));
	}

	public void setDataFile(DataFile file) {
		tv.setDataFile(file);
	}

	public void setGraphPreferences(int pref) {
		tv.setGraphPreferences(pref);
	}

	public void setAssociatedCurvePoint(int frame, int point) {
		tv.setAssociatedCurvePoint(frame, point);
	}

	protected Rectangle getDataBounds() {
		// Without a parent, a fixed 512 x 512 area is assumed. Otherwise an AccessibleData parent
		// supplies its data area, and any other parent supplies its own bounds.
		if (parent == null)
			return(new Rectangle(0, 0, 512, 512));

		if (parent instanceof AccessibleData)
			return(((AccessibleData)parent).getDataBounds());
		else
			return(parent.getBounds());
	}
}
