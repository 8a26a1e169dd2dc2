/*
 * Prints images as a DICOM print SCU. open proposes one context for the print meta SOP class,
 * adopts the accept's decision and creates a film session, keeping its UID. printJobAndClose lists
 * every frame of the selected files and, for each group of as many frames as the format has cells,
 * creates a film box, sets one image box per frame and prints the film. It then deletes the
 * session and releases the association. Every request goes through dimse, which numbers it, sends
 * the command and data in P-DATA PDUs within the accepted maximum length, and reads and checks the
 * response.
 */
package ncase.dicom;

import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferByte;
import java.io.IOException;
import java.net.Socket;
import java.util.Arrays;
import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomUID;
import ncase.util.DicomURL;
import ncase.util.ImageFile;
import ncase.util.MessageItem;

/**
 * Basic Grayscale Print SCU (PS3.4 annex H) over the program's own association classes. open()
 * associates with the printer (dicom://host:port/CALLED/CALLING) and creates a film session;
 * printJobAndClose puts the images on film boxes of the chosen format, one image per image box
 * windowed to 8 bits, prints each film, deletes the session and releases.
 */
public class DicomPrinter {
	/**
	 * SOP classes for the film session, film box and image box.
	 */
	private static final String SESSION = "1.2.840.10008.5.1.1.1", FILM_BOX = "1.2.840.10008.5.1.1.2",
			IMAGE_BOX = "1.2.840.10008.5.1.1.4";
	/**
	 * DIMSE command field values for the normalized requests this class sends.
	 */
	private static final int N_SET = 0x0120, N_ACTION = 0x0130, N_CREATE = 0x0140, N_DELETE = 0x0150;

	private DicomURL url;
	private DicomStream stream;
	private DicomPDU assoc;
	/**
	 * presId is the accepted context for print; messageId goes up by one for each request, so the
	 * first is 1.
	 */
	private int presId, messageId;
	/**
	 * session holds the film session UID from the N-CREATE response and is used by every film box
	 * and by the final N-DELETE.
	 */
	private String session, filmSize, orientation, format = "STANDARD\\1,1";

	public DicomPrinter(String printerUrl) {
		url = new DicomURL(printerUrl);
	}

	public void setFilmSize(String size) {
		filmSize = size;
	}

	public void setOrientation(String orientation) {
		this.orientation = orientation;
	}

	/** Image display format, e.g. "STANDARD\2,3" (columns, rows). */
	public void setFormat(String format) {
		this.format = format;
	}

	public void open() throws IOException, DicomException {
		stream = new DicomStream(new Socket(url.getServer(), url.getPort()));
		boolean opened = false;
		try {
			DicomPDU rq = new DicomPDU(1, url.getCallingAE(), url.getCalledAE());
			// Sets the abstract syntax of context 1, the only one the request proposes, with
			// implicit LE as its sole transfer syntax.
			rq.setAbstractSyntax(DicomUID.BASIC_GRAYSCALE_PRINT);
			rq.writePDU(stream);
			assoc = new DicomPDU(stream);
			if (assoc.PDUType == 2) {
				// Copies the accept's results into the request's contexts so the lookup by SOP
				// class can see them; -1 means the printer declined it.
				assoc.setContexts(rq.getContexts());
				presId = assoc.getPresentationId(DicomUID.BASIC_GRAYSCALE_PRINT);
			}
			if (assoc.PDUType != 2 || presId < 0) {
				close();
				throw new DicomException("DicomPrinter: " + url + " refused Basic Grayscale Print");
			}
			MessageItem copies = new MessageItem();
			// Number of copies (2000,0010) for the film session.
			copies.addString("[0x2000][0x0010]", "1");
			// Keeps the UID the printer reports in the response, or the requested one when it
			// reports none.
			session = instance(dimse(N_CREATE, SESSION, DicomDict.uniqueInstanceID(this), copies));
			opened = true;
		} finally {
			// Closes on any failure, including the refusal above; a second close does nothing
			// because close clears stream.
			if (!opened)
				close();
		}
	}

