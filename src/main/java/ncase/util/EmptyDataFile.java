/*
 * Builds a DataFile by passing 0 to the DataFile constructor.
 */
package ncase.util;

public class EmptyDataFile extends DataFile
{
    public EmptyDataFile()
    {
        super(0);
    }

}
