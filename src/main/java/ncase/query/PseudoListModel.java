package ncase.query;

import java.io.IOException;

import ncase.pop.ImageMailer;
import ncase.swing.BasicListModel;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.EmailDataDestination;
import ncase.util.NCaseUI;

/**
 * Store target for a "Send to" URL that has no list in the tree: smtp://alias/ mails each file to
 * that mail alias, a file: URL files it into that archive folder.
 */
public class PseudoListModel extends BasicListModel {
	private DicomStudyRootList folder;

	public PseudoListModel(String url) {
		setQuery(url);
	}

	public boolean isStorageClassProvider() {
		return true;
	}

	public void store(DataFile f, String ae) throws IOException {
		if (lastQuery.startsWith("smtp:")) {
			int i = lastQuery.indexOf("//") + 2, j = lastQuery.indexOf('/', i);
			EmailDataDestination edd = (EmailDataDestination) NCaseUI.getAllEmailAliases()
					.get(lastQuery.substring(i, j < 0 ? lastQuery.length() : j));
			if (edd == null) throw new IOException("No mail alias for " + lastQuery);
			DicomFile df = (f instanceof DicomFile) ? (DicomFile) f : new DicomFile(f);
			try {
				new ImageMailer(edd).send(df, df.getString("[0x0008][0x0018]"));
			} catch (Exception e) {
				throw new IOException("Mail to " + lastQuery + " failed: " + e, e);
			}
		} else if (isFileURL(lastQuery)) {
			if (folder == null) folder = new DicomStudyRootList(lastQuery);
			folder.store(f, ae);
		} else
			super.store(f, ae);
	}
}
