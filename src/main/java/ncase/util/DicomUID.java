package ncase.util;

/**
 * Some useful pre-defined UIDs<br>
 */

public class DicomUID
{
    // Transfer syntaxes
    
    /**
     * DICOM UID (1.2.840.10008.3.1.1.1)
     */
    public static final String DICOM                        = "1.2.840.10008.3.1.1.1";
    /**
     * Private root UID (1.2.826.0.1.3680043.2.526)
     */
    public static final String JALTETIA                       = "1.2.826.0.1.3680043.2.526";
    
    /**
     * Implicit VR, Little Endian (1.2.840.10008.1.2) 
     */
    public static final String IMP_VR_LITTLE_ENDIAN         = "1.2.840.10008.1.2";
    /**
     * Explicit VR, Little Endian (1.2.840.10008.1.2.1) 
     */
    public static final String EXP_VR_LITTLE_ENDIAN         = "1.2.840.10008.1.2.1";
    /**
     * Explicit VR, Big Endian (1.2.840.10008.1.2.2) 
     */
    public static final String EXP_VR_BIG_ENDIAN            = "1.2.840.10008.1.2.2";
    /**
     * JPEG (1.2.840.10008.1.2.4.) 
     */
    public static final String JPEG_FAMILY                  = "1.2.840.10008.1.2.4.";
    /**
     * JPEG Baseline Process 1 (1.2.840.10008.1.2.4.50) 
     */
    public static final String JPEG_BASELINE                = "1.2.840.10008.1.2.4.50";
    /**
     * JPEG Extended Process 2 & 4 (1.2.840.10008.1.2.4.51) 
     */
    public static final String JPEG_EXTENDED                = "1.2.840.10008.1.2.4.51";
    /**
     * JPEG Nonhierachial 14 (1.2.840.10008.1.2.4.57) 
     */
    public static final String JPEG_NON_HIERARCHICAL        = "1.2.840.10008.1.2.4.57";
    /**
     * JPEG Default Lossless (1.2.840.10008.1.2.4.70) 
     */
    public static final String JPEG_DEFAULT_LOSSLESS        = "1.2.840.10008.1.2.4.70";
    /**
     * JPEG 2000 Lossless (1.2.840.10008.1.2.4.90) 
     */
    public static final String JPEG_2000                    = "1.2.840.10008.1.2.4.90";
    /**
     * JPEG 2000 Lossy (1.2.840.10008.1.2.4.91) 
     */
    public static final String JPEG_2000_LOSSY              = "1.2.840.10008.1.2.4.91";
    /**
     * Run Length Encoding (1.2.840.10008.1.2.5) 
     */
    public static final String RUN_LENGTH_ENCODED           = "1.2.840.10008.1.2.5";
    
    /**
     * Basic Grayscale Print (1.2.840.10008.5.1.1.9)
     */
    public static final String BASIC_GRAYSCALE_PRINT        = "1.2.840.10008.5.1.1.9";
    /**
     * Basic Annotation Box (1.2.840.10008.5.1.1.15)
     */
    public static final String BASIC_ANNOTATION_BOX         = "1.2.840.10008.5.1.1.15";
    /**
     * Printer SOP Class (1.2.840.10008.5.1.1.16)
     */
    public static final String PRINTER_SOP_CLASS            = "1.2.840.10008.5.1.1.16";
    /**
     * Well Known Printer SOP Instance (1.2.840.10008.5.1.1.17)
     */
    public static final String WELL_KNOWN_PRINTER_SOP       = "1.2.840.10008.5.1.1.17";
    /**
     * Basic Color Print (1.2.840.10008.5.1.1.18)
     */
    public static final String BASIC_COLOR_PRINT            = "1.2.840.10008.5.1.1.18";
    
    // Verification
    /**
     * Ping (1.2.840.10008.1.1)
     */
    public static final String PING                         = "1.2.840.10008.1.1";
    
    // Media Storage
    /**
     * DICOM Media Storage Directory (1.2.840.10008.1.3.10)
     */
    public static final String DICOMDIR                     = "1.2.840.10008.1.3.10";
    
