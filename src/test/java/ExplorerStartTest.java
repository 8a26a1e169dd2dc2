/*
 * Checks the workstation's main flow end to end: the test writes one image straight into a
 * DicomServer's cache folder, starts that server on a free port and rewrites the settings so a
 * data source named Server points at it with saved column settings. LoginTest.runMain then runs
 * this class's main with those settings; main starts the program, logs in, waits for the patient
 * to show in the explorer's tree and checks the list's columns. The test fails on a non-zero run
 * or on any "Exception" in the output, and the server is closed even then.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Frame;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreeModel;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import ncase.dicom.DicomServer;
import ncase.query.DicomStudyList;
import ncase.query.ExplorerTool;
import ncase.query.TransferManagerTest;
import ncase.swing.LoginTest;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;

/** The workstation's main job from its start: log in, the explorer opens and lists a DICOM server's patient in the saved columns. */
class ExplorerStartTest {
    @TempDir
    Path dir;

    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void explorerOpensAfterLoginAndListsTheServersPatient() throws Exception {
        Path props = dir.resolve("server.txt");
        // These first settings put the cache under server/, which is where the server will serve
        // from.
        Files.writeString(props, "DicomCache.path=" + dir.resolve("server") + "\n");
        NCaseUI.init(props.toString());
        DicomFile f = new DicomFile(2, 2);
        String[] v = { "[0x0010][0x0020]", "ES42", "[0x0010][0x0010]", "START^ED", "[0x0020][0x000d]", "1.2.3.42", "[0x0008][0x0020]", "20240102",
            "[0x0020][0x000e]", "1.2.3.42.1", "[0x0008][0x0060]", "OT", "[0x0020][0x0013]", "1", "[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7",
            "[0x0008][0x0018]", "1.2.3.42.1.1" };
        // v holds tag and value pairs, so the loop steps by two.
        for (int i = 0; i < v.length; i += 2) f.put(v[i], v[i + 1]);
        // The store goes through a file: URL into the server's PJ_SCP folder, before the server
        // has started.
        new DicomStudyList("file:/" + dir.resolve("server/PJ_SCP")).store(new DataFile[] { f }, "CALLING");
        int port = TransferManagerTest.freePort();
        DicomServer server = new DicomServer(port, false);
        server.start();
        try {
            // The settings are rewritten before the program runs: the client cache moves to local/
            // so it is kept apart from the server's, and Fields[Server][1] saves Patient Name at
            // width 150 and Patient ID at 60.
            Files.writeString(props, "Desktop.timeout=0\nDicomCache.path=" + dir.resolve("local") + "\nDataSource[0].name=Server\nDataSource[0].type=dicom\n"
                + "DataSource[0].value=dicom://127.0.0.1:" + port + "/PJ_SCP/WS\nFields[Server][1]=Patient Name,150,Patient ID,60\n");
            String out = LoginTest.runMain(ExplorerStartTest.class, dir, props.toString());
            assertFalse(out.contains("Exception"), out);
        } finally {
            server.close();
        }
    }

    /** Runs the program and logs in; once a maximized ExplorerTool lists patient ES42 in its tree, closes it and exits 0 when
     *  the list shows the saved column settings first (name 150 wide), else 1. */
    public static void main(String[] args) throws Exception {
        Desktop.main(args);
        // One-element arrays let the lambda on the event thread hand its results back to this
        // thread.
        JInternalFrame[] app = { null };
        PatientTreeNode[] row = { null };
        // Up to 300 polls of 200 ms, about a minute; each pass types the login if it shows, then
        // looks for a maximized ExplorerTool whose tree holds the patient.
        for (int i = 0; i < 300 && app[0] == null; i++) {
            Thread.sleep(200);
            SwingUtilities.invokeAndWait(() -> {
                for (Frame f : Frame.getFrames()) {
                    JPasswordField pw = LoginTest.find(f, JPasswordField.class, null);
                    if (pw != null && pw.isShowing())
                        LoginTest.type(f, "bob", "secret1", "Log on...");
                    JInternalFrame frame = LoginTest.find(f, JInternalFrame.class, null);
                    JTree tree = LoginTest.find(f, JTree.class, null);
                    // The tree search runs only when the earlier checks pass, and it stores its
                    // row while testing it.
                    if (frame != null && frame.isMaximum() && frame.getContentPane().getComponent(0) instanceof ExplorerTool
                        && tree != null && (row[0] = lists(tree.getModel(), tree.getModel().getRoot())) != null)
                        app[0] = frame;
                }
            });
        }
        if (app[0] == null)
            System.exit(1);
        ListFields f = row[0].getListModel().getFields();
        // Expects Patient Name first at width 150, field 1 visible and field 2 hidden; any
        // difference exits 1.
        if (!"Patient Name".equals(f.getFieldName(0)) || f.getField(0).preferredWidth() != 150 || !f.getField(1).getVisible() || f.getField(2).getVisible())
            System.exit(1);
        // The close is queued first and the exit queued after it on the same event thread, so the
        // close runs before the program exits.
        SwingUtilities.invokeLater(app[0]::doDefaultCloseAction);
        SwingUtilities.invokeAndWait(() -> System.exit(0));
    }

    /** The row under node that starts with the patient ID, as the server's patient list shows it, else null. */
    static PatientTreeNode lists(TreeModel m, Object node) {
        // A depth-first search through the tree model that returns the first node whose text
        // starts with ES42.
        if (node.toString().startsWith("ES42"))
            return (PatientTreeNode) node;
        PatientTreeNode row = null;
        // Stops looking at further children as soon as one subtree has matched.
        for (int i = 0; row == null && i < m.getChildCount(node); i++)
            row = lists(m, m.getChild(node, i));
        return row;
    }
}
