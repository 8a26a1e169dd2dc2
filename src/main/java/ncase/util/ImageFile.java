/*
 * Holds nuclear medicine image frames, 16 bit data or per-frame Images, and maps each slice and
 * gated phase to a frame index through getNumPhases, getStackHeight, getGatedSliceOrder and
 * frameOf. The frame view constructor, reverseFrames and the reslicers all use that geometry to
 * move pixel planes together with the per-frame "key[n]" header entries, so the data, images and
 * indexed keys stay matched frame for frame. Reslicing averages slices, rows or columns into a new
 * ImageFile, either at once or on a background thread that reports progress to a DataFileListener.
 * The rest reduces RGB images to a palette and converts raw bytes, packed pixels and overlay bits
 * for the DICOM reader.
 */
package ncase.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.lang.reflect.Array;
import java.util.Enumeration;
import java.util.Vector;

/**
 * An image DataFile: frames of 16 bit data (or colour images) with the nuclear medicine frame
 * geometry (slices, gated phases), views of single frames, axial groups and coronal/sagittal
 * reslices, and the byte converters the DICOM reader uses.
 */
public class ImageFile extends DataFile {

    /** Names of the image subtypes, as protocols use them. */
    private static final String[] imageTypes = { "static", "dynamic", "static", "gated", "tomo",
        "axial", "static", "static", "gated tomo", "gated axial", "static", "whole body" };

    /**
     * One Image per frame for colour data; reorderFrames reorders it only when its length equals
     * the frame count.
     */
    protected Image[] images;
    protected boolean preserveColors;
    protected long instanceTime;

    public ImageFile() {
        super(IMAGE_FILE);
    }

    public ImageFile(String path) throws Exception {
        super(IMAGE_FILE, path);
    }

    public ImageFile(String path, String charset, String user) throws Exception {
        super(IMAGE_FILE, path, user, null);
        setCharset(charset);
    }

    /** A view of count frames of src from frame on. */
    public ImageFile(DataFile src, int frame, int count) {
        // The whole header is copied before copyFrames, which then removes every copied per-frame
        // key and puts back only those of the chosen frames, renumbered from 0.
        this();
        user = src.getUser();
        pw = src.getPassword();
        path = src.path;
        copy(src);
        type = src.type;
        subtype = src.subtype;
        signed = src.signed;
        copyFrames(src, frame, count);
    }

    /** Takes count frames of src from frame on, with their per-frame keys. */
    protected void copyFrames(DataFile src, int frame, int count) {
        // For 64 x 64 frames with frame 2 and count 3, the data runs from element 8192 for 12288
        // elements; subArray zero-fills any part past the end of the source.
        int plane = src.dimension[0] * src.dimension[1];
        dimension = new int[] { src.dimension[0], src.dimension[1], count };
        data = subArray(src.getData(), frame * plane, count * plane);
        Object ov = src.getOverlayData();
        // An overlay no larger than one plane is not sliced: the view keeps the same array, shared
        // by all of its frames.
        overlayData = (ov != null && Array.getLength(ov) > plane) ? subArray(ov, frame * plane, count * plane) : ov;
        if (src instanceof ImageFile) {
            ImageFile isrc = (ImageFile) src;
            if (isrc.images != null)
                images = (Image[]) subArray(isrc.images, frame, count);
            preserveColors = isrc.preserveColors;
            instanceTime = isrc.instanceTime;
        }
        // The indexed keys copied from src describe the source's frame numbers, so all are dropped
        // before the renumbered ones are put.
        Vector keys = indexedKeys(src, true);
        for (int j = 0; j < keys.size(); j++)
            remove(keys.elementAt(j));
        for (int j = 0; j < keys.size(); j++) {
            String key = (String) keys.elementAt(j);
            int b = key.lastIndexOf('[');
            try {
                // The index is the text between the last '[' and the last character, so "x[5]"
                // with frame 2 becomes x[2]; keys whose index does not parse, or whose value is
                // not a String, are skipped by the catch.
                int i = Integer.parseInt(key.substring(b + 1, key.length() - 1)) - frame;
                if (i >= 0 && i < count)
                    putString(key.substring(0, b), i, (String) src.get(key));
            } catch (Exception ex) {}
        }
        // An empty view (count 0) has no frame 0, so this step is skipped.
        if (count > 0)
            setDefaultsForNonIndexedKeys(0);
        putDimensions();
        // The view counts as fully loaded when it holds either pixel data or images.
        dataComplete = data != null || images != null;
        percentLoaded = dataComplete ? 100 : 0;
        // The cached extremes belong to the source's frames and must be recomputed.
        maximumIsValid = minimumIsValid = false;
    }

