/*
 * Stores incoming DICOM objects as files under root/calledAE/callingAE/study/series and indexes
 * them in one of two ways: per-directory .hd record tables, or, when a database is configured, the
 * PatientLevel, StudyLevel, SeriesLevel, ImageLevel and InstanceTable tables. Every dicomStore
 * overload ends in one eight-argument method. It repairs missing identifiers, resolves disk and
 * database identity clashes from patient down to image, writes through storeDicomMessage (which
 * also mirrors and forwards), and inserts only the missing rows in one transaction. Replacement
 * UIDs are kept in two static tables shared by all instances. The class also answers C-GET,
 * C-FIND, delete and edit requests, and checkLocalFS re-files and prunes the store.
 */
package ncase.dicom;

import com.jaltetia.dicom.util.ArchiveFactory;
import com.jaltetia.dicom.util.QueryLevel;
import com.jaltetia.dicom.util.Status;
import com.jaltetia.dicom.util.db.SqlDao;
import com.jaltetia.dicom.util.fs.DicomFilesAgedBetweenFilter;
import com.jaltetia.dicom.util.fs.DicomFilesOlderThanFilter;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import ncase.query.DefaultListModel;
import ncase.swing.BasicListModel;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.StringUtil;

/**
 * A DICOM service to copy incoming images to disk - implementation to 
 * store the images in directories derived from the DICOM UIDs.
 *
 *  A service for storing DICOM messages.
 *
 * Implementation of a Dicom cache (C-STORE, C-FIND, C-GET)
 *
 *  The interface into the NCase cache also implements the DICOM listener
 *  that provides the DICOM data model as an image cache service.
 *  <p>
 *  This version is based on loose storage in a file hierarchy and a lightweight
 *  index scheme based on directories or alternatively a mySQL database.
 *  [start mySQL service and -- mysql -uroot to get interpreter]
 */
