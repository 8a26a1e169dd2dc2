package ncase.dicom;

/** A failure of the DICOM network layer (association, PDU, service). */
public class DicomException extends Exception {

    public DicomException(String message) {
        super(message);
    }
}
