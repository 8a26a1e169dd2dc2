/*
 * Draws a labelled annotation that points at a spot in an image, either as an arrow or, in line
 * mode, as a plain segment with a length readout. Both ends come from draggables: the focus is the
 * pointed-at spot and the tail is where the label sits, each kept as fractions of this component's
 * size. Dragging the focus or tail updates radius and radians through setVector, and those choose
 * the label's compass orientation. calculatePreferredSize turns radius, radians and that
 * orientation back into a size. Painting clips the line between the focus bounds and the label
 * bounds, and measurement mode swaps the arrow for a crosshair and the coordinate and pixel
 * readouts.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.text.NumberFormat;

import javax.swing.JComponent;

/**
 * Overlay with a pointer tail. This marks places in images.
 */
public class OverlayPointer extends OverlayContainer {

    /**
     * Pointer length in pixels; calculatePreferredSize projects it onto the axes to size the
     * overlay.
     */
    protected int radius = 64;
    /**
     * Pointer direction in radians, here -45 degrees; with the default orientation this agrees
     * with calcPreferredLabelOrientation, since -45 becomes 315 and maps to 4.
     */
    protected double radians = -0.7853981633974483D;

    /**
     * Only allows the arrow to be painted outside line mode, and only while not measuring.
     */
    protected boolean showPointer;
    /**
     * Line mode draws a bare segment with no arrowhead, keeps the tail draggable even while
     * measuring, and reports a length instead of coordinates and pixel value.
     */
    protected boolean isLine;           // line mode?

    // 1..8 are compass positions, clockwise from north
    protected int preferredLabelOrientation = 4;

    public OverlayPointer(JComponent parent, int id, String label,
                          int positionx, int positiony, int radius) {
        super(parent, id, label, -1, -1, 5);
        // The pointer starts visible, so an ordinary pointer paints its arrow as soon as it is
        // shown.
        showPointer = true;
    }

    /**
     * Redefine layout label so it sticks at the end of the
     * pointer.
     */
    protected void layoutLabel() {
        // Centres the label on the tail point, so the pointer line ends at the label's middle
        // before painting clips it to the label's edge.
        Dimension labelSize = label.getPreferredSize();
        Point tail = getTail();

        label.setBounds(tail.x - labelSize.width / 2,
                        tail.y - labelSize.height / 2,
                        labelSize.width, labelSize.height);
    }

    protected void layoutDraggables() {
        // Focus and tail draggables are created only on the first layout; after that their
        // positions come from dragging, not from recomputed points.
        if (getDraggable("focus") == null) {
            addDraggable("focus", getFocus());

            // No tail draggable is made for a measuring pointer unless it is in line mode, which
            // needs both ends.
            if (isLine || (label != null && !isMeasurement)) {
                addDraggable("tail", getTail(), true);
            }
        }

        Draggable measure = getDraggable("measure");

        if (isMeasurement) {

            Rectangle r = getMeasurementsBounds();

            // While measuring, the measure draggable is placed at the centre of the measurement
            // bounds on every layout, so it follows the readout as it changes size.
            addDraggable("measure",
                         new Point(r.x + (r.width / 2),
                                   r.y + (r.height / 2)));

        } else if (measure != null) {
            // Leaving measurement mode drops the measure draggable that an earlier layout added.
            removeDraggable("measure");
        }

        super.layoutDraggables();
    }

    /**
     * pointer special: if measurements are visible, don't show tail
     * that the user can drag around
     */
    public void setMeasurementsVisible(boolean v) {
        super.setMeasurementsVisible(v);

        if (v) {
            // Removing the tail while measurements show stops the user dragging the label end;
            // turning them off restores it at the current tail point.
            removeDraggable("tail");

        } else {
            addDraggable("tail", getTail(), true);
        }
    }
  
    /**
     * Switches line mode on or off.
     */
    public void setLineMode(boolean v) {
        isLine = v;
    }

