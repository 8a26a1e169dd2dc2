/*
 * Shows a received mail's text and images on one panel and forwards page events. setDataSet splits
 * the data files between a read-only text area and a SplashPage. The splash page's dataLoaded,
 * dataUpdated and pageRemoved events are passed on to this panel's own listeners with this panel
 * as the page, and the Close button reports pageRemoved the same way. The ContentRenderer methods
 * hand page data, headers, images and titles to the splash page, except the report, which is the
 * mail text.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.Study;
import ncase.util.TextFile;

/**
 * A received mail (the data files of a MailServer row): its text above, its images on a splash
 * page below, and a Close button that removes the page.
 */
public class MailContentViewer extends JPanel implements ContentRenderer, DisplayPageListener, ActionListener {
	private SplashPage splash = new SplashPage();
	private JTextArea text = new JTextArea();
	private Vector listeners = new Vector();

	public MailContentViewer() {
		super(new BorderLayout());
		// The splash page has this panel as both parent report and listener, so its events reach
		// this panel's own listeners.
		splash.setParentReport(this);
		splash.addDisplayPageListener(this);
		text.setEditable(false);
		JScrollPane sp = new JScrollPane(text);
		// Fixes the preferred height of the text area above the images at 120 pixels.
		sp.setPreferredSize(new Dimension(200, 120));
		JButton close = new JButton(NCaseUI.getTranslation("Close"));
		close.addActionListener(this);
		add(sp, BorderLayout.NORTH);
		add(splash, BorderLayout.CENTER);
		add(close, BorderLayout.SOUTH);
	}

	public SplashPage getSplash() {
		return splash;
	}

	public void addDisplayPageListener(DisplayPageListener l) {
		// A listener that is already registered is not added again, so it is told only once per
		// event.
		if (!listeners.contains(l))
			listeners.addElement(l);
	}

	/**
	 * what selects the event: 0 is dataLoaded, 1 is dataUpdated, and any other value is
	 * pageRemoved. The loop walks a copy of the listeners, so additions during notification don't
	 * disturb it.
	 */
	private void tell(int what) {
		Object[] l = listeners.toArray();
		for (int i = 0; i < l.length; i++)
			if (what == 0)
				((DisplayPageListener) l[i]).dataLoaded(this);
			else if (what == 1)
				((DisplayPageListener) l[i]).dataUpdated(this);
			else
				((DisplayPageListener) l[i]).pageRemoved(this);
	}

	public void dataLoaded(Component page) {
		tell(0);
	}

	public void dataUpdated(Component page) {
		tell(1);
	}

	public void pageRemoved(Component page) {
		tell(2);
	}

	public void actionPerformed(ActionEvent e) {
		// Close only sends pageRemoved to this panel's listeners; the panel itself removes and
		// disposes nothing here.
		tell(2);
	}

	/** Text files go to the text area, the rest to the splash page. */
	public void setDataSet(Vector data) {
		Vector images = new Vector();
		StringBuffer b = new StringBuffer();
		// A null data vector is treated as empty; the data of each text file is appended in order,
		// followed by a newline.
		for (int i = 0; data != null && i < data.size(); i++)
			if (data.elementAt(i) instanceof TextFile)
				b.append(((TextFile) data.elementAt(i)).getData()).append('\n');
			else
				images.addElement(data.elementAt(i));
		text.setText(b.toString());
		text.setCaretPosition(0);
		// Without images the splash page is never given data, so dataLoaded is sent here directly;
		// with images, the listeners hear from the splash page's own events.
		if (images.size() > 0)
			splash.setDataSet(images, Study.isOneStudy(images), null, false);
		else
			tell(0);
	}

	public void dataUpdate(DataFileEvent e) {
		splash.dataUpdate(e);
	}

	public void dispose() {
		splash.dispose();
		// After dispose no listener is notified, since the list is emptied.
		listeners.removeAllElements();
	}

	public boolean getIsOneStudy() {
		return splash.getIsOneStudy();
	}

	public int getNumPages() {
		return 1;
	}

	public Object getPageData(int page) {
		return splash.getPageData(page);
	}

	public Hdr getPageHeader(int page) {
		return splash.getPageHeader(page);
	}

	public Object getPageImage(int page, boolean a, boolean b, boolean c, boolean d, int max, int used) {
		return splash.getPageImage(page, a, b, c, d, max, used);
	}

	/**
	 * For any page the report is the whole mail text; the report argument is ignored.
	 */
	public String getPageReport(int page, String report) {
		return text.getText();
	}

	/**
	 * No parent report is kept: this getter always returns null, and the setter below ignores its
	 * argument.
	 */
	public Object getParentReport() {
		return null;
	}

	public void setParentReport(Object report) {
	}

	public Dimension getRenderedSize() {
		return splash.getRenderedSize();
	}

	public Component getRenderer() {
		return this;
	}

	public Object getSelectedSubset(int page) {
		return splash.getSelectedSubset(page);
	}

	public String getTitle(boolean flag) {
		return splash.getTitle(flag);
	}

	public void setTitle(String title) {
		splash.setTitle(title);
	}

	public TvContainer getTv() {
		return splash.getTv();
	}

	public DataFile getTvData(int index) {
		return splash.getTvData(index);
	}
}
