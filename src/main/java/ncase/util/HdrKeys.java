/*
 * Defines the text keys under which header fields are named, as public string constants grouped by
 * topic: current items, item counts, study, patient, acquisition, pixel layout, gated and
 * tomographic data, raw data layout, curves and ROIs. Several constants share the same text, so
 * they reach one header entry through different names. STUDY_KEYS gathers six of the patient and
 * study keys into an ordered array.
 */
package ncase.util;

/**
 * Each String field here is a compile-time constant, so Java copies its text into every class that
 * uses it; a changed value reaches those classes only once they are recompiled too.
 */
public final class HdrKeys 
{
   // Current item keys
   public static final String CURRENT_CURVE         = "current curve";
   public static final String CURRENT_FILETYPE	    = "current filetype";
   public static final String CURRENT_IMAGE	    = "current image";
   public static final String CURRENT_LIST	    = "current list";
   public static final String CURRENT_ROI	    = "current roi";
   public static final String CURRENT_TEXT          = "current text";

   // Item counts
   public static final String NUM_IMAGES	    = "number of images";
   public static final String NUM_CURVES	    = "number of curves";
   public static final String NUM_ROIS		    = "number of rois";
   public static final String NUM_TEXTS		    = "number of texts";
   public static final String NUM_LISTS		    = "number of lists";

   // The Study Info
   public static final String STUDY_NAME	    = "study";
   /**
    * STUDY holds "study uid" and STUDY_NAME holds "study", so the field names do not match the
    * text they carry, and the two constants reach separate entries.
    */
   public static final String STUDY		    = "study uid";
   public static final String ACCESSION		    = "accession number";

   // Patient Info
   public static final String PATIENT_NAME	    = "name";
   /**
    * FULL_PATIENT_NAME ("patient name") is a different key from PATIENT_NAME, whose text is just
    * "name".
    */
   public static final String FULL_PATIENT_NAME	    = "patient name";
   public static final String PATIENT_ID	    = "patient id";
   public static final String PATIENT_SEX	    = "sex";
   public static final String PATIENT_AGE	    = "age";
   public static final String PATIENT_DOB	    = "dob";
   public static final String PATIENT_NATIONALITY   = "nationality";
   public static final String PATIENT_LMP	    = "last menstrual period";
   public static final String CHILD_BEARING_AGE     = "child bearing age";
   public static final String PATIENT_ADDRESS1      = "address 1";
   public static final String PATIENT_ADDRESS2      = "address 2";
   public static final String PATIENT_TYPE	    = "patient type";

   // Patient Work Info   
   public static final String PATIENT_WORK_ID	    = "patient work id";
   public static final String PATIENT_WORK_TITLE    = "patient work title";
   public static final String PATIENT_WORK_AGENCY   = "patient work agency";
   public static final String PATIENT_WORK_COUNTRY  = "patient work country";

   // The Description Date & Physician Info
   public static final String STUDY_DATE	    = "date";
   public static final String STUDY_TIME	    = "time";
   public static final String PHYSICIANS_NAME	    = "physician name";
   public static final String PHYSICIANS_INITIALS   = "physician initials";
   public static final String REFERRING_PHYSICIAN   = "referring physician";

   /**
    * PROCEDURE is stored under the text "study type", not under any word like procedure.
    */
   public static final String PROCEDURE 	    = "study type";
   
   // Acquisition
   public static final String CAMERA_ID	            = "camera id";
   public static final String DESCRIPTION           = "description";
   public static final String VOYAGE_ID             = "voyage id";
   public static final String WAIVE_PREGNANCY_RULE  = "waive pregnancy rule";

   /**
    * MATCH has the same text as PATIENT_NAME, "name", so a lookup through either constant reaches
    * the same entry.
    */
   public static final String MATCH		    = "name";

   // Attributes used in various list windows
   public static final String LIST_PROCESS          = "fm list";
   
   // Colors
   public static final String COLORSCALE	    = "color scale";
   public static final String TRANSPARENT	    = "transparent";
   public static final String BKGCOLOR		    = "background color";

