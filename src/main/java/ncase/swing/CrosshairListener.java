package ncase.swing;

/** Receives crosshair moves. */
public interface CrosshairListener {
    void crosshairUpdate(CrosshairEvent e);
}
