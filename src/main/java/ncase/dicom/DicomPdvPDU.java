package ncase.dicom;

import java.io.IOException;

import ncase.util.MessageItem;

/**
 * A P-DATA PDU with one PDV: a serialized MessageItem or a data fragment. The message control
 * header (data[5]) is 0x03, command and last, until the caller sets 2 (data, last) or 0 (more).
 */
public class DicomPdvPDU extends DicomPDU {

    public DicomPdvPDU(String callingAE, String calledAE, int presId, MessageItem item) throws DicomException {
        this(callingAE, calledAE, presId, serialize(item));
    }

    public DicomPdvPDU(String callingAE, String calledAE, int presId, byte[] fragment) {
        super(4, callingAE, calledAE);
        setPresentationId(presId);
        data = new byte[6 + fragment.length];
        putInt(data, 0, fragment.length + 2);
        data[4] = (byte) presId;
        data[5] = 0x03;
        System.arraycopy(fragment, 0, data, 6, fragment.length);
    }

    /** AEs and presentation context from the message */
    public DicomPdvPDU(DicomMessage msg, MessageItem item) throws DicomException {
        this(msg.getCallingAE(), msg.getCalledAE(), msg.getPresentationId(), item);
    }

    private static byte[] serialize(MessageItem item) throws DicomException {
        try {
            return item.toStream();
        } catch (IOException e) {
            throw new DicomException("DicomPdvPDU: " + e);
        }
    }
}
