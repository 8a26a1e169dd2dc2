/*
 * Runs both ends of a DICOM association over one DicomStream. On the receiving side actOnPDU
 * gathers PDV fragments per presentation context and passes each complete request to the abstract
 * find, move, get, edit and delete handlers, then writes the response. On the calling side
 * associate opens the association, the send methods write a command PDV followed by an identifier
 * PDV, and readServiceObject collects replies until a non-pending status and then releases. All
 * methods share the stream, the contexts array indexed by presentation ID and assocPDU, so
 * contexts[ctx] must be set, through actOnPDU or setContext, before a send method uses that index.
 */
package ncase.dicom;

import com.jaltetia.dicom.util.DicomErrorListener;
import com.jaltetia.dicom.util.Status;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * DicomService -  Implement common DicomService protocols for serving services.
 * The abstract methods implement the move, find, get, edit and delete operations.
 */
public abstract class DicomService implements DicomErrorListener {
    /**
     * Abort reasons written into byte 3 of an A-ABORT PDU by the sendAbort methods; dicomSOP
     * passes ABORT_UNRECOGNIZED_PDU for commands it cannot handle and 0 in every other abort.
     */
    public static final int ABORT_NO_REASON = 0;
    public static final int ABORT_UNRECOGNIZED_PDU = 1;
    public static final int ABORT_UNEXPECTED_PDU = 2;
    public static final int ABORT_UNRECOGNIZED_PDU_PARAM = 4;
    public static final int ABORT_UNEXPECTED_PDU_PARAM = 5;
    public static final int ABORT_INVALID_PDU_PARAM = 6;

    /**
     * Status values placed in the [0x0000][0x0900] field of responses built by makeDIMSEReply; OK,
     * FAILED, SOP_CLASS_NOT_SUPPORTED, CONFIG_ENCODING_ERROR and PERMISSION_DENIED are used within
     * this class, and the FIND and SEND codes are not referenced here.
     */
    public static final int OK = 0x0000;
    public static final int SOP_CLASS_NOT_SUPPORTED = 0x0122;
    public static final int FAILED = 0xC000;
    public static final int FIND_FAILED = 0xC010;
    public static final int FIND_NO_STUDY_UID = 0xC100;
    public static final int FIND_NO_STUDY       = 0xC200;
    public static final int FIND_NO_SERIES_UID    = 0xC210;
    public static final int CONFIG_ENCODING_ERROR =  0xC400;
    public static final int PERMISSION_DENIED = 0xC500;
    public static final int SEND_ERROR = 0xC600;

    /**
     * Set by setStudyRoot and cleared by dispose; within this class it is read only through
     * getStudyRoot.
     */
    protected String studyRoot = null;
    /**
     * Holds text from setErrorComment until getErrorComment reads and clears it; dicomSOP reads it
     * right after an edit or delete, so the text goes into that one response.
     */
    private String lastError = null;
    /**
     * Implementation UIDs compared with the peer's; sendMoveRequest checks MERGE_EFILM, while
     * GE_ENTEGRA_UID is not read within this class.
     */
    public String GE_ENTEGRA_UID = "1.2.840.113619.6.112";
    public String MERGE_EFILM = "1.2.804.114118.3";
    /**
     * Connection to the peer; the response writers return early when it is null, and close and
     * waitForReleaseResponse() set it to null, so this instance does not write again after
     * closing.
     */
    protected DicomStream stream;
    private boolean debug;
    /**
     * One DicomMessage per presentation context ID; with 256 slots any ID from 0 to 255 indexes
     * directly, and an ID outside that range throws ArrayIndexOutOfBoundsException.
     */
    private DicomMessage[] contexts;
    /**
     * The association request last seen by actOnPDU or given to setAssociationPDU; it seeds new
     * P-DATA messages, supplies AE titles to sendAbort(int) and is a fallback source of
     * presentation IDs in sendStoreRequest.
     */
    protected DicomPDU assocPDU;
    private DicomStoreListener manager;
    /**
     * Stays 0 until associate reads an accept or sendStoreRequest copies the message's value on
     * first use; sendStoreRequest cuts data into chunks of this length minus 6.
     */
    private int maxPduLength = 0;
    private InetAddress myAddress;
    /**
     * Maps a SOP instance UID ([0x0008][0x0018]) to the service receiving it; being static, every
     * DicomService instance shares this table, and partialSOP uses it to abort another service's
     * store of the same instance.
     */
    private static final Hashtable activeStores = new Hashtable();
    /**
     * Kept at 0 or a positive limit by setMaxResults; nothing in this class reads it.
     */
    protected int maxQueryResults = 0;
    /**
     * Unique per instance from DicomDict.uniqueInstanceID and shown by toString; startTime records
     * creation in milliseconds.
     */
    protected String serviceUID;
    protected long startTime;
    protected boolean allowDelete = false;
    /**
     * Starts from the DicomCache.gzip property, true when unset, and is forced false by
     * initService or doCompress when NCaseUI reports the JVM cannot GZIP.
     */
    protected boolean doGzip = NCaseUI.getBoolean("DicomCache.gzip", true);
    protected boolean doPart10 = false;
    protected String part10Syntax = "1.2.840.10008.1.2.1";  //VR explicit
    /**
     * Static counter shared by all instances that throttles the GZIP warning to one trace per
     * hundred refusals.
     */
    protected static int gzipWarnings;
    /**
     * Created by sendReports for an N-EVENT-REPORT request and closed by dispose.
     */
    private ReportGenerator reportGenerator;

    public DicomService() {
        initService();
    }

    public DicomService(DicomStream stream) {
        this.stream = stream;
        initService();
    }

    /**
     * Called by both constructors, so every instance gets an empty 256-slot context table, its own
     * service UID and a start time; later methods index contexts without null checks, so an
     * override must still create it.
     */
    protected void initService() {
        contexts = new DicomMessage[256];
        serviceUID = DicomDict.uniqueInstanceID(this);
        startTime = System.currentTimeMillis();
        if (doGzip && !NCaseUI.jvmSupportsGZip()) {
            // Example: with gzipWarnings at 0 the test 0 % 100 == 0 passes, the counter becomes 1
            // and the trace shows [1]; the next 99 refusals stay silent and the one that sees 100
            // prints [101].
            if (gzipWarnings++ % 100 == 0)
                NCaseUI.trace("DicomService", "Warning this JVM does not GZIP[" + gzipWarnings + "]", 3);
            doGzip = false;
        }
    }

    public void setDebug(boolean parm) {
        debug = parm;
    }

    public void allowDeleteAllUsers(boolean parm) {
        allowDelete = parm;
    }

    /**
     * Turning compression on is refused, with the same throttled warning as initService, when the
     * JVM lacks GZIP support; turning it off always takes effect.
     */
    public void doCompress(boolean parm) {
        //make sure java library supports this
        if (parm && !NCaseUI.jvmSupportsGZip()) {
            if (gzipWarnings++ % 100 == 0)
                NCaseUI.trace("DicomService", "Warning this JVM does not compress[" + gzipWarnings + "]", 3);
            this.doGzip = false;
        } else
            doGzip = parm;
    }

    public void writePart10Files(boolean parm) {
        doPart10 = parm;
    }

    public void setPart10Syntax(String inParm) {
        part10Syntax = inParm;
    }

    public boolean getDebug() {
        return debug;
    }

    /**
     * Only one listener is held, so a second call replaces the first; partialSOP reads other
     * instances' listeners through getStoreListener to see whether their store thread is still
     * alive.
     */
    public void addStoreListener(DicomStoreListener man) {
        manager = man;
    }

    public DicomStoreListener getStoreListener() {
        return manager;
    }

/**
 * Clean up internal variables to release memory for GC.
 */
    public void dispose() {
        // The report generator is closed first so it unregisters and interrupts the thread waiting
        // in its start loop; after this contexts is null, so methods that index it fail and the
        // instance should not be used again.
        if (reportGenerator != null) {
            reportGenerator.close();
            reportGenerator = null;
        }
        studyRoot = null;
        stream = null;
        contexts = null;
        manager = null;
        myAddress = null;
        assocPDU = null;
    }

/**
 * SET Number of find request replies to return
 */
    public void setMaxResults(int max) {
        // Example: setMaxResults(-5) and setMaxResults(0) both store 0, setMaxResults(50) stores
        // 50.
        if (max > 0)
            maxQueryResults = max;
        else
            maxQueryResults = 0;
    }

/**
 * SET The N-SET assoc info so that multiple n-set operations can be done
 * under the same association.
 */
    public void setAssociationPDU(DicomPDU assocPDU) {
        // Besides N-SET, sendStoreRequest, localStoreRequest and sendAbort(int) also read this
        // value.
        this.assocPDU = assocPDU;
    }


/**
 * actOnPDU - parse and respond to incoming PDUs.
 * NOTE: SOP  may not be all in a single PDU.
 * Returns TRUE when the association should end.
 */
    public boolean actOnPDU(DicomPDU inPDU, boolean accept) throws DicomException {
        // The PDU's presentation ID picks the contexts slot that each branch below reads or
        // replaces.
        int ctx = inPDU.getPresentationId();

        if (debug) {
            System.out.println("DicomService actOnPDU = " + inPDU);
        }
        // Switches on the PDU type; returning true tells the caller to end the association, false
        // to keep reading.
        switch (inPDU.PDUType) {
        case 1: //A-ASSOCIATE-RQ
        {
            // Kept before the check so that a later P-DATA PDU finding an empty slot can build its
            // message from this request, and so sendAbort(int) has AE titles.
            assocPDU = inPDU;
            int reason = 0;
            // checkAssociation returns 0 to accept; any other value becomes the reason byte of the
            // A-ASSOCIATE-RJ and the association ends.
            if ((reason = checkAssociation(inPDU)) == 0)  //check presentation class and formats
            {
                try {
                    contexts[ctx] = new DicomMessage(inPDU, debug);
                }
                catch (Exception e) {
                    throw new DicomException("DicomService:DicomPDU Associate Request: bad id");
                }
                replyToAssociation(inPDU, false, 0, accept);
            } else {
                try {
                    // On rejection the slot is cleared and a failed reply write is ignored, since
                    // the method returns true either way.
                    contexts[ctx] = null;
                    replyToAssociation(inPDU, true, reason, accept);
                }
                catch (Exception e) {}
                return true;  //bail
            }
            break;
        }
        case 2: //A-ASSOCIATE-AC
            try {
                //keep the requested contexts with the accepted association
                Vector rqContexts = null;
                if (assocPDU != null)
                    rqContexts = assocPDU.getRQContexts();
                else {
                    try {  //use older context previously set
                        rqContexts = contexts[ctx].getAssociationPDU().getRQContexts();
                    }
                    catch (Exception e) {
                        // Reached when there is neither a stored request nor an earlier message in
                        // the slot; the accept is still stored, only without requested contexts.
                        NCaseUI.trace("DicomService" , "actOnPDU accept pdu on different association?", 3);
                    }
                }
                contexts[ctx] = new DicomMessage(inPDU, debug);
                if (rqContexts != null) {
                    contexts[ctx].getAssociationPDU().setContexts(rqContexts);
                }
            }
            catch (Exception e) {
                throw new DicomException("DicomService: Associate Ack: bad id");
            }
            break;

        case 4: { //P-DATA-TF
            try {
                //init the message if not exist from the assoc pdu
                if (contexts[ctx] == null) {
                    contexts[ctx] = new DicomMessage(assocPDU, debug);
                }
                // The ID is copied on every P-DATA PDU so that responses built from this message
                // go back on the context the request arrived on.
                contexts[ctx].setPresentationId(inPDU.getPresentationId());
            }
            catch (Exception e) {
                if (debug)
                    System.out.println("DicomService setPresentationId:" + e);
                throw new DicomException("DicomService: setPresentationId:" + e);
            }

            //distribute to message handler
            try {
                // A message may span several PDUs, so fragments are appended to the slot's message
                // and completeness is checked after each append.
                contexts[ctx].addPDVs(inPDU.getPDVs());
            }
            catch (Exception e) {
                if (debug) {
                    System.out.println("DicomService addPDVS:" + e);
                }
                throw new DicomException("DicomService: addPDVs:" + e);
            }
            if (debug) {
                System.out.println("DicomService check SOP = " + contexts[ctx]);
            }

            //check for complete sop and accept
            DicomMessage currSOP = contexts[ctx];
            // Incomplete messages go to partialSOP for progress events; complete ones are either
            // responses handled just below or requests passed to dicomSOP, whose true result ends
            // the association.
            if (currSOP.completeSOP()) {
                if (debug) {
                    System.out.println("DicomService has SOP");
                }
                int cmdFld = currSOP.getServiceMessage().getCommandField();

                /*C-FIND, C-MOVE or N-SET response: a non-pending status means done*/
                if (cmdFld == 0x8020 ||
                        cmdFld == 0x8021 ||
                        cmdFld == 0x8120) {
                    // Example: status 0xFF00 or 0xFF01 is pending, so false keeps the association
                    // open for more responses; 0x0000 or 0xC000 returns true. The message is
                    // cleared first in both cases so the next response starts empty.
                    int status = currSOP.getServiceMessage().getShort("[0x0000][0x0900]");
                    contexts[ctx].clearSOP(); // fresh messages
                    if (status != 0xFF00 && status != 0xFF01) return true;
                    return  false;
                } else
                    return dicomSOP(currSOP);
            } else
                partialSOP(currSOP);
            break;
        }
        case 5: //A-RELEASE-RQ
            //respond
            release();
            // The subclass release hook runs before the A-RELEASE-RP is written; the 500 ms sleep
            // afterwards delays the true return, and with it the caller's shutdown, after the
            // reply has been sent.
            replyToAssociation(inPDU, false, 0, accept);
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {}
            return true;
        case 6: //A-RELEASE-RP
            return true;
        default:
            break;
        }
        return false; // not handled
    }

