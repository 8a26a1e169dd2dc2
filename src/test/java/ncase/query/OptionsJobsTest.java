package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.swing.DateField;
import ncase.tree.PatientTreeNode;
import ncase.util.Encoding;
import ncase.util.NCaseUI;

/** Jobs of the explorer's results on a study of the local cache: the header editor's input and the CD image. */
class OptionsJobsTest {
    @TempDir
    Path dir;
    LocalDataBase cache;
    String row;

    @BeforeEach
    void study() throws Exception {
        Files.writeString(dir.resolve("desktop.txt"), "DicomCache.path=" + dir.resolve("x") + "\n");
        NCaseUI.init(dir.resolve("desktop.txt").toString());
        new DicomStudyList("file:/" + dir.resolve("cache/SCP")).store(LocalListsTest.images(), "CALLING");
        cache = new LocalDataBase("file:/" + dir.resolve("cache"));
        cache.doQuery();
        row = (String) cache.getElementAt(cache.findEntryWithValue("Patient ID", "P1"));
    }

    /** "editselectionheader" hands DicomEditor the row's fields under the tags of its editors */
    @Test
    void studyRowFillsTheHeaderEditor() {
        Hashtable h = cache.getFields().getAllFieldValues(row, true);
        assertEquals("P1", h.get("[0x0010][0x0020]"));
        assertEquals("1.2.3.1", h.get("[0x0020][0x000d]"));
        new DateField("Patient Date Of Birth", "DATE").setText((String) h.get("[0x0010][0x0030]"));
    }

    /** a protected, encrypted CD image with the viewer, staged under the user's home (Windows path) */
    @Test
    void encryptedCDImage() throws Exception {
        Files.createDirectories(dir.resolve("local"));
        Files.writeString(dir.resolve("local/index.html"), "<html/>"); // part of an installed viewer
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            CountDownLatch done = new CountDownLatch(1);
            new CDImageMaker(new TreePath[] {new TreePath(new PatientTreeNode(row, cache))}, true, false, null, null, true,
                true, true, "CD1", "secret", q -> q.equals(cache.getLastQuery()) ? cache : null) {
                protected void doneAllTransfers() {
                    super.doneAllTransfers();
                    done.countDown();
                }
            };
            assertTrue(done.await(60, TimeUnit.SECONDS));
            Path stage = Path.of(CDImageMaker.getStagerPath());
            assertTrue(Files.readString(stage.resolve("criDmoiD"), java.nio.charset.StandardCharsets.ISO_8859_1)
                .startsWith("=======Begin Encrypted Data"));
            assertTrue(Files.readString(stage.resolve("desktop.txt"))
                .contains("Login.pw=" + new String(Encoding.encode("secret".getBytes()))));
            assertTrue(Files.readString(stage.resolve("Autorun.inf")).contains("label=CD1"));
            assertTrue(Files.exists(stage.resolve("local/dt.html")));
        } finally {
            System.setProperty("user.home", home);
        }
    }
}
