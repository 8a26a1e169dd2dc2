/*
 * Builds small DICOM data sets in memory and stores them through DicomStudyList into file:
 * folders, a DICOMDIR or an FTP server. It then lists them through the patient, study, series and
 * image list models and the Local DataBase. Each list gets initFields before doQuery, as expand
 * does for a row's child list. The Local DataBase reads its folder from the DicomCache.path
 * property, so each test that sets it clears it in a finally block. Edits are awaited through the
 * EDIT_FINISHED data-file event before their results are read.
 */
package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.ftp.FTPClientTest;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.swing.BasicListModel;
import ncase.swing.ComboBox;

/** Patient, study, series and image lists over the local cache tree and over a DICOMDIR. */
public class LocalListsTest {
    static final String SOP = "[0x0008][0x0018]";
    @TempDir
    Path root;

    /** Two patients: P1 with two CT images in one series, P2 with one MR image. */
    static DicomFile[] images() {
        // Each row is patient ID, name, study UID, modality and instance number. The series UID is
        // the study UID plus ".1", and the SOP instance UID is the study UID plus ".1." plus the
        // instance number, so P1's second image is 1.2.3.1.1.2.
        String[][] v = { { "P1", "SMITH^JOHN", "1.2.3.1", "CT", "1" }, { "P1", "SMITH^JOHN", "1.2.3.1", "CT", "2" }, { "P2", "JONES^ANN", "1.2.3.2", "MR", "1" } };
        DicomFile[] f = new DicomFile[v.length];
        for (int i = 0; i < v.length; i++) {
            f[i] = new DicomFile(2, 2);
            f[i].put("[0x0010][0x0020]", v[i][0]);
            f[i].put("[0x0010][0x0010]", v[i][1]);
            f[i].put("[0x0020][0x000d]", v[i][2]);
            f[i].put("[0x0008][0x0020]", "20200115");
            f[i].put("[0x0020][0x000e]", v[i][2] + ".1");
            f[i].put("[0x0008][0x0060]", v[i][3]);
            f[i].put("[0x0020][0x0013]", v[i][4]);
            // Every image gets the same SOP class UID.
            f[i].put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7");
            f[i].put(SOP, v[i][2] + ".1." + v[i][4]);
        }
        return f;
    }

    /** The list the row expands into (a list of the caller's type), queried; the list tests of each source share it. */
    public static <T extends BasicListModel> T expand(BasicListModel l, int row) throws Exception {
        // The cast is unchecked, so a caller naming the wrong list type gets a ClassCastException
        // where the result is assigned.
        T child = (T) l.getExpansionInstance((String) l.getElementAt(row));
        child.initFields();
        child.doQuery();
        return child;
    }

    public static String value(BasicListModel l, int row, String field) {
        // The value is trimmed so that comparisons ignore blanks around the stored value.
        return l.getFieldValue((String) l.getElementAt(row), field).trim();
    }

    @Test
    void cacheTreeListedFilesReadAndAnImageDeleted() throws Exception {
        String scp = "file:/" + root.resolve("SCP");
        // Storing with calling AE "CALLING" puts the data in SCP/CALLING, with its studydb.hd
        // index file.
        new DicomStudyList(scp).store(images(), "CALLING");
        assertTrue(Files.exists(root.resolve("SCP/CALLING/studydb.hd")));

        DicomPatientList patients = new DicomPatientList(scp);
        patients.initFields();
        patients.doQuery();
        assertEquals(2, patients.size());
        // P1's two images share one study and one series, so each level has one row, while
        // getDataFiles on that row returns both images.
        DicomListModel studies = expand(patients, patients.findEntryWithValue("Patient ID", "P1"));
        assertEquals(1, studies.size());
        assertEquals(2, studies.getDataFiles(0, null).length);
        DicomListModel series = expand(studies, 0);
        assertEquals("CT", value(series, 0, "Modality"));
        assertEquals(2, series.getDataFiles(0, null).length);
        DicomListModel images = expand(series, 0);
        assertEquals(2, images.size());
        String sop = value(images, 0, "Image UID");
        assertEquals(sop, images.getDataFiles(0, null)[0].getString(SOP).trim());

        // Deleting the first image row removes it from storage: after the new query one image
        // remains, and it is the other one.
        images.deleteEntry((String) images.getElementAt(0));
        images.doQuery();
        assertEquals(1, images.size());
        assertNotEquals(sop, value(images, 0, "Image UID"));
        // With a cache path that has no folder yet, the query must give zero rows, and store must
        // create what it needs so the next query gives one.
        NCaseUI.addProperty("DicomCache.path", root.resolve("new").toString());
        try {
            LocalDataBase fresh = new LocalDataBase(); // a new workstation's: no cache folder yet
            fresh.doQuery();
            assertEquals(0, fresh.size());
            fresh.store(images()[2], "CALLING");
            fresh.doQuery();
            assertEquals(1, fresh.size());
            // root now holds the SCP and new folders, and two rows are expected.
            NCaseUI.addProperty("DicomCache.path", root.toString());
            LocalDataBase all = new LocalDataBase(); // the local storage roots
            all.doQuery();
            assertEquals(2, all.size());
        } finally {
            // Clearing the property keeps this test's cache path out of later tests.
            NCaseUI.addProperty("DicomCache.path", null);
        }
    }