    public void waitForReleaseResponse() {
        // The reference is dropped after waiting, so close on this instance becomes a no-op.
        waitForReleaseResponse(stream);
        stream = null;
    }

    /**
     * Reads exactly one PDU and traces anything other than an A-RELEASE-RP; read errors are only
     * traced, and the stream is closed in every case, including when another PDU type arrives.
     */
    public void waitForReleaseResponse(DicomStream myStream) {
        if (debug) {
            System.out.println("DicomService wait for release...");
        }
        try {

            DicomPDU relRsp = new DicomPDU(myStream);
            if (relRsp.PDUType != 6)
                NCaseUI.trace("DicomService", "waitForReleaseResponse got unexpected PDU " + relRsp.PDUType, 2);
            else if (debug)
                System.out.println("DicomService released OK");
        }
        catch (Exception e) {
            NCaseUI.trace("DicomService", "waitForReleaseResponse unexpected result:" + e, 2);
        }
        try {
            myStream.close();
        }
        catch (Exception ee) {}
    }

    /**
     * routine to update knowledge of progress for simple store.
     */
    public void partialSOP(DicomMessage sopMessage) throws DicomException {
        // Called each time a message is still incomplete; it returns quietly whenever the command,
        // the partial metadata or the SOP instance UID cannot be read yet, so early fragments
        // produce no event.
        if (debug)
            System.out.println("Partial sop @ " + sopMessage.size());
        //create a metadata message and store the event as progress.
        //we can keep track of SOPs being handled by this object as well!
        int cmdFld = 0;
        try {
            MessageItem msg = sopMessage.getServiceMessage();
            cmdFld = msg.getCommandField();
        }
        catch (Exception e) {
            return;
        }

        if (debug)
            System.out.println("Partial sop is 0x" + Integer.toHexString(cmdFld));

        //only C-STORE-RQ and C-GET-RSP carry image data
        if (cmdFld != 0x0001 && cmdFld != 0x8010)
            return;

        // Metadata is parsed through getPartialMessage(8192); null means too little has arrived to
        // report progress.
        MessageItem metaData = sopMessage.getPartialMessage(8192);
        if (metaData == null)
            return;
        String entryID = metaData.getUID("[0x0008][0x0018]");
        if (entryID == null)
            return;

        // Only C-STORE requests register in activeStores: finished entries are purged, a different
        // service still storing the same UID on a live thread is told to abort, and this service
        // then takes the entry; repeated fragments just put this service again.
        if (cmdFld == 0x0001) {
            //clear out dead stores
            clearActiveStores();

            DicomService ss = (DicomService) activeStores.get(entryID);
            if (ss != null && ss != this) {
                DicomStoreListener sl = ss.getStoreListener();
                if (sl instanceof Thread && ((Thread) sl).isAlive()) {
                    sl.abortStoreOfSOP(entryID, "SOP[" + entryID + " is being stored by another process<" + ss + ">");
                    NCaseUI.trace("DicomCacheService", "SOP[" + entryID + "] was being stored by " + ss, 3);
                }
            }
            activeStores.put(entryID, this);
        }
        // Frames default to 1; an absent or unparsable [0x0028][0x0008] value leaves 1 because the
        // parse exception is ignored.
        int intframe = 1;
        try {
            String frames = metaData.getString("[0x0028][0x0008]");
            if (frames != null) {
                intframe = Integer.parseInt(frames.trim());
            }
        }
        catch (Exception e) {}

        //estimate the full size as columns * rows * frames * 2 bytes plus the header
        int totalMax = metaData.getShort("[0x0028][0x0011]") * metaData.getShort("[0x0028][0x0010]") * intframe * 2
                + 8192;

        // Example: 512 columns by 512 rows by 1 frame gives 512*512*1*2+8192 = 532480, and with
        // 266240 bytes received percent is 266240*100/532480 = 50.
        int percent = (sopMessage.size() * 100) / totalMax;
        if (percent >= 100)
            percent = 99; //allow final to show the completed amount
        // AE titles come from the association request when one is known; otherwise the event
        // carries null titles.
        if (assocPDU != null)
            NCaseUI.storeEvent(new DataFileEvent(metaData.getUID("[0x0020][0x000d]"),
                                                 metaData.getUID("[0x0020][0x000e]"), entryID, percent,
                                                 metaData, assocPDU.getCallingAE(), assocPDU.getCalledAE(), this));
        else
            NCaseUI.storeEvent(new DataFileEvent(metaData.getUID("[0x0020][0x000d]"),
                                                 metaData.getUID("[0x0020][0x000e]"), entryID, percent,
                                                 metaData, null, null, this));
    }

    /**
     * Returns the slot as it is, which is null for a context that has seen no traffic.
     */
    public DicomMessage getDicomMessage(int ctx) {
        return contexts[ctx];
    }

    public void setContext(int ctx, DicomPDU pdu) {
        // Replaces any message in the slot with a fresh one built from the PDU; the send methods
        // need a slot filled this way or by actOnPDU before they index it.
        contexts[ctx] = new DicomMessage(pdu, debug);
    }

/**
 * Send the association request and read the reply.
 * Returns false when the association is accepted, true otherwise.
 */
    public boolean associate(DicomPDU assoc) {
        // Write and read failures are traced and return true just like a rejection, so the return
        // value alone does not tell the cases apart.
        try {
            assoc.writePDU(stream);
        }
        catch (DicomException e) {
            NCaseUI.trace("DicomService", "associate write Exception: " + e, 2);
            return true;
        }
        if (debug)
            System.out.println("OUT >>" + assoc.toString());

        try {
            assoc = new DicomPDU(stream);
        }
        catch (Exception e) {
            NCaseUI.trace("DicomService", "associate read Exception: " + e, 2);
            return true;
        }
        // 2 = Association Accepted; 3 = Association Rejected
        if (assoc.PDUType == 2) {
            // The peer's maximum PDU length is kept for sendStoreRequest's fragmentation; any PDU
            // type other than 2 counts as not accepted.
            maxPduLength = assoc.getMaxPDU();
            if (debug)
                System.out.println("Association Accepted: IN[" + maxPduLength + "] >>" + assoc.toString());
            return false;
        } else if (assoc.PDUType == 3 && debug)
            System.out.println("Association Rejected:" + assoc.toString());

        return true;
    }

/**
 * Get the max pdu length of the assoc
 */
    public int getMaxPduLength() {
        return maxPduLength;
    }

/**
 * Read initial & subsequent PDV fragments and return a vector of MessageItems
 * Use the dummy pdu in initial. Stops reading upon end responses
 * and optionally sends a release
 */
    public Vector readServiceObject(DicomPDU initial) throws DicomException {
        // Passes sendRQ as true, so the association is released and the stream closed after the
        // last response.
        return readServiceObject(initial, true);
    }

    /**
     * Reads P-DATA PDUs into one message started from the given PDU and collects each completed
     * data set; reading stops on a read error, a PDU of another type, a final status, an echo
     * response or a processing exception.
     */
    public Vector readServiceObject(DicomPDU initial, boolean sendRQ) throws DicomException {
        if (debug)
            NCaseUI.trace("DicomService", "readServiceObject...", 99);
        DicomPDU nextMessage = null;
        Vector results = new Vector();
        // lastCtx is never changed, so the release request always takes its AE titles from
        // contexts[1].
        int lastCtx = 1;
        DicomException failure = null;
        DicomMessage sop = new DicomMessage(initial, debug);
        while (true) {
            try {
                nextMessage = new DicomPDU(stream);
                if (debug)
                    System.out.println("IN  >>" + nextMessage.toString());
            }
            catch (Exception e) {
                NCaseUI.trace("DicomService", "readServiceObject: End of Stream = " + e, 2);
                break;
            }

            // A release, abort or any other PDU type from the peer ends reading without an
            // exception; results gathered so far are still returned.
            if (nextMessage.PDUType != 4) {
                NCaseUI.trace("DicomService", "readServiceObject: Unexpected pdu type = " + nextMessage.PDUType, 2);
                break;
            }

            //add the SOP fragments to the large sop until last seen (else see partialSOP)
            try {
                sop.addPDVs(nextMessage.getPDVs());
                if (sop.completeSOP()) {
                    MessageItem mi = sop.getObjectMessage();
                    int cmdFld = sop.getServiceMessage().getCommandField();

                    // Only messages carrying a data set are collected; a status-only final
                    // response adds nothing to the results.
                    if (mi != null) {
                        results.addElement(mi);
                        //update progress
                        if (cmdFld == 0x8010)
                            NCaseUI.storeEvent(new DataFileEvent(9, mi.getUID("[0x0020][0x000d]"),
                                    mi.getUID("[0x0020][0x000e]"), mi.getUID("[0x0008][0x0018]"), 100));
                    }

                    //find, get, store, action, move and set responses: keep reading while pending
                    if (cmdFld == 0x8020 || cmdFld == 0x8010 || cmdFld == 0x8001 || cmdFld == 0x8130
                            || cmdFld == 0x8021 || cmdFld == 0x8120) {
                        // Example: a find answer sends several responses with 0xFF00, each adding
                        // one match and clearing the message for the next; the final 0x0000
                        // response breaks the loop. Non-zero statuses are traced even when
                        // pending.
                        int status = sop.getServiceMessage().getShort("[0x0000][0x0900]");
                        if (status != 0)
                            NCaseUI.trace("DicomService", "readServiceObject SOP status = 0x" + Integer.toHexString(status), 2);
                        if (status != 0xFF00 && status != 0xFF01)
                            break;
                    } else if (cmdFld == 0x8030) //echo response
                        break;
                    // Any other completed command is cleared and reading continues with the next
                    // PDU.
                    sop.clearSOP();
                    continue;
                }
                partialSOP(sop);
                continue;
            }
            catch (Exception e) {
                // The exception is held rather than thrown so the release below still runs; it is
                // thrown only after the association is closed.
                failure = new DicomException("DicomService: readServiceObject: " + e);
            }
            break;
        }
        if (debug)
            NCaseUI.trace("DicomService", "readServiceObject Done, disconnect=" + sendRQ, 99);
        // waitForReleaseResponse() closes and drops the stream, so this instance cannot send again
        // afterwards.
        if (sendRQ) {
            sendReleaseRequest(lastCtx);
            waitForReleaseResponse();
            if (debug)
                NCaseUI.trace("DicomService", "readServiceObject disconnected", 99);
        }
        if (failure != null)
            throw failure;
        return results;
    }

/**
 * Send an A-RELEASE-RQ using the AE titles of the given context.
 */
    public void sendReleaseRequest(int ctx) throws DicomException {
        // contexts[ctx] must be filled; an empty slot throws NullPointerException before anything
        // is written.
        DicomMessage msgCollector = contexts[ctx];
        DicomPDU relReq = new DicomPDU(5, msgCollector.getCallingAE(), msgCollector.getCalledAE());
        relReq.writePDU(stream);
        if (debug)
            System.out.println("SendRelReq ( " + msgCollector.getCalledAE() + "->" + msgCollector.getCallingAE() + " ) >>" + relReq.toString());
    }

