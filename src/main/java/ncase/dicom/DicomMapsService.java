package ncase.dicom;

/**
 * Service for a called AE whose data source type is "maps" (DicomServiceManager.getService):
 * answered from this server's archive as DicomArchiveService does.
 */
public class DicomMapsService extends DicomArchiveService {

    public DicomMapsService(DicomStream stream) {
        super(stream);
    }
}
