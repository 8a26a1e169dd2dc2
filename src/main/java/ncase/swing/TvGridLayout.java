package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Rectangle;
import java.io.Serializable;
import java.util.StringTokenizer;

import ncase.util.RasterDimension;

public class TvGridLayout extends TvRasterLayout {
  
  /**
   * This field is not final. setFormat compares it by content using equals.
   */
  public static String AUTO = "AutoF"; 
  
  /**
   *
   * this is the desired fixed size and format of the grid
   */
  
  private Grid grid;
  
  /**
   * Cell index of the cell to maximize.
   */
  private int maximizedIndex = -1;
  
  /**
   * Number of cells last requested in auto mode, 0 if none
   */
  private int required_num = 0;
  
  /**
   * If this is set true, the layout will automatically revert to
   * a format that satisfies the number of components within this layout manager.
   */
  private boolean allowAuto = true;  
  
  
  private int startIndex = 0;
  
  public TvGridLayout(String grid) {
    this.grid = new Grid(grid);
  }
  
  
  /**
   * Passing AUTO reverts to the format for the last requested number of cells
   */
  
  
  
  public void setFormat(String grid) {
    // AUTO only takes effect after setFormat(int) has recorded a count. Otherwise "AutoF" fails to
    // parse as numbers and leaves a 1*1 grid.
    if (grid.equals(AUTO) && (required_num!=0)) {
      setFormat(required_num);
    } else {
      this.grid = new Grid(grid);
    }
  }
  
  public void setFormat(int width, int height) {
    grid = new Grid(""+width+"*"+height);
  }
  
  
  /**
   * Will force a different format to the one specified ONLY if
   * the system is in-auto mode
   */
  
  public void setFormat(int req) {
    
    // When auto mode is off, the request is ignored and not remembered.
    if (allowAuto) {
      required_num = req;
      RasterDimension fmt = new RasterDimension(req, false);
      setFormat(fmt.width, fmt.height);
    }
    
  }
  
  public void setAutoMode(boolean s) {
    allowAuto = s;
  }
  public boolean getAutoMode() {
    return allowAuto;
  }
  
  
  public String toString() {
    return grid.toString();
  }
  
  /**
   * Determines which component will be placed in the first cell of the grid;
   * the following cells take the components in container order, wrapping around
   * <P>
   * @param startComponent an integer indicating which component to start at
   */
  public void setStartComponent(int startComponent) {
    this.startIndex = startComponent;
  }
  
  public void layoutContainer(Container parent) {
    
    Dimension containerSize = parent.getSize();
    Insets borders = parent.getInsets();
    boolean initialized = false;
    
    int nComponents = parent.getComponentCount();
    
    try {
 
      // The loop ends when getComponent throws past the last child; the outer catch absorbs that.
      // A maximizedIndex beyond the child count hides every component.
      if (maximizedIndex >= 0) {
        
        // show only the maximized component, hide all others
        
        int a=0;
        while (true) {
          Component cell = parent.getComponent(a);
          if (cell==null) return;

          if (a==maximizedIndex) {
            cell.setVisible(true);
            cell.setBounds(borders.left, 
                           borders.top, 
                           (containerSize.width - (borders.left + borders.right)), 
                           (containerSize.height - (borders.top + borders.bottom)));
            cell.doLayout();
          } else {
            cell.setVisible(false);
          }
          a++;
        }
        
      } else { // really do the grid layout
        
        
        for (int a=0; a<nComponents; a++) {
          
          // Components are rotated by startIndex. For example, with 4 components and startIndex 1,
          // the cells receive components 1, 2, 3 and 0.
          int offset = (a+startIndex)%nComponents;
          Component cell = parent.getComponent(offset);
          if (cell==null) return;
          if (!initialized) {
            // The container takes the background of the first component placed, which is the start
            // component.
            parent.setBackground(cell.getBackground());
            initialized = true;
          }
          
          // Components beyond the grid's leaf cell count get null bounds and are hidden.
          Rectangle cellBounds = grid.getBounds(a, containerSize, borders);
          
          if (cellBounds!=null) {
            
            cell.setBounds(cellBounds);
            cell.doLayout();
            cell.setVisible(true);
          
          } else cell.setVisible(false);
        }
        
      }
      
    } catch (Exception ignore) { /* presumably done */}

  }
    
  public int getCellCount() {
    return grid.getCellCount();
  }
  
  /**
   * Maximizes the component at the given index; pass in null to restore
   * management to the grid
   * @param disposable null to restore the grid layout
   * @param index index of the component to maximize
   */
   
