package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.dicom.DicomServer;
import ncase.util.NCaseUI;

/** A study of the local cache copied to a DICOM server, as StudySelector.copySelection schedules it. */
class TransferManagerTest {
    @TempDir
    Path dir;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @Test
    void studyCopiedFromTheLocalCacheToADicomServer() throws Exception {
        Path props = dir.resolve("dicomserver.txt");
        Files.writeString(props, "DicomCache.path=" + dir.resolve("server") + "\nDicomCache.port=" + freePort() + "\n");
        NCaseUI.init(props.toString());
        int port = freePort();
        DicomServer server = new DicomServer(port, false);
        server.start();
        try {
            String cache = "file:/" + dir.resolve("cache");
            new DicomStudyList(cache + "/SCP").store(LocalListsTest.images(), "CALLING");
            LocalDataBase source = new LocalDataBase(cache);
            source.doQuery();
            int p1 = source.findEntryWithValue("Patient ID", "P1");

            CountDownLatch done = new CountDownLatch(1);
            TransferManager copier = new TransferManager(null, "Copying...") {
                protected void doneAllTransfers() {
                    done.countDown();
                }
            };
            copier.addQueryModelProvider(q -> q.equals(source.getLastQuery()) ? source : null);
            copier.schedule(source.getLastQuery(), source.getDataURLs(p1), "dicom://127.0.0.1:" + port + "/PJ_SCP/CLIENT");
            assertTrue(done.await(60, TimeUnit.SECONDS));

            try (var stored = Files.walk(dir.resolve("server/PJ_SCP/CLIENT"))) {
                assertEquals(2, stored.filter(f -> f.toString().contains(".dcm")).count()); // both images of P1
            }
        } finally {
            server.close();
        }
    }
}
