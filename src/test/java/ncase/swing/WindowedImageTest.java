/*
 * Tests WindowedImage, which crops a strided short buffer and maps it through a window into bytes,
 * then applies a lookup table, a z-mask and registered masks.
 */
package ncase.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.image.IndexColorModel;
import java.util.Hashtable;

import org.junit.jupiter.api.Test;

import ncase.swing.colour.ColorScaleFactory;

class WindowedImageTest {
    private static int[] out(WindowedImage w) {
        byte[] b = w.getOutput();
        int[] r = new int[b.length];
        for (int i = 0; i < b.length; i++) r[i] = b[i] & 0xff;
        return r;
    }

    @Test
    void windowsCroppedPixelsThroughLutAndMasks() {
        IndexColorModel cm = (IndexColorModel) ColorScaleFactory.getScale(0).getColorModel();
        // rows 4 wide after one leading value; the image is the 3 x 2 crop from column 1
        short[] data = { 999, -5, 100, 200, 300, 0, 1000, 2000, 3000 };
        // The image is 3 x 2 pixels in rows 4 wide, cropped from column 1, and data starts at
        // offset 1, so the crop holds 100, 200, 300 and 1000, 2000, 3000.
        WindowedImage w = new WindowedImage(4, 2, 1, 3, 2, cm);
        w.setWindow(0, 1020);
        w.setData(data, 1);
        // With window 0..1020, 100 becomes 100*255/1020 = 25 and 1000 becomes 250, while 2000 and
        // 3000 clip at 255.
        assertArrayEquals(new int[] { 25, 50, 75, 250, 255, 255 }, out(w));

        w.setLut(new int[] { 0, 510, 1020 }, 100, 3);
        w.setZMask(new byte[] { 1, 0, 1, 1, 1, 1 });
        Hashtable masks = new Hashtable();
        masks.put("m", new Mask() {
            public Object getMaskID() { return "m"; }
            // This mask marks only the last pixel, index width*height-1.
            public void or(byte[] m, int width, int height) { m[width * height - 1] = 1; }
        });
        w.setMasks(masks);
        w.setWindow(0, 1020);
        assertArrayEquals(new int[] { 0, 0, 255, 255, 255, 0 }, out(w));
    }
}
