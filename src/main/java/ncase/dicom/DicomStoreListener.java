package ncase.dicom;

/** The owner of a service's association: aborts a store, or stores a file on an association of its own. */
public interface DicomStoreListener {

    void abortStoreOfSOP(String level, String sopInstanceUID);

    boolean doStoreRequest(String calledAE, String callingAE, String fileName);
}