public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener {


	/**
	 * Per-file tally of what a store or re-filing pass did. dicomStore bumps the allocation, new,
	 * update, duplicate and error counters, and reAnalyzeAndFile sets the copy and compression
	 * flags. removeEmptyFileReferences fills the deleted and missing counts, and checkLocalFS sums
	 * the fields over many files into its text report.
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
		/**
		 * Byte lengths of the file before and after re-filing; checkLocalFS adds them up to print
		 * the original and new store size and their ratio.
		 */
		public double startSize;
		public double size;

		public DbReport() {}
	}

	/**
	 * Result codes of dicomStore; the eight-argument form returns the literal 49408, which equals
	 * STORE_FAILED, on every failure path.
	 */
	public static final int STORE_OK = 0;
	public static final int STORE_FAILED = 49408;

	/**
	 * Tags whose trimmed values must all match before a stored file counts as the same instance as
	 * an incoming one. equivalentFiles also requires the series, study and patient keys to match,
	 * and getNewUIDFor uses these values to key image replacement UIDs. A tag missing on both
	 * sides compares as equal because checkEqual reads it as an empty string.
	 */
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

	/**
	 * Series-level tags compared by equivalentSeries, which then goes on to the study and patient
	 * keys; getNewUIDFor also folds these values into series and image replacement keys.
	 */
	public static String[] EQUAL_SERIES_KEYS = { 
			"[0x0020][0x000e]", // SeriesUID
			"[0x0008][0x0021]", // Series Date
			"[0x0020][0x0011]", // Series Number
			"[0x0018][0x0015]", // Body Part
			"[0x0008][0x103e]", // Series Description
	};

	/**
	 * Study-level tags compared by equivalentStudy before the patient keys; a mismatch here makes
	 * checkLocationOk report a study conflict (3).
	 */
	public static String[] EQUAL_STUDY_KEYS = { 
		"[0x0020][0x000d]", // StudyUID
		"[0x0008][0x0020]", // Study Date
		"[0x0020][0x0010]", // Study ID
		"[0x0008][0x1030]", // Study Description
	};

	/**
	 * Patient-level tags, the last link of the chain file to series to study to patient, so a
	 * patient mismatch makes the study, series and file checks fail as well.
	 */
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

	/**
	 * Shared by all instances: maps a key built from tag values, such as STUDY<...>, to the
	 * replacement UID handed out for it. Objects carrying the same key values therefore get the
	 * same new UID while the entry lives. Entries are added by getNewUIDFor and getUniquePatientID
	 * and removed by ageOutReplacementUIDs.
	 */
	private static Hashtable replacementUIDS = new Hashtable();
	/**
	 * Age limit in hours; ageOutReplacementUIDs multiplies it by 60*60*1000, so entries older than
	 * 48 hours (172,800,000 ms) are dropped during a clean-out.
	 */
	private static long MAX_REPLACEMENT_UID_AGE = 48;
	/**
	 * Map sizes that steer clean-out: below LOW nothing is aged out, above HIGH the size is
	 * traced, and above VERY_HIGH every entry that is not a STUDY< key is dropped.
	 */
	private static int LOW_REPLACEMENT_USAGE = 1000;
	private static int HIGH_REPLACEMENT_USAGE = 5000;
	private static int VERY_HIGH_REPLACEMENT_USAGE = 20000;
	/**
	 * Insertion time in milliseconds for each key of replacementUIDS; both tables are updated
	 * together because age-out walks this one to decide what to remove from both.
	 */
	private static Hashtable replacementUIDTimes = new Hashtable();
	/**
	 * Minimum minutes between clean-out passes; 60 minutes becomes 3,600,000 ms once
	 * ageOutReplacementUIDs scales it.
	 */
	private static long REPLACEMENT_USAGE_CHECK = 60;
	/**
	 * Time of the last clean-out pass; it starts at zero, so the first pass at or above the low
	 * threshold runs at once.
	 */
	private static long lastClearOut = 0;

	/** Connection string. If null directories are used as index. */
	protected String db;
	
	/**
	 * Schema capabilities probed once in initCacheService. They decide which optional columns the
	 * insert builders and checkForDBUpdate add, so they must match the live table layout or the
	 * positional INSERT statements carry the wrong number of values.
	 */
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

	/**
	 * The database URL is read first and cleared when no SqlDao instance exists. The probes below
	 * depend on that order: dbResultContainsField returns false whenever db is null, so every flag
	 * is false in directory mode.
	 */
	protected void initCacheService() {
		db = NCaseUI.getString("DicomService.db");
		if (null == SqlDao.getInstance())
			db = null;
		useStudyModality = this.supportsModalityAtStudyLevel();
		useStudyModalities = this.supportsModalitiesAtStudyLevel();
		useSeriesDate = this.supportsDateAtSeriesLevel();
		useProcedure = this.supportsProcedureAtStudyLevel();
		useOtherIDs = this.supportsOtherIDsAtPatientLevel();
		
	}
	
	/**
	 * FilenameFilter that accepts names ending in .dcm, ignoring case; compressed .dcm.gz names
	 * are not accepted.
	 */
	public boolean accept(java.io.File dir, String n) {
		return n.toLowerCase().endsWith(".dcm");
	}

	protected int dicomStore(String cmdFileName) {
		DbReport report = new DbReport();
		return dicomStore(cmdFileName, report);
	}

	/**
	 * Re-indexes a file already in the store: it is parsed, and the service identity is recovered
	 * from where the file sits in the directory tree.
	 */
	protected int dicomStore(String cmdFileName, DbReport report) {
		File file = new File(cmdFileName);
		// The file must lie at least three directories deep (series, study, calling AE); otherwise
		// a getParentFile call yields null and the chain throws here, outside the try block.
		File cacheTemp = file.getParentFile().getParentFile().getParentFile();
		try {
			// force indexing
			DicomFile dicomFile = new DicomFile(cmdFileName);
			// For /store/PACS/CT1/st/se/f.dcm the calling AE is CT1 and the called AE is PACS. The
			// file path becomes the storage location and storeAvailable is true, so no location
			// check runs and database mode does not write the file again.
			return dicomStore(dicomFile.toDicomMessage(), cacheTemp.getName(),
					cacheTemp.getParentFile().getName(), false, cmdFileName,
					true, report);
		} catch (Exception ex) {
			NCaseUI.trace("DicomCacheService", "dicomStore Exception: " + ex
					+ " @ " + cmdFileName, 2);
		}
		// Any parse or store exception is traced and reported as STORE_FAILED rather than thrown.
		return STORE_FAILED;
	}

	public int dicomStore(DicomMessage message) {
		return dicomStore(message, null, false);
	}

	public int dicomStore(DicomMessage message, boolean checkPatientID) {
		return dicomStore(message, null, checkPatientID);
	}

	/**
	 * When the second argument is null the calling AE recorded in the message is used; the called
	 * AE always comes from the message.
	 */
	public int dicomStore(DicomMessage message, String acrButIsActuallyCallingAETitle, boolean checkPatientID) {
		MessageItem mi = message.getObjectMessage();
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
		
	/**
	 * Arguments land by position in the eight-argument form. checkPatientID fills proxy, which
	 * only appears in a debug trace. oldPath fills root, which replaces the computed file location
	 * when non-null. forceIndexing fills storeAvailable, meaning the file already exists at that
	 * location.
	 */
	protected int dicomStore(MessageItem obj, String acrButIsActuallyCallingAETitle, String calledAE,
			boolean checkPatientID, String oldPath,
			boolean forceIndexing, DbReport report) {
		return dicomStore(obj, acrButIsActuallyCallingAETitle, calledAE,
				checkPatientID, oldPath, forceIndexing, report, false);
	}

	protected int dicomStore(MessageItem obj, String acrButIsActuallyCallingAETitle, String calledAE,
			boolean checkPatientID, String oldPath,
			boolean forceIndexing, boolean verbose) {
		// verbose is not passed on; the full overload is always called here with an empty report.
		return dicomStore(obj, acrButIsActuallyCallingAETitle, calledAE,
				checkPatientID, oldPath, forceIndexing, new DbReport(), false);
	}

 
   /**
    * Store a DICOM message on disk and index it in the database, resolving
    * patient and UID clashes on the way
    * @param mi the item to store
    * @param ae the application entity name of the caller
    * @return 0 on success, 49408 on failure
    */
    
   protected int dicomStore(MessageItem mi,String ae,String calledAET,boolean proxy,String root,boolean storeAvailable,DbReport report,boolean recovery)
   {
      // A null report is tolerated, so callers that do not collect statistics can pass none.
      if(report == null) report = new DbReport();
      
      // Missing AE titles are replaced by UNKNOWN and NONE because both become directory names in
      // the storage path.
      if(ae == null)
      {
         NCaseUI.trace("DicomCacheService","dicomStore null callingAE",2);
         ae = "UNKNOWN";
      }
      if(calledAET == null)
      {
         NCaseUI.trace("DicomCacheService","dicomStore null calledAE",2);
         calledAET = "NONE";
      }
      
      if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore for "+ae+" Proxy="+proxy+" MI="+mi,99);
                  
      //EVALUATE RULE BASED SUBSTITUTIONS (pre-store rule set)
      
      doRuleBasedSubstitution(mi,ae,0);
      
      //IDENTITY

      String sUID = mi.getUID("[0x0020][0x000d]");

      // A missing or malformed Study UID is replaced through getNewUIDFor level 3, whose cache
      // gives later objects with the same study and patient tag values the same replacement. The
      // new UID is written back into the item so the stored file, the path and the database agree.
      if(sUID == null || !DicomDict.isUID(sUID))
      {
         sUID = getNewUIDFor(mi,3); // Replacement Study UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","dicomStore with missing or illegal Study UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" has been allocated UID="+sUID,2);
         mi.addString("[0x0020][0x000d]",sUID);
      }

      // store converts all UIDs to directory safe names
      String studyUID = NCaseUI.uidToDirectory(sUID); // does not have . in name
      String serUID = mi.getUID("[0x0020][0x000e]");

      // Same repair for the Series UID at level 2. studyUID and seriesUID are the directory-safe
      // forms used only to build paths, while sUID and serUID keep the forms used in the database.
      if(serUID == null || !DicomDict.isUID(serUID))
      {
         serUID = getNewUIDFor(mi,2); // Replacement Series UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","dicomStore with no Series UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" has been allocated UID="+serUID,2);
         mi.addString("[0x0020][0x000e]",serUID);
      }

      String seriesUID = NCaseUI.uidToDirectory(serUID);

      String surrogateID = null;
      String patID = mi.getString("[0x0010][0x0020]",null);      
      
      // A blank Patient ID gets a surrogate: one already allocated for the same generating tags if
      // there is one, otherwise a new one from getUniquePatientID, which caches it. The surrogate
      // is then written into the item.
      if(patID == null || patID.trim().length() < 1)
      {
         // The lookup key includes the Patient ID tag, still blank here, so it only finds
         // allocations made for items that also arrived without an ID.
         surrogateID = (String)getAllocatedPatID(mi);
         if(surrogateID == null)
         {
            //Retrieve next available surrogate ...
            report.allocatedPIDs++;
            surrogateID = getUniquePatientID(mi,false);
            NCaseUI.trace("DicomCacheService","dicomStore with no Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" has been allocated PID="+surrogateID,2);
         }
         patID = surrogateID;
         mi.addString("[0x0010][0x0020]",surrogateID);
      }
      else
      {
         // Search for site wide translation and if found do it ....
         
         surrogateID = (String)getAllocatedPatID(mi); 
         // With an ID present, a cached allocation for the same tags (made when this ID clashed
         // earlier) replaces it, and replacePatID keeps the sender's ID in Other Patient IDs.
         if(surrogateID != null)
         {
            // translate the site specific ID to the allocated ID
            replacePatID(mi,surrogateID);
            NCaseUI.trace("DicomCacheService","dicomStore translate Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" to "+surrogateID+" from "+patID,3);
            patID = surrogateID;
         }
      } 
      // Trimmed copy used for every database comparison and insert below.
      String patientID = patID.trim();
      String fileName = root;
      String fs = NCaseUI.getFileSeparator();
      
      //Storage location - the configured study root or an available
      //volume for this study
      //=============================================================
      
      String sanRoot;
      
      // A configured studyRoot pins all stores to one volume; otherwise NCaseUI picks a volume for
      // this Study UID. escapeBackslashes doubles separators, so C:\san becomes C:\\san in both
      // the file path and later SQL text.
      if(studyRoot != null) sanRoot = escapeBackslashes(studyRoot);
      else sanRoot = escapeBackslashes(NCaseUI.getAvailableStudyRoot(sUID));

      if(getDebug()) NCaseUI.trace("DicomCacheService","SAN volume for Study UID="+sUID+" ="+sanRoot,99);

      // The AE titles come from the association and become path components. The main, -CACHE and
      // -ERR directories they name are therefore resolved canonically and must stay under sanRoot.
      // A called AE of .. would put sanRoot/../CT1 outside it, and the store is refused with 49408
      // before anything is written.
      if(!isUnderRoot(sanRoot,sanRoot+fs+calledAET+fs+ae)
         || !isUnderRoot(sanRoot,sanRoot+fs+calledAET+"-CACHE"+fs+ae)
         || !isUnderRoot(sanRoot,sanRoot+fs+calledAET+"-ERR"+fs+ae))
      {
         NCaseUI.trace("DicomCacheService","dicomStore AE titles "+calledAET+"/"+ae+" lead outside "+sanRoot,2);
         return 49408;
      }
      
      // Fill in file name

      if(fileName == null) fileName = sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID;

      if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore @ "+fileName+"["+storeAvailable+"]....",99);

      //CHECK THE SOP LOCATION FOR CONFLICTS
      //====================================

      if(!storeAvailable)
      {
         // Path of the instance file under the series directory, named from the SOP Instance UID.
         String sopPath = getSopFilePath(fileName,mi);
         
         if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore SOP "+sopPath+" check location....",99);

         // checkLocationOk codes: -1 means an identical file is already there. 0 means the place
         // is free or the directory holds the same series. 1 means the file name is taken by a
         // different instance, 2 that the directory holds another series, and 3 that it holds
         // another study.
         int storeLocation = checkLocationOk(sopPath,mi);

         if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore SOP "+sopPath+" check location="+storeLocation,99);

         // For codes 1 to 3, getNonConflictingUID writes new UIDs into the item from that level
         // down and returns a full file path, so fileName switches from a directory to a file.
         // serUID and sUID are reread because the item now carries the new values.
         switch(storeLocation)
         {
            case -1: case 0:
               break;
            case 1: /* SOP path used - changed id */
               fileName = getNonConflictingUID(sopPath,mi,1);
               NCaseUI.trace("DicomCacheService","dicomStore Conflicting UID - changed SOPID for "+sopPath,2);
               break;
            case 2: /* Series path used - changed id */
               fileName = getNonConflictingUID(sopPath,mi,2);
               serUID = mi.getUID("[0x0020][0x000e]");
               NCaseUI.trace("DicomCacheService","dicomStore Conflicting UID - changed Series UID for "+sopPath,2);
               break;
            /* Study path used - changed id */
            default:
               fileName = getNonConflictingUID(sopPath,mi,3);
               serUID = mi.getUID("[0x0020][0x000e]");
               sUID = mi.getUID("[0x0020][0x000d]");
               NCaseUI.trace("DicomCacheService","dicomStore Conflicting UID - changed Study UID for "+sopPath,2);
         }
      }

      // Directory-index mode: the file is written with resetDates true so addImageIndex updates
      // the .hd tables. isForward is storeAvailable || recovery, so files that are only being
      // re-indexed are not alarm-checked, mirrored or forwarded again.
      if(db == null)
      {
         if(getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "+fileName+" .......",99);
      
         if(storeDicomMessage(fileName,mi,true,storeAvailable || recovery, ae, calledAET))
         {
            if(getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "+fileName+" OK",99);
            return 0;
         }
         else
         {
            if(getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "+fileName+" FAILED",99);
            return 49408;
         }
      }
      
      //BEGIN SQL AGAINST CONFIGURED DATABASE
      //=====================================
      
      int sqlCode = -1;
      Connection conn = null;
      
      try 
      {                        
         if(getDebug()) NCaseUI.trace("DicomCacheService","Get SQL connection to "+db,99);
         
         // User and password come from the DicomService.storageuser and storagepw settings. A
         // fresh connection is opened for each stored object, and each return below closes it
         // first.
         conn = DriverManager.getConnection(db, NCaseUI.getString("DicomService.storageuser","admin"), NCaseUI.getString("DicomService.storagepw","CHANGE_ME"));
         
         if(getDebug()) NCaseUI.trace("DicomCacheService","SQL connection to "+db+" is OK",99);
      }
      catch(Exception sqx)
      {
         NCaseUI.trace("DicomCacheService","No database access to "+db+" = "+sqx,2);
         
         // Without database access the object is still kept, under calledAE-CACHE instead of
         // calledAE, and the result reflects only whether that write succeeded.
         String cachePath = sanRoot+fs+calledAET+"-CACHE"+fs+ae+fs+studyUID+fs+seriesUID;
         
         try
         {
            if(storeDicomMessage(cachePath,mi,true,storeAvailable || recovery, ae, calledAET))
               return 0;
            return 49408;
         }
         catch(Exception e)
         {
            NCaseUI.trace("DicomCacheService","No database access and save failed "+cachePath+" = "+e,2);
            return 49408;
         }         
      }
    
      if(getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "+fileName+" SQL Connection ready...",99);
      
      //FIRST PRIORITY IS PATIENT ID CLASHES since that invalidates other checks
      //========================================================================

      if(isPIDClash(conn,patientID,mi) > 0)
      {
         // Clash on the PID - use the allocated ID if there is one
         
         String replacementID = (String)getAllocatedPatID(mi);
                  
         // Three outcomes. With no cached allocation, a new surrogate is made and cached. A cached
         // one that also clashes forces a fresh one, which overwrites the cache entry. A cached
         // one that fits is reused.
         if(replacementID == null) // no allocated ID - allocate a temp name
         {
            report.allocatedPIDs++;
            replacementID = getUniquePatientID(mi,false);
            NCaseUI.trace("DicomCacheService","Generated temp Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+replacementID,3);
         }
         else if(isPIDClash(conn,replacementID,mi) > 0)
         {
            NCaseUI.trace("DicomCacheService","Multiple Identities for "+mi.getName("[0x0010][0x0010]","NoName"),3);
            // This must itself be a surrogate
            replacementID = getUniquePatientID(mi,true);
         }
         else NCaseUI.trace("DicomCacheService","Using temp Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+replacementID,3);

         // This acts to correct the identity of this new study
         // ===================================================
         
         replacePatID(mi,replacementID);
         patientID = replacementID;
         
         // A file already on disk is rewritten in place with the corrected ID, without index
         // update or forwarding; the path does not depend on the Patient ID, so nothing moves.
         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(fileName,mi,false,true, ae, calledAET);
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
      }
      
      //SECOND PRIORITY IS STUDY UID CLASHES since that invalidates series, image checks
      //=================================================================================

      if(isStudyUIDClash(conn,patientID,sUID,mi) > 0)
      {
         //Replace the BAD study UID with a good one
         // =========================================
         
         sUID = getNewUIDFor(mi,3); // replace Study UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","replaced Study UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+sUID,3);
         mi.addString("[0x0020][0x000d]",sUID);
         // The path is rebuilt from the new study directory name; seriesUID is still the current
         // series directory.
         studyUID = NCaseUI.uidToDirectory(sUID);
         
         // rebuild the file path, re-write the file and delete the old file
         
         String oldFile = fileName;
         String newFile = getSopFilePath(sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID,mi);
     
         // An existing file is written at the new path and the old one removed; deleteFile also
         // drops its .hd record and empty directories. This rewrite uses the four-argument
         // storeDicomMessage, so it carries no group or owner.
         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(newFile,mi,false,true);
               deleteFile(new File(oldFile));
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
         
         // fileName follows the new UID even when nothing is on disk yet, so the first write below
         // lands at the corrected path.
         fileName = newFile;
      }
      
      //THIRD PRIORITY IS SERIES UID CLASHES since that invalidates image checks
      //=========================================================================

      if(isSeriesUIDClash(conn,patientID,sUID,serUID,mi) > 0)
      {
         // Get new SERIES UID (Study UID confirmed as OK)
         // ==============================================

         serUID = getNewUIDFor(mi,2); // replace Series UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","Replace Series UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+serUID,3);
         mi.addString("[0x0020][0x000e]",serUID);
         // The series directory name changes while studyUID keeps what the study step settled on,
         // so the file moves only within its study.
         seriesUID = NCaseUI.uidToDirectory(serUID);
         
         // rebuild the file path since series changed and re-use the study UID
         
         String oldFile = fileName;
         String newFile = getSopFilePath(sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID,mi);

         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(newFile,mi,false,true, ae, calledAET);
               deleteFile(new File(oldFile));
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
         
         fileName = newFile;
      } 
      
      //FOURTH PRIORITY IS IMAGE UID CHECKS - a missing or clashing image UID is replaced
      //=================================================================================

      String imageUID = mi.getUID("[0x0008][0x0018]");

      // A missing Image UID, or one already filed under another series, is replaced at level 1.
      // The check runs only after patient, study and series are settled because it compares
      // against their final values.
      if(imageUID == null || isImageUIDClash(conn,patientID,sUID,serUID,imageUID,mi) > 0)
      {
         report.allocatedUIDs++;
         imageUID = getNewUIDFor(mi,1);
         NCaseUI.trace("DicomCacheService","Replaced Image UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+imageUID,3);

         mi.addString("[0x0008][0x0018]",imageUID);
         
         // rebuild file path
         
         String oldFile = fileName;
         String newFile = getSopFilePath(sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID,mi);

         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(newFile,mi,false,true, ae, calledAET);
               deleteFile(new File(oldFile));
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
         
         fileName = newFile;
      } 

      //NOW - there is the ability to check lower level UID's
      //because we have ensured that higher levels objects ID'd
      //are already OK
      //=====================================================
      
      try
      {
         // Repeats the clash checks with the settled identifiers and reports how much of this
         // object the database already knows: -1 no patient, 0 no study, 1 no series, 2 no image,
         // 3 no instance row, 4 instance present. A clash still found here throws, and the object
         // goes to the -ERR tree.
         sqlCode = checkStorageAllowed(conn,fileName,patientID,sUID,serUID,mi);
      }
      catch(Exception xcx)
      {
         report.conflicts++;
         report.errors++;
         
         NCaseUI.trace("DicomCacheService","dicomStore write["+fileName+"] DB Conflict = "+xcx,2);
         
         try{ conn.close(); }catch(Exception xxx){ }
         
         // Conflicting objects are parked under calledAE-ERR; getUpdatedPath later strips -ERR, so
         // checkLocalFS can move them back into the main tree.
         String errFile = sanRoot+fs+calledAET+"-ERR"+fs+ae+fs+studyUID+fs+seriesUID;
         
         try
         {
            if(storeDicomMessage(errFile,mi,true,storeAvailable || recovery, ae, calledAET))
               return 0;
            return 49408;
         }
         catch(Exception e)
         {
            NCaseUI.trace("DicomCacheService","dicomStore CACHE["+errFile+"] = "+e,2);
            return 49408;
         }     
      }

      if(getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "+fileName+" stored ="+storeAvailable+" sql level="+sqlCode,99);

      // Live stores write the file only now, after every UID change. resetDates is false because
      // the database is the index here, and a write failure aborts before any row is inserted.
      if(!storeAvailable) // NOT available until the file has been stored of course !
      {
         if(!storeDicomMessage(fileName,mi,false,storeAvailable || recovery, ae, calledAET))
         {
            try{ conn.close(); }catch(Exception e){ }
            NCaseUI.trace("DicomCacheService","dicomStore "+fileName+" Failed",2);
            return 49408;
         }
         report.newFiles++;
      }

      if(getDebug()) NCaseUI.trace("DicomCacheService","SQL update @level="+sqlCode,99);

      //Nothing to insert - only check for updates
      //==========================================

      if(sqlCode >= 4)
      {
         // Level 4 means the instance row exists, so only its path and medium and an unset image
         // insert date are refreshed.
         checkForDBUpdate(conn,fileName,mi,calledAET,ae,report);
         try{ conn.close(); }catch(Exception e){ }
         return 0;
      }
            
      //OK - INSERT INTO DATABASE
      //=========================
      
      String sql = "";
      
      try
      {
         // Autocommit is off so the level inserts commit together. Inserts cascade from the first
         // missing level: -1 inserts patient, study, series, image and instance; 0 starts at
         // study; 1 at series; 2 at image; 3 adds only the instance row.
         conn.setAutoCommit(false);

         //check patient level first
         if(sqlCode < 0)
         {
            Statement pstmt = conn.createStatement();

            // getPatientInsert receives patientID as key, calledAET as parent and ae as path; the
            // other builders below likewise get calledAET and ae in their trailing slots.
            sql = getPatientInsert(mi,patientID,calledAET,ae);

            // A duplicate-key error at this level means the row already exists, for example from a
            // concurrent store. It is counted and the cascade continues; any other error aborts
            // the transaction.
            try { pstmt.executeUpdate(sql); report.newPatients++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }
            pstmt.close();
         }

         //NOW - check study level
         if(sqlCode < 1)
         {
            Statement pstmt = conn.createStatement();

            // Study row: patientID fills the parent slot and sUID the key slot.
            sql = getStudyInsert(mi,patientID,sUID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newStudies++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }
            pstmt.close();
         }

         //NOW - check series level
         if(sqlCode < 2)
         {
            Statement pstmt = conn.createStatement();

            // sUID fills the key slot and serUID the parent slot; getSeriesInsert writes parent
            // third and key last.
            sql = getSeriesInsert(mi,sUID,serUID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newSeries++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }
            pstmt.close();
         }
            
         //NOW - check image level
         if(sqlCode < 3)
         {
            Statement pstmt = conn.createStatement();

            // serUID fills the key slot, which getImageInsert writes after the attribute string.
            sql = getImageInsert(mi,serUID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newImages++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }

            pstmt.close();
         }

         //NOW - ALWAYS do the instance
         {
            Statement pstmt = conn.createStatement();

            // The instance row is inserted at every level; a duplicate here is not caught locally
            // and goes to the outer catch.
            sql = getInstanceInsert(mi,fileName,calledAET,ae);
            pstmt.executeUpdate(sql);
            pstmt.close();
         
            report.newInstances++;  
         }
         
         // Commits all rows of this store at once.
         conn.commit();  
      }
      catch(Exception xxx1)
      {
         // A duplicate reaching here comes from the instance insert. What was inserted is still
         // committed and autocommit restored, and the connection stays open for checkForDBUpdate
         // below.
         if(xxx1.toString().indexOf("Duplicate entry") >= 0) 
         {
            try{ conn.commit(); }catch(Exception comx){ }
            try{ conn.setAutoCommit(true); }catch(Exception xxx3){ }
            report.duplicates++;
            //no-op - the image is a duplicate
         }
         else
         {
            report.errors++;
            try{ conn.rollback(); }catch(Exception xxx2){ }
            try{ conn.close(); }catch(Exception xxx4){ }
            NCaseUI.trace("DicomCacheService","db update exception to "+db+"["+sql+"] = "+xxx1,2);
            // After a rollback the file is written again with resetDates true, so it is listed in
            // the .hd tables, but the store still reports failure.
            this.storeDicomMessage(fileName,mi,true,storeAvailable || recovery, ae, calledAET);
            return 49408;
         }
      }

      // Levels 1 to 3 reach here with a patient row already present; checkForDBUpdate refreshes
      // the instance path and medium and fills an unset image insert date.
      if(sqlCode > 0)
      {
         checkForDBUpdate(conn,fileName,mi,calledAET,ae,report);
      }
      
      try{ conn.close(); }catch(Exception xxx5){}
      
      return 0;
   } 

   
   /**
    * Canonical paths resolve .. segments before comparing. A separator is appended to the base so
    * that /san does not accept /san2/x. Any IOException counts as outside.
    */
   private static boolean isUnderRoot(String base,String path)
   {
      try
      {
         String b = new File(base+NCaseUI.getFileSeparator()).getCanonicalPath();
         String p = new File(path).getCanonicalPath();
         String prefix = b.endsWith(File.separator) ? b : b+File.separator;
         return p.equals(b) || p.startsWith(prefix);
      }
      catch(java.io.IOException e)
      {
         return false;
      }
   }

   /**
    * The sender's ID is prepended to Other Patient IDs before being overwritten: ID 123 with Other
    * IDs A9 ends as the replacement ID with Other IDs 123,A9.
    */
   private void replacePatID(MessageItem mi,String replacementID)
   {
      String existingOtherIDs = mi.getString("[0x0010][0x1000]");
      String idForXFerSyntax = mi.getString("[0x0010][0x0020]");
      String otherIDs;
      
      if(existingOtherIDs != null && existingOtherIDs.trim().length() > 0) otherIDs = idForXFerSyntax+","+existingOtherIDs;
      else otherIDs = idForXFerSyntax;

      mi.addString("[0x0010][0x0020]",replacementID); // updated PatientID into message item
      mi.addString("[0x0010][0x1000]",otherIDs); // updated patient Other IDs into message item
   }

   //ADDITION ... APPLY TAG BASED RULES
   
   protected void doRuleBasedSubstitution(MessageItem mi,String ae,int mode)
   {
      // Mode selects the rule set: 0 is used before storing and 1 before sending a C-GET result.
      // An empty set leaves the item untouched.
      Hashtable ruleSet = NCaseUI.getDicomRuleSet(mode);
           
      if(ruleSet.size() == 0) return;
    
      Enumeration en = ruleSet.keys();
      
      while(en.hasMoreElements()) // keep only the rules whose AE matches the caller or is a wildcard
      {
         String ruleKey = (String)en.nextElement();
         
         // Keys of 22 characters or fewer skip the AE check and are kept.
         if(ruleKey.length() <= 22) continue;
         
         try
         {
            // The AE is read from the part before the first dot, between its last [ and ]:
            // name[CT1].0x0010.0x0010 yields CT1. A key without these delimiters throws, is
            // traced, and is then removed.
            String rulePrefix = ruleKey.substring(0,ruleKey.indexOf(".")); // name[ae].0x.0x
            String ruleAE = rulePrefix.substring(rulePrefix.lastIndexOf("[")+1,rulePrefix.lastIndexOf("]"));
         
            // Only a * or a case-insensitive match with the caller keeps the rule; every other
            // rule is taken out of the set before it is applied.
            if("*".equals(ruleAE) || ae.equalsIgnoreCase(ruleAE)) continue;
         }
         catch(Exception x) { NCaseUI.trace("DicomCacheService","doRuleBasedSubstitution - bad rule["+ruleKey+"]:"+x,2); }

         ruleSet.remove(ruleKey); // remove non-rule matches
      }
      
      if(getDebug()) System.out.println("DicomCacheService - apply tag rules "+ruleSet);
      
      mi.applyTagRules(ruleSet);
   }

   
   /**
    *  Check for a needed update to the database.
    *  Currently this consists of checking the Medium and Path and changing them if
    *  necessary, and checking the InsertDate and setting it if it is currently zero.
    *  If a change is needed, a parameterised UPDATE SQL statement is created and executed.
    *  @return the number of updates made.
    */
   private int checkForDBUpdate(Connection con, String imageLocal, 
      MessageItem mi, String group, String owner, DbReport report)
   {
      // Returns how many of the two possible updates changed a row. Select failures are swallowed
      // and simply leave the matching update out.
      int updateCount = 0;
      // first SOP level:
      String path = getSopFilePath(imageLocal, mi);
      String uid = getInstanceUID(mi);
      String medium = getHostSpec();
      String cmd = null;
      PreparedStatement stm = null;
      try
      {
         stm = con.prepareStatement("SELECT Medium,Path from InstanceTable WHERE ImageUID=?;");
         stm.setString(1,uid);
         if(stm.execute())
         {
            ResultSet rs = stm.getResultSet();
            if(rs.next())
            {
               String oldPath = rs.getString("Path");
               String oldmedium = rs.getString("Medium");
               // Paths are compared as File abstract pathnames. A changed host spec from
               // getHostSpec also triggers the update, so a file indexed from another host is
               // re-pointed to this one.
               if(!(new File(oldPath)).equals(new File(path)) ||
                  !oldmedium.equals(medium))
                  cmd = "UPDATE InstanceTable SET Medium=?,Path=? WHERE ImageUID=?;";
            }
            rs.close();
         }
      }
      catch(Exception ilq){}
      // stm can still be null when prepareStatement failed; the resulting exception is ignored
      // like the others.
      try{ stm.close(); }
      catch(Exception nm){}
   
   // now carry out command for InstanceTable:
   
      if(cmd != null)
      {
         try
         {
            stm = con.prepareStatement(cmd);
            stm.setString(1,medium);
            stm.setString(2,path);
            stm.setString(3,uid);
            if(stm.executeUpdate() > 0)
            {
               ++updateCount;
               ++(report.updateInstances);
            }
         }
         catch(Exception ilq)
         {
            report.errors += 1;
            NCaseUI.trace("DicomCacheService","checkDBUpdate(InstanceTable): "+ilq,
               2);
         }
         try{ stm.close(); }
         catch(Exception nm){}
      }
      
      // now the IMG level:
      
      cmd = null;
      int date = 0;
      float time = 0;
      String sliceLoc = null, frames = null, label = null;
      try
      {
         stm = con.prepareStatement("SELECT InsertDate from ImageLevel WHERE SOPInsUID=?;");
         stm.setString(1,uid);
         if(stm.execute())
         {
            ResultSet rs = stm.getResultSet();
            if(rs.next())
            {
               // An InsertDate of 0 marks a row whose insert date was never set. It is filled from
               // the item's instance date and time, together with owner and group, which
               // dicomStore passes as calling and called AE.
               if(rs.getInt("InsertDate") == 0)
               {   
                  date = mi.getInstanceDate();
                  time = mi.getInstanceTime();
                  cmd = "UPDATE ImageLevel SET InsertDate=?,InsertTime=?,Owner=?,GroupName=?";
                  // The extra columns depend on the OtherIDs probe because the same schema upgrade
                  // adds OtherIDs, SliceLoc, Frames and Label.
                  if(useOtherIDs)
                  {
                     sliceLoc = mi.getString("[0x0020][0x1041]","");
                     frames = mi.getString("[0x0028][0x0008]","1");
                     label = String.valueOf(getImageLabel(mi));
                     cmd += ",SliceLoc=?,Frames=?,Label=?";
                  }
                  cmd += " WHERE SOPInsUID=?;";
               }
            }
         }
      }
      catch(Exception ilq){}
      try{ stm.close(); }
      catch(Exception nm){}
      
      // now carry out command for ImageTable:
      if(cmd != null)
      {
         try
         {
            stm = con.prepareStatement(cmd);
            int idx = 1;
            stm.setInt(idx++,date);
            stm.setFloat(idx++,time);
            stm.setString(idx++,String.valueOf(owner));
            stm.setString(idx++,String.valueOf(group));
            // label is non-null exactly when the extra columns were added to cmd, since
            // String.valueOf never yields null, so the number of placeholders set matches the
            // statement.
            if(label != null)
            {
               stm.setString(idx++,sliceLoc);
               stm.setString(idx++,frames);
               stm.setString(idx++,label);
            }
            stm.setString(idx,uid);
            if(stm.executeUpdate() > 0)
            {
               ++updateCount;
               ++(report.updateImages);
            }
         }
         catch(Exception ilq)
         {
            report.errors += 1;
            NCaseUI.trace("DicomCacheService","checkDBUpdate(ImageTable): "+ilq,2);
         }
         try{ stm.close(); }
         catch(Exception nm){}
      }
      return updateCount;
   }


   /**
    *  Return a filepath which will be a "no conflict" space.
    */
   private String getNonConflictingUID(String filepath, MessageItem mi, 
      int whatLevel)
   {
      // Walks from the conflicting level down to the image. Each pass gives the item a new UID at
      // that level and swaps the matching path segment, so level 3 renews study, then series, then
      // SOP UID. The finished path is rechecked, and a remaining conflict restarts the walk from
      // the level checkLocationOk reports.
      while(whatLevel > 0)
      {
         File fi = new File(filepath);
         
         // setup new UID at the current level given:
         String uid = getNewUIDFor(mi, whatLevel);
         
         if(whatLevel == 1)
         {
            mi.addString("[0x0008][0x0018]",uid);
            String suffix;
            // The compressed suffix is kept, so the renamed file keeps the storage format of the
            // path it replaces.
            if(filepath.endsWith(".gz"))
               suffix = "dcm.gz";
            else
               suffix = "dcm";
            filepath = fi.getParentFile().getPath()+
               NCaseUI.getFileSeparator()+NCaseUI.uidToFilename(uid,suffix);
         }
         else
         if(whatLevel == 2)
         {
            mi.addString("[0x0020][0x000e]",uid);
            // Level 2 replaces the series directory and keeps the file name, which the next pass
            // at level 1 then replaces.
            filepath = fi.getParentFile().getParentFile().getPath()+
               NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(uid)+
               NCaseUI.getFileSeparator()+fi.getName();
         }
         else
         {
            mi.addString("[0x0020][0x000d]",uid);
            // Level 3 replaces the study directory and keeps the series directory and file names
            // for the lower passes to renew.
            filepath = 
               fi.getParentFile().getParentFile().getParentFile().getPath()+
               NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(uid)+
               NCaseUI.getFileSeparator()+fi.getParentFile().getName()+
               NCaseUI.getFileSeparator()+fi.getName();
         }
      
         // now continue with the next level down if we need to:
         if(--whatLevel > 0) continue;
         
         // OK now we've assigned a new UID all the way down - check that this loc is free:
         int ret = checkLocationOk(filepath,mi);
         // A conflict right after renewing every level is unexpected, so the check is repeated
         // verbosely to print which key differed before looping again.
         if(ret > 0)
         {
            NCaseUI.trace("DicomCacheService","getNonConflictingUID - unexpected "+
               "failure @"+filepath+" level="+ret,2);
            checkLocationOk(filepath,mi,true);
         }
         // -1 or 0 ends the loop; 1 to 3 restart it from that level.
         whatLevel = ret;
      }
      return filepath;
   }

   /**
    *  Store a DICOM message in the DICOM cache and add it to the local index.
    */
   public boolean storeDicomMessage(String imageLocal, DicomMessage dm)
   {
      // These convenience overloads end in the six-argument form with resetDates true, isForward
      // false and group and owner null, unless given.
      return storeDicomMessage(imageLocal,dm,true);
   }

   
   /**
    *  Store a new image object in the DICOM cache.
    *  @param imageLocal is a URL spec which will point to the 
    *            the local file (e.g. "file:/c:/images/index.dcm")
    *            or possibly the prefix of the local URL with the
    *            sop information to be used to construct a full and
    *            final URL, e.g. file:/c:/images - sop info is given
    *            by the mi parameter.
    *  @param resetDates - if true the stored image is also added to
    *            the local index.
    *  @see #storeDicomMessage(String,DicomMessage)
    *  @return boolean indicates success if true, false otherwise. If
    *            the message cannot be written to the disk then the
    *            error is trapped, an appropriate message is traced, and
    *            the method returns false.
    */
   public boolean storeDicomMessage(String imageLocal, DicomMessage dm, 
      boolean resetDates)
   {
      return storeDicomMessage(imageLocal,dm.getObjectMessage(),resetDates);
   }

   
   /**
    *  Store a message item in the DICOM cache and add it to the local index.
    */
   public boolean storeDicomMessage(String imageLocal, MessageItem mi)
   {
      return storeDicomMessage(imageLocal,mi,true);
   }


   /**
    *  Store a message item in the DICOM cache, using the default
    *  isForward = false.
    */
   public boolean storeDicomMessage(
      String imageLocal, MessageItem mi, boolean resetDates)
   {
      return storeDicomMessage(imageLocal,mi,resetDates,false);
   }

   /**
    *  Store a message item in the DICOM cache, using the default
    *  group and owner = null.
    */
   public boolean storeDicomMessage(
      String imageLocal, MessageItem mi,
      boolean resetDates, boolean isForward)
   {
      return storeDicomMessage(imageLocal,mi,resetDates,isForward,null,null);
   }

   /**
    *  Store an image in the cache in uncompressed *.dcm format or
    *  compressed *.dcm.gz format, depending on the suffix of the target path.
    *  Unless isForward is true, the image is also checked with the alarm
    *  service, mirrored and forwarded.
    */
   public boolean storeDicomMessage(
      String imageLocal, MessageItem mi,
      boolean resetDates, boolean isForward,
      String group, String owner)
   {
      // strip a file: URL prefix so imageLocal is a plain path:
      if(imageLocal.startsWith("file:/"))
         imageLocal = imageLocal.substring(6);
      else
      if(imageLocal.startsWith("file:"))
         imageLocal = imageLocal.substring(5);
      
      // get the name if the final destination file we need to write to the DICOM cache:
      String sopInsUID = getSopFilePath(imageLocal,mi);

      // Directory of the target file. The target is getSopFilePath of the argument, so a full .dcm
      // path is used as given and a directory gets a name from the SOP Instance UID.
      String dir = (new File(sopInsUID)).getParent();
      // Compression is chosen by the final file name alone: a .gz suffix writes gzip without a
      // Part 10 header, anything else writes plain.
      boolean zipping = sopInsUID.endsWith(".gz");
      
      if(getDebug())
         NCaseUI.trace("DicomCacheService","storeDicomMessage: "+sopInsUID+" local index = "+resetDates,99);

      Hdr mht = null;
      boolean checkAlarms = true;
      if(!isForward)
      {
         // Alarm checks run only for first-hand stores when AlarmService.url is set. Name, birth
         // date, other IDs and accession number are handed to the checker together with the
         // Patient ID.
         String alarmSvcPath = NCaseUI.getString("AlarmService.url");
         if(alarmSvcPath != null)
         {
            mht = new Hdr();
            String pidstr = mi.getString("[0x0010][0x0010]");
            if(pidstr != null)
               mht.put("[0x0010][0x0010]",pidstr);
            String dobstr = mi.getString("[0x0010][0x0030]");
            if(dobstr != null)
               mht.put("[0x0010][0x0030]",dobstr);
            String ethstr = mi.getString("[0x0010][0x1000]");
            if(ethstr != null)
               mht.put("[0x0010][0x1000]",ethstr);
            String acnum = mi.getString("[0x0008][0x0050]");
            if(acnum != null)
               mht.put("[0x0008][0x0050]",acnum);
            try
            {
               DicomAlarmChecker dac = new DicomAlarmChecker(alarmSvcPath);
               pidstr = mi.getString("[0x0010][0x0020]");
               // A non-blank answer is appended to tag (0010,2000) with a backslash separator:
               // existing A and answer B give A\B.
               pidstr = dac.doAlarmCollection(pidstr,mht);
               if(pidstr != null && pidstr.trim().length() > 0)
               {
                  ethstr = mi.getString("[0x0010][0x2000]");
                  if(ethstr != null && ethstr.trim().length() > 0)
                     pidstr = ethstr+"\\"+pidstr;
                  mi.addString("[0x0010][0x2000]",pidstr);
               }
            }
            catch(Exception alrmE)
            {
               // Any checker failure routes this object to the pre-forward cache instead of the
               // forward rules.
               checkAlarms = false;
            }
         }
      }

      // Tested before mkdirs: true when the study directory (parent of the series directory) does
      // not exist yet, marking the first image of a study under this root.
      boolean isFirstImage;
      try
      {
         // create the destination folders if they are not present already:
         isFirstImage = !(new File(dir)).getParentFile().isDirectory();
         if(getDebug())
            NCaseUI.trace("DicomCacheService","storeDicomMessage First image in study= "+isFirstImage+" @ "+dir,99);
         File fi = new File(dir);
         if(!fi.isDirectory())
         {
            // A mkdirs failure is only traced; the open below then fails and is reported through
            // the catch.
            if(!fi.mkdirs())
               NCaseUI.trace("DicomCacheService","storeDicomMessage mkdirs failed. Too many subdirs?",2);
            if(getDebug())
               NCaseUI.trace("DicomCacheService","storeDicomMessage created folders for "+dir,99);
         }
         
         if(zipping)
         {
            // Gzip output skips the Part 10 preamble and meta header and writes the message
            // through a 32 KB buffer; closing in finally also writes the gzip trailer.
            GZIPOutputStream dos = new GZIPOutputStream(
                  new BufferedOutputStream(
                        new FileOutputStream(sopInsUID),32768)); 
            try
            {
               if(getDebug())
                  NCaseUI.trace("DicomCacheService","storeDicomMessage compressed: "+sopInsUID+" Write Message now...",99);

               mi.writeMessage(dos);
               dos.flush();
            }
            finally
            {
               dos.close();
            }
         }
         else
         {
            // For plain files with doPart10 set, the group 0002 meta elements are filled before
            // writing. They are: version bytes 0,1; media SOP class and instance copied from
            // (0008,0016) and (0008,0018), or a fresh UID; transfer syntax part10Syntax;
            // implementation class from the company UID plus version; and the version name.
            if(doPart10)
            {
               byte[] vbits =
                 new byte[] { 0, 1 };
               mi.putValue("[0x0002][0x0001]",vbits);
               mi.addString("[0x0002][0x0002]",mi.getString("[0x0008][0x0016]",""));
               mi.addString("[0x0002][0x0003]",mi.getString("[0x0008][0x0018]",
                  DicomDict.uniqueInstanceID(this)));

               mi.setEncoding(true,false);
               
               String xferSyntax = part10Syntax;
               mi.addString("[0x0002][0x0010]",xferSyntax);
               mi.addString("[0x0002][0x0012]",DicomDict.getCompanyUID()
                  +"."+NCaseUI.getVersion());
               mi.addString("[0x0002][0x0013]",NCaseUI.getVersionId());
            }
            OutputStream fos = new FileOutputStream(sopInsUID);
            try
            {
            if(doPart10)
            {
               // 128 byte preamble followed by the "DICM" prefix:
               byte[] hdr = new byte[132];
               // The file starts with a 128-byte zero preamble and the four bytes DICM at offsets
               // 128 to 131, 132 bytes in all.
               byte[] dcmbuf = "DICM".getBytes();
               System.arraycopy(dcmbuf,0,hdr,128,4);
               fos.write(hdr);
               // For this one configured syntax, the complete serialized item is stored in private
               // tag (0007,0005) and every tag after it is deleted. Pixel data is then set empty
               // and the item serialized again, so the written stream carries the original inside
               // it.
               if("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2".equals(part10Syntax))
               {
                  // embed the full stream in a private tag:
                  hdr = mi.toStream();
                  mi.putValue("[0x0007][0x0005]",hdr);
                  mi.deleteAllTagsAfter("[0x0007][0x0005]");
                  // put in blank pixel data and re-serialise:
                  mi.putValue("[0x7fe0][0x0010]",new byte[0]);
                  hdr = mi.toStream();
               }
               else
                  hdr = mi.toStream();
               fos.write(hdr);
            }
            else
            {
               // as the compressed files are (implicit VR): a stream without meta header is read back as such
               mi.writeMessage(fos);
            }
            }
            finally
            {
               fos.close();
            }
         }

         // re-index in cache:
         if(resetDates)
         {
            if(getDebug())
               NCaseUI.trace("DicomCacheService","storeDicomMessage: "+sopInsUID+" Stored OK, write local index ....",99);
            // The .hd index tables are updated only when resetDates is true; the main write of the
            // database path passes false.
            addImageIndex(sopInsUID,mi);
         }
      }
      catch(Exception e)
      {
         // On a write failure nothing is mirrored, forwarded or announced.
         NCaseUI.trace("DicomCacheService","storeDicomMessage write["+sopInsUID+"] = "+e,2);
         e.printStackTrace();
         return false;
      }
      if(getDebug())
         NCaseUI.trace("DicomCacheService","storeDicomMessage: "+sopInsUID+" Stored ok NOW forward = "+!isForward,99);
      
      // mirror and forward the image:
      if(!isForward)
      {
         // Mirror roots are read from DicomSan.mirror[0], [1] and so on, up to the first missing
         // index. Each copy is written with isForward true, so copies are not mirrored or
         // forwarded again, and their results are ignored.
         int index = 0;
         String toUrl = null;
         do
         {
            toUrl = NCaseUI.getString("DicomSan.mirror["+index++ +"]");
            if(toUrl != null)
               // mirror - pass in resetDates=false and isForward=true
               storeDicomMessage(getMirrorPath(toUrl,sopInsUID),mi,false,true,group,owner);
         }
         while(toUrl != null); 
         // Objects whose alarm check failed go to the pre-forward cache instead of the forward
         // rules.
         if(!checkAlarms)
         {
            // pre-cache forward:
            NCaseUI.trace("DicomCacheService","Forward delayed (Alarms not Checked) for "+sopInsUID,3);
            storeDicomMessage(getPreForwardCachePath(sopInsUID),mi,false,true,group,owner);
         }
         else
         {
            // get forwards list for this image (from settings with conditions):
            String[] paths = getForwardPaths(sopInsUID,mi);
            // A null result means no rule matched; each matching rule yields one copy under the
            // local forward cache.
            if(paths != null)
            {
               // pass in resetDates=false and isForward=true:
               for(int i = 0; i < paths.length; ++i)
                  storeDicomMessage(paths[i],mi,false,true,group,owner);
            }
         }
      }
      // The first-image event is raised only for first-hand stores; the DataFileEvent below is
      // raised for every successful write, mirror and forward copies included.
      if(isFirstImage && !isForward)   
         NCaseUI.storeEvent(mi,sopInsUID,group,owner,this);
         
      // fire data arrived event for other clients to pick up:
      NCaseUI.storeEvent(new DataFileEvent(
         mi.getUID("[0x0020][0x000d]"),
         mi.getUID("[0x0020][0x000e]"),
         mi.getUID("[0x0008][0x0018]"),
         100,
         sopInsUID,
         group,
         owner,
         this));
         
      // true reports the primary write only; mirror and forward outcomes do not change it.
      return true;
   }


   /**
    *  Write a header image into the local DICOM cache.
    *  @return boolean indicates success if true, false otherwise. If
    *            the message cannot be written to the disk, then the
    *            error is trapped, an appropriate message is traced, and
    *            the method returns false.
    */
   public boolean storeDicomHdr(String imageLocal, MessageItem mi)
   {
      // Header text file next to the image: a .dcm path has its extension replaced by .txt, and a
      // directory gets a UID-derived .txt name.
      String hdr = getHdrFilePath(imageLocal,mi);

      try
      {
         RandomAccessFile raf = new RandomAccessFile(hdr,"rw");
         try
         {
            mi.writeKVPsToFile(raf);
         }
         finally
         {
            raf.close();
         }
         return true;
      }
      catch(Exception e){ NCaseUI.trace("DicomCacheService","storeDicomHdr write["+hdr+"] = "+e,2); }
      return false;
   }

   /**
    *  Return the path of the image in the local pre-forward cache.
    */
   public String getPreForwardCachePath(String uri)
   {
      // get the target AE
      DicomURL urlObj = new DicomURL(uri);
      // Pre-forward copies keep the called AE, calling AE and path that DicomURL parses from the
      // stored file reference, re-rooted under the local pre-forward cache.
      String localRoot = NCaseUI.getLocalPreForwardCache();
      String calledAE = urlObj.getCalledAE();
      String callingAE = urlObj.getCallingAE();
      String path = urlObj.getPath();
      return localRoot+NCaseUI.getFileSeparator()+
         calledAE+NCaseUI.getFileSeparator()+
         callingAE+NCaseUI.getFileSeparator()+
         path;
   }


   /**
    *  Get optional forward URL if this image matches the image spec in the 
    *  forward table in the local DICOM cache.
    */
   public String[] getForwardPaths(String uri)
   {
      return getForwardPaths(uri, null);
   }


   /**
    *  Get optional forward URL if this image matches the image spec in the 
    *  forward table in the local DICOM cache.
    */
   public String[] getForwardPaths(String uri, MessageItem item)
   {
      // Rule i is read from DicomCache.forwardOn, forwardFrom, forwardIf, dontForwardIf and
      // forwardTo with index i; the number of rules is the size of the forwardFrom vector.
      int vsize = NCaseUI.getVectorSize("DicomCache.forwardFrom");
      DicomURL urlObj = new DicomURL(uri);
      String localRoot = NCaseUI.getLocalForwardCache();
      String calledAE = urlObj.getCalledAE();
      String callingAE = urlObj.getCallingAE();
      String path = urlObj.getPath();
      
      boolean found = false;
      Vector vec = new Vector();
      for(int i = 0; i < vsize; ++i)
      {
         // A rule is enabled unless its forwardOn entry is set false.
         if(NCaseUI.getBoolean("DicomCache.forwardOn["+i+"]",true))
         {
            String from = NCaseUI.getString("DicomCache.forwardFrom["+i+"]");
            String forwardIf = NCaseUI.getString("DicomCache.forwardIf["+i+"]");
            String dontForwardIf = NCaseUI.getString("DicomCache.dontForwardIf["+i+"]");
            // forwardFrom is callingAE/calledAE, with * matching any title; a value without a
            // slash is traced and skipped.
            int slash = from.indexOf("/");
            if(slash < 0)
            {
               NCaseUI.trace("DicomCacheService","getForwardPaths bad spec: "+from,3);
            }
            else
            {
               String forwardFromSrcAE = from.substring(0,slash);
               String forwardFromDestAE = from.substring(slash+1);
               
               // set target AE names to default values:
               String targetAE = calledAE;
               String targetSourceAE = callingAE;
               
               String returnTagToCheck = null;
               boolean forward = true;
               // Title matches ignore case, and a mismatch on either side disables the rule.
               if(!"*".equals(forwardFromDestAE))
                  if(!calledAE.equalsIgnoreCase(forwardFromDestAE)) forward = false;
               if(!"*".equals(forwardFromSrcAE))
                  if(!callingAE.equalsIgnoreCase(forwardFromSrcAE)) forward = false;
               if(forward && item != null
                  && forwardIf != null && forwardIf.length() > 1)
               {
                  try
                  {
                     // every tag,pattern pair must match; the loop ends when the tokens run out
                     StringTokenizer toker = new StringTokenizer(forwardIf,",");
                     // forwardIf is a comma list of tag,pattern pairs that must all match the
                     // lower-cased tag value through BasicListModel.grep. The loop has no end test
                     // of its own: running out of tokens throws, the catch swallows it, and
                     // forward stays true. A missing tag or a failed pattern clears forward.
                     // Example: [0x0008][0x0060],ct keeps only objects whose modality matches ct.
                     while(forward)
                     {
                        returnTagToCheck = toker.nextToken();
                        String mustContain = toker.nextToken();
                        String header = item.getString(returnTagToCheck);
                        if(header == null) 
                        { forward = false; break; }
                        else
                        {
                           header = header.toLowerCase();
                           mustContain = mustContain.toLowerCase();
                        }
                        if(!BasicListModel.grep(header,mustContain))
                           { forward = false; break; }
                     }
                  }
                  catch(Exception ef)
                  { }
               }
               if(forward && item != null && dontForwardIf != null && dontForwardIf.length() > 1)
               {
                  try
                  {
                     // dontForwardIf uses the same pair list, but a single matching pair blocks
                     // forwarding; tags absent from the item are ignored.
                     StringTokenizer toker = new StringTokenizer(dontForwardIf,",");
                     while(forward)
                     {
                        returnTagToCheck = toker.nextToken();
                        String mustContain = toker.nextToken();
                        String header = item.getString(returnTagToCheck);
                        if(header != null)
                        {
                           header = header.toLowerCase();
                           mustContain = mustContain.toLowerCase();
                           if(BasicListModel.grep(header,mustContain))
                              { forward = false; break; }
                        }
                     }
                  }
                  catch(Exception ef)
                  { }
               }
               if(forward)
               {
                  found = true;
                  
                  // get the target AE
                  String toVal = NCaseUI.getString("DicomCache.forwardTo["+i+"]");
                  try
                  {
                     // parse out the target AE title info so you can use the
                     // remote target as the marker for locally forwarded dir:
                     int mark1 = toVal.indexOf("//");
                     int mark2 = toVal.indexOf("/",mark1+2);
                     int mark3 = toVal.indexOf("/",mark2+1);
                     targetAE = toVal.substring(mark2+1,mark3);
                     targetSourceAE = toVal.substring(mark3+1);
                  }
                  catch(Exception pe){ }
                  // The target AE pair, not the incoming one, names the forward directory, so each
                  // destination gets its own directory.
                  vec.addElement(localRoot+NCaseUI.getFileSeparator()+
                     targetAE+NCaseUI.getFileSeparator()+
                     targetSourceAE+NCaseUI.getFileSeparator()+
                     path);
               }
            }
         }
      }
      if(found)
      {
         String[] paths = new String[vec.size()];
         for(int p = 0; p < paths.length; ++p)
            paths[p] = (String)vec.elementAt(p);
         return paths;
      }
      // Returns null rather than an empty array when no rule matched.
      return null;
   }

   
   /**
    *  Get full path to a mirror image of the image reference under the
    *  given mirror root.
    */
   protected String getMirrorPath(String root, String dicomRef)
   {
      // Mirror layout is root/calledAE/callingAE/path, with the three parts parsed from the stored
      // file reference.
      DicomURL url = new DicomURL(dicomRef);
      String sep = NCaseUI.getFileSeparator();
      return root+sep+url.getCalledAE()+sep+
         url.getCallingAE()+sep+url.getPath();
   }

   
   /**
    *  Determine if the current DICOM cache supports modality
    *  in the StudyLevel table.
    */
   protected boolean supportsModalityAtStudyLevel()
   {
      // Probes query a placeholder key so the result carries the column metadata, normally without
      // rows; the answer is whether the named column exists.
      return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';",
         "modality");
   }

   
   /**
    *  Determine if the current DICOM cache supports modalities
    *  in the StudyLevel table.
    */
   protected boolean supportsModalitiesAtStudyLevel()
   {
      return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';",
         "modalities");
   }

   
   /**
    *  Determine if the current DICOM cache supports proc
    *  in the StudyLevel table.
    */
   protected boolean supportsProcedureAtStudyLevel()
   {
      return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';",
         "proc");
   }

   
   /**
    *  Determine if the current DICOM cache supports OtherIDs
    *  in the PatientLevel table.
    */
   protected boolean supportsOtherIDsAtPatientLevel()
   {
      return dbResultContainsField("SELECT * from PatientLevel WHERE PatID='NOSUCHID';",
         "OtherIDs");
   }

   
   /**
    *  Determine if the current DICOM cache supports SerDat
    *  in the SeriesLevel table.
    */
   protected boolean supportsDateAtSeriesLevel()
   {
      return dbResultContainsField("SELECT * from SeriesLevel WHERE StuParent='NOSUCHID';",
         "SerDat");
   }

   
   /**
    *  Run the query and report whether its result has a column of the given name.
    */
   protected boolean dbResultContainsField(String cmd, String fieldName)
   {
      // Returns false without a database, on connection or query failure, and when findColumn
      // throws for an absent column; each call opens and closes its own connection.
      if(db == null) return false;
      Connection con = null;
      boolean hasModality = false;
      try
      {
         con = DriverManager.getConnection(db,
            NCaseUI.getString("DicomService.storageuser","admin"),
            NCaseUI.getString("DicomService.storagepw","CHANGE_ME"));
         Statement stm = con.createStatement();
         if(stm.execute(cmd))
         {
            ResultSet rs = stm.getResultSet();
            try
            {
               int col = rs.findColumn(fieldName);
               if(col >= 0) hasModality = true;
            }
            catch(Exception idx){}
            try{ rs.close(); }
            catch(Exception mmz){}
         }
         try{ stm.close(); }
         catch(Exception mmz){}
      }
      catch(Exception any){}
      try{ con.close(); }
      catch(Exception mmz){}
      return hasModality;
   }

	
	
	///////////////////// Code to prevent storing duplicate id data /////////////////////

	
	/**
	 * Checks if the identity of a patient clashes with previous data of the same Patient ID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isPIDClash(Connection cnctn, String patientID, MessageItem data)
	{	//First get current data
		// Compares the stored name+birthdate identity for this ID with the incoming one: -1 means
		// no stored patient or a failed read, 0 a match and 1 a clash.
		String current = this.getPatientIdentifier(cnctn, patientID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = data.getString("[0x0010][0x0030]","0").trim();
		// The birth date is reduced to its integer form so it compares with the stored int:
		// 19650412 stays, empty becomes 0, and a non-numeric value such as 1965-04-12 becomes 0.
		if (value.length()<1) value = "0";
		else try
		{int month = Integer.parseInt(value); value = ""+month;}
		catch (Exception e) {value = "0";}
		String name = data.getName("[0x0010][0x0010]","");
		// Built as name+date, for example SMITH JOHN+19650412, the same shape getPatientIdentifier
		// produces with carets turned into spaces; equality ignores case.
		value = name+"+"+value;
		if (!value.equalsIgnoreCase(current))
		{	//Actually this is not always an error - example Mrsxxx and xxx is the same person
			// A near match under couldEqual (titles ignored, name tokens contained, unknown birth
			// date) is not a clash. The stored name replaces the incoming one, and the incoming
			// name is prepended to Other Patient Names (0010,1001), so the database identity wins.
			if (couldEqual(value, current)) //Update the name component
			{	PreparedStatement stmt=null;			
				boolean found = false;
				String newName = name;
				String returnedValue = "";
				try
				{	stmt = cnctn.prepareStatement("SELECT PatNam from PatientLevel WHERE PatId=?");
					stmt.setString(1, patientID);
					if (stmt.execute())
					{	ResultSet	rs = stmt.getResultSet();
						if (rs.next())
						{	String storedName = rs.getString("PatNam");
							returnedValue = data.getString("[0x0010][0x1001]");
							if ((returnedValue == null)||(returnedValue.trim().length()<=0))
								data.addString("[0x0010][0x1001]", newName);
							else data.addString("[0x0010][0x1001]", newName+","+returnedValue);
							data.addString("[0x0010][0x0010]", storedName);
							found = true;	
						}
						rs.close();
					}
				}
				catch (Exception e) {NCaseUI.trace("DicomCacheService","isPIDClash: Could not read name:"+e,2);}
				try {stmt.close();} catch (Exception e) {}
				// The near match is accepted only when the stored name was read and applied;
				// otherwise it falls through to a clash.
				if (found) return 0;		
			}
			NCaseUI.trace("DicomCacheService","isPIDClash: More than one identity for Patient ID = "+patientID+" In db as "+current+" (storage attempt as "+value+")",2);
			return 1;
		} else return 0;
	}

	
	/**
	 * checks if the identity of a study clashes with previous data with same Study InstanceUID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isStudyUIDClash(Connection cnctn, String patientID, String studyUID, MessageItem data)
	{	//First get current data
		// The stored identity is StuID+PatParent. The incoming one is the Study ID cut to 16
		// characters plus the settled patient ID, so the same Study UID under another patient or
		// Study ID is a clash.
		String current = this.getStudyIdentifier(cnctn, patientID, studyUID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = data.getString("[0x0020][0x0010]","").trim();
		// A 20-character Study ID is compared by its first 16 characters.
		if (value.length()>16) value = value.substring(0,16);
		value = value+"+"+patientID;
		if (!value.equalsIgnoreCase(current))
		{	NCaseUI.trace("DicomCacheService","isStudyUIDClash: More than one identity for Study UID = "+studyUID+" In db as "+current+" (storage attempt as "+value+")",3);
			return 1;
		} else return 0;
	}

	
	/**
	 * checks if the identity of a series clashes with previous data with same series InstanceUID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isSeriesUIDClash(Connection cnctn, String patientID, String studyUID, 
		String seriesUID, MessageItem data)
	{	//First get current data
		// The stored identity is SerDes+SerNum+StuParent. The incoming one is description, series
		// number (default 0) and the Study UID, and a literal null description counts as empty on
		// both sides.
		String current = this.getSeriesIdentifier(cnctn, patientID, studyUID, seriesUID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = data.getString("[0x0008][0x103e]","").trim();
		if (value.equals("null")) value = "";
		value = value+"+"+data.getString("[0x0020][0x0011]","0").trim();
		value = value+"+"+studyUID;
		if (!value.equalsIgnoreCase(current))
		{	NCaseUI.trace("DicomCacheService","isSeriesUIDClash: More than one identity for Series UID = "+seriesUID+" In db as "+current+" (storage attempt as "+value+")",2);
			return 1;
		} else return 0;
	}

	
	/**
	 * checks if the identity of a image clashes with previous data with same image InstanceUID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isImageUIDClash(Connection cnctn, String patientID, String studyUID, 
		String seriesUID, String imageUID, MessageItem data)
	{	//First get current data
		// An image clashes when the stored row names a different parent series from the one this
		// object is being filed under.
		String current = this.getImageIdentifier(cnctn, patientID, studyUID, seriesUID, imageUID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = seriesUID;
		if (!current.equalsIgnoreCase(value))
		{	NCaseUI.trace("DicomCacheService","isImageUIDClash: More than one identity for Image UID = "+imageUID+" In db as "+current+" (storage attempt as "+value+")",2);
			return 1;
		} else return 0;
	}

	
	/**
	 * Returns -1, 0, 1 or 2 if no patient, study, series or image data is stored yet,
	 * 3 if the image is known but has no stored file and 4 if the file already exists
	 */
	protected int checkStorageAllowed(Connection cnctn, String callingAE, 
		String patientID, String studyUID, String seriesUID, MessageItem data)
		throws DicomException
	{	int	state;
		// The first level the database does not know ends the check, since nothing below it can be
		// stored; a clash at any level throws instead of returning.
		if ((state=isPIDClash(cnctn, patientID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Patient ID = "+patientID);
		else if (state<0) return -1;
		if ((state=isStudyUIDClash(cnctn, patientID,studyUID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Study UID = "+studyUID);
		else if (state<0) return 0;
		if ((state=isSeriesUIDClash(cnctn, patientID,studyUID,seriesUID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Series UID = "+seriesUID);
		else if (state<0) return 1;
		String imageUID = data.getUID("[0x0008][0x0018]");
		if ((imageUID == null)||(imageUID.length()<1))
			throw new DicomException("DicomCacheService.checkStorageAllowed: Missing SOP Instance UID");
		if ((state=isImageUIDClash(cnctn, patientID,studyUID,seriesUID,imageUID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Image UID = "+imageUID);
		else if (state<0) return 2;
		//Check if file already exists
		String existing = null;
		PreparedStatement stmt = null;
		try 
		{	stmt = cnctn.prepareStatement("SELECT Path from InstanceTable WHERE ImageUID=?");
			stmt.setString(1, imageUID);
			if (stmt.execute())
			{	ResultSet	rs = stmt.getResultSet();
				if (rs.next())
					existing = rs.getString("Path");					
				rs.close();
			}
		} catch (Exception e) {}
		try {stmt.close();} catch (Exception e) {}
		// A failed select leaves existing null, so the caller treats the instance row as missing
		// and inserts it.
		if (existing == null) return 3;
		return 4;
	}

	
	//Code to prevent storing duplicate id data
	
	
	///////////////////// Code to prevent using patient name/id aliases ///////////////////
	
	
	protected boolean couldEqual(String a, String b)
	{	int index = a.indexOf("+");
		// Each side must have the name+date shape; without a + the identities are not treated as
		// possibly equal.
		if (index < 0) return false;
		String name = a.substring(0,index);
		name = name.trim().toLowerCase();
		a = a.substring(index+1);
		//Check the other
		index = b.indexOf("+");
		if (index < 0) return false;
		String secondname = b.substring(0,index);
		secondname = secondname.trim().toLowerCase();
		b = b.substring(index+1);
		//Check name components individually
		if (!name.equals(secondname))
		{	String bigger = name;
			String smaller = secondname;
			// Every token of the longer name must be found in the shorter one: mrs jane smith
			// against jane smith is equal, jane smith against john smith is not. Each token of the
			// shorter name can be used once.
			if (secondname.length()>name.length())
			{	bigger = secondname; smaller = name;	}
			// The longer name splits on space, dot and dash, the shorter only on space and dot.
			StringTokenizer	st = new StringTokenizer(bigger," .-");
			Vector	done = new Vector();
			boolean found = false;
			String thecomp;
			Vector tokens = new Vector();
			while (st.hasMoreTokens()) tokens.addElement(st.nextToken());
			for (int i=0;i<tokens.size();i++)
			{	thecomp = (String)tokens.elementAt(i);
				//Titles are ignored
				if ( (thecomp.equals("mrs")) || (thecomp.equals("mr")) ||
					(thecomp.equals("ms"))	)
				{	found = false;
					continue;
				}
				StringTokenizer	st2 = new StringTokenizer(smaller," .");
				found = false;
				while (st2.hasMoreTokens())
				{	String thecomp2 = st2.nextToken();
					if (done.contains(thecomp2)) continue;
					if (thecomp.equals(thecomp2))
					{	done.addElement(thecomp2);
						found = true; break;
					}
				}
				// One unmatched token makes the names different.
				if (!found) return false;
			}		
		}
		if (!a.equals(b))
		{ 	//A zero birth date on either side is treated as unknown
			// Differing birth dates still match when either side parses to 0, which is how an
			// unknown date is stored and compared here.
			try 
			{	int aint = Integer.parseInt(a);
				if (aint == 0)
					return true;
			}
			catch (Exception e) {};
			try
			{	int bint = Integer.parseInt(b);
				if (bint == 0)
					return true;
			}
			catch (Exception e) {};
			return false; 
		} else return true;
	}

	
	
	
	//////////////// C-MOVE/C-GET/C-FIND Handlers ////////////////////
	
	

	/**
	 * handle a C-MOVE message
	 * @returns true if a valid C-MOVE message was received
	 */
	protected boolean dicomMove(DicomMessage message)
		throws DicomException
	{	throw new DicomException("DicomCacheService - move disabled");
	}

	/**
	 * handle a C-GET message
	 * @returns true if a valid C-GET message was received
	 */
	protected boolean dicomGet(DicomMessage message)
		throws DicomException
	{	return dicomGet(message,message.getCalledAE());
	}

	/**
	 * handle a C-GET message
	 * @returns true if a valid C-GET message was received
	 */
	protected boolean dicomGet(DicomMessage message, String calledAE)
		throws DicomException
	{	String[] filenames = findLocalSOPInstances(message.getObjectMessage());
		// Sends every matching file in turn; all but the last carry Pending status so the
		// requester keeps reading.
		boolean dicomRP = true;
		for (int i=0; i<filenames.length; i++)
		{	try 
			{	if (sendGetResult(message, filenames[i], (i<(filenames.length-1))))
					throw new DicomException("DicomCacheService: sendGetResult closed");
			}
			catch (Exception e) 
			{NCaseUI.trace("DicomCacheService","dicomGet:"+e,2);
				// Any send failure is traced and turned into a DicomException, ending the
				// transfer.
				throw new DicomException("DicomCacheService: sendGetResult:"+e);}
		}
		return dicomRP;
	}

	
	/**
	 * Sends the actual file
	 */
	protected boolean sendGetResult(DicomMessage message,String filename, boolean moreAvailable)
		throws DicomException, IOException, Exception
	{	return sendGetResult(message,new DicomFile(true,filename),moreAvailable);
	}

	
	/**
	 * Sends the actual results
	 */
	protected boolean sendGetResult(DicomMessage message,DicomFile dfile, boolean moreAvailable)
		throws DicomException, IOException
	{	doRuleBasedSubstitution(dfile.toDicomMessage(),message.getCallingAE(),1);
		byte bytes[] = dfile.serializeIOD();
		// Fragment size is the peer's maximum PDU minus 6, and a non-positive value falls back to
		// 65536. A 150,000-byte object with maxlen 65536 goes out as 65536, 65536 and 18928 bytes.
		int maxlen = message.getMaxPDU()-6;
		if (maxlen <= 0) maxlen = 65536;
		int actlen;
		int len = bytes.length;
		// An empty serialization is refused before any response is sent.
		if (len <= 0) throw new DicomException("DicomCacheService C-GET : empty cache file");
		MessageItem mi = new MessageItem();
		// Command set of the C-GET response: the affected SOP class copied from the request,
		// command field 0x8010, the request's message ID, data set present, and status 0 or 0xff00
		// for Pending.
		mi.addString("[0x0000][0x0002]", message.getServiceMessage().getString("[0x0000][0x0002]"));
		mi.addShort("[0x0000][0x0100]",0x8010); // C-GET-RP
		mi.addShort("[0x0000][0x0110]",message.getServiceMessage().getShort("[0x0000][0x0110]")); // C-GET-RQ msgid
		mi.addShort("[0x0000][0x0800]",0x0102); // Dataset present
		int status=0;	/* success */
		if (moreAvailable) status=0xff00; //Pending
		mi.addShort("[0x0000][0x0900]",status);
		DicomPDU pdu = new DicomPdvPDU(message.getCallingAE(),message.getCalledAE(),message.getPresentationId(),mi);
		if (getDebug()) System.out.println("CACHE C-GET-RP is.....\n"+mi.toString());
		pdu.writePDU(stream);
		if (getDebug()) System.out.println("OUT >>"+pdu.toString());
		int offset = 0;
		byte pdata[]= new byte[maxlen];
		// The last fragment gets an array sized to what remains, because the copy length is
		// pdata.length. Byte 5 of the PDU data is 0x02 on the final fragment and 0 otherwise.
		while (len > 0)
		{	if (len > maxlen) actlen = maxlen;
			else { actlen = len; pdata = new byte[actlen]; }
			try {System.arraycopy(bytes,offset,pdata,0,pdata.length);}
			catch (Exception e) {throw new DicomException("DicomCacheService:"+e);}
			DicomPDU pdu2 = new DicomPdvPDU(message.getCallingAE(),message.getCalledAE(),message.getPresentationId(),pdata);
			len -= actlen;
			offset += actlen;
			if (len <= 0) pdu2.data[5] = 0x02; 
			else pdu2.data[5] = 0;
			pdu2.writePDU(stream);
			if (getDebug()) System.out.println("OUT >>"+pdu2.toString());
		}
		return false; //Always returns control
	}

	/**
	 * handle a C-FIND message
	 * @returns true if a valid Find message was received
	 */
	protected boolean dicomFind(DicomMessage message)
		throws DicomException
	{	String output = "";
		// The listing to send is held in output, one match per line; each non-empty line yields a
		// pending response followed by a match PDU.
		try 
		{	if (getDebug()) System.out.println("FIND >>\n"+printEnv(message));
		}
		catch (Exception e) {System.out.println(e.toString()); return false;}
		if (getDebug())
		{	System.out.println("FIND RESULTS>>");
			System.out.println("==============\n"+output);
			System.out.println("==============");
		}
		int lastpos=0,pos=0;
		try
		{	while (true)
			{	pos = output.indexOf("\n",lastpos);
				// The loop ends by exception: when no newline is left, indexOf returns -1 and
				// substring throws, dropping into the catch that sends the final success response.
				String line = output.substring(lastpos,pos);
				lastpos = pos+1;
				if (line.length()<1) continue;
				DicomPDU pdu = makeListResponsePDU(message,false,0);
				try {pdu.writePDU(stream);}
				catch (Exception e) {if (getDebug()) System.out.println(e.toString()); return false;}
				DicomPDU pdu2 = makeListObjectPDU(message,line);
				try {pdu2.writePDU(stream);}
				catch (Exception e) {if (getDebug()) System.out.println(e.toString()); return false;}
				if (getDebug()) System.out.println("OUT >>"+pdu2.toString());
			}
		}
		catch (Exception littleexception)
		{	//literally end of string
			try
			{
				DicomPDU pdu = makeListResponsePDU(message,true,0);
				pdu.writePDU(stream);
				if (getDebug()) System.out.println("OUT >>"+pdu.toString());
				return true;
			} 
			catch (Exception e) {if (getDebug()) System.out.println(e.toString()); return false;}
		}
	}

	public Status dicomDelete(DicomMessage message) 
		throws DicomException
	{	MessageItem data = message.getObjectMessage();
		String studyUID = data.getString("[0x0020][0x000d]").trim();
		String seriesUID = data.getString("[0x0020][0x000e]","").trim();
		String imageUID = data.getString("[0x0008][0x0018]","").trim();
		String specifiedLevel = data.getString("[0x0008][0x0052]","").trim();
		// The query/retrieve level (0008,0052) chooses what the archive deletes; an unknown level
		// is refused before any deletion.
		QueryLevel level = QueryLevel.getQueryLevel(specifiedLevel);
System.out.println("From spec "+specifiedLevel);
		if (null == level)
			throw new DicomException("DicomCacheService: dicomDelete failed, no level specified in message.");
		// Deletion is delegated to the archive for studyRoot, with this service passed along.
		return ArchiveFactory.getArchive(studyRoot).delete(level,studyUID,seriesUID,imageUID,this);
	}

	
	public boolean dicomEdit(DicomMessage message)
		throws DicomException
	{	//Run the editor and wait for it to finish
		if (getDebug()) NCaseUI.trace("DicomCacheService","Edit Started "+message,99);
		// The editor runs on its own thread with this service as listener, so dataUpdate can send
		// progress responses while this thread polls every 250 ms.
		DicomFileEditor dfe = new DicomFileEditor(message, false);
		dfe.addEditListener(this);
		dfe.start();
		while (dfe.isAlive())
		{	try {Thread.sleep(250);}
			catch (Exception e) {setErrorComment(e.toString()); return false;}
		}
		setErrorComment(dfe.getError());
		// Success means the editor reported no error; its error text, possibly null, becomes the
		// error comment.
		return (dfe.getError() == null);
	}

		

	//////////////////// Setup and Configuration ////////////////////


	/**
	 * check the association - override to reject calling AE if necessary
	 * @returns zero if OK, 3 REJECT
	 */
	protected int checkAssociation(DicomPDU aco)
	{	DataSource source = NCaseUI.getDataSource(aco.getCallingAE());
		// Promiscuous mode, the default, accepts every caller. A known caller may still set the
		// result limit through its maxq option, and an unparsable value is ignored.
		if (NCaseUI.getBoolean("DicomService.promiscuous",true)) 
		{	if (getDebug()) NCaseUI.trace("DicomCacheService","checkAssociation: ok - promiscuous mode connection",99);
			if (source != null) try 
				{	String maxq = getServiceOption(source.services,"maxq");
					setMaxResults(Integer.parseInt(maxq));
				} 
				catch (Exception e) {};
			return 0;
		}
		//If not in promiscuous mode all calling AEs must be known to the application
		if (source == null)
		{	NCaseUI.trace("DicomCacheService","checkAssociation: No dicom service specified for "+aco.getCallingAE(),2);
			// Outside promiscuous mode, unknown callers are rejected with 3.
			return 3;
		}
		try 
		{	String maxq = getServiceOption(source.services,"maxq");
			setMaxResults(Integer.parseInt(maxq));
		} catch (Exception e) {};
		try 
		{	String service = getServiceOption(source.services,"perms");
			// perms QRS grants everything. Otherwise each proposed service needs its letter: Q for
			// query, R for retrieve, S for storage. For example, perms QR with a storage proposal
			// is rejected.
			if ("QRS".equals(service)) //Full Access
			{	if (getDebug()) NCaseUI.trace("DicomCacheService","checkAssociation: Full permissions specified for "+aco.getCallingAE(),99); 
				return 0;
			}
			if (aco.includesQueryProposal())
			{	if ((service == null) || (service.indexOf("Q")<0))
				{	NCaseUI.trace("DicomCacheService","checkAssociation: Query not allowed ["+service+"] for "+aco.getCallingAE(),2);
					return 3;
				}
			}
			if (aco.includesRetrieveProposal())
			{	if ((service == null) || (service.indexOf("R")<0))
				{	NCaseUI.trace("DicomCacheService","checkAssociation: Fetch not allowed ["+service+"] for "+aco.getCallingAE(),2);
					return 3;
				}
			}
			if (aco.includesStorageProposal())
			{	if ((service == null) || (service.indexOf("S")<0))
				{	NCaseUI.trace("DicomCacheService","checkAssociation: Store not allowed ["+service+"] for "+aco.getCallingAE(),2);
					return 3;
				}
			}
		}
		catch (Exception e) 
		{	NCaseUI.trace("DicomCacheService","checkAssociation: Check permissions Exception for "+aco.getCallingAE()+" =>"+e,2);
			// A failure while reading permissions rejects the association.
			return 3;
		}
		return 0;	
	}

	
	
	//////////////////// GUI Services ////////////////////
	
	
	protected String printEnv(DicomMessage message)
	{	return printEnv(message,null);
	}

	protected String printEnv(DicomMessage message, String moveToAE)
	{	String request = "\tdisk="+message.getCalledAE();
		request += "\n\tfs="+message.getCallingAE();
		MessageItem data = message.getObjectMessage(); String value;	
		value = data.getString("[0x0008][0x0052]"); if (value!=null) request+="\n\tLevel="+value;
		value = data.getString("[0x0010][0x0020]"); if (value!=null) request+="\n\tpid="+value;
		value = data.getString("[0x0020][0x0010]"); if (value!=null) request+="\n\tstudy="+value;
		value = data.getUID("[0x0020][0x000d]"); if (value!=null) request+="\n\tuid="+value;
		value = data.getUID("[0x0020][0x000e]"); if (value!=null) request+="\n\tseries="+value;
		value = data.getString("[0x0010][0x0010]"); if (value!=null) request+="\n\tpatient="+value;
		value = data.getUID("[0x0008][0x0018]"); if (value!=null) request+="\n\tsop uid="+value;
		value = data.getUID("[0x0008][0x0016]"); if (value!=null) request+="\n\tsop class="+value;
		value = message.getServiceMessage().getString("[0x0000][0x0600]");
		// The move destination comes from command tag (0000,0600) when present, otherwise from the
		// argument.
		if (value == null) value = moveToAE;
		if (value!=null) request+="\n\tmove to AE="+value;
		return request;
	}

	protected DicomPDU makeListResponsePDU(DicomMessage message, boolean done, int extra) throws DicomException
	{	MessageItem ds = makeDIMSEReply(0x8020,message.getServiceMessage().getShort("[0x0000][0x0110]"),extra,null);
		ds.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));
		if (!done) ds.addShort("[0x0000][0x0800]",0x0102); //Dataset present
		if (extra ==0)
			if (done) ds.addShort("[0x0000][0x0900]",0x0000); 
			else ds.addShort("[0x0000][0x0900]",0xff00); //Matching
		DicomPDU pdu = new DicomPdvPDU(message,ds);
		pdu.data[5] = 0x03; //Last message
		return pdu;
	}

	
	protected DicomPDU makeDelResponsePDU(DicomMessage message, boolean done, int extra) throws DicomException
	{	MessageItem ds = makeDIMSEReply(0x8150,message.getServiceMessage().getShort("[0x0000][0x0110]"),extra,null);
		ds.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));
		if (!done) ds.addShort("[0x0000][0x0800]",0x0102); //Dataset present
		if (extra ==0)
			if (done) ds.addShort("[0x0000][0x0900]",0x0000); 
			else ds.addShort("[0x0000][0x0900]",0xff00); //Matching
		DicomPDU pdu = new DicomPdvPDU(message,ds);
		pdu.data[5] = 0x03; //Last message
		return pdu;
	}

	protected DicomPDU makeEditResponsePDU(DicomMessage message, boolean done, int service, int extra)
		throws DicomException
	{	MessageItem ds = makeDIMSEReply(0x8120,message.getServiceMessage().getShort("[0x0000][0x0110]"),0,!done,message);
		ds.addShort("[0x0000][0x1020]",service);
		ds.addShort("[0x0000][0x1021]",extra);
		return new DicomPdvPDU(message,ds);
	}

	
	protected void sendEditResponsePDU(DicomMessage message, boolean done, int service, int extra)
		throws DicomException
	{	makeEditResponsePDU(message,done,service,extra).writePDU(stream);
		if (getDebug()) System.out.println("DicomService Sent EDIT response");
	}

/**
 *  Creates a find reply that carries the given UID at the requested level.
 *  @param info the request info
 *  @param db the UID put into the reply
 */
protected DicomPDU makeListObjectPDU(DicomMessage info, String db)
	throws DicomException {
	DicomPDU pdu;
	// The argument db, not the database field, is the single value: it fills the Series UID at
	// SERIES level and both Study ID and Study UID at any other level.
	MessageItem reply = makeFindMessageReply( info.getObjectMessage() );
	String level = info.getObjectMessage().getString( "[0x0008][0x0052]" ).trim();

	reply.addString( "[0x0008][0x0052]", level );
	if( level.equals( "SERIES" ))
		reply.addString( "[0x0020][0x000e]", db );
	else {
		reply.addString( "[0x0020][0x0010]", db );
		reply.addString( "[0x0020][0x000d]", db );
	}
	if(getDebug())
		System.out.println("FIND-RSP["+level+"]=\n"+reply.toString());
	pdu = new DicomPdvPDU( info , reply );
	pdu.data[5] = 0x02; //cmd list type
	return pdu;
	}

/**
 *  Creates a reply using the fields in the data model.
 *  Some undefined attributes can return NULL from the database query.
 *  The loop runs until the request keys are exhausted, which ends it with
 *  an ArrayIndexOutOfBoundsException.
 *  @param info the request info
 *  @param dm the data model instance (Dicom TableModel implementation)
 *  @param index the selected row in the data model
 */
protected DicomPDU makeListObjectPDU(DicomMessage info,
	DefaultListModel dm, int index) throws DicomException {
	DicomPDU pdu;
	String value;
	String k;
	String tableRow;

	try {
		// The row is fetched first, so a bad index fails before a reply is built.
		tableRow = (String)dm.getElementAt( index );
	} catch( Exception ex) {
		throw new DicomException("makeListObjectPDU: No such element");
	}
	MessageItem mi = info.getObjectMessage();
	MessageItem reply = makeFindMessageReply( mi );
	String level = mi.getString( "[0x0008][0x0052]" ).trim();

	reply.addString( "[0x0008][0x0052]", level );

try{
	for (int i=0; ; i++) {
		k = mi.getKeyAt( i );
		// Element 0000 or 0001 of any group, such as group lengths, is not echoed back.
		if( k.endsWith( "[0x0000]" )) continue;
		if( k.endsWith( "[0x0001]" )) continue;
		if( k.equals( "[0x0008][0x0052]" )) continue; //done
		// At STUDY level the modality key is answered from Modalities in Study, with commas turned
		// into backslash separators: CT,MR becomes CT\MR.
		if( "[0x0008][0x0060]".equals( k ) && "STUDY".equals( level )) {
			value = dm.getFieldValue( tableRow, "[0x0008][0x0061]" );
			if( value != null ) value = value.replace( ',', '\\');
			}
		else if( "[0x0008][0x0054]".equals( k )) {
			// The AEs field holds two titles separated by a slash: PACS/CT1 answers (0008,0054)
			// with PACS and (0040,0241) with CT1.
			value = dm.getFieldValue( tableRow, "AEs" );
			if( value != null ) {
				int z = value.indexOf( "/" );
				if( z>0 ) value = value.substring( 0, z );
				}
			}
		else if( "[0x0040][0x0241]".equals( k )) {
			value = dm.getFieldValue( tableRow, "AEs" );
			if( value != null ) {
				int z = value.indexOf( "/" );
				if( z>0 ) value = value.substring( z+1 );
				}
			}
		else {
			value = dm.getFieldValue( tableRow, k );
			}
		byte[] ru = mi.getValueAt( i );
		if( ru != null && ru.length > 0 && getDebug())
			System.out.println("Find match @"+k+"="+new String(ru)+"/"+value);
		if( value != null ) {
			// Values are normalized to DICOM date or time form. A name with any character outside
			// 0x20 to 0x7F switches the whole reply to ISO_IR 192 and UTF-8.
			if( DicomDict.isDate( k )) value = NCaseUI.getNormalizedDate( value , null);
			else if( DicomDict.isTime( k )) value = NCaseUI.getNormalizedTime( value );
			else if( DicomDict.isName( k )) {
				//non-ASCII names switch the reply to UTF-8
				for( int g=0; g< value.length(); g++) {
					char c = value.charAt(g);
					int cc = (int) c & 0xffff;
					if((cc<0x20)||(cc>0x7f)) {
						reply.addString( "[0x0008][0x0005]", "ISO_IR 192" );
						reply.setCharSet( "utf-8" );
						break;
					}
				}
			}
			// US keys are written as shorts; a non-numeric value becomes an empty element.
			if( "US".equals( DicomDict.getDicomType( k ))) {
				try{
					reply.addShort( k, Integer.parseInt( value ));
				}
				catch( Exception ex) {
					reply.putValue( k, new byte[0]);
					}
				}
			else reply.addString( k, value );
			}
		else {
			// Keys the model cannot fill are returned empty rather than dropped.
			reply.putValue( k, new byte[0] );
			}
		}
	} catch( ArrayIndexOutOfBoundsException ae) {
	} catch( Exception e) {
		System.out.println("DicomCacheService unexpected end of list="+e);
		e.printStackTrace();
		}
	if(getDebug())
		System.out.println("FIND-RSP["+level+"]=\n"+reply.toString());
	pdu = new DicomPdvPDU( info , reply );
	pdu.data[5] = 0x02; //cmd list type
	return pdu;
	}

/**
 *  Returns the stdout from a process
 */
protected String readStdout( InputStream in) {
	// Reads the stream byte by byte until end of stream or a read error, appending each 4096-byte
	// block to the result decoded with the platform charset.
	String result = "";
	byte [] read = new byte[4096];
	int i = 0;

	while( true ) {
		int j;
		try {
			j = in.read();
		} catch( Exception tx) {
			j = -1;
			}
		if( j == -1 ) break;
		read[ i++ ] = (byte) j;
		if( i==read.length ) {
			result = result + new String( read , 0 , i );
			i = 0;
			}
		}
	result = result + new String( read , 0 , i );
	return result;
	}

/**
 * Passes a store request on to the store listener.
 *
 */
protected boolean doStore( String sop, String aetDest, String studyRoot )
	throws DicomException {
	// Delegates to the registered store listener; without one the request is refused.
	DicomStoreListener dsl = getStoreListener();
	if( dsl == null ) throw new DicomException("DicomCacheService: MOVE not valid");
	return dsl.doStoreRequest( sop , aetDest , studyRoot );
	}

/**
 *  Adds the required image index info to the local cache format.
 */
protected void addImageIndex( String outFilePath, MessageItem ri ) throws IOException {
	if( getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex...", 99);
	// The localhost lock serializes these table updates so concurrent stores do not overwrite each
	// other's flushes. Three tables are touched: imagedb.hd in the series directory keyed by SOP
	// UID, seriesdb.hd in the study directory keyed by Series UID, and studydb.hd in the
	// calling-AE directory keyed by Study UID.
	synchronized( NCaseUI.getSourceLock("localhost")) {
		if( getDebug()) NCaseUI.trace("DicomCacheService","addImageIndex has lock", 99);
		Hdr table;
		String value;
		File temp;
		temp = new File( outFilePath );
		temp = temp.getParentFile(); //go up to series dir
		table = getTable( temp.getPath() + NCaseUI.getFileSeparator() + "imagedb.hd" );
		value = makeImageDBEntry( ri );
		String uid = ri.getUID( "[0x0008][0x0018]" );
		if( uid == null ) {
			uid = new File( outFilePath ).getName(); //just an id
			int h = uid.indexOf( ".dcm" );
			// Without a SOP UID, the file name up to .dcm serves as the key: abc.dcm.gz gives abc.
			if( h > 0 ) uid = uid.substring( 0 , h );
			}
		table.put( uid , value );
		table.flush();

		temp = temp.getParentFile(); //series level
		table = getTable( temp.getPath() + NCaseUI.getFileSeparator() + "seriesdb.hd" );
		value = makeSeriesDBEntry( ri );
		uid = ri.getUID( "[0x0020][0x000e]" );
		if( uid == null ) {
			uid = new File( outFilePath ).getParentFile().getName(); //just an id
			}
		table.put( uid , value );
		table.flush();

		temp = temp.getParentFile(); //study level
		table = getTable( temp.getPath() + NCaseUI.getFileSeparator() + "studydb.hd" );
		// The study record carries the relative location calledAE/callingAE, taken from the names
		// of the two directories above the study.
		value = makeStudyDBEntry( ri , temp.getParentFile().getName() + "/" + temp.getName() );
		uid = ri.getUID( "[0x0020][0x000d]" );
		if( uid == null ) {
			uid = new File( outFilePath ).getParentFile().getParentFile().getName(); //just an id
			}
		table.put( uid , value );
		table.flush();
		}
	}

/** Gets a record table for add to and modification. */
protected Hdr getTable(String path) throws IOException {
	Hdr table;
	// An absent table starts empty with its path set, so the first flush creates the file.
	if( new File( path ).exists()) 	table = new Hdr( path );
	else {
		table = new Hdr();
		table.path = path;
		}
	return table;
	}

protected String makeImageDBEntry( MessageItem ri ) {
	String field;
	String result = "";

	//pad all fields to their fixed width
   field = ri.getString( "[0x0020][0x0013]"); //instance no
	if( field == null || "null".equals( field )) field = "1";
     result += ListFields.padField( field.trim() , 5 );
	field = "" + ri.getShort( "[0x0028][0x0011]"); //columns
	result += ListFields.padField( field , 5 );
	field = "" + ri.getShort( "[0x0028][0x0010]"); //rows
	result += ListFields.padField( field , 5 );
	field = ri.getString( "[0x0028][0x0008]"); //frames: number
	if( field == null || "null".equals( field )) field = "1";
	result += ListFields.padField( field.trim(), 5 );
		field = ri.getUID( "[0x0008][0x0018]"); //image inst uid
	result = result + ListFields.padField( field , 80 );
	field = ri.getString( "[0x0054][0x0400]"); //image id
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 32 );
	// Fixed-width record of 5+5+5+5+80+32 = 132 characters: instance number, columns, rows,
	// frames, SOP UID and image ID. A missing instance number or frame count defaults to 1.
	return result;
	}

protected String makeSeriesDBEntry( MessageItem ri ) {
	String field;
	String result = "";

	//pad all fields to their fixed width
   field = ri.getString( "[0x0008][0x103e]"); //series descr
	if( field == null || "null".equals( field )) field = "";
     result = result + ListFields.padField( field.trim() , 30 );
	field = ri.getString( "[0x0008][0x0060]"); //modaility
	if( field == null || "null".equals( field )) field = "OT";
	result += ListFields.padField( field.trim(), 10 );
	field = ri.getUID( "[0x0020][0x000e]"); //series inst uid
	result += ListFields.padField( field , 100 );
	result += ListFields.padField( null , 200); //empty field
	field = ri.getString( "[0x0032][0x1060]"); //request proc
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0018][0x0015]"); //body part
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0021]"); //sdate
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 10 );
	field = ri.getString( "[0x0008][0x0031]"); //stime
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 10 );
	// Fixed-width record of 30+10+100+200+20+20+10+10 = 400 characters, including a 200-character
	// empty field; a missing modality defaults to OT.
	return result;
	}

protected String makeStudyDBEntry( MessageItem ri, String path ) {
	String field;
	String result = "";

	//pad all fields to their fixed width
   field = ri.getName( "[0x0010][0x0010]" , ""); //name
	if( field == null || "null".equals( field )) field = "";
	// Only the part of the name before the first comma is kept, and characters outside printable
	// ASCII are escaped.
	int t = field.indexOf( "," );
	if( t >= 0 ) field = field.substring( 0 , t );
     result += ListFields.padField( escapeAllUnicode( field ) , 30 );
	field = ri.getString( "[0x0010][0x0020]"); //patient id
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 22 );
   field = ri.getString( "[0x0020][0x0010]"); //study id
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0050]"); //accession
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0020]"); //sdate
	if( field == null || "null".equals( field )) field = "00000000";
     result += ListFields.padField( field.trim() , 10 );
	field = ri.getString( "[0x0010][0x0040]"); //sex
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 4 );
	field = ri.getString( "[0x0010][0x0030]"); //birthdate
	if( field == null || "null".equals( field )) field = "00000000";
     result += ListFields.padField( field.trim() , 11 );
	field = ri.getUID( "[0x0020][0x000d]"); //study inst uid
	result += ListFields.padField( field , 100 );
	field = ri.getString( "[0x0008][0x0060]"); //modaility
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x0080]"); //institution
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 50 );
	result += ListFields.padField( path , 40 ); //path
	field = ri.getString( "[0x0032][0x1060]"); //requesting proc
	if( field == null || "null".equals( field )) field = "";
	result += ListFields.padField( field.trim() , 20 );
	field = ri.getString( "[0x0008][0x1030]"); //study description
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 64 );
    result += ListFields.padField( "COMPLETED" , 16 ); //status
	field = ri.getString( "[0x0008][0x0030]"); //stime
	if( field == null || "null".equals( field )) field = "";
     result += ListFields.padField( field.trim() , 12 ); //Dicom style time
	// Fixed-width record of 439 characters in all; missing dates default to 00000000, and the
	// status column is always COMPLETED.
	return result;
	}

/**
 *  Gets the query fields from the request and returns them.
 */
protected Hashtable makeQuery( DicomMessage dpdv ) {
	Hashtable fields;

	MessageItem mi = dpdv.getObjectMessage();
	fields = new Hashtable();
try{
	for (int i=0; ; i++) {
		String k = mi.getKeyAt( i );
		// Only these request keys become query fields; anything else in the identifier is ignored.
		if( k.equals( "[0x0010][0x0010]" ) || k.equals( "[0x0010][0x0020]" ) ||
			k.equals( "[0x0010][0x0030]" ) || k.equals( "[0x0010][0x0040]" ) ||
			k.equals( "[0x0008][0x0050]" ) || k.equals( "[0x0008][0x0054]" ) ||
			k.equals( "[0x0020][0x0010]" ) || k.equals( "[0x0020][0x000d]" ) ||
			k.equals( "[0x0008][0x0020]" ) || k.equals( "[0x0008][0x0030]" ) ||
			k.equals( "[0x0032][0x000a]" ) ||
			k.equals( "[0x0008][0x0060]" ) || k.equals( "[0x0008][0x0061]" ) ||
			k.equals( "[0x0008][0x0080]" ) || k.equals( "[0x0008][0x1030]" ) ||
			k.equals( "[0x0018][0x0015]" ) || k.equals( "[0x0032][0x1060]" ) ||
			k.equals( "[0x0008][0x0090]" ) || k.equals( "[0x0008][0x103e]" ) ||
			k.equals( "[0x0020][0x000e]" ) || k.equals( "[0x0020][0x0011]" ) ||
			k.equals( "[0x0040][0x0241]" ) ||
			k.equals( "[0x0028][0x0011]" ) || k.equals( "[0x0028][0x0010]" ) ||
			k.equals( "[0x0028][0x0008]" ) || k.equals( "[0x0054][0x0400]" ) ) {
			String v = "";
			byte[] ru = mi.getValueAt( i );
			// names are matched in the form they are stored in: "SMITH^J*" as "SMITH J*"
			if( ru.length != 0 ) v = DicomDict.isName( k ) ? mi.getName( k, "" ) : new String( ru ).trim();
			// An element with no bytes is stored as an empty string.
			fields.put( k , v );
			}
		}
	} catch( Exception ex) { }
	// The loop ends when getKeyAt throws past the last key; any other exception also ends it
	// silently, keeping the fields collected so far.
	return fields;
	}

/**
 *  Response status of closes.
 */
protected void closeFind( DicomMessage dpdv, int state2x ) {
	try {
		// Final C-FIND response, with the status handling for state2x done by makeListResponsePDU.
		DicomPDU pv = makeListResponsePDU( dpdv, true, state2x);
		pv.writePDU( stream );
		if( getDebug()) NCaseUI.trace("DicomCacheService","closeFind OUT >>" + pv.toString(), 99);
	} catch( Exception ex ) {
		NCaseUI.trace("DicomCacheService","closeFind: " + ex , 2 );
		}
	}

/**
 *  Find patient/image paths for those that that have match in local storage
 */
protected String[] findLocalSOPInstances( MessageItem ri ) throws DicomException {
	// A null directory name from uidToDirectory stops the lookup with an exception.
	String studyDir = NCaseUI.uidToDirectory( ri.getUID( "[0x0020][0x000d]" ) );
	if( studyDir == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances null Study UID");
		}

	String seriesDir = NCaseUI.uidToDirectory( ri.getUID( "[0x0020][0x000e]" ) );
	if( seriesDir == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances null Series UID");
		}

	String studyPath = findLocalStudy( studyDir );
	if( studyPath == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances Study not Found");
		}
	// The series directory is looked for only among the study directory's direct children (depth
	// 0).
	String seriesPath = findPath( studyPath , seriesDir , 0 );
	if( seriesPath == null ) {
		throw new DicomException("DicomCacheService: findLocalSOPInstances Series not Found");
		}

	String result[] = null;
	String imageUID = ri.getUID( "[0x0008][0x0018]" );
	String imageLeaf = NCaseUI.uidToFilename( imageUID );
	// Without an image UID, every .dcm and .dcm.gz file of the series is returned; with one, only
	// the matching file.
	if( imageLeaf == null ) {
		try {
			//no image given: take every image of the series
			File attachDir = new File( seriesPath );
			File allImages[] = attachDir.listFiles();
			Vector v = new Vector();
			for( int z = 0; z < allImages.length; z++ ) {
				if( allImages[ z ].toString().endsWith( ".dcm" )
					|| allImages[ z ].toString().endsWith( ".dcm.gz" ))
					v.addElement( allImages[ z ].toString() );
				}
			result = new String[ v.size() ];
			for( int z = 0; z < v.size(); z++ ) {
				result[z] = (String) v.elementAt( z );
				}
		} catch( Exception ex ) {
			throw new DicomException("DicomCacheService: findLocalSOPInstances List Series:"+ex);
			}
	} else {
		String imagePath = findFilePath( seriesPath , imageLeaf );
		if( imagePath == null ) {
			throw new DicomException("DicomCacheService: findLocalSOPInstances Image not Found");
			}
		result = new String[1];
		result[0] = imagePath;
		}
	return result;
	}

/**
 *  Delete the records that end with the serNo.
 */
protected void deleteAllStudyRecords( String attachInstNo ) {
	String roots[];
	// A configured studyRoot limits the walk to that root; otherwise every local storage root is
	// searched.
	if( studyRoot != null ) {
		roots = new String[1]; //only search specified study cache
		roots[0] = studyRoot;
		}
	else roots = NCaseUI.getLocalStorageRoots();
	for( int t = 0; t < roots.length; t++ ) {
		deleteAllStudyRecords( roots[t] , attachInstNo );
		}
	}

/**
 *  Delete the records underneath the root path that ends with the serNo.
 */
protected void deleteAllStudyRecords( String root , String ending ) {
try{
	File dir = new File( root );
	if( !dir.isDirectory() )return;
	File[] decendants = dir.listFiles();
	for( int q=0; q< decendants.length; q++ ) {
		if( decendants[q].isDirectory()) {
			deleteAllStudyRecords( decendants[q].getPath() , ending );
			}
		else if( decendants[q].getName().equals( "studydb.hd" )) {
			deleteRecordEndingWith( decendants[q].getParentFile() , ending );
			return;
			}
		}
} catch( Exception ex) {}
	}

/**
 *  Find patient/image paths for those that that have match in local storage
 */
protected String findStudyPath( String studyUID ) {
	Connection conn = null;
	PreparedStatement stmt = null;
	PreparedStatement stmt2 = null;
	PreparedStatement stmt3 = null;
	String result = null;

	// Database mode follows the first series of the study to its first image and that image's
	// instance path, then climbs two levels to the study directory. Any empty step returns null.
	if( db != null ) {
		try {
			conn = DriverManager.getConnection( db
			, NCaseUI.getString( "DicomService.storageuser" , "admin")
			, NCaseUI.getString( "DicomService.storagepw" , "CHANGE_ME")
			);

			//traverse to image level in hierarchy
			stmt = conn.prepareStatement( "Select * FROM SeriesLevel WHERE StuParent = ?" );
			stmt.setString( 1, studyUID.trim() );
			if( !stmt.execute()) return result;
			ResultSet rs=stmt.getResultSet();
         if( !rs.next()) return result;
			String uid = rs.getString( "SerInsUID" );
			stmt2 = conn.prepareStatement( "Select * FROM ImageLevel WHERE SerParent = ?" );
			stmt2.setString( 1, uid.trim() );
			ResultSet rs2 = stmt2.getResultSet();
			if( !stmt2.execute()) return result;
	        rs2 = stmt2.getResultSet();
			if( !rs2.next()) return result;
			uid = rs2.getString( "SOPInsUID" );

			//get a path from instance table
			stmt3 = conn.prepareStatement( "Select * FROM InstanceTable WHERE ImageUID = ?" );
			stmt3.setString( 1, uid );
			if( !stmt3.execute()) return result;
	        rs2 = stmt3.getResultSet();
			if( !rs2.next()) {
				NCaseUI.trace("DicomCacheService","findStudyPath failed: no match found", 2 );
				return result;
				}
			String study = rs2.getString( "Path" );
			study = new File(study).getParent(); //series
			study = new File(study).getParent(); //study
			result = study;
		} catch( Exception ex ) {
			NCaseUI.trace("DicomCacheService","findStudyPath failed: " + ex, 2 );
		} finally {
			try { stmt3.close(); } catch( Exception e ) {}
			try { stmt2.close(); } catch( Exception e ) {}
			try { stmt.close(); } catch( Exception e ) {}
			try { conn.close(); } catch( Exception e ) {}
			}
	} else { //directory-based index
		// Directory mode searches the roots by name, with the study UID passed as given.
		result = findLocalStudy( studyUID );
		}

	return result;
	}

/**
 *  Finds where in the local cache the study directory is located.
 */
protected String findLocalStudy( String studyLeaf ) {
	String roots[];
	if( studyRoot != null ) {
		roots = new String[1]; //only search specified study cache
		roots[0] = studyRoot;
		}
	else roots = NCaseUI.getLocalStorageRoots();
	String result = null;
	for( int t = 0; t < roots.length; t++ ) {
		result = findLocalStudy( roots[t] , studyLeaf );
		if( result != null ) break;
		}
	return result;
}

/**
 *  Finds where in the local cache the study directory is located.
 */
protected String findLocalStudy( String rootPath , String study ) {
	if( getDebug())NCaseUI.trace("DicomCacheService","findLocalStudy from "+rootPath+" named "+study, 99);
	// A file:/ prefix is removed before the search, which looks up to three levels below the root.
	rootPath = (rootPath.startsWith( "file:/" )) ? rootPath.substring( 6 ) : rootPath;
	return findPath( rootPath , study );
}

protected String findPath(String dir, String id) {
	return findPath(dir, id, 2);
}

protected String findPath(String dir, String id, int levels) {
	try {
		File f = new File(dir);
		// A directory matches when its name equals the id or is a suffix of it, which also accepts
		// shortened directory names.
		if (id.equals(f.getName()))
			return f.toString();

		if (id.endsWith(f.getName())) {
			NCaseUI.trace("DicomCacheService", "findPath truncated uid "+id+" found "+f.getName(), 3);
			return f.toString();
		}
		
		if (! f.isDirectory()) return null;
		
		File[] flist = f.listFiles();
		for (int i=0;i<flist.length;i++) {
			if (!flist[i].isDirectory()) continue;
			// levels bounds the descent. With 2, names are checked in the directory and three
			// levels below it, which covers calledAE/callingAE/study under a root; at -1 names are
			// checked but not descended into.
			if (levels < 0) continue;
			String s = findPath(flist[i].toString(), id, levels-1);
			if (s != null) return s;
		}
		
	}
	catch (Exception e) {
		return null;
	}
	return null;
}

protected String findFilePath(String dir, String id) {
	try {
		File f = new File(dir);
		if (! f.isDirectory()) return null;
		
		File[] flist = f.listFiles();
		for (int i=0;i<flist.length;i++) {
			if (flist[i].isDirectory()) continue;
			if (flist[i].getName().equals(id)) {
				return flist[i].toString();
			}

			// Each file is compared with the id as given and with its .gz suffix toggled; the
			// toggled form carries over to the next file.
			if (id.endsWith(flist[i].getName())) {
				return flist[i].toString();
			}
			
			// try toggling .gz
			if (id.endsWith(".gz")) {
				id = id.substring(0, id.length()-3);
			}
			else {
				id += ".gz";
			}
			if (flist[i].getName().equals(id)) {
				return flist[i].toString();
			}

			if (id.endsWith(flist[i].getName())) {
				return flist[i].toString();
			}

		}
	}
	catch (Exception e) {
		return null;
	}
	return null;
}

/**
 * The count columns of the insert statements come from these methods; they return 0 here, and
 * subclasses can override them.
 */
protected int getNumPatStudies(String pid) {
	return 0;
}

protected int getNumSeries(String sid) {
	return 0;
}

protected int getNumPatSeries(String sid) {
	return 0;
}

protected int getNumImages(String sid) {
	return 0;
}

protected int getNumImages(String dir, String sid) {
	return 0;
}

protected int getNumPatImages(String sid) {
	return 0;
}


private String getPatientIdentifier(Connection conn, String pid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		// Returns name+birthdate for a stored patient, with carets as spaces: SMITH^JOHN born
		// 19650412 gives SMITH JOHN+19650412. Returns null when there is no row or the query
		// fails.
		sql1 = new StringBuffer("SELECT PatNam,PatBirDat from PatientLevel WHERE PatId='").append(getSQLString(pid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				identifier = new StringBuffer(rs.getString("PatNam").replace('^',' ').trim()).append("+").append(rs.getInt("PatBirDat")).toString();
			}
			rs.close();
		}
	}
	catch (Exception e) {
		NCaseUI.trace("DicomCacheService", new StringBuffer("getPatientIdentifier failed:").append(e).toString(), 2);
	}
	try {stmt.close();}
	catch (Exception e) {}
	return identifier;
}

		

private String getStudyIdentifier(Connection conn, String pid, String sid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT StuID,PatParent from StudyLevel WHERE StuInsUID='").append(getSQLString(sid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				// Identity shape StuID+PatParent, matching what isStudyUIDClash builds; null when
				// the study is absent.
				identifier = new StringBuffer(rs.getString("StuID").trim()).append("+").append(rs.getString("PatParent").trim()).toString();
			}
			rs.close();
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	try {stmt.close();}
	catch (Exception e) {}
	return identifier;
}

		
private String getSeriesIdentifier(Connection conn, String pid, String sid, String seid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT SerNum,SerDes,StuParent from SeriesLevel WHERE SerInsUID='").append(getSQLString(seid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				String serNum = rs.getString("SerNum").trim();
				String serDes = rs.getString("SerDes").trim();
				if ("null".equals(serDes)) serDes = "";
				String stuParent = rs.getString("StuParent").trim();
				// Identity shape SerDes+SerNum+StuParent, with a literal null description read as
				// empty.
				identifier = new StringBuffer(serDes).append("+").append(serNum).append("+").append(stuParent).toString();
				rs.close();
			}
		}
	}
	catch (Exception e) {e.printStackTrace();}
	try {stmt.close(); }
	catch (Exception e) {}
	return identifier;
}

		
private String getImageIdentifier(Connection conn, String pid, String sid, String seid, String imid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT SerParent from ImageLevel WHERE SopInsUID='").append(getSQLString(imid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				// Only the parent series is returned; the other arguments are not part of the
				// query.
				identifier = rs.getString("SerParent").trim();
			}
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	try {stmt.close();}
	catch (Exception e) {}
	return identifier;
}

