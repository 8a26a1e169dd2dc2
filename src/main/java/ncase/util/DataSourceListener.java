package ncase.util;

/** Told when a data source is added, applied or removed. */
public interface DataSourceListener
{
    void dataSourceUpdate(DataSourceEvent e);
}
