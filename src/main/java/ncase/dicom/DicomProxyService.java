package ncase.dicom;

/**
 * Service for a called AE whose data source type is "dicom" or "dicom_s" (DicomServiceManager.getService):
 * answered from this server's archive as DicomArchiveService does.
 */
public class DicomProxyService extends DicomArchiveService {

    public DicomProxyService(DicomStream stream) {
        super(stream);
    }
}
