package ncase.swing.colour;

import java.awt.Color;

/** The reversed grey scale: low values white, high values black; black is added as first overlay colour. */
public class BlackOnWhiteScale extends ColorScale {
    public BlackOnWhiteScale() {
        name = "Black on White";
    }

    protected void setScale(double lowPct, double highPct, boolean invert) {
        super.setScale(lowPct, highPct, !invert);
    }

    public Color[] getOverlayColors() {
        Color[] c = new Color[overlays.length + 1];
        c[0] = Color.black;
        System.arraycopy(overlays, 0, c, 1, overlays.length);
        return c;
    }
}