    /**
     * The overloads default the context to 1 and sendRelease to true.
     */
    public void close(boolean sendRelease) {
        close(1, sendRelease);
    }

    public void close() {
        close(1, true);
    }

    public void close(int ctx) {
        close(ctx, true);
    }

    public void close(int ctx, boolean sendRelease) {
        // Does nothing once the stream is gone; otherwise the release request is attempted with
        // errors ignored, no reply is awaited, and the stream is closed and dropped.
        if (stream == null)
            return;
        //optionally ask the peer to release first
        if (sendRelease) {
            try {
                sendReleaseRequest(ctx);
            }
            catch (Exception e) {}
        }
        try {
            stream.close();
        }
        catch (Exception e) {}
        stream = null;
    }

/**
 * Send a C-FIND request.
 * level: 0 patient, 1 study, 2 series, 3 image; a negative level is chosen
 * from the given values. patientRoot selects the patient root model.
 */
    public void sendFindRequest(int ctx, String patientID, String patientName, String studyDate,
                                String studyID, String studyUID, String seriesUID,
                                int level, boolean patientRoot, Hashtable extraAttribs) throws DicomException {
        DicomMessage msgCollector;
        // A negative level is derived from the arguments: an exact studyID or studyUID gives
        // series level (2); an exact patientID, any study identifier or patientRoot false gives
        // study level (1); otherwise patient level (0). Example: studyUID "1.2.3" gives 2,
        // patientID "123" alone gives 1, nothing given with patientRoot true gives 0.
        String mLevel = "STUDY";
        //default search the most expedient.
        if (level < 0) {
            //determine a default level with what is already inserted.
            if ((studyID != null && studyID.indexOf("*") < 0) ||
                    (studyUID != null && studyUID.indexOf("*") < 0)) {
                level = 2;
            } else if ((patientID != null && patientID.indexOf("*") < 0) ||
                       (studyID != null) || (studyUID != null) || !patientRoot)
                level = 1;
            else
                level = 0;
        }
        DicomPdvPDU dPDU;
        MessageItem findMessage = new MessageItem();
        // mLevel only feeds debug output; the level actually sent is set again in the identifier
        // switch below, where a level above 3 is sent as series.
        switch (level) {
        case 0:
            mLevel = "PATIENT";
            if (debug)
                System.out.println("Find at " + mLevel + " level");
            break;
        case 1:
            mLevel = "STUDY";
            if (debug)
                System.out.println("Find at " + mLevel + " level");
            break;
        case 2:
            mLevel = "SERIES";
            if (debug)
                System.out.println("Find at " + mLevel + " level");
            break;
        case 3:
            mLevel = "IMAGE";
            if (debug)
                System.out.println("Find at " + mLevel + " level");
            break;
        }

        msgCollector = contexts[ctx];
        // The patient level always uses the first class UID, and the other levels pick by
        // patientRoot; the UID goes into the command's [0x0000][0x0002].
        if (level == 0) {
            //patient root level query!!!
            findMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.1.1");
        } else {
            if (patientRoot)
                findMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.1.1");
            else
                findMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.2.1");
        }
        findMessage.addShort("[0x0000][0x0100]", 0x0020); //C-FIND-RQ
        findMessage.addShort("[0x0000][0x0110]", 1); //message ID
        findMessage.addShort("[0x0000][0x0700]", 0); //low priority
        findMessage.addShort("[0x0000][0x0800]", 0x102); //a data set follows
        // The command PDV is written first, the identifier PDV after it with the last-fragment
        // flag; contexts[ctx] must be filled.
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), findMessage);
        if (debug) {
            System.out.println("QUERY to " + msgCollector.getCalledAE() +
                               " from " + msgCollector.getCallingAE() +
                               " =" + msgCollector.getPresentationId());
            System.out.println("QUERY is.....\n" + findMessage.toString());
        }
        dPDU.writePDU(stream); //send the query
        if (debug) {
            System.out.println("OUT >>" + dPDU.toString());
        }

        /*send the identifier*/
        findMessage = new MessageItem();

        //send any additional attributes.
        if (extraAttribs != null) {
            // Keys and values are walked in step; an empty value or the text "null" is sent as an
            // empty return key. The loop ends when nextElement throws after the last entry, and
            // that exception is swallowed, as is one from a non-String entry.
            Enumeration keys = extraAttribs.keys();
            Enumeration data = extraAttribs.elements();
            try {
                while (true) {
                    String key = (String) keys.nextElement();
                    String d = (String) data.nextElement();
                    if (d.length() < 1 || d.equals("null"))
                        findMessage.putValue(key, new byte[0]);
                    else {
                        findMessage.addString(key, d);
                    }
                }
            }
            catch (Exception e) {}
        }
        // A given patient ID is always sent as a key; without one, patient and study levels send
        // it empty so the peer returns it.
        if (patientID != null)
            findMessage.addString("[0x0010][0x0020]", patientID);
        else if (level < 2)
            findMessage.putValue("[0x0010][0x0020]", new byte[0]);

        switch (level) {
        case 0: //patient
            findMessage.addString("[0x0008][0x0052]", "PATIENT");
            //ensure we can return name as a tag
            if (patientName != null)
                findMessage.addString("[0x0010][0x0010]", patientName);
            else
                findMessage.putValue("[0x0010][0x0010]", new byte[0]);
            break;
        case 1: //study level
            findMessage.addString("[0x0008][0x0052]", "STUDY");
            // Study level sends date, name, study UID and study ID, each as a key when given or
            // empty to be returned; the name is left out only when patientRoot is set and
            // patientID is non-empty with no '*'.
            if (studyDate == null)
                findMessage.putValue("[0x0008][0x0020]", new byte[0]);
            else
                findMessage.addString("[0x0008][0x0020]", studyDate);

            //patient only if not qualified above
            if (!(patientRoot && patientID != null && patientID.indexOf("*") < 0 && patientID.length() >= 1))
                if (patientName != null)
                    findMessage.addString("[0x0010][0x0010]", patientName);
                else
                    findMessage.putValue("[0x0010][0x0010]", new byte[0]);

            //study
            if (studyUID != null)
                findMessage.addString("[0x0020][0x000d]", studyUID);
            else
                findMessage.putValue("[0x0020][0x000d]", new byte[0]);

            if (studyID != null)
                findMessage.addString("[0x0020][0x0010]", studyID);
            else
                findMessage.putValue("[0x0020][0x0010]", new byte[0]);
            break;
        case 2: //series level
            findMessage.addString("[0x0008][0x0052]", "SERIES");
            if (studyUID != null) {
                findMessage.addString("[0x0020][0x000d]", studyUID);
            } else {
                findMessage.putValue("[0x0020][0x000d]", new byte[0]);
            }
            // Series level keys on the study UID when known and asks for [0x0008][0x0060], the
            // series UID and the description as empty return keys.
            findMessage.putValue("[0x0008][0x0060]", new byte[0]);
            findMessage.putValue("[0x0020][0x000e]", new byte[0]);
            findMessage.putValue("[0x0008][0x103e]", new byte[0]); //description
            break;
        case 3: //images
            findMessage.addString("[0x0008][0x0052]", "IMAGE");
            // Image level sends studyUID as given, even when null, and asks for instance number,
            // SOP instance UID, rows, columns and frames.
            findMessage.addString("[0x0020][0x000d]", studyUID);
            if (seriesUID != null)
                findMessage.addString("[0x0020][0x000e]", seriesUID);
            else
                findMessage.putValue("[0x0020][0x000e]", new byte[0]);
            findMessage.putValue("[0x0020][0x0013]", new byte[0]);
            findMessage.putValue("[0x0008][0x0018]", new byte[0]);
            findMessage.putValue("[0x0028][0x0010]", new byte[0]);
            findMessage.putValue("[0x0028][0x0011]", new byte[0]);
            findMessage.putValue("[0x0028][0x0008]", new byte[0]);
            break;
        default: //default is series level!!
            // Reached only for levels above 3, and builds the same identifier as series level.
            findMessage.addString("[0x0008][0x0052]", "SERIES");
            if (studyUID != null) {
                findMessage.addString("[0x0020][0x000d]", studyUID);
            } else {
                findMessage.putValue("[0x0020][0x000d]", new byte[0]);
            }
            findMessage.putValue("[0x0008][0x0060]", new byte[0]);
            findMessage.putValue("[0x0020][0x000e]", new byte[0]);
            findMessage.putValue("[0x0008][0x103e]", new byte[0]); //description
        }
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), findMessage);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug) {
            System.out.println("QUERY sent ok =\n" + findMessage.toString());
            System.out.println("OUT >>" + dPDU.toString());
        }
    }

/**
 * Send DICOM C-GET request at study, series or image level,
 * depending on which identifiers are given.
 */
    public void sendGetRequest(int ctx, String patientID, String studyID, String seriesID, boolean patientRoot) throws DicomException {
        sendGetRequest(ctx, patientID, studyID, seriesID, null, patientRoot);
    }

    /**
     * The level follows the most specific identifier given. Example: a seriesID with null imageID
     * gives SERIES and sends study and series UIDs; adding an imageID gives IMAGE and also sends
     * [0x0008][0x0018].
     */
    public void sendGetRequest(int ctx, String patientID, String studyID, String seriesID, String imageID, boolean patientRoot) throws DicomException {
        DicomMessage msgCollector;
        String mLevel = null;
        //default get the most expedient.
        if (imageID != null)
            mLevel = "IMAGE";
        else if (seriesID != null)
            mLevel = "SERIES";
        else
            mLevel = "STUDY";

        DicomPdvPDU dPDU;
        MessageItem findMessage = new MessageItem();

        msgCollector = contexts[ctx];
        if (patientRoot)
            findMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.1.3");
        else
            findMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.2.3");
        findMessage.addShort("[0x0000][0x0100]", 0x0010); //C-GET-RQ
        findMessage.addShort("[0x0000][0x0110]", 1); //message ID
        findMessage.addShort("[0x0000][0x0700]", 0); //low priority
        findMessage.addShort("[0x0000][0x0800]", 0x102); //a data set follows
        // If the command PDV cannot be built the method returns without sending anything and
        // without an exception.
        try {
            dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                                   msgCollector.getPresentationId(), findMessage);
        }
        catch (Exception e) {
            if (debug)
                System.out.println(e.toString());
            return;
        }
        dPDU.writePDU(stream); //send the query
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        /*send the identifier*/
        findMessage = new MessageItem();

        findMessage.addString("[0x0008][0x0052]", mLevel);
        if (patientID != null)
            findMessage.addString("[0x0010][0x0020]", patientID);
        else
            findMessage.putValue("[0x0010][0x0020]", new byte[0]);
        // studyID is placed in the study instance UID tag [0x0020][0x000d], so callers pass a UID
        // here.
        if (studyID != null)
            findMessage.addString("[0x0020][0x000d]", studyID);
        else
            findMessage.putValue("[0x0020][0x000d]", new byte[0]);
        // At series and image levels seriesID is sent as given, and at image level imageID goes
        // into [0x0008][0x0018].
        if (!mLevel.equals("STUDY"))
            findMessage.addString("[0x0020][0x000e]", seriesID);
        if (mLevel.equals("IMAGE"))
            findMessage.addString("[0x0008][0x0018]", imageID);

        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), findMessage);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

