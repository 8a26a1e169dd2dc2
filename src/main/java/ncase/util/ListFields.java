package ncase.util;

import java.util.Collections;
import java.util.Comparator;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Column layout of fixed-width text rows: a list of ListFields in display order (swapColumns
 * changes it), each naming a character range of the row. Field names match without regard to case;
 * the "...At" members walk the fields in row (start) order.
 */
public class ListFields implements Cloneable
{
    private Vector fields = new Vector();

    public ListFields() {}

    /** s cut or padded with blanks to width (null gives blanks). */
    public static String padField(String s, int width)
    {
        if (width <= 0) return "";
        StringBuffer sb = new StringBuffer(width);
        if (s != null) sb.append(s.length() > width ? s.substring(0, width) : s);
        while (sb.length() < width) sb.append(' ');
        return sb.toString();
    }

    public Object clone()
    {
        ListFields c = new ListFields();
        for (int i = 0; i < fields.size(); i++) c.fields.addElement(getField(i).clone());
        return c;
    }

    public void addField(ListField f) { fields.addElement(f); }

    public void insertField(ListField f, int i) { fields.insertElementAt(f, i); }

    public ListField getField(int i) { return (ListField)fields.elementAt(i); }

    public int getNumberOfFields() { return fields.size(); }

    /** Width in characters, 0 past the end. */
    public int getFieldWidth(int i) { return i < fields.size() ? getField(i).width() : 0; }

    public String getFieldName(int i) { return getField(i).name; }

    public int getFieldOffset(int i) { return getField(i).start; }

    /** The i-th field in row order. */
    private ListField fieldAt(int i)
    {
        Vector v = (Vector)fields.clone();
        Collections.sort(v, new Comparator() {
            public int compare(Object a, Object b) { return ((ListField)a).start - ((ListField)b).start; }
        });
        return (ListField)v.elementAt(i);
    }

    public int getFieldWidthAt(int i) { return fieldAt(i).width(); }

    public String getFieldNameAt(int i) { return fieldAt(i).name; }

    /** Index of the named field, -1 when there is none. */
    public int getFieldIndex(String name)
    {
        for (int i = 0; i < fields.size(); i++)
            if (getField(i).name != null && getField(i).name.equalsIgnoreCase(name)) return i;
        return -1;
    }

    private static String value(String row, ListField f)
    {
        if (row == null || row.length() <= f.start) return "";
        return row.substring(f.start, Math.min(f.end + 1, row.length()));
    }

    /** The named field's text, trimmed; null when there is no such field. */
    public String getFieldValue(String row, String name)
    {
        int i = getFieldIndex(name);
        return i < 0 ? null : value(row, getField(i)).trim();
    }

    /** row with the named field set to value (padded to its width). */
    public String setFieldValue(String row, String name, String value)
    {
        int i = getFieldIndex(name);
        if (i < 0) return row;
        ListField f = getField(i);
        String head = padField(row, f.start);
        String tail = row != null && row.length() > f.end + 1 ? row.substring(f.end + 1) : "";
        return head + padField(value, f.width()) + tail;
    }

    /** Trimmed text of field i, null for a spacer. */
    public String getFieldDisplayVal(String row, int i)
    {
        ListField f = getField(i);
        return f.index < 0 ? null : value(row, f).trim();
    }

    public Hashtable getAllFieldValues(String row) { return getAllFieldValues(row, false); }

    /** The value of every named field, trimmed when asked, as a header: keyed by the field's tag (DicomDict.getDicomName). */
    public Hashtable getAllFieldValues(String row, boolean trim)
    {
        Hashtable h = new Hashtable();
        for (int i = 0; i < fields.size(); i++) {
            ListField f = getField(i);
            if (f.name != null) h.put(DicomDict.getDicomName(f.name), trim ? value(row, f).trim() : value(row, f));
        }
        return h;
    }

    /** The row's UID fields joined, which stay fixed while other fields change; else the row. */
    public String getIdentifier(String row)
    {
        String id = "";
        for (int i = 0; i < fields.size(); i++) {
            ListField f = getField(i);
            if (f.name != null && f.name.toUpperCase().endsWith("UID")) id += value(row, f).trim() + "/";
        }
        return id.length() > 0 ? id : row;
    }

    public void setFieldVisible(int i, boolean visible)
    {
        if (i >= 0 && i < fields.size()) getField(i).visible = visible;
    }

    public boolean getFieldVisible(int i) { return getField(i).visible; }

    /** The i-th visible field. */
    public ListField getVisibleField(int i)
    {
        for (int j = 0; j < fields.size(); j++)
            if (getField(j).visible && i-- == 0) return getField(j);
        return null;
    }

    public int getVisibleFieldIndex(String name)
    {
        int n = 0;
        for (int j = 0; j < fields.size(); j++) {
            ListField f = getField(j);
            if (f.visible) {
                if (f.name != null && f.name.equalsIgnoreCase(name)) return n;
                n++;
            }
        }
        return -1;
    }

    public String getVisibleFieldName(int i) { return getVisibleField(i).name; }

    public int getPreferredFieldLength(int i) { return getField(i).getPreferredLength(); }

    public int getPreferredFieldWidth(int i) { return getField(i).preferredWidth; }

    public int getPreferredVisibleFieldWidth(int i) { return getVisibleField(i).preferredWidth; }

    public void setPreferredVisibleFieldWidth(int i, int width) { getVisibleField(i).preferredWidth = width; }

    /** Pixel width of the visible fields from field first on (unitWidth per character when unset). */
    public int getPreferredTotalWidth(int unitWidth, int first)
    {
        int w = 0;
        for (int i = first; i < fields.size(); i++) {
            ListField f = getField(i);
            if (f.visible) w += f.preferredWidth > 0 ? f.preferredWidth : unitWidth * f.getPreferredLength();
        }
        return w;
    }

    /** Swaps the display places of visible columns a and b. */
    public void swapColumns(int a, int b)
    {
        ListField fa = getVisibleField(a), fb = getVisibleField(b);
        int ia = fields.indexOf(fa), ib = fields.indexOf(fb);
        fields.setElementAt(fb, ia);
        fields.setElementAt(fa, ib);
    }
}