	/** Prints the frames of the files (DataFiles) on as many films as the format needs, then closes. */
	public void printJobAndClose(Vector selection) throws IOException, DicomException {
		try {
			Vector frames = new Vector();
			for (int i = 0; i < selection.size(); i++)
				for (int k = 0; k < Math.max(1, ((DataFile) selection.elementAt(i)).dimension[2]); k++)
					frames.addElement(new Object[] { selection.elementAt(i), new Integer(k) });
			// Columns and rows come after the backslash: "STANDARD\2,3" gives 2 x 3 = 6 cells, so
			// 10 frames make two films, the second with 4 image boxes set.
			String[] cr = format.substring(format.indexOf('\\') + 1).split(",");
			int cells = Integer.parseInt(cr[0].trim()) * Integer.parseInt(cr[1].trim());
			for (int first = 0; first < frames.size(); first += cells) {
				MessageItem ref = new MessageItem(), box = new MessageItem();
				ref.addString("[0x0008][0x1150]", SESSION);
				ref.addString("[0x0008][0x1155]", session);
				box.addString("[0x2010][0x0010]", format);
				if (orientation != null)
					box.addString("[0x2010][0x0040]", orientation);
				if (filmSize != null)
					box.addString("[0x2010][0x0050]", filmSize);
				// Referenced film session sequence (2010,0500), with one item naming the session.
				box.putValue("[0x2010][0x0500]", sequence(ref));
				DicomMessage film = dimse(N_CREATE, FILM_BOX, DicomDict.uniqueInstanceID(this), box);
				Vector boxes = new Vector(), keys = film.getObjectMessage().getAllKeys();
				for (int i = 0; i < keys.size(); i++) {
					String k = (String) keys.elementAt(i);
					// Takes the referenced instance UID of each item of the film box's referenced
					// image box sequence (2010,0510), in getAllKeys order.
					if (k.startsWith("[0x2010][0x0510][") && k.endsWith("[0x0008][0x1155]"))
						boxes.addElement(film.getObjectMessage().getUID(k));
				}
				// The i-th image box UID gets image position i + 1; boxes beyond the remaining
				// frames on the last film are left unset.
				for (int i = 0; i < boxes.size() && first + i < frames.size(); i++) {
					Object[] frame = (Object[]) frames.elementAt(first + i);
					MessageItem image = new MessageItem();
					image.addShort("[0x2020][0x0010]", i + 1);
					image.putValue("[0x2020][0x0110]", sequence(pixels((DataFile) frame[0], ((Integer) frame[1]).intValue())));
					dimse(N_SET, IMAGE_BOX, (String) boxes.elementAt(i), image);
				}
				// Prints the film box, addressed by the UID the N-CREATE response gave.
				dimse(N_ACTION, FILM_BOX, instance(film), null);
			}
			dimse(N_DELETE, SESSION, session, null);
			// A-RELEASE-RQ (type 5); the reply PDU is read, but its content is not checked.
			new DicomPDU(5, url.getCallingAE(), url.getCalledAE()).writePDU(stream);
			new DicomPDU(stream); // release reply
		} finally {
			close();
		}
	}

	private void close() {
		if (stream != null)
			stream.close();
		stream = null;
	}

	/** The SOP instance the response names, else the one requested. */
	private static String instance(DicomMessage rsp) {
		String uid = rsp.getServiceMessage().getUID("[0x0000][0x1000]");
		return (uid == null || uid.length() == 0) ? rsp.getServiceMessage().getUID("[0x0000][0x1001]") : uid;
	}

	/** Sends an N- request (print action 1 for N-ACTION) with its data set and reads the response. */
	private DicomMessage dimse(int command, String sopClass, String instance, MessageItem data) throws IOException, DicomException {
		MessageItem cmd = new MessageItem();
		boolean create = command == N_CREATE;
		// N-CREATE uses the affected SOP class and instance fields, and the other commands use the
		// requested ones.
		cmd.addString(create ? "[0x0000][0x0002]" : "[0x0000][0x0003]", sopClass);
		cmd.addShort("[0x0000][0x0100]", command);
		cmd.addShort("[0x0000][0x0110]", ++messageId);
		// 0x0101 marks a command with no data set.
		cmd.addShort("[0x0000][0x0800]", data == null ? 0x0101 : 0);
		cmd.addString(create ? "[0x0000][0x1000]" : "[0x0000][0x1001]", instance);
		if (command == N_ACTION)
			cmd.addShort("[0x0000][0x1008]", 1);
		// The command goes in one PDV with control header 0x03.
		new DicomPdvPDU(url.getCallingAE(), url.getCalledAE(), presId, cmd).writePDU(stream);
		if (data != null) {
			byte[] b = bytes(data);
			// Each fragment leaves 6 bytes for the PDV length, context id and control header.
			// Example: max 16384 and 40000 data bytes give fragments of 16378, 16378 and 7244, and
			// only the last is marked 2. A max of 6 or less sends all the data in one fragment.
			int max = assoc.getMaxPDU() > 6 ? assoc.getMaxPDU() - 6 : b.length;
			for (int off = 0; off < b.length; off += max) {
				DicomPdvPDU pdv = new DicomPdvPDU(url.getCallingAE(), url.getCalledAE(), presId,
						Arrays.copyOfRange(b, off, Math.min(b.length, off + max)));
				pdv.data[5] = (byte) (off + max >= b.length ? 2 : 0);
				pdv.writePDU(stream);
			}
		}
		DicomMessage rsp = new DicomMessage(assoc);
		// Collects P-DATA until the response is complete; an abort or release PDU ends the request
		// with an exception.
		while (!rsp.completeSOP()) {
			DicomPDU in = new DicomPDU(stream);
			if (in.PDUType != 4)
				throw new DicomException("DicomPrinter: association ended by PDU type " + in.PDUType);
			rsp.addPDVs(in.getPDVs());
		}
		int status = rsp.getServiceMessage().getShort("[0x0000][0x0900]");
		// success, and the warnings: attribute list error, value out of range, 0xBxxx
		if (status != 0 && status != 0x0107 && status != 0x0116 && (status & 0xF000) != 0xB000)
			throw new DicomException("DicomPrinter: 0x" + Integer.toHexString(command) + " failed with status 0x"
					+ Integer.toHexString(status) + " " + rsp.getServiceMessage().getString("[0x0000][0x0902]", ""));
		return rsp;
	}

