/*
 * Writes a Micas header and data pair next to an unrelated text file, then reads them through
 * MicasFileList twice. The first read uses a file: URL, the second an FTP server serving the same
 * folder. readFirst does the shared steps in order: setLogin, initFields, doQuery. It then expects
 * a single row whose Description comes from the header's annotation, and data read as a short
 * array.
 */
package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import ncase.ftp.FTPClientTest;
import ncase.util.DataFile;

/** Micas header and data pairs listed and read from a folder and from an FTP server. */
class MicasFileListTest {
    @TempDir
    Path dir;

    static DataFile readFirst(String url) throws Exception {
        MicasFileList l = new MicasFileList(url);
        l.setLogin("micas:pw");
        l.initFields();
        l.doQuery();
        assertEquals(1, l.size());
        assertEquals("Heart", l.getFieldValue((String) l.getElementAt(0), "Description").trim());
        DataFile df = l.getDataFile(0, null);
        // The message shows the data when it is not a short array.
        assertTrue(df.getData() instanceof short[], String.valueOf(df.getData()));
        return df;
    }

    @Test
    void headerAndDataListedAndReadLocallyAndOverFtp() throws Exception {
        // setProperty returns the old home, which the finally block puts back.
        String home = System.setProperty("user.home", dir.toString()); // the list caches its rows below the home folder
        Path micas = Files.createDirectories(dir.resolve("micas"));
        Files.writeString(micas.resolve("a_view.hd"), "type=view\nannotation=Heart\nsize of dimension[0]=1\nsize of dimension[1]=2\n"
            + "size of dimension[2]=2\nbytes per pixel=2\ndata offset in bytes=0\nimagedata byte order=littleendian\n");
        // The header gives 1×2×2 pixels of 2 bytes, so 8 little-endian bytes: 1,0 reads as 1,
        // giving 1, 2, 3, 4.
        Files.write(micas.resolve("a_view.dt"), new byte[] { 1, 0, 2, 0, 3, 0, 4, 0 });
        // With this file present, a size of 1 shows that only the header and data pair is listed.
        Files.writeString(micas.resolve("notes.txt"), "not a header");
        assertArrayEquals(new short[] { 1, 2, 3, 4 }, (short[]) readFirst("file:/" + micas).getData());

        // The FTP root is dir, so the path /micas reaches the same folder as the local read.
        FtpServer ftp = FTPClientTest.start(0, "micas", "pw", dir);
        try {
            DataFile df = readFirst("ftp://" + FTPClientTest.host(ftp) + "/micas");
            assertArrayEquals(new short[] { 1, 2, 3, 4 }, (short[]) df.getData());
        } finally {
            ftp.stop();
            System.setProperty("user.home", home);
        }
    }
}
