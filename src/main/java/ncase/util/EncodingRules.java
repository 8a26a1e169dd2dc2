package ncase.util;

/**
 * Rules a receiving system asks of the output encoding (DataFile.setEncodingRules), as a set of bits.
 */
public class EncodingRules {
	/** Encapsulated lossy JPEG pixel data is written with undefined length. */
	public static final int JPEG_LENGTH_IS_UNKNOWN = 1;

	private int rules;

	public EncodingRules(int rules) {
		this.rules = rules;
	}

	public boolean applied(int rule) {
		return (rules & rule) != 0;
	}
}