    // Query/Retrieve Service Class
    /**
     * Patient Root Query/Retrieve Information Model - FIND (1.2.840.10008.5.1.4.1.2.1.1)
     */
    public static final String ROOT_FIND                    = "1.2.840.10008.5.1.4.1.2.1.1";
    /**
     * Study Root Query/Retrieve Information Model - FIND (1.2.840.10008.5.1.4.1.2.2.1)
     */
    public static final String STUDY_FIND                   = "1.2.840.10008.5.1.4.1.2.2.1";
    /**
     * Patient Root Query/Retrieve Information Model - MOVE (1.2.840.10008.5.1.4.1.2.1.2)
     */
    public static final String ROOT_MOVE                    = "1.2.840.10008.5.1.4.1.2.1.2";
    /**
     * Study Root Query/Retrieve Information Model - MOVE (1.2.840.10008.5.1.4.1.2.2.2)
     */
    public static final String STUDY_MOVE                   = "1.2.840.10008.5.1.4.1.2.2.2";
    /**
     * Patient Root Query/Retrieve Information Model - GET (1.2.840.10008.5.1.4.1.2.1.3)
     */
    public static final String ROOT_GET                     = "1.2.840.10008.5.1.4.1.2.1.3";
    /**
     * Study Root Query/Retrieve Information Model - GET (1.2.840.10008.5.1.4.1.2.2.3)
     */
    public static final String STUDY_GET                    = "1.2.840.10008.5.1.4.1.2.2.3";
    
    // Storage Commitment
    /**
     * Storage Commitment Push Model SOP (1.2.840.10008.1.20.1)
     */
    public static final String STORAGE_COMMITTMENT_PUSH     = "1.2.840.10008.1.20.1";

    
    // SOP Class
    //XRay Image Storage
    /**
     * CR Image Storage (1.2.840.10008.5.1.4.1.1.1)
     */
    public static final String CR_STORE                     = "1.2.840.10008.5.1.4.1.1.1";
    /**
     * Digital X-Ray Image Storage - For Presentation(1.2.840.10008.5.1.4.1.1.1.1)
     */
    public static final String DX_PRES_STORE                = "1.2.840.10008.5.1.4.1.1.1.1";
    /**
     * Digital X-Ray Image Storage - For Processing(1.2.840.10008.5.1.4.1.1.1.1.1)
     */
    public static final String DX_PROC_STORE                = "1.2.840.10008.5.1.4.1.1.1.1.1";
    /**
     * Digital Mammography X-Ray Image Storage - For Presentation(1.2.840.10008.5.1.4.1.1.1.2)
     */
    public static final String MG_PRES_STORE                = "1.2.840.10008.5.1.4.1.1.1.2";
    /**
     * Digital Mammography X-Ray Image Storage - For Processing(1.2.840.10008.5.1.4.1.1.1.2.1)
     */
    public static final String MG_PROC_STORE                = "1.2.840.10008.5.1.4.1.1.1.2.1";
    /**
     * CT Image Storage (1.2.840.10008.5.1.4.1.1.2)
     */
    public static final String CT_STORE                     = "1.2.840.10008.5.1.4.1.1.2";
    /**
     * Hardcopy Color Image Storage (1.2.840.10008.5.1.1.30)
     */
    public static final String HC_COLOR_STORE               = "1.2.840.10008.5.1.1.30";
    /**
     * Hardcopy Grayscale Image Storage (1.2.840.10008.5.1.1.29)
     */
    public static final String HC_GRAY_STORE                = "1.2.840.10008.5.1.1.29";
    /**
     * MR Image Storage (1.2.840.10008.5.1.4.1.1.4)
     */
    public static final String MR_STORE                     = "1.2.840.10008.5.1.4.1.1.4";
    /**
     * Nuclear Medicine Image Storage (1.2.840.10008.5.1.4.1.1.20)
     */
    public static final String NM_STORE                     = "1.2.840.10008.5.1.4.1.1.20";
    /**
     * Retired Nuclear Medicine Image Storage (1.2.840.10008.5.1.4.1.1.5)
     */
    public static final String RET_NM_STORE                 = "1.2.840.10008.5.1.4.1.1.5";
    /**
     * Positron Emition Tomography Image Storage (1.2.840.10008.5.1.4.1.1.128)
     */
    public static final String PET_STORE                    = "1.2.840.10008.5.1.4.1.1.128";
    /**
     * RT Dose Storage (1.2.840.10008.5.1.4.1.1.481.2)
     */
    public static final String RT_DOSE_STORE                = "1.2.840.10008.5.1.4.1.1.481.2";
    /**
     * RT Image Storage (1.2.840.10008.5.1.4.1.1.481.1)
     */
    public static final String RT_IMAGE_STORE               = "1.2.840.10008.5.1.4.1.1.481.1";
    /**
     * RT Plan Storage (1.2.840.10008.5.1.4.1.1.481.5)
     */
    public static final String RT_PLAN_STORE                = "1.2.840.10008.5.1.4.1.1.481.5";
    /**
     * RT Structure Set Storage (1.2.840.10008.5.1.4.1.1.481.3)
     */
    public static final String RT_SET_STORE                 = "1.2.840.10008.5.1.4.1.1.481.3";
    /**
     * Secondary Capture Image Storage (1.2.840.10008.5.1.4.1.1.7)
     */
    public static final String SECONDARY_STORE              = "1.2.840.10008.5.1.4.1.1.7";
    