/**
 * Send a C-ECHO request on the given context.
 */
    public void sendPing(int presentationID) throws DicomException {
        // Only a command PDV is written, since data set type 0x101 announces no data set;
        // readServiceObject stops at the matching echo response.
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;
        MessageItem findMessage = new MessageItem();
        msgCollector = contexts[presentationID];

        findMessage.addString("[0x0000][0x0002]", "1.2.840.10008.1.1");
        findMessage.addShort("[0x0000][0x0100]", 0x0030); //C-ECHO-RQ
        findMessage.addShort("[0x0000][0x0110]", 1); //message ID
        findMessage.addShort("[0x0000][0x0800]", 0x101); //no data set
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), findMessage);
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

/**
 * send a status (N-GET) request to the server with the user's credentials
 */
    public void sendStatusRequest(int presentationId, String user, char[] pw) throws DicomException {
        // Writes an N-GET command asking for [0x0009][0x1001], then a data set with the user and
        // password passed through Encoding.encode; user and pw must be non-null because both are
        // converted without checks.
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;

        MessageItem nGet = new MessageItem();
        MessageItem login = new MessageItem();

        //N-GET for the status
        msgCollector = contexts[presentationId];
        nGet.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.2");
        nGet.addShort("[0x0000][0x0100]", 0x0110); //N-GET-RQ
        nGet.addShort("[0x0000][0x0110]", 1); //message ID
        nGet.addShort("[0x0000][0x0800]", 0);
        // The requested tag list in [0x0000][0x1005] is what a receiving DicomService expands in
        // sendNGetResponse before looking up values.
        nGet.addAttributeTags("[0x0000][0x1005]", "[0x0009][0x1001]"); //get status
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), nGet);
        dPDU.writePDU(stream); //send the query
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        //encoded user name and password
        login.addString("[0x0008][0x1070]", new String(Encoding.encode(user.getBytes())));
        login.addString("[0x0400][0x0120]", new String(Encoding.encode(new String(pw).getBytes())));
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), login);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

/**
 * ask the server to report completed storage events (N-EVENT-REPORT)
 */
    public void sendListenRequest(int presentationId) throws DicomException {
        // Writes an N-EVENT-REPORT command and an identifier with empty study and series UIDs; a
        // receiving DicomService answers through sendReports with pending C-FIND responses as
        // storage completes.
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;

        MessageItem nSet = new MessageItem();
        MessageItem setInfo = new MessageItem();


        msgCollector = contexts[presentationId];
        nSet.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.5");
        nSet.addShort("[0x0000][0x0100]", 0x0100); //N-EVENT-REPORT-RQ
        nSet.addShort("[0x0000][0x0110]", 1); //message ID
        nSet.addShort("[0x0000][0x0800]", 0x102); //a data set follows
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), nSet);
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        setInfo.addString("[0x0020][0x000d]", "");
        setInfo.addString("[0x0020][0x000e]", "");

        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), setInfo);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

/**
 * query the delete rights of the given user
 */
    public void sendQueryRightsRequest(int presentationId, String user, char[] pw) throws DicomException {
        // Unlike sendStatusRequest, a null user becomes "NOBODY" and a null password is left out;
        // a receiving getAttributeValues answers [0x0009][0x1002] with "1" when deletes are
        // allowed for all users or the user is an admin, else "0".
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;

        MessageItem nGet = new MessageItem();
        MessageItem login = new MessageItem();

        //N-GET for the rights
        msgCollector = contexts[presentationId];
        nGet.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.3");
        nGet.addShort("[0x0000][0x0100]", 0x0110); //N-GET-RQ
        nGet.addShort("[0x0000][0x0110]", 1); //message ID
        nGet.addShort("[0x0000][0x0800]", 0);
        nGet.addAttributeTags("[0x0000][0x1005]", "[0x0009][0x1002]"); //get rights
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), nGet);
        dPDU.writePDU(stream); //send the query
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        //encoded user name and password
        if (user == null) user = "NOBODY";
        login.addString("[0x0008][0x1070]", new String(Encoding.encode(user.getBytes())));
        if (pw != null)
            login.addString("[0x0400][0x0120]", new String(Encoding.encode(new String(pw).getBytes())));
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), login);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

/**
 * n-set request
 * level is PATIENT, STUDY, SERIES or IMAGE; edits holds the values keyed by tag.
 * With local set the edit is run here instead of being sent.
 */
    public void sendEditRequest(int presentationId, String user, char[] pw, String level, Hashtable edits, String reason, boolean local) throws DicomException {
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;
        if (debug)
            NCaseUI.trace("DicomService", "Ready To Send Edit:", 99);
        MessageItem nSet = new MessageItem();
        MessageItem setInfo = null;

        //N-SET command
        msgCollector = contexts[presentationId];
        nSet.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.6");
        nSet.addShort("[0x0000][0x0100]", 0x0120); //N-SET-RQ
        nSet.addShort("[0x0000][0x0110]", 1); //message ID
        nSet.addShort("[0x0000][0x0800]", 0);
        // With local set nothing is written to the stream; the command and data set are instead
        // wrapped in a DicomMessage and handed to doLocalEdit.
        if (!local) {
            dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                                   msgCollector.getPresentationId(), nSet);
            dPDU.writePDU(stream);
            if (debug)
                System.out.println("OUT >>" + dPDU.toString());
        }
        setInfo = new MessageItem();

        //encoded user name and password
        if (user == null) user = "NOBODY";
        setInfo.addString("[0x0008][0x1070]", new String(Encoding.encode(user.getBytes())));
        if (pw != null)
            setInfo.addString("[0x0400][0x0120]", new String(Encoding.encode(new String(pw).getBytes())));

        // The level is sent as given; anything other than PATIENT, STUDY or SERIES is handled as
        // image level.
        setInfo.addString("[0x0008][0x0052]", level);
        //set the reason here
        setInfo.addString("[0x0007][0x0013]", reason);

        //add level specific db additions
        if ("STUDY".equals(level) || "PATIENT".equals(level)) {
            // Values are looked up in edits by the same tag strings; PATIENT and STUDY both send
            // birth date, name, ID and sex, and STUDY also sends the study UID.
            setInfo.addString("[0x0010][0x0030]", (String) edits.get("[0x0010][0x0030]")); //PATIENT NEW DOB
            setInfo.addString("[0x0010][0x0010]", (String) edits.get("[0x0010][0x0010]")); //PATIENT NEW NAME
            setInfo.addString("[0x0010][0x0020]", (String) edits.get("[0x0010][0x0020]")); //PATIENT NEW ID
            setInfo.addString("[0x0010][0x0040]", (String) edits.get("[0x0010][0x0040]")); //PATIENT NEW sex
            if ("STUDY".equals(level))
                setInfo.addString("[0x0020][0x000d]", (String) edits.get("[0x0020][0x000d]"));
        } else if ("SERIES".equals(level)) {
            setInfo.addString("[0x0020][0x000d]", (String) edits.get("[0x0020][0x000d]"));
            setInfo.addString("[0x0020][0x000e]", (String) edits.get("[0x0020][0x000e]"));
        } else { //image
            setInfo.addString("[0x0020][0x000d]", (String) edits.get("[0x0020][0x000d]"));
            setInfo.addString("[0x0020][0x000e]", (String) edits.get("[0x0020][0x000e]"));
            setInfo.addString("[0x0008][0x0018]", (String) edits.get("[0x0008][0x0018]"));
        }
        if (local)
            doLocalEdit(new DicomMessage(msgCollector.getAssociationPDU(), nSet, setInfo));
        else {
            dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                                   msgCollector.getPresentationId(), setInfo);
            dPDU.data[5] = 2; //last fragment
            dPDU.writePDU(stream);
            if (debug)
                System.out.println("N-SET OUT >>" + dPDU.toString());
        }
    }

    private void doLocalEdit(DicomMessage msgCollector) {
        // Runs DicomFileEditor on its own thread and polls once a second until it ends, so a local
        // sendEditRequest blocks its caller for the whole edit; sleep interruptions are only
        // printed when debug is on.
        DicomFileEditor editor = new DicomFileEditor(msgCollector, true);
        Thread t = new Thread(editor);
        t.start();

        while (t.isAlive()) {

            try {

                System.out.println("Thread is live");
                Thread.sleep(1000);

            } catch (Exception ex) {

                if (this.getDebug())
                    System.out.println(ex.toString());
            }

        }

    }

/**
 * send a request to delete objects from the server
 * <0008,1070> = username
 * <0400,0120> = password
 */
    public void sendDeleteRequest(int presentationId, String user, char[] pw, String level, Hashtable iUIDS) throws DicomException {
        // Writes an N-DELETE command, then a data set with encoded credentials, the level and UIDs
        // taken from iUIDS by tag; a null user becomes "NOBODY" and a null password is omitted.
        System.out.println("Delete got here");
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;
        MessageItem nDel = new MessageItem();
        MessageItem login = null;

        //N-DELETE command
        msgCollector = contexts[presentationId];
        nDel.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.4");
        nDel.addShort("[0x0000][0x0100]", 0x0150); //N-DELETE-RQ
        nDel.addShort("[0x0000][0x0110]", 1); //message ID
        nDel.addShort("[0x0000][0x0800]", 0);
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), nDel);
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
        //send UID of objects to be deleted to target service
        login = new MessageItem();
        if (user == null) user = "NOBODY";
        login.addString("[0x0008][0x1070]", new String(Encoding.encode(user.getBytes())));
        if (pw != null)
            login.addString("[0x0400][0x0120]", new String(Encoding.encode(new String(pw).getBytes())));
        login.addString("[0x0008][0x0052]", level);

        // if Study: Study UID
        if ("STUDY".equals(level)) {
            login.addString("[0x0020][0x000d]", (String) iUIDS.get("[0x0020][0x000d]"));
        }
        else if ("SERIES".equals(level)) {
            login.addString("[0x0020][0x000d]", (String) iUIDS.get("[0x0020][0x000d]"));
            login.addString("[0x0020][0x000e]", (String) iUIDS.get("[0x0020][0x000e]"));
        }
        else { //image
            login.addString("[0x0020][0x000d]", (String) iUIDS.get("[0x0020][0x000d]"));
            login.addString("[0x0020][0x000e]", (String) iUIDS.get("[0x0020][0x000e]"));
            login.addString("[0x0008][0x0018]", (String) iUIDS.get("[0x0008][0x0018]"));
        }
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), login);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("N-DELETE OUT >>" + dPDU.toString());
    }

