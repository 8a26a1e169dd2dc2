/*
 * For a component that implements ScrollWheelListener, registers a new adaptor holding that
 * component and forwards each wheel event to it.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;

/** Forwards AWT mouse wheel events of a component to its ScrollWheelListener methods. */
public class ScrollWheelAdaptor implements MouseWheelListener {
    private ScrollWheelListener target;

    public ScrollWheelAdaptor() {
    }

    private ScrollWheelAdaptor(ScrollWheelListener target) {
        this.target = target;
    }

    public void addListener(Component c) {
        // The component must implement ScrollWheelListener, or the cast throws ClassCastException.
        c.addMouseWheelListener(new ScrollWheelAdaptor((ScrollWheelListener)c));
    }

    public void mouseWheelMoved(MouseWheelEvent e) {
        target.mouseWheelMoved(e);
    }
}
