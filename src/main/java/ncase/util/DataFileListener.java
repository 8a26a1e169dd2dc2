package ncase.util;

/** Told of loading progress and events of a DataFile or data source. */
public interface DataFileListener
{
    void dataUpdate(DataFileEvent e);
}
