/*
 * Tests DicomCacheService's storage, DicomFileEditor edits and archive deletes, first against the
 * file cache with its Hdr index files (imagedb.hd, seriesdb.hd, studydb.hd) and then against SQL
 * tables in MariaDB and PostgreSQL on the local host. NCaseUI is set up once per class in a temp
 * folder; before each test the database settings are cleared so tests start on the file cache.
 * Helpers derive the study, series and SOP UIDs of image n from one prefix and build the edit
 * requests that DicomFileEditor reads.
 */
package ncase.dicom;

import static org.junit.jupiter.api.Assertions.*;

import com.jaltetia.dicom.util.ArchiveFactory;
import com.jaltetia.dicom.util.QueryLevel;
import com.jaltetia.dicom.util.Status;
import com.jaltetia.dicom.util.db.SqlDao;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.List;
import java.util.Vector;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DicomCacheServiceTest {
    static final String UID = "1.2.826.0.1.3680043.2.526.99.";
    static final String MARIADB = "jdbc:mysql://127.0.0.1:3306/dicomtest";
    static String root;

    @BeforeAll
    static void init(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("cache.txt");
        Files.writeString(props, "DicomCache.path=" + dir.resolve("study") + "\nDicomService.storagepw=\n");
        NCaseUI.init(props.toString());
        root = NCaseUI.getLocalStudyRoot();
    }

    @BeforeEach
    void noDb() throws Exception {
        useDb(null, null);
    }

    /** points DicomService.db (and SqlDao's single instance) at a database, null for none */
    static void useDb(String url, String user) throws Exception {
        // Setting either value to null removes the database setting.
        NCaseUI.addProperty("DicomService.db", url);
        NCaseUI.addProperty("DicomService.storageuser", user);
        // SqlDao's private static instance is nulled by reflection, so the next getInstance builds
        // a new one from the current settings.
        Field f = SqlDao.class.getDeclaredField("instance");
        f.setAccessible(true);
        f.set(null, null);
    }

    /** a connection to a database whose cache tables were just recreated from the shipped schema */
    static Connection schema(String url, String user, String file) throws Exception {
        // Connects with an empty password.
        Connection c = DriverManager.getConnection(url, user, "");
        Statement s = c.createStatement();
        // The tables are dropped first so each call starts from empty tables.
        s.execute("DROP TABLE IF EXISTS PatientLevel, StudyLevel, SeriesLevel, ImageLevel, InstanceTable");
        String sql = new String(DicomCacheServiceTest.class.getResourceAsStream("/sql/" + file).readAllBytes());
        // Removes lines that start with -- and splits on ';', skipping blank pieces, so no
        // statement may hold a ';' of its own.
        for (String st : sql.replaceAll("(?m)^--.*$", "").split(";"))
            if (!st.isBlank()) s.execute(st);
        return c;
    }

    /**
     * For n = "2" these give UID + "1.2", UID + "2.2" and UID + "3.2", which are distinct at each
     * level.
     */
    static String study(String n) { return UID + "1." + n; }
    static String series(String n) { return UID + "2." + n; }
    static String sop(String n) { return UID + "3." + n; }

    static MessageItem image(String n) {
        MessageItem mi = new MessageItem();
        mi.addString("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7");
        mi.addString("[0x0008][0x0018]", sop(n));
        mi.addString("[0x0008][0x0060]", "OT");
        mi.addString("[0x0010][0x0010]", "OLD^NAME");
        mi.addString("[0x0010][0x0020]", "PID" + n);
        mi.addString("[0x0020][0x000d]", study(n));
        mi.addString("[0x0020][0x000e]", series(n));
        mi.addShort("[0x0028][0x0010]", 2);
        mi.addShort("[0x0028][0x0011]", 2);
        // The pixel data is 8 zero bytes.
        mi.putValue("[0x7fe0][0x0010]", new byte[8]);
        return mi;
    }

    static File studyDir(String n) {
        // The same layout as a store from CALLING to PJ_SCP: PJ_SCP/CALLING, then the study's
        // folder.
        return new File(root, "PJ_SCP/CALLING/" + NCaseUI.uidToDirectory(study(n)));
    }

    /** stores an image as ChosenSubset and DicomStudyList.store do; returns its file */
    static File storeLocally(String n) {
        File seriesDir = new File(studyDir(n), NCaseUI.uidToDirectory(series(n)));
        DicomCacheService dcs = new DicomCacheService();
        // Compression is off so the file keeps the plain name uidToFilename gives it.
        dcs.doCompress(false);
        assertTrue(dcs.storeDicomMessage(seriesDir.getPath(), image(n)));
        return new File(seriesDir, NCaseUI.uidToFilename(sop(n)));
    }

    /**
     * An edit request gives the level, the key that picks the records and, under [0x0007][0x0013],
     * lines of the form tag=value.
     */
    static MessageItem edit(String level, String keyTag, String key, String lines) {
        MessageItem mi = new MessageItem();
        mi.addString("[0x0008][0x0052]", level);
        mi.addString(keyTag, key);
        mi.addString("[0x0007][0x0013]", lines);
        return mi;
    }

    static String name(File f) throws Exception {
        return new DicomFile(true, f.getPath()).toDicomMessage().getString("[0x0010][0x0010]");
    }

    @Test
    void localStoreWritesFileAndIndexes() throws Exception {
        File f = storeLocally("1");
        assertTrue(f.isFile());
        assertNotNull(new Hdr(new File(f.getParentFile(), "imagedb.hd").getPath()).getString(sop("1")));
        assertNotNull(new Hdr(new File(studyDir("1"), "seriesdb.hd").getPath()).getString(series("1")));
        // The studydb.hd entry starts with the patient name and holds the patient ID.
        String entry = new Hdr(new File(studyDir("1").getParentFile(), "studydb.hd").getPath()).getString(study("1"));
        assertTrue(entry.startsWith("OLD") && entry.contains("PID1"), entry);
    }

    @Test
    void editRewritesFileAndIndex() throws Exception {
        File f = storeLocally("2");
        Vector ids = new Vector();
        DicomFileEditor ed = new DicomFileEditor(edit("STUDY", "[0x0020][0x000d]", study("2"), "[0x0010][0x0010]=NEW^NAME\n"), true);
        ed.addEditListener(e -> ids.add(e.eventId));
        ed.start();
        // start then join runs the edit on its own thread and waits for it to end.
        ed.join();
        assertNull(ed.getError());
        // A successful edit reports the events 12, 13, 14 and 15 in that order.
        assertEquals(List.of(12, 13, 14, 15), ids);
        assertTrue(name(f).contains("NEW"));
        assertTrue(new Hdr(new File(studyDir("2").getParentFile(), "studydb.hd").getPath()).getString(study("2")).startsWith("NEW"));

        // an edit of what the cache does not hold fails and still finishes
        ids.clear();
        DicomFileEditor none = new DicomFileEditor(edit("STUDY", "[0x0020][0x000d]", UID + "404", "[0x0010][0x0010]=X\n"), true);
        none.addEditListener(e -> ids.add(e.eventId));
        // run here executes the edit on the test thread; an unknown study yields an error and only
        // event 15.
        none.run();
        assertNotNull(none.getError());
        assertEquals(List.of(15), ids);
    }

    @Test
    void fsDeleteRemovesFilesAndRecords() throws Exception {
        File f = storeLocally("3");
        // Deleting the only image of a study removes its file, the now empty study folder and the
        // study's entry in studydb.hd.
        Status s = ArchiveFactory.getArchive(root).delete(QueryLevel.getQueryLevel("IMAGE"), study("3"), series("3"), sop("3"), new DicomCacheService());
        assertEquals(Status.OK, s);
        assertFalse(f.exists());
        assertFalse(studyDir("3").exists());
        assertNull(new Hdr(new File(studyDir("3").getParentFile(), "studydb.hd").getPath()).getString(study("3")));
    }

    /**
     * Reads the first column of the first row; the query must return a row.
     */
    static int count(Connection c, String sql, String uid) throws Exception {
        PreparedStatement s = c.prepareStatement(sql);
        s.setString(1, uid);
        ResultSet rs = s.executeQuery();
        rs.next();
        return rs.getInt(1);
    }

    @Test
    void dbStoreInsertsRowsEditUpdatesThemDeleteRemovesThem() throws Exception {
        try (Connection c = schema(MARIADB, "root", "mysql.sql")) {
            useDb(MARIADB, "root");
            // With a database, dicomStore answers 0 on success.
            assertEquals(0, new DicomCacheService().dicomStore(image("4"), "CALLING", "PJ_SCP", false));
            // The file's location comes from InstanceTable, not from a folder layout.
            PreparedStatement q = c.prepareStatement("SELECT Path FROM InstanceTable WHERE ImageUID=?");
            q.setString(1, sop("4"));
            ResultSet rs = q.executeQuery();
            assertTrue(rs.next());
            File f = new File(rs.getString(1));
            assertTrue(f.isFile(), f.getPath());
            assertEquals(1, count(c, "SELECT COUNT(*) FROM StudyLevel WHERE StuInsUID=? AND PatParent='PID4'", study("4")));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM SeriesLevel WHERE SerInsUID=?", series("4")));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM ImageLevel WHERE SOPInsUID=?", sop("4")));

            // A patient-level edit keyed by PID4, run on this thread, must rewrite both the file
            // and the PatientLevel row.
            DicomFileEditor ed = new DicomFileEditor(edit("PATIENT", "[0x0010][0x0020]", "PID4", "[0x0010][0x0010]=NEW^NAME\n"), false);
            ed.run();
            assertNull(ed.getError());
            assertTrue(name(f).contains("NEW"));
            assertEquals(1, count(c, "SELECT COUNT(*) FROM PatientLevel WHERE PatNam='NEW^NAME' AND PatID=?", "PID4"));

            // The delete goes through the same archive call as the file case and must remove the
            // file and both rows.
            Status s = ArchiveFactory.getArchive(root).delete(QueryLevel.getQueryLevel("IMAGE"), study("4"), series("4"), sop("4"), new DicomCacheService());
            assertEquals(Status.OK, s);
            assertFalse(f.exists());
            assertEquals(0, count(c, "SELECT COUNT(*) FROM ImageLevel WHERE SOPInsUID=?", sop("4")));
            assertEquals(0, count(c, "SELECT COUNT(*) FROM InstanceTable WHERE ImageUID=?", sop("4")));
        }
    }

    @Test
    void sqlDaoFindsPathsOnPostgres() throws Exception {
        String url = "jdbc:postgresql://127.0.0.1:5432/dicomtest";
        // PostgreSQL gets the same schema file as MariaDB.
        try (Connection c = schema(url, "postgres", "mysql.sql")) {
            Statement s = c.createStatement();
            // The rows link upwards through their parent columns: image to series, series to
            // study, study to patient.
            s.execute("INSERT INTO StudyLevel (StuInsUID, PatParent) VALUES ('1.5', 'PID5')");
            s.execute("INSERT INTO SeriesLevel (SerInsUID, StuParent) VALUES ('2.5', '1.5')");
            s.execute("INSERT INTO ImageLevel (SOPInsUID, SerParent) VALUES ('3.5', '2.5')");
            s.execute("INSERT INTO InstanceTable (ImageUID, Path) VALUES ('3.5', '/d/st/se/i.dcm')");
            useDb(url, "postgres");
            SqlDao dao = SqlDao.getInstance();
            assertEquals("2.5", dao.getSeriesUidForInstance("3.5"));
            assertEquals("1.5", dao.getStudyUidForSeries("2.5"));
            assertEquals("PID5", dao.getPatientUidForStudy("1.5"));
            assertEquals("/d/st/se/i.dcm", dao.getImagePath("3.5"));
            // The study's path is the image path two folders up: /d/st/se/i.dcm gives /d/st; File
            // makes the separator match the platform.
            assertEquals(new File("/d/st").getPath(), dao.getPathToStudy("1.5"));
        }
    }
}
