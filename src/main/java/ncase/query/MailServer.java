/*
 * Reads a POP3 mailbox through Jakarta Mail and shows each message as a fixed-width row whose last
 * field, the POP3 UID, leads back to the message. Each operation opens the INBOX afresh with open
 * and closes the folder and store with close. doQuery lists the messages that listed accepts,
 * getDataFiles turns one message into a text file plus attachment files, and deleteMessages flags
 * messages deleted, expunges them, then requeries this list, its registered inboxes and its logs.
 * Whether a message is listed depends on the sentLog and reportLog flags and on which log servers
 * were set.
 */
package ncase.query;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Properties;
import java.util.Vector;

import jakarta.mail.Address;
import jakarta.mail.FetchProfile;
import jakarta.mail.Folder;
import jakarta.mail.Message;
import jakarta.mail.MessagingException;
import jakarta.mail.Multipart;
import jakarta.mail.Part;
import jakarta.mail.Session;
import jakarta.mail.Store;
import jakarta.mail.URLName;
import jakarta.mail.internet.InternetAddress;

import org.eclipse.angus.mail.pop3.POP3Folder;

import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.JPegDataFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.StreamUtil;
import ncase.util.TextFile;

/**
 * The messages of a POP3 mailbox (pop3://host[:port]/, login "user:password") as a list: one row
 * per message with sender, subject, date, size and POP3 UID. The sent log lists the messages the
 * mailbox user sent, the report log the reports made by MailComposer (header X-NCase-Report); an
 * inbox lists the others, leaving out those of the logs it has been given. A row's data files are
 * the message text and its DICOM and image attachments.
 */
public class MailServer extends DefaultListModel {
	/**
	 * Added to the fetch profile in messages, so listed can read it from the prefetched headers.
	 */
	public static final String REPORT_HEADER = "X-NCase-Report";
	private static final String[] NAMES = { "From", "Subject", "Date", "Size", "UID" };
	/**
	 * Column widths in characters, matching NAMES by position; initFields turns them into ranges,
	 * and doQuery pads each value to its width.
	 */
	private static final int[] WIDTHS = { 40, 60, 14, 10, 70 };

	/**
	 * sentLog takes precedence over reportLog both in getQueryProcess and in listed.
	 */
	private boolean sentLog, reportLog;
	/**
	 * On an inbox, a message that a set log would list is left out of the inbox.
	 */
	private MailServer sentLogServer, reportLogServer;
	private Vector inBoxes = new Vector();

	public MailServer(String mailService, boolean sentLog, boolean reportLog) {
		super(mailService);
		this.sentLog = sentLog;
		this.reportLog = reportLog;
		setParameter("[0x0008][0x2111]", getQueryProcess());
		initFields();
	}

	public void initFields() {
		String[] ranges = new String[NAMES.length];
		// Ranges are inclusive and contiguous: the widths 40, 60, 14, 10 and 70 give 0,39 40,99
		// 100,113 114,123 124,193.
		for (int i = 0, start = 0; i < NAMES.length; start += WIDTHS[i++])
			ranges[i] = start + "," + (start + WIDTHS[i] - 1);
		initFields(ranges, NAMES);
	}

	public String getQueryProcess() {
		return sentLog ? "sentlog" : reportLog ? "reportlog" : "mail";
	}

	public int getLevel() {
		return 2;
	}

	public boolean isDataList() {
		return true;
	}

	public void setSentLog(MailServer log) {
		sentLogServer = log;
	}

	public void setReportLog(MailServer log) {
		reportLogServer = log;
	}

	/** An inbox sharing this log's mailbox: it is queried again when this log deletes messages. */
	public void addInBox(MailServer inBox) {
		if (!inBoxes.contains(inBox))
			inBoxes.addElement(inBox);
	}

	private Folder open(int mode) throws MessagingException {
		URLName u = new URLName(lastQuery);
		// Any protocol starting with pop3s uses pop3s, and everything else uses pop3, so the
		// property keys and the store match that protocol.
		String protocol = u.getProtocol().startsWith("pop3s") ? "pop3s" : "pop3";
		Properties p = new Properties();
		// Both the connection timeout and the read timeout come from getTimeoutInMillis.
		p.put("mail." + protocol + ".connectiontimeout", "" + getTimeoutInMillis());
		p.put("mail." + protocol + ".timeout", "" + getTimeoutInMillis());
		Store store = Session.getInstance(p).getStore(protocol);
		// Credentials in the URL take precedence over the list's login name and password; a URL
		// without a port gives -1, which leaves the default port to the store.
		store.connect(u.getHost(), u.getPort(), user(u), u.getPassword() != null ? u.getPassword() : getPassword());
		Folder f;
		try {
			f = store.getFolder("INBOX");
			f.open(mode);
		} catch (MessagingException e) {
			// If the folder cannot be opened, the store is closed before rethrowing, so no
			// connection is left open.
			try {
				store.close();
			} catch (MessagingException x) {}
			throw e;
		}
		return f;
	}

