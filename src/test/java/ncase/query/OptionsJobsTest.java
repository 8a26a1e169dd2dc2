package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.Callable;

import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPasswordField;
import javax.swing.JPopupMenu;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.MenuElement;
import javax.swing.MenuSelectionManager;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleEditor;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SetRuleMaker;

import ncase.dicom.DicomFileEditor;
import ncase.dicom.DicomServer;
import ncase.protocols.ProtocolManager;
import ncase.swing.LoginTest;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * Jobs of the explorer's results on a study of the local cache (the header editor, the CD image, a hanging protocol
 * made in the Protocol Wizard) and of its options dialog. The dialogs run in a JVM of their own (main), where there is a display.
 */
class OptionsJobsTest {
    @TempDir
    Path dir;
    LocalDataBase cache;
    String row;

    @BeforeEach
    void study() throws Exception {
        Files.writeString(dir.resolve("desktop.txt"), "DicomCache.path=" + dir.resolve("x") + "\n");
        NCaseUI.init(dir.resolve("desktop.txt").toString());
        new DicomStudyList("file:/" + dir.resolve("cache/SCP")).store(LocalListsTest.images(), "CALLING");
        cache = new LocalDataBase("file:/" + dir.resolve("cache"));
        cache.doQuery();
        row = (String) cache.getElementAt(cache.findEntryWithValue("Patient ID", "P1"));
    }

    /** "editselectionheader" on the study row opens DicomEditor with the row's values; a new Patient ID (with its reason) reaches the files */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void studyRowEditedInTheHeaderEditor() throws Exception {
        Files.writeString(dir.resolve("desktop.txt"), "DicomCache.path=" + dir.resolve("cache") + "\n");
        runInOwnJvm("header");
        DataFile f = cache.getDataFiles(cache.findEntryWithValue("Patient ID", "P1"), null)[0];
        assertEquals("P9", f.getString("[0x0010][0x0020]").trim());
    }

