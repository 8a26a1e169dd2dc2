/*
 * Answers DICOM query and retrieve requests in one of two modes, chosen by whether the inherited
 * db reference is null: local study directories under studyRoot, or SQL list models. dicomFind
 * picks a list model for the requested level, runs it, and streams one header and item PDU pair
 * per result before a closing status. dicomGet and dicomMove both collect file URLs through
 * allMatchingURLs. dicomGet sends those files back on the request's own stream. dicomMove opens a
 * second association to the destination AE and sends each file by C-STORE, reporting progress to
 * the requester after every file.
 */
package ncase.dicom;

import java.net.Socket;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.query.DefaultListModel;
import ncase.query.DicomImageList;
import ncase.query.DicomListModel;
import ncase.query.DicomSeriesList;
import ncase.query.LocalDataBase;
import ncase.query.SQLImageList;
import ncase.query.SQLListModel;
import ncase.query.SQLPatientList;
import ncase.query.SQLSeriesList;
import ncase.query.SQLStudyList;
import ncase.query.SQLStudyRootList;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * Archive service answering C-FIND, C-GET and C-MOVE requests from the local
 * file system or from a database.
 */
public class DicomArchiveService extends DicomCacheService {

    /**
     * The stream goes to the superclass; dicomFind later writes its reply PDUs to the inherited
     * stream field.
     */
    public DicomArchiveService(DicomStream stream) {
        super(stream);
    }

    /*
     * Test the specified dicom association PDU - is it ok?
     *
     */
    protected int checkAssociation(DicomPDU assocPDU) {
        // Adds no checks of its own, so association acceptance is decided entirely by the
        // superclass.
        return super.checkAssociation(assocPDU);
    }

    /*
     * If the database service implements a cache, this method is used to initiate
     * a cache flush.
     */
    public void flushCache(boolean justExpired) throws DicomException {
    }

