package ncase.util;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.regex.Pattern;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;

/**
 * Header and property store: a Hashtable whose String keys are looked up without regard to case
 * (the key text first stored is kept), with indexed keys ("key[i]", "key[i][j]"), typed getters
 * and putters, and a text form of "key=value" lines read from a file, a file:, http or ftp URL.
 */
public class Hdr extends Hashtable
{
    private static final Pattern INDEXED = Pattern.compile(".*\\[\\d+\\].*");

    /** Path or URL the header was read from, written back by flush. */
    public String path;
    protected boolean needsFlushing = false;
    protected String user, pw;
    protected FTPClient ftpc;
    /** Specific Character Set set by setCharset, else the one in [0x0008][0x0005]. */
    protected String charset;
    /** Folded key -> key as stored. */
    private Hashtable folded = new Hashtable();

    public Hdr() { super(); }

    public Hdr(String user, String pw) { this(); this.user = user; this.pw = pw; }

    /** Reads a file path, file:, http or ftp URL; FileNotFoundException when the file is absent. */
    public Hdr(String path) throws IOException { this(path, null, null); }

    public Hdr(String path, String user, String pw) throws IOException
    {
        this(user, pw);
        if (path != null) load(path);
    }

    public Hdr(FTPClient fc, String path) throws IOException
    {
        this();
        this.path = path;
        try {
            load(fc.get(path));
        } catch (FTPException e) {
            throw new IOException("Hdr ftp read " + path + ":" + e);
        }
    }

    // ---- case-insensitive keys ----

    private static String fold(String s) { return s.toLowerCase(Locale.ROOT); }

    private Object stored(Object key)
    {
        if (!(key instanceof String)) return key;
        Object k = folded.get(fold((String)key));
        return k == null ? key : k;
    }

    public synchronized Object put(Object key, Object value)
    {
        Object k = stored(key);
        if (key instanceof String && k == key) folded.put(fold((String)key), key);
        needsFlushing = true;
        return super.put(k, value);
    }

    public synchronized Object get(Object key) { return super.get(stored(key)); }

    public synchronized boolean containsKey(Object key) { return super.containsKey(stored(key)); }

    public synchronized Object remove(Object key)
    {
        Object k = stored(key);
        if (key instanceof String) folded.remove(fold((String)key));
        Object old = super.remove(k);
        if (old != null) needsFlushing = true;
        return old;
    }

    public synchronized void clear() { super.clear(); folded.clear(); }

    public synchronized Object clone()
    {
        Hdr h = (Hdr)super.clone();
        h.folded = (Hashtable)folded.clone();
        return h;
    }

    // ---- loading and saving ----

    /** Reads a file path, a file:, http or ftp: URL and adds its lines. */
    public void load(String path) throws IOException
    {
        this.path = path;
        if (path.startsWith("ftp:")) {
            try {
                String p = openFTPConnection(path);
                load(ftpc.get(p));
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("Hdr ftp read " + path + ":" + e);
            } finally {
                closeConnection(null);
            }
            return;
        }
        InputStream in;
        if (path.startsWith("file:")) in = new FileInputStream(path.substring(5));
        else if (path.indexOf("://") > 0) in = new URL(path).openStream();
        else in = new FileInputStream(path);
        try {
            load(in);
        } finally {
            in.close();
        }
    }

    public void load(InputStream in) throws IOException { load(StreamUtil.readAll(in)); }

    public void load(byte[] b)
    {
        loadFromText(new String(b));
        needsFlushing = false;
    }

