/*
 * Renders a placeholder row that reads "Empty" in red, optionally preceded by a small panel that
 * paints a horizontal bar in the thumbnail column. The constructor reads the thumbnail settings
 * from NCaseUI. doLayout puts the bar at the left and the text field in the rest of the row.
 * getPreferredSize widens the row to the field layout of the model passed to setEmptyModel, so the
 * placeholder lines up with filled rows.
 */
package ncase.tree;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ncase.util.ListFields;
import ncase.util.NCaseUI;

public class EmptyRenderer extends JPanel {
    private JTextField empty;
    private EmptyIcon icon;
    private int iconWidth = 0;
    private int iconHeight = 0;        
    private boolean iconsEnabled;
    private int unitWidth = 12;
    private QueryListModel model = null;

    public EmptyRenderer() {
        empty = new JTextField("Empty");
        empty.setForeground(Color.red);
        // Width or height settings that are zero or negative fall back to 32 pixels.
        iconsEnabled = NCaseUI.getBoolean("PatientTree.showThumbnails", true);
        iconWidth = NCaseUI.getInteger("PatientTree.thumbnailWidth");
        if (iconWidth <= 0) iconWidth = 32;
        iconHeight = NCaseUI.getInteger("PatientTree.thumbnailHeight");
        if (iconHeight <= 0) iconHeight = 32;

        // There is no layout manager, so the overriding doLayout positions both children, each
        // centred vertically.
        setLayout(null); 
        setOpaque(false);

        if (iconsEnabled) {
            icon = new EmptyIcon(this, empty, iconWidth);
            icon.setOpaque(false);
            icon.setForeground(getForeground());
            add(icon);
        }
        add(empty);
    }    


    public void doLayout() {        
        Dimension s = getSize();
        int iconSpace = 0;

        if (icon != null) {
            Dimension ps = icon.getPreferredSize();
            icon.setBounds(0, (s.height-ps.height)/2, ps.width, ps.height);
            iconSpace = ps.width;
        }
            
        Dimension ps = empty.getPreferredSize();
        // The text field takes all the width right of the icon, so a 200-pixel row with a 32-pixel
        // icon leaves 168.
        empty.setBounds(iconSpace, (s.height-ps.height)/2, s.width-iconSpace, ps.height);
    }

    public Dimension getPreferredSize() {        
        Dimension ds = empty.getPreferredSize();        

        // Width is the larger of the text's own width and the model's total field width, so 40 and
        // 100 give 100, and the icon column raises it to 132.
        if (model != null) {
            ListFields fields = model.getFields();
            if (fields != null) {
                int w = fields.getPreferredTotalWidth(unitWidth, 0);
                if (w > ds.width) ds.width = w;                
            }
        }
        if (iconsEnabled) {
            ds.width = ds.width + iconWidth;
        }
        // Adds 12 pixels of vertical padding around the text height.
        ds.height = ds.height + 12;
        return ds;
    }

    public void setText(String txt) {
        empty.setText(txt);
    }

    public void setEmptyModel(QueryListModel model) {
        this.model = model;
    }

    public void setUnitWidth(int w) {
        unitWidth = w;
    }
    
    /**
     * Draws a 3-pixel horizontal bar, inset on each side by the configured horizontal gap and
     * centred vertically; its preferred height follows the text field.
     */
    private static class EmptyIcon extends JPanel {
        private JComponent iconBeforeThis;
        private int width;
        private int gap;
        private final EmptyRenderer owner;

        public EmptyIcon(EmptyRenderer owner, JComponent iconBeforeThis, int iconWidth) {
            this.owner = owner;
            this.iconBeforeThis = iconBeforeThis;
            width = iconWidth;
            gap = NCaseUI.getInteger("PatientTree.thumbnailHGap");
        }

        public Dimension getPreferredSize() {
            Dimension ds = new Dimension(width, width);
            if (iconBeforeThis != null) {
                ds.height = iconBeforeThis.getPreferredSize().height;
            }
            return ds;
        }
        
        public void paint(Graphics g) {
            Dimension s = getSize();
            g.setColor(getForeground());            
            g.fillRect(gap, s.height/2-1, s.width-2*gap, 3);
        }
    }
}
