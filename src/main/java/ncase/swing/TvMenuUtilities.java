/*
 * Holds shared label arrays for TvMenu submenus, each options array matched index by index with a
 * gifs array of icon file names, as TvMenu's items and icon_in_items expect.
 */
package ncase.swing;

/**
*
* A facility for static constants for the TvMenu
*
******************************************************/
public class TvMenuUtilities {

	/**
	 * Keep this the same length and order as annoGifs, since TvMenu gives item k the icon at index
	 * k.
	 */
	public static final String[] annoOptions = { "Label", "Point", "Circle", "Box" };
	public static final String[] annoGifs = { "annotatelabel.gif", "annotatepointro.gif", "annotatecircle.gif", "annotatebox.gif"};

	public static final String[] measureOptions = { "Point", "Line", "Circle", "Box", "Angle" };
	public static final String[] measureGifs = { "measurepoint.gif", "measureline.gif", "measurecircle.gif", "measurebox.gif", "measureangle.gif"};

	public static final String[] saveCineOptions = { "Save JPeg (.jpg)", "Save Dicom file (.dcm)", "Save AVI clip (.avi)"};
	public static final String[] saveCineGifs = { "menu/savejpg.gif", "menu/savedcm.gif", "Cine.gif"};

	public static final String[] saveOptions = { "Save JPeg (.jpg)", "Save Dicom file (.dcm)"};
	public static final String[] saveGifs = { "menu/savejpg.gif", "menu/savedcm.gif"};

	/**
	 * Without a matching gifs array, TvMenu gives each zoom item the menu's own icon.
	 */
	public static final String[] zoomOptions = { "Zoom...", "X 1", "X 1.25", "X 1.5", "X 2.0", "X 3.0", "X 4.0"};

	public static final String[] rotOptions = { "90", "180", "270"};

}