  /**
   * The focus follows the focus draggable once there is one.
   */
  public Point getFocus() {
      // Draggables keep fractional positions, so a focus at 0.25, 0.5 on a 200 by 100 overlay
      // gives the point 50, 50.
      Draggable focus = getDraggable("focus");

      if (focus == null) {
          // Before the first layout there is no focus draggable, so the inherited focus is used.
          return super.getFocus();
      }

      Dimension parentSize = getSize();

      return new Point((int)(focus.getFX() * parentSize.width),
                       (int)(focus.getFY() * parentSize.height));
  }

  public void paintOO(Graphics g) {
      super.paintOO(g);

      // Line mode always paints its segment; an arrow is painted only when the pointer is shown
      // and no measurement is active.
      if (isLine || (showPointer && !isMeasurement)) {
          paintPointer(g);
      }

      if (!isLine && isMeasurement) {
          // A measuring pointer marks its focus with a plus sign reaching 5 pixels each way
          // instead of an arrow.
          g.setColor(getForeground());

          Point p = getFocus();

          g.drawLine(p.x, p.y - 5, p.x, p.y + 5);
          g.drawLine(p.x - 5, p.y, p.x + 5, p.y);
      }
  }

  /**
   * Figures out the point where a line from the focus bounds' centre
   * to the given point leaves the focus bounds.
   */
  public Point getIntersection(Point center) throws ArithmeticException {
      return getIntersection(getFocusBounds(), center);
  }
  
  /**
   * Walks the line from the rectangle's centre toward center and returns where it crosses the
   * rectangle's border, using similar triangles in integer arithmetic. For bounds 0,0,100,50 and
   * center 60,-100: centre 50,25, yr 125, xr -10, gradient 10*50/250 = 2, which is under 50, so
   * the top edge is hit at 52,0.
   */
  protected Point getIntersection(Rectangle oval, Point center)
    throws ArithmeticException {

    // A point inside the rectangle has no exit point along this line, so callers get an exception
    // and skip painting.
    if (oval.contains(center)) {
        throw new ArithmeticException("No Intersection");
    }

    // oval center
    Point ret = new Point(oval.x + (oval.width / 2),
                          oval.y + (oval.height / 2));

    int yr = ret.y - center.y;
    int xr = ret.x - center.x;

    // horizontal distance at which the line reaches the top or bottom edge
    int gradient = Math.abs(xr);

    // With yr zero the line is horizontal, and gradient keeps |xr| so the side-edge branch is
    // taken whenever xr reaches half the width.
    if (yr != 0) {
        gradient = (Math.abs(xr) * oval.height) / ( 2 * Math.abs(yr));
    }

    // A gradient of at least half the width means the line leaves through the left or right edge
    // before it reaches the top or bottom.
    if (gradient >= oval.width / 2) {
        // hits a side edge
        if (xr > 0) {
            ret.x -= oval.width / 2;
        } else {
            ret.x += oval.width / 2;
        }

        if (yr > 0) {
            // Moves y by the rise over half the width: for centre 50,25 and center 200,25, yr is
            // 0, so y stays 25 and x becomes 100.
            ret.y -= (Math.abs(yr) * oval.width) / (2 * Math.abs(xr));
        } else {
            ret.y += (Math.abs(yr) * oval.width) / (2 * Math.abs(xr));
        }

    } else {
        // hits the top or bottom edge
        if (yr > 0) {
            ret.y -= oval.height / 2;
        } else {
            ret.y += oval.height / 2;
        }

        if (xr > 0) {
            ret.x -= (Math.abs(xr) * oval.height) / (2 * Math.abs(yr));
        } else {
            ret.x += (Math.abs(xr) * oval.height) / (2 * Math.abs(yr));
        }
    }

    return ret;
  }

  public Rectangle getFocusBounds() {
      // Outside measurement mode, and always in line mode, the inherited focus bounds apply; a
      // measuring pointer uses a 20-pixel box around its focus so the line stops short of the
      // crosshair.
      if (isLine || !isMeasurement) {
          return super.getFocusBounds();
      }

      Point p = getFocus();

      return new Rectangle(p.x - 10, p.y - 10, 20, 20);
  }

