/*
 * Runs an in-process Apache FtpServer on the loopback address and drives FTPClient against it. The
 * server has one writable user whose home is a JUnit temporary folder. startServer builds it once
 * before all tests and stopServer stops it after them. The public start and host helpers are also
 * reused by another test to serve its own folder. The main test uploads a gzip file, lists it,
 * downloads it three ways, then deletes it and an empty folder, checking each effect on disk; the
 * other test checks that a wrong password is refused.
 */
package ncase.ftp;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.impl.DefaultFtpServer;
import org.apache.ftpserver.ftplet.UserManager;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class FTPClientTest {
    @TempDir
    static Path home;
    static FtpServer server;
    static String host;

    /** A started FTP server on 127.0.0.1 (port 0: a free one) with one user who may write in home. */
    public static FtpServer start(int port, String name, String pw, Path home) throws Exception {
        FtpServerFactory sf = new FtpServerFactory();
        ListenerFactory lf = new ListenerFactory();
        lf.setServerAddress("127.0.0.1");
        lf.setPort(port);
        // The listener is registered under the name "default", which host looks up later; renaming
        // one without the other breaks host.
        sf.addListener("default", lf.createListener());
        UserManager users = new PropertiesUserManagerFactory().createUserManager();
        BaseUser user = new BaseUser();
        user.setName(name);
        user.setPassword(pw);
        user.setHomeDirectory(home.toString());
        // WritePermission lets the user store, delete and remove folders; without it the upload
        // and deletes in the tests would be refused.
        user.setAuthorities(List.of(new WritePermission()));
        users.save(user);
        sf.setUserManager(users);
        FtpServer s = sf.createServer();
        s.start();
        return s;
    }

    /** "127.0.0.1:port" of a server that start made. */
    public static String host(FtpServer s) {
        // Reads the port from the running listener, so with port 0 it gives the port the system
        // chose; the cast holds for servers made by FtpServerFactory as in start.
        return "127.0.0.1:" + ((DefaultFtpServer) s).getListener("default").getPort();
    }

    @BeforeAll
    static void startServer() throws Exception {
        server = start(0, "joe", "pw", home);
        host = host(server);
    }

    @AfterAll
    static void stopServer() {
        server.stop();
    }

    @Test
    void storeListGetAndDelete() throws Exception {
        byte[] data = "DICM pixel bytes".getBytes();
        ByteArrayOutputStream gz = new ByteArrayOutputStream();
        // Closing the gzip stream before gz is read writes the gzip trailer, so gz.size() is the
        // full compressed length used in the checks below.
        try (GZIPOutputStream out = new GZIPOutputStream(gz)) {
            out.write(data);
        }
        Path local = Files.write(home.resolve("local.bin"), gz.toByteArray());
        Files.createDirectory(home.resolve("empty"));

        FTPClient ftp = new FTPClient(host);
        ftp.login("joe", "pw");
        ftp.setType(FTPTransferType.BINARY);
        ftp.put(local.toString(), "a.dcm.gz");
        String[] lines = ftp.dir("/", true);
        // The long listing must show the file with its compressed size as a separate word; on
        // failure the message prints every line.
        assertTrue(List.of(lines).stream().anyMatch(l -> l.endsWith(" a.dcm.gz") && l.contains(" " + gz.size() + " ")), String.join("\n", lines));
        assertTrue(List.of(ftp.dir("/")).contains("a.dcm.gz"));

        assertArrayEquals(gz.toByteArray(), ftp.get("a.dcm.gz"));
        int[] soFar = new int[1];
        // With the flag set, the returned bytes are the ungzipped content, while the callback's
        // last value must equal the compressed size.
        assertArrayEquals(data, ftp.get("a.dcm.gz", b -> soFar[0] = b, true));
        assertEquals(gz.size(), soFar[0]);
        try (InputStream in = ftp.getInputStream("a.dcm.gz")) {
            assertArrayEquals(gz.toByteArray(), in.readAllBytes());
        }

        ftp.delete("a.dcm.gz");
        assertFalse(Files.exists(home.resolve("a.dcm.gz")));
        // Deleting a file that is no longer there must raise FTPException.
        assertThrows(FTPException.class, () -> ftp.delete("a.dcm.gz"));
        ftp.rmdir("empty");
        assertFalse(Files.exists(home.resolve("empty")));
        ftp.quit();
    }

    @Test
    void wrongPasswordIsRefused() throws Exception {
        FTPClient ftp = new FTPClient(host);
        FTPException e = assertThrows(FTPException.class, () -> ftp.login("joe", "nope"));
        // 530 is the FTP reply code for a refused login, and the exception message is expected to
        // start with the server's reply code.
        assertTrue(e.getMessage().startsWith("530"), e.getMessage());
        ftp.quit();
    }
}
