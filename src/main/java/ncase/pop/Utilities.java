package ncase.pop;

import java.util.StringTokenizer;

/** Small string helpers. */
public class Utilities
{
    /** The trimmed non-empty pieces of s between delimiter characters; empty for null. */
    public static String[] splitDelimitedString(String s, String delim)
    {
        if (s == null) return new String[0];
        StringTokenizer st = new StringTokenizer(s, delim);
        String[] r = new String[st.countTokens()];
        for (int i = 0; i < r.length; i++) r[i] = st.nextToken().trim();
        return r;
    }
}