protected String getPatientInsert(MessageItem msg, String key, String parent, String path) {
	// The birth date must be an integer literal in the SQL: empty becomes 0, and a non-numeric
	// value is normalized and, if still non-numeric, becomes 000000.
	String dob = msg.getString("[0x0010][0x0030]","0").trim();
	if (dob.length() < 1) dob = "0";
	try {
		Integer.parseInt(dob);
	}
	catch (Exception e) {
		String newDOB = NCaseUI.getNormalizedDate(dob, null);
		try {
		int i = Integer.parseInt(newDOB);
		} catch (Exception ei) {newDOB = "000000";}
		NCaseUI.trace("DicomCacheService", "getPatientInsert - DOB not a DICOM date - "+dob+" converted to "+newDOB, 3);
		dob = newDOB;
	}
	// The time of birth must parse as a number, otherwise 0 is used.
	String tob = msg.getString("[0x0010][0x0032]","0").trim();
	if (tob.length() < 1) tob = "0";
	try {
		double d = new Double(tob).doubleValue();
	}
	catch (Exception e) {
		NCaseUI.trace("DicomCacheService", "getPatientInsert - Time of Birth not a time - "+tob, 3);
		tob = "0";
	}
	String name = msg.getName("[0x0010][0x0010]", "");
	if (name == null || "null".equals(name))
		name = "";
	// Only the part of the name before the first comma is stored.
	int cpos = name.indexOf(",");
	if (cpos >= 0) name = name.substring(0,cpos);
	// Values are positional, so their order must follow the PatientLevel columns; counts come from
	// the getNum methods and the attribute string from getPatientAttributes.
	String sql = "INSERT into PatientLevel Values('"+getSQLString(escapeAllUnicode(name,true))+"',"+
			"'"+getSQLString(key)+"',"+dob+","+tob+","+
			"'"+getSQLString(msg, "[0x0010][0x0040]")+"',"+getNumPatStudies(key)+","+getNumPatSeries(key)+","+getNumPatImages(key)+","+
			msg.getInstanceDate()+","+msg.getInstanceTime()+","+
			"'"+getSQLString(path)+"','"+getSQLString(parent)+"',"+
			"'"+getPatientAttributes(msg)+"'";
	// OtherIDs is appended only when the probe found that column, keeping the value count equal to
	// the column count.
	if (useOtherIDs) 
		sql = sql+",'"+getSQLString(msg.getName("[0x0010][0x1000]", ""))+"');";
	else
		sql = sql+");";
	return sql;
}

