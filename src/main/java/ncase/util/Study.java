/*
 * Both tests read each DataFile in order. isOneStudy compares every study UID with the first and
 * treats null or empty input as one study. isAxialData rejects null or empty input.
 */
package ncase.util;

import java.util.Vector;

/** Tests on a set of DataFiles: one study (same study UID), all axial (image types 5 and 9). */
public class Study
{
    private static final String[] STUDY_UID = { "[0x0020][0x000d]", "study uid" };

    public static boolean isOneStudy(Vector v) { return isOneStudy(toArray(v)); }

    public static boolean isOneStudy(DataFile[] dfs)
    {
        if (dfs == null) return true;
        String first = null;
        for (int i = 0; i < dfs.length; i++) {
            // Two files that both lack a study UID count as the same study; one null and one set
            // do not.
            String uid = dfs[i].getString(STUDY_UID);
            if (i == 0) first = uid;
            else if (first == null ? uid != null : !first.equals(uid)) return false;
        }
        return true;
    }

    public static boolean isAxialData(Vector v)
    {
        DataFile[] dfs = toArray(v);
        if (dfs == null || dfs.length == 0) return false;
        for (int i = 0; i < dfs.length; i++)
            if (dfs[i].subtype != 5 && dfs[i].subtype != 9) return false;
        return true;
    }

    private static DataFile[] toArray(Vector v)
    {
        if (v == null) return null;
        DataFile[] dfs = new DataFile[v.size()];
        v.copyInto(dfs);
        return dfs;
    }
}
