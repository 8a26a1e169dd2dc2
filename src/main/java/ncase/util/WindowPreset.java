package ncase.util;

import java.util.StringTokenizer;

public class WindowPreset {
	/**
	 * name, units are arbitrary strings.
	 */
	public String name = "W/L";

	/**
	 * the modality with which this window is associated.
	 */	
	public String modality = "*";


	public double max = 100;
	public double min = 0;
	public String units = "%";

	/**
	 * the name of the scale that this window is associated with.
	 * scalenum holds its numeric value, or -1 if it isn't a number.
	 */
	public String scalename = "wb";
	public int scalenum = -1;
	/**
	 * an optional hotkey
	 */
	public String hotKey = null;

	public WindowPreset() {
	}

	/**
	 * create a WindowPreset from a string formatted like
	 * 'name,modality,min,max,units,scalename'
	 * or 'name,modality,min,max,units,scalename,hotKey'
	 * An invalid definition is traced and the defaults kept for the
	 * remaining fields.
	 */
	public WindowPreset(String windScale) {
		// Fields are set in order. If a token is missing or not a number, earlier fields keep
		// their parsed values and later ones keep the defaults.
		StringTokenizer st = new StringTokenizer(windScale, ",");
		try {
			name = st.nextToken();
			modality = st.nextToken();
			String scaleMin = st.nextToken();
			{
				Double dsMin = new Double(scaleMin);
				min = dsMin.doubleValue();
			}
			String scaleMax = st.nextToken();
			{
				Double dsMax = new Double(scaleMax);
				max = dsMax.doubleValue();
			}
			units = st.nextToken();
			scalename = st.nextToken();
			try {
				// A non-numeric scalename such as wb gives -1.
				scalenum = Integer.parseInt(scalename);
			} catch (Exception en) {
				scalenum = -1;
			}

			// hotKey is optional; without a seventh token it stays null.
			try {
				hotKey = st.nextToken();
			} catch (Exception e) {}
		} catch (Exception e) {
			NCaseUI.trace("WindowPreset", "Exception ["+windScale+"] =>"+e, 2);
		}
	}

	public String toString() {
		// scalenum comes before scalename here, so this output is not in the constructor's input
		// format.
		return "WindowPreset["+
						name  +","+
						modality  +","+
						min  +","+
						max  +","+
						units  +","+
						scalenum  +","+
						scalename  +","+
						hotKey+"]";
	}	
}
