package ncase.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.JPanel;

import org.junit.jupiter.api.Test;

import ncase.swing.colour.ColorBarContainer;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;

class OverlayMaskTest {

    private static int count(byte[] m) {
        int n = 0;
        for (int i = 0; i < m.length; i++) if (m[i] != 0) n++;
        return n;
    }

    /** A 48 px ROI centred on an 80 px parent covers 0.6 of a 20 x 20 mask: rows and columns 4..15. */
    @Test
    void boxAndCircleRasteriseInsideOrOutside() {
        JPanel parent = new JPanel();
        parent.setSize(80, 80);
        OverlayBox box = new OverlayBox(parent, 0, "Box", 40, 40, 1);
        OverlayBox circle = new OverlayCircle(parent, 0, "Circle", 40, 40, 1);
        box.setLocation(0.5, 0.5);
        circle.setLocation(0.5, 0.5);
        byte[] b = new byte[400], c = new byte[400];
        box.or(b, 20, 20);
        circle.or(c, 20, 20);
        assertEquals(144, count(b));
        assertEquals(1, b[4 * 20 + 4]);
        assertEquals(0, b[3 * 20 + 4]);
        assertEquals(112, count(c));
        assertEquals(0, c[4 * 20 + 4]); // the corner of the box lies outside the ellipse
        assertEquals(1, c[10 * 20 + 4]);

        circle.isInverted = true;
        byte[] inv = new byte[400];
        circle.or(inv, 20, 20);
        assertEquals(400 - 112, count(inv));
        assertEquals(0, inv[10 * 20 + 10]);
    }

    /** A box on a TvPane: its statistics, then "Mask Outside ROI" limits the window range to the box. */
    @Test
    void paneMeasuresAndMasksTheBox() {
        NCaseUI.addProperty("TvImage.autoCrop", "false");
        ImageFile f = new ImageFile();
        f.createData(20, 20, 1);
        short[] d = (short[])f.getData();
        for (int i = 0; i < d.length; i++) d[i] = (short)i;
        TvPane pane = new TvPane();
        pane.setParentColorBar(new ColorBarContainer());
        pane.setSize(200, 200);
        pane.setData(f, 0);
        pane.getTvImage(true);
        // 48 px of the 200 px data bounds: columns and rows 8..11, values row * 20 + column
        OverlayBox box = new OverlayBox(pane, 0, "Box", 100, 100, 1);
        box.setLocation(0.5, 0.5);
        RoiStatistics s = pane.measureMask(box);
        assertEquals(16, s.area);
        assertEquals(168, s.min);
        assertEquals(231, s.max);
        assertEquals(199.5, s.average);
        assertTrue(box.getMeasurement(0).startsWith("Area 16 "));
        assertEquals(399, pane.getMaskedMax());

        box.actionPerformed(new ActionEvent(box, 0, "Apply !Mask"));
        assertEquals(231, pane.getMaskedMax());
        assertEquals(384, pane.measureMask(box).area);
    }

    /** Annotations on a pane: one added again is held once, and the next colour is the least used, the highest in use
     *  included; an annotation's text scaled for a parent under 512 px keeps its size when the text changes. */
    @Test
    void paneAnnotationsColoursAndScaledText() {
        TvPane pane = new TvPane();
        pane.setSize(256, 256);
        OverlayObject[] o = new OverlayObject[3];
        for (int i = 0; i < 3; i++) {
            o[i] = new OverlayObject(pane, i / 2, "Label " + i, -1, -1, 1);
            o[i].setIsEditable(true);
            pane.addOverlayObject(o[i], false);
        }
        pane.addOverlayObject(o[2], false);
        assertEquals(3, pane.getOverlayObjects().length);
        assertEquals(1, pane.getNextOverlayColor());

        o[0].label.setFont(new Font("Dialog", Font.PLAIN, 20));
        o[0].label.getPreferredSize();
        for (int i = 0; i < 3; i++) {
            o[0].setValue("Label " + i);
            o[0].label.getPreferredSize();
        }
        assertEquals(10, o[0].label.getFont().getSize());
    }
}