	private String user(URLName u) {
		return u.getUsername() != null ? u.getUsername() : getLoginName();
	}

	/**
	 * Errors while closing are swallowed, so cleanup in finally blocks never replaces the
	 * exception already being thrown.
	 */
	private static void close(Folder f, boolean expunge) {
		try {
			if (f.isOpen())
				f.close(expunge);
			f.getStore().close();
		} catch (Exception e) {}
	}

	private Message[] messages(Folder f) throws MessagingException {
		// Prefetches envelopes and the report header of all messages in one pass before they are
		// read.
		Message[] m = f.getMessages();
		FetchProfile fp = new FetchProfile();
		fp.add(FetchProfile.Item.ENVELOPE);
		fp.add(REPORT_HEADER);
		f.fetch(m, fp);
		return m;
	}

	private boolean fromUser(Message m) throws MessagingException {
		String user = String.valueOf(user(new URLName(lastQuery))).toLowerCase();
		Address[] from = m.getFrom();
		for (int i = 0; from != null && i < from.length; i++) {
			String a = (from[i] instanceof InternetAddress) ? ((InternetAddress) from[i]).getAddress().toLowerCase() : from[i].toString();
			if (a.equals(user) || a.startsWith(user + "@"))
				return true;
		}
		return false;
	}

	private boolean listed(Message m) throws MessagingException {
		// For example, a report the user sent is listed by both the sent log and the report log,
		// and an inbox leaves it out as soon as either log server is set.
		boolean sent = fromUser(m), report = m.getHeader(REPORT_HEADER) != null;
		if (sentLog)
			return sent;
		if (reportLog)
			return report;
		return !(sent && sentLogServer != null) && !(report && reportLogServer != null);
	}

	protected void doQuery(String query) throws QueryException {
		Folder f = null;
		setUpdating(true);
		try {
			// The folder is opened read-only, so listing changes no flags.
			f = open(Folder.READ_ONLY);
			Message[] m = messages(f);
			Vector rows = new Vector();
			// Dates show year, month and day, then hour and minute.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd HH:mm");
			for (int i = 0; i < m.length; i++) {
				if (!listed(m[i]))
					continue;
				Address[] from = m[i].getFrom();
				// Prefers the sender's personal name and otherwise uses the whole address text; a
				// message without a sender gets an empty field.
				String sender = (from == null || from.length == 0) ? "" : (from[0] instanceof InternetAddress && ((InternetAddress) from[0]).getPersonal() != null)
						? ((InternetAddress) from[0]).getPersonal() : from[0].toString();
				String[] v = { sender, m[i].getSubject(), m[i].getSentDate() == null ? "" : df.format(m[i].getSentDate()), "" + m[i].getSize(),
						((POP3Folder) f).getUID(m[i]) };
				StringBuffer row = new StringBuffer();
				for (int j = 0; j < v.length; j++)
					row.append(ListFields.padField(v[j] == null ? "" : v[j].replace('\n', ' '), WIDTHS[j]));
				rows.addElement(row.toString());
			}
			// The list is replaced only after every message was read, so a failure leaves the
			// previous rows in place.
			removeAllElements();
			for (int i = 0; i < rows.size(); i++)
				addElement(rows.elementAt(i));
			percentThru = 100;
		} catch (MessagingException e) {
			throw new QueryException("MailServer " + lastQuery + ": " + e, e);
		} finally {
			// On both success and failure the folder is closed without expunge and the updating
			// flag is cleared.
			if (f != null)
				close(f, false);
			setUpdating(false);
		}
	}

	private String uid(String row) {
		return fields.getFieldValue(row, "UID").trim();
	}

	public boolean isDeletable(String row) {
		return true;
	}

	public void deleteEntry(String row) throws QueryException {
		deleteMessages(new String[] { row });
	}