    /** The study list of a file: archive folder, queried. */
    static DicomStudyRootList archive(Path folder) throws Exception {
        DicomStudyRootList l = new DicomStudyRootList("file://" + folder);
        l.initFields();
        l.doQuery();
        return l;
    }

    static String p1Name(DicomListModel l) {
        return value(l, l.findEntryWithValue("Patient ID", "P1"), "Patient Name");
    }

    /** Runs the explorer's header edit of row (local: as it passes for a file: URL) and waits for its end. */
    static void edit(DicomStudyList l, String row, String tag, String value, boolean local) throws Exception {
        // The latch is opened by the EDIT_FINISHED event; await gives false after 30 seconds,
        // which fails the test.
        CountDownLatch done = new CountDownLatch(1);
        l.addDataFileListener(e -> {
            if (e.eventId == DataFileEvent.EDIT_FINISHED)
                done.countDown();
        });
        Hdr h = new Hdr();
        h.put(tag, value);
        // The edit is at study level, with a header holding only the changed tag.
        l.editEntry("STUDY", h, row, local);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** Edit (a study field, no reason) and delete on the rows of the Local DataBase; the edit of a file: archive holding a study the cache holds too. */
    @Test
    void localDataBaseAndFileArchiveRowsEditedAndDeleted() throws Exception {
        // The same three images go into a cache folder and an archive folder, so the archive holds
        // a study that the cache holds too.
        new DicomStudyList("file:/" + root.resolve("cache/SCP")).store(images(), "CALLING");
        new DicomStudyList("file:/" + root.resolve("archive")).store(images(), "CALLING");
        NCaseUI.addProperty("DicomCache.path", root.resolve("cache").toString());
        try {
            LocalDataBase db = new LocalDataBase();
            db.doQuery();
            String p2 = (String) db.getElementAt(db.findEntryWithValue("Patient ID", "P2"));
            assertTrue(db.isDeletable(p2));
            String[] r = DicomEditorTable.StudyTable[2]; // the reason field, as DicomEditor makes it: a study field's edit needs none
            ComboBox reason = new ComboBox(DicomEditorTable.getValuesArray(r[DicomEditorTable.VALUES]), r[DicomEditorTable.VALIDATION_TYPE], true,
                r[DicomEditorTable.LABEL], 64);
            reason.setText("");
            assertTrue(reason.isValid());
            // Tag [0x0008][0x1030] is read back as the Study Description field; a new
            // LocalDataBase is queried so the value comes from storage, not from db's rows.
            edit(db, p2, "[0x0008][0x1030]", "EDITED", false);
            LocalDataBase again = new LocalDataBase();
            again.doQuery();
            assertEquals("EDITED", value(again, again.findEntryWithValue("Patient ID", "P2"), "Study Description"));
            // deleteEntry removes P2's study from the cache, so the next query finds no row for
            // P2.
            db.deleteEntry(p2);
            again.doQuery();
            assertEquals(-1, again.findEntryWithValue("Patient ID", "P2"));

            DicomStudyRootList archive = archive(root.resolve("archive"));
            edit(archive, (String) archive.getElementAt(archive.findEntryWithValue("Patient ID", "P1")), "[0x0010][0x0010]", "NEW^NAME", true);
            // Only the archive copy changes, and the list shows the name's caret as a space; the
            // cache folder keeps the old name.
            assertEquals("NEW NAME", p1Name(archive(root.resolve("archive"))));
            assertEquals("SMITH JOHN", p1Name(archive(root.resolve("cache/SCP"))));
        } finally {
            NCaseUI.addProperty("DicomCache.path", null);
        }
    }

    /** A DICOMDIR listed as the cache tree is; its study rows filtered by modality (P1's study holds a CT and an MR series). */
    @Test
    void dicomDirListedTheSameWay() throws Exception {
        DicomDir dir = new DicomDir();
        dir.path = root.resolve("DicomDir").toString();
        // copyOf keeps the three images and leaves a null fourth slot; each images() call makes
        // new objects, so changing f[3] leaves f[1] as it was.
        DicomFile[] f = Arrays.copyOf(images(), 4);
        f[3] = images()[1];
        // f[3] becomes an MR image in a second series of P1's study, so P1 has a CT series of two
        // images and an MR series of one.
        f[3].put("[0x0008][0x0060]", "MR");
        f[3].put("[0x0020][0x000e]", "1.2.3.1.2");
        f[3].put(SOP, "1.2.3.1.2.1");
        for (int i = 0; i < f.length; i++) {
            Path p = Files.write(root.resolve("IM" + i), f[i].serializeIOD(true));
            // addRecord must accept each written file; flush then writes the DICOMDIR.
            assertTrue(dir.addRecord(p.toString()));
        }
        dir.flush("TEST");

        DicomStudyRootList studies = new DicomStudyRootList("file:/" + dir.path);
        studies.initFields();
        studies.doQuery();
        assertEquals(2, studies.size());
        int p1 = studies.findEntryWithValue("Patient ID", "P1");
        DicomListModel series = expand(studies, p1);
        assertEquals(2, expand(series, series.findEntryWithValue("Modality", "CT")).size());
        DataFile[] files = studies.getDataFiles(p1, null);
        // These are all three of P1's images, across both series.
        assertEquals(3, files.length);
        assertEquals("SMITH^JOHN", files[0].getString("[0x0010][0x0010]").trim());

        // Each entry is modality, patient ID and the expected IDs in row order. CT gives P1; MR
        // gives both, with P2 first; C* with ID P2 gives none, since P2's only image is MR.
        String[][] filters = { { "CT", null, "P1" }, { "MR", null, "P2P1" }, { "C*", "P2", "" } };
        for (String[] q : filters) {
            // Both parameters are set on every round, with the ID set to null where the round
            // filters on no ID.
            studies.setParameter("[0x0008][0x0060]", q[0]);
            studies.setParameter("[0x0010][0x0020]", q[1]);
            studies.doQuery();
            String ids = "";
            for (int i = 0; i < studies.size(); i++)
                ids += value(studies, i, "Patient ID");
            assertEquals(q[2], ids, q[0] + " " + q[1]);
        }
    }

    /** The Local DataBase over two receiving-AE folders, each holding its own DICOMDIR of another patient, lists both patients. */
    @Test
    void localDataBaseOfTwoDicomDirsListsEachOwnPatient() throws Exception {
        // Folders AE0 and AE2 each get a DICOMDIR over a single file: images()[0] (P1) and
        // images()[2] (P2).
        for (int i : new int[] { 0, 2 }) {
            DicomDir dir = new DicomDir();
            dir.path = Files.createDirectories(root.resolve("cache/AE" + i)).resolve("DicomDir").toString();
            assertTrue(dir.addRecord(Files.write(root.resolve("cache/AE" + i + "/IM"), images()[i].serializeIOD(true)).toString()));
            dir.flush("TEST");
        }
        NCaseUI.addProperty("DicomCache.path", root.resolve("cache").toString());
        try {
            LocalDataBase db = new LocalDataBase();
            db.doQuery();
            assertNotEquals(-1, db.findEntryWithValue("Patient ID", "P1"));
            assertNotEquals(-1, db.findEntryWithValue("Patient ID", "P2"));
        } finally {
            NCaseUI.addProperty("DicomCache.path", null);
        }
    }

    /** An image row whose path is an ftp URL is read from the FTP server with the source's login. */
    @Test
    void imageOverFtpReadWithTheSourcesLogin() throws Exception {
        String scp = "file:/" + root.resolve("SCP");
        new DicomStudyList(scp).store(images(), "CALLING");
        DicomPatientList patients = new DicomPatientList(scp);
        patients.initFields();
        patients.doQuery();
        // Goes from patient P2 to its only study, then to its only series: the list of its one
        // image.
        DicomListModel images = expand(expand(expand(patients, patients.findEntryWithValue("Patient ID", "P2")), 0), 0);
        Files.write(root.resolve("IM.dcm"), ((DicomFile) images.getDataFiles(0, null)[0]).serializeIOD(true));
        // The FTP user's home is root, so IM.dcm sits at the top level of the server.
        FtpServer ftp = FTPClientTest.start(0, "joe", "ftp-pw1", root);
        try {
            String row = (String) images.getElementAt(0);
            // The row's Path field is replaced by an ftp URL to that copy, so getDataFiles must
            // fetch it over FTP.
            images.setElementAt(images.getFields().setFieldValue(row, "Path", "ftp://" + FTPClientTest.host(ftp) + "/IM.dcm"), 0);
            // The login is given as name:password and must match the server's user.
            images.setLogin("joe:ftp-pw1");
            DataFile f = images.getDataFiles(0, null)[0];
            assertEquals("JONES^ANN", f.getString("[0x0010][0x0010]", "" + f).trim());
        } finally {
            ftp.stop();
        }
    }
}
