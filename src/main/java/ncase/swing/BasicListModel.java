/*
 * Holds the rows of one query list as plain strings and reads their columns through a ListFields
 * layout. Filtering, ordering and searching all go through getFieldValue. originalFields keeps the
 * layout that incoming rows follow, while setFieldPreferences may reorder or hide the columns of
 * fields; addFixedElement re-cuts a row from the first layout to the second. A Hashtable of query
 * parameters drives filterResults, and a "key=value;..." string holds service options. Most query,
 * store and data methods here do nothing, return null or false, or throw.
 */
package ncase.swing;

import java.awt.Image;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import ncase.dicom.DicomService;
import ncase.tree.ImageServer;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.tree.Thumbnail;
import ncase.tree.ThumbnailServer;
import ncase.tree.TreeList;
import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.ThumbnailListener;

/**
 * List of fixed-width text rows cut into fields by a ListFields layout: the query parameters,
 * service options, ordering, filtering and listeners that every query list shares. Queries and
 * data access are left to the subclasses; this class answers with an empty list.
 */
public class BasicListModel extends javax.swing.DefaultListModel implements QueryListModel, Cloneable {

	/**
	 * fields is the layout used to read and show rows; originalFields is the copy made by
	 * initFields, which addFixedElement(row) takes as the layout of the row it is given.
	 */
	protected ListFields fields, originalFields;
	protected String lastQuery, services, charset;
	protected Vector listeners = new Vector();
	protected DefaultMutableTreeNode node;
	/**
	 * order is 0 for arrival order or 1 to 6 as described at setOrder; orderField names the column
	 * it sorts on.
	 */
	protected int order;
	protected String orderField;
	protected int percentThru;

	/**
	 * Never null: the constructor and setParameters both replace null with an empty table, so
	 * lookups and filtering need no null check.
	 */
	private Hashtable parameters;
	private String name, storageURL;
	/**
	 * Declared volatile, so a change made by one thread is seen at once by any other thread
	 * reading the flag.
	 */
	private volatile boolean updating, retrieving;
	private double lastQueryDuration;
	private ThumbnailServer thumbnailServer;
	private ImageServer imageServer;
	private DataSource dataSource;

	public BasicListModel() { this(null, null, false); }

	/**
	 * A null params gives an empty table.
	 */
	public BasicListModel(String query, Hashtable params, boolean debug) {
		lastQuery = query;
		parameters = (params != null) ? params : new Hashtable();
	}

	/** True when text matches pattern as a whole; '*' stands for any run of characters, '?' for one. */
	public static boolean grep(String text, String pattern) { return grep(text, 0, pattern, 0); }

	/**
	 * Matches the pattern from j against the text from i, one character at a time. On '*' it tries
	 * every split point and recurses on the rest of the pattern. For grep("ct1","c*1"), the '*' is
	 * reached with i=1: k=1 tries "t1" against "1" and fails, and k=2 tries "1" against "1" and
	 * succeeds.
	 */
	private static boolean grep(String t, int i, String p, int j) {
		for (; j < p.length(); i++, j++) {
			char c = p.charAt(j);
			if (c == '*') {
				// k runs up to t.length() inclusive, so '*' can also match an empty tail, as "ab"
				// against "ab*".
				for (int k = i; k <= t.length(); k++)
					if (grep(t, k, p, j + 1))
						return true;
				return false;
			}
			// A pattern character left over after the text ends fails the match; '?' matches any
			// one character but never an absent one.
			if (i >= t.length() || (c != '?' && c != t.charAt(i)))
				return false;
		}
		// Once the pattern is used up, the match holds only if the text is used up too, so
		// grep("abc","ab") is false.
		return i == t.length();
	}

	public static void deleteDirs(String path, boolean deleteRoot) throws IOException { deleteDirs(new File(path), deleteRoot); }

	/** Deletes everything below root, and root itself when deleteRoot is set. */
	public static void deleteDirs(File root, boolean deleteRoot) throws IOException {
		// listFiles gives null for a plain file or an unreadable directory, so the loop does
		// nothing and only the delete below applies.
		File[] list = root.listFiles();
		for (int i = 0; list != null && i < list.length; i++)
			deleteDirs(list[i], true);
		// A failed delete throws only when the file still exists, so a path already gone counts as
		// deleted.
		if (deleteRoot && !root.delete() && root.exists())
			throw new IOException("Could not delete " + root);
	}

