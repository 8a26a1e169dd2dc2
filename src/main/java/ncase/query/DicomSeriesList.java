/*
 * Lists the series of one study as fixed-width rows and leads from a series to its images. doQuery
 * chooses the source: a DICOMDIR when one was given, otherwise the seriesdb.hd of a study folder
 * for file URLs, or otherwise a C-FIND on an association to the server. The row fields, above all
 * Series UID and Path, then drive getExpansionInstance, which builds the image list of a series,
 * getDataFiles, which loads its images, and deleteEntry. The study UID is read from the list's
 * parameters.
 */
package ncase.query;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DicomDir;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

/**
 * The series of one study (parameter (0020,000d)): from a DICOM server (C-FIND at SERIES level),
 * from the seriesdb.hd of a study folder in the local archive, or from a DICOMDIR.
 */
public class DicomSeriesList extends DicomListModel {

	/** The seriesdb.hd record layout. */
	public static String[] defaultFieldNames = { "Series Description", "Modality", "Series UID", "Path",
		"Procedure", "Body Part Examined", "Series Date", "Series Time" };
	/**
	 * Each entry is a start,end character range in a row and matches defaultFieldNames by
	 * position; the ranges are contiguous, e.g. Series Description covers 0 to 29 and Path covers
	 * 140 to 339.
	 */
	public static String[] defaultFields = { "0,29", "30,39", "40,139", "140,339",
		"340,359", "360,379", "380,389", "390,399" };

	public DicomSeriesList(String query) {
		super(query, null);
	}

	public DicomSeriesList(String query, Hashtable params, boolean patientRoot) {
		super(query, params, patientRoot);
	}

	/**
	 * When a DICOMDIR is set it takes precedence over the query URL in doQuery,
	 * getExpansionInstance and getDataFiles, and it makes deleteEntry throw.
	 */
	public DicomSeriesList(DicomDir dicomDir, String query, Hashtable params, boolean patientRoot) {
		super(query, params, patientRoot);
		this.dicomDir = dicomDir;
	}

	public String getQueryProcess() {
		return VALUE_PROCESS_DICOM_LIST_SERIES;
	}

	public int getLevel() {
		return 3;
	}

	public boolean isSeriesList() {
		return true;
	}

	public boolean isDataList() {
		return true;
	}

	public boolean isExpandable() {
		return true;
	}

	public boolean isDeletable(String entry) {
		// The entry is ignored: every row is deletable exactly when the list was allowed to delete
		// instances.
		return canDeleteInstances;
	}

	public void initFields() {
		initFields(defaultFields, defaultFieldNames);
		// Path is kept in each row for expansion, loading and deletion but is never shown; the
		// other optional columns follow service options, and Body Part Examined is shown unless
		// its option turns it off.
		fields.setFieldVisible(fields.getFieldIndex("Path"), false);
		fields.setFieldVisible(fields.getFieldIndex("Series UID"), getServiceOptionBoolean("Show.seriesuid", false));
		fields.setFieldVisible(fields.getFieldIndex("Procedure"), getServiceOptionBoolean("Show.procedure", false));
		fields.setFieldVisible(fields.getFieldIndex("Body Part Examined"), getServiceOptionBoolean("Show.bodypart", true));
		fields.setFieldVisible(fields.getFieldIndex("Series Date"), getServiceOptionBoolean("Query.serdat", false));
		fields.setFieldVisible(fields.getFieldIndex("Series Time"), getServiceOptionBoolean("Query.sertim", false));
	}

	public void doQuery(String query) throws QueryException {
		setQuery(query);
		// While retrieving or editing, a list that already has rows is left untouched; an empty
		// list is still queried.
		if ((getRetrieving() || getEditing()) && size() > 0)
			return;
		// The updating flag stays set while the list is cleared and refilled; both the success
		// path and the catch reset it.
		setUpdating(true);
		removeAllElements();
		String studyUID = getParameter("[0x0020][0x000d]");
		try {
			if (dicomDir != null) {
				String[] rows = dicomDir.getSeries(studyUID, getFields());
				for (int i = 0; i < rows.length; i++)
					addElement(rows[i]);
			} else if (isFileURL(query))
				localDicomQuery(query);
			else {
				// The abstract syntax of the association depends on getPatientRootQuery, the same
				// flag that decides below whether the patient ID is sent.
				openAssociation(getPatientRootQuery() ? "1.2.840.10008.5.1.4.1.2.1.1" : "1.2.840.10008.5.1.4.1.2.2.1");
				Hashtable attrs = new Hashtable();
				// Empty-valued keys ask the server to return these attributes for each match.
				attrs.put("[0x0032][0x1060]", "");
				attrs.put("[0x0018][0x0015]", "");
				attrs.put("[0x0008][0x0021]", "");
				attrs.put("[0x0008][0x0031]", "");
				// Patient root queries also pass the patient ID parameter; study root queries
				// identify the study by its UID alone.
				myService.find(getPatientRootQuery() ? getParameter("[0x0010][0x0020]") : null, null, null, null,
					studyUID, null, 2, getPatientRootQuery(), attrs);
				readQueryResults(myService);
				closeAssociation();
			}
		} catch (Exception e) {
			setUpdating(false);
			closeAssociation();
			throw new QueryException("DicomSeriesList query failed", e);
		}
		setUpdating(false);
	}

