/*
 * Places a container's components in an equal-cell grid of format columns by rows, sizing each
 * cell as the container's inner size divided by the columns and rows shown. When maximized, only a
 * subformat window at an offset within the full grid is shown, at the larger cell size; components
 * outside that window are hidden. The setFormat overloads and toFormat turn counts, an index or a
 * string such as "3x2" into the format used by layoutContainer.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.StringTokenizer;

import ncase.util.RasterDimension;

/**
 * <p>Lays out a container with an evenly spaced grid of components.
 *
 */
public class TvRasterLayout implements LayoutManager ,
                                       TvLayout,
                                       Serializable{

    private boolean portrait;
    private Dimension format;
    
    private boolean maximized = false;
    private Point offset;
    private Dimension subformat;
    private int startIndex = 0;


    public TvRasterLayout(){
	format = new Dimension(1,1);
    }

    public void layoutContainer(Container parent){
	
	Dimension dim = parent.getSize();
	Insets inset = parent.getInsets();

	dim.width -= (inset.left + inset.right);
	dim.height -= (inset.top + inset.bottom);

	int width = format.width;
	int height = format.height;
	int xOff = 0;
	int yOff = 0;
	if (maximized){
	    width = subformat.width;
	    height = subformat.height;
	    xOff = offset.x;
	    yOff = offset.y;
	}

	int xInc = 0;
	int yInc = 0;

	int cx = inset.left;
	int cy = inset.top;

	// Integer division: a 500-pixel-wide area split into 3 columns gives 166-pixel cells, leaving
	// 2 pixels unused.
	int cwidth = dim.width / width;
	int cheight = dim.height / height;

	// calculate
	int idx = 0;
	boolean hide = false;
	try{
	int lim = parent.getComponentCount();
	int len = format.width * format.height - lim;

	boolean setColor = true;
	int l = 0;
	if (startIndex != 0)
	    l = startIndex;

	// Starts at startIndex and wraps to index 0, stopping just before startIndex. With 5
	// components and startIndex 2, the order is 2,3,4,0,1. With startIndex 0, no wrap happens, and
	// getComponent throwing past the last index ends the loop through the catch.
	for (;;l++){

	    Component comp = parent.getComponent(l);
	    if (comp == null) break;

	    if (setColor){
		parent.setBackground(comp.getBackground());
		setColor = false;
	    }
	       	    
	    // mX and mY are the grid cell in the full format, counted from where this pass started, so
	    // startIndex shifts which components fall into which cells.
	    int mX = idx % format.width;
	    int mY = idx / format.width;
	    idx++;

	    // wrap around to the first component
	    if (l + 1 == lim && idx < lim) l = -1;

	    // Cells outside the maximized window, and components left after every visible cell is
	    // filled, are hidden and moved to the container's far corner.
	    if (hide || mY < yOff || mY >= yOff + height ||
		mX < xOff || mX >= xOff +width){
		comp.setVisible(false);
		comp.setBounds(dim.width,dim.height,cwidth,cheight);
	    }else{

		Rectangle b = comp.getBounds();

		int nx = cx;
		int ny = cy;
		int nwidth = cwidth;
		int nheight = cheight;

		if (b.x != nx || b.y != ny ||
		    b.width != nwidth || b.height != nheight){

		    comp.setBounds(nx,ny,nwidth,nheight);
		    comp.doLayout();
		}
		if (!comp.isVisible()) comp.setVisible(true);

		// advance to the next cell
		xInc++;
		cx += cwidth;
		// Once the last row of the visible grid is complete, hide is set so any further components
		// are hidden.
		if (xInc >= width && ++yInc >= height){
		    yInc = 0;
		    hide = true;
		    cy = inset.top;
		}
		if (xInc >= width){
		    xInc = 0;
		    cx = inset.left;
		    cy += cheight;
		}
	    }

	    if (l + 1 == startIndex) break;
	}
	}catch(Exception ex){}
    }

    public Dimension preferredLayoutSize(Container parent){
	return parent.getSize();
    }

    public Dimension minimumLayoutSize(Container parent){
	return parent.getSize();
    }

    public void addLayoutComponent(String name,Component comp){
    }

    public void removeLayoutComponent(Component comp){
    }


    public void setPortrait(boolean bo){
	portrait = bo;
    }

    public void setFormat(int width,int height){
	if (height < 1) height = 1;
	if (width < 1) width = 1;
	// The arguments are stored in reverse order, which is why the other setFormat overloads pass
	// height first; for example, a 3-wide, 2-tall dimension ends up as format 3 by 2.
	format = new Dimension(height,width);
    }


    public void setFormat(int idx){
	RasterDimension dim = new RasterDimension(idx,portrait);
	setFormat(dim.height,dim.width);
    }

    public void setFormat(String str){	    
	Dimension dim = toFormat(str);
	setFormat(dim.height,dim.width);
    }

    public Dimension toFormat(String str){

	int width = 1;
	int height = 1;

	try{
	    StringTokenizer star = new StringTokenizer(str,"x*");
	    width = Integer.parseInt(star.nextToken());

	    height = Integer.parseInt(star.nextToken());
	}catch(Exception ex){
	    // Any parse failure falls back to a RasterDimension built from the width, which is the
	    // first number if it parsed and 1 otherwise.
	    return new RasterDimension(width,portrait);
	}
	return new Dimension(width,height);

    }

    public int getCellCount(String str){
	Dimension dim = toFormat(str);
	return dim.width * dim.height;
    }

    public Dimension getFormat(){
	return format;
    }

    public int getCells(){
	return format.width * format.height;
    }

    public void setMaximized(Dimension format,int xOff,int yOff){
	if (format == null){
	    maximized = false;
	    return;
	}

	maximized = true;
	subformat = format;
	offset = new Point(xOff,yOff);
    }

    public String toString(){
	return "TvRasterLayout[" + format.width + "," + 
	    format.height + "]";
    }

    public void setMaximized(Dimension format,int index){
	// Converts a cell index into a column and row of the full format; for example, index 5 with 3
	// columns is offset (2,1).
	setMaximized(format,index%this.format.width,index/this.format.width);
    }

    public Dimension getSubFormat(){
	if (subformat != null) return subformat;
	return format;
    }

    public boolean getMaximized(){
	return maximized;
    }

    public void setStartIndex(int i){
	startIndex = i;
    }

    public int getStartIndex(){
	return startIndex;
    }
}