protected String getStudyInsert(MessageItem msg, String parent, String key, String patientPath, String path) {
	// Study date and time are forced into numeric form like the birth date: normalized, else
	// 000000 for a date and 0 for a time.
	String date = msg.getString("[0x0008][0x0020]","0").trim();
	if (date.length() < 1) date = "0";
	try {
		Integer.parseInt(date);
	}
	catch (Exception e) {
		String newDate = NCaseUI.getNormalizedDate(date, null);
		try {
		int i = Integer.parseInt(newDate);
		} catch (Exception ei) {newDate = "000000";}
		NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study date: "+date+" converted to "+newDate, 3);
		date = newDate;
	}
	String time = msg.getString("[0x0008][0x0030]","0").trim();
	if (time.length() < 1) time = "0";
	try {
		Double d = Double.valueOf(time);
	}
	catch (Exception e) {
		String newTime = NCaseUI.getNormalizedTime(time);
		try {
		Double d = Double.valueOf(newTime);
		}catch (Exception ei) {newTime = "0";}
		NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study time: "+time+" converted to "+newTime, 3);
		time = newTime;
	}

	// Values are positional and must follow the StudyLevel column order; optional values are
	// appended only when their probes succeeded.
	String sql = "INSERT into StudyLevel Values("+date+","+time+","+
	"'"+getSQLString(msg, "[0x0008][0x0050]")+"',"+
	"'"+getSQLString(msg, "[0x0020][0x0010]")+"',"+
	"'"+key+"',"+
	"'"+getSQLString(msg.getName("[0x0008][0x0090]", ""))+"',"+
	"'"+getSQLString(msg, "[0x0008][0x1030]")+"',"+
	"'"+getSQLString(msg, "[0x0010][0x1010]")+"',"+
	"'"+getSQLString(msg, "[0x0010][0x1020]")+"',"+
	"'"+getSQLString(msg, "[0x0010][0x1030]")+"',"+
	getNumSeries(key)+","+getNumImages(key)+","+
	msg.getInstanceDate()+","+msg.getInstanceTime()+","+
	"'"+getSQLString(path)+"',"+
	"'"+getSQLString(patientPath)+"',"+
	"'"+getStudyAttributes(msg)+"',"+
	"'"+getSQLString(parent)+"'";
	// Either modality flag adds the modality and institution values, and useProcedure adds the
	// requested procedure.
	if (useStudyModalities) {
		sql += ",'"+getSQLString(msg,"[0x0008][0x0060]")+"'"+
			",'"+getSQLString(msg,"[0x0008][0x0080]")+"'";
	}
	else if (useStudyModality) {
		sql += ",'"+getSQLString(msg,"[0x0008][0x0060]")+"'"+
			",'"+getSQLString(msg,"[0x0008][0x0080]")+"'";
	}
	if (useProcedure) {
		sql += ",'"+getSQLString(msg,"[0x0032][0x1060]")+"'";
	}
	sql += ");";
	return sql;
}

