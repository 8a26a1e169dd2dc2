/*
 * Shows a volume as a reference image beside axial, coronal and sagittal slice views, and keeps
 * all of them on one shared 3D position. setDataSet starts the load. Load progress, MIP frames and
 * the sagittal-then-coronal reformats all come back through dataUpdate, which builds the views
 * with initDisplay, animates the MIP and finally adds scrollable slice strips. The position is
 * held as fractions axial, coronal and sagittal in 0..1. Crosshair moves and strip scrolls both go
 * through setAxialLimits, which regroups the slices, moves every crosshair and, for the
 * cross-section reference, redraws the isometric picture that getXSection builds with TiltedImage.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorScale;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.ImageFile;
import ncase.util.Mip;
import ncase.util.Modality;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.WindowPreset;

//  Orthogonal axial, coronal and sagittal views with a MIP or
//  cross-section reference image
public class TriangulationTv extends TvContainer
		implements DataFileListener, CrosshairListener, TvListener,
		TvMenuGenerator, ActionListener, Runnable, OverlayObjectListener
{
	/**
	 * Tilt kinds passed to TiltedImage; doTilt picks its pixel mapping from them.
	 */
	public static final int AXIAL = 0;
	public static final int SAGITTAL = 1;
	public static final int CORONAL = 2;

	/**
	 * Labels for the reference submenu. makeMenu indexes active[] by position in this array, and
	 * referenceGifs holds the icon for the same position.
	 */
	private static final String[] referenceChoices = {
		"Maximum Intensity Projection", "Cross-Section", "Planar", "3D Surface" };
	private static final String[] referenceGifs = {
		"mip.gif", "xs.gif", "planar.gif", "surface.gif" };

	/**
	 * Both are about 0.7071, the square root of two over two. getXSection uses them to project
	 * edges and stack height at 45 degrees, so a 256-pixel edge becomes about 181 drawn pixels.
	 */
	private static final double COS45 = 0.707106781;
	private static final double SIN45 = 0.707106781;

	/**
	 * Reference image kinds. createReferenceView draws CROSS_SECTION specially and shows the MIP
	 * for every other value.
	 */
	public static final int MIP = 0;
	public static final int CROSS_SECTION = 1;
	public static final int SURFACE = 2;
	public static final int PLANAR = 3;

	/**
	 * Kind of picture shown in referenceTv. The reference submenu switches it, and dataUpdate,
	 * tvActionPerformed and setAxialLimits read it to decide whether MIP frames or cross-section
	 * redraws apply.
	 */
	private int referenceImageType = MIP;
	private Tv referenceTv;
	private Tv axialTv;
	private Tv coronalTv;
	private Tv sagittalTv;
	OverlayObject referenceLabel;
	/**
	 * rawData is the file as supplied and is what the head-to-feet and reverse actions transform.
	 * axialData is derived from it by getStandardOrientation and is what every view reads.
	 */
	private ImageFile rawData;
	private ImageFile axialData;
	/**
	 * MIP volume for the reference view. It is null until the MIP branch of createReferenceView
	 * creates it, and it is disposed when the slices are transformed.
	 */
	private Mip mipIfl;
	private double pixelWidth;
	private double pixelHeight;
	/**
	 * initDisplay sets this to pixelWidth first, then replaces it with the stored value when that
	 * parses as a number.
	 */
	private double sliceThickness;
	/**
	 * Sagittal and coronal reformats for the scrollable strips. Sagittals are computed first, and
	 * coronals start only when sagIfl reports 100 percent.
	 */
	private ImageFile sagIfl;
	private ImageFile corIfl;
	/**
	 * xCrosshair sits on the reference image as plane 0. The other three sit on the axial, coronal
	 * and sagittal panes as planes 1, 2 and 3; crosshairUpdate switches on these values.
	 */
	private Crosshair xCrosshair;
	private Crosshair axialCrosshair;
	private Crosshair coronalCrosshair;
	private Crosshair sagittalCrosshair;
	/**
	 * Current position as fractions of the stack height, dimension[1] and dimension[0]
	 * respectively; 0.5 is the centre.
	 */
	private double axial;
	private double coronal;
	private double sagittal;
	/**
	 * The single outside listener that receives crosshair events which started in this view.
	 */
	private CrosshairListener crossListener;
	/**
	 * Kept between getXSection calls, so a redraw only resets their scale and angle.
	 */
	private TiltedImage tiltedAxial;
	private TiltedImage tiltedCoronal;
	private TiltedImage tiltedSagittal;

	public

	TriangulationTv()
	{
	}

	public

	TriangulationTv(boolean showcolorbar)
	{
		super(showcolorbar);
	}

	/**
	 * Clears the previous views and cached reformats, then loads the first entry of files in
	 * standard orientation. The colour bar range is set from the data's true min and max before
	 * loading, so the views created later share it.
	 */
	public void
	setDataSet(Vector files, boolean oneStudy, Vector keyImages)
	{
		resetTvs();

		ColorBarContainer colorbar = getColorBar();
		this.mipIfl = null;
		this.corIfl = null;
		this.sagIfl = null;
		this.referenceLabel = null;
		this.oneStudy = oneStudy;

		setTvFormat(4);
		getTvSet().setRotateEnabled(false);
		getTvSet().setReformatEnabled(false);
		getTvSet().setMenuGenerator(this);

		//  We take the first data set
		this.rawData = (ImageFile)files.elementAt(0);

		//  Data in standard orientation
		this.axialData = getStandardOrientation(rawData);

		//  Set up colorbar min/max before loading
		if(colorbar != null)
			colorbar.setMinMax(this,
				axialData.getTrueMin(), axialData.getTrueMax(), 0);

		// When loadData returns non-null the display is built at once. Otherwise initDisplay runs
		// later, from dataUpdate, when a load event reports 100 percent.
		if(axialData.loadData(this) != null)
			initDisplay();
	}

	/**
	 * Every display index maps to the same axial data.
	 */
	public DataFile
	getTvDataFile(int display)
	{
		return axialData;
	}

	/**
	 * Routes progress by source: MIP frames first, then the sagittal reformat, then the coronal
	 * reformat, and last the load of axialData. Each of the first three branches returns, so the
	 * event-id checks below only see other sources.
	 */
	public void
	dataUpdate(DataFileEvent e)
	{
		if(e.eventSource == mipIfl)
		{
			// MIP frames that arrive after a switch to cross-section are ignored.
			if(referenceImageType != MIP)
				return;

			// Index of the newest computed angle. With 3 angles done it is 2, the pane that
			// receives this frame.
			int nangle = mipIfl.getAnglesCalculated()-1;

			//  Store frame first time if doing animation
			referenceTv.resetFrame(nangle);

			// At 100 percent the last frame is stored and the cine animation starts unless the
			// reference is in fusion mode. The cine menu, disabled in initDisplay, is then
			// enabled.
			if(e.percentThru == 100)
			{
				//  Just save current image
				((TvPane)referenceTv.
					getTvComponent().getComponent(nangle)).getTvImage(true);

				informTvListeners(new TvEvent(3, this, mipIfl));

				//  Start animation
				if(!referenceTv.getFusionMode())
				{
					//  Make sure layer is set up for animation
					((TvOverlay)getTvSet().getTvLayer(0)).invalidate();

					//  Now start animation
					getTvSet().startCineTimer();
				}

				//  Enable cine menu
				getTvSet().setCineMenuEnabled(true);
			}
			else
			{
				//  Just save frame (unfused)
				((TvPane)referenceTv.
					getTvComponent().getComponent(nangle)).getTvImage(true);

				// While calculation continues, the cine view is held on the newest frame so the
				// projection is seen building up.
				if(!referenceTv.getFusionMode())
					referenceTv.setCineFrame(nangle);

				informTvListeners(new TvEvent(3, this, mipIfl));

				//  Update Z-shapes
				if(!referenceTv.getFusionMode())
				{
					referenceTv.notifyShapeChange();
					repaint();
				}
			}

			return;
		}

		// Finished sagittals start the coronal reformat, whose own progress arrives through the
		// next branch. If starting it fails, the alert is ended.
		if(e.eventSource == sagIfl)
		{
			AlertService alert = getAlertService();

			//  Calculate coronals when sagitals done
			if(e.percentThru >= 100)
			{
				if(alert != null)
					alert.setAlertPercent(this, "Coronals..", 0);

				this.corIfl = new ImageFile();
				try
				{
					axialData.coronalFrames(this, corIfl);
				}
				catch(Exception err)
				{
					System.out.println("Triangulation: bad coronals");
					err.printStackTrace();
					if(alert != null)
						alert.alertDone(this);
				}
			}
			else
			{
				if(alert != null)
					alert.setAlertPercent(this, "Sagittals..", e.percentThru);
			}

			return;
		}

		// When the coronals finish, all three strips are added, each scrolled to the index for the
		// current fraction. Coronal 0.5 with dimension[1] of 256 opens the coronal strip at 128.
		if(e.eventSource == corIfl)
		{
			AlertService alert = getAlertService();

			//  Add slice displays when coronals done
			if(e.percentThru >= 100)
			{
				//  Add isomatrix views
				if(alert != null)
					alert.setAlertPercent(this, "Adding axials..", 0);
				addSliceDisplay("Axials", axialData,
					(int)(this.axial*axialData.numberOfFrames()));
				if(alert != null)
					alert.setAlertPercent(this, "Adding Coronals..", 0);
				addSliceDisplay("Coronals", corIfl,
					(int)(this.coronal*axialData.dimension[1]));
				if(alert != null)
					alert.setAlertPercent(this, "Adding Sagittals..", 0);
				addSliceDisplay("Sagittals", sagIfl,
					(int)(this.sagittal*axialData.dimension[0]));

				if(alert != null)
					alert.alertDone(this);
			}
			else
			{
				if(alert != null)
					alert.setAlertPercent(this, "Coronals..", e.percentThru);
			}

			return;
		}

		// Event ids of 5 and above are ignored, and any id other than 0 is only logged. Id 0
		// carries load progress.
		if(e.eventId >= 5)
			return;

		if(e.eventId != 0)
		{
			System.out.println("TriangulationTv.dataUpdate error = "+e);
			return;
		}

		//  Loading progress
		AlertService alert = getAlertService();
		if(e.percentThru < 100)
		{
			if(alert != null)
				alert.setAlertPercent(this, "Loading..", e.percentThru);
			return;
		}

		if(alert != null)
			alert.alertDone(this);

		// initDisplay creates and adds components, so a call from another thread queues it through
		// run with invokeLater.
		if(SwingUtilities.isEventDispatchThread())
			initDisplay();
		else
			SwingUtilities.invokeLater(this);
	}

	//  ............................................... public, Runnable

	public void
	run()
	{
		// Runs on the event dispatch thread when dataUpdate queues it, and names that thread
		// before building the display.
		Thread.currentThread().setName("Triangulation - loader");
		initDisplay();
	}

	//  ............................................... public, TvMenuGenerator

	/**
		Make the Tv popup menu, with a reference image submenu
		for the reference Tv.
	*/

	public JPopupMenu
	makeMenu(TvObject tv, int x, int y)
	{
		// Starts from the shared Tv menu and adds head-to-feet and reverse items, both handled in
		// actionPerformed. Only the reference Tv also gets the reference image submenu.
		JPopupMenu menu = getTvSet().makeMenu(tv, x, y, true);

		JMenuItem headfeet = new JMenuItem("     "+
			NCaseUI.getTranslation("Rotate Head to Feet"),
			NCaseUI.getIcon("headtofeet.gif"));
		headfeet.setActionCommand("HeadToFeet");
		headfeet.addActionListener(this);
		headfeet.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		menu.add(headfeet);

		JMenuItem reverse = new JMenuItem("     "+
			NCaseUI.getTranslation("Reverse Slice Order"),
			NCaseUI.getIcon("mirrory.gif"));
		reverse.setActionCommand("ReverseFrames");
		reverse.addActionListener(this);
		reverse.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		menu.add(reverse);

		//  If not for reference Tv, just return menu
		if(referenceTv != tv)
			return menu;

		// Only the alternative to the current kind is enabled. In MIP mode that is Cross-Section,
		// and only when the data has cubic pixels; in cross-section mode it is Maximum Intensity
		// Projection. Planar and 3D Surface are never enabled.
		boolean[] active = new boolean[referenceChoices.length];
		if (referenceImageType == MIP)
		{
			//  If cubic pixels available, offer to use
			if(axialData.hasCubicPixels())
				active[1] = true;
		}
		else
			active[0] = true;

		menu.add(
			new TvMenu("Reference Image", "mip.gif",
			referenceChoices,
			active,
			referenceGifs,
			this, tv, x, y));

		return menu;
	}

	/**
		If the popup menu was generated with this class, this method should
		have the effect of closing the whole menu.
	*/

	public void
	collapseMenu()
	{
		getTvSet().collapseMenu();
	}

	//  ............................................... public, ActionListener

	public void
	actionPerformed(ActionEvent e)
	{
		// Handles the popup items, the reference submenu choices, and next or previous slice steps
		// from the Tvs.
		String what = e.getActionCommand();

		// Both slice transforms invalidate everything derived from the data. So the cine timer is
		// stopped, and the MIP, the reformats and each view's data are released before rawData
		// changes.
		if(what.equals("HeadToFeet")
			|| what.equals("ReverseFrames"))
		{
			//  Stop animation
			getTvSet().stopCineTimer();

			//  Clean up memory before recalculating
			if(mipIfl != null)
			{
				mipIfl.dispose();
				mipIfl = null;
			}

			//  Clean out crosshair and Tv
			xCrosshair.reset();
			referenceTv.setScrollableIndex(0);
			referenceTv.setDataFile(null);

			//  Remove displays of pre-calculated views
			if(sagIfl != null)
			{
				sagIfl.dispose();
				sagIfl = null;
			}
			if(corIfl != null)
			{
				corIfl.dispose();
				corIfl = null;
			}

			//  Clean out orthogonal view Tvs
			axialCrosshair.reset();
			axialTv.setDataFile(null);
			coronalCrosshair.reset();
			coronalTv.setDataFile(null);
			sagittalCrosshair.reset();
			sagittalTv.setDataFile(null);

			//  Transform slices from head/in feet/in
			try
			{
				// A failed transform is only traced. In that case the assignment below is skipped
				// and axialData stays as it was, but the views are rebuilt either way.
				if(what.equals("HeadToFeet"))
					rawData.convertHeadInToFeetIn();
				else
					rawData.reverseFrames();

				//  Use new data - (might be rotated)
				axialData = getStandardOrientation(rawData);
			}
			catch(Exception err)
			{
				NCaseUI.trace("TriangulationTv", what+": "+err, 2);
			}

			//  Recalculate
			setAxial(getStackHeight()/2, 1);
			// Views are re-centred at half of each dimension. With sagIfl and corIfl now null, the
			// strips are recalculated the next time setVisibleCellCount runs in the 1*4 format.
			setCoronal(axialData.dimension[1]/2, 1);
			setSagittal(axialData.dimension[0]/2, 1);

			// Recreates the reference in its current kind. For MIP a new Mip is calculated,
			// because mipIfl was cleared above.
			createReferenceView(referenceImageType);
		}
		else if(e.getActionCommand().indexOf("Maximum") > 0)
		{
			// Submenu commands are matched by the word Maximum or Section found after the first
			// character. The reference data is cleared before switching, and the reference
			// crosshair is shown again for MIP.
			referenceTv.setDataFile(null);
			createReferenceView(MIP);
			updateReferenceLabel();
			//  Make sure crosshair is on screen
			xCrosshair.setHidden(false);
			repaint();
		}
		else if(e.getActionCommand().indexOf("Section") > 0)
		{
			// The reference crosshair is hidden in cross-section mode, where the drawn planes
			// themselves show the position.
			xCrosshair.setHidden(true);
			referenceTv.setDataFile(null);
			createReferenceView(CROSS_SECTION);
			updateReferenceLabel();
			repaint();
		}
		else if(e.getActionCommand().equals("next"))
		{
			// Each step moves a crosshair in another view whose axis picks this view's slice.
			// Axial steps move the sagittal crosshair vertically; sagittal and coronal steps move
			// the axial crosshair. Previous uses the opposite sign.
			Tv tv = (Tv)e.getSource();
			if(tv == axialTv)
				sagittalCrosshair.stepY(-1);
			else if(tv == sagittalTv)
				axialCrosshair.stepX(1);
			else if(tv == coronalTv)
				axialCrosshair.stepY(1);
		}
		else if(e.getActionCommand().equals("previous"))
		{
			Tv tv = (Tv)e.getSource();
			if(tv == axialTv)
				sagittalCrosshair.stepY(1);
			else if(tv == sagittalTv)
				axialCrosshair.stepX(-1);
			else if(tv == coronalTv)
				axialCrosshair.stepY(-1);
		}
	}

	//  ............................................... public TvListener

	public void
	tvActionPerformed(TvEvent e)
	{
		// Type 1 carries a new scrollable index from a slice strip; type 2 makes a cross-section
		// reference redraw.
		switch(e.getType())
		{
			case 1:

				// The index is compared with the one derived from the current fraction, so a strip
				// reporting the slice already shown causes no update. With 100 slices, index 30
				// becomes axial 0.3.
				int index = ((Integer)e.getParams()).intValue();
				Tv tv = (Tv)e.getSource();

				//  Use Tv during/after animation
				if(tv == getSliceDisplay("Axials"))
				{
					int oldnum = (int)
						(this.axial*axialData.getStackHeight());
					if(oldnum != index)
					{
						double x = xCrosshair.getHairHeight();
						// Passing false keeps setAxialLimits from scrolling the strips, including
						// the one that sent this index.
						setAxialLimits((double)index/axialData.getStackHeight(),
							x, this.coronal, axialCrosshair.getHairHeight(),
							this.sagittal, axialCrosshair.getHairWidth(), false);
					}
				}
				else if(tv == getSliceDisplay("Coronals"))
				{
					int oldnum = (int)
						(this.coronal*axialData.dimension[1]);
					if(oldnum != index)
					{
						double y = axialCrosshair.getHairHeight();
						// The coronal strip index is a fraction of dimension[1]. The axial
						// crosshair's hair height is kept as the coronal extent.
						double x = ((double)index)/axialData.dimension[1];
						setAxialLimits(this.axial,
							xCrosshair.getHairHeight(),
							x, y,
							this.sagittal, axialCrosshair.getHairWidth(), false);
					}
				}
				else if(tv == getSliceDisplay("Sagittals"))
				{
					int oldnum = (int)
						(this.sagittal*axialData.dimension[0]);
					if(oldnum != index)
					{
						double y = axialCrosshair.getHairWidth();
						// The sagittal strip index is a fraction of dimension[0]. The axial
						// crosshair's hair width is kept as the sagittal extent.
						double x = ((double)index)/axialData.dimension[0];
						setAxialLimits(this.axial,
							xCrosshair.getHairHeight(),
							this.coronal, axialCrosshair.getHairHeight(),
							x, y, false);
					}
				}
				break;

			case 2:

				//  Xsection view needs Tv rewriting
				if (referenceImageType == CROSS_SECTION)
					createReferenceView(referenceImageType);

				break;
		}
	}

	//  ............................................... public, ScreenFormatUI

	public ScreenFormatUI
	getScreenFormatUI(Frame frame)
	{
		return new TomoFormatUI(frame);
	}

	//  ............................................... public,

	/**
		Find an existing Tv for a scrollable display, or create one,
		and set its scrollable index.
	*/

	public void
	addSliceDisplay(String title, ImageFile data, int index)
	{
		//  Get essentials
		JComponent layers = getTvSet().getTvLayer(2);
		TvOverlay overlay = (TvOverlay)
			getTvSet().getTvLayer(1);
		String format   = getTvSet().getLayoutManager().toString();
		ColorBarContainer colorbar = getColorBar();

		//  Automatically gets protocol
		ProtocolUI proto = new ProtocolUI(
			data.getModalityName(), data.subtype);

		//  Make sure overlapped Tvs only created when needed
		Tv tv = getSliceDisplay(title);
		// A Tv is created only when getSliceDisplay finds none whose ID starts with this title and
		// none without an ID. Repeated calls reuse the same strip and only move its scrollable
		// index.
		if(tv == null)
		{
			tv = new Tv(overlay, true, false, proto);
			tv.setAllowAutoOptions(false);
			tv.setID(title);
			tv.setParentColorBar(colorbar);
			tv.setDragSliceListener(this, data.dimension[2]);
			tv.setDataFile(data);
			tv.getLayoutManager().setFormat(1, 4);
			// The page count is three less than the frame count; 60 frames give 57 pages.
			tv.setPages(data.numberOfFrames()-3);
			tv.setScrollbarEnabled(true);

			OverlayObject label = new OverlayObject(tv.getTvComponent(),
				0, title, -1,-1, 8);
			tv.setOverlayObjectLocation(label, new Integer(8));
			label.setIsSnappable(true);
			((TvObject)tv.getTvComponent()).addOverlayObject(label, false);

			layers.add(tv);
		}

		// Index changes from the strip reach tvActionPerformed through this listener.
		tv.setScrollableIndex(index);

		//  Listen for scrollable index changes
		tv.addTvListener(this);
		tv.revalidate();
	}

	public void
	calculateViews()
	{
		//  Get alert service if available
		AlertService alert = getAlertService();
		// Only the sagittal reformat starts here. Its completion in dataUpdate starts the
		// coronals, and their completion adds the strips.
		if(alert != null)
			alert.setAlertPercent(this, "Calculating..", 0);

		try
		{
			//  Make sagittal views
			//  - coronal views done on completion
			this.sagIfl = new ImageFile();

			axialData.sagittalFrames(this, sagIfl);
		}
		catch(Exception e)
		{
			System.out.println("TriangulationTv: bad views");
			e.printStackTrace();
		}
	}

	//  ............................................... public, TvContainer

	public void
	setVisibleCellCount(int nx)
	{
		// The four views are reordered in layer 2 for the chosen layout. 1*4 orders them
		// reference, axial, coronal, sagittal and also shows the strips; 4*1 orders them
		// reference, coronal, sagittal, axial.
		super.setVisibleCellCount(nx); //  Do Tv size adjustments

		JComponent layers = getTvSet().getTvLayer(2);
		TvOverlay overlay = (TvOverlay)
			getTvSet().getTvLayer(1);
		String format = getTvSet().getLayoutManager().toString();
		ColorBarContainer colorbar = getColorBar();

		//  Display main data
		if(format.startsWith("1*4"))
		{
			layers.add(referenceTv, 0);
			layers.add(axialTv, 1);
			layers.add(coronalTv, 2);
			layers.add(sagittalTv, 3);

			//  Set up scrollable displays when row/rows calculated
			if(sagIfl == null || corIfl == null)
			{
				calculateViews();
				return;
			}

			//  Add orthogonal views
			try
			{
				// Each strip is found by title or created, then scrolled to the index for the
				// current fraction.
				addSliceDisplay("Axials", axialData,
					(int)(this.axial*axialData.numberOfFrames()));
				addSliceDisplay("Coronals", corIfl,
					(int)(this.coronal*axialData.dimension[1]));
				addSliceDisplay("Sagittals", sagIfl,
					(int)(this.sagittal*axialData.dimension[0]));
				repaint();
			}
			catch(Exception e)
			{
				System.out.println("TriangulationTv:"+e);
			}
		}
		else if(format.startsWith("4*1"))
		{
			layers.add(referenceTv, 0);
			layers.add(coronalTv, 1);
			layers.add(sagittalTv, 2);
			layers.add(axialTv, 3);
		}

		repaint();
	}

	/**
		Scrollable display windows must have unique DataFiles and
		ID strings to identify them.
	*/

	public Tv
	getSliceDisplay(String id)
	{
        //  See if Tv exists
        int i = 0;
		// Walks the Tv set from index 0 and returns the first Tv whose ID starts with id. A Tv
		// with no ID also matches; it is claimed by being given id. A null Tv or any exception
		// while walking ends the search with null.
		try
		{
			Tv tv;
			do
			{
				tv = getTvSet().getTv(i++);
				String tvid = tv.getID();
				if(tvid == null || tvid.startsWith(id))
				{
					if(tvid == null)
						tv.setID(id);
					return tv;
				}
			} while(tv != null);
		}
		catch(Exception ex) { }
		return null;
	}

	//  ............................................... protected

	/**
		Start display after initial data loaded
	*/

	protected void
	initDisplay()
	{
		// Builds the reference, axial, coronal and sagittal Tvs and gives each orthogonal pane a
		// crosshair. It then starts the MIP reference and places the reference crosshair.
		TvOverlay overlays = (TvOverlay)
			getTvSet().getTvLayer(1);
		JComponent layers = getTvSet().getTvLayer(2);
		ColorBarContainer colorbar = getColorBar();
		ProtocolUI proto = new ProtocolUI(axialData);

		//  Initialize colorbar to current modality defaults
		//  - in case modality has changed

		Modality modality = axialData.getModality();
		// The colour bar takes the modality's mono preference and the protocol's colour scale,
		// falling back to the splash default.
		if(colorbar != null)
		{
			colorbar.setMonochrome(modality.getPrefersMono());
			colorbar.setScale(proto.getIntegerValue("colorScale",
				NCaseUI.getInteger("Splash.colorScale")));
		}

		this.pixelWidth     = axialData.pixelWidth();
		this.pixelHeight    = axialData.pixelHeight();
		// Slice thickness starts as the pixel width and is replaced by the number stored under
		// this key. A missing or non-numeric value throws, is ignored, and leaves the default.
		this.sliceThickness = pixelWidth;
		try
		{
			this.sliceThickness =
				Double.valueOf(axialData.getString("[0x0018][0x0050]")).doubleValue();
		}
		catch(Exception e)
		{
		}

		//  Display 'reference image'
		referenceTv = new Tv(overlays, true, true, proto);
		referenceTv.setParentColorBar(colorbar); //  Share colorbar
		referenceTv.showColorBar(true);
		referenceTv.setID("Reference=MIP");
		referenceTv.setCineSpeed(100);
		getTvSet().setCineMenuEnabled(false);
		layers.add(referenceTv, 0);

		//  Correspond to Crosshair
		this.coronal  = 0.5;
		this.sagittal = 0.5;
		this.axial    = 0.5;

		//  Display axial view - will use drag for axial slices
		axialTv = new Tv(overlays, true, false, proto);
		axialTv.setID("Reference=Axial");
		axialTv.setParentColorBar(colorbar); //  Share colorbar
		// Dragging here steps through getStackHeight slices; the coronal and sagittal views drag
		// through dimension[1] and dimension[0].
		axialTv.setDragSliceListener(this, axialData.getStackHeight());
		axialTv.setFixedMatrix(1);
		axialTv.setScrollbarEnabled(false);
		// Subtype 9 data plays as cine in each orthogonal view.
		if(axialData.subtype == 9)
		{
			//  Animate
			axialTv.setCineSpeed(100);
			axialTv.setCineActive(true);
		}

		layers.add(axialTv, 1);
		// Starts at the middle slice with step 1; with 100 slices that is slice 50.
		this.setAxial(getStackHeight()/2, 1);

		//  Display crosshair on it too
		TvPane pane = (TvPane)((TvObject)axialTv.getTvComponent()).getComponent(0);
		pane.addTvListener(this);
		axialCrosshair = new Crosshair(pane, 3, 2, 3, 0.5, 0.5, 0.0, 0.0);
		axialCrosshair.setPlane(1);
		if(colorbar != null)
			axialCrosshair.map = colorbar.getOverlayColors();
		// Each crosshair is scaled by the two matrix sizes its plane spans and their physical
		// spacings. The axial one spans dimension[0] by dimension[1], in pixel width and pixel
		// height.
		axialCrosshair.setScale(axialData.dimension[0],
			axialData.dimension[1], pixelWidth, pixelHeight);
		axialCrosshair.addParentListener(getTvSet());
		axialCrosshair.addCrosshairListener(this);
		axialCrosshair.setLabels("Sagittal", "Coronal");
		axialCrosshair.setPointMode(getDragMode() == 6);
		addXhair(pane, axialCrosshair);

		//  Display coronal view
		coronalTv = new Tv(overlays, true, false, proto);
		coronalTv.setID("Reference=Coronal");
		coronalTv.setParentColorBar(colorbar); //  Share colorbar
		coronalTv.setDragSliceListener(this, axialData.dimension[1]);
		coronalTv.setFixedMatrix(1);
		coronalTv.setScrollbarEnabled(false);
		if(axialData.subtype == 9)
		{
			//  Animate
			coronalTv.setCineSpeed(100);
			coronalTv.setCineActive(true);
		}
		layers.add(coronalTv, 2);
		this.setCoronal(axialData.dimension[1]/2, 1);

		//  Display crosshair on it too
		pane = (TvPane)((TvObject)coronalTv.getTvComponent()).getComponent(0);
		pane.addTvListener(this);
		coronalCrosshair = new Crosshair(pane, 3, 0, 3, 0.5, 0.5, 0.0, 0.0);
		coronalCrosshair.setPlane(2);
		if(colorbar != null)
			coronalCrosshair.map = colorbar.getOverlayColors();
		// The coronal plane spans dimension[0] by the stack height, with pixel width and slice
		// thickness as spacing.
		coronalCrosshair.setScale(axialData.dimension[0],
			axialData.getStackHeight(), pixelWidth, sliceThickness);
		coronalCrosshair.addParentListener(getTvSet());
		coronalCrosshair.addCrosshairListener(this);
		coronalCrosshair.setLabels("Sagittal", "Axial");
		coronalCrosshair.setPointMode(getDragMode() == 6);
		addXhair(pane, coronalCrosshair);

		//  Display sagittal view
		sagittalTv = new Tv(overlays, true, false, proto);
		sagittalTv.setID("Reference=Sagittal");
		sagittalTv.setParentColorBar(colorbar); //  Share colorbar
		sagittalTv.setDragSliceListener(this, axialData.dimension[0]);
		sagittalTv.setFixedMatrix(1);
		sagittalTv.setScrollbarEnabled(false);
		if(axialData.subtype == 9)
		{
			//  Animate
			sagittalTv.setCineSpeed(100);
			sagittalTv.setCineActive(true);
		}
		layers.add(sagittalTv, 3);
		this.setSagittal(axialData.dimension[0]/2, 1);

		//  Display crosshair on it too
		pane = (TvPane)((TvObject)sagittalTv.getTvComponent()).getComponent(0);
		pane.addTvListener(this);
		sagittalCrosshair = new Crosshair(pane, 3, 0, 2, 0.5, 0.5, 0.0, 0.0);
		sagittalCrosshair.setPlane(3);
		if(colorbar != null)
			sagittalCrosshair.map = colorbar.getOverlayColors();
		// The sagittal plane spans dimension[1] by the stack height and its x axis is inverted.
		// That is why setAxialLimits places it at 1 minus coronal.
		sagittalCrosshair.setScale(axialData.dimension[1],
			axialData.getStackHeight(), pixelHeight, sliceThickness);
		sagittalCrosshair.setXScaleInverted(true);
		sagittalCrosshair.addParentListener(getTvSet());
		sagittalCrosshair.addCrosshairListener(this);
		sagittalCrosshair.setLabels("Coronal", "Axial");
		sagittalCrosshair.setPointMode(getDragMode() == 6);
		addXhair(pane, sagittalCrosshair);

		//  Realize the sagittal Tv image
		((TvPane)((TvObject)sagittalTv.getTvComponent()).getComponent(0)).getTvImage(true);

		//  Display reference image
		createReferenceView(MIP);
		// The label is built after createReferenceView, so it names the kind just set.
		updateReferenceLabel();

		//  Put axial Crosshair on reference Tv which might rotate
		xCrosshair = new Crosshair(referenceTv, 1, 0, 0, 0.5, 0.5, 0.0, 0.0);
		// This crosshair is attached to the reference Tv itself rather than a pane. Shape changes
		// of the reference reach parentChangedShape through the listener added next.
		xCrosshair.setPlane(0);
		referenceTv.addOverlayObjectListener(this);
		if(colorbar != null)
			xCrosshair.map = colorbar.getOverlayColors();
		xCrosshair.setScale(axialData.dimension[0],
			axialData.getStackHeight(), pixelWidth, sliceThickness);

		xCrosshair.addParentListener(getTvSet());
		xCrosshair.addCrosshairListener(this);
		xCrosshair.setLabels(null, "Axial");
		xCrosshair.setPointMode(getDragMode() == 6);
		if(referenceImageType == CROSS_SECTION)
			xCrosshair.setHidden(true);
		addXhair((TvObject)referenceTv.getTvComponent(), xCrosshair);

		// A window preset named by the protocol is applied last, after all views exist.
		String pref = proto.getValue("preset");
		if(pref != null)
			setWindowPreset(new WindowPreset(pref));

		selectionChanged();
		repaint();
	}

	/**
		Only one crosshair listener supported
	*/

	public void
	addCrosshairListener(CrosshairListener crossListener)
	{
		// A later call replaces the earlier listener.
		this.crossListener = crossListener;
	}

	//  ............................................... private

	private void
	addXhair(TvObject tv, Crosshair xhair)
	{
		// The crosshair is attached to the Tv and also added to overlay layer 1.
		tv.addOverlayObject(xhair);
		((TvOverlay)
			getTvSet().getTvLayer(1)).add(xhair);
	}

	//  .......................................... OverlayObjectListener

	/**
		Reshape the reference crosshair when its parent changes shape.
	*/

	public void
	parentChangedShape(JComponent components[])
	{
		// Skipped while the reference crosshair is hidden, as in cross-section mode.
		if(xCrosshair != null && xCrosshair.getHidden() == false)
			this.xCrosshair.doReshape();
	}

	/**
	 * The remaining overlay callbacks need no action here.
	 */
	public void
	parentRepainted(Rectangle window)
	{
	}

	public void
	addOverlayObject(JComponent o)
	{
	}

	public void
	objectEvent(JComponent o, boolean added)
	{
	}

	/**
		Show xsections through a particular slice (in stack number).
		Resamples 'step' slices for display
	*/

	public void
	setAxial(int slice, int step)
	{
		//  If step is negative, process it
		if(step < 0)
		{
			// A negative step means the group runs backwards from slice; slice 10 with step -3
			// becomes slice 7 with step 3.
			slice += step;
			step = -step;
		}
		try
		{
			//  Don't recalculate already displayed slices
			DataFile frames = axialTv.getDataFile();
			// The current group's stored start and step are compared, so repeating a position does
			// no regrouping and adds no new label.
			if(frames != null
				&& frames.getInteger("axial start").intValue() == slice
				&& frames.getInteger("axial step" ).intValue() == step)
			{
				return;
			}

			//  New grouped frames
			axialTv.setDataFile(this.axialData.group(slice, 1, step));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		JComponent standards[] = axialTv.getOverlayObjects();

		// Each regroup adds a new Axial label to the pane and registers the pane with overlay
		// layer 1 as an object generator.
		OverlayObject labeled = new OverlayObject(axialTv,
			0, "Axial", -1,-1, 8);
		axialTv.setOverlayObjectLocation(labeled, new Integer(8));
		labeled.setIsSnappable(true);
		((TvObject)axialTv.getTvComponent()).addOverlayObject(labeled, false);

		((TvOverlay)
			getTvSet().getTvLayer(1))
			.addObjectGenerator((TvObject)axialTv.getTvComponent());
	}

	/**
		Show xsections through a particular slice (in stack number).
		Resamples 'step' slices for display
	*/

	private void
	setCoronal(int slice, int step)
	{
		//  If step is negative, process it
		if(step < 0)
		{
			slice += step;
			step = -step;
		}
		try
		{
			//  Don't recalculate already displayed slices
			DataFile frames = coronalTv.getDataFile();
			// The same axial start and axial step keys are read here as in setAxial.
			if(frames != null
				&& frames.getInteger("axial start").intValue() == slice
				&& frames.getInteger("axial step" ).intValue() == step)
			{
				return;
			}

			coronalTv.setDataFile(this.axialData.coronal(slice, 1, step));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		// Unlike the axial view, the coronal and sagittal views are labelled only for a standard
		// axial view.
		JComponent standards[] = coronalTv.getOverlayObjects();

		//  Label only a standard axial view
		if(this.axialData.isStandardAxialView())
		{
			OverlayObject labeled = new OverlayObject(coronalTv,
				0, "Coronal", -1,-1, 8);
			coronalTv.setOverlayObjectLocation(labeled, new Integer(8));
			labeled.setIsSnappable(true);
			((TvObject)coronalTv.getTvComponent()).addOverlayObject(labeled, false);
		}

		((TvOverlay)
			getTvSet().getTvLayer(1))
			.addObjectGenerator((TvObject)coronalTv.getTvComponent());
	}

	/**
		Show xsections through a particular slice (in stack number).
		Resamples 'step' slices for display
	*/

	private void
	setSagittal(int slice, int step)
	{
		//  If step is negative, process it
		if(step < 0)
		{
			slice += step;
			step = -step;
		}
		try
		{
			//  Don't recalculate already displayed slices
			DataFile frames = sagittalTv.getDataFile();
			if(frames != null
				&& frames.getInteger("axial start").intValue() == slice
				&& frames.getInteger("axial step" ).intValue() == step)
			{
				return;
			}

			sagittalTv.setDataFile(this.axialData.sagittal(slice, 1, step));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}

		JComponent standards[] = sagittalTv.getOverlayObjects();

		//  Label only a standard axial view
		if(this.axialData.isStandardAxialView())
		{
			OverlayObject labeled = new OverlayObject(sagittalTv,
				0, "Sagittal", -1,-1, 8);
			sagittalTv.setOverlayObjectLocation(labeled, new Integer(8));
			labeled.setIsSnappable(true);
			((TvObject)sagittalTv.getTvComponent()).addOverlayObject(labeled, false);
		}

		((TvOverlay)
			getTvSet().getTvLayer(1))
			.addObjectGenerator((TvObject)sagittalTv.getTvComponent());
	}

	/**
	 * Sets the kind first, so dataUpdate and later calls see it, then fills referenceTv.
	 * Cross-section draws one computed picture into the first pane. Every other kind shows the
	 * MIP, creating and calculating it the first time.
	 */
	private void
	createReferenceView(int imageType)
	{
		//  Save image type for toggling
		this.referenceImageType = imageType;

		switch(referenceImageType)
		{
			case CROSS_SECTION:

				referenceTv.setID("Reference=XSECTION");
				referenceTv.setColorBarAllowed(false);
				//  Copy single image into reference Tv
				TvPane pane;
				// When the first pane cannot be fetched, one pane is created and laid out before
				// the image is set.
				try
				{
					pane = (TvPane)
						((TvObject)referenceTv.getTvComponent()).getComponent(0);
				}
				catch(Exception err)
				{
					pane = null;
				}

				//  Try to add it to Tv (might not be real yet)
				//  - Create and realize display
				if(pane == null)
				{
					referenceTv.setPaneCount(1);
					referenceTv.layoutTv();
					pane = (TvPane)
						((TvObject)referenceTv.getTvComponent()).getComponent(0);
				}

				//  - Create calculated view
				try
				{
					pane.setImage(getXSection());
				}
				catch(Exception err)
				{
					System.out.println(
						"TriangulationTv: bad x-section: "+err);
				}
				break;

			//  MIP
			default:

				referenceTv.setID("Reference=MIP");
				referenceTv.setColorBarAllowed(true);
				try
				{
					boolean calculating = false;
					// A Mip is built only when none is cached. Subtype 9 data and other data get
					// different constructor arguments.
					if(mipIfl == null)
					{
						if(axialData.subtype == 9)
							mipIfl = new Mip(axialData, 180.0, 10.0, 1);
						else
							mipIfl = new Mip(axialData,
							0.0, 10.0, // Start at 0 degree angle, incr
								35);
						calculating = true;
					}

					// The MIP is attached to referenceTv before calculate starts, because
					// dataUpdate stores each new frame through referenceTv's panes.
					referenceTv.setFixedMatrix(1);
					referenceTv.setDataFile(mipIfl);
					referenceTv.setScrollbarEnabled(false);

					//  Calculate MIP if not already done
					if(calculating)
						mipIfl.calculate(this);

					//  Animate
					else
					{
						// A cached MIP is only re-animated, and only once all its angles are done,
						// that is when the calculated count equals dimension[2].
						if(mipIfl.getAnglesCalculated() == mipIfl.dimension[2])
							getTvSet().startCineTimer();
					}
				}
				catch(Exception err)
				{
					NCaseUI.trace("TriangulationTv",
						"bad mip: "+err, 2);
				}
				break;
		}
	}

	/**
	 * Builds the text as the name with carets turned into spaces, a newline, the label field and
	 * the process, then MIP or CROSS-SECTION. Name A^B, label L and no process give A B, L and MIP
	 * on three lines.
	 */
	private void
	updateReferenceLabel()
	{
		//  Update reference image label
		String text  = "",
			name  = axialData.getString("name"),
			label = axialData.getString("label");

		text = (name == null) ? "" : name.replace('^', ' ');
		label = (label == null) ? "" : label;
		text += "\n"+label;

		// Text already holds at least the newline here, so with no process the else branch always
		// adds the line break.
		String process = axialData.getString("process");
		if(process != null)
			text += " "+process+"\n";
		else if(text.length() > 0)
			text += "\n";

		if(referenceImageType == MIP)
			text += "MIP";
		else
			text += "CROSS-SECTION";

		// The overlay object is created once and registered with layer 1; later calls only change
		// its text.
		if(referenceLabel == null)
		{
			TvOverlay overlays = (TvOverlay)
				getTvSet().getTvLayer(1);
			ColorBarContainer colorbar = getColorBar();

			//  Label reference image
			referenceLabel = new OverlayObject(
				referenceTv, 0, text, -1,-1, 8);
			referenceTv.setOverlayObjectLocation(referenceLabel, new Integer(8));
			referenceLabel.setIsSnappable(true);
			if(colorbar != null)
				referenceLabel.map = colorbar.getOverlayColors();
			((TvObject)referenceTv.getTvComponent()).addOverlayObject(referenceLabel, false);

			overlays.addObjectGenerator((TvObject)referenceTv.getTvComponent());
		}
		else
			referenceLabel.setValue(text);
	}

	/**
	 * Drag mode 6 puts every crosshair in point mode and shows the three orthogonal ones. Any
	 * other mode hides those three. The reference crosshair changes only its point mode.
	 */
	public void
	setDragMode(int dragMode, String id)
	{
		super.setDragMode(dragMode, id);

		if(xCrosshair != null)
			xCrosshair.setPointMode(dragMode == 6);

		//  Hide non-point-mode Crosshairs
		if(axialCrosshair != null)
		{
			axialCrosshair.setPointMode(dragMode == 6);
			axialCrosshair.setHidden(dragMode != 6);
		}
		if(coronalCrosshair != null)
		{
			coronalCrosshair.setPointMode(dragMode == 6);
			coronalCrosshair.setHidden(dragMode != 6);
		}
		if(sagittalCrosshair != null)
		{
			sagittalCrosshair.setPointMode(dragMode == 6);
			sagittalCrosshair.setHidden(dragMode != 6);
		}
	}

	/**
		Return true if the MIP reference data exists
	*/

	public boolean
	isShowingData()
	{
		// True once a MIP exists, even while its angles are still being calculated.
		if(mipIfl != null)
			return true;
		else
			return false;
	}

	/**
		Get MIP calculated by animated reference image view
	*/

	public Mip
	getMip()
	{
		return this.mipIfl;
	}

	//  .............................................. private, MIP

	private ImageData
	getXSection()
	{
		//  Get sizes where we will draw
		TvPane imagePane =
			((TvPane)((TvObject)referenceTv.getTvComponent()).getComponent(0));
		// Draws an isometric picture of the three current slices into a new image, stores it in
		// the reference pane's ImageData and returns that. If both the pane and half of this
		// container are too small, the pane's own image is returned unchanged.
		ImageData reference = imagePane.getTvImage();
		Dimension defaultDim = imagePane.getSize();
		// A pane under 32 pixels in either direction falls back to half of this container's size.
		if(defaultDim.width < 32 || defaultDim.height < 32)
		{
			defaultDim = getSize();
			defaultDim.width /= 2;
			defaultDim.height /= 2;

			//  Use original image if not enough space to work with
			if(defaultDim.width < 1 || defaultDim.height < 1)
				return reference;
		}

		//  Calculate ideal size of the isometric view
		Dimension idealDim;
		// The box edge is the two in-plane sizes projected at 45 degrees. 256 by 256 gives side
		// 362, and 100 slices add 70 to the height, so the ideal size is 362 by 432.
		int side = (int)((axialData.dimension[0]+axialData.dimension[1])*COS45);
		idealDim = new Dimension(side,
			side + (int)(axialData.getStackHeight()*SIN45));
		idealDim = ImageData.getBestFit(idealDim, defaultDim);
		// reduction converts data pixels to drawn pixels; a best fit 181 wide gives 181/362 = 0.5.
		double reduction = (double)idealDim.width/side;

		//  Prepare image with Tv background
		Image anImage = createImage(idealDim.width, idealDim.height);
		Graphics g = anImage.getGraphics();
		// The background uses colour level 0 of the colour bar.
		g.setColor(new Color(getColorBar().getColorLevel(0)));
		g.fillRect(0,0, idealDim.width, idealDim.height);

		//  Sizes of the tilted coronal and sagittal views
		Dimension axialDim;
		Dimension sagittalDim;

		// axialDim, built from dimension[0], sizes the coronal tilt, and sagittalDim, built from
		// dimension[1], sizes the sagittal tilt. Each is one projected edge plus the projected
		// stack height.
		axialDim  =
			new Dimension(
				(int)(axialData.dimension[0]*COS45*reduction),
				(int)(axialData.dimension[0]*COS45*reduction)
				+ (int)(axialData.getStackHeight()*SIN45*reduction));
		sagittalDim =
			new Dimension(
				(int)(axialData.dimension[1]*COS45*reduction),
				(int)(axialData.dimension[1]*COS45*reduction)
				+ (int)(axialData.getStackHeight()*SIN45*reduction));

		// frameDim holds the axial slab: the full width, and the projected height of both in-plane
		// edges.
		Dimension frameDim =
			new Dimension(idealDim.width,
				(int)((axialData.dimension[0]+axialData.dimension[1])*COS45*reduction));

		//  Calculate tilted views as necessary
		double radians = Math.atan(SIN45/COS45);

		// The angle is atan(1), a quarter of pi, because SIN45 and COS45 are equal.
		if(this.tiltedAxial == null)
			this.tiltedAxial = new TiltedImage(reduction, radians, AXIAL);
		else
			this.tiltedAxial.setScale(reduction, radians);

		//  Prepare frames for each miniature d-plane
		TvPane axialPane = (TvPane)((TvObject)axialTv.getTvComponent()).getComponent(0);
		Image xAxial =
			this.tiltedAxial.doTilt(
				axialPane.getTvImage(true),
				frameDim,
				axialPane.getColorBar().getColorScale(),
				0, 1, 0, 1);
		int xAxialX = 0;
		// The axial slab is lowered in proportion to the axial fraction. Axial 0.5 with 100 slices
		// and reduction 0.5 gives 0.5*100*0.5*0.7071, which truncates to 17 pixels.
		int xAxialY =
			(int)(this.axial*axialData.getStackHeight()*reduction
			*SIN45);
		// Later draws cover earlier ones. The whole axial and sagittal slices go down first, and
		// each clipped pass below lays its part over the planes drawn before it.
		g.drawImage(xAxial,     xAxialX,     xAxialY,     null);

		//  Sagittal xsection
		if(this.tiltedSagittal == null)
			this.tiltedSagittal = new TiltedImage(reduction, radians, SAGITTAL);
		else
			this.tiltedSagittal.setScale(reduction, radians);
		//  Prepare frames for each miniature d-plane
		TvPane sagittalPane = (TvPane)((TvObject)sagittalTv.getTvComponent()).getComponent(0);
		Image xSagittal =
			this.tiltedSagittal.doTilt(
				sagittalPane.getTvImage(true),
				sagittalDim,
				sagittalPane.getColorBar().getColorScale(),
				0, 1, 0, 1);
		// The sagittal offset is the same on both axes, so the slice moves along the diagonal.
		// Sagittal 0.5 with dimension[0] of 256 and reduction 0.5 gives 45 on each axis.
		int xSagittalX = (int)(this.sagittal*axialData.dimension[0]*reduction*SIN45);
		int xSagittalY = (int)(this.sagittal*axialData.dimension[0]*reduction*SIN45);
		g.drawImage(xSagittal,  xSagittalX,  xSagittalY,  null);

		//  Add complete frames with limits
		//  Axial
		axialPane = (TvPane)((TvObject)axialTv.getTvComponent()).getComponent(0);
		// The axial slab is redrawn only from the sagittal fraction to the right edge, over the
		// sagittal slice.
		xAxial =
			this.tiltedAxial.doTilt(
				axialPane.getTvImage(),
				frameDim,
				axialPane.getColorBar().getColorScale(),
				sagittal,  1,
				0,         1);
		g.drawImage(xAxial,     xAxialX,    xAxialY,    null);

		//  Coronal xsection
		if(this.tiltedCoronal == null)
			this.tiltedCoronal = new TiltedImage(reduction, radians, CORONAL);
		else
			this.tiltedCoronal.setScale(reduction, radians);

		TvPane coronalPane = (TvPane)((TvObject)coronalTv.getTvComponent()).getComponent(0);
		Image xCoronal =
			this.tiltedCoronal.doTilt(
				coronalPane.getTvImage(true),
				axialDim,
				coronalPane.getColorBar().getColorScale(),
				0, 1, 0, 1);
		// The coronal slice moves along the other diagonal. Coronal 0.25 with dimension[1] of 256
		// and reduction 0.5 gives x 67 and y 22.
		int xCoronalX = (int)((1.0-coronal)*axialData.dimension[1]*reduction*SIN45);
		int xCoronalY = (int)(coronal*axialData.dimension[1]*reduction*SIN45);

		//  Coronal
		g.drawImage(xCoronal,   xCoronalX,  xCoronalY,  null);

		//  Axial
		axialPane = (TvPane)((TvObject)axialTv.getTvComponent()).getComponent(0);
		// The axial slab is clipped to rows from the coronal fraction down.
		xAxial =
			this.tiltedAxial.doTilt(
				axialPane.getTvImage(),
				frameDim,
				axialPane.getColorBar().getColorScale(),
				0,           1,
				this.coronal,1);
		g.drawImage(xAxial,     xAxialX,    xAxialY,    null);

		//  Sagittal
		sagittalPane = (TvPane)((TvObject)sagittalTv.getTvComponent()).getComponent(0);
		// The sagittal slice is clipped to columns left of 1 minus coronal, matching its inverted
		// x.
		xSagittal =
			this.tiltedSagittal.doTilt(
				sagittalPane.getTvImage(),
				sagittalDim,
				sagittalPane.getColorBar().getColorScale(),
				0, 1 - this.coronal,
				0, 1);
		g.drawImage(xSagittal,  xSagittalX, xSagittalY, null);

		//  Axial
		axialPane = (TvPane)((TvObject)axialTv.getTvComponent()).getComponent(0);
		// The axial quadrant beyond both planes is drawn last, on top.
		xAxial =
			this.tiltedAxial.doTilt(
				axialPane.getTvImage(),
				frameDim,
				axialPane.getColorBar().getColorScale(),
				sagittal,    1,
				this.coronal,1);
		g.drawImage(xAxial,     xAxialX,    xAxialY,    null);

		//  Release graphics
		g.dispose();

		//  Replace image of what was there
		reference.setImageType(1);
		// The pane's existing ImageData receives the picture with image type 1.
		reference.setImage(anImage);
		return reference;
	}

	/**
	 * Frames per phase; 200 frames in 2 phases give 100 slices.
	 */
	public int
	getStackHeight()
	{
		return
			this.axialData.numberOfFrames() / this.axialData.getNumPhases();
	}

	/**
	 * Converts a slice and a slice count to fractions of the stack height, keeping the coronal and
	 * sagittal positions and the axial crosshair's extents. Slice 25 with 5 slices of 100 gives
	 * 0.25 and 0.05.
	 */
	public void
	setAxialLimits(int slice, int slices, boolean update)
	{
		setAxialLimits(
			((double)slice)/getStackHeight(),
			((double)slices)/getStackHeight(),
			this.coronal, axialCrosshair.getHairHeight(),
			this.sagittal, axialCrosshair.getHairWidth(), update);
	}


	/**
	 * Stores the three fractions, then for each plane moves its crosshairs and regroups its
	 * slices; with update set it also rescrolls the strips. Each group step is one plus the extent
	 * in slices, so an extent of 0.05 on 100 slices gives step 6.
	 */
	public void
	setAxialLimits(double axialPos, double axialExtent,
				   double coronalPos, double coronalExtent,
				   double sagittalPos, double sagittalExtent,
				   boolean update)
	{
		//  Maintain values
		this.axial = axialPos;
		this.coronal = coronalPos;
		this.sagittal = sagittalPos;

		//  Reposition Crosshair
		xCrosshair.setXY(sagittal, this.axial);
		xCrosshair.setHeight(axialExtent);

		// The fraction is scaled by stackHeight and capped so that 1.0 maps to the last slice; axial
		// 0.5 on a stack of 101 gives 50. The small addend keeps k/n*n from flooring to k-1.
		int slices = Math.min((int)(this.axial*getStackHeight() + 1e-9), getStackHeight()-1);
		setAxial(slices,
			1+(int)(axialExtent*getStackHeight()));

		//  Position of axial crosshair
		axialCrosshair.setXY(sagittalPos, coronalPos);
		axialCrosshair.setHeight(coronalExtent);
		axialCrosshair.setWidth(sagittalExtent);

		int coronalSlices = Math.min((int)(this.coronal*axialData.dimension[1] + 1e-9),
			axialData.dimension[1]-1);
		setCoronal(coronalSlices,
			1+(int)(coronalExtent*axialData.dimension[1]));

		// The coronal view shows sagittal across and axial down, so its crosshair takes those two
		// fractions.
		coronalCrosshair.setXY(sagittal, this.axial);
		coronalCrosshair.setHeight(axialExtent);
		coronalCrosshair.setWidth(sagittalExtent);

		//  Sagittal position
		int sagittalSlices = Math.min((int)(this.sagittal*axialData.dimension[0] + 1e-9),
			axialData.dimension[0]-1);
		setSagittal(sagittalSlices,
			1+(int)(sagittalExtent*axialData.dimension[0]));

		// Sagittal x runs the other way, so coronal 0.3 places it at 0.7, and the negative width
		// mirrors the extent.
		sagittalCrosshair.setXY(1-coronal, this.axial);
		sagittalCrosshair.setHeight(axialExtent);
		sagittalCrosshair.setWidth(-coronalExtent);

		//  Update scrollable displays if requested
		if(update)
		{
			Tv axials = getSliceDisplay("Axials");
			// Only strips whose index differs are moved.
			if(axials != null && axials.getScrollableIndex() != slices)
				axials.setScrollableIndex(slices, false);

			Tv coronals = getSliceDisplay("Coronals");
			if(coronals != null && coronals.getScrollableIndex() != coronalSlices)
				coronals.setScrollableIndex(coronalSlices, false);

			Tv sagittals = getSliceDisplay("Sagittals");
			if(sagittals != null && sagittals.getScrollableIndex() != sagittalSlices)
				sagittals.setScrollableIndex(sagittalSlices, false);
		}

		// The cross-section reference is drawn from the current planes, so it is rebuilt on every
		// move; the MIP does not depend on position.
		if(referenceImageType != MIP)
			createReferenceView(referenceImageType);
	}

	//  ................................................. public, CrosshairListener

	/**
		Update all views from a crosshair move, and pass the event on
	*/
	
	public void
	crosshairUpdate(CrosshairEvent e)
	{
		//  CrosshairListener events may be sent before anything is initialized
		if(axialData == null)
			return;

		// Planes are 0 reference, 1 axial, 2 coronal and 3 sagittal, as set in initDisplay. Each
		// branch maps that crosshair's x, y and sizes onto the three fractions.
		int source = e.getPlane();

		if(source == 0)
		{
			//  Initialize to current positions for mouse drags
			double x = this.sagittal;
			// Outside MIP mode a reference drag keeps the current sagittal and coronal and moves
			// only the axial position.
			double y = this.coronal;

			//  Need MIP for calculation
			if(referenceImageType == MIP)
			{
				//  Crosshair comes from MIP, calculate x, y, z
				if(e.getOwner() == null)
				{
					//  Calculate 3D point referenced by this point on MIP
					int n = referenceTv.getCineFrame();
					// A point picked on the current MIP frame is traced back to a voxel; where.x
					// 128 on a dimension[0] of 256 becomes sagittal 0.5.
					Mip image = getReferencedMip(
						n, e.getX(), e.getY());
					Point where =
						image.getReferencedPoint(n, e.getX(), e.getY());

					//  Now sagittal and coronal intercepts
					x = ((double)where.x)/axialData.dimension[0];
					y = ((double)where.y)/axialData.dimension[1];

					//  Maintain normalized coords for other listeners
					e.setNormalizedXY(x, y);
				}
				else
				{
					// Events from elsewhere already carry normalized coordinates.
					x = e.getNormalizedX();
					y = e.getNormalizedY();
				}
			}

			//  Adjust position and size of other crosshairs
			setAxialLimits(e.getY(), e.getHeight(),
				y, axialCrosshair.getHairHeight(),
				x, axialCrosshair.getHairWidth(),
				true);
		}
		else if(source == 3) //  Coronal with reversed x axis
			setAxialLimits(e.getY(), e.getHeight(),
				1-e.getX(), -e.getWidth(),
				this.sagittal, axialCrosshair.getHairWidth(), true);
		else if(source == 2)
			setAxialLimits(e.getY(), e.getHeight(),
				this.coronal, axialCrosshair.getHairHeight(),
				e.getX(), e.getWidth(), true);
		else // Axial crosshair
			setAxialLimits(this.axial, xCrosshair.getHairHeight(),
				e.getY(), e.getHeight(),
				e.getX(), e.getWidth(),
				true);

		//  Pass it on if this came from somewhere else in the composition
		if(e.getOwner() == null && crossListener != null)
		{
			// Only events that started here are forwarded. Setting the owner first keeps this view
			// from forwarding the same event again if it comes back.
			e.setOwner(this);
			crossListener.crosshairUpdate(e);
		}
		repaint();
	}

	/**
		Return mip that crosshair has been translated onto.
	*/

	private Mip
	getReferencedMip(int n, double x, double y)
	{
		// With an overlaid MIP, the two distance maps are compared at this pixel of frame n and
		// the smaller distance wins. Otherwise mipIfl is returned.
		Mip image = mipIfl.getOverlayedMip();
		if(image == null)
			return mipIfl;

		//  Compare 2 distance maps
		short[] distances1 = mipIfl.getDistances();
		short[] distances2 = image.getDistances();

		int imgX = (int)(x*mipIfl.dimension[0]);
		int imgY = (int)(y*mipIfl.dimension[1]);

		// Frames are stored one after another. For 256 by 256 frames with n 2, x 0.5 and y 0.25,
		// the offset is 131072 + 16384 + 128 = 147584. An index outside either map is caught and
		// falls back to mipIfl.
		try
		{
			//  Closer current point on overlapped MIP?
			int offset =
				mipIfl.dimension[0]*mipIfl.dimension[1]*n
				+ imgY*mipIfl.dimension[0] + imgX;
			if(distances2[offset] < distances1[offset])
				return image;
		}
		catch(Exception e) { }

		//  Otherwise currently referenced image shows most
		return mipIfl;
	}

	//  ................................................. public

	/**
		Get the reference image Tv.
	*/

	public Tv
	getReferenceTv()
	{
		return referenceTv;
	}

	//  ..................................................................... Object

	public void
	dispose()
	{
		// Each release sits in its own try, so a null field or a failing dispose does not stop the
		// rest, and every field is then nulled.
		super.dispose();

		try { axialTv.dispose(); } catch(Exception e) { }
		axialTv = null;
		try { coronalTv.dispose(); } catch(Exception e) { }
		coronalTv = null;
		try { sagittalTv.dispose(); } catch(Exception e) { }
		sagittalTv = null;
		try { referenceTv.dispose(); } catch(Exception e) { }
		referenceTv = null;

		try { axialData.dispose(); } catch(Exception e) { }
		axialData = null;

		try { sagIfl.dispose(); } catch(Exception e) { }
		sagIfl = null;
		try { corIfl.dispose(); } catch(Exception e) { }
		corIfl = null;

		try { mipIfl.dispose(); } catch(Exception e) { }
		mipIfl = null;

		try { referenceLabel.dispose(); } catch(Exception e) { }
		referenceLabel = null;

		try { xCrosshair.dispose(); } catch(Exception e) { }
		xCrosshair = null;
		try { axialCrosshair.dispose(); } catch(Exception e) { }
		axialCrosshair = null;
		try { coronalCrosshair.dispose(); } catch(Exception e) { }
		coronalCrosshair = null;
		try { sagittalCrosshair.dispose(); } catch(Exception e) { }
		sagittalCrosshair = null;

		crossListener = null;

		super.dispose();
	}

	/**
		Add ROIs to the axial view
	*/

	public void
	setAxialRois(Object[] rois)
	{
		// ROIs go to the first pane of the axial view.
		axialTv.getPane(0).addRois(rois);
	}

	//  ................................................................... private

	/**
		Check image orientation; the data is currently returned unchanged.
	*/

	private ImageFile
	getStandardOrientation(ImageFile source)
	{
		String vector = source.getString("[0x0020][0x0037]");
		if(vector == null)
			return source;

		ImageFile ifl = source;
		if(ImageFile.orientationEquals(vector, 1,0,0, 0,1,0))
			;
		else if(ImageFile.orientationEquals(vector, 0,1,0, 0,0,-1))
			;

		return ifl;
	}

	/**
	 * ImageData that resamples a slice image into a sheared or rotated picture for getXSection.
	 * tilt picks the mapping, and scale is the reduction between data and drawn pixels.
	 */
	private class
	TiltedImage extends ImageData
	{
		private int    tilt;
		private double scale;
		private double angle;

		public
		TiltedImage(double scale, double angle, int tilt)
		{
			this.scale  = scale;
			this.angle  = angle;
			this.tilt   = tilt;
		}

		/**
		 * Lets getXSection reuse the instance when the picture size changes.
		 */
		public void
		setScale(double scale, double angle)
		{
			this.scale = scale;
			this.angle = angle;
		}

		/**
		 * Fills imagedata by mapping each destination pixel back to a source pixel, and writes 0
		 * where the mapped point falls outside the window given by the x and y fractions. xmin 0.5
		 * on a 256-wide slice starts the window at column 128.
		 */
		public Image
		doTilt(ImageData sliceData, Dimension imageDim, ColorScale cs,
			double xmin, double xmax, double ymin, double ymax)
		{
			// The destination size comes from imageDim, and the window maximum from the slice's
			// maximum.
			sourcewidth = imagex = imageDim.width;
			sourceheight = imagey = imageDim.height;
			winMax = imagem = sliceData.getMaximum();

			//  Transform lines from image
			imagedata = new short[imagex*imagey];
			int snnx, fromSnnx, nx = 0, ny = 0;

			short[] source;
			Dimension sssims;
			source    = sliceData.getImageData();
			sssims    = sliceData.getSize();
			int min_x = (int)(sssims.width     * xmin);
			int max_x = (int)(sssims.width    * xmax);
			int min_y = (int)(sssims.height    * ymin);
			int max_y = (int)(sssims.height * ymax);

			int index = 0;
			try
			{
				//  Each loop ends when index runs past the image (caught below)
				if(tilt == SAGITTAL)
				{
					this.cm = (IndexColorModel)cs.getColorModel(null, 0);

					//  Slice is sheared along the diagonal
					snnx = (int)(axialData.dimension[1]*COS45*scale);
					// Each column is shifted up by snnx times the share of width to its right.
					// With imagex 100 and snnx 50, column 0 moves 50 rows and column 50 moves 25.
					// The remaining imagey minus snnx rows then scale to the source height.
					while(true)
					{
						nx = index % imagex;
						ny = (index / imagex) - (snnx * (imagex - nx))/imagex;
						nx = (int)(nx * sssims.width/imagex);
						ny = (int)(ny * sssims.height/(imagey-snnx));
						if(   nx >= min_x
							  && nx  < max_x
							  && ny >= min_y
							  && ny  < max_y)
							imagedata[index++] = source[ny*sssims.width + nx];
						else
							imagedata[index++] = 0;
					}
				}
				else if(tilt == CORONAL)
				{
					this.cm = (IndexColorModel)cs.getColorModel(null, 0);

					//  Slice is sheared along the diagonal in 'depth'
					fromSnnx = (int)(axialData.dimension[0]*COS45*scale);
					while(true)
					{
						// Here the shift grows to the right instead, from 0 at column 0 to
						// fromSnnx at the last column. ny is sheared while nx is still the
						// destination column, before nx is rescaled.
						nx = index % imagex;
						ny = index / imagex;
						ny = (int)((ny - (fromSnnx*nx)/imagex)*sssims.height/(imagey-fromSnnx));
						nx = (int)(nx * sssims.width/imagex);
						if(   nx >= min_x
							  && nx  < max_x
							  && ny >= min_y
							  && ny  < max_y)
						{
							imagedata[index++] =
								source[ny*sssims.width + nx];
						}
						else
						{
							imagedata[index++] = 0;
						}
					}
				}
				else
				{
					this.cm = (IndexColorModel)cs.getColorModel(null, 0);

					//  Rotate by 45 degrees in the plane of the screen
					while(true)
					{
						// Each destination pixel is offset by the other axis's distance from the
						// centre, then scaled by COS45 over scale. At the centre of a 100-square
						// picture with scale 0.5 both offsets are 0, and it reads source column
						// and row 70.
						int col = index % imagex;
						int row = index / imagex;
						double dy = imagey / 2.0 - row;
						double dx = col - imagex / 2.0;
						nx = (int)((col - dy) * COS45 / scale);
						ny = (int)((row - dx) * COS45 / scale);
						if(   nx >= min_x
							  && nx  < max_x
							  && ny >= min_y
							  && ny  < max_y)
							imagedata[index++] = source[nx + ny*sssims.width];
						else
							imagedata[index++] = 0;
					}
				}
			}
			catch(Exception e)
			{
				// Every pass ends here; byteimage is cleared before frameUpdate and getImage
				// produce the returned picture.
				byteimage = null;
			}

			frameUpdate();
			return getImage();
		}
	}
}
