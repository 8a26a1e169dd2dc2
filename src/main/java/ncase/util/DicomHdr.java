package ncase.util;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

/**
 * The header of a DICOM file or stream (part 10 or raw, .gz or .Z) read up to a last group or a
 * stop tag, as DicomFile reads it but without the later groups and the pixel data.
 */
public class DicomHdr extends Hdr {
	private static final int FIRST_READ = 65536;
	private int stopPtr = -1;

	/** The header up to the pixel data; throws when the file is not DICOM. */
	public DicomHdr(String path) throws IOException {
		this(path, 0x7fdf, null, false);
	}

	public DicomHdr(String path, int lastGroup, String charset) throws IOException {
		this(path, lastGroup, charset, false);
	}

	public DicomHdr(String path, int lastGroup, boolean debug) throws IOException {
		this(path, lastGroup, null, debug);
	}

	/** The header of a stream up to lastGroup or the stopTag, whose offset getStopPtr gives. */
	public DicomHdr(byte[] buf, int lastGroup, String stopTag) throws IOException {
		scan(buf, lastGroup, stopTag, null, false, true);
	}

	private DicomHdr(String path, int lastGroup, String charset, boolean debug) throws IOException {
		this.path = path;
		String p = path.startsWith("file:") ? path.substring(5) : path;
		InputStream in = new FileInputStream(p);
		try {
			if (p.endsWith(".gz")) in = new GZIPInputStream(in);
			else if (p.endsWith(".Z") || p.endsWith(".z")) in = new ZCatInputStream(in);
			// most headers lie within the first block; the rest is read only when they do not
			byte[] b = StreamUtil.read(in, FIRST_READ);
			if (!scan(b, lastGroup, null, charset, debug, b.length < FIRST_READ)) {
				byte[] rest = StreamUtil.readAll(in);
				byte[] all = new byte[b.length + rest.length];
				System.arraycopy(b, 0, all, 0, b.length);
				System.arraycopy(rest, 0, all, b.length, rest.length);
				scan(all, lastGroup, null, charset, debug, true);
			}
		} finally {
			in.close();
		}
		needsFlushing = false;
	}

	/** Parses the elements; false (nothing kept) when the data ended before the header did and isLast is false. */
	private boolean scan(byte[] data, int lastGroup, String stopTag, String charset, boolean debug, boolean isLast)
			throws IOException {
		DicomFile df = new DicomFile();
		int offset = df.getPart10Length(data, debug);
		if (offset == 0 && data.length >= 8) {
			int group = MessageItem.getGroup(MessageItem.tagToString(data, 0));
			if (group != 0 && group != 2 && group != 8)
				throw new IOException("DicomHdr: not a DICOM stream, first group 0x" + Integer.toHexString(group));
		}
		MessageItem item = new MessageItem(df.explicitVR, df.bigEndian);
		item.setDebug(debug);
		item.setCharSet(charset);
		boolean stopped = false;
		while (offset + 4 <= data.length) {
			String tag = MessageItem.tagToString(data, offset);
			if (tag.equals(stopTag) || MessageItem.getGroup(tag) > lastGroup) {
				stopped = true;
				stopPtr = offset;
				break;
			}
			try {
				offset += item.addElement(data, offset);
			} catch (Exception e) {
				if (debug) NCaseUI.trace("DicomHdr", "scan ended at " + offset + ": " + e, 99);
				break;
			}
		}
		if (!stopped && !isLast) return false;
		if (item.getElements() == 0) throw new IOException("DicomHdr: no DICOM elements");
		item.writeKVPs(this);
		Object wrapped = get("[0x0007][0x0005]"); // the whole stream of a file stored in the encrypted syntax
		if (wrapped instanceof byte[]) {
			new MessageItem((byte[]) wrapped, 0, true, false, false, false).writeKVPs(this);
			remove("[0x0007][0x0005]");
		}
		setCharset(item.getCharsets());
		return true;
	}

	/** True when the header names the patient, the study or the instance. */
	public boolean containsUsefulInfo() {
		String[] tags = { "[0x0010][0x0010]", "[0x0010][0x0020]", "[0x0020][0x000d]", "[0x0008][0x0018]" };
		for (int i = 0; i < tags.length; i++) {
			String s = getString(tags[i]);
			if (s != null && s.trim().length() > 0) return true;
		}
		return false;
	}

	/** Offset in the stream where parsing stopped at the stop tag or last group, -1 if it did not. */
	public int getStopPtr() {
		return stopPtr;
	}
}
