package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

/**
 * This Overlays contains any components registered with it
 *
 * @See OverlayObject
 */
public class TvOverlay extends JComponent implements OverlayObjectListener,Runnable,Serializable
{

    private static final int RIGHT_MARGIN  = 8;
    private static final int LEFT_MARGIN   = 2;
    private static final int TOP_MARGIN    = 4;
    private static final int BOTTOM_MARGIN = 4;

    private Color[] map;

    /**
     * Transparent so the parent shows through. With no layout manager, children are placed only by
     * doLayout and overlayObjectSetBounds.
     */
    public TvOverlay(){
	setOpaque(false);
	setLayout(null);
    }

    private void writeObject(ObjectOutputStream out) 
	throws java.io.IOException{
	out.defaultWriteObject();
    }

    private void readObject(ObjectInputStream s) 
	throws IOException,ClassNotFoundException
    {
	s.defaultReadObject();
    }


    /**
     * Registers for change events before taking the current objects; a null object list adds
     * nothing.
     */
    public void addObjectGenerator(OverlayObjectGenerator gen){
	gen.addOverlayObjectListener(this);
	OverlayObject[] obs = gen.getOverlayObjects();
	if (obs == null) return;
	for (int l = 0; l < obs.length; l++){
	    addOverlayObject(obs[l]);
	}
    }

    public void addParentListener(JComponent comp){
	if (comp instanceof MouseListener)
	    addMouseListener((MouseListener)comp);

	if (comp instanceof MouseMotionListener)
	    addMouseMotionListener((MouseMotionListener)comp);
    }

    public void addOverlayObject(JComponent obc){

	OverlayObject ob = (OverlayObject) obc;
	if (!ob.isAncestorOf(this)){

	    if (map != null) ob.setForeground(map[((OverlayObject)ob).colorIndex]);

	    // the overlay listens to the object's change events
	    ((OverlayObject) ob).addObjectListener(this);

	    // Index 0 puts the newest object on top, since Swing paints the lowest index last.
	    add(ob,0);
	}else if (ob.getParent() == this){
	    add(ob,0);
	}
	overlayObjectSetBounds(ob);

    }
    
    /**
     * Maps overlay pixels into a w by h target at offx, offy. An 800 px wide overlay drawn 400
     * wide gives ratio 2, so an object at x 100 lands at offx + 50. Sensitive objects are drawn
     * only when sens is true.
     */
    public void paintScaled(Graphics g, boolean sens, int offx, int offy,
			     int w, int h){
	int cnt = getComponentCount();
	Dimension myDim = getSize();
    double widthRatio = ((double) myDim.width)/((double) w);
    double heightRatio = ((double) myDim.height)/((double) h);
	for (int l = 0; l < cnt; l++){
	    Component comp = getComponent(l);
	    if (comp.isVisible() && comp instanceof OverlayObject){
		Rectangle b = comp.getBounds();
		if (((OverlayObject)comp).visibleParent()){
		    if (!((OverlayObject)comp).isSensitive() || sens){
			int cnx = (int) (((double) b.x)/widthRatio);
			int cnw = (int) (((double) b.width)/widthRatio);
			int cny = (int) (((double) b.y) /heightRatio);
			int cnh = (int) (((double) b.height) /heightRatio);

			((OverlayObject)comp).paintScaled(g,offx+cnx,offy+cny,cnw,cnh);
		    }
		}
	    }
	}
    }


    public void parentRepainted(Rectangle rec){
	if (isShowing()){
	    // Off the event thread, invokeAndWait runs run() on it and blocks the caller until then;
	    // failures are ignored.
	    if (SwingUtilities.isEventDispatchThread()){
		repaint();
	    }else{
		try{
		    SwingUtilities.invokeAndWait(this);
		}catch(Exception ex){}
	    }
	}
    }

