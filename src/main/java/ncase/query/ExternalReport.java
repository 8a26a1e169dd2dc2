/*
 * A panel that shows a single report component built from the data of a parent splash renderer. It
 * forwards header, image, data, title and study queries to that parent. setParentSplash gathers
 * every page's data list from the parent, drops repeated entries, picks a report component from
 * reportName and adds it; doLayout then stretches that component over the whole panel. Page
 * getters answer only for page 0 and only once a parent is set. dispose tells the nearest
 * AlertService ancestor that this renderer is done, then clears the listeners and the report
 * reference.
 */
package ncase.query;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JPanel;

import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.Hdr;

import reporting.Report;
import reporting.ReportFactory;
import reporting.reports.cardiac.CardiacMugaReport;
import reporting.reports.cardiac.CardiacPerfusionReport;

public class ExternalReport extends JPanel implements DataFileListener,
													  ContentRenderer, 
													  ActionListener, 
													  DisplayPageListener
{
	private Vector listeners;
	private ContentRenderer parentSplash;
	private JComponent pr;
	private String reportName = null;

	
	public ExternalReport() {
		this(null);
	}
	
	public ExternalReport(String rn) {
		// With a null layout, children are placed only by doLayout, which gives the report the
		// full panel.
		setLayout(null);
		listeners = new Vector();
		reportName = rn;
	}

	
	public void doLayout() {
		Dimension size = getSize();

		// pr stays null until setParentSplash builds a report, and it is cleared again by dispose.
		if (pr != null)
			pr.setBounds(0, 0, size.width, size.height);
	}


	public void dataLoaded(java.awt.Component p1) {
	}

	public void dataUpdated(java.awt.Component p1) {
	}

	public void pageRemoved(java.awt.Component p1) {}

	public void actionPerformed(ActionEvent evt) {
		System.out.println("ExternalReport action event = " + evt);
	}

	/**
	 * Walks up from this panel through its parents and returns the first component that implements
	 * AlertService, or null if none does, for example before the panel is added to a window.
	 */
	public AlertService getAlertService() {
		Component c = this;

		while (c != null) {
			if (c instanceof AlertService) {
				return (AlertService) c;
			}
			c = c.getParent();
		}

		return null;
	}

	public void dataUpdate(DataFileEvent evt) {}


	public SplashPage getSplash() {
		return (SplashPage)parentSplash;
	}

	public boolean isShowingData() {
		return true;
	}


	public void dispose() {
		AlertService svc = getAlertService();

		if (svc != null) {
			svc.alertDone(this);
		}

		listeners.removeAllElements();
		pr = null;
	}


	public void addDisplayPageListener(DisplayPageListener l) {
		// A listener that is already registered is not added a second time.
		if (!listeners.contains(l)) listeners.add(l);
	}

	public Component getRenderer() {
		return this;
	}

	public int getNumPages() {
		return 1;
	}

	public Hdr getPageHeader(int p) {
		// Only page 0 exists, and it maps to the parent's first page; any other index, or no
		// parent, gives null.
		if (parentSplash != null && p == 0)
			return parentSplash.getPageHeader(0);
		else
			return null;
	}

	public String getPageReport(int p, String desc) {
		return null;
	}

	public void setParentReport(Object o) {}

	public Object getParentReport() {
		// With no parent set, this panel acts as its own parent report.
		if (parentSplash != null)
			return parentSplash;
		else
			return this;
	}

	/**
	 * s must be non-null because its page count is read at once. Entries are merged in page order
	 * and skipped if an equal one is already collected, so pages [a,b] and [b,c] give [a,b,c];
	 * pages whose data is not a Vector add nothing.
	 */
	public void setParentSplash(ContentRenderer s) {
		parentSplash = s;
		Vector data = new Vector();
		int c = s.getNumPages();

		for (int i=0; i<c; i++) {
			Object obj = s.getPageData(i);
			if (obj instanceof Vector) {
				Vector perPageData = (Vector) obj;
				for (int j=0; j<perPageData.size(); j++) {
					Object nObj = perPageData.elementAt(j);
					if (!data.contains(nObj))
						data.addElement(nObj);
				}
			}
		}

		// If building the report throws, for example when a factory result cannot be cast to
		// JComponent, the trace is printed, pr stays null and the panel stays empty.
		try {
			pr = getReportRenderer(data);
			add(pr);
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * A report built earlier is reused rather than rebuilt. "muga" and "perfusion" map to the two
	 * cardiac reports, any other name goes through ReportFactory, and a null name gives the
	 * perfusion report.
	 */
	protected JComponent getReportRenderer(Vector dataSet) {
		if (pr != null) {
			return pr;
		}
		else if (reportName != null) {
			if ("muga".equals(reportName))
				return new CardiacMugaReport(dataSet);
			else if ("perfusion".equals(reportName))
				return new CardiacPerfusionReport(dataSet);
			else {
				Report r = ReportFactory.getInstance().getInstance(reportName);
				r.setDataSet(dataSet);
				return (JComponent) r;
			}
		}

		/* Default report */
		return new CardiacPerfusionReport(dataSet);
	}


	public ContentRenderer getContentRenderer() {
		return parentSplash;
	}

	public Object getPageImage(int p, boolean a, boolean b, boolean c, boolean d, int max, int mag) {
		return (parentSplash != null && p == 0) ? parentSplash.getPageImage(0, a, b, c, d, max, mag) : null;
	}

	public Object getPageData(int p) {
		return (parentSplash != null && p == 0) ? parentSplash.getPageData(0) : null;
	}

	public Object getSelectedSubset(int p) {
		return null;
	}

	public Dimension getRenderedSize() {
		return getSize();
	}

	/**
	 * Only reports completion to the alert service; the given data set is not kept.
	 */
	public void setDataSet(Vector dataSet) {
		AlertService svc = getAlertService();

		if (svc != null) {
			svc.alertDone(this);
		}

		if (dataSet == null || dataSet.size() < 1) return;
	}


	public String getTitle(boolean flag) {
		// Without a parent, a fixed title is returned.
		return (parentSplash != null) ? parentSplash.getTitle(flag) : "Perfusion..";
	}

	public void setTitle(String t) {
		if (parentSplash != null)
			parentSplash.setTitle(t);
	}

	public boolean getIsOneStudy() {
		return (parentSplash != null) ? parentSplash.getIsOneStudy() : false;
	}

	public TvContainer getTv() {
		return null;
	}

	/**
	 * Unlike the page getters, any page index is passed through to the parent.
	 */
	public DataFile getTvData(int p) {
		return (parentSplash != null) ? parentSplash.getTvData(p) : null;
	}


}
