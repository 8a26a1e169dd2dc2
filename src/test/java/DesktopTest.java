/*
 * Tests the workstation's Desktop: each test writes a settings file into its own temp folder,
 * loads it into NCaseUI, builds a Desktop on a fixed-size root and logs in, then drives it with
 * command strings through actionPerformed and typed logins through LoginTest. Results are read
 * back from the root's internal frames and its direct child components, found by simple class
 * name. The display-bound test hands this class to LoginTest.runMain, and main below then drives
 * the real program start, reporting through its exit code.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Robot;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Hashtable;

import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.condition.EnabledIfEnvironmentVariable;
import org.junit.jupiter.api.io.TempDir;

import ncase.query.ExplorerTool;
import ncase.query.StudySelector;
import ncase.swing.LoginTest;
import ncase.swing.RootWindow;
import ncase.util.NCaseUI;

/** The workstation start: its login, screen lock, launching and tiling, and the program under X. */
class DesktopTest {
    @TempDir
    Path dir;

    /** NCaseUI from these lines and a Desktop started on a 1000x700 root, with these arguments after the settings file. */
    Desktop start(String props, String... params) throws Exception {
        // The cache path points into the test's temp folder so no test touches a shared cache;
        // props follows on its own line and may add any number of further settings.
        Path p = dir.resolve("desktop.txt");
        Files.writeString(p, "DicomCache.path=" + dir.resolve("cache") + "\n" + props);
        // Settings are loaded from the same file that is also passed to the Desktop as args[0].
        NCaseUI.init(p.toString());
        // args[0] is the settings file and the params follow it unchanged, so three params give
        // four arguments.
        String[] args = new String[params.length + 1];
        args[0] = p.toString();
        System.arraycopy(params, 0, args, 1, params.length);
        Desktop d = new Desktop(args);
        // A fixed 1000x700 root makes the tiled bounds checked in launchAddWindowTileAndClose
        // predictable.
        d.root.setSize(1000, 700);
        d.logIn();
        return d;
    }

    /**
     * Sends a command as if the root had fired it, such as "Launch=ncase.query.StudySelector",
     * "AddWindow" or "Tile".
     */
    static void send(Desktop d, String cmd) {
        d.actionPerformed(new ActionEvent(d.root, ActionEvent.ACTION_PERFORMED, cmd));
    }

    /**
     * Looks only at the root's direct children, not nested ones, and returns the first whose
     * simple class name matches, or null.
     */
    static Component find(Desktop d, String simpleName) {
        for (Component c : d.root.getComponents())
            if (c.getClass().getSimpleName().equals(simpleName)) return c;
        return null;
    }

    @Test
    void launchAddWindowTileAndClose() throws Exception {
        Desktop d = start("");
        // A launch before anyone has logged on opens no frame yet; the app only appears,
        // maximized, once bob logs on.
        send(d, "Launch=ncase.query.StudySelector");
        assertEquals(0, d.root.getAllFrames().length);
        LoginTest.type(d.root, "bob", "secret1", "Log on...");
        assertNull(find(d, "Login"));
        JInternalFrame first = d.root.getAllFrames()[0];
        assertTrue(first.isMaximum());
        ExplorerTool app = (ExplorerTool)first.getContentPane().getComponent(0);
        // AddWindow and a second launch each add a frame, which makes three frames before the Tile
        // command.
        send(d, "AddWindow");
        send(d, "Launch=ncase.query.StudySelector");
        send(d, "Tile");
        JInternalFrame[] all = d.root.getAllFrames();
        assertEquals(3, all.length);
        // Each frame is compared with every earlier one, so no two tiled frames overlap and none
        // is still maximized.
        for (int i = 0; i < all.length; i++) {
            Rectangle r = all[i].getBounds();
            assertFalse(all[i].isMaximum());
            assertTrue(r.x >= 82 && r.x + r.width <= 1000 && r.y + r.height <= 700 && r.width == 459, r.toString());
            for (int j = 0; j < i; j++) assertFalse(r.intersects(all[j].getBounds()));
        }
        StudySelector studies = LoginTest.find(app, StudySelector.class, null);
        assertTrue(studies.getComponentCount() > 0);
        // Closing the first frame leaves the other two and empties its StudySelector, whose
        // components were fetched before the close.
        first.doDefaultCloseAction();
        assertEquals(2, d.root.getAllFrames().length);
        assertEquals(0, studies.getComponentCount());
    }

    /** key=value arguments after the settings file land in the opened app's query, by field name or tag. */
    @Test
    void queryParametersFromTheCommandLine() throws Exception {
        // "Patient ID" is given by field name and must land under its tag, the tag key is kept as
        // given, and "nopair", which has no '=', adds nothing; the profile logs on without typing.
        Desktop d = start("Desktop.profile=cduser\n", "Patient ID=ES42", "[0x0008][0x0060]=NM", "nopair");
        ExplorerTool app = (ExplorerTool)d.root.getAllFrames()[0].getContentPane().getComponent(0);
        Hashtable q = LoginTest.find(app, StudySelector.class, null).getQueryFilter();
        assertEquals("ES42", q.get("[0x0010][0x0020]"));
        assertEquals("NM", q.get("[0x0008][0x0060]"));
    }

