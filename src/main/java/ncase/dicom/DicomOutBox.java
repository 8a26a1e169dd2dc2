package ncase.dicom;

import java.io.IOException;
import java.util.Vector;

import ncase.util.DataSource;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * DicomOutBox stores and forwards DICOM files
 *
 * Files written to the DicomOutBox are queued for forwarding by an internal
 * DicomForwarder.
 *
 * Files are added to the DicomOutBox by
 *    addFile( DicomFile object)
 *    addFiles( Vector of DicomFile objects)
 *
 * maxFileAge (in DicomForwarder.setFileMaxAge()) is used to ensure that files have a finite
 * life in the outbox.
 *
 * Failed forwards are retried after a time under the control of 
 * the DicomForwarder object.
 *
 */

public class DicomOutBox extends DicomBox{

    private String defaultDest;
    private DicomForwarder forwarder;
    private double minAge, maxAge, maxUnreadableAge, retrySecs, idleSecs;

    public DicomOutBox(){
        super( "dcmoutbox", 5104, "OUTBOXSCP", "OUTBOXSCU");
        defaultDest = null;
        forwarder = null;
        // Every constructor sets these same defaults, so a change must be made in all of them.
        minAge =30;
        maxAge =72;
        retrySecs =5*60;            // 300 second (5 mins)
        idleSecs =30;            // 30 seconds
        maxUnreadableAge = 30;
    }

    public DicomOutBox( int port){
        super("dcmoutbox", port, "OUTBOXSCP", "OUTBOXSCU");
        defaultDest = null;
        forwarder = null;
        minAge =30;
        maxAge =72;
        retrySecs =5*60;            // 300 second (5 mins)
        idleSecs =30;            // 30 seconds
        maxUnreadableAge = 30;
    }

    public DicomOutBox( int port, String AE, String destAE){
        super("dcmoutbox", port, AE, destAE);
        defaultDest = null;
        forwarder = null;

        minAge =30;
        maxAge =72;
        retrySecs =5*60;            // 300 second (5 mins)
        idleSecs =30;            // 30 seconds
        maxUnreadableAge = 30;
    }

    public DicomOutBox( int port, String rootDir){
        super("dcmoutbox", port, "OUTBOXSCP", "OUTBOXSCU", rootDir);
        defaultDest = null;
        forwarder = null;

        minAge =30;
        maxAge =72;
        retrySecs =5*60;            // 300 second (5 mins)
        idleSecs =30;            // 30 seconds
        maxUnreadableAge = 30;
    }

    public DicomOutBox( String rootDir){
        super("dcmoutbox", 5104, "OUTBOXSCP", "OUTBOXSCU", rootDir);
        defaultDest = null;
        forwarder = null;

        minAge =30;
        maxAge =72;
        retrySecs =5*60;            // 300 second (5 mins)
        idleSecs =30;            // 30 seconds
        maxUnreadableAge = 30;
    }

    /**
     * start the lower level classes - make sure the destinations and root directories set
     */
    public void run(){
 
        // The forwarder exists only from here on. Values set earlier are held in the fields and
        // passed in before it starts, so it begins with them.
        forwarder = new DicomForwarder();
        forwarder.setFileMinAge( minAge);
        forwarder.setFileMaxAge( maxAge);
        forwarder.setIdleSecs( idleSecs);
        forwarder.setRetrySecs( retrySecs);
        forwarder.setMaxAgeUnreadableFiles( maxUnreadableAge); 
        forwarder.setRoot( root);
        forwarder.setDefaultRoute( this.defaultDest);
        forwarder.start();

        // carry on to listen for files
        super.run();
    }

    /**
     * get the status of all jobs in the queues
     */
    public String[] getJobsStatus(){
        // Null before run and after close.
        if( forwarder == null){ return null;}
        try{
            return forwarder.getJobsStatus();
        } catch( Exception e){
            NCaseUI.trace( "DicomOutBox", "getJobsStatus - failed:"+e, 2);
            return null;
        }
    }

    /**
     * Clear the queue with the default limits
     */

    public boolean clearQueue(){
        // Defaults are 30 seconds per file and 5 minutes for the whole queue.
        return clearQueue( 30, 5);
    }

