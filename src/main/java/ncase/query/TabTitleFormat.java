package ncase.query;

import java.util.StringTokenizer;

import ncase.swing.BasicListModel;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.DicomDict;

/**
 * Builds tab titles from a comma separated format such as
 * "PatientName,SPACE,-,SPACE,PatientID,SPACE,(,StudyDate,)": a field name (written with or
 * without spaces, or a tag) stands for that field's value, SPACE for a blank, anything else for
 * itself. When no field has a value the fallback is used.
 */
public class TabTitleFormat {
	private String[] tokens;

	public TabTitleFormat(String fmt) {
		StringTokenizer st = new StringTokenizer(fmt, ",");
		tokens = new String[st.countTokens()];
		for (int i = 0; i < tokens.length; i++)
			tokens[i] = st.nextToken();
	}

	/** The tag of a field token, null when the token is plain text. */
	private static String tag(String token) {
		String t = DicomDict.getDicomName(token.replaceAll("(?<=[a-z])(?=[A-Z])", " "));
		return DicomDict.isDicomTag(t) ? t : null;
	}

	public String getTitle(DataFile f, String fallback) {
		return title(f, null, fallback);
	}

	public String getTitle(PatientTreeNode node, String fallback) {
		return title(null, node, fallback);
	}

	private String title(DataFile f, PatientTreeNode node, String fallback) {
		StringBuffer b = new StringBuffer();
		boolean found = false;
		for (int i = 0; i < tokens.length; i++) {
			String tag = tag(tokens[i]), v = null;
			if (tag == null) {
				b.append("SPACE".equals(tokens[i]) ? " " : tokens[i]);
				continue;
			}
			if (f != null)
				v = f.getString(tag);
			else if (node != null && node.getListModel() instanceof BasicListModel)
				v = ((BasicListModel) node.getListModel()).getFieldValue(node.toString(), tag);
			if (v != null && v.trim().length() > 0) {
				b.append(v.trim());
				found = true;
			}
		}
		return found ? b.toString() : fallback;
	}
}