	/** Deletes the messages of the given rows from the mailbox, then lists it again. */
	public void deleteMessages(String[] rows) throws QueryException {
		Vector uids = new Vector();
		// The UIDs are taken from the rows first; the messages are then found by UID in a new
		// read-write session.
		for (int i = 0; i < rows.length; i++)
			uids.addElement(uid(rows[i]));
		Folder f = null;
		try {
			f = open(Folder.READ_WRITE);
			Message[] m = f.getMessages();
			for (int i = 0; i < m.length; i++)
				if (uids.contains(((POP3Folder) f).getUID(m[i])))
					m[i].setFlag(jakarta.mail.Flags.Flag.DELETED, true);
			// Closing with expunge removes the flagged messages; close in the finally block then
			// finds the folder closed and only closes the store.
			f.close(true);
		} catch (MessagingException e) {
			throw new QueryException("MailServer delete: " + e, e);
		} finally {
			if (f != null)
				close(f, true);
		}
		// Rows are removed only after the mailbox changed, because a failure throws before this
		// point.
		for (int i = 0; i < rows.length; i++)
			removeElement(rows[i]);
		// Working on a clone leaves the inBoxes vector unchanged while this list and its logs are
		// added; each related list, including this one, is requeried.
		Vector related = (Vector) inBoxes.clone();
		related.addElement(this);
		if (sentLogServer != null)
			related.addElement(sentLogServer);
		if (reportLogServer != null)
			related.addElement(reportLogServer);
		for (int i = 0; i < related.size(); i++)
			((MailServer) related.elementAt(i)).scheduleQuery();
	}

	public DataFile[] getDataFiles(int index, ProgressInfo progress) {
		// The message is looked up by UID; if none matches or anything fails, the failure is only
		// traced and null is returned.
		String uid = uid((String) getElementAt(index));
		Folder f = null;
		try {
			f = open(Folder.READ_ONLY);
			Message[] m = f.getMessages();
			for (int i = 0; i < m.length; i++) {
				if (!uid.equals(((POP3Folder) f).getUID(m[i])))
					continue;
				Vector files = new Vector();
				// The first data file is a text file holding From, Subject and Date lines, a blank
				// line, then the text parts gathered by parts.
				StringBuffer text = new StringBuffer("From: " + InternetAddress.toString(m[i].getFrom()) + "\nSubject: "
						+ m[i].getSubject() + "\nDate: " + m[i].getSentDate() + "\n\n");
				parts(m[i], files, text);
				TextFile tf = new TextFile();
				tf.setText(text.toString());
				// The label is the subject, or the UID for a message without a subject.
				tf.put("label", m[i].getSubject() == null ? uid : m[i].getSubject());
				files.insertElementAt(tf, 0);
				DataFile[] out = new DataFile[files.size()];
				files.copyInto(out);
				addSourceId(out);
				return out;
			}
		} catch (Exception e) {
			NCaseUI.trace("MailServer", "getDataFiles " + uid + ": " + e, 2);
		} finally {
			if (f != null)
				close(f, false);
		}
		return null;
	}

	/** Text parts go to text; DICOM and image attachments (".enc" ones decoded first) become files. */
	private void parts(Part p, Vector files, StringBuffer text) throws Exception {
		// Multiparts recurse, so nested parts are visited depth-first in their order.
		if (p.isMimeType("multipart/*")) {
			Multipart mp = (Multipart) p.getContent();
			for (int i = 0; i < mp.getCount(); i++)
				parts(mp.getBodyPart(i), files, text);
			return;
		}
		String name = p.getFileName();
		// Only text parts without a file name are read as message text; a named text part is
		// handled as an attachment below.
		if (name == null && p.isMimeType("text/*")) {
			text.append(p.getContent()).append('\n');
			return;
		}
		byte[] b = StreamUtil.readAll(p.getInputStream());
		// A name ending in .enc is decoded with Encoding.decode and loses the suffix, so x.dcm.enc
		// is then handled as x.dcm.
		if (name != null && name.endsWith(".enc")) {
			b = Encoding.decode(b);
			name = name.substring(0, name.length() - 4);
		}
		try {
			// A part typed application/dicom or named .dcm becomes a DicomFile built from the
			// bytes; any other part is written to a temporary file that is deleted on exit and
			// opened as a JPegDataFile.
			if (p.isMimeType("application/dicom") || (name != null && name.toLowerCase().endsWith(".dcm"))) {
				files.addElement(new DicomFile(b));
			} else {
				// The temporary file name keeps only the last path element of the attachment name.
				File tmp = File.createTempFile("mail", name == null ? ".img" : "-" + new File(name).getName());
				tmp.deleteOnExit();
				FileOutputStream out = new FileOutputStream(tmp);
				try {
					out.write(b);
				} finally {
					out.close();
				}
				files.addElement(new JPegDataFile(tmp.getPath()));
			}
		} catch (Exception e) {
			// A part that cannot be made into a file is noted in the text as [name: message]
			// instead of failing the whole mail.
			text.append("[" + name + ": " + e.getMessage() + "]\n");
		}
	}
}
