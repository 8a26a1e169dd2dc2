/*
 * Wraps another content renderer and mails its page as a scaled, compressed image. render() draws
 * the wrapped page at the chosen size percent, writes it with an ImageIO writer and shows the
 * bytes as a preview. Option commands arriving through actionPerformed change the shared quality,
 * size, type and encrypt fields and then render again. send() runs on its own thread and copies
 * those fields under the same monitor before it builds the MIME message. Most ContentRenderer
 * methods pass through to the wrapped page, while the size, title and report come from this
 * panel's own state.
 */
package ncase.mail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.Enumeration;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import jakarta.mail.Message;
import jakarta.mail.internet.InternetAddress;
import jakarta.mail.internet.MimeBodyPart;
import jakarta.mail.internet.MimeMessage;
import jakarta.mail.internet.MimeMultipart;
import jakarta.mail.internet.MimeUtility;

import ncase.pop.ImageMailer;
import ncase.query.MailServer;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.EmailDataDestination;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;

/**
 * Mails the rendered page of a splash page: recipient (a mail alias, mail[i].*, or an address sent
 * through the default settings mail.*), subject, text, and the page as a JPEG or PNG image of the
 * chosen quality and size (Mail.quality, Mail.imagesize in percent, Mail.imagetype,
 * Mail.encrypt), encoded for this program's readers when encrypted. A copy goes to the sender
 * for the sent log. The commands quality=, imagesize=, encrypt=, imagetype= and cancel change the
 * image; listeners hear dataUpdated after each change and pageRemoved when the page is done.
 */
public class MailComposer extends JPanel implements ContentRenderer, ActionListener {
	/**
	 * The wrapped page, null until setContentRenderer; the getters that delegate to it check for
	 * null first.
	 */
	private ContentRenderer content;
	/**
	 * DisplayPageListener objects; addDisplayPageListener keeps duplicates out.
	 */
	private Vector listeners = new Vector();
	/**
	 * Editable, so it holds either an alias key of NCaseUI.getAllEmailAliases or typed addresses
	 * separated by commas or semicolons.
	 */
	private JComboBox to;
	private JTextField subject = new JTextField();
	private JTextArea text = new JTextArea(6, 40);
	private JLabel preview = new JLabel(), status = new JLabel(" ");
	/**
	 * Both are percents: quality becomes a 0..1 compression quality for jpeg, and imageSize scales
	 * the rendered width and height.
	 */
	private int quality, imageSize;
	private boolean encrypt;
	private String imageType;
	/**
	 * Bytes of the last compressed image, or null when rendering gave no Image or the writer
	 * failed; send reads it under the monitor.
	 */
	private byte[] image;
	/**
	 * Starts empty, so the size getters return 0 before the first render.
	 */
	private Rectangle bounds = new Rectangle();

