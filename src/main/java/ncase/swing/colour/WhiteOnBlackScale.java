package ncase.swing.colour;

import java.awt.Color;

/**
* Scale that starts with low values being black and high values being white.
* Note that this scale has an additional White overlay Color.
*/

public class WhiteOnBlackScale extends ColorScale {
	public static final String NAME = "White on Black";

	public WhiteOnBlackScale() {
		super();
		name = NAME;
		init(256, null, -1);
	}

	public WhiteOnBlackScale(int n, Color from, int offset) {
		super();
		name = NAME;
		init(n, from, offset);
	}

	public Color[] getOverlayColors() {
		Color[] nc = new Color[overlays.length + 1];
		nc[0] = Color.white;
		System.arraycopy(overlays, 0, nc, 1, overlays.length);
		return nc;
	}

	/**
	 * Rebuilds the grey ramp between the two clip percentages. Example: 256 entries, maxPercent
	 * 100, low 10 and high 90 give min 25, max 229 and convert 1.25.
	 */
	protected void setScale(double lowPercent, double highPercent, boolean invert) {
		if (red == null) return;
		int min = (int) ((red.length - 1) * lowPercent / maxPercent);
		int max = (int) ((red.length - 1) * highPercent / maxPercent);
		int range = max - min;
		// When low meets or passes high, range is forced to 1 so convert stays finite. The ramp
		// loop then runs no times.
		if (range <= 0) range = 1;
		double convert = 255.0 / range;
		int i, j;
		if (invert) {
			//mask out the bottom, set up white to black ramp and arrange it to given clipping levels
			for (i = 0; i < min; i++) {
				// Entry i is written at (i + offset) modulo length, so the whole ramp is rotated
				// by offset.
				j = (i + offset) % red.length;
				red[j] = green[j] = blue[j] = (byte) 0xFF;
			}
			for (i = min; i < max; i++) {
				j = (i + offset) % red.length;
				red[j] = green[j] = blue[j] = (byte) (255.0 - (i - min) * convert);
			}
			//mask out the top
			for (i = max; i < red.length; i++) {
				j = (i + offset) % red.length;
				red[j] = green[j] = blue[j] = 0;
			}
		} else {
			//mask out the bottom, set up black to white ramp and arrange it to given clipping levels
			for (i = 0; i < min; i++) {
				j = (i + offset) % red.length;
				red[j] = green[j] = blue[j] = 0;
			}
			for (i = min; i < max; i++) {
				j = (i + offset) % red.length;
				red[j] = green[j] = blue[j] = (byte) ((i - min) * convert);
			}
			//mask out the top
			for (i = max; i < red.length; i++) {
				j = (i + offset) % red.length;
				red[j] = green[j] = blue[j] = (byte) 0xFF;
			}
		}
	}
}
