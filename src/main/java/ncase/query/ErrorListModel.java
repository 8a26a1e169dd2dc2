/*
 * Stands in for a failed query as a one-column list model whose column name is "ERROR:" plus the
 * failing query text, with the text between the first colon after "://" and the next '@' replaced
 * by '*'. It is built either from the QueryListModel that failed, whose last query supplies that
 * text, or from a bare error string, which becomes the single list element. Both runQuery methods
 * throw QueryException, and the status and display methods return empty strings, null or false, so
 * callers get an inert, non-expandable list.
 */
package ncase.query;

import javax.swing.Icon;

import ncase.swing.BasicListModel;
import ncase.tree.QueryListModel;
import ncase.tree.QueryResultListener;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.QueryException;

public class ErrorListModel extends BasicListModel {
    
    protected QueryListModel errorQuery;
    protected String error;

    /** Creates an ErrorModel to show the status of the last query.
     * @param model The QueryListModel causing the error.
     */
    public ErrorListModel(QueryListModel model) {
        super();
        errorQuery = model;
        initFields();
    }

    /** Creates an ErrorListModel to show the status of the last query.
     * @param error The error string for the error message.
     */
    public ErrorListModel(String error) {
        super();
        this.error = error;
        initFields();
        addElement(error);
    }

    /**
     * Builds the single column from errorQuery's last query. With no model a fixed placeholder is
     * used, so the string constructor's column never shows its error text. A null last query
     * becomes a second placeholder.
     */
    public void initFields() {
        fields = new ListFields();
        ListField f = new ListField(0, 256, 0);

        String query = null;
        if(errorQuery != null) {
            query = errorQuery.getLastQuery();
        } else query = "Query not Created";
        if (query == null) query = "Incomplete query";
        else {
            int si = query.indexOf("://"); // hide everything between the second ':' and the '@'
            if (si > 0) {
                int e = query.indexOf(":", si+3);
                if (e > 0) {
                    int ss = query.indexOf("@", e+1);
                    String q = query.substring(0, e+1) + "*";
                    if (ss > 0)
                        q += query.substring(ss);
                    query = q;
                }
            }
        }

        f.setName("ERROR:" + query);
        fields.addField(f);
    }
    
    public String getStatus (int i) { return ""; }
    
    public String getStatus (String name) { return ""; }
    
    public String[] getStatusNames (String name) { return null; }
    
    public String[] getStatusEditNames (String name) { return null; }
    
    public Icon[] getStatusIcons (String name) { return null; }
     
    public String getDateFormat () { return null; }
    
    public String getOrderField() { return "ERROR"; }
    
    public int getLevel() { return 0; }
    
    public String getQueryProcess() { return "error log"; }
    
    /**
     * Falls back to the constructor's error string when no model was given.
     */
    public String getLastQuery() {
        if(errorQuery != null) return errorQuery.getLastQuery();
        else return error;
    }
    
    public boolean canBeQueried() { return false; }
    
    public void runQuery(QueryResultListener q) throws QueryException {
	throw new QueryException("ErrorListModel: Cannot repeat a query", null);
    }
    
    public void runQuery(String query, QueryResultListener q)
	    throws QueryException {
	throw new QueryException("ErrorListModel: Cannot run a query", null);
    }
    
    public boolean isDataList() { return false; }
    
    public boolean isExpandable (String name) { return false; }
    
    public boolean isDisplayable (String name) { return false; }

    public String toText() { return "ErrorListModel:"+getLastQuery(); }

    /**
     * Exceptions from the wrapped model's dispose are discarded, so the error string is still
     * cleared afterwards.
     */
    public void dispose() {
        super.dispose();
	if(errorQuery != null) try {
                errorQuery.dispose();
        } catch (Exception ex) {  }
        error = null;
    }
}
