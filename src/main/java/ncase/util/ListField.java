package ncase.util;

/**
 * One column of a fixed-width row: characters start..end (inclusive), with a name, a preferred
 * length in characters and width in pixels, and visibility. Index -1 marks a spacer.
 */
public class ListField implements Cloneable
{
    int start, end, index;
    String name;
    int preferredLength = 0;
    int preferredWidth = 0;
    boolean visible;
    String dateFormat, timeFormat;

    public ListField(int start, int end, int index)
    {
        this.start = start;
        this.end = end;
        this.index = index;
        visible = index >= 0;
    }

    /** spec is "start,end". */
    public ListField(String spec, int index)
    {
        this(Integer.parseInt(spec.substring(0, spec.indexOf(',')).trim()),
             Integer.parseInt(spec.substring(spec.indexOf(',') + 1).trim()), index);
    }

    public int start() { return start; }

    public int end() { return end; }

    public void setStart(int start) { this.start = start; }

    int width() { return end - start + 1; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /** Preferred length in characters, the column width when not set. */
    public int getPreferredLength() { return preferredLength > 0 ? preferredLength : width(); }

    public void setPreferredLength(int length) { preferredLength = length; }

    /** Preferred width in pixels, 0 when not set. */
    public int preferredWidth() { return preferredWidth; }

    public boolean getVisible() { return visible; }

    public void setDateFormat(String format) { dateFormat = format; }

    public void setTimeFormat(String format) { timeFormat = format; }

    protected Object clone()
    {
        try {
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new InternalError(e);
        }
    }
}