	/** True for file: URLs, plain or drive-letter paths, and null (the local archive); not for a blank path. */
	public static boolean isFileURL(String url) {
		if (url == null || url.indexOf("file:") >= 0)
			return true;
		return url.trim().length() > 0 && url.indexOf(":") <= 2;
	}

	// ------------------------------------------------------------ rows and fields

	public void addFixedElement(String row) { addFixedElement(row, originalFields); }

	/** Adds a row built in layout, re-cut to the current fields. */
	public void addFixedElement(String row, ListFields layout) { addElement(convert(row, layout, getFields())); }
	public String convertOriginalFields(String row, ListFields to) { return convert(row, originalFields, to); }

	/**
	 * For each named field of to whose columns differ in from, the value is read from the row with
	 * from's bounds, padded to to's width and written at to's columns. Fields in the same columns,
	 * or missing from from, are left as they stand in the row. The buffer is made only at the
	 * first change, so an unchanged row comes back as the same string.
	 */
	private static String convert(String row, ListFields from, ListFields to) {
		if (from == null || to == null || from == to)
			return row;
		StringBuffer out = null;
		for (int i = 0; i < to.getNumberOfFields(); i++) {
			ListField f = to.getField(i);
			int j = (f.getName() == null) ? -1 : from.getFieldIndex(f.getName());
			if (j < 0 || (from.getField(j).start() == f.start() && from.getField(j).end() == f.end()))
				continue;
			if (out == null)
				out = new StringBuffer(row);
			String v = ListFields.padField(from.getFieldValue(row, f.getName()), f.end() - f.start() + 1);
			// A field ending beyond the row is reached by appending blanks first: a row of 10
			// characters and a field 12..15 make the buffer 16 long.
			while (out.length() <= f.end())
				out.append(' ');
			// end() is inclusive, hence the +1 here and in the padded width: a field 3..7 takes 5
			// characters.
			out.replace(f.start(), f.end() + 1, v);
		}
		return (out == null) ? row : out.toString();
	}

	public int getIndexOf(String row) { return indexOf(row); }

	/** Index of the first row whose trimmed field equals value, else -1. */
	public int findEntryWithValue(String field, String value) {
		for (int i = 0; i < size(); i++) {
			String v = getFieldValue((String) getElementAt(i), field);
			// Only the row's value is trimmed; value is compared as given, so a value with
			// surrounding blanks never matches.
			if (v != null && v.trim().equals(value))
				return i;
		}
		return -1;
	}

	/**
	 * The field's value, by field name or by its DICOM tag. A UID tag the rows lack answers the
	 * list's own parameter (an image list's study and series); otherwise null when the list has no
	 * such field.
	 */
	public String getFieldValue(String row, String nameOrTag) {
		if (fields == null)
			return null;
		String v = fields.getFieldValue(row, nameOrTag);
		// When the key does not name a field directly, each field name is mapped by
		// DicomDict.getDicomName and compared with the key, case ignored, so a tag can find a
		// field stored under its plain name.
		for (int i = 0; v == null && i < fields.getNumberOfFields(); i++)
			if (fields.getFieldName(i) != null && nameOrTag.equalsIgnoreCase(DicomDict.getDicomName(fields.getFieldName(i))))
				v = fields.getFieldValue(row, fields.getFieldName(i));
		return v == null && DicomDict.isUniqueID(nameOrTag) ? getParameter(nameOrTag) : v;
	}

