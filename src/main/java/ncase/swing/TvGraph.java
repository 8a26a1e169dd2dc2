/*
 * Draws curves from DataFile objects on a Swing component as line plots or histograms, over a grid
 * with titles and an optional highlighted band. addCurve wraps the data in GraphCurve objects kept
 * in the shared curves vector and, when a new data file appears, updateGraphParameters recomputes
 * the value range, the x extent and the titles. paint must run drawGraphPaper first, because its
 * call to setLimits sizes the plot area that drawGraph, drawAnnotation and setCurrentBand then
 * use. Mouse events are passed on to the nearest ancestor that is both a PopupMenuListener and a
 * MouseListener.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.image.IndexColorModel;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import ncase.util.DataFile;

/** A component that serves as an instantiation of a 
 * "View" for Time Series Data
 */
public class TvGraph extends JComponent implements MouseListener {
	
	//Graph Background Color
	public static final int GRAPH_BG_COLOR = 0x00000000;
	
	
	//Histogram shading
	public static final int HISTOGRAM_SHADE_SOLID = 0;
	public static final int HISTOGRAM_SHADE_VERTICAL = 1;
	public static final int HISTOGRAM_SHADE_HORIZONTAL = 2;
	/**
	 * Chooses how drawHistogram shades the first histogram curve; the constructor sets horizontal
	 * shading.
	 */
	private int histogram_style;
	
	/**
	 * GraphCurve objects in insertion order; a curve's index picks its overlay color and decides
	 * whether a histogram gets shaded.
	 */
	private Vector curves;

	// Graph area relative to borders of the component
	private int graphx, graphy;
	/**
	 * Both are rounded down to whole multiples of major by setLimits.
	 */
	private int graphwidth, graphheight;
	private int major;
	private double minor;

	// Graph colors
	private Color graphPaperColor;
	private Color graphBackgroundColor;
	private Color graphAnnotationColor;
	private Color graphMajorGridColor;
	private Color graphMinorGridColor;
	/**
	 * Curve colors, chosen by curve index modulo the array length, so a fifth curve reuses the
	 * first color.
	 */
	private Color[] overlay;
	private Color bandColor;
		/**
		 * When set, entry 0 becomes the background and the map drives histogram shading.
		 */
		private transient IndexColorModel cm;

		// Graph Labels and scales
		private String graphtitle;
		private String xtitle, ytitle;
		private Font titlefont;
		private float graphmax, graphmaxx, graphmin;
		private int graphmaxpoints;
	
		// Current Band for mouse tracker
		private int bandx = -1;
		private int bandwidth=0;

		// Cached lookup of the popup menu listener interface
		static Class popupMenuListenerClass;

		/** Constructor.
		 */
		public TvGraph() {
			setOpaque(false);
			// The component listens to its own mouse events so that it can pass them on to an
			// ancestor.
			addMouseListener(this);

			graphPaperColor = new Color(0x00ddeeff);
			graphAnnotationColor = Color.black;
			graphBackgroundColor = new Color(GRAPH_BG_COLOR);
			graphMajorGridColor = new Color(0x004692de);
			graphMinorGridColor = new Color(0x0061a2de);
			bandColor = new Color(0x0044ffff);
			curves = new Vector();
			overlay = new Color[4];
			overlay[0] = Color.red;
			overlay[1] = Color.green;
			overlay[2] = Color.blue;
			overlay[3] = Color.white;
			histogram_style = HISTOGRAM_SHADE_HORIZONTAL;
		}

