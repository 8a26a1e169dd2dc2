/*
 * Carries the status of a data-file load, store, transfer or edit to listeners: an eventId from
 * the constants below, progress as percentThru, the image number and total, study, series and
 * image ids, source and destination AE names, a path and an arbitrary data object. Each
 * constructor fills a different subset of the public fields, and any field it does not set keeps
 * its Java default, so eventId is NO_ERROR (0) unless one is given.
 */
package ncase.util;

public class DataFileEvent
{
   /**
    * Values for eventId, numbered consecutively from 0 to 15.
    */
   public static final int NO_ERROR = 0;
   public static final int OUT_OF_MEMORY = 1;
   public static final int NET_FAILURE = 2;
   public static final int ABORT = 3;
   public static final int READ_FAILURE = 4;
   public static final int SUBSET_READY = 5;
   public static final int SENDERS_DETAILS = 6;
   public static final int CONNECTING = 7;
   public static final int READING_HDR = 8;
   public static final int LOADED = 9;
   public static final int PREPARING_TO_COPY = 10;
   public static final int STORED = 11;
   public static final int START_EDIT = 12;
   public static final int EDIT_PROGRESS = 13;
   public static final int END_EDIT = 14;
   public static final int EDIT_FINISHED = 15;

   /**
    * Progress percentage; the AE-transfer constructor fixes it at 100.
    */
   public int percentThru;
   /**
    * Index of the current image within totalImages; the id-based constructors set both to 1 for a
    * single image.
    */
   public int imagen;
   public int totalImages;
   public int eventId = 0;
   /**
    * Opaque payload whose type depends on the event; toString prints it through its own toString.
    */
   public java.lang.Object data;
   public java.lang.Object eventSource;
   public String studyid;
   public String seriesid;
   public String imageid;
   public String fromAE;
   public String toAE;
   public String path;

   public DataFileEvent(Object eventSource, Object data,
		        int percentThru, int eventId)
   {
      this.eventSource = eventSource;
      this.data = data;
      this.percentThru = percentThru;
      this.eventId = eventId;
   }

   public DataFileEvent(Object eventSource, Object data,
		        int percentThru, int eventId, int imagen, int totalImages)
   {
      this.eventSource = eventSource;
      this.data = data;
      this.percentThru = percentThru;
      this.eventId = eventId;
      this.imagen = imagen;
      this.totalImages =  totalImages;
   }

   /**
    * eventId stays NO_ERROR and eventSource stays null here.
    */
   public DataFileEvent(String studyid, String seriesid, String imageid,
		        int percentThru)
   {
      this.studyid = studyid;
      this.seriesid = seriesid;
      this.imageid = imageid;
      this.percentThru = percentThru;
      imagen = 1;
      totalImages =  1;
   }

   public DataFileEvent(String studyid, String seriesid, String imageid,
		        int percentThru, Object data)
   {
      this.studyid = studyid;
      this.seriesid = seriesid;
      this.imageid = imageid;
      this.percentThru = percentThru;
      imagen = 1;
      totalImages =  1;
      this.data = data;
   }

   public DataFileEvent(String studyid, String seriesid, String imageid,
		        int percentThru, Object data, String fromAE, String toAE)
   {
      // Delegates with a null eventSource.
      this(studyid, seriesid, imageid, percentThru, data, fromAE, toAE, null);
   }

   public DataFileEvent(String studyid, String seriesid, String imageid,
		        int percentThru, Object data, String fromAE, String toAE,
                        Object eventSource)
   {
      this.studyid = studyid;
      this.seriesid = seriesid;
      this.imageid = imageid;
      this.percentThru = percentThru;
      imagen = 1;
      totalImages =  1;
      this.data = data;
      this.fromAE = fromAE;
      this.toAE = toAE;
      this.eventSource = eventSource;
   }

   /**
    * The only id-based constructor that also takes an event id.
    */
   public DataFileEvent(int eventId,
                        String studyid, String seriesid, String imageid,
		        int percentThru)
   {
      this.eventId = eventId;
      this.studyid = studyid;
      this.seriesid = seriesid;
      this.imageid = imageid;
      this.percentThru = percentThru;
      imagen = 1;
      totalImages =  1;
   }

   public DataFileEvent(Object eventSource, Object data, int percentThru)
   {
      // Sets no eventId, so the event reports NO_ERROR.
      this.eventSource = eventSource;
      this.data = data;
      this.percentThru = percentThru;
   }

   /*
    * Creates an event for data passed between two AEs; percentThru is
    * always 100.
    */
   public DataFileEvent(Object targetElement, Object data, int eventId,
                        String fromAE, String toAE, String path)
   {
      this.eventSource = targetElement;
      this.data = data;
      this.eventId = eventId;
      this.fromAE = fromAE;
      this.toAE = toAE;
      this.path = path;
      // Fixed at 100 because the data has already passed between the two AEs.
      percentThru = 100;
   }

   public DataFileEvent(Object eventSource, int eventId)
   {
      // Progress, counts and ids keep their defaults of 0 and null.
      this.eventSource = eventSource;
      this.eventId = eventId;
   }

   public String toString()
   {
       // With eventId 9, fromAE "A", toAE "B", 50 percent, image 1 of 1 and null data and path,
       // this gives "DataFileEvent<9[A=>B], 50%, 1 of 1, null, null>".
       return "DataFileEvent<"+eventId+
              "["+fromAE+"=>"+toAE+"], "+percentThru+"%, "+
              imagen+" of "+totalImages+", "+data+", "+
              path+">";
   }
}
