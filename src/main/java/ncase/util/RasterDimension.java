package ncase.util;

import java.awt.Dimension;

/** The most square grid of columns (width) by rows (height) that holds n frames, at least 1x1. */
public class RasterDimension extends Dimension
{
    public RasterDimension(int frames) { this(frames, false); }

    /** Landscape grids have at least as many columns as rows, portrait ones the other way round. */
    public RasterDimension(int frames, boolean portrait)
    {
        int a = Math.max(1, (int)Math.ceil(Math.sqrt(frames)));
        int b = Math.max(1, (frames + a - 1) / a);
        width = portrait ? b : a;
        height = portrait ? a : b;
    }
}
