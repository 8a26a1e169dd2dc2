/*
 * Parses DICOM data sets from byte buffers into an ordered list of elements, and writes them back
 * out in implicit or explicit VR coding, little- or big-endian. init calls addElement once per
 * element; addElement reads the header, puts numeric values into little-endian order, rewrites
 * sequences into implicit little-endian form and flattens sequence items into extra keys through
 * decodeSequence. Each element is held in three parallel vectors (keys, types, values) plus a Hdr
 * map keyed by the tag string, and the mutators update all four together. putValue and deleteValue
 * recompute group length elements after each change. size must be computed before write, because
 * write fills a caller-sized array.
 */
package ncase.util;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.swing.BasicListModel;

/**
 * An element key is a 16-character string "[0xgggg][0xeeee]" in lower-case hex, as built by
 * tagToString. Keys longer than 16 characters are flattened sequence item entries such as
 * "[0x0008][0x1115][0].[0x0008][0x1150]", which the sizing, writing and group-length code skip.
 */
public class MessageItem implements Serializable {
	
	/**
	 * Map from key to value, read by getValue, getShort and getInt so lookups need not search the
	 * vectors.
	 */
	private Hdr set;
	/**
	 * keys, values and types are parallel: index k in each describes the same element, so every
	 * insertion or removal must touch all three. putValue inserts before the first greater key, so
	 * a sorted list stays sorted; string order matches tag order because the hex digits are
	 * zero-padded and lower case.
	 */
	private Vector keys;
	private Vector values;
	private Vector types;
	/**
	 * Group-length bookkeeping used only while parsing. inGroup is the group of the last element
	 * read, groupStart the offset just after its group length element, and groupLength that
	 * element's value or -1 when unknown. They are compared when the next group starts.
	 */
	private int inGroup;
	private int groupStart;
	private int groupLength;

	private boolean bigEndian;
	private boolean explicitVR;
	/**
	 * Set when a sequence of undefined length is met during parsing, or through
	 * setUnlimitedSQLengths.
	 */
	private boolean unlimitedSQLength;
	private boolean debug;
	/**
	 * When true, a pixel data element shorter than its stated length is rejected instead of being
	 * padded.
	 */
	private boolean isPartial = false;

	/**
	 * Holds the creation time unless setInstanceDate replaces it; getInstanceDate and
	 * getInstanceTime format it.
	 */
	private long instanceTime = System.currentTimeMillis();
	private String charsets = null;
	
	/**
	 * Limits the bad-VR trace in addElement to one report per instance.
	 */
	private boolean reportedBadVR = false;

	/**
	 * Makes getValueLength report -1 (undefined length) for pixel data; it is set only through
	 * forceUnlimitedLength.
	 */
	private boolean imageHasUnlimitedLength;

	
	public MessageItem() {
		this(false,false);
	}
	public MessageItem(boolean explicitVR, boolean bigEndian) {
		this.explicitVR = explicitVR; 
		this.bigEndian = bigEndian;
		set = new Hdr();
		keys = new Vector();
		values = new Vector();
		types = new Vector();
	}
	/**
	 * Adopts the given map and vectors as they are, without copying; clone passes fresh vector
	 * copies here.
	 */
	protected MessageItem(Hdr set, Vector keys, Vector values, Vector types) {
		this.set = set;
		this.keys = keys;
		this.values = values;
		this.types = types;
	}
	/**
	 * Derives each VR from the dictionary. The loop stops at the first null key, or when elementAt
	 * runs past the end and throws, which the empty catch absorbs.
	 */
	protected MessageItem(Hdr set, Vector keys, Vector values) {
		this.set = set;
		this.keys = keys;
		this.values = values;
		this.types = new Vector();
		int k = 0;
		inGroup = -1;
		groupStart = -1;
		groupLength = -1;
		try {
			while(true) {
				Object key = keys.elementAt(k++);
				if ( key == null ) break;
				this.types.addElement(DicomDict.getDicomType((String) key));
			}
		} catch(Exception ignore) {}
	}
	public MessageItem(byte[] b, int offset, boolean explicitVR, boolean bigEndian, boolean debug, boolean unwrapSequences) throws ArrayIndexOutOfBoundsException {
		init(b, offset, explicitVR, bigEndian, debug, unwrapSequences);
	}
	public MessageItem(byte[] b, int offset, boolean explicitVR, boolean bigEndian, boolean debug) throws ArrayIndexOutOfBoundsException {
		this(b, offset, explicitVR, bigEndian, debug, true);
	}
	/**
	 * Defaults to implicit VR little endian with sequence unwrapping on.
	 */
	public MessageItem(byte[] b, int offset, boolean debug) throws ArrayIndexOutOfBoundsException {
		this(b, offset, false, false, debug);
	}
	public MessageItem(byte[] b, int offset, boolean explicitVR, boolean bigEndian) throws ArrayIndexOutOfBoundsException {
		this(b, offset, explicitVR, bigEndian, false);
	}
	public MessageItem(byte[] b, int offset) throws ArrayIndexOutOfBoundsException {
		this(b, offset, false, false, false);
	}
	/**
	 * Must be set before parsing to take effect, because addElement reads it when handling a short
	 * pixel data element.
	 */
	public void setIsPartial(boolean ip) {
		isPartial = ip;
	}
	public void setInstanceDate(long date) {
		instanceTime = date;
	}
	/**
	 * Converts the text from NCaseUI.getNormalizedDate with Integer.parseInt, so that text must
	 * consist of digits only.
	 */
	public int getInstanceDate() {
		return Integer.parseInt(NCaseUI.getNormalizedDate(new Date(instanceTime)));
	}
	/**
	 * Parses the normalised time text as a float.
	 */
	public float getInstanceTime() {
		return new Float(NCaseUI.getNormalizedTime(new Date(instanceTime))).floatValue();
	}

	public void init(byte[] buffer, int offset, boolean explicitVR, boolean bigEndian, boolean debug) throws ArrayIndexOutOfBoundsException {
		init(buffer, offset, explicitVR, bigEndian, debug, true);
	}
	/**
	 * Resets all content, then parses elements back to back until the buffer is used up. Any
	 * exception from addElement ends parsing quietly and keeps the elements read so far, so a
	 * truncated buffer yields a partial item rather than an error.
	 */
	public void init(byte[] buffer, int offset, boolean explicitVR, boolean bigEndian, boolean debug, boolean unwrapSequences) throws ArrayIndexOutOfBoundsException {
		this.explicitVR = explicitVR; 
		this.bigEndian = bigEndian;
		this.debug = debug;
		if ( this.debug ) NCaseUI.trace("MessageItem","init["+this.isPartial+","+explicitVR+","+bigEndian+","+unwrapSequences+"] => "+buffer+" from "+offset, 99);
		set = new Hdr();
		keys = new Vector();
		values = new Vector();
		types = new Vector();
		// A value of -1 in the group fields means no group has been seen yet, so the first element
		// starts a fresh group without any ordering check.
		inGroup = -1;
		groupStart = -1;
		groupLength = -1;
		while ( offset < buffer.length ) {
			try {
				offset += addElement(buffer, offset, unwrapSequences);
			} catch(Exception e) {
				if ( this.debug ) NCaseUI.trace("MessageItem","init terminated at "+offset+" by "+e, 99);
				return;
			} 
		}
		if ( this.debug ) NCaseUI.trace("MessageItem","init finished ok at "+offset, 99);
	}
	
	public void setDebug(boolean debug) {
		this.debug = debug;
	}

	public void setUnlimitedSQLengths(boolean unlimitedSQLength) {
		this.unlimitedSQLength = unlimitedSQLength;
	}

	/**
	 * Changes only the flags. Stored values stay little-endian and sequences stay in implicit
	 * form, so the change affects later sizing and writing.
	 */
	public void setEncoding(boolean explicitVR, boolean bigEndian) {
		this.explicitVR = explicitVR; 
		this.bigEndian = bigEndian;
	}

	/**
	 * Counts every entry, flattened sequence item keys included.
	 */
	public int getElements() {
		try {
			return keys.size();
		} catch(Exception e) {}
		return 0;
	}
	/**
	 * Returns the live vector, not a copy, so changes made through it bypass group length upkeep
	 * and the Hdr map.
	 */
	public Vector getAllKeys() {
		if ( keys == null ) return new Vector();
		return keys;
	}
	public Vector getAllVRs() {
		if ( types == null ) return new Vector();
		return types;
	}
	public Vector getAllValues() {
		if ( values == null ) return new Vector();
		return values;
	}
	/**
	 * Any failure, whether a bad index or a wrong element class, is reported as
	 * ArrayIndexOutOfBoundsException.
	 */
	public String getKeyAt(int i) throws ArrayIndexOutOfBoundsException {
		try {
			return (String) keys.elementAt(i);
		} catch(Exception e) {}
		throw new ArrayIndexOutOfBoundsException("MessageItem: No such key");
	}
	public String getTypeAt(int i) throws ArrayIndexOutOfBoundsException {
		try {
			return (String) types.elementAt(i);
		} catch(Exception e) {}
		throw new ArrayIndexOutOfBoundsException("MessageItem: No such Type");
	}
	/**
	 * Returns the stored array itself; values parsed from big-endian data were already swapped to
	 * little-endian order.
	 */
	public byte[] getValueAt(int i) throws ArrayIndexOutOfBoundsException {
		try {
			return (byte[]) values.elementAt(i);
		} catch(Exception e) {}
		throw new ArrayIndexOutOfBoundsException("MessageItem: No such value");
	}

	/**
	 * Takes the VR from the dictionary entry for the key.
	 */
	public void putValue(String key, Object value) {
		putValue(key, value, DicomDict.getDicomType(key)); 
	}

	/**
	 * Upserts one element. A linear scan finds the first key that is equal (replace in place) or
	 * greater (insert before it); running off the end makes elementAt throw, and the catch
	 * appends. For 16-character keys other than group length elements, the group's length element
	 * is then recomputed, and any [0x0001] element in this group or a lower one is refreshed.
	 */
	public void putValue(String key, Object value, String type) {
		set.put(key, value);
		int k = 0;
		try {
			while(true) {
				if ( ((String) keys.elementAt(k)).compareTo(key) == 0 ) { // same, replace
					keys.setElementAt(key, k);
					types.setElementAt(type, k);
					values.setElementAt(value, k);
					break;
				} else if ( ((String) keys.elementAt(k)).compareTo(key) > 0 ) { // insert
					keys.insertElementAt(key, k);
					types.insertElementAt(type, k);
					values.insertElementAt(value, k);
					break;
				}
				k++;
			}
		} catch(Exception e) {
			// or add
			keys.addElement(key);
			types.addElement(type);
			values.addElement(value);
		}
		// Nested keys and group length elements stop here. addInt below calls back into putValue
		// with a [0x0000] key, and this return keeps that call from recursing further.
		if ( key.length() != 16 ) return;
		if ( key.endsWith("[0x0000]") )  return;
		// prefix is the "[0xgggg]" part; the key "[0x0010][0x0020]" gives "[0x0010]".
		String prefix = key.substring(0,8);
		int size = updateGroupLength(prefix);
		// Group 0002 is excluded here. The stored [0x0001] value is the group size minus 12, plus
		// the bytes of all later groups as computed by sizeAfterGroup.
		if ( !"[0x0002]".equals(prefix) && size > 0 && keys.contains(prefix+"[0x0001]") && !key.endsWith("[0x0001]") ) {
			size -= 12;
			size += sizeAfterGroup(prefix);
			addInt(prefix+"[0x0001]", size);
		}
		// Parses the four hex digits of the group, so "[0x0010]" gives 16.
		int group = 0;
		try {
			group = Integer.parseInt(prefix.substring(3,7),16);
		} catch(Exception e) {
			e.printStackTrace();
		}
		// Lower even groups that carry a [0x0001] element are refreshed too, since their value
		// includes this group's bytes. Group 2 is skipped and the scan stops after 8, so for group
		// 16 the groups tried are 0, 4, 6 and 8.
		for(int grp = 0; grp < group; grp += 2) {
			if ( grp == 2 ) continue;
			if ( grp > 8 ) break;
			// Builds a zero-padded lower-case prefix: grp 4 gives "0004" and then "[0x0004]".
			String hex = "000"+Integer.toHexString(grp);
			String grpStr = "["+"0x"+hex.substring(hex.length()-4)+"]";
			if ( keys.contains(grpStr+"[0x0001]") ) {
				int s = getInt(grpStr+"[0x0000]");
				s -= 12;
				s += sizeAfterGroup(grpStr);
				addInt(grpStr+"[0x0001]", s);
			}
		}
	}
	