    /**
     * Always returns true once a reply has been sent, including on failures. Each failure branch
     * ends the find with its own status code through closeFind instead of throwing.
     */
    protected boolean dicomFind(DicomMessage dicomMessage) throws DicomException {

        // convert the DicomMessage to a Hashtable of parameters for the query
        Hashtable parameters = makeQuery(dicomMessage);
        // The object part of the request carries the query keys: level, study UID and series UID.
        MessageItem qMsg = dicomMessage.getObjectMessage();

        // Query/Retrieve Level
        String qrLevel = qMsg.getString("[0x0008][0x0052]");
        // A request without a level is treated as a STUDY level query.
        if (qrLevel == null) {
            qrLevel = "STUDY";
        }
        // Trimming and upper-casing lets values like " series " match the comparisons below.
        qrLevel = qrLevel.trim().toUpperCase();

        DefaultListModel listModel = null;

        // to search local FILESYSTEM directories, a database won't be used.

        if (db == null) {
            // The study UID is turned into a directory name before lookup. This can be null, which
            // the SERIES and IMAGE branches check.
            String UID = NCaseUI.uidToDirectory(qMsg.getString("[0x0020][0x000d]"));
            // PATIENT and STUDY queries scan the storage tree itself, so they need no UID. They
            // use the configured studyRoot when there is one, otherwise the LocalDataBase default.
            if (qrLevel.equals("PATIENT") || qrLevel.equals("STUDY")) {
                if (studyRoot == null) {
                    listModel = new LocalDataBase();
                } else {
                    listModel = new LocalDataBase(studyRoot);
                }

            } else if (qrLevel.equals("SERIES")) {
                // A series listing is read from inside one study directory, so a missing study UID
                // cannot be answered.
                if (UID == null) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind: SERIES level, no STUDY UID", 2);
                    closeFind(dicomMessage, 0xc100);
                    return true;
                }
                // Returns null when no directory for the study exists under the storage tree; that
                // case is reported with a different status than a missing UID.
                String path = findLocalStudy(UID);
                if (path == null) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind: SERIES level, no STUDY found called " + UID, 2);
                    // no match for the study
                    closeFind(dicomMessage, 0xc200);
                    return true;
                }
                // The series list is read from a file: URL built from the study path. Setting the
                // storage root lets the model resolve paths against the same root used for the
                // lookup.
                listModel = new DicomSeriesList("file:/" + path);
                if (studyRoot != null) {
                    ((DicomListModel) listModel).setStorageRoot(studyRoot);
                }

            } else {

                // Any level other than PATIENT, STUDY or SERIES falls through to here and is
                // handled as an image level query. It needs both a study and a series directory.
                if (UID == null) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind: IMAGE level, no STUDY UID", 2);
                    closeFind(dicomMessage, 0xc100);
                    return true;
                }
                String StudyPath = findLocalStudy(UID);
                if (StudyPath == null) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind: IMAGE level, no STUDY found called " + UID, 2);
                    closeFind(dicomMessage, 0xc200);
                    return true;
                }
                String SeriesPath = null;
                // UID now holds the series directory name; the study name is no longer needed
                // after StudyPath was found.
                UID = NCaseUI.uidToDirectory(qMsg.getString("[0x0020][0x000e]"));
                if (UID == null) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind:  IMAGE level, no SERIES UID", 2);
                    closeFind(dicomMessage, 0xc210);
                    return true;
                }
                // Searches for the series directory under the study path; the trailing 0 is passed
                // as findPath expects.
                SeriesPath = findPath(StudyPath, UID, 0);
                if (SeriesPath == null) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind: IMAGE level, no SERIES found called " + UID, 2);
                    closeFind(dicomMessage, 0xc200);
                    return true;
                }
                // Images are listed from the series directory, again addressed as a file: URL.
                listModel = new DicomImageList("file:/" + SeriesPath);
                if (studyRoot != null) {
                    ((DicomListModel) listModel).setStorageRoot(studyRoot);
                }
            }

        } else {

            // Create db reference
            if (qrLevel.equals("PATIENT")) {
                // In database mode every level maps to an SQL list model over the same db. No UID
                // checks are made here, because missing keys simply widen the query.
                listModel = new SQLPatientList(db);

            } else if (qrLevel.equals("STUDY")) {
                // check if patient root is requested
                String clas = dicomMessage.getServiceMessage().getString("[0x0000][0x0002]");
                if (getDebug()) {
                    NCaseUI.trace("DicomArchiveService", "dicomFind class = " + clas, 99);
                }
                // Patient-root FIND requests get SQLStudyList, and any other affected class gets
                // the study-root model. clas comes from the command part of the message, and the
                // call fails if that element is absent.
                if ("1.2.840.10008.5.1.4.1.2.1.1".equals(clas.trim())) {
                    listModel = new SQLStudyList(db);
                } else {
                    listModel = new SQLStudyRootList(db);
                }

            } else if (qrLevel.equals("SERIES")) {
                listModel = new SQLSeriesList(db);
            } else {
                listModel = new SQLImageList(db);
            }
            // Database models log in with the user and password from configuration, each falling
            // back to a built-in default when unset.
            listModel.setLogin(NCaseUI.getString("DicomService.storageuser", "admin") + ":" + NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));
        }

        // Do the query
        int count = 0;
        // Fields must be initialised before parameters are applied and the query is run; the same
        // order is used in allMatchingURLs.
        listModel.initFields();
        listModel.setParameters(parameters);
        // Zero or a negative value leaves the model's own result limit in place.
        if (maxQueryResults > 0) {
            listModel.setMaxResults(maxQueryResults);
        }
        try {
            // A failing query is reported to the requester as a find failure status, not thrown to
            // the caller.
            listModel.doQuery();
        } catch (Exception ex) {
            NCaseUI.trace("DicomArchiveService", "dicomFind: " + ex, 2);
            closeFind(dicomMessage, 0xc010);
            return true;
        }

        if (getDebug()) {
            NCaseUI.trace("DicomArchiveService", "dicomFind send results: " + listModel, 99);
        }

        // Create the response message header
        DicomPDU response = null;
        DicomPDU item = null;

        try {
            // The same header PDU object is written again before every result item, so each match
            // goes out as a pending response followed by its data.
            response = makeListResponsePDU(dicomMessage, false, 0);

            // The loop has no exit condition. It stops only when building an item throws, which
            // the outer catch treats as the end of the results. count is the row index and
            // advances even for skipped rows.
            do {
                item = makeListObjectPDU(dicomMessage, listModel, count++);
                // A null item means the row produced nothing to send. In a do-while, continue
                // jumps to the always-true test, so the next row is tried.
                if (item == null) {
                    continue;
                }
                // Header and item are written back to back for each match; an error on either ends
                // the find immediately.
                try {
                    response.writePDU(stream);
                    item.writePDU(stream);
                } catch (Exception ex) {
                    // A dropped connection ends the find quietly, since no status could reach the
                    // peer anyway. Other write errors send a failure status first.
                    if ((ex.toString().indexOf("Socket closed") >= 0) || (ex.toString().indexOf("Broken pipe") >= 0)) {
                    } else {
                        NCaseUI.trace("DicomArchiveService", "dicomFind reply: " + ex, 2);
                        closeFind(dicomMessage, 0xc600);
                    }
                    return true;
                }

            } while (true);

        } catch (Exception ex) {
            // no more results: send final PDU
            closeFind(dicomMessage, 0);
            // Reached once the results are exhausted: a closing status of 0 ends the find as a
            // success.
            return true;
        }
    }

    /*
     * Get all the studies (images) for the given object.
     */
    protected boolean dicomGet(DicomMessage dicomMessage, String proxyAE) throws DicomException {

        // Without a database, file lookup and sending are left entirely to the superclass; proxyAE
        // is only used on that path.
        if (db == null) {
            return super.dicomGet(dicomMessage, proxyAE);
        }

        MessageItem msgItem = dicomMessage.getObjectMessage();
        String studyUID = msgItem.getString("[0x0020][0x000d]");

        // A study UID is required; C-GET at patient level is refused by throwing instead of
        // answering with a status.
        if (studyUID == null) { // not supported at Patient level
            throw new DicomException("DicomArchiveService: no support for C-GET at Patient level");
        } else {

            // optional series and instance filters
            String seriesUID = msgItem.getString("[0x0020][0x000e]");
            if (seriesUID != null) {
                seriesUID = seriesUID.trim();
                // A literal "null" string in the request is treated the same as an absent series
                // UID, so no series filter is applied.
                if ("null".equals(seriesUID)) {
                    seriesUID = null;
                }
            }
            // The instance UID is read with getUID rather than getString; the literal "null" is
            // dropped here too.
            String InstanceUID = msgItem.getUID("[0x0008][0x0018]");
            if (InstanceUID != null) {
                if ("null".equals(InstanceUID)) {
                    InstanceUID = null;
                }
            }
            // This point is reached only in database mode, where allMatchingURLs ignores its path
            // argument, so passing the study UID there is harmless. A null or empty result makes
            // the whole C-GET fail.
            String urls[] = allMatchingURLs(dicomMessage, studyUID, seriesUID, InstanceUID);
            if ((urls == null) || (urls.length < 1)) {
                throw new DicomException("DicomArchiveService: C-GET - files not found in " + studyUID);
            }

            // write file(s) data back in response
            for (int i = 0; i < urls.length; i++) {
                DicomFile res;
                try {
                    // A file that fails because it is not gzip-compressed gets one repair attempt.
                    // Any other read error, or a failed repair, aborts the remaining files.
                    res = new DicomFile(true, urls[i]);
                } catch (Exception ex) {
                    res = null;
                    String starter = ex.toString();
                    if (starter.indexOf("Not in GZIP format") >= 0) {
                        res = tryToFixNonGZippedFile(urls[i], true);
                    }
                    if (res == null) {
                        NCaseUI.trace("DicomArchiveService",
                                "dicomGet: C-GET request file[" + urls[i] + "]:" + ex, 2);
                        throw new DicomException("DicomArchiveService: dicomGet:" + ex);
                    }
                }
                try {
                    // The third argument is true for every file but the last. With three URLs, i =
                    // 0 and 1 pass true and i = 2 passes false.
                    sendGetResult(dicomMessage, res, (i < urls.length - 1));
                } catch (Exception ex) {
                    throw new DicomException("DicomArchiveService: dicomGet:" + ex);
                }

            }

        }
        return true;

    }

    /**
     * Without an explicit proxy AE, the AE title the requester called is used.
     */
    protected boolean dicomGet(DicomMessage dicomMessage) throws DicomException {
        return dicomGet(dicomMessage, dicomMessage.getCalledAE());
    }

    protected boolean dicomMove(DicomMessage parms) throws DicomException {
        return dicomMove(parms, parms.getCalledAE());
    }

    /**
     * Sends the matched files to a destination AE over a new outgoing association. Returns true
     * once a response has been sent, and throws DicomException when the destination, the study or
     * the first file cannot be resolved, or the socket cannot be opened.
     */
    protected boolean dicomMove(DicomMessage dicomMessage, String proxyAE) throws DicomException {
        if (getDebug()) {
            NCaseUI.trace("DicomArchiveService", "dicomMove from proxy AE= " + proxyAE +
                    " SOP=" + dicomMessage, 99);
        }

        // get destination information
        String dest = dicomMessage.getServiceMessage().getString("[0x0000][0x0600]");
        // This command element, when it contains slashes, is parsed below for an explicit host and
        // port.
        String cmdOrig = dicomMessage.getServiceMessage().getString("[0x0000][0x1030]");

        if (dest == null) {
            throw new DicomException("DicomArchiveService: dicomMove no destination AE");
        }

        // The trimmed destination AE title is also used as the called AE of the outgoing
        // association.
        String destAE = dest.trim();
        String destTarget = null;
        // The port falls back to 104 only if parsing stops after the host token; the AE-title
        // lookup below overrides it otherwise.
        int destPort = 104;

        if (getDebug()) {
            NCaseUI.trace("DicomArchiveService", "dicomMove command origin " + cmdOrig +
                    " destination = " + destAE, 99);
        }

        // if command specified the origin host/port
        if ((cmdOrig != null) && (cmdOrig.indexOf("/") >= 0)) {
            try {
                // The first two slash-separated tokens are skipped, the third is the host and the
                // fourth the port. For example, "a/b/host/4242" yields host "host" and port 4242.
                StringTokenizer st = new StringTokenizer(cmdOrig.trim(), "/");
                st.nextToken();
                st.nextToken();
                destTarget = st.nextToken();
                destPort = Integer.parseInt(st.nextToken());
            } catch (Exception ignore) {
                // Too few tokens or a non-numeric port discards the host, so the AE-title lookup
                // below is used instead.
                destTarget = null;
            }
        }

        if (destTarget == null) {
            // look up destination host/port by AE title
            if (getDebug()) {
                NCaseUI.trace("DicomArchiveService", "dicomMove dest " + destAE, 99);
            }
            // Host and port come from configuration keyed by the destination AE title.
            destTarget = NCaseUI.getDicomHost(destAE);
            destPort = NCaseUI.getDicomPort(destAE);
        }

        if (getDebug()) {
            NCaseUI.trace("DicomArchiveService", "dicomMove to " + destTarget+":"+destPort, 99);
        }

        MessageItem msgItem = dicomMessage.getObjectMessage();
        String StudyPath = null;
        String SeriesUID;
        String InstanceUID;

        // Only local mode needs a study directory. In database mode StudyPath stays null, which
        // allMatchingURLs does not use.
        if (db == null) {
            String UID = NCaseUI.uidToDirectory(msgItem.getString("[0x0020][0x000d]"));

            if (UID == null) {
                throw new DicomException("DicomArchiveService: dicomMove no study uid");
            }

            StudyPath = findLocalStudy(UID);
            if (StudyPath == null) {
                throw new DicomException("DicomArchiveService: dicomMove no study found:" + UID);
            }
        }

        // Same handling as in dicomGet: trimmed, with the literal "null" meaning no series filter.
        SeriesUID = msgItem.getString("[0x0020][0x000e]");
        if (SeriesUID != null) {
            SeriesUID = SeriesUID.trim();
            if ("null".equals(SeriesUID)) {
                SeriesUID = null;
            }
        }

        InstanceUID = msgItem.getUID("[0x0008][0x0018]");
        if (InstanceUID != null) {
            if ("null".equals(InstanceUID)) {
                InstanceUID = null;
            }
        }

        // find the files to send
        String urls[] = allMatchingURLs(dicomMessage, StudyPath, SeriesUID, InstanceUID);
        // An empty match is not an error for C-MOVE. The requester gets a single final response
        // with 0 remaining, 0 sent and 1 failure.
        if ((urls == null) || (urls.length < 1)) {

            // means that the files were not found in the archive (local dir or db)
            if (StudyPath == null) {
                StudyPath = "database";
            }
            NCaseUI.trace("DicomArchiveService", "dicomMove No matching files in " + StudyPath +
                    " - have files been moved elsewhere?", 3);
            try {
                // Errors while sending this final response are ignored, and the move still returns
                // true.
                sendMoveResponse(dicomMessage, true, 0, 0, 1);
            } catch (Exception ex) {
            }
            return true;

        } else {

            DicomFile res;

            if (getDebug()) {
                NCaseUI.trace("DicomArchiveService", "CSTORE: filelist=" + urls.length, 99);
            }

            // Presentation context 1 is the only context proposed and is used for every store and
            // for the release.
            int ocontext = 1;

            // get SOP class UID for first image to send
            try {
                // The first file is opened before connecting, so its SOP class can be proposed in
                // the association. If the name fails, the same name is tried with ".gz" removed or
                // added.
                res = new DicomFile(true, urls[0]);
            } catch (Exception ex) {
                if (urls[0].endsWith(".gz")) {
                    String sroot = urls[0].substring(0, urls[0].length() - 3);
                    try {
                        res = new DicomFile(true, sroot); // maybe without .gz?
                    } catch (Exception ex2) {
                        throw new DicomException("DicomArchiveService: dicomMove unreadable image: " + ex);
                    }
                } else {
                    try {
                        res = new DicomFile(true, urls[0] + ".gz"); // maybe with .gz?
                    } catch (Exception ex2) {
                        throw new DicomException("DicomArchiveService: dicomMove not readable image: " + ex);
                    }
                }
            }
            // Files without a SOP class element are proposed under the fixed fallback class UID
            // below.
            String classID = res.getString("[0x0008][0x0016]");
            if (classID == null) {
                classID = "1.2.840.10008.5.1.4.1.1.20";
            }

            // open socket on dest port and send images
            Socket outSocket = null;
            try {
                // A connection failure is logged and rethrown, so no move response is sent in that
                // case.
                outSocket = new Socket(destTarget, destPort);
            } catch (Exception ex) {
                NCaseUI.trace("DicomArchiveService",
                        "dicomMove C-STORE no socket: " + ex.getMessage() + "@" +
                        destTarget + ":" + destPort, 2);
                throw new DicomException("DicomArchiveService: dicomMove C-STORE no socket: " +
                        ex.getMessage() + "@" + destTarget + ":" + destPort);
            }
            try {
                // The 10000 ms read timeout keeps reads of replies from the destination from
                // blocking forever; failure to set it is only printed.
                outSocket.setSoTimeout(10000);

            } catch (Exception ex) {
                ex.printStackTrace();
            }

            // The outgoing connection is registered here and removed in the finally block, so the
            // entry is dropped whatever happens in between.
            PJRuntime.addOutConnection(destTarget+":"+destPort);
            try {

            // A separate service object drives the outgoing association on the new socket and
            // shares this service's debug setting.
            DicomService outServer = new DicomCacheService(new DicomStream(outSocket));
            outServer.setDebug(getDebug());

            // The association request names the AE this request was addressed to as calling AE and
            // the move destination as called AE.
            DicomPDU assoc = new DicomPDU(1, dicomMessage.getCalledAE(), destAE);

            // propose the SOP class of the first image
            assoc.setAbstractSyntax(classID);
            outServer.setContext(ocontext, assoc);

            int imagesSent = 0;
            int failures = 0;

            // The store loop runs only when associate returns false. A true result is logged as a
            // failed store association, and the code goes straight to the release.
            if (!outServer.associate(assoc)) {
                for (int i = 0; i < urls.length; i++) {
                    // File 0 was already read to get the SOP class, so it is reused instead of
                    // being read again.
                    if (i > 0) {
                        try {
                            res = new DicomFile(true, urls[i]);
                        } catch (Exception ex) {
                            String filename = urls[i];
                            if (filename.endsWith(".gz")) {
                                filename = filename.substring(0, filename.length() - 3);
                            } else {
                                // An unreadable file is retried with its ".gz" suffix removed or
                                // added.
                                filename += ".gz";
                            }
                            try {
                                res = new DicomFile(true, filename);
                            } catch (Exception ex1) {
                                NCaseUI.trace("DicomArchiveService",
                                        "dicomMove: C-STORE request file:" +
                                        ex, 2);
                                failures++;
                                // A file that cannot be read still gets its progress response,
                                // counting one more failure, so the requester sees a response for
                                // every file.
                                sendMoveResponse(dicomMessage,
                                        (i == urls.length - 1),
                                        urls.length - (i + 1),
                                        imagesSent, failures);
                                continue;
                            }
                        }
                    }

                    // The class is re-read for each file because files in one move may differ.
                    // Every store still uses context 1, proposed with the first file's class.
                    classID = res.getString("[0x0008][0x0016]");
                    if (classID == null) {
                        classID = "1.2.840.10008.5.1.4.1.1.20";
                    }

                    classID = classID.trim();

                    // check for ADAC compatible transmission
                    boolean doAdac = NCaseUI.getBoolean("DicomService.NoAdac", true);
                    // When this configuration flag is on (default true), files whose
                    // [0x0019][0x0010] element contains the marker string lose the listed [0x0019]
                    // group elements before sending.
                    if (doAdac) {
                        String device = res.getString("[0x0019][0x0010]");
                        if ((device != null) && (device.toUpperCase().indexOf("ADAC") >= 0)) {
                            String goodbyes[] = { "[0x0019][0x0000]", "[0x0019][0x0010]",
                                    "[0x0019][0x0011]",
                                    "[0x0019][0x0012]", "[0x0019][0x0020]", "[0x0019][0x1002]",
                                    "[0x0019][0x1021]", "[0x0019][0x1041]", "[0x0019][0x1061]" };
                            for (int igb = 0; igb < goodbyes.length; igb++) {
                                res.remove(goodbyes[igb]);
                            }
                        }
                    }

                    /*
                     * Database rule-based element substitution
                     */
                    doRuleBasedSubstitution(res.toDicomMessage(), destAE, 1);

                    byte[] obuf = null;

                    try {
                        // A serialization failure counts as a failure, but the progress response
                        // below is still sent for that file.
                        obuf = res.serializeIOD();
                    } catch (Exception ex) {
                        NCaseUI.trace("DicomArchiveService",
                                "dicomMove: C-STORE request-serialize:" +
                                ex, 2);
                        failures++;
                    }

                    if (obuf != null) {
                        // Without an instance UID element, an ID is generated from the file's
                        // contents.
                        String instanceID = res.getString("[0x0008][0x0018]",
                                DicomDict.uniqueInstanceID(res)).trim();
                        if (getDebug()) {
                            NCaseUI.trace("DicomArchiveService",
                                    "dicomMove: " + classID + " using context = " +
                                    ocontext, 99);
                        }
                        try {
                            // imagesSent counts files whose store request was written without
                            // error. The reply is read next, before the next file is sent.
                            outServer.sendStoreRequest(ocontext, obuf, classID, instanceID);
                            imagesSent++;

                            // A failure reading the reply counts as a failure, even though
                            // imagesSent was already increased for that file.
                            outServer.readServiceObject(assoc, false);

                        } catch (Exception ex) {
                            NCaseUI.trace("DicomArchiveService",
                                    "dicomMove: C-STORE request exception:" +
                                    ex, 2);
                            failures++;
                        }
                    }
                    // Reports progress after every file. With 3 URLs and i = 1, it sends final =
                    // false and remaining = 1 with the running sent and failure counts.
                    sendMoveResponse(dicomMessage,
                            (i == urls.length - 1), urls.length - (i + 1),
                            imagesSent, failures);
                }
            } else {
                // In this case no move responses are sent to the requester; the code only releases
                // the association and returns.
                NCaseUI.trace("DicomArchiveService",
                        "dicomMove: store association failed for " +
                        classID, 2);
            }

            if (getDebug()) {
                NCaseUI.trace("DicomArchiveService", "dicomMove CSTORE: send release rq", 99);
            }
            // The outgoing association is released in both cases; the call waits for the peer's
            // release reply before the socket is closed.
            outServer.sendReleaseRequest(ocontext);
            if (getDebug()) {
                NCaseUI.trace("DicomArchiveService", "dicomMove CSTORE: release sent", 99);
            }
            outServer.waitForReleaseResponse();
            if (getDebug()) {
                NCaseUI.trace("DicomArchiveService", "dicomMove CSTORE: release ok", 99);
            }
            } finally {
            // Runs even if storing or the release throws, so the socket is closed and the
            // connection entry removed.
            try {
                outSocket.close();
            } catch (Exception ex2) {
            }

            PJRuntime.removeOutConnection(destTarget+":"+destPort);
            }

            // Reached after the release even when some stores failed; those failures were reported
            // through the per-file responses.
            return true;
        }
    }

    /**
     * Reads the port from the data source's "server" service option, which is expected as
     * "AE:port". For example, "STORE:11112" gives 11112. A missing data source, option or number
     * falls back to the DicomCache.port setting, which defaults to 104.
     */
    protected int getLocalStorePort(String dataSourceName) {
        int ldefault = NCaseUI.getInteger("DicomCache.port", 104);
        DataSource ds = NCaseUI.getDataSource(dataSourceName);
        if (ds == null) {
            return ldefault;
        }
        try {
            String port = getServiceOption(ds.services, "server");
            // Without a colon, indexOf returns -1, so the whole option string is parsed as the
            // port.
            return Integer.parseInt(port.substring(port.indexOf(":") + 1));
        } catch (Exception ex) {
            return ldefault;
        }
    }

    /**
     * Picks the local AE title in order: configured DicomCache.ae, or defaultAE when unset. When
     * the data source exists, this is replaced by its query URL's calling AE, then by the part of
     * the "server" option before the colon.
     */
    protected String getLocalServiceAE(String dataSourceName, String defaultAE) {
        String le = NCaseUI.getString("DicomCache.ae", defaultAE);
        DataSource ds = NCaseUI.getDataSource(dataSourceName);
        if (ds == null) {
            return le;
        }
        // Once the data source exists, the configured title is always replaced by the URL's
        // calling AE.
        le = (new DicomURL(ds.queryString)).getCallingAE();
        try {
            String port = getServiceOption(ds.services, "server");
            // For "STORE:11112" this gives "STORE". A missing option or a missing colon throws and
            // is ignored, so the calling AE from the URL is kept.
            le = port.substring(0, port.indexOf(":"));
        } catch (Exception ignore) {
        }
        return le;
    }

    /**
     * Collects the file URLs for a study, optionally narrowed to one series and/or instance.
     * Returns null instead of an empty array when nothing matched. studyRootPath is only read in
     * local mode.
     */
    protected String[] allMatchingURLs(DicomMessage dm, String studyRootPath,
                                       String seriesUID, String instanceUID) {

        Vector<String> fileList = new Vector<String>();
        String tempUID;
        try {
            // Local mode walks two index files: series UIDs in the study directory, then image
            // UIDs in each matching series directory.
            if (db == null) {
                // The keys of seriesdb.hd are the series UIDs stored in this study.
                Hdr seriesDB = new Hdr(studyRootPath + "/seriesdb.hd");
                for (Enumeration seriesEnum = seriesDB.keys(); seriesEnum.hasMoreElements(); ) {
                    tempUID = (String) seriesEnum.nextElement();
                    // A null seriesUID selects every series in the study.
                    if ((seriesUID == null) || (tempUID.equals(seriesUID))) {
                        String seriesRootPath =
                                findPath(studyRootPath, NCaseUI.uidToDirectory(tempUID), 0);
                        // A series listed in the index but without a directory is logged and
                        // skipped; the rest are still collected.
                        if (seriesRootPath == null) {
                            NCaseUI.trace("DicomArchiveService",
                                    "allMatchingURLs for " + tempUID + " no path found in " +
                                    studyRootPath, 2);
                            continue;
                        }
                        // The keys of imagedb.hd are the instance UIDs of the series; each is
                        // mapped to a file name and searched for under the series directory.
                        Hdr imageDB = new Hdr(seriesRootPath + "/imagedb.hd");
                        for (Enumeration imageEnum = imageDB.keys(); imageEnum.hasMoreElements(); ) {
                            tempUID = (String) imageEnum.nextElement();
                            // A null instanceUID selects every image in the series.
                            if ((instanceUID == null) || (tempUID.equals(instanceUID))) {
                                String path =
                                        findFilePath(seriesRootPath, NCaseUI.uidToFilename(tempUID));
                                if (path == null) {
                                    NCaseUI.trace("DicomArchiveService",
                                            "allMatchingURLs for " + tempUID + " no file found in " +
                                            seriesRootPath, 2);
                                    continue;
                                }
                                fileList.addElement(path);
                            }
                        }

                    }
                }
            } else {
                // check the database!
                SQLListModel model = null;

                // Database mode queries at image level when an instance is wanted, otherwise at
                // series level. The query parameters come from the whole request through
                // makeQuery, not from this method's UID arguments.
                if (instanceUID != null) {
                    // wanted instances belonging to a given series
                    model = new SQLImageList(db);
                } else {
                    // wanted series belonging to a given study
                    model = new SQLSeriesList(db);
                }
                model.setLogin(NCaseUI.getString("DicomService.storageuser", "admin") + ":" + NCaseUI.getString("DicomService.storagepw", "CHANGE_ME"));

                // build the query from the request
                Hashtable parms = makeQuery(dm);

                model.initFields();
                model.setParameters(parms);
                // Any query failure falls through to the catch at the end, which then returns
                // whatever was collected, here nothing.
                model.doQuery();
                ListFields fields = model.getFields();
                for (int row = 0; row < model.size(); row++) {
                    String[] dataURLs = null;

                    tempUID = (String)model.elementAt(row);
                    // With a series or instance UID given, each row's UID field is compared
                    // against it. Only exact matches add their data URLs, and an instance filter
                    // takes precedence over a series filter.
                    if (instanceUID != null || seriesUID != null) {
                        if (instanceUID == null) {
                            // For a given series UID and study UID
                            tempUID = fields.getFieldValue(tempUID, "Series UID");
                            // we must have the correct SERIES
                            if (tempUID != null && tempUID.equals(seriesUID)) {
                                dataURLs = model.getDataURLs(row);
                            }
                        } else {
                            // For a given instance UID
                            tempUID = fields.getFieldValue(tempUID, "Image UID");
                            // we must have the correct instance
                            if (tempUID != null && tempUID.equals(instanceUID)) {
                                dataURLs = model.getDataURLs(row);
                            }
                        }
                    } else {
                        // Without series or instance filters, every row the query returned
                        // contributes its data URLs.
                        dataURLs = model.getDataURLs(row);
                    }

                    if (dataURLs != null) {
                        for (int i = 0; i < dataURLs.length; i++) {
                            // A trailing bracketed suffix is cut off the URL. For example,
                            // "file:/s/1.dcm[3]" becomes "file:/s/1.dcm". A bracket at index 0 is
                            // left alone, because the test needs a position above 0.
                            int openBracket = dataURLs[i].lastIndexOf("[");
                            if (openBracket > 0) {
                                dataURLs[i] = dataURLs[i].substring(0, openBracket);
                            }
                            fileList.addElement(dataURLs[i].trim());
                        }
                    }
                }
            }

        } catch (Exception ex) {
            // An exception partway through keeps the URLs gathered so far, so the result can be a
            // partial list.
            NCaseUI.trace("DicomArchiveService", "allMatchingURLs terminated by Exception:" + ex, 2);
        }

        // Callers test for null or a zero-length result and treat both as no files found.
        if (fileList.size() == 0) {
            return null;
        }
        String ret[] = new String[fileList.size()];
        try {
            // The loop has no bound: it copies elements until elementAt throws past the last
            // index, and that exception is swallowed.
            for (int fpath = 0; true; fpath++) {
                ret[fpath] = (String) fileList.elementAt(fpath);
            }
        } catch (Exception ex) {
        }

        return ret;
    }

    /**
     * With an association in place, the string shows the called AE, the calling AE and the start
     * time; otherwise the superclass text is used.
     */
    public String toString() {

        if (assocPDU != null) {
            return "DicomArchiveService[" + serviceUID + "]: " +
                    assocPDU.getCalledAE() + "<=" + assocPDU.getCallingAE() +
                    " Started at " + startTime;
        }
        return super.toString();
    }

}
