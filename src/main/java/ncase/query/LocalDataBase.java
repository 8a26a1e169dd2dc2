package ncase.query;

import java.io.File;

import ncase.util.QueryException;

/**
 * The studies of the local archive: every storage root (or the given root) holds
 * <receiving AE>/<sending AE>/studydb.hd as the DICOM cache writes it.
 */
public class LocalDataBase extends DicomStudyRootList {

	private String aeTitle;

	/** The local storage roots. */
	public LocalDataBase() {
		this(null);
	}

	public LocalDataBase(String root) {
		super(root);
		initFields();
	}

	public String getQueryProcess() {
		return "LocalDB";
	}

	/** The AE title under which stores are filed. */
	public void setAETitle(String aeTitle) {
		this.aeTitle = aeTitle;
	}

	public String getAETitle() {
		if (aeTitle != null)
			return aeTitle;
		return (lastQuery == null) ? getCacheAE() : super.getAETitle();
	}

	/** Lists the archive below each receiving-AE folder of root; no root folder yet is an empty archive. */
	protected void localDicomQuery(String root) throws QueryException {
		if (!new File(root).exists())
			return;
		File[] aes = new File(root).listFiles();
		if (aes == null)
			throw new QueryException("No such archive directory " + root);
		for (int i = 0; i < aes.length; i++)
			if (aes[i].isDirectory())
				super.localDicomQuery(aes[i].getPath());
	}
}
