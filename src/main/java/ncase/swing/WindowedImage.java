package ncase.swing;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.awt.image.IndexColorModel;
import java.awt.image.WritableRaster;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * An indexed image showing 16-bit pixels through a window: each value goes through the VOI LUT
 * if one is set, then min..max maps linearly onto the colour indices 0..mapSize-1 (clipped).
 * Rows are read scanW apart from data[offset+sourceoffset] (a crop of the source); pixels where
 * the z-mask is zero or that lie inside a mask take index 0. Rewritten on every setWindow.
 */
public class WindowedImage extends BufferedImage {
    public short[] data;
    public int offset;
    public int sourceoffset;
    private final int scanW;
    private double winMin, winMax;
    private boolean transparent;
    private byte[] zmask;
    private Hashtable masks;
    private int[] lut;
    private int lutFirst, lutLength;

    public WindowedImage(int w, int h, IndexColorModel cm) {
        super(w, h, TYPE_BYTE_INDEXED, cm);
        scanW = w;
    }

    /** Reuses a raster (its pixels stay until the data is windowed again). */
    public WindowedImage(int scanW, int h, int sourceoffset, IndexColorModel cm, WritableRaster raster) {
        super(cm, raster, false, null);
        this.scanW = scanW;
        this.sourceoffset = sourceoffset;
    }

    /** A srcW x srcH crop of rows scanW long starting at sourceoffset. */
    public WindowedImage(int scanW, int h, int sourceoffset, int srcW, int srcH, IndexColorModel cm) {
        super(srcW, srcH, TYPE_BYTE_INDEXED, cm);
        this.scanW = scanW;
        this.sourceoffset = sourceoffset;
    }

    public void setWindow(double min, double max) {
        winMin = min;
        winMax = max;
        render();
    }

    public double getWinMin() { return winMin; }

    public double getWinMax() { return winMax; }

    /** With transparent, only pixels below the window and masked ones take the (transparent) index 0. */
    public void setTransparent(boolean t) { transparent = t; }

    public void setZMask(byte[] z) { zmask = z; }

    public void setMasks(Hashtable m) { masks = m; }

    public void setLut(int[] voiLut, int firstValue, int length) {
        lut = voiLut;
        lutFirst = firstValue;
        lutLength = Math.min(length, voiLut == null ? 0 : voiLut.length);
    }

    public void setData(short[] data, int offset) {
        this.data = data;
        this.offset = offset;
        render();
    }

    /** The colour index of each pixel, row by row. */
    public byte[] getOutput() {
        return ((DataBufferByte) getRaster().getDataBuffer()).getData();
    }

    private void render() {
        if (data == null) return;
        int w = getWidth(), h = getHeight(), top = ((IndexColorModel) getColorModel()).getMapSize() - 1;
        byte[] out = getOutput();
        byte[] inside = null;
        if (masks != null && masks.size() > 0) {
            inside = new byte[w * h];
            for (Enumeration e = masks.elements(); e.hasMoreElements();) ((Mask) e.nextElement()).or(inside, w, h);
        }
        double scale = winMax > winMin ? top / (winMax - winMin) : 0;
        for (int y = 0; y < h; y++) {
            int src = offset + sourceoffset + y * scanW;
            for (int x = 0, i = y * w; x < w; x++, i++, src++) {
                if (src >= data.length) return;
                int v = data[src], k;
                if (lutLength > 0) v = lut[Math.max(0, Math.min(lutLength - 1, v - lutFirst))];
                if ((zmask != null && i < zmask.length && zmask[i] == 0) || (inside != null && inside[i] != 0) || v < winMin) k = 0;
                else if (v >= winMax) k = top;
                else k = Math.max(transparent ? 1 : 0, (int) ((v - winMin) * scale));
                out[i] = (byte) k;
            }
        }
    }
}