	/**
	 * Drops the rows that do not match the parameters (wildcards, case ignored); a value "a-b" of a
	 * date or time tag is a range. A study row matches a modality by any of its Modalities in Study.
	 */
	public void filterResults() {
		for (java.util.Enumeration e = parameters.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			String p = getParameter(key);
			// Empty values, "*", "-" and "null" stand for no restriction, and those keys are
			// skipped.
			if (p == null || (p = p.trim()).length() == 0 || p.equals("*") || p.equals("-") || p.equals("null"))
				continue;
			int dash = p.indexOf('-');
			// A dash makes a range only for date or time keys; in any other key it is matched
			// literally as part of the pattern.
			boolean range = dash >= 0 && (DicomDict.isDate(key) || DicomDict.isTime(key));
			boolean modality = key.equals("[0x0008][0x0060]") || key.equals("[0x0008][0x0061]");
			// Walks backwards so that removeElementAt does not shift rows not yet checked.
			for (int i = size() - 1; i >= 0; i--) {
				String v = getFieldValue((String) getElementAt(i), key);
				if (v == null && modality)
					v = getFieldValue((String) getElementAt(i), "[0x0008][0x0061]");
				// A row lacking the field ends the scan for this key, so rows of lower index are
				// kept without being checked against it.
				if (v == null)
					break;
				v = v.trim();
				// "a-" gives lo "a" and an empty hi, so only the lower bound applies; bounds
				// compare as text, which keeps the right order only for values of equal length and
				// layout.
				String lo = range ? p.substring(0, dash) : null, hi = range ? p.substring(dash + 1) : null;
				boolean match = grep(v.toLowerCase(), p.toLowerCase());
				// A multi-valued modality such as "CT\MR" is split at backslashes and commas, and
				// each part is tried alone, so the pattern "mr" matches although the whole string
				// does not.
				for (StringTokenizer t = new StringTokenizer(v, "\\,"); modality && !match && t.hasMoreTokens();)
					match = grep(t.nextToken().trim().toLowerCase(), p.toLowerCase());
				// For a range only the bounds decide and the wildcard match is ignored: a row
				// below lo, or above a non-empty hi, is removed.
				if (range ? (v.compareTo(lo) < 0 || (hi.length() > 0 && v.compareTo(hi) > 0)) : !match)
					removeElementAt(i);
			}
		}
	}

	/** Stamps the files with the name and the URL ("Source.url") of this source. */
	public void addSourceId(DataFile[] files) {
		for (int i = 0; files != null && i < files.length; i++)
			if (files[i] != null) {
				if (name != null)
					files[i].put("source", name);
				if (lastQuery != null)
					files[i].put("Source.url", lastQuery);
			}
	}

	public ListFields getFields() { return fields; }
	public ListFields getOriginalFields() { return originalFields; }
	public void initFields() { }

	public void initFields(String[] ranges, String[] names) {
		fields = makeFields(ranges, names);
		// originalFields is a clone, so changes made to fields do not reach it.
		originalFields = (ListFields) fields.clone();
	}

	public ListFields makeFields(String[] ranges, String[] names) {
		ListFields f = new ListFields();
		for (int i = 0; i < ranges.length; i++) {
			// names must be at least as long as ranges, or names[i] throws; each field also gets
			// its position i.
			ListField lf = new ListField(ranges[i], i);
			lf.setName(names[i]);
			f.addField(lf);
		}
		return f;
	}

	/** prefs is "Name,width,Name,width,...": the visible fields in order, with their widths. */
	public void setFieldPreferences(String prefs) {
		// Without a layout or saved preferences the fields stay as they are.
		if (fields == null || prefs == null)
			return;
		ListFields f = new ListFields();
		StringTokenizer st = new StringTokenizer(prefs, ",");
		while (st.hasMoreTokens()) {
			int i = fields.getFieldIndex(st.nextToken().trim());
			// A name with no width after it gets width 0; a width that is not a number makes
			// parseInt throw NumberFormatException.
			int width = st.hasMoreTokens() ? Integer.parseInt(st.nextToken().trim()) : 0;
			// Unknown names and repeats are skipped, so "Name,40,Name,60" keeps width 40.
			if (i < 0 || f.getFieldIndex(fields.getFieldName(i)) >= 0)
				continue;
			f.addField(fields.getField(i));
			f.setFieldVisible(f.getNumberOfFields() - 1, true);
			f.setPreferredVisibleFieldWidth(f.getNumberOfFields() - 1, width);
		}
		// Every field not listed, unnamed ones included, follows the listed ones but hidden, so no
		// column leaves the layout. Fields A, B and C with prefs "C,50" give C shown at width 50,
		// then A and B hidden.
		for (int i = 0; i < fields.getNumberOfFields(); i++)
			if (fields.getFieldName(i) == null || f.getFieldIndex(fields.getFieldName(i)) < 0) {
				f.addField(fields.getField(i));
				f.setFieldVisible(f.getNumberOfFields() - 1, false);
			}
		fields = f;
	}

	public void cloneFieldsFromModel(TreeList model) {
		if (model instanceof QueryListModel && ((QueryListModel) model).getFields() != null)
			fields = (ListFields) ((QueryListModel) model).getFields().clone();
	}

	public void autoFitColumns(int width) { }

