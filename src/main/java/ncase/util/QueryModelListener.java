package ncase.util;

/** Told when a query list's order or field layout changes. */
public interface QueryModelListener
{
    void queryOrderChanged(Object source);

    void queryModelChanged(Object source);
}
