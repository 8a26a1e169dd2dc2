package ncase.swing;

import java.util.Arrays;

import ncase.util.DicomDict;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Page of the Query.only mode: lists the header fields of the chosen rows; the images show only
 * when Query.only.fetch loads them.
 */
public class InfoOnlySplashPage extends SplashPage {
	private ReportArea details = new ReportArea(1);

	public InfoOnlySplashPage() {
		details.setEditable(false);
		add(details);
		tv.setVisible(NCaseUI.getBoolean("Query.only.fetch"));
	}

	public void setDetails(Hdr[] headers) {
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < headers.length; i++) {
			Object[] keys = headers[i].keySet().toArray();
			Arrays.sort(keys);
			for (int k = 0; k < keys.length; k++) {
				String key = keys[k].toString();
				s.append(DicomDict.isDicomTag(key) ? DicomDict.getDescription(key) : key).append(": ")
						.append(headers[i].get(key)).append('\n');
			}
			s.append('\n');
		}
		details.setText(s.toString());
		revalidate();
	}
}
