// Stand-in for an outside reporting product that cannot be had: the report lists the images of
// the data set it was given.
package reporting.reports.cardiac;

import java.util.Vector;

import javax.swing.JTextArea;

import ncase.util.DataFile;
import reporting.Report;

public class CardiacMugaReport extends JTextArea implements Report {
	public CardiacMugaReport(Vector dataSet) {
		setEditable(false);
		setDataSet(dataSet);
	}

	public void setDataSet(Vector dataSet) {
		StringBuffer b = new StringBuffer(title() + "\n\n");
		for (int i = 0; i < dataSet.size(); i++) {
			DataFile f = (DataFile) dataSet.elementAt(i);
			b.append(f.getString("[0x0010][0x0010]", "")).append("  ").append(f.getString("[0x0008][0x0020]", "")).append("  ")
					.append(f.getString("[0x0008][0x103e]", "")).append("  ").append(f.dimension[0]).append('x').append(f.dimension[1])
					.append('\n');
		}
		setText(b.toString());
	}

	protected String title() {
		return "Muga Report";
	}
}