		/** Add a curve to a graph.
		 * @return true if the curve's data file was not already in the graph
		 */
		public boolean addCurve(DataFile fd, int group_no, int curve_no,
				float[] curvedata) {
			boolean added_curve_file = false;
			GraphCurve gc;

			if (curves == null)
				curves = new Vector();
			gc = new GraphCurve(fd, curve_no, curvedata);
			if (curveFileAdded(fd) == false)
				added_curve_file = true;
			// Curves from an already known file are still added, but the scales are recomputed
			// only for a new file. With one file of three curves, only the first call returns true
			// and rescales.
			curves.addElement(gc);
			if (added_curve_file)
				updateGraphParameters();
			// A curve added off the event dispatch thread appears only at the next paint that
			// something else requests.
			if (SwingUtilities.isEventDispatchThread())
				repaint();
			return (added_curve_file);
		}

		/** Add a curve of the given group to a graph.
		 * @return true if the curve group's data file was not already in the graph
		 */
		public boolean addCurve(DataFile fd, int group_no, int curve_no) {
			// The curve group, not fd, is what addCurve stores and compares as the curve's data
			// file.
			return (addCurve(fd.getCurveGroup(group_no), group_no, curve_no, fd.getCurve(group_no,
					curve_no, 1)));
		}

		/** Adds every curve of every curve group of the data file.
		 */
		public void addCurveSet(DataFile fd) {
			int groups = fd.getNumCurveGroups();

			for (int j = 0; j < groups; j++) {
				int curves = fd.getNumCurves(j);
				for (int i = 0; i < curves; i++)
					addCurve(fd, j, i);
			}
		}

		/**
		 * cm must not be null, since entry 0 is read at once; a null overlay_colors keeps the
		 * current overlay colors.
		 */
		public void setColors(Color[] overlay_colors, IndexColorModel cm) {
			this.cm = cm;
			graphBackgroundColor = new Color(cm.getRGB(0));
			if (overlay_colors != null)
				overlay = overlay_colors;
		}

		/**
		 * Order matters: drawGraphPaper recomputes the plot area and fills the whole component
		 * before the curves and titles are drawn over it.
		 */
		public void paint(Graphics g) {
			drawGraphPaper(g);
			drawGraph(g);
			drawAnnotation(g);
		}

		/**
		 * Calls paint directly; drawGraphPaper fills every pixel, so no separate clearing step is
		 * needed.
		 */
		public void update(Graphics g) {
			paint(g);
		}

	/**
	 * After this the fields are null; addCurve recreates the curves vector, but the colors are not
	 * restored.
	 */
	public void dispose() {
		if (curves != null) {
			for (int i = 0; i < curves.size(); i++)
				((GraphCurve) curves.elementAt(i)).destroy();
			curves.removeAllElements();
			curves = null;
		}
		graphtitle = null;
		xtitle = null;
		ytitle = null;
		titlefont = null;
		graphPaperColor = null;
		graphBackgroundColor = null;
		graphAnnotationColor = null;
		graphMajorGridColor = null;
		graphMinorGridColor = null;
		overlay = null;
	}

	public boolean containsHistogram() {
		if (curves == null) return false;
		for (int i = 0; i < curves.size(); i++) {
			// Subtype 2 is the same histogram code that drawGraph and updateGraphParameters test.
			if (((GraphCurve) (curves.elementAt(i))).getCfl().subtype == 2) return true; // histogram curve
		}
		return false;
	}

