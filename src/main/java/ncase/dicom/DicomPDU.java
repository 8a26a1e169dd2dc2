/*
 * Reads and writes DICOM upper-layer PDUs: the stream constructor reads a 6-byte header and body
 * and parses association request/accept bodies into AE titles, presentation contexts and user
 * information, while the other constructors build PDUs that writePDU encodes. A requester builds a
 * type 1 PDU, sets its abstract syntax, writes it, reads the reply and calls setContexts so its
 * own Context objects gain the accepted results and transfer syntaxes. An acceptor passes the
 * request's contexts to the accept constructor, which records each decision in those shared
 * objects. The presentation context id (presId) selects the context used by the abstract and
 * transfer syntax getters.
 */
package ncase.dicom;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A PDU of the DICOM upper layer (PS3.8): association request (1), accept (2), reject (3),
 * P-DATA (4), release request (5) and reply (6), abort (7). {@link #data} holds the body after
 * the 6-byte header; requests and accepts are encoded from their fields when written.
 */
public class DicomPDU {
    public static final String IMPLEMENTATION_UID = "1.2.826.0.1.3680043.2.526";
    public static final String VERSION_NAME = "DEX497";
    /**
     * Preferred first when the accept constructor picks a transfer syntax, and written for any
     * accepted context that has none.
     */
    static final String IMPLICIT_LE = "1.2.840.10008.1.2";
    /** transfer syntaxes the message codec reads, in order of preference */
    private static final String[] SYNTAXES = {IMPLICIT_LE, "1.2.840.10008.1.2.1"};
    /** SOP classes served (verification, storage, query/retrieve, print, own services) */
    private static final String[] KNOWN = {"1.2.840.10008.1.1.", "1.2.840.10008.5.1.4.1.1.",
        "1.2.840.10008.5.1.4.1.2.", "1.2.840.10008.5.1.1.", IMPLEMENTATION_UID + "."};
    /**
     * Sent as the maximum length item (0x51) in requests and accepts this class builds.
     */
    private static final int MAX_PDU = 65536;

    public int PDUType;
    /**
     * Four zero bytes by default, so a release, abort or reject body is 4 bytes unless changed.
     */
    public byte[] data = new byte[4];
    private String calledAE, callingAE, implementation, version;
    /**
     * presId starts at 1 to match the single context a built request proposes.
     */
    private int maxPDU, presId = 1;
    private Vector contexts = new Vector();

    /** A presentation context; the accepting side records its result and transfer syntax here. */
    static class Context {
        int id, result;
        String abstractSyntax, transferSyntax;
        Vector syntaxes = new Vector();

        Context(int id) { this.id = id; }
    }

    /** Reads one PDU from the stream. */
    public DicomPDU(DicomStream stream) throws IOException, DicomException {
        byte[] h = new byte[6];
        // Header layout: byte 0 is the type, byte 1 is reserved, and bytes 2-5 hold the body
        // length big-endian.
        stream.read(h);
        PDUType = h[0] & 0xff;
        if (PDUType < 1 || PDUType > 7) throw new DicomException("DicomPDU: unknown PDU type " + PDUType);
        data = new byte[getInt(h, 2)];
        stream.read(data);
        // In a P-DATA body, bytes 0-3 are the first PDV's length and byte 4 its context id, so a
        // body of 4 bytes or less keeps presId at 1.
        if (PDUType == 1 || PDUType == 2) parseAssociation();
        else if (PDUType == 4 && data.length > 4) presId = data[4] & 0xff;
    }

    /** A PDU of the given type; for a request (1) ae1 is the calling and ae2 the called AE. */
    public DicomPDU(int type, String ae1, String ae2) {
        PDUType = type;
        callingAE = ae1;
        calledAE = ae2;
        if (type == 1 || type == 2) {
            implementation = IMPLEMENTATION_UID;
            version = VERSION_NAME;
            // Requests and rejects store the AEs but encode only what their type needs; the max
            // PDU and names are used only for types 1 and 2.
            maxPDU = MAX_PDU;
        }
        if (type == 1) {
            Context c = new Context(1);
            c.syntaxes.addElement(IMPLICIT_LE);
            contexts.addElement(c);
        } else if (type == 3) {
            // Reject body bytes 1 and 2 are result and source; byte 3, the reason, stays 0.
            data[1] = 1; // rejected permanent
            data[2] = 1; // by the service user
        }
    }

    /**
     * An accept (2) for a request: echoes its AEs and decides each requested context, recording
     * result and transfer syntax in the shared context objects. result is the A-ASSOCIATE result
     * (0, accepted); strict accepts only the SOP classes this program serves.
     */
    public DicomPDU(int type, String rqCalled, String rqCalling, int result, Vector contexts, boolean strict) {
        // Passing rqCalling as ae1 keeps both AE roles as they were in the request.
        this(type, rqCalling, rqCalled);
        this.contexts = contexts;
        for (int i = 0; i < contexts.size(); i++) {
            Context c = (Context) contexts.elementAt(i);
            c.transferSyntax = null;
            // Takes the first entry of SYNTAXES the requester offered, so implicit LE wins
            // whenever it is offered.
            for (int s = 0; c.transferSyntax == null && s < SYNTAXES.length; s++)
                if (c.syntaxes.contains(SYNTAXES[s])) c.transferSyntax = SYNTAXES[s];
            // Result codes are those of PS3.8: 3 rejects the abstract syntax and 4 the transfer
            // syntaxes. Example: a known class offering only explicit LE gets transferSyntax
            // "1.2.840.10008.1.2.1" and result 0, while one offering neither syntax gets 4.
            c.result = strict && !isKnown(c.abstractSyntax) ? 3 : c.transferSyntax == null ? 4 : 0;
        }
    }

    private static boolean isKnown(String sopClass) {
        for (int i = 0; sopClass != null && i < KNOWN.length; i++)
            if ((sopClass + ".").startsWith(KNOWN[i])) return true;
        return false;
    }

    private void parseAssociation() {
        calledAE = string(4, 16);
        callingAE = string(20, 16);
        // Variable items start at offset 68, after the version (2 bytes), reserved (2), called and
        // calling AEs (16 each) and 32 reserved bytes. Each item is a type byte, a reserved byte
        // and a 2-byte length, so the next item lies 4 + length further on.
        for (int p = 68; p + 4 <= data.length; p += 4 + getShort(data, p + 2)) {
            int type = data[p] & 0xff, end = p + 4 + getShort(data, p + 2);
            if (type == 0x20 || type == 0x21) {
                Context c = new Context(data[p + 4] & 0xff);
                // Byte 6 of a context item is the result in an accept (0x21) and reserved in a
                // request (0x20).
                c.result = data[p + 6] & 0xff;
                for (int q = p + 8; q < end; q += 4 + getShort(data, q + 2)) {
                    String uid = string(q + 4, getShort(data, q + 2));
                    if (data[q] == 0x30) c.abstractSyntax = uid;
                    else if (data[q] == 0x40) {
                        c.syntaxes.addElement(uid);
                        // An accept carries one transfer syntax, so only there does it become the
                        // chosen syntax.
                        if (type == 0x21) c.transferSyntax = uid;
                    }
                }
                contexts.addElement(c);
            } else if (type == 0x50) {
                for (int q = p + 4; q < end; q += 4 + getShort(data, q + 2)) {
                    int len = getShort(data, q + 2);
                    if (data[q] == 0x51) maxPDU = getInt(data, q + 4);
                    else if (data[q] == 0x52) implementation = string(q + 4, len);
                    else if (data[q] == 0x55) version = string(q + 4, len);
                }
            }
        }
        // The first context's id becomes the default presentation context for the getters.
        if (contexts.size() > 0) presId = ((Context) contexts.elementAt(0)).id;
    }

    /** Writes header and body; requests and accepts are encoded now. */
    public void writePDU(DicomStream stream) throws DicomException {
        // Encoding at write time reflects results and syntaxes set on the contexts after
        // construction.
        if (PDUType == 1 || PDUType == 2) data = associationBody();
        byte[] b = new byte[6 + data.length];
        b[0] = (byte) PDUType;
        putInt(b, 2, data.length);
        System.arraycopy(data, 0, b, 6, data.length);
        stream.write(b);
    }

    private byte[] associationBody() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Protocol version 1 followed by two reserved bytes.
        o.write(new byte[] {0, 1, 0, 0}, 0, 4);
        o.write(aeField(calledAE), 0, 16);
        o.write(aeField(callingAE), 0, 16);
        o.write(new byte[32], 0, 32);
        // Application context item (0x10), always written first.
        item(o, 0x10, bytes("1.2.840.10008.3.1.1.1"));
        for (int i = 0; i < contexts.size(); i++) {
            Context c = (Context) contexts.elementAt(i);
            ByteArrayOutputStream p = new ByteArrayOutputStream();
            // The third byte holds the result only in an accept; in a request it is reserved and
            // written as 0.
            p.write(new byte[] {(byte) c.id, 0, (byte) (PDUType == 2 ? c.result : 0), 0}, 0, 4);
            if (PDUType == 1) {
                item(p, 0x30, bytes(c.abstractSyntax));
                for (int s = 0; s < c.syntaxes.size(); s++) item(p, 0x40, bytes((String) c.syntaxes.elementAt(s)));
            } else
                item(p, 0x40, bytes(c.transferSyntax != null ? c.transferSyntax : IMPLICIT_LE));
            item(o, PDUType == 1 ? 0x20 : 0x21, p.toByteArray());
        }
        ByteArrayOutputStream u = new ByteArrayOutputStream();
        byte[] max = new byte[4];
        putInt(max, 0, maxPDU);
        item(u, 0x51, max);
        item(u, 0x52, bytes(implementation));
        item(u, 0x55, bytes(version));
        item(o, 0x50, u.toByteArray());
        return o.toByteArray();
    }

    private static void item(ByteArrayOutputStream o, int type, byte[] value) {
        // Item lengths are written as 2 bytes, big-endian.
        o.write(new byte[] {(byte) type, 0, (byte) (value.length >> 8), (byte) value.length}, 0, 4);
        o.write(value, 0, value.length);
    }

    private static byte[] bytes(String s) {
        // A null value gives an empty item value.
        if (s == null) return new byte[0];
        try {
            return s.getBytes("ISO8859_1");
        } catch (Exception e) {
            return s.getBytes();
        }
    }

    private static byte[] aeField(String ae) {
        // Sixteen spaces, so a short title is space-padded and a longer one cut to 16: "PRINTER"
        // becomes "PRINTER" plus 9 spaces.
        byte[] b = bytes("                ");
        byte[] s = bytes(ae);
        System.arraycopy(s, 0, b, 0, Math.min(16, s.length));
        return b;
    }

    private String string(int off, int len) {
        String s;
        try {
            s = new String(data, off, len, "ISO8859_1");
        } catch (Exception e) {
            s = new String(data, off, len);
        }
        // NUL padding becomes spaces so trim removes it together with space padding.
        return s.replace('\0', ' ').trim();
    }

    static int getShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    static int getInt(byte[] b, int off) {
        // Big-endian: bytes 00 01 00 00 give 65536.
        return (getShort(b, off) << 16) | getShort(b, off + 2);
    }

    static void putInt(byte[] b, int off, int v) {
        // Writes v big-endian, the most significant byte first.
        for (int i = 0; i < 4; i++) b[off + i] = (byte) (v >> (24 - 8 * i));
    }

    private Context context(int id) {
        for (int i = 0; i < contexts.size(); i++)
            if (((Context) contexts.elementAt(i)).id == id) return (Context) contexts.elementAt(i);
        // Null when no context has this id; setAbstractSyntax then dereferences that null.
        return null;
    }

    public String getCalledAE() { return calledAE; }

    public String getCallingAE() { return callingAE; }

    public int getPresentationId() { return presId; }

    public void setPresentationId(int id) { presId = id; }

    /** id of the accepted (or not yet answered) context proposing this SOP class, -1 if none */
    public int getPresentationId(String sopClassUID) {
        for (int i = 0; i < contexts.size(); i++) {
            Context c = (Context) contexts.elementAt(i);
            // A request's contexts keep the int default of 0 for result until an accept is copied
            // in, so unanswered proposals match too; the first match wins.
            if (c.result == 0 && c.abstractSyntax != null && c.abstractSyntax.equals(sopClassUID)) return c.id;
        }
        return -1;
    }

    public void setAbstractSyntax(String uid) { context(presId).abstractSyntax = uid; }

    public String getAbstractSyntax() {
        Context c = context(presId);
        return c == null ? null : c.abstractSyntax;
    }

    public Vector getContexts() { return contexts; }

    public Vector getRQContexts() { return contexts; }

    /** Adopts the request's contexts, taking over the results and syntaxes this accept holds. */
    public void setContexts(Vector rqContexts) {
        for (int i = 0; i < rqContexts.size(); i++) {
            Context c = (Context) rqContexts.elementAt(i), a = context(c.id);
            // Only contexts the accept also lists with the same id are updated; the others keep
            // their values. The request's vector is adopted because an accept carries no abstract
            // syntaxes.
            if (a != null && a != c) {
                c.result = a.result;
                c.transferSyntax = a.transferSyntax;
            }
        }
        contexts = rqContexts;
    }

    public int getMaxPDU() { return maxPDU; }

    public String getImplementation() { return implementation; }

    public String getServerVersion() { return version; }

    public String getTransferSyntax() { return getTransferSyntax(presId); }

    public String getTransferSyntax(int id) {
        Context c = context(id);
        return c == null ? null : c.transferSyntax;
    }

    /** The PDVs of a P-DATA PDU, each its control header byte followed by the fragment. */
    public Vector getPDVs() {
        Vector pdvs = new Vector();
        // Each PDV item is a 4-byte length, the context id, the control header and the fragment,
        // and the length counts the id and header. Example: length 10 copies 9 bytes from p+5
        // (header plus 8 fragment bytes), and the next item starts at p+14.
        for (int p = 0; p + 6 <= data.length; p += 4 + getInt(data, p)) {
            byte[] pdv = new byte[getInt(data, p) - 1];
            System.arraycopy(data, p + 5, pdv, 0, pdv.length);
            pdvs.addElement(pdv);
        }
        return pdvs;
    }

    public boolean includesQueryProposal() { return proposes("1.2.840.10008.5.1.4.1.2.", "1"); }

    public boolean includesRetrieveProposal() { return proposes("1.2.840.10008.5.1.4.1.2.", "23"); }

    public boolean includesStorageProposal() { return proposes("1.2.840.10008.5.1.4.1.1.", null); }

    /** any context with an abstract syntax under prefix whose last component is one of the digits */
    private boolean proposes(String prefix, String lastDigits) {
        for (int i = 0; i < contexts.size(); i++) {
            String a = ((Context) contexts.elementAt(i)).abstractSyntax;
            if (a != null && a.startsWith(prefix) && (lastDigits == null
                    || a.charAt(a.length() - 2) == '.' && lastDigits.indexOf(a.charAt(a.length() - 1)) >= 0))
                return true;
        }
        return false;
    }

    public String toString() {
        return "DicomPDU[type=" + PDUType + " " + callingAE + "->" + calledAE + " ctx=" + presId
            + " contexts=" + contexts.size() + " length=" + data.length + "]";
    }
}
