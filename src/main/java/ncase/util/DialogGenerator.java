package ncase.util;

/** A component that opens dialogs, closed when popups are collapsed. */
public interface DialogGenerator
{
    void collapseDialog();
}
