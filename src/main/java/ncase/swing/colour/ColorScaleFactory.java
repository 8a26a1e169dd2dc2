package ncase.swing.colour;

import java.awt.Color;
import java.util.Enumeration;
import java.util.Hashtable;

import ncase.util.NCaseUI;

/**
 * A factory class for obtaining ColorScale instances, by number or name. If additional ColorScale's have to be defined, they can be done so by either:
 * creating a new subclass of ColorScale
 * use of ColorScaleFactory.getScale(& addVOILut()) to add Lut's from other sources.
 *
 */
public class ColorScaleFactory {
	public final static int WHITE_ON_BLACK = 0;
	public final static int BLACK_ON_WHITE = 1;
	public final static int HEAT 		= 2;
	public final static int THALLIUM 	= 3;
	public final static int COOL 		= 4;
	public final static int SOKOLOFF 	= 5;
	public final static int CONTOUR 	= 6;
	public final static int CEQUAL 		= 7;
	public final static int SIXTEEN 	= 8;
	/**
	 * The order must match the constants above and the names array, since one scale number indexes
	 * both.
	 */
	private final static String[] classes =
		{ "WhiteOnBlackScale", "BlackOnWhiteScale", "HeatScale", "ThalliumScale", "CoolScale", "SokoloffScale", "ContourScale", "CequalScale", "SixteenColours"};
	protected static String[] names =
		{ "White on Black", "Black on White", "Heat", "Thallium", "Cool", "Sokoloff", "10% Contours", "CEqual", "Sixteen Colours" };
	protected static Hashtable userLuts;


//===========================================================================
/** Get a ColorScale object
 * @param i
 * The number of the colour scale to get
 * @see #getName
 */
public static ColorScale getScale(int i,int typ, Color b, int nWin) {

		Object obj;
		ColorScale cc;
		// User scales are numbered from names.length (9) upward. A number with no matching user
		// scale falls through to the built-in classes.
		if ( i >=classes.length && userLuts != null) {
			// a user defined
			Enumeration e = userLuts.elements();
			while (e.hasMoreElements()) {
				obj = e.nextElement();
				 cc = (ColorScale) obj;
				 if ( cc.getScaleNum() == i) {
					 // This returns the stored instance itself after re-initialising it, so every
					 // caller of this number shares one object.
					 cc.init(typ, b, nWin);
					 return cc;
				 }
			}
		}
		try {
			// Larger numbers wrap, e.g. 11 loads HeatScale (11 % 9 = 2). A negative number gives a
			// negative index, whose exception is caught below and yields a plain ColorScale.
			obj = Class.forName(packageName + classes[i % classes.length]).newInstance();
			cc = (ColorScale) obj;
		}
		catch (Exception e) {
			System.out.println("Failed to Load Color class: "  + e.toString());
			cc = new ColorScale();
		}
		cc.init(typ, b, nWin);
		return cc;
	}
private static final String packageName = "ncase.swing.colour.";
//============================================================================================
/** Get a ColorScale object
 * @param i Number of the colour scale to get
 */
public static ColorScale getScale(int i) {
		// Defaults: type 256, no colour and nWin -1.
		return getScale(i, 256, null, -1);
}
//===========================================================================
/**
 *
 * @return The number of different colour scales which have been
 * defined
 */
public static int getNumberOfDefinedScales() {
		if ( userLuts == null)
			return classes.length;
		else return classes.length + userLuts.size();
	}
//===========================================================================
/**
 * Get the name of colour scale sc
 */
public static String getName(int i ) {

		if ( i < 0 || i >= names.length) {
		  if ( userLuts == null)
			return "Scale " + i;
			else {
				Enumeration names, e;
				String name;
				ColorScale cc;
				// keys() and elements() of an unchanged Hashtable walk the entries in the same
				// order, so each name pairs with its scale.
				names = userLuts.keys();
				e = userLuts.elements();
				while (e.hasMoreElements()) {
					name = (String) names.nextElement();
					cc = (ColorScale) e.nextElement();
					if ( cc.getScaleNum() == i)
						return name;
				}
				return "Scale " + i;
			}
		}
		else return names[i]; }
//===========================================================================
/**
 * Test whether the specified scale is monochromatic or not
 * @param i Scale number to query
 * @return true if the colour scale has only one
 * hue
 */
public static boolean isMono(int i) {
		// Scales 0 and 1 are the grey scales.
		if ( i < 2) return true;
		// Built-in numbers, and numbers beyond every defined scale, wrap onto the built-ins.
		// Numbers within the user range count as monochrome.
		if ( (i < names.length || userLuts == null) || (i >= names.length + userLuts.size()) ) {
			i = i % names.length;
			if ( i < 2) return true;
			else return false;
		}
		else return true;
	}
//===========================================================================
/**
 * Return the colour scale number which corresponds to the scale name
 *
 */
public static int getNumber( String s) {

		// Built-in names are checked first, so a user scale cannot take over a built-in name.
		for (int i = 0; i < names.length; i++){
			if  (names[i].equalsIgnoreCase(s)) return i;
		}
		if ( userLuts == null) return 0;
		Enumeration names, e;
		ColorScale cc;
		String name;
		names = userLuts.keys();
		e = userLuts.elements();
		while (e.hasMoreElements()) {
			name = (String) names.nextElement();
			cc = (ColorScale) e.nextElement();
			if ( name.equalsIgnoreCase(s) ) {
				return cc.getScaleNum();
			}
		}
		// "bw" is checked after user names, so a user scale named "bw" takes precedence.
		if ( "bw".equalsIgnoreCase(s)) return 1;
		else return 0;
	}
//============================================================================================
/** same as addVOILut(name, window, table, 0);
 */
public static int addVOILut(String name, int[] window, int[] table) {
	return addVOILut( name, window, table, 0 );
}
//============================================================================================
/** Add the user defined color scale to the list of available scales
 *
 * @param name Name of the scale
 * @param window : lut descriptor, the first value in [1]
 * @param table The VOI lut
 */
public static int addVOILut(String name, int[] window, int[] table, int scale) {
	if (userLuts == null)
		userLuts = new Hashtable();

	Object obj;
	ColorScale cc;

	try {
		// scale picks the base class, wrapped modulo the built-in count. If loading fails, a plain
		// ColorScale is used.
		obj = Class.forName(packageName + classes[scale % classes.length]).newInstance();
		cc = (ColorScale) obj;
	}
	catch (Exception e) {
		cc = new ColorScale();
	}

	// window needs at least two entries: [0] goes to setVOILut and [1] is the first value.
	int fv = window[1];
	if (fv > 32767)  // assume signed
	{
		// Reads the value as 16-bit signed, e.g. 65535 becomes -1 and 32768 becomes -32768.
		fv = (short)fv;
		NCaseUI.trace("ColorScaleFactory","addVOILut "
			+ "probably signed 'first value' was "+window[1]
			+ " is now "+fv,3);
	}
	cc.setVOILut(table, fv, window[0]);
	int i;
	// Re-adding a name keeps its number and replaces the stored scale. A new name takes the next
	// number, so the first user LUT is 9.
	ColorScale cc2 = (ColorScale) userLuts.get(name);
	if (cc2 != null)
		i = cc2.getScaleNum();
    else
		i = names.length + userLuts.size();
	cc.setScaleNum(i);
	cc.setName(name);
	userLuts.put(name, cc);
	return i;
	}
}