/**
 * request the server configuration (N-GET)
 */
    public void sendConfigRequest(int presentationId, String user, char[] pw) throws DicomException {
        // Asks for [0x0009][0x1000]; a receiving getAttributeValues returns all serialized
        // properties to an admin and the user's own properties to a valid user. user and pw must
        // be non-null.
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;

        MessageItem nGet = new MessageItem();
        MessageItem login = new MessageItem();

        //N-GET for the configuration
        msgCollector = contexts[presentationId];
        nGet.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.1");
        nGet.addShort("[0x0000][0x0100]", 0x0110); //N-GET-RQ
        nGet.addShort("[0x0000][0x0110]", 1); //message ID
        nGet.addShort("[0x0000][0x0800]", 0);
        nGet.addAttributeTags("[0x0000][0x1005]", "[0x0009][0x1000]");
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), nGet);
        dPDU.writePDU(stream); //send the query
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        //encoded user name and password
        login.addString("[0x0008][0x1070]", new String(Encoding.encode(user.getBytes())));
        login.addString("[0x0400][0x0120]", new String(Encoding.encode(new String(pw).getBytes())));
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), login);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

    /**
     * Sends an N-ACTION of type 1 naming the same class as affected and requested SOP class, then
     * credentials and props flattened by toLinesString and encoded; a receiving
     * sendNActionResponse reads them back with loadFromText for admin users only.
     */
    public void sendConfig(int presentationId, String user, char[] pw, Hdr props) throws DicomException {
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;

        MessageItem nSet = new MessageItem();
        MessageItem setInfo = new MessageItem();

        //N-ACTION command
        msgCollector = contexts[presentationId];
        nSet.addString("[0x0000][0x0002]", "1.2.826.0.1.3680043.2.526.5.1.4.1");
        nSet.addShort("[0x0000][0x0100]", 0x0130); //N-ACTION-RQ
        nSet.addShort("[0x0000][0x0110]", 1); //message ID
        nSet.addShort("[0x0000][0x0800]", 0);
        nSet.addString("[0x0000][0x0003]", "1.2.826.0.1.3680043.2.526.5.1.4.1");
        nSet.addShort("[0x0000][0x1008]", 1); //action type
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), nSet);
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        //credentials and the encoded properties
        setInfo.addString("[0x0008][0x1070]", new String(Encoding.encode(user.getBytes())));
        setInfo.addString("[0x0400][0x0120]", new String(Encoding.encode(new String(pw).getBytes())));
        setInfo.addString("[0x0009][0x1000]", new String(Encoding.encode(props.toLinesString().getBytes())));
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), setInfo);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());
    }

    /**
     * Both getters return null when the slot is empty or the lookup throws.
     */
    public String getImplementation(int presentationId) {
        String impl = null;
        try {
            impl = contexts[presentationId].getImplementation();
        }
        catch (Exception e) {}
        return impl;
    }

    public String getServerVersion(int presentationId) {
        String ver = null;
        try {
            ver = contexts[presentationId].getServerVersion();
        }
        catch (Exception e) {}
        return ver;
    }


/**
 * send a store request to the specified destination.
 */
    public void sendStoreRequest(int presentationId, byte[] data, String sopClass, String sopInstanceID) throws DicomException {
        DicomMessage msgCollector;
        DicomPdvPDU dPDU;

        // A null or empty payload is refused before anything is written.
        if (data == null || data.length == 0)
            throw new DicomException("DicomService.sendStoreRequest: No Data");

        msgCollector = contexts[presentationId];
        MessageItem storeMessage = new MessageItem();
        storeMessage.addString("[0x0000][0x0002]", sopClass);
        storeMessage.addShort("[0x0000][0x0100]", 0x0001); //C-STORE-RQ
        storeMessage.addShort("[0x0000][0x0110]", 1); //message ID
        storeMessage.addShort("[0x0000][0x0700]", 0);
        storeMessage.addShort("[0x0000][0x0800]", 0); //a data set follows
        storeMessage.addString("[0x0000][0x1000]", sopInstanceID);
        //the presentation id must match the sop we are sending!!
        int pres = msgCollector.getPresentationId(sopClass);
        // The presentation ID is looked up by SOP class first in the message, then in the
        // association request, and finally falls back to presentationId with a trace; a result of
        // 0 or below counts as not found.
        if (pres <= 0) {
            //Try to find the matching context in the association.
            if (assocPDU != null)
                pres = assocPDU.getPresentationId(sopClass);
            if (pres <= 0) {
                NCaseUI.trace("DicomService", "sendStoreRequest - no presentation context for class = " + sopClass + " in " + msgCollector.getAssociationPDU(), 2);
                pres = presentationId;
            }
        }
        // The chosen ID is stored on the message so the command and every data PDV use the same
        // context.
        msgCollector.setPresentationId(pres);
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               pres, storeMessage);
        if (debug)
            System.out.println("STORE[max pdu = " + msgCollector.getMaxPDU() +
                               ", Presentation ctx = " + pres + "] is.....\n" +
                               storeMessage.toString());
        dPDU.writePDU(stream); //send the command
        if (debug)
            System.out.println("OUT[" + storeMessage.size() + "] >>" + dPDU.toString());
        // A length read by associate takes precedence; otherwise the message's value is copied
        // once and kept for later stores.
        if (maxPduLength == 0)
            maxPduLength = msgCollector.getMaxPDU();

        //fragment the pdus
        int max = maxPduLength - 6; //leave room for the 6 byte pdv header
        // A maximum of 6 or less, including 0, sends all data in one PDV.
        if (max <= 0)
            max = data.length;

        // Example: maxPduLength 16384 gives max 16378, and 40000 bytes go out as 16378, 16378 and
        // 7244 bytes; only the third has byte 5 set to 2, the others 0.
        int remaining = data.length;
        if (debug)
            System.out.println("STORE data[" + data.length + "]");
        while (remaining > 0) {
            byte[] sendBuf = null;
            if (remaining <= max)
                sendBuf = new byte[remaining];
            else if (sendBuf == null)
                sendBuf = new byte[max];
            if (debug) {
                System.out.println("OUT[max=" + max + "] remaining = " + remaining + " send " + sendBuf.length);
            }

            try {
                // The offset data.length - remaining is where the next chunk starts; a copy
                // failure is printed and the method returns with the data only partly sent.
                System.arraycopy(data, data.length - remaining, sendBuf, 0, sendBuf.length);
            }
            catch (Exception e) {
                System.out.println("DicomService: sendStoreRequest array: " + e.getMessage());
                return;
            }

            dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                                   pres, sendBuf);
            remaining -= sendBuf.length;
            if (remaining <= 0)
                dPDU.data[5] = 2; //last fragment
            else
                dPDU.data[5] = 0; //more to follow
            dPDU.writePDU(stream); //send the data
            if (debug)
                System.out.println("OUT[" + sendBuf.length + "] >>" + dPDU.toString());
        }
    }

/**
 * send a move request to the specified destination.
 * level is STUDY, SERIES or IMAGE; patientRoot selects the patient root model.
 */
    public void sendMoveRequest(int ctx, String patientID, String studyID, String destination) throws DicomException {
        // The short form moves a whole study under patient root with localPort -1, so no
        // originator address is added.
        sendMoveRequest(ctx, "STUDY", patientID, studyID, null, null, destination, true, -1);
    }

    public void sendMoveRequest(int ctx, String level, String pid, String studyID,
                                String seriesID, String sopInstanceUID, String destination, boolean patientRoot,
                                int localPort) throws DicomException {
        sendMoveRequest(ctx, level, pid, studyID, seriesID, sopInstanceUID, destination,
                        patientRoot, localPort, null);
    }

    public void sendMoveRequest(int ctx, String level, String patientID, String studyID,
                                String seriesID, String sopInstanceUID, String destination, boolean patientRoot,
                                int localPort, Hashtable attribs) throws DicomException {

        DicomMessage msgCollector;
        DicomPdvPDU dPDU;
        msgCollector = contexts[ctx];
        MessageItem moveMessage = new MessageItem();
        if (patientRoot)
            moveMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.1.2");
        else
            moveMessage.addString("[0x0000][0x0002]", "1.2.840.10008.5.1.4.1.2.2.2");
        moveMessage.addShort("[0x0000][0x0100]", 0x0021); //C-MOVE-RQ
        moveMessage.addShort("[0x0000][0x0110]", 1);
        moveMessage.addString("[0x0000][0x0600]", destination); //move to
        //our own implementation also gets the originator's address and port
        String destEnt = msgCollector.getCallingAE(); //default AET
        // With a positive localPort and an address from setLocalAddress, destEnt becomes the
        // calling AE, a slash, the InetAddress text, a slash and the port; otherwise it is just
        // the calling AE.
        if (localPort > 0 && myAddress != null)
            destEnt += "/" + myAddress.toString() + "/" + localPort;

        String implementation = msgCollector.getImplementation();
        // The context ID and destEnt are added only when the peer's implementation UID equals this
        // value; other peers get the plain command.
        if ("1.2.826.0.1.3680043.2.526".equals(implementation)) {
            moveMessage.addShort("[0x0000][0x0120]", ctx);
            moveMessage.addString("[0x0000][0x1030]", destEnt);
        }
        moveMessage.addShort("[0x0000][0x0700]", 0);
        moveMessage.addShort("[0x0000][0x0800]", 0x102); //a data set follows
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), moveMessage);
        if (debug) {
            System.out.println("MOVE to " + destination +
                               " via " + msgCollector.getCallingAE() +
                               " from " + msgCollector.getCalledAE() +
                               " =" + msgCollector.getPresentationId());
            System.out.println("MOVE is.....\n" + moveMessage.toString());
        }
        dPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + dPDU.toString());

        /*send the identifier*/
        moveMessage = new MessageItem();
        // Attribute pairs are read by walking keys and values in step; every key and value must be
        // a String or the cast throws.
        if (attribs != null) {
            Enumeration keys = attribs.keys();
            Enumeration data = attribs.elements();
            while (keys.hasMoreElements())
                moveMessage.addString((String) keys.nextElement(), (String) data.nextElement());
        }
        moveMessage.addString("[0x0008][0x0052]", level);
        // The patient ID is sent only under patient root.
        if (patientRoot && patientID != null)
            moveMessage.addString("[0x0010][0x0020]", patientID);
        if (studyID != null)
            moveMessage.addString("[0x0020][0x000d]", studyID);
        else
            moveMessage.putValue("[0x0020][0x000d]", new byte[0]);
        // SERIES and IMAGE send the series UID as a key or empty; IMAGE adds the SOP instance UID,
        // while SERIES asks for the series number [0x0020][0x0011].
        if (level.equals("SERIES") || level.equals("IMAGE")) {
            //efilms need this for an image set nomatch.
            if (MERGE_EFILM.equals(implementation))
                moveMessage.putValue("[0x0008][0x0060]", new byte[0]);

            if (seriesID != null)
                moveMessage.addString("[0x0020][0x000e]", seriesID);
            else
                moveMessage.putValue("[0x0020][0x000e]", new byte[0]);
            if (level.equals("IMAGE"))
                moveMessage.addString("[0x0008][0x0018]", sopInstanceUID);
            else
                moveMessage.putValue("[0x0020][0x0011]", new byte[0]); //series number
        }

        if (debug)
            System.out.println("MOVE detail is.....\n" + moveMessage.toString());
        dPDU = new DicomPdvPDU(msgCollector.getCallingAE(), msgCollector.getCalledAE(),
                               msgCollector.getPresentationId(), moveMessage);
        dPDU.data[5] = 2; //last fragment
        dPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + dPDU.toString());
        }
    }

