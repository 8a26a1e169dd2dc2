package ncase.swing.colour;

/** The cool scale: black, blue, cyan, white. */
public class CoolScale extends ExplicitColorScale {
    public CoolScale() {
        name = "Cool";
        colours = ramp(new int[][] { { 0, 0, 0 }, { 0, 0, 255 }, { 0, 255, 255 }, { 255, 255, 255 } }, 64);
    }
}
