/*
 * Reads and writes a DICOM directory (DICOMDIR), answering study, series and image listings and
 * building a new directory from image files. getRoot picks one of two reading modes. When
 * (0004,1200) holds a first-record offset, records are decoded on demand at byte offsets, and
 * lists are followed through their next (0004,1400) and child (0004,1420) offsets. Otherwise the
 * whole record sequence is decoded once into rootDir and scanned by index, and rootHasAllRecords
 * sends calls to the *FromRootRecord methods. Most public accessors test that flag before touching
 * the root, so getRoot (directly, or through getStudies or getStudyOffsets) must run first for a
 * sequence-only directory to take the index path. Writing calls addRecord once per file, which
 * builds a tree of DirectoryRecord objects in rootCache, then flush, which serializes twice so
 * addDirectoryOffsets can write the record offsets into the sequence bytes.
 */
package ncase.util;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;

/**
 * Storage class for a DICOMDIR.
 */
public class DicomDir extends DicomFile {

    /** Cached root record */
    private Hdr rootDir;

    /** Does root record contain all other records, i.e. no sequence? */
    private boolean rootHasAllRecords = false;

    /** Cached pointers to study records */
    private Hdr studyCache = new Hdr();

    /** Cached pointers to patient records */
    private Hdr patCache = new Hdr();

    /** Cached study/series/image/patient items */
    private Hdr itemCache = new Hdr();

    /** Cached records for flushing */
    private Hashtable rootCache;

    /** Counter for pseudo unique study and series numbers */
    private static int nth = 0;

    /**
     * Create an instance of this from a DICOMDIR file.
     *
     * @param fileName DICOMDIR file name
     * @exception IOException  if the file can not be accessed
     * @exception Exception  if the file can not be decoded
     */
    public DicomDir(String fileName) throws IOException, Exception {
	// Every constructor hands DicomFile the same two flag values, so the way the file is read does
	// not depend on which constructor is used.
	super(fileName, true, false);
    }

    /**
     * Create an instance of this from a DICOMDIR file.
     *
     * @param fileName DICOMDIR file name
     * @param anon not used: the file is read as it is
     * @exception IOException  if the file can not be accessed
     * @exception Exception  if the file can not be decoded
     */
    public DicomDir(String fileName, boolean anon)
	throws IOException, Exception {

	// The anon argument is dropped, so anonymised and plain requests read the file the same way.
	super(fileName, true, false);
    }



    /**
     * Listener variant: like the two-argument constructor it ignores anon, and it passes l on to
     * DicomFile.
     */
    public DicomDir(String fileName, boolean anon, DataFileListener l)
	throws IOException, Exception {

	super(fileName, true, false, l);
    }


    /**
     * Empty Constructor.
     */
    public DicomDir(){}


    /**
     * Update KVPs from the IOD.
     */
    public void updateFromIOD() throws IOException {

	// Delegates entirely to IOD.writeKVPs, so IOD must be non-null when this is called.
	IOD.writeKVPs(this, false);
    }

    /**
     * Extract the IOD from the given bytes.
     */
    protected void makeIOD(byte[] sop, boolean gzipped) throws IOException {

	// Always passes false as the extra flag, whatever the caller wants.
	makeIOD(sop, gzipped, false);
    }

    /**
     * Return the root directory record.
     */
    public Hdr getRoot() throws IOException {
	// The root is worked out once per instance and then reused until dispose clears it.
	if (rootDir != null)
	    return rootDir;

	// (0004,1220) is the directory record sequence; without its raw bytes no record can be
	// reached.
	Object dir = get("[0x0004][0x1220]");
	if (dir == null || !(dir instanceof byte[]))
	    throw new IOException("DicomDir: getRoot, no directory");

	byte[] directory = (byte[]) dir;

	Hdr root;

	String str = getString("[0x0004][0x1200]");
	// A non-empty (0004,1200) is taken as the byte offset of the first root record, and that
	// single record is decoded from the file bytes.
	if (str != null && str.length() >= 1) { // offsets exist
	    int offset = getInteger("[0x0004][0x1200]");
	    try {
		root = getSequenceItem(offset);
	    } catch (Exception e) {
		NCaseUI.trace
		    ("DicomDir", "getRoot root offset (" + offset +
		     ") Exception: " + e, 2);
		// If decoding at the stored offset fails, item 0 of the already parsed sequence is used
		// instead; the directory still stays in offset mode.
		root = getSequenceItems("[0x0004][0x1220]", 0);
	    }

	} else { // no offsets
	    // Offset-free directory: the whole sequence is decoded into one Hdr. Field f of record i
	    // is then read under a key like [0x0004][0x1220][i].f, and setting rootHasAllRecords sends
	    // later calls to the index-scanning methods.
	    NCaseUI.trace("DicomDir", "getRoot root offset = [" + str +
			  "] should be a number !", 3);
	    directory = (byte[]) get("[0x0004][0x1220]");
	    if (directory == null || directory.length < 1)
		throw new IOException
		    ("DicomDir: getRoot, no offsets & no directory sequence");
	    MessageItem item = new MessageItem(explicitVR, bigEndian);
	    item.decodeSequence("[0x0004][0x1220]", directory);
	    root = new Hdr();
	    item.writeKVPs(root, false);
	    rootHasAllRecords = true;
	}

	rootDir = root;
	return root;
    }

    /**
     * Get all the study records.
     */
    public int[] getStudyOffsets() throws IOException {
	// A null UID asks for every study; the result is cached under the key "all".
	return getStudyOffsets(null);
    }

    /**
     * Get study record of a specific study.
     */
    public int[] getStudyOffsets(String studyUID) throws IOException {

	// Cache keys are the trimmed study UID or "all", so after the first walk a repeat lookup of
	// the same key costs one map hit.
	String key = (studyUID == null) ? "all" : studyUID.trim();
	int cache[] = (int[]) studyCache.get(key);
	if (cache != null)
	    return cache;

	// The root record type decides the layout. PATIENT means the top-level list holds patients
	// whose children are studies; STUDY means studies sit at the top level. Any other type throws.
	String level = getRoot().getString("[0x0004][0x1430]");

	// This is the offset of the first top-level record, the head of the linked list walked below.
	int offset = getInteger("[0x0004][0x1200]");

	Vector v = new Vector();

	if ("PATIENT".equals(level)) {

	    // Go to the first sequence item (one record per patient)
	    Vector patVector = allRecords(offset);

	    // Each patient's child offset heads that patient's study list, and the study offsets are
	    // appended to v in patient order.
	    for (int i = 0; i < patVector.size(); i++) {
		Hdr patRecord = getSequenceItem
		    (((Integer) patVector.elementAt(i)).intValue());

		// Go to all child records (studies)
		int child = patRecord.getInteger("[0x0004][0x1420]");
		if ("all".equals(key))
		    allRecords(child, v);
		else
		    allStudyRecords(child, v, key);
	    }

	 } else if ("STUDY".equals(level)) {

	     if ("all".equals(key))
		 allRecords(offset, v);
	     else
		 allStudyRecords(offset, v, key);

	 } else
	     throw new IOException("DicomDir: unsupported record type: "
				   + level + " for study uid = " + key);

	//Cache all the studies if we have all of them
	if ("all".equals(key)) {
	    // After a full walk, every study offset is also filed under its own trimmed UID, so later
	    // getStudyOffsets(uid) calls hit the cache. A UID found at two offsets gathers both: 400
	    // and then 900 give {400, 900}.
	    for (int i=0; i < v.size(); i++) {
		int offstudy = ((Integer) v.elementAt(i)).intValue();
		Hdr hd = getSequenceItem(offstudy);
		String studyvalue = hd.getString("[0x0020][0x000d]");
		if(studyvalue != null){
		    studyvalue = studyvalue.trim();
		    
		    int[] data = (int[]) studyCache.get(studyvalue );
		    if(data == null){
			data = new int[1];
			data[0] = offstudy;
		    }else{
			//grow the array
			int newdata[] = new int[data.length + 1];
			System.arraycopy(data,0,newdata,0,data.length);
			newdata[data.length] = offstudy;
			data = newdata;
		    }
		    //store the new array
		    studyCache.put(studyvalue,data);
		}
		
	    }
	}
	    
	

	// Construct the array to return.
	int[] study = new int[v.size()];
	for (int i=0; i < study.length; i++)
	    study[i] = ((Integer) v.elementAt(i)).intValue();

	//Store the newly formed data
	studyCache.put(key,study);
	


	return study;
    }

    /**
     * Get the owner of a study.
     */
    public Hdr getPatientOwner(String studyUID) throws IOException {

	// Only hits are cached, so a UID with no owner walks the whole tree again on every call.
	// studyUID must not be null, because equals is called on it below.
	Hdr data = (Hdr)patCache.get(studyUID);
	if (data != null)
	    return data;


	// Only PATIENT-rooted directories have owners; for a STUDY root or any other type the method
	// returns null.
	String level = getRoot().getString("[0x0004][0x1430]");

	int offset = getInteger("[0x0004][0x1200]");

	if ("PATIENT".equals(level)) {

	    // Go to the first sequence item (one record per patient)
	    Vector patVector = allRecords(offset);

	    for (int i = 0; i < patVector.size(); i++) {
		Hdr patRecord = getSequenceItem
		    (((Integer) patVector.elementAt(i)).intValue());

		// Go to all child records (studies)
		int child = patRecord.getInteger("[0x0004][0x1420]");
		// Each patient's study list is walked until a study with this UID turns up. The first
		// matching patient is cached and returned.
		Vector studyVector = allRecords(child);

		for (int j = 0; j < studyVector.size(); j++) {
		    int studyOffset = ((Integer) studyVector.elementAt(j)).intValue();
		    Hdr study = getSequenceItem(studyOffset);
		    String val = study.getString("[0x0020][0x000d]");
		    
		    if(val != null)
			val = val.trim();
		    // The stored UID is trimmed before the comparison, because DICOM strings can carry a
		    // trailing pad space; studyUID itself is not trimmed.
		    if(studyUID.equals(val)){
			patCache.put(studyUID,patRecord);//storing to cache 
			return patRecord;
		    }
		}
	    }

	 }

	return null;
    }