/**
 * store a local file through this service's own dicomStore.
 */
    public void localStoreRequest(int presentationId, String filePath, String sopClass) throws DicomException {
        // Reads the whole file into memory, builds a C-STORE command and hands it with the bytes
        // straight to this service's dicomStore, so nothing travels over the stream; a read error
        // is treated like an empty file.
        DicomMessage msgCollector;
        byte[] data = null;
        RandomAccessFile raf = null;
        try {
            raf = new RandomAccessFile(filePath, "r");
            data = new byte[(int) raf.length()];
            raf.read(data);
        }
        catch (Exception e) {
            data = null;
        }
        finally {
            try {
                if (raf != null)
                    raf.close();
            }
            catch (Exception e) {}
        }
        if (data == null || data.length == 0) {
            if (debug)
                System.out.println("File " + filePath + " Does not exist or is 0 length");
            throw new DicomException("DicomService.localStoreRequest: File " + filePath + " does not exist or is 0 length");
        }

        msgCollector = contexts[presentationId];
        MessageItem storeMessage = new MessageItem();
        storeMessage.addString("[0x0000][0x0002]", sopClass);
        storeMessage.addShort("[0x0000][0x0100]", 0x0001); //C-STORE-RQ
        storeMessage.addShort("[0x0000][0x0110]", 1); //message ID
        storeMessage.addShort("[0x0000][0x0800]", 0x102); //a data set follows
        // assocPDU is taken from the context when unset so the DicomMessage has association data;
        // it stays set for later calls.
        if (assocPDU == null)
            assocPDU = msgCollector.getAssociationPDU();

        dicomStore(new DicomMessage(assocPDU, storeMessage, new MessageItem(data, 0, debug)));
        // Runs after the store; the base flushCache does nothing.
        flushCache(false);
    }

    public void flushCache(boolean dicomFiles) throws DicomException {}

    /**
     * Dispatches a complete request by command field and writes its response; the result, passed
     * up by actOnPDU, is true only after an abort or an unsupported command. Handled messages are
     * cleared so the slot can collect the next request.
     */
    private boolean dicomSOP(DicomMessage sopMessage) throws DicomException {
        boolean serviceHandled = false;
        int msgCmd = sopMessage.getServiceMessage().getCommandField();
        boolean reply = false;

        if (debug)
            System.out.println("ACTION >>0x" + Integer.toHexString(msgCmd));
        switch (msgCmd) {
        case 0x0030: //C-ECHO-RQ, reply with a 0 status
            sendEchoResponse(sopMessage);
            break;
        case 0x0001: //C-STORE-RQ
            if (debug) {
                System.out.println("ACTION >>C-STORE-RQ");
                sopMessage.showCommand();
            }
            // The dicomStore result becomes the store status; the base dicomStore throws, so
            // without an override the DicomException leaves actOnPDU.
            int response = dicomStore(sopMessage);
            sendStoreResponse(sopMessage, response);
            sopMessage.clearSOP(); // reset nextMessage
            break;
        case 0x0020: //C-FIND-RQ
            if (debug) {
                System.out.println("ACTION >>C-FIND-RQ");
                System.out.println("\tLength=" + sopMessage.getServiceMessage().getInt("[0x0000][0x0000]"));
                System.out.println("\tAffectedSOP=" + sopMessage.getServiceMessage().getString("[0x0000][0x0002]"));
                System.out.println("\tMessageID=" + sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"));
                System.out.println("\tPriority=" + sopMessage.getServiceMessage().getShort("[0x0000][0x0700]"));
                System.out.println("\tDataSetType=" + sopMessage.getServiceMessage().getShort("[0x0000][0x0800]"));
                System.out.println("\tObject=" + sopMessage.getObjectMessage());
            }
            // Outcomes: true clears the message; false sends a FAILED response and keeps the
            // message; a DicomException aborts and ends the association; any other exception sends
            // FAILED and clears.
            boolean findOK = true;
            try {
                findOK = dicomFind(sopMessage);
                if (debug)
                    System.out.println("RESULT <<C-FIND-RQ=" + findOK);
                sendFindResponse(sopMessage, findOK);
            }
            catch (DicomException e) {
                NCaseUI.trace("DicomService", "dicomFind send abort because:" + e, 2);
                try {
                    sendAbort(sopMessage, 0);
                }
                catch (Exception ee) {}
                return true; //bail
            }
            catch (Exception ee) {
                NCaseUI.trace("DicomService", "dicomFind Exception:" + ee, 2);
                sendFindResponse(sopMessage, false);
                findOK = true;
            }
            if (findOK)
                sopMessage.clearSOP();
            break;
        case 0x0021: //C-MOVE-RQ
            if (debug) {
                System.out.println("ACTION >>C-MOVE-RQ");
                sopMessage.showCommand();
            }
            //the move response is sent by the subclass
            reply = dicomMove(sopMessage);
            // The move result is not used here and the message is cleared regardless.
            sopMessage.clearSOP();
            break;
        case 0x0010: //C-GET-RQ, return the object!
            if (debug) {
                System.out.println("ACTION >>C-GET-RQ");
                sopMessage.showCommand();
            }
            // sendGetResponse writes a FAILED response only when dicomGet returns false, and then
            // the message is kept; a true result clears it.
            reply = dicomGet(sopMessage);
            sendGetResponse(sopMessage, reply);
            if (reply)
                sopMessage.clearSOP();
            break;
        case 0x0110: //N-GET-RQ
            if (debug) {
                System.out.println("ACTION >>N-GET-RQ");
                sopMessage.showCommand();
            }
            sendNGetResponse(sopMessage);
            sopMessage.clearSOP(); // reset nextMessage
            break; //always continue
        case 0x0120: //N-SET-RQ
            // Same outcomes as find, except the text from setErrorComment, or an unexpected
            // exception's text, goes into the response's error comment.
            boolean editOK = true;
            try {
                editOK = dicomEdit(sopMessage);
                if (debug)
                    System.out.println("RESULT <<N-SET-RQ=" + editOK);
                sendSetResponse(sopMessage, editOK, getErrorComment());
            }
            catch (DicomException e) {
                NCaseUI.trace("DicomService", "dicomEdit send abort because:" + e, 2);
                try {
                    sendAbort(sopMessage, 0);
                }
                catch (Exception ee) {}
                return true; //bail
            }
            catch (Exception ee) {
                NCaseUI.trace("DicomService", "dicomEdit Exception:" + ee, 2);
                sendSetResponse(sopMessage, false, ee.toString());
                editOK = true;
            }
            if (editOK)
                sopMessage.clearSOP();
            break;
        case 0x0140: //N-CREATE-RQ
            if (debug) {
                System.out.println("ACTION >>N-CREATE-RQ");
                sopMessage.showCommand();
            }
            sendNCreateResponse(sopMessage);
            sopMessage.clearSOP(); // reset nextMessage
            break; //always continue
        case 0x0150: //N-DELETE-RQ
            // The Status is compared by identity with Status.OK, and any other value leaves the
            // message uncleared; a non-DicomException sends Status.FAILED with the exception
            // message.
            Status deletionStatus = Status.OK;
            try {
                deletionStatus = dicomDelete(sopMessage);
                System.out.println("RESULT <<N-DEL-RQ=" + deletionStatus);
                sendDeleteResponse(sopMessage, deletionStatus, getErrorComment());
            }
            catch (DicomException e) {
                NCaseUI.trace("DicomService", "dicomDelete send abort because:" + e, 2);
                try {
                    sendAbort(sopMessage, 0);
                }
                catch (Exception ee) {}
                return true; //bail
            }
            catch (Exception ee) {
                NCaseUI.trace("DicomService", "dicomDelete exception :" + ee, 2);
                sendDeleteResponse(sopMessage, Status.FAILED, ee.getMessage());
            }
            if (deletionStatus == Status.OK)
                sopMessage.clearSOP();
            break; //always continue
        case 0x0130: //N-ACTION-RQ, send update to settings
            if (debug) {
                System.out.println("ACTION >>N-ACTION-RQ");
                sopMessage.showCommand();
            }
            sendNActionResponse(sopMessage);
            sopMessage.clearSOP(); // reset nextMessage
            break;                 //always continue
        case 0x0100: //N-EVENT-REPORT-RQ
            // The message is not cleared because ReportGenerator reuses its message ID and data
            // set for each report, and start holds this call until the generator is closed.
            sendReports(sopMessage);
            break;
        default:
            NCaseUI.trace("DicomService", "dicomSOP: Unsupported SOP = 0x" + Integer.toHexString(msgCmd), 2);
            serviceHandled = true; //by returning handled to get a clean shutdown
            sendAbort(sopMessage, ABORT_UNRECOGNIZED_PDU);
            break;
        }
        return serviceHandled;
    }

    /**
     * The base version always throws; a subclass that accepts C-STORE overrides it and returns the
     * status to send.
     */
    protected int dicomStore(DicomMessage msg) throws DicomException {
        throw new DicomException("DicomService - store unsupported");
    }

    protected abstract boolean dicomMove(DicomMessage msg) throws DicomException;

    protected abstract boolean dicomFind(DicomMessage msg) throws DicomException;

    protected abstract Status dicomDelete(DicomMessage msg) throws DicomException;

    protected abstract boolean dicomEdit(DicomMessage msg) throws DicomException;

    protected abstract boolean dicomGet(DicomMessage msg) throws DicomException;

    /**
     * Returns 0 to accept an association request, or the reason byte written into the rejection.
     */
    protected abstract int checkAssociation(DicomPDU assocPDU) throws DicomException;

/**
 * Fill in the requested attributes for the given user and password
 */
    protected MessageItem getAttributeValues(MessageItem keys, String user, String pw) throws DicomException {
        // Walks the requested keys by index with no exit test, so the loop stops at the first
        // exception, which is swallowed; group length keys ending in [0x0000] are skipped. The
        // "Invalid User" exception ends the loop the same way, so the caller gets the values
        // gathered before it.
        MessageItem returnItems = new MessageItem();
        int curr = 0;
        try {
            while (true) {
                String key = keys.getKeyAt(curr++);
                if (key.endsWith("[0x0000]"))
                    continue;
                if (debug)
                    NCaseUI.trace("DicomService", "getAttributeValues " + key, 99);
                // [0x0009][0x1000] returns all serialized properties to an admin or one user's
                // properties to a valid user; [0x0009][0x1002] returns "1" or "0" for delete
                // rights; any other key gets an empty value.
                if ("[0x0009][0x1000]".equals(key)) {
                    if (hasAdminRights(user, pw))
                        returnItems.putValue(key, NCaseUI.getSerializedProps());
                    else if (isValidUser(user, pw))
                        returnItems.putValue(key, NCaseUI.getUserProps(user));
                    else
                        throw new DicomException("Invalid User");
                } else if ("[0x0009][0x1002]".equals(key)) {
                    if (allowDelete || hasAdminRights(user, pw))
                        returnItems.putValue(key, "1".getBytes());
                    else
                        returnItems.putValue(key, "0".getBytes());
                } else
                    returnItems.putValue(key, new byte[0]); //nonvalue
            }
        }
        catch (Exception e) {}
        return returnItems;
    }

/**
 * copy the c-find request elements and put them in the reply
 */
    protected MessageItem makeFindMessageReply(MessageItem findRequest) {
        //copy the values for replies from the object request
        int curr = 0;
        // Copies each key and value by index until getKeyAt or getValueAt throws; callers extend
        // the copy as a reply identifier, as sendReport does.
        MessageItem reply = new MessageItem();

        try {
            while (true) {
                String key = findRequest.getKeyAt(curr++);
                reply.putValue(key, findRequest.getValueAt(curr - 1));
            }
        }
        catch (Exception e) {}
        return reply;
    }

    /**
     * Passes killpendo as false, so the given status is sent.
     */
    protected MessageItem makeDIMSEReply(int responseType, int messageID, int status, DicomMessage msgCollector) {
        return makeDIMSEReply(responseType, messageID, status, false, msgCollector);
    }

/**
 * make the command set of a response
 */
    protected MessageItem makeDIMSEReply(int responseType, int messageID, int status, boolean killpendo, DicomMessage msgCollector) {
        //store, get, echo, move and n-set responses echo the affected SOP class
        boolean copyAffectedSOP = (responseType == 0x8001 ||
                            responseType == 0x8010 ||
                            responseType == 0x8030 ||
                            responseType == 0x8021 ||
                            responseType == 0x8120);
        // For response types outside that list msgCollector is never read, which lets sendReport
        // pass null for a C-FIND response.
        MessageItem reply = new MessageItem();
        reply.addShort("[0x0000][0x0100]", responseType);
        if (copyAffectedSOP)
        {
            if (getDebug())
                System.out.println("DicomService.makeDIMSEReply[" + status + "]: using id = " + messageID + " for input sop src id = " + msgCollector.getServiceMessage().getShort("[0x0000][0x0120]") + ", originator id = " + msgCollector.getServiceMessage().getShort("[0x0000][0x1031]"));
        }
        // The request's message ID goes into [0x0000][0x0120] so the peer can match the response;
        // callers that send a data set add [0x0000][0x0800] as 0x0102 afterwards.
        reply.addShort("[0x0000][0x0120]", messageID); //respond to request
        reply.addShort("[0x0000][0x0800]", 0x0101); //no data set
        if (copyAffectedSOP) //copy the affected sop if req/response
            reply.addString("[0x0000][0x0002]", msgCollector.getServiceMessage().getString("[0x0000][0x0002]"));
        if (responseType == 0x8001) //store response also echoes the affected instance
            reply.addString("[0x0000][0x1000]", msgCollector.getServiceMessage().getString("[0x0000][0x1000]"));
        // killpendo forces pending status 0xFF00 whatever status was passed; sendMoveResponse uses
        // it for intermediate responses.
        if (killpendo)
            reply.addShort("[0x0000][0x0900]", 0xFF00);
        else {
            reply.addShort("[0x0000][0x0900]", status);
        }

        return reply;
    }

    private void replyToAssociation(DicomPDU assoc, boolean reject, int reason, boolean accept) throws DicomException {
        // Answers from the called side, so the request's called and calling AE titles are passed
        // to each reply in that order; with no stream nothing is sent.
        if (stream == null)
            return;
        DicomPDU sendPDU = null;

        switch (assoc.PDUType) {
        case 1: //A-ASSOCIATE-RQ
            if (reject) {
                sendPDU = new DicomPDU(3, assoc.getCalledAE(), assoc.getCallingAE());
                sendPDU.setPresentationId(assoc.getPresentationId());
                // The reason from checkAssociation is carried in byte 3 of the rejection.
                sendPDU.data[3] = (byte) reason;
            } else {
                // The accept echoes the request's contexts and passes the accept flag through to
                // DicomPDU.
                sendPDU = new DicomPDU(2, assoc.getCalledAE(), assoc.getCallingAE(), 0, assoc.getContexts(), accept);
                sendPDU.setPresentationId(assoc.getPresentationId());
            }
            break;
        case 5: //A-RELEASE-RQ
            try {
                // The release reply is written in its own try with errors ignored, and sendPDU
                // stays null so nothing more is written.
                DicomPDU relRsp = new DicomPDU(6, assoc.getCalledAE(), assoc.getCallingAE());
                relRsp.writePDU(stream);
            }
            catch (Exception e) {}
            break;
        }
        if (sendPDU != null) {
            sendPDU.writePDU(stream);
            if (debug)
                System.out.println("A-OUT >>" + sendPDU.toString());
        }
    }

/**
 * Send ABORT to association
 */
    public void sendAbort(int reason) throws DicomException {
        // Does nothing without an association request or a stream; the reason, such as
        // ABORT_UNRECOGNIZED_PDU, goes in byte 3.
        if (assocPDU == null || stream == null)
            return;
        DicomPDU abortPDU = new DicomPDU(7, assocPDU.getCalledAE(), assocPDU.getCallingAE());
        abortPDU.data[3] = (byte) reason;
        abortPDU.writePDU(stream);
        System.out.println("ABORT[" + reason + "]>>" + abortPDU.toString());
    }

/**
 * Send an A-ABORT with the AE titles of the given message.
 */
    public void sendAbort(DicomMessage sopMessage, int reason) throws DicomException {
        // Takes AE titles from the message, so it works when assocPDU is unset; it prints the PDU
        // whether or not debug is on.
        if (stream == null)
            return;
        DicomPDU abortPDU = new DicomPDU(7, sopMessage.getCalledAE(), sopMessage.getCallingAE());
        abortPDU.data[3] = (byte) reason;
        abortPDU.writePDU(stream);
        System.out.println("ABORT >>" + abortPDU.toString());
    }

    private void sendEchoResponse(DicomMessage sopMessage) throws DicomException //reply with a 0 status
    {
        if (stream == null)
            return;

        DicomPdvPDU outPDU;

        if (debug)
            System.out.println("C-ECHO from " + sopMessage.getCallingAE());
        // Echo replies carry status OK, the request's message ID and no data set.
        MessageItem reply = makeDIMSEReply(0x8030,
                                           sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), OK, sopMessage);
        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + outPDU.toString());
        }
    }

    private void sendDeleteResponse(DicomMessage sopMessage, Status deletionStatus, String message) throws DicomException {
        if (stream == null)
            return;
        DicomPdvPDU outPDU;
        if (debug)
            System.out.println("N-DEL from " + sopMessage.getCallingAE());
        // The Status is converted with getStatus, and the message is added as error comment only
        // for a non-OK status.
        MessageItem reply = makeDIMSEReply(0x8150,
                                           sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), deletionStatus.getStatus(), sopMessage);
        if (Status.OK != deletionStatus && message != null)
            reply.addString("[0x0000][0x0902]", message);
        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + outPDU.toString());
        }
    }

    private void sendSetResponse(DicomMessage sopMessage, boolean AOK, String message) throws DicomException {
        if (stream == null)
            return;

        DicomPdvPDU outPDU;

        MessageItem reply;
        // AOK maps to OK or FAILED, and message is added as error comment only on failure.
        if (AOK) {
            reply = makeDIMSEReply(0x8120,
                                   sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), OK, sopMessage);
        } else {
            reply = makeDIMSEReply(0x8120,
                                   sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), FAILED, sopMessage);
        }

        if (!AOK && message != null)
            reply.addString("[0x0000][0x0902]", message);
        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + outPDU.toString());
        }
    }

    private void sendNGetResponse(DicomMessage sopMessage) throws DicomException //send the calling management host a response
    {
        if (stream == null)
            return;

        DicomPdvPDU outPDU;
        MessageItem req = sopMessage.getServiceMessage();

        // The reply copies the requested class and instance ([0x0000][0x0003], [0x0000][0x1001])
        // into the affected fields and announces a data set; the attributes then follow in a
        // last-fragment PDV.
        MessageItem reply = makeDIMSEReply(0x8110,
                                           req.getShort("[0x0000][0x0110]"), OK, sopMessage);
        reply.addString("[0x0000][0x0002]", req.getString("[0x0000][0x0003]"));
        reply.addString("[0x0000][0x1000]", req.getString("[0x0000][0x1001]"));
        reply.addShort("[0x0000][0x0800]", 0x0102); //a data set follows

        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream); //send the reply
        if (debug) {
            System.out.println("N-GET OUT >>" + outPDU.toString());
            System.out.println(reply.toString());
        }

        MessageItem requestAttribs = null;

        String requestedSOPClass = req.getUID("[0x0000][0x0003]");
        if (debug)
            System.out.println("N-GET requested class UID=" + requestedSOPClass);

        if ("1.2.840.10008.5.1.1.16".equals(requestedSOPClass)) {
            if (debug)
                System.out.println("N-GET Printer status...");
            //report a simulated printer status
            requestAttribs = new MessageItem();
            requestAttribs.addString("[0x2110][0x0010]", "NORMAL");
            requestAttribs.addString("[0x2110][0x0020]", "NORMAL");
            requestAttribs.addString("[0x2110][0x0030]", "PJDCMPRINTSIM");
        } else {
            MessageItem attribs = sopMessage.getObjectMessage();
            if (debug)
                System.out.println("DicomService.sendNGetResponse for " + sopMessage + " values=" + attribs);
            // Credentials are decoded from the request data set with "" as default; if decoding
            // fails both stay null, and getAttributeValues then treats the caller as neither admin
            // nor valid user.
            String user = null, pw = null;
            try {
                user = new String(Encoding.decode(attribs.getString("[0x0008][0x1070]", "").getBytes()));
                pw = new String(Encoding.decode(attribs.getString("[0x0400][0x0120]", "").getBytes()));
            }
            catch (Exception e) {}
            requestAttribs = getAttributeValues(req.expandList("[0x0000][0x1005]"), user, pw);
        }
        if (debug)
            System.out.println("DicomService.sendNGetResponse for " + sopMessage + " attributes=" + requestAttribs);
        outPDU = new DicomPdvPDU(sopMessage, requestAttribs);
        outPDU.data[5] = 2; //last fragment
        outPDU.writePDU(stream); //send the attributes
        if (debug) {
            System.out.println("N-GET OUT >>" + outPDU.toString());
        }
    }

    private void sendNCreateResponse(DicomMessage sopMessage) throws DicomException //send the calling management host a response
    {
        if (stream == null)
            return;
        DicomPdvPDU outPDU;

        // Affected class and instance are copied from the request and a data set is announced; the
        // request's own data set, changed in place, is then sent back as the created object.
        MessageItem reply = makeDIMSEReply(0x8140,
                                           sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), OK, sopMessage);
        reply.addString("[0x0000][0x0002]", sopMessage.getServiceMessage().getString("[0x0000][0x0002]"));
        reply.addString("[0x0000][0x1000]", sopMessage.getServiceMessage().getString("[0x0000][0x1000]"));
        reply.addShort("[0x0000][0x0800]", 0x0102); //a data set follows
        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + outPDU.toString());

        //echo the created object back, copying [0x2010][0x0500] into [0x2010][0x0510]
        MessageItem objMsg = sopMessage.getObjectMessage();
        byte[] props = objMsg.getValue("[0x2010][0x0500]");
        if (props != null)
            objMsg.putValue("[0x2010][0x0510]", props);
        outPDU = new DicomPdvPDU(sopMessage, objMsg);
        outPDU.data[5] = 2; //last fragment
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + outPDU.toString());
        }
    }

    private void sendNActionResponse(DicomMessage sopMessage) throws DicomException //send update to settings
    {
        if (stream == null)
            return;

        DicomPdvPDU outPDU;
        MessageItem req = sopMessage.getServiceMessage();

        String destClass = req.getString("[0x0000][0x0003]");
        int procType = req.getShort("[0x0000][0x1008]");
        int status = OK;
        // Example: the configuration class used by sendConfig with action type 1 and admin
        // credentials gives OK after loading; non-admin gives PERMISSION_DENIED; unreadable
        // properties give CONFIG_ENCODING_ERROR; a null class or another action type gives
        // SOP_CLASS_NOT_SUPPORTED unless a later check replaces it.
        if (destClass == null || procType != 1) {
            status = SOP_CLASS_NOT_SUPPORTED;
            NCaseUI.trace("DicomService", "sendNActionResponse to unsupported op Class = " + destClass + " action type + " + procType, 2);
        }

        // The first compared class and any class other than the configuration one are not
        // processed and keep the status set above.
        if (destClass != null && !"1.2.840.10008.1.20.1".equals(destClass.trim()))
            if ("1.2.826.0.1.3680043.2.526.5.1.4.1".equals(destClass.trim())) {
                MessageItem configData = sopMessage.getObjectMessage();
                //must be an admin class
                String user = new String(Encoding.decode(configData.getString("[0x0008][0x1070]", "").getBytes()));
                String pw = new String(Encoding.decode(configData.getString("[0x0400][0x0120]", "").getBytes()));
                if (hasAdminRights(user, pw)) {
                    //load the received properties
                    try {
                        String items = new String(Encoding.decode(configData.getValue("[0x0009][0x1000]")));
                        Hdr props = new Hdr();
                        props.loadFromText(items);
                        // The text is loaded into a Hdr and handed to NCaseUI.updateProps; any
                        // exception along the way is traced and reported as CONFIG_ENCODING_ERROR.
                        NCaseUI.updateProps(props);
                    }
                    catch (Exception ex) {
                        NCaseUI.trace("DicomService", "sendNActionRespose:Flush received props Exception=>" + ex, 2);
                        status = CONFIG_ENCODING_ERROR;
                    }
                } else
                    status = PERMISSION_DENIED;
            }

        MessageItem reply = makeDIMSEReply(0x8130,
                                           req.getShort("[0x0000][0x0110]"), status, sopMessage);
        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream);
        if (debug)
            System.out.println("OUT >>" + outPDU.toString());
    }

    /**
     * Writes the store response with the caller's status and clears the message so the slot can
     * collect the next store.
     */
    public void sendStoreResponse(DicomMessage sopMessage, int status) throws DicomException
    {
        if (stream == null)
            return;

        DicomPdvPDU outPDU;
        MessageItem reply = makeDIMSEReply(0x8001, sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), status, sopMessage);
        outPDU = new DicomPdvPDU(sopMessage, reply);
        if (debug)
            NCaseUI.trace("DicomService", "sendStoreResponse P-DATA-TF PDU(PDVS=1 ctx id=" + sopMessage.getPresentationId() + ")=" + reply, 99);
        outPDU.writePDU(stream);
        sopMessage.clearSOP(); // reset nextMessage
    }

    /**
     * AOK false sends a pending response and true a final OK, with rems, success and failures as
     * sub-operation counts and 0 in [0x0000][0x1023]. Example: after 3 of 10 images,
     * sendMoveResponse(msg, false, 7, 3, 0).
     */
    protected void sendMoveResponse(DicomMessage sopMessage, boolean AOK, int rems, int success, int failures) throws DicomException //status 0, or pending when not AOK
    {
        if (stream == null)
            return;

        DicomPdvPDU outPDU;

        MessageItem reply = makeDIMSEReply(0x8021,
                                           sopMessage.getServiceMessage().getShort("[0x0000][0x0110]"), OK, !AOK, sopMessage);
        reply.addShort("[0x0000][0x1020]", rems);
        reply.addShort("[0x0000][0x1021]", success);
        reply.addShort("[0x0000][0x1023]", 0);
        reply.addShort("[0x0000][0x1022]", failures);
        outPDU = new DicomPdvPDU(sopMessage, reply);
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("DicomService Sent MV response >>");
            reply.dump(true);
        }
    }

    /**
     * Only failures produce a response here; on success nothing is written.
     */
    private void sendFindResponse(DicomMessage msgCollector, boolean OK) throws DicomException //reply to a failed find request.
    {
        if (OK || stream == null)
            return;
        DicomPdvPDU outPDU;

        MessageItem reply = makeDIMSEReply(0x8020,
                                           msgCollector.getServiceMessage().getShort("[0x0000][0x0110]"), FAILED, msgCollector);
        // The affected class bytes are copied with putValue because makeDIMSEReply does not copy
        // them for 0x8020.
        reply.putValue("[0x0000][0x0002]", msgCollector.getServiceMessage().getValue("[0x0000][0x0002]"));

        outPDU = new DicomPdvPDU(msgCollector, reply);
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + outPDU.toString());
        }
    }

    /**
     * start blocks this thread until the generator is closed; a second request replaces the
     * reference, and dispose closes only the latest one.
     */
    private void sendReports(DicomMessage msgCollector) throws DicomException //reply to a generate report request.
    {
        if (stream == null)
            return;
        /*this act is a kickoff to a report polling loop until complete*/
        reportGenerator = new ReportGenerator(this, msgCollector);
        reportGenerator.start();
    }

    /**
     * Like sendFindResponse, writes only on failure, with the affected class bytes copied in.
     */
    public void sendGetResponse(DicomMessage msgCollector, boolean OK) throws DicomException //reply to a failed get request.
    {
        if (OK || stream == null)
            return;
        DicomPdvPDU outPDU;

        MessageItem reply = makeDIMSEReply(0x8010,
                                           msgCollector.getServiceMessage().getShort("[0x0000][0x0110]"), FAILED, msgCollector);
        reply.putValue("[0x0000][0x0002]", msgCollector.getServiceMessage().getValue("[0x0000][0x0002]"));

        outPDU = new DicomPdvPDU(msgCollector, reply);
        outPDU.writePDU(stream);
        if (debug) {
            System.out.println("OUT >>" + outPDU.toString());
        }
    }

    public void setStudyRoot(String root) {
        studyRoot = root;
    }

    public String getStudyRoot() {
        return studyRoot;
    }

    public void setLocalAddress(InetAddress localAdd) {
        myAddress = localAdd;
    }

    /**
     * Splits on ';', matches names without regard to case and trims both sides; the loop ends when
     * nextToken throws. Example: ("port=104; server=pacs", "SERVER") returns "pacs".
     */
    public static String getServiceOption(String properties, String reqOption) {
        try {
            StringTokenizer st = new StringTokenizer(properties, ";");
            String val;
            int eq;

            while (true) //next token is an equal to
            {
                val = st.nextToken();
                eq = val.indexOf("=");
                if (eq > 0) {
                    if (val.substring(0, eq).trim().equalsIgnoreCase(reqOption))
                        return val.substring(eq + 1).trim();
                }
            }
        }
        catch (Exception e) {
            // For "server" a string without '=' is returned whole: "pacs" gives "pacs", "port=104"
            // gives null, and null properties give null.
            if ("server".equals(reqOption))
                //support the old way
                if (properties != null) {
                    if (properties.indexOf("=") >= 0)
                        return null;
                    else
                        return properties;
                }
            return null;
        }
    }

    /**
     * Admin when the pair equals the DicomService.storageUser and storagePW properties, or when
     * the user is valid and the comma list DicomUser[user].groups holds "admin" in any case.
     * Example: groups "staff,Admin" gives true; unset groups make StringTokenizer throw, which is
     * caught, giving false.
     */
    protected boolean hasAdminRights(String user, String pw) {
        if (user == null || pw == null)
            return false;

        if (user.equals(NCaseUI.getString("DicomService.storageUser")) &&
                pw.equals(NCaseUI.getString("DicomService.storagePW")))
            return true;

        //a valid user is admin when "admin" is in DicomUser[user].groups
        if (isValidUser(user, pw)) {
            String groups = NCaseUI.getString("DicomUser[" + user + "].groups");
            try {
                StringTokenizer st = new StringTokenizer(groups, ",");
                while (st.hasMoreTokens())
                    if ("admin".equalsIgnoreCase(st.nextToken()))
                        return true;
            }
            catch (Exception e) {}
        }
        return false;
    }

    protected boolean isValidUser(String user, String pw) {
        // Valid only when pw equals the DicomUser[user].pw property; an unset property gives
        // false.
        if (user == null || pw == null)
            return false;
        if (!pw.equals(NCaseUI.getString("DicomUser[" + user + "].pw")))
            return false;
        return true;
    }

    private void clearActiveStores() {
        // Keys and values are enumerated in step; only entries whose listener is a finished Thread
        // are removed, and entries with any other listener stay.
        Enumeration keys = activeStores.keys();
        Enumeration values = activeStores.elements();
        while (keys.hasMoreElements()) {
            String sop = (String) keys.nextElement();
            DicomStoreListener sl = (((DicomService) values.nextElement()).getStoreListener());
            if (sl instanceof Thread && !((Thread) sl).isAlive())
                activeStores.remove(sop);
        }
    }

    public String toString() {
        return "DicomService[" + serviceUID + "]";
    }

