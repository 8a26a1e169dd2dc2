package ncase.swing.colour;

/** The stepped autoradiography scale of Sokoloff, from black through purple, blue, green, yellow and red to white. */
public class SokoloffScale extends ExplicitColorScale {
    public SokoloffScale() {
        name = "Sokoloff";
        colours = new int[][] { { 0, 0, 0 }, { 64, 0, 96 }, { 112, 0, 160 }, { 64, 0, 224 }, { 0, 0, 255 }, { 0, 128, 255 },
            { 0, 200, 200 }, { 0, 176, 0 }, { 0, 255, 0 }, { 160, 255, 0 }, { 255, 255, 0 }, { 255, 192, 0 }, { 255, 128, 0 },
            { 255, 0, 0 }, { 192, 0, 0 }, { 255, 255, 255 } };
    }
}
