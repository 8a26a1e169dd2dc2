package ncase.dicom;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;

import ncase.util.DataSource;
import ncase.util.NCaseUI;

/**
 * A listening store box: a DICOM service on its own port, one DicomServiceManager per connection,
 * that files what it receives under root/boxAE/boxClientAE. close() stops the listener.
 */
public class DicomBox extends Thread {
    protected String root;
    protected String boxAE;
    protected String boxClientAE;
    protected boolean doGzip = NCaseUI.getBoolean("DicomCache.gzip", true);
    private final int port;
    private ServerSocket server;
    private boolean closed;

    public DicomBox(String name, int port, String boxAE, String boxClientAE) {
        this(name, port, boxAE, boxClientAE, NCaseUI.getLocalStudyRoot());
    }

    public DicomBox(String name, int port, String boxAE, String boxClientAE, String rootDir) {
        super(name);
        this.port = port;
        this.boxAE = boxAE;
        this.boxClientAE = boxClientAE;
        root = rootDir;
    }

    /** Binds the port, once, and registers the box under it; false when the box is closed. */
    protected synchronized boolean listen(int backlog) throws IOException {
        if (server == null && !closed) {
            server = new ServerSocket(port, backlog);
            NCaseUI.addService(port, this);
        }
        return !closed;
    }

    public void run() {
        try {
            if (!listen(50)) return;
            while (true) serve(server.accept());
        } catch (IOException e) {
            if (!closed) NCaseUI.trace("DicomBox", getName() + " on port " + port + ": " + e, 2);
        }
        if (NCaseUI.getService(port) == this) NCaseUI.removeService(port);
    }

    /** Serves one connection on its own thread. */
    protected void serve(Socket socket) {
        DicomServiceManager manager = new DicomServiceManager(socket, false);
        manager.setStudyRoot(root);
        manager.doCompress(doGzip);
        manager.start();
    }

    public synchronized void close() {
        closed = true;
        if (NCaseUI.getService(port) == this) NCaseUI.removeService(port);
        try {
            if (server != null) server.close();
        } catch (IOException e) {}
    }

    /** The box as a DICOM data source: dicom://localhost:port/boxAE/boxClientAE. */
    public DataSource getBoxDataSource() {
        DataSource rc = new DataSource();
        rc.name = getName();
        rc.type = "dicom";
        rc.queryString = "dicom://localhost:" + port + "/" + boxAE + "/" + boxClientAE;
        return rc;
    }
}
