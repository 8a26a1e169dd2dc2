package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.ftp.FTPClientTest;
import ncase.util.DataFile;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/** Patient, study, series and image lists over the local cache tree and over a DICOMDIR. */
class LocalListsTest {
    static final String SOP = "[0x0008][0x0018]";
    @TempDir
    Path root;

    /** Two patients: P1 with two CT images in one series, P2 with one MR image. */
    static DicomFile[] images() {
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
            f[i].put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7");
            f[i].put(SOP, v[i][2] + ".1." + v[i][4]);
        }
        return f;
    }

    static DicomListModel expand(DicomListModel l, int row) throws Exception {
        DicomListModel child = (DicomListModel) l.getExpansionInstance((String) l.getElementAt(row));
        child.initFields();
        child.doQuery();
        return child;
    }

    static String value(DicomListModel l, int row, String field) {
        return l.getFieldValue((String) l.getElementAt(row), field).trim();
    }

    @Test
    void cacheTreeListedFilesReadAndAnImageDeleted() throws Exception {
        String scp = "file:/" + root.resolve("SCP");
        new DicomStudyList(scp).store(images(), "CALLING");
        assertTrue(Files.exists(root.resolve("SCP/CALLING/studydb.hd")));

        DicomPatientList patients = new DicomPatientList(scp);
        patients.initFields();
        patients.doQuery();
        assertEquals(2, patients.size());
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

        images.deleteEntry((String) images.getElementAt(0));
        images.doQuery();
        assertEquals(1, images.size());
        assertNotEquals(sop, value(images, 0, "Image UID"));
        NCaseUI.addProperty("DicomCache.path", root.toString());
        try {
            LocalDataBase all = new LocalDataBase(); // the local storage roots
            all.doQuery();
            assertEquals(2, all.size());
        } finally {
            NCaseUI.addProperty("DicomCache.path", null);
        }
    }

    @Test
    void dicomDirListedTheSameWay() throws Exception {
        DicomDir dir = new DicomDir();
        dir.path = root.resolve("DicomDir").toString();
        DicomFile[] f = images();
        for (int i = 0; i < f.length; i++) {
            Path p = Files.write(root.resolve("IM" + i), f[i].serializeIOD(true));
            assertTrue(dir.addRecord(p.toString()));
        }
        dir.flush("TEST");

        DicomStudyRootList studies = new DicomStudyRootList("file:/" + dir.path);
        studies.initFields();
        studies.doQuery();
        assertEquals(2, studies.size());
        int p1 = studies.findEntryWithValue("Patient ID", "P1");
        DicomListModel images = expand(expand(studies, p1), 0);
        assertEquals(2, images.size());
        DataFile[] files = studies.getDataFiles(p1, null);
        assertEquals(2, files.length);
        assertEquals("SMITH^JOHN", files[0].getString("[0x0010][0x0010]").trim());
    }

    /** An image row whose path is an ftp URL is read from the FTP server with the source's login. */
    @Test
    void imageOverFtpReadWithTheSourcesLogin() throws Exception {
        String scp = "file:/" + root.resolve("SCP");
        new DicomStudyList(scp).store(images(), "CALLING");
        DicomPatientList patients = new DicomPatientList(scp);
        patients.initFields();
        patients.doQuery();
        DicomListModel images = expand(expand(expand(patients, patients.findEntryWithValue("Patient ID", "P2")), 0), 0);
        Files.write(root.resolve("IM.dcm"), ((DicomFile) images.getDataFiles(0, null)[0]).serializeIOD(true));
        FtpServer ftp = FTPClientTest.start(0, "joe", "ftp-pw1", root);
        try {
            String row = (String) images.getElementAt(0);
            images.setElementAt(images.getFields().setFieldValue(row, "Path", "ftp://" + FTPClientTest.host(ftp) + "/IM.dcm"), 0);
            images.setLogin("joe:ftp-pw1");
            DataFile f = images.getDataFiles(0, null)[0];
            assertEquals("JONES^ANN", f.getString("[0x0010][0x0010]", "" + f).trim());
        } finally {
            ftp.stop();
        }
    }
}