/* called on A-RELEASE-RQ; does nothing by default */
    protected void release() throws DicomException {}

    public DicomFile tryToFixNonGZippedFile(String path, boolean doGzip) {
        // Example: "img.dcm.gz" is renamed to "img.dcm", a DicomFile is opened there with the
        // doGzip parameter, its path set back to the .gz name and flushed; for "img.dcm.gz.edited"
        // lastIndexOf finds the .gz before ".edited", giving "img.dcm". Other paths return null,
        // and on an exception the file is renamed back and null returned.
        if (!path.endsWith(".gz") && !path.endsWith(".gz.edited"))
            return null;
        String nonGZip = path.substring(0, path.lastIndexOf(".gz"));
        try {
            //rename file to strip off gz from base storage name, and return it
            File newFile = new File(path);
            newFile.renameTo(new File(nonGZip));
            DicomFile df = new DicomFile(doGzip, nonGZip);
            df.path = path;
            df.flush();
            NCaseUI.trace("DicomService", "fixed file " + path + " was not a GZIP format file", 3);
            return df;
        }
        catch (Exception e) {
            try {
                new File(nonGZip).renameTo(new File(path));
            }
            catch (Exception f) {}
            return null;
        }
    }

    /**
     * Set the error text for the next response.
     */
    public void setErrorComment(String string) {
        // dicomSOP passes the text into the next N-SET or N-DELETE response through
        // getErrorComment.
        lastError = string;
    }

    /**
     * Get the error text for the response; reading it clears it.
     */
    public String getErrorComment() {
        String error = lastError;
        lastError = null; //reset
        return error;
    }

