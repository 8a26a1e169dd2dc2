// Stand-in for an outside reporting product that cannot be had: it lists the reports that exist
// here (cardiac perfusion and MUGA, for NM) and makes them by name.
package reporting;

import java.util.Vector;

import reporting.reports.cardiac.CardiacMugaReport;
import reporting.reports.cardiac.CardiacPerfusionReport;

public class ReportFactory {
	/** name, title, modality, study type keyword */
	private static final String[][] REPORTS = { { "perfusion", "Cardiac Perfusion", "NM", "PERFUSION" },
			{ "muga", "Muga Report", "NM", "MUGA" } };
	private static ReportFactory factory;

	public static synchronized ReportFactory getInstance() {
		if (factory == null)
			factory = new ReportFactory();
		return factory;
	}

	public String[] getReportList(String modalities, String studyTypes) {
		return getReportList(modalities, studyTypes, false);
	}

	/** Reports for one of the modalities (comma separated; ignored if anyModality) and study types ("*": any). */
	public String[] getReportList(String modalities, String studyTypes, boolean anyModality) {
		Vector names = new Vector();
		for (int i = 0; i < REPORTS.length; i++)
			if ((anyModality || (modalities != null && modalities.toUpperCase().contains(REPORTS[i][2])))
					&& ("*".equals(studyTypes) || (studyTypes != null && studyTypes.toUpperCase().contains(REPORTS[i][3]))))
				names.addElement(REPORTS[i][0]);
		return (String[]) names.toArray(new String[names.size()]);
	}

	public String[] getReportTitles(String[] names) {
		String[] titles = new String[names.length];
		for (int n = 0; n < names.length; n++)
			for (int i = 0; i < REPORTS.length; i++)
				if (REPORTS[i][0].equals(names[n]))
					titles[n] = REPORTS[i][1];
		return titles;
	}

	public Report getInstance(String name) {
		if ("muga".equals(name))
			return new CardiacMugaReport(new Vector());
		if ("perfusion".equals(name))
			return new CardiacPerfusionReport(new Vector());
		throw new IllegalArgumentException("No report " + name);
	}
}
