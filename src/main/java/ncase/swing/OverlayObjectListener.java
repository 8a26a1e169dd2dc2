package ncase.swing;

import java.awt.Rectangle;

import javax.swing.JComponent;

/** Receives overlay objects from a generator and the changes of their parents and of the objects. */
public interface OverlayObjectListener {
    void addOverlayObject(JComponent o);
    void parentRepainted(Rectangle r);
    void parentChangedShape(JComponent[] objs);
    void objectEvent(JComponent o, boolean deleted);
}