  /**
   * Returns the tail end of the pointer, where the label sits. Uses the
   * tail draggable if there is one, otherwise places it by the
   * preferred label orientation.
   */
  public Point getTail() {
      Dimension parentSize = getSize();

      // A tail draggable, once present, overrides the orientation-based placement.
      if (isLine || !isMeasurement) {
          Draggable tail = getDraggable("tail");

          if (tail != null) {
              return new Point((int)(tail.getFX() * parentSize.width),
                               (int)(tail.getFY() * parentSize.height));
          }

          Insets insets = getInsets();

          // Starts at the bottom-right inner corner; a label with an orientation outside 1 to 8
          // stays there.
          Point p = new Point(parentSize.width - insets.right,
                              parentSize.height - insets.bottom);

          // Northern placements sit below the title bar, so its height is added to the top inset.
          int herpHeight = getTitleBarHeight();

          if (label != null) {
              Dimension labelSize = label.getPreferredSize();

              switch(getPreferredLabelOrientation()) {
		
              case 1: // north
                  p.x = parentSize.width / 2;
                  p.y = insets.top + herpHeight +  labelSize.height / 2;
                  break;
		
              case 2: // north east
                  p.x = parentSize.width - insets.right -
                      labelSize.width / 2;
                  p.y = insets.top + herpHeight + labelSize.height / 2;
                  break;
		
              case 3: // east
                  p.x = parentSize.width - insets.right -
                      labelSize.width / 2;
                  p.y = parentSize.height / 2;
			
                  // East and west placements are centred vertically but pushed down so the label's
                  // top is not above the title bar height.
                  if (p.y - labelSize.height / 2 < herpHeight) {
                      p.y = herpHeight + labelSize.height / 2;
                  }
			
                  break;
		
              case 4: // south east
                  p.x = parentSize.width - insets.right -
                      labelSize.width / 2;
                  p.y = parentSize.height - insets.bottom -
                      labelSize.height / 2;
                  break;
		
              case 5: // south
                  p.x = parentSize.width / 2;
                  p.y = parentSize.height - insets.bottom -
                      labelSize.height / 2;
                  break;
		
              case 6: // south west
                  p.x = insets.left + labelSize.width / 2;
                  p.y = parentSize.height - insets.bottom -
                      labelSize.height / 2;
                  break;
		
              case 7: // west
                  p.x = insets.left + labelSize.width / 2;
                  p.y = parentSize.height / 2;
			
                  if (p.y - labelSize.height / 2 < herpHeight) {
                      p.y = herpHeight + labelSize.height / 2;
                  }
			
                  break;
		
              case 8: // north west
                  p.x = insets.left + labelSize.width / 2;
                  p.y = insets.top + herpHeight + labelSize.height / 2;
                  break;
		
              default:
              }
          }

          return p;

      } else {
          // A measuring pointer outside line mode puts its tail at the bottom-right pixel.
          return new Point(parentSize.width - 1, parentSize.height - 1);
      }
  }

  public void paintPointer(Graphics g) {
      // Paints at the component's own origin with no offset.
      paintPointer(g, 0, 0, getSize());
  }

