package ncase.util;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;

/**
 * The program's static settings and registries: properties (keys without regard to case) loaded
 * by a start through init, per-user properties, translations, icons, trace, dates, local folders,
 * data sources, storage listeners, window presets, tag rules, the AE table and running services.
 */
public class NCaseUI
{
    /** Tag substitution rule types, in SubstitutionRuleType's level order. */
    public static String[] ruleTypes = {"alt", "set", "swp", "sub", "def"};
    /** Set on user activity; RootWindow's screen lock reads and clears it. */
    public static boolean notDead = true;

    private static Hdr props = new Hdr();
    private static Hdr userProps = new Hdr();
    private static Hdr translations = new Hdr();
    private static String propsFile, root = System.getProperty("user.dir");
    private static String user, password;
    private static Hdr userFilter;
    private static Vector dataSources, dataSourceListeners = new Vector(), presetListeners = new Vector(),
        storageListeners = new Vector();
    private static final Hashtable icons = new Hashtable(), locks = new Hashtable(), services = new Hashtable();
    private static long throttledUntil;
    private static final String DATE_DISPLAY = "dd/MM/yyyy";

    // ---- properties ----

    /** Loads a key=value file as the properties (replacing any loaded before); its folder becomes the root. */
    public static void init(String file) throws IOException
    {
        Hdr h = new Hdr();
        InputStream in = new FileInputStream(file);
        try {
            h.load(in);
        } finally {
            in.close();
        }
        File f = new File(file).getAbsoluteFile();
        propsFile = f.getPath();
        root = f.getParent();
        props = h;
        userProps = new Hdr();
        translations = new Hdr();
        String t = getString("Translations");
        if (t != null) {
            try {
                translations = new Hdr(new File(t).isAbsolute() ? t : root + File.separator + t);
            } catch (IOException e) {
                trace("NCaseUI", "translations " + t + ": " + e, 3);
            }
        }
        propsChanged();
    }

    /** Sets (null: removes) a property for this session and the user's saved profile. */
    public static void addProperty(String key, String value)
    {
        if (value == null) {
            props.remove(key);
            userProps.put(key, ""); // saved as removed: readLocalProps removes it again
        } else {
            props.put(key, value);
            userProps.put(key, value);
        }
        if (key.toLowerCase().startsWith("windowpreset")) informPresetListeners();
    }

    public static String getString(String key)
    {
        Object v = key == null ? null : props.get(key);
        if (!(v instanceof String)) return null;
        String s = (String)v;
        int i = s.indexOf("$SERVER");
        // after "://" (dicom://$SERVER:104/...) the host, elsewhere (jar:$SERVER/...) the URL
        return i < 0 ? s : s.substring(0, i) + (s.startsWith("://", i - 3) ? getServerHost() : getServer()) + s.substring(i + 7);
    }

    public static String getString(String key, String def)
    {
        String s = getString(key);
        return s == null ? def : s;
    }

    public static boolean getBoolean(String key) { return getBoolean(key, false); }

    public static boolean getBoolean(String key, boolean def)
    {
        String s = getString(key);
        return s == null ? def : toBoolean(s);
    }

    public static int getInteger(String key) { return getInteger(key, 0); }