    //Image Storage
    /**
     * Curve Storage (1.2.840.10008.5.1.4.1.1.9)
     */
    public static final String CURVE_STORE                  = "1.2.840.10008.5.1.4.1.1.9";
    /**
     * Modality Lut Storage (1.2.840.10008.5.1.4.1.1.10)
     */
    public static final String MODAL_LUT_STORE              = "1.2.840.10008.5.1.4.1.1.10";
    /**
     * Overlay Storage (1.2.840.10008.5.1.4.1.1.8)
     */
    public static final String OVERLAY_STORE                = "1.2.840.10008.5.1.4.1.1.8";
    /**
     * VOI Lut Storage (1.2.840.10008.5.1.4.1.1.11)
     */
    public static final String VOI_STORE                    = "1.2.840.10008.5.1.4.1.1.11";
    
    //Storage
    /**
     * Standalone PET Curve Storage (1.2.840.10008.5.1.4.1.1.129)
     */
    public static final String PET_CURVE_STORE              = "1.2.840.10008.5.1.4.1.1.129";
    /**
     * Stored Print Storage (1.2.840.10008.5.1.4.1.1.27)
     */
    public static final String PRINT_STORE                  = "1.2.840.10008.5.1.4.1.1.27";
    /**
     * Ultrasound Image Storage (1.2.840.10008.5.1.4.1.1.6.1)
     */
    public static final String ULTRASOUND_STORE             = "1.2.840.10008.5.1.4.1.1.6.1";
    /**
     * Retired Ultrasound Multiframe Image Storage (1.2.840.10008.5.1.4.1.1.6)
     */
    public static final String RET_ULTRA_STORE              = "1.2.840.10008.5.1.4.1.1.6";
    /**
     * Ultrasound Multi-frame Image Storage (1.2.840.10008.5.1.4.1.1.3.1)
     */
    public static final String CINE_ULTRA_STORE             = "1.2.840.10008.5.1.4.1.1.3.1";
    /**
     * Retired Ultrasound Multiframe Storage (1.2.840.10008.5.1.4.1.1.3)
     */
    public static final String RET_CINE_STORE               = "1.2.840.10008.5.1.4.1.1.3";
    
    //XA/XRF Storage
    /**
     * X-Ray Angiographic Image Storage (1.2.840.10008.5.1.4.1.1.12.1)
     */
    public static final String XRAY_ANGIO_STORE             = "1.2.840.10008.5.1.4.1.1.12.1";
    /**
     * X-Ray Angiographic Bi-Plane Image Storage (1.2.840.10008.5.1.4.1.1.12.3)
     */
    public static final String XRAY_BI_STORE                = "1.2.840.10008.5.1.4.1.1.12.3";
    /**
     * X-Ray Radiofluoroscopic Image Storage (1.2.840.10008.5.1.4.1.1.12.2)
     */
    public static final String XRAY_FLUORO_STORE            = "1.2.840.10008.5.1.4.1.1.12.2";
    
