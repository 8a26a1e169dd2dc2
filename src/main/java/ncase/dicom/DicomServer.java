package ncase.dicom;

import java.io.IOException;
import java.net.Socket;

import ncase.util.NCaseUI;

/**
 * The DICOM server: a DicomBox that accepts connections on a port and serves each with its own
 * DicomServiceManager thread; registered in NCaseUI's service registry while it listens.
 * main reads a properties file (default dicomserver.txt) and listens on DicomService.port.
 * start() also starts the background services the properties ask for, and close() stops them: the
 * ager (DicomCache.allowAutoDelete), the forwarder (dicomcache.forwardto[i] routes) and an out-box
 * (DicomOutBox.path, .port, .destination). Images the alarm check delays stay in the pre-forward cache.
 */
public class DicomServer extends DicomBox {
    private final boolean strictIODs;
    private DicomAger ager;
    private DicomForwarder forwarder;
    private DicomOutBox outBox;

    public DicomServer(int port, boolean strictIODs) throws IOException {
        super("DicomServer[" + port + "]", port, null, null);
        this.strictIODs = strictIODs;
        listen(NCaseUI.getInteger("DicomCache.maxConnections", 5));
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
        super.run();
        close();
    }

    protected void serve(Socket socket) {
        new DicomServiceManager(socket, strictIODs).start();
    }

    /** Stops listening and the background services; associations already running finish on their own. */
    public void close() {
        super.close();
        if (ager != null) ager.abort();
        if (forwarder != null) forwarder.abort();
        if (outBox != null) outBox.close();
    }

    public static void main(String[] args) throws Exception {
        NCaseUI.init(args.length > 0 ? args[0] : "dicomserver.txt");
        new DicomServer(NCaseUI.getInteger("DicomService.port", 104), false).start();
    }
}
