/*
 * Reads a Micas image by first having readHeader copy the folder's details header and then the
 * file's own header into the DataFile. readValues then uses that header to skip the data offset
 * and decode the requested number of values from the .dt stream, by bytes per pixel, number format
 * and byte order. The constructor packs the decoded values into shorts and stores any scale factor
 * as (0028,1053). MicasCurveFile uses the same two static helpers, and readHeader must run first
 * because readValues takes every layout key from the header.
 */
package ncase.util;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A Micas image: the header (.hd, key=value, read by MicasHdr, merged with the folder's
 * details.hd) and raw pixels in the matching .dt file, laid out by the header keys "number of
 * bytes per pixel", "number format", "imagedata byte order" and "data offset in bytes" (or
 * "data starting block" of 2048 bytes); columns, rows and frames are the (0028,0011),
 * (0028,0010) and (0028,0008) keys MicasHdr derives.
 */
public class MicasFile extends ImageFile {

    public MicasFile(String path, String user, String pw, MicasHdr details) throws Exception {
        super();
        readHeader(this, path, user, pw, details);
        int w = getInteger("[0x0028][0x0011]"), h = getInteger("[0x0028][0x0010]");
        int frames = Math.max(1, getInteger("[0x0028][0x0008]"));
        setImageType(getInteger("image type"));
        double[] v = readValues(this, w * h * frames);
        double max = 0;
        for (int i = 0; i < v.length; i++)
            max = Math.max(max, Math.abs(v[i]));
        boolean whole = getInteger("number of bytes per pixel") <= 2 && !isFloat(this);
        // Integer data of at most 2 bytes is kept as it is. Anything else is scaled so its largest
        // magnitude maps to 32767, e.g. a max of 65534 gives slope 2 and stores 1000 as 500. An
        // all-zero image keeps slope 1 so the division below never divides by zero.
        double slope = (whole || max == 0) ? 1.0 : max / 32767;
        short[] s = new short[v.length];
        for (int i = 0; i < v.length; i++)
            s[i] = (short) Math.round(v[i] / slope);
        // Scaled values fill the range ±32767, so non-whole data is always marked signed.
        signed = isSigned(this) || !whole;
        putInteger("element signed", signed ? 1 : 0);
        if (slope != 1.0)
            put("[0x0028][0x1053]", "" + slope);
        createData(w, h, frames);
        setData(s);
    }

    static void readHeader(DataFile f, String path, String user, String pw, MicasHdr details)
            throws IOException {
        f.user = user;
        f.pw = pw;
        if (details != null)
            f.copy(details);
        f.copy(new MicasHdr(path, user, pw));
        f.path = path;
    }

    private static boolean isFloat(DataFile f) {
        return f.getString("number format", "").toLowerCase().indexOf("float") >= 0;
    }

    private static boolean isSigned(DataFile f) {
        String s = f.getString("number format", "").toLowerCase();
        // Matching "signed" only at the start or after a space keeps "unsigned integer" unsigned.
        return s.startsWith("signed") || s.indexOf(" signed") >= 0;
    }

    /** n values of the data file as the header lays them out. */
    static double[] readValues(DataFile f, int n) throws IOException {
        int bpp = f.getInteger("number of bytes per pixel");
        if (bpp <= 0)
            bpp = 2;
        boolean flt = isFloat(f), sgn = isSigned(f);
        int off = f.getInteger("data offset in bytes");
        // Without a byte offset, the data start counts in 2048-byte blocks, e.g. block 3 gives
        // 6144.
        if (off <= 0)
            off = 2048 * f.getInteger("data starting block");
        String name = f.getDataName();
        InputStream in = f.getInputStream(name, false);
        if (in == null)
            throw new FileNotFoundException("MicasFile: no data " + name);
        byte[] b;
        try {
            // Reads and discards the bytes before the data; a short read means the file ends
            // before the data starts.
            if (StreamUtil.read(in, off).length < off)
                throw new EOFException();
            b = StreamUtil.read(in, n * bpp);
        } finally {
            // Closing in finally releases the stream even when a read throws.
            f.closeConnection(in);
        }
        if (b.length < n * bpp)
            throw new EOFException("MicasFile: " + b.length + " of " + n * bpp + " bytes in " + name);
        boolean little = f.getString("imagedata byte order", "").toLowerCase().startsWith("little");
        ByteBuffer bb = ByteBuffer.wrap(b).order(little ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
        double[] v = new double[n];
        for (int i = 0; i < n; i++) {
            switch (bpp) {
            case 1: v[i] = sgn ? bb.get() : bb.get() & 0xFF; break;
            case 2: v[i] = sgn ? bb.getShort() : bb.getShort() & 0xFFFF; break;
            // Unsigned 4-byte values are masked into a long, so values of 2^31 and up stay
            // positive. 8-byte data is always read as double, whatever the format says.
            case 4: v[i] = flt ? bb.getFloat() : sgn ? bb.getInt() : bb.getInt() & 0xFFFFFFFFL; break;
            case 8: v[i] = bb.getDouble(); break;
            default: throw new IOException("MicasFile: " + bpp + " bytes per pixel unsupported");
            }
        }
        return v;
    }
}