	private void drawHistogram(Graphics g, GraphCurve gc, int channel) {
		float xscale, yscale, ymax, xlastpt, ylastpt, xnewpt, ynewpt, min, max, maxColorIdx = 0;
		int zeroLine= graphy + graphheight;
		int i;
		float[] data;
		int colorIdx = 0;

		// graphmax maps to major pixels below the top of the plot, and graphmin is ignored. With
		// graphheight 330, major 33 and graphmax 297, yscale is 1.
		yscale = (graphheight-major) / graphmax;
		// One bin per point slot: a width of 594 with 198 points gives 3 pixels per bin.
		xscale = ((float) graphwidth) / ((float) graphmaxpoints);
		if(cm!=null) maxColorIdx = cm.getMapSize()-1;
		data = gc.getData();
		max = gc.getMaximum();
		min = gc.getMinimum();
		// The curve's own value range, used to map values onto palette indices in vertical
		// shading.
		ymax = max - min;
		g.setColor(overlay[channel % overlay.length]);
		xlastpt = graphx;
		ylastpt = zeroLine;
		// Horizontal shading applies only to the first curve and only with a palette. It paints a
		// full gradient, then covers the part above each bar with background.
		if (channel == 0 && cm != null && histogram_style == HISTOGRAM_SHADE_HORIZONTAL) {
			// Shade the colors in a horizontal linear gradient
			int yBase = graphheight;
			int currentColor = cm.getRGB((int) maxColorIdx);
			g.setColor(new Color(currentColor));
			// Row y gets palette index (yBase - y) * maxColorIdx / yBase, so the top row has the
			// highest index. With 255 entries and yBase 255, row 5 gets index 250.
			double yCbScale = ((double) maxColorIdx / (double) yBase);
			for (int y = 0; y < yBase; y++) {
				int curY = zeroLine - yBase + y;
				int cb = (int) ((yBase - y) * yCbScale);
				int newColor = cm.getRGB(cb);
				if (newColor != currentColor) {
					// A row whose color equals palette entry 0, the background, keeps the previous
					// color, so the gradient shows no background stripes.
					currentColor = (newColor == cm.getRGB(0)) ?currentColor: newColor;
					g.setColor(new Color(currentColor));
				}
				g.drawLine(graphx, curY, graphx + graphwidth - ((int)xscale + 1) , curY);
			}
			
			xlastpt = graphx;
			ylastpt = zeroLine;
			for (i = 0; i < data.length; i++) {
				xnewpt = graphx + (int) (((float) i) * xscale);
				ynewpt = zeroLine - (int) (yscale * data[i]);
				g.setColor(graphBackgroundColor);
				// Fills from the top of the plot down to the bar top with background, leaving the
				// gradient visible only beneath the bar.
				g.fillRect((int) xlastpt, (int) zeroLine - (int) graphheight, (int) (xnewpt - xlastpt) + 1, (int) ynewpt - ((int) zeroLine - (int) graphheight));
				// channel is 0 on this path, so no modulo is needed.
				g.setColor(overlay[channel]);
				g.drawLine((int) xlastpt, (int) ylastpt, (int) xlastpt, (int) ynewpt);
				g.drawLine((int) xlastpt, (int) ynewpt, (int) xnewpt, (int) ynewpt);
				xlastpt = (int) xnewpt;
				ylastpt = (int) ynewpt;
			}
			return;
		}
		{
			xlastpt = graphx;
			ylastpt = zeroLine;
			for (i = 0; i < data.length; i++) {
				xnewpt = graphx + (int) (((float) i) * xscale);
				ynewpt = zeroLine - (int) (yscale * data[i]);
				g.setColor(overlay[channel % overlay.length]);
				g.drawLine((int) xlastpt, (int) ylastpt, (int) xlastpt, (int) ynewpt); // Draw short vertical line up
				g.drawLine((int) xlastpt, (int) ynewpt, (int) xnewpt, (int) ynewpt); // Draw short horizontal (flat) top
				if (channel == 0) {
					// Shade the color bar beneath the histogram
					if (histogram_style == HISTOGRAM_SHADE_VERTICAL && cm != null) {
						// Maps the value from the curve's min..max onto 0..maxColorIdx: with min
						// 10, max 110, value 60 and 255 entries, the index is 127.
						colorIdx = (int) (maxColorIdx * (data[i] - min) / ymax);
						g.setColor(new Color(cm.getRGB(colorIdx)));
					}
					// Starts one pixel below the bar top so the outline keeps its overlay color.
					// Without vertical palette shading, the fill uses the overlay color set above.
					g.fillRect((int) xlastpt, (int) ynewpt + 1, (int) xnewpt - (int) xlastpt, (int) zeroLine - (int) ynewpt - 1); // Draw below top of histogram bar
				}
				
				xlastpt = xnewpt;
				ylastpt = ynewpt;
			}
		}
	}

