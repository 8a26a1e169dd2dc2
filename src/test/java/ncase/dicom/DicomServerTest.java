package ncase.dicom;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.query.DicomListModel;
import ncase.query.DicomPatientList;
import ncase.query.DicomStudyList;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

class DicomServerTest {
    static final String VERIFICATION = "1.2.840.10008.1.1";
    static DicomServer server;
    static int port;
    static String root;

    @BeforeAll
    static void start(@TempDir Path dir) throws Exception {
        Path props = dir.resolve("dicomserver.txt");
        // DicomCache.port: the client's own C-MOVE receiver
        Files.writeString(props, "DicomCache.path=" + dir.resolve("study") + "\nDicomCache.port=" + freePort() + "\n");
        NCaseUI.init(props.toString());
        root = NCaseUI.getLocalStudyRoot();
        port = freePort();
        server = new DicomServer(port, false);
        server.start();
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @AfterAll
    static void stop() {
        server.close();
        assertNull(NCaseUI.getService(port));
    }

    /** an association of the own client, null when refused */
    static DicomServiceManager associate(String callingAE, String sopClass) throws Exception {
        DicomServiceManager dsm = new DicomServiceManager(new Socket("127.0.0.1", port), false);
        DicomPDU rq = new DicomPDU(1, callingAE, "PJ_SCP");
        rq.setAbstractSyntax(sopClass);
        return dsm.associate(rq) ? null : dsm;
    }

    @Test
    void echo() throws Exception {
        assertSame(server, NCaseUI.getService(port));
        DicomServiceManager dsm = associate("PJ_ADMIN", VERIFICATION);
        assertTrue(Integer.parseInt(dsm.getServiceProvider().substring(3)) >= 438);
        dsm.ping();
        dsm.readServiceObject();
        assertEquals(0, dsm.getLastStatus());
        dsm.release();
    }

    @Test
    void unknownCallingAERefusedWhenNotPromiscuous() throws Exception {
        NCaseUI.addProperty("DicomService.promiscuous", "false");
        try {
            assertNull(associate("STRANGER", VERIFICATION));
        } finally {
            NCaseUI.addProperty("DicomService.promiscuous", "true");
        }
    }

    @Test
    void echoFromDcmtk() throws Exception {
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
            .anyMatch(d -> new File(d, "echoscu").canExecute()), "dcmtk's echoscu is not installed");
        Process p = new ProcessBuilder("echoscu", "-aet", "DCMTK", "-aec", "PJ_SCP", "127.0.0.1", "" + port)
            .inheritIO().start();
        assertEquals(0, p.waitFor());
    }

    static DicomPDU.Context context(int id, String sopClass, String... syntaxes) {
        DicomPDU.Context c = new DicomPDU.Context(id);
        c.abstractSyntax = sopClass;
        for (String s : syntaxes) c.syntaxes.addElement(s);
        return c;
    }

