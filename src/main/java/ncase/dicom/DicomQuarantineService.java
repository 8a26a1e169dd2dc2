/*
 * Forwarder variant that takes its root directory from the local pre-forward cache when
 * constructed, and whose job handler only prints each file to standard output.
 */
package ncase.dicom;

import ncase.util.DicomFile;
import ncase.util.NCaseUI;

/**
 * DicomQuarantineService is a variant of the DicomForwarder
 */
public class DicomQuarantineService extends DicomForwarder{

    public DicomQuarantineService(){
        super( "DicomQuarantineService");
        this.setRoot( NCaseUI.getLocalPreForwardCache());
    }

    protected void processJob( QueuedJob processThis, DicomFile file){
        System.out.println( "DicomQuarantineService processing "+file);
    }
}
