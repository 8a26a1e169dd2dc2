/*
 * Tests the image codecs around DicomFile: JPEG files wrapped as Secondary Capture, palette colour
 * decoding of a file built by dump2dcm, baseline JPEG and JPEG 2000 transfer syntaxes on 16-bit
 * grey pixels, re-saving a JPEG file whose pixel data has undefined length, a grey JPEG shown by
 * MailContentViewer, and a hand-built lossless JPEG stream. Lossy paths are compared per channel
 * within a tolerance. The palette test starts dump2dcm through DicomServerTest.run.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Vector;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.dicom.DicomServerTest;
import ncase.query.MailContentViewer;
import ncase.swing.ViewerJobsTest;

class ImageCodecTest
{
    @TempDir
    Path dir;

    /**
     * Compares blue, green and red, at shifts 0, 8 and 16, of each packed RGB pixel, each within
     * tolerance; alpha in bits 24 to 31 is ignored.
     */
    static void assertClose(int[] want, int[] got, int tolerance)
    {
        assertEquals(want.length, got.length);
        for (int i = 0; i < want.length; i++)
            for (int s = 0; s < 24; s += 8)
                assertEquals((want[i] >> s) & 0xFF, (got[i] >> s) & 0xFF, tolerance, "pixel " + i);
    }

    /** As ImageFileList opens a .jpg: the Secondary Capture holds its size and pixels, also once written as DICOM. */
    @Test
    void secondaryCaptureFromJpegHasTheImage() throws Exception
    {
        BufferedImage bi = new BufferedImage(16, 8, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < 8; y++)
            for (int x = 0; x < 16; x++)
                bi.setRGB(x, y, (64 + x * 4) << 16 | (64 + y * 8) << 8 | 128);
        Path p = dir.resolve("a.jpg");
        Files.write(p, JPegDataFile.createJPeg(bi, 1.0));
        int[] want = bi.getRGB(0, 0, 16, 8, null, 0, 16);

        SecondaryCaptureFile sc = new SecondaryCaptureFile(new JPegDataFile(p.toString()));
        sc.setPreserveColors(true);
        // dimension holds width 16, height 8 and one frame.
        assertArrayEquals(new int[] {16, 8, 1}, sc.dimension);
        assertClose(want, ((BufferedImage)sc.getImage(0)).getRGB(0, 0, 16, 8, null, 0, 16), 6);

        DicomFile back = new DicomFile(sc.serializeIOD(true));
        // (0008,0016) is the SOP Class UID, and 1.2.840.10008.5.1.4.1.1.7 is Secondary Capture
        // Image Storage.
        assertEquals("1.2.840.10008.5.1.4.1.1.7", back.getString("[0x0008][0x0016]"));
        assertClose(want, ((BufferedImage)back.getImage(0)).getRGB(0, 0, 16, 8, null, 0, 16), 6);
    }

    /** A palette colour image made by dump2dcm, whose 16-bit tables hold full-range values, shows their high bytes. */
    @Test
    void paletteColourTakesTheTablesHighBytes() throws Exception
    {
        Path dump = dir.resolve("p.txt"), dcm = dir.resolve("p.dcm");
        // The three lookup descriptors declare 2 entries starting at pixel value 0 with 16 bits
        // each, and the pixel bytes are 0 and 1.
        Files.writeString(dump, "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [1.2.3.4]\n"
            + "(0028,0002) US 1\n(0028,0004) CS [PALETTE COLOR]\n(0028,0010) US 1\n(0028,0011) US 2\n(0028,0100) US 8\n"
            + "(0028,0101) US 8\n(0028,0102) US 7\n(0028,0103) US 0\n(0028,1101) US 2\\0\\16\n(0028,1102) US 2\\0\\16\n"
            + "(0028,1103) US 2\\0\\16\n(0028,1201) OW 1234\\ffff\n(0028,1202) OW 5678\\0000\n(0028,1203) OW 9abc\\8000\n"
            + "(7fe0,0010) OB 00\\01\n");
        DicomServerTest.run("dump2dcm", "+te", dump.toString(), dcm.toString());
        BufferedImage bi = (BufferedImage)new DicomFile(dcm.toString()).getImage(0);
        // Pixel 0 takes entry 0 of each table: 0x1234, 0x5678 and 0x9abc give high bytes 0x12,
        // 0x56 and 0x9a; pixel 1 gives ff, 00 and 80 in the same way.
        assertEquals(0x12569a, bi.getRGB(0, 0) & 0xffffff);
        assertEquals(0xff0080, bi.getRGB(1, 0) & 0xffffff);
    }

    /**
     * The 256 pixels run from 0 to 1020 in steps of 4.
     */
    static DicomFile grey()
    {
        DicomFile df = new DicomFile(16, 16);
        short[] px = (short[])df.getData();
        for (int i = 0; i < px.length; i++) px[i] = (short)(4 * i);
        return df;
    }

    /** 16-bit pixels written with a JPEG transfer syntax and read back through JPegDataFile. */
    void roundTrip(String syntax, int tolerance) throws Exception
    {
        DicomFile df = grey();
        df.setTransferSyntax(syntax, 1.0);
        byte[] part10 = df.serializeIOD(true);
        DicomFile back = new DicomFile(part10);
        // The expected values come from a fresh grey() rather than from df.
        short[] want = (short[])grey().getData(), got = (short[])back.getData();
        assertEquals(want.length, got.length);
        for (int i = 0; i < want.length; i++)
            assertEquals(want[i], got[i], tolerance, "pixel " + i);
    }

    /** A JPEG file whose pixel data has undefined length, opened as the file editor opens it and saved again, keeps its pixel data. */
    @Test
    void compressedFileSavedAgainKeepsItsPixelData() throws Exception
    {
        DicomFile df = grey();
        // This encoding rule makes the JPEG pixel data be written with undefined length.
        df.setEncodingRules(new EncodingRules(EncodingRules.JPEG_LENGTH_IS_UNKNOWN));
        df.setTransferSyntax("1.2.840.10008.1.2.4.50", 1.0);
        Path p = dir.resolve("c.dcm");
        Files.write(p, df.serializeIOD(true));
        DicomFile kept = new DicomFile(true, p.toString());
        byte[] pixels = kept.toDicomMessage().getValue("[0x7fe0][0x0010]");
        kept.flush();
        // The raw pixel element read before the flush must match byte for byte after it.
        assertArrayEquals(pixels, new DicomFile(true, p.toString()).toDicomMessage().getValue("[0x7fe0][0x0010]"));
    }

    @Test
    void greyImageThroughBaselineJpeg() throws Exception
    {
        // Lossy baseline JPEG (.50) is allowed an error of 8 per pixel, while JPEG 2000 (.90)
        // below is allowed 1.
        roundTrip("1.2.840.10008.1.2.4.50", 8);
    }

    @Test
    void greyImageThroughJpeg2000() throws Exception
    {
        roundTrip("1.2.840.10008.1.2.4.90", 1);
    }

    /** A grey JPEG keeps its samples in a Secondary Capture, and shows them when opened as a mail attachment is. */
    @Test
    void greyJpegKeepsItsSamples() throws Exception
    {
        BufferedImage bi = new BufferedImage(64, 64, BufferedImage.TYPE_BYTE_GRAY);
        // i % 64 and i / 64 walk every column and row, so all samples are 129.
        for (int i = 0; i < 64 * 64; i++) bi.getRaster().setSample(i % 64, i / 64, 0, 129);
        Path p = dir.resolve("g.jpg");
        Files.write(p, JPegDataFile.createJPeg(bi, 1.0));

        DicomFile back = new DicomFile(new SecondaryCaptureFile(new JPegDataFile(p.toString())).serializeIOD(true));
        // A grey pixel has equal channels, so the low (blue) byte is the sample.
        assertEquals(129, ((BufferedImage)back.getImage(0)).getRGB(3, 3) & 0xFF);

        Vector files = new Vector();
        files.add(new JPegDataFile(p.toString()));
        MailContentViewer mail = new MailContentViewer();
        mail.setSize(400, 400);
        mail.setDataSet(files);
        // The viewer's children must be laid out before paint draws anything.
        ViewerJobsTest.layout(mail);
        BufferedImage shown = new BufferedImage(400, 400, BufferedImage.TYPE_INT_RGB);
        Graphics g = shown.getGraphics();
        mail.paint(g);
        g.dispose();
        // The sampled point in the 400 x 400 canvas is expected to fall inside the drawn image.
        assertEquals(129, shown.getRGB(200, 250) & 0xFF);
    }

    /** A 12-bit lossless JPEG frame (process 14, predictor 1) as DicomFile hands over syntaxes .57 and .70. */
    @Test
    void losslessJpegIsDecoded() throws Exception
    {
        // Huffman codes: "0" for difference 0, "10" for 9-bit differences; each row 2048 + 300 * x
        byte[] sof3 = {(byte)0xFF, (byte)0xD8, (byte)0xFF, (byte)0xC4, 0, 21, 0, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
            0, 0, 0, 0, 0, 9, (byte)0xFF, (byte)0xC3, 0, 11, 12, 0, 2, 0, 4, 1, 1, 0x11, 0, (byte)0xFF, (byte)0xDA, 0, 8,
            1, 1, 0, 1, 0, 0, 0x52, (byte)0xCA, 0x59, 0x4B, 0x14, (byte)0xB2, (byte)0x96, 0x52, (byte)0xCF, (byte)0xFF, (byte)0xD9};
        // getData returns the decoded samples as shorts, here 4 x 2 = 8 of them.
        short[] px = (short[])new JPegDataFile(sof3, 1.0, "1.2.840.10008.1.2.4.70").getData();
        assertArrayEquals(new short[] {2048, 2348, 2648, 2948, 2048, 2348, 2648, 2948}, px);
    }
}
