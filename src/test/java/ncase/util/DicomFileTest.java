/*
 * Round-trips a small NM image through DicomFile as a Part 10 file, as a gzipped file written by
 * flush, and as a header edited and flushed over itself, then compares tags and pixels. The static
 * image builder is shared with DicomDirTest. A last test sets the rules editor's combo box and
 * text field, presses Add and checks the rule string.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.swing.LoginTest;
import ncase.swing.ifrules.RulesMaker;

class DicomFileTest
{
    static final String NAME = "Yamada^Tarou=\u5c71\u7530^\u592a\u90ce=\u3084\u307e\u3060^\u305f\u308d\u3046";

    @TempDir
    Path dir;

    /** A 4x3 NM image with 16-bit pixels, legacy header keys, a Japanese (ISO 2022) patient name and Content Qualification. */
    static DicomFile image(String study, String series, String sop) throws Exception
    {
        DicomFile df = new DicomFile(4, 3);
        short[] px = (short[])df.getData();
        // The 12 pixels run from 0 to 11000 in steps of 1000, all within short range.
        for (int i = 0; i < px.length; i++) px[i] = (short)(i * 1000);
        // assertSameImage reads this legacy key back both as itself and as (0010,0020), so the
        // name must map to that tag.
        df.put("patient id", "P123");
        df.put("[0x0008][0x0060]", "NM");
        df.put("[0x0008][0x0005]", "\\ISO 2022 IR 87");
        byte[] pn = "Yamada^Tarou=\u001b$B;3ED\u001b(B^\u001b$BB@O:\u001b(B=\u001b$B$d$^$@\u001b(B^\u001b$B$?$m$&\u001b(B"
            .getBytes(StandardCharsets.ISO_8859_1);
        // The .raw entry keeps the encoded bytes beside the decoded NAME string put next.
        df.put("[0x0010][0x0010].raw", new DicomName(pn, 0, pn.length, "\\ISO 2022 IR 87"));
        df.put("[0x0010][0x0010]", NAME);
        df.put("[0x0020][0x000d]", study);
        df.put("[0x0020][0x000e]", series);
        df.put("[0x0008][0x0018]", sop);
        // a standard tag that the code never names
        df.put("[0x0018][0x9004]", "RESEARCH");
        return df;
    }

    /**
     * Rows (0028,0010) must be 3 and Columns (0028,0011) must be 4 for the 4 x 3 image built by
     * image.
     */
    static void assertSameImage(DicomFile df, DicomFile back)
    {
        assertEquals(NAME, back.getString("[0x0010][0x0010]"));
        assertEquals("P123", back.getString("[0x0010][0x0020]"));
        assertEquals("P123", back.getString("patient id"));
        assertEquals("NM", back.getString("[0x0008][0x0060]"));
        assertEquals("RESEARCH", back.getString("[0x0018][0x9004]"));
        assertEquals(df.getString("[0x0020][0x000d]"), back.getString("[0x0020][0x000d]"));
        assertEquals(df.getString("[0x0008][0x0018]"), back.getString("[0x0008][0x0018]"));
        assertEquals(3, back.getInteger("[0x0028][0x0010]"));
        assertEquals(4, back.getInteger("[0x0028][0x0011]"));
        assertArrayEquals((short[])df.getData(), (short[])back.getData());
    }

    @Test
    void part10FileReadsBackWithTheSameTagsAndPixels() throws Exception
    {
        DicomFile df = image("1.2.3.4", "1.2.3.4.5", "1.2.3.4.5.6");
        Path p = dir.resolve("a.dcm");
        Files.write(p, df.serializeIOD(true));
        // A Part 10 file has a 128-byte preamble followed by the four characters DICM.
        assertEquals("DICM", new String(Files.readAllBytes(p), 128, 4));
        assertSameImage(df, new DicomFile(p.toString()));
    }

    @Test
    void gzippedFileReadsBackWithTheSameTagsAndPixels() throws Exception
    {
        DicomFile df = image("1.2.3.4", "1.2.3.4.5", "1.2.3.4.5.6");
        df.path = dir.resolve("a.dcm.gz").toString();
        // The .gz path makes flush write compressed output, checked below by the gzip magic bytes.
        df.flush();
        byte[] raw = Files.readAllBytes(dir.resolve("a.dcm.gz"));
        assertEquals(0x1f, raw[0]);
        // The second magic byte is masked because 0x8b is negative as a Java byte.
        assertEquals(0x8b, raw[1] & 0xff);
        assertSameImage(df, new DicomFile(df.path));
    }

    /** Saving a header edited to a shorter Patient Name over an uncompressed file leaves no stale bytes behind. */
    @Test
    void flushWithAShorterNameTruncatesTheFile() throws Exception
    {
        DicomFile df = image("1.2.3.4", "1.2.3.4.5", "1.2.3.4.5.6");
        df.path = dir.resolve("a.dcm").toString();
        df.flush();
        DicomFile ed = new DicomFile(true, df.path);
        ed.toDicomMessage().addString("[0x0010][0x0010]", "Doe^J");
        ed.flush();
        DicomFile back = new DicomFile(df.path);
        assertEquals("Doe^J", back.getString("[0x0010][0x0010]"));
        // The file length must equal the new serialised length, so bytes left over from the longer
        // name would make this fail.
        assertEquals(ed.serializeIOD().length, Files.size(dir.resolve("a.dcm")));
    }

    /** The forwarding rules editor takes a tag typed as its hint shows ("20,10"). */
    @Test
    void ruleOnATagTypedAsGroupAndElement()
    {
        RulesMaker rules = new RulesMaker("If", "", null);
        Component[] c = rules.getComponents();
        for (int i = 0; i < c.length; i++)
            if (c[i] instanceof JComboBox) ((JComboBox)c[i]).setSelectedItem("20,10");
            else if (c[i] instanceof JTextField) ((JTextField)c[i]).setText("A1*");
        LoginTest.find(rules, JButton.class, "Add").doClick();
        // The hex pair 20,10 becomes [0x0020][0x0010], and the pattern follows after a comma.
        assertEquals("[0x0020][0x0010],A1*", rules.getRuleSet());
    }
}