	// ------------------------------------------------------------ query

	public void setQuery(String query) { lastQuery = query; }
	public String getLastQuery() { return lastQuery; }
	public void doQuery() throws QueryException { doQuery(lastQuery); }
	protected void doQuery(String query) throws QueryException { }
	public String getQueryProcess() { return null; }
	public String[] getParameterNames(boolean localNames) { return null; }
	public boolean canBeQueried() { return true; }

	/**
	 * Runs the query on the calling thread and then tells only l, not the registered listeners.
	 */
	public void runQuery(QueryResultListener l) throws QueryException {
		doQuery(lastQuery);
		l.queryDone(this, node);
	}

	public void runQuery(String query, QueryResultListener l) throws QueryException {
		setQuery(query);
		runQuery(l);
	}

	/** Lists without a query of their own report done at once. */
	public void scheduleQuery() throws QueryException { informQueryResultListeners(true); }
	/**
	 * The delay, repeat and timeout arguments are ignored here; every variant reports done at
	 * once.
	 */
	public void scheduleQuery(int delay) throws QueryException { scheduleQuery(); }
	public void scheduleQuery(int delay, int repeatTime) throws QueryException { scheduleQuery(); }
	public void scheduleQuery(int delay, int repeatTime, int timeout) throws QueryException { scheduleQuery(); }
	public void abortQuery() { abort(); }

	/**
	 * Only clears the two flags; no listener is told.
	 */
	public void abort() {
		setUpdating(false);
		setRetrieving(false);
	}

	/** Stops the query; listeners and node stay, since the local database outlives the trees it is shown in. */
	public void dispose() {
		abortQuery();
	}

	public void dispose(int event) { dispose(); }
	public double getLastQueryDuration() { return lastQueryDuration; }

	/** Seconds the last query took. */
	public void setLastQueryDuration(double seconds) { lastQueryDuration = seconds; }
	public QueryException getFailure() { return null; }
	public Hdr getQueryProperties() { return null; }
	/**
	 * The list itself is the object callers synchronize on through getLock().
	 */
	public Object getLock() { return this; }
	public void setUpdating(boolean b) { updating = b; }
	public boolean getUpdating() { return updating; }
	public void setRetrieving(boolean b) { retrieving = b; }
	public boolean getRetrieving() { return retrieving; }
	public int getPercentThru() { return percentThru; }
	public void setPercentThru(int p) { percentThru = p; }

	// ------------------------------------------------------------ parameters and options

	public void setParameters(Hashtable params) { parameters = (params != null) ? params : new Hashtable(); }
	public Hashtable getParameters() { return parameters; }

	/**
	 * Adds to the current table; values of keys already present are replaced.
	 */
	public void addParameters(Hashtable params) {
		if (params != null)
			parameters.putAll(params);
	}

	/**
	 * A shallow copy: keys and values are shared, but adding or removing entries in the copy
	 * leaves this list's table alone.
	 */
	public Hashtable getParamsCopy() { return (Hashtable) parameters.clone(); }

	/**
	 * A null value removes the key, since a Hashtable cannot hold null.
	 */
	public void setParameter(String key, String value) {
		if (value == null)
			parameters.remove(key);
		else
			parameters.put(key, value);
	}

	public String getParameter(String key) {
		Object v = parameters.get(key);
		// Values are returned as their toString(), so parameters that are not strings can be read
		// too.
		return (v == null) ? null : v.toString();
	}

	/** services is "key=value;key=value". */
	public void setServices(String services) { this.services = services; }
	public String getServiceOption(String key) { return DicomService.getServiceOption(services, key); }

	public boolean getServiceOptionBoolean(String key, boolean def) {
		String v = getServiceOption(key);
		if (v == null)
			return def;
		// Only "true" and "yes" (case ignored) and "1" count as true; any other given value is
		// false, not def.
		return v.equalsIgnoreCase("true") || v.equalsIgnoreCase("yes") || v.equals("1");
	}

	public void setServiceOption(String key, String value) {
		// key=value goes first and every other entry keeps its order, while earlier entries for
		// the same key (case ignored) are dropped: "a=1;b=2" with setServiceOption("a","3")
		// becomes "a=3;b=2".
		String s = key + "=" + value;
		StringTokenizer st = new StringTokenizer(services == null ? "" : services, ";");
		while (st.hasMoreTokens()) {
			String t = st.nextToken();
			int eq = t.indexOf('=');
			// Entries without '=', or starting with it, are kept unchanged.
			if (eq <= 0 || !t.substring(0, eq).trim().equalsIgnoreCase(key))
				s += ";" + t;
		}
		services = s;
	}

