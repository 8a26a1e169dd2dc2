/*
 * Draws a fixed-position 32x32 laterality label: the given text in bold 32-point Arial with a
 * one-pixel shadow over a light grey rounded box. The constructor takes its colour index from a UI
 * setting and makes the label non-movable, snappable and placed relative to its parent.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

import ncase.util.NCaseUI;

public class LateralityOverlayObject
    extends OverlayObject
{

    private String leftOrRight;
    private Font font;

    public LateralityOverlayObject(JComponent parent,String left_or_right, int colour) {
        super(parent,NCaseUI.getInteger("Tv.orientationColorIndex"),"",-1,-1,colour);
        leftOrRight=left_or_right;
        font=new Font("Arial",Font.BOLD,32);
        setIsMoveable(false);
        setIsSnappable(true);
        setRelativeToParent(true);
        setEnableExit(false);
        setDicomAssociation("[0x0020][0x0020]");
    }
    public void paint(Graphics g) {
        Dimension s=getSize();
        g.setColor(Color.lightGray);
        g.fillRoundRect(0,0,s.width,s.height,4,6);
        g.setFont(font);
        g.setColor(Color.white);
        // White text drawn first, then black one pixel right and down, leaves a white edge that
        // stays readable on dark or light images.
        g.drawString(leftOrRight,3,27);
        g.setColor(Color.black);
        g.drawString(leftOrRight,4,28);
    }
    public Point getFocus() {
        // Focus is the top centre of the 32-wide box.
        return new Point(32/2,0);
    }
    public Dimension getPreferredSize() {
        return new Dimension(32,32);
    }
    public Rectangle getFocusBounds() {
        return new Rectangle(0,0,32,32);
    }
}
