/*
 * Hosts a split, tabbed workspace that takes a study query, shows its results tree, and opens
 * image, protocol, mail and report views as further tabs. Query parameters feed a QueryStep, and
 * submitQueries sends its results into a lazily created QueryResultsStep. A tree selection reaches
 * selectionChanged, which parks a new viewer in the field splash under a "Selection" tab. When
 * that tab is shown, stateChanged calls initSplash, which hooks a SplashLoader to the results
 * loader so the fetched files are set on the page on the Swing thread. setSplashType swaps a
 * viewer tab for a composer, subset, ortho or report view and back again, and every change is
 * reported to listener as "selectdata", "selecttab", "selectmail" or a similar command string.
 */
package ncase.query;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.tree.TreePath;

import ncase.dicom.DicomPrinter;
import ncase.help.HelpPage;
import ncase.help.IntroPage;
import ncase.mail.MailComposer;
import ncase.protocol.Protocol;
import ncase.protocols.ProtocolManager;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.ImageSelectionListener;
import ncase.swing.InfoOnlySplashPage;
import ncase.swing.PasswordDialogue;
import ncase.swing.PukkaApp;
import ncase.swing.SplashPage;
import ncase.swing.SplitTabPane;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvMenu;
import ncase.swing.TvObject;
import ncase.swing.TvRasterLayout;
import ncase.swing.TvSet;
import ncase.tree.EmptyListNode;
import ncase.tree.PatientListTitleNode;
import ncase.tree.PatientTreeListener;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataSource;
import ncase.util.DataSourceEvent;
import ncase.util.DataSourceListener;
import ncase.util.DialogGenerator;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.HeaderFileLoader;
import ncase.util.NCaseUI;
import ncase.util.PrintDriver;
import ncase.util.SendToListener;
import ncase.util.TextFile;
import ncase.util.WindowPreset;

/**
 *
 * This class is a generic component for Jaltetia application
 * but needs to be extended in applications to remove
 * the query window prior to image selection being allowed
 * and perhaps to remove default menus
 *
 */
public class StudySelector extends SplitTabPane implements PukkaApp, ImageSelectionListener, PatientTreeListener, ActionListener, DisplayPageListener, DataSourceListener, ListModelProvider, SendToListener, DialogGenerator {
	// presentation
	protected IntroPage intro;
	protected HelpPage help;
	protected QueryStep query;
	/**
	 * Result trees. queryResults is made by getQueryResultsStep; findResults is an extra tree
	 * added through addFindResults, and initSplash takes its loader when it was the last page
	 * shown.
	 */
	protected QueryResultsStep queryResults, findResults;
	/**
	 * Tab title for the results tree; when null, the configured "PatientTree.tabTitle" is used
	 * instead.
	 */
	protected String queryResultsTitle;

	/**
	 * Viewer waiting in the "Selection" tab. It stays set only until initSplash starts its load or
	 * stateChanged discards it; after that the tab alone holds the page.
	 */
	protected ContentRenderer splash;
	/**
	 * Viewer filled at construction from the "Desktop.autoView" URL; it stays null when that
	 * property is absent.
	 */
	protected SplashPage autoView;
	/**
	 * Component of the previously selected tab, which stateChanged records and which initSplash
	 * uses to pick the loader.
	 */
	protected Component lastPage;
	/**
	 * Builds tab titles from study fields using the configured comma-separated format.
	 */
	protected TabTitleFormat tabFormat;

	// controlling actions
	protected ActionListener dt, listener;
	/**
	 * Told of every selection change, and given a null selection after each setSplashType swap.
	 */
	protected ImageSelectionListener selectionListener;
	/**
	 * When set, copies are queued here instead of being stored immediately.
	 */
	protected TransferManager copier;
	/**
	 * Dialogues held in fields while they are open, so collapseDialog can close them from outside.
	 */
	protected PasswordDialogue pwd;
	protected AdacTransferDialogue atd;
	protected DicomPrinterDialogue dpd;
	/** The ADAC FTP password last entered, kept for this session only. */
	private static String adacPassword;
	
	/**
	 * Background image tiled behind the tabs by paint; null when no tile image is configured.
	 */
	private transient Image tile;
	/**
	 * Drag mode and annotation type given to every viewer page that is created; set from
	 * "Splash.defaultMouseAction" or from setDragMode.
	 */
	private transient int dragMode = 1;
	private transient String annoType = "Point";
	private QuerySelectionListener querySelectionListener;
	/**
	 * Set after the first paint; stateChanged auto-submits a modified query only once this is
	 * true.
	 */
	private boolean hasBeenPainted = false;
	/**
	 * Statistics tab, created by reflection in showStats; null when hidden or unavailable.
	 */
	private JComponent stats = null;

	/**
	 * Uses the configured results title and adds the query tab if the configuration allows it.
	 */
	public StudySelector() {
		this(null, true);
	}

	/**
	 * Builds the look from NCaseUI settings, the query tab, the optional auto-view tab, and then
	 * registers for data source updates.
	 */
	public StudySelector(String queryResultsTitle, boolean addQuery) {
		this.queryResultsTitle = queryResultsTitle;
		// appearance
		setBackground(NCaseUI.getColor("StudySelector.backgroundColor", new Color(0x587ce8)));
		
		// Settings that are missing fall back to the defaults given here.
		setOpaque(NCaseUI.getBoolean("StudySelector.isOpaque", false));
		setFont(NCaseUI.getFont("StudySelector.font", new Font("ariel", Font.PLAIN, 12)));
		ImageIcon backgroundImage = NCaseUI.getIcon(NCaseUI.getString("StudySelector.tileImage"));
		if (backgroundImage != null)
			tile = backgroundImage.getImage();

		// The default format shows name, ID and study date, with the comma-separated tokens read
		// by TabTitleFormat.
		String fmt = NCaseUI.getString("Splash.TabTitleFormat", "PatientName,SPACE,-,SPACE,PatientID,SPACE,(,StudyDate,)");
		tabFormat = new TabTitleFormat(fmt);

		// create queries
		query = new QueryStep();
		// The QueryStep always exists, even when its tab is not shown, because other methods call
		// it directly.
		if (addQuery && NCaseUI.getBoolean("Query.show", true)) {
			String qt = NCaseUI.getString("Query.tabTitle", "Query");
			addTab(NCaseUI.getTranslation(qt) + "...", NCaseUI.getIcon("query.gif"), query);
			setBackgroundAt(indexOfComponent(query), NCaseUI.getColor("Query.backgroundColor", new Color(0xa5b5f3)));
		}

		// The value is read as "mode,type": for example "3,Line" gives dragMode 3 and annoType
		// "Line".
		String mouseAction=NCaseUI.getString("Splash.defaultMouseAction");
		try {
			// A null value, a missing comma (substring(0, -1) throws) or a non-numeric mode ends
			// in the catch before any field is written, so both defaults stay.
			int comma=mouseAction.indexOf(",");
			dragMode=Integer.parseInt(mouseAction.substring(0, comma));
			annoType=mouseAction.substring(comma + 1);
		} catch (Exception neglect) {}
				
		// create (and start listening to) possible autoview data
		String autoViewUrl = NCaseUI.getString("Desktop.autoView");
		// Auto-view loads a file list at once and shows it in a tab titled "Loading..." until the
		// data arrive.
		if (autoViewUrl != null) {
			ImageFileList fileList = new ImageFileList(autoViewUrl);
			fileList.initFields();
			try {
				fileList.doQuery(autoViewUrl);
				autoView = new SplashPage();
				autoView.setDragMode(dragMode,annoType);
				// Registering here lets dataLoaded retitle the tab once loading ends, and lets
				// pageRemoved react when the page closes.
				autoView.addDisplayPageListener(this); // so we know when it is finished
				autoView.addSendToListener(this);
				addTab(NCaseUI.getTranslation("Loading") + "...", NCaseUI.getIcon("status/ok.gif"), (JComponent) autoView.getRenderer());
				int ndx = indexOfComponent((JComponent) autoView.getRenderer());
				setBackgroundAt(ndx,new Color(0xa5f3b5));

				Vector files = fileList.getAllFiles();
				// With files, the tab is titled from the first file's fields through tabFormat, or
				// from the page's own title if that file is null; an empty list gives "Empty".
				if (files.size() > 0) {
					autoView.setDataSet(files);
					DataFile autoViewFile = autoView.getTvData(0);
					String fieldValue = autoView.getTitle(false);
					if (autoViewFile != null)
						setTitleAt(ndx, tabFormat.getTitle(autoViewFile, fieldValue));
					else
						setTitleAt(ndx, fieldValue);
				} else {
					setTitleAt(ndx, "Empty");
				}

			} catch (Exception e) {
				// Any failure while loading auto-view is only logged, so the selector still builds
				// without that tab.
				NCaseUI.trace("StudySelector", "init autoView: " + e, 2);
				e.printStackTrace();
			}
		}

		// Pairs with removeDataSourceListener in dispose; updates arrive at dataSourceUpdate,
		// which resubmits the queries.
		NCaseUI.addDataSourceListener(this);
	}// constructor

