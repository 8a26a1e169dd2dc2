package ncase.swing;

import java.awt.event.MouseWheelEvent;

/** Receives mouse wheel events forwarded by a ScrollWheelAdaptor. */
public interface ScrollWheelListener {
    void mouseWheelMoved(MouseWheelEvent e);
}
