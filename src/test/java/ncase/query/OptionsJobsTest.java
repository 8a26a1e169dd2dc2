package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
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

import ncase.protocols.ProtocolManager;
import ncase.swing.DateField;
import ncase.swing.LoginTest;
import ncase.tree.PatientTreeNode;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.NCaseUI;

/** Jobs of the explorer's results on a study of the local cache: the header editor's input, the CD image and a hanging protocol made in the Protocol Wizard. */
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

    /** "editselectionheader" hands DicomEditor the row's fields under the tags of its editors */
    @Test
    void studyRowFillsTheHeaderEditor() {
        Hashtable h = cache.getFields().getAllFieldValues(row, true);
        assertEquals("P1", h.get("[0x0010][0x0020]"));
        assertEquals("1.2.3.1", h.get("[0x0020][0x000d]"));
        new DateField("Patient Date Of Birth", "DATE").setText((String) h.get("[0x0010][0x0030]"));
    }

    /** a protected, encrypted CD image with the viewer, staged under the user's home (Windows path) */
    @Test
    void encryptedCDImage() throws Exception {
        Files.createDirectories(dir.resolve("local"));
        Files.writeString(dir.resolve("local/index.html"), "<html/>"); // part of an installed viewer
        String home = System.getProperty("user.home");
        System.setProperty("user.home", dir.resolve("home").toString());
        try {
            CountDownLatch done = new CountDownLatch(1);
            new CDImageMaker(new TreePath[] {new TreePath(new PatientTreeNode(row, cache))}, true, false, null, null, true,
                true, true, "CD1", "secret", q -> q.equals(cache.getLastQuery()) ? cache : null) {
                protected void doneAllTransfers() {
                    super.doneAllTransfers();
                    done.countDown();
                }
            };
            assertTrue(done.await(60, TimeUnit.SECONDS));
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

    /** A protocol made in the Protocol Wizard from the results' menu (a rule on the study description, the series placed on a new page) and saved, then shown by the study icon's "Display" (vload) entry: its page holds that series. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void protocolWizardSavesAndVloadShows() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Duser.home=" + dir, "-cp",
            System.getProperty("java.class.path"), "ncase.query.OptionsJobsTest", dir.toString()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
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

    /** Runs the wizard from an explorer listing a local source, saves a protocol, shows it by vload; exits 0 when the page holds the series. */
    public static void main(String[] args) {
        try {
            Path dir = Path.of(args[0]);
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
            System.exit(0);
        } catch (Throwable t) {
            t.printStackTrace();
            System.exit(1);
        }
    }
}
