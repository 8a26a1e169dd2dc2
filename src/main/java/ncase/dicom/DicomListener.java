package ncase.dicom;

import ncase.util.MessageItem;

/** Receives the progress of a service read: C-FIND results, C-MOVE and N-SET (edit) counts. */
public interface DicomListener {

    void findResult(Object service, MessageItem result);

    /** warnings from (0000,1023), failures from (0000,1022) */
    void moveResult(int total, int completed, int warnings, int failures);

    void editResult(int total, int done);
}