	/** Draws the zero line, the mouse band and all curves.
	 */
	private void drawGraph(Graphics g) {
		if (g == null)
			return;
		Dimension d = getSize();
		int i, j;
		float[] curvedata;
		float scaletimevalue;
		float xscale, yscale, ymax, xlastpt, ylastpt, xnewpt, ynewpt;
		int yyy;
		GraphCurve gc;

		ymax = graphmax - graphmin;

		// Maps graphmin..graphmax onto graphheight - major pixels, leaving one major step of
		// headroom at the top.
		yscale = (graphheight-major) / (float) ymax;
		xscale = ((float) graphwidth) / ((float) graphmaxx);

		// draw zero line
		yyy = graphy + graphheight - (int) ((0 - graphmin) * yscale);
		if (graphmin < 0) {
			g.setColor(graphPaperColor);
			g.drawLine(graphx, yyy, graphx + graphwidth, yyy);
		}

		// The band is drawn before the curves so the curves stay visible on top of it.
		if (bandx >= 0) { // Draw current "Mouse Band"
			g.setColor(bandColor);
			g.fillRect(graphx + bandx, graphy, bandwidth, graphheight);
		}

		for (i = 0; i < curves.size(); i++) {
			gc = (GraphCurve) curves.elementAt(i);
			if(gc.getType()==2) { // histogram curve
				// The curve index is passed as the channel, so only the curve at index 0 gets
				// shaded.
				drawHistogram(g,gc,i);
				continue;
			}
			curvedata = gc.getData();
			if (curvedata == null)
				continue;
			g.setColor(overlay[i % overlay.length]);
			xlastpt = graphx;
			ylastpt = graphy + graphheight;
			for (j = 0; j < curvedata.length; j++) {
				scaletimevalue = gc.getTimeInSeconds(j);
				// x comes from each sample's time rather than its index, scaled so graphmaxx
				// reaches the right edge.
				xnewpt = graphx + (int) (scaletimevalue * xscale);
				ynewpt = graphy + graphheight
						- (int) ((curvedata[j] - graphmin) * yscale);
				// The first sample only seeds the previous point, so no line is drawn from the
				// axis corner.
				if (j > 0)
					g.drawLine((int) xlastpt, (int) ylastpt, (int) xnewpt,
							(int) ynewpt);
				xlastpt = xnewpt;
				ylastpt = ynewpt;
			}
		}
	}

		public int getPreferredWidth() {
			int pref;
			// The left margin counted twice, plus one pixel per point.
			pref = graphx * 2 + graphmaxpoints;
			return pref;
		}

		/** Computes the graph area and the major grid spacing from the component size.
		 */
		private void setLimits() {
			Dimension d = getSize();
			int x, y;
			graphx = 48;
			graphy = 32;
			graphwidth = d.width - (graphx + 16);
			graphheight = d.height - graphy * 2;
			// major is a tenth of the smaller side, at least 1. For 664x400, the area is 600x336
			// and major is 33, giving 594x330 after rounding.
			x = graphwidth / 10;
			y = graphheight / 10;
			major = x;

			if (y < x)
				major = y;
			if (major <= 0)
				major = 1;
			graphwidth = (graphwidth / major) * major;
			graphheight = (graphheight / major) * major;
		}

		/** Gets the insets attribute of the TvGraph object
		 * @return The insets value
		 */
		public Insets getInsets() {
			int left, right, top, bottom;

			left = graphx;
			top = graphy;
			Dimension d = getSize();
			// Insets follow from the rounded area, so the remainder goes to the bottom and right:
			// 38 and 22 in the 664x400 example.
			bottom = (d.height - (graphheight + graphy));
			right = d.width - (graphwidth + graphx);
			return (new Insets(top, left, bottom, right));
		}

