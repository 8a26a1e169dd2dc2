package ncase.util;

/** A query was refused because the list is still busy. */
public class QueryBusyException extends QueryException
{
    public QueryBusyException(String msg) { super(msg); }
}
