/*
 * Sets the scale name and a fixed table of 16 RGB triples, used as given without ramp
 * interpolation, from black through blues, greens, yellows and reds to white.
 */
package ncase.swing.colour;

/** Sixteen distinct colour steps from black to white. */
public class SixteenColours extends ExplicitColorScale {
    public SixteenColours() {
        name = "Sixteen Colours";
        colours = new int[][] { { 0, 0, 0 }, { 0, 0, 128 }, { 0, 0, 255 }, { 128, 0, 255 }, { 255, 0, 255 }, { 0, 128, 255 },
            { 0, 255, 255 }, { 0, 128, 0 }, { 0, 255, 0 }, { 128, 255, 0 }, { 255, 255, 0 }, { 255, 192, 0 }, { 255, 128, 0 },
            { 255, 0, 0 }, { 255, 128, 128 }, { 255, 255, 255 } };
    }
}