protected String getPatientAttributes(MessageItem msg) {
	// Placeholder attribute strings written into every level's insert.
	return "---------";
}

protected String getStudyAttributes(MessageItem msg) {
	return "---------";
}

protected String getSeriesAttributes(MessageItem msg) {
	return "---------";
}

protected String getImageAttributes(MessageItem msg) {
	return "---------";
}

protected String getImageLabel(MessageItem msg) {
	// assume nuclear medicine specific
	
	String modality = msg.getString("[0x0008][0x0060]", "");
	
	// For NM images the label is the Image ID when present; otherwise, and for every other
	// modality, it is Image Comments or an empty string.
	if ("NM".equals(modality)) {
		String template = msg.getString("[0x0054][0x0400]");
		if (template != null) return template;
	}
	
	return msg.getString("[0x0020][0x4000]", "");
}

	protected String getSeriesInsert(MessageItem msg, String key, String parent, String patientPath, String studyPath) {
		// Modality defaults to OT and series number to 0; both are escaped before going into the
		// statement.
		String modality = getSQLString(msg.getString("[0x0008][0x0060]","OT").trim());
		String number = getSQLString(msg.getString("[0x0020][0x0011]","0").trim());
		
		String modstring;
		// With the series date columns present, a non-integer series date becomes 0 and the series
		// time is converted to seconds since midnight before both are appended.
		if (useSeriesDate) {
			String serDate = msg.getString("[0x0008][0x0021]","0");
			try {
				int d = Integer.parseInt(serDate);
			}
			catch (Exception e) {
				serDate = "0";
			}
			String serTime = msg.getString("[0x0008][0x0031]","");
			int iserTime = (int) NCaseUI.todToSecondsSinceMidnight(serTime);
			
			modstring = "INSERT into SeriesLevel Values('"+modality+"',"+
			"'"+number+"',"+
			"'"+parent+"',"+
			"'"+getSQLString(msg, "[0x0032][0x1060]")+"',"+
			"'"+getSQLString(msg, "[0x0008][0x103e]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x0015]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x5101]")+"',"+
			getNumImages(key, parent)+","+
			msg.getInstanceDate()+","+
			msg.getInstanceTime()+","+
			"'"+getSQLString(studyPath)+"',"+
			"'"+getSQLString(patientPath)+"',"+
			"'"+getSeriesAttributes(msg)+"',"+
			"'"+key+"',"+
			serDate+","+iserTime+
			");";
		}
		else {
			modstring = "INSERT into SeriesLevel Values('"+modality+"',"+
			"'"+number+"',"+
			"'"+parent+"',"+
			"'"+getSQLString(msg, "[0x0032][0x1060]")+"',"+
			"'"+getSQLString(msg, "[0x0008][0x103e]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x0015]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x5101]")+"',"+
			getNumImages(key, parent)+","+
			msg.getInstanceDate()+","+
			msg.getInstanceTime()+","+
			"'"+getSQLString(studyPath)+"',"+
			"'"+getSQLString(patientPath)+"',"+
			"'"+getSeriesAttributes(msg)+"',"+
			"'"+key+"'"+
			");";
		}
		return modstring;
	}

