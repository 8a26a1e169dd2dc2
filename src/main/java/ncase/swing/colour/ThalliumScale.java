package ncase.swing.colour;

/** The nuclear cardiology scale: black, purple, red, orange, yellow, white. */
public class ThalliumScale extends ExplicitColorScale {
    public ThalliumScale() {
        name = "Thallium";
        colours = ramp(new int[][] { { 0, 0, 0 }, { 96, 0, 160 }, { 255, 0, 0 }, { 255, 160, 0 }, { 255, 255, 0 }, { 255, 255, 255 } }, 48);
    }
}