    public static int getInteger(String key, int def)
    {
        try {
            return Integer.decode(getString(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static double getDouble(String key, double def)
    {
        try {
            return Double.parseDouble(getString(key).trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static Color getColor(String key) { return getColor(key, null); }

    /** A decimal, 0x or # value. */
    public static Color getColor(String key, Color def)
    {
        try {
            return new Color(Long.decode(getString(key).trim()).intValue());
        } catch (Exception e) {
            return def;
        }
    }

    public static Font getFont(String key) { return getFont(key, null); }

    /** A "name-style-size" value. */
    public static Font getFont(String key, Font def)
    {
        String s = getString(key);
        return s == null ? def : Font.decode(s);
    }

    /** The key's font, or an installed font of the same style and size that can show text. */
    public static Font getCapableFont(String key, String text, Font def)
    {
        Font f = getFont(key, def);
        if (f == null || text == null || f.canDisplayUpTo(text) < 0) return f;
        String[] names = GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames();
        for (int i = 0; i < names.length; i++) {
            Font g = new Font(names[i], f.getStyle(), f.getSize());
            if (g.canDisplayUpTo(text) < 0) return g;
        }
        return f;
    }

    /** "WxH": columns by rows. */
    public static Dimension getDimension(String key, String def)
    {
        Dimension d = toDimension(getString(key));
        return d != null ? d : toDimension(def);
    }

    private static Dimension toDimension(String s)
    {
        try {
            int x = s.toLowerCase().indexOf('x');
            return new Dimension(Integer.parseInt(s.substring(0, x).trim()), Integer.parseInt(s.substring(x + 1).trim()));
        } catch (Exception e) {
            return null;
        }
    }

    public static int getAlignment(String key) { return getAlignment(key, "CENTER"); }

    /** TOP, BOTTOM, LEFT, RIGHT, CENTER (SwingConstants). */
    public static int getAlignment(String key, String def) { return toAnchor(getString(key, def)); }

    public static int getAnchor(String key) { return getAnchor(key, "CENTER"); }

    public static int getAnchor(String key, String def) { return toAnchor(getString(key, def)); }

    /** Count of key[0], key[1], ... */
    public static int getVectorSize(String key) { return props.getNumIndexedEntries(key); }

    /** "x,y"; null when malformed. */
    protected static Point toPoint(String s)
    {
        try {
            int c = s.indexOf(',');
            return new Point(Integer.parseInt(s.substring(0, c).trim()), Integer.parseInt(s.substring(c + 1).trim()));
        } catch (Exception e) {
            return null;
        }
    }

    protected static boolean toBoolean(String s)
    {
        s = s.trim();
        return s.equalsIgnoreCase("true") || s.equalsIgnoreCase("yes") || s.equalsIgnoreCase("on") || s.equals("1");
    }

    /** A SwingConstants name or number, or a corner code such as tl, t, tr, r, br, b, bl, l, c. */
    protected static int toAnchor(String s)
    {
        if (s == null) return SwingConstants.CENTER;
        s = s.trim();
        try {
            return SwingConstants.class.getField(s.toUpperCase()).getInt(null);
        } catch (Exception e) {
        }
        try {
            return Integer.parseInt(s);
        } catch (Exception e) {
        }
        s = s.toLowerCase();
        int v = s.indexOf('t') >= 0 ? 0 : s.indexOf('b') >= 0 ? 2 : 1;
        int h = s.indexOf('l') >= 0 ? 0 : s.indexOf('r') >= 0 ? 2 : 1;
        int[][] a = {{SwingConstants.NORTH_WEST, SwingConstants.NORTH, SwingConstants.NORTH_EAST},
                     {SwingConstants.WEST, SwingConstants.CENTER, SwingConstants.EAST},
                     {SwingConstants.SOUTH_WEST, SwingConstants.SOUTH, SwingConstants.SOUTH_EAST}};
        return a[v][h];
    }

    /** Replaces the properties with the given ones and writes them to the file init read. */
    public static void updateProps(Hdr p) throws IOException
    {
        Hdr h = new Hdr();
        h.copy(p);
        props = h;
        propsChanged();
        if (propsFile != null) write(h, propsFile);
    }

    public static byte[] getSerializedProps() { return props.toLinesString().getBytes(); }

    /** The DicomUser[user].* properties as key=value lines. */
    public static byte[] getUserProps(String u) { return props.getSubHdr("DicomUser[" + u + "].", true).toLinesString().getBytes(); }

    private static void propsChanged()
    {
        dataSources = null;
        informPresetListeners();
    }

    private static void write(Hdr h, String file) throws IOException
    {
        FileOutputStream out = new FileOutputStream(file);
        try {
            out.write(h.toLinesString().getBytes());
        } finally {
            out.close();
        }
    }

    // ---- user and profile ----

    public static void setUser(String u, String pw)
    {
        user = u;
        password = pw;
    }

    public static String getUser() { return user; }

    public static String getPassword() { return password; }

    public static void setUserFilter(Hdr f) { userFilter = f; }

    public static Hdr getUserFilter() { return userFilter; }

    private static File profile() { return new File(localDir("profiles"), (user == null ? "default" : user) + ".txt"); }

    /** Adds the user's saved properties (under the home folder) to the properties; those saved empty are removed. */
    public static void readLocalProps() throws IOException
    {
        Hdr h = new Hdr();
        File f = profile();
        if (f.isFile()) h.load(f.getPath());
        userProps = h;
        for (Enumeration e = h.keys(); e.hasMoreElements();) {
            Object k = e.nextElement();
            if ("".equals(h.get(k))) props.remove(k);
            else props.put(k, h.get(k));
        }
        propsChanged();
    }

    /** Writes the properties set through addProperty to the user's profile. */
    public static void saveLocalProps() throws IOException
    {
        File f = profile();
        f.getParentFile().mkdirs();
        write(userProps, f.getPath());
    }

    public static String getVersion() { return "497"; }

    public static String getVersionId() { return "DEX" + getVersion(); }

    // ---- trace, translation, icons ----

    /** Prints messages up to Trace.level (default 3: errors 2, warnings 3; 99 verbose). */
    public static void trace(String cls, String msg, int level)
    {
        if (level <= getInteger("Trace.level", 3)) System.out.println(cls + ": " + msg);
    }

    /** The phrase from the Translations file, else the phrase itself. */
    public static String getTranslation(String phrase)
    {
        String t = phrase == null ? null : translations.getString(phrase);
        return t == null ? phrase : t;
    }

    /** A file path, or a name under IconCache (default "gifs" beside the props); a blank icon when neither loads, null for no name. */
    public static ImageIcon getIcon(String name)
    {
        if (name == null) return null;
        ImageIcon icon = (ImageIcon)icons.get(name);
        if (icon != null) return icon;
        try {
            icon = new File(name).isFile() ? new ImageIcon(name) : new ImageIcon(getURL(getString("IconCache", "gifs") + "/" + name));
        } catch (Exception e) {
        }
        if (icon == null || icon.getImageLoadStatus() != MediaTracker.COMPLETE)
            icon = new ImageIcon(new BufferedImage(16, 16, BufferedImage.TYPE_INT_ARGB));
        icons.put(name, icon);
        return icon;
    }

    /** Adds to row a button for each label (translated), sending the command of the same index to l. */
    public static void addButtons(Container row, String[] labels, String[] commands, ActionListener l)
    {
        for (int i = 0; i < labels.length; i++) {
            JButton b = new JButton(getTranslation(labels[i]));
            b.setActionCommand(commands[i]);
            b.addActionListener(l);
            row.add(b);
        }
    }

    public static String getFileSeparator() { return File.separator; }

    // ---- dates and times ----

    private static String fmt(String pattern, Date d) { return new SimpleDateFormat(pattern).format(d); }

    private static String parse(String s, String pattern)
    {
        try {
            SimpleDateFormat f = new SimpleDateFormat(pattern);
            f.setLenient(false);
            java.text.ParsePosition p = new java.text.ParsePosition(0);
            Date d = f.parse(s, p);
            return d != null && p.getIndex() == s.length() ? fmt("yyyyMMdd", d) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** yyyyMMdd */
    public static String getNormalizedDate(Date d) { return fmt("yyyyMMdd", d); }

    /** yyyyMMdd from a date in the given pattern, or in DICOM, ACR-NEMA, ISO or display form; else the input. */
    public static String getNormalizedDate(String s, String pattern) { return getNormalizedDate(s, pattern, false); }

    /** As getNormalizedDate(s, pattern), with digitsOnly dropping all but the digits first. */
    public static String getNormalizedDate(String s, String pattern, boolean digitsOnly)
    {
        if (s == null) return null;
        s = s.trim();
        if (digitsOnly) s = s.replaceAll("[^0-9]", "");
        String r = pattern == null ? null : parse(s, pattern);
        if (r == null && s.matches("\\d{4}[-./]\\d{1,2}[-./]\\d{1,2}")) r = parse(s.replaceAll("[-/]", "."), "yyyy.M.d");
        if (r == null && s.matches("\\d{1,2}[-./ ]\\d{1,2}[-./ ]\\d{4}")) r = parse(s.replaceAll("[-. ]", "/"), "d/M/yyyy");
        return r != null ? r : s;
    }

    public static boolean isNormalizedDate(String s) { return s != null && s.matches("\\d{8}") && s.equals(parse(s, "yyyyMMdd")); }

    /** HHmmss.SSS */
    public static String getNormalizedTime(Date d) { return fmt("HHmmss.SSS", d); }

    /** HHmmss[.frac] from HH:mm[:ss[.frac]] or DICOM TM; else the input. */
    public static String getNormalizedTime(String s)
    {
        if (s == null) return null;
        String t = s.trim().replace(":", "");
        return t.matches("\\d{2,6}(\\.\\d*)?") ? t : s.trim();
    }

    public static String getFormattedDate(Date d) { return fmt(DATE_DISPLAY, d); }

    /** The display form (dd/MM/yyyy) of a date; the input when it is no date. */
    public static String getFormattedDate(String s) { return getFormattedDate(s, null); }

    public static String getFormattedDate(String s, String pattern)
    {
        String n = getNormalizedDate(s, pattern);
        return isNormalizedDate(n) ? n.substring(6) + "/" + n.substring(4, 6) + "/" + n.substring(0, 4) : s;
    }

    /** HH:mm[:ss] from a normalized time; the input when it is none. */
    public static String getFormattedTime(String s)
    {
        String t = getNormalizedTime(s);
        if (t == null || !t.matches("\\d{4}(\\d{2})?(\\.\\d*)?")) return s;
        return t.substring(0, 2) + ":" + t.substring(2, 4) + (t.length() >= 6 && t.charAt(4) != '.' ? ":" + t.substring(4, 6) : "");
    }

    private static Date daysAgo(int n)
    {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -n);
        return c.getTime();
    }

    /** The date n days ago in display form. */
    public static String getPastDate(int n) { return getFormattedDate(daysAgo(n)); }

    /** The date n days ago as yyyyMMdd. */
    public static String getPastDicomDate(int n) { return getNormalizedDate(daysAgo(n)); }

    /** HH:mm:ss */
    public static String secondsSinceMidnightToTOD(double s)
    {
        int t = (int)s;
        String h = "0" + t / 3600, m = "0" + t / 60 % 60, c = "0" + t % 60;
        return h.substring(h.length() - 2) + ":" + m.substring(m.length() - 2) + ":" + c.substring(c.length() - 2);
    }

    /** Seconds from HH:mm:ss or DICOM HHMMSS.frac; 0 when malformed. */
    public static double todToSecondsSinceMidnight(String tod)
    {
        try {
            String t = getNormalizedTime(tod);
            int dot = t.indexOf('.');
            String hms = (dot < 0 ? t : t.substring(0, dot)) + "0000";
            double frac = dot < 0 || dot == t.length() - 1 ? 0 : Double.parseDouble(t.substring(dot));
            return Integer.parseInt(hms.substring(0, 2)) * 3600 + Integer.parseInt(hms.substring(2, 4)) * 60
                + Integer.parseInt(hms.substring(4, 6)) + frac;
        } catch (Exception e) {
            return 0;
        }
    }

    // ---- locale and text ----

    /** Locale from the Locale property (e.g. en_GB), else the JVM's. */
    public static Locale getSystemLocale()
    {
        String l = getString("Locale");
        return l == null ? Locale.getDefault() : new Locale(l.substring(0, Math.min(2, l.length())), l.length() > 3 ? l.substring(3) : "");
    }

    public static String getSystemCharset() { return getString("Charset", "ISO-8859-1"); }

    /** Each character as uXXXX. */
    public static String toUnicode(String s)
    {
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            String hex = "000" + Integer.toHexString(s.charAt(i));
            b.append('u').append(hex.substring(hex.length() - 4));
        }
        return b.toString();
    }

    /** Turns \\uXXXX escapes back into characters. */
    public static String fromUnicode(String s)
    {
        if (s == null) return null;
        StringBuffer b = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            if (s.startsWith("\\u", i) && i + 6 <= s.length()) {
                try {
                    b.append((char)Integer.parseInt(s.substring(i + 2, i + 6), 16));
                    i += 5;
                    continue;
                } catch (NumberFormatException e) {
                }
            }
            b.append(s.charAt(i));
        }
        return b.toString();
    }

    // ---- paths ----

    public static String uidToDirectory(String uid)
    {
        return uidToDirectory(uid, getInteger("UIDToPathLength", 33), getBoolean("UIDToPathIsStripped", true));
    }

    /** The last maxLen characters of the UID, without its dots when stripDots. */
    public static String uidToDirectory(String uid, int maxLen, boolean stripDots)
    {
        if (uid == null) return null;
        uid = uid.trim();
        if (stripDots) uid = uid.replace(".", "");
        return uid.length() > maxLen ? uid.substring(uid.length() - maxLen) : uid;
    }

    public static String uidToFilename(String uid) { return uidToFilename(uid, "dcm"); }

    public static String uidToFilename(String uid, int maxLen, boolean stripDots)
    {
        String d = uidToDirectory(uid, maxLen, stripDots);
        return d == null ? null : d + ".dcm";
    }

    public static String uidToFilename(String uid, String suffix)
    {
        String d = uidToDirectory(uid);
        return d == null ? null : d + "." + suffix;
    }

    public static String getUserHome() { return System.getProperty("user.home"); }

    /** Folder of the properties file init read. */
    public static String getRoot() { return root; }

    private static String localDir(String sub) { return getUserHome() + File.separator + ".ncase" + (sub == null ? "" : File.separator + sub); }

    private static String expand(String path) { return path.replace("$USER", localDir(null)); }

    /** The DicomSan.volume[i] folders, else the study root; a new array each call. */
    public static String[] getLocalStorageRoots()
    {
        int n = getVectorSize("DicomSan.volume");
        if (n == 0) return new String[] {getLocalStudyRoot()};
        String[] r = new String[n];
        for (int i = 0; i < n; i++) r[i] = expand(getString("DicomSan.volume[" + i + "]"));
        return r;
    }

    /** DicomCache.path, default $USER/study ($USER: the .ncase folder in the home folder). */
    public static String getLocalStudyRoot() { return expand(getString("DicomCache.path", "$USER/study")); }

    /** The storage root with the most free space. */
    public static String getAvailableStudyRoot(String uid)
    {
        String[] r = getLocalStorageRoots();
        int best = 0;
        for (int i = 1; i < r.length; i++)
            if (new File(r[i]).getUsableSpace() > new File(r[best]).getUsableSpace()) best = i;
        return r[best];
    }

    private static String besideStudyRoot(String name) { return new File(getLocalStudyRoot()).getAbsoluteFile().getParent() + File.separator + name; }

    public static String getLocalForwardCache() { return besideStudyRoot("forward"); }

    public static String getLocalPreForwardCache() { return besideStudyRoot("preforward"); }

    public static String getLocalIconCache() { return localDir("icons"); }

    /** Cache folder for a host's data base files, ending with a separator. */
    public static String getLocalDbCache(String host) { return localDir("db") + File.separator + host + File.separator; }

    public static String getLocalSavePath() { return getString("LocalSavePath", getUserHome()); }

    public static void setLocalSavePath(String p) { addProperty("LocalSavePath", p); }

    /** A file: URL as a local path; other text unchanged. */
    public static String getLocalPathVariant(String p)
    {
        if (p == null || !p.startsWith("file:")) return p;
        return p.substring(5).replaceFirst("^/+", "/");
    }

    /** NAT.<host>, else the host. */
    public static String getLocalNAT(String host) { return getString("NAT." + host, host); }

    /** The Server property, else the root folder as a file URL (ending with /). */
    public static String getServer()
    {
        Object s = props.get("Server");
        if (s instanceof String) return (String)s;
        String r = new File(root).getAbsolutePath().replace('\\', '/');
        return "file://" + (r.startsWith("/") ? "" : "/") + r + (r.endsWith("/") ? "" : "/");
    }

    /** Host of getServer(), localhost for a file URL. */
    public static String getServerHost()
    {
        try {
            String h = new URL(getServer()).getHost();
            if (h != null && h.length() > 0) return h;
        } catch (Exception e) {
        }
        return "localhost";
    }

    /** An absolute URL, or one relative to getServer(). */
    public static URL getURL(String s) throws IOException { return new URL(new URL(getServer()), s); }

    /** A help page under help/ beside the props. */
    public static URL getHtmlURL(String page) throws IOException { return getURL("help/" + page.replaceFirst("^/+", "")); }

    // ---- run time ----

    public static Frame getParentFrame(Component c)
    {
        while (c != null && !(c instanceof Frame)) c = c.getParent();
        return (Frame)c;
    }

    /** Collapses the menus and dialogs generated under the elements. */
    public static void collapseMenuElements(MenuElement[] e)
    {
        for (int i = 0; e != null && i < e.length; i++) {
            if (e[i] instanceof MenuGenerator) ((MenuGenerator)e[i]).collapseMenu();
            if (e[i] instanceof DialogGenerator) ((DialogGenerator)e[i]).collapseDialog();
            collapseMenuElements(e[i].getSubElements());
        }
    }

    /** Holds back throttled work (cine timers, MIPs) for ms milliseconds. */
    public static synchronized void setThrottle(int ms) { throttledUntil = Math.max(throttledUntil, System.currentTimeMillis() + ms); }

    public static synchronized boolean isThrottled() { return System.currentTimeMillis() < throttledUntil; }

    public static void gc() { System.gc(); }

    public static String getMemoryUsage()
    {
        Runtime r = Runtime.getRuntime();
        return ((r.totalMemory() - r.freeMemory()) >> 20) + "M/" + (r.totalMemory() >> 20) + "M";
    }

    public static void reportMemory(String what) { trace("NCaseUI", what + " memory " + getMemoryUsage(), 4); }

    /** v as 1.x or as a feature release number. */
    public static boolean jvmIsAtLeast(double v)
    {
        String s = System.getProperty("java.specification.version");
        double cur = s.startsWith("1.") ? Double.parseDouble(s.substring(2)) : Double.parseDouble(s);
        return cur >= (v < 2 ? Math.round((v - 1) * 10) : v);
    }

    public static boolean jvmSupportsGZip() { return true; }

    public static Object getService(int port) { return services.get(Integer.valueOf(port)); }

    public static void addService(int port, Object service) { services.put(Integer.valueOf(port), service); }

    public static void removeService(int port) { services.remove(Integer.valueOf(port)); }

    public static int[] listServices()
    {
        Object[] k = services.keySet().toArray();
        int[] r = new int[k.length];
        for (int i = 0; i < k.length; i++) r[i] = ((Integer)k[i]).intValue();
        Arrays.sort(r);
        return r;
    }

    /** One lock object per name (null allowed). */
    public static Object getSourceLock(String name)
    {
        String k = name == null ? "" : name;
        synchronized (locks) {
            Object o = locks.get(k);
            if (o == null) locks.put(k, o = new Object());
            return o;
        }
    }

    // ---- data sources: DataSource[i].value|name|type|... ----

    private static final String[] DS_KEYS = {"value", "name", "type", "description", "group", "store", "config", "login",
        "services", "charset", "refreshtime", "timeout", "defaultquery", "wildcard", "selected", "searchable", "proxy",
        "readonly", "editable"};

    public static synchronized Vector getDataSources()
    {
        if (dataSources != null) return dataSources;
        dataSources = new Vector();
        for (int i = 0; getString("DataSource[" + i + "].value") != null; i++) {
            String p = "DataSource[" + i + "].";
            DataSource d = new DataSource();
            d.queryString = getString(p + "value");
            d.name = getString(p + "name", d.queryString);
            d.type = getString(p + "type");
            d.description = getString(p + "description");
            d.group = getString(p + "group");
            d.storeURL = getString(p + "store");
            d.configFile = getString(p + "config");
            d.login = getString(p + "login");
            d.services = getString(p + "services");
            d.charset = getString(p + "charset");
            d.refreshTime = getInteger(p + "refreshtime", d.refreshTime);
            d.timeout = getInteger(p + "timeout", d.timeout);
            d.defaultQuery = getInteger(p + "defaultquery", 0);
            d.wildcardScheme = getInteger(p + "wildcard", 0);
            d.selected = getBoolean(p + "selected", true);
            d.search = getBoolean(p + "searchable", true);
            d.isProxy = getBoolean(p + "proxy");
            d.readOnly = getBoolean(p + "readonly");
            d.editable = getBoolean(p + "editable");
            dataSources.addElement(d);
        }
        return dataSources;
    }

    /** The source of that name, else the DICOM source whose called AE it is. */
    public static DataSource getDataSource(String name)
    {
        Vector v = getDataSources();
        for (int i = 0; name != null && i < v.size(); i++)
            if (name.equalsIgnoreCase(((DataSource)v.elementAt(i)).name)) return (DataSource)v.elementAt(i);
        for (int i = 0; name != null && i < v.size(); i++) {
            DataSource d = (DataSource)v.elementAt(i);
            if (d.queryString != null && d.queryString.startsWith("dicom") && name.equalsIgnoreCase(new DicomURL(d.queryString).getCalledAE()))
                return d;
        }
        return null;
    }

    public static String getDataSourceType(String ae)
    {
        DataSource d = getDataSource(ae);
        return d == null ? null : d.type;
    }

    /** True for a source on the local disk (a file: query or type local). */
    public static boolean isLocalDataSource(String ae)
    {
        DataSource d = getDataSource(ae);
        return d != null && ("local".equalsIgnoreCase(d.type) || (d.queryString != null && d.queryString.startsWith("file:")));
    }

    public static void addDataSource(DataSource d) { getDataSources().addElement(d); }

    public static void removeDataSource(DataSource d) { getDataSources().removeElement(d); }

    /** Replaces the source equal to d (or adds it); inform tells the listeners (type 1). */
    public static void updateDataSource(Object src, DataSource d, boolean inform)
    {
        Vector v = getDataSources();
        int i = v.indexOf(d);
        if (i < 0) v.addElement(d);
        else v.setElementAt(d, i);
        if (inform) informDataSourceListeners(new DataSourceEvent(src, d, 1));
    }

    /** Writes the sources back as DataSource[i].* properties (and to the user's profile). */
    public static synchronized void flushDataSources()
    {
        Vector v = getDataSources();
        for (int i = 0; getString("DataSource[" + i + "].value") != null || userProps.get("DataSource[" + i + "].value") != null; i++)
            for (int k = 0; k < DS_KEYS.length; k++) addProperty("DataSource[" + i + "]." + DS_KEYS[k], null);
        for (int i = 0; i < v.size(); i++) {
            DataSource d = (DataSource)v.elementAt(i);
            Object[] val = {d.queryString, d.name, d.type, d.description, d.group, d.storeURL, d.configFile, d.login,
                d.services, d.charset, d.refreshTime, d.timeout, d.defaultQuery, d.wildcardScheme, d.selected, d.search,
                d.isProxy, d.readOnly, d.editable};
            for (int k = 0; k < DS_KEYS.length; k++)
                addProperty("DataSource[" + i + "]." + DS_KEYS[k], val[k] == null ? null : val[k].toString());
        }
    }

    /** Drops unsaved changes: the sources are read from the properties again. */
    public static synchronized void resetDataSources() { dataSources = null; }

    public static void addDataSourceListener(DataSourceListener l) { dataSourceListeners.addElement(l); }

    public static void removeDataSourceListener(DataSourceListener l) { dataSourceListeners.removeElement(l); }

    public static void informDataSourceListeners(DataSourceEvent e)
    {
        Object[] l = dataSourceListeners.toArray();
        for (int i = 0; i < l.length; i++) ((DataSourceListener)l[i]).dataSourceUpdate(e);
    }

    // ---- storage events ----

    /** l gets the stored events of that study, series and instance (null: any). */
    public static void addStorageListener(DataFileListener l, String study, String series, String sop)
    {
        storageListeners.addElement(new Object[] {l, study, series, sop});
    }

    public static synchronized void removeStorageListener(DataFileListener l)
    {
        for (int i = storageListeners.size() - 1; i >= 0; i--)
            if (((Object[])storageListeners.elementAt(i))[0] == l) storageListeners.removeElementAt(i);
    }

    public static void storeEvent(DataFileEvent e)
    {
        Object[] a = storageListeners.toArray();
        for (int i = 0; i < a.length; i++) {
            Object[] r = (Object[])a[i];
            if (matches(r[1], e.studyid) && matches(r[2], e.seriesid) && matches(r[3], e.imageid))
                ((DataFileListener)r[0]).dataUpdate(e);
        }
    }

    private static boolean matches(Object want, String got) { return want == null || want.equals(got); }

    /** A first instance of a study was stored: an event STORED carrying the message item. */
    public static void storeEvent(MessageItem mi, String sop, String group, String owner, Object src)
    {
        DataFileEvent e = new DataFileEvent(mi.getUID("[0x0020][0x000d]"), mi.getUID("[0x0020][0x000e]"), sop, 100, mi, group, owner, src);
        e.eventId = DataFileEvent.STORED;
        storeEvent(e);
    }

    // ---- window presets: WindowPreset[i]=name,modality,min,max,units,scale[,hotkey] ----

    public static void addPresetWindowListener(PresetWindowListener l) { presetListeners.addElement(l); }

    private static void informPresetListeners()
    {
        Object[] l = presetListeners.toArray();
        for (int i = 0; i < l.length; i++) ((PresetWindowListener)l[i]).presetWindowUpdate();
    }

    /** The presets of a modality and those for any ("*"); all of them for "*". */
    public static WindowPreset[] getAllPresetWindows(String modality)
    {
        Vector v = new Vector();
        for (int i = 0; i < getVectorSize("WindowPreset"); i++) {
            WindowPreset w = new WindowPreset(getString("WindowPreset[" + i + "]"));
            if (modality == null || "*".equals(modality) || "*".equals(w.modality) || modality.equalsIgnoreCase(w.modality))
                v.addElement(w);
        }
        return (WindowPreset[])v.toArray(new WindowPreset[v.size()]);
    }

    public static WindowPreset getWindowPresetForKey(String key)
    {
        WindowPreset[] w = getAllPresetWindows("*");
        for (int i = 0; i < w.length; i++)
            if (w[i].hotKey != null && w[i].hotKey.equalsIgnoreCase(key)) return w[i];
        return null;
    }

    // ---- tag rules: TAG[AE].[COND].![NCOND].type.in|out ----

    /** The rule entries of props, both directions. */
    public static Hashtable getCompleteDicomRuleSet(Hdr p) { return rules(p, "in", "out"); }

    /** A new table of the inward (mode 0) or outward (mode 1) rules. */
    public static Hashtable getDicomRuleSet(int mode) { return mode == 0 ? rules(props, "in", null) : rules(props, "out", null); }

    private static Hashtable rules(Hdr p, String d1, String d2)
    {
        Hashtable r = new Hashtable();
        synchronized (p) {
            for (Enumeration k = p.keys(); k.hasMoreElements();) {
                Object o = k.nextElement();
                if (!(o instanceof String) || !(p.get(o) instanceof String)) continue;
                String key = ((String)o).toLowerCase();
                for (int t = 0; t < ruleTypes.length; t++)
                    if (key.endsWith("." + ruleTypes[t] + "." + d1) || (d2 != null && key.endsWith("." + ruleTypes[t] + "." + d2)))
                        r.put(o, p.get(o));
            }
        }
        return r;
    }

    // ---- AE table: dicomnode[i]=AE/host/port/perms[/max], else hostport.<AE>=host port ----

    private static String[] node(String ae)
    {
        for (int i = 0; ae != null && i < getVectorSize("dicomnode"); i++) {
            String[] n = getString("dicomnode[" + i + "]").split("/");
            if (n.length > 2 && n[0].equalsIgnoreCase(ae)) return new String[] {n[1], n[2]};
        }
        String hp = ae == null ? null : getString("hostport." + ae);
        if (hp == null) return null;
        StringTokenizer st = new StringTokenizer(hp, " :");
        return new String[] {st.nextToken(), st.hasMoreTokens() ? st.nextToken() : "104"};
    }

    public static String getDicomHost(String ae)
    {
        String[] n = node(ae);
        return n == null ? null : n[0];
    }

    /** The AE's port, 104 when unknown. */
    public static int getDicomPort(String ae)
    {
        try {
            return Integer.parseInt(node(ae)[1].trim());
        } catch (Exception e) {
            return 104;
        }
    }

    /** "host:port" of the AE, null when unknown. */
    public static String getHostPort(String ae) { return getDicomHost(ae) == null ? null : getDicomHost(ae) + ":" + getDicomPort(ae); }

    // ---- destinations and mail: mail[i].ae|host|port|... ----

    /** Alias (the AE) -> EmailDataDestination for each mail[i]. */
    public static Hashtable getAllEmailAliases()
    {
        Hashtable h = new Hashtable();
        for (int i = 0; getString("mail[" + i + "].ae") != null; i++) {
            EmailDataDestination d = new EmailDataDestination();
            d.init("mail", i);
            h.put(getString("mail[" + i + "].ae"), d);
        }
        return h;
    }

    /** Name -> DataSource for each data source, alias -> smtp URL for each mail alias. */
    public static Hashtable getAllDestinations()
    {
        Hashtable h = new Hashtable();
        Vector v = getDataSources();
        for (int i = 0; i < v.size(); i++) {
            DataSource d = (DataSource)v.elementAt(i);
            if (d.name != null) h.put(d.name, d);
        }
        Hashtable m = getAllEmailAliases();
        for (Enumeration e = m.keys(); e.hasMoreElements();) {
            Object a = e.nextElement();
            h.put(a, ((EmailDataDestination)m.get(a)).getUrlString());
        }
        return h;
    }

    /** The mail store URL (Mail.service), null when none. */
    public static String getMailService() { return getString("Mail.service"); }

    public static boolean mailServiceEnabled() { return getMailService() != null && getBoolean("Mail.to.enabled", true); }

    public static boolean mailReadServiceEnabled() { return getMailService() != null; }

    public static boolean getDicomPrintInstalled() { return getBoolean("DicomPrint.installed"); }

    public static boolean getScannerInstalled() { return getBoolean("Scanner.installed"); }
}
