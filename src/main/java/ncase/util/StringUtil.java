package ncase.util;

/**
 * The StringUtil class is a namespace for conversion utilities.
 */

public class StringUtil
{
    private StringUtil () {
    }
    
    /**
     * Create an escaped version of the string
     * @param unesvalue The string to escape
     * @return The escaped string
     */
    public static String getEscString(String unesvalue) {
		// if it ends with a \ then that should be lost

		unesvalue = addEscapes(unesvalue, "'");
		unesvalue = addEscapes(unesvalue, "\"");

		// Trailing backslashes are dropped so the result cannot end in an escape, e.g. a'b\
		// becomes a\'b.
		while (unesvalue.endsWith("\\")) {
			int vl = unesvalue.length();
			unesvalue = unesvalue.substring(0, vl-1);
		}
    	return unesvalue;
    }

    /**
     * Puts a backslash before each quote not already preceded by one, e.g. it's becomes it\'s, and
     * it\'s stays unchanged.
     */
    public static String addEscapes(String who, String quote) {
		String n = "";
		String v = who;
		int startat = 0;
		int qpos = -1;

		while ((qpos = v.indexOf(quote, startat)) >= 0) {
			if (qpos > 0) {
				if (v.charAt(qpos-1) == '\\') {
					// if it's already escaped, then don't double escape
					n += v.substring(startat, qpos+1);
				} else {
					n += v.substring(startat, qpos);
					n += "\\"+quote;		
				}
				startat = qpos+1;
			} else {
				n += "\\"+quote;
				// A quote at index 0 can only be found on the first pass, so skipping that one
				// character is enough.
				startat = 1;
			}
		}

		// the string might not have ended with a quote, in which case,
		// the last part of the string should be transplanted.
			
		if (startat < v.length()) {
			n += v.substring(startat);
		}
	
		return n;
    }
}
