package ncase.swing;

import java.awt.Point;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.NCaseUI;

/**
 * Allows the user to change the windowing of a colour bar atttached to an image
 * This is implemented as a cursor object
 *
 */

public class TvLut extends TvCursor {
  public static final double DRAGSPEED = 0.0125 ;
 
  private int anchorX, anchorY;
  
  private ColorBarContainer cbc;

  public TvLut(final JComponent[] comp, int index, int startScroll, ColorBarContainer cbc, int offset, String axCode) {
    super(comp, index, startScroll, "C/W", offset, axCode);
    this.cbc = cbc;
  }

  /*====================================================================
   * The InitEvent is called to initialise the state of the cursor drag
   * here it is just used to define the start point
   * @param c the component in which the event was received
   * @param e the mouse event that was received
   ====================================================================*/
  public void initEvent(JComponent c, MouseEvent e) {
    // The anchor is moved after every delta, so each deltaEvent applies only the motion since the
    // previous event.
    anchorX = e.getX();
    anchorY = e.getY();
    activateClients(true);
  }
  /*====================================================================
   * The deltaEvent
   * changes the colour bar window according to the drag since the last event
   * @param c the component in which the event was received
   * @param e the mouse event that was received
   ====================================================================*/
  public void deltaEvent(JComponent c, MouseEvent e) {

    Point currentPoint = new Point(e.getX(), e.getY());
    int x_axis_move = currentPoint.x - anchorX;
    int y_axis_move = currentPoint.y - anchorY;

    if ((x_axis_move == 0) && (y_axis_move == 0) )
      return;

    // only the dominant direction of the drag is used
    if (Math.abs(x_axis_move) > Math.abs(y_axis_move)) {
      y_axis_move = 0;
    } else {
      x_axis_move = 0;
    }

    ColorBar bar = cbc.getBar();
    double absRange = bar.getAbsMax() - bar.getAbsMin();
    // The guard keeps the step size from being zero. Each pixel moves the window by 1/500 of the
    // range, so a range of 4000 gives 8 per pixel.
    if (absRange == 0.0) absRange = 1.0;
    double unit = absRange / 500.0;

    double background = bar.getAbsBackground();
    double saturation = bar.getAbsSaturation();
    double window = saturation - background;
    double hi = bar.getAbsMax();
    // In range-200 mode the upper limit doubles, so a maximum of 1000 allows values up to 2000.
    if (bar.isRange200())
      hi += hi;

    boolean isCT = false;
    // The overlay's parent must be AccessibleData and report a non-null modality.
    String modality = ((AccessibleData) parent).getModality();
    
    if (modality.equals("CT") || modality.equals("MR") || modality.equals("CR")
        || modality.equals("DX") || modality.equals("XA")
        || modality.equals("MA") || modality.equals("MG")
        || modality.equals("IO") || modality.equals("PX")
        || modality.startsWith("RT")) {
      isCT = true;
    }

   double newBackground, newSaturation, newWindow, newLevel ; 
   if (isCT) {
     // level / width windowing
     newWindow = window + (unit * x_axis_move);
     double level = background + window / 2.0 - (unit * y_axis_move);
      if (newWindow < 0)
        newWindow = 0;
      else if (newWindow > absRange)
        newWindow = absRange;
      
      newBackground = level - newWindow /2.0;
      if (newBackground < bar.getAbsMin()) 
        newBackground = bar.getAbsMin();
      else if (newBackground > hi) 
        newBackground = hi;

      
      newSaturation = newBackground + newWindow;
      // When saturation is capped at the upper limit, the background moves down so the window
      // width is kept.
      if (newSaturation > hi) {
        newSaturation = hi;
        newBackground = newSaturation - newWindow;
      }

     
      newLevel = newBackground + newWindow /2.0;

    } else {
      // saturation / background windowing
      saturation += (unit * y_axis_move);
      background += (unit * x_axis_move);
      double new_saturation = saturation;
      newBackground = background;
      if (newBackground < bar.getAbsMin())
        newBackground = bar.getAbsMin();

      if (new_saturation > hi )
        new_saturation = hi;

      // When the edges cross, the window collapses to zero width.
      if (new_saturation < newBackground) {

        if (newBackground >= hi) {
          /* newBackground dragged to upper limit - save saturation */
          newBackground = new_saturation;
        } else {
          /* Otherwise shift saturation with background to maintain window */
          new_saturation = newBackground;
        }
      }
      
      newWindow = new_saturation - newBackground;

      if (y_axis_move != 0) {
        newLevel = newBackground + (newWindow / 2.0);
      } else {
        newLevel = new_saturation - (newWindow / 2.0);
      }
      
      newSaturation = new_saturation;
      
    } 
    if (isCT)
      label.setText("L=" + (int) newLevel + " W=" + (int) newWindow);
    else
      label.setText(
          "S=" + (int) newSaturation + " B=" + (int) newBackground);
    
    NCaseUI.setThrottle(500);
    // The bar receives a centre and a width in both modes, not the saturation and background.
    bar.setAbsWindow(newLevel, newWindow);
    this.repaint();
    anchorX = currentPoint.x;
    anchorY = currentPoint.y;

  }
  /*====================================================================
   * The updateEvent. At the end of the drag the clients leave updating
   * mode and the colour bar change is announced
   * @param c the component in which the event was received
   * @param e the mouse event that was received
   ====================================================================*/
  public void updateEvent(JComponent c, MouseEvent e) {
NCaseUI.trace("TvLut","updateEvent", 4);

    // Clients leave updating mode before the final colour bar event is sent.
    activateClients(false);
    cbc.getBar().colorBarChange(new ColorBarEvent(this, 3, true));
  }
  
  /**
   * This cursor takes the drag focus
   */
  
  public boolean hasDragFocus() { 
    return true; 
  }
  
}
