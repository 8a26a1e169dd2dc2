/*
 * Places each component on a fixed grid of equal cells, using the Rectangle in cells it was added
 * with. The cell size comes from the container's inner size at layout time. The preferred and
 * minimum sizes are worked out from the largest cell any single component needs. Components added
 * without a Rectangle are never given bounds by this layout.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager2;
import java.awt.Rectangle;
import java.util.Hashtable;

/**
 * Lays components out on a grid of gridSize.width x gridSize.height equal cells; each
 * component's constraint is a Rectangle in cells (x, y, width, height).
 */
public class GraphPaperLayout implements LayoutManager2 {
    private final Dimension gridSize;
    private final Hashtable constraints = new Hashtable();

    public GraphPaperLayout(Dimension gridSize) {
        // The grid size is copied, so later changes to the caller's Dimension do not change the
        // grid.
        this.gridSize = new Dimension(gridSize);
    }

    public void addLayoutComponent(Component comp, Object c) {
        // Keeps a copy of the Rectangle, so the caller can reuse or change its own; any other kind
        // of constraint is ignored.
        if (c instanceof Rectangle) constraints.put(comp, new Rectangle((Rectangle) c));
    }

    public void addLayoutComponent(String name, Component comp) { }

    public void removeLayoutComponent(Component comp) { constraints.remove(comp); }

    public void layoutContainer(Container parent) {
        synchronized (parent.getTreeLock()) {
            Insets in = parent.getInsets();
            // Cell sizes are kept as doubles so rounding happens only at cell edges and does not
            // add up across the grid.
            double cw = (parent.getWidth() - in.left - in.right) / (double) gridSize.width;
            double ch = (parent.getHeight() - in.top - in.bottom) / (double) gridSize.height;
            for (int i = 0; i < parent.getComponentCount(); i++) {
                Component c = parent.getComponent(i);
                Rectangle r = (Rectangle) constraints.get(c);
                if (r == null) continue;
                // Each edge is rounded on its own, so neighbours share edges without gaps: with
                // cells 33.33 wide, cell 1 runs from round(33.33) = 33 to round(66.67) = 67, which
                // gives a width of 34.
                int x = in.left + (int) Math.round(r.x * cw), y = in.top + (int) Math.round(r.y * ch);
                c.setBounds(x, y, in.left + (int) Math.round((r.x + r.width) * cw) - x, in.top + (int) Math.round((r.y + r.height) * ch) - y);
            }
        }
    }

    /** Cells large enough for every component's preferred (or minimum) size. */
    private Dimension size(Container parent, boolean preferred) {
        int cw = 0, ch = 0;
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Component c = parent.getComponent(i);
            Rectangle r = (Rectangle) constraints.get(c);
            // Components without a Rectangle, or with zero or negative cell spans, do not affect
            // the size and cannot cause a division by zero.
            if (r == null || r.width <= 0 || r.height <= 0) continue;
            Dimension d = preferred ? c.getPreferredSize() : c.getMinimumSize();
            // Rounds up the size needed per cell: a preferred width of 100 over 3 cells needs (100
            // + 2) / 3 = 34 pixels per cell.
            cw = Math.max(cw, (d.width + r.width - 1) / r.width);
            ch = Math.max(ch, (d.height + r.height - 1) / r.height);
        }
        Insets in = parent.getInsets();
        // Every cell gets the largest per-cell need of any component, so a 34-pixel cell on a
        // 10-column grid asks for 340 pixels plus insets.
        return new Dimension(cw * gridSize.width + in.left + in.right, ch * gridSize.height + in.top + in.bottom);
    }

    public Dimension preferredLayoutSize(Container parent) { return size(parent, true); }

    public Dimension minimumLayoutSize(Container parent) { return size(parent, false); }

    public Dimension maximumLayoutSize(Container target) { return new Dimension(Integer.MAX_VALUE, Integer.MAX_VALUE); }

    public float getLayoutAlignmentX(Container target) { return 0.5f; }

    public float getLayoutAlignmentY(Container target) { return 0.5f; }

    /**
     * Nothing is cached, so there is nothing to clear.
     */
    public void invalidateLayout(Container target) { }
}
