package ncase.swing.colour;

/** The colour-equalised spectrum: blue, cyan, green, yellow, red. */
public class CequalScale extends ExplicitColorScale {
    public CequalScale() {
        name = "CEqual";
        colours = ramp(new int[][] { { 0, 0, 255 }, { 0, 255, 255 }, { 0, 255, 0 }, { 255, 255, 0 }, { 255, 0, 0 } }, 64);
    }
}
