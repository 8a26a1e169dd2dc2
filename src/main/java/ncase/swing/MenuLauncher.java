/*
 * Paints the component background, a raised bevel border when built as a button, and a pull-down
 * triangle icon centred in the remaining space.
 */
package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.border.BevelBorder;

public class MenuLauncher
    extends JComponent
{
    private boolean isButton;
    private Icon triangle;

    public MenuLauncher() {
        this(true);
    }
    public MenuLauncher(boolean isbutton) {
        isButton=isbutton;
        triangle=new PullDownMenuIcon();
        if (isButton) setBorder(BorderFactory.createBevelBorder(BevelBorder.RAISED));
    }
    public void paint(Graphics g) {
        Dimension d=getSize();
        g.setColor(getBackground());
        g.fillRect(0,0,d.width,d.height);
        if (isButton) getBorder().paintBorder(this,g,0,0,d.width,d.height);
        // The icon is skipped when the component is narrower or shorter than the icon.
        if ( (d.width<triangle.getIconWidth()) || (d.height<triangle.getIconHeight()) ) return;
        // Centred by halving the spare space, e.g. width 20 with an 8-wide icon gives x=6.
        triangle.paintIcon(this,g,(d.width-triangle.getIconWidth())/2,(d.height-triangle.getIconHeight())/2);
    }
}
