package ncase.util;

/** Told when a source starts or stops being busy. */
public interface BusyStatusListener
{
    void busyStatusChanged(Object source, boolean busy);
}