    /**
     * Get number of studies in the directory.
     */
    public int getNumStudies() throws IOException {
	// Only getRoot sets rootHasAllRecords. If the root has not been read yet, the flag is false
	// and the count comes from getStudyOffsets, which reads the root on the way.
	if (rootHasAllRecords)
	    return getNumStudiesFromRootRecord();
	return getStudyOffsets().length;
    }

    /**
     * Get number of studies in the directory.
     */
    private int getNumStudiesFromRootRecord() {
	// Counts STUDY records by reading the record type at index 0, 1, 2, ... until one is missing
	// or blank; any exception ends the scan with the count so far. Types PATIENT, STUDY, SERIES,
	// IMAGE, STUDY give 2.
	int n = 0;
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;
		if ("STUDY".equalsIgnoreCase(rec.trim()))
		    n ++;
	    }
	} catch (Exception e) {}
	return n;
    }

    /**
     * Get all the study descriptions.
     */
    public String[] getStudies(ListFields lf) throws IOException {
	// No listener, so no progress events are sent.
	return getStudies(lf, null);
    }
    public String[] getStudies(ListFields lf, DataFileListener l) 
      throws IOException {

	// getRoot runs before the flag is tested, so the choice between the two modes is valid here.
	Hdr root = getRoot();
	if (rootHasAllRecords)
	    return getStudiesFromRootRecord(lf, l);

	String level = root.getString("[0x0004][0x1430]");

	// Offset is always the first record of the whole archive,
	// usually a patient record.
	int offset = getInteger("[0x0004][0x1200]");

	Vector v = new Vector();

	// Tracks study UIDs already emitted, so a study that appears under more than one patient is
	// listed once, with the fields of the first patient.
	Hashtable ht = new Hashtable(); // study UID seen

	if ("PATIENT".equals(level)) {

	    // Go to the first sequence item (one record per patient)
	    Vector patVector = allRecords(offset);
	    // An empty patient list returns at once, which also keeps offsetPerItem below finite.
	    if (patVector.size() == 0)
		return new String[0];
	    // Progress runs from 0 to 100, split evenly over the patients: with 4 patients each gets
	    // 25 points, and patient 2 reports within 50..75.
	    double offsetPerItem = 100.0/patVector.size();

	    for (int i = 0; i < patVector.size(); i++) {
		Hdr patRecord = getSequenceItem
		    (((Integer) patVector.elementAt(i)).intValue());

		// Go to all child records (studies)
		int child = patRecord.getInteger("[0x0004][0x1420]");
		Vector studyVector = allRecords(child);
		// The patient record is passed along so that fields missing at study level are taken from
		// the patient.
		addStudyEntries(v, patRecord, studyVector, lf, ht,
				l, offsetPerItem * i, offsetPerItem);

	    }

	 } else if ("STUDY".equals(level)) {

	     Vector studyVector = allRecords(offset);
	     // Without patients there is no fallback record, and the whole 0..100 progress range goes
	     // to this one list.
	     addStudyEntries(v, null, studyVector, lf, ht, l, 0, 100);

	 } else
	     throw new IOException("DicomDir: unsupported record type: "
				   + level + " other fields = " + root);

	String[] studies = new String[v.size()];
	
	for (int i=0; i < studies.length; i++)
	    studies[i] = (String) v.elementAt(i);



	return studies;
    }

    /**
     * Get one study description from the root record only.
     */
    private String[] getStudiesFromRootRecord(ListFields lf, 
					      DataFileListener listener) {

	// The array is sized by one scan and filled by a second scan over the same records. If the
	// second scan stops early on an exception, the remaining slots stay null.
	String[] studies = new String[getNumStudiesFromRootRecord()];

	int studyIndex = 0;
	// patient holds the most recent PATIENT record seen, so each study falls back on the patient
	// record that comes before it in the sequence.
	Hdr patient = null;
	Hdr study;
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;
		if ("PATIENT".equalsIgnoreCase(rec.trim())) {
		    patient = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		} else if ("STUDY".equalsIgnoreCase(rec.trim())) {
		    study = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    studies[studyIndex] = "";
		    for (int fieldi = 0; 
			 fieldi < lf.getNumberOfFields(); fieldi++) {
			// ListFields names are mapped to tag keys through DicomDict.getDicomName, and each
			// field is looked up first in the study, then in the patient.
			String dcmTag = 
			    DicomDict.getDicomName(lf.getFieldNameAt(fieldi));
			// On a miss, Modality (0008,0060) and Modalities in Study (0008,0061) stand in for
			// each other at both levels. A field asking for 0061 on a study that only has 0060
			// gets the 0060 value.
			String data = study.getString(dcmTag);

			// Try (0x0008,60) instead of (0x0008,61) (Modalities)
			if (data == null && "[0x0008][0x0061]".equals(dcmTag))
			    data = study.getString("[0x0008][0x0060]");
			// Try (0x0008,61) instead of (0x0008,60) (Modality)
			else if (data == null && "[0x0008][0x0060]".equals(dcmTag))
			    data = study.getString("[0x0008][0x0061]");

			if (data == null && patient != null) { // try patient
			    data = patient.getString(dcmTag);
			    if (data == null && "[0x0008][0x0061]".equals(dcmTag))
				data = patient.getString("[0x0008][0x0060]");
			    else if (data == null && "[0x0008][0x0060]".equals(dcmTag))
				data = patient.getString("[0x0008][0x0061]");
			}
			
			// padField fits each value to its column width, so the lines of a listing line up
			// column by column.
			studies[studyIndex] += 
			    ListFields.padField(data, lf.getFieldWidthAt(fieldi));
		    }
		    studyIndex ++;
		}
	    }
	} catch (Exception e) {}

	return studies;
    }

    /**
     * Get series description from root-only record.
     */
    private String[] getSeriesFromRootRecord(String studyUID, ListFields lf) {

	// Same index scan as the study list. Series are kept only when the UID of the most recent
	// STUDY record equals studyUID exactly, with no trimming.
	Vector v = new Vector();

	Hdr patient = null;
	Hdr study = null;
	Hdr seriesRecord;
	
	String str = null;
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;

		// A new patient clears the study context, so series that follow a patient before any study
		// record never match.
		if ("PATIENT".equalsIgnoreCase(rec.trim())) {
		    patient = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    study = null;
		    str = null;
		} else if ("STUDY".equalsIgnoreCase(rec.trim())) {
		    study = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    str = study.getString("[0x0020][0x000d]");
		} else if ("SERIES".equalsIgnoreCase(rec.trim())) {
		    // This also rejects series seen before any study, because str is then null.
		    if (!studyUID.equals(str))
			continue;
		    
		    seriesRecord = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    String line = "";
		    for (int fieldi = 0; fieldi < lf.getNumberOfFields(); fieldi++) {
			String s = DicomDict.getDicomName(lf.getFieldNameAt(fieldi));
			// Fields are looked up in the series, then the study, then the patient.
			String data = seriesRecord.getString(s);
			if (data == null && study != null) // try study level
			    data = study.getString(s);
			if (data == null && patient != null) // try patient
			    data = patient.getString(s);
			
			line += ListFields.padField(data, lf.getFieldWidthAt(fieldi));
		    }
		    v.addElement(line);
		}
	    }
	} catch (Exception e) {}

	String[] series = new String[v.size()];
	for (int i=0; i < series.length; i++)
	    series[i] = (String) v.elementAt(i);

	return series;
    }

    /**
     * Get image descriptions from root-only record.
     */
    private String[] getImagesFromRootRecord(String studyUID, 
					     String seriesUID, 
					     ListFields lf) {

	// The image scan keeps patient, study and series context, and each higher-level record clears
	// the levels below it. An IMAGE matches only when its nearest preceding STUDY and SERIES carry
	// studyUID and seriesUID.
	Vector v = new Vector();

	Hdr patient = null;
	Hdr study = null;
	Hdr series = null;
	Hdr image;
	
	String str = null;
	String seriesStr = null;
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;

		if ("PATIENT".equalsIgnoreCase(rec.trim())) {
		    patient = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    study = null;
		    series = null;
		    str = null;
		    seriesStr = null;
		} else if ("STUDY".equalsIgnoreCase(rec.trim())) {
		    study = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    str = study.getString("[0x0020][0x000d]");
		    series = null;
		    seriesStr = null;
		} else if ("SERIES".equalsIgnoreCase(rec.trim())) {
		    series = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    seriesStr = series.getString("[0x0020][0x000e]");
		} else if ("IMAGE".equalsIgnoreCase(rec.trim())) {
		    if (!studyUID.equals(str) || !seriesUID.equals(seriesStr))
			continue;
		    
		    image = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    String line = "";
		    for (int fieldi = 0; fieldi < lf.getNumberOfFields(); fieldi++) {
			String s = DicomDict.getDicomName(lf.getFieldNameAt(fieldi));
			String data = image.getString(s);
			if (data == null && series != null) // try series level
			    data = series.getString(s);
			if (data == null && study != null) // try study level
			    data = study.getString(s);
			if (data == null && patient != null) // try patient
			    data = patient.getString(s);

			// A missing SOP Instance UID falls back to the Referenced SOP Instance UID in File
			// (0004,1511), which addRecord writes into image records.
			if (data == null && "[0x0008][0x0018]".equals(s))
			    data = image.getString("[0x0004][0x1511]");

			line += ListFields.padField(data, lf.getFieldWidthAt(fieldi));
		    }
		    v.addElement(line);
		}
	    }
	} catch (Exception e) {}


	String[] images = new String[v.size()];
	for (int i=0; i < images.length; i++)
	    images[i] = (String) v.elementAt(i);

	return images;
    }

    /**
     * Get image URL from root-only record.
     */
    private String getImageURLFromRootRecord(String studyUID, 
					     String seriesUID, 
					     String imageUID,
					     int imageIndex) 
	throws IOException {

	// Returns a file: URL for the image matched by UID, or by instance number when the record has
	// no UID at all.
	Hdr study = null;
	Hdr series = null;
	Hdr image;
	
	String str = null;
	String seriesStr = null;
	int j = 0;
	// Drops the last eight characters of path, the length of the name DICOMDIR. "/data/DICOMDIR"
	// becomes "/data/", and the record's file ID is appended to that folder.
	String baseURL = path.substring(0, path.length() - 8);
	String fs = NCaseUI.getFileSeparator();
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;
		
		if ("PATIENT".equalsIgnoreCase(rec.trim())) {
		    str = null;
		    seriesStr = null;
		    j = 0;
		} else if ("STUDY".equalsIgnoreCase(rec.trim())) {
		    study = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    str = study.getString("[0x0020][0x000d]");
		    seriesStr = null;
		    j = 0;
		} else if ("SERIES".equalsIgnoreCase(rec.trim())) {
		    series = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    seriesStr = series.getString("[0x0020][0x000e]");
		    j = 0;
		} else if ("IMAGE".equalsIgnoreCase(rec.trim())) {
		    if (!studyUID.equals(str) || !seriesUID.equals(seriesStr))
			continue;
		    
		    image = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    
		    String sopInstUID = image.getString("[0x0008][0x0018]");
		    if (sopInstUID == null)
			sopInstUID = image.getString("[0x0004][0x1511]");
		    
		    int instanceNumber = image.getInteger("[0x0020][0x0013]");

		    // A record that has a UID must equal imageUID exactly. A record without one matches
		    // when its Instance Number (0020,0013) equals imageIndex, so index 3 picks the first
		    // UID-less image numbered 3.
		    if (sopInstUID != null && !sopInstUID.equals(imageUID))
			continue;
		    
		    // No UID? Match by instance number
		    if (sopInstUID == null && instanceNumber != imageIndex)
			continue;
		    if (sopInstUID == null) // note use of index
			NCaseUI.trace("DicomDir", 
				      "getImageURLFromRootRecord - " +
				      "using indexing", 3);


		    // (0004,1500) is the Referenced File ID, a relative path whose parts addRecord joins
		    // with backslashes.
		    str = image.getString("[0x0004][0x1500]");
		    if (str != null) {

			// A file ID with a ".." component is refused before any URL is built.
			if (!isWithinBase(str))
			    throw new IOException("DicomDir: getImageURLFromRoot: path outside directory for " + imageUID);

			if (!str.startsWith("/") && !str.startsWith("\\"))
			    str = fs + str;
			
			if(fs.equals("/")){
			    return "file:/" + baseURL + str.replace('\\', '/');
			}
			return "file:/" + baseURL + str;
		    } else // no record for this SOP instance
			throw new IOException("DicomDir: getImageURLFromRoot: no path specified for " + imageUID);
		}
	    }
	} catch (IOException e) {
	    // IOExceptions from the path checks are passed on. Any other failure while scanning yields
	    // null, as does finishing the scan without a match.
	    throw e;
	} catch (Exception e) {
	    return null;
	}

	return null; // instance not found
    }

    /**
     * Get all the series UIDs from root-only record.
     */
    private String[] getSeriesUIDsFromRootRecord(String studyUID) {

	// Collects series UIDs in directory order under the most recent STUDY with a matching UID.
	// Repeated UIDs are kept here, unlike in getSeriesUIDs.
	Vector v = new Vector();

	Hdr study = null;
	Hdr seriesRecord;
	
	String str = null;
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;

		if ("PATIENT".equalsIgnoreCase(rec.trim())) {
		    study = null;
		    str = null;
		} else if ("STUDY".equalsIgnoreCase(rec.trim())) {
		    study = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    str = study.getString("[0x0020][0x000d]");
		} else if ("SERIES".equalsIgnoreCase(rec.trim())) {
		    if (!studyUID.equals(str))
			continue;
		    seriesRecord = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    String s = seriesRecord.getString("[0x0020][0x000e]");
		    if (s != null)
			v.addElement(s);
		}
	    }
	} catch (Exception e) {}

	String[] series = new String[v.size()];
	for (int i=0; i < series.length; i++)
	    series[i] = (String) v.elementAt(i);

	return series;
    }

    /**
     * Get all the image UIDs from root-only record.
     */
    private String[] getImageUIDsFromRootRecord(String studyUID,String seriesUID) {

	// Same scan, one level deeper. Each matching image adds its SOP Instance UID, or its
	// referenced SOP instance UID when that is absent; an image with neither is skipped.
	Vector v = new Vector();

	Hdr study = null;
	Hdr series;
	Hdr image;
	
	String str = null, seriesStr = null;
	try {
	    for (int i = 0; ; i++) {
		String rec = rootDir.getString
		    ("[0x0004][0x1220][" + i + "]." + "[0x0004][0x1430]");
		if (rec == null || rec.trim().length() < 1)
		    break;
		if ("PATIENT".equalsIgnoreCase(rec.trim())) {
		    study = null;
		    str = null;
		    seriesStr = null;
		} else if ("STUDY".equalsIgnoreCase(rec.trim())) {
		    study = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    str = study.getString("[0x0020][0x000d]");
		    seriesStr = null;
		} else if ("SERIES".equalsIgnoreCase(rec.trim())) {
		    series = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    seriesStr = series.getString("[0x0020][0x000e]");
		} else if ("IMAGE".equalsIgnoreCase(rec.trim())) {
		    if (!studyUID.equals(str) || !seriesUID.equals(seriesStr))
			continue;

		    // Image level record matches current study/series
		    image = rootDir.getSequenceItems("[0x0004][0x1220]", i);
		    String s = image.getString("[0x0008][0x0018]");
		    if (s == null) // could be degenerate DicomDir
			s = image.getString("[0x0004][0x1511]");
		    if (s != null)
			v.addElement(s);
		}
	    }
	} catch (Exception e) {}

	String[] images = new String[v.size()];
	for (int i=0; i < images.length; i++)
	    images[i] = (String) v.elementAt(i);

	return images;
    }

    /**
     * Get image descriptions.
     */
    public String[] getImages(String studyUID, String seriesUID, ListFields lf)
	throws IOException {

	// Only getRoot sets this flag, so for a sequence-only directory getRoot must already have run.
	if (rootHasAllRecords)
	    return getImagesFromRootRecord(studyUID, seriesUID, lf);

	Vector v = new Vector();

	// Every study offset is fetched here and filtered by UID below. The patient owner is looked up
	// once, so its fields can fill gaps in each image line.
	int[] studyOffsets = getStudyOffsets();
	Hdr pat = getPatientOwner(studyUID);


	for (int ii = 0; ii < studyOffsets.length; ii++) {
	    Hdr studyRecord = getSequenceItem(studyOffsets[ii]);

	    String val = studyRecord.getString("[0x0020][0x000d]");
	    if(val != null)
		val = val.trim();

	    
	    // Every study record carrying this UID is searched, and within each, every series with a
	    // matching UID adds its images.
	    if(studyUID.equals(val)){
		
		int seriesOffset = studyRecord.getInteger("[0x0004][0x1420]");
		Vector svector = allRecords(seriesOffset);

		for (int i = 0; i < svector.size(); i++) {
		    Hdr sRecord = getSequenceItem
			(((Integer) svector.elementAt(i)).intValue());
		    String sVal = sRecord.getString("[0x0020][0x000e]");
		    // The series UID is compared untrimmed on both sides.
		    if(seriesUID.equals(sVal)){
			int imageOffset = sRecord.getInteger("[0x0004][0x1420]");
			Vector iVector = allRecords(imageOffset);
			
			addImageEntries(v, pat, studyRecord, sRecord, iVector, lf);
		    }
		}
	    }
	}


	String[] images = new String[v.size()];
	for (int i=0; i < images.length; i++)
	    images[i] = (String) v.elementAt(i);

	return images;
    }

    /**
     * Get important parameters for the full image URL.
     */
    public String getImageURL(String studyUID, 
			      String seriesUID, 
			      String imageUID,
			      int imageIndex)
	throws IOException {

	// path names the DICOMDIR file; its folder is the base of every URL built here.
	if (path == null)
	    throw new IOException("DicomDir.getImageURL: null path");

	if (studyUID == null || seriesUID == null || imageUID == null)
	    throw new IOException("DicomDir.getImageURL: null uid: " 
				  + studyUID + "," + seriesUID + "," + imageUID);

	// Same ordering rule as the other accessors: the flag is valid only after getRoot.
	if (rootHasAllRecords)
	    return getImageURLFromRootRecord(studyUID, 
					     seriesUID, 
					     imageUID, 
					     imageIndex);

	// get all the study offsets and iterate over them
	// until we find a valid path.
	int[] studyOffsets = getStudyOffsets(studyUID);
	
	// Construct a code base
	String fn = path.substring(0, path.length() - 8);
	// If the folder part already ends in a separator, that character becomes fs for the slash test
	// below and is removed: "/data/" gives fn "/data" and fs "/". Otherwise the platform separator
	// is used.
	String fs = NCaseUI.getFileSeparator();
	if (fn.endsWith("/")) {
	    fs = "/";
	    fn = fn.substring(0, fn.length() - 1);
	} else if (fn.endsWith("\\")) {
	    fs = "\\";
	    fn = fn.substring(0, fn.length() - 1);
	}

	// pfx gathers file IDs from the patient, study and series records, in that order, joined with
	// backslashes as in file-ID syntax.
	String pfx = "";

	// Patient level
	Hdr owner = getPatientOwner(studyUID);
	// A null owner, as in a STUDY-rooted directory, adds nothing at patient level.
	String str = (owner == null) ? null : owner.getString("[0x0004][0x1500]");
	if (str != null)
	    pfx = pfx + str + "\\";


	for (int i = 0; i < studyOffsets.length; i++) {
	    Hdr studyRecord = getSequenceItem(studyOffsets[i]);

	    String val = studyRecord.getString("[0x0020][0x000d]");
	    if(val != null)
		val = val.trim();
	    
	    if(studyUID.equals(val)){ // we found it
		// Study level
		str = studyRecord.getString("[0x0004][0x1500]");
		if (str != null)
		    pfx = pfx + str;

		// Series level
		int seriesOffset = studyRecord.getInteger("[0x0004][0x1420]");
		Vector svector = allRecords(seriesOffset);

		for (int j = 0; j < svector.size(); j++) {
		    Hdr sRecord = getSequenceItem
			(((Integer) svector.elementAt(j)).intValue());
		    String sVal = sRecord.getString("[0x0020][0x000e]");
		    if(seriesUID.equals(sVal)){
			// Series level
			str = sRecord.getString("[0x0004][0x1500]");
			if (str != null)
			    pfx = pfx + "\\" + str;

			// Image level
			int imageOffset = sRecord.getInteger("[0x0004][0x1420]");
			Vector iVector = allRecords(imageOffset);
			
			for (int k = 0; k < iVector.size(); k++) {
			    Hdr iRecord = getSequenceItem
				(((Integer) iVector.elementAt(k)).intValue());
			    
			    String sopInstUID = iRecord.getString
				("[0x0008][0x0018]");
			    if(sopInstUID == null)
				sopInstUID = iRecord.getString
				    ("[0x0004][0x1511]");
			    
			    // With a blank imageUID, the image at position imageIndex in the series list is
			    // chosen, and a negative index takes the first image. Otherwise the image's UID
			    // must equal imageUID.
			    if (imageUID == null || imageUID.trim().length() < 1) { // use index
				if (imageIndex >= 0 && k != imageIndex)
				    continue;
			    } else if (!imageUID.equals(sopInstUID))
				continue;
			    
			    str = iRecord.getString("[0x0004][0x1500]");
			    if (str != null) {
				str = pfx + "\\" + str;

				if (!isWithinBase(str))
				    throw new IOException("DicomDir.getImageURL: path outside directory for " + imageUID);
			    
				if(fs.equals("/")){
				    return "file:/" + fn + str.replace('\\', '/');
				}
				return "file:/" + fn + str;
			    }
			    
			    // The matching image has no file ID, so the search of this series stops here;
			    // without a later match, the method throws below.
			    break;
			}
		    }
		}
	    }
	}


	// Reaching here means no matching image record with a file ID was found.
	throw new IOException("DicomDir.getImageURL: No Path for SOP instance");

    }

    /**
     * Get all the series UIDs.
     */
    public String[] getSeriesUIDs(String studyUID) throws IOException {

	// Same flag rule; the root-only scan keeps repeated series UIDs, this path removes them.
	if (rootHasAllRecords)
	    return getSeriesUIDsFromRootRecord(studyUID);

	int[] studyOffsets = getStudyOffsets(studyUID);
	Vector v = new Vector();
	for (int ii = 0; ii < studyOffsets.length; ii++) {
	    Hdr studyRecord = getSequenceItem(studyOffsets[ii]);
	    int offset = studyRecord.getInteger("[0x0004][0x1420]");
	    Vector svector = allRecords(offset);

	    for (int i = 0; i < svector.size(); i++) {
		Hdr sRecord = getSequenceItem
			(((Integer) svector.elementAt(i)).intValue());
		String sVal = sRecord.getString("[0x0020][0x000e]");
		// Series UIDs are de-duplicated across every study record with this UID, keeping the order
		// in which they are first seen.
		if(!v.contains(sVal))
		    v.addElement(sVal);
	    }
	}

	String[] series = new String[v.size()];
	for (int i=0; i < series.length; i++)
	    series[i] = (String) v.elementAt(i);

	return series;
    }

    /**
     * Get all the image UIDs.
     */
    public String[] getImageUIDs(String studyUID,String seriesUID)throws IOException {

	if (rootHasAllRecords)
	    return getImageUIDsFromRootRecord(studyUID, seriesUID);

	int[] studyOffsets = getStudyOffsets(studyUID);
	Vector v = new Vector();
	for (int ii = 0; ii < studyOffsets.length; ii++) {
	    Hdr studyRecord = getSequenceItem(studyOffsets[ii]);
	    int offset = studyRecord.getInteger("[0x0004][0x1420]");
	    Vector svector = allRecords(offset);

	    for (int i = 0; i < svector.size(); i++) {
		Hdr sRecord = getSequenceItem(((Integer) 
					       svector.elementAt(i))
					      .intValue());

		String sVal = sRecord.getString("[0x0020][0x000e]");
		// A null seriesUID gathers the images of every series in the study.
		if(seriesUID == null || seriesUID.equals(sVal)){
		    offset = sRecord.getInteger("[0x0004][0x1420]");
		    Vector vector2 = allRecords(offset);
		    
		    for (int j = 0; j < vector2.size(); j++) {
			Hdr image = getSequenceItem
			    (((Integer) vector2.elementAt(j)).intValue());
			
			// SOP Instance UID first, then the referenced instance UID; duplicates and missing
			// values are skipped.
			String s = image.getString("[0x0008][0x0018]");
			if (s == null)
			    s = image.getString("[0x0004][0x1511]"); //original
			
			if(s != null && !v.contains(s))
			    v.addElement(s);
			
		    }
		}
	    }	  
	    	
	}

	String[] images = new String[v.size()];
	for (int i=0; i < images.length; i++)
	    images[i] = (String) v.elementAt(i);

	return images;
    }

    /**
     * Construct data file objects.
     */
    public DataFile[] getDataFiles(String studyUID, String seriesUID) 
      throws IOException {
	// No listener and no progress counters.
	return getDataFiles(studyUID, seriesUID, null, null);
    }
    public DataFile[] getDataFiles(String studyUID, String seriesUID, 
				   DataFileListener listener) 
      throws IOException {
	return getDataFiles(studyUID, seriesUID, listener, null);
    }
    public DataFile[] getDataFiles(String studyUID, String seriesUID, 
				   DataFileListener listener,
				   ProgressInfo pi) 
      throws IOException {

	DataFile[] all = null;
	String[] suids;

	// A null series expands to every series of the study, and the images of each series are
	// appended in series order.
	if (seriesUID == null)
	    suids = getSeriesUIDs(studyUID);
	else {
	    suids = new String[1];
	    suids[0] = seriesUID;
	}

	// pi is reset here and then grows as each series is visited, so numberOfImages is a running
	// total rather than known up front.
	if (pi != null) {
	    pi.numberOfImages = 0;
	    pi.imageNumber = 0;
	}

	for (int i = 0; i < suids.length; i++) {

	    String[] iuids = getImageUIDs(studyUID, suids[i]);

	    if (iuids == null || iuids.length < 1)
		continue;

	    DataFile[] some = new DataFile[iuids.length];

	    if (pi != null) pi.numberOfImages += iuids.length;

	    for (int j = 0; j < iuids.length; j++) {
		try {

		    if (pi != null) pi.imageNumber++;
		    // Each image sends one event with code 0 before loading and one with code 99 after
		    // loading.
		    if (listener != null) {
			DataFileEvent e = new DataFileEvent
			    (this, pi, 0, 0, (j+1), iuids.length);
			listener.dataUpdate(e);
		    }

		    // j, the image's position in the UID list, is passed as the fallback index for lookups
		    // without a UID.
		    String url = getImageURL(studyUID, suids[i], iuids[j], j);

		    // substring(6) strips the "file:/" prefix that getImageURL puts on every URL it
		    // returns, leaving a file path.
		    some[j] = new DicomFile(url.substring(6));
		    ProtocolUI protocolUI = new ProtocolUI(some[j]);
		    // A protocol autoSize value sets the preferred width when it parses as an integer; any
		    // other value is only traced.
		    String autoSize = protocolUI.getValue("autoSize");
		    if (autoSize != null) {
			try {
			    some[j].setPreferredWidth
				(Integer.parseInt(autoSize));
			} catch (Exception e) {
			    NCaseUI.trace("DicomDir", 
					  "getDataFiles - auto reduce to " +
					  autoSize + " Exception: " + e, 2);
			}
		    }

		    if (listener != null) {
			DataFileEvent e;
			if (pi == null) e = new DataFileEvent
					    (this, some[j], 99, 0, (j+1), iuids.length);
			else e = new DataFileEvent
				 (this, pi, 99, 0, (j+1), iuids.length);
			listener.dataUpdate(e);
		    }
		    
		} catch (Exception e) {
		    // A failed image becomes a TextFile holding the error text, so the result keeps one
		    // entry per UID and the listener is told with code 4.
		    TextFile tf = new TextFile();
		    tf.setText("DicomDir.getDataFiles[" + j + "]:" + e);
		    some[j] = tf;
		    if (listener != null) {
			DataFileEvent ev = new DataFileEvent
			    (this, some[j], 0, 4, 
			     (j+1), iuids.length);
			listener.dataUpdate(ev);
		    }
		}
	    }
	    
	    // The arrays of all series are joined in order: series of 3 and 2 images give 5 entries.
	    if (all == null) all = some;
	    else {
		DataFile[] newall = new DataFile[all.length + some.length];
		System.arraycopy(all, 0, newall, 0, all.length);
		System.arraycopy(some, 0, newall, all.length, some.length);
		all = newall;
	    }
	}

	// An empty result is reported as an IOException rather than as an empty array.
	if (all == null || all.length < 1)
	    throw new IOException("DicomDir: No images for study = " + studyUID +
				  " series = " + seriesUID);
	return all;
    }
    /**
     * Get series descriptions.
     */
    public String[] getSeries(String studyUID, ListFields lf) throws IOException {

	if (rootHasAllRecords)
	    return getSeriesFromRootRecord(studyUID, lf);

	Vector v = new Vector();
	int[] studyOffsets = getStudyOffsets(studyUID);

	// The owner is looked up once so that patient fields can fill gaps in every series line.
	Hdr pat = getPatientOwner(studyUID);
	
	for (int ii = 0; ii < studyOffsets.length; ii++) {
	    Hdr studyRecord = getSequenceItem(studyOffsets[ii]);

	    String str = studyRecord.getString("[0x0020][0x000d]");
	    if(str != null)
		str = str.trim();
	    
	    if(studyUID.equals(str)){
		// Go to all child records (series)
		int child = studyRecord.getInteger("[0x0004][0x1420]");
		Vector svector = allRecords(child);
		addSeriesEntries(v, pat, studyRecord, svector, lf);
		
		// Only the first study record with this UID is listed, whereas getImages searches all of
		// them.
		break;
	    }
	}
	String[] series = new String[v.size()];
	for (int i=0; i < series.length; i++)
	    series[i] = (String) v.elementAt(i);
	
	return series;
    }

    public String toString(){
	return "DicomDir " + super.toString();
    }


    /**
     * Extract study field values.
     */
    private void addStudyEntries(Vector studies, Hdr patient,
				 int[] studyOffsets, ListFields lf, 
				 Hashtable ht, DataFileListener l, 
				 double start, double delta)
	throws IOException {

	// A study without a UID is skipped, and this is reported once per call rather than once per
	// record.
	boolean logOnce = false;

	for (int i = 0; i < studyOffsets.length; i++) {

	    Hdr study = getSequenceItem(studyOffsets[i]);
	    String key = study.getString("[0x0020][0x000d]");
	    if (key == null) {
		if (!logOnce) {
		    logOnce = true;
		    NCaseUI.trace
			("DicomDir", "addStudyEntries - " +
			 "study sequence with no Study UID", 3);
		}
		continue;
	    }
	    key = key.trim(); // could have trailing space (blank)
	    // ht is shared across every patient of one listing, so a UID already listed is skipped.
	    if (ht.containsKey(key))
		continue;

	    ht.put(key, study);

	    String line = "";
	    for (int j = 0; j < lf.getNumberOfFields(); j++) {
	  
		String s = DicomDict.getDicomName(lf.getFieldNameAt(j));
		String data = study.getString(s);

		if (data == null && "[0x0008][0x0061]".equals(s))
		    data = study.getString("[0x0008][0x0060]");
		else if (data == null && "[0x0008][0x0060]".equals(s))
		    data = study.getString("[0x0008][0x0061]");

		// Patient-level fallback. For Modalities in Study, when neither the study nor the patient
		// has it or Modality, the values are gathered from the study's series records, which costs
		// an extra walk for that line.
		if (data == null && patient != null) { // nothing in study level
		    data = patient.getString(s);
		    if (data == null && "[0x0008][0x0061]".equals(s)) {
			data = patient.getString("[0x0008][0x0060]");
			if (data == null)
			    data = listModalitiesInStudy(key);
		    } else if (data == null && "[0x0008][0x0060]".equals(s))
			data = patient.getString("[0x0008][0x0061]");
		}

		line += ListFields.padField(data, lf.getFieldWidthAt(j));
	    }

	    studies.addElement(line);

	    if (l != null) {
		// Progress point for study i within the span the caller gives: start 50, delta 25 and 5
		// studies give 50, 55, 60, 65, 70.
		int off = (int) (start + i * delta / studyOffsets.length);
		l.dataUpdate(new DataFileEvent
			     (this, studies, off, 8));
	    }

	}	
    }

    /**
     * Convert the record vector and extract study field values.
     */
    private void addStudyEntries(Vector studies, Hdr patient,
				 Vector studyVector, ListFields lf, 
				 Hashtable ht, DataFileListener l, 
				 double start, double delta)
	throws IOException {
	    // Unboxes the record offsets so that the array form of addStudyEntries can do the work.
	    int[] studyOffsets = new int[studyVector.size()];
	    for (int i = 0; i < studyVector.size(); i++)
		studyOffsets[i] = ((Integer) studyVector.elementAt(i)).intValue();
	    addStudyEntries(studies, patient, studyOffsets,
			    lf, ht, l, start, delta);
    }

    /**
     * Extract series field values.
     */
    private void addSeriesEntries(Vector series, 
				  Hdr patient, Hdr study,
				  Vector seriesVector, ListFields lf)
      throws IOException {

	// Each series line looks up its fields in the series, then the study, then the patient.
	for (int i = 0; i < seriesVector.size(); i++) {

	    Hdr sRecord = getSequenceItem
		(((Integer) seriesVector.elementAt(i)).intValue());

	    String line = "";
	    for (int j = 0; j < lf.getNumberOfFields(); j++) {

		String s = DicomDict.getDicomName(lf.getFieldNameAt(j));

		String data = sRecord.getString(s);
		if (data == null && study != null) // try study level
		    data = study.getString(s);
		if (data == null && patient != null) // try patient
		    data = patient.getString(s);

		line += ListFields.padField(data, lf.getFieldWidthAt(j));
	    }
	    series.addElement(line);

	}
    }

    /**
     * Extract image field values.
     */
    private void addImageEntries(Vector images, 
				 Hdr patient, Hdr study, Hdr series,
				 Vector imageVector, ListFields lf)
      throws IOException {

	for (int i = 0; i < imageVector.size(); i++) {

	    Hdr iRecord = getSequenceItem
		(((Integer) imageVector.elementAt(i)).intValue());

	    String line = "";
	    for (int j = 0; j < lf.getNumberOfFields(); j++) {
	  
		// The pseudo-field "path" is the image record's own file ID, without the patient, study
		// and series prefixes that getImageURL adds.
		String s = lf.getFieldNameAt(j);
		if ("path".equalsIgnoreCase(s)) {
		    s = iRecord.getString("[0x0004][0x1500]"); // ignore pfx
		    line += ListFields.padField(s, lf.getFieldWidthAt(j));
		    continue;
		}

		s = DicomDict.getDicomName(s);

		String data = iRecord.getString(s);
		if (data == null && "[0x0008][0x0018]".equals(s))
		    data = iRecord.getString("[0x0004][0x1511]"); //original

		// Instance Number fallbacks are Image Index (0054,1330), then the number after the last /
		// or \ of the file ID. "S1\\27" gives "27"; a last part such as "IM27" does not parse, and
		// the value stays missing.
		if (data == null && "[0x0020][0x0013]".equals(s)) {
		    // may have been recorded as image index (0054,1330)
		    data = iRecord.getString("[0x0054][0x1330]");
		    if (data == null) {
			try{ // get off last "/", extract appended number
			    String p = iRecord.getString("[0x0004][0x1500]");
			    int kk = p.lastIndexOf("/");
			    int ll = p.lastIndexOf("\\");
			    if (ll > kk) kk = ll;
			    kk = Integer.parseInt(p.substring(kk + 1).trim());
			    data = "" + kk;
			} catch (Exception e) {}
		    }
		}

		if (data == null && series != null) // try series level
		    data = series.getString(s);
		if (data == null && study != null) // try study level
		    data = study.getString(s);
		if (data == null && patient != null) // try patient
		    data = patient.getString(s);


		// Hex text such as "0x1A" in a tag that DicomDict marks as integer is shown in decimal,
		// here "26"; text that cannot be parsed is left as it is.
		if (data != null && data.startsWith("0x") &&
		    DicomDict.isInteger(s)) {
		    try { // convert to integer representation
			int hex = Integer.parseInt(data.substring(2),
						   16);
			data = "" + hex;
		    } catch (Exception e) {}
		}

		line += ListFields.padField(data, lf.getFieldWidthAt(j));
	    }
	    images.addElement(line);
	}
    }

    /**
     * Get offsets of continuous records.
     */
    private Vector allRecords(int offset) {
	// Offsets are collected in list order.
	return allRecords(offset, new Vector());
    }

    /**
     * Get offsets of continuous records.
     */
    private Vector allRecords(int offset, Vector v) {
	// Follows each record's next offset (0004,1400) until it is 0 or negative; in a DICOM
	// directory 0 ends a list. Each visited record is decoded and cached by getSequenceItem.
	while (offset > 0) {
	    v.addElement(new Integer(offset));
	    Hdr record = getSequenceItem(offset);
	    offset = record.getInteger("[0x0004][0x1400]");
	}
	return v;
    }

    /**
     * Get offsets of study records with matching UID's.
     */
    private Vector allStudyRecords(int offset, Vector v, String key) {
	// Like allRecords, but keeps only records whose trimmed Study UID equals key. The whole list
	// is still walked, so all matches are returned.
	while (offset > 0) {
	    Hdr record = getSequenceItem(offset);
	    String key2 = record.getString("[0x0020][0x000d]");
	    
	    if(key2 != null)
		key2 = key2.trim();
	    
	    if(key.equals(key2))
		v.addElement(new Integer(offset));

	    offset = record.getInteger("[0x0004][0x1400]");
	}
	return v;
    }

    /**
     * Return a sequence item.
     */
    private Hdr getSequenceItem(int offset) 
	throws ArrayIndexOutOfBoundsException {

	// Decoded items are cached by offset for the life of the instance. Every navigation method
	// goes through here, so repeated walks decode each record only once.
	String str = "" + offset;
	Hdr item = (Hdr) itemCache.get(str);
	if (item != null)
	    return item;

	item = new Hdr();
	MessageItem mitem = new MessageItem(explicitVR, bigEndian);
	// Decodes exactly one item, starting at offset in the raw file bytes sop.
	mitem.decodeSequence(null, sop, offset, 1, false);
	mitem.writeKVPs(item);

	itemCache.put(str, item);

	return item;

    }

    /**
     * List all the modalities in a study (inefficient, use sparingly).
     */
    private String listModalitiesInStudy(String studyUID) {

	// Returns the distinct Modality values of the study's series joined with commas, such as
	// "CT,MR"; it returns "" when the lookup fails or there are no series.
	String modalities = "";

	int[] studyOffsets = null;
	
	try {
	    studyOffsets = getStudyOffsets(studyUID);
	} catch (Exception e) {
	    return modalities;
	}

	for (int i = 0; i < studyOffsets.length; i++) {
	    
	    Hdr study = getSequenceItem(studyOffsets[i]);
	    String str = study.getString("[0x0020][0x000d]");
	    if (str != null)
		str = str.trim();
	    
	    if (studyUID.equals(str)) {
		
		// Go to all child records (series)
		int child = study.getInteger("[0x0004][0x1420]");
		Vector series = allRecords(child);
		
		for (int j = 0; j < series.size(); j++) {
		    
		    Hdr sRecord = getSequenceItem
			(((Integer) series.elementAt(j)).intValue());
		    String mod = sRecord.getString("[0x0008][0x0060]");
		    if (mod != null && modalities.indexOf(mod) < 0)
			if (modalities.length() == 0)
			    modalities = mod;
			else
			    modalities = modalities + "," + mod;
		}
	    }
	}

	return modalities;
    }

    /**
     * Add a record to this directory.
     * @param fileName the image file.
     */
    public boolean addRecord(String fileName) {

	
	try {
	    // The image file must sit under the DICOMDIR's folder, and its path relative to that
	    // folder becomes the file ID.
	    String dpath = new File(path).getParent();

	    // With path "/d/DICOMDIR", fileName "/d/S1/IM1" passes and gives rpath "S1\\IM1"; "/e/IM1"
	    // is rejected.
	    if (!fileName.startsWith(dpath + File.separator)) {
		NCaseUI.trace("DicomDir", "addRecord not in path "
			      + dpath + " <" + fileName + ">", 2);
		return false;
	    }

	    // the file ID: path components separated by \, without a leading one
	    String rpath = fileName.substring(dpath.length() + 1).replace(File.separatorChar, '\\');

	    DicomHdr hdr = new DicomHdr(fileName);

	    String studyUID = hdr.getString("[0x0020][0x000d]");
	    if (studyUID == null) {
		NCaseUI.trace("DicomDir", "addRecord no Study UID <"
			      + fileName + ">", 2);
		return false;
	    }

	    // rootCache is created at the first file that has a study UID; flush refuses to run while
	    // it is null or empty.
	    if (rootCache == null)
		rootCache = new Hashtable();

	    // Patients are keyed by study UID, so each distinct study gets its own PATIENT record
	    // holding exactly one STUDY, even when two studies share a patient.
	    DirectoryRecord patient = (DirectoryRecord)
		rootCache.get(studyUID);

	    DirectoryRecord study;
	    if (patient == null) {
		patient = new DirectoryRecord("PATIENT", hdr, rpath);
		rootCache.put(studyUID, patient);
		study = new DirectoryRecord("STUDY", hdr, rpath);
		patient.addChildRecord(studyUID, study);	    
	    } else {
		// A patient found here was created together with its study child, so the lookup returns
		// that study.
		study = patient.getChildRecord(studyUID);
	    }

	    String seriesUID = hdr.getString("[0x0020][0x000e]");
	    if (seriesUID == null) {
		NCaseUI.trace("DicomDir", "addRecord no SERIES UID <"
			      + fileName + ">", 2);
		return false;
	    }

	    // Series are keyed by series UID within their study, and a new one is created from this
	    // file's header.
	    DirectoryRecord series = study.getChildRecord(seriesUID);
	    if (series == null) {
		series = new DirectoryRecord("SERIES", hdr, rpath);
		study.addChildRecord(seriesUID, series);
	    }

	    String instanceUID = hdr.getString("[0x0008][0x0018]");
	    if (instanceUID == null) {
		NCaseUI.trace("DicomDir", "addRecord no INSTANCE UID <"
			      + fileName + ">", 3);
		// A file without a SOP Instance UID gets a key from DicomDict.uniqueInstanceID(fileName).
		instanceUID = DicomDict.uniqueInstanceID(fileName);
	    }

	    DirectoryRecord image = series.getChildRecord(instanceUID);
	    // A repeated instance UID is only traced, and the call still returns true.
	    if (image == null) {
		series.addChildRecord(instanceUID, 
				      new DirectoryRecord("IMAGE", hdr, rpath));
	    } else {
		NCaseUI.trace("DicomDir", "addRecord repeated INSTANCE UID <"
			      + fileName + ">", 3);
	    }

	} catch (Exception e) {
	    // Any exception, such as an unreadable header, is traced and reported as false.
	    NCaseUI.trace("DicomDir", "addRecord:" + e, 2);
	    return false;
	}

	return true;
    }

    /**
     * Flush out the directory.
     */
    public void flush() throws IOException {
	// Uses "DicomDir" as the File-set ID.
	flush("DicomDir");
    }

    /**
     * Flush out the directory.
     */
    public void flush(String fileSetId) throws IOException {

	// There is nothing to write without at least one added record, and path is the file to write.
	if (rootCache == null || rootCache.size() < 1)
	    throw new IOException("DicomDir - flush empty dir");

	if (path == null)
	    throw new IOException("DicomDir - flush no path");

	// v lists every patient, then every study, then every series, then every image, each level
	// gathered through the same Hashtable enumerations. The children of one parent are therefore
	// adjacent and in the order getChildren yields. addDirectoryOffsets depends on this to step
	// from one sibling item to the next.
	Vector v = new Vector();

	// patients
	Enumeration e = rootCache.elements();
	while (e.hasMoreElements()) {
	    v.addElement((DirectoryRecord) e.nextElement());
	}

	// studies
	e = rootCache.elements();
	while (e.hasMoreElements()) {
	    DirectoryRecord p = (DirectoryRecord) e.nextElement();
	    Enumeration e1 = p.getChildren();
	    while (e1.hasMoreElements()) {
		v.addElement((DirectoryRecord) e1.nextElement());
	    }
	}

	// series
	e = rootCache.elements();
	while (e.hasMoreElements()) {
	    DirectoryRecord p = (DirectoryRecord) e.nextElement();
	    Enumeration e1 = p.getChildren();
	    while (e1.hasMoreElements()) {
		DirectoryRecord s = (DirectoryRecord) e1.nextElement();
		Enumeration e2 = s.getChildren();
		while (e2.hasMoreElements()) {
		    v.addElement((DirectoryRecord) e2.nextElement());
		}
	    }
	}

	// images
	e = rootCache.elements();
	while (e.hasMoreElements()) {
	    DirectoryRecord p = (DirectoryRecord) e.nextElement();
	    Enumeration e1 = p.getChildren();
	    while (e1.hasMoreElements()) {
		DirectoryRecord s = (DirectoryRecord) e1.nextElement();
		Enumeration e2 = s.getChildren();
		while (e2.hasMoreElements()) {
		    DirectoryRecord se = (DirectoryRecord) e2.nextElement();
		    Enumeration e3 = se.getChildren();
		    while (e3.hasMoreElements()) {
			    v.addElement((DirectoryRecord)e3.nextElement());
		    }		    
		}
	    }
	}

	// Properly construct the directory sequence
	addSequence("[0x0004][0x1220]", v);
	// (0004,1130) is the File-set ID.
	put("[0x0004][0x1130]", fileSetId);
	
	// Write a dummy header to get size of header (must do this twice!) 
	putInteger("[0x0004][0x1200]", 0);
	// The offset elements are first set to zero so the bytes can be serialized and item positions
	// measured; addDirectoryOffsets then writes the real values.
	putInteger("[0x0004][0x1202]", 0);
	putInteger("[0x0004][0x1212]", 0);

	// IOD is cleared so that serializeIOD rebuilds it from the current elements.
	IOD = null; // reset and regenerate IOD
	byte[] bytes = serializeIOD(true, false, false);
	addDirectoryOffsets(bytes, v);

	// Generate the bytes again after offsets were inserted
	IOD = null; // reset and regenerate IOD
	bytes = serializeIOD(true, false, false);

	// Flush to file
	if (path.endsWith("criDmoiD")) {
	    // For a path with that suffix, the bytes are gzipped through a 16384-byte buffer and
	    // passed through Encoding.encode. They are then prefixed with a one-line text header
	    // holding the id from DicomDict.uniquePatientID without its first two characters.
	    MemoryOutputStream mos = new MemoryOutputStream();
	    GZIPOutputStream out = new GZIPOutputStream
		(new BufferedOutputStream(mos), 16384);
	    out.write(bytes);
	    out.flush();
	    out.close();
	    bytes = Encoding.encode(mos.getOutput());

	    String patID = DicomDict.uniquePatientID(this).substring(2);
	    byte[] header = ("=======Begin Encrypted Data @#<" +
			     patID + ">=====\n").getBytes();
	    byte[] newbytes = new byte[header.length + bytes.length];
	    System.arraycopy(header, 0, newbytes, 0, header.length);
	    System.arraycopy(bytes, 0, newbytes, header.length, bytes.length);
	    bytes = newbytes;
	}

	// The file is truncated before writing, so a shorter directory leaves no old bytes at the end;
	// raf is closed even if the write fails.
	RandomAccessFile raf = new RandomAccessFile(path, "rw");
	try {
	    raf.setLength(0);
	    raf.write(bytes);
	} finally {
	    raf.close();
	}
    }

    /**
     * Fill in the next/child record offsets of the directory sequence.
     */
    private void addDirectoryOffsets(byte[] bytes, Vector v) throws IOException {

	// Parses the first serialization up to the directory sequence. Its stop pointer must sit on
	// the (0004,1220) tag, which is checked below.
	DicomHdr hd = new DicomHdr(bytes, 8, "[0x0004][0x1220]");

	int offset = hd.getStopPtr();

	String tag = MessageItem.tagToString(bytes, offset, false);
	if (!"[0x0004][0x1220]".equals(tag))
	    throw new IOException("DicomDir 1st Directory Record Not Found");

	MessageItem.getTagIntValue(bytes, offset + 4, false);

	// Since we are using explicit VR
	offset = offset + 8;

	// offset is now the absolute file position of the sequence's first item, and every position
	// inside seq is added to it. It is also the first root record, because patients come first in
	// v.
	putInteger("[0x0004][0x1200]", offset);

	// Absolute offset of the last patient record
	int absoluteOffset = offset;

	byte[] seq = (byte[]) get("[0x0004][0x1220]");

	// pos walks the patient items in seq, and nth counts the records taken from v. record holds
	// the position of the previous patient's next-offset value until the following patient's
	// position is known.
	int pos = 0, nth = 0, record = -1;

	// Iterate through patient records
      patient:
	while (pos < seq.length && nth < v.size()) {

	    DirectoryRecord patRecord = (DirectoryRecord) v.elementAt(nth++);
	    // Patients lead v, so the first entry that is not PATIENT ends the patient walk.
	    if (!"PATIENT".equals(patRecord.getLevel()))
		break;
	    absoluteOffset = offset + pos;
	    if (record > 0) { // second patient
		// Offsets are written little-endian into four bytes: 0x00012345 is stored as 45 23 01 00.
		seq[record  ] = (byte) (absoluteOffset & 0xff);
		seq[record+1] = (byte) ((absoluteOffset >> 8) & 0xff);
		seq[record+2] = (byte) ((absoluteOffset >> 16) & 0xff);
		seq[record+3] = (byte) ((absoluteOffset >> 24) & 0xff);
		record = -1;
	    }

	    if (!"[0xfffe][0xe000]".equals
		(MessageItem.tagToString(seq, pos, false)))
		throw new IOException
		    ("DicomDir Missing SQ item @" + pos);

	    // Each item opens with an 8-byte item tag and length and ends with an 8-byte item
	    // delimiter (fffe,e00d); endPatient points just past that delimiter.
	    pos = pos + 8; // after sequence item tag and size
	    int endPatient = MessageItem.findNextOccurence
		(seq, pos, "[0xfffe][0xe00d]", false);
	    if (endPatient < 0)
		throw new IOException
		    ("DicomDir Unterminated SQ item @" + pos);
	    endPatient += 8;
	    // Value positions of the next (0004,1400) and child (0004,1420) offsets are the tag
	    // position plus eight, skipping tag, VR and length.
	    record = MessageItem.findNextOccurence
		(seq, pos, "[0x0004][0x1400]", false);
	    if (record > 0)
		record += 8;
	    int study0 = MessageItem.findNextOccurence
		(seq, pos, "[0x0004][0x1420]", false);
	    if (study0 > 0)
		study0 += 8;
	    // A patient item without a child-offset element gets no child link and is stepped over.
	    if (study0 < 0) { // no study
		pos = endPatient;
		continue patient;
	    } 

	    int patNthStudy = 0;
	    int studyNth = -1;

	    Enumeration enum1 = patRecord.getChildren();
	    int numStudies = patRecord.getNumChildren();
	    if (enum1.hasMoreElements()) { // there is a first study record
		// The index of the first study in v, turned into a byte position by findNthItem, is where
		// this patient's studies begin in seq.
		patNthStudy = v.indexOf((DirectoryRecord) enum1.nextElement());
		if (patNthStudy < 0)
		    throw new IOException("DicomDir internal error");
		studyNth = findNthItem(seq, patNthStudy);
		if (studyNth < 0)
		    throw new IOException("DicomDir internal study error");
	    }

	    if (studyNth > 0) { // first study found
		if (study0 > 0) {
		    // The patient's child offset gets the absolute position of its first study.
		    int first = offset + studyNth;
		    seq[study0  ] = (byte) (first & 0xff);
		    seq[study0+1] = (byte) ((first >> 8) & 0xff);
		    seq[study0+2] = (byte) ((first >> 16) & 0xff);
		    seq[study0+3] = (byte) ((first >> 24) & 0xff);
		    study0 = -1;
		}

		// Iterate through studies
		int studyNext = -1;
		// One patient's studies are adjacent in seq, so each later study is the item after the
		// previous one's delimiter. At the top of each pass, the previous study's next offset gets
		// the current study's position.
		enum1 = patRecord.getChildren();
	      force_study:
		for (int iStudy = 0; iStudy < numStudies; iStudy++) {

		    if (studyNext > 0) {
			int next = offset + studyNth;
			seq[studyNext  ] = (byte) (next & 0xff);
			seq[studyNext+1] = (byte) ((next >> 8) & 0xff);
			seq[studyNext+2] = (byte) ((next >> 16) & 0xff);
			seq[studyNext+3] = (byte) ((next >> 24) & 0xff);
			studyNext = -1;
		    }

		    if (!"[0xfffe][0xe000]".equals
			(MessageItem.tagToString(seq, studyNth, false)))
			throw new IOException
			    ("DicomDir Missing Study item @" + studyNth);

		    studyNth = studyNth + 8; // after sequence item tag and size
		    int endStudy = MessageItem.findNextOccurence
			(seq, studyNth, "[0xfffe][0xe00d]", false);
		    // A study item with no delimiter ends this patient's studies.
		    if (endStudy < 0)
			break;
		    endStudy += 8;
		    studyNext = MessageItem.findNextOccurence
			(seq, studyNth, "[0x0004][0x1400]", false);
		    if (studyNext > 0)
			studyNext += 8; //skip tag & size
		    int series0 = MessageItem.findNextOccurence
			(seq, studyNth, "[0x0004][0x1420]", false);
		    if (series0 > 0)
			series0 += 8;
		    // A study item without a child-offset element is stepped over with no series links.
		    if (series0 < 0){
			// study record has no series
			studyNth = endStudy;
			continue force_study;
		    }		

		    int studyNthSeries = 0;
		    int seriesNth = -1;
		    
		    // The study's DirectoryRecord is taken in the same enumeration order that built v,
		    // which keeps each record in step with its item.
		    DirectoryRecord studyRecord = 
			(DirectoryRecord) enum1.nextElement();
		    Enumeration enum2 = studyRecord.getChildren();
		    int numSeries = studyRecord.getNumChildren();
		    //skip the series section if num series 0
		    if (enum2.hasMoreElements()) { // there is a series
			studyNthSeries = 
			    v.indexOf((DirectoryRecord) enum2.nextElement());
			if (studyNthSeries < 0)
				throw new IOException("DicomDir internal error");
			seriesNth = findNthItem(seq, studyNthSeries);
			if (seriesNth < 0)
			    throw new IOException("DicomDir internal series error");
		    }
		    if(seriesNth > 0){
			if (series0 > 0) {
			    // The study's child offset gets the absolute position of its first series, found
			    // the same way as the first study.
			    int first = offset + seriesNth;
			    seq[series0  ] = (byte) (first & 0xff);
			    seq[series0+1] = (byte) ((first >> 8) & 0xff);
			    seq[series0+2] = (byte) ((first >> 16) & 0xff);
			    seq[series0+3] = (byte) ((first >> 24) & 0xff);
			    series0 = -1;
			}
			int seriesNext = -1;

			// Iterate through series
			enum2 = studyRecord.getChildren();
		      force_series:
			for (int iSeries = 0; iSeries < numSeries; iSeries++) {

			    // Series are chained like studies: each pass points the previous series' next
			    // offset at the current one.
			    if (seriesNext > 0) {
				int next = offset + seriesNth;
				seq[seriesNext  ] = (byte) (next & 0xff);
				seq[seriesNext+1] = (byte) ((next >> 8) & 0xff);
				seq[seriesNext+2] = (byte) ((next >> 16) & 0xff);
				seq[seriesNext+3] = (byte) ((next >> 24) & 0xff);
				seriesNext = -1;
			    }


			    if (!"[0xfffe][0xe000]".equals
				(MessageItem.tagToString(seq, seriesNth, false)))
				throw new IOException
				    ("DicomDir Missing Series item @" + seriesNth);

			    seriesNth = seriesNth + 8; // after sequence item tag and size
			    int endSeries = MessageItem.findNextOccurence
				(seq, seriesNth, "[0xfffe][0xe00d]", false);
			    if (endSeries < 0)
				break;
			    endSeries += 8;
			    seriesNext = MessageItem.findNextOccurence
				(seq, seriesNth, "[0x0004][0x1400]", false);
			    if (seriesNext > 0)
				seriesNext += 8; //skip tag & size
			    int image0 = MessageItem.findNextOccurence
				(seq, seriesNth, "[0x0004][0x1420]", false);
			    if (image0 > 0)
				image0 += 8;
			    if (image0 < 0){
				// series record has no images
				seriesNth = endSeries;
				continue force_series;
			    }		

			    int studyNthImage = 0;
			    int imageNth = -1;

			    DirectoryRecord seriesRecord = 
				(DirectoryRecord) enum2.nextElement();
			    Enumeration enum3 = seriesRecord.getChildren();
			    int numImages = seriesRecord.getNumChildren();
			    if (enum3.hasMoreElements()) { // there is an image
				studyNthImage = 
				    v.indexOf((DirectoryRecord) enum3.nextElement());
				if (studyNthImage < 0)
				    throw new IOException("DicomDir internal image error");
				imageNth = findNthItem(seq, studyNthImage);
				if (imageNth < 0)
				    throw new IOException("DicomDir internal image error");
			    }
			    
			    if(imageNth > 0){
				if (image0 > 0) {
				    // The series' child offset gets the absolute position of its first image.
				    int first = offset + imageNth;
				    seq[image0  ] = (byte) (first & 0xff);
				    seq[image0+1] = (byte) ((first >> 8) & 0xff);
				    seq[image0+2] = (byte) ((first >> 16) & 0xff);
				    seq[image0+3] = (byte) ((first >> 24) & 0xff);
				    image0 = -1;
				}
				int imageNext = -1;

				// Iterate through Images
				for (int iImage = 0; iImage < numImages; iImage++) {
				    // Images are chained like studies and series, but they have no children, so
				    // only their next offsets are written.
				    if (imageNext > 0) {
					int next = offset + imageNth;
					seq[imageNext  ] = (byte) (next & 0xff);
					seq[imageNext+1] = (byte) ((next >> 8) & 0xff);
					seq[imageNext+2] = (byte) ((next >> 16) & 0xff);
					seq[imageNext+3] = (byte) ((next >> 24) & 0xff);
					imageNext = -1;
				    }
				    if (!"[0xfffe][0xe000]".equals
					(MessageItem.tagToString(seq, imageNth, false)))
					throw new IOException
					    ("DicomDir Missing Image item @" + imageNth);
				    
				    imageNth = imageNth + 8; // after sequence item tag and size
				    int endImage = MessageItem.findNextOccurence
					(seq, imageNth, "[0xfffe][0xe00d]", false);
				    if (endImage < 0) 
					break;
				    
				    endImage += 8;
				    imageNext = MessageItem.findNextOccurence(seq, imageNth, "[0x0004][0x1400]", false);
				    if (imageNext > 0)
					imageNext += 8; //skip tag & size				
				    imageNth = endImage;				
				}
			    }
			    seriesNth = endSeries;    
			    
			}
		    }
		    studyNth = endStudy;		
		}
	    }
	    if (endPatient <= 0)
		break patient;
	    pos = endPatient;
	}
	// (0004,1202) gets the position of the last patient item visited; with one patient it equals
	// the first-record offset.
	putInteger("[0x0004][0x1202]", absoluteOffset);
    }

    public void dispose(){
	// After the superclass releases its data, the caches and built records are dropped as well.
	super.dispose();
	rootDir = null;
	studyCache = null;
	patCache = null;
	itemCache = null;
	rootCache = null;
    }

    /**
     * Check that a referenced file path does not step above its base folder.
     */
    private static boolean isWithinBase(String rel) {
	// Splits on both / and \ so IDs in either style are checked. "S1\\..\\X" fails, while
	// "S1\\IM..1" passes, since only whole components are compared.
	String[] parts = rel.split("[/\\\\]");
	for (int i = 0; i < parts.length; i++) {
	    if ("..".equals(parts[i].trim()))
		return false;
	}
	return true;
    }

    /**
    * Find n-th item.
    */
    private int findNthItem(byte[] seq, int n) {

	// Returns the byte position in seq of item n (counting from 0) by skipping n items through
	// their delimiters; n 0 gives 0. It returns -1 if a non-item tag or the end of seq comes
	// first.
	int pos = 0, nth = 0;
	while (pos < seq.length && n > nth) {

	    if (!"[0xfffe][0xe000]".equals
		(MessageItem.tagToString(seq, pos, false)))
		return -1;
	    pos = pos + 8; // after sequence item tag and size
	    int end = MessageItem.findNextOccurence
		(seq, pos, "[0xfffe][0xe00d]", false);
	    if (end < 0)
		break;
	    end += 8;
	    pos = end;
	    nth++;
	}
	if (n == nth) // pos points to n-th item
	    return pos;
	else
	    return -1;
    }

    /**
     * Gets the SOP Class UID for this file.
     */
    protected String getSopClass(){
	// This is the Media Storage Directory Storage SOP Class UID, the class of a DICOMDIR.
	return "1.2.840.10008.1.3.10";
    }
    

    /**
     * The directory file does not contain image data.
     */
    protected boolean getImageDataIncluded(){
	// A directory holds records only, no pixel data.
	return false;
    } 
    

    /**
     * One record being built for flush. Parallel tags and values vectors hold its elements in
     * write order, children maps UIDs to lower-level records, and level holds the record type.
     */
    private class DirectoryRecord implements Dicomizable {

	private String level;

	private Vector tags = new Vector();
	private Vector values = new Vector();

	private Hashtable children = new Hashtable();

	public DirectoryRecord(String level, Hdr hdr, String rpath) {
	    this.level = level;

	    // Offset
	    tags.addElement("[0x0004][0x1400]");
	    // Next and child offsets start as four zero bytes and are filled in by addDirectoryOffsets
	    // after serialization.
	    values.addElement(new byte[4]);

	    // In-use flag, report as not deleted
	    tags.addElement("[0x0004][0x1410]");
	    // The in-use flag is 0xFFFF, stored low byte first.
	    byte bdata[] = new byte[2]; // LSB first
	    bdata[1] = (byte) 0xFF;
	    bdata[0] = (byte) 0xFF;
	    values.addElement(bdata);

	    // Child Offset
	    tags.addElement("[0x0004][0x1420]");
	    values.addElement(new byte[4]);

	    // Level
	    tags.addElement("[0x0004][0x1430]");       
	    values.addElement(level);
	    
	    // A missing instance UID defaults to DicomDict.uniqueInstanceID(hdr), and a missing SOP
	    // class gives "".
	    String originalInstanceUID = hdr.getString("[0x0008][0x0018]",
						       DicomDict.uniqueInstanceID(hdr));
	    String originalSopClassUIDStr = hdr.getString("[0x0008][0x0016]",
							  "");

	    if ("IMAGE".equals(level)) {
			// Only IMAGE records carry the file ID, even though every level receives rpath.
			String str = rpath;

		// Referenced file path
		tags.addElement("[0x0004][0x1500]");
		values.addElement(str);

		// referenced SOP Class UID
		tags.addElement("[0x0004][0x1510]");
		values.addElement(originalSopClassUIDStr);

		// referenced SOP Instance UID
		tags.addElement("[0x0004][0x1511]");
		values.addElement(originalInstanceUID);

		// transfer syntax UID - Always Little Endian Explicit
		tags.addElement("[0x0004][0x1512]");
		// The transfer syntax is fixed rather than read from the image file.
		values.addElement("1.2.840.10008.1.2.1");
	    }

	    if ("PATIENT".equals(level)) {
		// Patient Name
		String pn = hdr.getString("[0x0010][0x0010]", "");
		tags.addElement("[0x0010][0x0010]");
		values.addElement(pn);

		// Patient ID
		pn = hdr.getString("[0x0010][0x0020]", "");
		tags.addElement("[0x0010][0x0020]");
		values.addElement(pn);

		// Patient Birthday, only if numeric and positive
		pn = hdr.getString("[0x0010][0x0030]");
		// The birth date is kept only if the whole string parses as a positive int. "19700101" is
		// kept; a missing value or "1970-01-01" is dropped.
		try {
		    int year = Integer.parseInt(pn);
		    if (year > 0) {
			tags.addElement("[0x0010][0x0030]");
			values.addElement(pn);
		    }
		} catch (Exception e){}

		// Patient Sex
		pn = hdr.getString("[0x0010][0x0040]", "");
		tags.addElement("[0x0010][0x0040]");
		values.addElement(pn);

		// study children added


	    } else if ("STUDY".equals(level)) {
		// Study Date
		String s = hdr.getString("[0x0008][0x0020]", "");
		tags.addElement("[0x0008][0x0020]");
		values.addElement(s);

		// Study Time
		s = hdr.getString("[0x0008][0x0030]", "");
		tags.addElement("[0x0008][0x0030]");
		values.addElement(s);

		// Accession Number
		s = hdr.getString("[0x0008][0x0050]", "");
		tags.addElement("[0x0008][0x0050]");
		values.addElement(s);
		
		// Study Description
		s = hdr.getString("[0x0008][0x1030]", "");
		tags.addElement("[0x0008][0x1030]");
		values.addElement(s);

		// study UID
		s = hdr.getString("[0x0020][0x000d]", 
				  DicomDict.uniqueInstanceID(hdr));
		tags.addElement("[0x0020][0x000d]");
		values.addElement(s);

		// study ID
		s = hdr.getString("[0x0020][0x0010]", ++nth + "");
		tags.addElement("[0x0020][0x0010]");
		values.addElement(s);

		// series children added

	    } else if ("SERIES".equals(level)) {

		// Series Date
		String s = hdr.getString("[0x0008][0x0021]", "");
		tags.addElement("[0x0008][0x0021]");
		values.addElement(s);

		// Series Time
		s = hdr.getString("[0x0008][0x0031]", "");
		tags.addElement("[0x0008][0x0031]");
		values.addElement(s);

		// modality
		s = hdr.getString("[0x0008][0x0060]", "OT");
		tags.addElement("[0x0008][0x0060]");
		values.addElement(s);

		// Series Description
		s = hdr.getString("[0x0008][0x103e]", "");
		tags.addElement("[0x0008][0x103e]");
		values.addElement(s);
				
		// Body part examined
		s = hdr.getString("[0x0018][0x0015]", "");
		tags.addElement("[0x0018][0x0015]");
		values.addElement(s);
		
		// series UID
		s = hdr.getString("[0x0020][0x000e]", 
				  DicomDict.uniqueInstanceID(hdr));
		tags.addElement("[0x0020][0x000e]");
		values.addElement(s);

		// series number - Pseudo unique
		s = hdr.getString("[0x0020][0x0011]", ++nth + "");
		tags.addElement("[0x0020][0x0011]");
		values.addElement(s);

		// image children added

	    } else { // image level

		// referenced SOP Class UID
		tags.addElement("[0x0008][0x0016]");
		values.addElement(originalSopClassUIDStr);

		// referenced SOP Instance UID
		tags.addElement("[0x0008][0x0018]");
		values.addElement(originalInstanceUID);

		// instance number
		String s = hdr.getString("[0x0020][0x0013]", "");
		tags.addElement("[0x0020][0x0013]");
		values.addElement(s);


		// number of frames
		s = hdr.getString("[0x0028][0x0008]");
		if (s != null) {
		    tags.addElement("[0x0028][0x0008]");
		    values.addElement(s);
		} 


		// rows
		int r = hdr.getInteger("[0x0028][0x0010]");
		tags.addElement("[0x0028][0x0010]");
		byte[] bytes = new byte[2]; // LSB first
		bytes[0] = (byte) (r & 0xFF);
		bytes[1] = (byte) ((r >> 8) & 0xFF);
		values.addElement(bytes);

		// columns
		r = hdr.getInteger("[0x0028][0x0011]");
		tags.addElement("[0x0028][0x0011]");
		bytes = new byte[2]; // LSB first
		bytes[0] = (byte) (r & 0xFF);
		bytes[1] = (byte) ((r >> 8) & 0xFF);
		values.addElement(bytes);


		// image ID
		s = hdr.getString("[0x0054][0x0400]");
		if (s != null) {
		    tags.addElement("[0x0054][0x0400]");
		    values.addElement(s);
		} 

	    }
	}

	/**
	 * Tag i pairs with value i of getDicomValues.
	 */
	public String[] getDicomTags() {

	    String[] str = new String[tags.size()];
	    for (int i = 0; i < str.length; i++)
		str[i] = (String) tags.elementAt(i);
	    return str;
	}
	
	public Object[] getDicomValues() {

	    Object[] data = new Object[values.size()];
	    for (int i = 0; i < data.length; i++)
		data[i] = (Object) values.elementAt(i);
	    return data;
	}

	/**
	 * Children are keyed by UID, and adding the same key again replaces the earlier child.
	 */
	public void addChildRecord(String b, DirectoryRecord child) {
	    children.put(b, child);
	}

	public DirectoryRecord getChildRecord(String b) {
	    return (DirectoryRecord) children.get(b);
	}

	/**
	 * Hashtable enumeration order; flush and addDirectoryOffsets both walk it and need the same
	 * order from an unchanged table.
	 */
	public Enumeration getChildren() {
	    return children.elements();
	}

	public int getNumChildren(){
	    return children.size();
	}

	public String getLevel() {
	    return level;
	}

	public String toString() {
	    // Lists level, child count and raw values for tracing.
	    return "DirectoryRecord[" + level + "," + children.size() + ": " + values + "]";
	}
    }
}
