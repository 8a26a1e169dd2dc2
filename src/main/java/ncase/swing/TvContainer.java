package ncase.swing;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.LayoutManager;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorScaleFactory;
import ncase.util.DataFile;
import ncase.util.EmptyDataFile;
import ncase.util.ImageFile;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.Study;
import ncase.util.TextFile;

/**A container of tv screens.
 *
 */
public class TvContainer
	extends TvWindow
	implements TvSetListener, ImageDisplay, TvListener, Serializable, Runnable {

	/* TvContainer listener */
	protected transient ActionListener listener;
	/* list of DataFiles */
	protected Vector set;
	/* thread instance (for loading data) */
	protected Thread loaderThread = null;

	/** Color scale of the most recently initialised tv */
	protected int cscale = -1;
	/** True if the most recently initialised tv shows its own colorbar */
	protected boolean showcbar = false;
	/** True if should display first dimension as a "cine" */
	protected boolean doCine = false;
	/** True if all set is a single study (we need this very early on ... */
	protected boolean oneStudy = false;


	/**Create a new TVContainer instance with associated colourbar.
	 * Default screen format will be 1x1.
	 */
	public TvContainer() {
		this(true);
	}

	/**Create a new TVContainer instance. If requested,
	 * an associated colorbar will be also created for the
	 * window. Default screen format will be "1x1".
	 *
	 */
	public TvContainer(boolean rgb) {
		super(rgb);

		// create the TvSet
		JComponent c = null;
		try {
			// Any failure here leaves c null and no TvSet installed. The layer setup below is then
			// skipped, and getTvSet() returns null.
			c = (JComponent)Class.forName("ncase.swing.TvSet").newInstance();
			((TvSet)c).addSetListener(this);
			((TvSet)c).setLayoutManager(this);
			addTvComponent(c);
		} catch (Exception e) {
			System.out.println("TvContainer - no display:"+e);
		}

		// set the preferred colorbar position
		setColorBarOrientation(NCaseUI.getAlignment("Tv.colorBarAlignment","BOTTOM"));

		// if we're using gray-scale values, add it too here
		// must be done after tv-component is added.
		if (rgb && (getLocalColorBar() == null)) {
			ColorBarContainer cbc = new ColorBarContainer();
			cbc.addColorBarListener(this);
			cbc.setAlignment(colorBarAnchor);
			addTvComponent(cbc);
			initColors(cbc);
		}

		// init background, window layout..
		if (c != null) {
			// Layer 2 holds the Tv cells under a TvGridLayout. Layers 0 and 1 are TvOverlays (see
			// getRendered: 1 is the overlay and 0 is the underlay).
			JComponent layer = ((TvSet)c).getTvLayer(2);
			layer.setBackground(NCaseUI.getColor("Tv.backgroundColor"));
			layer.setLayout(new TvGridLayout("1x1"));
		}
	}


	/**Do necessary bits to init handled when objects are inited or streamed.
	 *
	 */
	private void initColors(ColorBarContainer cbc) {
		if (cbc == null)
			return;
		TvSet tvs = (TvSet)getTvComponent();
		setBackground(cbc.getBar().getBackgroundColor());
		tvs.setColorBar(cbc);
		TvOverlay tvo = (TvOverlay)tvs.getTvLayer(1);
		tvo.setOverlayColors(cbc.getOverlayColors());
		tvo = (TvOverlay)tvs.getTvLayer(0);
		tvo.setOverlayColors(cbc.getOverlayColors());
	}


	/**Stream as expected.
	 */
	private void writeObject(ObjectOutputStream oos) throws IOException {
		oos.defaultWriteObject();
	}

	/**Take data as expected.
	 */	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		ois.defaultReadObject();
	}

	/**Set the ActionListener to track TvContainer actions & events.
	 @param al The listener to add
	 */
	public void addActionListener(ActionListener al) {
		listener = al;
	}

	/**Adds the given scroll wheel listener
		@see TvPanel#addWheelListener
	 */
	public void addWheelListener(ScrollWheelListener al) {
		getTvSet().addWheelListener(al);
	}

	/**Invoked on tv events; scroll events are passed on to the listener.
	 @param evt The tv event
	 */
	public void tvActionPerformed(TvEvent evt) {
		// Only event type 1 is forwarded, as "scrolled".
		if (evt.getType() == 1)
			informListeners(this, "scrolled");
	}

	/**Sets the scrollable portion of this window to display
	(at most) the given number of tv frames at one time. 
	@param n The number of TV's that should be (at most) visible.
	*/
	public void setVisibleCellCount(int n) {
		int size = getScrollableCount();
		if (size > n) {
			setScrollbarEnabled(true);
			// The scrollbar value is the first visible index, with extent 1 and maximum size-n+1.
			// For example, with 10 Tvs and 4 visible the maximum is 7, so the value runs 0..6 and
			// the last view shows Tvs 6..9.
			getScrollBar().setValues(getScrollableIndex(), 1, 0, (size-n+1));
		}
		else {
			setScrollbarEnabled(false);
		}
		selectionChanged();		
	}

	/**Called when the number of visible images changes.
	@param n The number of images that should be visible across a scrollpane-full.
	*/
	public void setVisibleImageCount(int n) {
		selectionChanged();
	}

	/**Called when the cine state changes; informs listeners.
	 */
	public void cineChanged() {
		selectionChanged();
	}

	/**Invoked to inform all listeners that an action event has or is about to occur.
	 @param source The source of the action, used to transmit mouse events.
	 @param command The action type
	 */
	protected void informListeners(Object source, String command) {
		// Only one listener is kept; addActionListener replaces it. Exceptions thrown by the
		// listener are traced and do not reach the caller.
		if (listener == null)
			return;
		try {
			listener.actionPerformed(new ActionEvent(source, ActionEvent.ACTION_PERFORMED, command));
		} catch (Exception e) {
			NCaseUI.trace("TvContainer", "informListeners "+command+":"+e, 2);
			e.printStackTrace();
		}
	}

	/** Issue a dragMode action
	*/
	public void setDragAction(int t) {
		informListeners(this, "dragmode="+t);	

	}

	/**A selection change (or loading of new data) has occured.
	*/
	public void selectionChanged() {
		informListeners(this, "selectdata");
	}

	/**Informs listeners that the given tv should go full screen.
	 @param tv The tv to enlarge
	 */
	public void goFullScreen(JComponent tv) {
		informListeners(tv, "fullscreen");
	}

	/**Finds the scrollable tv-set size..
	 @return the number of scrollable cell entries
	 */
	public int getScrollableCount() {
		int count = 0;
		try {
			JComponent layer = getTvSet().getTvLayer(2);
			count =	layer.getComponentCount();
		} catch (Exception e) {}
		return count;
	}

	/**Finds the number of tv components which are (potentially) visible in the window.
	 @return the visible number of cell entries
	 */
	public int getVisibleTvCount() {
		int count = 0;
		try {
			JComponent layer = getTvSet().getTvLayer(2);
			TvGridLayout tvl = (TvGridLayout)layer.getLayout();
			count = tvl.getCellCount();
		} catch (Exception e) {}
		return count;
	}

	/**Returns the number of visible non-text tvs 
	 */
	public int getNumVisibleSeries() {
		int first = getScrollableIndex();
		int count = getVisibleTvCount();
		int c = 0;
		// find non-null series...
		for (int i=0;i<count;i++) {
			DataFile df = getTvDataFile(first+i);
			if ((df != null) && !(df instanceof TextFile))
				++c;
		}
		return c;
	}

	/**Returns the number of non-text tvs in the container.
	 */
	public int getNumSeries() {
		int last = getScrollableCount();
		int c = 0;
		for (int i=0;i<last;i++) {
			DataFile df = getTvDataFile(i);
			if (df != null && !(df instanceof TextFile))
				++c;
		}
		return c;
	}

	/**Sets the index of the first component that should be displayed in the scrollable window.
	@param ndx The scrollable index
	@param layout if true, update scrollpane layout
	 */
	public void setScrollableIndex(int ndx, boolean layout) {
		// The superclass is told not to lay out. The grid and both overlays are laid out here
		// instead, from the new start component.
		super.setScrollableIndex(ndx, false);
		try {
			JComponent layer = getTvSet().getTvLayer(2);
			TvGridLayout tvl = (TvGridLayout)layer.getLayout();
			tvl.setStartComponent(ndx);
			tvl.layoutContainer(layer);
			((TvOverlay)getTvSet().getTvLayer(1)).doLayout();
			((TvOverlay)getTvSet().getTvLayer(0)).doLayout();
			scheduleRepaint();
		} catch (Exception e) {}
		selectionChanged();
	}

	/**Set the current colorbar.
	*/
    public void setParentColorBar(ColorBarContainer cbc) {
			// initColors ignores a null bar. The listener is added only for a real one.
			super.setParentColorBar(cbc);
			initColors(cbc);		
			if (cbc != null)
				cbc.addColorBarListener(this);
	}


	/**List events which we may need to turn around
	 to re-draw as necessary.
	 */
	public void colorBarChange(ColorBarEvent cbe) {
		if (cbe.eventSource instanceof ColorBar) {
			ColorBar theSource = (ColorBar)cbe.eventSource;
			setBackground(theSource.getBackgroundColor());
		}
	}

	/**Returns the selection markers for the set of TV's
	 */
	public TvObject[] getSelection() {
		return getTvSet().getSelection();
	}

	/**Sets the current layout of the TV window(s)
	@param fmt The format
	@see TvGridLayout
	*/
	public void screenFormat(String fmt) {
		getTvSet().screenFormat(fmt);
	}

	/**Returns the screen format for this set
	@return The information panel for the set
	@see TvGridLayout
	*/
	public String getScreenFormat() {
		return getTvSet().getScreenFormat();
	}


	/**Returns the underlying TvSet for this TvContainer 
	 @return The underlying TvSet displaying the image data
	 */
	public TvSet getTvSet() {
		JComponent tvc = getTvComponent();
		if (tvc != null)
			return (TvSet)tvc;
		return null;
	}

	/**Returns the underlying JComponent corresponding to the given index.
	 @param ndx The layer index
	 @return The requested layer
	 */
	public JComponent getTvLayer(int ndx) {
		return getTvSet().getTvLayer(ndx);
	}

	/**Sets the current auto-annotation state for this set.
	@param val The annotation state for all tv's.
	 */
	public void setAutoAnnotate(boolean val) {
		autoAnnotate = val;
	}

	/**Inits the TvContainer for a new set of TVs to use.
	 */
	protected void resetTvs() {
		ColorBarContainer cbc = getColorBar();
		getTvSet().stopCineTimer();
		getTvSet().clearCursors();
		if (cbc != null) {
			// Removing before adding keeps repeated resets from stacking registrations of this
			// container.
			cbc.removeAllColorBarListeners(this);
			cbc.addColorBarListener(this);		
		}

		((TvOverlay)getTvSet().getTvLayer(1)).removeAll();
		disposeData();
	}

	/**Set the number of Tv's per screen
	@param nScreen the number of Tv's per screen
	*/
	public void setTvFormat(int nScreen) {
		JComponent layer = getTvSet().getTvLayer(2);
		LayoutManager lm = layer.getLayout();
		if (lm instanceof TvGridLayout)
			((TvGridLayout)lm).setFormat(nScreen);
		setVisibleCellCount(nScreen);
	}

	/**Set the data set for the Tvs; one window per component in the dataSet.
	 @param ds A Vector with DataFile components.
	 */
	public void setDataSet(Vector ds, boolean oneStudy) {
		setDataSet(ds, oneStudy, null, true);
	}

	public void setDataSet(Vector ds, boolean oneStudy, Vector protocolUI) {
		setDataSet(ds, oneStudy, protocolUI, true);
	}

	/**Set the data set for the Tvs; one window per component in the dataSet.
	@param ds A Vector with DataFile components.
	@param autoScale set to false to avoid setting color scale
	 */
	public void setDataSet(Vector ds, boolean oneStudy, Vector protocolUI, boolean autoScale) {
		// resetTvs() ends in disposeData(), which sets set to null. The assignment of ds to set
		// must therefore come after it, or the new data set would be lost.
		resetTvs();
		this.oneStudy = oneStudy;
		set = ds;
		JComponent layer = getTvSet().getTvLayer(2);
		TvOverlay overlay = (TvOverlay)getTvSet().getTvLayer(1);
		layer.removeAll();
		// With no data, a single empty Tv is created in a 1x1 format, and no loader is scheduled.
		if (ds == null) {
			setTvFormat(1);

			tvInit(null, 0, false, protocolUI, overlay, layer, false, false, false);
		}
		else {
			setTvFormat(ds.size());
			// The main colorbar is shown when autoScale is off. Otherwise it is shown only once
			// some series qualified to set it (type assigned below).
			boolean add = (autoScale == false);
			boolean inv = false;
			boolean [] mixed = null;
			// doesn't cope with MONOCHROME1 over columns...
			String [] invScale = null;
			// This local hides the cscale field. It holds the scale for the main colorbar, while
			// the field is overwritten by every tvInit call.
			int cscale = NCaseUI.getInteger("Splash.colorScale");
			// The first series that does not preserve its own colours fixes the modality, the
			// photometric string and the colour scale for the main bar. A later series is marked
			// mixed if its modality differs, its protocol colour scale differs, its photometric
			// string differs or lacks MONOCHROME, or it carries its own valid LUT. A mixed series
			// gets its own colorbar through tvInit.
			if (autoScale) {
				// overwrite CS if all series are the same...
				String type = null;
				String inv1 = null;
				mixed = new boolean[ds.size()];
				invScale = new String[ds.size()];
				try {
					for (int i=0;i<ds.size();i++) {
						DataFile df = (DataFile)ds.elementAt(i);
						boolean noColorBar = false;
						if (df instanceof ImageFile)
							noColorBar = ((ImageFile)df).getPreserveColors();
						// When the photometric tag is absent, the series counts as MONOCHROME2,
						// i.e. not inverted.
						invScale[i] = df.getString("[0x0028][0x0004]", "MONOCHROME2");
						int [] lutDesc = df.getIntegerArray("[0x0028][0x3010][0].[0x0028][0x3002]");
						int [] lutTable = df.getIntegerArray("[0x0028][0x3010][0].[0x0028][0x3006]");
						String lutID = df.getString("[0x0028][0x3010][0].[0x0028][0x3003]", df.getString("[0x0008][0x103e]", "LUT")) +
							"/" + df.getString("[0x0028][0x1054]", "RESCALE");
						// When the first LUT sequence gives no three-value descriptor, the second
						// sequence is read instead, together with its own table and ID.
						if (lutDesc.length != 3) {
							lutDesc = df.getIntegerArray("[0x0028][0x3000][0].[0x0028][0x3002]");
							lutTable = df.getIntegerArray("[0x0028][0x3000][0].[0x0028][0x3006]");
							lutID = df.getString("[0x0028][0x3000][0].[0x0028][0x3003]", df.getString("[0x0008][0x103e]", "LUT")) +
								"/" + df.getString("[0x0028][0x1054]", "RESCALE");
						}

						if (noColorBar == false) {
							String modality = df.getModalityName();
							if (type == null) {
								add = true;
								inv = ("MONOCHROME1".equalsIgnoreCase(invScale[i]));
								type = modality;
								inv1 = invScale[i];
								ProtocolUI pui = new ProtocolUI(type, df.subtype);
								cscale = pui.getIntegerValue("colorScale", cscale);
								// A LUT is used only when the descriptor has exactly three values
								// and the table holds at least as many entries as the first
								// descriptor value.
								if ((lutDesc.length == 3) && (lutTable.length >= lutDesc[0])) {
									if (inv) {
										// For MONOCHROME1 the flags are swapped: the plain ID is
										// registered with 1 and the INVERTED ID with 0, the
										// reverse of the non-inverted branch.
										cscale = ColorScaleFactory.addVOILut(lutID, lutDesc, lutTable, 1);
										ColorScaleFactory.addVOILut(lutID+"/INVERTED", lutDesc, lutTable, 0);
									}
									else {
										cscale = ColorScaleFactory.addVOILut(lutID, lutDesc, lutTable);
										ColorScaleFactory.addVOILut(lutID+"/INVERTED", lutDesc, lutTable, 1);
									}
								}
							}
							else {
								if (type.equalsIgnoreCase(modality)) {
									ProtocolUI pui = new ProtocolUI(modality, df.subtype);
									if (pui.getIntegerValue("colorScale", cscale) != cscale) {
										mixed[i] = true;
									}
									if (!invScale[i].equalsIgnoreCase(inv1) || (invScale[i].indexOf("MONOCHROME") < 0)) {
										mixed[i] = true;
									}
									if ((lutDesc.length == 3) && (lutTable.length >= lutDesc[0])) {
										mixed[i] = true;
									}
								}
								else {
									mixed[i] = true;
								}
							}
						}
					}
				} catch (Exception e) {
				// swallow exceptions
				}
			}

			// add scale if required or overwrite
			try {
				for (int i=0;i<ds.size();i++) {
					DataFile df = (DataFile)ds.elementAt(i);
					if (autoScale)
						tvInit(df, i, oneStudy, protocolUI, overlay, layer, mixed[i], true, "MONOCHROME1".equalsIgnoreCase(invScale[i]));
					else
						tvInit(df, i, oneStudy, protocolUI, overlay, layer, false, false, false);
				}
			} catch (Exception e) {
			}

			// set the main color bar
			ColorBarContainer cbc = getColorBar();
			getTvSet().setColorBar(cbc);
			if (autoScale && (cbc != null)) {
				cbc.setInverted(inv);
				cbc.setScale(cscale);
			}
			showColorBar(add);
			try {
				// run() is queued on the event dispatch thread rather than called here. Tvs are
				// only created by tvInit at this point; run() attaches each DataFile to its Tv
				// after this method returns.
				SwingUtilities.invokeLater(this);
			} catch(Exception e) {
				NCaseUI.trace("TvContainer", "setDataSet Exception:"+e, 2);
			}
		}
	}

	/**
	 * loaderThread is set on entry to run() and cleared when it finishes.
	 */
	public boolean isRenderingData() {
		return ((loaderThread != null) && (loaderThread.isAlive()));
	}

	/**Reset the partial dataSet for an existing container if new one is different.
	@param ds The new DataFiles
	*/
	public void setPartialDataSet(Vector ds) {
		// Partial updates are ignored while the loader is still filling Tvs.
		if (isRenderingData())
			return;
		if ((set == null) || !setsAreTheSame(set, ds)) {
			// needs update...
			setDataSet(ds, Study.isOneStudy(ds), null);
		}
		else {
			// just need to update tv's
			int ds2 = ds.size();
			// Tvs are updated in place only when the data set is equivalent and there are enough
			// Tvs; otherwise the whole set is rebuilt.
			if (ds2 > getScrollableCount()) {
				// more dicom images than Tv's
				setDataSet(ds, Study.isOneStudy(ds), null);
			}
			else {
				// alter series
				for (int i=0;i<ds2;i++) {
					DataFile df = (DataFile)ds.elementAt(i);
					Tv theTv = getTv(i);
					// dimension[2] is taken as the pane count. Panes are only ever added here,
					// never removed.
					if (theTv.getNumPanes() < df.dimension[2]) {
						theTv.setPaneCount(df.dimension[2], false);					
						theTv.setVisibleCellCount(theTv.getVisiblePanes());
					}
					theTv.updateDataFile(df);
				}
				set = ds;
			}
		}
	}

	/**Add a data file to the set, if space is available
	@param df The file
	*/
	public void addDataFile(DataFile df) {
		if (set == null)
			set = new Vector();
		// find if there's a existing Tv to use?
		int last = getScrollableCount();
		for (int i=0;i<last;i++) {
			Tv tv = getTv(i);
			DataFile df2 = tv.getDataFile();
			// The first Tv with no data or an EmptyDataFile is reused. A placeholder EmptyDataFile
			// is dropped from set so that the new file replaces it.
			if ((df2 == null) || (df2 instanceof EmptyDataFile)) {
				if (df2 != null)
					set.removeElement(df2);
				// bingo, can use this one.
				set.addElement(df);
				tv.setDataFile(df);
				tv.setZoom();
				((TvOverlay)getTvSet().getTvLayer(1)).addObjectGenerator(tv);
				tv.addPaneOverlayObjects();
				// paintImmediately is used only on the event dispatch thread, as Swing requires.
				if (SwingUtilities.isEventDispatchThread()) {
					Dimension size = tv.getSize();
					tv.paintImmediately(new Rectangle(0, 0, size.width, size.height));
				}
				return;
			}
		}

		// nope, set from scratch.
		set.addElement(df);
		// No free Tv was found, so every Tv is rebuilt from the extended set.
		setDataSet(set, Study.isOneStudy(set));
	}

	/**Remove a data file from the set, if space is available
	@param df The file
	*/
	public void removeDataFile(DataFile df) {
		int last = getScrollableCount();
		for (int i=0;i<last;i++) {
			Tv tv = getTv(i);
			// The match is by identity. The Tv stays in the layer with no data.
			if (tv.getDataFile() == df) {
				tv.setDataFile(null);
				set.remove(df);
				return;				
			}
		}
	}

	/**Returns the TV at the given index.
	@param ndx The scrollable index
	@return The TV
	*/
	public Tv getTv(int ndx) {
		try {
			JComponent layer = getTvSet().getTvLayer(2);
			return (Tv)layer.getComponent(ndx);
		} catch (Exception e) {}
		return null;
	}

	/**Returns the number [0..N] visible TV at the given index.
	@param ndx The scrollable index 
	@return The TV
	*/
	public Tv getVisibleTv(int ndx) {
		JComponent layer = getTvSet().getTvLayer(2);
		int index = 0;
		int cnt = 0;
		for (;;) {
			// This loop ends only by returning. An ndx at or beyond the number of visible Tvs
			// makes getComponent throw.
			Tv tv = (Tv)layer.getComponent(index++);
			if (tv.isVisible()) {
				if (cnt == ndx)
					return tv;
				++cnt;
			}
		}
	}

	/**Returns the DataFile at the given index.
	@param ndx The index
	@return The Tv's DataFile.
	 */
	public DataFile getTvDataFile(int ndx) {
		try {
			Tv tv = getTv(ndx);
			DataFile df = tv.getDataFile();
			// Before run() has attached data, a Tv has no DataFile, so the entry from set is
			// returned instead.
			if ((df == null) && (set != null))
				df = (DataFile)set.elementAt(ndx);
			return df;
		}
		catch (Exception e) {
			return null;
		}
	}

	/**Return the data set for this container.
	@return Everything we're looking at.
	 */
	public Vector getDataSet() {
		return set;
	}

	/**Return the visible subset for this container.
	@return The subset of visible DataFile components.
	*/
	public Vector getDataSubset() {
		return getDataSubset(false);
	}

	/**Return the visible subset for this container.
	@return The subset of visible DataFile components.
	*/
	public Vector getDataSubset(boolean all) {
		Vector ds = new Vector();
		JComponent layer = getTvSet().getTvLayer(2);
		int i = 0;
		try {
			// The loop ends when getComponent throws past the last Tv. Pane k of each Tv supplies
			// frame k.
			for (;;) {
				Tv tv = (Tv)layer.getComponent(i++);
				JComponent tvc = tv.getTvComponent();
				int tot = tv.getDataFrameCount();
				boolean [] yn = new boolean[tot];
				for (int k=0;k<tot;k++) {
					yn[k] = all || tv.getIncludedInSubset(k);
				}

				if (tot > 0) {
					for (int k=0;k<tot;k++) {
						if (yn[k]) {
							// yes, that's the image..
							TvPane tvp = (TvPane)tvc.getComponent(k);
							DataFile df = tvp.getPaneDataFile();
							ds.addElement(df);
						}
					}
				}
			}
		} catch(Exception e) {}
		// An empty subset gives null, not an empty Vector.
		if (ds.size() == 0)
			return null;
		else
			return ds;
	}

	/**Returns true if the set contains data save to be saved as a single DICOM study.
		@return true if the set is a single study.
	 */
	public boolean getIsOneStudy() {
		return oneStudy;
	}
	
	/**Initialise the tv for the given dataFile.
	 @param df The DataFile
	 @param ndx The tv index
	 @param oneStudy true if the data is all from one study
	 @param sUI The ProtocolUIs to use for displaying the data
	 @param to The overlay layer
	 @param c The layer the tv is added to
	 @param add1 true if the tv should show its own color bar
	 @param add2 true if the main color bar should be set from this tv
	 @param inv true if the color scale is inverted
	 */
	protected void tvInit(DataFile df, int ndx, boolean oneStudy, Vector sUI, TvOverlay to, JComponent c, boolean add1, boolean add2, boolean inv) {
		int pos = NCaseUI.getAlignment("Tv.colorBarAlignment[0]", "RIGHT");
		boolean showGrid = NCaseUI.getBoolean("Tv.showGrid");

		String md = "OT";
		String vr = "0";
		if (df != null) {
			md = df.getModalityName();
			vr = ""+df.subtype;
		}
		// Key used for the ProtocolUI cache, e.g. "OT" + "0" gives "OT0" when df is null. The
		// cache is static, so it is shared by all containers.
		Object key = md+vr;

		ProtocolUI pui;
		try {
			// A ProtocolUI supplied for this index wins. A null or short vector throws, and the
			// code falls back to the cache, creating and storing an entry on a miss.
			pui = (ProtocolUI)sUI.elementAt(ndx);
		} catch (Exception e) {
			pui = (ProtocolUI)modalityUIS.get(key);
			if (pui == null) {
				pui = new ProtocolUI(df);
				modalityUIS.put(key, pui);
			}
		}

		int nFrames = 1;
		if (df != null) {
			nFrames = df.numberOfFrames();
		}

		Tv tv = makeTv(to, autoAnnotate, oneStudy, pui);
		tv.setPaneCount(nFrames);
		tv.addTvListener(this);
		ColorBarContainer colorBar = getColorBar();
		tv.setParentColorBar(colorBar);

		// These fields end up holding the values of the last Tv initialised. doCine is read by
		// run() to decide whether to start the cine timer.
		cscale = pui.getIntegerValue("colorScale", NCaseUI.getInteger("Splash.colorScale"));		
		showcbar = pui.getBooleanValue("show_cbar", false);
		doCine = NCaseUI.getBoolean("Tv.autoCine", true);
		doCine = pui.getBooleanValue("cine", doCine);

		tv.setColorBarOrientation(pos);
		tv.setShowGrid(showGrid);
		if (colorBar != null)
			colorBar.addColorBarListener(tv);
		// The Tv index is passed as the layout constraint.
		c.add(tv, new Integer(ndx));
		if (df != null) {
			int [] lutDesc = df.getIntegerArray("[0x0028][0x3010][0].[0x0028][0x3002]");
			int [] lutTable = df.getIntegerArray("[0x0028][0x3010][0].[0x0028][0x3006]");
			if ((lutDesc.length == 3) && (lutTable.length >= lutDesc[0])) {
				String lutID = df.getString("[0x0028][0x3010][0].[0x0028][0x3003]", df.getString("[0x0008][0x103e]", "LUT")) + "/" + df.getString("[0x0028][0x1054]", "RESCALE");
				if ("MONOCHROME1".equalsIgnoreCase(df.getString("[0x0028][0x0004]"))) {
					cscale = ColorScaleFactory.addVOILut(lutID, lutDesc, lutTable, 1);
					ColorScaleFactory.addVOILut(lutID+"/INVERTED", lutDesc, lutTable, 0);
				}
				else {
					cscale = ColorScaleFactory.addVOILut(lutID, lutDesc, lutTable);
					ColorScaleFactory.addVOILut(lutID+"/INVERTED", lutDesc, lutTable, 1);
				}
			}
	
			// hack to get rid of colorbar for "Image Unavailable"
			String pid = df.getString("PID");
			if ((pid != null) && pid.equals("Image Unavailable")) {
				tv.showColorBar(false);
			}
			else
			if (showcbar || add1) {
				tv.showColorBar(true);
				tv.getColorBar().setInverted(inv);
				tv.getColorBar().setScale(cscale);				
			}
			else {
				if ((colorBar != null) && add2) {
					colorBar.setInverted(inv);
					colorBar.setScale(cscale);
				}
			}

		}
	}

	protected Tv makeTv(TvOverlay to, boolean na, boolean oneStudy, ProtocolUI pui) {
		return new Tv(to, na, !oneStudy, pui);
	}

	private static final Hashtable modalityUIS = new Hashtable();

	/** Run the one off thread to read file and setup Tv's with data */
	public void run() {
		// The loader keeps a snapshot of set. On each pass it compares the snapshot with the
		// field, so a later setDataSet call makes this run stop instead of filling Tvs that belong
		// to the new set.
		loaderThread = Thread.currentThread();
		loaderThread.setName("TvContainer - file loader..");
		TvOverlay to = ((TvOverlay)getTvSet().getTvLayer(1));
		Vector s = set;
		if (s == null) {
			NCaseUI.trace("TvContainer", "run: no data", 99);
			loaderThread = null;
			return;
		}
		try {
			int n = s.size();
			for (int i=0;i<n;i++) {
				// check if anything has changed
				if (s != set) {
					NCaseUI.trace("TvContainer", "run: set change @"+i, 99);
					loaderThread = null;
					return;				
				}

				DataFile df = (DataFile)s.elementAt(i);
				Tv tv = getTv(i);
				if (tv == null) {
					NCaseUI.trace("TvContainer", "run: no TV @"+i, 2);
					loaderThread = null;
					return;
				}
				tv.setDataFile(df);
				tv.setZoom();
				to.addObjectGenerator(tv);
				tv.addPaneOverlayObjects();
				if (tv.isShowing() && SwingUtilities.isEventDispatchThread()) {
					Dimension size = tv.getSize();
					tv.paintImmediately(new Rectangle(0, 0, size.width, size.height));
				}
			}
		}
		catch (Exception e) {
			NCaseUI.trace("TvContainer", "run:"+e, 2);
			e.printStackTrace();
		}
		// These run even after a failed load, so the first Tv is selected and listeners are told
		// about the new data. Cine starts only when some Tv can cine and the last tvInit allowed
		// it.
		getTvSet().selectTvAt(0);
			repaint();
		informListeners(this, "selectdata");
		if (getAnyCineable() && doCine)
			getTvSet().startCineTimer();
		loaderThread = null;
	}

	/**Set an array of overlay objects to the set
	 @param ol An array of overlay objects
	*/
	public void setOverlayObjects(OverlayObject[] ol) {
		super.setOverlayObjects(ol);
		((TvOverlay)getTvSet().getTvLayer(1)).addObjectGenerator(this);
	}

	/**Get rid of all the data in this container.
	 */
	protected void disposeData() {
		set = null;
		try {
			int i = 0;
			// getTv returns null past the last Tv, so tv.dispose() throws and ends the loop. The
			// layer is then cleared in the handler.
			for (;;) {
				Tv tv = getTv(i++);
				tv.dispose();
			}
		} catch (Exception e) {
			getTvSet().getTvLayer(2).removeAll();			
		}
	}

	/**Does window contain 'cineable' entries.
	 @return true if any of the associated TV's are capable of cine
	 */
	public boolean getAnyCineable() {
		try {
			int i = 0;
			for (;;) {
				// Ends the same way: a null Tv throws, and the method answers false when none was
				// cineable.
				Tv tv = getTv(i++);
				if (tv.getCineable())
					return true;
			}
		} catch (Exception e) {}
		return false;
	}

	/**Get as many TVs as possible in a single image.
	 @param showbar true if the colorbar should be rendered
	 @param anno true if the annotations are rendered too
	 @param over true if the overlay layer should be rendered
	 @param under true if the underlay layer should be rendered
	 @param width the image width
	 @param height the image height
	 */
	public java.awt.Image getRendered(boolean showbar, boolean anno, boolean over, boolean under, int width, int height) {
		BufferedImage bi = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics g = bi.getGraphics();
		Dimension full = getSize();
		g.setColor(getBackground());
		g.fillRect(0, 0, width, height);
		// Scale from container size to image size. For example, 800 wide to 400 gives dx=2, so a
		// bar at x=600 is drawn at x=300.
		double dx = ((double)full.width) / ((double)width);
		double dy = ((double)full.height) / ((double)height);
		ColorBarContainer bar = getColorBar();
		if (showbar && (bar != null) && bar.isVisible()) {
			Rectangle bounds = bar.getBounds();
			bar.paintScaled(g, (int)((double)bounds.x/dx), (int)((double)bounds.y/dy), 
				(int)((double)bounds.width/dx), (int)((double)bounds.height/dy));
		}

		JComponent layer = getTvSet().getTvLayer(2);
		Rectangle lb = layer.getBounds();

		int index = 0;
		try {
			for (;;) {
				Tv tv = (Tv)layer.getComponent(index++);
				if (!tv.isVisible())
					continue;
				Rectangle bounds = tv.getBounds();
				// Tv bounds are relative to the layer, so the layer origin is added before
				// scaling.
				tv.paintScaled(g, showbar, (int)((double)(lb.x+bounds.x)/dx), (int)((double)(lb.y+bounds.y)/dy),
					(int)((double)bounds.width/dx), (int)((double)bounds.height/dy));
			}
		} catch (Exception e) {
		}

		// paint both layers onto the image if requested..
		if (over)
			((TvOverlay)getTvSet().getTvLayer(1)).paintScaled(g, anno, (int)((double)lb.x/dx), (int)((double)lb.y/dy),
			(int)((double)lb.width/dx), (int)((double)lb.height/dy));

		// The underlay is painted last, on top of the Tvs and the overlay.
		if (under)
			((TvOverlay)getTvSet().getTvLayer(0)).paintScaled(g, anno, (int)((double)lb.x/dx), (int)((double)lb.y/dy),
			(int)((double)lb.width/dx), (int)((double)lb.height/dy));
		return bi;
	}

	/**Get the details from the given instance.
	 @return the study details relevent to the set of data
	 */
	public ncase.util.Hdr getStudyDetails() {
		ncase.util.Hdr h = new ncase.util.Hdr();
		int last = getScrollableCount();
		// For a single study, all values come from the first Tv that has a DataFile.
		if (getIsOneStudy()) {
			// fetch all from 1st non-null...
			DataFile df = null;
			for (int i=0;i<last;i++) {
				df = getTvDataFile(i);
				if (df != null)
					break;
			}		
			if (df == null)
				return h;		
			int max = ncase.util.HdrKeys.STUDY_KEYS.length;
			for (int i=0;i<max;i++) {
				String str = df.getString(ncase.util.HdrKeys.STUDY_KEYS[i]);
				if (str != null)
					h.put(ncase.util.HdrKeys.STUDY_KEYS[i], str);
			}
			String [] keys = {"[0x0008][0x0060]", "[0x0010][0x0010]", 
							  "[0x0008][0x0050]", "[0x0008][0x0016]", "[0x0020][0x0010]", "[0x0020][0x000d]", 
							  "[0x0010][0x0030]", "[0x0010][0x0040]", "[0x0008][0x0080]", "[0x0008][0x0070]", 
							  "[0x0008][0x1010]", "[0x0008][0x0020]", "[0x0008][0x0090]", "[0x0008][0x1030]", 
							  "[0x0008][0x0030]", "[0x0010][0x0020]"};
			for (int i=0;i<keys.length;i++) {
				String str = df.getString(keys[i]);
				if (str != null)
					h.put(keys[i], str);
			}
		}
		else {
			// slash separate all entries..
			int max = ncase.util.HdrKeys.STUDY_KEYS.length;
			for (int i=0;i<max;i++) {
				String str = "";				
				for (int j=0;j<last;j++) {
					DataFile df = getTvDataFile(j);
					if (df == null)
						continue;
					String str2 = df.getString(ncase.util.HdrKeys.STUDY_KEYS[i]);
					if (str2 == null) str2 = "";
					// Each DataFile adds its value followed by "/", with missing values as empty
					// strings. For example, values A and B give "A/B/".
					str = str + str2 + "/";
				}
				h.put(ncase.util.HdrKeys.STUDY_KEYS[i], str);
			}
		}
		return h;
	}

	/**Call to check if any TV is currently showing data.
	 @return True if any TV is showing data.
	 */
	public boolean isShowingData() {
		JComponent layer = getTvSet().getTvLayer(2);
		try {
			int i = 0;
			// Returns true at the first Tv showing data. Running past the last Tv throws and gives
			// false.
			while (!((Tv)layer.getComponent(i++)).isShowingData()) {}
			return true;
		} catch (Exception e) {}
		return false;
	}

	public void dispose() {
		// References are dropped before the TvSet is disposed. A failing TvSet dispose does not
		// stop the superclass dispose.
		this.set = null;
		this.listener = null;
		try {
			getTvSet().dispose();
		}
		catch (Exception e) {}
		super.dispose();
	}

	/** Update the current colour scale.
	*/
	public void setScale(int newScale) {
		try {
			ColorBarContainer cbc = getColorBar();
			cbc.getBar().setScale(newScale);
		}
		catch (Exception e) {}
	}
	
	/**Set the DragMode 
	@param dm The DragMode
	@param which Further spec of the DragMode eg wlwc
	@see TvPanel#setDragMode
	*/
	public void setDragMode(int dm, String which) {
		getTvSet().setDragMode(dm, which);
	}

	/**Get the DragMode.
	@return the mode
	@see TvPanel#setDragMode
	*/
	public int getDragMode() {
		return getTvSet().getDragMode();
	}

	/**Do a zoom
	@param newZoom The new zoom
	@see TvPanel#doZoom
	*/
	public void doZoom(double newZoom) {
		getTvSet().doZoom(newZoom);
	}

	/**Set the rotation
	@param newRot The new rotation in degrees, clock wise rotation is positive.
	@see TvPanel#doRotate
	*/
	public void doRotate(double newRot) {
		getTvSet().doRotate(newRot);
	}

	/**Set the mirror
	@param mir The mirror mode
	@see TvPanel#doMirror
	*/
	public void doMirror(int mir) {
		getTvSet().doMirror(mir);
	}

	/**Set the window
	@param wl The new window/level and other settings.
	*/
	public void setWindowPreset(ncase.util.WindowPreset wl) {
		getTvSet().setWindowPreset(wl);
	}

	/**Bring up an editor to allow the user to set a custom scale. */
	public void startPresetEditor() {
		try {
			ColorBarContainer cbc = getColorBar();
			cbc.startPresetEditor();
		}
		catch (Exception e) {
		}
	}

	public String toString() {
		return "TvContainer["+super.toString()+"]";
	}

	public void addSendToListener(ncase.util.SendToListener stl) {
		TvSet tvc = (TvSet)getTvComponent();
		if (tvc != null) {
			tvc.addSendToListener(stl);
		}
	}

	protected boolean setsAreTheSame(Vector set1, Vector set2) {
		// equivalent only if they contain the same image handles
		if (set1 == set2)
			return true;
		// Sets match only when they are the same size and every element of set1 is found in set2,
		// either directly or through an equal private-tag string. Only membership is checked, so
		// repeated entries in set1 can match a single entry of set2.
		if ((set1 == null) || (set2 == null))
			return false;
		if (set1.size() != set2.size())
			return false;
		try {
			for (int i=0;i<set1.size();i++) {
				DataFile df = (DataFile)set1.elementAt(i);
				if (set2.contains(df))
					continue;
				// check for equiv!
				String key = df.getString("[0x0009][0x4001]");
				// A missing key on either side makes the sets count as different.
				if (key == null)
					return false;
				boolean found = false;
				for (int j=0;j<set2.size();j++) {
					String key2 = ((DataFile)set2.elementAt(j)).getString("[0x0009][0x4001]");
					if (key2 == null)
						return false;
					if (key.equals(key2)) {
						found = true;
						break;
					}
				}
				if (!found)
					return false;
			}
		}
		catch (Exception e) {
			return false;
		}

		return true;
	}

}
