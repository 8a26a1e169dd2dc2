package ncase.swing.colour;

/** The hot-iron scale: black, red, yellow, white. */
public class HeatScale extends ExplicitColorScale {
    public HeatScale() {
        name = "Heat";
        colours = ramp(new int[][] { { 0, 0, 0 }, { 255, 0, 0 }, { 255, 255, 0 }, { 255, 255, 255 } }, 64);
    }
}
