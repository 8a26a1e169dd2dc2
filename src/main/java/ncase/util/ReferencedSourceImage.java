package ncase.util;

/**
 * An item of the Source Image Sequence: referenced SOP class and instance UIDs and the frame number.
 */
public class ReferencedSourceImage extends ReferencedImage {
	public ReferencedSourceImage(String classUID, String instUID, int number) {
		super(classUID, instUID, number);
	}
}
