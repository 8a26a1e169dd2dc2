package ncase.util;

/** A data source change: type 0 add, 1 apply, 2 remove; src is the DataSource. */
public class DataSourceEvent
{
    public Object source;
    public Object src;
    public int type;

    public DataSourceEvent(Object source, Object src, int type)
    {
        this.source = source;
        this.src = src;
        this.type = type;
    }
}
