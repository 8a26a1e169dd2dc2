/*
 * Tests a DicomServer started once for the class on a free port, with settings for the cache, a
 * C-MOVE receiver port for the client, a fast forwarder and two DicomUsers, boss in the admin
 * group and carl. Tests reach the server in three ways: raw associations and PDUs through
 * DicomServiceManager and DicomPDU, the list models that DicomPatientList, DicomStudyList and
 * QueryFactory build, and dcmtk's command-line tools, whose tests are skipped when a tool is not
 * on PATH. A PDU round trip over a local socket pair checks encoding, skipping of unknown
 * sub-items and context negotiation without the server. After each test the database settings are
 * cleared; after all tests the server is closed and must no longer be registered.
 */
package ncase.dicom;

import static ncase.query.LocalListsTest.expand;
import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.query.DicomListModel;
import ncase.query.DicomPatientList;
import ncase.query.DicomStudyList;
import ncase.query.QueryFactory;
import ncase.query.TransferManagerTest;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class DicomServerTest {
    static final String VERIFICATION = "1.2.840.10008.1.1", UID = "1.2.826.0.1.3680043.2.526.96.";
    static DicomServer server;
    static int port;
    static String root;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("dicomserver.txt");
        // DicomCache.port: the client's own C-MOVE receiver
        Files.writeString(props, "DicomCache.path=" + dir.resolve("study") + "\nDicomCache.port=" + TransferManagerTest.freePort() + "\nForwarder.checkInterval=1\n"
            + "DicomService.storagepw=\nDicomUser[boss].pw=boss-pw1\nDicomUser[boss].groups=admin\nDicomUser[carl].pw=carl-pw1\n");
        NCaseUI.init(props.toString());
        root = NCaseUI.getLocalStudyRoot();
        // The server's port is separate from the client's receiver port written above.
        port = TransferManagerTest.freePort();
        server = new DicomServer(port, false);
        server.start();
    }

    @AfterEach
    void noDb() throws Exception {
        DicomCacheServiceTest.useDb(null, null);
    }

    @AfterAll
    static void stop() {
        server.close();
        // Closing must also remove the server from NCaseUI's services.
        assertNull(NCaseUI.getService(port));
    }

    /** an association of the own client, null when refused */
    static DicomServiceManager associate(String callingAE, String sopClass) throws Exception {
        // associate answers true when the server refuses, so a refusal becomes null here; the
        // called AE is always PJ_SCP.
        DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", port), false);
        DicomPDU rq = new DicomPDU(1, callingAE, "PJ_SCP");
        rq.setAbstractSyntax(sopClass);
        return dsm.associate(rq) ? null : dsm;
    }

    @Test
    void echo() throws Exception {
        assertSame(server, NCaseUI.getService(port));
        DicomServiceManager dsm = associate("PJ_ADMIN", VERIFICATION);
        // The provider string's digits after its first three characters must read as at least 438.
        assertTrue(Integer.parseInt(dsm.getServiceProvider().substring(3)) >= 438);
        // ping sends the echo and readServiceObject reads its answer, whose status must be 0.
        dsm.ping();
        dsm.readServiceObject();
        assertEquals(0, dsm.getLastStatus());
        dsm.release();
    }

    @Test
    void unknownCallingAERefusedWhenNotPromiscuous() throws Exception {
        // Restored to true in finally, because other tests call in with AEs the server does not
        // know, such as DCMTK.
        NCaseUI.addProperty("DicomService.promiscuous", "false");
        try {
            assertNull(associate("STRANGER", VERIFICATION));
        } finally {
            NCaseUI.addProperty("DicomService.promiscuous", "true");
        }
    }

    @Test
    void echoFromDcmtk() throws Exception {
        dcmtk("echoscu");
        Process p = new ProcessBuilder("echoscu", "-aet", "DCMTK", "-aec", "PJ_SCP", "127.0.0.1", "" + port)
            .inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static void dcmtk(String... tools) {
        for (String t : tools)
            assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(d -> new File(d, t).canExecute()), "dcmtk's " + t + " is not installed");
    }

    /** runs a program to its successful end, returning its output */
    public static String run(String... cmd) throws Exception {
        // Output is merged with stderr and read to its end before waitFor, so the process cannot
        // stall on a full pipe; a non-zero exit fails with the output as message.
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        return out;
    }

    /** image i of series s (study.s, modality, description DESCs) of a study, made by dump2dcm in explicit VR */
    static String dcmtkImage(Path dir, String study, int s, int i, String modality) throws Exception {
        // For study X, s = 2 and i = 1 the SOP UID is X.2.1, and both the dump and the .dcm file
        // are named after it in dir.
        String sop = study + "." + s + "." + i, dump = dir.resolve(sop + ".txt").toString(), dcm = dir.resolve(sop + ".dcm").toString();
        // A text dump in dcmtk's format: patient DCMTK^PAT with ID DK96, series UID study.s,
        // series description DESC plus s.
        Files.writeString(Path.of(dump), "(0008,0016) UI =SecondaryCaptureImageStorage\n(0008,0018) UI [" + sop + "]\n"
            + "(0008,0060) CS [" + modality + "]\n(0008,103e) LO [DESC" + s + "]\n(0010,0010) PN [DCMTK^PAT]\n"
            + "(0010,0020) LO [DK96]\n(0020,000d) UI [" + study + "]\n(0020,000e) UI [" + study + "." + s + "]\n"
            + "(0020,0011) IS [" + s + "]\n(0020,0013) IS [" + i + "]\n");
        run("dump2dcm", "+te", dump, dcm);
        return dcm;
    }

    static void storescu(String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of("storescu", "-aet", "DCMTK", "-aec", "PJ_SCP", "127.0.0.1", "" + port));
        Collections.addAll(cmd, args);
        run(cmd.toArray(new String[0]));
    }

    /** the answers findscu gets at the study root for these keys */
    static String findscu(String... keys) throws Exception {
        // -S queries at the study root and -v makes findscu print the answers.
        List<String> cmd = new ArrayList<>(List.of("findscu", "-v", "-S", "-aet", "DCMTK", "-aec", "PJ_SCP", "127.0.0.1", "" + port));
        for (String k : keys) Collections.addAll(cmd, "-k", k);
        String out = run(cmd.toArray(new String[0]));
        // Keeps the output from the first "Find Response" on; without one, indexOf gives -1 and
        // the whole output is kept.
        return out.substring(Math.max(0, out.indexOf("Find Response")));
    }

    /** storescu files made by dump2dcm into the server and findscu them back at each level */
    @Test
    void storeAndFindFromDcmtk(@TempDir Path dir) throws Exception {
        dcmtk("dump2dcm", "storescu", "findscu");
        String study = UID + "4";
        // Two series go in: series 1 as CT and series 2 as MR.
        storescu(dcmtkImage(dir, study, 1, 1, "CT"), dcmtkImage(dir, study, 2, 1, "MR"));
        assertTrue(new File(root, "PJ_SCP/DCMTK/" + NCaseUI.uidToDirectory(study)).isDirectory());
        String out = findscu("QueryRetrieveLevel=STUDY", "StudyInstanceUID=" + study, "PatientName=DCMTK^P*");
        assertTrue(out.contains("[DCMTK PAT"), out); // the server answers names in the lists' form

        // A Modality key narrows the series to series 1, and a description wildcard *2 to series
        // 2.
        out = findscu("QueryRetrieveLevel=SERIES", "StudyInstanceUID=" + study, "SeriesInstanceUID", "Modality=CT");
        assertTrue(out.contains("[" + study + ".1]") && !out.contains("[" + study + ".2]"), out);
        out = findscu("QueryRetrieveLevel=SERIES", "StudyInstanceUID=" + study, "SeriesInstanceUID", "SeriesDescription=*2");
        assertTrue(out.contains("[" + study + ".2]") && !out.contains("[" + study + ".1]"), out);

        out = findscu("QueryRetrieveLevel=IMAGE", "StudyInstanceUID=" + study, "SeriesInstanceUID=" + study + ".2", "SOPInstanceUID");
        // Image-level answers also carry the study and series UIDs.
        assertTrue(out.contains("[" + study + ".2.1]") && out.contains("[" + study + "]") && out.contains("[" + study + ".2]"), out);
    }

    /**
     * dcmtk's stores keep their UIDs: explicit VR into an uncompressed cache (read back when the next
     * image of the series comes), and with big endian proposed first
     */
    @Test
    void storesFromDcmtkKeepTheirUIDs(@TempDir Path dir) throws Exception {
        dcmtk("dump2dcm", "storescu");
        String study = UID + "5";
        // Gzip is off only for the first two images and the setting is cleared afterwards, so the
        // second image of series 1 finds the first stored uncompressed.
        NCaseUI.addProperty("DicomCache.gzip", "false");
        try {
            storescu(dcmtkImage(dir, study, 1, 1, "CT"), dcmtkImage(dir, study, 1, 2, "CT"));
        } finally {
            NCaseUI.addProperty("DicomCache.gzip", null);
        }
        // -xb makes storescu propose big endian first.
        storescu("-xb", dcmtkImage(dir, study, 2, 1, "CT"));
        File at = new File(root, "PJ_SCP/DCMTK/" + NCaseUI.uidToDirectory(study));
        // Uncompressed files keep the .dcm ending, so both images of series 1 are counted.
        assertEquals(2, new File(at, NCaseUI.uidToDirectory(study + ".1")).list((d, n) -> n.endsWith(".dcm")).length);
        assertTrue(new File(at, NCaseUI.uidToDirectory(study + ".2")).isDirectory());
    }

    /** images whose alarm check failed wait in the pre-forward cache: nothing empties it */
    @Test
    void imagesStayInThePreForwardCache() throws Exception {
        // Nothing listens on this free port, so the alarm check for the stored image fails.
        NCaseUI.addProperty("AlarmService.url", "http://127.0.0.1:" + TransferManagerTest.freePort() + "/alarm");
        try {
            BackgroundServicesTest.store(port, UID + "6", "QU96");
        } finally {
            NCaseUI.addProperty("AlarmService.url", null);
        }
        String cache = NCaseUI.getLocalPreForwardCache();
        // Even backdated and given 3 seconds, several forwarder check intervals, the file stays.
        BackgroundServicesTest.backdate(cache);
        Thread.sleep(3000);
        assertEquals(1, BackgroundServicesTest.dcm(cache).size());
    }

    static DicomPDU.Context context(int id, String sopClass, String... syntaxes) {
        DicomPDU.Context c = new DicomPDU.Context(id);
        c.abstractSyntax = sopClass;
        for (String s : syntaxes) c.syntaxes.addElement(s);
        return c;
    }

    @Test
    void associationRoundTrip() throws Exception {
        // Port 0 picks a free loopback port; a is the client end and b the accepted end, and the
        // try closes all three.
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket a = new Socket("127.0.0.1", ss.getLocalPort()); Socket b = ss.accept()) {
            // out writes on the client side and in reads on the accepted side.
            DicomStream out = new DicomStream(a), in = new DicomStream(b);
            DicomPDU rq = new DicomPDU(1, "CALLING", "CALLED");
            rq.setAbstractSyntax("1.2.840.10008.5.1.4.1.2.2.1");
            rq.writePDU(out);
            DicomPDU got = new DicomPDU(in);
            assertEquals("CALLING", got.getCallingAE());
            assertEquals("CALLED", got.getCalledAE());
            assertEquals("1.2.840.10008.5.1.4.1.2.2.1", got.getAbstractSyntax());
            assertEquals(1, got.getContexts().size());
            // The received request carries these defaults.
            assertEquals(65536, got.getMaxPDU());
            assertEquals("1.2.826.0.1.3680043.2.526", got.getImplementation());
            assertEquals("DEX497", got.getServerVersion());

            // an unknown user information sub-item ahead of the known ones is skipped
            byte[] body = got.data, unknown = {0x58, 0, 0, 2, 7, 7};
            // Walks the items from offset 68 of the body, each a 4-byte header plus the length
            // read at +2, until the 0x50 user information item.
            int u = 68;
            while (body[u] != 0x50) u += 4 + DicomPDU.getShort(body, u + 2);
            // The new PDU is a 6-byte header with type 1 and the longer length, then the body up
            // to the end of the 0x50 item's header, then the unknown sub-item, then the rest of
            // the body.
            byte[] pdu = new byte[6 + body.length + unknown.length];
            pdu[0] = 1;
            DicomPDU.putInt(pdu, 2, body.length + unknown.length);
            System.arraycopy(body, 0, pdu, 6, u + 4);
            System.arraycopy(unknown, 0, pdu, 6 + u + 4, unknown.length);
            System.arraycopy(body, u + 4, pdu, 6 + u + 4 + unknown.length, body.length - u - 4);
            // Only the low length byte of the 0x50 item is raised, by the 6 bytes inserted.
            pdu[6 + u + 3] += unknown.length;
            // The raw bytes go straight onto the client's socket, past DicomStream.
            a.getOutputStream().write(pdu);
            got = new DicomPDU(in);
            assertEquals(65536, got.getMaxPDU());
            assertEquals("DEX497", got.getServerVersion());

            // the accept picks implicit VR whenever proposed and refuses what it cannot serve
            DicomPDU.Context unknownClass = context(3, "1.2.3.4", DicomPDU.IMPLICIT_LE),
                ct = context(5, "1.2.840.10008.5.1.4.1.1.2", "1.2.840.10008.1.2.1", DicomPDU.IMPLICIT_LE),
                jpeg = context(7, "1.2.840.10008.5.1.4.1.1.2", "1.2.840.10008.1.2.4.50");
            // Three contexts with ids 3, 5 and 7 are added to the one already proposed.
            Stream.of(unknownClass, ct, jpeg).forEach(got.getContexts()::addElement);
            assertTrue(got.includesQueryProposal() && got.includesStorageProposal());
            assertFalse(got.includesRetrieveProposal());
            // Building the accept sets a result on each context: 3 for the unknown class and 4 for
            // the jpeg context, while ct gets implicit VR although explicit was proposed first.
            DicomPDU ac = new DicomPDU(2, got.getCalledAE(), got.getCallingAE(), 0, got.getContexts(), true);
            assertEquals(3, unknownClass.result);
            assertEquals(DicomPDU.IMPLICIT_LE, got.getTransferSyntax(5));
            assertEquals(4, jpeg.result);
            // The accept goes the other way, written on the accepted side and read on the client
            // side.
            ac.writePDU(in);
            DicomPDU acIn = new DicomPDU(out);
            assertEquals(2, acIn.PDUType);
            assertEquals("CALLED", acIn.getCalledAE());
            // The requester takes the accepted contexts onto its own request and then reads the
            // syntax chosen for context 1.
            acIn.setContexts(rq.getContexts());
            assertEquals(DicomPDU.IMPLICIT_LE, rq.getTransferSyntax());
            assertEquals(1, rq.getPresentationId("1.2.840.10008.5.1.4.1.2.2.1"));
        }
    }

    static String url(String scheme) {
        // The calling AE is CLIENT; the scheme selects the list type, for example dicom or
        // dicom_s.
        return scheme + "://127.0.0.1:" + port + "/PJ_SCP/CLIENT";
    }

    /** the patients with that ID, queried through the patient list */
    static DicomListModel patients(String pid) throws Exception {
        DicomPatientList l = new DicomPatientList(url("dicom"));
        // The patient ID is set before initFields and doQuery.
        l.setParameter("[0x0010][0x0020]", pid);
        l.initFields();
        l.doQuery();
        return l;
    }

    /** the list QueryFactory makes for a study root data source of this server, not yet queried */
    static DicomListModel source(String login, boolean proxy) throws Exception {
        DataSource ds = new DataSource();
        ds.queryString = url("dicom_s");
        // login has the form user:password, or null for none.
        ds.name = "SERVER";
        ds.login = login;
        ds.isProxy = proxy;
        return (DicomListModel) QueryFactory.createQuery(ds);
    }

    static DicomListModel query(DicomListModel l) throws Exception {
        l.initFields();
        l.doQuery();
        return l;
    }

    /** the row of the list whose field has that value, null if none */
    static String row(DicomListModel l, String field, String value) {
        // Compares trimmed field values and returns the row itself, not its index.
        for (int i = 0; i < l.size(); i++)
            if (value.equals(l.getFieldValue((String) l.getElementAt(i), field).trim())) return (String) l.getElementAt(i);
        return null;
    }

    @Test
    void storeFindAndMoveThroughTheLists() throws Exception {
        String study = "1.2.826.0.1.3680043.2.526.98.1";
        DicomFile f = new DicomFile(2, 2);
        String[][] tags = {{"[0x0010][0x0020]", "P1"}, {"[0x0010][0x0010]", "SMITH^JOHN"}, {"[0x0020][0x000d]", study},
            {"[0x0008][0x0020]", "20200115"}, {"[0x0020][0x000e]", study + ".1"}, {"[0x0008][0x0060]", "CT"},
            {"[0x0020][0x0013]", "1"}, {"[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7"}, {"[0x0008][0x0018]", study + ".1.1"}};
        for (String[] t : tags) f.put(t[0], t[1]);
        new DicomStudyList(url("dicom")).store(f, "OT"); // C-STORE
        assertTrue(new File(root, "PJ_SCP/CLIENT/" + NCaseUI.uidToDirectory(study) + "/seriesdb.hd").isFile());

        // C-FIND at patient, study, series and image level
        DicomListModel patients = patients("P1");
        assertEquals(1, patients.size());
        // expand opens the list below a row, so two more expands from the study reach its images.
        DicomListModel studies = expand(patients, 0);
        assertEquals(1, studies.size());
        DicomListModel images = expand(expand(studies, 0), 0);
        assertEquals(study + ".1.1", images.getFieldValue((String) images.getElementAt(0), "Image UID").trim());

        // C-MOVE of the study to the client's receiver
        DataFile[] moved = studies.getDataFiles(0, null);
        assertEquals(study + ".1.1", moved[0].getString("[0x0008][0x0018]").trim());
        // Moved files land under CLIENT/PJ_SCP, the reverse of the stored files' PJ_SCP/CLIENT.
        assertTrue(new File(root, "CLIENT/PJ_SCP/" + NCaseUI.uidToDirectory(study)).isDirectory());
    }

    @Test
    void storeFindAndDeleteWithDb() throws Exception {
        try (Connection c = DicomCacheServiceTest.schema(DicomCacheServiceTest.MARIADB, "root", "mysql.sql")) {
            DicomCacheServiceTest.useDb(DicomCacheServiceTest.MARIADB, "root");
            String study = UID + "1", sop = study + ".1.1";
            BackgroundServicesTest.store(port, study, "DB96");
            // Each table with the column and value that pick this store's row; every one must hold
            // exactly one row.
            String[][] rows = {{"PatientLevel", "PatID", "DB96"}, {"StudyLevel", "StuInsUID", study},
                {"SeriesLevel", "SerInsUID", study + ".1"}, {"ImageLevel", "SOPInsUID", sop}, {"InstanceTable", "ImageUID", sop}};
            for (String[] r : rows)
                assertEquals(1, DicomCacheServiceTest.count(c, "SELECT COUNT(*) FROM " + r[0] + " WHERE " + r[1] + "=?", r[2]), r[0]);

            // C-FIND at patient, study, series and image level from the SQL lists
            DicomListModel patients = patients("DB96");
            assertEquals(1, patients.size());
            DicomListModel studies = expand(patients, 0);
            DicomListModel images = expand(expand(studies, 0), 0);
            assertEquals(sop, images.getFieldValue((String) images.getElementAt(0), "Image UID").trim());

            // N-DELETE through ArchiveDB
            studies.deleteEntry((String) studies.getElementAt(0));
            assertEquals(0, studies.size());
            // Only the patient row may remain after the delete; the study's folder must be gone
            // too.
            for (String[] r : rows)
                if (!r[0].startsWith("Patient"))
                    assertEquals(0, DicomCacheServiceTest.count(c, "SELECT COUNT(*) FROM " + r[0] + " WHERE " + r[1] + "=?", r[2]), r[0]);
            assertFalse(new File(root, "PJ_SCP/CLIENT/" + NCaseUI.uidToDirectory(study)).exists());
        }
    }

    /** the private services as the lists use them: rights, status, N-SET edit, N-DELETE from the file cache */
    @Test
    void rightsStatusEditAndDeleteThroughTheLists() throws Exception {
        String study = UID + "2";
        BackgroundServicesTest.store(port, study, "ED96");
        // carl may not delete, while boss, in the admin group, may.
        assertFalse(source("carl:carl-pw1", false).canDeleteServerInstances());
        DicomListModel boss = source("boss:boss-pw1", false);
        assertEquals(0, boss.getQueryProperties().size());
        assertTrue(boss.canDeleteServerInstances());

        Hdr edit = new Hdr();
        edit.put("[0x0010][0x0010]", "NEW^NAME");
        // The edit runs in the background, so the test polls getEditing every 50 ms until it ends.
        query(boss).editEntry("STUDY", edit, row(boss, "Study UID", study), false);
        while (boss.getEditing()) Thread.sleep(50);
        // A fresh source is queried to see the edit; the name comes back with a space where the
        // caret was.
        DicomListModel l = query(source("boss:boss-pw1", false));
        String entry = row(l, "Study UID", study);
        assertEquals("NEW NAME", l.getFieldValue(entry, "Patient Name").trim());

        l.deleteEntry(entry);
        assertNull(row(l, "Study UID", study));
        assertFalse(new File(root, "PJ_SCP/CLIENT/" + NCaseUI.uidToDirectory(study)).exists());
    }

    /** a proxy source fetches a series with one C-GET: the files come in the replies, nothing lands in the cache */
    @Test
    void proxyFetchesWithCGet() throws Exception {
        String study = UID + "3";
        BackgroundServicesTest.store(port, study, "PX96");
        // A proxy source with no login.
        DicomListModel l = query(source(null, true));
        // The study's row is expanded to its series list and the first series fetched.
        DataFile[] got = expand(l, l.getIndexOf(row(l, "Study UID", study))).getDataFiles(0, null);
        assertEquals(study + ".1.1", got[0].getString("[0x0008][0x0018]").trim());
        // Unlike the C-MOVE in storeFindAndMoveThroughTheLists, nothing lands under CLIENT/PJ_SCP.
        assertFalse(new File(root, "CLIENT/PJ_SCP/" + NCaseUI.uidToDirectory(study)).exists());
    }
}
