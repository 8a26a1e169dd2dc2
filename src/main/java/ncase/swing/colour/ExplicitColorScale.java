/*
 * Builds a colour lookup table from an explicit list of RGB colours by overriding setScale, and
 * falls back to the parent ramp while no colour list is set. Indices below the window get one end
 * colour, indices above it get the other, and the colour list is stretched across the window in
 * between.
 */
package ncase.swing.colour;

import java.awt.Color;

/**
 * Color scale which is defined by an explicit lut.
 */
public class ExplicitColorScale extends ColorScale {
	/**
	 * Each row is one RGB triple, with red at [0], green at [1] and blue at [2]; rows run from the
	 * low end to the high end of the scale.
	 */
	protected int[][] colours;

	public ExplicitColorScale() {
		super();
	}
	public ExplicitColorScale(int typ, Color b, int nWin) {
		super(typ, b, nWin);
	}
	public boolean isMonochrome() { return false; }
protected void setScale(double low, double high, boolean invert) {

		if (colours == null) {
			super.setScale(low, high, invert);
			return;
		}

		if (red == null) return;
		int nColors = colours.length;

		// The low and high fractions of maxPercent pick the window [iStart, iEnd) within the
		// lookup table.
		int iStart = (int) ((red.length-1) * low / maxPercent);
		int iEnd= (int) ((red.length-1) * high / maxPercent);

		int range = iEnd -iStart;
		// Forces a width of at least one so that rr stays finite when low equals high.
		if (range <= 0) range = 1;
		// Scales window positions onto the colour rows; with 5 colours and a window of 100,
		// position 50 gives 0.04 * 50 = 2, the middle colour.
		double rr = ((double) (nColors-1) / (double) range);

		if (invert) {
			for (int i=0; i<iStart; i++) {
				// Adding offset modulo the length rotates where each entry is stored without
				// changing which colour it gets.
				int j = (i+offset)%red.length;
				red[j] = (byte) colours[nColors-1][0];
				green[j] = (byte) colours[nColors-1][1];
				blue[j] = (byte) colours[nColors-1][2];
			}
			for (int i=iStart; i<iEnd; i++) {
				int j = (i+offset)%red.length;
				red[j] = (byte) colours[(int) (nColors-1-rr * (i-iStart))][0];
				green[j] = (byte) colours[(int) (nColors-1-rr * (i-iStart))][1];
				blue[j] = (byte) colours[(int) (nColors-1-rr * (i-iStart))][2];
			}
			for (int i=iEnd; i<red.length; i++) {
				int j = (i+offset)%red.length;
				red[j] = (byte) colours[0][0];
				green[j] = (byte) colours[0][1];
				blue[j] = (byte) colours[0][2];
			}
		}
		else {
			for (int i=0; i<iStart; i++) {
				int j = (i+offset)%red.length;
				red[j] = (byte) colours[0][0];
				green[j] = (byte) colours[0][1];
				blue[j] = (byte) colours[0][2];
			}
			for (int i=iStart; i<iEnd; i++) {
				int j = (i+offset)%red.length;
				red[j] = (byte) colours[(int)(rr *(i-iStart))][0];
				green[j] = (byte) colours[(int)(rr *(i-iStart))][1];
				blue[j] = (byte) colours[(int)(rr *(i-iStart))][2];
			}
			for (int i=iEnd; i<red.length; i++) {
				int j = (i+offset)%red.length;
				red[j] = (byte) colours[nColors-1][0];
				green[j] = (byte) colours[nColors-1][1];
				blue[j] = (byte) colours[nColors-1][2];
			}
		}
	}
}    // end of class