   // The ImageArray flags
   public static final String NUM_DIMENSIONS        = "number of dimensions";
   /**
    * Single dimension entries are written as this text followed by an index in square brackets, as
    * IMAGE_XDIM, IMAGE_YDIM and IMAGE_FRAMES show with indexes 0, 1 and 2.
    */
   public static final String DIMENSION		    = "dimension";
   public static final String VERSION		    = "file version";
   /**
    * Most pixel format keys here carry the word element in their text rather than pixel, as in
    * "element bits" and "element type"; the strings do not follow the constant names.
    */
   public static final String BITS_PER_PIXEL        = "element bits";
   public static final String SAMPLES_PER_PIXEL	    = "elements per pixel";
   public static final String INTERPRETATION	    = "element interpretation";
   public static final String PLANAR_CONFIGURATION  = "planar configuration";
   public static final String BITS_USED		    = "element bits used";
   public static final String PIXEL_TYPE	    = "element type";
   public static final String SIGNED		    = "element signed";
   /**
    * LABEL has the same text as IMAGE_LABEL further down, "label", so both constants address one
    * entry.
    */
   public static final String LABEL		    = "label";
   public static final String MODALITY		    = "modality";
   public static final String PROCESS               = "process";
   public static final String MARKER_X              = "marker x-coord";
   public static final String MARKER_Y              = "marker y-coord";
   /**
    * INSTANCE is stored under the bare text "uid", which differs from STUDY's "study uid".
    */
   public static final String INSTANCE              = "uid";
   public static final String START_TIME	    = "start time";
   public static final String DURATION		    = "duration";
   public static final String AXIAL_START	    = "axial start";
   public static final String AXIAL_STEP	    = "axial step";
   public static final String AXIAL_FRAME	    = "axial frame";

   // NM Whole Body flags
   public static final String KEY_FEET_IN	    = "feet in";
   public static final String KEY_PRONE		    = "prone";

   // NM Gated Study flags
   public static final String KEY_GATED_GATE_USED          = "gate used";
   public static final String KEY_GATED_WINDOW_LOWER       = "gated window lower limit";
   public static final String KEY_GATED_WINDOW_UPPER       = "gated window upper limit";
   /**
    * KEY_GATED_WINDOW_LIMIT_1 and KEY_GATED_WINDOW_LIMIT_2 repeat the text of
    * KEY_GATED_WINDOW_LOWER and KEY_GATED_WINDOW_UPPER, so each pair names one entry; changing the
    * text of only one constant in a pair would split it into two entries.
    */
   public static final String KEY_GATED_WINDOW_LIMIT_1     = "gated window lower limit";
   public static final String KEY_GATED_WINDOW_LIMIT_2     = "gated window upper limit";
   public static final String KEY_GATED_SHORTEST_BEAT      = "gated shortest beat";
   public static final String KEY_GATED_LONGEST_BEAT       = "gated longest beat";
   public static final String KEY_GATED_AVERAGE_BEAT       = "gated average beat";
   public static final String KEY_GATED_FRAME_MODE         = "gated frame mode";
   public static final String KEY_GATED_BEATS_ACCEPTED     = "gated beats accepted";
   public static final String KEY_GATED_BEATS_REJECTED     = "gated beats rejected";
   /**
    * KEY_GATED_VIEWS is stored under "gated angles", so the text speaks of angles while the field
    * name speaks of views.
    */
   public static final String KEY_GATED_VIEWS              = "gated angles";
   public static final String KEY_GATED_FRAMES_PER_ANGLE   = "gated frames per angle";
   public static final String KEY_GATED_TIME_INTEGRAL      = "gated time integral";
   public static final String KEY_GATED_REVERSE_FRAMING    = "gated reverse framing";

