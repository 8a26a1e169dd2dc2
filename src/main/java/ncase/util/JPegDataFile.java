package ncase.util;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Iterator;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import com.github.jaiimageio.jpeg2000.J2KImageWriteParam;

/**
 * One JPEG (or GIF) image as an ImageFile, and the JPEG codecs of the DICOM code: JPEG through
 * javax.imageio (lossless JPEG, process 14, read through the TwelveMonkeys plug-in), JPEG 2000
 * through the jai-imageio J2K plug-in.
 */
public class JPegDataFile extends ImageFile {

    /** Reads an image file (JPEG, GIF or whatever javax.imageio reads). */
    public JPegDataFile(String path) throws Exception {
        super();
        this.path = path;
        put("label", new File(path).getName());
        InputStream in = getInputStream(path, false);
        if (in == null)
            throw new IOException("JPegDataFile: cannot open " + path);
        try {
            BufferedImage bi = ImageIO.read(in);
            if (bi == null)
                throw new IOException("JPegDataFile: no image reader for " + path);
            if (bi.getColorModel().getColorSpace().getType() == ColorSpace.TYPE_GRAY) {
                // grey samples as they are: a grey image's getRGB (PixelGrabber) shifts them by a gamma
                BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
                int[] px = bi.getRaster().getSamples(0, 0, bi.getWidth(), bi.getHeight(), 0, (int[]) null);
                int shift = bi.getColorModel().getComponentSize(0) - 8;
                for (int i = 0; i < px.length; i++)
                    px[i] = (px[i] >> shift) * 0x010101;
                rgb.setRGB(0, 0, bi.getWidth(), bi.getHeight(), px, 0, bi.getWidth());
                bi = rgb;
            }
            setImage(bi);
        } finally {
            closeConnection(in);
        }
    }

    /**
     * Decodes one compressed frame; grey values are multiplied by scale (the factor the encoder
     * divided by). The frame's own markers tell the codec, whatever codecId (the transfer syntax
     * it was written with) says.
     */
    public JPegDataFile(byte[] frame, double scale, String codecId) throws IOException {
        super();
        BufferedImage bi = decodeJpeg(frame, false);
        setImage(bi);
        if (bi.getRaster().getNumBands() == 1) {
            int[] px = bi.getRaster().getPixels(0, 0, dimension[0], dimension[1], (int[]) null);
            short[] s = new short[px.length];
            for (int i = 0; i < px.length; i++)
                s[i] = (short) (px[i] * scale);
            setData(s);
        }
    }

    private void setImage(BufferedImage bi) {
        images = new Image[] { bi };
        dimension = new int[] { bi.getWidth(), bi.getHeight(), 1 };
        for (int k = 0; k < 3; k++)
            putInteger("dimension[" + k + "]", dimension[k]);
        preserveColors = true;
        dataComplete = true;
        percentLoaded = 100;
    }

    /** The decoded image (decoded when the file was read). */
    public Image load(DataFileListener listener) {
        return getImage(0);
    }

    // ---------------------------------------------------------------- codecs

    /** Baseline JPEG at quality q (0..1). */
    public static byte[] createJPeg(BufferedImage bi, double q) throws IOException {
        if (bi.getColorModel().hasAlpha()) {
            BufferedImage rgb = new BufferedImage(bi.getWidth(), bi.getHeight(), BufferedImage.TYPE_INT_RGB);
            Graphics g = rgb.getGraphics();
            g.drawImage(bi, 0, 0, null);
            g.dispose();
            bi = rgb;
        }
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam p = w.getDefaultWriteParam();
        p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        p.setCompressionQuality((float) Math.max(0.0, Math.min(1.0, q)));
        return write(w, p, bi);
    }

    public static byte[] createJPeg2000(BufferedImage bi, double q) throws IOException {
        return createJPeg2000(bi, q, Double.MAX_VALUE, null);
    }

    /**
     * JPEG 2000 code stream: lossless (5/3 wavelet) for q >= 1, otherwise lossy (9/7) at rate
     * bits per pixel (q times the sample bits when no rate is given); tile = {w, h} or null.
     */
    public static byte[] createJPeg2000(BufferedImage bi, double q, double rate, int[] tile) throws IOException {
        ImageWriter w = ImageIO.getImageWritersByFormatName("jpeg2000").next();
        J2KImageWriteParam p = (J2KImageWriteParam) w.getDefaultWriteParam();
        p.setWriteCodeStreamOnly(true);
        if (q >= 1.0) {
            p.setLossless(true);
            p.setFilter(J2KImageWriteParam.FILTER_53);
        } else {
            p.setLossless(false);
            p.setFilter(J2KImageWriteParam.FILTER_97);
            p.setEncodingRate(rate != Double.MAX_VALUE ? rate
                : Math.max(0.01, q) * bi.getColorModel().getPixelSize());
        }
        if (tile != null) {
            p.setTilingMode(ImageWriteParam.MODE_EXPLICIT);
            p.setTiling(tile[0], tile[1], 0, 0);
        }
        return write(w, p, bi);
    }

    /** The image as w writes it with p; w is disposed. */
    public static byte[] write(ImageWriter w, ImageWriteParam p, BufferedImage bi) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ImageOutputStream out = ImageIO.createImageOutputStream(bos);
        try {
            w.setOutput(out);
            w.write(null, new IIOImage(bi, null, null), p);
        } finally {
            w.dispose();
            out.close();
        }
        return bos.toByteArray();
    }

    /**
     * Decodes JPEG, or JPEG 2000 when the data does not start with a JPEG SOI marker: the data
     * decides, since callers pass lossless for either codec. Single-band results come back as
     * TYPE_BYTE_GRAY or TYPE_USHORT_GRAY.
     */
    public static BufferedImage decodeJpeg(byte[] data, boolean lossless) throws IOException {
        boolean j2k = !(data.length > 1 && (data[0] & 0xFF) == 0xFF && (data[1] & 0xFF) == 0xD8);
        Iterator it = ImageIO.getImageReadersByFormatName(j2k ? "jpeg2000" : "jpeg");
        ImageReader r = (ImageReader) it.next();
        ImageInputStream in = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
        BufferedImage bi;
        try {
            r.setInput(in);
            bi = r.read(0);
        } finally {
            r.dispose();
            in.close();
        }
        int t = bi.getType();
        if (bi.getRaster().getNumBands() == 1 && t != BufferedImage.TYPE_BYTE_GRAY
                && t != BufferedImage.TYPE_USHORT_GRAY) {
            boolean wide = bi.getColorModel().getComponentSize(0) > 8;
            BufferedImage g = new BufferedImage(bi.getWidth(), bi.getHeight(),
                wide ? BufferedImage.TYPE_USHORT_GRAY : BufferedImage.TYPE_BYTE_GRAY);
            g.getRaster().setRect(bi.getRaster());
            bi = g;
        }
        return bi;
    }
}