	/**
	 * Sums the bytes the group's elements take when written, and stores the total as the group's
	 * [0x0000] element, or removes that element when the sum is zero. Headers count 8 bytes, or 12
	 * for long-VR types in explicit coding or in group 0002. Sequences are measured by converting
	 * them to explicit form. Example: a group holding only a 10-byte string in implicit coding
	 * gives 8 + 10 = 18. The loop ends when elementAt runs past the end.
	 */
	public int updateGroupLength(String prefix) {
		int k = 0;
		int s = 0;
		try {
			while(true) {
				String key = (String) keys.elementAt(k);
				String type = (String) types.elementAt(k);
				// A dictionary VR of "VA" is resolved to a concrete one before the header size is
				// chosen.
				if ( "VA".equals(type) ) type = getEncoding(key, k);
				if ( key.length() != 16 ) {
					k++;
					continue;
				}
				if ( key.startsWith(prefix) && !key.endsWith("[0x0000]") ) {
					if ( "[0x0002]".equals(prefix) || explicitVR ) {
						if ( "SQ".equals(type)) {
							s += 12+getExplicitVRSQLength(key, (byte[]) values.elementAt(k++));
							continue;
						} else if ( isLongVRType(type) ) {
							s += 12+((byte[])values.elementAt(k++)).length;
							continue;
						} 
					}
					s += 8+((byte[])values.elementAt(k)).length;
				}
				k++;
			}
		} catch(Exception e) {}
		if ( s > 0 )
			addInt(prefix+"[0x0000]", s);
		else
			deleteValue(prefix+"[0x0000]");
		return s;
	}

	/**
	 * Stores the low 16 bits little-endian: 0x1234 becomes bytes 34 12.
	 */
	public void addShort(String key, int value) {
		byte[] v = new byte[2];
		v[0] = (byte) (value&0xFF);
		v[1] = (byte) ((value>>8)&0xFF);
		putValue(key, v);
	}
	/**
	 * Little-endian: 0x01020304 becomes bytes 04 03 02 01.
	 */
	public void addInt(String key, int value) {
		byte[] v = new byte[4];
		v[0] = (byte) (value&0xFF);
		v[1] = (byte) ((value>>8)&0xFF);
		v[2] = (byte) ((value>>16)&0xFF);
		v[3] = (byte) ((value>>24)&0xFF);
		putValue(key, v);
	}
	/**
	 * Encodes with the item's primary character set. It falls back to ISO8859_1 when none is set,
	 * and to the platform default if that charset name is not supported. A null value stores an
	 * empty array.
	 */
	public void addString(String key, String value) {
		if ( value == null ) {
			putValue(key, new byte[0]);
			return;
		}
		String charset = getCharset();
		if ( charset == null ) charset = "ISO8859_1";
		// Values are kept at even length. Odd strings get one pad byte: NUL for unique identifiers
		// and a space otherwise, so "ABC" is stored as "ABC ".
		if ( (value.length()&1) == 1 ) {
			// specifically check if Unique ID if so pad with "\0", otherwise " "
			if ( DicomDict.isUniqueID(key) ) {
				try {
					putValue(key, (value+"\0").getBytes(charset));
				} catch(Exception e) {
					putValue(key, (value+"\0").getBytes());
				}
			} else {
				try {
					putValue(key, (value+" ").getBytes(charset));
				} catch(Exception e) {
					putValue(key, (value+" ").getBytes());
				}
			}
		} else {
			try {
				putValue(key, value.getBytes(charset));
			} catch(Exception e) {
				putValue(key, value.getBytes());
			}
		}
	}
	/**
	 * Pads odd lengths with NUL like a UID, but uses the platform default encoding and ignores the
	 * item charset.
	 */
	public void addIdentifier(String key, String value) {
		if ( value == null ) {
			putValue(key, new byte[0]);
			return;
		}
		if ( (value.length()&1) == 1 ) {
			putValue(key, (value+"\0").getBytes());
		} else {
			putValue(key, value.getBytes());
		}
	}
	/**
	 * Parses a text list of tags such as "[0x0010][0x0020][0x0008][0x0050]" into 4 bytes per tag:
	 * group, then element, each little-endian. A parse failure is only traced, and nothing is
	 * stored.
	 */
	public void addAttributeTags(String key, String value) {
		if ( value == null ) {
			putValue(key, new byte[0]);
			return;
		}
		int p = 0;
		try {
			// Splitting on "[" yields one token per bracket pair, two per tag, so the example
			// above gives 4/2 = 2 tags.
			int n = new StringTokenizer(value,"[").countTokens()/2;
			byte[] v = new byte[n*4];
			// p=3 skips "[0x". For "[0x0010][0x0020]" the first pass reads "0010" up to the "]" at
			// 7, jumps 4 past it to 11 to read "0020", and stores bytes 10 00 20 00.
			p = 3;
			int i=0;
			for(int t=0; t<n; t++) {
				int q = value.indexOf("]",p);
				int group = Integer.parseInt(value.substring(p, q), 16);
				p = q+4; // skip ][0x
				q = value.indexOf("]",p);
				int tag = Integer.parseInt(value.substring(p, q), 16);
				v[i++] = (byte) (group&0xFF);
				v[i++] = (byte) ((group>>8)&0xFF);
				v[i++] = (byte) (tag&0xFF); 
				v[i++] = (byte) ((tag>>8)&0xFF); 
				// Moves p past the next "[0x". After the last tag indexOf returns -1, but the loop
				// count ends the loop before p is used again.
				p = 1+value.indexOf("[", q);
				p += 2;
			}
			putValue(key, v);
		} catch(Exception e) {
			NCaseUI.trace("MessageItem", "failed to code Attribute tags["+value+"]@"+p+":"+e, 2);
		}
	}

