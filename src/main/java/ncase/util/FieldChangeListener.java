package ncase.util;

/** Told when a query field is given a new value. */
public interface FieldChangeListener
{
    void fieldChange(String field, String value);
}