    /**
     * The array must be an OverlayObject[] at runtime. The loop ends on the index exception, and
     * any earlier exception skips the remaining objects.
     */
    public void parentChangedShape(JComponent[] obs){
	try{
	    OverlayObject[] list = (OverlayObject[]) obs;
	    int l = 0;
	    while(true){
		overlayObjectSetBounds(list[l++]);
	    }
	}catch(Exception ex){}
    }

    public void objectEvent(JComponent obj,boolean reDraw){
	// if reDraw is true the object is removed from its parent,
	// otherwise its relative location is recalculated from its bounds
	if(reDraw){
	    try{
		OverlayObject over = ((OverlayObject)obj);
		TvObject rem = (TvObject) over.getOverlayParent();
		rem.removeOverlayObject(over);
		if (isShowing() && SwingUtilities.isEventDispatchThread()){
		    repaint();
		}
	    }catch(Exception ex){}
	    
	}else{
	    try{
		OverlayObject ob = (OverlayObject) obj;
		JComponent parent = ob.getOverlayParent();

		// calculate loc relative to parent
		Point loc = ob.getLocation();
		// Subtracts the locations of the overlay parent and its ancestors below the overlay's own
		// parent, turning loc into parent coordinates.
		Container top = this.getParent();
		Container tss = parent;
		while (tss != null && tss != top){
		    Point par = tss.getLocation();		    
		    if (tss != top){
			loc.x -= par.x;
			loc.y -= par.y;
		    }
		    tss = tss.getParent();
		}

		// get the rectangle of the object's parent
		Rectangle bounds = (parent instanceof TvObject) ? ((TvObject) parent).getDataBounds() : null;
		if (!(parent instanceof TvObject) || ((OverlayObject)ob).getRelativeToParent()){
		    Dimension tsss = parent.getSize();
		    bounds = new Rectangle(0,0,tsss.width,tsss.height);
		}

		// account for the "focus" point
		Point focus = ((OverlayObject)ob).getFocus();
		// Reverses overlayObjectSetBounds: removes the data origin, adds back the focus, then
		// stores a fraction. With loc.x 150, bounds.x 50, width 400 and focus.x 10 this gives (150
		// - 50 + 10) / 400 = 0.275.
		loc.x -= bounds.x;
		loc.x += focus.x;
		loc.y -= bounds.y;
		loc.y += focus.y;

		((OverlayObject)ob).setLocation(((double)loc.x)/((double)bounds.width),((double)loc.y)/((double)bounds.height));

	    }catch (Exception ex){}
	}
    }
    
    /**
     * When reached through invokeAndWait this renames the event dispatch thread.
     */
    public void run(){
		Thread.currentThread().setName("TvOverlay - Repainter");
		repaint();
    }

    /**
     * The map is kept for objects added later. Only objects whose overlay parent is par or lies
     * inside it are recolored; a null par means all. A colorIndex outside colors stops the loop
     * for the remaining objects.
     */
    public void setOverlayColors(JComponent par,Color[] colors){
	map = colors;
	int l = 0;
	try{
	    while(true){
		Component ob = getComponent(l++);
		if (ob instanceof OverlayObject){
		    JComponent cc = 
			((OverlayObject) ob).getOverlayParent();
		    if (par == null || par == cc || par.isAncestorOf(cc)){
			((OverlayObject) ob).setColorMap(colors);
			int idx = ((OverlayObject) ob).colorIndex;
			((OverlayObject) ob).setForeground(colors[idx]);
		    }
		}
	    }
	}catch(Exception ex){}
    }

    public void setOverlayColors(Color[] colors){
	setOverlayColors(null,colors);
    }
    
    /**
     * Ends when getComponent runs past the last child; an exception from one object leaves the
     * later ones unplaced.
     */
    public void doLayout(){
		// Set in OverlayObjects bounds
		try{
	    int l = 0;
	    while(true){
			Component ob = getComponent(l++);
			if (ob instanceof OverlayObject){
				overlayObjectSetBounds((OverlayObject) ob);
				
				// need to layout managed objects components
				LayoutManager lay = ((Container) ob).getLayout();
				if (lay != null)
					lay.layoutContainer((Container) ob);
			}
	    }
		}catch(Exception ex){}
		
    }