		/** Tells whether a curve of the given data file is already in the graph.
		 */
		private boolean curveFileAdded(DataFile fd) {
			GraphCurve gc;
			if (curves == null)
				return (false);
			for (int i = 0; i < curves.size(); i++) {
				gc = (GraphCurve) curves.elementAt(i);
				// Identity comparison; an equal but separate DataFile counts as new.
				if (gc.getCfl() == fd)
					return (true);
			}
			return (false);
		}

		/** Change Graph limits if necessary due to additional curves.
		 */
		private void updateGraphParameters() {
			int j;
			float xiStart, xiDuration;
			DataFile fd;
			GraphCurve gc;
			Vector cfl;
			boolean match;

			// Starting from 0..1 means graphmin never rises above 0 and graphmax never falls below
			// 1.
			graphmin = 0f;
			graphmax = 1f;
			graphmaxx = 1f;
			graphmaxpoints = 1;
			graphtitle = null;

			if (curves.size() <= 0)
				return;
			cfl = new Vector();
			for (int i = 0; i < curves.size(); i++) {
				gc = (GraphCurve) curves.elementAt(i);
				fd = gc.getCfl();
				match = false;
				// cfl holds files already processed, so each file adds to the limits and the title
				// once.
				for (j = 0; j < cfl.size(); j++) {
					if (fd == (DataFile) cfl.elementAt(j))
						match = true;
				}
				if (match)
					continue;
				cfl.addElement(fd);
				float temp = fd.getMaximumFloat();
				if (temp > graphmax)
					graphmax = temp;
				temp = fd.getMinimumFloat();
				if (temp < graphmin)
					graphmin = temp;
				if (fd.dimension[0] > graphmaxpoints)
					graphmaxpoints = fd.dimension[0];
				switch (fd.subtype) {
					case 0: // time series
						//Time Series = units = secs || minutes
						xiStart=fd.getFloat("start time", fd.dimension[0]-1);
						xiDuration=fd.getFloat("duration", fd.dimension[0]-1);
						xiStart+=xiDuration;
						if(xiStart==0)xiStart=fd.dimension[0]; // no times: plotted against the sample number
						if(xiStart>graphmaxx)graphmaxx=xiStart;
						if (graphmaxx > 180f)
							xtitle = "Minutes";
						else
							xtitle = "Seconds";
						ytitle = "Counts";
						break;
					
					// Axis titles are overwritten for each new file, so the last distinct file
					// decides them.
					case 8: // electrocardiogram
						//ECG = units = seconds
						graphmaxx = (float) graphmaxpoints;
						ytitle = fd.getString("curve units", "ECG");
						xtitle = fd.getString("x axis label", "Time");
						break;
						
					case 2: // histogram curve
						// graphmaxpoints is already the largest point count, so this never lowers
						// the x extent.
						graphmaxx = (float) graphmaxpoints;
						ytitle = fd.getString("curve units", "Cnts");
						xtitle = fd.getString("x axis label", "");
						break;

					case 7:
						graphmaxx = (float) graphmaxpoints;
						ytitle = fd.getString("curve units", "Y");
						xtitle = "Seconds";
						break;
					default:
						graphmaxx = (float) graphmaxpoints;
						xtitle = "X";
						ytitle = "Y";
						break;
				}
				// The first file gives "title: description", and each later file appends ",
				// description".
				if (graphtitle == null)
					graphtitle = gc.getTitle() + ": " + gc.getDescription();
				else {
					graphtitle = graphtitle + ", " + gc.getDescription();
				}
			}
			if (graphtitle == null)
				graphtitle = "Undefined Curve Set";
			cfl.removeAllElements();
			cfl = null;
		}

		/**
		 * Returns null for a null image instead of failing.
		 */
		private Graphics getGraphics(Image im) {
			if (im == null)
				return (null);
			return (im.getGraphics());
		}