	// CHANGE FONT SAFELY
	public void setTitleAt(int index, String title) {
		// canDisplayUpTo returns -1 when the font can draw every character and otherwise the index
		// of the first one it cannot, so a font able to draw the title is looked up first.
		if (getFont().canDisplayUpTo(title) >= 0) {
			setFont(NCaseUI.getCapableFont("StudySelector.font", title, getFont()));
		}
		super.setTitleAt(index, title);
	}

	//
	// SETTERS
	//

	public void setTransferManager(TransferManager copier) {
		this.copier = copier;
		if (this.copier != null) {
			// Registers this selector as the ListModelProvider, so the transfer manager can
			// resolve list names through provideModel.
			this.copier.addQueryModelProvider(this);
		}
	}

	public void setDesktopListener(ActionListener dt) {
		this.dt = dt;
	}

	public void setActionListener(ActionListener listener) {
		// autoView exists only from the constructor onward, so it gets the listener here; pages
		// made later get it in getContentViewer.
		if ((this.listener = listener) != null && autoView != null) {
			autoView.addActionListener(listener);
		}
	}

	public void setSelectionListener(ImageSelectionListener listener) {
		selectionListener = listener;
	}

	public void setQuerySelectionListener(QuerySelectionListener listener) {
		querySelectionListener = listener;
	}

	//
	// QUERY
	//

	public void addQueryParameter(String key, String value, String filter) {
		query.addQueryParameter(key, value, filter);
	}

	public void addQueryParameter(String key, String value) {
		query.addQueryParameter(key, value);
	}

	public void addQueryParameters(Hashtable commonFields) {
		// Every key and value must be a String, or the cast throws ClassCastException.
		for (Enumeration e = commonFields.keys(); e.hasMoreElements();) {
			String key = (String) e.nextElement();
			addQueryParameter(key, (String) commonFields.get(key));
		}
	}

	//
	// QUERY RESULTS
	//

	public int getSplashIndex() {
		// Returns the first tab holding a splash page, protocol manager or mail viewer, or -1 when
		// there is none.
		for (int i = 0; i < getTabCount(); i++) {
			Component c = getComponentAt(i);
			if (c instanceof SplashPage || c instanceof ProtocolManager || c instanceof MailContentViewer)
				return i;
		}
		return -1;
	}

	public int getDisplayIndex() {
		for (int i = 0; i < getTabCount(); i++)
			if (getComponentAt(i) instanceof ContentRenderer)
				return i;
		return -1;
	}

	public String getName() {
		// Fixed name for this component; getQueryResultsStep also locks on this string.
		return "Pukka-J DICOM Explorer";
	}

	public QueryResultsStep getQueryResultsStep() {
		// Only the check and the creation happen under the lock, so at most one QueryResultsStep
		// is made; listeners and the tab are added afterwards.
		synchronized (getName()) {
			if (queryResults != null) {
				return queryResults;
			}
			queryResults = new QueryResultsStep();
		}
		queryResults.addPatientTreeListener(this);
		queryResults.addImageSelectionListener(this);

		// With "PatientTree.show" false, the step is still built and returned but gets no tab, so
		// later indexOfComponent lookups on it give -1.
		if (NCaseUI.getBoolean("PatientTree.show", true)) {
			String tt = queryResultsTitle != null ? queryResultsTitle : NCaseUI.getString("PatientTree.tabTitle", "Patients");
			String gif = NCaseUI.getString("PatientTree.tabGif");
			addTab(NCaseUI.getTranslation(tt) + "...", NCaseUI.getIcon(gif != null ? gif : "results.gif"), queryResults);
			setBackgroundAt(indexOfComponent(queryResults), NCaseUI.getColor("PatientTree.backgroundColor", new Color(0xe8e8e8)));
		}
		return queryResults;
	}

	//
	// DESKTOP API
	// used by apps making use of splash page but do not have the PukkaApp interface
	//

