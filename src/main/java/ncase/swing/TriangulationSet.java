/*
 * Shows one TriangulationTv view per data series side by side and keeps the views working as one
 * group. setDataSet first brings the series to a common pixel size, or copies pixel spacing from a
 * preferred modality, and then builds the views. It registers this object as crosshair listener,
 * Tv listener and menu generator on each view. Zoom, rotate, mirror, drag mode and window presets
 * are passed on to every view. Crosshair moves are relayed between views while linked, fused views
 * are overlaid again after each move, and newly computed MIP angles extend fusion to their panes.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.Mip;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/**
 * A group of <code>TriangulationTv</code> 
 * "Multi-Planar Reconstructions" (MPRs).
 *
 */
public class TriangulationSet extends TvContainer implements TvMenuGenerator
														   , ActionListener, CrosshairListener, TvListener
{
	private boolean oneStudy;			// all from one study
	private boolean linked = true;		// slices linked via crosshair
	/**
	 * Last drag mode set through setDragMode; makeMenu reads it to decide whether to offer the
	 * Triangulate item.
	 */
	private int dragMode;
	/**
	 * Kept together with dragMode and cleared in dispose.
	 */
	private String dragType;

	
	/** Specifies the group of 2D images displayed by this set. */
	public void setDataSet(Vector e, boolean oneStudy, Vector paneSizes)
	{
		// removeAll drops the views from any earlier call, so getNumMPRs then counts only the
		// views built below.
		this.set = e;
		JComponent ttvs = getTtvs();
		ttvs.removeAll();
		this.oneStudy = oneStudy;

		ColorBarContainer fixedColorBar = getColorBar();	// sharable only when shown
		// With two or more series each view gets its own colour bar and the set's bar is hidden; a
		// single series shares the set's fixed bar instead. For example, three series give cbs
		// true, showColorBar(false) and three TriangulationTv(true).
		boolean cbs = e.size() > 1;
		showColorBar(!cbs);
		setTvFormat(e.size());
		// The views were just removed, so this loop reaches no view and only records the mode;
		// each new view gets the same mode explicitly below.
		setDragMode(6, "point");		// triangulation point mode

		// Resampling runs before any view is built, so every view renders the already rescaled
		// data.
		rationalizePixelSizes(e);

		for (int i = 0; i < e.size(); i++)
		{
			TriangulationTv ttv = new TriangulationTv(cbs);
			ttv.addCrosshairListener(this);
			ttv.addTvListener(this);
			// A listener given earlier to addActionListener reaches views created here, which did
			// not exist when it was added.
			if (listener != null)
				ttv.addActionListener(listener);
			if (!cbs)
				ttv.setParentColorBar(fixedColorBar);
			// Each view is given a Vector holding just its own series.
			Vector v = new Vector();
			v.addElement(e.elementAt(i));
			ttv.setDataSet(v, true, paneSizes);
			ttv.setDragMode(6, "point");
			// Routes right-clicks inside each view through makeMenu below.
			ttv.getTvSet().setMenuGenerator(this);
			ttvs.add(ttv);
		}
		getTvSet().setReformatEnabled(false);
		getTvSet().setMenuGenerator(this);
		setDragAction(6);
	}
	public void screenFormat(String format)
	{
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).screenFormat(format);
	}
	/**
	 * Joins the selections of all views in view order and returns null, not an empty array, when
	 * none has any. Example: view 0 holds 2 objects, view 1 none and view 2 holds 3, giving an
	 * array of 5 with view 0's first. When only one view has a selection, its own array is
	 * returned as is.
	 */
	public TvObject[] getSelection()
	{
		TvObject[] a = null;
		for (int i = 0; i < getNumMPRs(); i++)
		{
			TvObject[] b = getMPR(i).getSelection();
			if (b == null || b.length < 1)
				continue;
			if (a == null)
				a = b;
			else
			{
				TvObject[] c = new TvObject[a.length + b.length];
				System.arraycopy(a, 0, c, 0, a.length);
				System.arraycopy(b, 0, c, a.length, b.length);
				a = c;
				
			}
		}
		return a;
	}
	public void addActionListener(ActionListener l)
	{
		// Only the newest listener is kept here for views that setDataSet builds later; views that
		// already exist are given it now.
		this.listener = l;
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).addActionListener(l);
	}
	public boolean getIsOneStudy()
	{
		return this.oneStudy;
	}
	public boolean isShowingData()
	{
		for (int i = 0; i < getNumMPRs(); i++)
			if (getMPR(i).isShowingData())
				return true;
		return false;
	}

	/** Specifies the mouse drag mode for all <code>Tv</code>s within this set. */
	public void setDragMode(int dragMode, String dragType)
	{
		this.dragMode = dragMode;
		this.dragType = dragType;
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).setDragMode(dragMode, dragType);
	}
	public void doZoom(double zoom)
	{
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).doZoom(zoom);
	}
	public void doRotate(double degrees)
	{
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).doRotate(degrees);
	}
	public void doMirror(int m)
	{
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).doMirror(m);
	}
	public void setWindowPreset(WindowPreset windowPreset)

	{
		for (int i = 0; i < getNumMPRs(); i++)
			getMPR(i).setWindowPreset(windowPreset);
	}
	public int getNumSeries()
	{
		return getNumMPRs();
	}
	/**
	 * All or nothing: either every view counts as visible or none does.
	 */
	public int getNumVisibleSeries()
	{
		if (isShowingData())
			return getNumMPRs();
		return 0;
	}
	/**
	 * A page index is a view index, and each view holds a single series.
	 */
	public Hdr getPageHeader(int pageIndex)
	{
		return getMPR(pageIndex).getStudyDetails();
	}
	public DataFile getTvDataFile(int pageIndex)
	{
		// Index 0 is the view's first data file, which is the one series setDataSet gave it.
		return this.getMPR(pageIndex).getTvDataFile(0);
	}
	public TriangulationTv getMPR(int index)
	{
		// The cast holds because setDataSet adds only TriangulationTv components to this layer.
		return (TriangulationTv)getTtvs().getComponent(index);
	}
	public int getNumMPRs()
	{
		return getTtvs().getComponentCount();
	}

	// from TvMenuGenerator interface
	public JPopupMenu makeMenu(TvObject o, int x, int y)
	{
		JComponent ttvs = getTtvs();
		// Converts the click point from the clicked object's coordinates into the layer's, so the
		// view under the pointer is found; anything else falls back to the enclosing TvSet's menu.
		Component cmp = ttvs.getComponentAt(SwingUtilities.convertPoint(o, new Point(x, y), ttvs));
		if (!(cmp instanceof TriangulationTv))
		{
			return getTvSetFor(o).makeMenu(o, x, y, true);
		}
		JPopupMenu menu = ((TriangulationTv)cmp).makeMenu(o, x, y);

		// create 'add to triangulation' item unless already in triangulation mode
		if (dragMode != 6)
		{
			JMenuItem triangulate = new JMenuItem("      " + NCaseUI.getTranslation("Triangulate...")
												 , NCaseUI.getIcon("pointmode.gif"));
			triangulate.addActionListener(this);

			triangulate.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
			triangulate.setActionCommand("triangulate");
			menu.add(triangulate);
		}

		int nt = getNumMPRs();
		if (nt < 2)
		{
			return menu;		// no tri-g if only one MPR
		}

		JMenuItem link;
		// The item offers the opposite of the current state, and its command only flips the linked
		// flag.
		if (linked)
		{
			link = new JMenuItem
			("      " + NCaseUI.getTranslation("UnLink MPRs")
			, NCaseUI.getIcon("unlink.gif"));
			link.setActionCommand("unlink"
		   );
		}
		else
		{
			link = new JMenuItem
			("      " + NCaseUI.getTranslation("Link MPRs")
			, NCaseUI.getIcon("link.gif"));
			link.setActionCommand("link"
		   );
		}
		link.addActionListener(this);

		link.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		menu.add(link);

		// add the fusion menu items AFTER the link/unlink menu items
		TriangulationTv ttv0 = getMPR(0);
		// Fusion is offered only when every view matches view 0 in its first two dimensions; the
		// third is not compared. For example, 256x256 beside 512x512 returns the menu without a
		// fuse item.
		int dim0 = ttv0.getTvDataFile(0).dimension[0];
		int dim1 = ttv0.getTvDataFile(0).dimension[1];
		int dim2 = ttv0.getTvDataFile(0).dimension[2];

		for (int i = 1; i < nt; i++)
		{
			TriangulationTv ttv = getMPR(i);
			if (dim0 != ttv.getTvDataFile(0).dimension[0]
				|| dim1 != ttv.getTvDataFile(0).dimension[1]
			   )
			{
				return menu;
			}
		}

		// from is the clicked view and to is view 1 when view 0 was clicked, otherwise view 0.
		// Clicking view 2 therefore yields the command "fuse2,0".
		int from = 0;
		for (int i = 0; i < nt; i++)
			if (cmp == getMPR(i))
			{
				from = i;
				break;
			}
		int to = 1;
		if (from != 0)
			to = 0;

		JMenuItem fuse;
		// The clicked object is cast to Tv; an existing overlay on it selects unfuse, whose
		// command carries only the from index.
		if (((Tv)o).getOverlayedData() != null)
		{
			fuse = new JMenuItem
			("      " + NCaseUI.getTranslation("UnFuse MPRs")
			,NCaseUI.getIcon("unlink.gif"));
			fuse.setActionCommand("unfuse"+from
		   );
		}
		else
		{
			fuse = new JMenuItem
			("      " + NCaseUI.getTranslation("Fuse MPRs")
			,NCaseUI.getIcon("link.gif"));
			fuse.setActionCommand("fuse"+from+","+to
		   );
		}
		fuse.addActionListener(this);

		fuse.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
		menu.add(fuse);

		return menu;
	}
	public void collapseMenu()
	{
		getTvSet().collapseMenu();
	}


	public void actionPerformed(ActionEvent e)
	{
		String command = e.getActionCommand();
		if (command.equals("link"))
			linked = true;
		else if (command.equals("unlink"))
			linked = false;
		else if (command.equals("triangulate"))
			setDragMode(6, "point");
		else if (command.startsWith("fuse"))
		{
			int c = command.indexOf(",");
			doFusion(
				Integer.parseInt(command.substring(4, c))
			  , Integer.parseInt(command.substring(c+1))
			  , false
		   );
		}
		else if (command.startsWith("unfuse"))
		{
			undoFusion(Integer.parseInt(command.substring(6)));
		}
	}
	// overlay content of MPR[to] onto MPR[from].
	// Caller must make sure dimensions/orientation are the same.
	private void doFusion(int from, int to, boolean isTriangulating)
	{
		// tvs receives the overlay and tvt supplies it; the same index i is used for the Tvs of
		// both views, so their layouts must match.
		TriangulationTv tvs = getMPR(from);
		TriangulationTv tvt = getMPR(to);
		int count = tvs.getScrollableCount();
		for (int i = 0; i < count; i++)
		{
			Tv tv = tvs.getTv(i);
			// By && binding tighter than ||, a Tv with no ID is always put in fusion mode;
			// otherwise only XSECTION references, and MIP references while triangulating, are left
			// out.
			if (tv.getID() == null
			||  !tv.getID().equals("Reference=XSECTION")
			&&  !(   tv.getID().equals("Reference=MIP")
			   && isTriangulating
			   )
			   )
				{
					tv.setFusionMode(true);
				}
		}
		// The second pass skips the same Tvs by the same test, so overlays go only where fusion
		// mode was switched on.
		for (int i = 0; i < count; i++)
		{
			Tv tv = tvs.getTv(i), tvt_i;
			String label = tv.getID();
			if (   label != null
				&& (   label.equals("Reference=XSECTION")
					|| (   label.equals("Reference=MIP")
						&&  isTriangulating)
				   )
			   )
				continue;
			ColorBarContainer cbs = tv.getColorBar();
			if (cbs != null)
			{
				ColorBar cbt;
				// On first fusion the container grows to two bars; bar 1 then colours the overlay,
				// with its scale taken from Triangulation.overlayScale, default 5.
				if (cbs.getNumBars() < 2)
				{
					cbs.setNumBars(2);
					cbt = cbs.getBar(1);
					int icons = NCaseUI.getInteger("Triangulation.overlayScale", 5);		// increase overlayed image size
					cbt.setScale(icons);
				}
				else
					cbt = cbs.getBar(1);
				tvt_i = tvt.getTv(i);
				DataFile df = tvt_i.getDataFile();
				tv.setOverlayedData(df);

				// set up the pane...
				// set to smaller of "from" and "to" count, because if one study has a smaller field-of-view...
				int count_i = tv.getNumPanes();
				DataFile df_from = tv.getDataFile();
				// For MIPs only angles computed so far count. For example, a source with 12
				// computed angles and a target MIP with 8 fuses panes 0 to 7.
				if (df_from instanceof Mip)
					count_i = ((Mip)df_from).getAnglesCalculated();
				if (df instanceof Mip)
				{
					int h_df = ((Mip)df).getAnglesCalculated();
					if (h_df < count_i)
						count_i = h_df;
				}
				for (int p = 0; p < count_i; p++)
				{
					TvPane tvp = (TvPane)tv.getTvComponent().getComponent(p);
					// The loop stops at the first missing or unrendered pane on either side.
					if (tvp == null)
					{
						NCaseUI.trace("TriangulationSet", "doFusion[" + i + "," + p + "]>> null fixed TvPane", 2);
						break;
					}
					if (!tvp.isRendered())
						break;		// don't bother opening the rest
					// A user fusion skips panes that already carry an overlay, while a
					// triangulation call from a crosshair move rebuilds every rendered pane.
					if (isTriangulating || tvp.getOverlayedImage() == null)
					{
						TvPane tvpt = (TvPane)tvt_i.getTvComponent().getComponent(p);
						if (!tvpt.isRendered())
							break;
						ImageData imgds = tvpt.getOverlayableImage(cbt, tvp);
						// MIP panes are masked by the target MIP's front mask for angle p, and the
						// mask is registered as dependent so threshold changes carry over; other
						// panes set the colour bar range from the masked true min and max of the
						// fusion data.
						if (label != null && label.equals("Reference=MIP"))
						{
							byte[] zfront =  tvt.getMip().getFrontMask(tvs.getMip(), p);
							imgds.setZMask(zfront);
							// dependent image follows zMask threshold changes
							tvp.getTvImage().addDependentZMask(zfront, imgds);
							tvs.getMip().setOverlayedMip(tvt.getMip());
						}
						else
						{
							DataFile fusionDF = tvpt.getDataFile();
							cbs.setMinMax(tvp, tvp.getMaskedTrueMin(fusionDF), tvp.getMaskedTrueMax(fusionDF), 1);
						}
						tvp.setOverlayImage(imgds);
						// update JComponent's colors: paint now on the event thread, otherwise schedule a repaint
						if (SwingUtilities.isEventDispatchThread())
							tv.paintImmediately(tvp.getBounds());
						else
							tvp.repaint();
					}
				}
			}
		}
	}
	// remove overlayed content from tvs.
	private void undoFusion(int from)
	{
		// Clears overlay data, pane overlays and fusion mode on every Tv of the view, whatever its
		// ID.
		TriangulationTv tvs = getMPR(from);
		int count = tvs.getScrollableCount();
		// Several Tvs may share one container, so containers are collected without duplicates and
		// cut back to one bar only after every Tv is cleared.
		Vector colorBars = new Vector();
		for (int i = 0; i < count; i++)
		{
			Tv tv = tvs.getTv(i);
			ColorBarContainer cbs = tv.getColorBar();
			if (cbs != null && cbs.getNumBars() > 1)
			{
				if (!colorBars.contains(cbs))
					colorBars.addElement(cbs);
			}
			tv.setOverlayedData(null);
			int count_i = tv.getNumPanes();
			for (int p=0; p<count_i; p++)
			{
				TvPane tvp = (TvPane)tv.getTvComponent().getComponent(p);
				tvp.setOverlayImage(null);
			}
			tv.setFusionMode(false);
		}
		for (int i=0; i<colorBars.size(); i++)
			((ColorBarContainer)colorBars.elementAt(i)).setNumBars(1);
	}
	// from TvListener interface
	public void tvActionPerformed(TvEvent e)
	{
		switch (e.getType())
		{
			case 3:		// another MIP angle has been calculated
				TriangulationTv thisTtv = (TriangulationTv)e.getSource();
				Tv referenceTv = thisTtv.getReferenceTv();
				Mip mip = (Mip)e.getParams();
				// Index of the newest angle: 5 angles calculated gives pane 4.
				int panes = mip.getAnglesCalculated() - 1;
				for (int i = 0; i < getNumMPRs(); i++)
				{
					TriangulationTv ttv = getMPR(i);
					if (ttv == thisTtv)
						continue;
					Tv refTv = ttv.getReferenceTv();
					// Pairs in which neither reference Tv is fused are skipped.
					if (!referenceTv.getFusionMode() && !refTv.getFusionMode())
						continue;
					Mip mip2 = ttv.getMip();
					// The other MIP must already have this angle; pane 4 needs at least 5 computed
					// angles there.
					if (mip2.getAnglesCalculated() <= panes)
						continue;
					// The two blocks mirror each other: the first overlays the other view onto
					// this view's reference when this one is fused, the second does the reverse.
					// Bar 1 colours the overlay if present, otherwise bar 0.
					if (referenceTv.getFusionMode())
					{
						TvPane tvp = (TvPane)referenceTv.getTvComponent().getComponent(panes);
						TvPane tvpt = (TvPane)refTv.getTvComponent().getComponent(panes);
						// break, not continue, ends the loop over all other views when the needed
						// pane is not rendered yet.
						if (!tvpt.isRendered())
							break;
						// is fused image
						ColorBarContainer cbs = tvp.getColorBar();
						ColorBar cbt;
						if (cbs.getNumBars() > 1)
							cbt = cbs.getBar(1);
						else
							cbt = cbs.getBar(0);
						ImageData imgds = tvpt.getOverlayableImage(cbt, tvp);
						byte[] zfront = mip2.getFrontMask(mip, panes);
						imgds.setZMask(zfront);
						tvp.getTvImage().addDependentZMask(zfront, imgds);
						mip.setOverlayedMip(mip2);
						tvp.setOverlayImage(imgds);
						tvp.colorBarChange(new ColorBarEvent(cbt, 2));
						// update current pane to reflect the new fused image
						if (panes < mip.dimension[2] - 1)
						{
							referenceTv.setCineFrame(panes);
							referenceTv.notifyShapeChange();
							referenceTv.repaint();
						}
						else
							thisTtv.getTvSet().startCineTimer();
					}
					if (refTv.getFusionMode())
					{
						// this is fused image...
						TvPane tvp = (TvPane)refTv.getTvComponent().getComponent(panes);
						TvPane tvpt = (TvPane)referenceTv.getTvComponent().getComponent(panes);
						if (!tvp.isRendered())
							break;
						ColorBarContainer cbs = tvp.getColorBar();
						ColorBar cbt;
						if (cbs.getNumBars() > 1)
							cbt = cbs.getBar(1);
						else
							cbt = cbs.getBar(0);
						ImageData imgds = tvpt.getOverlayableImage(cbt, tvp);
						byte[] zfront = mip.getFrontMask(mip2, panes);
						imgds.setZMask(zfront);
						tvp.getTvImage().addDependentZMask(zfront, imgds);
						mip2.setOverlayedMip(mip);
						tvp.setOverlayImage(imgds);
						tvp.colorBarChange(new ColorBarEvent(cbt, 2));
						// update current pane to reflect the new fused image
						if (panes < mip2.dimension[2] - 1)
						{
							refTv.setCineFrame(panes);
							refTv.notifyShapeChange();
							refTv.repaint();
						}
						else
							ttv.getTvSet().startCineTimer();
					}
				}
				break;
		}
	}
	public void setVisibleCellCount(int count)
	{
		super.setVisibleCellCount(count);
	}


	// from CrosshairListener interface
	public void crosshairUpdate(CrosshairEvent evt)
	{
		int nt = getNumMPRs();
		// A single view has nothing to relay or fuse.
		if (nt <= 1)
		{
			return;
		}
		// if linked, relay crosshair to other MPRs in set
		if (linked)
		{
			for (int j = 0; j < nt; j++)
			{
				TriangulationTv t = getMPR(j);
				// The owner is left out so the event does not echo back to its source.
				if (t != evt.getOwner())
					t.crosshairUpdate(evt);
			}
		}
		// Each view with any overlaid Tv is fused again in triangulation mode, view j above 0 from
		// view 0 and view 0 from view 1; the break limits this to once per view per event.
		for (int j = 0; j < nt; j++)
		{
			TriangulationTv t = getMPR(j);
			int panes0 = t.getScrollableCount();
			for (int i = 0; i < panes0; i++)
			{
				Tv tv = t.getTv(i);
				if (tv.getOverlayedData() == null)
					continue;
				// have a fused image, so fuse any altered slices...
				if (j > 0)
					doFusion(j, 0, true);
				else
					doFusion(0, 1, true);
				break;
			}
		}
	}
	public void dispose()
	{
		dragType = null;
		int i, nt = getNumMPRs();
		// Views are disposed before the container itself.
		for (i = 0; i < nt; i++)
			getMPR(i).dispose();
		super.dispose();
	}
	private JComponent getTtvs()
	{
		// The views live in layer 2 of this container's TvSet.
		return ((TvSet)getTvComponent()).getTvLayer(2);
	}
	static Class tvSetClass;
	private TvSet getTvSetFor(TvObject me)
	{
		// The class is loaded by name once and cached in a static field.
		if (tvSetClass == null)
			tvSetClass = loadClass("ncase.swing.TvSet");
		return (TvSet)SwingUtilities.getAncestorOfClass(tvSetClass, me);
	}

	// get smallest pixel width from image series
	private double getSmallestPixelWidth(Vector series)
	{
		// The first width seeds the minimum; later zero widths are ignored, and a zero seed gives
		// way to the first nonzero width. Widths 0.0, 0.8 and 0.5 give 0.5; an empty vector throws
		// inside the try and returns 0.0.
		double pixelWidth = 0.0;
		try
		{
			pixelWidth = ((DataFile)series.elementAt(0)).pixelWidth();
			for (int i=1; i<series.size(); i++)
			{
				double w = ((DataFile)series.elementAt(i)).pixelWidth();
				if (w != 0.0)
				{
					if (w < pixelWidth || pixelWidth == 0.0)
						pixelWidth = w;
				}
			}
		}
		catch (Exception e) {;}
		return pixelWidth;
	}
	// get largest image matrix size from image series
	private Dimension getLargestMatrix(Vector series)
	{
		// Compares matrices by pixel count, keeping the earlier on ties: 512x256 (131072) beats
		// 256x256 (65536). An empty vector gives 0x0.
		Dimension largestMatrix = new Dimension(0, 0);
		try
		{
			for (int i=0; i<series.size(); i++)
			{
				int w = ((DataFile)series.elementAt(i)).dimension[0];
				int h = ((DataFile)series.elementAt(i)).dimension[1];
				if (w*h > largestMatrix.width*largestMatrix.height)
					largestMatrix = new Dimension(w, h);
			}
		}
		catch (Exception e) {;}
		return largestMatrix;
	}

	/**
	 * Applies the same selection rule as getLargestMatrix, so the origin belongs to that same
	 * series; zeros are returned if none is found.
	 */
	private double[] getOriginLargestMatrix(Vector series)
	{
		Dimension largestMatrix = new Dimension(0, 0);
		double[] org = new double[3];
		try
		{
			for (int i=0; i<series.size(); i++)
			{
				DataFile df = (DataFile)series.elementAt(i);
				int w = df.dimension[0];
				int h = df.dimension[1];
				if (w*h > largestMatrix.width*largestMatrix.height)
				{
					largestMatrix = new Dimension(w, h);
					org = getImageOrigin(df);
				}
			}
		}
		catch (Exception e) {;}
		return org;
	}

	// true if all series belong to same reference frame
	private boolean sameFrameOfReference(Vector series)
	{
		// Every series is compared with the first one's frame-of-reference string; any exception
		// gives false, and an empty vector gives true.
		String frameOfReferenceUID = "";
		try
		{
			for (int i=0; i<series.size(); i++)
			{
				DataFile df = (DataFile)series.elementAt(i);
				if (i==0)
					frameOfReferenceUID = df.getString("[0x0020][0x0052]", "");
				else
				{
					String thisUID = df.getString("[0x0020][0x0052]", "");
					if (!frameOfReferenceUID.equals(thisUID))
						return false;
				}
			}
		}
		catch (Exception e) {return false;}
		return true;
	}

	private double[] getImageOrigin(DataFile series)
	{
		double[] org = new double[3];
		double[] a = null;
		// Falls back to the element-0 form of the tag when the plain tag has no string; values are
		// split on backslashes.
		if (series.getString("[0x0020][0x0032]") == null )
		{
			a = series.getDoubleArray("[0x0020][0x0032][0]", "\\");
		}
		else
		{
			a = series.getDoubleArray("[0x0020][0x0032]", "\\");
		}

		// A missing or short array throws here, leaving zeros in the remaining coordinates.
		try
		{
			org[0] = a[0];		// offset x from frame-of-reference origin
			org[1] = a[1];		// offset y from frame-of-reference origin
			org[2] = a[2];		// offset z from frame-of-reference origin
		}
		catch (Exception e) {;}
		return org;
	}

	/* set all panes and slices to be same pixelWidth
	by resampling image data
	*/
	private void rationalizePixelSizes(Vector series)
	{
		// With no Triangulation.pixelSizeFrom setting the data are resampled; otherwise spacing is
		// copied from the listed modalities.
		String pixelSizeFrom = NCaseUI.getString("Triangulation.pixelSizeFrom");
		if (   pixelSizeFrom == null
			|| pixelSizeFrom.length() < 1
		   )
		{
			// find minimum pixel width and largest image matrix size
			double pixelWidth = getSmallestPixelWidth(series);
			Dimension largestMatrix = getLargestMatrix(series);
			double[] originLargestMatrix = getOriginLargestMatrix(series);

			boolean union = sameFrameOfReference(series);
			// Unequal frames are only traced; resampling still runs, just without origin offsets.
			if (!union)
			{
				NCaseUI.trace("TriangulationSet", "rationalizePixelSizes unequal reference frame uids", 3);
			}
			// zoom data sets to common pixel width
			for (int i=0; i<series.size(); i++)
			{
				DataFile df = (DataFile)series.elementAt(i);
				double w = df.pixelWidth();
				int mw = 0;
				mw = df.dimension[0];
				// Series with no pixel width or no matrix width are left unchanged.
				if (w == 0.0 || mw == 0)
					continue;
				// A series already at the smallest width and the largest matrix width needs no
				// resampling.
				if (w != pixelWidth || mw != largestMatrix.width)
				{
					// Example: width 1.0 against a smallest width of 0.5 gives scale 2.0.
					double scale = w / pixelWidth;
					int mh = 0;
					try
					{
						if (mw != largestMatrix.width)
						{
							// Height is scaled by the same ratio as width: largest width 512 and a
							// 256x200 series give (512*200)/256 = 400.
							mh = (int)((largestMatrix.width * df.dimension[1]) / mw);
							if (union)
							{
								double[] n = getImageOrigin(df);
								try
								{
									// offset registers in Frame-of-Reference
									double imageDX = originLargestMatrix[0] - n[0];
									double imageDY = originLargestMatrix[1] - n[1];
									// convert mm offset to pixels
									double dX = df.pixelWidth();
									if (dX <= 0.0)
										dX = 1.0;
									double dY = df.pixelHeight();
									if (dY <= 0.0)
										dY = 1.0;
									df.zoomData(scale, largestMatrix.width, mh, 1, imageDX/dX, imageDY/dY);
								}
								catch (Exception e)
								{
									// If the offset resample throws, a plain resample to the same
									// size is tried.
									df.zoomData(scale, largestMatrix.width, mh);
								}
							}
							else
							{
								df.zoomData(scale, largestMatrix.width, mh);
							}
						}
						else
						{
							// The matrix width already matches, so only the pixel size is
							// rescaled.
							df.zoomData(scale);
						}
					}
					catch (Exception e)
					{
						NCaseUI.trace("TriangulationSet", "rationalizePixelSizes scale = " + scale
									  + " Exception:" + e
									 , 2);
					}
				}
			}
		}
		else
		{
			// fix pixel widths from user-specified modality in inifile
			StringTokenizer st = new StringTokenizer(pixelSizeFrom, ",");
			// Tokens are matched case-insensitively against modality names; a later token that
			// matches can overwrite values copied for an earlier one.
			while (st.hasMoreTokens())
			{
				String token = st.nextToken();
				for (int i=0; i<series.size(); i++)
				{
					DataFile df = (DataFile)series.elementAt(i);
					if (token.equalsIgnoreCase(df.getModalityName()))
					{
						String pixelSpacing = "" + df.pixelWidth()
											  +  "\\" // in accordance with DICOM standard
											  +     "" + df.pixelHeight();
						// Slice thickness comes from the series-level tag, falling back to its
						// plane-0 value.
						String w = df.getString("[0x0018][0x0050]"
												  , df.getString("[0x0018][0x0050]", 0)
											   );
						if (w == null || w.length() < 1)
						{
							NCaseUI.trace("TriangulationSet"
										  ,"rationalizePixelSizes"
										  + " - no slice thickness"
										  + " from preferred modality = "
										  + token
										 , 3);
						}
						else
						{
							// Every other series gets the spacing and thickness both at series
							// level and on each plane, and is flagged ModifiedPixelSizes; the
							// break then stops searching series for this token.
							for (int j=0; j<series.size(); j++)
								if (j != i)
								{
									df = (DataFile)series.elementAt(j);
									df.put("[0x0028][0x0030]", pixelSpacing);
									df.put("[0x0018][0x0050]", w);
									// override any single-plane values for pixel-width
									for (int k=0; k<df.dimension[2]; k++)
									{
										df.putString("[0x0028][0x0030]", k, pixelSpacing);
										df.putString("[0x0018][0x0050]", k, w);
									}
									df.put("ModifiedPixelSizes", "true");
								}
							break;
						}
					}
				}
			}
		}
	}
	static Class loadClass(String cName)
	{
		try
		{
			return Class.forName(cName);
		}
		catch (ClassNotFoundException e)
		{
			// A missing class is rethrown as NoClassDefFoundError with the same message.
			throw new NoClassDefFoundError(e.getMessage());
		}
	}
}