	/**
	 * The URL is not read here; it only calls initFields, which does nothing in this class and
	 * which a subclass may override.
	 */
	public void setConfigFile(String url) { initFields(); }
	public void setDefaultCharset(String charset) { this.charset = charset; }
	public void setLogin(String login) { }
	public void setProxy(boolean proxy) { }
	public boolean getProxy() { return false; }
	public void setStorageURL(String url) { storageURL = url; }
	public String getStorageURL() { return storageURL; }
	public void setDataSource(DataSource ds) { dataSource = ds; }
	public DataSource getDataSource() { return dataSource; }
	public void setName(String name) { this.name = name; }
	public String getName() { return name; }

	// ------------------------------------------------------------ ordering

	public int getOrder() { return order; }
	public String getOrderField() { return orderField; }
	public void setOrder(String field, int order) { setOrder(field, order, false); }

	/**
	 * Orders the rows by field: 1/2 date up/down, 3/4 alphabetical up/down, 5/6 numerical up/down,
	 * 0 as they came.
	 */
	public void setOrder(String field, int order, boolean force) {
		// Unless forced, asking again for the same field and order leaves the rows alone. Order 0
		// or a null field is stored, but installOrder then leaves the rows as they are.
		if (!force && order == this.order && field != null && field.equals(orderField))
			return;
		orderField = field;
		this.order = order;
		installOrder();
	}

	public void installOrder() {
		if (order <= 0 || orderField == null || fields == null)
			return;
		// Orders 5 and 6 compare as numbers and the rest as text with case ignored; even orders
		// sort downward. Orders 1 and 2 therefore sort dates as text.
		final boolean numeric = order >= 5, down = order % 2 == 0;
		Object[] rows = toArray();
		// Arrays.sort on objects is stable, so rows with equal keys keep their current relative
		// order.
		Arrays.sort(rows, new Comparator() {
			public int compare(Object a, Object b) {
				String x = getFieldValue((String) a, orderField), y = getFieldValue((String) b, orderField);
				// Missing values count as empty text, which sorts first when ascending.
				x = (x == null) ? "" : x.trim();
				y = (y == null) ? "" : y.trim();
				int c = numeric ? Double.compare(number(x), number(y)) : x.compareToIgnoreCase(y);
				return down ? -c : c;
			}
		});
		// The rows are taken out and put back in the new order, which fires the list model's
		// remove and add events.
		removeAllElements();
		for (int i = 0; i < rows.length; i++)
			addElement(rows[i]);
	}

	private static double number(String s) {
		try {
			return Double.parseDouble(s);
		} catch (Exception e) {
			// Text that is not a number, the empty string included, sorts after every number when
			// ascending, as "abc" after "12".
			return Double.MAX_VALUE;
		}
	}

	// ------------------------------------------------------------ listeners

	public void addQueryResultListener(QueryResultListener l) {
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	public void addQueryResultListeners(Vector v) {
		for (int i = 0; v != null && i < v.size(); i++)
			addQueryResultListener((QueryResultListener) v.elementAt(i));
	}

	public void removeQueryResultListener(QueryResultListener l) { listeners.removeElement(l); }
	public void removeAllQueryResultListeners() { listeners.removeAllElements(); }
	public void informQueryResultListeners() { informQueryResultListeners(false); }

	/** done: queryDone(this,node), else queryUpdate(this,node,this). */
	public void informQueryResultListeners(boolean done) {
		// A snapshot of the listeners is called, so a listener that adds or removes listeners
		// while being told does not disturb the loop.
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++) {
			if (done)
				((QueryResultListener) l[i]).queryDone(this, node);
			else
				((QueryResultListener) l[i]).queryUpdate(this, node, this);
		}
	}

	// ------------------------------------------------------------ tree

