package ncase.swing.colour;

/** Told of the changes of a colour bar or of a colour bar container. */
public interface ColorBarEventListener {
    void colorBarChange(ColorBarEvent e);
}