    /** Adds "key=value" lines, split at the first '='; blank, '#' and '='-less lines are skipped. */
    public void loadFromText(String text)
    {
        StringTokenizer st = new StringTokenizer(text, "\r\n");
        while (st.hasMoreTokens()) {
            String line = st.nextToken();
            int eq = line.indexOf('=');
            if (eq <= 0 || line.trim().startsWith("#")) continue;
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1);
            int end = value.length();
            while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) end--;
            if (key.length() > 0) addRawKVP(key, value.substring(0, end));
        }
    }

    /** Stores one loaded key/value pair; subclasses (MicasHdr) also store it under other keys. */
    public void addRawKVP(String key, String value) { put(key, value); }

    /** The String entries as sorted "key=value" lines. */
    public synchronized String toLinesString()
    {
        Vector keys = new Vector();
        for (Enumeration e = keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if (k instanceof String && super.get(k) instanceof String) keys.addElement(k);
        }
        Collections.sort(keys);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < keys.size(); i++)
            sb.append(keys.elementAt(i)).append('=').append(super.get(keys.elementAt(i))).append('\n');
        return sb.toString();
    }

    public void dump() { System.out.print(toLinesString()); }

    /** Writes the lines to path when the header has changed. */
    public void flush() throws IOException
    {
        if (!needsFlushing || path == null) return;
        String p = path.startsWith("file:") ? path.substring(5) : path;
        FileOutputStream out = new FileOutputStream(p);
        try {
            out.write(toLinesString().getBytes());
        } finally {
            out.close();
        }
        needsFlushing = false;
    }

    public void dispose() { closeConnection(null); }

    // ---- getters ----

    public String getString(String key)
    {
        Object v = get(key);
        return (v instanceof String || v instanceof Number || v instanceof Boolean) ? v.toString() : null;
    }

    public String getString(String[] aliases)
    {
        for (int i = 0; i < aliases.length; i++) {
            String s = getString(aliases[i]);
            if (s != null) return s;
        }
        return null;
    }

    public String getString(String key, String def)
    {
        String s = getString(key);
        return s == null ? def : s;
    }

    public String getString(String key, int i) { return getString(key + "[" + i + "]"); }

    public String getString(String key, int i, int j) { return getString(key + "[" + i + "][" + j + "]"); }

    public Integer getInteger(String key)
    {
        try {
            return Integer.valueOf(intValueOf(getString(key)));
        } catch (RuntimeException e) {
            return Integer.valueOf(0);
        }
    }

    public Integer getInteger(String key, int i) { return getInteger(key + "[" + i + "]"); }

    public Integer getInteger(String key, int i, int j) { return getInteger(key + "[" + i + "][" + j + "]"); }

    public float getFloat(String key)
    {
        try {
            return Float.parseFloat(getString(key).trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public float getFloat(String key, int i) { return getFloat(key + "[" + i + "]"); }

    /** The idx-th of the '\'-separated values, 0 when missing. */
    public float getFloatAt(String key, int idx)
    {
        double[] d = getDoubleArray(key, "\\");
        return idx < d.length ? (float)d[idx] : 0;
    }

    public boolean getBoolean(String key) { return getBoolean(key, false); }

    public boolean getBoolean(String key, boolean def)
    {
        String s = getString(key);
        if (s == null) return def;
        s = s.trim();
        if (s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equals("1")) return true;
        if (s.equalsIgnoreCase("false") || s.equalsIgnoreCase("no") || s.equals("0")) return false;
        return def;
    }

    public int[] getIntegerArray(String key) { return getIntegerArray(key, ","); }

    /** The split value, empty (never null) when missing. */
    public int[] getIntegerArray(String key, String sep)
    {
        double[] d = getDoubleArray(key, sep);
        int[] r = new int[d.length];
        for (int i = 0; i < d.length; i++) r[i] = (int)d[i];
        return r;
    }

    public double[] getDoubleArray(String key, String sep)
    {
        String s = getString(key);
        if (s == null) return new double[0];
        StringTokenizer st = new StringTokenizer(s, sep);
        double[] r = new double[st.countTokens()];
        for (int i = 0; i < r.length; i++) {
            try {
                r[i] = Double.parseDouble(st.nextToken().trim());
            } catch (NumberFormatException e) {
                r[i] = 0;
            }
        }
        return r;
    }

    /** Count of key[0], key[1], ... present without a gap. */
    public int getNumIndexedEntries(String key)
    {
        int n = 0;
        while (containsKey(key + "[" + n + "]")) n++;
        return n;
    }

    /** A key whose value equals the given one, or null. */
    public synchronized String getKey(String value)
    {
        Enumeration k = keys(), v = elements();
        while (k.hasMoreElements()) {
            Object key = k.nextElement();
            if (v.nextElement().equals(value) && key instanceof String) return (String)key;
        }
        return null;
    }

    /** Int parse of a decimal or 0x hex value, decimals cut; throws on null or a non-number (callers keep a default). */
    protected static int intValueOf(String s)
    {
        s = s.trim();
        if (s.startsWith("0x") || s.startsWith("0X")) return Integer.parseInt(s.substring(2), 16);
        try {
            return Integer.parseInt(s);
        } catch (NumberFormatException e) {
            return (int)Double.parseDouble(s);
        }
    }

    // ---- putters ----

    public void putString(String key, int i, String value) { put(key + "[" + i + "]", value); }

    public void putInteger(String key, int value) { put(key, "" + value); }

    public void putInteger(String key, int value, int i) { put(key + "[" + i + "]", "" + value); }

    public void putFloat(String key, float value, int i) { put(key + "[" + i + "]", "" + value); }

    // ---- copies and sub-headers ----

    /** Puts every entry of the table (a Hdr, DataFile, Properties, ...). */
    public void copy(Hashtable h)
    {
        synchronized (h) {
            for (Enumeration k = h.keys(); k.hasMoreElements();) {
                Object key = k.nextElement();
                put(key, h.get(key));
            }
        }
    }

    /** Copies src's key[...] entries (any depth). */
    public void copyIndexedKey(Hdr src, String key)
    {
        String p = fold(key + "[");
        synchronized (src) {
            for (Enumeration k = src.keys(); k.hasMoreElements();) {
                Object o = k.nextElement();
                if (o instanceof String && fold((String)o).startsWith(p)) put(o, src.get(o));
            }
        }
    }

    /** Copies src's entries whose keys carry no [n] index. */
    public void copyNonIndexedKeys(Hdr src)
    {
        synchronized (src) {
            for (Enumeration k = src.keys(); k.hasMoreElements();) {
                Object o = k.nextElement();
                if (!(o instanceof String) || !INDEXED.matcher((String)o).matches()) put(o, src.get(o));
            }
        }
    }

    /** Number of items of sequence tag, keyed "tag[n].subkey". */
    public synchronized int countSequenceItems(String tag)
    {
        String p = fold(tag + "[");
        int n = 0;
        for (Enumeration k = keys(); k.hasMoreElements();) {
            Object o = k.nextElement();
            if (!(o instanceof String)) continue;
            String s = fold((String)o);
            int end = s.indexOf("].", p.length());
            if (s.startsWith(p) && end > 0) {
                try {
                    n = Math.max(n, Integer.parseInt(s.substring(p.length(), end)) + 1);
                } catch (NumberFormatException e) {
                }
            }
        }
        return n;
    }

    /** Item n of sequence tag with the "tag[n]." prefix removed. */
    public Hdr getSequenceItems(String tag, int n) { return getSubHdr(tag + "[" + n + "]."); }

    public Hdr getSubHdr(String prefix) { return getSubHdr(prefix, false); }

    /** The entries whose keys start with prefix, the prefix (and a following '.') removed unless kept. */
    public synchronized Hdr getSubHdr(String prefix, boolean keepPrefix)
    {
        Hdr h = new Hdr(user, pw);
        String p = fold(prefix);
        for (Enumeration k = keys(); k.hasMoreElements();) {
            Object o = k.nextElement();
            if (!(o instanceof String) || !fold((String)o).startsWith(p)) continue;
            String s = (String)o;
            if (!keepPrefix) {
                s = s.substring(p.length());
                if (s.startsWith(".")) s = s.substring(1);
                if (s.length() == 0) continue;
            }
            h.put(s, super.get(o));
        }
        h.needsFlushing = false;
        return h;
    }

    /** The directory part of path. */
    public String getDir()
    {
        if (path == null) return null;
        int i = Math.max(path.lastIndexOf('/'), path.lastIndexOf('\\'));
        return i < 0 ? "" : path.substring(0, i);
    }

    public String getPath() { return path; }

    public String getUser() { return user; }

    public String getPassword() { return pw; }

    // ---- FTP ----

    /** Connects and logs in to the host[:port] of an ftp://host/path URL; returns the path. */
    protected String openFTPConnection(String url) throws Exception
    {
        int s = url.indexOf("//") + 2;
        int e = url.indexOf('/', s);
        String host = url.substring(s, e);
        closeConnection(null);
        ftpc = new FTPClient(host);
        ftpc.login(user, pw);
        ftpc.setType(FTPTransferType.BINARY);
        return url.substring(e + 1);
    }

    /** Closes the stream (may be null) and the FTP connection. */
    protected void closeConnection(InputStream in)
    {
        try {
            if (in != null) in.close();
        } catch (Exception e) {
        }
        try {
            if (ftpc != null) ftpc.quit();
        } catch (Exception e) {
        }
        ftpc = null;
    }

    public FTPClient getFTPConnection() { return ftpc; }

    // ---- character sets ----

    public String getCharsets() { return charset != null ? charset : getString("[0x0008][0x0005]"); }

    public void setCharset(String s) { charset = s; }

    /** Java name of the primary Specific Character Set, else the system charset. */
    public String getDefaultCharset()
    {
        String c = new DicomCharsets(getCharsets()).getPrimary();
        return c != null ? c : NCaseUI.getSystemCharset();
    }
}
