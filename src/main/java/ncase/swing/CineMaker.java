package ncase.swing;

import java.awt.Point;

/** Carries out cine commands (Start, Pause, Rate=n, ...) for a target. */
public interface CineMaker {
    void doCineOption(Object target, Point p, String cmd);
}