   // NM Series flags
   public static final String KEY_NUM_ISOTOPES	    = "number of isotopes";
   public static final String KEY_NUM_SEGMENTS	    = "number of segments";
   public static final String KEY_SEGMENT_LENGTH    = "segment length";
   public static final String KEY_SEGMENT_ID	    = "segment id";

   // Bitmap file
   public static final String IMAGE_TYPE            = "image type";
   /**
    * These three keys are the DIMENSION text with indexes 0, 1 and 2 in square brackets, so the x
    * size, the y size and the frame count each read one indexed dimension entry.
    */
   public static final String IMAGE_XDIM            = "dimension[0]";
   public static final String IMAGE_YDIM            = "dimension[1]";
   public static final String IMAGE_FRAMES          = "dimension[2]";
   /**
    * IMAGE_DATE has the same text as STUDY_DATE, "date", so an image date and a study date stored
    * under these keys share one entry.
    */
   public static final String IMAGE_DATE            = "date";

   // Tomographic Acquisition
   public static final String KEY_TOMO_MOTION_TYPE      = "tomo type of motion";
   public static final String KEY_TOMO_ORBIT_TYPE       = "tomo orbit type";
   public static final String KEY_TOMO_FILTER_PARAMS    = "filter parameters";
   public static final String KEY_TOMO_NUM_HEADS        = "tomo number of heads";

   // Tomographic correction
   public static final String KEY_ATTENUATION_COEFF     = "attenuation coefficient";
   public static final String KEY_SCATTER_CORRECT       = "scatter corrected";
   public static final String KEY_SCATTER_METHOD        = "scatter method";
   public static final String KEY_RECONSTRUCTION_METHOD = "reconstruction method";



   public static final String PIXEL_SIZE     = "pixel size";
   public static final String PIXEL_WIDTH    = "pixel width";
   public static final String PIXEL_HEIGHT   = "pixel height";
   
   public static final String TYPE_OF_DATA   = "type of data";
   public static final String STUDY_DURATION = "study duration"; 
   
   // Raw data layout
   
   public static final String NUMBER_FORMAT  ="number format";
   public static final String DATA_OFFSET    = "data offset in bytes";
   public static final String DATA_START_BLOCK = "data starting block";
   public static final String BYTES_PER_PIXEL = "number of bytes per pixel";
   public static final String BYTE_ORDER =  "imagedata byte order";
   
   // Centre of rotation
   public static final String CENTRE_OF_ROTATION = "centre_of_rotation" ;
   public static final String COR_X_OFFSET ="x_offset";
   public static final String COR_Y_OFFSET="y_offset";
   public static final String COR_RADIUS ="radius";
   
   // Histograms
   public static final String HISTOGRAM_CREATED = "r-r histogram";

   // Oblique viewing
   public static final String OBLIQUE_RECON       = "oblique reconstruction";
   public static final String OBLIQUE_ORIENTATION = "oblique orientation";

   // Misc
   public static final String NUMBER_OF_IMAGES_IN_ENERGY_WINDOW = "number of images/energy window";
   public static final String FIRST_PROJECTION_ANGLE             = "first projection angle in data set";
   
   /**
    * Same text as LABEL, so either constant reaches the same entry.
    */
   public static final String IMAGE_LABEL     = "label" ;
   public static final String REPORT_LUTS     = "tv luts used" ;
   
   // Curves
   public static final String CURVE_TYPE = "curve type" ;
   public static final String CURVE_UNITS = "curve units" ;
   public static final String CURVE_X_LABEL = "x axis label" ;
   public static final String CURVE_Y_LABEL = "y axis label" ;
   
   // Rois
   public static final String ROI_TYPE = "roi type" ;

   
   /**
    * The array holds the texts "name", "patient id", "sex", "dob", "date" and "time", in that
    * order; it uses PATIENT_NAME rather than FULL_PATIENT_NAME, and it is built once when the
    * class is initialised.
    */
   public static final String[] STUDY_KEYS = { PATIENT_NAME, PATIENT_ID, PATIENT_SEX, PATIENT_DOB, STUDY_DATE, STUDY_TIME };


}
