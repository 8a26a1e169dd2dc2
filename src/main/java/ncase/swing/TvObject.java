/*
 * A Swing panel for one display tile, holding a DataFile and an array of overlay objects drawn
 * over it; many of its view methods (zoom, pan, rotation, cine stepping, masks) are empty defaults
 * returning fixed values. Overlays are kept newest-first in overlayObjects, and a temporary array
 * can stand in for them when read through getOverlayObjects. Registered OverlayObjectListeners are
 * told about additions, repaints and shape changes. Overlays anchored to an Integer reference are
 * stacked downward, and setBounds realigns them. Several loops have no end test and stop when an
 * index or null exception is caught.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.swing.colour.ColorBarEvent;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DicomDict;

public class TvObject extends JPanel implements OverlayObjectGenerator, AccessibleData
{	
	// cine directions
	public static final int CINE_UNDEFINED = 0;
	public static final int CINE_FORWARD = 1;
	public static final int CINE_REVERSE = 2;

	/**
	 * The data shown in this tile; null means nothing is loaded, so selectable() and
	 * containsData() return false and getNumberOfImages returns -1.
	 */
	protected DataFile file;
	protected DataFile overlayedData;
	protected boolean showGrid;
	/**
	 * OverlayObjectListeners, created on first registration and kept free of duplicates.
	 */
	private Vector listeners;
	protected Vector tvListeners;
	protected OverlayObject[] overlayObjects;
	/**
	 * When non-null, getOverlayObjects returns this in place of overlayObjects, but index lookups,
	 * removals and visibility updates still work on the owned array.
	 */
	protected OverlayObject[] tempOverlay;

	/**
	 * Maps an Integer anchor reference to the total height stacked on it so far, while anchored
	 * maps the same key to its objects in insertion order; the two are always created and cleared
	 * together.
	 */
	protected Hashtable location = null;
	protected Hashtable anchored = null;

	protected boolean autoAnnotate;
	protected boolean viewPatientDetails = true;
	protected boolean viewStudyDetails = true;
	protected boolean viewImageDetails = true;
	protected boolean viewAssociatedData = true;

	protected boolean maximized;
	protected Color borderColor = Color.red;
	protected boolean selected;
	protected boolean windowSelection;

	protected boolean cineActive;
	protected boolean cinePaused;
	protected boolean cineYoYo;
	/**
	 * Starts at CINE_UNDEFINED, so getDecrement is false until a direction is set.
	 */
	protected int cineDirection;
	protected int cineFrame;
	protected int cineSpeed = 40;

	protected long displayTime;

	protected boolean stack;
	protected int stackIndex;
	private Color fg;
	private Color bg;
	protected String protocol;

	protected Icon bgGif;
	protected boolean tile;

	protected String id = null;
	protected Hashtable masks = new Hashtable();

	protected boolean debug;

	public TvObject(boolean autoAnnotate)
	{
		setLayout(new TvRasterLayout());	// default layout
		this.autoAnnotate = autoAnnotate; // whether to add patient, study, & image OO
		displayTime = System.currentTimeMillis();
	}

	public TvObject() { this(false); }

	public ScreenFormatUI getScreenFormatUI(Frame f) { return new ScreenFormatUI(f); }

	/**
	 * Scans the parent's children for this panel by identity; returns -1 with no parent (null
	 * pointer) or when it is not found (getComponent throws past the end).
	 */
	public int getIndex()
	{ 
		Container p;
		int i;
		try
		{
			p = getParent();
			i = 0;
			while(p.getComponent(i) != this) i++;
			return i;
		}
		catch(Exception e) { return -1; }
	}

	public void setDebug(boolean b) { debug = b; }

	public void setSelected(boolean b) { selected = b; }
	public void setSelected(boolean b, MouseEvent e) { selected = b; }
	public boolean isSelected() { return selected; }
	public void setWindowSelection(boolean b) { windowSelection = b; }
	public boolean selectable() { return file != null; }
	public boolean windowAll() { return !windowSelection; }

	public boolean patientDetailsVisible() { return viewPatientDetails; }
	public boolean studyDetailsVisible() { return viewStudyDetails; }
	public boolean imageDetailsVisible() { return viewImageDetails; }
	/**
	 * True if any owned overlay with one of these two tags is visible, whatever viewAssociatedData
	 * currently says.
	 */
	public boolean associatedDataVisible()
	{ 
		String tag;
		OverlayObject[] objects = getOwnedOverlayObjects();
		if(objects == null) return false;
		for(int i=0; i<objects.length; i++)
		{
			tag = objects[i].dicomTag();
			if((tag.equals("[0x5000][0x3000]") || tag.equals("[0x7fe0][0x0010]")) && objects[i].isVisible()) return true;
		}
		return false; 
	}

	public void setPatientDetailsVisible(boolean b) { viewPatientDetails = b; updateOverlaySelection(); }
	public void setStudyDetailsVisible(boolean b) { viewStudyDetails = b; updateOverlaySelection(); }
	public void setImageDetailsVisible(boolean b) { viewImageDetails = b; updateOverlaySelection(); }
	public void setAssociatedDataVisible(boolean b) { viewAssociatedData = b; updateOverlaySelection(); }
	
	/**
	 * The order of tests matters: the exact tags are checked before the group rules, so
	 * [0x0020][0x0011] follows the image flag and not the study flag though it sits in group 0x20.
	 * Tags in other groups are left as they are.
	 */
	protected void updateOverlaySelection()
	{
		String tag;
		int group;
		OverlayObject[] objects = getOwnedOverlayObjects();
		if(objects == null) return;
		for(int i=0; i<objects.length; i++)
		{
			tag = objects[i].dicomTag();
			group = DicomDict.getDicomGroup(tag);
			// The empty statement leaves this tag's visibility untouched.
			if(tag.equals("[0x0008][0x0018]")); // UID:  always leave this visible
			else if(tag.equals("[0x5000][0x3000]") || tag.equals("[0x7fe0][0x0010]")) objects[i].setHidden(!viewAssociatedData);
			else if(tag.equals("[0x0020][0x0011]") || tag.equals("[0x0020][0x0013]")) objects[i].setHidden(!viewImageDetails);
			else if(group == 0x10 || group == 0x38) objects[i].setHidden(!viewPatientDetails);
			else if(group == 0x20 || group == 0x8 || group == 0x32) objects[i].setHidden(!viewStudyDetails);
		}
	}

	public void setID(String id) { this.id = id; }
	public String getID() { return id; }

	public void addTvListener(TvListener l)
	{
		// A freshly created vector is empty, so the duplicate check is needed only when it already
		// exists.
		if(tvListeners == null) tvListeners = new Vector();
		else if(tvListeners.contains(l)) return;
		tvListeners.addElement(l);
	}

	public void removeTvListener(TvListener l)
	{
		if(!(tvListeners == null))
			tvListeners.removeElement(l);
	}

	/**
	 * Sends the event to listeners in order until elementAt throws; a null vector or an exception
	 * thrown by a listener also ends delivery, and later listeners are skipped.
	 */
	protected void informTvListeners(TvEvent e)
	{
		int i;
		try
		{
    	for(i=0;;i++)
    		((TvListener)tvListeners.elementAt(i)).tvActionPerformed(e);
    }
    catch(Exception ex) { } // Catches ArrayIndexOutOfBounds 
	}

	public Insets getInsets()
	{
		// The 1-pixel inset matches the grid rectangle drawn in paint.
		if(showGrid) return new Insets(1,1,1,1);
		else return new Insets(0,0,0,0);
	}

	public void setShowGrid(boolean b) { showGrid = b; }

	/**
	 * Colours are held in private fields rather than the component's own, and stay null until set.
	 */
	public Color getForeground() { return fg; }
	public Color getBackground() { return bg; }
	public void setForeground(Color c) { fg = c; }
	public void setBackground(Color c) { bg = c; }

	public void setRotation(double radians) { }
	public double getRotation() { return 0; }

	public void setZoom(double zoom, Point p) { }
	public double getZoom() { return 1; }

	public void setPan(Point delta) { }
	public Point getPan() { return new Point(0, 0); }

	/**
	 * Falls back to "OT" when there is no file or the lookup throws.
	 */
	public String getModality() { try { return getDataFile().getModalityName(); } catch(Exception e) { return "OT"; } }

	public void mirrorX() { }
	public void mirrorY() { }
	public void setUpdating(boolean b) { }

	public int getNumberOfImages() { if(file == null) return -1; else return file.dimension[2]; }
	public DataFile getDataFile() { return file; }
	public AccessibleData getImageOwner() { return this; }
	public void setAutoCrop(boolean b) { }
	public boolean getCroppable() { return false; }
	public boolean getCropped() { return false; }

	/**
	 * @return first AlertService in ancestor tree of this object, traversed up to root
	 */
	public AlertService getAlertService()
	{
		Component p = this;
		while (p != null)
		{
			if(p instanceof AlertService)
				return (AlertService)p;
			p = p.getParent();
		}
		return null;
	}

	public boolean containsData()
	{
		String name;
		if(file == null) return false;
		name = file.getString("PID");
		if(name != null && name.equals("Image Unavailable")) return false;
		else return true;
	} 

	/**
	 * Does nothing if already in the requested state. When maximizing, the child index is found by
	 * scanning the parent; restoring passes a null size and index 0. The flag changes only if the
	 * parent is a JComponent with a TvLayout and the calls succeed; otherwise the exception is
	 * swallowed and the state stays as it was.
	 */
	public void setMaximized(boolean b, int cols, int rows)
	{
		if(maximized == b) return;
		TvLayout lo;
		JComponent p;
		int i = 0;
		try
		{
			p = (JComponent)getParent();
			lo = (TvLayout)p.getLayout();
			if(b)
			{
				try { i = 0; while(p.getComponent(i) != this) i++; }
				catch(Exception e) { return; }
				lo.setMaximized(new Dimension(cols, rows), i);
			}
			else lo.setMaximized(null, i);
			maximized = b;
			lo.layoutContainer(p);
			p.revalidate();
		}
		catch(Exception e) { }
		// Runs even after a swallowed layout failure, though not after the early returns.
		setUpdateTime();
	}

	public void setMaximized(boolean b) { setMaximized(b, 1, 1); }
	public boolean getMaximized() { return maximized; }

	public boolean colorBarAllowed() { return false; }
	public boolean getStackable() { return false; }
	public boolean getStackActive() { return stack; }
	public void setStackActive(boolean b) { stack = b; }
	public int getScrollableCount() { return getComponentCount(); }
	public int getScrollableIndex() { return stackIndex; }
	public void setScrollableIndex(int i) { stackIndex = i; }

	public void setUpdateTime() { displayTime = System.currentTimeMillis(); }
	public int getMillisSinceLastUpdate()
	{
		// Elapsed milliseconds since displayTime, cast to int; for example 1500 ms after
		// setUpdateTime this gives 1500.
		int b = (int)(System.currentTimeMillis() - displayTime);
		return b;
	}

	public boolean getCineable() { return false; }
	public boolean getCinePaused() { return cinePaused; }
	public void setCinePaused(boolean b) { cinePaused = b; }
	public synchronized boolean getCineActive() { return cineActive; }
	/**
	 * Both starting and stopping clear the pause and rewind to frame 0.
	 */
	public synchronized void setCineActive(boolean b)
	{
		cineActive = b;
		cinePaused = false;
		cineFrame = 0;
	}

	public int getCineFrame() { return cineFrame; }
	public int getCineDirection() { return cineDirection; }
	public void setCineDirection(int dir) { cineDirection = dir; }
	public boolean getCineYoYo() { return cineYoYo; }
	public void setCineYoYo(boolean b) { cineYoYo = b; }

	public boolean getDecrement() { return cineDirection == CINE_REVERSE; }
	public void setDecrement(boolean b)
	{
		// Any false value means forward, so setDecrement can never restore CINE_UNDEFINED.
		if(b) cineDirection = CINE_REVERSE;
		else cineDirection = CINE_FORWARD;
	}
	
	public void showNextCineFrame() { }
	public void showPreviousCineFrame() { }
	public void stepCineFrame() { }

	public void setCineSpeed(int i) { cineSpeed = i; }
	public int getCineSpeed() { return cineSpeed; }
	public void setProtocolName(String s) { protocol = s; }
	public String getProtocolName() { return protocol; }

	public Rectangle getDataBounds()
	{
		Dimension size = getSize();
		return new Rectangle(0, 0, size.width, size.height);
	}

	public Dimension getDataSize() { return(getSize()); }
	public Rectangle getImageArea() { return getDataBounds(); }

	public void setTile(Icon img, boolean b)
	{
		bgGif = img;
		tile = b;
	}

	/**
	 * The superclass paints first, then the icon, then the grid rectangle, which ends up on top.
	 */
	public void paint(Graphics g)
	{
		Dimension size = getSize();
		super.paint(g);
		if(bgGif != null)
		{
			int w = bgGif.getIconWidth();
			int h = bgGif.getIconHeight();
			if(tile && w > 0 && h > 0)
			{
				int i, j, rows, cols;
				// Ceiling division covers the whole panel: width 100 with a 30-pixel icon gives
				// (100+29)/30 = 4 columns, the last one partly clipped.
				cols = (size.width + w - 1)/w;
				rows = (size.height + h - 1)/h;
				for(i=0;i<rows;i++)
					for(j=0;j<cols;j++)
						bgGif.paintIcon(this, g, j*w, i*h);
			}
			else bgGif.paintIcon(this, g, (size.width - w)/2, (size.height - h)/2);
		}
		if(showGrid)
		{
			g.setColor(getForeground());
			g.drawRect(0, 0, size.width-1, size.height-1);
		}
	}

	public void addOverlayObjectListener(OverlayObjectListener l)
	{
		if(listeners == null) listeners = new Vector();
		if(!listeners.contains(l)) listeners.addElement(l);
	}

	public OverlayObject[] getOverlayObjects()
	{	
		if(tempOverlay != null) return tempOverlay;
		return overlayObjects;
	}

	public OverlayObject[] getOwnedOverlayObjects() { return overlayObjects; }
	public void setOverlayObjects(OverlayObject[] o) { overlayObjects = o; }
	public void setTemporaryOverlay(OverlayObject[] o) { tempOverlay = o; }

	/**
	 * Matches by identity; returns -1 when the array is null (null pointer) or the object is
	 * absent (index past the end).
	 */
	public int getOOIndex(OverlayObject obj)
	{
		int i;
		try
		{
			for(i=0;overlayObjects[i] != obj;i++);
			return i;
		}
		catch(Exception e) { return -1; }
	}
	
	public boolean isOverlayObject(OverlayObject oo) { return (!(getOOIndex(oo) < 0)); }

	/**
	 * Listeners are notified whenever send is true, even if the object was already held and only
	 * moved.
	 */
	public void addOverlayObject(OverlayObject obj, boolean send)
	{
		OverlayObject tempOO, newOO[];
		int loc, i;
		// An object already held is swapped to the front instead of being added again. New
		// objects are prepended, so index 0 is the most recent.
		if( (loc = getOOIndex(obj)) >= 0)
		{
			// Swapping moves the previous front object into the old slot of obj, so the order of
			// the others is not kept.
			tempOO = overlayObjects[0];
			overlayObjects[0] = overlayObjects[loc];
			overlayObjects[loc] = tempOO;
		}
		else if(overlayObjects == null)
		{
			overlayObjects = new OverlayObject[1];
			overlayObjects[0] = obj;
		}
		else
		{
			try
			{
				i = overlayObjects.length;
				newOO = new OverlayObject[i+1];
				System.arraycopy(overlayObjects, 0, newOO, 1, i);
				newOO[0] = obj;
				overlayObjects = newOO;
			}
			catch(Exception e) { }
		}
		if(send)
		{
			try
			{
				for(loc=0;;loc++)
					((OverlayObjectListener)listeners.elementAt(loc)).addOverlayObject(obj);
			}
			catch(Exception e) { }
		}
	}
	
	public void addOverlayObject(OverlayObject obj) { addOverlayObject(obj, true); }
	
	/**
	 * Copies elements before the match, then copies the tail over the gap; for [A,B,C] removing B
	 * gives oo[0]=A, then C into oo[1]. If obj is absent the loop writes past the end of the
	 * shorter array, the exception is caught, and the array is left unchanged. Only the first
	 * match is removed.
	 */
	public synchronized void removeOverlayObject(OverlayObject obj)
	{
		OverlayObject[] oo;
		int loc, i;
		try
		{
			boolean removed = false;
			i = overlayObjects.length;
			// Stops an empty array from reaching new OverlayObject[-1].
			if(i <= 0) return;
			oo = new OverlayObject[i-1];
			try
			{
				for(loc=0;;loc++)
				{
					if(obj == overlayObjects[loc])
					{
						removed = true;
						System.arraycopy(overlayObjects, loc+1, oo, loc, i-(loc+1));
						break;
					}
					else oo[loc] = overlayObjects[loc];
				}
			}
			catch(Exception e) { } // Index too large, or not removing from array
			if(removed)
			{
				overlayObjects = oo;
				Container p = null;
				// The removed overlay is also detached from whatever Swing container holds it.
				if((p = obj.getParent()) != null)
					p.remove(obj);
			}
		}
		catch(Exception e) { }
	}
	
	/**
	 * Only TvCursor instances survive, compacted in their original order; every other overlay is
	 * detached from its container. A null array ends the loop at once with nothing kept, so the
	 * result is null. The anchor tables are dropped as well.
	 */
	public synchronized void removeAllOverlayObjects()
	{
		OverlayObject o;
		OverlayObject[] oo;
		int loc, i;
		i = 0;
		try
		{
    	// keeps cursors, compacted to the front; ends on ArrayIndexOutOfBounds
    	for(loc=0;;loc++)
    	{
    		o = overlayObjects[loc];
    		if(o instanceof TvCursor) overlayObjects[i++] = o;
    		else 
    		{
    			Container p;
					if((p = o.getParent()) != null)
						p.remove(o);
    		}
    	}
    } catch(Exception e)
    {
    	if(i == 0) overlayObjects = null;
    	else 
    	{
    		oo = new OverlayObject[i];
    		System.arraycopy(overlayObjects, 0, oo, 0, i);
    		overlayObjects = oo;
    	}
    }
    location = null;
    anchored = null;
	}
	
	/**
	 * True only when the scan runs off the end without meeting a non-cursor, so an empty or null
	 * array also gives true.
	 */
	public boolean allCursors(OverlayObject[] oo)
	{
		int i;
		try
		{
			i = 0;
			while(oo[i++] instanceof TvCursor);
			return false;
		}
		catch(Exception e) { return true; }
	}

	/**
	 * Stacks overlays per Integer reference, ignoring other reference types and repeats. Reference
	 * 2 starts at 3h+10, reference 4 at 2h, others at 0, plus heights already stacked. For
	 * reference 4 and height 12, the first object gets y 24 and the second 24+12 = 36.
	 */
	public void setOverlayObjectLocation(OverlayObject oo, Object ref)
	{
		if(ref == null || !(ref instanceof Integer)) return;
		if(location == null)
		{
			location = new Hashtable();
			anchored = new Hashtable();
		}
		int i = 0, h, y = 0;
		h = oo.getPreferredSize().height;
		if(location.containsKey(ref))
		{
			Vector v = (Vector)anchored.get(ref);
			if(v.contains(oo)) return; // avoid doubling up
			i = ((Integer)location.get(ref)).intValue();
			location.put(ref, new Integer(i+h));
			v.addElement(oo);
		}
		else
		{
			location.put(ref, new Integer(h));
			Vector v = new Vector();
			v.addElement(oo);
			anchored.put(ref, v);
		}
		y = ((Integer)ref).intValue();
		// The base offset uses the height of the object being placed, not of those already
		// stacked.
		if(y == 2) y = 3*h + 10;
		else if(y == 4) y = 2*h;
		else y = 0;
		oo.setNewY(y + i);
	}

	/**
	 * Recomputes the positions set by setOverlayObjectLocation from current preferred heights,
	 * using the same base offsets. Values and keys are walked in step, which assumes both
	 * enumerations of the unchanged table visit entries in the same order.
	 */
	public void alignAnchoredOOs()
	{
		int h;
		if(anchored == null) return;
		Enumeration e = anchored.elements();
		Enumeration keys = anchored.keys();
		Vector v;
		OverlayObject oo;
		int i, y, ref, num;
		while(e.hasMoreElements())
		{
			v = (Vector)e.nextElement();
			ref = ((Integer)keys.nextElement()).intValue();
			y = 0;
			for(i=0;i<v.size();i++)
			{
				oo = (OverlayObject)v.elementAt(i);
				h = oo.getPreferredSize().height;
				if(ref == 2) num = 3*h + 10 + y;
				else if(ref == 4) num = 2*h + y;
				else num = y;
				y += h;
				oo.setNewY(num);
			}
		}
	}

	/**
	 * Drops held references and child components; the masks table is not cleared.
	 */
	public void dispose()
	{
		listeners = null;
		tvListeners = null;
		overlayObjects = null;
		tempOverlay = null;
		overlayedData = null;
		bgGif = null;
		fg = bg = null;
		protocol = id = null;
		anchored = location = null;
		file = null;
		removeAll();
	}
	
	protected void notifyRepaint()
	{
		int i;
  	try
  	{
    	for(i=0;;i++)
    		((OverlayObjectListener)listeners.elementAt(i)).parentRepainted(getBounds());
    }
    catch(Exception e) { } // Catches ArrayIndexOutOfBounds 
	}
  
	public void notifyShapeChange()
	{
		OverlayObject[] objs = getOverlayObjects();
  	int i;
  	try
  	{
    	for(i=0;;i++)
				((OverlayObjectListener)listeners.elementAt(i)).parentChangedShape(objs);
    }
    catch(Exception e) { } // Catches ArrayIndexOutOfBounds 
	}
  
	/**
	 * Only a real change of bounds reaches the superclass, realigns anchored overlays and notifies
	 * listeners, so repeated layout passes with the same bounds cost nothing.
	 */
	public void setBounds(int x, int y, int w, int h)
	{
		boolean change = false;
		Rectangle r = getBounds();
		if(r.x != x||r.y != y||r.width != w||r.height != h) change = true;
		if(change)
		{
			super.setBounds(x, y, w, h);
			alignAnchoredOOs();
			notifyShapeChange();
		}
	}
	
	public void colorBarChange(ColorBarEvent e)
	{
		System.out.println("TvObject: caught ColorBarEvent:"+e);
	}

	/**
	 * Counts cover indices 0 to n, where n is the highest colour index in use. Only editable
	 * objects are counted, and an index outside that range is skipped by the inner catch. Ties go
	 * to the lowest index because the comparison is strict. With no overlays 0 is returned.
	 */
	public int getNextOverlayColor()
	{
		int nextColor, i, n;
		OverlayObject oo;

		try
		{
			nextColor = 0;
			n = getMaxOverlayColorIndex();
			// One slot per index from 0 to n; for editable indices [0,2,2], n is 2, counts become
			// [1,0,2] and index 1 is picked.
			int[] counts = new int[n+1];
			try
			{
				i = 0;
				while(true)
				{
					oo = overlayObjects[i++];
					if(oo.getIsEditable())
					{
						try { counts[oo.colorIndex]++; }
						catch(Exception e) { }
					}
				}
			}
			catch(Exception e) { }
			// pick the least used colour index
			n = counts[0];
			// The scan starts at index 1 because counts[0] is the first candidate; it ends when
			// counts[i] runs past the end.
			i = 1;
			try
			{
				while(true)
				{
					if(counts[i] < n)
					{
						nextColor = i;
						n = counts[i];
					}
					i++;
				}
			}
			catch(Exception e) { }
		}
		catch(Exception e) { return 0; }
		return nextColor;
	}
	
	/**
	 * Includes non-editable overlays and never returns less than 0, even for negative indices.
	 */
	private int getMaxOverlayColorIndex()
	{
		int n = 0;
		int i = 0;
		int loc;
		try
		{
			while(true)
			{
				loc = overlayObjects[i++].colorIndex;
				if(loc > n) n = loc;
			}
		}
		catch(ArrayIndexOutOfBoundsException e) { }
		return n;
	}

	/**
	 * Walks up to the nearest Repaintable ancestor and asks it to repaint this panel; with none
	 * found, nothing happens.
	 */
	public void scheduleRepaint()
	{
		Container p = this;
		try
		{
			do {
				p = p.getParent();
				if(p == null) return;
			} while(!(p instanceof Repaintable));
			((Repaintable)p).repaint(this);
		}
		catch(Exception e) { }
	}

	public String toString()
	{
		Rectangle r;
		r = getBounds();
		String s = getClass().getName() + "[" + r.x + "," + r.y + "," + r.width + "," + r.height;
		if(file != null) s += "," + file.toString();
		return s + "]";
	}

	public void updateMask(Mask m) { }
	/**
	 * Keyed by mask ID, so adding a mask whose ID is already present replaces the earlier one.
	 */
	public void addMask(Mask m) { masks.put(m.getMaskID(), m); }
	public void removeMask(Mask m) { masks.remove(m.getMaskID()); }
	public Hashtable getMasks() { return masks; }
	public void setOverlayedData(DataFile df) { overlayedData = df; }
	public DataFile getOverlayedData() { return overlayedData; }
	public RoiStatistics measureMask(Mask m) { return new RoiStatistics(); }

	public String getPixelDescription(int x, int y) { return "@ " + x + ", " + y;	}
	
	/**
	 * Fills four strips i pixels wide just inside the edges; the corners are painted twice.
	 */
	protected void paintBorder(Graphics g, int i)
	{
		Dimension d = getSize();
		g.setColor(borderColor);
		int w = i;
		g.fillRect(0, 0, d.width, w);
		g.fillRect(0, d.height - w, d.width, w);
		g.fillRect(0, 0, w, d.height);
		g.fillRect(d.width - w, 0, w, d.height);
	}

}
