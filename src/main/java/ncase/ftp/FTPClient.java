/*
 * Wraps a commons-net FTP client for the program. The constructor connects and switches to passive
 * mode, and each operation passes the library's success flag through check, which throws
 * FTPException carrying the server's last reply text. Downloads go through getInputStream, whose
 * stream must be closed to finish the transfer before the next command; get reads the whole stream
 * into memory and may gunzip it.
 */
package ncase.ftp;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

import org.apache.commons.net.ftp.FTPFile;
import org.apache.commons.net.ftp.FTPReply;

import ncase.util.StreamUtil;

/**
 * The program's FTP client session: connects on construction (port 21, or "host:port") and hands
 * each command to commons-net in passive mode. A refused command throws FTPException with the
 * server's reply.
 */
public class FTPClient {
    private final org.apache.commons.net.ftp.FTPClient ftp = new org.apache.commons.net.ftp.FTPClient();

    public FTPClient(String host) throws IOException, FTPException {
        int port = 21;
        int colon = host.indexOf(':');
        // Only a single colon splits host and port: "host:2121" uses port 2121, while a string
        // with several colons, such as an IPv6 literal, is used whole as the host on port 21.
        if (colon > 0 && colon == host.lastIndexOf(':')) {
            port = Integer.parseInt(host.substring(colon + 1));
            host = host.substring(0, colon);
        }
        ftp.connect(host, port);
        // A connect greeting that is not 2xx disconnects before throwing, so no socket is left
        // open.
        if (!FTPReply.isPositiveCompletion(ftp.getReplyCode())) {
            String reply = ftp.getReplyString().trim();
            ftp.disconnect();
            throw new FTPException(reply);
        }
        // Passive mode is set only after a successful connect and holds for every later data
        // transfer.
        ftp.enterLocalPassiveMode();
    }

    private void check(boolean ok) throws FTPException {
        if (!ok)
            throw new FTPException(ftp.getReplyString().trim());
    }

    public void setTimeout(int millis) throws IOException {
        // The first timeout covers the control connection socket and the second the data
        // connections.
        ftp.setSoTimeout(millis);
        ftp.setDataTimeout(millis);
    }

    public void login(String user, String password) throws IOException, FTPException {
        check(ftp.login(user, password));
    }

    public void quit() throws IOException {
        try {
            ftp.logout();
        } finally {
            // Disconnects even when logout throws.
            ftp.disconnect();
        }
    }

    public void setType(FTPTransferType type) throws IOException, FTPException {
        check(ftp.setFileType(type.code));
    }

    public byte[] get(String path) throws IOException, FTPException {
        return get(path, null, false);
    }

    /** Reads a remote file, telling the listener the bytes received; gunzips when asked. */
    public byte[] get(String path, FTPListener listener, boolean gunzip) throws IOException, FTPException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = getInputStream(path);
        try {
            byte[] buf = new byte[16384];
            int n;
            while ((n = in.read(buf)) >= 0) {
                out.write(buf, 0, n);
                if (listener != null)
                    listener.ftpSoFar(out.size());
            }
        } finally {
            // Closing completes the pending transfer, so a failed transfer reply surfaces here as
            // an IOException.
            in.close();
        }
        if (!gunzip)
            return out.toByteArray();
        in = new GZIPInputStream(new ByteArrayInputStream(out.toByteArray()));
        try {
            return StreamUtil.readAll(in);
        } finally {
            in.close();
        }
    }

    /** A stream over a remote file; closing it ends the transfer. */
    public InputStream getInputStream(String path) throws IOException, FTPException {
        InputStream in = ftp.retrieveFileStream(path);
        // A null stream means the server refused the transfer; check throws with its reply.
        check(in != null);
        return new FilterInputStream(in) {
            private boolean closed;

            public void close() throws IOException {
                // The guard keeps a second close from waiting on a transfer reply that has already
                // been read.
                if (closed)
                    return;
                closed = true;
                super.close();
                // Reads the final reply of the transfer; a failure turns into an IOException with
                // that reply.
                if (!ftp.completePendingCommand())
                    throw new IOException(ftp.getReplyString().trim());
            }
        };
    }

    /** LIST lines when full, else NLST names. */
    public String[] dir(String path, boolean full) throws IOException, FTPException {
        if (!full)
            return dir(path);
        FTPFile[] files = ftp.listFiles(path);
        // Success is judged from the last reply code rather than from the returned array.
        check(FTPReply.isPositiveCompletion(ftp.getReplyCode()));
        String[] lines = new String[files.length];
        for (int i = 0; i < files.length; i++)
            lines[i] = files[i].getRawListing();
        return lines;
    }

    public String[] dir(String path) throws IOException, FTPException {
        String[] names = ftp.listNames(path);
        // listNames returns null when the listing fails.
        check(names != null);
        return names;
    }

    public void put(String localPath, String remotePath) throws IOException, FTPException {
        InputStream in = new FileInputStream(localPath);
        try {
            check(ftp.storeFile(remotePath, in));
        } finally {
            // The local file is closed whether or not the store succeeded.
            in.close();
        }
    }

    public void delete(String path) throws IOException, FTPException {
        check(ftp.deleteFile(path));
    }

    public void rmdir(String path) throws IOException, FTPException {
        check(ftp.removeDirectory(path));
    }
}
