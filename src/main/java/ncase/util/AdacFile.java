package ncase.util;

/**
 * An ADAC ".img" image. No description of the native ADAC format is at hand, so only ADAC
 * images that hold a DICOM data set are read (through DicomFile); any other file throws, and
 * the file lists show it as unreadable.
 */
public class AdacFile extends ImageFile {

    public AdacFile(String path) throws Exception {
        super();
        DicomFile df;
        try {
            df = new DicomFile(path);
        } catch (Exception e) {
            throw new DataFileException("AdacFile: unreadable ADAC image " + path + ": " + e);
        }
        if (df.dimension[0] <= 0 || df.dimension[1] <= 0 || df.getData() == null && df.getAllImages() == null)
            throw new DataFileException("AdacFile: no image in " + path);
        this.path = path;
        copy(df);
        type = df.type;
        subtype = df.subtype;
        signed = df.signed;
        copyFrames(df, 0, df.dimension[2]);
    }
}
