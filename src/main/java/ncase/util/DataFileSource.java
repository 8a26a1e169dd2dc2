package ncase.util;

/**
 * A source of DataFiles, or of series or study lists; isDataList tells which.
 */
public interface DataFileSource
{
   /*
    * @param queryType the entity to retrieve images from. This could be
    *    series, study, etc.
    * @param progress an optional arguement that will be notified of retreval
    *    progress. May be null.
    */
   public DataFile[] getDataFiles(int queryType, ProgressInfo progress);

   /*
    * Helper method retreaving just the first DataFile.
    */
   public DataFile getDataFile(int queryType, ProgressInfo progress);

   /*
    * Can be used for source that sends lists of series or lists of studies
    * (ie not dicom files or tiff images). If this is the case then this
    * method should return true and any attempt to call getDataFile or
    * getDataFiles will cause an exception. See other method to distinguish
    * between series and study lists.
    */
   public boolean isDataList();

   /**
    * Only meaningful when isDataList returns true; it tells series lists apart from study lists.
    */
   public boolean isSeriesList();

   public boolean isDisplayable(int listType);

   public void addDataFileListener(DataFileListener listener);

   public void removeDataFileListener(DataFileListener listener);
}
