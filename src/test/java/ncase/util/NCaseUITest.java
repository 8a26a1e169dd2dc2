/*
 * Tests NCaseUI, a static settings store loaded from a properties file: typed getters, AE host and
 * port lookup, tag rule sets split by direction, date and time conversions, UID-to-path mapping,
 * and storage listeners filtered by study and series. Each init writes props.txt in the temporary
 * directory and reloads from it, replacing earlier settings, and the root becomes that directory.
 * State is static, so the listener test removes every listener it adds.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Color;
import java.awt.Dimension;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Vector;

import javax.swing.SwingConstants;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class NCaseUITest
{
    @TempDir
    Path dir;

    private void init(String text) throws Exception
    {
        Path p = dir.resolve("props.txt");
        Files.writeString(p, text);
        NCaseUI.init(p.toString());
    }

    @Test
    void propertiesFromFileThroughTypedGetters() throws Exception
    {
        init("DicomService.storageUser=admin\nTv.maxMatrix=4x3\nTv.colorBarAlignment=bottom\nport=0x68\n"
            + "Desktop.background=0x666699\nForwarder.sessionMins=2.5\nMail.enabled=no\nbad=x\n");
        // Keys match regardless of case.
        assertEquals("admin", NCaseUI.getString("dicomservice.storageuser"));
        // 0x68 is read as hex, which is 104.
        assertEquals(104, NCaseUI.getInteger("PORT"));
        // An unparsable value falls back to the default.
        assertEquals(7, NCaseUI.getInteger("bad", 7));
        assertEquals(new Color(0x666699), NCaseUI.getColor("desktop.background", Color.red));
        // A value like 4x3 is width by height; a missing key parses the default string instead.
        assertEquals(new Dimension(4, 3), NCaseUI.getDimension("tv.maxMatrix", "6x6"));
        assertEquals(new Dimension(6, 6), NCaseUI.getDimension("missing", "6x6"));
        // The alignment word matches SwingConstants regardless of case.
        assertEquals(SwingConstants.BOTTOM, NCaseUI.getAlignment("Tv.colorBarAlignment", "RIGHT"));
        assertEquals(2.5, NCaseUI.getDouble("Forwarder.sessionMins", 0));
        // The word no counts as false.
        assertFalse(NCaseUI.getBoolean("Mail.enabled", true));
        assertEquals(dir.toFile().getAbsolutePath(), NCaseUI.getRoot());
        init("other=1\n");
        // A second init drops keys that the new file lacks.
        assertNull(NCaseUI.getString("DicomService.storageUser"));
    }

    @Test
    void aeTableAndRuleDirections() throws Exception
    {
        init("dicomnode[0]=ARCH/pacs.local/4104/S/0\nhostport.OLD=oldhost 11112\n"
            + "[0x0008][0x0060][*].set.in=MR\n[0x0008][0x0080][ARCH].alt.out=X\n");
        // A dicomnode entry is split on slashes into AE, host, port and more; getHostPort joins
        // host and port, and the AE lookup ignores case.
        assertEquals("pacs.local:4104", NCaseUI.getHostPort("arch"));
        // A hostport entry gives host and port separated by a space.
        assertEquals("oldhost", NCaseUI.getDicomHost("OLD"));
        assertEquals(11112, NCaseUI.getDicomPort("OLD"));
        assertNull(NCaseUI.getHostPort("NONE"));
        // An unknown AE falls back to port 104, while getHostPort returns null.
        assertEquals(104, NCaseUI.getDicomPort("NONE"));
        // Rule set 0 holds the in rules and set 1 the out rules.
        assertEquals("[[0x0008][0x0060][*].set.in]", NCaseUI.getDicomRuleSet(0).keySet().toString());
        assertEquals("[[0x0008][0x0080][ARCH].alt.out]", NCaseUI.getDicomRuleSet(1).keySet().toString());
        NCaseUI.getDicomRuleSet(0).clear();
        // Clearing the returned table leaves the next call's result with its one rule.
        assertEquals(1, NCaseUI.getDicomRuleSet(0).size());
    }

    @Test
    void dateNormalisationAndPastDates() throws Exception
    {
        init("");
        assertEquals("20240305", NCaseUI.getNormalizedDate("2024-03-05", null));
        assertEquals("20240305", NCaseUI.getNormalizedDate("2024.03.05", null));
        // The true flag makes the day-month-year format apply to a space-separated value.
        assertEquals("20240305", NCaseUI.getNormalizedDate("05 03 2024", "ddMMyyyy", true));
        assertEquals("20240305", NCaseUI.getNormalizedDate(NCaseUI.getFormattedDate("20240305"), null));
        // A slash-separated day/month/year value is read as such even with a year-first hint.
        assertEquals("19590912", NCaseUI.getNormalizedDate("12/09/1959", "yyyy-MM-dd"));
        // An impossible day does not yield a normalised date.
        assertFalse(NCaseUI.isNormalizedDate(NCaseUI.getNormalizedDate("31 02 2024", "ddMMyyyy", true)));
        String yesterday = LocalDate.now().minusDays(1).format(DateTimeFormatter.BASIC_ISO_DATE);
        assertEquals(yesterday, NCaseUI.getPastDicomDate(1));
        assertEquals(yesterday, NCaseUI.getNormalizedDate(NCaseUI.getPastDate(1), null));
        assertEquals("123045", NCaseUI.getNormalizedTime("12:30:45"));
        // Fractional seconds are dropped when formatting.
        assertEquals("12:30:45", NCaseUI.getFormattedTime("123045.123"));
        // 12*3600 + 30*60 + 45.5 gives 45045.5 seconds.
        assertEquals(45045.5, NCaseUI.todToSecondsSinceMidnight("123045.5"));
        assertEquals("12:30:45", NCaseUI.secondsSinceMidnightToTOD(45045.5));
    }

    @Test
    void uidToDirectoryFollowsPathSettings() throws Exception
    {
        String uid = "1.2.826.0.1.3680043.2.526.1.2.3.4.5.6.7.8.9.10.11.12.13.14";
        init("");
        // With no path settings, the dots are stripped and the result is the trailing 33 digits of
        // the UID.
        assertEquals("601368004325261234567891011121314", NCaseUI.uidToDirectory(uid));
        assertEquals("601368004325261234567891011121314.dcm", NCaseUI.uidToFilename(uid));
        init("UIDToPathLength=10\nUIDToPathIsStripped=false\n");
        // Unstripped with length 10, the last 10 characters are kept, dots included.
        assertEquals("1.12.13.14", NCaseUI.uidToDirectory(uid));
        assertEquals("1.12.13.14.txt", NCaseUI.uidToFilename(uid, "txt"));
        assertNull(NCaseUI.uidToFilename(null));
    }

    @Test
    void storeEventReachesOnlyMatchingListeners() throws Exception
    {
        Vector a = new Vector(), b = new Vector(), any = new Vector();
        DataFileListener la = a::add, lb = b::add, lany = any::add;
        // A null study or series matches any, so la needs study 1.2 with series 1.2.3, lb needs
        // study 9.9 with any series, and lany takes every event.
        NCaseUI.addStorageListener(la, "1.2", "1.2.3", null);
        NCaseUI.addStorageListener(lb, "9.9", null, null);
        NCaseUI.addStorageListener(lany, null, null, null);
        NCaseUI.storeEvent(new DataFileEvent("1.2", "1.2.3", "1.2.3.4", 100));
        NCaseUI.storeEvent(new DataFileEvent("1.2", "1.2.5", "1.2.5.1", 100));
        // lany is removed before the third event, so it sees only the first two.
        NCaseUI.removeStorageListener(lany);
        NCaseUI.storeEvent(new DataFileEvent("9.9", "9.9.1", "9.9.1.1", 100));
        NCaseUI.removeStorageListener(la);
        NCaseUI.removeStorageListener(lb);
        assertEquals(1, a.size());
        assertEquals("1.2.3.4", ((DataFileEvent)a.get(0)).imageid);
        assertEquals(1, b.size());
        assertEquals(2, any.size());
    }
}