  /**
   * Draws from the label edge to the focus-bounds edge, shifted by dx and dy, and adds an
   * arrowhead at the focus end when not in line mode. If either end lies inside the rectangle it
   * is clipped against, nothing is drawn.
   */
  public void paintPointer(Graphics g, int dx, int dy, Dimension size) {
    if (!visibleParent()) {
        return;
    }

    Point p1 = getTail();
    Point p2 = getFocus();

    if (!isLine) {
        try {
            // Outside line mode the head is pulled back from the focus to the edge of the focus
            // bounds.
            p2 = getIntersection(p1);
        } catch(Exception e) {
            return;
        }
    }

    // if the label is visible
    if (label != null && label.isVisible()) {
        // adjust p1 to where the line meets the label
        Rectangle labelBounds = label.getBounds();

        try {
            // The tail end is trimmed to the label's border so the line does not run under the
            // label text.
            p1 = getIntersection(labelBounds, p2);
        } catch(Exception e) {
            return;
        }
    }

    g.setColor(getForeground());
    g.drawLine(dx + p1.x, dy + p1.y, dx + p2.x, dy + p2.y);

    if (!isLine) {
        Polygon arrow = new Polygon();
        arrow.addPoint(dx + p2.x, dy + p2.y);

        // pt2  -  pt1 =  difference vector
      
        double angle = 0.0D;

        int differencex = p2.x - p1.x;
        // y is taken as p1 minus p2 so upward on screen is positive, as in a usual math frame.
        int differencey = p1.y - p2.y;

        int twoSideLength = (int)Math.sqrt(differencex * differencex + 
                                           differencey * differencey);

        // gotta bound the beast for each of the 4 quadrants
        if (twoSideLength == 0) {
            angle = 0.0D;
        } else {
            // asin gives only -90 to 90 degrees, so a line pointing downward on screen is mapped
            // to the other half by the next step.
            angle = Math.asin((double)differencex / (double)twoSideLength);
        }
        
        if (differencey < 0) {
            angle = (-1.0D * angle) - Math.PI;
        }

        // actually go for 1/2 of the other side, to yield equilateral triangle
        int xOffset = 0, yOffset = 0;
        // Arrowhead size in pixels: 1.732 approximates the square root of three, so the half base
        // is factor over that and the head is close to equilateral.
        double factor = 8;

        if (differencex != 0) {
            // half of the base, split into x and y parts
            xOffset = (int)(factor / 1.732 * Math.cos(angle));
            yOffset = (int)(factor / 1.732 * Math.sin(angle));

            // next just calculate main bisect
            p2.x -= (int)(factor * Math.sin(angle));
            p2.y += (int)(factor * Math.cos(angle));

        } else {
            // vertical line, base is horizontal
            xOffset = (int)(factor / 1.732);

            // A vertical line gets a horizontal base, moved down by factor when the line points up
            // and up when it points down.
            if (differencey > 0) {
                p2.y += (int)factor;

            } else {
                p2.y -= (int)factor;
            }
        }
        
        arrow.addPoint(dx + p2.x + xOffset, dy + p2.y + yOffset);
        arrow.addPoint(dx + p2.x - xOffset, dy + p2.y - yOffset);

        g.fillPolygon(arrow);
    }
  }

    /**
     * Set pointer length and rotation in degrees.
     */
    public void setPointer(int radius, double degrees) {
        // Converts degrees to radians, so 90 gives pi over 2.
        this.radians = Math.PI * (degrees / 180.0D);
        this.radius = radius;
    }

    // only measurement mode really tells us what our size will be
    public Dimension getPreferredSize() {
        // A measuring pointer's size follows its readout, so it is recomputed each time, as it is
        // before any size has been stored; otherwise the stored size is returned.
        if ((isMeasurement && !isLine) || pSize == null) {
            return calculatePreferredSize();
        }

        return pSize;
    }

    public int getNumberOfMeasurements() {
        if (isLine) {
            // Line mode reports only the length; otherwise index 0 gives coordinates and index 1
            // gives the pixel value.
            return 1;
        }

        return 2;
    }

