package ncase.dicom;

import com.jaltetia.dicom.util.db.SqlDao;
import java.io.File;
import java.io.FilenameFilter;
import java.util.Hashtable;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {

	/**
	 * Per-store tally of outcomes and counts. Overloads without a report create a fresh one, so
	 * those callers never see the counts.
	 */
	private class DbReport {
		public String path;
		public boolean compressed;
		public boolean uncompressed;
		public boolean pathExtended;
		public boolean copied;
		public boolean existed;
		public boolean recover;
		public boolean indexingFailed;
		public int errors;
		public int conflicts;
		public int duplicates;
		public int missing;
		public int allocatedPIDs;
		public int allocatedUIDs;
		public int newFiles;
		public int newPatients;
		public int newStudies;
		public int newSeries;
		public int newImages;
		public int newInstances;
		public int updateFiles;
		public int updatePatients;
		public int updateStudies;
		public int updateSeries;
		public int updateImages;
		public int updateInstances;
		public int deletedFiles;
		public int deletedPatients;
		public int deletedStudies;
		public int deletedSeries;
		public int deletedImages;
		public int deletedInstances;
		public double startSize;
		public double size;

		public DbReport() {}
	}

	public static final int STORE_OK = 0;
	public static final int STORE_FAILED = 49408;

	public static String[] EQUAL_FILE_KEYS = { 
		"[0x0008][0x0018]", // SOP Instance UID
		"[0x0008][0x0008]", // Image Type (0x08,0x08)
		"[0x0008][0x0023]", // Content Date (0x08,0x23)
		"[0x0008][0x0033]", // Content Time (0x08,0x33)
		"[0x0020][0x4000]", // Image Comments (0x20,0x4000)
		"[0x0054][0x0400]", // Image ID (0x54,0x0400)
		"[0x0020][0x1041]", // Slice Location (0x20,0x1041)
		"[0x0008][0x0060]", // Modality
	};

	public static String[] EQUAL_SERIES_KEYS = { 
			"[0x0020][0x000e]", // SeriesUID
			"[0x0008][0x0021]", // Series Date
			"[0x0020][0x0011]", // Series Number
			"[0x0018][0x0015]", // Body Part
			"[0x0008][0x103e]", // Series Description
	};

	public static String[] EQUAL_STUDY_KEYS = { 
		"[0x0020][0x000d]", // StudyUID
		"[0x0008][0x0020]", // Study Date
		"[0x0020][0x0010]", // Study ID
		"[0x0008][0x1030]", // Study Description
	};

	public static String[] EQUAL_PATIENT_KEYS = { 
			"[0x0010][0x0020]", // Patient ID
			"[0x0010][0x0010]", // Patient Name
			"[0x0010][0x0030]", // Patient Birthdate
	};

	// keys to use if new PatientID is required 
	public static String[] GENERATE_PATIENT_ID_KEYS = {  
		"[0x0010][0x0010]", // Patient Name
		"[0x0010][0x1020]", // Patient Size
		"[0x0010][0x0030]", // Patient Birthdate
		"[0x0010][0x0020]", // Patient ID
		"[0x0008][0x0020]", // Study Date
		"[0x0008][0x0030]", // Study Time
		"[0x0008][0x1010]", // Station Name
		"[0x0010][0x1030]", // Patient weight
	};

	private static Hashtable replacementUIDS = new Hashtable();
	private static long MAX_REPLACEMENT_UID_AGE = 48;
	private static int LOW_REPLACEMENT_USAGE = 1000;
	private static int HIGH_REPLACEMENT_USAGE = 5000;
	private static int VERY_HIGH_REPLACEMENT_USAGE = 20000;
	private static Hashtable replacementUIDTimes = new Hashtable();
	private static long REPLACEMENT_USAGE_CHECK = 60;
	private static long lastClearOut = 0;

	protected String db;
	
	protected boolean useStudyModality;
	protected boolean useStudyModalities;
	protected boolean useSeriesDate;
	protected boolean useProcedure;
	protected boolean useOtherIDs;

	public DicomCacheService() {
		super();
		initCacheService();
	}

	public DicomCacheService(DicomStream dicomStream) {
		super(dicomStream);
		initCacheService();
	}

	protected void initCacheService() {
		db = NCaseUI.getString("DicomService.db");
		// A configured db name is dropped when no SqlDao instance exists, so db may be null after
		// setup.
		if (null == SqlDao.getInstance())
			db = null;
		// Capability flags are read once, at construction; later changes to the supports methods
		// are not seen.
		useStudyModality = this.supportsModalityAtStudyLevel();
		useStudyModalities = this.supportsModalitiesAtStudyLevel();
		useSeriesDate = this.supportsDateAtSeriesLevel();
		useProcedure = this.supportsProcedureAtStudyLevel();
		useOtherIDs = this.supportsOtherIDsAtPatientLevel();
		
	}
	
	public boolean accept(java.io.File dir, String n) {
		// Match is case-insensitive, so ".DCM" is accepted too.
		return n.toLowerCase().endsWith(".dcm");
	}

	protected int dicomStore(String cmdFileName) {
		DbReport report = new DbReport();
		return dicomStore(cmdFileName, report);
	}

	protected int dicomStore(String cmdFileName, DbReport report) {
		File file = new File(cmdFileName);
		// cmdFileName must sit at least three directories deep. The third ancestor's name becomes
		// the calling AE title and its parent's name the called AE title, so a file at
		// a/b/c/d/e.dcm is stored as from "b" to "a". This line is outside the try, so a path that
		// is too shallow throws here instead of returning STORE_FAILED.
		File cacheTemp = file.getParentFile().getParentFile().getParentFile();
		try {
			// force indexing
			DicomFile dicomFile = new DicomFile(cmdFileName);
			// The file's own path goes in as oldPath, and forceIndexing is true even if the entry
			// may already exist.
			return dicomStore(dicomFile.toDicomMessage(), cacheTemp.getName(),
					cacheTemp.getParentFile().getName(), false, cmdFileName,
					true, report);
		} catch (Exception ex) {
			// Any parse or store exception is traced at level 2 and turned into STORE_FAILED; it
			// is not rethrown.
			NCaseUI.trace("DicomCacheService", "dicomStore Exception: " + ex
					+ " @ " + cmdFileName, 2);
		}
		return STORE_FAILED;
	}

	public int dicomStore(DicomMessage message) {
		return dicomStore(message, null, false);
	}

	public int dicomStore(DicomMessage message, boolean checkPatientID) {
		return dicomStore(message, null, checkPatientID);
	}

	public int dicomStore(DicomMessage message, String acrButIsActuallyCallingAETitle, boolean checkPatientID) {
		MessageItem mi = message.getObjectMessage();
		// With no explicit title, the message's own calling AE is used.
		if(null == acrButIsActuallyCallingAETitle)
			acrButIsActuallyCallingAETitle = message.getCallingAE();
		
		return dicomStore(mi, acrButIsActuallyCallingAETitle, message
				.getCalledAE(), checkPatientID);
	}

	public int dicomStore(MessageItem obj, String acrButIsActuallyCallingAETitle, String calledAE,
			boolean checkPatientID) {
		return dicomStore(obj, acrButIsActuallyCallingAETitle, calledAE, checkPatientID, null, false);
	}

	protected int dicomStore(MessageItem obj, String acrButIsActuallyCallingAETitle, String calledAE,
			boolean checkPatientID, String oldPath,
			boolean forceIndexing) {
		DbReport report = new DbReport();
		return dicomStore(obj, acrButIsActuallyCallingAETitle, calledAE, checkPatientID, oldPath,
				forceIndexing, report);
	}
		
	protected int dicomStore(MessageItem obj, String acrButIsActuallyCallingAETitle, String calledAE,
			boolean checkPatientID, String oldPath,
			boolean forceIndexing, DbReport report) {
		return dicomStore(obj, acrButIsActuallyCallingAETitle, calledAE,
				checkPatientID, oldPath, forceIndexing, report, false);
	}

	protected int dicomStore(MessageItem obj, String acrButIsActuallyCallingAETitle, String calledAE,
			boolean checkPatientID, String oldPath,
			boolean forceIndexing, boolean verbose) {
		// verbose reaches the full overload only through this path, always with an empty report.
		return dicomStore(obj, acrButIsActuallyCallingAETitle, calledAE,
				checkPatientID, oldPath, forceIndexing, new DbReport(), verbose);
	}

}
