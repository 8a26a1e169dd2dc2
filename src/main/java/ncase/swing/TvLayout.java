package ncase.swing;

import java.awt.Container;
import java.awt.Dimension;

/** A cell layout that can show one cell maximized (format null restores the grid). */
public interface TvLayout {
    void setMaximized(Dimension format, int index);
    void layoutContainer(Container parent);
}
