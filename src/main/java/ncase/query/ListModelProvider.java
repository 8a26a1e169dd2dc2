package ncase.query;

import ncase.tree.QueryListModel;

/**
 * Finds the list model of a query string (a list's getLastQuery()), null when none is known.
 */
public interface ListModelProvider {
	public QueryListModel provideModel(String lastQuery);
}
