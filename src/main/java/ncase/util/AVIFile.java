/*
 * Reads the whole file into memory and walks its little-endian RIFF chunks recursively. The first
 * stream-format chunk sets the frame geometry and pixel format. Each video data chunk is decoded
 * into a BufferedImage in file order. The frames then fill images, and the header dimensions
 * become width, height and frame count.
 */
package ncase.util;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Vector;

/**
 * The video frames of an .avi file as colour images (a cine): the RIFF chunks are read
 * directly; frames may be uncompressed 16 (5-5-5), 24 or 32 bit RGB or motion JPEG. A file
 * that cannot be read gives an empty file with a warning.
 */
public class AVIFile extends ImageFile {

    /**
     * Filled from the first strf chunk only; width stays 0 until then, so a later stream's format
     * is ignored.
     */
    private int width, height, bits, compression;

    public AVIFile(String path) {
        super();
        this.path = path;
        put("label", new File(path).getName());
        try {
            InputStream in = new FileInputStream(path.startsWith("file:") ? path.substring(5) : path);
            byte[] b;
            try {
                b = StreamUtil.readAll(in);
            } finally {
                in.close();
            }
            Vector frames = new Vector();
            readChunks(ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN), 0, b.length, frames);
            if (frames.isEmpty())
                throw new IOException("no video frames");
            images = new Image[frames.size()];
            frames.copyInto(images);
            dimension = new int[] { images[0].getWidth(null), images[0].getHeight(null), images.length };
            for (int k = 0; k < 3; k++)
                putInteger("dimension[" + k + "]", dimension[k]);
            setImageType(1);
            preserveColors = true;
            dataComplete = true;
            percentLoaded = 100;
        } catch (Exception e) {
            NCaseUI.trace("AVIFile", path + ": " + e, 2);
            addWarning("AVIFile", "Cannot read " + path + ": " + e);
        }
    }

    private void readChunks(ByteBuffer bb, int pos, int end, Vector frames) throws IOException {
        // Each chunk starts with a four-character id and a 4-byte size. A size that is negative or
        // runs past the buffer is cut to the bytes left.
        while (pos + 8 <= end) {
            String id = fourCC(bb, pos);
            int size = bb.getInt(pos + 4);
            if (size < 0 || pos + 8 + size > bb.limit())
                size = bb.limit() - pos - 8;
            int data = pos + 8;
            if (id.equals("RIFF") || id.equals("LIST")) {
                // A RIFF or LIST payload starts with a 4-byte form type, skipped before its
                // subchunks are read.
                readChunks(bb, data + 4, data + size, frames);
            } else if (id.equals("avih")) {
                // The main header's first field is microseconds per frame, stored as milliseconds;
                // for example, 40000 becomes 40.0.
                put("[0x0018][0x1063]", "" + bb.getInt(data) / 1000.0);
            } else if (id.equals("strf") && width == 0) {
                // Bitmap-info offsets: width at 4, height at 8, bit count at 14, compression at
                // 16.
                width = bb.getInt(data + 4);
                height = bb.getInt(data + 8);
                bits = bb.getShort(data + 14);
                compression = bb.getInt(data + 16);
            } else if (size > 0 && (id.endsWith("db") || id.endsWith("dc"))) {
                frames.addElement(decodeFrame(bb, data, size));
            }
            // Chunks are padded to even length, so a 5-byte chunk advances by 8+6.
            pos = data + size + (size & 1);
        }
    }

    private static String fourCC(ByteBuffer bb, int pos) {
        char[] c = new char[4];
        for (int i = 0; i < 4; i++)
            c[i] = (char) (bb.get(pos + i) & 0xFF);
        return new String(c);
    }

    private BufferedImage decodeFrame(ByteBuffer bb, int pos, int size) throws IOException {
        // A JPEG start marker (FF D8) selects JPEG decoding whatever the declared compression.
        if ((bb.get(pos) & 0xFF) == 0xFF && (bb.get(pos + 1) & 0xFF) == 0xD8) {
            byte[] j = new byte[size];
            System.arraycopy(bb.array(), pos, j, 0, size);
            return JPegDataFile.decodeJpeg(j, false);
        }
        if (compression != 0 || (bits != 16 && bits != 24 && bits != 32))
            throw new IOException("unsupported video format " + fourCC(ByteBuffer.allocate(4)
                .order(ByteOrder.LITTLE_ENDIAN).putInt(0, compression), 0) + "/" + bits + " bits");
        // Rows are padded to 4 bytes; for example, width 3 at 24 bits gives 9 bytes, padded to 12.
        int h = Math.abs(height), bpp = bits / 8, stride = (width * bpp + 3) & ~3;
        BufferedImage bi = new BufferedImage(width, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            // A positive height means rows are stored bottom-up, so image row y reads stored row
            // h-1-y.
            int row = pos + (height > 0 ? h - 1 - y : y) * stride;
            for (int x = 0; x < width; x++) {
                int p = row + x * bpp;
                if (bpp == 2) {
                    int v = bb.getShort(p), c = (v & 0x7C00) << 9 | (v & 0x3E0) << 6 | (v & 0x1F) << 3;
                    // Each 5-bit channel moves to the top of its byte. Its top 3 bits are copied
                    // into the low bits, so 31 becomes 248|7 = 255.
                    bi.setRGB(x, y, c | c >> 5 & 0x070707);
                } else
                    bi.setRGB(x, y, (bb.get(p + 2) & 0xFF) << 16 | (bb.get(p + 1) & 0xFF) << 8 | (bb.get(p) & 0xFF));
            }
        }
        return bi;
    }
}