  public void setMaximized(Dimension disposable, int index) {
    // Only the nullness of the Dimension matters; its value is never read.
    if (disposable == null) { 
      maximizedIndex = -1;
    } else {
      maximizedIndex = index;
    }
  }
  

  private class Grid implements Serializable {
    
    private String specification;
    private int width = 1;
    private int height = 1;
    /**
     * This is null for a plain grid. Otherwise there is one entry per cell in row order, and a
     * null entry is a single cell.
     */
    Grid cells[] = null;
    
    
    public Grid(String spec) {
      specification = spec;
      try {
        parseSpec(specification);
      } catch (Exception ignore) {/* sequence complete */}
    }
    
    public String toString() { return specification; }
    
    /**
     * Counts the leaf cells. For "1*4(4*1/1*1/1*1/1*1)" the count is 4+1+1+1 = 7. When cells is
     * null, every access throws and each cell counts as 1.
     */
    public int getCellCount() {
      
      int count = width*height, sum = 0;
      
      for (int a=0; a<count; a++) {
        try {
          sum += cells[a] != null ? cells[a].getCellCount() : 1;
        } catch (Exception ignore) {/* cell does not exist */ sum++; }
      }
      
      return sum;
    }
    
    public Rectangle getBounds(int idx, Dimension size, Insets b) {
      
      // The area inside the insets is split evenly, and the last row and column take the
      // remainder. For example, 100 px over 3 rows gives 33, 33 and 34.
      Dimension components = new Dimension(size.width - (b.left+b.right), size.height - (b.top+b.bottom));
      int width = components.width/this.width; int height = components.height/this.height;
      
      
      int offset = 0;
      
      int y = b.top;
      for (int yAxis=0; yAxis<this.height; yAxis++) {
      
        int hAxis = height;
        if (yAxis == (this.height-1)) hAxis = (b.top + components.height) - y;

        int x = b.left;
        for (int xAxis=0; xAxis<this.width; xAxis++) {
          int wAxis = width;
          if (xAxis == (this.width-1)) wAxis = (b.left + components.width) - x;
          
          // Cells are numbered row by row.
          int cell = (yAxis*this.width)+xAxis;          
          
          if ((cells!=null) && (cells[cell]!=null)) {
            
            int count = cells[cell].getCellCount();
            // idx counts leaf cells in order, and a sub-grid consumes as many indices as it has
            // leaves. The sub-grid is laid out in the cell's own size with no insets, then shifted
            // by the cell origin.
            if (idx < (offset+count)) {
              Rectangle subSize = cells[cell].getBounds(idx - offset, 
                                                        new Dimension(wAxis, hAxis), 
                                                        new Insets(0,0,0,0));
              return new Rectangle(x+subSize.x, y+subSize.y, subSize.width, subSize.height);
            } else {
              offset += count;
            }
            
          } else {
            if (idx == offset) return new Rectangle(x, y, wAxis, hAxis);
            offset += 1;
          }
          
          x += width;
        }
        
        y += height;
      
      }
      
      // Returns null when idx is at or beyond the leaf count.
      return null;
    }
    
    
    private void parseSpec(String spec) {
      parseFormat(spec);
      // The spec is "w*h", optionally followed by "(sub/sub/...)" with sub-specs in cell order.
      // Missing sub-specs leave single cells. Surplus ones overrun the array and stop the parse.
      int divider = spec.indexOf("(");
      if (divider>=0) {
        cells = new Grid[width*height];
        int delim = spec.lastIndexOf(")");
        if (delim<0) delim = spec.length();
        String subSection = spec.substring(divider+1, delim);
        
        try {
          
          StringTokenizer st = new StringTokenizer(subSection, "/");
          int index = 0;
          
          while (true) {
            // The loop ends when the tokenizer runs out of tokens or the index passes the array.
            cells[index++] = new Grid(st.nextToken());
          }
          
        } catch (Exception ignore) {/* done sub matrix */}
      }
    }
    
    private void parseFormat(String spec) {
      
      try {
        
        // "x", "*" and "(" all separate tokens, so "2x2" and "2*2" are equivalent. A failed parse
        // keeps the defaults, so "3" gives 3*1.
        StringTokenizer st = new StringTokenizer(spec, "x*(");
        
        width  = Integer.parseInt(st.nextToken());
        height = Integer.parseInt(st.nextToken());
        
      } catch (Exception ignore) { /* no more */}
      
    }

    
    
  }
  
}
