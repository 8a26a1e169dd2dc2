/*
 * Tests the cache's background services: ageing, forwarding with a don't-forward rule, an e-mail
 * route and the out-box. Each test writes a settings file with check intervals of 1, starts
 * DicomServers on free ports, stores images into them by C-STORE, then polls the file system or
 * the database through waitFor for up to 30 seconds. Every started server is kept in a list and
 * closed after each test, and the database setting is cleared so the next test runs on the file
 * cache alone.
 */
package ncase.dicom;

import static org.junit.jupiter.api.Assertions.*;

import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.ServerSetup;
import jakarta.mail.internet.MimeMultipart;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import ncase.query.DicomStudyList;
import ncase.query.TransferManagerTest;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

class BackgroundServicesTest {
    /**
     * MARIADB is a database on the local host that the database variant of the ageing test needs.
     */
    static final String UID = "1.2.826.0.1.3680043.2.526.97.", MARIADB = "jdbc:mysql://127.0.0.1:3306/dicomtest";
    @TempDir Path dir;
    String root;
    final List<DicomServer> servers = new ArrayList<>();

    @AfterEach
    void stop() throws Exception {
        // Closes every server the test started and drops the database settings.
        servers.forEach(DicomServer::close);
        DicomCacheServiceTest.useDb(null, null);
    }

    /**
     * Extra settings are joined one per line after the defaults; check intervals of 1 make the
     * ager and forwarder poll often.
     */
    void init(String... props) throws Exception {
        Path f = dir.resolve("server.txt");
        Files.writeString(f, "DicomCache.path=" + dir.resolve("study") + "\nDicomService.storagepw=\nAger.checkInterval=1\n"
            + "Forwarder.checkInterval=1\n" + String.join("\n", props) + "\n");
        NCaseUI.init(f.toString());
        DicomCacheServiceTest.useDb(null, null);
        root = NCaseUI.getLocalStudyRoot();
    }

    int start(int port) throws Exception {
        // The server joins the list before it starts, so stop closes it even when start fails.
        DicomServer s = new DicomServer(port, false);
        servers.add(s);
        s.start();
        return port;
    }

    /**
     * A 2x2 image in which the series UID is study + ".1", the SOP UID study + ".1.1", and the
     * patient ID and name both equal name.
     */
    static DicomFile image(String study, String name) {
        DicomFile f = new DicomFile(2, 2);
        String[][] tags = {{"[0x0010][0x0020]", name}, {"[0x0010][0x0010]", name}, {"[0x0020][0x000d]", study},
            {"[0x0020][0x000e]", study + ".1"}, {"[0x0008][0x0060]", "OT"}, {"[0x0020][0x0013]", "1"},
            {"[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7"}, {"[0x0008][0x0018]", study + ".1.1"}};
        for (String[] t : tags) f.put(t[0], t[1]);
        return f;
    }

    static void store(int port, String study, String name) throws Exception {
        // A C-STORE to PJ_SCP calling as CLIENT, so the files land under PJ_SCP/CLIENT in the
        // cache.
        new DicomStudyList("dicom://127.0.0.1:" + port + "/PJ_SCP/CLIENT").store(image(study, name), "OT");
    }

    /** the DICOM files under a folder */
    static List<File> dcm(String folder) {
        // A missing folder or a failed walk gives an empty list, so waitFor just keeps polling.
        if (!new File(folder).exists()) return List.of();
        try (Stream<Path> s = Files.walk(Path.of(folder))) {
            // Counts both plain .dcm files and gzipped .dcm.gz files.
            return s.map(Path::toFile).filter(f -> f.getName().matches(".*\\.dcm(\\.gz)?")).toList();
        } catch (Exception e) {
            return List.of();
        }
    }

    /** makes the files under a folder older than the forwarder's minimum age */
    static void backdate(String folder) {
        // Sets each file's modification time 60 seconds back.
        dcm(folder).forEach(f -> f.setLastModified(System.currentTimeMillis() - 60000));
    }

    static boolean waitFor(BooleanSupplier done) throws Exception {
        // Checks every 200 ms until the deadline 30 seconds away; returns false on timeout.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(200))
            if (done.getAsBoolean()) return true;
        return false;
    }

    File at(String aes, String study) {
        // The folder of a study under root/aes, for example PJ_SCP/CLIENT.
        return new File(root, aes + "/" + NCaseUI.uidToDirectory(study));
    }

    @ParameterizedTest
    @ValueSource(booleans = {false, true})
    void ageingRemovesStudiesOlderThanMaxAge(boolean db) throws Exception {
        init("DicomCache.allowAutoDelete=true", "Dicomcache.maxAge=3600");
        Connection c = db ? DicomCacheServiceTest.schema(MARIADB, "root", "mysql.sql") : null;
        if (db) DicomCacheServiceTest.useDb(MARIADB, "root");
        int port = start(TransferManagerTest.freePort());
        store(port, UID + "1", "OLD^STUDY");
        store(port, UID + "2", "NEW^STUDY");
        // The old study's single file is taken before it is aged; in the file variant its
        // modification time moves 7,200,000 ms (two hours) back, and in the database variant its
        // ImageLevel row gets an InsertDate of 20000101.
        File old = dcm(at("PJ_SCP/CLIENT", UID + "1").getPath()).get(0);
        if (db) {
            PreparedStatement ps = c.prepareStatement("UPDATE ImageLevel SET InsertDate=20000101 WHERE SOPInsUID=?");
            ps.setString(1, UID + "1.1.1");
            ps.execute();
        } else old.setLastModified(System.currentTimeMillis() - 7200000);
        // Done once the file is gone and, with the database, its row count is 0; an error count of
        // -1 keeps the wait going.
        assertTrue(waitFor(() -> !old.exists() && (!db || rows(c, UID + "1.1.1") == 0)));
        // The newer study must keep its file and, with the database, its row.
        assertEquals(1, dcm(at("PJ_SCP/CLIENT", UID + "2").getPath()).size());
        if (db) {
            assertEquals(1, rows(c, UID + "2.1.1"));
            c.close();
        }
    }

