package ncase.swing.colour;

/** A grey ramp with a yellow contour line at every 10% step. */
public class ContourScale extends ExplicitColorScale {
    public ContourScale() {
        name = "10% Contours";
        colours = new int[100][];
        for (int i = 0; i < 100; i++)
            colours[i] = i > 0 && i % 10 == 0 ? new int[] { 255, 255, 0 } : new int[] { i * 255 / 99, i * 255 / 99, i * 255 / 99 };
    }
}
