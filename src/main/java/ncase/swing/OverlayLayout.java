/*
 * Sizes a stacking container: the preferred size covers the largest child in each direction, and
 * layoutContainer gives every child the whole inner area.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.io.Serializable;

/** Lays every child over the whole parent, so the children are stacked layers. */
public class OverlayLayout implements LayoutManager, Serializable {
    public void addLayoutComponent(String name, Component comp) {}
    public void removeLayoutComponent(Component comp) {}

    public Dimension preferredLayoutSize(Container parent) {
        Dimension d = new Dimension(0, 0);
        for (int i = 0; i < parent.getComponentCount(); i++) {
            Dimension p = parent.getComponent(i).getPreferredSize();
            // Width and height are taken separately: children of 100x20 and 40x80 give 100x80, and
            // no children give 0x0.
            d.width = Math.max(d.width, p.width);
            d.height = Math.max(d.height, p.height);
        }
        return d;
    }

    public Dimension minimumLayoutSize(Container parent) {
        return new Dimension(0, 0);
    }

    public void layoutContainer(Container parent) {
        Insets in = parent.getInsets();
        Dimension s = parent.getSize();
        for (int i = 0; i < parent.getComponentCount(); i++)
            parent.getComponent(i).setBounds(in.left, in.top, s.width - in.left - in.right, s.height - in.top - in.bottom);
    }
}
