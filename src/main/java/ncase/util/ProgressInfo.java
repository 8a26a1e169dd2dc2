package ncase.util;

/** Counts of series and images done so far by a fetch. */
public class ProgressInfo
{
    public int numberOfSeries, numberOfImages, seriesNumber, imageNumber;
    public boolean isSeriesOp;
}
