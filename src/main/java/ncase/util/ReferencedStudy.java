package ncase.util;

/**
 * An item of the Referenced Study Sequence: referenced SOP class and instance UIDs.
 */
public class ReferencedStudy implements Dicomizable {
	protected String[] tags;
	protected Object[] values;

	public ReferencedStudy(String classUID, String instUID) {
		tags = new String[] { "[0x0008][0x1150]", "[0x0008][0x1155]" };
		values = new Object[] { classUID, instUID };
	}

	public String[] getDicomTags() {
		return tags;
	}

	public Object[] getDicomValues() {
		return values;
	}
}