    /** The per-frame keys ("indexable key[n]") of h, or their bases when !full. */
    private static Vector indexedKeys(Hdr h, boolean full) {
        // With full, every key whose text before its last '[' is indexable is returned; without
        // it, each distinct base once. "pos[3]" adds "pos[3]" or "pos", and b > 0 rules out keys
        // with an empty base.
        Vector v = new Vector();
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            int b = (k instanceof String) ? ((String) k).lastIndexOf('[') : -1;
            if (b > 0 && isIndexableKey(((String) k).substring(0, b))) {
                Object o = full ? k : ((String) k).substring(0, b);
                if (full || !v.contains(o))
                    v.addElement(o);
            }
        }
        return v;
    }

    /**
     * The result always has len elements of a's component type; elements past the end of a stay
     * zero, and a start past the end gives an all-zero array. A null or a non-array gives null.
     */
    private static Object subArray(Object a, int from, int len) {
        if (a == null || !a.getClass().isArray())
            return null;
        Object r = Array.newInstance(a.getClass().getComponentType(), len);
        int n = Math.min(len, Array.getLength(a) - from);
        if (n > 0)
            System.arraycopy(a, from, r, 0, n);
        return r;
    }

    /**
     * Writes the size twice: as the "dimension[k]" keys and as the DICOM Columns, Rows and Number
     * of Frames elements, so both forms agree after any change of shape.
     */
    private void putDimensions() {
        for (int k = 0; k < 3; k++)
            putInteger("dimension[" + k + "]", dimension[k]);
        putInteger("[0x0028][0x0011]", dimension[0]);
        putInteger("[0x0028][0x0010]", dimension[1]);
        putInteger("[0x0028][0x0008]", dimension[2]);
    }

    /** The protocol name of an image subtype. */
    public static String getImageType(int subtype) {
        // The index into imageTypes is the subtype; a value out of range gives "static".
        return (subtype >= 0 && subtype < imageTypes.length) ? imageTypes[subtype] : "static";
    }

    public void setImageType(int subtype) {
        this.subtype = subtype;
        putInteger("image type", subtype);
    }

    /** Allocates w x h x frames of 16 bit data. */
    public void createData(int w, int h, int frames) {
        // The shape is set and published before setData, and the new data is all zero.
        dimension = new int[] { w, h, frames };
        putDimensions();
        setData(new short[w * h * frames]);
        maximumIsValid = minimumIsValid = false;
    }

    public Image[] getAllImages() {
        return images;
    }

    public Image getImage(int i) {
        return images == null ? null : images[i];
    }

    public boolean getPreserveColors() {
        return preserveColors;
    }

    public void setPreserveColors(boolean preserve) {
        preserveColors = preserve;
    }

    // ---------------------------------------------------------------- frame geometry

    /** Gated phases (time slots), 1 for ungated data. */
    public int getNumPhases() {
        // Only subtypes 3, 8 and 9 (gated, gated tomo, gated axial) are read as gated: first
        // Number of Time Slots (0054,0071), else the "gated frames per angle" key; getInteger
        // gives 0 when either is missing or not a number.
        int n = 0;
        if (subtype == 3 || subtype == 8 || subtype == 9) {
            n = getInteger("[0x0054][0x0071]");
            if (n <= 0)
                n = getInteger("gated frames per angle");
        }
        // A count of zero or above the frame count falls back to 1, so callers can always divide
        // by it.
        return (n > 0 && n <= dimension[2]) ? n : 1;
    }

    /** Slices (or angles) per phase. */
    public int getStackHeight() {
        // Integer division: 10 frames with 3 phases give 3 slices per phase and the tenth frame is
        // left out of the geometry.
        return dimension[2] / getNumPhases();
    }

    public int getNumSlices() {
        // Number of Slices (0054,0081) when it is positive, else the stack height.
        int n = getInteger("[0x0054][0x0081]");
        return n > 0 ? n : getStackHeight();
    }

    /**
     * 0 when the phases of a slice follow each other (slice = frame / phases), 1 when each phase
     * is a block of slices; read from the slice vector (0054,0080).
     */
    public int getGatedSliceOrder() {
        // A slice vector starting "1\1\2\2" repeats a slice across its phases, giving 0; one
        // starting "1\2\3" changes slice each frame, so each phase is a block of slices, giving 1.
        // A missing vector or a single value gives 0.
        String v = getString("[0x0054][0x0080]");
        if (v != null) {
            java.util.StringTokenizer st = new java.util.StringTokenizer(v, "\\, ");
            if (st.countTokens() > 1 && !st.nextToken().equals(st.nextToken()))
                return 1;
        }
        return 0;
    }

    private int frameOf(int slice, int phase, int np, int gso) {
        // With 4 phases and 32 frames, slice 2 of phase 1 is frame 2 * 4 + 1 = 9 in order 0, and 2
        // + 1 * 8 = 10 in order 1.
        return gso == 0 ? slice * np + phase : slice + phase * (dimension[2] / np);
    }

    /** Reverses the slice order within each phase. */
    public void reverseFrames() throws DataFileException {
        // The map starts as the identity so that frames left over when the frame count is not a
        // multiple of the phases stay in place; with 3 slices, the slot of slice 0 takes old slice
        // 2 in each phase.
        int np = getNumPhases(), gso = getGatedSliceOrder(), sh = getStackHeight();
        int[] from = new int[dimension[2]];
        for (int i = 0; i < from.length; i++)
            from[i] = i;
        for (int p = 0; p < np; p++)
            for (int s = 0; s < sh; s++)
                from[frameOf(s, p, np, gso)] = frameOf(sh - 1 - s, p, np, gso);
        reorderFrames(from);
    }

    /** New frame i is old frame from[i]. */
    private void reorderFrames(int[] from) throws DataFileException {
        // Throws when there is neither data nor images to move.
        if (data == null && images == null)
            throw new DataFileException("ImageFile: no data to reorder");
        int plane = dimension[0] * dimension[1], n = from.length;
        // Data shorter than n planes is left in its old order.
        if (data != null && data.getClass().isArray() && Array.getLength(data) >= plane * n) {
            Object d = Array.newInstance(data.getClass().getComponentType(), plane * n);
            for (int i = 0; i < n; i++)
                System.arraycopy(data, from[i] * plane, d, i * plane, plane);
            data = d;
        }
        if (images != null && images.length == n) {
            Image[] im = new Image[n];
            for (int i = 0; i < n; i++)
                im[i] = images[from[i]];
            images = im;
        }
        // The indexed values are read from a copy, because the loop below puts new values under
        // keys that still hold old ones; keys whose index lies outside 0..n-1 are removed and not
        // put back.
        Hdr old = (Hdr) clone();
        Vector keys = indexedKeys(old, true), bases = indexedKeys(old, false);
        for (int j = 0; j < keys.size(); j++)
            remove(keys.elementAt(j));
        for (int j = 0; j < bases.size(); j++) {
            String base = (String) bases.elementAt(j);
            for (int i = 0; i < n; i++) {
                Object v = old.get(base + "[" + from[i] + "]");
                if (v != null)
                    put(base + "[" + i + "]", v);
            }
        }
        maximumIsValid = minimumIsValid = false;
        // The cached display form no longer matches the reordered data, so it is cleared.
        displayData = null;
    }

    /** Turns head-first slices into feet-first ones: slice order reversed, left-right mirrored. */
    public void convertHeadInToFeetIn() throws DataFileException {
        // Reversal runs first, then every row of every frame is mirrored in place: rows is the
        // total length over the width, so all frames are covered.
        reverseFrames();
        int w = dimension[0], h = dimension[1];
        if (data != null && data.getClass().isArray()) {
            int rows = Array.getLength(data) / w;
            for (int r = 0; r < rows; r++)
                for (int a = r * w, b = a + w - 1; a < b; a++, b--) {
                    Object t = Array.get(data, a);
                    Array.set(data, a, Array.get(data, b));
                    Array.set(data, b, t);
                }
        }
        // Each image is replaced by a new w x h ARGB image drawn from x = w with width -w.
        if (images != null)
            for (int i = 0; i < images.length; i++) {
                BufferedImage m = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
                Graphics g = m.getGraphics();
                g.drawImage(images[i], w, 0, -w, h, null);
                g.dispose();
                images[i] = m;
            }
        displayData = null;
    }

    /** True without an orientation or with the transverse one (1,0,0 / 0,1,0). */
    public boolean isStandardAxialView() {
        // The orientation is read from its first indexed entry, else from the plain key, and
        // compared with a row of 1,0,0 and a column of 0,1,0.
        String o = getString("[0x0020][0x0037]", 0);
        if (o == null)
            o = getString("[0x0020][0x0037]");
        return o == null || orientationEquals(o, 1, 0, 0, 0, 1, 0);
    }

    // ---------------------------------------------------------------- reslicing

    /** count axial frames, each the mean of step slices from first on (per phase). */
    public ImageFile group(int first, int count, int step) throws DataFileException {
        return reslice(new ImageFile(), 0, first, count, step, null);
    }

    /** count coronal frames (rows of the axials), each the mean of step rows from first on. */
    public ImageFile coronal(int first, int count, int step) throws DataFileException {
        return reslice(new ImageFile(), 1, first, count, step, null);
    }

    /** count sagittal frames (columns of the axials), each the mean of step columns. */
    public ImageFile sagittal(int first, int count, int step) throws DataFileException {
        return reslice(new ImageFile(), 2, first, count, step, null);
    }

    /** Fills target with every coronal slice in the background; events come from target. */
    public void coronalFrames(DataFileListener l, ImageFile target) throws DataFileException {
        // One coronal frame per image row, so the count is the height; sagittal frames use the
        // width.
        resliceLater(l, target, 1, dimension[1]);
    }

    /** Fills target with every sagittal slice in the background; events come from target. */
    public void sagittalFrames(DataFileListener l, ImageFile target) throws DataFileException {
        resliceLater(l, target, 2, dimension[0]);
    }

    private void resliceLater(final DataFileListener l, final ImageFile target, final int plane, final int count)
            throws DataFileException {
        // The data is read and checked on the calling thread, so missing or non-16-bit data throws
        // to the caller instead of failing inside the thread.
        shorts();
        new Thread(new Runnable() {
            public void run() {
                try {
                    reslice(target, plane, 0, count, 1, l);
                } catch (Exception e) {
                    NCaseUI.trace("ImageFile", "reslice: " + e, 2);
                    // A failure reaches the listener as a READ_FAILURE event whose source is the
                    // target.
                    l.dataUpdate(new DataFileEvent(target, null, 0, DataFileEvent.READ_FAILURE));
                }
            }
        }, "ImageFile reslice").start();
    }

    /**
     * Reads the data when it has not been loaded yet; any array type other than short[] is
     * rejected.
     */
    private short[] shorts() throws DataFileException {
        try {
            if (data == null)
                readShortData();
        } catch (IOException e) {
            throw new DataFileException("ImageFile: " + e);
        }
        if (!(data instanceof short[]))
            throw new DataFileException("ImageFile: 16 bit data required");
        return (short[]) data;
    }

    /**
     * plane 0 axial, 1 coronal (row = slice, column = x), 2 sagittal (row = slice, column =
     * mirrored y); frames are phase by phase, count per phase.
     */
    private ImageFile reslice(ImageFile r, int plane, int first, int count, int step, DataFileListener l)
            throws DataFileException {
        // For 64 x 64 x 32 ungated data, coronal(10, 4, 2) gives 64 x 32 frames (x by slice), four
        // of them, the first averaging rows 10 and 11; sagittal frames are h wide.
        short[] in = shorts();
        int w = dimension[0], h = dimension[1], np = getNumPhases(), gso = getGatedSliceOrder();
        int sh = getStackHeight(), plen = w * h;
        int ow = (plane == 2) ? h : w, oh = (plane == 0) ? h : sh;
        int depth = (plane == 0) ? sh : (plane == 1) ? h : w;
        boolean sgn = isSignedData();
        if (step < 1)
            step = 1;
        short[] out = new short[ow * oh * count * np];
        int o = 0;
        for (int p = 0; p < np; p++)
            for (int f = 0; f < count; f++) {
                // The range is clipped to 0..depth; a frame lying wholly past depth has s1 <= s0
                // and is filled with 0.
                int s0 = Math.max(0, first + f * step), s1 = Math.min(depth, s0 + step);
                for (int y = 0; y < oh; y++)
                    for (int x = 0; x < ow; x++) {
                        long sum = 0;
                        for (int s = s0; s < s1; s++) {
                            // Axial sums slices at one pixel, coronal sums image rows at column x,
                            // and sagittal sums columns with output column x taken from row h-1-x,
                            // which mirrors y.
                            int i = (plane == 0) ? frameOf(s, p, np, gso) * plen + y * w + x
                                : (plane == 1) ? frameOf(y, p, np, gso) * plen + s * w + x
                                : frameOf(y, p, np, gso) * plen + (h - 1 - x) * w + s;
                            // Unsigned data is masked to 0..65535 so values above 32767 are not
                            // summed as negatives.
                            sum += sgn ? in[i] : (in[i] & 0xFFFF);
                        }
                        // The mean is truncated integer division of the long sum.
                        out[o++] = (short) (s1 > s0 ? sum / (s1 - s0) : 0);
                    }
                // Progress is sent after each frame except the last, as a percent of all frames:
                // 64 frames give 50 after the 32nd; the final 100 event comes after setData.
                if (l != null && p * count + f + 1 < np * count)
                    l.dataUpdate(new DataFileEvent(r, null, 100 * (p * count + f + 1) / (np * count)));
            }
        // Only non-indexed keys are copied, because the source's per-frame keys do not describe
        // the new frames.
        r.copyNonIndexedKeys(this);
        r.type = type;
        r.subtype = subtype;
        r.signed = signed;
        r.path = path;
        if (plane != 0) {
            // The in-plane spacing comes from pixelWidth for coronal and pixelHeight for sagittal
            // frames, since their columns run along x or y; the other value is the slice
            // separation.
            double pw = (plane == 1) ? pixelWidth() : pixelHeight();
            r.put("[0x0028][0x0030]", pw + "\\" + sliceSeparation());
            // the axial orientation does not hold for a cross section
            r.remove("[0x0020][0x0037]");
            // The patient orientation (0020,0020) is dropped for the same reason.
            r.remove("[0x0020][0x0020]");
        }
        r.dimension = new int[] { ow, oh, count * np };
        r.putDimensions();
        // The first slice and the clipped step are recorded with the result.
        r.putInteger("axial start", first);
        r.putInteger("axial step", step);
        r.setData(out);
        r.maximumIsValid = r.minimumIsValid = false;
        if (l != null)
            l.dataUpdate(new DataFileEvent(r, out, 100));
        return r;
    }

    // ---------------------------------------------------------------- colour

    /**
     * Reduces an RGB image to at most 256 colours: colours are binned to bits of precision and
     * the most frequent bins form the palette; out gets one index per pixel.
     */
    public static IndexColorModel convertRGBToIndex(Image image, byte[] out, int bits) {
        // An interrupted grab leaves the rest of pix at 0.
        int w = image.getWidth(null), h = image.getHeight(null);
        int[] pix = new int[w * h];
        try {
            new PixelGrabber(image, 0, 0, w, h, pix, 0, w).grabPixels();
        } catch (InterruptedException e) {}
        // Each channel keeps bits / 3 bits, clamped to 1..8: with 12 bits, cb = 4 and there are
        // 4096 bins; r 200, g 100, b 50 fall in bin (12 << 8) | (6 << 4) | 3 = 3171.
        int cb = Math.max(1, Math.min(8, bits / 3)), sh = 8 - cb, bins = 1 << (3 * cb);
        final int[] count = new int[bins];
        long[][] sum = new long[bins][3];
        for (int i = 0; i < pix.length; i++) {
            int c = pix[i], r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int k = ((r >> sh) << (2 * cb)) | ((g >> sh) << cb) | (b >> sh);
            count[k]++;
            sum[k][0] += r; sum[k][1] += g; sum[k][2] += b;
        }
        Integer[] order = new Integer[bins];
        for (int i = 0; i < bins; i++)
            order[i] = Integer.valueOf(i);
        // Bins are sorted by falling count; the sort is stable, so equal counts keep bin order.
        java.util.Arrays.sort(order, new java.util.Comparator() {
            public int compare(Object a, Object b) { return count[((Integer)b).intValue()] - count[((Integer)a).intValue()]; }
        });
        int n = 0;
        // The palette holds at most 256 of the most frequent bins, and only ones that hold pixels.
        while (n < 256 && n < bins && count[order[n]] > 0)
            n++;
        // At least one entry is made, so an empty image still gives a usable model.
        byte[] rr = new byte[Math.max(n, 1)], gg = new byte[rr.length], bb = new byte[rr.length];
        int[] index = new int[bins];
        java.util.Arrays.fill(index, -1);
        for (int i = 0; i < n; i++) {
            int k = order[i];
            // Each palette colour is the mean of the actual colours in its bin, not the bin's
            // centre.
            rr[i] = (byte) (sum[k][0] / count[k]);
            gg[i] = (byte) (sum[k][1] / count[k]);
            bb[i] = (byte) (sum[k][2] / count[k]);
            index[k] = i;
        }
        // When out is shorter than the image, only its first out.length pixels are written.
        for (int i = 0; i < pix.length && i < out.length; i++) {
            int c = pix[i], r = (c >> 16) & 0xFF, g = (c >> 8) & 0xFF, b = c & 0xFF;
            int k = ((r >> sh) << (2 * cb)) | ((g >> sh) << cb) | (b >> sh);
            // A bin left out of the palette maps to the entry nearest by squared RGB distance,
            // worked out once and cached in index.
            if (index[k] < 0) {
                int best = 0, bestD = Integer.MAX_VALUE;
                for (int j = 0; j < n; j++) {
                    int dr = r - (rr[j] & 0xFF), dg = g - (gg[j] & 0xFF), db = b - (bb[j] & 0xFF);
                    int d = dr * dr + dg * dg + db * db;
                    if (d < bestD) { bestD = d; best = j; }
                }
                index[k] = best;
            }
            out[i] = (byte) index[k];
        }
        return new IndexColorModel(8, rr.length, rr, gg, bb);
    }

    // ---------------------------------------------------------------- byte converters

    /** One unsigned byte per pixel. */
    protected short[] doBytesToShorts(byte[] b) {
        // Values come out 0..255, never negative.
        short[] s = new short[b.length];
        for (int i = 0; i < b.length; i++)
            s[i] = (short) (b[i] & 0xFF);
        return s;
    }

    /** Little endian 16 bit words. */
    protected short[] doShortBytesToShort(byte[] b) {
        short[] s = new short[b.length / 2];
        // The low byte comes first: 0x34, 0x12 gives 0x1234.
        for (int i = 0, k = 0; i < s.length; i++, k += 2)
            s[i] = (short) ((b[k] & 0xFF) | (b[k + 1] << 8));
        return s;
    }

    /** Packed 12 bit pixels: 3 bytes hold 2 pixels. */
    protected short[] do12BitToShort(byte[] b, int offset) {
        // Bytes 0xAB, 0xCD, 0xEF give 0xDAB (byte 0 plus the low nibble of byte 1) and 0xEFC (the
        // high nibble of byte 1 plus byte 2 shifted by 4); the i + 1 check stops an odd last pixel
        // from overrunning.
        short[] s = new short[(b.length - offset) * 2 / 3];
        for (int i = 0, k = offset; i < s.length && k + 2 < b.length; i += 2, k += 3) {
            s[i] = (short) ((b[k] & 0xFF) | ((b[k + 1] & 0x0F) << 8));
            if (i + 1 < s.length)
                s[i + 1] = (short) (((b[k + 1] & 0xF0) >> 4) | ((b[k + 2] & 0xFF) << 4));
        }
        return s;
    }

    /** Big endian bytes of the shorts. */
    protected byte[] doShortsToBytes(short[] s) {
        // Big endian output, unlike the little endian input that doShortBytesToShort reads.
        byte[] b = new byte[s.length * 2];
        for (int i = 0, k = 0; i < s.length; i++) {
            b[k++] = (byte) (s[i] >> 8);
            b[k++] = (byte) s[i];
        }
        return b;
    }

    /** Swaps the bytes of each 16 bit word in place. */
    protected void doReverseBytes(byte[] b) {
        // A trailing odd byte is left unchanged.
        for (int k = 0; k + 1 < b.length; k += 2) {
            byte t = b[k];
            b[k] = b[k + 1];
            b[k + 1] = t;
        }
    }

    protected void doReverseShortBytes(short[] s) {
        for (int i = 0; i < s.length; i++)
            s[i] = Short.reverseBytes(s[i]);
    }

    /** R,G,B bytes to 0xRRGGBB; planar data holds one R, G and B plane per frame. */
    protected int[] doRGBToInts(byte[] b, boolean planar) {
        return doColourToInts(b, planar, 3);
    }

    /** A,R,G,B bytes to 0xRRGGBB. */
    protected int[] doRGBAToInts(byte[] b, boolean planar) {
        return doColourToInts(b, planar, 4);
    }

    private int[] doColourToInts(byte[] b, boolean planar, int n) {
        // c0 skips a leading alpha byte when n is 4, and alpha is dropped from the result. Planar
        // data holds frames of plane * n bytes: with 2 x 2 RGB, pixel 5 is frame 1, j 1, reading
        // bytes 13, 17 and 21; without dimensions the data is read as interleaved.
        int plane = dimension[0] * dimension[1];
        int[] px = new int[b.length / n];
        int c0 = n - 3;
        for (int i = 0; i < px.length; i++) {
            int r, g, bl;
            if (planar && plane > 0) {
                int base = (i / plane) * plane * n, j = i % plane;
                r = b[base + c0 * plane + j];
                g = b[base + (c0 + 1) * plane + j];
                bl = b[base + (c0 + 2) * plane + j];
            } else {
                r = b[i * n + c0];
                g = b[i * n + c0 + 1];
                bl = b[i * n + c0 + 2];
            }
            px[i] = ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (bl & 0xFF);
        }
        return px;
    }

    /** 0xRRGGBB to interleaved R,G,B bytes. */
    protected byte[] doIntToRGB(int[] px) {
        // The top byte of each int is dropped.
        byte[] b = new byte[px.length * 3];
        for (int i = 0, k = 0; i < px.length; i++) {
            b[k++] = (byte) (px[i] >> 16);
            b[k++] = (byte) (px[i] >> 8);
            b[k++] = (byte) px[i];
        }
        return b;
    }

    protected float[] doBytesToFloats(byte[] b, int off, int len, boolean bigEndian) {
        // The buffer starts at off in the given byte order; bytes past the last whole float are
        // ignored.
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b, off, len).order(order(bigEndian));
        float[] f = new float[len / 4];
        bb.asFloatBuffer().get(f);
        return f;
    }

    protected double[] doBytesToDoubles(byte[] b, int off, int len, boolean bigEndian) {
        java.nio.ByteBuffer bb = java.nio.ByteBuffer.wrap(b, off, len).order(order(bigEndian));
        double[] d = new double[len / 8];
        bb.asDoubleBuffer().get(d);
        return d;
    }

    private static java.nio.ByteOrder order(boolean bigEndian) {
        return bigEndian ? java.nio.ByteOrder.BIG_ENDIAN : java.nio.ByteOrder.LITTLE_ENDIAN;
    }

    /** Overlay bits (first pixel in the lowest bit) set value in out. */
    protected void doBitsToBytes(byte[] bits, byte[] out, byte value) {
        // Pixel 10 is bit 2 of byte 1; bits that are set write value and clear bits leave out
        // unchanged; it stops at the end of either array.
        for (int i = 0; i < out.length && (i >> 3) < bits.length; i++)
            if ((bits[i >> 3] & (1 << (i & 7))) != 0)
                out[i] = value;
    }

    /**
     * An ovw x ovh overlay whose origin is given as row, column (from 1, as in (60xx,0050)) into
     * an outW x outH image.
     */
    protected void doBitsToBytes(byte[] bits, short row, short col, int ovw, int ovh,
                                 byte[] out, int outW, int outH, byte value) {
        // An origin of 1,1 places the overlay at the top left, and values below 1 are clamped to
        // it; overlay pixels falling right of or below the image are skipped.
        int r0 = Math.max(0, row - 1), c0 = Math.max(0, col - 1);
        for (int y = 0; y < ovh; y++)
            for (int x = 0; x < ovw; x++) {
                int i = y * ovw + x, oy = r0 + y, ox = c0 + x;
                if ((i >> 3) < bits.length && ox < outW && oy < outH
                        && (bits[i >> 3] & (1 << (i & 7))) != 0)
                    out[oy * outW + ox] = value;
            }
    }
}
