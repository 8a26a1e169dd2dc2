package ncase.query;

import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
 * Builds the list model of a data source from its query URL: dicom_s: study root, dicom: patient
 * root, jdbc: SQL (study root for a type ending "_s"), pop mail, ftp: Micas files, file: the
 * archive of a "Local" source or else a folder of image files; then applies the source's settings.
 */
public class QueryFactory {
	public static QueryListModel createQuery(DataSource ds) throws QueryException {
		String q = ds.queryString;
		QueryListModel m;
		if (q == null)
			throw new QueryException("No query for " + ds.name);
		else if (q.startsWith("dicom_s:"))
			m = new DicomStudyRootList(q);
		else if (q.startsWith("dicom:"))
			m = new DicomPatientList(q);
		else if (q.startsWith("jdbc:"))
			m = (ds.type != null && ds.type.toLowerCase().endsWith("_s")) ? (QueryListModel) new SQLStudyRootList(q) : new SQLPatientList(q);
		else if (q.startsWith("pop"))
			m = new MailServer(q, false, false);
		else if (q.startsWith("ftp:"))
			m = new MicasFileList(q);
		else if (q.startsWith("http"))
			throw new QueryException("No list for web archive " + q);
		else if ("Local".equalsIgnoreCase(ds.type))
			m = new DicomStudyRootList(q);
		else
			m = new ImageFileList(q);
		m.setName(ds.name);
		m.setLogin(ds.login);
		m.setServices(ds.services);
		m.setProxy(ds.isProxy);
		m.setDefaultCharset(ds.charset);
		m.setStorageURL(ds.storeURL);
		m.setDataSource(ds);
		m.setConfigFile(ds.configFile);
		m.setFieldPreferences(NCaseUI.getString("Fields[" + ds.name + "][" + m.getLevel() + "]")); // saved column settings
		m.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
		return m;
	}

	/** The mailbox of mailService as inbox, sent log or report log. */
	public static QueryListModel getMailServer(String mailService, boolean sentLog, boolean reportLog) throws QueryException {
		if (mailService == null)
			throw new QueryException("No mail service");
		QueryListModel m = new MailServer(mailService, sentLog, reportLog);
		m.setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
		return m;
	}
}
