package ncase.swing.colour;

/**
 * A change of a colour bar: 1 scale swapped or over-range changed, 2 colours or background
 * changed, 3 window changed, 4 current bar changed, 5 relayed only, 6 popup request at (x,y) in
 * bar coordinates, 9 bar count changed (the source is then the container).
 */
public class ColorBarEvent {
    public Object eventSource;
    public int eventType;
    public boolean windowSelected;
    public int x, y;

    public ColorBarEvent(Object src, int type) {
        this(src, type, false);
    }

    public ColorBarEvent(Object src, int type, boolean windowSelected) {
        eventSource = src;
        eventType = type;
        this.windowSelected = windowSelected;
    }
}
