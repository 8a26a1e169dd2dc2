/*
 * Drives RootWindow's login panel: each test writes a settings file, builds the window with a
 * listener that records action commands, and types into its fields. A login counts as accepted
 * when a "Login=account=pw" command reaches the listener. The tests cover no validator, cdpw, ldap
 * and ntauth against an in-memory LDAP server, ftp against a local FTP server, and dicom against a
 * local DicomServer. runMain, find and type are public so that other test classes can use them.
 */
package ncase.swing;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Component;
import java.awt.Container;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.ftpserver.FtpServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.listener.interceptor.InMemoryInterceptedSimpleBindRequest;
import com.unboundid.ldap.listener.interceptor.InMemoryOperationInterceptor;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.SimpleBindRequest;

import ncase.dicom.DicomServer;
import ncase.ftp.FTPClientTest;
import ncase.query.TransferManagerTest;
import ncase.util.Encoding;
import ncase.util.NCaseUI;

/** RootWindow's Login driven through its fields and buttons, with each Login.validator. */
public class LoginTest {
    /** Runs main's main(args) in a JVM of its own, its home folder home, ended after 100 s: asserts it exits 0; its output. */
    public static String runMain(Class main, Path home, String... args) throws Exception {
        // Uses the same java executable and class path as this JVM, with user.home moved to home.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        Path out = Files.createTempFile(home, "main", ".out");
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).redirectOutput(out.toFile()).start();
        // After 100 s the process is killed. A false done short-circuits the assertion before
        // exitValue, which would throw on a live process; the output is the failure message.
        boolean done = p.waitFor(100, TimeUnit.SECONDS);
        if (!done)
            p.destroyForcibly();
        String s = Files.readString(out);
        assertTrue(done && p.exitValue() == 0, s);
        return s;
    }

    @TempDir
    Path dir;
    /**
     * Shared by every show call in one test, so commands add up across windows.
     */
    final Vector cmds = new Vector();
    RootWindow root;

    /** NCaseUI from these lines and a RootWindow showing its Login, as the start makes them. */
    void show(String props) throws Exception {
        Path p = dir.resolve("desktop.txt");
        Files.writeString(p, props);
        NCaseUI.init(p.toString());
        // The listener records each action command; AllowDemo defaults to true.
        root = new RootWindow(999, e -> cmds.add(e.getActionCommand()), NCaseUI.getBoolean("AllowDemo", true));
        root.showLogin(true);
    }

    /** The first component of the type (a button: with the label or action command) in c. */
    public static <T extends Component> T find(Container c, Class<T> type, String label) {
        // Searches depth-first in component order. A non-null label is cast to AbstractButton, so
        // it only works when type is a button type.
        for (Component k : c.getComponents()) {
            if (type.isInstance(k) && (label == null || label.equals(((AbstractButton)k).getText())
                || label.equals(((AbstractButton)k).getActionCommand())))
                return type.cast(k);
            if (k instanceof Container) {
                T t = find((Container)k, type, label);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Types the account (null: leaves it) and password; Enter in the password field, or presses the button. */
    public static void type(Container root, String account, String pw, String button) {
        JPasswordField p = find(root, JPasswordField.class, null);
        if (account != null) find(root, JTextField.class, null).setText(account);
        p.setText(pw);
        // With no button, the password field posts its action event, as Enter does.
        if (button == null) p.postActionEvent();
        else find(root, AbstractButton.class, button).doClick();
    }

    boolean logsIn(String account, String pw) {
        int n = cmds.size();
        type(root, account, pw, "Log on...");
        // Succeeds only when a new command arrived and it is the expected one. A null account
        // expects "cduser".
        return cmds.size() > n && cmds.lastElement().equals("Login=" + (account == null ? "cduser" : account) + "=" + pw);
    }

    @Test
    void withoutValidatorLengthsAndGuestAccounts() throws Exception {
        show("");
        // With no validator, a one-letter account, a four-character password, and an address
        // account with any password other than "guest" are all rejected.
        assertFalse(logsIn("a", "secret1"));
        assertFalse(logsIn("bob", "1234"));
        assertFalse(logsIn("ann@site.org", "secret1"));
        assertTrue(logsIn("ann@site.org", "guest"));
        assertTrue(logsIn("bob", "secret1"));
        // The accepted account becomes the current user.
        assertEquals("bob", NCaseUI.getUser());
    }

    @Test
    void demoOnlyWhenAllowed() throws Exception {
        show("AllowDemo=true");
        type(root, "", "", "Demo...");
        assertEquals(List.of("Login=demo=apjdemo"), cmds);
        // cmds keeps the earlier demo command. With demo disallowed, the Demo button and an empty
        // account with password "demo" add nothing, so only bob's login follows.
        show("AllowDemo=false");
        type(root, "", "", "Demo...");
        type(root, "", "demo", null);
        type(root, "bob", "secret1", null);
        assertEquals(List.of("Login=demo=apjdemo", "Login=bob=secret1"), cmds);
        show("AllowDemo=false\nLogin.validator=ftp\nServer=ftp://127.0.0.1/");
        assertFalse(logsIn("demo", "apjdemo"));
    }

    @Test
    void cdPasswordFromLoginPw() throws Exception {
        // Login.pw holds the encoded disc password, which the cdpw check compares against the
        // typed one.
        show("Login.validator=cdpw\nLogin.pw=" + new String(Encoding.encode("disc-42".getBytes())));
        // The account field is locked, so logsIn(null, ...) leaves it and expects the account
        // "cduser".
        assertFalse(find(root, JTextField.class, null).isEditable());
        assertFalse(logsIn(null, "disc-43"));
        assertTrue(logsIn(null, "disc-42"));
    }

    /** ldap binds as account@domain, ntauth as DOMAIN\\account (as Active Directory takes them); both check the group. */
    @Test
    void ldapAndNtauthBindAndGroup() throws Exception {
        InMemoryDirectoryServerConfig cfg = new InMemoryDirectoryServerConfig("dc=example,dc=com");
        // With no schema, the "user" class and its attributes load without definitions.
        cfg.setSchema(null);
        cfg.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
        cfg.setCustomRootDSEAttributes(List.of(new Attribute("defaultNamingContext", "dc=example,dc=com")));
        cfg.addInMemoryOperationInterceptor(new InMemoryOperationInterceptor() {
            public void processSimpleBindRequest(InMemoryInterceptedSimpleBindRequest r) {
                String name = r.getRequest().getBindDN().replaceAll("^EXAMPLE\\\\(.*)$|^(.*)@example\\.com$", "$1$2");
                r.setRequest(new SimpleBindRequest("cn=" + name + ",dc=example,dc=com", r.getRequest().getPassword().getValue()));
            }
        });
        InMemoryDirectoryServer ds = new InMemoryDirectoryServer(cfg);
        ds.add("dn: dc=example,dc=com", "objectClass: domain", "dc: example");
        ds.add("dn: cn=alice,dc=example,dc=com", "objectClass: user", "sAMAccountName: alice", "userPassword: alice-pw",
            "memberOf: CN=Radiology,OU=Groups,DC=example,DC=com");
        ds.add("dn: cn=bob,dc=example,dc=com", "objectClass: user", "sAMAccountName: bob", "userPassword: bob-pw1",
            "memberOf: CN=Cardiology,OU=Groups,DC=example,DC=com");
        ds.startListening();
        try {
            // The URL path gives domain then group. bob's password is right but he is in
            // Cardiology, so only alice, in Radiology, passes.
            String[] validators = { "ldap://127.0.0.1:" + ds.getListenPort() + "/example.com/radiology",
                "ntauth://127.0.0.1:" + ds.getListenPort() + "/EXAMPLE/radiology" };
            for (String v : validators) {
                show("Login.validator=" + v);
                assertFalse(logsIn("alice", "wrong-pw"), v);
                assertFalse(logsIn("bob", "bob-pw1"), v);
                assertTrue(logsIn("alice", "alice-pw"), v);
            }
        } finally {
            // true also closes any open client connections.
            ds.shutDown(true);
        }
    }

    /** The ftp check always uses port 21 of the Server host. */
    @Test
    void ftpLogin() throws Exception {
        FtpServer server = null;
        try {
            // The check uses port 21, so the test is skipped when that port cannot be bound.
            server = FTPClientTest.start(21, "joe", "ftp-pw1", dir);
        } catch (Exception e) {
            assumeTrue(false, "no FTP server on 127.0.0.1:21: " + e);
        }
        try {
            // The Server URL names HTTP on 8080, yet only its host is used, with FTP's port 21.
            show("Login.validator=ftp\nServer=http://127.0.0.1:8080/");
            assertFalse(logsIn("joe", "wrong-pw"));
            assertTrue(logsIn("joe", "ftp-pw1"));
        } finally {
            server.stop();
        }
    }

    /** $SERVER in the validator stands for the Server's host. */
    @Test
    void dicomAccountAndFilter() throws Exception {
        int port = TransferManagerTest.freePort();
        show("DicomCache.path=" + dir.resolve("study") + "\nDicomCache.ae=PJ_SCP\nDicomService.promiscuous=true\n"
            + "DicomUser[carl].pw=carl-pw1\nDicomUser[carl].modality=CT\n"
            + "Server=http://127.0.0.1:8080/\nLogin.validator=dicom://$SERVER:" + port + "/PJ_SCP/PJ_SCU");
        DicomServer server = new DicomServer(port, false);
        server.start();
        try {
            assertFalse(logsIn("carl", "wrong-pw"));
            assertTrue(logsIn("carl", "carl-pw1"));
            // carl's modality setting becomes the user filter's modality tag after login.
            assertEquals("CT", NCaseUI.getUserFilter().getString("[0x0008][0x0060]"));
        } finally {
            server.close();
            NCaseUI.setUserFilter(null); // the filter would narrow the queries of later tests
        }
    }
}
