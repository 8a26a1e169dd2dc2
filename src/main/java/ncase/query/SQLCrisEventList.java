package ncase.query;

import java.util.Hashtable;

/**
 * The events and exams of one CRIS patient (parameters (0010,0020) and (0010,0010)); a leaf list.
 */
public class SQLCrisEventList extends SQLCrisProcedureList {

	public SQLCrisEventList(String lastQuery, Hashtable params) {
		super(lastQuery, params);
	}

	public String getQueryProcess() {
		return "sql-cris-events";
	}

	public boolean isExpandable() {
		return false;
	}
}
