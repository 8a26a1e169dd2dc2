package ncase.dicom;

/**
 * Service for a called AE whose data source type is "interfile" (DicomServiceManager.getService):
 * answered from this server's archive as DicomArchiveService does.
 */
public class DicomInterfileService extends DicomArchiveService {

    public DicomInterfileService(DicomStream stream) {
        super(stream);
    }
}