    /**
     * Cursors keep their parent. The loop ends on the index exception.
     */
    public void reParent(JComponent parent,OverlayObject[] list){
		// moves every object except cursors to the new parent
		try{
	    int l = 0;
	    while(true){
		if (list[l] instanceof TvCursor){
		    l++;
		}else{
		    list[l].setOverlayParent(parent);
		    overlayObjectSetBounds(parent,list[l]);
		    l++;
		}
	    }
		}catch(Exception ex){}
    }

    private void overlayObjectSetBounds(OverlayObject ob){
		overlayObjectSetBounds(ob.getOverlayParent(),ob);
    }

    private void overlayObjectSetBounds(Container parent,OverlayObject ob){
		
		// ok, put the source into place
		if (parent == null || !ob.visibleParent()){
	    // An object without a parent, or whose parent is not visible, is marked irrelevant.
	    ob.setRelevant(false);
	    return;
		}
		// nothing to do while the parent has no size
		Dimension pdim = parent.getSize();
		if (pdim.width <= 0 || pdim.height <= 0){
	    return;
		}
		
		// hide stuff when things are too small for it to make sense
		Dimension min = ob.getMinimumParentSize();
		if (min != null){
	    if (pdim.width < min.width || pdim.height < min.height){
			ob.setRelevant(false);
			return;
	    }
		}
		
		Dimension dim = getSize();
		double scale = 1.0;double rotation=0.0;

		Rectangle dataBounds;
		Dimension dataDim;
		Rectangle viewBounds;
		// Data-positioned objects scale against the TvObject's data bounds and align to its image
		// area. Otherwise the parent's own size serves for all three.
		if (parent instanceof TvObject &&	 
				!ob.getRelativeToParent()){
				
	    dataBounds = ((TvObject) parent).getDataBounds();
	    scale = ((TvObject) parent).getZoom();
	    rotation = ((TvObject) parent).getRotation();
	    dataDim = new Dimension(dataBounds.width,dataBounds.height);
	    viewBounds = ((TvObject) parent).getImageArea();
		}else{
			// some acessible data has a rotation
			if (parent instanceof 	AccessibleData){
				AccessibleData g = (AccessibleData) parent;
				rotation = g.getRotation();
			}
			
		// relative to parent
	    dataDim = pdim;
	    dataBounds = new Rectangle(0,0,dataDim.width,dataDim.height);
		viewBounds = new Rectangle(0,0,dataDim.width,dataDim.height);
		}
		
		ob.setZoom(scale);
		
		Dimension pref = ob.getPreferredSize();
		int x,y,wt,ht;
		
		// determine sensitivity cases
		boolean snap = ob.getIsSnappable();
		// A negative x marks an object as sensitive. Snappable objects, and sensitive ones that
		// cannot move, are placed by anchor instead of by fraction.
		boolean sens = (ob.x < 0.0);
		boolean move = ob.getIsMoveable();

		// the width
		if (ob.width < 0.0){
	    wt = pref.width;
		}else{
	    // A negative width means preferred width; otherwise it is a fraction, so 0.25 of 400 gives
	    // 100.
	    wt = (int) (ob.width * ((double) dataDim.width));
		}

		// the x coord
		if (!snap && ( !sens || move )){
	    x = (int) (ob.x * ((double) dataDim.width));
		}else{
	    // Anchors 0, 1 and 5 center horizontally; 2, 3 and 4 align right. A view width of 400, wt
	    // 100 and anchor 3 give x = 400 - 100 - 8 = 292.
	    if (ob.anchor == 0 ||
		ob.anchor == 1 ||
		ob.anchor == 5) // centered horizontally
			x = viewBounds.x + (viewBounds.width - wt)/2;
	    else if (ob.anchor == 3 ||
		     ob.anchor == 2 ||
		     ob.anchor == 4) // right edge
			x = viewBounds.x + viewBounds.width - wt - RIGHT_MARGIN;
	    else // left edge
		x = viewBounds.x + LEFT_MARGIN;
		}
		
		// the height
		if (ob.height < 0.0) ht = pref.height;
		else ht = (int) (ob.height * ((double) dataDim.height));
		
		// the y coord
		if (!snap && ( !sens || move ))
	    y = (int) (((double) dataDim.height) * ob.y);
		else{
	    if (ob.anchor == 0 ||
		ob.anchor == 3 ||
		ob.anchor == 7) // centered vertically
		y = viewBounds.y + (viewBounds.height - ht)/2 ;
	    else if (ob.anchor == 5 ||
		     ob.anchor == 4 ||
		     ob.anchor == 6) // bottom edge
			y = viewBounds.y + viewBounds.height - ht - BOTTOM_MARGIN;
	    else // top edge
			y = viewBounds.y + TOP_MARGIN;
		}
		
		// The extra offset moves bottom-anchored objects up and all others down, whether or not
		// they were placed by anchor.
		if (ob.getNewY() != 0){
			if (ob.anchor == 5 ||
				ob.anchor == 4 ||
				ob.anchor == 6)
				y -= ob.getNewY();
			else
				y += ob.getNewY();
		}

		
		// only place objects with a real size
		if (wt > 0 && ht > 0){
			
			// the overlay is not always the parent of the object's overlay
			// parent, so the offset of that parent relative to the overlay's
			// parent is accumulated by walking up the container hierarchy.

			Container skycap = getParent();
			// Stays (0,0) unless the overlay's parent contains parent.
			Point sky73 = new Point(0,0);

			if (skycap != null && skycap.isAncestorOf(parent)){

				Container faFuneral = parent;
				while (faFuneral != null &&
					   skycap != faFuneral){
					sky73.x += faFuneral.getLocation().x;
					sky73.y += faFuneral.getLocation().y;

					faFuneral = faFuneral.getParent();
				}

			}
			// sky73 is now the offset in pixels of the parent

			x += sky73.x;
			y += sky73.y;
			
			// moveable objects are positioned by their focus point

			if (ob.getIsMoveable()){

				// objects positioned in data coordinates get the data
				// bounds offset added back

				if (parent instanceof TvObject &&	 
					!ob.getRelativeToParent()){
					// Adding the data origin and subtracting the focus puts the focus point, not
					// the corner, at the computed location.
					Rectangle eolo = ((TvObject) parent).getDataBounds();

					x += eolo.x;
					y += eolo.y;
					
				}

				Point focus = ob.getFocus();
				x -= focus.x;
				y -= focus.y;
			}

			// if this is relative to its parent, keep it within its bounds
			if (ob.getRelativeToParent()){
				Rectangle parentBounds = parent.getBounds();

				// The far-edge check wins, so an object larger than its parent is aligned to the
				// right or bottom edge and overhangs the other side.
				if (x + wt > sky73.x + parentBounds.width){
					x = sky73.x + parentBounds.width - wt;
				}else if (x < sky73.x){
					x = sky73.x;
				}

				if (y + ht > sky73.y + parentBounds.height){
					y = sky73.y + parentBounds.height - ht;
				}else if(y < sky73.y){
					y = sky73.y;
				}
			}
				
			// check for changes...
			Rectangle bs = ob.getBounds();
			
			// only touch the bounds on an actual change
			if (bs.x != x || bs.y != y || bs.width != wt ||
		bs.height != ht){
		
				// moved w/o resizing case
				if (bs.height == ht && bs.width == wt) ob.setLocation(new Point(x,y));
				else{
					// resize case
					ob.setBounds(x,y,wt,ht);
					// Only a size change needs the object's children laid out again.
					ob.doLayout();
				}
			}
			ob.setRelevant(true);
			
			// hidden objects stay hidden
			if (!ob.isVisible() && !ob.getHidden()){
				ob.setVisible(true);
			}
		}
    }
    
    public void dispose(){
	// Objects added after this keep their own foreground.
	map = null;
	removeAll();
    }
}
