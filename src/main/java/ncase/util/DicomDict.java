package ncase.util;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The DICOM data dictionary (resource DicomDict.txt: tag, VR and names from PS3.6), the legacy
 * header keys of each tag, the type 2 attributes per modality, value formatting and new UIDs under
 * the company root.
 */
public class DicomDict {
	public static final String COMPANY = DicomUID.JALTETIA;

	/** tag -> {VR, name, description} */
	private static final Hashtable info = new Hashtable();
	/** lower-case name -> tag */
	private static final Hashtable names = new Hashtable();
	/** tag -> Vector of legacy header keys */
	private static final Hashtable aliases = new Hashtable();
	/** "type modality" -> Vector of tags */
	private static final Hashtable types = new Hashtable();
	/** the process id: the part of the runtime name "pid@host" before the "@" */
	private static final String PID = ManagementFactory.getRuntimeMXBean().getName().split("@")[0];
	private static long lastTime;
	private static int counter;

	static {
		// lines: "tag VR name[|name...|description]", "alias tag key", "type n modality tags..."
		try {
			BufferedReader in = new BufferedReader(new InputStreamReader(
				DicomDict.class.getResourceAsStream("DicomDict.txt"), "UTF-8"));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					StringTokenizer st = new StringTokenizer(line);
					if (!st.hasMoreTokens() || line.startsWith("#")) continue;
					String first = st.nextToken();
					if ("alias".equals(first)) {
						list(aliases, st.nextToken()).addElement(st.nextToken("").trim());
					} else if ("type".equals(first)) {
						Vector v = list(types, st.nextToken() + " " + st.nextToken());
						while (st.hasMoreTokens()) v.addElement(st.nextToken());
					} else {
						String vr = st.nextToken();
						String[] n = st.nextToken("").trim().split("\\|");
						info.put(first, new String[] { vr, n[0], n[n.length - 1] });
						for (int i = 0; i < n.length; i++)
							if (!names.containsKey(n[i].toLowerCase())) names.put(n[i].toLowerCase(), first);
					}
				}
			} finally {
				in.close();
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomDict", "dictionary not loaded: " + e, 2);
		}
	}

	private static Vector list(Hashtable h, String key) {
		Vector v = (Vector) h.get(key);
		if (v == null) h.put(key, v = new Vector());
		return v;
	}

	public static String getCompanyUID() {
		return COMPANY;
	}

	/** The tag followed by the legacy header keys that hold the same value. */
	public static String[] getAllAliases(String tag) {
		Vector v = (Vector) aliases.get(tag);
		String[] all = new String[v == null ? 1 : v.size() + 1];
		all[0] = tag;
		for (int i = 1; i < all.length; i++) all[i] = (String) v.elementAt(i - 1);
		return all;
	}

	/** {VR, name, description}, or null for an unknown tag. Repeating groups 50xx/60xx share one entry. */
	public static String[] getInfo(String tag) {
		if (tag == null) return null;
		String t = tag.trim().toLowerCase();
		if (t.length() == 16 && (t.startsWith("[0x50") || t.startsWith("[0x60")))
			t = t.substring(0, 5) + "00" + t.substring(7);
		String[] i = (String[]) info.get(t);
		if (i != null || !isDicomTag(t)) return i;
		int element = Integer.parseInt(t.substring(11, 15), 16);
		if (element == 0) return new String[] { "UL", "Group Length", "Group Length" };
		if ((getDicomGroup(t) & 1) == 1 && element >= 0x10 && element <= 0xff)
			return new String[] { "LO", "Private Creator", "Private Creator" };
		return null;
	}

	/** The VR; "VA" where the VR varies (OB or OW), null when unknown. */
	public static String getDicomType(String tag) {
		String[] i = getInfo(tag);
		return i == null ? null : i[0];
	}

	public static String getDescription(String tag) {
		String[] i = getInfo(tag);
		return i == null ? tag : i[2];
	}

	public static boolean hasExtendedLength(String vr) {
		return in(vr, "OB OW OF OD OL OV SQ UT UN UC UR SV UV");
	}

	/**
	 * The tag of a field name (case-insensitive) or of "gggg,eeee" (hex, e.g. "20,10"); a tag maps
	 * to itself, anything else is returned unchanged.
	 */
	public static String getDicomName(String name) {
		if (name == null) return null;
		String t = name.trim();
		if (isDicomTag(t)) return t.toLowerCase();
		if (t.matches("[0-9a-fA-F]{1,4},[0-9a-fA-F]{1,4}")) {
			int c = t.indexOf(',');
			return tag(Integer.parseInt(t.substring(0, c), 16), Integer.parseInt(t.substring(c + 1), 16));
		}
		String tag = (String) names.get(t.toLowerCase());
		return tag == null ? name : tag;
	}

	/** "[0xgggg][0xeeee]" */
	private static String tag(int group, int element) {
		String g = "000" + Integer.toHexString(group), e = "000" + Integer.toHexString(element);
		return "[0x" + g.substring(g.length() - 4) + "][0x" + e.substring(e.length() - 4) + "]";
	}

	public static boolean isDicomTag(String s) {
		return s != null && s.matches("\\[0x[0-9a-fA-F]{4}\\]\\[0x[0-9a-fA-F]{4}\\]");
	}

	public static int getDicomGroup(String tag) {
		try {
			return Integer.parseInt(tag.substring(3, 7), 16);
		} catch (Exception e) {
			return -1;
		}
	}

	private static boolean in(String vr, String list) {
		return vr != null && (" " + list + " ").indexOf(" " + vr + " ") >= 0;
	}

	private static boolean vrIn(String tag, String vrs) {
		return in(getDicomType(tag), vrs);
	}

	public static boolean isDate(String tag) { return vrIn(tag, "DA"); }
	public static boolean isTime(String tag) { return vrIn(tag, "TM"); }
	public static boolean isName(String tag) { return vrIn(tag, "PN"); }
	public static boolean isUniqueID(String tag) { return vrIn(tag, "UI"); }
	public static boolean isString(String tag) { return isStringType(getDicomType(tag)); }
	public static boolean isInteger(String tag) { return vrIn(tag, "US SS UL SL IS"); }
	public static boolean isCharSetDependent(String tag) { return vrIn(tag, "SH LO ST LT PN UT UC"); }

	/** Patient identifying attributes: the patient group, person names and the institution. */
	public static boolean isConfidential(String tag) {
		return getDicomGroup(tag) == 0x10 || isName(tag)
			|| "[0x0008][0x0080]".equals(tag) || "[0x0008][0x0081]".equals(tag);
	}

	/** A UID value: dot-separated numbers, at most 64 characters (trailing padding ignored). */
	public static boolean isUID(String s) {
		if (s == null) return false;
		s = s.trim();
		return s.length() <= 64 && s.matches("[0-9]+(\\.[0-9]+)+");
	}

	public static boolean isStringType(String vr) {
		return in(vr, "AE AS CS DA DS DT IS LO LT PN SH ST TM UI UT UC UR");
	}

	public static boolean isNumericalType(String vr) {
		return in(vr, "US SS UL SL FL FD DS IS");
	}

	/** A Patient Orientation value such as "a\f" (row\column direction letters). */
	public static boolean isPatientOrientationCode(String o) {
		return o != null && o.trim().matches("(?i)[aplrhf]+\\\\[aplrhf]+");
	}

	/** The attributes of the given type ("2") for an IOD of the modality, general ones included. */
	public static String[] getAllTagsOfType(String modality, String type) {
		Vector all = new Vector();
		Vector v = (Vector) types.get(type + " *");
		if (v != null) all.addAll(v);
		v = (Vector) types.get(type + " " + modality);
		if (v != null) all.addAll(v);
		String[] r = new String[all.size()];
		all.copyInto(r);
		return r;
	}

	/** The string of a value without its trailing space/NUL padding; charset may be null (ISO 8859-1). Throws for a null value. */
	public static String getDecodedString(byte[] b, String charset) {
		int n = b.length;
		while (n > 0 && (b[n - 1] == 0 || b[n - 1] == ' ')) n--;
		String[] cs = { charset, "ISO8859_1" };
		for (int i = 0; i < cs.length; i++)
			try {
				if (cs[i] != null) return new String(b, 0, n, cs[i]);
			} catch (Exception e) {}
		return new String(b, 0, n);
	}

	/**
	 * The value as header text. Strings are trimmed; binary numbers are separated by ',' (the form
	 * DataFile encodes back), inside sequence items by '\'.
	 */
	public static String valueString(String tag, String vr, byte[] v, int off, String charset) {
		if (v == null) return null;
		if (vr == null || "VA".equals(vr)) vr = getDicomType(tag);
		byte[] b = v;
		if (off > 0) {
			b = new byte[Math.max(0, v.length - off)];
			System.arraycopy(v, off, b, 0, b.length);
		}
		if ("PN".equals(vr)) return new DicomName(b, 0, b.length, charset).getName().trim();
		if (vr == null || isStringType(vr)) return getDecodedString(b, charset).trim();
		int size = in(vr, "US SS") ? 2 : in(vr, "UL SL FL AT") ? 4 : "FD".equals(vr) ? 8 : 0;
		if (size == 0) return "<" + vr + " " + b.length + " bytes>";
		String sep = tag != null && tag.length() > 16 ? "\\" : ",";
		StringBuffer s = new StringBuffer();
		for (int i = 0; i + size <= b.length; i += size) {
			long l = 0;
			for (int j = size - 1; j >= 0; j--) l = (l << 8) | (b[i + j] & 0xff);
			if (i > 0) s.append(sep);
			if ("US".equals(vr) || "UL".equals(vr)) s.append(l);
			else if ("SS".equals(vr)) s.append((short) l);
			else if ("SL".equals(vr)) s.append((int) l);
			else if ("FL".equals(vr)) s.append(Float.intBitsToFloat((int) l));
			else if ("FD".equals(vr)) s.append(Double.longBitsToDouble(l));
			else s.append(tag((int) (l & 0xffff), (int) (l >> 16)));
		}
		return s.toString();
	}

	public static String toString(String tag, byte[] v) {
		return toString(tag, getDicomType(tag), v);
	}

	public static String toString(String tag, String vr, byte[] v) {
		String[] i = getInfo(tag);
		return tag + " " + vr + " " + (i == null ? "?" : i[1]) + " [" + (v == null ? 0 : v.length) + "] = "
			+ valueString(tag, vr, v, 0, null);
	}

	public static String uniqueInstanceID(Object o) {
		return newUID("1");
	}

	public static String uniquePatientID(Object o) {
		return newUID("2");
	}

	/** COMPANY.branch.pid.millis.n: unique within a run (counter) and across runs (process id, time). */
	private static synchronized String newUID(String branch) {
		long t = System.currentTimeMillis();
		if (t != lastTime) {
			lastTime = t;
			counter = 0;
		}
		return COMPANY + "." + branch + "." + PID + "." + t + "." + (++counter);
	}
}
