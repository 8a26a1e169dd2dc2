package ncase.query;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLayeredPane;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import ncase.mail.MailComposer;
import ncase.swing.ButtonBarContainer;
import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.ImageSelectionListener;
import ncase.swing.NextPrevious;
import ncase.swing.PukkaApp;
import ncase.swing.ScreenFormatIcon;
import ncase.swing.SplashPage;
import ncase.swing.ToolBarManager;
import ncase.swing.Tv;
import ncase.swing.TvContainer;
import ncase.swing.TvMenu;
import ncase.swing.TvPane;
import ncase.swing.colour.ColorBarContainer;
import ncase.util.DataFile;
import ncase.util.DialogGenerator;
import ncase.util.NCaseUI;
import ncase.util.RasterDimension;
import ncase.util.WindowPreset;

public class ExplorerTool extends JPanel 
	implements PukkaApp, ActionListener, ImageSelectionListener, ToolBarManager,
		DialogGenerator, PropertyChangeListener, DisplayPageListener
	{
	//----------------------attributes----------------------
	private StudySelector studies;
	private ExplorerToolControls control;
	private TvModeControls cursorModes;
	private ActionListener desktop;
	private ExplorerOptions options;
	private ButtonBarContainer bars;
	private TransferManager copier;
	private boolean queriesStarted = false;
	private ncase.query.FullScreen fullscreen;
		
	//----------------------methods----------------------

	/**
	* Constructor.
	*/
	public ExplorerTool ()
		{
		super ();
		// With no layout manager, doLayout below does all positioning.
		this.setLayout (null);
		//create the toolbar
		bars = new ButtonBarContainer ();
		bars.addPropertyChangeListener (this);
		this.add (bars);
		//first component
		control = new ExplorerToolControls (this, NCaseUI.getBoolean ("Mail.enabled", true));
		bars.addButtonBar (control, "Explorer", 0);
		//second component
		cursorModes = new TvModeControls (this);
		// Stays disabled until selectionUpdate finds visible series.
		cursorModes.setButtonsEnabled (false);
		bars.addButtonBar (cursorModes, "Cursors", 1);
		//create the actual data
		studies = new StudySelector ();
		studies.setActionListener (this);
		studies.setSelectionListener (this);
		this.add (studies);
		//synch the controls
		cursorModes.setDragMode (studies.getDragMode (), studies.getDragType ());
		this.selectionUpdate ();
		}
		
	/**
	* Override.
	*/
	public void doLayout ()
		{
		Dimension size = this.getSize ();
		Dimension pref = bars.getPreferredSize ();
		bars.setBounds (0, 0, size.width, pref.height);
		// The bar takes its preferred height across the full width and the study view fills the
		// rest.
		studies.setBounds (0, pref.height, size.width, size.height - pref.height);
		}
		
	/**
	* Listen for close/goto.
	*/
	public void setDesktopListener (ActionListener al)
		{
		desktop = al;
		studies.setDesktopListener (al);
		}
		
	/**
	* Add a query parameter.
	*/
	public void addQueryParameter (String source, String qLevel, String value)
		{
		studies.addQueryParameter (source, qLevel, value);
		}
		
	/**
	* Called to start the actual queries after a short delay.
	*/
	public void submitQueries ()
		{
		// One-shot, one-second delay; the tick comes back through actionPerformed, which starts
		// the queries and sets queriesStarted.
		Timer t = new Timer (1000, this);
		t.setRepeats (false);
		t.start ();
		}
		
	/**
	* Link into app framework.
	*/
	public String getName ()
		{
		return "Dicom Explorer Pukka-J";
		}
		
	/**
	* Disconnect.
	*/
	public void dispose ()
		{
		if (copier != null) 
			{
			copier.dispose ();
			// Clearing the field means a second dispose skips the transfer manager.
			copier = null;
			}
		if (options != null)
			{
			options.dispose ();
			options = null;
			}
		if (fullscreen != null)
			{
			fullscreen.setClient (null, null);
			fullscreen.dispose ();
			fullscreen = null;
			}
		studies.dispose ();
		}
		
	/**
	* Relayout when the toolbar size changes.
	*/
	public void propertyChange (PropertyChangeEvent event)
		{
		String what = event.getPropertyName ();
		// A change in the toolbar's preferred size reruns doLayout through revalidate.
		if ("PreferredSize".equals (what)) 
			{
			this.revalidate ();
			this.repaint ();
			}
		}

	//----------------------main listener----------------------
	
	/**
	* General action listener to propagate functions like
	* print, delete, refresh and report.
	*/
	public void actionPerformed (ActionEvent event)
		{
		// Any Timer event is taken as the start signal, and every other command is ignored until
		// one arrives, so submitQueries must run before toolbar commands do anything.
		if (event.getSource () instanceof Timer)
			{
			queriesStarted = true;
			//initiate the queries
			studies.submitQueries ();
			return;
			}
		else
		if (queriesStarted == false) return;
		//commands only allowed when queries started
		String cmd = event.getActionCommand ();
		// Order matters: exact matches such as "zoom" and "rotate" are tested before the prefixed
		// forms "zoom=X " and "rotate=", and the catch-all "show" prefix near the end only sees
		// commands no earlier branch took.
		if (cmd.equals ("delete"))
			{
			studies.deleteSelection ();
			}
		else
		if (cmd.equals ("print"))
			{
			studies.printSplash ();
			}
		else
		if (cmd.equals ("dprint"))
			{
			studies.dicomPrint ();
			}
		else
		if (cmd.equals ("refresh"))
			{
			studies.submitQueries ();
			}
		else
		if (cmd.equals ("home"))
			{
			studies.closeAll ();
			studies.submitQueries ();
			}
		else
		if (cmd.startsWith ("report="))
			{
			if (control.getReportSelected ())
				{
				studies.setSplashType ("splash");
				control.setReportDisplayed (false);
				}
			else
				{
				// Strips the seven-character "report=" prefix; the template branch below passes
				// the whole command through.
				studies.setSplashType (cmd.substring (7));
				control.setReportDisplayed (true);
				}
			this.selectionUpdate ();
			}
		else
		if (cmd.startsWith ("template="))
			{
			if (control.getReportSelected ())
				{
				studies.setSplashType ("splash");
				control.setReportDisplayed (false);
				}
			else
				{
				studies.setSplashType (cmd);
				control.setReportDisplayed (true);
				}
			this.selectionUpdate ();
			}
		else
		if (cmd.equals ("splitscreen"))
			{
			int there = studies.getDisplayIndex ();
			// Splitting needs a display index above zero; the first part gets about a third, and
			// the selection moves to the page before the split.
			if (there <= 0) return;
			if (studies.isSplit ())
				{
				studies.setSplitAt (0, 0.0);
				control.setIsSplit (false);
				}
			else
				{
				studies.setSplitAt (there, 0.3333);
				studies.setSelectedIndex (there - 1);
				control.setIsSplit (true);
				}
			}
		else
		if (cmd.equals ("stats"))
			{
			// Both calls read the old stats state, so the display and the control are flipped
			// together; swapping the two lines would toggle the display twice.
			studies.showStats (! control.getStatsDisplayed ());
			control.setStatsDisplayed (! control.getStatsDisplayed ());
			}
		else
		if (cmd.equals ("preferences"))
			{
			if (options == null) 
				{
				Frame parent = NCaseUI.getParentFrame (this);
				options = new ExplorerOptions (parent, NCaseUI.getTranslation ("Explorer Options"), NCaseUI.mailServiceEnabled ());
				options.setOptionListener (this);
				}
			NCaseUI.setThrottle (2000);
			options.setVisible (true);
			}
		else
		if (cmd.equals ("scan"))
			{
			//nothing to do
			}
		else
		if (cmd.equals ("selecttab"))
			{
			this.selectionUpdate ();
			}
		else
		if (cmd.equals ("selectdata"))
			{
			this.selectionUpdate ();
			}
		else
		if (cmd.equals ("scrolled"))
			{
			this.scrollUpdate ();
			}
		else
		if (cmd.equals ("disposefs"))
			{
			// These early returns, and those for split and full screen, skip the
			// setSplitScreenOption call at the end of this method.
			if (fullscreen == null) return;
			fullscreen.setClient (null, null);
			if (fullscreen.isVisible ()) fullscreen.hide ();
			}
		else
		if (cmd.equals ("fullscreen"))
			{
			// Only a source inside a SplashPage can go full screen; maxParent only gates this and
			// supplies the title, and the event source itself becomes the client.
			JComponent maxParent = getMaximizableParent (event.getSource ());
			if (maxParent == null) return;
			String title = "FullScreen"; //default
			if (maxParent instanceof ContentRenderer) title = ((ContentRenderer) maxParent).getTitle (false);
			if (fullscreen != null)
				{
				// A second "fullscreen" command while the view is showing only hides it.
				if (fullscreen.isVisible ())
					{
					fullscreen.hide ();
					return;
					}
				else fullscreen.setClient (title, (JComponent) event.getSource ());
				}
			else fullscreen = new ncase.query.FullScreen (title, (JComponent) event.getSource ());
			NCaseUI.setThrottle (4000);
			fullscreen.show ();
			}
		else
		if (cmd.equals ("selectmail"))
			{
			this.selectionUpdate ();
			}
		else
		if (cmd.equals ("window"))
			{
			studies.setDragMode (1);
			}
		else
		if (cmd.equals ("zoom"))
			{
			studies.setDragMode (2);
			}
		else
		if (cmd.startsWith ("overlay"))
			{
			// "overlay" is seven characters, so substring(8) also skips one separator; the command
			// must carry at least that separator or substring throws. The same holds for "measure"
			// below.
			studies.setDragMode (5, cmd.substring (8));
			cursorModes.setDragMode (5);
			}
		else
		if (cmd.equals ("slice"))
			{
			studies.setDragMode (8);
			}
		else
		if (cmd.startsWith ("measure"))
			{
			studies.setDragMode (7, cmd.substring (8));
			cursorModes.setDragMode (7);
			}
		else
		if (cmd.equals ("back-se"))
			{
			studies.stepCurrentSeries (-1);
			}
		else
		if (cmd.equals ("forward-se"))
			{
			studies.stepCurrentSeries (1);
			}
		else
		if (cmd.equals ("back-im"))
			{
			studies.stepCurrentImage (-1);
			}
		else
		if (cmd.equals ("forward-im"))
			{
			studies.stepCurrentImage (1);
			}
		else
		if (cmd.startsWith ("tools"))
			{
			// "tools" is five characters, so substring(6) skips it plus one separator before
			// looking for "Standard".
			if (cmd.substring (6).startsWith ("Standard"))
				control.setVisible (!control.isVisible ());
			else
				cursorModes.setVisible (!cursorModes.isVisible ());
			}
		else
		if (cmd.startsWith ("zoom=X "))
			{
			// Double.valueOf throws NumberFormatException on text it cannot parse; the same
			// applies to "rotate=" and to Integer.parseInt under "dragmode=".
			double scale = Double.valueOf (cmd.substring (7)).doubleValue ();
			studies.doZoom (scale);
			}
		else
		if (cmd.startsWith ("Preset="))
			{
			studies.setWindowPreset (new WindowPreset (cmd.substring (7)));
			}
		else 
		if (cmd.equals ("EditPresets"))
			{
			studies.startPresetEditor ();
			}
		else
		if (cmd.equals ("rotate"))
			{
			studies.doRotate (90.0);
			}
		else
		if (cmd.startsWith ("rotate="))
			{
			double degs = Double.valueOf (cmd.substring (7)).doubleValue ();
			studies.doRotate (degs);
			}
		else
		if (cmd.equals ("mirrorx"))
			{
			studies.doMirror (0);
			}
		else
		if (cmd.equals ("mirrory"))
			{
			studies.doMirror (1);
			}
		else
		if (cmd.equals ("pan"))
			{
			studies.setDragMode (3);
			}
		else
		if (cmd.equals ("rearrange"))
			{
			studies.setDragMode (4);
			}
		else
		if (cmd.startsWith ("select="))
			{
			studies.setDragMode (6, cmd.substring (7));
			cursorModes.setDragMode (6);
			}
		else
		if (cmd.startsWith ("dragmode="))
			{
			int drag = Integer.parseInt (cmd.substring (9));
			cursorModes.setDragMode (drag);
			studies.setDragMode (drag, null);
			}
		else
		if (cmd.startsWith ("triangulate"))
			{
			if (cmd.startsWith ("triangulate="))
				studies.setTriangulate (new Boolean (cmd.substring (12)));
			else
				studies.setTriangulate (! studies.triangulationSelected ());
			}
		else
		if (cmd.startsWith ("setmatrix"))
			{
			if (cmd.startsWith ("setmatrix="))
				studies.setPreferredMatrix (cmd.substring (10));
			else
				studies.setPreferredMatrix ("2*1");
			this.selectionUpdate (); //update the layout ico
			}
		else
		if (cmd.startsWith ("screenformat"))
			{
			if (cmd.startsWith ("screenformat="))
				studies.setPreferredLayout (cmd.substring (13));
			else
				studies.setPreferredLayout ("2*1");
			}
		else
		if (cmd.equals ("cancel"))
			{
			studies.reportActionPerformed (event);
			}
		else
		if (cmd.equals ("dataupdated"))
			{
			Object source = event.getSource ();
			if (source instanceof MailComposer)
				{
				//create if needed
				if (options == null) 
					{
					Frame parent = NCaseUI.getParentFrame (this);
					options = new ExplorerOptions (parent, NCaseUI.getTranslation ("Explorer Options"), NCaseUI.mailServiceEnabled ());
					options.setOptionListener (this);
					}
				MailComposer mc = (MailComposer) source;
				//synchronize display with propeties
				Rectangle rect = mc.getImageBounds ();
				options.setImageResolution (rect.width, rect.height);
				options.setRealImageSize (mc.getUncompressedImageSize ());
				options.setImageSize (mc.getCompressedImageSize ());
				}
			}
		else
		if (cmd.startsWith ("quality=") ||
		cmd.startsWith ("encrypt") ||
		cmd.startsWith ("imagetype") ||
		cmd.startsWith ("show") ||
		cmd.startsWith ("imagesize="))
			{
			studies.reportActionPerformed (event);
			}
		//synch up the data
		this.setSplitScreenOption ();
		}
		
	/**
	* Enable/disable buttons.
	*/
	public void selectionUpdate ()
		{
		int count = studies.getTotalVisibleSeriesCount ();
		int all = studies.getSeriesCount ();
		boolean okVol = studies.currentIsReformatable ();
		boolean okTrig = studies.currentIsTriangulatable ();
		//explorer controls
		control.setPrintEnabled (count > 0);
		control.setReportDisplayed (studies.currentIsReport ());
		// Stays enabled while a report is shown even with no visible series, so the report can
		// still be switched off.
		control.setReportEnabled (count > 0 || studies.currentIsReport ());
		control.setReportableData (studies.getDisplayedDataSet ());
		//cursor modes
		cursorModes.setButtonsEnabled (count > 0);
		cursorModes.setArrangeEnabled (count > 1);
		cursorModes.setFormatEnabled (! studies.triangulationSelected () && all > 1);
		cursorModes.setMatrixEnabled (okVol);
		cursorModes.setImageOpsEnabled (count > 0 && studies.currentIsImage () && ! studies.triangulationSelected ());
		cursorModes.setTriangulationEnabled (okTrig);
		cursorModes.setTriangulated (studies.triangulationSelected ());
		//series scrolling
		this.scrollUpdate ();
		//doesn't need queries to determine this
		int maxVisible = studies.getVisibleSeriesCount ();
		String preferred;
		switch (maxVisible)
			{
			// Two visible gives "1x1", one uses a raster sized to the full series count, and
			// anything else gives "2x1".
			case 2: preferred = "1x1"; break;
			case 1:
				RasterDimension seriesRaster = new RasterDimension (all);
				preferred = seriesRaster.width + "x" + seriesRaster.height;
				break;
			default: preferred = "2x1"; break;
			}
		cursorModes.setDefaultSeriesLayout (preferred, new ScreenFormatIcon (preferred));
		//images
		if (okVol)
			{
			//!!when scrolled a little, full layout for 2 is 1x1 (not 2x1)
			int maxVisibleIm = studies.getVisibleImageCount (); //returns number on the current page
			int all_visible_images = studies.getCurrentImageCount ();
			switch (maxVisibleIm)
				{
				case 2: preferred = "1x1"; break;
				case 1:
					RasterDimension imageRaster = new RasterDimension (all_visible_images);
					preferred = imageRaster.width + "x" + imageRaster.height;
					break;
				default: preferred = "2x1"; break;
				}
			cursorModes.setDefaultImageLayout (preferred, new ScreenFormatIcon (preferred));
			}
		}
		
	/**
	* Enable/disable scrolling buttons.
	*/
	private void scrollUpdate ()
		{
		boolean showSeBack = false, showSeForward = false;
		boolean showImBack = false, showImForward = false;
		int allsims = studies.getCurrentImageCount ();
		int viewIx = studies.getNumVisTvs ();
		int allIx = studies.getNumTvs ();
		if (viewIx < allIx)
			{
			// Offset runs from 0 to all minus visible; e.g. 10 Tvs with 4 visible at offset 6
			// enables back but not forward, since 6 is not below 6. Images follow the same rule.
			int offset = studies.getTvOffset ();
			if (offset > 0) showSeBack = true;
			if (offset < allIx - viewIx) showSeForward = true;
			}
		viewIx = studies.getVisibleImageCount ();
		if (viewIx < allsims)
			{
			int imageOffset = studies.getCurrentImageOffset ();
			if (imageOffset > 0) showImBack = true;
			if (imageOffset < allsims - viewIx) showImForward = true;
			}
		control.setNavigation (showSeBack, showSeForward, showImBack, showImForward);
		}
		
	/**
	* Baud limiting.
	*/
	public void repaint ()
		{
		// Every repaint of this panel first sets the throttle to 1000.
		NCaseUI.setThrottle (1000);
		super.repaint ();
		}
		
	//----------------------selection listener----------------------

	/**
	* Listener for selection in the tv's.
	*/
	public void selectionChanged (Object tv, Vector selection)
		{
		// The transfer manager is created lazily on the first selection and is never created when
		// "Query.only" is set.
		if (! NCaseUI.getBoolean ("Query.only"))
			{
			if (copier == null)
				{
				Frame parent = NCaseUI.getParentFrame (this);
				copier = new TransferManager (parent, NCaseUI.getTranslation ("Copying") + "...");
				studies.setTransferManager (copier);
				}
			control.setDeleteEnabled (studies.anySelectionDeletable ());
			}
		}
		
	/**
	* Hide all open dialogs.
	*/
	public void collapseDialog ()
		{
		if (options != null && options.isVisible ()) options.setVisible (false);
		if (copier != null && copier.isVisible ()) copier.setVisible (false);
		if (fullscreen != null && fullscreen.isVisible ()) fullscreen.hide ();
		}
		
	/**
	* Override.
	*/
	public JMenu getToolsMenu ()
		{
		String[] cmds = {"Standard Buttons", "Image Modes" };
		String[] icos = new String[cmds.length];
		//show it - so user can turn it off
		if (control.isVisible ()) icos[0] = "on.gif"; else icos[0] = "off.gif";
		if (cursorModes.isVisible ()) icos[1] = "on.gif"; else icos[1] = "off.gif";
		return new TvMenu ("Tools", "tools.gif", cmds, icos, this, null, 0, 0);
		}
		
	/**
	* Synch disabled state of split screen.
	*/
	private void setSplitScreenOption ()
		{
		control.setIsSplit (studies.isSplit ());
		int there = studies.getDisplayIndex ();
		// Split screen is offered only when the display index is above zero, matching the split
		// command's own check.
		control.setSplitEnabled (there > 0);
		studies.setSplitEnabled (there > 0);
		}
		
	/**
	* Get maximizable parent.
	*/
	private JComponent getMaximizableParent (Object source)
		{
		//first of all, source must be a JComponent
		if ((source instanceof JComponent) == false) return null;
		JComponent jc = (JComponent) source;
		//don't want full screen of splash container if it is inside
		//a mail content viewer
		SplashPage att = null;
		Container parent;
		// Walks up the ancestors until a SplashPage is found, stopping at the first one that is
		// not a JComponent; with no SplashPage the result is null.
		while ((parent = jc.getParent ()) != null)
			{
			if (parent instanceof SplashPage)
				{
				att = (SplashPage) parent;
				break;
				}
			if ((parent instanceof JComponent) == false) break;
			jc = (JComponent) parent;
			}
		//att will be null or the enclosing splash page
		if (att != null)
			{
			Object pagebreak = att.getParentReport ();
			// A splash page inside a mail content viewer maximises the whole viewer instead of the
			// page.
			if (pagebreak instanceof MailContentViewer) jc = (JComponent) pagebreak;
			else jc = att;
			}
		else jc = null;
		return jc;
		}

	//----------------------display page listener----------------------

	public void dataLoaded (Component component)
		{}

	public void dataUpdated (Component component)
		{}

	/**
	* Close the current splash page, hiding the full screen view.
	*/
	public void pageRemoved (Component component)
		{
		if (fullscreen != null && fullscreen.isVisible ()) fullscreen.hide ();
		studies.closeCurrentSplash ();
		}

	/**
	* Close everything, hiding the full screen view.
	*/
	public void closeAll ()
		{
		if (fullscreen != null && fullscreen.isVisible ()) fullscreen.hide ();
		studies.closeAll ();
		}

	/**
	* This is really just a container that can be compared with a single clients ViewContainer
	* Either has 1 ViewContainer and 0 or more tvpanes or 1 or many TvTvPanes
	* If 1 or many tvpanes, we want to monitor forward and back to get the next tv and 
	* borrow it's stuff.
	* 
	* The nextprevious buttons are dynamically layed out if the client cycles outside of 
	* its parent JPanel
	*/
	private static class FullScreen extends JDialog implements WindowListener, ActionListener
		{
		private final ExplorerTool owner;
		//--------------------
		private JComponent client;
		private boolean clientAdded;
		private Dimension fs;
		private JLayeredPane layers;
		private JScrollPane blank;
		private TvContainer copy;
		private ExplorerTool et;
		private NextPrevious buttons;

		public FullScreen (ExplorerTool owner, String title, JComponent comp, ExplorerTool et)
			{
			// Non-modal with no owner frame, so the rest of the application stays usable while it
			// shows.
			super ((Frame) null, title, /*modal*/false);
			this.owner = owner;
			client = comp;
			this.et = et;
			fs = Toolkit.getDefaultToolkit ().getScreenSize ();
			setBounds (0, 0, fs.width, fs.height);
			this.addWindowListener (this);
			//make a blank, and add a listener for next/previous
			copy = new TvContainer (true);
			blank = new JScrollPane (copy);
			blank.setPreferredSize (fs);	//scroll bars
			buttons = new NextPrevious (this);
			FSButtonContainer bc = new FSButtonContainer (this, buttons);
			FSLayeredContainer container = new FSLayeredContainer (this);
			container.add (blank);
			// Index 0 puts the button bar in front of the scroll pane; both are non-opaque layers
			// the same size as the screen.
			container.add (bc, 0); //buttons in front
			container.setBounds (0, 0, fs.width, fs.height);
			container.setPreferredSize (fs);
			this.setContentPane (container);
			this.pack ();
			}

		public void setClient (String title, JComponent comp)
			{
			client = comp;
			// Forces the next show to rebuild the view for the new client.
			clientAdded = false; //we changed it when nextprev cycled
			if (client != null) this.setTitle (title);
			}
			
		public void show ()
			{
			if (clientAdded == false) this.addClient ();
			super.show ();
			}

		private void addClient ()
			{
			/**
			* A client is a TvContainer (from a report mvc splashpage)
			* a ContrastTV            (from a STV multiform)				ignore
			* a TvPane                (from a TvContainer multiform)
			*
			* We are basically passed a view container stripped of it's parent panel
			* that's OK except we need to see if there is range info; if so, it is
			* not coming down in documents; big deal.
			* 
			* We could    do this from the parents container if it is a TV
			* using      SwingUtilities.getAncestorOfClass (Tv.class, where);
			* if the tv has 1 pane it must have come from a report
			* (since we don't allow scanline arrangements of multiframe)
			*
			* Thus - the blank never gets replaced, we just populate it
			* We add no buttons != 1 child
			* We add no ColorBar if no window listener available (ContainerPane)
			*/
			if (client == null) return;
			if (clientAdded) return;
			clientAdded = true;
			this.setBounds (0, 0, fs.width, fs.height);
			DataFile documents = null;
			ColorBarContainer colorBar = null;
			java.util.Vector dataSet = new java.util.Vector ();
			//ask the parent how many children
			boolean cycle = false;
			if (client != null)
				{
				Container parent = client.getParent ();
				if (parent != null)
					{
					// Next/previous buttons appear only when there is somewhere to move: a
					// sibling, or for a lone pane, a sibling Tv.
					cycle = parent.getComponentCount () > 1;
					//if there's only 1 component in the parent and it is a pane
					//then pretend I can cycle if the tv (my ancestor) has more 
					if (! cycle && client instanceof TvPane)
						{
						Tv tv = (Tv) SwingUtilities.getAncestorOfClass (Tv.class, client);
						if (tv != null && tv.getParent () != null)
							cycle = tv.getParent ().getComponentCount () > 1;
						}
					}
				}
			
			if (client instanceof TvPane)
				{
				TvPane tvp = (TvPane) client;
				documents = tvp.getPaneDataFile ();
				DataFile documents_original = tvp.getDataFile ();
				if (documents != null && documents_original != null)
					{
					//there's a real file here - pass the range so we get window/level info
					documents.setMinMax (documents_original.getMinimum (), documents_original.getMaximum ());
					}
				colorBar = tvp.getColorBar ();
				}
			else
			if (client instanceof Tv)
				{
				Tv tv = (Tv) client;
				documents = tv.getDataFile ();
				colorBar = tv.getColorBar ();
				}
			else
				{
				NCaseUI.trace ("ExplorerTool.Fullscreen", "Unexpected client:" + client, 2);
				}
			if (documents != null) dataSet.addElement (documents);
			buttons.setVisible (cycle);
			//make a new container
			copy = new TvContainer (true);
			copy.setDataSet (dataSet, /*repaint*/true);
			blank.setViewportView (copy);
			ColorBarContainer container = copy.getColorBar ();
			// The colour bar is copied only when both the new container and the client supply one.
			if (container != null && colorBar != null)
				{
				container.setDefaultWindowInstalled (true);
				container.copy (colorBar);
				}
			this.repaint ();
			}
		
		public void hide ()
			{
			// Clearing the client means a later show displays nothing new until setClient supplies
			// one.
			clientAdded = false;
			super.hide ();
			client = null;
			}
			
		public void actionPerformed (ActionEvent ev)
			{
			if (client == null) return;
			Container parent = client.getParent ();
			if (parent == null) return;
			int count = parent.getComponentCount ();
			// A Tv with no siblings has nowhere to move.
			if (client instanceof Tv && count < 2) return;
			int ix;
			// Siblings are searched by identity; when the client is the last pane of its Tv,
			// navigation moves on to a neighbouring Tv instead of wrapping inside it.
			for (ix = 0; ix < count; ix++) if (parent.getComponent (ix) == client) break;
			//get the new client based on bounce location
			String cmd = ev.getActionCommand ();
			if ("FSnext".equals (cmd))
				{
				if (client instanceof TvPane && ix + 1 == count)
					{
					//end of list but we can ask our grandparent if there is a next tv
					Tv tv = (Tv) SwingUtilities.getAncestorOfClass (Tv.class, client);
					if (tv != null && tv.getParent () != null)
						{
						parent = tv.getParent ();
						int tvcount = parent.getComponentCount ();
						//no point continuing if not more frames or tiles
						if (tvcount == 1 && count == 1) return;
						for (ix = 0; ix < tvcount; ix++)
							{
							if (parent.getComponent (ix) == tv)
								{
								//found it!we want the next tv's first frame!
								client = ((Tv) parent.getComponent ((ix+1)%tvcount)).getPane (0);
								clientAdded = false;
								this.addClient ();
								return;
								}
							}
						}
					}
				//no TvPanes to navigate
				client = (JComponent) parent.getComponent ((ix+1)%count);
				}
			else
			if ("FSprevious".equals (cmd))
				{
				if (client instanceof TvPane && ix == 0)
					{
					//end of list but we can ask our grandparent if there is a previous
					Tv tv = (Tv) SwingUtilities.getAncestorOfClass (Tv.class, client);
					if (tv != null && tv.getParent () != null)
						{
						parent = tv.getParent ();
						int tvcount = parent.getComponentCount ();
						//no point continuing if not more frames or tiles
						if (tvcount == 1 && count == 1) return;
						for (ix = 0; ix < tvcount; ix++)
							{
							if (parent.getComponent (ix) == tv)
								{
								//found it!we want the previous tv's first frame!
								client = ((Tv) parent.getComponent ((ix+tvcount-1)%tvcount)).getPane (0);
								clientAdded = false;
								this.addClient ();
								return;
								}
							}
						}
					}
				//no TvPanes to navigate
				client = (JComponent) parent.getComponent ((ix+count-1)%count);
				}
			clientAdded = false;
			this.addClient ();
			}
		
		public void windowActivated (WindowEvent e)
			{}
			
		public void windowDeactivated (WindowEvent e)
			{}
			
		public void windowClosed (WindowEvent e)
			{}
			
		public void windowOpened (WindowEvent e)
			{}
			
		public void windowClosing (WindowEvent e)
			{}
			
		public void windowIconified (WindowEvent e)
			{}
			
		public void windowDeiconified (WindowEvent e)
			{}

		//----------------------layering support----------------------

		private static class FSLayeredContainer extends JComponent
			{
			private final FullScreen fullScreen;

			public FSLayeredContainer (FullScreen fullScreen)
				{
				super ();
				this.fullScreen = fullScreen;
				this.setLayout (null);
				this.setOpaque (false);
				}

			/**
			* Size all the same as my size.
			*/
			public void doLayout ()
				{
				Dimension size = this.getSize ();
				// Every child gets the full size, so the button layer covers the whole scroll
				// pane.
				for (int i=this.getComponentCount ()-1;i>=0;i--)
					{
					JComponent jc = (JComponent) this.getComponent (i);
					jc.setBounds (0, 0, size.width, size.height);
					}
				}
			}

		private static class FSButtonContainer extends JComponent
			{
			private final FullScreen fullScreen;

			public FSButtonContainer (FullScreen fullScreen, JComponent jc)
				{
				super ();
				this.fullScreen = fullScreen;
				this.setLayout (null);
				this.setOpaque (false);
				this.add (jc);
				}

			/**
			* Button in top right.
			*/
			public void doLayout ()
				{
				JComponent button = (JComponent) this.getComponent (0);
				Dimension size = this.getSize ();
				Dimension prefButtons = button.getPreferredSize ();
				// Keeps the buttons 64 pixels in from the right edge and 8 down; e.g. a width of
				// 1280 and buttons 100 wide put them at x 1116.
				button.setBounds (size.width - (prefButtons.width + 64),
						8,
						prefButtons.width,
						prefButtons.height);
				}
			}
		}
	}