	/** Rows of <study folder>/seriesdb.hd matching the parameters, each with its series folder's file: URL as Path. */
	protected void localDicomQuery(String query) throws Exception {
		// Removes the file:/ or file: prefix (a query with neither is used whole) and appends the
		// file separator, so that seriesdb.hd and the series folder names can be appended.
		String path = query.substring(query.startsWith("file:/") ? 6 : query.startsWith("file:") ? 5 : 0)
			+ NCaseUI.getFileSeparator();
		Hdr db = new Hdr(path + "seriesdb.hd");
		// Runs before the loop, which passes UIDpathlength and UIDstripdots to findNextPath to
		// find each series folder.
		getUIDConversionSettings(db, path);
		// The two enumerations are advanced together, pairing each key, a series UID, with its
		// row.
		Enumeration uids = db.keys();
		Enumeration rows = db.elements();
		while (uids.hasMoreElements()) {
			String dir = findNextPath(null, null, path, (String) uids.nextElement(), UIDpathlength, UIDstripdots);
			// Path is overwritten with the folder's file: URL, which getExpansionInstance,
			// getDataFiles and deleteEntry later read back.
			addFixedElement(fields.setFieldValue((String) rows.nextElement(), "Path", "file:/" + path + dir));
		}
		filterResults();
	}

	public void expand(DefaultMutableTreeNode node, int width) {
		// Only PatientTreeNode nodes expand; other nodes are ignored.
		if (node instanceof PatientTreeNode)
			expanding((DicomListModel) getExpansionInstance(node.toString()), node, width);
	}

	/** The image list of the series in entry. */
	public QueryListModel getExpansionInstance(String entry) {
		Hashtable p = getParamsCopy();
		// The image list gets this list's parameters plus the entry's Series UID.
		p.put("[0x0020][0x000e]", getFieldValue(entry, "Series UID").trim());
		String query = getFieldValue(entry, "Path").trim();
		// A row without a Path falls back to this list's last query, so the image list queries the
		// same source.
		if (query.length() < 1)
			query = getLastQuery();
		DicomImageList l = (dicomDir != null) ? new DicomImageList(dicomDir, query, p, getPatientRootQuery())
			: new DicomImageList(query, p, getPatientRootQuery());
		// The image list takes over the login, services, proxy, name and delete permission, so it
		// reaches the same source with the same rights.
		l.setLogin(login);
		l.setServices(services);
		l.setProxy(getProxy());
		l.setName(getName());
		l.setCanDeleteInstances(isDeletable(entry));
		return l;
	}

	/** The images of series i: from the local archive, the DICOMDIR, or fetched from the server. */
	public DataFile[] getDataFiles(int i, ProgressInfo p) {
		String row = (String) getElementAt(i);
		String study = getParameter("[0x0020][0x000d]");
		String series = getFieldValue(row, "Series UID").trim();
		String path = getFieldValue(row, "Path").trim();
		try {
			if (dicomDir != null)
				return dicomDir.getDataFiles(study, series, this, p);
			// A file: Path names the series folder, so its parent, the study folder, is searched
			// for files of this series UID.
			if (path.startsWith("file:"))
				return allMatchingFiles(new File(path.substring(path.startsWith("file:/") ? 6 : 5)).getParent(), series, null);
		} catch (Exception e) {
			// Failures of the DICOMDIR or local paths are returned through makeErrorTFL rather
			// than thrown.
			return makeErrorTFL("DicomSeriesList.getDataFiles: " + e);
		}
		// Reached only when neither a DICOMDIR nor a file: Path applies; the images are fetched by
		// study and series UID.
		return fetchFiles(study, series, p);
	}

	public void editEntry(String level, Hdr h, String entry, boolean local) throws QueryException {
		try {
			// Any failure is rethrown as a QueryException that carries only the message text, not
			// the cause.
			editSelection(level, h, entry, local, getFieldValue(entry, "Path"));
		} catch (Exception e) {
			throw new QueryException("DicomSeriesList edit failed:" + e);
		}
	}

	/** Deletes the series folder and its seriesdb.hd row, or on the server by N-DELETE. */
	public void deleteEntry(String entry) throws QueryException {
		if (dicomDir != null)
			throw new QueryException("DicomSeriesList.deleteEntry: Not allowed in DicomDir");
		String uid = getFieldValue(entry, "Series UID").trim();
		try {
			// Whether the deletion is local or on the server is decided by the last query, not by
			// the row's Path.
			if (isFileURL(lastQuery)) {
				String path = getFieldValue(entry, "Path").trim();
				// Path is the series folder URL set by localDicomQuery; after the folder is
				// deleted, the seriesdb.hd in its parent loses the row keyed by the series UID and
				// is written back.
				File f = new File(path.substring(path.startsWith("file:/") ? 6 : 5));
				deleteDirs(f, true);
				Hdr h = new Hdr(f.getParent() + "/seriesdb.hd");
				h.remove(uid);
				h.flush();
			} else
				deleteUID("SERIES", uid);
		} catch (Exception e) {
			throw new QueryException("DicomSeriesList.deleteEntry: " + entry, e);
		}
		// The row leaves the list only after the deletion succeeded, because a failure above
		// throws before this point.
		removeElementAt(getIndexOf(entry));
	}
}
