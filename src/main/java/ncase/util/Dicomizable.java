package ncase.util;

/**
 * An object written as one item of a DICOM sequence (DicomFile.makeSequence): parallel arrays of
 * tags and their String or byte[] values.
 */
public interface Dicomizable {
	String[] getDicomTags();

	Object[] getDicomValues();
}
