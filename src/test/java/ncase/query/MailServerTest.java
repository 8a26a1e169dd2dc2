package ncase.query;

import static org.junit.jupiter.api.Assertions.*;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;

import com.icegreen.greenmail.user.GreenMailUser;
import com.icegreen.greenmail.util.GreenMail;
import com.icegreen.greenmail.util.GreenMailUtil;
import com.icegreen.greenmail.util.ServerSetup;

/** The messages of a POP3 mailbox listed, split between inbox and sent log, and one deleted. */
class MailServerTest {

    @Test
    void mailboxListedAndAMessageDeleted() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        ServerSetup pop3 = new ServerSetup(port, "127.0.0.1", ServerSetup.PROTOCOL_POP3);
        GreenMail mail = new GreenMail(pop3);
        mail.start();
        try {
            GreenMailUser bob = mail.setUser("bob@localhost", "bob", "pw");
            bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "alice@example.com", "one", "first", pop3));
            bob.deliver(GreenMailUtil.createTextEmail("bob@localhost", "alice@example.com", "two", "second", pop3));
            bob.deliver(GreenMailUtil.createTextEmail("carol@example.com", "bob@localhost", "sent", "copy", pop3));

            String url = "pop3://127.0.0.1:" + port + "/";
            MailServer sent = new MailServer(url, true, false), inbox = new MailServer(url, false, false);
            sent.setLogin("bob:pw");
            inbox.setLogin("bob:pw");
            inbox.setSentLog(sent);
            sent.doQuery();
            inbox.doQuery();
            assertEquals(1, sent.size());
            assertEquals("sent", sent.getFieldValue((String) sent.getElementAt(0), "Subject").trim());
            assertEquals(2, inbox.size());
            int one = inbox.findEntryWithValue("Subject", "one");
            assertTrue(((String) inbox.getDataFiles(one, null)[0].getData()).contains("first"));

            inbox.deleteMessages(new String[] { (String) inbox.getElementAt(one) });
            MailServer all = new MailServer(url, false, false);
            all.setLogin("bob:pw");
            all.doQuery();
            assertEquals(2, all.size());
            assertEquals(-1, all.findEntryWithValue("Subject", "one"));
        } finally {
            mail.stop();
        }
    }
}