/* internal class for sending reports when they become available
	it is a watchdog
 */
    private class ReportGenerator implements DataFileListener {
        /*properties*/
        private DicomService parent;
        /**
         * The N-EVENT-REPORT request whose message ID and data set every report reuses.
         */
        private DicomMessage assoc;
        private boolean closed;
        /**
         * Thread blocked in start, which close interrupts; start clears it on exit.
         */
        private volatile Thread waiter;

        public ReportGenerator(DicomService server, DicomMessage msg) {
            parent = server;
            assoc = msg;
        }

        /**
         * Registers for storage events with no filters and sleeps in 10-second steps until closed
         * is set or the thread is interrupted; sendReports calls this directly, so the thread
         * handling the association waits here.
         */
        public void start() throws DicomException {
            waiter = Thread.currentThread();
            NCaseUI.addStorageListener(this, null, null, null);
            //wait until closed or interrupted
            while (!closed) {
                try {
                    Thread.sleep(10000);
                }
                catch (Exception ee) {
                    break;
                }
            }
            waiter = null;
        }

        /**
         * Only events with id 0 at 100 percent carrying a String payload are reported; a send
         * failure closes the generator, which unregisters and interrupts start.
         */
        public void dataUpdate(DataFileEvent event /*should be 100 % */) {
            if (event.eventId != 0 || event.percentThru != 100)
                return;

            if (event.data == null || !(event.data instanceof String))
                return;
            try {
                sendReport((String) event.data, event.fromAE, event.toAE);
            }
            catch (Exception ee) {
                close(); //stop listening
                System.out.println("DicomService send report:" + ee);
            }
        }

        /**
         * Each report is a pending C-FIND response followed by an identifier built from the
         * original request with level IMAGE, a fixed study UID, "from/to" AE text in
         * [0x0032][0x1021] and the report text in [0x0088][0x0130]. Example: fromAE "CT1" with a
         * null toAE gives "CT1/UNKNOWN".
         */
        private void sendReport(String data, String fromAE, String toAE) throws DicomException {
            int responseType = 0x8020; //C-FIND-RSP
            int messageID = assoc.getServiceMessage().getShort("[0x0000][0x0110]");
            int status = OK;
            // A null msgCollector is accepted because 0x8020 is not in makeDIMSEReply's list of
            // types that read it.
            MessageItem reply = makeDIMSEReply(responseType, messageID, status, null);
            reply.putValue("[0x0000][0x0002]", assoc.getServiceMessage().getValue("[0x0000][0x0002]"));
            reply.addShort("[0x0000][0x0800]", 0x0102); //a data set follows
            reply.addShort("[0x0000][0x0900]", 0xFF00); //pending
            DicomPdvPDU outPDU = new DicomPdvPDU(assoc, reply);
            // This command PDV has byte 5 set to 3, while the identifier after it uses 2.
            outPDU.data[5] = 3;
            outPDU.writePDU(stream);
            MessageItem replyReply = makeFindMessageReply(assoc.getObjectMessage());
            replyReply.addString("[0x0008][0x0052]", "IMAGE");
            replyReply.addString("[0x0020][0x000d]", "1.2.826.0.1.3680043.2.526");
            if (fromAE == null) fromAE = "UNKNOWN";
            if (toAE == null) toAE = "UNKNOWN";
            replyReply.addString("[0x0032][0x1021]", fromAE + "/" + toAE);
            replyReply.addString("[0x0088][0x0130]", data);
            DicomPdvPDU outPDU2 = new DicomPdvPDU(assoc, replyReply);
            outPDU2.data[5] = 2; //last fragment
            outPDU2.writePDU(stream); //send the report
            if (debug)
                System.out.println("REPORT out>>" + replyReply);
        }

        public void close() {
            // Sets the flag and unregisters before interrupting, using a local copy of waiter
            // since start may clear it at the same time.
            closed = true;
            NCaseUI.removeStorageListener(this);
            Thread w = waiter;
            if (w != null)
                w.interrupt();
        }
    }

}
