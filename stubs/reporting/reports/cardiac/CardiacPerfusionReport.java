// Stand-in for an outside reporting product that cannot be had: the report lists the images of
// the data set it was given.
package reporting.reports.cardiac;

import java.util.Vector;

public class CardiacPerfusionReport extends CardiacMugaReport {
	public CardiacPerfusionReport(Vector dataSet) {
		super(dataSet);
	}

	protected String title() {
		return "Cardiac Perfusion";
	}
}