	public int addElement(byte[] buffer, int offset) throws ArrayIndexOutOfBoundsException {
		return addElement(buffer, offset, true);
	}
	/**
	 * Reads one element at offset, appends it, and returns the number of bytes it used so init can
	 * advance. It throws ArrayIndexOutOfBoundsException when the element cannot be read, which
	 * init treats as the end of data.
	 */
	public int addElement(byte[] buffer, int offset, boolean unwrapSequences) throws ArrayIndexOutOfBoundsException {
		int oldoffset = offset;
		String key = tagToString(buffer, offset);

		// Padding is consumed but not stored. The header is 12 bytes when an uppercase VR letter
		// follows the tag in explicit coding, and 8 bytes otherwise; the length is read just
		// before the value.
		if ( "[0xfffc][0xfffc]".equals(key) ) { // skip the whole padding element
			boolean evr = explicitVR && (buffer[offset+4]&0xff) >= 'A' && (buffer[offset+4]&0xff) <= 'Z';
			return (evr ? 12 : 8) + getTagIntValue(buffer, offset + (evr ? 8 : 4));
		}

		String type = null;
		byte[] value = null;
		int length = 0;

		int group = getGroup(key);
		// Groups are expected in ascending order. A lower group only gets a trace, and a group 0
		// element after pixel data is taken as trailing padding. On entering a higher group, the
		// bytes read since the last group length element are checked against its value.
		if ( inGroup >= 0 ) {
			if ( group < inGroup ) {
				if ( group == 0 && inGroup == 0x7fe0 ) {
					if ( debug ) NCaseUI.trace("MessageItem","addElement "+key+" : Padding bytes after image ?", 3);
				} else {
					NCaseUI.trace("MessageItem","addElement "+key+" : Protocol Violation, Group 0x"+Integer.toString(group,16)+" defined after 0x"+Integer.toString(inGroup,16), 3);
				}
			} else if ( group > inGroup && groupLength >= 0 ) {
				if ( offset-groupStart != groupLength ) {
					if ( debug ) NCaseUI.trace("MessageItem","addElement: Specified group length ["+groupLength+"] for group 0x"+Integer.toString(inGroup,16)+" does not equal measured length as "+(offset-groupStart), 3);
				} else {
					if ( debug ) NCaseUI.trace("MessageItem","addElement: Specified group length OK group 0x"+Integer.toString(inGroup,16)+"="+groupLength, 99);
				}
			}
		}
		// A new group resets the stored length to unknown until its [0x0000] element is read.
		if ( inGroup != group ) {
			inGroup = group;
			groupLength = -1;
			groupStart = offset;
		}
		offset += 4;
		type = null;
		// Local copy: one element whose VR bytes are not letters is read as implicit, while the
		// item's own setting stays unchanged.
		boolean explicitVR = this.explicitVR;
		if ( this.explicitVR ) {
			int b1 = buffer[offset]&0xff; 
			int b2 = buffer[offset+1]&0xff; 
			// Two ASCII letters after the tag are taken as an explicit VR.
			if ( 	( b1>= 'A' && b1<= 'Z' || b1>= 'a' && b1<= 'z' )
				 && ( b2>= 'A' && b2<= 'Z' || b2>= 'a' && b2<= 'z' ) ) { // Explicit VR type 
				type = new String(buffer, offset, 2); 
				offset += 2;
				length = itemLength(type, buffer, offset);
			} else {
				// No readable VR: the dictionary supplies the type, and the length is first read
				// as a 4-byte implicit one.
				type = DicomDict.getDicomType(key);
				length = itemLength(type, buffer, offset, false);
				explicitVR = false;
				if ( "[0xfffe][0xe00d]".equals(key)) {
					if ( b1 != 0 || b2 != 0 ) NCaseUI.trace("MessageItem","addElement - Unexpected ITEM delim "+key+" with bad VR<"+b1+"><"+b2+">", 2);
				} else {
					// Two zero bytes are read as an empty VR field. The element is then treated as
					// explicit, with a 2-byte length after it, and a placeholder type is kept.
					if ( b1 == 0 && b2 == 0 ) { 
						if ( "[0x0023][0x1019]".equals(key))
							type = "US";
						else
							type = "00";
						offset += 2;
						length = itemLength(type, buffer, offset); // again
						explicitVR = true; // but take as explicit
					} 
					if ( !reportedBadVR ) {
						NCaseUI.trace("MessageItem","addElement - bad VR<"+b1+"><"+b2+">"+" for "+key+ " assume VR="+type+" length="+length, 2);
						reportedBadVR = true;
					}
				}
			}
		} else { // Implicit VR type
			type = DicomDict.getDicomType(key);
			length = itemLength(type, buffer, offset);
		}
		// A zero tag with zero length ends parsing through init's catch.
		if ( "[0x0000][0x0000]".equals(key) && length == 0 ) throw new ArrayIndexOutOfBoundsException("MessageItem: UL [0x0000][0x0000] With length=0");
		// Moves offset from the length field to the value: 2 length bytes for short VRs, 2
		// reserved plus 4 length bytes for long ones, or 4 bytes of implicit length.
		if ( explicitVR ) {
			offset += 2;
			if ( isLongVRType(type) ) offset += 4;
		} else {
			offset += 4;
		}
		value = null;
		// A non-negative length is a defined length. -1 is undefined length and is handled below;
		// any other negative value, meaning a 4-byte length of 0x80000000 or more read as signed,
		// is rejected.
		if ( length >= 0 ) {
			if ( length > buffer.length-offset ) {
				// A short pixel data element is kept when the item is not partial. The array is
				// sized to the stated length, capped at the size derived from the image
				// attributes, and never smaller than what is available; only the available bytes
				// are filled. Example: stated 524288, available 100000, expected 524288 gives an
				// array of 524288 with the first 100000 filled.
				if ( isPartial == false && "[0x7fe0][0x0010]".equals(key) ) {
					NCaseUI.trace("MessageItem","addElement - short image>>"+(buffer.length-offset)+" required="+length, 2);
					int available = buffer.length-offset;
					value = new byte[Math.max(Math.max(available, 0), Math.min(length, expectedImageLength()))];
					length = available;
					if ( length > 0 ) System.arraycopy (buffer, offset, value, 0, length);
				} else
					throw new ArrayIndexOutOfBoundsException("MessageItem.addElement "+type+"/"+offset+"+"+length+" > "+buffer.length);
			} else if ( "[0x7fe0][0x0010]".equals(key) && length == 0x574F && !this.explicitVR ) {
				// the length read is the VR "OW": explicit VR image inside implicit coding
				type = "OW";
				// The 4 bytes read as the implicit length were the VR and reserved bytes, so
				// offset already points at the real 4-byte length, which is read in implicit form.
				length = itemLength(type, buffer, offset);
				offset += 4;
				NCaseUI.trace("MessageItem","addElement - Explicit VR image in Implicit Coding>>"+(buffer.length-offset)+" requires="+length, 2);
				if ( length < 0 || length > buffer.length-offset )
					throw new ArrayIndexOutOfBoundsException("MessageItem.addElement ERROR OW/"+offset+"+"+length+" > "+buffer.length);
				value = new byte[length];
				System.arraycopy (buffer, offset, value, 0, length);
			} else {
				// A defined-length sequence followed directly by a sequence delimiter takes in the
				// 8 delimiter bytes, so the delimiter is not read as a separate element.
				if ( type != null && "SQ".equals(type)	) {
					try {
						if ( "[0xfffe][0xe0dd]".equals(tagToString(buffer,offset+length)) ) {
							NCaseUI.trace("MessageItem", "Sequence Delimitter on fixed length SQ !", 3);
							length += 8;
						}
					} catch(Exception eignore) {
					}
				}
				value = new byte[length];
				System.arraycopy (buffer, offset, value, 0, length);
				// The specific character set element, read during parsing, sets the charset used
				// by later string decoding.
				if ( "[0x0008][0x0005]".equals(key) ) {
					String ct = DicomDict.getDecodedString(value, NCaseUI.getSystemCharset());
					if ( ct != null && ct.trim().length() >= 1 ) {
						setCharSet(ct);
					}
				}
			}
			// Numeric VRs are swapped to little-endian order per unit width, so stored values
			// share one byte order.
			if ( type != null && bigEndian ) {
				if ( type.equals("SS") || type.equals("US") || type.equals("OW") || type.equals("AT") ) {
					reverseBytes(value, 2);
				} else if ( type.equals("UL") || type.equals("SL") || type.equals("FL") ) {
					reverseBytes(value, 4);
				} else if ( type.equals("FD") ) {
					reverseBytes(value, 8);
				}
			}
			keys.addElement (key);
			types.addElement(type);
			// Sequences read in explicit or big-endian coding are stored in implicit little-endian
			// form, which is the layout convertSequenceToExplicitSyntax expects when writing.
			if ( type != null && type.equals("SQ") && (bigEndian||this.explicitVR) ) {
				byte[] converted = convertSequenceToDefaultSyntax(key, value);
				values.addElement(converted);
				set.put(key, converted);
			} else {
				values.addElement(value);
				set.put(key, value);
			}
			offset += length;
			if ( debug ) { if ( type != null ) System.out.println(DicomDict.toString(key, type, value)+"    ["+offset+"/"+buffer.length+"]"); else System.out.println(DicomDict.toString(key, value)); }
			// Items are decoded from the original sequence bytes, with this item's coding flags,
			// not from the converted copy.
			if ( type != null && type.equals("SQ") && unwrapSequences ) {
				try {
					decodeSequence(key, value);
				} catch(Exception ex) {
					NCaseUI.trace("MessageItem", "decode Sequence "+key+" Exception = "+ex,2);
				}
			}
		} else if ( length == -1 ) { 
			// Undefined-length pixel data takes the rest of the buffer and is typed OB.
			if ( "[0x7fe0][0x0010]".equals(key) ) {
				// Image
				length = buffer.length-offset;
				value = new byte[length];
				System.arraycopy (buffer, offset, value, 0, length);
				keys.addElement (key);
				type = "OB";
				types.addElement(type);
				values.addElement(value);
				set.put(key, value);
				offset += length;
				if ( debug ) System.out.println("\t\tMessageItem - Image stream["+length+"]");
				return offset;
			} else {
				int endoffset = 0;
				length = 0;
				// The value runs to the sequence delimiter and includes its 8 bytes; with no
				// delimiter it runs to the end of the buffer.
				endoffset = findNextOccurence(buffer, offset, "[0xfffe][0xe0dd]");
				if ( endoffset >= 0 ) {
					unlimitedSQLength = true;
					length = endoffset-offset+8;
					endoffset += 8;
				} else {	
					length = buffer.length-offset;
					endoffset = buffer.length;
				}
				if ( debug ) System.out.println("\t\tSequence"+key+" got length = "+length);
				if ( offset+length > buffer.length )
					throw new ArrayIndexOutOfBoundsException("MessageItem.addElement-sequence");
				value = new byte[length];
				System.arraycopy (buffer, offset, value, 0, length);
				keys.addElement (key);
				types.addElement(type);
				if ( bigEndian || this.explicitVR ) {
					byte[] converted = convertSequenceToDefaultSyntax(key, value);
					values.addElement(converted);
					set.put(key, converted);
				} else {
					values.addElement(value);
					set.put(key, value);
				}
				offset = endoffset;
				if ( debug ) System.out.println(DicomDict.toString(key, type, value)+"    ["+offset+"/(-1)"+buffer.length+"]");
				if ( unwrapSequences ) {
					try {
						decodeSequence(key, value);
					} catch(Exception ex) {
						NCaseUI.trace("MessageItem", "decode Variable Sequence "+key+" Exception = "+ex,2);
					}
				}
			}
		} else {
			throw new ArrayIndexOutOfBoundsException("MessageItem: Bad Element Length: 0x"+Integer.toHexString(length)+" for tag = "+key);
		}
		// After a group length element, groupStart moves to the next element, so the measured span
		// covers only the group's other elements. A value that is not 4 bytes long marks the
		// length unknown.
		if ( getTag(key) == 0 && value != null ) {
			groupStart = offset;
			if ( value.length != 4 ) {
				NCaseUI.trace("MessageItem", "addElement "+key+" Group length value has length = "+value.length+" should be UL = 4 ", 3);
				groupLength = -1;
			} else {
				groupLength = (value[3]&0xff)<<24 | (value[2]&0xff)<<16 | (value[1]&0xff)<<8 | (value[0]&0xff);
			
			}
		}
		return offset-oldoffset;
	}

	// Size of the pixel data described by the image attributes read so far
	private int expectedImageLength() {
		// Rows × columns × samples × bytes per sample × frames, in long arithmetic and capped at
		// Integer.MAX_VALUE. Missing attributes read as 0; samples default to 1, and frames
		// default to 1 when absent or not a number. Example: 512 × 512 × 1 × 2 bytes (16 bits) × 1
		// frame = 524288.
		long rows = getShort("[0x0028][0x0010]");
		long columns = getShort("[0x0028][0x0011]");
		long bits = getShort("[0x0028][0x0100]");
		long samples = getShort("[0x0028][0x0002]");
		if ( samples == 0 ) samples = 1;
		long frames = 1;
		try {
			frames = Integer.parseInt(getString("[0x0028][0x0008]").trim());
		} catch(Exception ignore) {}
		if ( frames < 1 ) frames = 1;
		// (bits+7)/8 rounds bits up to whole bytes, so 12 bits gives 2.
		long size = rows*columns*samples*((bits+7)/8);
		if ( size > Integer.MAX_VALUE ) return Integer.MAX_VALUE;
		size *= frames;
		return (int) Math.min(size, Integer.MAX_VALUE);
	}

	/**
	 * VRs whose explicit header has 2 reserved bytes and a 4-byte length, 12 bytes in all instead
	 * of 8.
	 */
	public static boolean isLongVRType(String type) {
		if ( type == null ) return false;
		return type.equals("OB") || type.equals("OW") || type.equals("SQ") || type.equals("UN") || type.equals("UT");
	
	}