protected String getImageInsert(MessageItem msg, String key, String parent, String path) {
	// Instance number defaults to 1; the pixel description values go in as raw numbers from
	// getShort.
	String instance = getSQLString(msg.getString("[0x0020][0x0013]","1").trim());

	String sql =  "INSERT into ImageLevel Values('"+
	instance+"',"+
	"'"+getInstanceUID(msg)+"',"+
	"'"+getSQLString(msg, "[0x0008][0x0016]")+"',"+
	msg.getShort("[0x0028][0x0002]")+","+
	"'"+getSQLString(msg, "[0x0028][0x0004]")+"',"+
	msg.getShort("[0x0028][0x0010]")+","+
	msg.getShort("[0x0028][0x0011]")+","+
	msg.getShort("[0x0028][0x0100]")+","+
	msg.getShort("[0x0028][0x0101]")+","+
	msg.getShort("[0x0028][0x0103]")+","+
	"'"+getSQLString(msg, "[0x0020][0x0020]")+"',"+
	msg.getInstanceDate()+","+
	msg.getInstanceTime()+","+
	"'"+getSQLString(path)+"',"+
	"'"+getSQLString(parent)+"',"+
	"'"+getImageAttributes(msg)+"'"+
	",'"+key+"'";

	// With the extended columns, slice location, a frame count forced to an integer (1 when
	// unparsable) and the image label are appended.
	if (useOtherIDs) {
		String frames = msg.getString("[0x0028][0x0008]", "1").trim();
		try {
			Integer.parseInt(frames);
		}
		catch (Exception e) {
			frames = "1";
		}
		sql = sql+",'"+getSQLString(msg.getString("[0x0020][0x1041]",""))+"',"+
			frames+","+
			"'"+getSQLString(getImageLabel(msg))+"'";
	}
	
	sql = sql + ");";
	return sql;
}

private String getHostSpec() {
	String machine;
	try {
		// InetAddress renders as name/address, and a domain part is dropped, so host.domain/addr
		// becomes host/addr. A lookup failure gives localhost. checkForDBUpdate compares this
		// value with the stored Medium.
		machine =  InetAddress.getLocalHost().toString();
		int i1 = machine.indexOf("/");
		if (i1 > 0) {
			int i2 = machine.indexOf(".");
			if (i2 >= 0 && i2 < i1) machine = machine.substring(0,i2)+machine.substring(i1);
		}
	}
	catch (Exception e) {
		machine="localhost";
	}
	return machine;
}

protected String getInstanceInsert(MessageItem msg, String sopFile, String key, String seriesParent) {
	
	String machine = getHostSpec();
	
	// The stored path is the final file path with backslashes doubled; paths longer than 255
	// characters are traced.
	String s = getSopFilePath(sopFile,msg);
	s = escapeBackslashes(s);
	if (s.length() > 255)
		NCaseUI.trace("DicomCacheService", "getInstanceInsert path length is "+s.length()+" (>255)", 2);
	
	// Column order: image UID, the key slot (called AE from dicomStore), host spec, path, item
	// size, and the series-parent slot (calling AE).
	String sql = "INSERT into InstanceTable Values('"+getInstanceUID(msg)+"',"+
	"'"+getSQLString(key)+"',"+
	"'"+machine+"',"+
	"'"+s+"',"+
	msg.size()+","+
	"'"+getSQLString(seriesParent)+"'"+
	");";
	
				  return sql;
}

protected static String getInstanceUID(MessageItem msg) {
	String id = msg.getUID( "[0x0008][0x0018]");
	// A missing or invalid SOP UID is generated and written back into the item, so later calls for
	// the same item return the same value.
	if (id == null || !DicomDict.isUID(id)) {
		id = DicomDict.uniqueInstanceID(msg);
		msg.addString( "[0x0008][0x0018]", id);
	}
	return id;
	}

protected String getSopFilePath(String parent, MessageItem msg) {
	// A parent that already contains .dcm after its first character is taken as the full file
	// path; otherwise a UID-derived name is added, with .gz when doGzip is set.
	if (parent.indexOf(".dcm") > 0) return parent;
	String name = NCaseUI.uidToFilename(getInstanceUID(msg));
	if (doGzip)
		return parent + NCaseUI.getFileSeparator() + name+".gz";
	else
		return parent + NCaseUI.getFileSeparator() + name;
}

protected String getHdrFilePath(String parent, MessageItem msg) {
	// x/abc.dcm.gz becomes x/abc.txt; a directory gets a UID-derived .txt name.
	int pos = parent.indexOf(".dcm");
	if (pos > 0) return parent.substring(0,pos)+".txt";
	String name = NCaseUI.uidToFilename(getInstanceUID(msg),"txt");
	return parent + NCaseUI.getFileSeparator() + name;
}

	
public boolean makeLocalDb() {
	System.out.println("DicomCacheService.makeLocalDb not implemented");
	return false;
}

