/*
 * Scroll pane whose view stacks one graph per curve group of each added data file. Colours, the
 * current band and disposal are forwarded to every graph through the renderer in the viewport.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.image.IndexColorModel;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;

import ncase.util.DataFile;

public class TvGraphSet extends JScrollPane {

	/**
	 * Height each graph asks for; the renderer's preferred height is this times the graph count.
	 */
	private int preferredGraphHeight = 300;
 
	public TvGraphSet() {
		setViewportView(new TvGraphRenderer(this));
	}

	public void dispose() {
		((TvGraphRenderer) this.getViewport().getView()).dispose();

	}

	public void setColors(Color palette[], IndexColorModel colorModel) {
		((TvGraphRenderer) this.getViewport().getView()).setColors(palette,
				colorModel);

	}

	public void addCurveSet(DataFile cs) {
		((TvGraphRenderer) this.getViewport().getView()).addCurveSet(cs);

	}

	public void setCurrentBand(int ypos, int hpos) {
		((TvGraphRenderer) this.getViewport().getView()).setCurrentBand(ypos,
				hpos);
		if (ypos >= 0 && ((TvGraphRenderer) this.getViewport().getView())
				.getComponentCount() > 0) {

			JScrollBar scrollBar = getHorizontalScrollBar();
			if (scrollBar != null) {
				// scroll the band of the first graph into view
				Rectangle b = ((TvGraphRenderer) this.getViewport().getView())
						.getBandRect(0);
				scrollBar.setUnitIncrement(1);
				Rectangle viewRect = getViewport().getViewRect();
				// Scrolls only when the first graph's band lies wholly outside the visible area,
				// then puts the band's left edge at the scroll position.
				if (b.x > (viewRect.x + viewRect.width)
						|| (b.x + b.width) < (viewRect.x)) {
					int horiz = b.x;
					if (scrollBar.getValue() != horiz) {
						scrollBar.setValue(horiz);
					}
				}
			}
		}
	}

	public void setPreferredGraphHeight(int ph) {
		preferredGraphHeight = ph;
	}

	private static class TvGraphRenderer extends JComponent {

		private Color palette[];
		private IndexColorModel colorModel;
        private final TvGraphSet graphSet;

		public TvGraphRenderer(TvGraphSet theGraphSet) {
			super();
			graphSet = theGraphSet;
			setLayout(null);
		}

		public void addCurveSet(DataFile cs) {
			int n = cs.getNumCurveGroups();
			for (int i = 0; i < n; i++) {
				TvGraph graph = new TvGraph();
				// Graphs added before any setColors call keep their own colours.
				if (colorModel != null)
					graph.setColors(palette, colorModel);
				this.add(graph);
				graph.addCurveSet(cs.getCurveGroup(i));

			}
		}

		public void setColors(Color p[], IndexColorModel m) {
			// Palette and model are kept so graphs added later receive the same colours.
			colorModel = m;
			palette = p;
			int n = getComponentCount();
			for (int i = 0; i < n; i++)
				((TvGraph) this.getComponent(i)).setColors(p, m);
		}

		public void setCurrentBand(int ypos, int hpos) {
			int n = getComponentCount();
			for (int i = 0; i < n; i++)
				((TvGraph) this.getComponent(i)).setCurrentBand(ypos, hpos);
		}

		public Rectangle getBandRect(int i) {
			return ((TvGraph) this.getComponent(i)).getBandRect();
		}

		/**
		 * Graphs fill the full width in equal rows; the last takes the remainder. For a height of
		 * 1000 and 3 graphs the rows are 333, 333 and 334.
		 */
		public void doLayout() {
			int n = getComponentCount();
			if (n < 1)
				return;
			Dimension size = getSize();
			int top = 0;
			int height = size.height / n;
			for (int i = 0; i < n; i++) {
				TvGraph g = (TvGraph) this.getComponent(i);

				if (i == (n - 1))
					height = size.height - top;

				g.setBounds(0, top, size.width, height);
				top += height;
			}
		}

		public void dispose() {
			int n = getComponentCount();
			for (int i = 0; i < n; i++) {
				((TvGraph) this.getComponent(i)).dispose();
			}
			palette = null;
			colorModel = null;
			// Graphs are disposed before removal, while they are still reachable as children.
			removeAll();
		}

		/**
		 * Calculates the preferred size. Width is the maximum of all graph
		 * widths, kept between 512 and 2048.
		 */
		public Dimension getPreferredSize() {
			// Width is the widest graph, at least 512 and capped at 2048; three graphs at the
			// default height give a height of 900.
			int n = getComponentCount();
			int w = 512;

			for (int i = 0; i < n; i++) {
				int width = ((TvGraph) this.getComponent(i))
						.getPreferredWidth();
				if (width > w)
					w = width;
			}

			if (w > 2048)
				w = 2048;

			return new Dimension(w, n * graphSet.preferredGraphHeight);
		}

	}
}
