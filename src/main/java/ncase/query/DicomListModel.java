package ncase.query;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import ncase.dicom.DicomException;
import ncase.dicom.DicomFileEditor;
import ncase.dicom.DicomListener;
import ncase.dicom.DicomPDU;
import ncase.dicom.DicomServiceManager;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.ProtocolUI;
import ncase.util.RaidStatus;
import ncase.util.TextFile;

/** The DicomListModel class contains methods that respond to user requests
 * for a list of dataset information. This class may be sub-classed to support
 * other services that offer listing information
 */

public abstract class DicomListModel extends DefaultListModel
		implements DicomListener, DataFileListener {
	
	/** Instructs the model to download a list of Patients.*/
	public static final String VALUE_PROCESS_DICOM_LIST_PATIENTS = "dicom_list_patients";
	
    /** Instructs the model to download a list of Studies.*/
	public static final String VALUE_PROCESS_DICOM_LIST_STUDIES = "dicom_list_studies";

    /** Instructs the model to download a list of Series.*/
	public static final String VALUE_PROCESS_DICOM_LIST_SERIES = "dicom_list_series";

    /** Instructs the model to download a list of Images.*/
	public static final String VALUE_PROCESS_DICOM_LIST_IMAGES = "dicom_list_images";

    /** Instructs the model to download a list of Studies using a DICOM 
     * server. */
     	public static final String VALUE_PROCESS_DICOM_S_LIST_STUDIES = 
     			"dicom_s_list_studies";

	/** Provides a replacement list of fields for the Study Root query.
	 * This list represents the UNION of the Patient Root and Study Root.
	 */
	public static String[] studyRootNames = { "Patient Name",
			"Patient ID", "Study ID",
			"Accession Number",
			"Study Date",
			"Sex",
			"DOB",
			"Study UID",
			"Modalities",
			"Source",
			"AEs", "Procedure",
			"Study Description",
			"Study Status", "Study Time",
			"Path" };
	/**
	 * Start and end columns for each entry of studyRootNames, in the same order, so the two arrays
	 * must stay the same length. Each range starts one past the previous end, so the columns are
	 * contiguous. findStudyUID uses this layout to read the rows of studydb.hd.
	 */
	public static String[] studyRootFields = {"0,29","30,51","52,71","72,91",
		"92,101","102,105","106,116","117,216","217,236","237,286","287,326",
		"327,346","347,410","411,426","427,438","439,638"};
     
    //members
	
	/** The host server. */
	protected String host = "localhost";
	/** The host port. */
	protected int port = 104;
	/** The calling (source) AE title. */
	protected String callingAE = "PJ_SCU";
	/** The called (destination) AE title. */
	protected String calledAE = "PJ_SCP";
	/** The socket */
	protected Socket socket;
	/** Specified which Root is bing used. If true, then a Patient Root search will be
	 * done. */
	protected boolean patientRootQuery;
	
	//private values
	private ProgressInfo progress;
	
	/** The DICOM service for communication with the DICOM server */
	protected DicomServiceManager myService;
	/** True if the delete permissions have been checked */
	protected boolean hasReadRights = false;
	/** True if the deletion of instances is permitted */
	protected boolean canDeleteInstances;
	
	/** This flag indicates that dots should be stripped from the UID string
	 * while creating the storage path.
	 */
    protected boolean UIDstripdots;
	/** This field indicates the desired length of the storage path.
	 */
    protected int UIDpathlength;
    /** The reference dicomdir from which this model is freestanding */
    protected DicomDir dicomDir;
    /** The data edit listener for this model */
    private EditListener edListener;
    /** A vaguely linear guess at the percentage order of the task
     * that has been done. This is most useful for the query.
     */
    protected int percentThru;
	
    //Statics
    /** The optional root to be searched for files. If null the local
     * storage roots are used.
     */
    protected static String studyRoot = null;
	
	/** This used to foster the regular (one sec) tick notification in reader
	 * timeouts */
    private long lasttick = 0;
    /** If the query returns a modest number of items this is the total */
    private int lasttidemark = 0;

    /** Contructor for a new DicomListModel.
     * @param serverUrl The URL of the location of determine the location of
     * the DICOM server and associated parameters. These are in the format
     * dicom://localhost/destination_ae/source_ae .
     * @param properties Any additional properties.
     */
	public DicomListModel(String serverUrl, Hashtable properties) {
		this (serverUrl, properties, false);
	}	

    /** Constructor for a new DicomListModel.
     * @param serverUrl The URL of the location.
     * @param properties Any additional properties.
     * @param patientRootQuery This flag indicates that a Patient Root query is to 
     * be done, the default is a Study Root query.
     */
	public DicomListModel(String serverUrl, Hashtable properties,
			boolean patientRootQuery) {
		super(serverUrl, properties);

		//check if local file system
		this.patientRootQuery = patientRootQuery;
		// A null URL (the local archive), "path" and file URLs keep the default host, port and AE
		// titles and skip the parsing below.
		if (serverUrl == null || serverUrl.equalsIgnoreCase("path") ||
				isFileURL(serverUrl))
			return;
		
		//Do some parsing...
		try {
			//split up the serverUrl
			int lastSlash, startHost;
			startHost = serverUrl.indexOf("://") + 3;
			// With no slash after the host, lastSlash is -1, the substring throws, and all fields
			// keep their earlier values.
			lastSlash = serverUrl.indexOf("/", startHost);
			host = serverUrl.substring(startHost, lastSlash);
			int colon;
			// A colon at index 0 is not treated as a port separator; without a colon the port is
			// reset to 104.
			if ((colon = host.indexOf(":")) > 0) {
				port = Integer.parseInt(host.substring(colon + 1));
				host = host.substring(0, colon);
			} else
				port = 104;
			// Everything after the second slash, including any further slashes, becomes callingAE.
			int nextSlash = serverUrl.indexOf("/", lastSlash + 1);
			calledAE = serverUrl.substring(lastSlash + 1, nextSlash);
			callingAE = serverUrl.substring(nextSlash + 1);
		} catch (Exception e) {
			// A malformed URL is only traced. The model is still built, with whatever fields were
			// set before the failure.
			NCaseUI.trace("DicomListModel", "malformed DICOM url:" +
				serverUrl + "=>" + e, 2);
		}
	}
	
	/** Returns the connections calling AE title. The remote or returned calling will
	 * the called one as far as this interface is concerned. This AE is used by the
	 * called for information about who owns files.
	 *
	 * @return The sourceAE String.
	 */
	public String getCallingAE() {
		return callingAE;
	}

	/** Changes which Root is to be used. This method has no effect if the association
	 * must be re-established before the change takes place.
	 * @param patientRootQuery If true then a Patient Root query is done,
	 * the default is a Study Root query.
	 */
	protected void setPatientRootQuery(boolean patientRootQuery) {
		this.patientRootQuery = patientRootQuery;
	}

	/** Returns true if this list uses the Patient Root.
	 * @return If true then a Patient Root query is done,
	 * the default is a Study Root query.
	 */
	public boolean getPatientRootQuery() {
		return patientRootQuery;
	}

	/** Performs the initial AssociationRQ where the abstract syntax is defaulted.
	 * @return The DicomServiceManager for this open association. Care should be taken
	 * to verify that there is a true DICOM host and that the association has succeeded.
	 * @throws DicomException
	 */
	protected DicomServiceManager openAssociation() throws DicomException {
		// The default abstract syntax is the DICOM Patient Root Query/Retrieve FIND model. The
		// .2.2.x UIDs used elsewhere are the Study Root models, with .1 for FIND, .2 for MOVE and
		// .3 for GET.
		return openAssociation("1.2.840.10008.5.1.4.1.2.1.1");
	}

	/** Performs the initial AssociationRQ where the abstract syntax is defaulted.
	 * @param debug If true then DICOM information is printed to stdout.
	 * @return The DicomServiceManager for this open association. Care should be taken
	 * to verify that there is a true DICOM host and that the association has succeeded.
	 * @throws DicomException
	 */
	protected DicomServiceManager openAssociation(boolean debug)
			throws DicomException {
		return openAssociation("1.2.840.10008.5.1.4.1.2.1.1", debug);
	}
	
	/** Performs the initial AssociationRQ.
	 * @param abstractSyntax DICOM Abstract Syntax UID.
	 * @return The DicomServiceManager for this open association. Care should be taken
	 * to verify that there is a true DICOM host and that the association has succeeded.
	 * @throws DicomException If an local error occurred during Association
	 * establishment.
	 */
	protected DicomServiceManager openAssociation(String abstractSyntax)
			throws DicomException {
		return openAssociation(abstractSyntax, false);
	}

	/** Performs the initial AssociationRQ.
	 * @param abstractSyntax DICOM Abstract Syntax UID.
	 * @param debug If true then DICOM information is printed to stdout.
	 * @return The DicomServiceManager for this open association. Care should be taken
	 * to verify that there is a true DICOM host and that the association has succeeded.
	 * @throws DicomException If an local error occurred during Association
	 * establishment.
	 */
	protected DicomServiceManager openAssociation(String abstractSyntax,
            boolean debug) throws DicomException {
	    return openAssociation(abstractSyntax, debug, false);
	}

	/** Performs the initial AssociationRQ.
	 * @param abstractSyntax DICOM Abstract Syntax UID.
	 * @param debug If true then DICOM information is printed to stdout.
	 * @param useDestination If true this method connects to the storage URL
	 * instead of the list's host when a storage URL is set.
	 * @return The DicomServiceManager for this open association. Care should be taken
	 * to verify that there is a true DICOM host and that the association has succeeded.
	 * @throws DicomException If an local error occurred during Association
	 * establishment or the socket is already in use.
	 */
	protected DicomServiceManager openAssociation(String abstractSyntax,
            boolean debug, boolean useDestination) throws DicomException {

		//refuse to open over an existing socket connection
		DicomPDU associeu = null;
		// The check and the creation of the socket share one lock, so two threads cannot both see
		// a null socket and both connect. A non-null socket means an association is open, and
		// every later openAssociation throws until closeAssociation or abortAssociation clears it.
		synchronized (NCaseUI.getSourceLock(lastQuery)) {
			if (socket != null)
				throw new DicomException(
					"DicomListModel.openAssociation: Socket in use");

			//establish a new connection
			try {
				//we might use an alternate destination, evaluated from the
				//storage URL
				if (useDestination) {
					// With useDestination, the server, port and AE pair come from the storage URL.
					// A null or blank storage URL falls back to host and port with callingAE and
					// calledAE.
					String destinationUrl = getStorageURL();
					if ((destinationUrl != null) && destinationUrl.trim().length() > 0) {
						DicomURL duRL = new DicomURL(destinationUrl);
						socket = new Socket(duRL.getServer(), duRL.getPort());
						associeu = new DicomPDU(1,
								duRL.getCallingAE(), duRL.getCalledAE());
					}
				}
				// Only reached without a socket, either because useDestination is false or because
				// the storage URL was blank.
				if (socket == null) {
					socket = new Socket(host, port);
				}
			} catch (Exception e) {
				throw new DicomException(
					"DicomListModel openAssociation: " + e);
			}
		} //__________________________end of socket synchronization

		//setup DICOM
		try {
			// The read timeout is applied before the service is built, so a server that accepts
			// the connection but never answers cannot block the reads forever.
			socket.setSoTimeout(getTimeoutInMillis());
			myService = new DicomServiceManager(socket, false);
			myService.setStudyRoot(studyRoot);
			myService.setDebug(debug);
			
			// A PDU built from the storage URL keeps that URL's AE titles. Otherwise this model's
			// AE titles are used.
			if (associeu == null)
				associeu = new DicomPDU(1,
					callingAE, calledAE);
			associeu.setAbstractSyntax(abstractSyntax);
			// A true return from associate is taken as a failed association. The exception thrown
			// here is caught just below and wrapped again. The second closeAssociation call
			// returns at once because socket is already null.
			if (myService.associate(associeu)) {
				closeAssociation(false);
				throw new DicomException(
					"DicomListModel: Association failed: " + associeu);
			}
		} catch (Exception e) {
			// Clears socket on any setup failure; without this the next openAssociation would
			// always fail with "Socket in use".
			closeAssociation(false);
			throw new DicomException(
				"DicomListModel: " + e);
		}
		
		return myService;
	}

    /** Aborts any open DICOM association. */
    public void abortAssociation() {
        // Abort rather than release: the peer is not asked to end the association politely. Only
        // socket is reset afterwards, which is what lets openAssociation run again; myService
        // keeps its reference.
        if (myService != null)
            try {myService.abort();} catch (Exception ignore) {ignore.printStackTrace();}
        if (socket != null)
            try {socket.close();} catch (Exception ignore) {ignore.printStackTrace();}
        if (myService != null)
            try {myService.dispose();} catch (Exception ignore) {ignore.printStackTrace();}
        socket = null;
    }
	
	/** Closes any open DICOM association. */
	public void closeAssociation() {
		closeAssociation(true);
	}
	
	/** Closes any open DICOM association.
	 * @param nicely If true, then the services are optionally closed
	 * before the connection is terminated, if false then any services 
	 * running are ignored.
	 */
	public void closeAssociation(boolean nicely) {
		// With no socket this returns at once, so myService is neither released nor disposed in
		// that case.
		if (socket == null)
			return;

		// Release must come before the socket closes, because it needs the connection to reach the
		// peer.
		if (nicely && (myService != null))
			try {myService.release();} catch (Exception ignore) {ignore.printStackTrace();}
		if (socket != null)
			try {socket.close();} catch (Exception ignore) {ignore.printStackTrace();}
		if (myService != null)
			try {myService.dispose();} catch (Exception ignore) {ignore.printStackTrace();}
		// Clearing both fields here is what allows the next openAssociation.
		socket = null;
		myService = null;
	}
	
	/** Terminates the current DICOM service immediately 
	 * and terminates the underlying socket connection.
	 */
	public void abort() {
		// Closes without release so that a blocked service read is cut off immediately, before the
		// base class aborts.
		if ((socket != null) || (myService != null))
			closeAssociation(false);
		super.abort();
	}
	
	/** Reads the query results from the DICOM server. The results are put into the
	 * model's list as a reply vectors. The items are in the raw DICOM MessageItem. 
	 * @param service The DicomServiceManager to perform queries.
	 * @throws DicomException The reading of the query was interrupted by the method
	 * or a DICOM error occurred.
	 */
	protected void readQueryResults(DicomServiceManager service)
			throws DicomException {
		readQueryResults(service, false);
	}
	
	/** Reports a guess as to the query completion percentage. 
	 * @return The approximate amount done. This is an arbitrary percentage
	 * of the anticipated amount of work required. 
	 */
	public int getPercentThru() {
		return percentThru;
	}

    /** Reads the query results from the DICOM server. The results are put into the
     * model's list as a reply vectors. The items are in the raw DICOM MessageItem. 
     * @param service The DicomServiceManager to perform queries.
     * @param debug If true then this method prints the results to stdout
     * in addition to submitting it to the list.
     * @throws DicomException The reading of the query was interrupted by the method
     * or a DICOM error occurred.
     */
	protected void readQueryResults(DicomServiceManager service, boolean debug)
			throws DicomException {
		percentThru = 1;
		Vector results = service.readServiceObject(this);
		
		try {
			int resNo = 0;
			// Records the size of this result so that later findResult calls can scale their
			// percentage against it.
			lasttidemark = results.size();
			// The loop has no exit test. It stops when elementAt runs past the end and throws, and
			// the empty catch below swallows that. An empty result ends it at once, as does a null
			// result, which throws at size(). Progress runs from 80 to 100; for example, 50
			// results with resNo 25 gives 80 + 25*20/50 = 90.
			while (true) {
				//do update
				if (resNo > 0)
					percentThru = 80 + (resNo * 20 / results.size());
				// resNo is advanced before the null check, so a null reply is skipped and cannot
				// stall the loop.
				MessageItem reply = (MessageItem) results.elementAt(resNo++);
				if (debug)
					System.out.println("DicomListModel readQ results:"  + reply);
				if (reply == null)
					continue;
				addMessageItem (reply, debug);
			} //end of while (true)
		} catch (Exception e) {
		} //_________________________running off the end of the results ends the loop
		// 100 is reached here whether the loop ran off the end or stopped on another exception.
		percentThru = 100;
	}
	
	/** Adds a processed MessageItem to the model's list. The item is inspected
	 * according to the fields for the model.
	 * @param reply The MessageItem.
	 * @param debug If true a representation of the inserted text is sent to
	 * stdout in addition to the list.
	 */
	protected void addMessageItem(MessageItem reply, boolean debug) {
		String nextResult = "", part;
		//if a fields source is available, use it to process the
		//incoming MessageItems
		ListFields lf = getFields();
		// Without a field layout of at least one field, the raw line form of the reply is used.
		if (lf != null && lf.getNumberOfFields() >= 1) {
			int fn;
			String fname, dicomName, dicomType;
			boolean foundAnyOther = false;
			for (int i = 0; i < lf.getNumberOfFields(); i++) {
				fname = lf.getFieldNameAt(i);
				fn = lf.getFieldWidthAt(i);
				dicomName = DicomDict.getDicomName(fname);
				// part stays null for any DICOM type that is neither a string type nor US. Such
				// fields come out as blank padding.
				part = null;
				
				//get the dicom type of this field
				dicomType = DicomDict.getDicomType(dicomName);
				
				try {
					if (DicomDict.isStringType(dicomType)) {
						part = reply.getString(dicomName);

						//a modality seems to be in the subtag
						if ((part == null || "null".equals(part)) &&
								"[0x0008][0x0061]".equals(dicomName)) {
							// When Modalities in Study (0008,0061) is absent, Modality (0008,0060)
							// is used instead.
							part = reply.getString("[0x0008][0x0060]");
						}
					} else if ("US".equals(dicomType))
						part = "" + reply.getShort(dicomName);
				} catch (Exception e) {
					NCaseUI.trace("DicomListModel",
						"readQueryResults - item conversion failed " + dicomType +
						" tag = " + dicomName + ":" + e, 2);
				}
					
				// Both a null and the literal text "null" count as no value.
				if (part != null && !"null".equals(part))
					foundAnyOther = true;
				else
					part = "";
				nextResult += ListFields.padField(part.trim(), fn);
			}
			// When no field produced a value, the padded row would be all blanks, so the raw line
			// is used instead.
			if (!foundAnyOther)
				nextResult = reply.toLine();
		} else
			nextResult = reply.toLine();
			
		//only add if it was not already in the list
		if (debug)
			System.out.println(nextResult);
		// Rows identical to an existing entry are dropped, so a repeated reply adds nothing.
		if (!contains(nextResult))
			addElement(nextResult);
	}
	
	/** Reads the next Move results. This method is used when the service
	 * manager is operated externally.
	 * @param service The DicomServiceManager to perform transfers.
	 * @param debug If true then this method prints the results to stdout
	 * in addition to submitting it to the list.
	 * @throws DicomException The reading of the replies was interrupted.
	 */
	protected void readMoveResults(DicomServiceManager service, 
            boolean debug) throws DicomException {

		service.readServiceObject();
	}
	
	/** Reads Data transfer results. This method is used when the services
	 * manager is operated externally.
	 * @param service The DicomServiceManager to perform transfers.
	 * @param debug If true then this method prints the results to stdout
	 * in addition to submitting it to the list.
	 * @throws DicomException The reading of the replies was interrupted.
	 */
	protected void readStoreResults(DicomServiceManager service, 
            boolean debug) throws DicomException {

		service.readServiceObject();
	}

	/* (non-Javadoc)
	 * @see ncase.query.DefaultListModel#getDataFile(int, ncase.util.ProgressInfo)
	 */
	public DataFile getDataFile(int index, ProgressInfo progInfo) {


		return null;
	}

	/* (non-Javadoc)
	 * @see ncase.query.DefaultListModel#getDataFiles(int, ncase.util.ProgressInfo)
	 */
	public DataFile[] getDataFiles(int index, ProgressInfo progInfo) {


		return null;
	}

	/** Returns the AE title of the local cache. A "server" service option
	 * of the form ae:port overrides the configured value.
	 * @return The cache AE title.
	 */
	public String getCacheAE() {
		String cacheAE = NCaseUI.getString("DicomCache.ae", callingAE);
		String testServer = getServiceOption("server");
		if (testServer != null) {
			int colon = testServer.indexOf(":");
			if (colon > 0)
				cacheAE = testServer.substring(0, colon);
		}
		return cacheAE;
	}

	/** Deletes the cached copies of the given sub-path in all storage roots.
	 * @param subPath The path below the cache AE directory to delete.
	 */
	public void clearCache(String subPath) {
		String cacheAE = getCacheAE();
		String roots[];
		if (studyRoot != null) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else
			roots = NCaseUI.getLocalStorageRoots();
		for (int ee = 0; ee < roots.length; ee++) {
			String cachePath = roots[ee] + NCaseUI.getFileSeparator() +
				cacheAE + NCaseUI.getFileSeparator() + subPath;
			try {
				deleteDirs(cachePath, false);
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel", "clearCache failed:" + e, 3);
			}
		}
	}

	/** Returns an object providing a unique identifier
	 * to synchronize and protect access to a lower level resource.
	 * @return The object to synchronize with.
	 */
	public Object getLock() {
		return NCaseUI.getSourceLock(host);
	}
	
	/** Fetches files from the DICOM service provider. See
	 * {@link #fetchFiles(String, String, String, ProgressInfo, Hashtable)}.
	 * @param studyid The Study UID of the desired study. This must be a full
	 * specification, e.g. 1.2.123 , no "*" wildcard.
	 * @param seriesid The optional Series UID of the desired series. This
	 * is matched as an "exact" value and wildcards are not supported. This
	 * value is optional.
	 * @param info The progress information target. This may be null.
	 * @return An ordered vector of {@link DicomFile}s or {@link TextFile}s. The
	 * order of the returned files maybe arbitrary. The entry may be null
	 * if no approriate files are found or it failed .
	 */
	protected DataFile[] fetchFiles(String studyid, String seriesid, ProgressInfo info) {
		return fetchFiles(studyid, seriesid, null, info, null);
	}
	
	/** Fetches files from the DICOM service provider. See
	 * {@link #fetchFiles(String, String, String, ProgressInfo, Hashtable)}.
	 * @param studyid The Study UID of the desired study. This must be a full
	 * specification, e.g. 1.2.123 , no "*" wildcard.
	 * @param seriesid The optional Series UID of the desired series. This
	 * is matched as an "exact" value and wildcards are not supported. This
	 * value is optional.
	 * @param sopid The optional SOP UID of the desired image. This is
	 * matched as an "exact" value and wildcards are not supported. This
	 * value is optional.
	 * @param info The progress information target. This may be null.
	 * @return An ordered vector of {@link DicomFile}s or {@link TextFile}s. The
	 * order of the returned files maybe arbitrary. The entry may be null
	 * if no approriate files are found or it failed .
	 */
	protected DataFile[] fetchFiles(String studyid, String seriesid, 
			String sopid, ProgressInfo info) {
		return fetchFiles(studyid, seriesid, sopid, info, null);
	}

	/** Fetches files from the DICOM service provider. The requested files
	 * are deposited locally according to the configuration of the interface.
	 * The disposition of the transfers maybe by C-MOVE or C-GET. Using a
	 * combination of these techniques, a single image, a series or a 
	 * study subset of the full study unique identifier. In proxy mode the
	 * files are fetched with C-GET, otherwise with C-MOVE to the local cache.
	 * The returned elements will be
	 * {@link DicomFile}s or {@link TextFile}s. In some cases a value of null
	 * will be returned indicating that the fetch has failed.
	 * @param studyid The Study UID of the desired study. This must be a full
	 * specification, e.g. 1.2.123 , no "*" wildcard.
	 * @param seriesid The optional Series UID of the desired series. This
	 * is matched as an "exact" value and wildcards are not supported. This
	 * value is optional.
	 * @param sopid The optional SOP UID of the desired image. This is
	 * matched as an "exact" value and wildcards are not supported. This
	 * value is optional.
	 * @param progress The progress information target. This may be null.
	 * @param hints An optional lookup table passed to the C-MOVE request.
	 * @return An ordered vector of {@link DicomFile}s or {@link TextFile}s. The
	 * order of the returned files maybe arbitrary. The entry may be null
	 * if no approriate files are found or it failed .
	 */
	protected DataFile[] fetchFiles(String studyid, String seriesid, 
			String sopid, ProgressInfo progress, Hashtable hints) {

		//check to see that local updating is not running
		int delay = 500, timeout = 40, tries = 0;
		// Waits at most 40 polls of 500 ms, about 20 seconds, for a local update to finish. On
		// timeout the updating flag is forced off and null is returned.
		while (getUpdating()) {
			tries++;
			if (tries == timeout) {
				NCaseUI.trace("DicomListModel", "fetchFiles block timeout", 3);
				setUpdating(false);
				return null;
			}
			// An interrupted sleep gives up the fetch and returns null.
			try {Thread.sleep(delay);} catch (Exception e) {
				NCaseUI.trace("DicomListModel", "fetchFiles aborted", 3);
				setRetrieving(false);
				return null;
			}
		}
		setRetrieving(true);
		
		this.progress = progress;
		// null returns mean the fetch never started. Failures after this point return a
		// one-element error TextFile from makeErrorTFL instead.
		if (studyid == null) {
			NCaseUI.trace("DicomListModel", "fetchFiles null study", 2);
			setRetrieving(false);
			return null;
		}

		//Find stored copies
		String patientid = getParameter("[0x0010][0x0020]");
		String patientname = getParameter("[0x0010][0x0010]");
		String cacheAE = getCacheAE();
		// The cache path is computed before any transfer, so a single image already on disk can be
		// returned without a network call.
		String studyMaybe = findNextPath(cacheAE, calledAE, null, studyid);
		DataFileEvent dataEvent = new DataFileEvent(this, progress,
				0, 0, 1, 1);
		dataEvent.studyid = studyid;
		dataEvent.seriesid = seriesid;
		dataEvent.imageid = sopid;
		informDataFileListeners(dataEvent);
		
		//look for a cached copy of a single image
		if (sopid != null) {
				
			//check if a copy of this file is in the available cache
			DataFile cachedTFL = null;
			// Cache problems are only traced, and the fetch then goes on to the network transfer.
			try {
				cachedTFL = getCachedCopy(studyMaybe, seriesid, sopid);
			} catch (IOException e) {
				NCaseUI.trace("DicomListModel", "fetchFiles cache IO error =" +
					studyMaybe +	"/" + seriesid + "/" + sopid + " =>" + e, 2);
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel", "fetchFiles cache corruption =" +
					studyMaybe +	"/" + seriesid + "/" + sopid + " =>" + e, 2);
			}
			
			//if there is a cached file, return it
			if (cachedTFL != null) {
				// A single cached image ends the fetch here; no association is opened.
				DataFile thingie[] = new DataFile[1];
				thingie[0] = cachedTFL;
				setRetrieving(false);
    		    addSourceId(thingie);
				return thingie;
			}
		} //__ end of cached retrieval
		
		//Do the actual transfer
		if (getProxy()) {
			// Proxy mode fetches with C-GET over associations opened here. Outside proxy mode the
			// C-MOVE path further down is used.
			DicomServiceManager service2 = null;
				
			//determine the SOPs to fetch
			String forceSops[] = null;
			if (sopid != null) {
				
				//Use the supplied SOP ID
				forceSops = new String[1];
				forceSops[0] = sopid;
			} else { 
			
				//find all the SOPs of the series
				try {
					if (service2 == null) {
						if (getPatientRootQuery())
							service2 = openAssociation("1.2.840.10008.5.1.4.1.2.1.1");
						else
							service2 = openAssociation("1.2.840.10008.5.1.4.1.2.2.1");
					}
					// The whole series goes in one C-GET only if the "centricity1" service option
					// is off and the service reports series-level GET support. Otherwise the SOP
					// UIDs are listed by an image-level find and fetched one at a time.
					if (!getServiceOptionBoolean("centricity1", false) &&
						service2.supportsGetSeries()) {
						
						//Transfer the series in one C-GET
						forceSops = null;
					} else {
					
						//we get the SOP IDs of the series each of which could
						//be fetched separately
						service2.find(patientid, patientname, null, null, 
								studyid, seriesid, 3,
								getPatientRootQuery());
						// Each reply's SOP Instance UID (0008,0018) becomes one entry of
						// forceSops.
						Vector replies2 = service2.readServiceObject();
						forceSops = new String[replies2.size()];
						for (int it2 = 0; it2 < forceSops.length; it2++) {
							forceSops[it2] = ((MessageItem)replies2.elementAt(
								it2)).getString("[0x0008][0x0018]");
						}
					}
				} catch (Exception e2) {
					NCaseUI.trace("DicomListModel",
						"fetchFiles could not expand series", 1);

					//reset the UI status and abort the C-GETs
					setRetrieving(false);
					closeAssociation();
					return null;
				}
			}
			
			/** A forceSops of null means that the entire series is fetched
			 * with one C-GET, otherwise each SOP is fetched separately.
			 */
			DataFile files[];
			// The image count below only feeds the progress display. Its failures are traced and
			// the C-GET still proceeds.
			if (forceSops == null) {
				if (this.progress != null) {
					
					//count the images in the series/study
					try {
						informDataFileListeners(new DataFileEvent(
							10, 
							studyid, seriesid, null, 5));
						if (service2 == null) {
							if (getPatientRootQuery())
								service2 = openAssociation("1.2.840.10008.5.1.4.1.2.1.1");
							else
								service2 = openAssociation("1.2.840.10008.5.1.4.1.2.2.1");
						}
						informDataFileListeners(new DataFileEvent(
							10, 
							studyid, seriesid, null, 20));

						//perform the query
						Vector targetVector = null;

						//if no series, go study level
						if (seriesid == null) {
							
							//just get the series
							service2.find(patientid, patientname, null, null, 
									studyid, null, 2,
									getPatientRootQuery());
							Vector seriesQuery = service2.readServiceObject();
							informDataFileListeners(new DataFileEvent(
								10, 
								studyid, seriesid, null, 22));

							//for each series, find the images
							targetVector = new Vector();
							// The 20 percent between 20 and 40 is shared among the series. For
							// example, 3 series give a chunk of 20/4 = 5, so the steps are 20, 25
							// and 30. The +1 keeps an empty series list from dividing by zero.
							int chunk = 20 / (seriesQuery.size() + 1);
							for (int t2 = 0; t2 < seriesQuery.size(); t2++) {
								MessageItem te = (MessageItem)
									seriesQuery.elementAt(t2);
								String seriesID2 =
									te.getString("[0x0020][0x000e]");
								service2.find(patientid, patientname, null, null, 
									studyid, seriesID2, 3,
									getPatientRootQuery());
								
								//use the percent completion as an early warning
								informDataFileListeners(new DataFileEvent(
									10, 
									studyid, seriesID2, null, 20 + t2 * chunk));
									
								//knit together the image query replies
								Vector replies2 = service2.readServiceObject();
								for (int u3 = 0; u3 < replies2.size(); u3++) {
									targetVector.addElement(replies2.elementAt(u3));
								}
							}
						} else {
						
							//just all the SOP images of the series query
							service2.find(patientid, patientname, null, null, 
									studyid, seriesid, 3,
									getPatientRootQuery());
							informDataFileListeners(new DataFileEvent(
								10, 
								studyid, seriesid, null, 40));
							targetVector = service2.readServiceObject();
						}

						//put it back together
						informDataFileListeners(new DataFileEvent(
							10, 
							studyid, seriesid, null, 98));
						// Only the total is known here. imageNumber is advanced later by
						// moveResult.
						this.progress.numberOfImages = targetVector.size();
						this.progress.imageNumber = 0;
					} catch (Exception ioe) {
						NCaseUI.trace("DicomListModel",
							"C-GET query requested series:" +
							ioe, 3);
					}
				}
				
				//Clear the query association before the C-GET
				closeAssociation();
				
				// The query association is closed just before this, because openAssociation
				// refuses to open while a socket is still set.
				DataFileEvent dde = null;
				try {
					//Get the entire series as one instance
					if (getPatientRootQuery())
						service2 = openAssociation("1.2.840.10008.5.1.4.1.2.1.3");
					else
						service2 = openAssociation("1.2.840.10008.5.1.4.1.2.2.3");
					// The storage listener is registered before the C-GET, so incoming instances
					// are already routed to this model when they arrive.
					NCaseUI.addStorageListener(this, studyid, seriesid, null);
					dde = new DataFileEvent(this, progress,
						2, 0, 1, 1);
					dde.studyid = studyid;
					dde.seriesid = seriesid;
					dde.imageid = null;
					informDataFileListeners(dde);

					//Perform the C-GET Series
					service2.getSeries(null, studyid, seriesid,
						getPatientRootQuery());
					Vector replies5 = service2.readServiceObject(this);
					NCaseUI.removeStorageListener(this);

					//Return results, which may include errors
					if (replies5.size() == 0) {
						// A C-GET with no replies is reported as an error file, not as an empty
						// array.
						NCaseUI.trace("DicomListModel",
							"C-GET no result for requested series", 3);
						closeAssociation();
						setRetrieving(false);
						return makeErrorTFL("C-GET no result for requested series");
					}
					// One DicomFile per reply, in the order the replies came.
					files = new DicomFile[replies5.size()];
					for (int i7 = 0; i7 < replies5.size(); i7++) {
						MessageItem replye = (MessageItem)
							replies5.elementAt(i7);
						files[i7] = new DicomFile(replye);
					}
				} catch (Exception ioe) {
					NCaseUI.trace("DicomListModel",
							"C-GET series Exception:" + ioe , 2);
					NCaseUI.removeStorageListener(this);
					closeAssociation();
					setRetrieving(false);
					return makeErrorTFL(
							"C-GET series Exception:" + ioe);
				}
			} else {
				//Get one image at a time.

				files = new DataFile[forceSops.length];

				//the query association is not reused
				closeAssociation();
				// Cached SOPs need no association. One is opened lazily for the first uncached SOP
				// and then reused for the rest of the loop.
				service2 = null;

				//perform a C-GET for each SOP that is not cached
				int grabit = 0;
				try {
					for (; grabit < files.length; grabit++) {
						DataFileEvent dde2 = new DataFileEvent(this, this.progress,
							0, 0,
							grabit + 1, files.length);
						informDataFileListeners(dde2);
						
						//Use the cache value. An IOException is used to warn
						//that the cache value is corrupt
						DataFile cachedFile = null;
						// Only an IOException from the cache is tolerated here. Any other
						// exception escapes to the outer catch and ends the whole fetch.
						try {
							cachedFile = getCachedCopy(studyMaybe,
									seriesid, forceSops[grabit]);
						} catch (IOException e4) {
							NCaseUI.trace("DicomListModel", "fetchFiles cache corruption =" +
								studyMaybe +	"/" + seriesid + "/" + forceSops[grabit] + " =>" + e4, 2);
						}
						
						//If there is a cache value that appears uncorrupted
						//just inject it into the list and make a note of it
						if (cachedFile != null) {
							// A cached file fills its slot and counts as a finished step in the
							// progress events.
							files[grabit] = cachedFile;
							dde2 = new DataFileEvent(this, this.progress,
								100, 0,
								grabit + 1, files.length);
							informDataFileListeners(dde2);
							continue;
						} else {
						
							//check if it is time for a new service
							if (service2 == null) {
								if (getPatientRootQuery())
									service2 = openAssociation(
										"1.2.840.10008.5.1.4.1.2.1.3", false);
								else
									service2 = openAssociation(
										"1.2.840.10008.5.1.4.1.2.2.3", false);
							}
						}
						
						//Perform the C-GET
						NCaseUI.addStorageListener(this, studyid, seriesid, forceSops[grabit]);
						// One C-GET per uncached SOP, each bracketed by adding and removing the
						// storage listener.
						service2.getImage(null, studyid, seriesid,
							forceSops[grabit], getPatientRootQuery());
						Vector replies5 = service2.readServiceObject();
						NCaseUI.removeStorageListener(this);
						dde2 = new DataFileEvent(this, this.progress,
							100, 0,
							grabit + 1, files.length);
						dde2.studyid = studyid;
						dde2.seriesid = seriesid;
						dde2.imageid = forceSops[grabit];
						informDataFileListeners(dde2);
						
						//Return results, which may include errors
						if (replies5.size() == 0) {
							// An empty reply for any one SOP abandons the whole fetch, including
							// the files already collected.
							NCaseUI.trace("DicomListModel",
								"C-GET no result for requested sop", 2);
							closeAssociation();
							setRetrieving(false);
							return makeErrorTFL(
									"C-GET no result for requested sop");
						}
						if (replies5.size() > 1) {
							// Extra replies are only traced. The loop below keeps the last reply
							// in the slot.
							NCaseUI.trace("DicomListModel",
								"C-GET more than one message for a sop rq", 3);
						}
						
						//collect data enough
						for (int i7 = 0; i7 < replies5.size(); i7++) {
							MessageItem replye = (MessageItem)
								replies5.elementAt(i7);
							// Each slot may be overwritten, so the slot ends with the last reply's
							// file.
							files[grabit] = new DicomFile(replye);

							//must check for autoReduce
							int autoAt =
								checkAutoReduce(files[grabit]);
							if (autoAt>0)
								files[grabit].setPreferredWidth(autoAt);
						}
					} //end of force SopIDs
				} catch (Exception ioe) {
					NCaseUI.removeStorageListener(this);
					setRetrieving(false);
					closeAssociation();
					return makeErrorTFL(
							"C-GET Exception retrieving requested sop:" + ioe);
				}
			}
			// The shared close point for both C-GET branches.
			closeAssociation();
			setRetrieving(false);
		    addSourceId(files);
			return files;
		} //end of C-GET proxy mode

		//we must start/keep a service actively listening
		int serviceport = NCaseUI.getInteger("DicomCache.port",5002);
		String testServer = getServiceOption("server");
		
		//a server option of the form ae:port overrides the port
		if (testServer != null) {
			int colon = testServer.indexOf(":");
			try {
				serviceport = Integer.parseInt(
					testServer.substring(colon+1));
			} catch (Exception cce) {}
		}
		// Stays null when a service is already listening on the port; that service is then reused
		// and is neither joined nor closed here.
		ServerInstance myServer = null;
		// The receiving server must be running before the C-MOVE is sent, or the peer has nowhere
		// to deliver the images.
		if (NCaseUI.getService(serviceport) == null) {
			
			//launch a C-MOVE port cacher
			myServer = new ServerInstance(this, serviceport, 60000);
			myServer.setStudyRoot(studyRoot);
			try {
				myServer.start();
			} catch (Exception e6) {
				NCaseUI.trace("DicomListModel", 
					"fetchFiles start DICOM server failed:" + e6, 2);
				setRetrieving(false);
				return null;
			}

			//wait for the service to become online
			long cutoff = 0;
			boolean running;
			// Polls every 100 ms for at most 5000 ms, about 50 polls. An interrupt ends the wait
			// early, and the running flag decides the outcome.
			while (!(running = myServer.getServiceRunning()) && cutoff < 5000) {
				cutoff += 100;
				try {Thread.sleep(100);} catch (Exception eee) {
					break;
				}
			}
			if (!running) {
				NCaseUI.trace("DicomListModel", 
					"fetchFiles start DICOM server failed: timeout", 2);
				myServer.closeService();
				setRetrieving(false);
				return null;
			}
		}

		//Do the C Move
		DicomServiceManager service2 = null;
		try {
			// C-MOVE abstract syntax for the chosen root model.
			if (getPatientRootQuery())
				service2 = openAssociation("1.2.840.10008.5.1.4.1.2.1.2");
			else
				service2 = openAssociation("1.2.840.10008.5.1.4.1.2.2.2", false);
			// The move destination is cacheAE, which must be the AE title the local receiving
			// service answers to.
			NCaseUI.addStorageListener(this, studyid, seriesid, sopid);
			service2.move(patientid, studyid, seriesid, sopid, 
                    cacheAE,
					getPatientRootQuery(), serviceport, hints);
			service2.readServiceObject(this);
			NCaseUI.removeStorageListener(this);
		} catch (Exception e3){
			e3.printStackTrace();
			NCaseUI.removeStorageListener(this);
			setRetrieving(false);
			closeAssociation();
			if (myServer != null)
				myServer.closeService();
			return makeErrorTFL("fetchFiles C-MOVE aborted :" + e3);
		}
		// Waits up to 5 seconds for the receiving thread before closing it, so late stores can
		// finish. Only a server started by this call is closed.
		if (myServer != null) {
			try {
				myServer.getService().join(5000);
			} catch (Exception el3) {}
			myServer.closeService();
		}
		closeAssociation();
		setRetrieving(false);

		//here we must find all of the files of this transfer
		studyMaybe = findNextPath(cacheAE, calledAE, null, studyid);
		// Without seriesdb.hd the study is not stored under the requested UID. It is then searched
		// for by patient name, patient ID, Study ID (0020,0010) and Study Date (0008,0020).
		if (!(new File(studyMaybe+"/seriesdb.hd").exists())) {

			//the study may be stored under another UID, look it up by demographics
			String sID = getParameter("[0x0020][0x0010]");
			String sDate = getParameter("[0x0008][0x0020]");
			// A null result means no unique match was found.
			String sUID = findStudyUID(cacheAE, calledAE, patientname,
					patientid, sID, sDate);
			if (sUID==null) {
				return makeErrorTFL("fetchFiles could not identify the sent study for " +
					patientname + "/" + patientid + "/" + sID + "/" + sDate);
			}
			studyMaybe = findNextPath(cacheAE, calledAE, null, sUID);
		}
			
		//Put all files from the specified series into the file array
		DataFile files[] = allMatchingFiles(studyMaybe, seriesid, sopid);
	    addSourceId(files);
		return files;
	}

	/** Creates a {@link TextFile} for an error that terminated the
	 * fetch process in the DicomListModel.
	 * @param msg The String to insert into the Text File.
	 * @return A single element DataFile filled with the message.
	 */
	protected DataFile[] makeErrorTFL(String msg) {
		
		//return an error message
		NCaseUI.trace("DicomListModel",
			"tfl=>" + msg, 2);
		TextFile tfl = new TextFile();
		tfl.setText(msg);
		DataFile myTfl[] = new DataFile[1];
		myTfl[0] = tfl;
		return myTfl;
	}
	
	
	/** Locates the study UID that corresponds to the provided demographic
	 * information. This routine looks at the contents of the databases
	 * in the study roots to find a match. Note that this is required
	 * if gateways or destinations are used to alter the return status of
	 * a Series UID.
	 * @param cacheAE The auto_store server to check.
	 * @param calledAE The source AE title of the caller.
	 * @param patientname The name of the patient to find.
	 * @param patientid The ID of the patient to find.
	 * @param studyid The Study ID of the study to find.
	 * @param studyDate The Study Date of the study to find.
	 * @return The study UID key or null if no unique study was found.
	 */
	protected String findStudyUID(String cacheAE, String calledAE, 
			String patientname, String patientid, String studyid, 
			String studyDate) {
		
		//snapshot the stored demographic data
		String thisSid, thisDid, thisStudyDate, thisPatientname,
			thisPatientid, matchKey = null;
		
		//the study id is compared on at most 16 characters
		if (studyid != null && studyid.length() > 16)
			studyid = studyid.substring(0, 16);
		int ee;
		String fileRoot [];
		// The storage roots are searched in order, and the first root with exactly one match wins.
		if (studyRoot != null) {
			fileRoot = new String[1];
			fileRoot[0] = studyRoot;
		} else
			fileRoot = NCaseUI.getLocalStorageRoots();
		for (ee = 0; ee < fileRoot.length; ee++) {
			String fileName = fileRoot[ee] + NCaseUI.getFileSeparator() +
                    cacheAE + NCaseUI.getFileSeparator() +
					calledAE + NCaseUI.getFileSeparator();
			if (new File(fileName+"studydb.hd").exists()) {
				try {
					Hdr studies = new Hdr(fileName+"studydb.hd");
					// The key and value enumerations are walked in step. This assumes both come
					// out in the same order and that the table does not change meanwhile.
					Enumeration suids = studies.keys();
					Enumeration sprops = studies.elements();
					int serial = 0;
					
					ListFields dbaseformat = makeFields(
						studyRootFields, studyRootNames);
					String caseProps;
					while (suids.hasMoreElements()) {
						thisDid = (String) suids.nextElement();
						caseProps = (String) sprops.nextElement();
						thisPatientname = dbaseformat.getFieldValue(caseProps,
								"Patient Name").trim();
						thisPatientid = dbaseformat.getFieldValue(caseProps,
								"Patient ID").trim();
						// The patient name is compared case-insensitively, the patient ID exactly.
						// A null name or ID throws here; the exception is traced below and that
						// root yields no match.
						if (!patientname.equalsIgnoreCase(thisPatientname) ||
								!patientid.equals(thisPatientid))
							continue;
						thisStudyDate = dbaseformat.getFieldValue(caseProps,
								"Study Date").trim();
						thisSid = dbaseformat.getFieldValue(caseProps,
								"Study ID").trim();
						// Both sides are cut to 16 characters, the longest a DICOM Study ID (SH)
						// can be, so stored and queried IDs compare alike.
						if (thisSid.length() > 16)
							thisSid = thisSid.substring(0, 16);
						if (studyid.equals(thisSid) &&
								studyDate.equals(thisStudyDate)) {
							// A second match in the same root returns null at once, without
							// looking at later roots.
							if (serial == 0) {
								matchKey = thisDid;
								serial++;
							} else {
								
								//the match is ambiguous
								NCaseUI.trace("DicomListModel",
									"findStudyUID not unique study id", 2);
								return null;
							}
						}
					}
					
					// With no match in this root, the search goes on to the next root.
					if (serial == 1)
						return matchKey;
				} catch (Exception e) {
					// A broken database in one root is traced and the search continues with the
					// others.
					NCaseUI.trace("DicomListModel",
						"findStudyUID Exception " + e, 2);
					
					//dont give up here yet
				}
			} else {
				NCaseUI.trace("DicomListModel",
					"findStudyUID no database in " + fileName, 2);
			}
		} //end of for studyroots
		
		return null;
	}
	
	/** Finds matching files associated with the entered cache parameters.
	 * @param studyMaybe The study in the cache. The study seems to be the
	 * result of unique file organization in the cache.
	 * @param seriesid The series UID of the requested files. 
	 * @param sopid The SOP UID of the requested files.
	 * @return An array of {@link DicomFile} and/or {@link TextFile} as an array.
	 */
	protected DataFile[] allMatchingFiles(String studyMaybe, 
			String seriesid, String sopid) {
		
		//Put all files from the specified series into the file array
		Vector cachedFiles = new Vector();
		Vector useThese = new Vector();
		Hdr seriesDb = null;
		Enumeration studyEn = null;
		try {
			// If the series database cannot be read, the catch below adds an error TextFile. That
			// makes cachedFiles non-empty, so the backup pass is skipped.
			seriesDb = new Hdr(studyMaybe+"/seriesdb.hd");
			studyEn = seriesDb.keys();

			//get all the series in this study
			String thisSid, thisSop;
			while (studyEn.hasMoreElements()) {

				//check the series
				thisSid = (String) studyEn.nextElement();
				// seriesid and sopid filter through grep; a null filter accepts every entry.
				if (seriesid != null && !grep(thisSid, seriesid))
					continue;

				//find the root of this series's images
				String subRoot = findNextPath(
					studyMaybe, thisSid);
				useThese.addElement(subRoot);

				//all the images of the series
				String fullname;
				Hdr singleSeries = new Hdr(
					studyMaybe+"/"+subRoot+"/imagedb.hd");
				Enumeration sopEn = singleSeries.keys();
				while (sopEn.hasMoreElements()) {
					thisSop = (String) sopEn.nextElement();
					if (sopid != null && !grep(thisSop, sopid))
						continue;

					fullname = studyMaybe+"/"+subRoot+"/"+
						findFilePath(studyMaybe+"/"+subRoot, thisSop);

					//give the file name a DICOM extension
					if (!fullname.endsWith(".dcm.gz") &&
							!fullname.endsWith(".dcm"))
						fullname += ".dcm";
					try {
						// The .gz copy is tried first. The plain file is read only if opening the
						// .gz copy throws.
						DicomFile dicomData = new DicomFile(fullname+".gz");
						
						//must check for autoReduce
						int autoAt = checkAutoReduce(dicomData);
						if (autoAt>0)
							dicomData.setPreferredWidth(autoAt);
						cachedFiles.addElement(dicomData);
					} catch (Exception e) {
						try {
							DicomFile dicomData = new DicomFile(fullname);
							
							//must check for autoReduce
							int autoAt = checkAutoReduce(dicomData);
							if (autoAt>0)
								dicomData.setPreferredWidth(autoAt);
							cachedFiles.addElement(dicomData);
						} catch (Exception e2) {
							NCaseUI.trace("DicomListModel",
								"allMatchingFiles could not read file = " +
								fullname + " =>" + e2, 2);
						}
					}
				}
			}
		} catch (Exception e) {
			// The error is returned as a TextFile in the array, not as an exception.
			String msg = "allMatchingFiles terminated by Exception:" + e;
			NCaseUI.trace("DicomListModel", msg, 2);
			TextFile tfl = new TextFile();
			tfl.setText(msg);
			cachedFiles.addElement(tfl);
		}
		
		//BACKUP PLAN 2, get all files
		if (cachedFiles.size() == 0) {
			// The backup pass runs only when nothing at all was read. It ignores sopid and reads
			// every image of the matched series, or of every series when none matched.
			try {
				if (useThese.size() == 0) {
					studyEn = seriesDb.keys();
					while (studyEn.hasMoreElements()) {
						useThese.addElement(
							findNextPath(studyMaybe, (String) studyEn.nextElement()));
					}
				}
					
				for (int tr = 0; tr < useThese.size(); tr++) {
					String subRoot = (String) useThese.elementAt(tr);
					String subPath = studyMaybe + NCaseUI.getFileSeparator() + subRoot;
					Hdr singleSeries = new Hdr(subPath + NCaseUI.getFileSeparator() +
						"imagedb.hd");
					Enumeration sopEn = singleSeries.keys();
					while (sopEn.hasMoreElements()) {
						String thisSop = (String) sopEn.nextElement();
						String fullname = subPath + NCaseUI.getFileSeparator() +
							findFilePath(subPath, thisSop);
						try {
							DicomFile dicomData = new DicomFile(fullname+".gz");
							
							//must check for autoReduce
							int autoAt = checkAutoReduce(dicomData);
							if (autoAt>0)
								dicomData.setPreferredWidth(autoAt);
							cachedFiles.addElement(dicomData);
						} catch (Exception e) {
							try {
								DicomFile dicomData = new DicomFile(fullname);
							
								//must check for autoReduce
								int autoAt = checkAutoReduce(dicomData);
								if (autoAt>0)
									dicomData.setPreferredWidth(autoAt);
								cachedFiles.addElement(dicomData);
							} catch (Exception e2) {
								NCaseUI.trace("DicomListModel",
									"allMatchingFiles: read file = " +
									fullname + " =>" + e2, 2);								
							}
						}
					}
				}
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel",
					"allMatchingFiles could not read all files => " + e, 2);
			}
		}
			
			//its possible that no results were found
			if (cachedFiles.size() == 0) {
				// The returned array always has at least one element; when nothing was found, that
				// element is a TextFile.
				String msg = "No matching files" ;
				NCaseUI.trace("DicomListModel", msg, 2);
				TextFile tfl = new TextFile();
				tfl.setText(msg);
				cachedFiles.addElement(tfl);
			}
			
			int ij;
			DataFile thingie[] = new DataFile[cachedFiles.size()];
			for (ij = 0; ij < thingie.length; ij++) {
				thingie[ij] = (DataFile) cachedFiles.elementAt(ij);
			}
			return thingie;
	}

	/** Locates a cached file. 
	 * @param studyMaybe The storage cache.
	 * @param seriesid The Series UID of the desired image.
	 * @param imageid The SOP UID of the desired image.
	 * @return A DicomFile that matches the series and SOP IDs, or null if
	 * nothing was found.
	 */
	private DataFile getCachedCopy(String studyMaybe, String seriesid, String imageid)
    throws IOException, Exception {
		// findNextPath builds a path even for a series that is absent. A missing copy therefore
		// shows up as non-existent files and a null return.
		String subRoot = studyMaybe + NCaseUI.getFileSeparator() +
			findNextPath(studyMaybe, seriesid);
		String filePath = subRoot + NCaseUI.getFileSeparator() +
			findFilePath(subRoot, imageid);
		// A compressed copy is preferred over a plain one.
		if (new File(filePath+".gz").exists())
			return new DicomFile(filePath+".gz");
		if (new File(filePath).exists())
			return new DicomFile(filePath);
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////
	//BEGIN EVENT LISTENER INTERFACES
	///////////////////////////////////////////////////////////////////////
	/** This indicates to the listening object that a Move result action
	 * has occured. This method is used when the caller has external stream
	 * controller.
	 * @param numberOfImages The total number to be processed.
	 * @param imageNumber The image existing at the source. This should be
	 * from 1 to numberOfImages.
	 * @param groupOffset Optional offset provided to inclreaase the
	 * progress function.
	 * @param debug Not used here.
	 */
	public void moveResult(int numberOfImages, int imageNumber,
			int groupOffset, int debug) {
		// Without a progress object, the counts are only passed on in an event.
		if (progress == null) {
			informDataFileListeners(new DataFileEvent(this, null,
				99, 0, imageNumber,
				numberOfImages));
			return;
		}
		// groupOffset shifts the image number. Listeners see it first, and only then is it
		// advanced by one, so the next step starts one further on. It never goes past
		// numberOfImages.
		progress.imageNumber = imageNumber+groupOffset;
		progress.numberOfImages = numberOfImages;
		
		//inform the listeners immediately after it changes
		informDataFileListeners(new DataFileEvent(this, progress,
				99, 0, imageNumber,
				numberOfImages));

		//advance to the next image if there is one
		if (progress.imageNumber < numberOfImages)
			progress.imageNumber += 1;
	}

	/** The SCP service calls this back to provide the same information that
	 * came into the list as a Vector of MessageItems.
	 * @param service The DicomServiceManager who read the results.
	 * @param results The MessageItem found in this PDU
	 */
	public void findResult(Object service, MessageItem results) {
		addMessageItem(results, false);
		
		/**Guess a percent, at most once per second. Without a known total
		 * the percentage is simply incremented.
		 */
		long nowTick = System.currentTimeMillis();
		// The percentage is recomputed at most once a second; rows are still added on every call.
		if ((nowTick - lasttick) > 1000) {
			if (lasttidemark > 0) {
				// Scaled against the size recorded by the last readQueryResults, between 2 and 80.
				// For example, 50 rows of 200 give 2 + 50*78/200 = 21.
				percentThru = 2 + (size() * 78 / lasttidemark);
				if (percentThru > 80)
					percentThru = 80;
			} else {
				// Without a known total it creeps up by 1 and falls back from 81 to 50, so it
				// never reports more than 80.
				percentThru ++;
				if (percentThru > 80)
					percentThru = 50;
			}
			lasttick = nowTick;
		}

		//without a known total, tell the listeners about the new results
		if (lasttidemark == 0)
			informQueryResultListeners((boolean) false);
	}

	/** Interface used to inform listeners of the data edit activity
	 * on the DICOM files. This method is called by the {@link DicomFileEditor}
	 * which knows about the state of its editing function.
	 * @param numberOfImages The total number of files to be processed.
	 * @param imageNumber The image existing at the source. This should be
	 * from 1 to numberOfImages.
	 */
	public void editResult(int numberOfImages, int imageNumber) {
		int mypercent = 0;
		// The percentage stays 0 when the total is zero or smaller than the image number, which
		// rules out division by zero and values over 100.
		if (numberOfImages>0 && numberOfImages>=imageNumber)
			mypercent = (imageNumber * 100 / numberOfImages);
		informDataFileListeners(new DataFileEvent(this, null, mypercent,
			13, imageNumber, numberOfImages));
	}

	/** Intercepts and processes data update requests.
	 * @param e The data event.
	 */
	public void dataUpdate(DataFileEvent e) {
		
		//edit progress is turned into a percentage
		if (e.eventId == 12 || 
				e.eventId == 14) {
			// Events 12 and 14 are passed on as event 13 with a percentage, computed as in
			// editResult.
			int imageNumber = e.imagen;
			int numberOfImages = e.totalImages;
			int mypercent = 0;
			if (numberOfImages>0)
				mypercent = (imageNumber * 100 / numberOfImages);
			informDataFileListeners(
				new DataFileEvent(this, null, mypercent,
				13, imageNumber, numberOfImages));
		} else if (e.eventId == 15) {
			
			//send end of edit notification
			informDataFileListeners(e);

			//schedule a requery
			System.out.println("DicomListModel Edit end from " + e.eventSource);
			// Event 15 is forwarded first, and then the list is queried again. A failed requery is
			// only traced.
			try {scheduleQuery();} catch (Exception r) {
				NCaseUI.trace("DicomListModel",
					"requery after edit failed:" + r, 3);
			}
		} else {
		
			//Pass along to the users
			informDataFileListeners(e);
		}
	}
	
	/** Gets the settings for the mapping of SOP UIDs to local storage
	 * file paths.
	 * @param cache Not used here.
	 * @param basePath Not used here.
	 */
	protected void getUIDConversionSettings(Hdr cache, String basePath) {
		
		//get the conversion settings
		UIDpathlength = NCaseUI.getInteger(
			"UIDToPathLength", 33);
		// These defaults (33 and true) match the ones the static findNextPath and findFilePath
		// overloads read.
		UIDstripdots = NCaseUI.getBoolean(
			"UIDToPathIsStripped", true);
	}

	/** Finds the sub-path name for the entered UID in the given directory,
	 * using the default path settings.
	 * @param studyRoot The directory where the UID is to be searched.
	 * @param uid The unique string identifying the image.
	 * @return The sub-path name.
	 */
	public static String findNextPath(String studyRoot, String uid) {
		return findNextPath(null, null, studyRoot, uid, 
			NCaseUI.getInteger("UIDToPathLength", 33),
			NCaseUI.getBoolean("UIDToPathIsStripped", true),
			false);
	}

	/** Finds the path for the entered UID using the default path settings.
	 * @param cacheAE The AE in the local storage
	 * @param calledAE The DicomServer requesting the data.
	 * @param studyRoot An optional directory where the UID is to be
	 * searched. If supplied, only this directory is searched.
	 * @param uid The unique string identifying the image.
	 * @return The path for the UID.
	 */
	public static String findNextPath(String cacheAE, String calledAE,
			String studyRoot, String uid) {
		return findNextPath(cacheAE, calledAE, studyRoot, uid,
			NCaseUI.getInteger("UIDToPathLength", 33),
			NCaseUI.getBoolean("UIDToPathIsStripped", true),
			false);
	}

	/** Finds the path for the entered UID.
	 * If the studyRoot is not supplied then roots are built from the
	 * storage roots, the cacheAE and the calledAE.
	 * @param cacheAE The AE in the local storage
	 * @param calledAE The DicomServer requesting the data.
	 * @param studyRoot An optional directory where the UID is to be
	 * searched. If supplied, only this directory is searched.
	 * @param uid The unique string identifying the image.
	 * @param pathlength The path length used when a new path is built.
	 * @param stripdots If true then the dots in the unique identifier are
	 * ignored.
	 * @return The path for the UID. If not found then one is made.
	 */
	public static String findNextPath(String cacheAE, String calledAE,
			String studyRoot, String uid, int pathlength, boolean stripdots) {
		
		return findNextPath(cacheAE, calledAE, studyRoot, uid, pathlength,
			stripdots, false);
	}

	/** Finds the path for the entered UID.
	 * If the studyRoot is not supplied then roots are built from the
	 * storage roots, the cacheAE and the calledAE, and the full path is
	 * returned; otherwise only the name within the studyRoot is returned.
	 * @param cacheAE The AE in the local storage
	 * @param calledAE The DicomServer requesting the data.
	 * @param studyRoot An optional directory where the UID is to be
	 * searched. If supplied, only this directory is searched.
	 * @param uid The unique string identifying the image.
	 * @param pathlength The path length used when a new path is built.
	 * @param stripdots If true then the dots in the unique identifier are
	 * ignored.
	 * @param filePath If true then the the expected return type is a File name (with
     * or without the final .dcm.gz) . If false then it is a sub-directory name.
	 * @return The path for the UID. If not found then one is made.
	 */
	public static String findNextPath(String cacheAE, String calledAE,
			String studyRoot, String uid, int pathlength, boolean stripdots,
			boolean filePath) {
	    String pathID;
		String roots[];
		String fs = NCaseUI.getFileSeparator();
		int r=0;
		
		//Use supplied studyRoot settings
		if (studyRoot != null) {
			roots = new String[1];
			roots[0] = studyRoot;
		} else {
		
			//Use the cacheAE/calledAE
			if (DicomListModel.studyRoot != null) {
				roots = new String[1];
				roots[0] = DicomListModel.studyRoot;
			} else
				roots = NCaseUI.getLocalStorageRoots();

			//add all the storage roots
			for (r = 0; r < roots.length; r++) {
				roots[r] = roots[r] + NCaseUI.getFileSeparator() +
					cacheAE + NCaseUI.getFileSeparator() +
					calledAE;
			}
		}
		
		//Find a match for this uid in the local disk
		String trimUID = NCaseUI.uidToDirectory(uid, 64, stripdots);
		// The storage roots are searched for an entry matching the trimmed UID. Only when none
		// matches is a new name built below.
		try {
			String startPath = null;
			int best = 0;
			for (r = 0; r < roots.length; r++) {
				// A root that is not a directory makes list() return null. The exception that
				// follows ends the search of all roots and falls through to building a new path.
				String subDirs[] = (new File(roots[r])).list();
						
				//the longest entry matching the end of the uid wins
				for (int i = 0; i < subDirs.length; i++) {
					String compare = subDirs[i];
					// For file lookups the .dcm.gz or .dcm suffix is removed before comparing, so
					// compressed and plain files match the same UID.
					if (filePath) {
						if (compare.endsWith(".dcm.gz"))
							compare = compare.substring(0, compare.length() - 7);
						else if (compare.endsWith(".dcm"))
							compare = compare.substring(0, compare.length() - 4);
					}
					// An entry matches if it ends with the trimmed UID, or if the trimmed UID ends
					// with it. The longest match across all roots wins. For example, with "12345"
					// both "x12345" and "345" match, and "x12345" is chosen. An empty entry never
					// wins because its length is not above best.
					if (compare.length() >= trimUID.length()) {
						if (compare.endsWith(trimUID) &&
								(compare.length()> best)) {
							// Without a given studyRoot the full path is returned; with one, only
							// the entry name inside it.
							if (studyRoot == null)
								startPath = roots[r] + fs + subDirs[i];
							else
								startPath = subDirs[i];
							best = compare.length();
						}
					} else if (trimUID.endsWith(compare) &&
							(compare.length()> best)) {
						if (studyRoot == null)
							startPath = roots[r] + fs + subDirs[i];
						else
							startPath = subDirs[i];
						best = compare.length();
					}
				}
			}
			// best stays 0 when nothing matched, and a new path is built below.
			if (best > 0)
				return startPath;
		} catch (Exception ignore){}

		//Assign a path for the entered uid
		if (filePath)
			pathID = NCaseUI.uidToFilename(uid, pathlength, stripdots);
		else
			pathID = NCaseUI.uidToDirectory(uid, pathlength, stripdots);
		// A new path made without a studyRoot is placed under the root chosen by
		// NCaseUI.getAvailableStudyRoot, not under the cacheAE/calledAE roots searched above.
		if (studyRoot == null) {
			return NCaseUI.getAvailableStudyRoot(uid) + fs + 
				pathID;
		}
		return pathID;
	}

	/** Finds the filename for the entered UID in the given directory,
	 * using the default path settings.
	 * @param studyRoot The directory where the UID is to be searched.
	 * @param uid The unique string identifying the image.
	 * @return The filename.
	 */
	public static String findFilePath(String studyRoot, String uid) {
		return findNextPath(null, null, studyRoot, uid,
			NCaseUI.getInteger("UIDToPathLength", 33),
			NCaseUI.getBoolean("UIDToPathIsStripped", true),
			true);		
	}

	/** Finds the filename for the entered UID using the default path settings.
	 * @param cacheAE The auto_store AE
	 * @param calledAE The DicomServer requesting the data.
	 * @param studyRoot An optional directory where the UID is to be
	 * searched. If supplied, only this directory is searched.
	 * @param uid The unique string identifying the image.
	 * @return The filename.
	 */
	public static String findFilePath(String cacheAE, String calledAE,
			String studyRoot, String uid) {
		return findNextPath(cacheAE, calledAE, studyRoot, uid,
			NCaseUI.getInteger("UIDToPathLength", 33),
			NCaseUI.getBoolean("UIDToPathIsStripped", true),
			true);		
	}

    /** Finds the filename for the entered UID.
     * @param cacheAE The auto_store AE
     * @param calledAE The DicomServer requesting the data.
     * @param studyRoot An optional directory where the UID is to be
     * searched. If supplied, only this directory is searched.
     * @param uid The unique string identifying the image.
     * @param pathlength The path length used when a new name is built.
     * @param stripdots If true then the dots in the unique identifier are
     * ignored.
     * @return The filename.
     */
    public static String findFilePath(String cacheAE, String calledAE,
            String studyRoot, String uid, int pathlength, boolean stripdots) {
        return findNextPath(cacheAE, calledAE, studyRoot, uid,
                pathlength, stripdots, true);       
    }

	/** Returns the AE title of this source.
	 * @return The AE title: the DICOMDIR's AE, the directory name of a file
	 * source or the cache AE.
	 */
	public String getAETitle() {

		//check the dicom directory
		if (dicomDir!=null)
			return dicomDir.getString("[0x0002][0x0016]",
				super.getAETitle());
		
		//for a file source use the name of the directory
		if (lastQuery != null && lastQuery.startsWith("file:")) {
			
			String proj0Fn;
			// Either "file:/" or "file:" is stripped. For example, "file:/data/ae1/" becomes
			// "data/ae1/", then "data/ae1", and the result is "ae1".
			if (lastQuery.startsWith("file:/"))
				proj0Fn = lastQuery.substring(6);
			else
				proj0Fn = lastQuery.substring(5);

			//cut off the last "/"
			if (proj0Fn.endsWith("/") ||
					proj0Fn.endsWith("\\")) {
				// A trailing separator is removed first, so the last path element is not empty.
				proj0Fn = proj0Fn.substring(0,
					proj0Fn.length()-1);
			}

			//take the last path element
			int slash = proj0Fn.lastIndexOf("/");
			int slash2 = proj0Fn.lastIndexOf("\\");
			if (slash2 > slash)
				slash = slash2;
			// The last element must be at least two characters long. A path without a separator,
			// or ending in a one-character name, falls back to the cache AE.
			if (slash >= 0 && slash < (proj0Fn.length() - 2))
				return proj0Fn.substring(slash + 1);
		}
			
			return getCacheAE();
	}
	
	/** Retrieves any properties known about the source that contains
	 * the lists data.
	 * @return A copy of the current properties.
	 */
	public Hdr getQueryProperties() {
		Hdr parentProps = new Hdr();

		//query the status of a remote server
		if (lastQuery != null && !isFileURL(lastQuery)) {
			// Remote sources only exchange a status request here. Local disk properties are added
			// only for file sources or when lastQuery is null.
			DicomServiceManager props_dsm = null;
			try {
				props_dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.2");

				String password = getPassword();
				char pwd [] = null;
				if (password != null)
					pwd = password.toCharArray();
				props_dsm.queryStatus(getLoginName(), pwd);
				props_dsm.readServiceObject();

			} catch (Exception e15) {
				System.out.println("DicomListModel no status = " + e15);
			}
			// The association is closed whether the status query succeeded or not.
			try {closeAssociation();} catch (Exception ignore) {}
			return parentProps;
		}

		//get local data for simple local disk sources
		addLocalDiskProperties(parentProps);
		return parentProps;
	}
	
	/** Returns true if this table can support deletion of instances.
	 * @return If true, then the deletion of images is supported. Some
	 * servers have properties that allow certain username/password
	 * combinations.
	 */
	public boolean canDeleteServerInstances() {
		boolean can = false;

		//reuse it ... sometimes ...
		if (hasReadRights)
			return canDeleteInstances;
			
		//never for a local disk
		if (lastQuery == null)
			return false;
		// Only dicom: and dicom_s: sources are asked. Every other source returns false without
		// being cached.
		if (!lastQuery.startsWith("dicom:") &&
				!lastQuery.startsWith("dicom_s:"))
			return false;
					
		DicomServiceManager prop_dsm = null;
		try {
			prop_dsm = openAssociation("1.2.826.0.1.3680043.2.526.5.1.4.3");
			String provider = prop_dsm.getServiceProvider();
			// Only providers whose name starts with "DEX" are asked for rights; for any other
			// provider the answer is false.
			if (provider.startsWith("DEX")) {

				//query the rights of this login
				String password = getPassword();
				char pwd [] = null;
				if (password != null)
					pwd = password.toCharArray();
				prop_dsm.queryRights(getLoginName(), pwd);
				Vector replies16 = prop_dsm.readServiceObject();
					
				// Rights are read from the first reply's (0009,1002), with "1" meaning deletion is
				// allowed. An empty reply throws, the exception is traced, and the answer is
				// false.
				Object o = replies16.elementAt(0);
				if (o instanceof MessageItem)
					can = "1".equals(((MessageItem)o).getString("[0x0009][0x1002]"));
			}
		} catch (Exception e3) {
			NCaseUI.trace("DicomListModel",
				"canDeleteServerInstances[" + lastQuery + "]:" + e3, 2);
		}
		// Closes the association opened by the rights query.
		try {closeAssociation();} catch (Exception ignore) {}
		
		//never check again
		hasReadRights = true;
		// The result is cached even after a failure, so later calls return it without contacting
		// the server.
		canDeleteInstances = can;
		
		//make the report
		return can;
	}
	
	/** Submits an edit request to the server using
	 * the lead DICOM References.
	 * @param referenceId The DICOM reference id field describing the
	 * the item to edit at one of the image, series or study levels.
	 * @param referenceInfo The table containing the new field values
     * calculated from the entered parameters.
	 * @param selectedItem The the "list entry" of items to edit.
	 * @param limitAccess If true then the edit is done on the local disk,
	 * otherwise it is sent to the server.
	 * @throws DicomException The edit of the selection failed.
	 */
	public void editSelection(String referenceId, Hdr referenceInfo,
			String selectedItem, boolean limitAccess) throws
			DicomException {
		editSelection(referenceId, referenceInfo, selectedItem, limitAccess, null);
	}
	
	/** Submits an edit request to the server using
	 * the lead DICOM References.
	 * @param referenceId The DICOM reference id field describing the
	 * the item to edit at one of the image, series or study levels.
	 * @param referenceInfo The table containing the new field values
     * calculated from the entered parameters.
	 * @param selectedItem The the "list entry" of items to edit.
	 * @param limitAccess If true then the edit is done on the local disk,
	 * otherwise it is sent to the server.
     * @param comment The optional comment to be placed in 0009,4000 
	 * @throws DicomException The edit of the selection failed.
	 */
	public void editSelection(String referenceId, Hdr referenceInfo,
			String selectedItem, boolean limitAccess, String comment)
            throws DicomException {
		
		// referenceInfo is sent as its line form.
		String inBumblingFilth = referenceInfo.toLinesString();
		
		//Set the entered parameters
		Hashtable referenceThings = new Hashtable();
        // IMAGE and SERIES take the study and series keys from the list's query parameters and the
        // selected UID from the row. Any other level takes the patient demographics from the row,
        // and STUDY adds the Study UID.
        if ("IMAGE".equals(referenceId)) {
            referenceThings.put("[0x0020][0x000d]",
                getParameter("[0x0020][0x000d]"));
            referenceThings.put("[0x0020][0x000e]",
                getParameter("[0x0020][0x000e]"));
            referenceThings.put("[0x0008][0x0018]",
                getFields().getFieldValue(selectedItem,
					"Image UID").trim());
        } else if ("SERIES".equals(referenceId)) {
            referenceThings.put("[0x0020][0x000d]",
                getParameter("[0x0020][0x000d]"));
            referenceThings.put("[0x0020][0x000e]",
                getFields().getFieldValue(selectedItem,
					"Series UID").trim());
        } else {
            referenceThings.put("[0x0010][0x0020]",
                getFields().getFieldValue(selectedItem,
					"Patient ID").trim());

			//only studies have a study uid
			if ("STUDY".equals(referenceId)) {
	            referenceThings.put("[0x0020][0x000d]",
					getFields().getFieldValue(selectedItem,
						"Study UID").trim());	
			}
			referenceThings.put("[0x0010][0x0030]",
				getFields().getFieldValue(selectedItem,
					"DOB").trim());

			referenceThings.put("[0x0010][0x0010]",
				getFields().getFieldValue(selectedItem,
					"Patient Name").trim());
			referenceThings.put("[0x0010][0x0040]",
				getFields().getFieldValue(selectedItem,
					"Sex").trim());
        }

		//Make the connection
		DicomException failure = null;
		try {
            
            // A local edit, and any edit of the local archive (no query), runs through
            // DicomFileEditor and needs no association.
            if (limitAccess || lastQuery == null) {
        
                //build local edit request
                localEditRequest(referenceId, referenceThings,
    					inBumblingFilth, comment);
            } else {
                
                //build remote
    			DicomServiceManager editDsm = openAssociation(
    					"1.2.826.0.1.3680043.2.526.5.1.4.6", false);
    			String provider = editDsm.getServiceProvider();
    			// Remote edits are sent only to providers whose name starts with "DEX". For any
    			// other provider the call ends without an edit and without an error.
    			if (provider.startsWith("DEX")) {

    				String password = getPassword();
    				char pwd [] = null;
    				if (password != null)
    					pwd = password.toCharArray();
    				editDsm.editHeader(getLoginName(), pwd, referenceId,
    						referenceThings, inBumblingFilth, limitAccess);
    				
    				//Use a unique listener so that the list can update later.
    				//The listener closes the association when it is done.
    				edListener = new EditListener(this, editDsm, this);
    				// The association stays open while EditListener reads the replies. Until it
    				// closes it, openAssociation on this model fails with "Socket in use".
    				edListener.start();
    				return;
    			}
            }
		} catch (Exception eeedit) {
            NCaseUI.trace("DicomListModel", 
					"failure in dlm.editSelection:" + eeedit, 2);
			failure = new DicomException(
				"DicomListModel.editSelection:" + eeedit);
		}
			
		// The association is closed before any failure is rethrown.
		try {closeAssociation();} catch (Exception ignore1) {}
		if (failure != null)
			throw failure;
	}

    /** Submits an local edit request and maintain the demographic
     * data natively.
     * @param level The level of demographic adjustment.
     * @param referenceInfo The table containing the new field values
     * calculated from the entered parameters.
     * @param referenceID The edit information as lines.
     * @param reason The optional reason for the edit
     * @throws A DicomException if there was an error.
     */
    private void localEditRequest(String level, Hashtable referenceInfo,
            String referenceID, String reason) throws DicomException {
        NCaseUI.trace("DicomListModel", "Local Edit<"+reason+">", 99);
        MessageItem dfuMsg = new MessageItem();
        // The level goes into Query/Retrieve Level (0008,0052), and the edit lines go into
        // (0007,0013).
        dfuMsg.addString("[0x0008][0x0052]",
            level);
        dfuMsg.addString("[0x0007][0x0013]",
            referenceID);
        if (reason != null)
            dfuMsg.addString("[0x0009][0x4000]", reason);
        // STUDY carries the patient demographics and Study UID, and SERIES carries study and
        // series UIDs. Any other level is sent with image-level keys.
        if ("STUDY".equals(level)) {
            dfuMsg.addString("[0x0010][0x0030]",
                    (String)referenceInfo.get(
                            "[0x0010][0x0030]"));
                dfuMsg.addString("[0x0010][0x0010]",
                    (String)referenceInfo.get(
                            "[0x0010][0x0010]"));
                dfuMsg.addString("[0x0010][0x0020]",
                    (String)referenceInfo.get(
                            "[0x0010][0x0020]"));
                dfuMsg.addString("[0x0020][0x000d]",
                    (String)referenceInfo.get(
                            "[0x0020][0x000d]"));
        } else if ("SERIES".equals(level)) {
            dfuMsg.addString("[0x0020][0x000d]",
                (String)referenceInfo.get(
                        "[0x0020][0x000d]"));
            dfuMsg.addString("[0x0020][0x000e]",
                (String)referenceInfo.get(
                        "[0x0020][0x000e]"));
        } else {
            dfuMsg.addString("[0x0020][0x000d]",
                (String)referenceInfo.get(
                        "[0x0020][0x000d]"));
            dfuMsg.addString("[0x0020][0x000e]",
                (String)referenceInfo.get(
                        "[0x0020][0x000e]"));
            dfuMsg.addString("[0x0008][0x0018]",
                (String)referenceInfo.get(
                        "[0x0008][0x0018]"));
        }
        
        doLocalEdit(dfuMsg);
    }

    /** Launches the actual DICOMFileEditor.
     * @param cache The MessageItem that contains the demographics for
     * edited data request. This request contiains the edit instructions.
     */
    private void doLocalEdit(MessageItem cache) {
            // The editor reports progress back through dataUpdate and editResult on this model.
            DicomFileEditor md = new DicomFileEditor(cache, true);
            md.addEditListener(this);
            md.start();
    }

	/** Delete the specified UID at the level indicated.
	 * @param level The level of the deletion, normally this means Patient,
	 * Study, Series or SOP/Image as defined in {@link MessageItem} but extended
	 * by the model to an enclosing Patient, Study or Series structures.
	 * @param sourceUid The UID value indicating what instances to delete. This
	 * should be a precise 1.2.3.456 value without the use of wildcards.
	 * @throws DicomException If an error occurred during the operation. This is
	 * not thrown however if merely the service provider forbids the operation.
	 */
	public void deleteUID(String level, String sourceUid)
			throws DicomException {
		Hashtable ragBotRejects = new Hashtable();
		// The keys follow editSelection: IMAGE and SERIES take the enclosing UIDs from the query
		// parameters. Any other level deletes by Study UID.
		if ("IMAGE".equals(level)) {
			ragBotRejects.put("[0x0020][0x000d]",
				getParameter("[0x0020][0x000d]"));
			ragBotRejects.put("[0x0020][0x000e]",
				getParameter("[0x0020][0x000e]"));
			ragBotRejects.put("[0x0008][0x0018]",
				sourceUid);
		} else if ("SERIES".equals(level)) {
			ragBotRejects.put("[0x0020][0x000d]",
				getParameter("[0x0020][0x000d]"));
			ragBotRejects.put("[0x0020][0x000e]",
				sourceUid);
		} else {
			ragBotRejects.put("[0x0020][0x000d]", sourceUid);
		}

		//Make the connection
		DicomException failure = null;
		DicomServiceManager editDsm = null;
		try {
			editDsm = openAssociation(
				"1.2.826.0.1.3680043.2.526.5.1.4.4", false);
			String provider = editDsm.getServiceProvider();
			// Only "DEX" providers receive the delete request. Others return without an error, as
			// the method comment describes.
			if (provider.startsWith("DEX")) {

				String password = getPassword();
				char pwd [] = null;
				if (password != null)
					pwd = password.toCharArray();
				editDsm.deleteUID(getLoginName(), pwd, level, ragBotRejects);
				editDsm.readServiceObject();
			}
		} catch (Exception eeedit) {
			failure = new DicomException(
				"DicomListModel.deleteUID:" + eeedit);
		}
			
		// Closed on every path, before any failure is rethrown.
		try {closeAssociation();} catch (Exception ignore1) {}
		if (failure != null)
			throw failure;
	}
	
	/** Adds local disk properties to the property collection. */
	private void addLocalDiskProperties(Hdr parentProps) {
			
			//check for defined roots
			int ee;
			String roots[];
			
			//note: lastQuery may be all we have.
			if (lastQuery != null && isFileURL(lastQuery)) {
				// A file URL in lastQuery wins over studyRoot, and studyRoot wins over the
				// configured storage roots.
				roots = new String[1];
				roots[0] = lastQuery;
			} else if (studyRoot != null) {
				roots = new String[1];
				roots[0] = studyRoot;
			} else
				roots = NCaseUI.getLocalStorageRoots();
			for (ee = 0; ee < roots.length; ee++)
				addFileSystemProperties(parentProps, roots[ee], ee);

			//add the RAID status
			RaidStatus rs2 = new RaidStatus();
			rs2.addToProps(parentProps);
	}
	
	/** Adds the path, free and total bytes of a storage root as entries index of props. */
	private void addFileSystemProperties(Hdr props, String root, int index) {
		File f = new File(root.replaceFirst("^file:/?", ""));
		props.putString("storage root", index, root);
		props.putString("free space", index, "" + f.getUsableSpace());
		props.putString("total space", index, "" + f.getTotalSpace());
	}

	/** Sets the default local disk storage root for all models */
	public static void setStorageRoot(String root) {
		DicomListModel.studyRoot = root;
	}

	/** Checks for a preset "autoSize" protocol option.
	 * @param caller The DataFile desiring this info.
	 * @return The preset width definable in a protocol. If it is
	 * not less than the width of the original DICOM picture,
	 * the -1 is returned.
	 */
	public static int checkAutoReduce(DataFile caller) {
		ProtocolUI autoprot = new ProtocolUI(caller);
		String frontAt = autoprot.getValue("autoSize");
		if (frontAt != null) {
			try {
				int requestedAt = Integer.parseInt(frontAt);
				// The reduced width is used only when it is smaller than the image width. For
				// example, autoSize 512 on a 1024-wide image gives 512, while on a 256-wide image
				// it gives -1.
				if (requestedAt >= caller.dimension[0])
					return -1;
				return requestedAt;
			} catch (Exception ioe) {
				NCaseUI.trace("DicomSeriesList",
					"getDataFiles - auto reduce to " + frontAt + ">>" + 
					ioe, 2);
			}
		}
		return -1;
	}
	
	/** Sets whether this model supports deletion of its instances and
	 * marks the rights as checked.
	 * @param canDeleteData If true, then the model can be used for the
	 * erasure of data.
	 */
	protected void setCanDeleteInstances(boolean canDeleteData) {
		this.canDeleteInstances = canDeleteData;
		// Marks the rights as checked, so canDeleteServerInstances returns this value without
		// querying the server.
		hasReadRights = true;
	}
	
	/** Reports whether a remote edit session is currently underway */
	public boolean getEditing() {
		return (edListener != null && edListener.isAlive());
	}

	//----------------------------------------[inner class]
	/**
	 * The EditListener class reads the responses of a remote edit request,
	 * then closes the association and requeries the list.
	 */
	protected static class EditListener extends Thread {

		private final DicomListModel owner;
		private DicomServiceManager dsm;
		private DicomListModel dlm;
	
		/** EditListener Constructor */
		public EditListener(
				DicomListModel owner, 
				DicomServiceManager dsm,
				DicomListModel dlm) {
			this.owner = owner;
			this.dsm = dsm;
			this.dlm = dlm;
		}
		
		/** Thread's run method. Reads the edit results and finishes the
		 * edit session.
		 */
		public void run() {
			// The order is: read the replies, release the association, close the model's
			// association, query again, then send end-of-edit event 15 at 100 percent. Each step
			// runs even if an earlier one failed.
			try {dsm.readServiceObject(dlm);} catch (Exception eb1) {
				NCaseUI.trace("DicomListModel",
					"EditListener read results failed: " + eb1, 3);
			}
			try {
				dsm.release();
			} catch (Exception eb3) {
				NCaseUI.trace("DicomListModel",
					"EditListener release failed: " + eb3, 3);
			}
			// This clears the model's socket, after which openAssociation works again.
			try {dlm.closeAssociation();} catch (Exception eb5) {}
			try {dlm.scheduleQuery();} catch (Exception eb6) {}

			//tell the model that the edit is finished
			try {
				dlm.informDataFileListeners(new DataFileEvent(
					this, null, 100, 15, 0, 0));
			} catch (Exception e) {
				NCaseUI.trace("DicomListModel",
					"EditListener update:" + e, 3);
			}
		} //end of run
	}
	//__________________________________________[/inner class]

	//----------------------------------------[inner class]
	/**
	 * This Thread acts as a local server which
	 * receives the C-MOVE data.
	 */
	protected static class ServerInstance extends Thread {

		private DicomServiceManager serviceManager;
		private ServerSocket serverSocket;
		private String myRoot;
		private int sport;
		private int timeout;
		private final DicomListModel owner;
	
		/** ServerInstance Constructor */
		public ServerInstance(DicomListModel owner, int sport,
				int timeout) {
			super("DicomListModel.ServerInstance");
			this.owner = owner;
			myRoot = null;
			this.sport = sport;
			this.timeout = timeout;
		}
		
		/** Thread's run method. Opens the server socket and starts the
		 * DICOM service on it.
		 */
		public void run() {
			// The backlog from DicomCache.maxConnections, default 5, caps the connections waiting
			// to be accepted. The accept timeout is the value given to the constructor; fetchFiles
			// passes 60000 ms.
			try {
				//the backlog limits the pending connections
				serverSocket = new ServerSocket(sport, 
					NCaseUI.getInteger("DicomCache.maxConnections",5));
				serverSocket.setSoTimeout(timeout);
				serviceManager = new DicomServiceManager(serverSocket, true);
				serviceManager.setStudyRoot(myRoot);
			} catch (Exception internet) {
				// On failure serviceManager stays null, so getServiceRunning stays false and
				// fetchFiles gives up after its 5 second wait.
				NCaseUI.trace("DicomListModel",
					"run Server: " + internet, 99);
				return;
			}
			serviceManager.start();
		}
		
		/** Returns a boolean value indicating if the service session
		 * is currently running.
		 */
		public boolean getServiceRunning() {
			if (serviceManager == null)
				return false;
			return serviceManager.getServiceRunning();
		}
		
		/** Sets a specific study root area. */
		public void setStudyRoot(String studyRoot) {
			// Must be called before start(), because run() reads myRoot when it builds the
			// service.
			myRoot = studyRoot;
		}
	
		/** Returns the SCP service that receives the images. */
		public DicomServiceManager getService() {
			return serviceManager;
		}
	
		/** Terminates this service. Called when we know that no
		 * more transactions are being processed.
		 */
		public void closeService() {
			// The listening socket is closed first so no new connections arrive, then the service
			// is torn down. A socket never opened makes close() throw, which is ignored.
			try {serverSocket.close();} catch (Exception r) {}
			serverSocket = null;
			abortService();
		}
		
		/** Flushes, closes and disposes the service, ignoring errors. */
		public void abortService() {
			try {
				try {serviceManager.flushService(true);} catch (Exception er1) {}
				try {serviceManager.close();} catch (Exception er2) {}
				try {serviceManager.dispose();} catch (Exception er3) {}
				serviceManager = null;
			} catch (Exception r2) {}
		}
	}
	//__________________________________________[/inner class]

}