    /** 
     * Clear the queue of the forwarder
     *
     * @param timeoutSecs - upper limit for a single file to move
     * @param maxTotalMins - upper limit for the entire queue to clear
     * @return - true signifies cleared the queue
     */
    public boolean clearQueue( double timeoutSecs, int maxTotalMins){
        // Before run or after close the forwarder is null; the resulting exception is caught and
        // false returned.
        try{
            return forwarder.clearQueue( timeoutSecs, maxTotalMins);
        } catch( Exception e){
            NCaseUI.trace( "DicomOutBox", "clearQueue - failed:"+e, 2);
            return false;
        }
    }

    // control of parameters of retry and release of files from the cache

    /** 
     * wait time between retries
     */

    public void setRetrySecs( double value){
        // Before run the value is only stored for run to pass on; after run it goes straight to
        // the forwarder. The other setters follow the same rule.
        retrySecs = value;
        if( forwarder != null){
            forwarder.setRetrySecs( retrySecs);
        }
    }

    public void setIdleSecs( double value){
        idleSecs = value;
        if( forwarder != null){
            forwarder.setIdleSecs( idleSecs);
        }
    }

    public void setFileMinAge( double value){
        minAge = value;
        if( forwarder != null){
            forwarder.setFileMinAge( minAge);
        }
    }

    public void setFileMaxAge( double value){
        maxAge = value;
        if( forwarder != null){
            forwarder.setFileMaxAge( maxAge);
        }
    }

    public void setMaxAgeUnreadableFiles( double value){
        maxUnreadableAge = value;
        if( forwarder != null){
            forwarder.setMaxAgeUnreadableFiles( maxUnreadableAge);
        }
    }

    /**
     * Set the default route of the forwarder
     */
    public void setDefaultDestination( String value){
        defaultDest = value;
        if( forwarder != null){
            forwarder.setDefaultRoute( defaultDest);
        }
    }
    // ----------------------------------------------------------------------------------
    // -- communication with DicomOutBox
    // ----------------------------------------------------------------------------------

    /**
     * Send a DICOM file to the DicomOutBox and hence to a single destination
     * @param file is an opened DicomFile
     */

    public void addFile( DicomFile file) throws IOException{

        // A default destination must be set before files are accepted, although it is not part of
        // the stored path.
        if( defaultDest == null){
            throw new IOException( "DicomOutBox: addFile has no destination");
        }

        String fileRepository = null;

        try{
            // Files go to root/boxAE/boxClientAE/study/series, using the Study (0020,000D) and
            // Series (0020,000E) Instance UIDs. Files lacking either one share a NOUID directory.
            fileRepository = root+NCaseUI.getFileSeparator()+
                boxAE+NCaseUI.getFileSeparator()+
                boxClientAE+NCaseUI.getFileSeparator()+
                NCaseUI.uidToDirectory(
                    file.getString( "[0x0020][0x000d]", "NOUID")
                    )+
                NCaseUI.getFileSeparator()+
                NCaseUI.uidToDirectory(
                    file.getString( "[0x0020][0x000e]", "NOUID")
                    );

            DicomCacheService cacheService;
            cacheService = new DicomCacheService();
            cacheService.doCompress( doGzip);
            cacheService.storeDicomMessage(
                fileRepository, file.toDicomMessage()
                );
        } catch( Exception e){
            // Any failure while building the path or storing is rethrown as IOException.
            throw new IOException("DicomOutBox: "+e);
        }
    }

    /**
     * Send a group of DicomFiles to the DicomOutBox; other objects are skipped
     */
     public void addFiles( Vector files) throws IOException{

        // The destination is checked once up front, so even an empty vector fails without one.
        if( defaultDest == null){
            throw new IOException( "DicomOutBox: addFiles has no destination");
        }

        for( int i=0; i < files.size(); i++){
            Object next = files.elementAt(i);
            // Other objects are skipped. The first failing file stops the loop, leaving the
            // earlier ones stored.
            if( next instanceof DicomFile){
                addFile( (DicomFile) next);
            }
        }
    }

    /**
     * Close a running DicomOutBox, stopping the forwarder first
     */

    public void close(){
        if( forwarder != null){
            // The forwarder is stopped before the listener closes. Clearing it makes a second
            // close skip the abort and lets a later run create a fresh one.
            forwarder.abort();
            forwarder = null;
        };
        super.close();
    }

    /**
     * overridden protocol to allow for the forwarder
     */

    public DataSource getBoxDataSource(){
        DataSource rc = super.getBoxDataSource();
        rc.name = "DICOM OutBox";
        return rc;
    }
}