public boolean checkDBVersion() {
	// Upgrades the schema in two steps and returns true if any ALTER succeeded. The capability
	// flags set at construction are not recomputed here.
	if (db == null) return false;
	boolean success1;
	String sql1;
	Statement stmt = null;
	Connection conn = null;
	boolean upgrade = false;
	boolean upgraded = false;
	try {
		conn = DriverManager.getConnection(db, 
			NCaseUI.getString("DicomService.storageuser","admin"),
			NCaseUI.getString("DicomService.storagepw", "CHANGE_ME")
			);
	}
	catch (Exception e) {
		return false;
	}
	
	// schema 1.1 has Label in ImageLevel
	try {
		// A missing Label column in ImageLevel marks the 1.1 upgrade as needed. Each ALTER below
		// runs on its own, so one failure does not stop the rest.
		boolean ub = true;
		stmt = conn.createStatement();
		sql1 = "SELECT * from ImageLevel WHERE SerParent='NOSUCHID';";
		success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs1 = stmt.getResultSet();
			try {
				int colno = rs1.findColumn("Label");
				if (colno >= 0)
					ub = false;
			}
			catch (Exception e) {
			}
			try{rs1.close();}catch(Exception e) {}
		}
		upgrade = ub;
	}
	catch (Exception e) {System.out.println("DICOM Db update check(1.1):"+ e);}
	try {stmt.close();}catch(Exception e){}
	if (upgrade) {
		System.out.println("DICOM Db update 1.1..." );
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE ImageLevel ADD (SliceLoc char(32));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add SliceLoc:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE ImageLevel ADD (Frames int);";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add Frames:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE ImageLevel ADD (Label char(64));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add Label:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE SeriesLevel ADD (SerDat int);";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add SerDat:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE SeriesLevel ADD (SerTim int);";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add SerTim:"+ e);}
		try {stmt.close();}catch(Exception e){}

		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE StudyLevel ADD (proc char(64));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add proc:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE PatientLevel ADD (OtherIDs char(255));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add OtherIDs:"+ e);}
		try {stmt.close();}catch(Exception e){}
	}
	

	// schema 1.2 renames Mod to Modality in SeriesLevel
	upgrade = false;
	// A missing Modality column in SeriesLevel triggers the 1.2 renames: Mod to Modality in
	// SeriesLevel, and Modality to Modalities in StudyLevel.
	try {
		boolean ub = true;
		stmt = conn.createStatement();
		sql1 = "SELECT * from SeriesLevel WHERE StuParent='NOSUCHID';";
		success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs1 = stmt.getResultSet();
			try {
				int colno = rs1.findColumn("Modality");
				if (colno >= 0)
					ub = false;
			}
			catch (Exception e) {
			}
			try{rs1.close();}catch(Exception e) {}
		}
		upgrade = ub;
	}
	catch (Exception e) {System.out.println("DICOM Db update check(1.2):"+ e);}
	try {stmt.close();}catch(Exception e){}
	if (upgrade) {
		System.out.println("DICOM Db update 1.2..." );
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE SeriesLevel CHANGE Mod Modality char(16) NOT NULL;";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Change Mod->Modality:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE StudyLevel CHANGE Modality Modalities char(255) NOT NULL;";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Change Modality->Modalities:"+ e);}
		try {stmt.close();}catch(Exception e){}
	}
	try {conn.close();}catch(Exception e){}
	return upgraded;
}

	/**
	 * Runs checkLocalFS for studyRoot if one is configured, otherwise for every local storage
	 * root, giving one report per root.
	 */
	public String[][] checkLocalDb() {
		String[] roots;
		if (null != studyRoot) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else {
			roots = NCaseUI.getLocalStorageRoots();
		}
		String[][] reports = new String[roots.length][];
		for (int i = 0; i < roots.length; i++) {
			reports[i] = checkLocalFS(roots[i]);
		}
		return reports;
	}

	public String[] checkLocalFS(String path) {
		String[] report = new String[7];

		long startDate = System.currentTimeMillis();

		// Files are processed in windows of 864,000,000 ms (ten days), stepping back from now
		// until a window starts before the oldest file.
		long endDate = startDate - 864000000;
		// getOldestFile returns now when nothing older is found, so the loop still runs one
		// window.
		long oldestFile = getOldestFile(path);

		report[0] = path + " =>Oldest File: " + new Date(oldestFile);
		double size = 0;
		double newSize = 0;

		int totalFiles = 0;
		int compressed = 0;
		int uncompressed = 0;
		int recover = 0;
		int pathExtended = 0;
		int unchanged = 0;
		int already = 0;
		int deleted = 0;
		int copied = 0;
		int existed = 0;
		int noindex = 0;
		int errors = 0;
		int conflicts = 0;
		int duplicates = 0;
		int allocatedPIDs = 0;
		int allocatedUIDs = 0;
		int newFiles = 0;
		int newPatients = 0;
		int newStudies = 0;
		int newSeries = 0;
		int newImages = 0;
		int newInstances = 0;
		int updateFiles = 0;
		int updatePatients = 0;
		int updateStudies = 0;
		int updateSeries = 0;
		int updateImages = 0;
		int updateInstances = 0;

		System.out.println("Phase 1 Check all Files(" + path + ")...");
		while (oldestFile <= startDate) {
			String[] files = listAllDCMs(path, startDate, (startDate - endDate));
			if (null != files) {
				System.out.println("Phase 1, Total files in period " + new Date(endDate) + "=>" + new Date(startDate) + "=" + files.length);
				for (int i = 0; i < files.length; i++) {
					totalFiles++;
					File df = new File(files[i]);
					// A file removed since the listing, for example by an earlier re-filing, is
					// counted as already gone.
					if (!df.exists()) {
						already++;
						continue;
					}
					try {
						DbReport report_attrs = reAnalyzeAndFile(files[i]);

						size += report_attrs.startSize;
						newSize += report_attrs.size;
						errors += report_attrs.errors;
						conflicts += report_attrs.conflicts;
						duplicates += report_attrs.duplicates;
						deleted += report_attrs.deletedFiles;
						allocatedPIDs += report_attrs.allocatedPIDs;
						allocatedUIDs += report_attrs.allocatedUIDs;
						newFiles += report_attrs.newFiles;
						newPatients += report_attrs.newPatients;
						newStudies += report_attrs.newStudies;
						newSeries += report_attrs.newSeries;
						newImages += report_attrs.newImages;
						newInstances += report_attrs.newInstances;
						updateFiles += report_attrs.updateFiles;
						updatePatients += report_attrs.updatePatients;
						updateStudies += report_attrs.updateStudies;
						updateSeries += report_attrs.updateSeries;
						updateImages += report_attrs.updateImages;
						updateInstances += report_attrs.updateInstances;

						// A copied file leaves one of two files to remove. On successful indexing
						// the original is deleted together with its .hd record; if indexing
						// failed, the new copy is deleted and the original kept.
						if (report_attrs.copied) {
							copied++;
							if (report_attrs.compressed) {
								compressed++;
							}
							if (report_attrs.uncompressed) {
								uncompressed++;
							}
							if (report_attrs.pathExtended) {
								pathExtended++;
							}
							if (report_attrs.existed) {
								existed++;
							}
							if (report_attrs.recover) {
								recover++;
							}

							if (report_attrs.indexingFailed) {
								noindex++;
								File undel = new File(report_attrs.path);
								if (undel.delete()) {
									deleted++;
								}
							} else {
								File del = new File(files[i]);
								if (deleteFile(del)) {
									deleted++;
								}
							}
						} else {
							if (report_attrs.indexingFailed) {
								noindex++;
							}
							unchanged++;
						}
					} catch (Exception e) {
						errors++;
						NCaseUI.trace("DicomCacheService", "checkLocalDB Exception: " + e, 2);
					}
				}
			}
			// The report lines are rebuilt after every window, so the interim print shows running
			// totals.
			report[2] = "Total files=" + totalFiles
			+ ", Compressed=" + compressed
			+ ", Uncompressed=" + uncompressed
			+ ", Unchanged=" + unchanged
			+ ", Extended path=" + pathExtended
			+ ", Already Created=" + existed
			+ ", Copied=" + copied
			+ ", Deleted=" + deleted
			+ ", Already Deleted=" + already
			+ ", Recovered=" + recover
			+ ", Not Indexed=" + noindex
			+ ", Errors=" + errors;
			report[3] = "Allocated pids=" + allocatedPIDs
			+ ", Allocated uids=" + allocatedUIDs
			+ ", Conflicts=" + conflicts
			+ ", Duplicates=" + duplicates;
			report[4] =  "New Files=" + newFiles
			+ ", New Patients=" + newPatients
			+ ", New Studies=" + newStudies
			+ ", New Series=" + newSeries
			+ ", New Images=" + newImages
			+ ", New Instances=" + newInstances;
			report[5] = "Updated Files=" + updateFiles
			+ ", Updated Patients=" + updatePatients
			+ ", Updated Studies=" + updateStudies
			+ ", Updated Series=" + updateSeries
			+ ", Updated Images=" + updateImages
			+ ", Updated Instances=" + updateInstances;

			startDate = endDate;
			endDate -= 864000000;
			if (oldestFile<= startDate) {
				System.out.println("Interim report< from "+new Date(startDate)+">="+report[2]);
			}
		}
		// Size totals are in bytes; the percentage is the new total over the original.
		report[1] = "Original Size = " + size + ", New Size = " + newSize + " (" + ((int)((newSize * 100)/size)) + "%)";

		System.out.println("Phase 2 Check DB...");
		// Phase 2 drops database rows whose files are gone, then parents left empty.
		DbReport db_report = removeEmptyFileReferences();
		report[6] = "Deleted Files=" + db_report.deletedFiles
		+ ", Deleted Patients=" + db_report.deletedPatients
		+ ", Deleted Studies=" + db_report.deletedStudies
		+ ", Deleted Series=" + db_report.deletedSeries
		+ ", Deleted Images=" + db_report.deletedImages
		+ ", Deleted Instances=" + db_report.deletedInstances
		+ ", Missing References=" + db_report.missing;

		System.out.println("Phase 3 Clean up file system...");
		// Phase 3 removes folders emptied by the re-filing.
		int folders_removed = removeEmptyFolders();
		report[6] += ", Deleted Folders=" + folders_removed;

		return report;
	}

	/**
	 * Storage roots are passed keep=true, so a root directory that is already empty stays.
	 */
	private int removeEmptyFolders() {
		String[] roots;
		int deleted = 0;
		if (null != studyRoot) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else {
			roots = NCaseUI.getLocalStorageRoots();
		}
		for (int i = 0; i < roots.length; i++)
			deleted += removeEmptyFolders(roots[i], true);
		return deleted;

	}

	private int removeEmptyFolders(String folder, boolean keep) {
		return removeEmptyFolders(new File(folder), keep);
	}

	private int removeEmptyFolders(File folder,  boolean keep) {
		int deleted = 0;
		try {
			String[] files = folder.list();

			// A folder with no entries is deleted unless keep is set.
			if ((null == files) || (files.length < 1)) {
				if (keep)
					return deleted;
				if (folder.delete())
					deleted++;
				return deleted;
			}

			int count = 0;
			for (int i = 0; i < files.length; i++) {
				File f = new File(folder, files[i]);
				if (f.isDirectory()) {
					// Subfolders changed within the last 600,000 ms (ten minutes) count as in use
					// and are left alone; older ones are cleaned recursively first.
					long time_since = System.currentTimeMillis() - f.lastModified();
					if (time_since  < 600000 ) {
						count++;
					} else {
						deleted += removeEmptyFolders(f, false);
					}
				} else if (files[i].toLowerCase(NCaseUI.getSystemLocale()).indexOf("dcm") >= 0) {
					// A file with dcm anywhere in its lower-cased name keeps the folder and .hd
					// index files do not; any other file also keeps it and is traced.
					count++;
				} else if (!files[i].endsWith(".hd")) {
					NCaseUI.trace("DicomCacheService", "removeEmptyFolders found unexpected file = " + files[i] + " in " + folder, 3);
					count++;//so as not to delete!
				}
			}
			// With nothing that counts, the remaining entries (.hd files and subfolders) are
			// deleted; any entry that will not delete keeps the folder.
			if (count == 0) {
				String[] invisfiles = folder.list();
				if ((invisfiles != null) && (invisfiles.length > 0)) {
					for (int i = 0; i < invisfiles.length; i++) {
						File f = new File(folder, invisfiles[i]);
						if (!f.delete())
							count++;//so as not to delete!
					}
				}
				if (count == 0) {
					if (folder.delete())
						deleted++;
				}
			}
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeEmptyFolders failed:" + e, 2);
		}
		return deleted;
	}

	private DbReport removeEmptyFileReferences() {
		DbReport report = new DbReport();
		if (null == db)
			return report;
		Connection con;
		Statement stmt = null;
		PreparedStatement stmt0 = null;
		try {
			con = DriverManager.getConnection(db,
					NCaseUI.getString("DicomService.storageuser", "admin"),
					NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
		} catch (Exception e) {
			return report;
		}
		try {
			stmt = con.createStatement();
			// Pass 1 finds instance rows whose file no longer exists and deletes their instance
			// and image rows. Passes 2 to 4 then delete series without images, studies without
			// series and patients without studies. This order lets each pass see the previous
			// pass's deletions.
			stmt.execute("SELECT ImageUID,Path from InstanceTable;");
			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				String unique_uid = rs.getString("ImageUID");
				String path = rs.getString("Path");
				if (path.startsWith("file:/"))
					path = path.substring(6);
				try {
					File f = new File(path);
					if (!f.exists()) {
						report.missing++;
						removeInstanceFromDb(con, unique_uid,  path, report);
					}
				} catch (Exception e) {
				}
			}
			rs.close();
		} catch (Exception e) {
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		try {
			stmt = con.createStatement();
			stmt.execute("SELECT SerInsUID from SeriesLevel;");

			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				stmt0 = null;
				String series_uid = rs.getString("SerInsUID");

				try {
					stmt0 = con.prepareStatement("SELECT SOPInsUID from ImageLevel WHERE SerParent=?;");
					stmt0.setString(1, series_uid);
					stmt0.execute();
					ResultSet rs0 = stmt0.getResultSet();
					if (!rs0.next()) {
						removeSeriesFromDb(con, series_uid, report);
					}
					rs0.close();
				} catch (Exception e) {
				}
				try {
					stmt0.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		try {
			stmt = con.createStatement();
			stmt.execute("SELECT StuInsUID from StudyLevel;");

			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				stmt0 = null;
				String study_uid = rs.getString("StuInsUID");

				try {
					stmt0 = con.prepareStatement("SELECT SerInsUID from SeriesLevel WHERE StuParent=?;");
					stmt0.setString(1, study_uid);
					stmt0.execute();
					ResultSet rs0 = stmt0.getResultSet();
					if (!rs0.next()) {
						removeStudyFromDb(con, study_uid, report);
					}
					rs0.close();
				} catch (Exception e) {
				}
				try {
					stmt0.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		try {
			stmt.close();
		} catch (Exception e) {
		}

		try {
			stmt = con.createStatement();
			stmt.execute("SELECT PatID from PatientLevel;");

			ResultSet rs = stmt.getResultSet();
			while (rs.next()) {
				stmt0 = null;
				String pid = rs.getString("PatID");
				try {
					stmt0 = con.prepareStatement("SELECT StuInsUID from StudyLevel WHERE PatParent=?;");
					stmt0.setString(1, pid);
					stmt0.execute();
					ResultSet rs0 = stmt0.getResultSet();
					if (!rs0.next()) {
						removePatientFromDb(con, pid, report);
					}
					rs0.close();

				} catch (Exception e) {
				}
				try {
					stmt0.close();
				} catch (Exception e) {
				}
			}
		} catch (Exception e) {
		}

		try {
			stmt.close();
		} catch (Exception e) {
		}

		try {
			con.close();
		} catch (Exception e) {
		}

		return report;
	}

	private boolean removeInstanceFromDb(Connection con, String inst_uid,  String path, DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_image = false;
		try {
			stmt = con.prepareStatement("Delete from InstanceTable WHERE ImageUID=?;");
			stmt.setString(1, inst_uid);
			// The counter moves once the delete executes, whether or not a row matched.
			stmt.execute();
			report.deletedInstances++;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeInstanceFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		try {
			stmt = con.prepareStatement("Delete from ImageLevel WHERE SOPInsUID=?;");
			stmt.setString(1, inst_uid);
			stmt.execute();
			report.deletedImages++;
			deleted_image = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeImageFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		return deleted_image;
	}

	private boolean removeSeriesFromDb(Connection con, String series_uid,  DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_series = false;
		try {
			stmt = con.prepareStatement("Delete from SeriesLevel WHERE SerInsUID=?;");
			stmt.setString(1, series_uid);
			stmt.execute();
			report.deletedSeries++;
			deleted_series = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeSeriesFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		return deleted_series;
	}

	private boolean removeStudyFromDb(Connection con, String study_uid,  DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_study = false;
		try {
			stmt = con.prepareStatement("Delete from StudyLevel WHERE StuInsUID=?;");
			stmt.setString(1, study_uid);
			stmt.execute();

			report.deletedStudies++;
			deleted_study = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removeStudyFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}

		return deleted_study;
	}

	private boolean removePatientFromDb(Connection con, String pid,  DbReport report) {
		PreparedStatement stmt = null;
		boolean deleted_patient = false;
		try {
			stmt = con.prepareStatement("Delete from PatientLevel WHERE PatID=?;");
			stmt.setString(1, pid);
			stmt.execute();

			report.deletedPatients++;
			deleted_patient = true;
		} catch (Exception e) {
			NCaseUI.trace("DicomCacheService", "removePatientFromDb failed:" + e, 3);
		}
		try {
			stmt.close();
		} catch (Exception e) {
		}
		return deleted_patient;
	}

	private long getOldestFile(String path) {
		long oldestFile = System.currentTimeMillis();
		File oldest = null;
		try {
			// Recursively finds the smallest modification time among entries the filter accepts,
			// starting from now.
			File[] list = new File(path).listFiles(new DicomFilesOlderThanFilter(oldestFile));
			for (int i = 0; i < list.length; i++) {
				if (list[i].lastModified() < oldestFile) {
					if (list[i].isDirectory()) {
						long inner = getOldestFile(list[i].getPath());
						if (inner < oldestFile) {
							oldestFile = inner;
							oldest = list[i];
						}
					} else {
						oldest = list[i];
						oldestFile = oldest.lastModified();
					}
				}
			}
		} catch (Exception e) {
		}
		return oldestFile;
	}

	private String[] listAllDCMs(String path, long startTime, long period) {
		try {
			// Collects matching files recursively. Each entry is either a path or a subdirectory's
			// array, and the counts are summed first so one array can be filled. Any error, such
			// as an unreadable directory, yields null, which callers skip.
			File[] list = new File(path).listFiles(new DicomFilesAgedBetweenFilter(startTime, startTime - period));
			Vector results = new Vector();

			for (int i = 0; i < list.length; i++) {
				if (list[i].isDirectory()) {
					String[] files = listAllDCMs(list[i].getPath(), startTime, period);
					if (null != files) {
						results.addElement(files);
					}
				} else {
					results.addElement(list[i].getPath());
				}
			}
			int resultSize = 0;
			for (int i = 0; i < results.size(); i++) {
				Object o = results.elementAt(i);
				if (o instanceof String) {
					resultSize++;
				} else {
					String[] paths = (String[])o;
					resultSize += paths.length;
				}
			}
			int index = 0;
			String[] resultFiles = new String[resultSize];

			for (int i = 0; i < results.size(); i++) {
				Object o = results.elementAt(i);
				if (o instanceof String) {
					resultFiles[index++] = (String)o;
				} else {
					String[] paths = (String[])o;
					for (int j = 0; j < paths.length; j++)
						resultFiles[index++] = paths[j];
				}
			}
			return resultFiles;
		} catch (Exception e) {
		}
		return null;
	}

	private DbReport reAnalyzeAndFile(String path) throws IOException, DicomException, Exception {
		DbReport report = new DbReport();

		DicomFile file = null;
		try {
			file = new DicomFile(true, path);
		} catch (Exception e) {
			report.errors++;
			File undeletable = new File(path);
			long time_since = System.currentTimeMillis() - undeletable.lastModified();
			// A file that cannot be parsed is deleted when it is shorter than 132 bytes (preamble
			// plus DICM marker) and older than an hour (3,600,000 ms). Otherwise, once it is older
			// than 30 seconds, it is reported as not indexed.
			if ((undeletable.length() < 132) && (time_since > 3600000)) {
				if (undeletable.delete()) {
					NCaseUI.trace("DicomCacheService", "reAnalyzeAndFile - delete bad file " + path, 2);
					report.deletedFiles++;
					return report;
				}
			}
			if (time_since > 30000) {
				report.indexingFailed = true;
				NCaseUI.trace("DicomCacheService", "reAnalyzeAndFile - left bad file " + path, 2);
			}
			return report;
		}

		report.path = path;
		report.startSize = (new File(path)).length();

		// Where the file belongs under the current settings: UID-derived study, series and file
		// names, gzip according to doGzip, and the -ERR suffix removed from the called-AE
		// directory.
		String newPath = getUpdatedPath(path, file);

		if (!(new File(path).equals(new File(newPath)))) {
			if ((new File(newPath)).exists())
				report.existed = true;

			copyDBFile(path, newPath);
			report.copied = true;
			report.path = newPath;

			// A file coming out of an -ERR tree counts as recovered. Otherwise the flags compare
			// lengths with the suffix change removed: a.dcm (40 characters) to a.dcm.gz (43) is
			// compressed but not extended, since 43 is not above 40+3.
			if ((path.indexOf("-ERR") > 0) && (newPath.indexOf("-ERR") < 0)) {
				report.size = (new File(newPath)).length();
				report.recover = true;
			} else if (newPath.endsWith(".dcm")) {
				if (path.endsWith(".dcm")) {
					report.pathExtended = newPath.length() > path.length();
					report.size = report.startSize;
				} else {
					report.uncompressed = true;
					report.pathExtended = newPath.length() > (path.length()-3);
					report.size = (new File(newPath)).length();
				}
			} else {
				if (path.endsWith(".dcm")) {
					report.compressed = true;
					report.pathExtended = newPath.length() > (path.length()+3);
					report.size = (new File(newPath)).length();
				} else {
					report.pathExtended = newPath.length() > path.length();
					report.size = report.startSize;
				}
			}
		} else {
			report.size = report.startSize;
		}
		// The AE titles are taken from the new location, three levels above the file. dicomStore
		// runs with storeAvailable and recovery set, so the file is indexed in place without
		// forwarding.
		File theRoot = new File(newPath).getParentFile().getParentFile().getParentFile();
		if (dicomStore(file.toDicomMessage(),
				theRoot.getName(),
				theRoot.getParentFile().getName(),
				false, newPath, true, report, true) != 0) {
			report.indexingFailed = true;
		}

		return report;
	}

	private String getUpdatedPath(String path, DicomFile dd) {
		String newPath = NCaseUI.uidToDirectory(dd.getString("[0x0020][0x000d]")) +
		NCaseUI.getFileSeparator() +
		NCaseUI.uidToDirectory(dd.getString("[0x0020][0x000e]")) +
		NCaseUI.getFileSeparator() +
		NCaseUI.uidToFilename(dd.getString("[0x0008][0x0018]"));

		if (doGzip) {
			newPath += ".gz";
		}
		// The root is the calling-AE directory three levels above the file, with its first -ERR
		// removed, so /store/PACS-ERR/CT1 becomes /store/PACS/CT1.
		String file_root = new File(path).getParentFile().getParentFile().getParent();

		int index = file_root.indexOf("-ERR");
		if (index > 0)
			file_root = file_root.substring(0, index) + file_root.substring(index+4);

		return (file_root + NCaseUI.getFileSeparator() + newPath);
	}


	/**	Copy contents from a file to a new file.
	* 	compress or decompress according to the file extensions (from to)
	*/
    private File copyDBFile( String src, String dest ) throws IOException {
        File oo = new File(dest);
        boolean opened = false;
        RandomAccessFile access = null;
        boolean delete = false;
        // An existing destination that parses as DICOM is kept only if it equals the source, and
        // then no copy is made; if it differs, or the source does not parse, the copy throws. A
        // destination that does not parse is deleted and rewritten.
        if( oo.exists() ) {
            boolean readable = false;
            try {
                DicomFile dcm = new DicomFile( dest );
                readable = true;
                // Check if they really are the same file
                try {
                    DicomFile src_dcm = new DicomFile( src );
                    if ( src_dcm.equals( dcm ) ) {
                        return new File( dest );
                    } else {
                        throw new IOException("File already exists (other IOD): "+dest);
                    }
                } catch ( Exception e ) {
                    throw new IOException("File already exists: "+dest);
                }
            } catch( Exception e ) {
                if( readable )
                    throw new IOException("File already exists: "+dest);
                oo.delete();
                access = new RandomAccessFile( dest, "rw" );
                opened = true;
                delete = true;
            }
        } else {
            oo.getParentFile().mkdirs();
            access = new RandomAccessFile( dest, "rw" );
            opened = true;
            delete = true;
        }

        InputStream is = null;
        OutputStream os = null;

        FileOutputStream dcmos = null;

        try {
            dcmos = new FileOutputStream( oo );

            // Compression follows the suffixes: .gz to plain decompresses, plain to .gz
            // compresses, and anything else is copied byte for byte.
            if( src.endsWith(".gz") && !dest.endsWith(".gz") ) {
                is = new java.util.zip.GZIPInputStream( new FileInputStream( src ) );
                os = ( dcmos );
            } else if( dest.endsWith(".gz") && !src.endsWith(".gz") ) {
                is = new FileInputStream( src );
                os = new java.util.zip.GZIPOutputStream( dcmos );
            } else {
                is = new FileInputStream( src );
                os = ( dcmos );
            }
            byte[] buf = new byte[65536];

            int j = 0;
            while( is.available() > 0 ){
                int i = is.read(buf);
                if( i > 0 ) {
                    os.write(buf, 0, i);
                }
            }
            os.flush();
            os.close();
            if( os != dcmos ) {
                dcmos.close();
            }
            dcmos = null;

            if( access != null )
                try { access.close(); } catch( Exception e ){}
            access = null;

            if( is != null )
                try { is.close(); } catch( Exception e ){}
            is = null;

            return oo;
        } catch( IOException ioe ) {
            if( is != null )
                try { is.close(); } catch( Exception e ){}
            is = null;

            if( os != null )
                try { os.close(); } catch( Exception e ){}
            os = null;

            if( dcmos != null )
                try { dcmos.close(); } catch( Exception e ){}
            dcmos = null;

            if( access != null )
                try { access.close(); } catch( Exception e ){}
            access = null;

            // On failure, a destination this call created or replaced is deleted, so no partial
            // copy is left.
            if( delete )
                try{ oo.delete(); } catch( Exception e ){}

            throw ioe;
        }
    }

    /**
     * Returns false only when the file itself cannot be deleted; the cleanup of index records and
     * empty directories afterwards never changes the result.
     */
    private boolean deleteFile( File f ) {
        String name = "";
        File dir = f.getParentFile();
        if( f.delete() ) {
            name = f.getName();
        } else {
            return false;
        }
        // The index key is the file name without .dcm.gz or .dcm.
        if( name.endsWith(".dcm.gz") )
            name = name.substring( 0, name.length()-7 );

        else if( name.endsWith(".dcm") )
            name = name.substring( 0, name.length()-4 );
		
		try {
            // Climbs at most two levels. If the directory still holds a subdirectory or a non-.hd
            // file, the record for name is removed from the nearest .hd table there and the walk
            // stops. Otherwise the directory, holding at most .hd files, is deleted and its own
            // name becomes the key for the next level.
            for( int i = 0; i < 2; i++ ) {
                File[] files = dir.listFiles();
                if( files != null ) {
                    for( int j = 0; j < files.length; j++ ) {
                        if( files[j].isDirectory() || !(files[j].getName().endsWith(".hd"))) {
                            deleteRecordEndingWith( dir, name );
                            return true;
                        }
                    }
                }
                if( !deleteDir( dir ) )
                    return true;

                name = dir.getName();
                dir = dir.getParentFile();
            }
            return true;
        } catch( Exception e ) {
            // the file itself is gone; cleanup failures are ignored
            return true;
        }
    }

    private boolean editDir( File dir ) throws IOException {
        return editDir( dir, false );
    }

    /**
     * Removes the directory only when it has no subdirectories, or, with all set, when each one is
     * removed first; files are not deleted, so a directory that still holds files stays.
     */
    private boolean editDir( File dir, boolean all ) throws IOException {
        File[] files = dir.listFiles();
        if( files != null ) {
            for( int i = 0; i < files.length; i++ ) {
                if( files[i].isDirectory() ) {
                    if( all == false ) {
                        return false;
                    } else if( editDir( files[i], all ) == false ) {
                        return false;
                    }
                }
            }
        }
        boolean ok = dir.delete();
        return ok;
    }

    private boolean deleteDir( File dir ) throws IOException {
        return deleteDir( dir, false );
    }

    /**
     * Like editDir but also deletes plain files; with all false, any subdirectory stops it and the
     * directory stays.
     */
    private boolean deleteDir( File dir, boolean all ) throws IOException {
        File[] files = dir.listFiles();
        if( files != null ) {
            for( int i = 0; i < files.length; i++ ) {
                if( files[i].isDirectory() ) {
                    if( all == false ) {
                        return false;
                    } else if( deleteDir( files[i], all ) == false ) {
                        return false;
                    }
                } else if( files[i].delete() == false ) {
                    return false;
                }
            }
        }
        boolean ok = dir.delete();
        return ok;
    }

	private int checkLocationOk( String path, MessageItem msg ) {
		return checkLocationOk( path, msg, false );
	}

    /**
     * Returns -1 when an identical file is already at path and 0 when the place is free. Returns 1
     * when the name is taken by another instance or an unreadable file, 2 when the directory holds
     * another series, and 3 when it holds another study.
     */
    private int checkLocationOk( String path, MessageItem msg, boolean verbose ) {
        File file = new File(path);
        if( file.exists() ) {
            DicomFile dcm = null;
            try { dcm = new DicomFile( path ); }
            catch( Exception e ) {
                NCaseUI.trace( "DicomCacheService", "checkLocationOk: Unreadable file: "+path, 3 );
                return 1;
            }
            if( equivalentFiles( dcm, msg, verbose )) 
				return -1;
            else {
				if( !equivalentStudy( dcm, msg, verbose )) {
					return 3;
				}
				if( !equivalentSeries( dcm, msg, verbose ))
					return 2;
				// Same study and series but a different instance keeps 1, so only the SOP UID is
				// renewed.
				return 1;	//	when checking studies for a particular file we might have the wrong file.
			}
        }
        try {
            File dir = file.getParentFile();
            // A missing series directory means no conflict; otherwise the first .dcm or .dcm.gz
            // file in the listing decides between 0, 2 and 3.
            if( !dir.exists() ) {
                return 0;
            }
			File[] files = dir.listFiles();
			DicomFile dcm = null;
			if( files != null ) {
				for( int i = 0; i < files.length; i++ ) {
					String f2 = files[i].toString();
					if( f2.endsWith(".dcm") || f2.endsWith(".dcm.gz")) {
						if( !files[i].isDirectory() ) {
							dcm = new DicomFile( f2 );
							if( !equivalentStudy( dcm, msg, verbose ))
								return 3;
							if( !equivalentSeries( dcm, msg, verbose ))
								return 2;
							return 0;
						} else {
							NCaseUI.trace( "DicomCacheService", "checkLocationOk Found .dcm directory! ="+files[i], 3 );
							// A directory with a .dcm name is removed and the scan goes on.
							deleteDir( files[i] );
						}
					}
				}
			}
            // No DICOM file in the directory means no conflict; read errors below also return 0.
            return 0;
        } catch( Exception e ) {
            NCaseUI.trace( "DicomCacheService", "checkLocationOk ["+file+"]:"+e, 3 );
        }
        return 0;
    }

    /**
     * An identical file needs the file keys and then the whole series, study and patient chain to
     * match.
     */
    private boolean equivalentFiles( DicomFile parent, MessageItem child, boolean verbose ) {
        if( !checkEqual( parent, child, EQUAL_FILE_KEYS, verbose )) return false;
        if( !equivalentSeries( parent, child, verbose )) return false;

        return true;
    }

	/**
	 * Values are compared trimmed, and missing tags read as empty; verbose prints the first key
	 * that differs.
	 */
	private boolean checkEqual( DicomFile parent, MessageItem child, String[] keys, boolean verbose ) {
		for( int i = 0; i < keys.length; i++ ) {
			String parent_val = parent.getString( keys[i], "" ).trim();
			String child_val = child.getString( keys[i], "" ).trim();
			if( !parent_val.equals( child_val )) {
				if( verbose == true )
					System.out.println("DicomCacheService checkEqual NO<"+keys[i]+"> "+parent_val+" is "+child_val+" @"+parent.path );
				return false;
			}
		}
		return true;
	}

	//	Double check file attributes (series, study, patient)
    private boolean equivalentSeries( DicomFile parent, MessageItem child, boolean verbose ) {
		if( !checkEqual( parent, child, EQUAL_SERIES_KEYS, verbose )) return false;
        if( !equivalentStudy( parent, child, verbose )) return false;
        return true;
    }

    private boolean equivalentStudy( DicomFile parent, MessageItem child, boolean verbose ) {
		if( !checkEqual( parent, child, EQUAL_STUDY_KEYS, verbose )) return false;
        if( !equivalentPatient( parent, child, verbose )) return false;
        return true;
    }

    private boolean equivalentPatient( DicomFile parent, MessageItem child, boolean verbose ) {
		if( !checkEqual( parent, child, EQUAL_PATIENT_KEYS, verbose )) return false;
        return true;
    }

    /**
     * Picks the first table present in dir (studydb.hd, then seriesdb.hd, then imagedb.hd) and
     * removes the entry whose key equals the trimmed argument.
     */
    private boolean deleteRecordEndingWith( File dir, String end ) {
        Hdr hdr;
        File file = new File( dir, "studydb.hd" );
        if( file.exists() ) {
            System.out.println("DicomCacheService delete study rec="+end);
		} else {
            file = new File( dir, "seriesdb.hd" );
            if( file.exists() ) {
                System.out.println("DicomCacheService delete series rec="+end);
            } else {
                file = new File( dir, "imagedb.hd" );
                if( file.exists() ) {
                    System.out.println("DicomCacheService delete image rec="+end);
                } else {
                    System.out.println("DicomCacheService: No db found in "+dir);
                    return false;
                }
            }
        }

        try {
            hdr = new Hdr( file.getPath() );
            if( hdr.containsKey( end.trim() )) {
                hdr.remove( end.trim() );
                hdr.flush();
                return true;
            } else {
                return false;
            }
        } catch( Exception e ) {
            System.out.println("DicomCacheService: db update error for "+file+" => "+e );
            return false;
        }
    }

	/**
	 * Every run of backslashes becomes exactly two, a leading run included: C:\san\a becomes
	 * C:\\san\\a. Empty or all-backslash input returns null because nextToken throws.
	 */
	private String escapeBackslashes( String src ) {
		String dest = null;
		try {
			StringTokenizer st = new StringTokenizer( src, "\\" );
			dest = st.nextToken();
			while( st.hasMoreTokens() ) {
				dest = dest + "\\\\" + st.nextToken();
			}
			if( src.startsWith("\\")) {
				dest = "\\\\" + dest;
			}
		} catch( Exception e ){}
		return dest;
	}

 
	private String getSQLString( MessageItem msg, String key ) {
		String string = msg.getString( key, "" ).trim();
		return getSQLString( string );
	}

	/**
	 * Escaping is delegated to StringUtil.getEscString; the two-argument form passes the trimmed
	 * tag value, or an empty string when the tag is absent.
	 */
	private String getSQLString( String value ) {
		return StringUtil.getEscString( value );
	}

    public String toString() {
        return "DicomCacheService["+serviceUID+"]";
    }

    protected String escapeAllUnicode( String string ) {
		return escapeAllUnicode( string, false );
	}

	/**
	 * Characters below 32 or from 127 up are replaced by NCaseUI.toUnicode, prefixed with a
	 * backslash when asked; printable ASCII passes through unchanged.
	 */
	protected String escapeAllUnicode( String string, boolean backslash ) {
        String u = "";
        String s;
        int i;
        for( int j = 0; j < string.length(); j++ ) {
            s = string.substring(j, j+1);
            i = ((int)string.charAt(j))&0xFFFF;
            if( i < 32 || i >= 127 ) {
				if( backslash == true )
		            u = u+"\\"+NCaseUI.toUnicode( s );
				else
					u = u+NCaseUI.toUnicode( s );
            } else {
                u = u+s;
            }
        }
        return u;
    }

	//	type: 1 image, 2 series, 3 study, 4 patient
	private String getNewUIDFor( MessageItem msg, int type ) {
		// A fresh UID is generated first but discarded when the key already has a cached
		// replacement. The key joins the level's tag values with those of every higher level, for
		// example STUDY<study keys,patient keys>, so objects agreeing on all of them share one
		// replacement.
		String replacementUID = DicomDict.uniqueInstanceID( msg );
		Object oldUID;
		String key = null;
		switch( type ) {
		case 1:
			key = "IMAGE<"+appendKeys( msg, EQUAL_FILE_KEYS )+","+appendKeys( msg, EQUAL_SERIES_KEYS )+","+appendKeys( msg, EQUAL_STUDY_KEYS )+","+appendKeys( msg, EQUAL_PATIENT_KEYS )+">";
			break;
		case 2:
			key = "SERIES<"+appendKeys( msg, EQUAL_SERIES_KEYS )+","+appendKeys( msg, EQUAL_STUDY_KEYS )+","+appendKeys( msg, EQUAL_PATIENT_KEYS )+">";
			break;
		case 3:
			key = "STUDY<"+appendKeys( msg, EQUAL_STUDY_KEYS )+","+appendKeys( msg, EQUAL_PATIENT_KEYS )+">";
			break;
		case 4:
			key = "PATIENT<"+appendKeys( msg, GENERATE_PATIENT_ID_KEYS )+">";
			replacementUID = DicomDict.uniquePatientID( msg );
			break;
		}
		// A type outside 1 to 4 produces no key, and the fresh UID is returned uncached.
		if( key != null ) {
			oldUID = replacementUIDS.get( key );
			if( oldUID != null ) {
				replacementUID = (String)oldUID;
			} else {
				// Clean-out runs before each new insertion, never on a cache hit.
				ageOutReplacementUIDs();
				replacementUIDS.put( key, replacementUID );
				replacementUIDTimes.put( key, new Long(System.currentTimeMillis()) );
			}
		}
		return replacementUID;
	}

	/**
	 * Values are joined with commas after trimming, and a missing tag contributes an empty field,
	 * so ,,X differs from X,,.
	 */
	private String appendKeys( MessageItem msg, String[] keys ) {
		String id = "";
		for( int i = 0; i < keys.length; i++ ) {
			if( i > 0 )
				id = id+",";
			id = id+msg.getString( keys[i], "" ).trim();
		}
		return id;
	}

	private void ageOutReplacementUIDs() {
		int hashSize = replacementUIDTimes.size();
		// Maps below the low mark are not cleaned, and a pass runs at most once per
		// REPLACEMENT_USAGE_CHECK minutes.
		if( hashSize < LOW_REPLACEMENT_USAGE )
			return;
		
		long tt = System.currentTimeMillis();
		if( ((tt-lastClearOut)) < (REPLACEMENT_USAGE_CHECK*60*1000) )
			return;
		
		lastClearOut = tt;
		
		Enumeration content = replacementUIDTimes.keys();
		Enumeration ages = replacementUIDTimes.elements();
		
		String nextKey;
		while( content.hasMoreElements() ) {
			nextKey = (String)content.nextElement();
			Long age = (Long)ages.nextElement();
			// Entries older than MAX_REPLACEMENT_UID_AGE hours are removed from both maps.
			if( (tt - age.longValue()) > (MAX_REPLACEMENT_UID_AGE*60*60*1000) ) {
				replacementUIDS.remove( nextKey );
				replacementUIDTimes.remove( nextKey );
			} else {
				continue;
			}
		}
		
		hashSize = replacementUIDTimes.size();
		
		if( hashSize > HIGH_REPLACEMENT_USAGE ) {
			NCaseUI.trace( "DicomCacheService", "ageOutReplacementUIDS:heavy usage = "+hashSize, 3 );
			// Above the very high mark all non-study keys are dropped, keeping study replacements
			// so later parts of a repaired study still get the same Study UID.
			if( hashSize > VERY_HIGH_REPLACEMENT_USAGE ) {
				NCaseUI.trace( "DicomCacheService", "ageOutReplacementUIDS:very heavy usage = "+hashSize+" Forced to dump non study uids", 2 );
				content = replacementUIDTimes.keys();
				while( content.hasMoreElements() ) {
					nextKey = (String)content.nextElement();
					if( !nextKey.startsWith("STUDY<") ) {
						replacementUIDS.remove( nextKey );
						replacementUIDTimes.remove( nextKey );
					}
				}
				hashSize = replacementUIDTimes.size();
				NCaseUI.trace( "DicomCacheService", "ageOutReplacementUIDS:dump to = "+hashSize, 2 );
			}
		}
	}

    private String getUniquePatientID( MessageItem msg, boolean trustAccessionNum ) {
		// With the flag set, a new patient ID is always generated and overwrites any cached one
		// for the same tags; otherwise getNewUIDFor reuses a cached ID.
		if( trustAccessionNum == true ) {
			String replacementUID = DicomDict.uniquePatientID( msg );
			String key = "PATIENT<"+appendKeys( msg, GENERATE_PATIENT_ID_KEYS )+">";
			replacementUIDS.put( key, replacementUID );
			replacementUIDTimes.put( key, new Long(System.currentTimeMillis()) );
			return replacementUID;
		} else {
			return getNewUIDFor( msg, 4 );
		}
	}

    /**
     * Lookup only: returns the cached patient replacement for these generating tags, or null.
     */
    private Object getAllocatedPatID( MessageItem msg ) {
		String key = "PATIENT<"+appendKeys( msg, GENERATE_PATIENT_ID_KEYS )+">";
		return replacementUIDS.get( key );
	}

	public void dataUpdate( DataFileEvent evt ) {
		if( evt.data instanceof DicomMessage ) {
			try {
				DicomMessage pdu;

				// Edit progress: with 10 images at image 3, event 12 sends 8 remaining and 2 done,
				// and event 14 sends 7 remaining and 3 done. Other events are ignored.
				if( evt.eventId == 12 ) {
					pdu = (DicomMessage)evt.data;
					sendEditResponsePDU( pdu, false, (evt.totalImages-evt.imagen+1), 
							evt.imagen-1 );
				}
				else if( evt.eventId == 14 ) {
					pdu = (DicomMessage)evt.data;
					sendEditResponsePDU( pdu, false, (evt.totalImages-evt.imagen), 
							evt.imagen );
				}
			} catch( Exception e ) {
				NCaseUI.trace( "DicomCacheService", "DICOM Edit Client is not getting updates:"+e, 3 );
			}
		}
	}
}