    @Test
    void associationRoundTrip() throws Exception {
        try (ServerSocket ss = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
             Socket a = new Socket("127.0.0.1", ss.getLocalPort()); Socket b = ss.accept()) {
            DicomStream out = new DicomStream(a), in = new DicomStream(b);
            DicomPDU rq = new DicomPDU(1, "CALLING", "CALLED");
            rq.setAbstractSyntax("1.2.840.10008.5.1.4.1.2.2.1");
            rq.writePDU(out);
            DicomPDU got = new DicomPDU(in);
            assertEquals("CALLING", got.getCallingAE());
            assertEquals("CALLED", got.getCalledAE());
            assertEquals("1.2.840.10008.5.1.4.1.2.2.1", got.getAbstractSyntax());
            assertEquals(1, got.getContexts().size());
            assertEquals(65536, got.getMaxPDU());
            assertEquals("1.2.826.0.1.3680043.2.526", got.getImplementation());
            assertEquals("DEX497", got.getServerVersion());

            // an unknown user information sub-item ahead of the known ones is skipped
            byte[] body = got.data, unknown = {0x58, 0, 0, 2, 7, 7};
            int u = 68;
            while (body[u] != 0x50) u += 4 + DicomPDU.getShort(body, u + 2);
            byte[] pdu = new byte[6 + body.length + unknown.length];
            pdu[0] = 1;
            DicomPDU.putInt(pdu, 2, body.length + unknown.length);
            System.arraycopy(body, 0, pdu, 6, u + 4);
            System.arraycopy(unknown, 0, pdu, 6 + u + 4, unknown.length);
            System.arraycopy(body, u + 4, pdu, 6 + u + 4 + unknown.length, body.length - u - 4);
            pdu[6 + u + 3] += unknown.length;
            a.getOutputStream().write(pdu);
            got = new DicomPDU(in);
            assertEquals(65536, got.getMaxPDU());
            assertEquals("DEX497", got.getServerVersion());

            // the accept picks implicit VR whenever proposed and refuses what it cannot serve
            DicomPDU.Context unknownClass = context(3, "1.2.3.4", DicomPDU.IMPLICIT_LE),
                ct = context(5, "1.2.840.10008.5.1.4.1.1.2", "1.2.840.10008.1.2.1", DicomPDU.IMPLICIT_LE),
                jpeg = context(7, "1.2.840.10008.5.1.4.1.1.2", "1.2.840.10008.1.2.4.50");
            Stream.of(unknownClass, ct, jpeg).forEach(got.getContexts()::addElement);
            assertTrue(got.includesQueryProposal() && got.includesStorageProposal());
            assertFalse(got.includesRetrieveProposal());
            DicomPDU ac = new DicomPDU(2, got.getCalledAE(), got.getCallingAE(), 0, got.getContexts(), true);
            assertEquals(3, unknownClass.result);
            assertEquals(DicomPDU.IMPLICIT_LE, got.getTransferSyntax(5));
            assertEquals(4, jpeg.result);
            ac.writePDU(in);
            DicomPDU acIn = new DicomPDU(out);
            assertEquals(2, acIn.PDUType);
            assertEquals("CALLED", acIn.getCalledAE());
            acIn.setContexts(rq.getContexts());
            assertEquals(DicomPDU.IMPLICIT_LE, rq.getTransferSyntax());
            assertEquals(1, rq.getPresentationId("1.2.840.10008.5.1.4.1.2.2.1"));
        }
    }

    static DicomListModel expand(DicomListModel l, int row) throws Exception {
        DicomListModel child = (DicomListModel) l.getExpansionInstance((String) l.getElementAt(row));
        child.initFields();
        child.doQuery();
        return child;
    }

    @Test
    void storeFindAndMoveThroughTheLists() throws Exception {
        String url = "dicom://127.0.0.1:" + port + "/PJ_SCP/CLIENT", study = "1.2.826.0.1.3680043.2.526.98.1";
        DicomFile f = new DicomFile(2, 2);
        String[][] tags = {{"[0x0010][0x0020]", "P1"}, {"[0x0010][0x0010]", "SMITH^JOHN"}, {"[0x0020][0x000d]", study},
            {"[0x0008][0x0020]", "20200115"}, {"[0x0020][0x000e]", study + ".1"}, {"[0x0008][0x0060]", "CT"},
            {"[0x0020][0x0013]", "1"}, {"[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7"}, {"[0x0008][0x0018]", study + ".1.1"}};
        for (String[] t : tags) f.put(t[0], t[1]);
        new DicomStudyList(url).store(f, "OT"); // C-STORE
        assertTrue(new File(root, "PJ_SCP/CLIENT/" + NCaseUI.uidToDirectory(study) + "/seriesdb.hd").isFile());

        // C-FIND at patient, study, series and image level
        DicomPatientList patients = new DicomPatientList(url);
        patients.initFields();
        patients.doQuery();
        assertEquals(1, patients.size());
        DicomListModel studies = expand(patients, 0);
        assertEquals(1, studies.size());
        DicomListModel images = expand(expand(studies, 0), 0);
        assertEquals(study + ".1.1", images.getFieldValue((String) images.getElementAt(0), "Image UID").trim());

        // C-MOVE of the study to the client's receiver
        DataFile[] moved = studies.getDataFiles(0, null);
        assertEquals(study + ".1.1", moved[0].getString("[0x0008][0x0018]").trim());
        assertTrue(new File(root, "CLIENT/PJ_SCP/" + NCaseUI.uidToDirectory(study)).isDirectory());
    }
}
