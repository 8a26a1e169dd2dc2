package ncase.swing;

import javax.swing.JComponent;

/** The top of a Tv hierarchy that repaints one of its components on request. */
public interface Repaintable {
    void repaint(JComponent c);
}
