package ncase.util;

/** Told of warnings raised while a DataFile is read or shown. */
public interface WarningListener
{
    void warningAdded(Object source, String msg);
}
