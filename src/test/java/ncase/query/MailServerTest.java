/*
 * Runs MailServer against an in-process GreenMail server on a local port, once over POP3 and once
 * over SMTP. The POP3 test delivers three messages to bob and reads them through two MailServer
 * lists on one URL, linked by setSentLog. It then deletes one message and checks the result with a
 * fresh list. The SMTP test writes a settings file with a page folder and mail settings, and sends
 * the page twice through the explorer's mail composer. It then checks the recipients and the image
 * attachment the server received.
 */
package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JComboBox;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import ncase.mail.MailComposer;
import ncase.swing.LoginTest;
import ncase.util.NCaseUI;

/** The messages of a POP3 mailbox listed, split between inbox and sent log, and one deleted; a page mailed by SMTP. */
class MailServerTest {
    @TempDir
    Path dir;

    @Test
    void mailboxListedAndAMessageDeleted() throws Exception {
        int port = TransferManagerTest.freePort();
        ServerSetup pop3 = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_POP3);
        GreenMail mail = new GreenMail(pop3);
        mail.start();
        try {
            GreenMailUser bob = mail.setUser("bob@localhost", "bob", "pw");
            bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "alice@example.com", "one", "first", pop3));
            bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "alice@example.com", "two", "second", pop3));
            // Only this message has bob as its sender, so it is the one the sent list should hold.
            bob.deliver(GreenMailUtil.createTextEmail("carol@example.com", "bob@localhost", "sent", "copy", pop3));

            String url = "pop3://127.0.0.1:" + port + "/";
            // The two lists differ only in the second argument: true for the list expected to hold
            // bob's one sent message.
            MailServer sent = new MailServer(url, true, false), inbox = new MailServer(url, false, false);
            sent.setLogin("bob:pw");
            inbox.setLogin("bob:pw");
            // With the sent list linked, the inbox drops what the sent list holds: 3 delivered
            // minus 1 sent leaves 2 rows.
            inbox.setSentLog(sent);
            sent.doQuery();
            inbox.doQuery();
            assertEquals(1, sent.size());
            assertEquals("sent", sent.getFieldValue((String) sent.getElementAt(0), "Subject").trim());
            assertEquals(2, inbox.size());
            int one = inbox.findEntryWithValue("Subject", "one");
            // The message body comes back as the String data of the row's first data file.
            assertTrue(((String) inbox.getDataFiles(one, null)[0].getData()).contains("first"));

            // deleteMessages takes row keys, the strings the list holds, not row indexes.
            inbox.deleteMessages(new String[] { (String) inbox.getElementAt(one) });
            // A fresh list with no sent log shows what the server still holds: 3 delivered minus 1
            // deleted gives 2, bob's sent message included.
            MailServer all = new MailServer(url, false, false);
            all.setLogin("bob:pw");
            all.doQuery();
            assertEquals(2, all.size());
            assertEquals(-1, all.findEntryWithValue("Subject", "one"));
        } finally {
            mail.stop();
        }
    }

    /** The explorer's "report=mail" on its page, sent to the alias of mail[0], then to an address typed in (through mail.*). */
    @Test
    void pageMailedToAnAliasAndATypedAddress() throws Exception {
        int port = TransferManagerTest.freePort();
        GreenMail mail = new GreenMail(new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_SMTP));
        mail.start();
        try {
            Files.createDirectories(dir.resolve("page"));
            Files.write(dir.resolve("page/IM1"), LocalListsTest.images()[0].serializeIOD(true));
            Files.writeString(dir.resolve("desktop.txt"), "Desktop.autoView=file:" + dir.resolve("page") + "\nmail[0].ae=CLINIC\n"
                + "mail[0].to=doc@example.com\nmail[0].host=127.0.0.1\nmail[0].port=" + port + "\nmail[0].from=ws@example.com\n"
                + "mail.host=127.0.0.1\nmail.port=" + port + "\nmail.from=ws@example.com\n");
            NCaseUI.init(dir.resolve("desktop.txt").toString());
            StudySelector studies = new StudySelector(null, false);
            // The first entry is picked by alias, the second is a typed address.
            String[] to = { "CLINIC", "ann@example.com" };
            for (int i = 0; i < to.length; i++) {
                studies.setSplashType("mail");
                MailComposer mc = (MailComposer) studies.getSelectedComponent();
                LoginTest.find(mc, JComboBox.class, null).setSelectedItem(to[i]);
                LoginTest.find(mc, JButton.class, "Send").doClick();
                // Waits at most 10 s (100 tries of 100 ms) for the explorer to leave the composer.
                for (int t = 0; t < 100 && studies.getSelectedComponent() == mc; t++)
                    Thread.sleep(100); // the page comes back once sent
            }
            MimeMessage[] got = mail.getReceivedMessages(); // each to its recipient, and a blind copy to the sender
            // Only the first recipient of each stored message is kept, sorted so the order of
            // delivery does not matter.
            Vector rcpt = new Vector();
            for (int i = 0; i < got.length; i++)
                rcpt.add(got[i].getAllRecipients()[0].toString());
            Collections.sort(rcpt);
            // Two sends with two stored copies each give four entries, each address twice.
            assertEquals("[ann@example.com, ann@example.com, doc@example.com, doc@example.com]", rcpt.toString());
            // Splitting on ";" drops any parameters after the media type of the second body part.
            assertEquals("image/jpeg", ((MimeMultipart) got[0].getContent()).getBodyPart(1).getContentType().split(";")[0]);
        } finally {
            mail.stop();
        }
    }
}
