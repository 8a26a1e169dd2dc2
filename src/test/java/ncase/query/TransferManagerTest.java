package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.Timer;
import javax.swing.tree.TreePath;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.dicom.DicomServer;
import ncase.ftp.FTPClientTest;
import ncase.swing.LoginTest;
import ncase.swing.PasswordDialogue;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/** Transfers from the explorer's result rows: copies as StudySelector.copySelection schedules them, CD images, ADAC files. */
public class TransferManagerTest {
    @TempDir
    Path dir;

    public static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    int port;

    /** Settings of a workstation whose cache (the Local DataBase) is dir/cache, and a DICOM server on port sharing them. */
    DicomServer server(String more) throws Exception {
        Path props = dir.resolve("desktop.txt");
        Files.writeString(props, "DicomCache.path=" + dir.resolve("cache") + "\nDicomCache.port=" + freePort() + "\n" + more);
        NCaseUI.init(props.toString());
        DicomServer server = new DicomServer(port = freePort(), false);
        server.start();
        return server;
    }

    /** Sends urls of the query's list to target with the explorer's copier, its lists from lists, and waits for the end. */
    static void send(ListModelProvider lists, String query, String[] urls, String target) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        TransferManager copier = new TransferManager(null, "Copying...") {
            protected void doneAllTransfers() {
                done.countDown();
            }
        };
        copier.addQueryModelProvider(lists);
        copier.schedule(query, urls, target);
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    /** A CD image "CD1" of the rows with the viewer and a DICOMDIR (withPW, encrypted, pw as the CD dialog gives them), waited for. */
    static void cdImage(TreePath[] rows, boolean withPW, boolean encrypted, String pw, ListModelProvider lists) throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        new CDImageMaker(rows, true, false, null, null, true, withPW, encrypted, "CD1", pw, lists) {
            protected void doneAllTransfers() {
                super.doneAllTransfers();
                done.countDown();
            }
        };
        assertTrue(done.await(60, TimeUnit.SECONDS));
    }

    static long images(Path folder) throws Exception {
        try (var files = Files.walk(folder)) {
            return files.filter(f -> f.toString().contains(".dcm")).count();
        }
    }

    @Test
    void studyCopiedFromTheLocalCacheToADicomServer() throws Exception {
        DicomServer server = server("");
        try {
            String cache = "file:/" + dir.resolve("local");
            new DicomStudyList(cache + "/SCP").store(LocalListsTest.images(), "CALLING");
            LocalDataBase source = new LocalDataBase(cache);
            source.doQuery();
            int p1 = source.findEntryWithValue("Patient ID", "P1");

            send(q -> q.equals(source.getLastQuery()) ? source : null, source.getLastQuery(), source.getDataURLs(p1),
                "dicom://127.0.0.1:" + port + "/PJ_SCP/CLIENT");
            assertEquals(2, images(dir.resolve("cache/PJ_SCP/CLIENT"))); // both images of P1
        } finally {
            server.close();
        }
    }

    /** Copy and paste with the explorer's copier: a Local DataBase row sent to a server, a file: archive's study pasted onto the Local DataBase. */
    @Test
    void localDataBaseAsSourceAndTarget() throws Exception {
        DicomServer server = server("");
        try {
            DicomFile[] f = LocalListsTest.images();
            new DicomStudyList("file:/" + dir.resolve("cache/WS")).store(new DataFile[] { f[0], f[1] }, "CALLING"); // P1
            LocalDataBase db = new LocalDataBase();
            db.doQuery();
            DicomStudyRootList archive = new DicomStudyRootList("file://" + dir.resolve("archive"));
            archive.initFields();
            archive.store(f[2], "CALLING"); // P2
            archive.doQuery();

            Semaphore done = new Semaphore(0);
            StudySelector explorer = new StudySelector();
            explorer.setTransferManager(new TransferManager(null, "Copying...") {
                public void setVisible(boolean visible) { // no progress dialog without a display
                }

                protected void doneAllTransfers() {
                    done.release();
                }
            });
            explorer.copier.addQueryModelProvider(q -> archive.getLastQuery().equals(q) ? archive : null); // the tree's lists
            TreePath p1 = new TreePath(new PatientTreeNode((String) db.getElementAt(db.findEntryWithValue("Patient ID", "P1")), db));
            explorer.copySelection(new TreePath[] { p1 }, "dicom://127.0.0.1:" + port + "/PJ_SCP/CLIENT"); // Send to
            assertTrue(done.tryAcquire(60, TimeUnit.SECONDS));
            assertEquals(2, images(dir.resolve("cache/PJ_SCP/CLIENT")));

            explorer.copySelection(new TreePath[] { new TreePath(new PatientTreeNode((String) archive.getElementAt(0), archive)) }, p1); // Paste
            assertTrue(done.tryAcquire(60, TimeUnit.SECONDS));
            db.doQuery();
            assertTrue(db.findEntryWithValue("Patient ID", "P2") >= 0);
        } finally {
            server.close();
        }
    }

    /** A CD image with the viewer from the rows of a server's study (below its patient) and of the Local DataBase. */
    @Test
    void cdImageOfAServerStudyAndALocalDataBaseRow() throws Exception {
        DicomServer server = server("");
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            new DicomStudyList("file:/" + dir.resolve("cache/PJ_SCP")).store(LocalListsTest.images(), "CALLING"); // the server's archive
            DicomPatientList patients = new DicomPatientList("dicom://127.0.0.1:" + port + "/PJ_SCP/WS");
            patients.initFields();
            patients.doQuery();
            DicomListModel studies = LocalListsTest.expand(patients, patients.findEntryWithValue("Patient ID", "P1"));
            LocalDataBase db = new LocalDataBase();
            db.doQuery();
            TreePath[] rows = { new TreePath(new PatientTreeNode((String) studies.getElementAt(0), studies)),
                new TreePath(new PatientTreeNode((String) db.getElementAt(db.findEntryWithValue("Patient ID", "P2")), db)) };

            cdImage(rows, false, false, null, q -> patients.getLastQuery().equals(q) ? patients : null);
            Path stage = Path.of(CDImageMaker.getStagerPath());
            assertEquals(3, images(stage.resolve("DATA")));
            for (String f : new String[] { "desktop.txt", "dt.html", "applet.html" })
                assertTrue(Files.exists(stage.resolve("local").resolve(f)), f);
        } finally {
            System.setProperty("user.home", home);
            server.close();
        }
    }

    /** Images of a remote server that came from ADAC offer "Send to > Pegasys.."; its dialog fetches their native files over FTP. */
    @Test
    void adacFilesFetchedOverFtp() throws Exception {
        DicomServer server = server("LocalSavePath=" + dir.resolve("save") + "\n");
        FtpServer ftp = FTPClientTest.start(0, "admin", "pw", Files.createDirectories(dir.resolve("ftp/adac")).getParent());
        try {
            DicomFile[] f = LocalListsTest.images();
            for (int i = 0; i < f.length; i++)
                f[i].put("[0x0088][0x0130]", "/adac/" + i + ".img");
            new DicomStudyList("file:/" + dir.resolve("cache/PJ_SCP")).store(f, "CALLING"); // the server's archive
            Files.write(dir.resolve("ftp/adac/0.img"), new byte[] { 1, 2, 3 }); // 1.img is missing
            DicomStudyRootList pacs = new DicomStudyRootList("dicom://127.0.0.2:" + port + "/PJ_SCP/WS"); // not this host's own name
            pacs.setName("PACS");
            pacs.initFields();
            pacs.doQuery();
            DataFile[] p1 = pacs.getDataFiles(pacs.findEntryWithValue("Patient ID", "P1"), null);
            JMenuItem pegasys = new StudySelector().getSendToMenu(null, p1).getItem(0);
            assertEquals("127.0.0.2", pegasys.getClientProperty("FetchIP"));
            String[] media = (String[]) pegasys.getClientProperty("FetchIDS");
            Arrays.sort(media);
            assertEquals(List.of("/adac/0.img", "/adac/1.img"), List.of(media));

            Assumptions.assumeTrue(System.getenv("DISPLAY") != null);
            // the item as the explorer runs it, at the test server's port (FetchIP has FTP's port 21)
            LoginTest.runMain(TransferManagerTest.class, dir, dir.resolve("desktop.txt").toString(), FTPClientTest.host(ftp), media[0], media[1]);
            assertArrayEquals(new byte[] { 1, 2, 3 }, Files.readAllBytes(dir.resolve("save/adac/0.img")));
            assertFalse(Files.exists(dir.resolve("save/adac/1.img")));
        } finally {
            ftp.stop();
            server.close();
        }
    }

    /** Runs "Pegasys.." as the explorer's item does (settings, FTP host, media IDs): logs in as admin/pw and presses Close
     *  once the transfer is done; exits 1 if the password was saved with the user's settings. */
    public static void main(String[] args) throws Exception {
        NCaseUI.init(args[0]);
        JMenuItem pegasys = new JMenuItem();
        pegasys.putClientProperty("FetchIP", args[1]);
        pegasys.putClientProperty("FetchIDS", Arrays.copyOfRange(args, 2, args.length));
        new Timer(100, e -> {
            for (Window w : Window.getWindows())
                if (w instanceof PasswordDialogue && w.isShowing()) {
                    LoginTest.find(((PasswordDialogue)w).getContentPane(), JPasswordField.class, null).setText("pw");
                    LoginTest.find(((PasswordDialogue)w).getContentPane(), JButton.class, "OK").doClick();
                } else if (w instanceof AdacTransferDialogue && w.isShowing()) {
                    JButton close = LoginTest.find(((AdacTransferDialogue)w).getContentPane(), JButton.class, "Close");
                    if (close.isEnabled())
                        close.doClick();
                }
        }).start();
        new StudySelector().actionPerformed(new ActionEvent(pegasys, ActionEvent.ACTION_PERFORMED, "send=Adac"));
        System.exit(Files.readString(Path.of(System.getProperty("user.home"), ".ncase/profiles/default.txt")).contains("pw") ? 1 : 0);
    }
}
