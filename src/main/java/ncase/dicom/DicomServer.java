package ncase.dicom;

import java.io.IOException;
import java.net.ServerSocket;

import ncase.util.NCaseUI;

/**
 * The DICOM server: accepts connections on a port and serves each with its own
 * DicomServiceManager thread; registered in NCaseUI's service registry while it listens.
 * main reads a properties file (default dicomserver.txt) and listens on DicomService.port.
 */
public class DicomServer extends Thread {
    private final ServerSocket server;
    private final int port;
    private final boolean strictIODs;

    public DicomServer(int port, boolean strictIODs) throws IOException {
        super("DicomServer[" + port + "]");
        server = new ServerSocket(port, NCaseUI.getInteger("DicomCache.maxConnections", 5));
        this.port = port;
        this.strictIODs = strictIODs;
        NCaseUI.addService(port, this);
    }

    public void run() {
        try {
            while (true) new DicomServiceManager(server.accept(), strictIODs).start();
        } catch (IOException e) {
            if (!server.isClosed()) NCaseUI.trace("DicomServer", "accept: " + e, 2);
        }
        close();
    }

    /** Stops listening; associations already running finish on their own. */
    public void close() {
        if (NCaseUI.getService(port) == this) NCaseUI.removeService(port);
        try {
            server.close();
        } catch (IOException e) {}
    }

    public static void main(String[] args) throws Exception {
        NCaseUI.init(args.length > 0 ? args[0] : "dicomserver.txt");
        new DicomServer(NCaseUI.getInteger("DicomService.port", 104), false).start();
        // background services (ager, forwarder, quarantine) are started here
    }
}