    /** a protected, encrypted CD image with the viewer, staged under the user's home (Windows path) */
    @Test
    void encryptedCDImage() throws Exception {
        Files.createDirectories(dir.resolve("local"));
        Files.writeString(dir.resolve("local/index.html"), "<html/>"); // part of an installed viewer
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            TransferManagerTest.cdImage(new TreePath[] {new TreePath(new PatientTreeNode(row, cache))}, true, true, "secret",
                q -> q.equals(cache.getLastQuery()) ? cache : null);
            Path stage = Path.of(CDImageMaker.getStagerPath());
            assertTrue(Files.readString(stage.resolve("criDmoiD"), java.nio.charset.StandardCharsets.ISO_8859_1)
                .startsWith("=======Begin Encrypted Data"));
            assertTrue(Files.readString(stage.resolve("desktop.txt"))
                .contains("Login.pw=" + new String(Encoding.encode("secret".getBytes()))));
            assertTrue(Files.readString(stage.resolve("Autorun.inf")).contains("label=CD1"));
            assertTrue(Files.exists(stage.resolve("local/dt.html")));
        } finally {
            System.setProperty("user.home", home);
        }
    }

    /** A source added, the presets replaced and the mail quality and encryption changed in the options, Apply; a new load reads them back */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void optionsAppliedAndReadBackByANewLoad() throws Exception {
        Files.writeString(dir.resolve("desktop.txt"), "Mail.service=pop3://127.0.0.1/\nWindowPreset[0]=Soft,CT,900,1400,HU,wb\n"
            + "WindowPreset[1]=Bone,CT,-500,1500,HU,wb\n");
        runInOwnJvm("options");
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            NCaseUI.init(dir.resolve("desktop.txt").toString());
            NCaseUI.setUser("bob", "secret1"); // as the login does
            NCaseUI.readLocalProps();
        } finally {
            System.setProperty("user.home", home);
            NCaseUI.setUser(null, null);
        }
        assertEquals("dicom://localhost:104/SERVER/CLIENT", NCaseUI.getDataSource("Archive").queryString);
        WindowPreset[] w = NCaseUI.getAllPresetWindows("*");
        assertEquals(1, w.length);
        assertEquals("Lung", w[0].name);
        assertEquals(40, NCaseUI.getInteger("Mail.quality", 0));
        assertTrue(NCaseUI.getBoolean("Mail.encrypt"));
    }

    /** ServerOptions logs in to a running server, changes its forward rule (to tonight) and its substitution rule, Apply: the server's file holds them */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void serverOptionsRulesReachTheServersFile() throws Exception {
        Path file = dir.resolve("dicomserver.txt");
        Files.writeString(file, "DicomCache.path=" + dir.resolve("server") + "\nDicomUser[admin].pw=admin-pw1\nDicomUser[admin].groups=admin\n"
            + "dicomnode[0]=ARCH/arch.example/11112/S/0\ndicomnode[1]=CT1/ct1.example/104/QRS/0\nDicomCache.forwardFrom[0]=CT1/*\n"
            + "DicomCache.forwardTo[0]=dicom://arch.example:11112/ARCH/CT1\n[0x0008][0x0080][CT1].set.in=OLD\n");
        NCaseUI.init(file.toString());
        int port = TransferManagerTest.freePort();
        DicomServer server = new DicomServer(port, false);
        server.start();
        try {
            Files.writeString(dir.resolve("desktop.txt"), "DataSource[0].name=Server\nDataSource[0].type=dicom\n"
                + "DataSource[0].value=dicom://127.0.0.1:" + port + "/PJ_SCP/PJ_ADMIN\n");
            runInOwnJvm("server");
        } finally {
            server.close();
        }
        Hdr h = new Hdr(file.toString());
        assertEquals("19:00-07:30", h.getString("DicomCache.forwardAt[0]"));
        assertEquals("NEW", h.getString("[0x0008][0x0080][CT1].set.in"));
    }

    /** Runs OptionsJobsTest.main(job, settings) in a JVM with a display (the jobs open dialogs), its home under dir. */
    void runInOwnJvm(String job) throws Exception {
        LoginTest.runMain(OptionsJobsTest.class, Files.createDirectories(dir.resolve("home")), job, dir.resolve("desktop.txt").toString());
    }

    /** Logs in to the server of the first data source and changes its first forward rule and first substitution rule. */
    static void serverRules(ExplorerOptions o) throws Exception {
        ServerOptions so = LoginTest.find(o, ServerOptions.class, null);
        JTabbedPane tabs = LoginTest.find(so, JTabbedPane.class, null);
        SwingUtilities.invokeAndWait(() -> {
            LoginTest.find(so, JComboBox.class, null).setSelectedItem("Server");
            LoginTest.find(so, AbstractButton.class, "ping").doClick();
            LoginTest.find(so, JPasswordField.class, null).setText("admin-pw1");
            LoginTest.find(so, AbstractButton.class, "connect").doClick();
            Container forward = (Container) tabs.getComponentAt(3);
            LoginTest.find(forward, JTable.class, null).changeSelection(0, 0, false, false);
            ((JComboBox) forward.getComponent(1)).setSelectedItem("TONIGHT");
            LoginTest.find(forward, JButton.class, "Update Rule").doClick();
            Container sub = (Container) tabs.getComponentAt(4);
            LoginTest.find(sub, JTable.class, null).changeSelection(0, 0, false, false);
            SwingUtilities.invokeLater(() -> LoginTest.find(sub, JButton.class, "change").doClick()); // a modal editor
        });
        Window editor = shown(SubstitutionRuleEditor.class);
        SwingUtilities.invokeAndWait(() -> {
            LoginTest.find(LoginTest.find(editor, SetRuleMaker.class, null), JTextField.class, null).setText("NEW");
            LoginTest.find(editor, JButton.class, "Save").doClick();
        });
    }

    /** The modal window of that class once it shows. */
    static Window shown(Class type) throws Exception {
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Window w : Window.getWindows())
                if (type.isInstance(w) && w.isShowing()) return w;
        }
        throw new AssertionError(type + " not shown");
    }

    /** The header editor on the study row of P1 in the cache next to the settings: a new Patient ID and its reason, OK; waits for the edit. */
    static void headerEdit(Path cacheDir) throws Exception {
        LocalDataBase cache = new LocalDataBase("file:/" + cacheDir);
        cache.doQuery();
        PatientTreeNode study = new PatientTreeNode((String) cache.getElementAt(cache.findEntryWithValue("Patient ID", "P1")), cache);
        QueryResultsStep results = new QueryResultsStep();
        results.setRoot(study);
        results.getTree().setSelectionPath(new TreePath(study));
        SwingUtilities.invokeLater(() -> results.actionPerformed(new ActionEvent(results, 0, "editselectionheader"))); // modal
        DicomEditor editor = (DicomEditor) shown(DicomEditor.class);
        Container rows = editor.editorPanel; // label and editor by turns, in the order of DicomEditorTable.StudyTable
        if (!"P1".equals(((JTextField) rows.getComponent(1)).getText()))
            throw new AssertionError("the row's Patient ID not shown");
        SwingUtilities.invokeAndWait(() -> {
            ((JTextField) rows.getComponent(1)).setText("P9");
            ((JComboBox) rows.getComponent(5)).setSelectedItem("Initial Typing Error");
            ((JTextField) rows.getComponent(7)).setText(""); // the cache's 00000000 for no birth date
            LoginTest.find(editor, JButton.class, "OK").doClick();
        });
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            for (Thread t : Thread.getAllStackTraces().keySet())
                if (t instanceof DicomFileEditor) {
                    t.join();
                    return;
                }
        }
    }

    /** The options dialog as ExplorerTool's "preferences" opens it: the server rules ("server") or the user's own settings changed, Apply. */
    static void options(String job) throws Exception {
        ExplorerOptions o = new ExplorerOptions(null, "Explorer Options", NCaseUI.mailServiceEnabled());
        SwingUtilities.invokeAndWait(() -> o.setVisible(true));
        if ("server".equals(job))
            serverRules(o);
        else
            SwingUtilities.invokeAndWait(() -> {
                DataSourceEditor sources = LoginTest.find(o, DataSourceEditor.class, null);
                LoginTest.find(sources, JButton.class, "Add").doClick();
                LoginTest.find(sources, JTextField.class, null).setText("Archive");
                LoginTest.find(LoginTest.find(o, ModalityOptions.class, null), JTextArea.class, null).setText("Lung,CT,-1000,400,HU,wb\n");
                LoginTest.find(o, JSlider.class, null).setValue(40);
                LoginTest.find(o, JCheckBox.class, "Encrypt images").doClick();
            });
        SwingUtilities.invokeAndWait(() -> LoginTest.find(o, JButton.class, "Apply").doClick());
    }

    /** A protocol made in the Protocol Wizard from the results' menu (a rule on the study description, the series placed on a new page) and saved, then shown by the study icon's "Display" (vload) entry: its page holds that series. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void protocolWizardSavesAndVloadShows() throws Exception {
        runInOwnJvm("protocol");
    }

    /** Polls what on the event thread until it gives non-null (20 s). */
    static <T> T await(Callable<T> what) throws Exception {
        Object[] got = { null };
        for (int i = 0; i < 200 && got[0] == null; i++) {
            Thread.sleep(100);
            SwingUtilities.invokeAndWait(() -> {
                try {
                    got[0] = what.call();
                } catch (Exception e) {
                }
            });
        }
        assertNotNull(got[0]);
        return (T) got[0];
    }

    /** The popup menu a right click at x,y on c shows. */
    static JPopupMenu rightClick(Component c, int x, int y) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            for (int id : new int[] { MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED })
                c.dispatchEvent(new MouseEvent(c, id, 0, InputEvent.BUTTON3_DOWN_MASK, x, y, 1, id == MouseEvent.MOUSE_PRESSED, MouseEvent.BUTTON3));
        });
        return await(() -> (JPopupMenu)MenuSelectionManager.defaultManager().getSelectedPath()[0]);
    }

    /** The item of the menu whose text starts with text. */
    static JMenuItem item(MenuElement menu, String text) {
        for (MenuElement e : menu.getSubElements()) {
            if (e instanceof JPopupMenu) return item(e, text);
            if (((JMenuItem)e).getText().startsWith(text)) return (JMenuItem)e;
        }
        return null;
    }

    /** The bounds of the tree row of patient SMITH, once listed. */
    static Rectangle row(QueryResultsStep results) throws Exception {
        return await(() -> {
            JTree tree = results.getTree();
            for (int r = 0; r < tree.getRowCount(); r++)
                if (tree.getPathForRow(r).getLastPathComponent().toString().startsWith("SMITH")) return tree.getRowBounds(r);
            return null;
        });
    }

    static void click(JMenuItem item) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            MenuSelectionManager.defaultManager().clearSelectedPath();
            item.doClick();
        });
    }

    /** Runs the wizard from an explorer listing a local source, saves a protocol, shows it by vload; checks the page holds the series. */
    static void protocol(Path dir) throws Exception {
        DicomFile[] images = LocalListsTest.images();
        for (int i = 0; i < images.length; i++) {
            images[i].put("[0x0008][0x1030]", "CHEST ROUTINE");
            images[i].put("[0x0008][0x103e]", "PA");
        }
        new DicomStudyList("file:/" + dir.resolve("proto/SCP")).store(images, "CALLING");
        Files.writeString(dir.resolve("desktop.txt"), "DicomCache.path=" + dir.resolve("x") + "\nDataSource[0].name=Cache\n"
            + "DataSource[0].type=Local\nDataSource[0].value=file:/" + dir.resolve("proto/SCP") + "\n");
        NCaseUI.init(dir.resolve("desktop.txt").toString());
        StudySelector explorer = new StudySelector();
        QueryResultsStep results = explorer.getQueryResultsStep();
        JFrame frame = new JFrame();
        frame.getContentPane().add(explorer);
        frame.setSize(1000, 800);
        SwingUtilities.invokeAndWait(() -> {
            frame.setVisible(true);
            explorer.submitQueries();
        });
        Rectangle b = row(results);
        JTree tree = results.getTree();
        SwingUtilities.invokeAndWait(() -> tree.setSelectionRow(tree.getRowForLocation(b.x + 200, b.y + 5)));
        JMenuItem wizard = item(rightClick(tree, b.x + 200, b.y + 5), "Protocol Wizard");
        SwingUtilities.invokeLater(wizard::doClick); // modal
        Container w = await(() -> {
            for (Window d : Window.getWindows())
                if (d instanceof ProtocolWizard && d.isShowing()) return ((ProtocolWizard)d).getContentPane();
            return null;
        });
        SwingUtilities.invokeAndWait(() -> {
            LoginTest.find(w, JList.class, null).setSelectedValue("Study Description", false);
            LoginTest.find(w, JComboBox.class, null).setSelectedItem("Contains anywhere");
            LoginTest.find(w, JTextField.class, null).setText("chest");
            LoginTest.find(w, JButton.class, "Add").doClick();
            for (Component k : ((Container)w.getComponent(0)).getComponents())
                if (k instanceof JTextField) {
                    ((JTextField)k).setText("Chest"); // the protocol's name, the first field
                    break;
                }
            LoginTest.find(w, JButton.class, "Next").doClick();
        });
        ProtocolManager monitor = LoginTest.find(w, ProtocolManager.class, null);
        await(() -> monitor.getPage(0).getTvData(0)); // the study on the extras page
        SwingUtilities.invokeAndWait(() -> LoginTest.find(w, JButton.class, "Add Page Before..").doClick());
        click(item(item(item(rightClick(monitor.getPage(1).getTv().getTvSet().getTvLayer(2), 100, 100), "Place on"), "Monitor1"), "Page 1"));
        await(() -> monitor.getPage(0).getTvData(0));
        // a folder where the protocol's file goes: the save fails and offers no icon
        int icons = ImageServerFactory.getDefaultThumbnailServer().getAllThumbnails().length;
        Path blocked = Files.createDirectories(Path.of(NCaseUI.getLocalIconCache(), "Chest"));
        SwingUtilities.invokeAndWait(() -> LoginTest.find(w, JButton.class, "Save Protocol").doClick());
        assertEquals(icons, ImageServerFactory.getDefaultThumbnailServer().getAllThumbnails().length);
        Files.delete(blocked);
        SwingUtilities.invokeAndWait(() -> {
            LoginTest.find(w, JButton.class, "Save Protocol").doClick();
            LoginTest.find(w, JButton.class, "Quit").doClick();
        });

        SwingUtilities.invokeAndWait(() -> explorer.submitQueries()); // Refresh: new icons
        Thread.sleep(1000);
        Rectangle icon = row(results);
        click(item(rightClick(tree, icon.x + 10, icon.y + icon.height / 2), "Display Chest"));
        ProtocolManager shown = await(() -> explorer.getSelectedComponent() instanceof ProtocolManager
            && ((ProtocolManager)explorer.getSelectedComponent()).getPage(0).getTvData(0) != null
            ? (ProtocolManager)explorer.getSelectedComponent() : null);
        assertEquals("Page 1", shown.getPageTitle(0));
        assertEquals("PA", shown.getPage(0).getTvData(0).getString("label"));
        assertEquals("2 of 2", shown.getPage(0).getTvData(0).getString("PID"));
    }

    /** The jobs as a logged-in user does them, in a JVM of their own: "header", "protocol", "options" or "server", and the settings file; exits 0 when done. */
    public static void main(String[] args) {
        try {
            NCaseUI.init(args[1]);
            NCaseUI.setUser("bob", "secret1");
            if ("header".equals(args[0]))
                headerEdit(Path.of(args[1]).resolveSibling("cache"));
            else if ("protocol".equals(args[0]))
                protocol(Path.of(args[1]).getParent());
            else
                options(args[0]);
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
