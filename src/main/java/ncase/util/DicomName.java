package ncase.util;

import java.io.Serializable;

/**
 * A person name (PN) value: up to three component groups (alphabetic=ideographic=phonetic), each
 * decoded with the character set the Specific Character Set gives its group; ISO 2022 escape
 * sequences switch code within a group. The raw bytes are kept for writing the value back.
 */
public class DicomName implements Serializable {
	private byte[] raw;
	private String name;

	public DicomName(byte[] b, int off, int len, String charsets) {
		raw = new byte[len];
		System.arraycopy(b, off, raw, 0, len);
		DicomCharsets cs = new DicomCharsets(charsets);
		String[] sets = { cs.getPrimary(), cs.getGlyph(), cs.getPhonetic() };
		StringBuffer s = new StringBuffer();
		boolean multiByte = false;
		for (int i = 0, start = 0, group = 0; i <= len; i++) {
			if (i < len) {
				if (raw[i] == 0x1b && i + 1 < len) multiByte = raw[i + 1] == '$';
				if (multiByte || raw[i] != '=') continue;
			}
			String set = null;
			for (int g = Math.min(group, 2); set == null && g >= 0; g--) set = sets[g];
			byte[] part = new byte[i - start];
			System.arraycopy(raw, start, part, 0, part.length);
			s.append(group++ > 0 ? "=" : "").append(DicomDict.getDecodedString(part, set));
			start = i + 1;
		}
		name = s.toString();
	}

	public String getName() {
		return name;
	}

	/** The value as it was coded. */
	public byte[] getEncoding() {
		return raw;
	}

	public String toString() {
		return name;
	}
}
