package ncase.query;

import java.util.Vector;

/**
 * Takes over the selection of the query results from StudySelector: told of each change and of
 * the rows chosen to open.
 */
public interface QuerySelectionListener {
	public void selectionChanged(Object src, Vector selection);

	public void selectionChosen(PatientTree tree, Vector selection);
}
