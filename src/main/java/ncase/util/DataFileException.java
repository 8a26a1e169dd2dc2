package ncase.util;

/** A DataFile's data cannot be read or converted. */
public class DataFileException extends Exception
{
    public DataFileException(String msg) { super(msg); }
}