	public void dataLoaded(Component c) {
		// is this from the selection list..?
		if (c instanceof SplashPage) {
			// A splash page inside a mail viewer is retitled through the viewer, because the
			// viewer is what sits in the tab.
			Component parent = (Component) ((SplashPage) c).getParentReport();
			if (parent instanceof MailContentViewer) {
				c = parent;
			}
		}

		// Only content renderers get a new tab title; the listener below hears of every component.
		if (c instanceof ContentRenderer) {
			String fieldValue = null;
			ContentRenderer splash = (ContentRenderer) c;
			// for this component, change its tab title
			int ndx = indexOfComponent((JComponent) splash.getRenderer());
			// A single study is titled from its first file through tabFormat, and the page keeps
			// that title too; mixed content keeps the page's own title.
			if (splash.getIsOneStudy()) {
				DataFile f = splash.getTvData(0);
				fieldValue = splash.getTitle(false);
				fieldValue = tabFormat.getTitle(f, fieldValue);
				splash.setTitle(fieldValue);
			} else {
				fieldValue = splash.getTitle(false);
			}
			setTitleAt(ndx, fieldValue);
		}
		// "selectdata" lets the owner refresh menus now that data is present.
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "selectdata"));
		}
	}

	public void dataUpdated(Component c) {
		// Only a mail composer's updates are passed on; any other component is ignored.
		if (c instanceof MailComposer == false)
			return;
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(c, ActionEvent.ACTION_PERFORMED, "dataupdated"));
		}
	}

	public void pageRemoved(Component c) {
		// is this a mail viewer..?
		if (c instanceof MailContentViewer) {
			// A mail viewer may sit outside this pane's tabs; then the owner is asked with
			// "disposefs" to dispose of it, otherwise its tab is removed here.
			int ndx = getIndexOfContainedComponent((JComponent) c);
			if (ndx < 0) {
				if (listener != null) {
					listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "disposefs"));
				}
			} else {
				removeTabAt(ndx);
			}
			((MailContentViewer) c).dispose();
			removeMenu(c);
			return;
		}
		// this component may have been removed from the tab
		setSplashType("splash");

		// The tab has just been restored to its viewer by setSplashType, so menus are refreshed as
		// for a newly chosen page.
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectdata"));
		}
	}

	/**
	 * Marks the results tab with the update colour; stateChanged and submitQueries set it back to
	 * the normal foreground.
	 */
	public void treeHasChanged() {
		if (queryResults == null) {
			return;
		}
		setForegroundAt(indexOfComponent(queryResults), NCaseUI.getColor("PatientTree.updateColor", Color.red));
	}

	/**
	 * Re-runs the stored queries into the existing results tree.
	 */
	public void treeUpdate() {
		query.submitQueries(queryResults);
	}

	//
	// PUKKAAPP API
	//

	public void displaySelection() {
		// An attached QuerySelectionListener takes the tree and selection instead of this pane
		// opening a viewer.
		if (querySelectionListener != null) {
			querySelectionListener.selectionChosen(queryResults.getTree(), queryResults.getImageSelection());
			return;
		}
		if (splash == null)
			return;
		// Brings the tab holding the pending selection page to the front, searching up through
		// parents for the tab.
		setSelectedIndex(getIndexOfContainedComponent((JComponent) splash.getRenderer()));
	}

	/**
	 * 
	 * Could be used for the swing tree implementation
	 */
	public void openSelection() {
		if (querySelectionListener != null) {
			querySelectionListener.selectionChosen(queryResults.getTree(), queryResults.getImageSelection());
			return;
		}
		// do nothing
	}

	/**
	 * Copies each dragged patient node into the destination, which is either a location string or
	 * a tree path to a list node, and returns false when no usable destination is found.
	 */
	public boolean copySelection(TreePath[] drags, Object o) {
		QueryListModel target = null;
		if (o instanceof String) {
			// local save..?
			String loc = (String) o;
			try {
				// Locations starting "dicom:" or "dicom_s:" become a study-root list; any other
				// string is treated as a pseudo list model.
				if (loc.startsWith("dicom:") || loc.startsWith("dicom_s:"))
					target = new DicomStudyRootList(loc);
				else
					target = new PseudoListModel(loc);
			} catch (Exception bad) {
				NCaseUI.trace("StudySelector", "copySelection destination bad dicom url " + loc, 3);
				return false;
			}
		} else {
			try {
				// the destination must accept stored data
				TreePath tp = (TreePath) o;
				// The destination node may be an empty-list node, a list title or a patient node;
				// of any other type, target stays null, the check below throws, and the catch
				// returns false.
				Object idle = tp.getLastPathComponent();
				if (idle instanceof EmptyListNode) {
					target = ((EmptyListNode) idle).getListModel();
				} else if (idle instanceof PatientListTitleNode) {
					target = ((PatientListTitleNode) idle).getListModel();
				} else if (idle instanceof PatientTreeNode) {
					target = ((PatientTreeNode) idle).getListModel();
				}
				// The destination list must accept stored objects, or nothing is copied.
				if (!target.isStorageClassProvider()) {
					NCaseUI.trace("StudySelector", "copySelection destination no write permission", 3);
					return false;
				}
			} catch (Exception abort) {
				return false;
			}
		}
		if (target == null) {
			return false;
		}

		// A failure on one dragged node is logged and the loop goes on with the next.
		for (int i = 0; i < drags.length; i++) {
			try {
				TreePath tp = drags[i];
				Object node = tp.getLastPathComponent();
				PatientTreeNode ptn = (PatientTreeNode) node;
				QueryListModel source = ptn.getListModel();
				// Copying a list onto itself, or onto a list whose last query matches this one, is
				// skipped.
				if (source == target) {
					continue;
				}
				String studyUid = source.getLastQuery(); // null: the Local DataBase
				if (studyUid != null && studyUid.equals(target.getLastQuery())) {
					continue;
				}
				doCopy(source, node.toString(), target);
			} catch (Exception bad) {
				NCaseUI.trace("StudySelector", "copy exception=>" + bad, 2);
			}
		}
		// ensure new images made visible to user
		if (copier == null && o instanceof String == false) {
			try {
				target.scheduleQuery();
			} catch (Exception e) {}
		}

		return true;
	}

	/**
	 * Copies one node's data from source to target and returns true only when every file was
	 * stored at once; queuing with the transfer manager returns false.
	 */
	private boolean doCopy(QueryListModel source, String pkid, QueryListModel target) {
		// The node is found again by its text, because the list may have changed since the drag
		// began.
		int ndx = source.indexOf(pkid);
		if (ndx < 0) {
			NCaseUI.trace("StudySelector", "doCopy list has changed for " + pkid, 2);
			return false;
		}
		// transfer later..
		if (copier != null) {
			// Lists that can give data URLs queue those; otherwise the list index is queued as a
			// string, for example index 3 becomes "3".
			String[] urls = source.getDataURLs(ndx);
			// url or list.idx
			if (urls != null) {
				copier.setVisible(true);				
				copier.schedule(source.getLastQuery(), urls, target.getLastQuery());
				return false;
			}
			copier.schedule(source, new String[] { ndx + "" }, target.getLastQuery());
			return false;
		}
		// transfer now
		DataFile[] files = source.getDataFiles(ndx, null);
		if (files == null) {
			NCaseUI.trace("StudySelector", "doCopy list is empty " + pkid, 3);
			return false;
		}

		for (int i = 0; i < files.length; i++) {
			// Text files are not stored; the first store failure stops the whole copy.
			if (files[i] instanceof TextFile) {
				continue;
			}
			try {
				target.store(files[i], source.getAETitle());
			} catch (Exception bad) {
				NCaseUI.trace("StudySelector", "doCopy exception " + bad, 2);
				return false;
			}
		}

		return true;
	}

	/**
	 * Opens a protocol for the first selected patient, titling the tab from that node and using
	 * its 24x24 thumbnail as the icon.
	 */
	public void loadProtocol(Protocol p) {
		PatientTreeNode ptn = queryResults.getFirstSelectedNode();
		String title = tabFormat.getTitle(ptn, NCaseUI.getTranslation(p.toString()));
		QueryListModel source;
		Icon gif = null;
		try {
			source = ptn.getListModel();
			// Any failure getting the thumbnail, including a null node or server, falls back to
			// the default protocol icon below.
			gif = source.getThumbnailServer().getThumbnail(source.getQueryProcess(), ptn.toString(), source.getFields(), new Dimension(24, 24));
		} catch (Exception neglect) {
		}
		if (gif == null)
			gif = NCaseUI.getIcon("protocol.gif");
		loadProtocol(p, queryResults.getFileLoader(), title, gif, null);
	}

	public void loadProtocol(Protocol p, HeaderFileLoader loader, String tabTitle, Icon gif, DisplayPageListener listener) {
		// prepare for protocol  if splash currently loading
		if (splash != null) {
			int splashIndex = indexOfComponent((JComponent) splash.getRenderer());
			if (splashIndex >= 0)
				removeTabAt(splashIndex);
			splash.dispose();
			splash = null;
		}
		NCaseUI.reportMemory("Load Protocol");
		// show protocol manager
		ProtocolManager pm = new ProtocolManager(p);
		// The owner's listener is attached so the protocol manager can send its own menu events.
		if (this.listener != null)
			pm.addActionListener(this.listener);
		addTab(tabTitle, gif, pm);
		int splashIndex = indexOfComponent(pm);
		setBackgroundAt(splashIndex, NCaseUI.getColor("Protocol.backgroundColor", new Color(0xa8bff3)));
		try {
			setSelectedIndex(splashIndex);
		} catch (Exception neglect) {
			neglect.printStackTrace();
		}
		try {
			// The tab's popup menu offers Close and, if allowed, Print; a failure building it is
			// only printed.
			setMenu(pm, createProtocolMenu(pm));
		} catch (Exception e) {
			e.printStackTrace();
		}

		// transfer data..
		loader.addDataFileListener(new ProtocolLoader(pm, p));
		loader.start();
	}

	protected JPopupMenu createProtocolMenu(ProtocolManager pm) {
		return createMenu(pm, true);
	}

	protected JPopupMenu createSplashMenu(Component splash) {
		return createMenu(splash, false);
	}

	/**
	 * Each item carries its tab under the "Tab" client property, which actionPerformed reads to
	 * find what to close or print.
	 */
	protected JPopupMenu createMenu(Component in, boolean h) {
		JPopupMenu menu = new JPopupMenu();
		JMenuItem mi = new JMenuItem(NCaseUI.getTranslation("Close"), NCaseUI.getIcon("close.gif"));
		mi.setActionCommand("delete");
		mi.addActionListener(this);
		mi.putClientProperty("Tab", in);
		menu.add(mi);

		if (NCaseUI.getBoolean("Print.allowed", true)) {
			mi = new JMenuItem(NCaseUI.getTranslation("Print..") , NCaseUI.getIcon("print.gif"));
			mi.setActionCommand("print");
			mi.addActionListener(this);
			mi.putClientProperty("Tab", in);
			// Print stays in the menu but is disabled when no print driver class can be loaded.
			if (getPrintDriver() == null) {				
				mi.setEnabled(false);
			}
			menu.add(mi);
		}

		return menu;
	}
	
	/**
	 * Passes the event to each open composer, subset, ortho or external report tab, in tab order.
	 */
	public void reportActionPerformed(ActionEvent e){
		for(int tab=0;tab<getTabCount();++tab){
			Component c = getComponentAt(tab);
			if(c instanceof MailComposer){
				((MailComposer)c).actionPerformed(e);
			} else if(c instanceof ChosenSubset){
				((ChosenSubset)c).actionPerformed(e);
			} else if(c instanceof Orthoview){
				((Orthoview)c).actionPerformed(e);
			} else if(c instanceof ExternalReport){
				((ExternalReport)c).actionPerformed(e);
			}
		}
	}

	/**
	 * Handles menu commands: "delete" disposes the tab's content and removes its tab and menu,
	 * "print" prints the tab, and the send command starts the archive transfer.
	 */
	public void actionPerformed(ActionEvent e) {
		String command = e.getActionCommand();
		JComponent source = (JComponent) e.getSource();
		// The tab comes from the "Tab" client property set by createMenu; the source must be a
		// JComponent or the cast throws.
		JComponent tab = (JComponent) source.getClientProperty("Tab");
		if ("delete".equals(command)) {
			int index = indexOfComponent(tab);
			// always delete the manager, for now
			if (tab instanceof ProtocolManager) {
				((ProtocolManager) tab).dispose();				
			} else if (tab instanceof ContentRenderer) {
				((ContentRenderer) tab).dispose();
			}
			removeTabAt(index);
			removeMenu(tab);
			NCaseUI.reportMemory("Dispose Tab");
			if (listener != null)
				listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "tabdeleted"));
		} else if ("print".equals(command)) {
			PrintDriver pd = getPrintDriver();
			pd.setPrintable(tab);
			pd.print();
		} else if (command.startsWith("send=") && "Adac".equals(command.substring(5))) {
			doAdacNativeTransfer((String) source.getClientProperty("FetchIP"),
					(String[]) source.getClientProperty("FetchIDS"));
		}
	}

	/* method for reflecting access to desktop jre for printing */

	private PrintDriver getPrintDriver() {
		// Loads the print driver class by name, choosing it by JVM version, and returns null on
		// any failure; callers treat null as no printing.
		try {
			PrintDriver pd = null;
			Class pdClass=null;
			if (NCaseUI.jvmIsAtLeast(1.5)) {
				pdClass=Class.forName("ncase.swing.ComponentPrintJava15");
			} else {
				pdClass=Class.forName("ncase.swing.ComponentPrint");
			}
			pd=(PrintDriver)pdClass.newInstance();
			return pd;
		} catch (Exception e) {
			return null;
		}
	}

	public void paint(Graphics g) {
		// Tiles the image from the top-left corner in steps of its size: a 64x64 tile on a 200x130
		// pane is drawn at x 0, 64, 128, 192 and y 0, 64, 128, then the tabs paint over it.
		if (tile != null) {
			int s1 = tile.getWidth(null);
			int s2 = tile.getHeight(null);
			// Width or height is -1 until the image has loaded, so nothing is tiled until then.
			if (s1 > 0 && s2 > 0) {
				Dimension size = getSize();
				for (int y = 0; y < size.height; y += s2) {
					for (int x = 0; x < size.width; x += s1) {
						g.drawImage(tile, x, y, null);
					}
				}
			}
		}
		super.paint(g);
		hasBeenPainted=true;
	}

	public void deleteSelection() {
		queryResults.deleteSelection();
	}

	public boolean anySelectionDeletable() {
		return queryResults.anySelectionDeletable();
	}

	/**
	 * With a QuerySelectionListener attached, the selection goes to it alone; otherwise the
	 * "Selection" tab is created, replaced or removed to match the selection.
	 */
	public void selectionChanged(Object src, Vector selection) {
		if (querySelectionListener != null) {
			querySelectionListener.selectionChanged(src, selection);
			return;
		}
		int splashIndex = -1;
		if (splash != null) {
			splashIndex = indexOfComponent((JComponent) splash.getRenderer());
		}

		// An empty or null selection closes the pending tab and disposes its page.
		if (selection == null || selection.size() <= 0) {
			if (splashIndex >= 0) {
				removeTabAt(splashIndex);
				splash.dispose();
				splash = null;
			}
		} else if (splashIndex < 0) {
			splash = getContentViewer(src, selection);
			addTab(NCaseUI.getTranslation("Selection") + "...", NCaseUI.getIcon("status/ok.gif"), (JComponent) splash.getRenderer());
			int ndx = indexOfComponent((JComponent) splash.getRenderer());
			setBackgroundAt(ndx,new Color(0xa5f3b5));
		} else {
			// replace the existing selection tab
			splash = getContentViewer(src, selection);
			setComponentAt(splashIndex, (JComponent) splash.getRenderer());
		}

		if (selectionListener != null) {
			selectionListener.selectionChanged(this, selection);
		}

	}

	/**
	 * Picks the viewer for a selection: an info-only page when "Query.only" is set, a mail viewer
	 * for a single node from a mail server when replies are enabled, and a plain splash page
	 * otherwise.
	 */
	protected ContentRenderer getContentViewer(Object source, Vector selection) {
		ContentRenderer match = null;
		SplashPage splash = null;
		
		if (NCaseUI.getBoolean("Query.only")) {
			splash = new InfoOnlySplashPage();
			// For tree selections each header is built from the list's query parameters and then
			// the node's field values, printed for tracing.
			if (source instanceof PatientTree) { 				
				Hdr[] dicomHeaders = new Hdr[selection.size()];
				for (int i = 0; i < selection.size(); i++) {
					TreePath tp = (TreePath) selection.elementAt(i);
					Object o = tp.getLastPathComponent();
					PatientTreeNode ptn = (PatientTreeNode) o;
					QueryListModel qlm = ptn.getListModel();
					Hashtable parameters = qlm.getParameters();
					dicomHeaders[i] = new Hdr();
					dicomHeaders[i].copy(parameters);
					System.out.println("StudySelector info page from " + o + ".....");
					Hashtable h = qlm.getFields().getAllFieldValues(o.toString());
					dicomHeaders[i].copy(h);
					dicomHeaders[i].dump();
				}				
				((InfoOnlySplashPage) splash).setDetails(dicomHeaders);
			}
			match = splash;
		} else {			

			// The mail viewer wraps its own splash page, and that inner page is what gets
			// configured below.
			if (source instanceof PatientTree && selection.size() == 1) {			
				TreePath tp = (TreePath) selection.elementAt(0);
				Object o = tp.getLastPathComponent();
				PatientTreeNode ptn = (PatientTreeNode) o;
				if (ptn.getListModel() instanceof MailServer && NCaseUI.getBoolean("Mail.willreply")) {
					MailContentViewer viewer = new MailContentViewer();
					viewer.addDisplayPageListener(this);
					match = viewer;
					splash = viewer.getSplash();
				}
			}
		}

		// Every other case gets a plain splash page.
		if (match == null) {
			splash = new SplashPage();
			match = splash;
		}
		// Each viewer gets the current drag mode, this selector as send-to handler, and the
		// owner's action listener.
		splash.setDragMode(dragMode,annoType);
		splash.addSendToListener(this);
		if (listener != null) {
			splash.addActionListener(listener);
		}
		return match;
	}

	//
	// being notified
	//
	public void stateChanged(ChangeEvent e) {
		// Runs the base tab switch first, then updates pending pages and menus for the newly
		// selected component.
		super.stateChanged(e);
			
		Component c = getComponentAt(getSelectedIndex());
		// Leaving the results tree clears its new-entry marking.
		if (queryResults != null && lastPage == queryResults && c != queryResults) {
			queryResults.noNewEntries();
		}

		int splashIndex = -1;
		if (splash != null) {
			splashIndex = indexOfComponent((JComponent) splash.getRenderer());
			// Switching away from an unopened "Selection" tab discards it, so only a selection tab
			// that is actually viewed goes on to load data.
			if (splashIndex >= 0 && c != splash.getRenderer()) {
				removeTabAt(splashIndex);
				splash.dispose();
				splash = null;
			}
		}
				
		if (help != null && c == help) {
			// the help page needs no action
		} else if (splash != null && c == splash.getRenderer()) {
			initSplash();
		} else if (c == queryResults) {
			// A modified query is resubmitted when its results are shown, but not before the first
			// paint, so start-up tab selection does not run queries.
			if (query.isModified() && hasBeenPainted) {
				query.submitQueries(queryResults);
			}
			setForegroundAt(getSelectedIndex(), NCaseUI.getColor("PatientTree.foregroundColor", Color.black));
		}

		// Saved before the listener is told, so initSplash on a later switch can see which results
		// tree came before.
		lastPage = c;

		if (listener == null)
			return;

		// may need to update menus
		if (c instanceof SplashPage || c instanceof ProtocolManager) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectdata"));
		} else if (c instanceof MailContentViewer) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectmail"));
		} else {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selecttab"));
		}
	}

	public void dataSourceUpdate(DataSourceEvent e) {
		// Updates arriving once dispose has cleared query are logged and ignored.
		if (query == null) {
			System.out.println("StudySelectory: unexpected data update");
			return;
		}
		query.submitQueries(queryResults);
	}

	//
	// IMPLEMENTATION
	//
		
	public void initSplash() {
		// Requires splash to be set, and is called from stateChanged when its tab is shown.
		JPopupMenu menu = createSplashMenu(splash.getRenderer());
		splash.addDisplayPageListener(this); // return notification
		setMenu((Component) splash.getRenderer(), menu);

		int ndx = indexOfComponent((JComponent) splash.getRenderer());
		setBackgroundAt(ndx, NCaseUI.getColor("Splash.backgroundColor", new Color(0xa5b5f3)));
		setIconAt(ndx, NCaseUI.getIcon("splash.gif"));

		// if Information-Only stop here
		if (splash instanceof InfoOnlySplashPage && !NCaseUI.getBoolean("Query.only.fetch")) {
			splash = null;
			return;
		}
		// get data
		SplashLoader splashLoader = new SplashLoader(splash);
		HeaderFileLoader loader;
		// Data come from the find results tree when that was the last page shown, and from the
		// main results otherwise.
		if (lastPage != null && lastPage == findResults) {
			loader = findResults.getFileLoader();
		} else {
			loader = queryResults.getFileLoader();
		}
		loader.addDataFileListener(splashLoader);
		loader.start();
		// The page now lives only in its tab, so later tab switches no longer remove it as a
		// pending selection.
		splash = null;
	}

	public void loadSplash(HeaderFileLoader loader, DisplayPageListener listener) {

	}

	/**
	 * 
	 *  methods to provide  standard query functionality
	 */

	public int getNumDefinedQueries() {
		// Returns 0 once dispose has cleared the query step.
		if (query == null) {
			return 0;
		}
		return query.getNumDefinedQueries();
	}

	/**
	 * Resets the results tab colour, runs every query into the results tree (creating its tab if
	 * needed) and, by default, selects that tab.
	 */
	public void submitQueries() {
		if (queryResults != null) {
			int index = indexOfComponent(queryResults);
			if (index >= 0) {
				setForegroundAt(index, NCaseUI.getColor("PatientTree.foregroundColor", Color.black));
			}
		}
		query.submitQueries(getQueryResultsStep());
		if (NCaseUI.getBoolean("PatientTree.autoShow", true)) {
			setSelectedIndex(indexOfComponent(queryResults));
		}
	}

	public void addQuery(DataSource dataSource, QueryListModel qlm) {
		query.addQuery(dataSource, qlm);
	}

	public Hashtable getQueryFilter() {
		return query.getFilter();
	}

	public void excludeFilterOptions(String[] exclude) {
		query.excludeFilterOptions(exclude);
	}

	//
	// STATISTICS
	//

	public void showStats(boolean toShow) {
		// The statistics component is loaded by reflection; if its class or constructor fails,
		// nothing is shown and stats stays null.
		if (toShow) {
			if (stats == null) {
				try {
					Class c = Class.forName("cris.reports.CrisStats");
					stats = (JComponent) c.newInstance();
					addTab(NCaseUI.getTranslation("Statistics"), NCaseUI.getIcon("dicom/PN.gif"), stats);
					int index = indexOfComponent(stats);
					setBackgroundAt(index, Color.white);
					setSelectedIndex(index);
				} catch (Exception disabled) {
				}
			}
		} else if (stats != null) {
			// Hiding removes the tab and drops the component, so the next show builds a fresh one.
			int index = indexOfComponent(stats);
			if (index >= 0)
				removeTabAt(index);
			stats = null;
		}

	}

	//
	//
	// PRESENTATION RULES
	//

	public void dispose() {
		// Stops data source updates first, then closes viewer tabs through closeAll before
		// disposing the fixed steps.
		NCaseUI.removeDataSourceListener(this);
		closeAll();

		// A failure while disposing one step is caught and stops the remaining dispose calls in
		// this block.
		try {
			if (intro != null)
				intro.dispose();
			if (query != null)
				query.dispose();
			if (queryResults != null)
				queryResults.dispose();
			if (findResults != null)
				findResults.dispose();
			if (splash != null)
				splash.dispose(); // is content renderer
			if (autoView != null)
				autoView.dispose();
		} catch (Exception disposing) {
		}

		intro = null;
		query = null;
		queryResults = null;
		splash = null;
		lastPage = null;
		// Clears every remaining tab and child component.
		removeAll();
	}

	public Dimension getMinimumSize() {
		return new Dimension(256, 256);
	}

	// EXTERNAL CONTROLS - introspection

	public int getTotalVisibleSeriesCount() {
		// Adds the visible series of the viewers selected on both sides, looking inside a mail
		// viewer for its splash page.
		int count = 0;
		Component c = getLeft().getSelectedComponent();
		if (c instanceof MailContentViewer) {
			c = ((MailContentViewer) c).getSplash();
		}
		if (c instanceof SplashPage) {
			count += ((SplashPage) c).getNumVisibleSeries();
		} else if (c instanceof ProtocolManager) {
			count += ((ProtocolManager) c).getNumVisibleSeries();
		}

		c = getRight().getSelectedComponent();
		if (c instanceof MailContentViewer) {
			c = ((MailContentViewer) c).getSplash();
		}
		if (c instanceof SplashPage) {
			count += ((SplashPage) c).getNumVisibleSeries();
		} else if (c instanceof ProtocolManager) {
			count += ((ProtocolManager) c).getNumVisibleSeries();
		}
		return count;
	}

	public int getVisibleSeriesCount() {
		// Like the counters below, works on the viewer found by getCurrentSplash and returns a
		// neutral value when there is none.
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		return currentSplash.getNumVisibleSeries();
	}

	public int getSeriesCount() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		return currentSplash.getNumSeries();
	}

	/**
	 * Collects the distinct files on every page of the selected renderer; for example pages [a,b]
	 * and [b,c] give [a,b,c].
	 */
	public DataFile[] getDisplayedDataSet() {
		DataFile[] files;
		Vector data = null;
		Component c = getSelectedComponent();
		if (c instanceof ContentRenderer) {
			ContentRenderer cr = (ContentRenderer) c;
			int numPages = cr.getNumPages();
			data = new Vector();
			for (int i = 0; i < numPages; i++) {
				Object obj = cr.getPageData(i);
				if (obj instanceof Vector) {
					Vector subset = (Vector) obj;
					for (int j = 0; j < subset.size(); j++) {
						Object nextFile = subset.elementAt(j);
						if (data.contains(nextFile))
							continue;
						data.addElement(nextFile);
					}
				}
			}
		}

		// With no renderer selected or no files found, falls back to page 0 of the current splash
		// page, returning null if that is not a list.
		if (data == null || data.size() == 0) {
			SplashPage currentSplash = getCurrentSplash();
			if (currentSplash == null)
				return null;
			Object obj = currentSplash.getPageData(0);
			if (obj == null)
				return null;
			if (obj instanceof Vector) {
				data = (Vector) obj;
			}
		}

		if (data != null) {
			files = new DataFile[data.size()];
			// Every element must be a DataFile, or the cast throws.
			for (int i = 0; i < files.length; i++) {
				files[i] = (DataFile) data.elementAt(i);
			}
			return files;
		}

		return null;
	}

	public int getNumTvs() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		return currentSplash.getNumTvs();
	}

	public int getNumVisTvs() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		return currentSplash.getNumVisTvs();
	}

	public int getTvOffset() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		return currentSplash.getTvOffset();
	}

	public boolean triangulationSelected() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return false;
		}
		return currentSplash.triangulationSelected();
	}

	public boolean currentIsTriangulatable() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return false;
		}
		return currentSplash.isTriangulatable();
	}

	public void setTriangulate(boolean toTriangulate) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null)
			return;
		// "selectdata" afterwards lets menus reflect the new triangulation state.
		currentSplash.doTriangulation(toTriangulate);
		if (listener != null) {
			listener.actionPerformed(new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "selectdata"));
		}
	}

	public void setCDBurningAllowed(boolean allowed) {
		if (queryResults != null) {
			queryResults.setCDBurningAllowed(allowed);
		}
	}

	public void printSplash() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null)
			return;
		// Print through the same reflective driver used by the tab menus; without one, only a
		// trace is written.
		PrintDriver pd = getPrintDriver();
		if (pd == null) {
			NCaseUI.trace("StudySelector", "printSplash no print driver available", 2);
			return;
		}
		pd.setPrintable(currentSplash);
		pd.print();
	}

	public void dicomPrint() {
		// Sends the files on page 0 of the current viewer to a DICOM printer chosen in a modal
		// dialogue.
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null)
			return;
		Object obj = currentSplash.getPageData(0);
		Vector selection;
		if (obj instanceof Vector == false) {
			NCaseUI.trace("StudySelector", "dicomPrint Unexpected data:" + obj, 2);
			return;
		}
		selection = (Vector) obj;
		if (selection.size() < 1)
			return;

		// modal dialogue
		dpd = new DicomPrinterDialogue(NCaseUI.getParentFrame(this), "Dicom Print...");
		dpd.setVisible(true);
		if (dpd == null)
			return;
		if (dpd.getCancelled()) {
			return;
		}
		String printerUrl = dpd.getSelectedPrinterURL();
		String filmSize = dpd.getSelectedFilmSize();
		String orientation = dpd.getSelectedOrientation();
		String format = "STANDARD\\" + dpd.getSelectedLayout();
		dpd = null;

		if (printerUrl == null) {
			return;
		}

		// open
		DicomPrinter printer;
		try {
			// The printer must open before film size, orientation and format are set; any failure
			// there ends the print with a trace.
			printer = new DicomPrinter(printerUrl);
			printer.open();
			printer.setFilmSize(filmSize);
			printer.setOrientation(orientation);
			printer.setFormat(format);
		} catch (Exception e) {
			NCaseUI.trace("StudySelector", "dicomPrint Open Exception:" + e, 2);
			return;
		}
		// print and close
		try {
			// Prints the whole selection as one job and closes the printer connection.
			printer.printJobAndClose(selection);
		} catch (Exception e) {
			NCaseUI.trace("StudySelector", "dicomPrint Exception:" + e, 2);
			return;
		}
	}

	/**
	 * Closes the current viewer tab; a page belonging to a report is closed through that parent,
	 * and a mail viewer parent is the one disposed.
	 */
	public void closeCurrentSplash() {
		// need to get TabIndex on JTabbedPane children
		SplashPage splash = getCurrentSplash();
		if (splash == null)
			return;

		// was this a report..? was created from a parent
		Object parent = splash.getParentReport();
		if (parent == null)
			parent = splash;
		removeTabAt(indexOfComponent((JComponent) parent));
		removeMenu((Component) parent);
		if (parent instanceof MailContentViewer) {
			((MailContentViewer) parent).dispose();
		} else {
			splash.dispose();
		}
	}

	/**
	 * Swaps the current viewer tab for a composer, subset, ortho or external report view, or with
	 * "splash" or any unknown type puts the original viewer back.
	 */
	public void setSplashType(String type) {
		if ("mail".equals(type)) {
			// image or report..?
			SplashPage currentSplash = getCurrentSplash();
			if (currentSplash == null)
				return;
			Component tabbed = currentSplash;
			// When the page sits in a mail viewer, the tab holding that viewer is the one
			// replaced.
			Component parent = (Component) currentSplash.getParentReport();
			if (parent instanceof MailContentViewer) {
				tabbed = parent;
			}
			int ndx = getIndexOfContainedComponent((JComponent) tabbed);
			if (ndx < 0) {
				System.out.println("StudySelector no tab for mailing:" + tabbed);
				return;
			}
			MailComposer mc = new MailComposer();
			mc.addDisplayPageListener(this); // returns here on exit
			mc.setContentRenderer(currentSplash);
			// The composer keeps a reference to the page it replaces, which the "splash" branch
			// below uses to put it back.
			setComponentAt(ndx, mc);
			setIconAt(ndx, NCaseUI.getIcon("message.gif"));
		} else if ("subset".equals(type)) {
			// image or report..?
			SplashPage currentSplash = getCurrentSplash();
			if (currentSplash == null)
				return;
			ChosenSubset cs = new ChosenSubset();
			cs.addDisplayPageListener(this); // returns here on exit

			Component tabbed = currentSplash;
			Component parent = (Component) currentSplash.getParentReport();
			if (parent instanceof MailContentViewer) {
				tabbed = parent;
			}
			int ndx = getIndexOfContainedComponent((JComponent) tabbed);
			setComponentAt(ndx, cs);
			String gif = NCaseUI.getString("ChosenSubset.gif", "subsetro");
			setIconAt(ndx, NCaseUI.getIcon(gif + ".gif"));
			cs.setParentSplash(currentSplash);

		} else if ("ortho".equals(type)) {
			// image or report..?
			SplashPage currentSplash = getCurrentSplash();
			if (currentSplash == null)
				return;
			Orthoview ob = new Orthoview();
			ob.addDisplayPageListener(this); // returns here on exit

			Component tabbed = currentSplash;
			Component parent = (Component) currentSplash.getParentReport();
			if (parent instanceof MailContentViewer) {
				tabbed = parent;
			}
			int ndx = getIndexOfContainedComponent((JComponent) tabbed);
			setComponentAt(ndx, ob);
			setIconAt(ndx, NCaseUI.getIcon("orthoview.gif"));
			ob.setParentSplash(currentSplash);

		} else if ("perfusion".equals(type) || "muga".equals(type)) {// REPLACE CURRENT TAB
			Component currentSplash = getSelectedComponent();
			if (currentSplash instanceof ContentRenderer) {
				ExternalReport er = new ExternalReport(type); // perfusion or muga
				er.addDisplayPageListener(this); // returns here on exit

				int ndx = getIndexOfContainedComponent((JComponent) currentSplash);
				setComponentAt(ndx, er);
				setIconAt(ndx, NCaseUI.getIcon("reported.gif"));
				er.setParentSplash((ContentRenderer) currentSplash);
			}

		} else if (type.startsWith("template=")) {// REPLACE CURRENT TAB
			Component currentSplash = getSelectedComponent();
			if (currentSplash instanceof ContentRenderer) {
				// The template name follows the prefix: "template=cardiac" gives "cardiac".
				ExternalReport er = new ExternalReport(type.substring(9));
				er.addDisplayPageListener(this); // returns here on exit

				int ndx = getIndexOfContainedComponent((JComponent) currentSplash);
				setComponentAt(ndx, er);
				setIconAt(ndx, NCaseUI.getIcon("reported.gif"));
				er.setParentSplash((ContentRenderer) currentSplash);
			}

		} else {// splash
			// is a report or image..?
			Component current = getCurrentReport();
			// Restoring finds the current report view and puts its parent or original page back
			// into the same tab.
			if (current == null)
				return;
			int ndx = getIndexOfContainedComponent((JComponent) current);
			if (ndx < 0) {
				System.out.println("StudySelector no tab for " + current);
				return;
			}
			// restore the original content of the tab
			if (current instanceof MailComposer) {
				// The stored page goes back directly, or its parent report when it has one.
				ContentRenderer doomed = ((MailComposer) current).getContentRenderer();
				if (doomed instanceof SplashPage) {
					Object parent = ((SplashPage) doomed).getParentReport();
					if (parent != null) {
						setComponentAt(ndx, (JComponent) parent);
					} else {
						setComponentAt(ndx, (SplashPage) doomed);
					}
				}
			} else if (current instanceof ChosenSubset) {
				ContentRenderer doomed = ((ChosenSubset) current).getContentRenderer();
				if (doomed instanceof SplashPage) {
					Object parent = ((SplashPage) doomed).getParentReport();
					if (parent != null) {
						setComponentAt(ndx, (JComponent) parent);
					} else {
						setComponentAt(ndx, (SplashPage) doomed);
					}
				}

			} else if (current instanceof Orthoview) {
				ContentRenderer doomed = ((Orthoview) current).getContentRenderer();
				if (doomed instanceof SplashPage) {
					Object parent = ((SplashPage) doomed).getParentReport();
					if (parent != null) {
						setComponentAt(ndx, (JComponent) parent);
					} else {
						setComponentAt(ndx, (SplashPage) doomed);
					}
				}
				((Orthoview) current).dispose();

			} else if (current instanceof ExternalReport) {

				// An external report is restored only when it has a parent, and only then is it
				// disposed.
				Object parent = ((ExternalReport) current).getParentReport();
				if (parent != null) {
					setComponentAt(ndx, (JComponent) parent);
					((ExternalReport) current).dispose();
				}
			}
			setIconAt(ndx, NCaseUI.getIcon("splash.gif"));
		}

		// After every mode change, the pane is repainted and the selection listener gets a null
		// selection so it refreshes.
		repaint();

		if (selectionListener != null) {
			selectionListener.selectionChanged(this, null);
		}
	}

	/**
	 * Reports the image count only when exactly one Tv is selected in the current viewer, and 0
	 * otherwise.
	 */
	public int getCurrentImageCount() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return 0;
		}
		if (selection[0] instanceof Tv == false) {
			return 0;
		}
		Tv tv = (Tv) selection[0];
		int n = tv.getPaneCount();
		NCaseUI.trace("StudySelector", "getCurrentImageCount = " + n, 5);
		return n;
	}

	public int getCurrentImageOffset() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return 0;
		}
		if (selection[0] instanceof Tv == false) {
			return 0;
		}
		Tv tv = (Tv) selection[0];
		int n = tv.getScrollableIndex();
		NCaseUI.trace("StudySelector", "getCurrentImageOffset = " + n, 6);
		return n;
	}

	/**
	 * Moves the first shown image of the selected Tv by stepsize and wraps around at either end.
	 */
	public void stepCurrentImage(int stepsize) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return;
		}
		if (selection[0] instanceof Tv == false) {
			return;
		}
		Tv tv = (Tv) selection[0];
		int offset = tv.getScrollableIndex();
		TvRasterLayout layout = (TvRasterLayout) tv.getTvComponent().getLayout();
		int max = layout.getCells();
		int count = tv.getPaneCount();
		// When all images fit in the layout cells, there is nothing to scroll.
		if (max >= count) {
			return;
		}
		// With 10 images and 4 cells, offsets run 0 to 6: stepping 1 from 6 wraps to 0, and
		// stepping -1 from 0 wraps to 6.
		int newOffset = offset + stepsize;
		if (newOffset < 0) {
			newOffset = count - max;
		} else if (newOffset > count - max) {
			newOffset = 0;
		}
		tv.setScrollableIndex(newOffset);
		return;
	}

	/**
	 * Same wrap-around stepping as stepCurrentImage, applied to whole series in the viewer's Tv
	 * container.
	 */
	public void stepCurrentSeries(int stepsize) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		TvContainer tv = currentSplash.getTv();
		int offset = tv.getScrollableIndex();
		int max = tv.getVisibleTvCount();
		int count = tv.getScrollableCount();
		if (max >= count) {
			return;
		}
		int newOffset = offset + stepsize;
		if (newOffset < 0) {
			newOffset = count - max;
		} else if (newOffset > count - max) {
			newOffset = 0;
		}
		tv.setScrollableIndex(newOffset);
		return;
	}

	/**
	 * Gives the number of layout cells of the single selected Tv, that is, how many images it
	 * shows at once.
	 */
	public int getVisibleImageCount() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return 0;
		}
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return 0;
		}
		if (selection[0] instanceof Tv == false) {
			return 0;
		}
		Tv tv = (Tv) selection[0];
		JComponent buffer = tv.getTvComponent();
		if (buffer == null) {
			return 0;
		}
		TvRasterLayout layout = (TvRasterLayout) buffer.getLayout();
		if (layout == null) {
			return 0;
		}
		return layout.getCells();
	}

	public boolean currentIsActiveCine() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return false;
		}
		// Only a single selection is considered, so a multi-selection is never reported as active
		// cine.
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return false;
		}

		for (int i = 0; i < selection.length; i++) {
			if ((selection[i] instanceof Tv) == false) {
				continue;
			}
			if (((Tv) selection[i]).getCineActive())
				return true;
		}
		return false;
	}

	public boolean currentIsReformatable() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return false;
		}
		// True only when the single selected item is a Tv inside a TvSet that allows reformatting
		// it.
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return false;
		}
		for (int i = 0; i < selection.length; i++) {
			if ((selection[i] instanceof Tv) == false) {
				return false;
			}
			TvSet set = getTvSetFor(selection[i]);
			if (set == null) {
				return false;
			}
			if (!set.getReformatAllowed(selection[i])) {
				return false;
			}
		}
		return true;
	}

	public boolean currentIsReport() {
		// Checks the selected component and then the right side's selection for any of the four
		// report views.
		Component c = getSelectedComponent();
		if (c instanceof MailComposer)
			return true;
		if (c instanceof ChosenSubset)
			return true;
		if (c instanceof Orthoview)
			return true;
		if (c instanceof ExternalReport)
			return true;
		try {
			c = getRight().getSelectedComponent();
			if (c instanceof MailComposer)
				return true;
			if (c instanceof ChosenSubset)
				return true;
			if (c instanceof Orthoview)
				return true;
			if (c instanceof ExternalReport)
				return true;
			return false;
		} catch (Exception buggered) {
		}
		return false;
	}

	public boolean currentIsImage() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return false;
		}
		// A single selection counts as an image unless it is a Tv holding a text file; a selected
		// non-Tv item also counts as an image.
		TvObject[] selection = currentSplash.getSelection();
		if (selection == null || selection.length != 1) {
			return false;
		}

		for (int i = 0; i < selection.length; i++) {
			if ((selection[i] instanceof Tv) == false) {
				continue;
			}
			Tv tv = (Tv) selection[i];
			DataFile df = tv.getDataFile();
			if (df != null) {
				if (df instanceof TextFile) {
					return false;
				}
			}
		}
		return true;
	}

	public void setDragMode(int dragMode) {
		// Sets the annotation type back to "Point" along with the mode.
		setDragMode(dragMode, "Point");
	}

	public void setDragMode(int dragMode, String annoType) {
		this.dragMode = dragMode;
		// A null type keeps the stored annotation type; the mode always changes.
		if (annoType != null) {
			this.annoType = annoType;
		}
		int ndx = 0;
		try {
			// runs until getComponentAt passes the last tab
			while (true) {
				Component c = getComponentAt(ndx++);
				if (c instanceof SplashPage)
					((SplashPage) c).setDragMode(dragMode, annoType);
				else if (c instanceof ProtocolManager)
					((ProtocolManager) c).setDragMode(dragMode, annoType);
				else if (c instanceof MailContentViewer)
					((MailContentViewer) c).getSplash().setDragMode(dragMode, annoType);
			}
		} catch (Exception stop) {
		}
	}

	public int getDragMode() {
		return dragMode;
	}

	public String getDragType() {
		return annoType;
	}

	public void setPreferredLayout(String format) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		currentSplash.screenFormat(format);
	}

	public void setPreferredMatrix(String matrix) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		currentSplash.setImageMatrix(matrix);
	}

	public void doZoom(double factor) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		// Zoom first puts every page in drag mode 2 and keeps the stored annotation type.
		setDragMode(2, null);
		currentSplash.doZoom(factor);
	}

	public void doRotate(double degrees) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		currentSplash.doRotate(degrees);
	}

	public void doMirror(int flags) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		currentSplash.doMirror(flags);
	}

	public void setWindowPreset(WindowPreset preset) {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		currentSplash.setWindowPreset(preset);
	}

	public void startPresetEditor() {
		SplashPage currentSplash = getCurrentSplash();
		if (currentSplash == null) {
			return;
		}
		currentSplash.startPresetEditor();
	}

	public void addDerivedImage(DicomFile derived) {
		// Opens a single derived image in a new, selected viewer tab with the standard viewer
		// menu.
		final SplashPage splash = new SplashPage();
		splash.addSendToListener(this);
		final String issue = "Vidar Scanner";
		addTab(NCaseUI.getTranslation(issue), NCaseUI.getIcon("status/ok.gif"), splash);
		int ndx = indexOfComponent(splash);
		setBackgroundAt(ndx, NCaseUI.getColor("Splash.backgroundColor", new Color(0xa5b5f3)));
		JPopupMenu menu = createSplashMenu(splash);
		splash.addDisplayPageListener(this);
		setMenu(splash, menu);
		Vector files = new Vector();
		files.addElement(derived);
		// The extra flag is passed to the page with the one-element list holding the derived
		// image.
		splash.setDataSet(files, true);
		setSelectedIndex(ndx);

	}

	// INTERNAL IMPLEMENTATION

	public SplashPage getCurrentSplash() {
		// ordinary splash page
		Component c = getSelectedComponent();
		// Searches the selected component, then the right side's selection, then the left's,
		// accepting a splash page, a protocol manager's current page or a mail viewer's page.
		if (c instanceof SplashPage) {
			return (SplashPage) c;
		}
		// if a triangulated image...
		if (c instanceof ProtocolManager) {
			return ((ProtocolManager) c).getCurrentSplash();
		}
		// if an image or triangulated image attached to mail
		if (c instanceof MailContentViewer) {
			return ((MailContentViewer) c).getSplash();
		}

		c = getRight().getSelectedComponent();
		if (c instanceof SplashPage) {
			return (SplashPage) c;
		}
		if (c instanceof ProtocolManager) {
			return ((ProtocolManager) c).getCurrentSplash();
		}
		if (c instanceof MailContentViewer) {
			return ((MailContentViewer) c).getSplash();
		}

		c = getLeft().getSelectedComponent();
		if (c instanceof SplashPage) {
			return (SplashPage) c;
		}
		if (c instanceof ProtocolManager) {
			return ((ProtocolManager) c).getCurrentSplash();
		}
		if (c instanceof MailContentViewer) {
			return ((MailContentViewer) c).getSplash();
		}
		return null;
	}

	/**
	 * Same search order as getCurrentSplash, but for the four report views.
	 */
	private Component getCurrentReport() {
		Component c = getSelectedComponent();

		if (c instanceof MailComposer || c instanceof ChosenSubset || c instanceof Orthoview || c instanceof ExternalReport) {
			return c;
		}

		c = getRight().getSelectedComponent();
		if (c instanceof MailComposer || c instanceof ChosenSubset || c instanceof Orthoview || c instanceof ExternalReport) {
			return c;
		}

		c = getLeft().getSelectedComponent();
		if (c instanceof MailComposer || c instanceof ChosenSubset || c instanceof Orthoview || c instanceof ExternalReport) {
			return c;
		}
		return null;
	}

	/**
	 * Cached by getTvSetFor on first use so the class is looked up only once.
	 */
	static Class tvSetClass;

	private TvSet getTvSetFor(TvObject tvo) {
		// Finds the enclosing TvSet of the selected item, or null when it has none.
		return (TvSet) SwingUtilities.getAncestorOfClass(tvSetClass == null ? (tvSetClass = classForName("ncase.swing.TvSet")) : tvSetClass, tvo);
	}

	public void closeAll() {
		// MUST MAKE SURE REMOVES ALL CHILDREN AMONGST LOTS OF
		// OTHER CHILDREN EG. PUKKA EXPLORER.....
		for (int i = getTabCount() - 1; i >= 0; i--) {
			// Walks tabs from last to first, so removing one does not shift the indexes still to
			// be visited.
			Component c = getComponentAt(i);
			if (c instanceof SplashPage) {
				((SplashPage) c).dispose();
				removeTabAt(i);
				continue;
			}
			if (c instanceof ProtocolManager) {
				((ProtocolManager) c).dispose();
				removeTabAt(i);
				continue;
			}
			if (c instanceof ChosenSubset) {
				((ChosenSubset) c).dispose();
				removeTabAt(i);
				continue;
			}
			if (c instanceof Orthoview) {
				((Orthoview) c).dispose();
				removeTabAt(i);
				continue;
			}
			if (c instanceof ExternalReport) {
				((ExternalReport) c).dispose();
				removeTabAt(i);
				continue;
			}
			// is mail..?
			if (c instanceof MailComposer) {
				((MailComposer) c).dispose();
				removeTabAt(i);
			}
		}
		NCaseUI.reportMemory("Close All");
	}

	// methods to allow second query results

	/** from ListModelProvider */

	public QueryListModel provideModel(String in) {
		// Lets the transfer manager resolve a list by name in the main results; null until that
		// tree exists.
		if (queryResults != null) {
			return queryResults.findModel(in);
		}
		return null;
	}

	public void addFindResults(QueryResultsStep frs, Color bg, Icon gif, String tabTitle) {
		// The find results tree becomes the source for later selections when it was the last page
		// shown; its tab is selected at once.
		findResults = frs;
		addTab(NCaseUI.getTranslation(tabTitle) + "...", gif, frs);
		int index = indexOfComponent(frs);
		setBackgroundAt(index, bg);
		setSelectedIndex(index);
	}

	public void removeFindResults(QueryResultsStep frs) {
		// Removes the tab only when frs is the registered find results tree.
		if (frs != null && findResults == frs) {
			int index = indexOfComponent(frs);
			if (index >= 0) {
				removeTabAt(index);
			}
		}
	}

	/**
	 * 
	 * Support for external print and ADAc write..
	 *  
	 */

	public JMenu getSendToMenu(Object dataSource, DataFile[] objects) {
		// Builds a send-to menu for the shown files and returns null when no target applies, so
		// callers can leave it out.
		if (objects == null || objects.length < 1)
			return null;
		boolean itemsShown = false;
		TvMenu external = new TvMenu("Send to", "reported.gif", this, null, 0, 0);
		// The archive item appears only when every file carries a media id and all come from the
		// same remote server.
		if (filesAreOriginallyAdac(objects) && dataSourceSupportsFTP(objects)) {
			itemsShown = true;
			JMenuItem mi = external.makeItem(this, null, null, "Adac", "Pegasys..", "send", "adac.gif");
			// Server address and media ids ride on the item and are read back in actionPerformed.
			mi.putClientProperty("FetchIP", getSourceIP(objects[0]));
			mi.putClientProperty("FetchIDS", getMediaIDs(objects));
			external.add(mi);
		}

		// more items as needed
		if (!itemsShown) {
			return null;
		}
		return external;
	}

	/**
	 * True only when each object is a DicomFile with a non-blank value at the tag read here;
	 * getMediaIDs reads the same tag.
	 */
	private boolean filesAreOriginallyAdac(DataFile[] objects) {
		// DATA FILES ARE CORRECTLY DICOM TYPE
		for (int i = 0; i < objects.length; i++) {
			if ((objects[i] instanceof DicomFile) == false) {
				return false;
			}
			String value = objects[i].getString("[0x0088][0x0130]");
			if (value == null || value.trim().length() < 1)
				return false;
		}
		return true;
	}

	/**
	 * True only when each file's source URL parses, is remote and names the same server as the
	 * first file.
	 */
	private boolean dataSourceSupportsFTP(DataFile[] objects) {
		DicomURL first = null;
		for (int i = 0; i < objects.length; i++) {
			try {
				DicomURL comparit = new DicomURL(objects[i].getString("Source.url"));
				if (comparit.isRemote() == false) {
					return false;
				}
				if (i == 0) {
					first = comparit;
					continue;
				}
				if (first.getServer().equals(comparit.getServer())) {
					continue;
				}
				return false;
			} catch (Exception bad) {
				return false;
			}
		}
		return true;
	}

	private String[] getMediaIDs(DataFile[] objects) {
		String[] checkbox = new String[objects.length];
		for (int i = 0; i < checkbox.length; i++) {
			checkbox[i] = objects[i].getString("[0x0088][0x0130]");
		}
		return checkbox;
	}

	/**
	 * Returns the server of the file's source URL, or the loopback address if the URL cannot be
	 * read.
	 */
	private String getSourceIP(DataFile ass) {
		try {
			DicomURL assmeth = new DicomURL(ass.getString("Source.url"));
			return assmeth.getServer();
		} catch (Exception bad) {
			return "127.0.0.1";
		}
	}

	/**
	 * Asks for login details and runs the transfer dialogue, asking again while the server rejects
	 * the login.
	 */
	private void doAdacNativeTransfer(String fetchIP, String[] media) {
		pwd = new PasswordDialogue(NCaseUI.getParentFrame(this), "FTP access required to " + fetchIP);
		pwd.setUserName(NCaseUI.getString("Adac.srcUser", "admin"));
		// The password entered last is reused for the rest of the session; only the user name is
		// saved to local properties.
		pwd.setPassword(adacPassword != null ? adacPassword : NCaseUI.getString("Adac.srcPW", ""));
		boolean retryPassword = true;
		while (retryPassword && pwd != null) {
			// move to suit current container size
			Dimension pwdSize = pwd.getSize();
			Dimension thisSize = getSize();
			Point thisOrigin = new Point(0, 0);
			SwingUtilities.convertPointToScreen(thisOrigin, this);

			// Centres the dialogue over this pane: at screen (100,50), size 800x600 and a 300x200
			// dialogue, it goes to (350,250).
			pwd.setLocation(thisOrigin.x + (thisSize.width - pwdSize.width) / 2, thisOrigin.y + (thisSize.height - pwdSize.height) / 2);
			pwd.setHeader(fetchIP);
			pwd.setPrompt("ADAC Native Archive");
			pwd.setVisible(true);
			// A null user name means the dialogue was cancelled, and pwd is null if collapseDialog
			// closed it meanwhile.
			if (pwd == null || pwd.getUserName() == null) {
				return;// cancelled
			}
			String pwAsString = new String(pwd.getPassword());
			String pwUser = pwd.getUserName();
			NCaseUI.addProperty("Adac.srcUser", pwUser);
			adacPassword = pwAsString;
			try {
				NCaseUI.saveLocalProps();
			} catch (Exception neglect) {
			}

			// The password dialogue is disposed only after its details are read and the transfer
			// dialogue is built.
			atd = new AdacTransferDialogue(NCaseUI.getParentFrame(this), fetchIP, pwUser, pwAsString, media);
			// dispose pwd first
			pwd.dispose();
			pwd = null;
			// move to suit current container size
			Dimension atdSize = atd.getSize();
			atd.setLocation(thisOrigin.x + (thisSize.width - atdSize.width) / 2, thisOrigin.y + (thisSize.height - atdSize.height) / 2);
			atd.setVisible(true);

			// A failed source login opens a new password dialogue with the same user name, and the
			// loop shows it again.
			retryPassword = atd.srcLoginFailed();
			atd.dispose();
			atd = null;
			if (retryPassword) {
				pwd = new PasswordDialogue(NCaseUI.getParentFrame(this), "FTP access required to " + fetchIP);
				pwd.setUserName(pwUser);
			}
		}
	}

	// show or hide the local database
	public void setLocalDBVisible(boolean enable) {
		if (query != null) {
			query.enableLocalDB(enable);
		}
	}

	public void showDataSources(boolean visible) {
		if (query != null)
			query.showDataSources(visible);
	}

	/**
	 * Hides and disposes any dialogue still open, so its waiting caller finds a null field.
	 */
	public void collapseDialog() {
		if (pwd != null) {
			pwd.setVisible(false);
			pwd.dispose();
			pwd = null;
		}
		if (atd != null) {
			atd.setVisible(false);
			atd.dispose();
			atd = null;
		}
		if (dpd != null) {
			dpd.setVisible(false);
			dpd.dispose();
			dpd = null;
		}
	}

	public void setAutoWildcardNames(boolean auto) {
		if (query != null) {
			query.setAutoWildcardNames(auto);
		}		
	}

	/**
	 * Climbs the parent chain until a component is a tab of this pane, and returns -1 when it
	 * reaches this pane or a non-Swing parent.
	 */
	protected int getIndexOfContainedComponent(JComponent in) {
		// look up chain for an index
		int ndx = -1;
		while (in != null && ((ndx = indexOfComponent(in)) < 0 && in != this)) {
			Container parent = in.getParent();
			if (parent instanceof JComponent) {
				in = (JComponent) parent;
			} else {
				in = null;
			}
		}
		return ndx;
	}

	// THREAD FOR RENDERING
	class ProtocolLoader implements DataFileListener, Runnable {
		/**
		 * Passes the files of a finished load to a protocol manager on the Swing thread.
		 */
		protected Protocol p;
		protected ProtocolManager pm;
		protected DataFile[] files;

		ProtocolLoader(ProtocolManager pm, Protocol p) {
			this.p = p;
			this.pm = pm;
		}

		public void dataUpdate(DataFileEvent e) {
			// Only event id 0 carrying a Vector delivers files; ids 5, 9 and 10 are ignored and
			// any other id is logged.
			if (e.eventId == 5) {
				return;
			} else if (e.eventId == 10) {
				return;
			} else if (e.eventId == 9) {
				// do nothing
				return;
			} else if (e.eventId != 0) {
				System.out.println("Study Selector.dataUpdate unexpected = " + e.eventId);
				return;
			}

			if (e.data instanceof Vector == false)
				return;

			Vector data = (Vector) e.data;
			files = new DataFile[data.size()];
			for (int i = 0; i < files.length; i++) {
				files[i] = (DataFile) (data.elementAt(i));
			}
			// The array is filled first, then run applies it on the Swing thread.
			SwingUtilities.invokeLater(this);
		}

		public void run() {
			// Because run executes through invokeLater, this renames the event dispatch thread
			// itself.
			Thread.currentThread().setName("StudySelector-protocol loader");
			pm.setDataFiles(files);
		}
	}

	// THREAD FOR RENDERING
	class SplashLoader implements DataFileListener, Runnable {
		/**
		 * Passes loader events to a viewer page, setting file lists on the Swing thread.
		 */
		protected ContentRenderer page;
		protected Vector files;

		SplashLoader(ContentRenderer page) {
			this.page = page;
		}

		public void dataUpdate(DataFileEvent e) {
			// Events with id 5 go straight to the page on the loader's thread.
			if (e.eventId == 5) {
				page.dataUpdate(e);
				return;

			}

			// A file list is kept and applied later on the Swing thread; any other event goes to
			// the page at once.
			if (e.data instanceof Vector) {
				files = (Vector) e.data;
				SwingUtilities.invokeLater(this);
			} else {
				page.dataUpdate(e);
			}
		}

		public void run() {
			Thread.currentThread().setName("StudySelector-splash loader");
			try {
				// A failure setting the data is traced with the files and page, and does not
				// escape to the event thread.
				page.setDataSet(files);
			} catch (Exception setter) {
				NCaseUI.trace("StudySelector.SplashLoader", "setDataSet:" + setter + "<" + files + " for " + page + ">", 2);
			}
		}
	}

	/**
	 * Turns a missing class into NoClassDefFoundError, so callers need not handle the checked
	 * exception.
	 */
	static Class classForName(String classname) {
		try {
			return Class.forName(classname);
		} catch (ClassNotFoundException cnfe) {
			throw new NoClassDefFoundError(cnfe.getMessage());
		}
	}

}