    /**
     * Returns -1 on any failure, which waitFor predicates treat as not done yet.
     */
    static int rows(Connection c, String sop) {
        try {
            return DicomCacheServiceTest.count(c, "SELECT COUNT(*) FROM ImageLevel WHERE SOPInsUID=?", sop);
        } catch (Exception e) {
            return -1;
        }
    }

    @Test
    void forwardRuleSendsStudyOnAndLeavesDontForwardIfStudyBehind() throws Exception {
        init();
        int b = start(TransferManagerTest.freePort()); // B has no routes, so no forwarder of its own
        // B_SCP is registered as a node at port b, and the rule forwards stores made to PJ_SCP on
        // to B under the AE PJ_FWD.
        NCaseUI.addProperty("dicomnode[0]", "B_SCP/127.0.0.1/" + b);
        NCaseUI.addProperty("DicomCache.forwardFrom[0]", "*/PJ_SCP");
        NCaseUI.addProperty("DicomCache.forwardTo[0]", "dicom://127.0.0.1:" + b + "/B_SCP/PJ_FWD");
        // The test expects KEEP^ME to match *keep* on patient name, so that study must not be
        // forwarded.
        NCaseUI.addProperty("DicomCache.dontForwardIf[0]", "[0x0010][0x0010],*keep*");
        int a = start(TransferManagerTest.freePort());
        store(a, UID + "3", "SEND^ME");
        store(a, UID + "4", "KEEP^ME");
        String cache = NCaseUI.getLocalForwardCache();
        // Only SEND^ME enters the forward cache, as a single file.
        assertEquals(1, dcm(cache).size());
        backdate(cache);
        File atB = at("B_SCP/PJ_FWD", UID + "3");
        // The forward counts as done once B has a series index for the study and the forward cache
        // is empty.
        assertTrue(waitFor(() -> new File(atB, "seriesdb.hd").isFile() && dcm(cache).isEmpty()));
        assertTrue(new File(atB, NCaseUI.uidToDirectory(UID + "3.1") + "/imagedb.hd").isFile());
        assertFalse(at("B_SCP/PJ_FWD", UID + "4").exists());
        // KEEP^ME stays only where it was stored, and B never gets a folder for it.
        assertEquals(1, dcm(at("PJ_SCP/CLIENT", UID + "4").getPath()).size());
    }

    @Test
    void emailRouteMailsTheImage() throws Exception {
        // GreenMail listens for SMTP on a free local port.
        GreenMail mail = new GreenMail(new ServerSetup(TransferManagerTest.freePort(), "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            // The forward target's called AE is MAILTO, the AE that the mail[0] settings name.
            init("mail[0].ae=MAILTO", "mail[0].host=127.0.0.1", "mail[0].port=" + mail.getSmtp().getPort(),
                "mail[0].to=doc@example.org", "mail[0].from=pacs@example.org",
                "DicomCache.forwardFrom[0]=*/PJ_SCP", "DicomCache.forwardTo[0]=dicom://127.0.0.1:104/MAILTO/PJ_FWD");
            store(start(TransferManagerTest.freePort()), UID + "5", "MAIL^ME");
            backdate(NCaseUI.getLocalForwardCache());
            assertTrue(mail.waitForIncomingEmail(30000, 1));
            MimeMultipart mp = (MimeMultipart) mail.getReceivedMessages()[0].getContent();
            // ISO-8859-1 maps each byte to exactly one char, so string offsets equal byte offsets.
            String att = new String(mp.getBodyPart(0).getInputStream().readAllBytes(), StandardCharsets.ISO_8859_1);
            // A DICOM file carries "DICM" at bytes 128 to 131, after its 128-byte preamble.
            assertEquals("DICM", att.substring(128, 132));
            assertTrue(att.contains(UID + "5.1.1"));
        } finally {
            mail.stop();
        }
    }

    @Test
    void outBoxStoresAddedFilesToItsDestination() throws Exception {
        // Port a is for the destination server and box for the out-box service.
        int a = TransferManagerTest.freePort(), box = TransferManagerTest.freePort();
        String outbox = dir.resolve("outbox").toString();
        init("DicomOutBox.path=" + outbox, "DicomOutBox.port=" + box, "DicomOutBox.destination=dicom://127.0.0.1:" + a + "/B_SCP/OUTBOXSCU");
        start(a);
        // The out-box is started from the settings, so the test waits until NCaseUI has a
        // DicomOutBox under port box.
        assertTrue(waitFor(() -> NCaseUI.getService(box) instanceof DicomOutBox));
        ((DicomOutBox) NCaseUI.getService(box)).addFile(image(UID + "6", "OUT^BOX"));
        backdate(outbox);
        // Done once the destination has the series index and the out-box folder holds no DICOM
        // files.
        assertTrue(waitFor(() -> new File(at("B_SCP/OUTBOXSCU", UID + "6"), "seriesdb.hd").isFile() && dcm(outbox).isEmpty()));
    }
}