	/** A data set without group lengths, implicit VR little endian. */
	private static byte[] bytes(MessageItem m) throws IOException {
		// Iterates a copy because deleting keys changes m's own key list; m itself loses its group
		// lengths.
		Vector keys = (Vector) m.getAllKeys().clone();
		for (int i = 0; i < keys.size(); i++) {
			String k = (String) keys.elementAt(i);
			// A 16-character key "[0xgggg][0x0000]" is a group length element.
			if (k.length() == 16 && k.endsWith("[0x0000]"))
				m.deleteValue(k);
		}
		return m.toStream();
	}

	/** A sequence of one item of defined length. */
	private static byte[] sequence(MessageItem item) throws IOException {
		byte[] b = bytes(item), sq = new byte[8 + b.length];
		// Item tag (FFFE,E000) little endian: FE FF 00 E0.
		sq[0] = (byte) 0xfe;
		sq[1] = (byte) 0xff;
		sq[3] = (byte) 0xe0;
		for (int k = 0; k < 4; k++)
			sq[4 + k] = (byte) (b.length >> (8 * k));
		System.arraycopy(b, 0, sq, 8, b.length);
		return sq;
	}

	/** The image pixel module of a frame of f as 8-bit MONOCHROME2, through its window. */
	private static MessageItem pixels(DataFile f, int frame) throws IOException {
		int w = f.dimension[0], h = f.dimension[1];
		Object d = f.getData();
		if (d == null)
			d = f.loadData();
		// Rounded up to an even length as DICOM values require: 3 x 3 pixels give 10 bytes.
		byte[] px = new byte[w * h + (w * h & 1)];
		if (d instanceof short[]) {
			short[] s = (short[]) d;
			double ww = f.getWindowWidth(), lo = f.getWindowCentre() - ww / 2;
			// With no positive window width, the window spans the data's minimum to maximum, at
			// least 1 wide.
			if (ww <= 0) {
				lo = f.getMinimum();
				ww = Math.max(1, f.getMaximum() - lo);
			}
			// The frame starts at frame * w * h and copying stops at the end of the array.
			for (int i = 0, o = frame * w * h; i < w * h && o + i < s.length; i++) {
				int v = f.isSignedData() ? s[o + i] : s[o + i] & 0xffff;
				// Example: centre 40 and width 400 give lo = -160, so v = 40 maps to 200 * 255 /
				// 400 = 127.5, truncated to 127; results are clamped to 0..255.
				px[i] = (byte) Math.max(0, Math.min(255, (int) ((v - lo) * 255 / ww)));
			}
		} else {
			Image img = (f instanceof ImageFile) ? ((ImageFile) f).getImage(frame) : null;
			if (img == null)
				throw new IOException("DicomPrinter: no image in " + f.path);
			BufferedImage grey = new BufferedImage(w, h, BufferedImage.TYPE_BYTE_GRAY);
			// Drawing onto a TYPE_BYTE_GRAY image converts any colour model to one byte per pixel.
			grey.getGraphics().drawImage(img, 0, 0, null);
			System.arraycopy(((DataBufferByte) grey.getRaster().getDataBuffer()).getData(), 0, px, 0, w * h);
		}
		MessageItem m = new MessageItem();
		// Samples per pixel 1, rows, columns, bits allocated and stored 8, high bit 7, pixel
		// representation 0 (unsigned).
		m.addShort("[0x0028][0x0002]", 1);
		m.addString("[0x0028][0x0004]", "MONOCHROME2");
		m.addShort("[0x0028][0x0010]", h);
		m.addShort("[0x0028][0x0011]", w);
		m.addShort("[0x0028][0x0100]", 8);
		m.addShort("[0x0028][0x0101]", 8);
		m.addShort("[0x0028][0x0102]", 7);
		m.addShort("[0x0028][0x0103]", 0);
		m.putValue("[0x7fe0][0x0010]", px);
		return m;
	}
}
