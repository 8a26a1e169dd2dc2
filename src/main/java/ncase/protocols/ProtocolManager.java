/*
 * Shows a protocol's pages as tabs in a SplitTabPane, with an optional report area below, and can
 * send pages to extra full-screen frames on other monitors. The protocol calls protocolActionEvent
 * to add pages, rename tabs, change tab icons or set report text. setDataFiles runs the protocol
 * on a background thread through run(). Per-monitor child managers live in managers, and the
 * Monitor frames this manager opens live in screens. Listeners, report visibility and dispose are
 * passed down to both.
 */
package ncase.protocols;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;

import ncase.protocol.Protocol;
import ncase.protocol.ProtocolEvent;
import ncase.protocol.ProtocolListener;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.ReportArea;
import ncase.swing.SplashPage;
import ncase.swing.SplitTabPane;
import ncase.swing.TabbedMenuPaneListener;
import ncase.swing.TvContainer;
import ncase.swing.TvMenuGenerator;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.EmptyDataFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * 
 * Manages the pages of a protocol in tabs, optionally spread over several monitors
 * 
 */
public class ProtocolManager extends JPanel
		implements ProtocolListener, ContentRenderer, Runnable {

	/**
	 * Only a manager built with a negative monitor registers itself as a listener of this
	 * protocol; single-monitor instances get their events forwarded from their parent.
	 */
	private Protocol protocol;
	private SplitTabPane tabs;
	private ReportArea report = null;
	private String title;
	protected DisplayPageListener listener;
	protected ActionListener alistener;

	private int dragMode;
	private String annoType = "Point";
	protected Object parentReport;
	private TvMenuGenerator editor;

	/**
	 * Child managers made by getSingleMonitorInstance, keyed "Monitor"+n; protocolActionEvent
	 * looks pages up here by that key.
	 */
	private Hashtable managers;
	private int monitor;

	private DataFile[] files;
	private final Object runLock = new Object();
	/**
	 * Monitor frames opened by protocolActionEvent, keyed "Monitor"+n, reused for later pages on
	 * the same screen and disposed with this manager.
	 */
	private Hashtable screens = new Hashtable();

	public ProtocolManager(Protocol p) {
		this (p, null, -1);
	}
	
	public ProtocolManager(Protocol p, TvMenuGenerator e) {
		this(p, e, -1);
	}
	
	/**
	 * A negative monitor marks the primary manager, the only kind that listens to the protocol and
	 * may open Monitor frames.
	 */
	public ProtocolManager(Protocol p, TvMenuGenerator e, int monitor) {
		protocol = p;
		editor = e;
		managers = new Hashtable();
		this.monitor = monitor;
		if ((protocol != null) && (monitor < 0)) {
			protocol.addProtocolListener(this);
		}
		setLayout(null);
		setBackground(Color.black);
		tabs = new SplitTabPane();
		report = new ReportArea(NCaseUI.getInteger("Protocol.minimumReportLines"));
		report.setEditable(NCaseUI.getBoolean("Protocol.editReport"));
		tabs.setBackground(NCaseUI.getColor("Protocol.backgroundColor", Color.black));
		tabs.setOpaque(NCaseUI.getBoolean("Protocol.isOpaque", true));
		add(tabs);
		add(report);
	}
	
	/**
	 * The child shares this protocol and editor and copies the current listeners and report
	 * visibility, so call it after those are set if the child should have them. After the first
	 * child is registered, addActionListener goes only to children.
	 */
	public ProtocolManager getSingleMonitorInstance(int monitor) {
		ProtocolManager m = new ProtocolManager(protocol, editor, monitor);
		if (alistener != null) {
			m.addActionListener(alistener);
		}
		
		if (listener != null) {
			m.addDisplayPageListener(listener);
		}
		m.showReports((report != null) && (report.isVisible()));
		managers.put("Monitor"+monitor, m);
		return m;
	}
	
	/**
	 * The report keeps its preferred height at the bottom and the tabs fill the rest; for an
	 * 800x600 panel with a 100-pixel report, the report sits at y=500 and the tabs get height 500.
	 */
	public void doLayout() {
		int reportHeight = 0;
		Dimension size = getSize();
		if ((report != null) && (report.isVisible())) {
			Dimension rsize = report.getPreferredSize();
			reportHeight = rsize.height;
			report.setBounds(0,
					size.height - reportHeight,
					size.width,
					reportHeight);
		}
		tabs.setBounds(0,
				0,
				size.width,
				size.height - reportHeight);
	}

	/**
	 * The listener is kept here as well as passed to every child, so run() and removeNotify on
	 * this manager still report to it.
	 */
	public void addDisplayPageListener(DisplayPageListener l) {
		if ((managers != null) && (managers.size() > 0)) {
			Enumeration e = managers.elements();
			while (e.hasMoreElements()) {
				((ProtocolManager) e.nextElement()).addDisplayPageListener(l);
			}
		}
		this.listener = l;
	}
	
	public void setParentReport(Object o) {
		this.parentReport = o;
	}
	
	public Object getParentReport() {
		return this.parentReport;
	}

	/**
	 * Hiding discards the ReportArea and showing builds a fresh one, so report text is lost on a
	 * hide/show cycle. Revalidation is skipped until the panel has a parent.
	 */
	public void showReports(boolean isVisible) {
		if (isVisible) {
			if (report == null) {
				report = new ReportArea(NCaseUI.getInteger("Protocol.minimumReportLines"));
				report.setEditable(NCaseUI.getBoolean("Protocol.editReport"));
				add(report);
			}
		} else {
			if (report != null) {
				remove(report);
				report = null;
			}
		}
		if ((managers != null) && (managers.size() > 0)) {
			Enumeration e = managers.elements();
			while (e.hasMoreElements()) {
				((ProtocolManager) e.nextElement()).showReports(isVisible);
			}
		}
		if (getParent() != null) {
			revalidate();
			repaint();
		}
	}


	public boolean reportsEnabled() {
		return report != null;
	}
	
	/**
	 * When children exist, the listener goes only to them and this manager's own alistener stays
	 * unchanged. Otherwise it is stored and attached to each SplashPage already present; the empty
	 * catch is how the loop ends.
	 */
	public void addActionListener(ActionListener l) {
		if ((managers != null) && (managers.size() > 0)) {
			Enumeration e = managers.elements();
			while (e.hasMoreElements()) {
				((ProtocolManager) e.nextElement()).addActionListener(l);
			}
			return;
		}
		
		this.alistener = l;

		// roll through splash pages until the tab index runs out
		int i = 0;
		try {
			while(true) {
				Component c = tabs.getComponentAt(i++);
				if (c instanceof SplashPage) {
					((SplashPage)c).addActionListener(l);
				}
			}
		} catch (Exception ex) {

		}
	}
	
	public int getNumVisibleSeries() {
		SplashPage current = getCurrentSplash();

		if (current == null) {
			return 0;
		} else {
			return current.getNumVisibleSeries();
		}
	}
	
	/**
	 * Falls back to this panel's size when there are no tabs; otherwise only the first page is
	 * measured.
	 */
	public Dimension getRenderedSize() {
		// get size of first page
		if (tabs.getTabCount() < 1) {
			return getSize();
		} else {
			Component c = tabs.getComponentAt(0);
			if (c instanceof SplashPage) {
				return ((SplashPage)c).getRenderedSize();
			} else {
				return c.getSize();
			}
		}
	}

	public void setDataSet(Vector splashes) {
		//ignore for now
	}

	// we don't do this
	public void dataUpdate(DataFileEvent e) {
	}

	public Component getRenderer() {
		// return this as a component
		return this;
	}

	/**
	 * The title set by setTitle is used unless forceFromProtocol is true or no title was set.
	 */
	public String getTitle(boolean forceFromProtocol) {
		if ((forceFromProtocol) || (title == null)) {
			return protocol.getTitle();
		} else {
			return title;
		}
	}
	
	/**
	 * Out-of-range indexes return a message string holding the index instead of throwing, so
	 * callers always get text.
	 */
	public String getPageTitle(int splashPageNum) {
		// return error message if out of bounds
		if ((splashPageNum < 0) || (splashPageNum >= tabs.getTabCount())) {
			return "No Such Page("+splashPageNum+")";
		}
		return tabs.getTitleAt(splashPageNum);
	}

	public void setPageTitle(int splashPageNum, String title) {
		// return ignore if out of bounds
		if ((splashPageNum < 0) || (splashPageNum >= tabs.getTabCount())) {
			return;
		}
		tabs.setTitleAt(splashPageNum, title);
	}
	
	public void setPageMenu(int splashPageNum, JPopupMenu menu) {
		if ((splashPageNum < 0) || (splashPageNum >= tabs.getTabCount())) {
			return;
		}
		tabs.setMenuAt(splashPageNum, menu);
	}

	public Icon getPageIcon(int splashPageNum) {
		if ((splashPageNum < 0) || (splashPageNum >= tabs.getTabCount())) {
			return null;
		}
		return tabs.getIconAt(splashPageNum);
	}
	
	public void setPageIcon(int splashPageNum, ImageIcon icon) {
		// return ignore if out of bounds
		if ((splashPageNum < 0) || (splashPageNum >= tabs.getTabCount())) {
			return;
		}
		tabs.setIconAt(splashPageNum, icon);
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public DataFile getTvData(int tvIndex) {
		SplashPage current = getCurrentSplash();
		if (current != null) {
			return current.getTvData(tvIndex);
		} else {
			return null;
		}
	}

	public int getCurrentPageNum() {
		return tabs.getSelectedIndex();
	}

	public void setCurrentPageNum(int pageNum) {
		tabs.setSelectedIndex(pageNum);
	}

	/**
	 * Returns null when no tab is selected or the selected tab is not a SplashPage.
	 */
	public SplashPage getCurrentSplash() {
		Component c = tabs.getSelectedComponent();
		if (c instanceof SplashPage) {
			return (SplashPage)c;
		} else {
			return null;
		}
	}

	/**
	 * Stores the mode so that pages added later by protocolActionEvent, layoutProtocol or
	 * addPageAt get it too, then applies it to every current SplashPage.
	 */
	public void setDragMode(int mode, String annotation) {
		dragMode = mode;
		annoType = annotation;
		// roll through splash pages until the tab index runs out
		int i = 0;
		try {
			while(true) {
				Component c = tabs.getComponentAt(i++);
				if (c instanceof SplashPage) {
					((SplashPage)c).setDragMode(mode, annoType);
				}
			}
		} catch (Exception ex) {

		}
	}

	public TvContainer getTv() {
		return null;
	}

	public boolean getIsOneStudy() {
		return true;
	}


	public int getNumPages() {
		return tabs.getTabCount();
	}

	/**
	 * Only the first study (index 0) of the page is queried.
	 */
	public Hdr getPageHeader(int pageNum) {
		if (tabs.getTabCount() <= pageNum) {
			return null;
		}
		Component c = tabs.getComponentAt(pageNum);
		if (!(c instanceof SplashPage)) {
			return null;
		}

		// assume that this is a one-study world
		return ((SplashPage)c).getPageHeader(0);
	}

	public SplashPage getPage(int pageNum) {
		if (tabs.getTabCount() <= pageNum) {
			return null;
		}
		Component c = tabs.getComponentAt(pageNum);
		if (!(c instanceof SplashPage)) {
			return null;
		}

		return (SplashPage)c;
	}

	public String getPageReport(int pageNum, String oldReport) {
		SplashPage page = getPage(pageNum);
		if (page == null) {
			return null;
		}

		// assume that this is a one-study world
		return page.getPageReport(0, oldReport);
	}

	public Object getPageImage(int pageNum,
			boolean compressed,
			boolean trim,
			boolean rotate,
			boolean flip,
			int left,
			int right) {

		SplashPage page = getPage(pageNum);
		if (page == null) {
			return null;
		}

		// assume that this is a one-study world
		return page.getPageImage(0, compressed, trim, rotate, flip, left, right);
	}

	public Object getPageData(int pageNum) {
		SplashPage page = getPage(pageNum);
		if (page == null) {
			return null;
		}

		// assume that this is a one-study world
		return page.getPageData(0);
	}

	public Object getSelectedSubset(int pageNum) {
		// return getPageData
		return getPageData(pageNum);
	}

	/**
	 * Event type 1 adds e.src as a new tab, 2 renames tab e.page to e.value, 3 sets its icon from
	 * the icon named in e.value, and 5 sets report text or hides reports when the value is null.
	 * Types 2 and 3 act only on this manager's own tabs, not on Monitor frames.
	 */
	public void protocolActionEvent(ProtocolEvent e) {

		if (e.eventType == 1) {

			// A page that already has a parent is already shown, so nothing happens and no
			// "selectdata" action is fired.
			if (e.src.getParent() != null) {
				return;
			}

			// initialize target
			SplitTabPane target = tabs;

			// check monitor in tag
			int monitorNum = 0;
			// The monitor is the text before the first comma of e.value; a value with no comma or
			// a non-number leaves it at 0.
			try {
				monitorNum = Integer.parseInt(e.value.substring(0,e.value.indexOf(",")));
			} catch (Exception ex) {
				// ignore
			}

			// check for managers, route event
			ProtocolManager pm = (ProtocolManager)
					managers.get("Monitor"+monitorNum);
			// A child registered for that monitor takes the whole event, including firing its own
			// "selectdata".
			if (pm != null) {
				pm.protocolActionEvent(e);
				return;
			}

			// if it doesn't have a singular monitor, look for another monitor
			int monitors = getMonitorCount();
			// Example: value "3,2,Results" on a primary manager with two screens and no child:
			// monitorNum 3 is clamped to 1 and the page goes into a frame on screen 1, made and
			// shown on first use.
			if ((monitor < 0) && //see if we can route by monitor
					(monitorNum > 0) && // 0 is default monitor
					(monitors > 1)  // multiple monitor
					) {

				// clamp to the last detected monitor
				int ln = monitors - 1;
				if (monitorNum > ln) {
					monitorNum = ln;
				}
				Monitor m = (Monitor) screens.get("Monitor"+monitorNum);
				if (m == null) {
					m = getFrameForMonitor(monitorNum, getTitle(false));
					if (m != null) {
						screens.put("Monitor"+monitorNum, m);
						m.show();
					}
				}

				// If no frame could be made, the page stays in this manager's own tabs.
				if (m != null) {
					target = m.getTabs();
				}
			}

			String title = "Monitor "+(monitorNum+1);

			// For "3,2,Results" after clamping, the title is first "Monitor 2, Page 2" and then
			// replaced by "Results". For "0,4" it stays "Monitor 1, Page 4". A value with one
			// token gives "Monitor 1".
			try {
				// extract information
				StringTokenizer tokens = new StringTokenizer(e.value, ",");
				tokens.nextToken();
				// the next token is the page number
				String number = tokens.nextToken();
				title = title+", Page "+number;
				title = tokens.nextToken();
			} catch (Exception ex) {
			}

			if (e.src.getParent() == null) {

				// figure icon
				ImageIcon icon = NCaseUI.getIcon("splish.gif");
				// The empty-page icon is kept unless the page's first study holds at least one
				// data file that is not an EmptyDataFile.
				if (e.src instanceof SplashPage) {
					Object o = ((SplashPage)e.src).getPageData(0);
					if ((o != null) && (o instanceof Vector)) {
						Vector v = (Vector)o;
						for (int i = 0; i < v.size(); i++) {
							if (!((DataFile) v.elementAt(i) instanceof EmptyDataFile)) {
								icon = NCaseUI.getIcon("splash.gif");
								break;
							}
						}
					}
				}
				
				// look for previous "Extra Items" page. Add before this one if there.
				int insertionIndex = -1;
				// Keeps an "Extra Items" tab last: a new page with any other title goes in front
				// of it when it is currently the last tab.
				if ((!NCaseUI.getTranslation("Extra Items").equals(title)) &&
						(target.getTabCount() > 0)){
					String prevTitle = target.getTitleAt(target.getTabCount()-1);
					if (NCaseUI.getTranslation("Extra Items").equals(prevTitle)) {
						insertionIndex = target.getTabCount() - 1;
					}
				}

				try {
					if (insertionIndex >= 0) {
						target.insertTab(title, icon, e.src, insertionIndex);
					} else {
						target.addTab(title, icon, e.src);
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
				
				// set up this page
				if (e.src instanceof SplashPage) {
					((SplashPage)e.src).setDragMode(dragMode, annoType);
					if (editor != null) {
						((SplashPage)e.src).setTvMenuGenerator(editor);
					}
					if (alistener != null) {
						((SplashPage)e.src).addActionListener(alistener);
					}
				}
			}
			
			// Fired for every added page, whether it went into this manager's tabs or a Monitor
			// frame.
			if (alistener != null) {
				alistener.actionPerformed(new ActionEvent(this,
						ActionEvent.ACTION_PERFORMED,
						"selectdata"));
			}
		} else
		if (e.eventType == 2) {
			tabs.setTitleAt(e.page, e.value);
			tabs.revalidate();
		} else
		if (e.eventType == 3) {
			tabs.setIconAt(e.page, NCaseUI.getIcon(e.value));
			tabs.revalidate();
		} else
		if ((e.eventType == 5) &&
			(report != null)) {
			if (e.value != null) {
				report.setText(e.value);
			} else {
				showReports(false);
			}
		}
	}

	/**
	 * When this panel is shown, each Monitor frame is brought to the front so the extra screens
	 * are not hidden behind the main window.
	 */
	protected void processComponentEvent(ComponentEvent e) {
		super.processComponentEvent(e);
		if (e.getID() == ComponentEvent.COMPONENT_SHOWN) {
			if ((screens != null) && (screens.size() > 0)) {
				Enumeration emu = screens.elements();
				while (emu.hasMoreElements()) {
					Monitor m = (Monitor) emu.nextElement();
					m.toFront();
				}
			}
		}
	}

	/**
	 * Rebuilds all tabs from the protocol's page array. Pages that already have a parent are
	 * skipped. Missing titles default to "Page N" (1-based) and missing state means the empty-page
	 * icon. Unlike the constructor, the tab background defaults to white here.
	 */
	public void layoutProtocol() {
		
		// set up defaults
		Color bgColor = NCaseUI.getColor("Protocol.backgroundColor", Color.white);
		ImageIcon splashIcon = NCaseUI.getIcon("splash.gif");
		ImageIcon splishIcon = NCaseUI.getIcon("splish.gif");

		// clear tabs
		tabs.removeAll();
		
		JComponent[] pages = protocol.getPages();
		if (pages == null) {
			return;
		}
		
		String[] names = protocol.getPageTitles();
		Boolean[] populated = protocol.getPageState();

		// The loop ends when pages[i] runs past the array end, but any other exception in the body
		// also ends it early. The report text is therefore set only inside this catch.
		try {
			// runs until the page index runs past the end of the array
			int i = 0;
			while (true) {
				if (pages[i].getParent() == null) {
					boolean pop = false;
					String name = "Page "+(i+1);
					try {
						pop = populated[i].booleanValue();
					} catch (Exception ee) {
						// ignore
					}
					try {
						name = names[i];
					} catch (Exception ee) {
						// ignore
					}
					tabs.addTab(name,
							pop ? splashIcon : splishIcon,
							pages[i]);
					int index = tabs.indexOfComponent(pages[i]);
					tabs.setBackgroundAt(index, bgColor);
					if (pages[i] instanceof SplashPage) {
						((SplashPage)pages[i]).setDragMode(dragMode, annoType);
						if (editor != null) {
							((SplashPage)pages[i]).setTvMenuGenerator(editor);
						}
						// One "selectdata" action is fired for each SplashPage added while an
						// action listener is set.
						if (alistener != null) {
							((SplashPage)pages[i]).addActionListener(alistener);
							alistener.actionPerformed(new ActionEvent(this,
									ActionEvent.ACTION_PERFORMED,
									"selectdata"));
						}
					}
				}
				i++;
			}
		} catch (Exception e) {
			// done
			
			if (report != null) {
				String rep = protocol.getProtocolText();
				if (rep != null) {
					report.setText(rep);
				} else {
					showReports(false);
				}
			}
		}
	}

	/**
	 * Each call starts its own thread, and runLock lets only one run at a time. Each thread puts
	 * its own batch back into files before run(), so overlapping calls do not use each other's
	 * files.
	 */
	public void setDataFiles(DataFile[] files) {

		// set up dataset
		this.files = files;
		final DataFile[] batch = files;
		
		// start thread that does this work, one run at a time with its own files
		new Thread(new Runnable() {
			public void run() {
				synchronized (runLock) {
					ProtocolManager.this.files = batch;
					ProtocolManager.this.run();
				}
			}
		}).start();
	}

	/**
	 * The protocol gets the files before listeners hear dataLoaded, and it is started last with
	 * the study URL of the first file. A null or empty array, or a failure while starting, is
	 * printed, not thrown. files is cleared afterwards, so a direct call to run() needs
	 * setDataFiles to have set files first.
	 */
	public void run() {
		// let protocol set up first, then start it

		protocol.setDataFiles(files);

		if (listener != null) {
			try {
				listener.dataLoaded(this);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

		try {
			String path = files[0].getStudyURL();
			protocol.startProtocol(path);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// clear files to free up memory
		files = null;
	}

	/**
	 * Tells the page listener when this panel leaves its container.
	 */
	public void removeNotify() {
		super.removeNotify();
		if (listener != null) {
			listener.pageRemoved(this);
		}
	}
	
	/**
	 * Tears down in order: Monitor frames, child managers, protocol, then tabs, ignoring failures
	 * at each step, and leaves every field null. Monitor.dispose also clears and nulls this
	 * manager's tabs, so the later tabs.removeAll throws and is caught. The manager cannot be used
	 * afterwards.
	 */
	public void dispose() {
		
		// clear screens
		try {
			Enumeration e = screens.elements();
			while (e.hasMoreElements()) {
				((Monitor)e.nextElement()).dispose();
			}
			screens.clear();
		} catch (Exception e) {
			// ignore
		}
		screens = null;

		// clear managers
		try {
			Enumeration e = managers.elements();
			while (e.hasMoreElements()) {
				ProtocolManager pman = (ProtocolManager)e.nextElement();
				try {
					pman.dispose();
				} catch (Exception ex) {
					// ignore
				}
			}
			managers.clear();
		} catch (Exception e) {
			// ignore
		}
		managers = null;

		// clear protocol
		try {
			protocol.dispose();
		} catch (Exception e) {
			// ignore
		}
		protocol = null;
		
		// clear tabs
		try {
			tabs.removeAll();
		} catch (Exception e) {
			// ignore
		}
		tabs = null;
		report = null;
		
		// clear listeners
		listener = null;
		alistener = null;

		// clear internals
		files = null;
		parentReport = null;
		editor = null;
	}
	
	/**
	 * Uses the same rule as protocolActionEvent: a page shows the full icon only if its first
	 * study has a data file that is not an EmptyDataFile. Tabs that are not SplashPages are left
	 * alone.
	 */
	public void updateTabIcons() {
		int numberOfPages = getNumPages();
		
		ImageIcon splashIcon = NCaseUI.getIcon("splash.gif");
		ImageIcon splishIcon = NCaseUI.getIcon("splish.gif");
		// for each tab, update icons based on presence of data
		for (int i = 0; i < numberOfPages; i++) {
			SplashPage splash = getPage(i);
			if (splash == null) {
				continue;
			}
			Object data = splash.getPageData(0); 
			
			// update icon based on existence of data
			boolean hasData = false;
			if ((data != null)&&(data instanceof Vector)) {
				Vector vect = (Vector)data;
				for (int j = 0; j < vect.size(); j++) {
					if (!((DataFile) vect.elementAt(j) instanceof EmptyDataFile)) {
						hasData = true;
						break;
					}
				}
			}
			
			if (hasData) {
				tabs.setIconAt(i, splashIcon);
			} else {
				tabs.setIconAt(i, splishIcon);
			}
		}
	}

	public void addPageSelectionListener(TabbedMenuPaneListener l) {
		tabs.addTabSelectionListener(l);
	}

	/**
	 * With tabs "Page 1", "Page 2", inserting at 1 adds a new "Page 2" and renames the old one at
	 * index 2 to "Page 3".
	 */
	public void addPageAt(int position) {
		SplashPage page = new SplashPage();
		page.setDragMode(dragMode, annoType);
		if (editor != null) {
			page.setTvMenuGenerator(editor);
		}
		tabs.insertTab("Page "+(position+1),
				NCaseUI.getIcon("splish.gif"),
				page,
				position);
		renumberPagesFrom(position+1);
	}

	public void addPageAt(int position, JComponent component, Icon icon, String label) {
		tabs.insertTab(label, icon, component, position);
		renumberPagesFrom(position+1);
	}

	/**
	 * Only titles of the form "Page " plus an integer are renumbered to their 1-based index; "Page
	 * 2b" or custom names keep their title.
	 */
	private void renumberPagesFrom(int position) {
		int count = getNumPages();
		for (int i = position; i < count; i++) {
			String name = tabs.getTitleAt(i);
			if (name.startsWith("Page ")) {
				String sub = name.substring(5);
				// only renumber default "Page N" titles
				try {
					Integer.parseInt(sub);
					tabs.setTitleAt(i, "Page "+(i+1));
				} catch (Exception ex) {
					
				}
			}
		}
	}

	public void removePageAt(int position) {
		removePageAt(position, true);
	}
	
	/**
	 * With redistribute on, the data files of the removed page move to the last remaining page
	 * before the tab goes. Removing the last of four pages (index 3) sends them to index 2.
	 * Removing index 1 sends them to index 3, which becomes index 2 afterwards. A single page has
	 * no destination, so its data is dropped.
	 */
	public void removePageAt(int position, boolean redistribute) {
		
		if (redistribute) {
			// get source splash
			SplashPage src = getPage(position);
			Object o = (src == null) ? null : src.getPageData(0);
			
			// get destination splash
			int destIndex = getNumPages()-1;
			if (destIndex == position) {
				destIndex--;
			}
			// Non-empty data files from the removed page are added to the last remaining page.
			// Empty placeholders are dropped.
			SplashPage dest = (destIndex >= 0) ? getPage(destIndex) : null;
			
			// copy files
			if ((dest != null)&&(o != null)&&(o instanceof Vector)) {
				Vector v = (Vector)o;
				for (int i = 0; i < v.size(); i++) {
					DataFile f = (DataFile)v.elementAt(i);
					if (f instanceof EmptyDataFile) {
						continue;
					}
					dest.addDataFile(f);
				}
			}
		}

		// remove page
		tabs.removeTabAt(position);
		

		// Pages after the removed one shift down, so default "Page N" titles from here on are
		// renumbered.
		renumberPagesFrom(position);
		if (redistribute) {
			updateTabIcons();
		}
	}

	public String toString() {
		return "ProtocolManager["+monitor+","+title+","+super.toString()+"]";
	}

	/**
	 * Always at least 1, including when the screen list is empty or cannot be read.
	 */
	private int getMonitorCount() {
			int monitors = 1;
		try {
			GraphicsDevice[] list = GraphicsEnvironment.
					getLocalGraphicsEnvironment().
					getScreenDevices();
			monitors = list.length;
			if (monitors <= 0) {
				monitors = 1;
			}
		} catch (Exception e) {
			// ignore
		}
		return monitors;
	}
	
	/**
	 * Opens the frame on the device's first configuration and covers that screen. If that fails,
	 * for example because the index has no device, it falls back to a 512x640 frame at the origin.
	 * It returns null if both fail.
	 */
	private Monitor getFrameForMonitor(int monitorNum, String title) {
		Monitor m = null;
		try {
			GraphicsDevice[] devs = GraphicsEnvironment.
					getLocalGraphicsEnvironment().
					getScreenDevices();
			GraphicsConfiguration[] gcs =
					devs[monitorNum].getConfigurations();
			for (int i = 0; i < gcs.length; i++) {
				System.out.println("Pman GC["+i+"] for M"+monitorNum+" = "+gcs[i]);
			}
			m = new Monitor(this, monitorNum, title, gcs[0]);
		} catch (Exception e) {
			NCaseUI.trace("ProtocolManager",
					"getFrameForMonitor["+
					monitorNum+","+title+"]:"+e, 3);
			try {
				m = new Monitor(this, monitorNum, title);
			} catch (Exception ee) {
				m = null;
			}
		}
		return m;
	}
	
	/**
	 * A JFrame whose content pane is a SplitTabPane; protocolActionEvent adds pages to it through
	 * getTabs.
	 */
	private static class Monitor extends JFrame {

		int monitor;

		private final ProtocolManager owner;
		
		public Monitor(ProtocolManager owner,
				int monitor, String title, GraphicsConfiguration gc) {
			super(title, gc);
			this.owner = owner;
			this.monitor = monitor;
			setContentPane(new SplitTabPane());
			Rectangle box = gc.getBounds();
			setBounds(box.x, box.y, box.width, box.height);
		}
		
		public Monitor(ProtocolManager owner, int monitor, String title) {
			super(title);
			this.owner = owner;
			this.monitor = monitor;
			setContentPane(new SplitTabPane());
			setBounds(0,0,512,640);
		}

		public SplitTabPane getTabs() {
			return (SplitTabPane) getContentPane();
		}

		/**
		 * Besides hiding and disposing the frame, this clears and nulls the owning manager's main
		 * tabs, so the owner's tabs cannot be used after any Monitor is disposed.
		 */
		public void dispose() {
			try {
				setVisible(false);
			} catch (Exception e) {
				// ignore
			}
			try {
				owner.tabs.removeAll();
				owner.tabs = null;
			} catch (Exception e) {
				// ignore
			}

			try {
				super.dispose();
			} catch (Exception e) {
				// ignore
			}
		}
	}
}
