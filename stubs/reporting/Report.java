// Stand-in for an outside reporting product that cannot be had: a report (a JComponent) shows
// the data set it is given.
package reporting;

import java.util.Vector;

public interface Report {
	public void setDataSet(Vector dataSet);
}