	public void setNode(DefaultMutableTreeNode node) { this.node = node; }
	public DefaultMutableTreeNode getNode() { return node; }
	public void nodeCreated(DefaultMutableTreeNode n) { }
	public void expand(DefaultMutableTreeNode n, int level) { }
	public QueryListModel getExpansionInstance(String row) { return null; }
	/**
	 * By default every row answers as the list as a whole does.
	 */
	public boolean isExpandable(String row) { return isExpandable(); }
	/** Whether the rows open a list below them; by default those of lists without data files. */
	public boolean isExpandable() { return !isDataList(); }
	public boolean isDisplayable(String row) { return true; }
	public boolean isDataList() { return false; }
	public boolean isSeriesList() { return false; }
	public boolean isStudyList() { return false; }
	public int getLevel() { return -1; }
	/**
	 * Names the list in the error texts below; with a list named X and no query process it gives
	 * "null@X/-1".
	 */
	public String toText() { return getQueryProcess() + "@" + name + "/" + getLevel(); }

	/** Same kind of list from the same source. */
	public boolean equalsQuery(QueryListModel q) {
		// String.valueOf turns null into "null", so two null names or two null query processes
		// count as equal. The classes must match exactly, so a subclass instance never equals an
		// instance of its parent.
		return q != null && q.getClass() == getClass() && String.valueOf(q.getName()).equals(String.valueOf(name))
				&& String.valueOf(q.getQueryProcess()).equals(String.valueOf(getQueryProcess()));
	}

	public void setThumbnailServer(ThumbnailServer server) { thumbnailServer = server; }
	public ThumbnailServer getThumbnailServer() { return thumbnailServer; }
	public void setImageServer(ImageServer server) { imageServer = server; }
	public ImageServer getImageServer() { return imageServer; }

	public Image getThumbnail(String row, ThumbnailListener l) {
		// Without a thumbnail server, or when it has no thumbnail for the row, the result is null.
		Thumbnail t = (thumbnailServer == null) ? null : thumbnailServer.getThumbnail(getQueryProcess(), row, fields);
		return (t == null) ? null : t.getImage();
	}

	public boolean isUnRead(String row) { return false; }
	public String getDateFormat() { return null; }
	public int getStatusField() { return -1; }
	public String getStatus(int i) { return null; }
	public String getStatus(String row) { return null; }
	public String[] getStatusNames(String row) { return null; }
	public String[] getStatusEditNames(String row) { return null; }
	public Icon[] getStatusIcons(String status) { return null; }
	public void setCachedObject(Object o, int i) { }
	public Object cachedElementAt(int i) { return null; }

	// ------------------------------------------------------------ data, store, edit

	public boolean isDeletable(String row) { return false; }
	/**
	 * Delete, edit and single-file store all fail with an exception that names the list by
	 * toText().
	 */
	public void deleteEntry(String row) throws QueryException { throw new QueryException("Delete not supported by " + toText()); }
	public void editEntry(String level, Hdr values, String row, boolean local) throws QueryException { throw new QueryException("Edit not supported by " + toText()); }
	public boolean isStorageClassProvider() { return false; }
	public void store(DataFile f, String storeClass) throws IOException { throw new IOException("Store not supported by " + toText()); }

	/**
	 * Stops at the first file that fails, and the files before it stay stored; with the
	 * single-file store of this class, the first file already throws.
	 */
	public void store(DataFile[] f, String storeClass) throws IOException {
		for (int i = 0; i < f.length; i++)
			store(f[i], storeClass);
	}

	/**
	 * false means no channel was opened; TransferManager then does not call closeStoreChannel.
	 */
	public boolean openStoreChannel(String abstractSyntax) throws IOException { return false; }
	public void closeStoreChannel() { }
	public String getAETitle() { return null; }
	public DataFile getDataFile(int index, ProgressInfo info) { return null; }
	public DataFile[] getDataFiles(int index, ProgressInfo info) { return null; }
	/**
	 * Delegates to the two-argument form with no progress reporting; that form answers null here.
	 */
	public DataFile[] getDataFiles(String url) throws IOException { return getDataFiles(url, null); }
	public DataFile[] getDataFiles(String url, ProgressInfo info) throws IOException { return null; }
	public String[] getDataURLs(int index) { return null; }

	public Object clone() {
		try {
			// Object.clone is shallow: the copy shares the layout, the parameter table, the
			// listener vector and the row storage with this list, so a change to one list's rows
			// or parameters shows in the other.
			return super.clone();
		} catch (CloneNotSupportedException e) {
			// Cannot happen, since the class implements Cloneable; it is rethrown as an error
			// rather than as a checked exception.
			throw new InternalError(e);
		}
	}
}