    public String getMeasurement(int whichOne) {
        if (parent == null) {
            return "";
        }

        if (whichOne == 0) {
            NumberFormat nf = NumberFormat.getNumberInstance();

            if (isLine) {
                // return section of line
                Point tail = getTail();
                Point focus = getFocus();
                double xpix = focus.x - tail.x;
                double ypix = focus.y - tail.y;
                RoiStatistics roi = new RoiStatistics();

                if (parent instanceof AccessibleData) {
                    AccessibleData a = (AccessibleData)parent;
                    Dimension ds = a.getImageOwner().getDataSize();
                    Rectangle b = a.getImageOwner().getDataBounds();

                    // Converts the on-screen offset to data pixels, then scales it by the pixel
                    // size from measureMask, so the length is in the image's size units.
                    xpix = xpix * ds.width / b.width;
                    ypix = ypix * ds.height / b.height;

                    roi = a.getImageOwner().measureMask(null);

                    xpix *= roi.pixelWidth;
                    ypix *= roi.pixelHeight;
                }

                double dist = Math.sqrt(xpix * xpix + ypix * ypix);

                nf.setMaximumFractionDigits(1);

                return "Length " + nf.format(dist) + " " + roi.sizeUnits;

            } else {
                Dimension parentSize = parent.getSize();

                if (parent instanceof AccessibleData) {
                    AccessibleData a = (AccessibleData)parent;
                    parentSize = a.getImageOwner().getDataSize();
                }

                nf.setMaximumFractionDigits(0);

                // The inherited x and y are multiplied by the data size, or by the parent's size
                // when it is not AccessibleData, and shown as whole numbers.
                return "Coords " + nf.format(x * parentSize.width) +
                    "," + nf.format(y * parentSize.height);
            }
            
        } else if (whichOne == 1) {
            // get pixel value!
            if (parent instanceof AccessibleData) {
                AccessibleData a = (AccessibleData)parent;
                Dimension displaySize = a.getImageOwner().getDataSize();

                // The pixel lookup uses the same fractional position scaled to data size,
                // truncated to integers.
                int xOffset = (int)(x * displaySize.width);
                int yOffset = (int)(y * displaySize.height);

                return "Pixel " +
                    a.getImageOwner().getPixelDescription(xOffset, yOffset);

            } else {
                return "Pixel 0";
            }

        } else {
            return super.getMeasurement(whichOne);
        }
    }

    protected Dimension calculatePreferredSize() {
        if (!isLine && isMeasurement) {
            Rectangle r = getMeasurementsBounds();

            // A measuring pointer is sized as its measurement bounds plus a 48-pixel margin.
            return new Dimension(r.width + 48, r.height + 48);
        }

        Insets insets = getInsets();
        int herpHeight = getTitleBarHeight();
        int herpLen = getTitleBarWidth();

        // fold the angle back into the first quadrant
        double theta = radians;

        // The angle is folded toward the first quadrant because only the absolute sine and cosine
        // are used for width and height.
        if (theta <= Math.PI / 2.0D) {
            // no change
        } else if (theta <= Math.PI) {
            // 180 degrees down is 90
            theta = Math.PI - theta;
        } else if (theta <= 3 * Math.PI / 2) {
            theta = theta - 2.0D * Math.PI;
        } else {
            theta = (2 * Math.PI) - theta;
        }

        // sq(d1^2 + d2^2) == hypot
        // d1 == hypot * sin(angle)
        // d2 == hypot * cos(angle)
        int width = (int)Math.abs(radius * Math.sin(theta));
        int height = (int)Math.abs(radius * Math.cos(theta));

        if (label != null && label.isVisible()) {
            // see where the label pokes up

            int orientation = getPreferredLabelOrientation();
            Dimension labelSize = label.getPreferredSize();

            // Continuing that example with a 40 by 16 label at orientation 4, height becomes 61
            // and width 45 plus 20, so 65, before insets and title bar are added.
            if (orientation != 3 && orientation != 7) {
                // label above or below
                height += labelSize.height;

                if (orientation != 1 && orientation != 5) {
                    width += labelSize.width / 2;
                } else {
                    // A label due north or south is centred over the pointer, so its horizontal
                    // reach is doubled rather than widened by half the label.
                    width = 2 * width;
                }

            } else {
                // label to the east or west
                width += labelSize.width;
                // East and west labels sit halfway up, so the vertical reach is doubled and kept
                // at least the label's height.
                height = 2 * height;

                if (height < labelSize.height) {
                    height = labelSize.height;
                }
            }

            if (width < labelSize.width) {
                width = labelSize.width;
            }
            
            height += herpHeight + insets.top + insets.bottom;
            width += insets.left + insets.right;

            // The overlay is never narrower than its title bar.
            if (width < herpLen) {
                width = herpLen;
            }
                
            return new Dimension(width, height);

        } else {
            // no label
            Dimension pSize = super.getPreferredSize();

            // Without a label the inherited size is widened only if the pointer's horizontal reach
            // is more than its inner width, and made taller by the pointer's vertical reach.
            if (width > pSize.width - insets.left - insets.right) {
                pSize.width = width + insets.left + insets.right;
            }

            pSize.height += height;

            return pSize;
        }
    }

