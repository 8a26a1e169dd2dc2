package ncase.dicom;

import java.io.IOException;
import java.net.ServerSocket;

import ncase.util.NCaseUI;

/**
 * The DICOM server: accepts connections on a port and serves each with its own
 * DicomServiceManager thread; registered in NCaseUI's service registry while it listens.
 * main reads a properties file (default dicomserver.txt) and listens on DicomService.port.
 * start() also starts the background services the properties ask for, and close() stops them: the
 * ager (DicomCache.allowAutoDelete), the forwarder (dicomcache.forwardto[i] routes) and an out-box
 * (DicomOutBox.path, .port, .destination). Images the alarm check delays stay in the pre-forward cache.
 */
public class DicomServer extends Thread {
    private final ServerSocket server;
    private final int port;
    private final boolean strictIODs;
    private DicomAger ager;
    private DicomForwarder forwarder;
    private DicomOutBox outBox;

    public DicomServer(int port, boolean strictIODs) throws IOException {
        super("DicomServer[" + port + "]");
        server = new ServerSocket(port, NCaseUI.getInteger("DicomCache.maxConnections", 5));
        this.port = port;
        this.strictIODs = strictIODs;
        NCaseUI.addService(port, this);
    }

    public void start() {
        if (NCaseUI.getBoolean("DicomCache.allowAutoDelete")) (ager = new DicomAger()).start();
        if (NCaseUI.getString("dicomcache.forwardto[0]") != null) (forwarder = new DicomForwarder()).start();
        String box = NCaseUI.getString("DicomOutBox.path");
        if (box != null) {
            outBox = new DicomOutBox(NCaseUI.getInteger("DicomOutBox.port", 5104), box);
            outBox.setDefaultDestination(NCaseUI.getString("DicomOutBox.destination"));
            outBox.start();
        }
        super.start();
    }

    public void run() {
        try {
            while (true) new DicomServiceManager(server.accept(), strictIODs).start();
        } catch (IOException e) {
            if (!server.isClosed()) NCaseUI.trace("DicomServer", "accept: " + e, 2);
        }
        close();
    }

    /** Stops listening and the background services; associations already running finish on their own. */
    public void close() {
        if (NCaseUI.getService(port) == this) NCaseUI.removeService(port);
        if (ager != null) ager.abort();
        if (forwarder != null) forwarder.abort();
        if (outBox != null) outBox.close();
        try {
            server.close();
        } catch (IOException e) {}
    }

    public static void main(String[] args) throws Exception {
        NCaseUI.init(args.length > 0 ? args[0] : "dicomserver.txt");
        new DicomServer(NCaseUI.getInteger("DicomService.port", 104), false).start();
    }
}