    //Wave Form Storage
    /**
     * Twelve Lead ECG Wave Form Storage (1.2.840.10008.5.1.4.1.1.9.1.1)
     */
    public static final String WF_12LEAD_ECG_STORE          = "1.2.840.10008.5.1.4.1.1.9.1.1";
    /**
     * General ECG Wave Form Storage (1.2.840.10008.5.1.4.1.1.9.1.2)
     */
    public static final String WF_GENERAL_ECG_STORE         = "1.2.840.10008.5.1.4.1.1.9.1.2";
    /**
     * Ambulatory ECG Wave Form Storage (1.2.840.10008.5.1.4.1.1.9.1.3)
     */
    public static final String WF_AMBULATORY_ECG_STORE      = "1.2.840.10008.5.1.4.1.1.9.1.3";
    /**
     * Hemodynamic Wave Form Storage (1.2.840.10008.5.1.4.1.1.9.2.1)
     */
    public static final String WF_HEMODYNAMIC_STORE         = "1.2.840.10008.5.1.4.1.1.9.2.1";
    /**
     * Cardiac Electro Physiology Wave Form Storage (1.2.840.10008.5.1.4.1.1.9.3.1)
     */
    public static final String WF_EPS_STORE                 = "1.2.840.10008.5.1.4.1.1.9.3.1";
    /**
     * Basic Voice Audio Wave Form Storage (1.2.840.10008.5.1.4.1.1.9.4.1)
     */
    public static final String WF_BASIC_VOICE_STORE         = "1.2.840.10008.5.1.4.1.1.9.4.1";
    
    // Private UIDs
    /**
     * (1.2.826.0.1.3680043.2.526.5.1.4.1) 
     */
    public static final String PJ_QUERY_CONFIG = "1.2.826.0.1.3680043.2.526.5.1.4.1";
    /**
     * (1.2.826.0.1.3680043.2.526.5.1.4.2)
     */
    public static final String PJ_QUERY_STATUS = "1.2.826.0.1.3680043.2.526.5.1.4.2";
    /**
     * (1.2.826.0.1.3680043.2.526.5.1.4.3) 
     */
    public static final String PJ_QUERY_RIGHTS = "1.2.826.0.1.3680043.2.526.5.1.4.3";
    /**
     * (1.2.826.0.1.3680043.2.526.5.1.4.4) 
     */
    public static final String PJ_DELETE = "1.2.826.0.1.3680043.2.526.5.1.4.4";
    /**
     * (1.2.826.0.1.3680043.2.526.5.1.4.5) 
     */
    public static final String PJ_WAIT_SERVICE = "1.2.826.0.1.3680043.2.526.5.1.4.5";
    /**
     * (1.2.826.0.1.3680043.2.526.5.1.4.6) 
     */
    public static final String PJ_EDIT = "1.2.826.0.1.3680043.2.526.5.1.4.6";
    /**
     * (1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2) 
     */
    public static final String PJ_ENCRYPTED_TRANSFER_SYNTAX = "1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2";
    
    /**
     * True when the UID starts with the Curve Storage UID. Every waveform storage UID in this
     * class shares that prefix, so WF_12LEAD_ECG_STORE ("1.2.840.10008.5.1.4.1.1.9.1.1") also
     * counts as a curve. PET_CURVE_STORE does not: after "1.2.840.10008.5.1.4.1.1." it continues
     * with "129" where the prefix continues with "9". A null uid throws inside the try and yields
     * false.
     */
    public static boolean isCurve(String uid)
    {
        try
        {
            // This is a plain string prefix test with no dot boundary, so any UID that begins with
            // these characters matches.
            if (!uid.startsWith(CURVE_STORE))
                return false;
            
            return true;
        }
        catch (Exception err)
        {
            return false;
        }
    }
    
    /**
     * Only an exact match of the RT Structure Set Storage UID returns true; longer UIDs with the
     * same prefix do not. A null uid yields false through the catch.
     */
    public static boolean isText(String uid)
    {
        try
        {
            if (!uid.equals(RT_SET_STORE))
                return false;
            
            return true;
        }
        catch (Exception err)
        {
            return false;
        }
    }

}