    @Test
    void profileLogsInUnlessAValidatorIsSet() throws Exception {
        // With a profile and no validator the app opens straight away; adding Login.validator
        // brings the login back and no frame opens.
        assertEquals(1, start("Desktop.profile=cduser\n").root.getAllFrames().length);
        Desktop d = start("Desktop.profile=cduser\nLogin.validator=cdpw\n");
        assertNotNull(find(d, "Login"));
        assertEquals(0, d.root.getAllFrames().length);
    }

    @Test
    void screenLockAfterTimeoutUnlocksForTheSameAccountOnly() throws Exception {
        Desktop d = start("Desktop.timeout=1\n");
        LoginTest.type(d.root, "bob", "secret1", "Log on...");
        // Timer ticks are faked with an event whose source is a Timer; that timer is never
        // started.
        ActionEvent tick = new ActionEvent(new Timer(1000, null), ActionEvent.ACTION_PERFORMED, null);
        // Two ticks right after the login leave the screen unlocked; only after more than a second
        // of idling does the next tick show the ScreenLock.
        d.root.actionPerformed(tick);
        d.root.actionPerformed(tick);
        assertNull(find(d, "ScreenLock"));
        Thread.sleep(1100);
        d.root.actionPerformed(tick);
        Component lock = find(d, "ScreenLock");
        assertNotNull(lock);
        // Moving the mouse over the lock brings up the login.
        lock.dispatchEvent(new MouseEvent(lock, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, 5, 5, 0, false));
        assertNotNull(find(d, "Login"));
        // Another user, or the same user with a wrong password, leaves the lock in place; only bob
        // with his own password removes both the lock and the login, and his frame survives.
        LoginTest.type(d.root, "eve", "secret1", "Log on...");
        LoginTest.type(d.root, "bob", "secret2", "Log on...");
        assertNotNull(find(d, "ScreenLock"));
        LoginTest.type(d.root, "bob", "secret1", "Log on...");
        assertNull(find(d, "ScreenLock"));
        assertNull(find(d, "Login"));
        assertEquals(1, d.root.getAllFrames().length);
    }

    /** Under X: the program starts and shows the login; after a login, a key press on the screen lock brings the login back. */
    @Test
    @EnabledIfEnvironmentVariable(named = "DISPLAY", matches = ".+")
    @Timeout(120)
    void programStartsAndAKeyLiftsTheScreenLock() throws Exception {
        Path props = dir.resolve("desktop.txt");
        Files.writeString(props, "AllowDemo=false\nDicomCache.path=" + dir.resolve("cache") + "\n");
        LoginTest.runMain(DesktopTest.class, dir, props.toString());
    }

    /** The password field of the program's frame while it shows, else null. */
    static JPasswordField login() {
        // Only a frame titled exactly "Dicom Explorer " plus the version counts, and only while
        // its password field is showing.
        for (Frame f : Frame.getFrames()) {
            JPasswordField pw = LoginTest.find(f, JPasswordField.class, null);
            if (("Dicom Explorer " + NCaseUI.getVersion()).equals(f.getTitle()) && pw != null && pw.isShowing())
                return pw;
        }
        return null;
    }

    /** Runs the program as its command does; once its frame shows the login, logs in, locks the screen and presses
     *  a key; exits 0 once the login shows again, else 1. */
    public static void main(String[] args) throws Exception {
        Desktop.main(args);
        // Polls up to 150 times, 200 ms apart, so about 30 seconds, for the login to appear.
        for (int i = 0; i < 150 && login() == null; i++) Thread.sleep(200);
        if (login() == null) System.exit(1);
        JFrame f = (JFrame)login().getTopLevelAncestor();
        // The login is typed on the event thread because it touches Swing components.
        SwingUtilities.invokeAndWait(() -> LoginTest.type(f, "bob", "secret1", "Log on..."));
        Thread.sleep(2000);
        // The lock is shown directly rather than by waiting out a timeout.
        SwingUtilities.invokeAndWait(() -> ((RootWindow)f.getContentPane()).showScreenLock(true));
        // Waits up to about 10 seconds for the lock to hold the focus, so the robot's key press
        // reaches it.
        for (int i = 0; i < 50 && !String.valueOf(f.getFocusOwner()).contains("ScreenLock"); i++) Thread.sleep(200);
        Robot r = new Robot();
        r.keyPress(KeyEvent.VK_A);
        r.keyRelease(KeyEvent.VK_A);
        // Up to about 5 seconds for the login to return; the exit code is the test's result.
        for (int i = 0; i < 25 && login() == null; i++) Thread.sleep(200);
        System.exit(login() == null ? 1 : 0);
    }
}