	public MailComposer() {
		super(new BorderLayout(4, 4));
		Vector aliases = new Vector();
		for (Enumeration e = NCaseUI.getAllEmailAliases().keys(); e.hasMoreElements();)
			aliases.addElement(e.nextElement());
		to = new JComboBox(aliases);
		to.setEditable(true);
		JPanel head = new JPanel(new GridLayout(0, 2, 4, 4));
		head.add(new JLabel(NCaseUI.getTranslation("To")));
		head.add(to);
		head.add(new JLabel(NCaseUI.getTranslation("Subject")));
		head.add(subject);
		JPanel top = new JPanel(new BorderLayout(4, 4));
		top.add(head, BorderLayout.NORTH);
		top.add(new JScrollPane(text), BorderLayout.CENTER);
		JPanel buttons = new JPanel();
		// Send and Cancel carry the commands mailsend and mailclose, which actionPerformed
		// handles.
		NCaseUI.addButtons(buttons, new String[] { "Send", "Cancel" }, new String[] { "mailsend", "mailclose" }, this);
		buttons.add(status);
		add(top, BorderLayout.NORTH);
		add(new JScrollPane(preview), BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		loadSettings();
	}

	/**
	 * Falls back to quality 75, size 100 percent, no encryption and jpeg; the cancel command also
	 * calls this to drop option changes that were not kept.
	 */
	private void loadSettings() {
		quality = NCaseUI.getInteger("Mail.quality", 75);
		imageSize = NCaseUI.getInteger("Mail.imagesize", 100);
		encrypt = NCaseUI.getBoolean("Mail.encrypt", false);
		imageType = NCaseUI.getString("Mail.imagetype", "jpeg");
	}

	public void addDisplayPageListener(DisplayPageListener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	/**
	 * Uses the page title as the default subject and renders at once, so the preview is ready when
	 * the panel is shown.
	 */
	public void setContentRenderer(SplashPage page) {
		content = page;
		subject.setText(page.getTitle(false));
		render();
	}

	public ContentRenderer getContentRenderer() {
		return content;
	}

	/** Renders and compresses the page, then tells the listeners. */
	private synchronized void render() {
		Dimension d = content.getRenderedSize();
		// Integer scaling with a floor of one pixel: an 801 x 600 page at 75 percent gives 600 x
		// 450, and a page 1 pixel wide at 25 percent still gets width 1 instead of 0.
		bounds = new Rectangle(0, 0, Math.max(1, d.width * imageSize / 100), Math.max(1, d.height * imageSize / 100));
		// Cleared first so that a failed render leaves no stale image for send or
		// getCompressedImageSize.
		image = null;
		Object img = content.getPageImage(0, true, true, true, true, bounds.width, bounds.height);
		if (img instanceof Image) {
			// Redrawn into an RGB buffer, so the written image has no alpha channel.
			BufferedImage bi = new BufferedImage(bounds.width, bounds.height, BufferedImage.TYPE_INT_RGB);
			bi.getGraphics().drawImage((Image) img, 0, 0, null);
			try {
				// Takes the first writer for the format; an unknown imageType makes next() throw,
				// and the catch shows the error in the status label.
				ImageWriter w = ImageIO.getImageWritersByFormatName(imageType).next();
				ImageWriteParam p = w.getDefaultWriteParam();
				// Explicit compression is set wherever the writer supports it, but a quality is
				// set only for jpeg: quality 75 becomes 0.75, and other formats keep the writer's
				// default quality.
				if (p.canWriteCompressed()) {
					p.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
					if ("jpeg".equals(imageType))
						p.setCompressionQuality(quality / 100f);
				}
				image = JPegDataFile.write(w, p, bi);
				preview.setIcon(new ImageIcon(image));
			} catch (Exception e) {
				status.setText(e.toString());
			}
		}
		// Listeners hear dataUpdated even when no image was produced, so they can refresh the
		// sizes they show.
		for (int i = 0; i < listeners.size(); i++)
			((DisplayPageListener) listeners.elementAt(i)).dataUpdated(this);
	}

	/**
	 * Synchronized with render and with the copy in send, so an option change never interleaves
	 * with a compression.
	 */
	public synchronized void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// When a command has no '=', indexOf gives -1 and value is the whole command; only the
		// branches that test for '=' use it.
		String value = cmd.substring(cmd.indexOf('=') + 1);
		if ("mailsend".equals(cmd)) {
			status.setText(NCaseUI.getTranslation("Sending") + "...");
			// Sending runs off the event thread, and its outcome is posted back with
			// EventQueue.invokeLater.
			new Thread("MailComposer") {
				public void run() {
					send();
				}
			}.start();
			return;
		} else if ("mailclose".equals(cmd)) {
			closePage();
			return;
		} else if (cmd.startsWith("quality="))
			quality = Integer.parseInt(value);
		else if (cmd.startsWith("imagesize="))
			imageSize = Integer.parseInt(value);
		else if (cmd.startsWith("encrypt"))
			encrypt = !"encrypt=false".equals(cmd);
		else if (cmd.startsWith("imagetype="))
			imageType = value;
		else if ("cancel".equals(cmd))
			loadSettings();
		else
			return;
		// Option and cancel commands end here and render again when a page is set; unknown
		// commands have already returned.
		if (content != null)
			render();
	}

	private void closePage() {
		// The listeners are copied first, so a listener that removes itself or calls dispose
		// during pageRemoved does not disturb the loop.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			((DisplayPageListener) l[i]).pageRemoved(this);
	}

	private void send() {
		byte[] image;
		boolean encrypt;
		String imageType;
		// Copies the image and its options together, so a render running at the same time cannot
		// pair one image with another's type or encryption.
		synchronized (this) {
			image = this.image;
			encrypt = this.encrypt;
			imageType = this.imageType;
		}
		try {
			// An alias key wins; otherwise the text is split on commas and semicolons, so "a@x,
			// b@y" gives two addresses, trimmed below.
			String rcpt = ((String) to.getSelectedItem()).trim();
			EmailDataDestination d = (EmailDataDestination) NCaseUI.getAllEmailAliases().get(rcpt);
			String[] addresses = (d != null) ? d.getToAddresses() : rcpt.split("[,;]");
			if (d == null) {
				// Typed addresses have no destination of their own, so a new one is set up under
				// the mail prefix with index -1.
				d = new EmailDataDestination();
				d.init("mail", -1);
			}
			ImageMailer mailer = new ImageMailer(d);
			MimeMessage m = mailer.createMessage();
			for (int i = 0; i < addresses.length; i++)
				m.addRecipient(Message.RecipientType.TO, new InternetAddress(addresses[i].trim()));
			// Sent as BCC, so the other recipients do not see the sender's own copy.
			m.addRecipient(Message.RecipientType.BCC, new InternetAddress(d.getFromAddress()));
			m.setSubject(subject.getText());
			// The title is MIME-encoded so that a non-ASCII title can travel in a header.
			m.setHeader(MailServer.REPORT_HEADER, MimeUtility.encodeText(content.getTitle(false)));
			MimeMultipart parts = new MimeMultipart();
			MimeBodyPart body = new MimeBodyPart();
			String report = content.getPageReport(0, null);
			// The page report, when there is one, follows the typed text after a blank line.
			body.setText(text.getText() + (report == null ? "" : "\n\n" + report));
			parts.addBodyPart(body);
			if (image != null) {
				MimeBodyPart attachment = new MimeBodyPart();
				// jpeg gets the extension jpg; png keeps png.
				String name = "page." + ("jpeg".equals(imageType) ? "jpg" : imageType);
				// Encrypted bytes go out as opaque octets under an .enc name, and plain images go
				// out with their image MIME type.
				attachment.setContent(encrypt ? Encoding.encode(image) : image, encrypt ? "application/octet-stream" : "image/" + imageType);
				attachment.setFileName(encrypt ? name + ".enc" : name);
				parts.addBodyPart(attachment);
			}
			m.setContent(parts);
			mailer.send(m);
			// On success the page closes on the event thread; on failure it stays open with the
			// message in the status label.
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					closePage();
				}
			});
		} catch (final Exception e) {
			NCaseUI.trace("MailComposer", "send: " + e, 2);
			EventQueue.invokeLater(new Runnable() {
				public void run() {
					status.setText(e.getMessage());
				}
			});
		}
	}

	public Rectangle getImageBounds() {
		return bounds;
	}

	public int getUncompressedImageSize() {
		// Three bytes per RGB pixel: 600 x 450 gives 810000.
		return bounds.width * bounds.height * 3;
	}

	public int getCompressedImageSize() {
		return image == null ? 0 : image.length;
	}

	/**
	 * Drops the listeners and the image bytes; the wrapped page stays referenced.
	 */
	public void dispose() {
		listeners.removeAllElements();
		image = null;
	}

	public void dataUpdate(DataFileEvent e) {
	}

	public void setDataSet(Vector data) {
	}

	public boolean getIsOneStudy() {
		return content != null && content.getIsOneStudy();
	}

	/**
	 * A single page, the mailed image.
	 */
	public int getNumPages() {
		return 1;
	}

	public Object getPageData(int page) {
		return content == null ? null : content.getPageData(page);
	}

	public Hdr getPageHeader(int page) {
		return content == null ? null : content.getPageHeader(page);
	}

	public Object getPageImage(int page, boolean a, boolean b, boolean c, boolean d, int max, int used) {
		return content == null ? null : content.getPageImage(page, a, b, c, d, max, used);
	}

	/**
	 * Returns the typed mail text rather than the wrapped page's report; both arguments are
	 * ignored.
	 */
	public String getPageReport(int page, String report) {
		return text.getText();
	}

	public Object getParentReport() {
		return content;
	}

	public void setParentReport(Object report) {
	}

	/**
	 * The size of the last rendered image, so it follows the size percent rather than the wrapped
	 * page.
	 */
	public Dimension getRenderedSize() {
		return bounds.getSize();
	}

	public Component getRenderer() {
		return this;
	}

	public Object getSelectedSubset(int page) {
		return content == null ? null : content.getSelectedSubset(page);
	}

	/**
	 * The flag is ignored; the title is whatever the subject field holds.
	 */
	public String getTitle(boolean flag) {
		return subject.getText();
	}

	public void setTitle(String title) {
		subject.setText(title);
	}

	public TvContainer getTv() {
		return content == null ? null : content.getTv();
	}

	public DataFile getTvData(int index) {
		return content == null ? null : content.getTvData(index);
	}
}