	private int itemLength(String type, byte[] buffer, int offset) {
		return itemLength(type, buffer, offset, explicitVR);
	}
	/**
	 * offset points just past the VR in explicit coding, or just past the tag in implicit coding.
	 * A 4-byte length of 0xFFFFFFFF comes back as -1 (undefined length); 2-byte lengths are never
	 * negative.
	 */
	public static int itemLength(String type, byte[] buffer, int offset, boolean explicitVR) {
		int length;
		if ( explicitVR ) { // Explicit VR
			if ( isLongVRType(type) ) {
				// Non-zero reserved bytes are only traced; the length is still read after them.
				if ( buffer[offset] != 0 || buffer[offset+1] != 0 ) NCaseUI.trace("MessageItem","itemLength: Protocol Violation "+buffer[offset+1]+"/"+buffer[offset], 2);
				offset += 2;
				length = (buffer[offset+3]&0xff)<<24 | (buffer[offset+2]&0xff)<<16 | (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
			} else {
				length = (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
			}
		} else { // Implicit VR
			length = (buffer[offset+3]&0xff)<<24 | (buffer[offset+2]&0xff)<<16 | (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
		}
		return length;
	}
	// Converts a sequence value to implicit VR little endian coding
	private byte[] convertSequenceToDefaultSyntax(String key, byte[] buffer) throws ArrayIndexOutOfBoundsException {
		// Rewrites each element as tag, 4-byte little-endian length and value, dropping the VR
		// fields, and recurses into nested sequences. A header keeps or shrinks its size (8 stays
		// 8, 12 becomes 8), so an output buffer as large as the input suffices and is trimmed at
		// the end.
		if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax "+key+" /"+buffer.length, 99);
		byte[] out;
		int p=0;
		try {
			int q;
			out = new byte[buffer.length];
			int j=0;
			int len;
			// itemLoc is where the open item's length field sits in out, and itemLen is where its
			// content begins. When the item closes, its length is patched in as j - itemLen; -1
			// means no item is open.
			int itemLoc = -1;
			int itemLen = 0;
			while ( p < buffer.length ) {
				String tag = tagToString(buffer,p);
				// Sequence delimiter: copies the tag, leaves its 4 length bytes as the zeros from
				// allocation, and closes any open item.
				if ( tag.equals("[0xfffe][0xe0dd]") ) {
					if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax SQ end is "+tag+" at "+p+"/"+j, 99);
					System.arraycopy(buffer, p, out, j, 4);
					if ( itemLoc >= 0 ) {
						len = j-itemLen;
						if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax SQ term is "+tag+" /"+len, 99);
						out[itemLoc  ] = (byte) (len&0xFF);
						out[itemLoc+1] = (byte) ((len>>8)&0xFF);
						out[itemLoc+2] = (byte) ((len>>16)&0xFF);
						out[itemLoc+3] = (byte) ((len>>24)&0xFF);
						itemLoc = -1;
					}
					p += 8;
					j += 8;
					continue;
				}
				else if ( tag.equals("[0xfffe][0xe00d]") ) {
					System.arraycopy(buffer, p, out, j, 8);
					p += 8;
					if ( itemLoc >= 0 ) {
						len = -1;
						if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax IT term is "+tag+" /"+len, 99);
						out[itemLoc  ] = (byte) (len&0xFF);
						out[itemLoc+1] = (byte) ((len>>8)&0xFF);
						out[itemLoc+2] = (byte) ((len>>16)&0xFF);
						out[itemLoc+3] = (byte) ((len>>24)&0xFF);
					}
					itemLoc = -1;
					j += 8;
					continue;
				} else if ( tag.equals("[0xfffe][0xe000]") ) {
					if ( itemLoc >= 0 ) {
						// Previous ITEM was unterminated
						len = j-itemLen;
						if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax ITEM term at "+p+"/"+len, 99);
						out[itemLoc  ] = (byte) (len&0xFF);
						out[itemLoc+1] = (byte) ((len>>8)&0xFF);
						out[itemLoc+2] = (byte) ((len>>16)&0xFF);
						out[itemLoc+3] = (byte) ((len>>24)&0xFF);
					} else {
						if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax new ITEM at "+p, 99);
					}
					System.arraycopy(buffer, p, out, j, 8); p += 8; 
					itemLoc = j+4;
					itemLen = j+8;
					j += 8;
					if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax Start item "+tag+" /"+p+">"+j, 99);
					continue;
				}
				
				System.arraycopy(buffer, p, out, j, 4); p += 4; 
				j += 4;
				
				String subtype = null;
				if ( explicitVR ) {
					subtype = new String(buffer,p,2,"utf-8");
					
					// VR bytes must be printable ASCII unless both are zero; otherwise conversion
					// fails with the offending bytes in the message.
					if ( (buffer[p] != 0 || buffer[p+1] != 0) &&
						( buffer[p]<32 || buffer[p] >126 || buffer[p+1]<32 || buffer[p+1] >126 ) ) {
						throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax "+subtype+"/"+buffer[p]+","+buffer[p+1]+" VR is not valid="+subtype);
					}
					p += 2; 
				}
				
				// In implicit coding subtype is null, and itemLength reads the 4-byte form.
				len = itemLength( subtype, buffer, p);
				if ( explicitVR ) {
					p += 2; 
					if ( isLongVRType(subtype) ) p += 4;
				} else {
					p += 4;
				}
				byte[] v;
				if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax Data item "+tag+" /"+subtype+"["+len+"]/"+p+">"+j, 99);
				if ( len >= 0 ) { 
					if ( len > buffer.length-p ) 
						throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax "+subtype+"/"+p+"+"+len+" > "+buffer.length);
					v = new byte[len];
					System.arraycopy (buffer, p, v, 0, len);
					// Big-endian numeric values are swapped here, because nested values never pass
					// through addElement.
					if ( subtype != null && bigEndian ) {
						if ( subtype.equals("SS") || subtype.equals("US") || subtype.equals("OW") || subtype.equals("AT") ) {
							reverseBytes(v, 2);
						} else if ( subtype.equals("UL") || subtype.equals("SL") || subtype.equals("FL") ) {
							reverseBytes(v, 4);
						} else if ( subtype.equals("FD") ) {
							reverseBytes(v, 8);
						}
					}
					if ( subtype != null && subtype.equals("SQ") ) { // Nested
						v = convertSequenceToDefaultSyntax(key+"."+tag, v);
					}
					p += len; 
				} else if ( len == -1 ) { // variable sequence
					len = 0;
					q = findNextOccurence(buffer, p, "[0xfffe][0xe0dd]");
					if ( q >= 0 ) {
						len = q-p+8;
					} else {
						len = buffer.length-p;
					}
					byte[] sequence = new byte[len];
					System.arraycopy(buffer, p, sequence, 0, len);
					p += len;
					v = convertSequenceToDefaultSyntax(key+"."+tag, sequence);
				} else 
					throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax "+subtype+"/"+p+" -ve length="+len);
				// The written length is -1 when the converted nested value still ends with a
				// sequence delimiter (see getValueLength), otherwise its byte count.
				len = getValueLength(tag, v);

				out[j++] = (byte) (len&0xFF);
				out[j++] = (byte) ((len>>8)&0xFF);
				out[j++] = (byte) ((len>>16)&0xFF);
				out[j++] = (byte) ((len>>24)&0xFF);
				System.arraycopy(v, 0, out, j, v.length);
				j += v.length;
			}
			// Closes an item still open at the end of the buffer.
			if ( itemLoc >= 0 ) {
				len = j-itemLen;
				if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax Exit len= "+len, 99);
				out[itemLoc  ] = (byte) (len&0xFF);
				out[itemLoc+1] = (byte) ((len>>8)&0xFF);
				out[itemLoc+2] = (byte) ((len>>16)&0xFF);
				out[itemLoc+3] = (byte) ((len>>24)&0xFF);
			}

			if ( out.length > j ) {
				byte[] tmp = new byte[j];
				System.arraycopy(out, 0, tmp, 0, j);
				out = tmp;
			}
		} catch(Exception e) {
			throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToDefaultSyntax<"+e+"> at "+p+"/"+buffer.length);
		}
		if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToDefaultSyntax DONE "+key+" =>"+out.length, 99);
		return out;
	}
	
	// Converts an implicit VR sequence value to explicit VR coding
	private byte[] convertSequenceToExplicitSyntax(String key, byte[] buffer, boolean toLittle) throws ArrayIndexOutOfBoundsException {
		// Converts stored implicit little-endian sequence bytes to explicit VR form, with VRs from
		// getEncoding. When toLittle is true, tags, lengths and numeric values are written
		// byte-swapped; callers pass the item's bigEndian flag.
		if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax "+key+" /"+buffer.length, 99);
		byte[] out;
		int p=0;
		try {
			int q;
			// A header grows by at most 4 bytes (8 to 12) and is at least 8 bytes, so 1.5 times
			// the input bounds the output: 16 bytes holding two empty 8-byte elements can need 24.
			// Unused space is trimmed at the end.
			out = new byte[buffer.length+(buffer.length/2)];
			if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax allocation is "+out.length+" for input "+buffer.length, 99);
			int j=0;
			int len;
			int itemLoc = -1;
			int itemLen = 0;
			// itemNo counts items closed by item delimiters and resets at a sequence delimiter; it
			// feeds getEncoding and the keys passed to nested calls.
			int itemNo = 0;
			while ( p < buffer.length ) {
				String tag = tagToString(buffer,p);
				if ( tag.equals("[0xfffe][0xe0dd]") ) {
					itemNo = 0;
					if ( toLittle ) {
						// Swapping each 2-byte half turns a little-endian tag into big-endian
						// order: bytes 08 00 18 00 become 00 08 00 18.
						out[j] = buffer[p+1];
						out[j+1] = buffer[p];
						out[j+2] = buffer[p+3];
						out[j+3] = buffer[p+2];
					} else {
						System.arraycopy(buffer, p, out, j, 4);
					}
					if ( itemLoc >= 0 ) {
						len = j-itemLen;
						if ( toLittle ) {
							out[itemLoc+3] = (byte) (len&0xFF);
							out[itemLoc+2] = (byte) ((len>>8)&0xFF);
							out[itemLoc+1] = (byte) ((len>>16)&0xFF);
							out[itemLoc]   = (byte) ((len>>24)&0xFF);
						} else {
							out[itemLoc  ] = (byte) (len&0xFF);
							out[itemLoc+1] = (byte) ((len>>8)&0xFF);
							out[itemLoc+2] = (byte) ((len>>16)&0xFF);
							out[itemLoc+3] = (byte) ((len>>24)&0xFF);
						}
						itemLoc = -1;
					}
					p += 8;
					j += 8;
					if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax SQ term is "+tag+" /"+p+"/"+j, 99);
					continue;
				} else if ( tag.equals("[0xfffe][0xe00d]") ) {
					if ( toLittle ) {
						out[j] = buffer[p+1];
						out[j+1] = buffer[p];
						out[j+2] = buffer[p+3];
						out[j+3] = buffer[p+2];
					} else {
						System.arraycopy(buffer, p, out, j, 8);
					}
					p += 8;
					// An item delimiter marks the open item as undefined length by writing
					// 0xFFFFFFFF into its length field.
					if ( itemLoc >= 0 )
						out[itemLoc  ] = 
						out[itemLoc+1] = 
						out[itemLoc+2] = 
						out[itemLoc+3] = -1;
					itemLoc = -1;
					j += 8;
					if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax IT term is "+tag+" /"+p+"/"+j, 99);

					itemNo++;
					continue;
				} else if ( tag.equals("[0xfffe][0xe000]") ) {
					if ( itemLoc >= 0 ) {
						len = j-itemLen;
						if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax ITEM term at "+p+"/"+len, 99);
						if ( toLittle ) {
							out[itemLoc+3] = (byte) (len&0xFF);
							out[itemLoc+2] = (byte) ((len>>8)&0xFF);
							out[itemLoc+1] = (byte) ((len>>16)&0xFF);
							out[itemLoc]   = (byte) ((len>>24)&0xFF);
						} else {
							out[itemLoc  ] = (byte) (len&0xFF);
							out[itemLoc+1] = (byte) ((len>>8)&0xFF);
							out[itemLoc+2] = (byte) ((len>>16)&0xFF);
							out[itemLoc+3] = (byte) ((len>>24)&0xFF);
						}
					} else {
						if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax new ITEM at "+p, 99);
					}
					if ( toLittle ) {
						out[j] = buffer[p+1];
						out[j+1] = buffer[p];
						out[j+2] = buffer[p+3];
						out[j+3] = buffer[p+2];
					} else {
						System.arraycopy(buffer, p, out, j, 8);
					}
					p += 8;
					itemLoc = j+4;
					itemLen = j+8;
					j += 8;
					if ( debug ) NCaseUI.trace("\t\tMessageItem", "convertSequenceToExplicitSyntax Start item "+tag+" /"+p+">"+j, 99);
					continue;
				} else {
					if ( toLittle ) {
						out[j] = buffer[p+1];
						out[j+1] = buffer[p];
						out[j+2] = buffer[p+3];
						out[j+3] = buffer[p+2];
					} else {
						System.arraycopy(buffer, p, out, j, 4);
					}
				}
				
				p += 4; 
				j += 4;
				
				// Implicit input carries no VR, so one is chosen by getEncoding and its 2
				// characters are written after the tag.
				String subtype = getEncoding(tag,itemNo);
				System.arraycopy(subtype.getBytes(), 0, out, j, 2);
				j += 2;
				len = itemLength( subtype, buffer, p, false);
				p += 4;
				byte[] v;
				if ( debug ) NCaseUI.trace("\t\tMessageItem", "convertSequenceToExplicitSyntax Real item "+tag+" /"+subtype+"["+len+"]/"+p+">"+j, 99);
				// Length is known or will become so after conversion
				boolean lengthKnown = true;
				if ( len >= 0 ) {
					if ( len > buffer.length-p ) 
						throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToExplicitSyntax "+subtype+"/"+p+"+"+len+" > "+buffer.length);
					v = new byte[len];
					System.arraycopy (buffer, p, v, 0, len);
					if ( subtype != null && toLittle ) {
						if ( subtype.equals("SS") || subtype.equals("US") || subtype.equals("OW") || subtype.equals("AT") ) {
							reverseBytes(v, 2);
						} else if ( subtype.equals("UL") || subtype.equals("SL") || subtype.equals("FL") ) {
							reverseBytes(v, 4);
						} else if ( subtype.equals("FD") ) {
							reverseBytes(v, 8);
						}
					}
					if ( subtype != null && subtype.equals("SQ") ) { // Nested
						// A fixed-length nested sequence that ends with a sequence delimiter is
						// written with undefined length, so that the delimiter still terminates
						// it.
						if ( tagToString(v,v.length-8).equals("[0xfffe][0xe0dd]")  ) {
							NCaseUI.trace("\tMessageItem", "SQ has specified length but is terminated", 3);
							lengthKnown = false;
						}
						v = convertSequenceToExplicitSyntax(key+"["+itemNo+"]."+tag, v, toLittle);
					}
					p += len; 
				} else if ( len == -1 ) { // variable sequence
					lengthKnown = false;
					q = 0;
					len = 0;
					// Searches for the item delimiter first, then for the sequence delimiter,
					// using implicit parsing rules; the length includes the 8 delimiter bytes.
					q = findNextOccurence(buffer, p, "[0xfffe][0xe00d]", false);
					if ( q < 0 ) {
						q = findNextOccurence(buffer, p, "[0xfffe][0xe0dd]", false);
					}
					if ( q >= 0 ) {
						len = q-p+8;
					} else {
						len = buffer.length-p;
					}
					byte[] sequence = new byte[len];
					System.arraycopy(buffer, p, sequence, 0, len);
					p += len;
					v = convertSequenceToExplicitSyntax(key+"["+itemNo+"]."+tag, sequence, toLittle);
				} else 
					throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToExplicitSyntax "+subtype+"/"+p+" -ve length="+len);
				len = v.length;
				// Long VRs get 2 reserved bytes, left zero, then the 4-byte length or 0xFFFFFFFF.
				// Short VRs get a 2-byte length.
				if ( isLongVRType(subtype) ) {
					j += 2;
					if ( lengthKnown ) { // (All OB/OW) can be unknown length - if so set to -1
						if ( toLittle ) {
							out[j+3] = (byte) (len&0xFF);
							out[j+2] = (byte) ((len>>8)&0xFF);
							out[j+1] = (byte) ((len>>16)&0xFF);
							out[j  ] = (byte) ((len>>24)&0xFF);
						} else {
							out[j  ] = (byte) (len&0xFF);
							out[j+1] = (byte) ((len>>8)&0xFF);
							out[j+2] = (byte) ((len>>16)&0xFF);
							out[j+3] = (byte) ((len>>24)&0xFF);
						}
					} else {
						out[j]   =
						out[j+1] =
						out[j+2] =
						out[j+3] = -1;
					}
					j += 4;
				} else {
					if ( toLittle ) {
						out[j+1] = (byte) (len&0xFF);
						out[j]   = (byte) ((len>>8)&0xFF);
						j += 2;
					} else {
						out[j++] = (byte) (len&0xFF);
						out[j++] = (byte) ((len>>8)&0xFF);
					}
				}
				System.arraycopy(v, 0, out, j, v.length);
				j += len;
				if ( debug ) NCaseUI.trace("\tMessageItem", "Tag "+tag+"/"+subtype+"/"+len+"/"+p+">"+j, 99);
			}
			if ( itemLoc >= 0 ) {
				len = j-itemLen;
				if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax Exit len= "+len, 99);
				if ( toLittle ) {
					out[itemLoc+3] = (byte) (len&0xFF);
					out[itemLoc+2] = (byte) ((len>>8)&0xFF);
					out[itemLoc+1] = (byte) ((len>>16)&0xFF);
					out[itemLoc]   = (byte) ((len>>24)&0xFF);
				} else {
					out[itemLoc  ] = (byte) (len&0xFF);
					out[itemLoc+1] = (byte) ((len>>8)&0xFF);
					out[itemLoc+2] = (byte) ((len>>16)&0xFF);
					out[itemLoc+3] = (byte) ((len>>24)&0xFF);
				}
			}
			if ( out.length > j ) {
				byte[] tmp = new byte[j];
				System.arraycopy(out, 0, tmp, 0, j);
				out = tmp;
			}
		} catch(Exception e) {
			if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax "+key+" Exception at "+p+"/"+buffer.length+" =>"+e, 99);
			throw new ArrayIndexOutOfBoundsException("MessageItem.convertSequenceToExplicitSyntax "+p+"/"+buffer.length);
		}
		if ( debug ) NCaseUI.trace("MessageItem", "convertSequenceToExplicitSyntax "+key+" =>"+out.length, 99);
		return out;
	}
	
	/**
	 * Size of the sequence once written in explicit form, found by performing the full conversion.
	 */
	private int getExplicitVRSQLength(String key, byte[] buffer) {
		// slow and expensive: converts the whole sequence
		return convertSequenceToExplicitSyntax(key, buffer, bigEndian).length;
	}

	private int findNextOccurence(byte[] buffer, int offset, String key) {
		return findNextOccurence(buffer,offset,key,explicitVR);
	}
	/**
	 * Walks elements by their headers and lengths rather than scanning bytes, so a tag-like
	 * pattern inside a value is not matched. Returns the offset of the first element whose tag
	 * string equals key, or -1. Defined-length items are skipped whole; undefined-length items and
	 * elements are skipped past their delimiters by recursive searches.
	 */
	public static int findNextOccurence(byte[] buffer, int offset, String key, boolean explicitVR) {
		int length;
		int olen;
		String tag, vr;
		while ( offset < buffer.length ) {
			tag = tagToString(buffer, offset);
			if ( tag.equals(key) ) return offset;
			else if ( tag.equals("[0xfffe][0xe00d]") ) { // Item delimitation not expected here
				NCaseUI.trace("MessageItem", "findNextOccurence: SQ Item delim not expected "+tag, 2);
				offset += 8;
			} else if ( tag.equals("[0xfffe][0xe000]") ) { // Item tags
				offset += 4;
				// olen keeps the raw length for the trace, because length is reused below.
				olen = length = (buffer[offset+3]&0xff)<<24 | (buffer[offset+2]&0xff)<<16 | (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
				offset += 4;
				if ( length < 0 ) {
					if ( length != -1 )
						NCaseUI.trace("MessageItem", "findNextOccurence: SQ Item has length = "+length, 2);
					length = findNextOccurence(buffer, offset, "[0xfffe][0xe00d]", explicitVR);
					if ( length < 0 ) {
						NCaseUI.trace("MessageItem", "findNextOccurence: SQ Item not terminated, length = "+olen, 2);
						return -1;
					}
					// Lands just past the item delimiter: its position minus offset, plus its 8
					// bytes.
					length = length-offset+8;
				}
				offset += length;
			} else { // Other tags
				offset += 4;
				if ( explicitVR ) {
					int b1 = buffer[offset]&0xff; 
					int b2 = buffer[offset+1]&0xff; 
					if ( 	( b1>= 'A' && b1<= 'Z' || b1>= 'a' && b1<= 'z' )
						 && ( b2>= 'A' && b2<= 'Z' || b2>= 'a' && b2<= 'z' ) ) {
						vr = new String(buffer, offset, 2); 
					} else if ( !(tag.equals("[0xfffe][0xe00d]") || tag.equals("[0xfffe][0xe0dd]")) ) {
						NCaseUI.trace("MessageItem", "findNextOccurence - bad VR<"+b1+"><"+b2+">", 2);
						// A bad VR of "# " is read as US; any other bad VR is read as UN, a long
						// VR with a 4-byte length.
						if ( b1 == '#' && b2 == ' ' ) { // treat "# " as US
							System.out.println("Process # VR as US");
							vr = "US";
						} else {
							vr = "UN";
						}
					} else { 
						vr = "UL";
						NCaseUI.trace("MessageItem", "findNextOccurence - unexpected term<"+tag+">", 3);
					}
					offset += 2;
				} else {
					vr = DicomDict.getDicomType(tag);
				}
				length = itemLength(vr, buffer, offset, explicitVR);
				if ( explicitVR ) {
					offset += 2;
					if ( isLongVRType(vr) ) offset += 4;
				} else {
					offset += 4;
				}
				// Undefined length: skips to just past the matching sequence delimiter, or to the
				// end of the buffer if there is none.
				if ( length == -1 ) { // look for end-of-object
					length = findNextOccurence(buffer, offset, "[0xfffe][0xe0dd]", explicitVR);
					if ( length >= 0 ) {
						length = length-offset+8;
					} else {
						length = buffer.length-offset;
					}
				}
				offset += length;
			}
		}
		return -1;
	}
	public void decodeSequence(String tag, byte[] value) throws ArrayIndexOutOfBoundsException {
		// The shorter overloads default to the whole value, no item limit and unwrapping on.
		decodeSequence(tag, value, 0, -1);
	}
	public void decodeSequence(String tag, byte[] value, int offset) throws ArrayIndexOutOfBoundsException {
		decodeSequence(tag, value, offset, -1);
	}
	/**
	 * @param tag the prefix to the Tag in the returned MessageItem
	 */
	public void decodeSequence(String tag, byte[] value, int offset, int itemlimit) throws ArrayIndexOutOfBoundsException {
		decodeSequence(tag, value, offset, itemlimit, true);
	}
	/**
	 * @param tag the prefix to the Tag in the returned MessageItem
	 */
	public void decodeSequence(String tag, byte[] value, int offset, int itemlimit, boolean unwrapSequences) throws ArrayIndexOutOfBoundsException {
		// Splits the sequence value into items and parses each one with a new MessageItem in this
		// item's coding. Every parsed element is appended under "tag[n].key", where n counts items
		// from 0; the first item of "[0x0008][0x1115]" yields keys starting
		// "[0x0008][0x1115][0].". Parsing stops at a sequence delimiter, at the end of value, or
		// after itemlimit items when itemlimit is positive.
		MessageItem item;
		int len;
		int k=0;
		// unenclosedLength is the item index used in keys, and is incremented after each item.
		int unenclosedLength = 0;
		String key;
		String ident;
		if ( debug ) NCaseUI.trace("MessageItem", "decodeSequence - "+tag+"["+value.length+"]", 99);
		// junk records an item length that was cut back to the buffer; the error is raised only
		// after all items have been added.
		String junk = null;

		while ( offset < value.length ) {
			key = tagToString(value,offset);
			if ( key.equals("[0xfffe][0xe0dd]") ) {
				break;
			} else if ( key.equals("[0xfffe][0xe00d]") ) {
				offset += 8;
				continue;
			} else 
			if ( key.equals("[0xfffe][0xe000]") ) {
				offset += 4;
				len = (value[offset+3]&0xff)<<24 | (value[offset+2]&0xff)<<16 | (value[offset+1]&0xff)<<8 | (value[offset]&0xff);
				offset += 4;
				if ( debug ) NCaseUI.trace("MessageItem", "decodeSequence - "+tag+" item delim, length="+len, 99);
				// An undefined-length item ends after its item delimiter. Without one it ends
				// after the sequence delimiter, and without either at the next item tag or the end
				// of value.
				if ( len < 0 ) { // Item marked as unbounded
					if ( debug ) NCaseUI.trace("MessageItem", "decodeSequence - SQ item length=-1 for "+tag, 99);
					k = findNextOccurence(value, offset, "[0xfffe][0xe00d]"); 
					if ( k < 0 ) {
						// No terminator, set to next SQ or EOB
						k = findNextOccurence(value, offset, "[0xfffe][0xe0dd]"); 
						if ( k < 0 ) {
							k = findNextOccurence(value, offset, "[0xfffe][0xe000]"); 
							if ( k < 0 ) k = value.length;
							len = k-offset;
						} else {
							len = k-offset+8;
						}
					} else {
						len = k-offset+8;
						unlimitedSQLength = true;
					}
				} else if ( offset+len > value.length ) {
					// If len exceeds the buffer it is junk anyhow, limit at buffer length
					k = value.length-offset;
					if ( k > 0 ) {
						junk = "Item Length is too long "+len+">"+k;
					} else {
						throw new ArrayIndexOutOfBoundsException("MessageItem.decodeSequence["+offset+"+"+len+"/"+value.length+"]");
					}
					len = k;
				}
			} else { // item without SQ item delimitation
				NCaseUI.trace("MessageItem", "decodeSequence - no SQ item delimitation for "+tag, 3);
				// Data not introduced by an item tag is parsed as one item running to the end of
				// value.
				len = value.length-offset;
			}
			if ( offset+len > value.length ) {
				k = value.length-offset;
				if ( k > 0 ) {
					junk = "Item Length is too long "+len+">"+k;
				} else {
					throw new ArrayIndexOutOfBoundsException("MessageItem.decodeSequence["+offset+"+"+len+"/"+value.length+"]");
				}
				len = k;
			}
			byte[] v = new byte[len];
			System.arraycopy(value, offset, v, 0, len);
			item = new MessageItem(v, 0, explicitVR, bigEndian, false, unwrapSequences);
			// Hook up the items as opposed to using the header set
			k = 0;
			// Entries are copied until getKeyAt throws past the last one. The catch then moves on
			// to the next item, so any exception inside the loop also ends that item's copying.
			try {
				ident = null;
				while ( true ) {
					key = item.getKeyAt(k);
					String type = item.getTypeAt(k);
					v = item.getValueAt(k);
					k++;
					// With a null tag, item keys are kept unchanged.
					if ( tag != null ) {
						ident = tag+"["+unenclosedLength+"]."+key;
					} else {
						ident = key;
					}
					set.put(ident, v);
					keys.addElement(ident);
					values.addElement(v);
					types.addElement(type);
					if ( debug ) System.out.println(ident+" = "+DicomDict.toString(key, v));
				}
			} catch(Exception e) {
				unenclosedLength++;
				offset += len;
				if ( itemlimit > 0 && unenclosedLength >= itemlimit ) 
					break;
			}
		}
		if ( junk != null ) throw new ArrayIndexOutOfBoundsException("MessageItem.decodeSequence["+tag+"]:"+junk);
	}

	/**
	 * Swaps byte order within each step-byte unit in place, so {1,2,3,4} with step 2 becomes
	 * {2,1,4,3}. The loop runs until an index passes the end. A trailing partial unit is left
	 * unchanged, because the failing read comes before any write in that pass.
	 */
	public static void reverseBytes(byte[] buffer, int step) {
		try {
			int i = 0;
			int j, k;
			byte b;
			while ( true ) {
				for (j = 0; j < (step/2); j++) {
					k = (step-j)-1;
					b = buffer[i+j];
					buffer[i+j] = buffer[i+k];
					buffer[i+k] = b;
				}
				i += step;
			}
		} catch(Exception ignore) {
		}
		return;
	}

	/**
	 * Little-endian 16-bit read from the Hdr map; a missing or too-short value gives 0.
	 */
	public int getShort(String key) {
		byte[] ret = null;
		try {
			ret = (byte[]) set.get(key);
			return (ret[1]&0xff)<<8 | (ret[0]&0xff);
		} catch(Exception e) {
		}
		return 0;
	}
	public int getInt(String key) {
		byte[] ret = null;
		try {
			ret = (byte[]) set.get(key);
			return (ret[3]&0xff)<<24 | (ret[2]&0xff)<<16 | (ret[1]&0xff)<<8 | (ret[0]&0xff);
		} catch(Exception e) {
		}
		return 0;
	}
	public int getCommandField() {
		try {
			return getShort("[0x0000][0x0100]");
		} catch(Exception e) {
		}
		return 0;
	}
	/**
	 * Returns the stored array, not a copy. A non-byte value makes the cast fail, and the catch
	 * returns null.
	 */
	public byte[] getValue(String key) {
		try {
			return (byte[]) set.get(key);
		} catch(Exception e) {
		}
		return null;
	}
	/**
	 * Vector.clone is shallow, so the copy has its own vectors but shares the value arrays with
	 * this item.
	 */
	public Object clone() {
		MessageItem ret = new MessageItem((Hdr) set.clone(), (Vector) keys.clone(), (Vector) values.clone(), (Vector) types.clone());
		ret.setDebug(debug);
		ret.setInstanceDate(instanceTime);
		ret.setEncoding(explicitVR, bigEndian);
		ret.setCharSet(charsets);
		return ret;
	}
	/**
	 * Treats the value as a list of 4-byte tags and builds a new item holding each tag with an
	 * empty value; a missing value yields an empty item.
	 */
	public MessageItem expandList(String key) {
		MessageItem mi = new MessageItem();
		mi.setInstanceDate(instanceTime);
		try {
			byte[] buffer = getValue(key);
			for(int j=0; j<buffer.length; j+=4)
				mi.putValue(tagToString(buffer,j), new byte[0]);
		} catch(Exception ignore) {}
		return mi;
	}

	/**
	 * Chooses the decoding by VR and tag: person names go through DicomName with all charsets,
	 * charset-dependent tags use the primary charset, and the rest use the system charset. Any
	 * failure, including a missing value, returns def.
	 */
	public String getString(String key, String def) {
		String val = def;
		try {
			byte[] b = getValue(key);
			if ( "PN".equals(DicomDict.getDicomType(key)) ) {
				DicomName n = new DicomName(b, 0, b.length, getCharsets());
				val = n.getName();
			} else if ( DicomDict.isCharSetDependent(key) ) {
				val = DicomDict.getDecodedString(b, getCharset());
			} else {
				val = DicomDict.getDecodedString(b, NCaseUI.getSystemCharset());
			}
		} catch(Exception ignore) {
		}
		return val;
	}
	public String getString(String key) {
		return getString(key, null);
	}
	public String getUID(String key) {
		String s = getString(key, null);
		// trim strips the NUL or space padding added by addString.
		if ( s != null ) return s.trim();
		return null;
	}
	
	/**
	 * Normalises a person name: upper case; '.', '^' and ',' become spaces; '=' becomes a comma;
	 * runs of spaces, tabs or '+' collapse to one space. Example: "Doe^John" gives "DOE JOHN". A
	 * name with no tokens gives "".
	 */
	public String getName(String key, String def) {
		byte[] b = getValue(key);
		if ( b == null ) return def;
		DicomName s = new DicomName(b, 0, b.length, getCharsets());
		String ss = s.getName().trim().toUpperCase().replace('.', ' ').replace('^', ' ').replace(',', ' ').replace('=', ',');
		StringTokenizer st = new StringTokenizer(ss, " +\t");
		try {
			ss = st.nextToken();
		} catch(Exception e) {
			return "";
		}
		while ( st.hasMoreTokens() ) {
			ss = ss+" "+st.nextToken();
		}
		return ss;
	}
	public String getKeyString(String key) {
		// used for any VR, returns the raw bytes as a string
		String s = null;
		try {
			// Decodes with the platform default charset; a missing value leaves s null.
			s = new String(getValue(key));
		} catch(Exception e) {
		}
		if ( s != null ) s = s.trim();
		return s;
	}
	/**
	 * Decodes little-endian 16-bit values two per pass. When the count is odd, the second write of
	 * the last pass overruns after the last short is stored, and the catch ends the loop.
	 */
	public short[] getShortArray(String key) {
		byte[] b = getValue(key);
		if ( b == null ) return null;
		short[] r =  new short[b.length/2];
		try {
			for(int i=0, j=0; i<r.length; i+=2, j+=4) {
				r[i] = (short) ((b[j+1]&0xff) << 8 | (b[j]&0xff));
				r[i+1] = (short) ((b[j+3]&0xff) << 8 | (b[j+2]&0xff));
			}
		} catch(Exception ignore) {
		}
		return r;
	}
	public int size() {
		return size(explicitVR);
	}
	/**
	 * Bytes that write produces for top-level elements: 8 header bytes each, or 12 for long-VR
	 * types in explicit coding or in group 0002, with sequences measured in explicit form.
	 * Example: a 4-byte OB element counts 16 in explicit coding and 12 in implicit coding. Nested
	 * keys add nothing.
	 */
	public int size(boolean explicitVR) {
		int j = 0;
		int k = 0;
		String key, type;
		try {
			while(true) {
				key = (String) keys.elementAt(k);
				type = (String) types.elementAt(k);
				if ( "VA".equals(type) ) type = getEncoding(key, k);
				// The loop ends when elementAt throws past the last key.
				if ( key.length() > 16 ) {
					k++;
				} else if ( key.startsWith("[0x0002][0x") || explicitVR ) {
					if ( "SQ".equals(type) ) {
						j += 12+getExplicitVRSQLength(key, (byte[]) values.elementAt(k++));
					} else if ( isLongVRType(type) ) {
						j += 12+((byte[]) values.elementAt(k++)).length;
					} else {
						j += 8+((byte[]) values.elementAt(k++)).length;
					}
				} else {
					j += 8+((byte[]) values.elementAt(k++)).length;
				}
			}
		} catch(Exception e) {
		}
		return j;
	}

	public void appendToFile(RandomAccessFile rfile) throws IOException {
		// Writes at the file's current position through its descriptor.
		FileOutputStream outputStream = new FileOutputStream(rfile.getFD());
		writeMessage(outputStream);
		// DO NOT CLOSE OUTPUTSTREAM AS WILL CLOSE THE RANDOM access file !!!
	}
	/**
	 * Writes top-level elements in implicit little-endian form: group, element, 4-byte length from
	 * getValueLength, then the value. Sequences go out as stored, already in implicit form.
	 */
	public void writeMessage(OutputStream stream) throws IOException {
		byte[] buffer = new byte[2];
		byte[] rbuffer = new byte[4];
		int len, tag;
		long start = System.currentTimeMillis();
		for(int k=0; k<values.size(); k++) {
			byte[] b = (byte[]) values.elementAt(k);
			String t = (String) keys.elementAt(k);
			if ( t.length() != 16 ) continue;
			tag = getGroup(t);
			buffer[0] = (byte) (tag&0xFF);
			buffer[1] = (byte) ((tag>>8)&0xFF);
			stream.write(buffer);
			tag = getTag(t);
			buffer[0] = (byte) (tag&0xFF);
			buffer[1] = (byte) ((tag>>8)&0xFF);
			stream.write(buffer);
			len = getValueLength(t, b);
			rbuffer[0] = (byte) (len&0xFF);
			rbuffer[1] = (byte) ((len>>8)&0xFF);
			rbuffer[2] = (byte) ((len>>16)&0xFF);
			rbuffer[3] = (byte) ((len>>24)&0xFF);
			stream.write(rbuffer);
			stream.write(b);
		} 
	}
	public void write(byte[] b, int p) throws IOException {
		write(b, p, explicitVR, bigEndian, true);
	}
	/**
	 * Serialises top-level elements into b from position p. b must have room for them, as sized by
	 * size with the same coding. With fileMeta set, group 0002 is written explicit little-endian
	 * whatever the flags say. Errors are rethrown as IOException naming the element.
	 */
	public void write(byte[] b, int p, boolean explicitVR, boolean bigEndian, boolean fileMeta) throws IOException {
		int len;
		int group;
		int tag;
		Object ob;
		String key = null;
		String type = null;
		byte[] value = null;
		try {
			for(int k=0; k<keys.size(); k++) {
				key = (String) keys.elementAt(k);
				type = (String) types.elementAt(k);
				ob = values.elementAt(k);
				if ( key.length() != 16 ) continue;
				// Delimiter tags stored as elements are dropped.
				if ( "[0xfffe][0xe0dd]".equals(key) || "[0xfffe][0xe00d]".equals(key) ) {
					NCaseUI.trace("MessageItem","write - Unexpected delim "+key+" skipped", 3);
					continue;
				}
				if ( !(ob instanceof byte[]) )
					throw new IOException( "MessageItem expects byte values "+key+"["+type+"]="+ob.getClass()+"/"+ob);
				value = (byte[]) ob;
				if ( "VA".equals(type) ) type = getEncoding(key,k);
				group = getGroup(key);
				if ( (group == 0x0002 && fileMeta) || !bigEndian ) {
					b[p++] = (byte) (group&0xFF);
					b[p++] = (byte) ((group>>8)&0xFF);
					tag = getTag(key);
					b[p++] = (byte) (tag&0xFF);
					b[p++] = (byte) ((tag>>8)&0xFF);
				} else {
					b[p++] = (byte) ((group>>8)&0xFF);
					b[p++] = (byte) (group&0xFF);
					tag = getTag(key);
					b[p++] = (byte) ((tag>>8)&0xFF);
					b[p++] = (byte) (tag&0xFF);
				}
				// Explicit header: 2 VR characters, then for long VRs 2 skipped reserved bytes and
				// a 4-byte length, otherwise a 2-byte length. Sequences are converted to explicit
				// form first, and their length is recomputed unless it is undefined.
				if ( (group == 0x0002 && fileMeta) || explicitVR ) {
					if ( type == null ) type = "OB";
					len = getValueLength(key, value);
					if ( "SQ".equals(type) ) {
						value = convertSequenceToExplicitSyntax(key, value, bigEndian);
						if ( len != -1 ) len = getValueLength(key, value);
					}
					System.arraycopy(type.getBytes(), 0, b, p, 2);
					p += 2;
					if ( isLongVRType(type) ) {
						p += 2;
						if ( (group == 0x0002 && fileMeta) || !bigEndian ) { // always lsb 0x0002
							b[p++] = (byte) (len&0xFF);
							b[p++] = (byte) ((len>>8)&0xFF);
							b[p++] = (byte) ((len>>16)&0xFF);
							b[p++] = (byte) ((len>>24)&0xFF);
						} else {
							b[p++] = (byte) ((len>>24)&0xFF);
							b[p++] = (byte) ((len>>16)&0xFF);
							b[p++] = (byte) ((len>>8)&0xFF);
							b[p++] = (byte) (len&0xFF);
						}
					} else {
						if ( (group == 0x0002 && fileMeta) || !bigEndian ) {
							b[p++] = (byte) (len&0xFF);
							b[p++] = (byte) ((len>>8)&0xFF);
						} else {
							b[p++] = (byte) ((len>>8)&0xFF);
							b[p++] = (byte) (len&0xFF);
						}
					}
				} else {
					len = getValueLength(key, value);
					b[p++] = (byte) (len&0xFF);
					b[p++] = (byte) ((len>>8)&0xFF);
					b[p++] = (byte) ((len>>16)&0xFF);
					b[p++] = (byte) ((len>>24)&0xFF);
				}
				// True for every element except group 0002 under fileMeta.
				if ( (group == 0x0002 && !fileMeta) || group != 0x0002 ) {
					if ( bigEndian ) {
						// Big endian: the stored little-endian value is swapped in place, copied
						// out, then swapped back, so afterwards it holds its original bytes. The
						// swap and copy run under this object's lock.
						synchronized(this) {
							if ( type.equals("SS") || type.equals("US") || type.equals("OW") || type.equals("AT") ) {
								reverseBytes(value, 2);
							} else if ( type.equals("UL") || type.equals("SL") || type.equals("FL") ) {
								reverseBytes(value, 4);
							} else if ( type.equals("FD") ) {
								reverseBytes(value, 8);
							}
							System.arraycopy (value, 0, b, p, value.length);
							if ( type.equals("SS") || type.equals("US") || type.equals("OW") || type.equals("AT") ) {
								reverseBytes(value, 2);
							} else if ( type.equals("UL") || type.equals("SL") || type.equals("FL") ) {
								reverseBytes(value, 4);
							} else if ( type.equals("FD") ) {
								reverseBytes(value, 8);
							}
						}
					} else {
						System.arraycopy (value, 0, b, p, value.length);
					}
				} else {
					System.arraycopy (value, 0, b, p, value.length);
				}
				p += value.length; 
			}
		} catch(Exception e) {
			throw new IOException("MessageItem.write["+key+","+type+","+value+"]:"+e);
		}
	}
	/**
	 * Removes top-level elements whose key starts with the given prefix, for example "[0x0010]"
	 * for a whole group. It runs backwards so removals do not shift unvisited indexes. Flattened
	 * sequence keys are kept, and group lengths are not recomputed.
	 */
	public void deleteGroup(String key) {
		Object kk;
		for(int k=values.size()-1; k>=0; k--) {
			kk = keys.elementAt(k);
			if ( ((String) kk).length() > 16 ) continue;
			if ( ((String) kk).startsWith(key) ) {
				keys.removeElementAt(k);
				values.removeElementAt(k);
				types.removeElementAt(k);
				set.remove((String) kk);
				continue;
			} 
		}
	}
	
	/**
	 * Removes the first match found from the end, then refreshes group length and [0x0001]
	 * elements as putValue does, except that lower groups are not capped at 8.
	 */
	public void deleteValue(String key) {
		Object kk;
		for(int k=values.size()-1; k>=0; k--) {
			kk = keys.elementAt(k);
			if ( ((String) kk).equals(key) ) {
				keys.removeElementAt(k);
				values.removeElementAt(k);
				types.removeElementAt(k);
				set.remove((String) kk);
				if ( ((String) kk).length() != 16 ) break;
				if ( ((String) kk).endsWith("[0x0000]") ) break;
				String prefix = ((String) kk).substring(0,8);
				int size = updateGroupLength(prefix);
				if ( size > 0 && keys.contains(prefix+"[0x0001]") && !((String)kk).endsWith("[0x0001]") ) {
					size -= 12;
					size += sizeAfterGroup(prefix);
					addInt(prefix+"[0x0001]", size);
				}
				int group = 0;
				try {
					group = Integer.parseInt(prefix.substring(3,7),16);
				} catch(Exception e){
					e.printStackTrace();
				}
				for(int grp = 0; grp < group; grp += 2) {
					if ( grp == 2 ) continue;
					String hex = "000"+Integer.toHexString(grp);
					String grpStr = "["+"0x"+hex.substring(hex.length()-4)+"]";
					if ( keys.contains(grpStr+"[0x0001]") ) {
						int s = getInt(grpStr+"[0x0000]");
						s -= 12;
						s += sizeAfterGroup(grpStr);
						addInt(grpStr+"[0x0001]", s);
					}
				}
				break;
			} 
		}
	}
	/**
	 * Deletes every element whose key sorts after key, walking backwards. Each deletion goes
	 * through deleteValue, so group lengths are recomputed every time.
	 */
	public void deleteAllTagsAfter(String key) {
		String t = null;
		for(int k=values.size()-1; k>=0; k--) {
			try {
				t = (String) keys.elementAt(k);
			} catch(Exception e) {
				continue;
			}
			if ( key.compareTo(t) < 0 )
				deleteValue(t); // Inefficient
		}
	}
	public byte[] toStream() throws IOException {
		// Sized by size() in the current coding, then filled by write.
		byte[] b = new byte[size()];
		write(b, 0);
		return b;
	}
	/**
	 * Lists entries with their VRs resolved; the loop stops when elementAt throws.
	 */
	public String toString() {
		String s = "MessageItem = "+super.toString();
		try {
			int k=0;
			String t;
			byte[] b;
			while(true) {
				t = (String) keys.elementAt(k);
				String type = (String) types.elementAt(k++);
				if ( "VA".equals(type) ) type = getEncoding(t,k-1);
				b = (byte[]) values.elementAt(k-1);
				s += "\n\t"+DicomDict.toString(t, type, b);
			}
		} catch(Exception e) {
		}
		return s;
	}
	/**
	 * Skips flattened sequence keys.
	 */
	public void dump(boolean withValue) {
		Object key;
		try {
			for(int k=0; k<keys.size(); k++) {
				key = keys.elementAt(k);
				if ( ((String) key).length() > 16 ) continue;
				if ( withValue ) {
					String type = (String) types.elementAt(k);
					if ( "VA".equals(type) ) type = getEncoding((String)key,k);
					byte[] b = (byte[]) values.elementAt(k);
					System.out.println(DicomDict.toString((String) key, type, b));
				} else
					System.out.println((String) key);
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Concatenates every entry, nested ones included, as bracketed text.
	 */
	public String toLine() {
		Object key;
		String s = "";
		try {
			for(int k=0; k<keys.size(); k++) {
				key = keys.elementAt(k);
				String type = (String) types.elementAt(k);
				if ( "VA".equals(type) ) type = getEncoding((String)key,k);
				byte[] b = (byte[]) values.elementAt(k);
				s += "["+DicomDict.toString((String) key, type, b)+"]";
			}
		} catch(Exception e) {
		}
		return s;
	}
	public void writeKVPs(Hdr s) {
		writeKVPs(s, true);
	}	
	/**
	 * Writes one "key=value" line per top-level element. Values are decoded with the item charset
	 * for charset-dependent tags and with the system charset otherwise. writeBytes keeps only the
	 * low byte of each character.
	 */
	public void writeKVPsToFile(RandomAccessFile raf) throws IOException {
		Object k, t, v;
		for(int k1=0; k1<values.size(); k1++) {
			v = values.elementAt(k1);
			k = keys.elementAt(k1);
			t = types.elementAt(k1);
			if ( "VA".equals(t) ) t = getEncoding((String)k,k1);
			if ( ((String) k).length() > 16 ) continue;
			if ( DicomDict.isCharSetDependent((String)k) ) {
				raf.writeBytes((String)k+"="+DicomDict.valueString((String) k, ((String)t), (byte[]) v, 0, getCharset())+"\n");
			} else {
				raf.writeBytes((String)k+"="+DicomDict.valueString((String) k, ((String)t), (byte[]) v, 0, NCaseUI.getSystemCharset())+"\n");
			}
		}
	}	
	/**
	 * Copies each entry into s: raw bytes for odd (private) groups, and for binary VRs unless
	 * display is set and the VR is not SQ, OW, OB or UN; decoded strings otherwise. Each entry
	 * also gets "VR.key" holding its VR. The loop ends when elementAt throws.
	 */
	public void writeKVPs(Hdr s, boolean display) {
		Object k, t, v;
		int j = 0;
		int group = 0;
		try {
			while(true) {
				k = (String) keys.elementAt(j);
				t = (String) types.elementAt(j);
				if ( "VA".equals(t) ) t = getEncoding((String)k,j);
				v = (byte[]) values.elementAt(j++);
				// Pixel data is skipped entirely, VR entry included; j has already been advanced.
				if ( "[0x7fe0][0x0010]".equals((String) k) ) continue;

				try {
					group = Integer.parseInt(((String) k).substring(3,7),16);
				} catch(Exception e) {
					group = 0;
				}
				if ( (group&1) == 1 ) { // Private Tag(s), do not interpret
					s.put((String) k, v);
				} else if ( DicomDict.isStringType((String) t) || DicomDict.isNumericalType((String) t) ) {
					// Person names also keep a DicomName under "key.raw".
					if ( "PN".equals((String) t) ) { // PatientName
						s.put((String) k, DicomDict.valueString((String) k, ((String)t), (byte[]) v, 0, getCharsets()));
						if ( v != null && ((byte[]) v).length > 0 ) 
							s.put((String) k+".raw", new DicomName((byte[]) v, 0, ((byte[]) v).length, getCharsets()));
					} else if ( DicomDict.isCharSetDependent((String)k) ) {
						s.put((String) k, DicomDict.valueString((String) k, ((String)t), (byte[]) v, 0, getCharset()));
					} else {
						s.put((String) k, DicomDict.valueString((String) k, ((String)t), (byte[]) v, 0, NCaseUI.getSystemCharset()));
					}
				} else {
					if ( !"SQ".equals(t) && !"OW".equals(t) && !"OB".equals(t) && !"UN".equals(t) && display ) {
						s.put((String) k, DicomDict.valueString((String) k, (String)t, (byte[]) v, 0, NCaseUI.getSystemCharset()));
					} else {
						s.put((String) k, v);
					}
				}
				s.put("VR."+((String)k), ((String)t));
			}
		} catch(Exception e) {
		}
	}
	/**
	 * Copies entries into m through putValue, so m recomputes its own group lengths. Group length
	 * elements and [0x0001] elements are left out, except [0x0002][0x0001].
	 */
	public void writeKVPs(MessageItem m) {
		Object k, t, v;
		for(int j=0; j<values.size(); j++) {
			k = keys.elementAt(j);
			t = types.elementAt(j);
			v = values.elementAt(j);
			String key = (String) k;
			if ( !key.endsWith("[0x0000]") && !(key.endsWith("[0x0001]") && !key.equals("[0x0002][0x0001]")) )
				m.putValue((String) k, (byte[]) v, (String) t);
		}
	}
		
	/**
	 * Reads a little-endian tag as "[0xgggg][0xeeee]" in lower-case hex, so bytes 10 00 20 00 give
	 * "[0x0010][0x0020]". Returns the string "null" when fewer than 4 bytes are readable, which
	 * matches no tag.
	 */
	public static String tagToString(byte[] buffer, int offset) {
		String grp = ""; // no group terminator
		try {
			return "[0x"+grp+byteToHex(buffer[offset+1])+byteToHex(buffer[offset])+"][0x"+grp+byteToHex(buffer[offset+3])+byteToHex(buffer[offset+2])+"]";
		} catch(Exception e) {
		}
		return "null";
	}
	/**
	 * Big-endian variant: bytes 00 10 00 20 give "[0x0010][0x0020]".
	 */
	public static String tagToString(byte[] buffer, int offset, boolean bigEndian) {
		if ( bigEndian ) {
			String grp = ""; // no group terminator
			try {
				return "[0x"+grp+byteToHex(buffer[offset])+byteToHex(buffer[offset+1])+"][0x"+grp+byteToHex(buffer[offset+2])+byteToHex(buffer[offset+3])+"]";
			} catch(Exception e) {
			}
			return "null";
		}
		return tagToString(buffer, offset);
	}
	public static int getTagIntValue(byte[] buffer, int offset) {
		return (buffer[offset+3]&0xff)<<24 | (buffer[offset+2]&0xff)<<16 | (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
	}
	public static int getTagIntValue(byte[] buffer, int offset, boolean bigEndian) {
		if ( bigEndian )
			return (buffer[offset]&0xff)<<24 | (buffer[offset+1]&0xff)<<16 | (buffer[offset+2]&0xff)<<8 | (buffer[offset+3]&0xff);
		else
			return (buffer[offset+3]&0xff)<<24 | (buffer[offset+2]&0xff)<<16 | (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
	}
	public static int getTagShortValue(byte[] buffer, int offset) {
		return (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
	}
	public static int getTagShortValue(byte[] buffer, int offset, boolean bigEndian) {
		if ( bigEndian )
			return (buffer[offset]&0xff)<<8 | (buffer[offset+1]&0xff);
		else
			return (buffer[offset+1]&0xff)<<8 | (buffer[offset]&0xff);
	}
	/**
	 * Key positions 3-6 hold the group digits and 11-14 the element digits, so keys must be in the
	 * 16-character form.
	 */
	public static int getGroup(String key) {
		return Integer.parseInt(key.substring(3,7),16);
	}
	public static int getTag(String key) {
		return Integer.parseInt(key.substring(11,15),16);
	}

	private static String byteToHex(byte b) {
		String s = Integer.toHexString(b&0xFF);
		if ( s.length() < 2 ) return "0"+s;
		return s;
	}
	/**
	 * Length to write for a value: -1 (undefined) for pixel data forced by forceUnlimitedLength,
	 * and for dictionary SQ values ending in a sequence delimiter; otherwise the array length.
	 */
	private int getValueLength(String key, byte[] value) {
		if ( "[0x7fe0][0x0010]".equals(key) ) {
			if ( imageHasUnlimitedLength ) return -1;
			return value.length;
		}
		
		String type = DicomDict.getDicomType(key);
		
		if ( !"SQ".equals(type) ) return value.length;
		try {
			// Values under 8 bytes make tagToString return "null", so they keep their own length.
			if ( "[0xfffe][0xe0dd]".equals(tagToString(value, value.length-8)) ) return -1;
		} catch(Exception ignore) {}
		return value.length;
	}
	public int countSequenceItems(String tag) {
		return set.countSequenceItems(tag);
	}

	/**
	 * Resolves a VR for writing. The dictionary type is used unless it is missing or "VA". For
	 * pixel data the stored type at index nth is used, with "VA" mapped to OW. A few listed
	 * waveform tags and overlay data [0x50xx][0x3000] map to OW, and anything else maps to OB.
	 */
	public String getEncoding(String key, int nth) {
		String type = DicomDict.getDicomType(key);
		if ( type != null && !"VA".equals(type) ) return type;
		if ( "[0x7fe0][0x0010]".equals(key) ) {
			type = (String) types.elementAt(nth);
			if ( "VA".equals(type) ) return "OW"; // Default for Image !
			return type;
		}
		if ( "[0x5400][0x1010]".equals(key) ||	// [] <hex string> MinWaveF
			 "[0x5400][0x100a]".equals(key) ||	// [] <hex string> MulSample
			 "[0x5400][0x0110]".equals(key) ||	// [] <hex string> ChanSens
			 "[0x5400][0x0112]".equals(key)	   ){	// [] <hex string> ChanBaseline
			return "OW";
		}

		if ( key.startsWith("[0x50") && key.endsWith("[0x3000]") )  // OverlayData
			return "OW";

		// Auto-encode as OB
		return "OB";
	}

	/**
	 * For each rule type in NCaseUI.ruleTypes order, scans every entry of tagrules. Entries whose
	 * key ends with that type plus ".in" or ".out" become SubstitutionRule objects. Those whose
	 * conditions hold on this item are applied according to their numeric rule type, so earlier
	 * types run first and later ones see their results.
	 */
	public void applyTagRules( Hashtable tagrules ) {

		for ( int xx = 0; xx < NCaseUI.ruleTypes.length; xx++ ) {
			Enumeration ketag = tagrules.keys();
			Enumeration itag = tagrules.elements();

			while( ketag.hasMoreElements() ){
				String tag1 = (String)ketag.nextElement();
				String val1 = (String)itag.nextElement();

				SubstitutionRule rule = null;

				if ( tag1.endsWith(NCaseUI.ruleTypes[xx]+".in") || tag1.endsWith(NCaseUI.ruleTypes[xx]+".out") ) {
					// try to create a Rule object.
					rule = SubstitutionRule.getRule(tag1,val1);
				}
				
				if ( null == rule ) continue;
				
				String tag = rule.getTag();
				if ( checkCond(tag, rule.getCond(), rule.getNcond()) ) {
					switch (rule.getRuleType().getRuleType()) {
						case 0:
							applyAltRule(tag,val1);
						break;
	
						case 1:
							applySetRule(tag,val1);
						break;
	
						case 2:
							applySwpRule(tag,val1);
						break;
	
						case 3:
							applySubRule(tag,val1);
						break;
	
						case 4:
							applyDefRule(tag,val1);
						break;
	
						default:
						break;
					}
				}
			}
		}
	}

	/**
	 * Conditions are comma-separated patterns matched by BasicListModel.grep against the tag's
	 * decoded value, with both sides lower-cased. Any match in ncond rejects; every pattern in
	 * cond must match, and a missing value fails cond. Condition strings of one character or less
	 * are ignored, and an empty tag never matches.
	 */
	private boolean checkCond(String tag, String cond, String ncond){

		if ( null == tag || tag.equals("") ) return false;

		if ( ( null == cond || cond.equals("") ) && ( null == ncond || ncond.equals("") ) ) return true;

		boolean match = true;

		if ( null != ncond && ncond.length() > 1 ){
			try{
				StringTokenizer st = new StringTokenizer (ncond, ",");
				while (true){
					String nx = st.nextToken();
					String val = getString(tag);
					// A missing value skips to the next token until the tokenizer runs out and
					// throws, which ends the ncond check.
					if ( null == val ) continue;

					System.out.println("DicomcacheService check "+tag+" val="+val+" !="+nx);
					if ( BasicListModel.grep(val.toLowerCase(),nx.toLowerCase()) ) return false;
				}
			}catch(Exception e){
				// do nothing
			}
		}
		if ( null != cond && cond.length() > 1 ){
			try{
				StringTokenizer st = new StringTokenizer (cond, ",");
				while (true){
					String nx = st.nextToken();
					String val = getString(tag);
					if ( null == val ) return false;

					if ( BasicListModel.grep(val.toLowerCase(),nx.toLowerCase()) ) continue;

					match = false;
					break;
				}
			}catch(Exception e){
				// do nothing
			}
		}
		return match;
	}

	/**
	 * Fills tag only when it is absent, empty, or a string of blanks, copying the first non-empty
	 * value among the comma-separated source tags in val. Non-string tags that have content are
	 * left alone.
	 */
	private boolean applyAltRule(String tag, String val){
		byte[] ret = getValue(tag);
		if ( ret != null && ret.length > 0 ) {
			if ( ! DicomDict.isString(tag) ) return false;
			String s = new String(ret);
			if ( s.trim().length() > 0 ) return false;
		}
		StringTokenizer st = new StringTokenizer (val, ",");
		while (st.hasMoreTokens()){
			String nx = st.nextToken();
			if ( null == nx || nx.equals("") ) continue;
			ret = getValue(nx);
			if ( ret != null && ret.length > 0 ) {
				putValue(tag, ret);
				return true;
			}
		}
		return false;
	}

	/**
	 * Sets tag to the literal val, under the same emptiness test as applyAltRule.
	 */
	private boolean applySetRule(String tag, String val){
		byte[] ret = getValue(tag);
		if ( ret != null && ret.length > 0 ) {
			if ( ! DicomDict.isString(tag) ) return false;
			String s = new String(ret);
			if ( s.trim().length() > 0 ) return false;
		}
		addString(tag, val);
		return true;
	}

	/**
	 * Exchanges the values of tag and of the tag named by val. When one side is missing the other
	 * side is deleted, and nothing happens when both are missing.
	 */
	private boolean applySwpRule(String tag, String val){
		byte[] t1 = getValue(tag);
		byte[] ret = getValue(val);

		if ( t1 == null && ret == null ) return false;

		if ( t1 != null )
			putValue(val, t1);
		else
			deleteValue(val);

		if ( ret != null )
			putValue(tag, ret);
		else
			deleteValue(tag);

		return true;
	}

	/**
	 * Like applyAltRule, but replaces tag whatever its current value.
	 */
	private boolean applySubRule(String tag, String val){
		byte[] ret;
		StringTokenizer st = new StringTokenizer (val, ",");
		while (st.hasMoreTokens()){
			String nx = st.nextToken();
			if ( null == nx || nx.equals("") ) continue;
			ret = getValue(nx);
			if ( ret == null || ret.length <= 0 ) continue;
			putValue(tag, ret);
			return true;
		}
		return false;
	}

	/**
	 * Sets tag to the literal val unconditionally.
	 */
	private boolean applyDefRule(String tag, String val){
		addString(tag, val);
		return true;
	}

	/**
	 * Sums the written size of top-level elements in groups numerically above the one in key
	 * ("[0xgggg]"), using the same header sizes as updateGroupLength. A prefix that does not parse
	 * gives 0.
	 */
	private int sizeAfterGroup(String key) {
		int s = 0;
		int k = 0;
		int group = 0;
		try {
			group = Integer.parseInt(key.substring(3,7),16);
		} catch(Exception e) {
			e.printStackTrace();
			return 0;
		}
		try {
			while(true) {
				String tagKey = (String) keys.elementAt(k);
				String type = (String) types.elementAt(k);
				if ( "VA".equals(type) ) type = getEncoding(tagKey, k);
				int thisGroup = 0;
				try {
					thisGroup = Integer.parseInt(tagKey.substring(3,7),16);
				} catch(Exception ignore) {}
				if ( tagKey.length() == 16 && thisGroup > group ) {
					if ( "[0x0002]".equals(key) || explicitVR ) {
						if ( "SQ".equals(type) ) {
							s += 12+getExplicitVRSQLength(tagKey, (byte[]) values.elementAt(k++));
						} else if ( isLongVRType(type) ) {
							s += 12+((byte[]) values.elementAt(k++)).length;
						} else
							s += 8+((byte[]) values.elementAt(k++)).length;
					} else
						s += 8+((byte[]) values.elementAt(k++)).length;
				} else
					k++;
			}
		} catch(Exception ignore) {}
		return s;
	}

	/**
	 * Only pixel data can be switched to undefined length; other keys are ignored.
	 */
	public void forceUnlimitedLength(String key, boolean unlimitedLength) {
		if ( "[0x7fe0][0x0010]".equals(key) )
			imageHasUnlimitedLength = unlimitedLength;
	}

	public void setCharSet(String s) {
		// Blank values are ignored, so a parsed empty charset element does not clear an earlier
		// one.
		if ( s == null || s.trim().length() < 1 ) return;
		charsets = s;
	}
	
	public String getCharset() {
		// DicomCharsets picks the primary charset out of the stored value.
		return new DicomCharsets(charsets).getPrimary();
	}

	public String getCharsets() {
		return charsets;
	}
}
