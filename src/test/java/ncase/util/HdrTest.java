/*
 * Exercises Hdr, a keyed header store: writing to lines and reloading, keys that match regardless
 * of case while keeping their first spelling, indexed entries written as name[n], dotted paths
 * into sequence items and sub-headers, and loading from a file and flushing back to it.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HdrTest
{
    @Test
    void textRoundTripKeepsIndexedKeysAndFoldsCase()
    {
        Hdr h = new Hdr();
        h.put("DicomService.storageUser", "bob");
        // Differing only in case, this put replaces the value, but keys() still shows the first
        // spelling.
        h.put("DICOMSERVICE.STORAGEUSER", "ann");
        h.putString("dicomnode", 0, "ARCH/pacs/104/S/0");
        h.putString("dicomnode", 1, "B/host/11112/QRS");
        h.putInteger("size of dimension", 64, 0);
        h.put("[0x0010][0x0010]", "Doe^John=x");
        h.put("[0x7fe0][0x0010]", new byte[4]);

        Hdr back = new Hdr();
        back.loadFromText(h.toLinesString());
        assertEquals(5, back.size());
        assertEquals("ann", back.getString("dicomservice.storageuser"));
        assertTrue(Collections.list(back.keys()).contains("DicomService.storageUser"));
        assertEquals(2, back.getNumIndexedEntries("DicomNode"));
        assertEquals("B/host/11112/QRS", back.getString("dicomnode", 1));
        assertEquals(64, back.getInteger("size of dimension", 0));
        assertEquals("Doe^John=x", back.getString("[0x0010][0x0010]"));
        // getKey looks up by value and returns the key with its index in brackets.
        assertEquals("dicomnode[0]", back.getKey("ARCH/pacs/104/S/0"));
    }

    @Test
    void sequenceItemsAndSubHeaders()
    {
        Hdr h = new Hdr();
        // An item path is the sequence tag, [index], a dot and the item's own tag; nesting repeats
        // that pattern.
        h.put("[0x0004][0x1220][0].[0x0004][0x1430]", "PATIENT");
        h.put("[0x0004][0x1220][1].[0x0004][0x1430]", "STUDY");
        h.put("[0x0004][0x1220][1].[0x0008][0x1111][0].[0x0008][0x1150]", "1.2");
        h.put("hostport.PACS", "pacs 104");
        assertEquals(2, h.countSequenceItems("[0x0004][0x1220]"));
        Hdr study = h.getSequenceItems("[0x0004][0x1220]", 1);
        // Item 1 holds its own tag and its nested sequence entry, both with the item prefix
        // removed.
        assertEquals(2, study.size());
        assertEquals("STUDY", study.getString("[0x0004][0x1430]"));
        assertEquals(1, study.countSequenceItems("[0x0008][0x1111]"));
        // The sub-header prefix matches regardless of case and is stripped, leaving key pacs.
        assertEquals("pacs 104", h.getSubHdr("HostPort", false).getString("pacs"));
    }

    @Test
    void loadsFromFileAndFlushesChangesBack(@TempDir File dir) throws Exception
    {
        File f = new File(dir, "studydb.hd");
        // A plain path to a file that does not exist throws FileNotFoundException.
        assertThrows(FileNotFoundException.class, () -> new Hdr(f.getPath()));
        // Lines are key=value and # starts a comment; the spaces inside a value are kept.
        Files.writeString(f.toPath(), "1.2.3=Doe^John    20240101\n# note\nsize of dimension[0]=64\n");

        // The file: prefix is accepted, and flush writes back to the same file.
        Hdr h = new Hdr("file:" + f.getPath());
        assertEquals("Doe^John    20240101", h.getString("1.2.3"));
        h.remove("1.2.3");
        h.put("1.2.4", "Roe^Jane");
        h.flush();

        Hdr back = new Hdr(f.getPath());
        // One key was removed and one added, leaving two; the comment line is not an entry.
        assertEquals(2, back.size());
        assertEquals("Roe^Jane", back.getString("1.2.4"));
        assertEquals(64, back.getInteger("size of dimension", 0));
    }
}
