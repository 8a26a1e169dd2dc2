package ncase.query;

/**
 * Study list of a study root source ("dicom_s" URLs, and the local archive): unlike the study list
 * under a patient it keeps the patient name, ID and sex columns.
 */
public class DicomStudyRootList extends DicomStudyList {

	public DicomStudyRootList(String query) {
		super(query);
	}

	public String getQueryProcess() {
		return VALUE_PROCESS_DICOM_S_LIST_STUDIES;
	}

	protected void hideUnrequiredFields() {
	}
}
