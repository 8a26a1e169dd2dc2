package ncase.util;

/**
 * An item of the Referenced Image Sequence: referenced SOP class and instance UIDs and the frame number.
 */
public class ReferencedImage extends ReferencedStudy {
	public ReferencedImage(String classUID, String instUID, int number) {
		super(classUID, instUID);
		tags = new String[] { tags[0], tags[1], "[0x0008][0x1160]" };
		values = new Object[] { classUID, instUID, "" + number };
	}
}