		/** Draws the background, borders, axes and tick marks.
		 */
		private void drawGraphPaper(Graphics g) {
			// Run on every paint, so a resize takes effect on the next repaint.
			setLimits();
			Dimension d = getSize();
			// Fills everything with the background, then paints the margins with paper color,
			// leaving the plot area in background.
			g.setColor(graphBackgroundColor);// grid
			g.fillRect(0, 0, d.width, d.height);

			Insets in = getInsets();
			g.setColor(graphPaperColor);
			if (in.left > 0) {
				g.fillRect(0, 0, in.left, d.height);
			}
			if (in.top > 0) {
				g.fillRect(0, 0, d.width, in.top);
			}
			if (in.right > 0) {
				g.fillRect(d.width - in.right, 0, in.right, d.height);
			}
			if (in.bottom > 0) {
				g.fillRect(0, d.height - in.bottom, d.width, in.bottom);
			}
			g.setColor(graphAnnotationColor);
			g.drawLine(graphx, graphy, graphx, graphy + graphheight);
			g.drawLine(graphx - 1, graphy, graphx - 1, graphy + graphheight);
			g.drawLine(graphx, graphy + graphheight, graphx + graphwidth,
					graphy + graphheight);
			g.drawLine(graphx, graphy + graphheight + 1, graphx + graphwidth,
					graphy + graphheight + 1);
			// Tick marks 4 pixels long are drawn every major pixels, skipping both ends, and only
			// when major exceeds 5 pixels.
			if (major > 5) {
				for (int kk = graphx + major; kk <= graphx + graphwidth - major; kk += major) {
					g
							.drawLine(kk, graphy + graphheight, kk, graphy
									+ graphheight + 4);
				}
				for (int kk = graphy + major; kk <= graphy + graphheight - major; kk += major) {
					g.drawLine(graphx, kk, graphx - 4, kk);
				}
			}
		}

