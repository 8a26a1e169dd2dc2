package ncase.swing.colour;

import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.Serializable;

/**
 * A colour lookup table of red, green and blue entries (256 by default) laid out between two
 * window levels, rotated by an offset; the plain class is the grey scale. It also carries the
 * annotation colours and an optional DICOM VOI LUT.
 */
public class ColorScale implements Serializable {

    protected byte[] red, green, blue;
    protected int offset;
    protected double maxPercent = 100.0;
    protected String name = "Grey";
    protected Color[] overlays = { Color.red, Color.green, Color.blue, Color.orange,
                                   Color.pink, Color.magenta, Color.yellow, Color.cyan };
    private Color background;
    private int scaleNum;
    private int[] voiData;
    private int voiFirst, voiLength;

    public ColorScale() {
    }

    public ColorScale(int typ, Color b, int nWin) {
        init(typ, b, nWin);
    }

    /**
     * Allocates nColors entries (256 when not positive) with background bg as entry 0 of the
     * colour models (null keeps the scale's own), rotated by offset, and lays out the full ramp.
     */
    public void init(int nColors, Color bg, int offset) {
        if (nColors <= 0)
            nColors = 256;
        red = new byte[nColors];
        green = new byte[nColors];
        blue = new byte[nColors];
        background = bg;
        this.offset = Math.max(0, offset) % nColors;
        setScale(0, maxPercent, false);
    }

    public int getScaleNum() {
        return scaleNum;
    }

    public void setScaleNum(int n) {
        scaleNum = n;
    }

    public void setName(String name) {
        this.name = name;
    }

    /** A VOI LUT of entries values for the stored values from firstValue on. */
    public void setVOILut(int[] table, int firstValue, int entries) {
        voiData = table;
        voiFirst = firstValue;
        voiLength = (table == null) ? 0 : Math.min(entries <= 0 ? table.length : entries, table.length);
    }

    public int getVOILutLength() {
        return voiLength;
    }

    public int[] getVOIData() {
        return voiData;
    }

    public int getVOIFirstValue() {
        return voiFirst;
    }

    /**
     * Grey ramp from black at lowPct to white at highPct (percent of maxPercent), reversed by
     * invert; entry i is stored at (i + offset) modulo the length.
     */
    protected void setScale(double lowPct, double highPct, boolean invert) {
        if (red == null)
            return;
        int n = red.length;
        int min = (int) ((n - 1) * lowPct / maxPercent);
        int max = (int) ((n - 1) * highPct / maxPercent);
        double convert = 255.0 / Math.max(1, max - min);
        for (int i = 0; i < n; i++) {
            int v = (i < min) ? 0 : (i >= max) ? 255 : (int) ((i - min) * convert);
            int j = (i + offset) % n;
            red[j] = green[j] = blue[j] = (byte) (invert ? 255 - v : v);
        }
    }

    public boolean isMonochrome() {
        return true;
    }

    /** Colours for annotations and overlays. */
    public Color[] getOverlayColors() {
        return overlays;
    }

    public ColorModel getColorModel() {
        return getColorModel(background, 0);
    }

    /** The table rotated by a further offset, with bg (if not null) as entry 0. */
    public ColorModel getColorModel(Color bg, int offset) {
        int n = red.length;
        byte[] r = new byte[n], g = new byte[n], b = new byte[n];
        for (int i = 0; i < n; i++) {
            int j = ((i + offset) % n + n) % n;
            r[i] = red[j];
            g[i] = green[j];
            b[i] = blue[j];
        }
        if (bg != null) {
            r[0] = (byte) bg.getRed();
            g[0] = (byte) bg.getGreen();
            b[0] = (byte) bg.getBlue();
        }
        int bits = 8;
        while ((1 << bits) < n)
            bits++;
        return new IndexColorModel(bits, n, r, g, b);
    }

    /** Overlay pixel k (1..255) in overlay colour k-1; 0 is transparent. */
    public IndexColorModel getOverlayColorModel() {
        Color[] c = getOverlayColors();
        byte[] r = new byte[256], g = new byte[256], b = new byte[256];
        for (int i = 1; i < 256; i++) {
            Color k = c[(i - 1) % c.length];
            r[i] = (byte) k.getRed();
            g[i] = (byte) k.getGreen();
            b[i] = (byte) k.getBlue();
        }
        return new IndexColorModel(8, 256, r, g, b, 0);
    }

    /** A table of steps entries per segment, linear between the given {r, g, b} knots. */
    protected static int[][] ramp(int[][] knots, int steps) {
        int[][] t = new int[(knots.length - 1) * steps + 1][3];
        for (int i = 0; i < t.length; i++) {
            int k = Math.min(i / steps, knots.length - 2);
            double f = (i - k * steps) / (double) steps;
            for (int c = 0; c < 3; c++)
                t[i][c] = (int) Math.round(knots[k][c] + f * (knots[k + 1][c] - knots[k][c]));
        }
        return t;
    }
}