    /**
     * Figures out preferred orientation based on vector relation to
     * this. Drag focus to see results of calculation
     */
    public int calcPreferredLabelOrientation() {
        // Maps the pointer angle to the compass slot on the tail's side, so the label sits at the
        // far end of the pointer. For -45 degrees, theta becomes 315 and the result is 4.
        double theta = Math.toDegrees(radians);

        if (theta < 0) {
            theta += 360;
        }

        // Only exact multiples of 90 give the pure compass points 5, 7, 1 and 3; every other angle
        // falls into a diagonal slot.
        if (theta == 0)
            return 5;
        else if (theta < 90)
            return 6;
        else if (theta == 90)
            return 7;
        else if (theta < 180)
            return 8;
        else if (theta == 180)
            return 1;
        else if (theta < 270)
            return 2;
        else if (theta == 270)
            return 3;
        else
            return 4;
    }

    public int getPreferredLabelOrientation() {
        return preferredLabelOrientation;
    }


    /**
     * Stores the pointer as the distance and direction from center to tail, with y flipped so up
     * is positive. For center 100,100 and tail 150,150, radius is 70 and radians is asin(-50/70),
     * about -0.80.
     */
    private void setVector(Point center, Point tail) {
        int yDelta = tail.y - center.y;
        int xDelta = center.x - tail.x;

        radius = (int)Math.sqrt((double)(xDelta * xDelta + yDelta * yDelta));

        // Identical points would divide by zero in asin's argument, so the angle is set to zero
        // instead.
        if (radius == 0) {
            // yikes! say an angle of zero
            radians = 0;
        } else {
            radians = Math.asin((double)xDelta / (double)radius);
        }

        // asin covers only half the circle, so a tail above the centre is reflected and turned by
        // pi into the other half.
        if (yDelta < 0) {
            radians = (-1.0D * radians) - Math.PI;
        }
    }

    public void dragDraggable(Draggable point, int xDiff, int yDiff) {
        super.dragDraggable(point, xDiff, yDiff);

        getSize();

        // Dragging the focus changes the pointer vector, and the title bar is laid out again and
        // repainted only when the orientation slot changes.
        if ("focus".equals(point.getID())) {
            setVector(getFocus(), getTail());

            int tmp = calcPreferredLabelOrientation();

            if (tmp != preferredLabelOrientation) {
                preferredLabelOrientation = tmp;
                layoutTitleBar();
                repaint();
            }
            
        } else if (label != null && "tail".equals(point.getID())) {
            // move label to head of draggable

            Rectangle pb = point.getBounds();
            Dimension labelSize = label.getSize();
            Point pointCenter = new Point(pb.x + (pb.width / 2),
                                          pb.y + (pb.height / 2));
            // Centres the label on the tail draggable's bounds so the pointer keeps meeting the
            // label as it moves.
            Point whereLabelGoes = new Point(pointCenter.x - (labelSize.width) / 2,
                                             pointCenter.y - (labelSize.height) / 2);

            label.setLocation(whereLabelGoes);

            // recalculate vector
            liftDraggable(getDraggable("focus"), 0, 0);
            dragDraggable(getDraggable("focus"), 0, 0);
            
            setVector(getFocus(), getTail());

            // After a tail drag the orientation is always reset and the title bar laid out, even
            // when the slot is unchanged.
            preferredLabelOrientation = calcPreferredLabelOrientation();

            layoutTitleBar();
            repaint();
        }
    }
}