		/** Draws the graph title and the axis titles.
		 */
		private void drawAnnotation(Graphics g) {
			if (g == null)
				return;

			FontMetrics fmetric;
			int wt, ht, horizontal_mid, vertical_mid, i;
			Dimension d = getSize();

			g.setColor(graphAnnotationColor);
			// Created on first paint; dispose clears it, so it is created again if needed.
			if (titlefont == null)
				titlefont = new Font("Helvetica", Font.BOLD, 14);
			g.setFont(titlefont);
			fmetric = g.getFontMetrics();
			if (graphtitle != null) {
				// The title sits just above the plot and is underlined one pixel below its
				// baseline.
				g.drawString(graphtitle, graphx, graphy - 4);
				ht = fmetric.stringWidth(graphtitle);
				g.drawLine(graphx, graphy - 3, (int) graphx + ht, graphy - 3);
			}

			if (xtitle != null) {
				ht = fmetric.stringWidth(xtitle);
				horizontal_mid = graphx + (graphwidth - ht) / 2;
				int baseline = graphy + graphheight + fmetric.getHeight() + 8;
				g.drawString(xtitle, horizontal_mid, baseline);
				// Wide plots repeat the x title at both ends.
				if (graphwidth > 512) {
					g.drawString(xtitle, graphx, baseline);
					g.drawString(xtitle, graphx + graphwidth - ht, baseline);
				}
			}

			if (ytitle != null) {
				// Draw the text vertically, one character per line
				wt = 0;
				for (i = 0; i < ytitle.length(); i++) {
					ht = fmetric.stringWidth(ytitle.substring(i, i + 1));
					if (ht > wt)
						wt = ht;
				}
				ht = fmetric.getHeight();
				horizontal_mid = wt;
				// Centers the column of characters: with graphheight 330, 6 characters and a line
				// height of 17, the first baseline is 114 pixels below graphy.
				vertical_mid = (graphheight - (ytitle.length() * ht)) / 2;// middle
																																		// justify
				vertical_mid = graphy + vertical_mid;

				for (i = 0; i < ytitle.length(); i++) {
					String s = ytitle.substring(i, i + 1);
					int w2 = fmetric.stringWidth(s) / 2;
					g.drawString(s, horizontal_mid - w2, vertical_mid);
					vertical_mid += ht;
				}
			}
		}
		public void mousePressed(MouseEvent e) {
			MouseListener parentMenuMaker = getParentMenuMaker();
			if (parentMenuMaker != null) 
				parentMenuMaker.mousePressed(SwingUtilities.convertMouseEvent(this,e,getParentTvObject()));
		}
		public void mouseReleased(MouseEvent e) {
			MouseListener parentMenuMaker = getParentMenuMaker();
			if (parentMenuMaker != null) 
				parentMenuMaker.mouseReleased(SwingUtilities.convertMouseEvent(this,e,getParentTvObject()));
		}
		public void mouseClicked(MouseEvent e) {
			MouseListener parentMenuMaker = getParentMenuMaker();
			if (parentMenuMaker != null) 
				parentMenuMaker.mouseClicked(SwingUtilities.convertMouseEvent(this,e,getParentTvObject()));
		}
		public void mouseEntered(MouseEvent e) {
			MouseListener parentMenuMaker = getParentMenuMaker();
			if (parentMenuMaker != null) 
				parentMenuMaker.mouseEntered(SwingUtilities.convertMouseEvent(this,e,getParentTvObject()));
		}
		public void mouseExited(MouseEvent e) {
			MouseListener parentMenuMaker = getParentMenuMaker();
			if (parentMenuMaker != null) 
				parentMenuMaker.mouseExited(SwingUtilities.convertMouseEvent(this,e,getParentTvObject()));
		}
	private MouseListener getParentMenuMaker() {
		// Resolved once and cached in the static field.
		Class parenttoSeek = popupMenuListenerClass!=null?popupMenuListenerClass:(popupMenuListenerClass = class$("javax.swing.event.PopupMenuListener"));
		Container tvRoot = SwingUtilities.getAncestorOfClass(parenttoSeek,this);
		// The ancestor is used only if it also handles mouse events.
		if(tvRoot!=null && tvRoot instanceof MouseListener) return (MouseListener)tvRoot;
		else return null;
	}
	private Container getParentTvObject() {
		Class parenttoSeek = popupMenuListenerClass!=null?popupMenuListenerClass:(popupMenuListenerClass = class$("javax.swing.event.PopupMenuListener"));
		return SwingUtilities.getAncestorOfClass(parenttoSeek,this);
	}
	/**
	 * A negative position hides the band. Otherwise graphwidth is split into equal intervals: with
	 * graphwidth 594 and 10 intervals, the width is 59 and position 3 starts at 178.
	 */
	public void setCurrentBand(int position, int sizeofGraphintervals) {
		if(position<0){
			bandx=-1;
			repaint();
			return;
		}		
		if(sizeofGraphintervals<1)sizeofGraphintervals = 1;
		// Uses graphwidth from the last paint; before any paint it is 0, so the width falls back
		// to 1.
		bandwidth = graphwidth/sizeofGraphintervals;
		if(bandwidth<1)bandwidth = 1;
		double interval = graphwidth;
		interval /= sizeofGraphintervals; 
		bandx = (int)(position * interval);
		repaint();
	}
	public Rectangle getBandRect() {
		Rectangle r = new Rectangle();
		// With no band, the rectangle stays empty at the origin; otherwise it is in component
		// coordinates.
		if (bandx >=0) { 
			r.x = graphx + bandx;
			r.y = graphy;
			r.width = bandwidth;
			r.height = graphheight;
		}
		return r;
	}
	// Resolves a class by name, turning a missing class into an error
  static Class class$(String s) {
    try {
      return Class.forName(s);
    } catch (ClassNotFoundException classnotfoundexception) {
      // Turns the checked exception into an Error, so callers need no try block.
      throw new NoClassDefFoundError(classnotfoundexception.getMessage());
    }
  }
} // extends class JComponent for embeding into Swing objects
