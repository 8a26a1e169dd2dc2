/*
 * Declares one list of query results as the patient tree uses it: its entries and their fields,
 * running, scheduling and aborting the query with progress and listeners, entry status and
 * deletion, storing data, thumbnails and data files, and expansion into tree nodes. The renderer
 * uses a model's toText form as its cache key, getLevel for row shading, getLastQuery for
 * empty-list text, isUnRead for entry marks, and getUpdating with getPercentThru for progress.
 * Tree nodes find their position through indexOf by their name.
 */
package ncase.tree;

import java.awt.Image;
import java.util.Hashtable;

import javax.swing.Icon;
import javax.swing.tree.DefaultMutableTreeNode;

import ncase.util.DataFile;
import ncase.util.DataSource;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.ThumbnailListener;

public interface QueryListModel extends TreeList {
  public void setElementAt(Object p1,int p2);
  public Object elementAt(int p1);

  public void setConfigFile(String p1);
  public void setDefaultCharset(String p1);

  /**
   * The renderer writes column widths and swaps into the fields returned here, and treats a null
   * result as a model without columns.
   */
  public ListFields getFields();
  public ListFields getOriginalFields();

  public void setFieldPreferences(String preferences);

  public void setLogin(String p1);

  public void setServices(String p1);

  public void setStorageURL(String s);
  public String getStorageURL();

  public int getStatusField();
  public String getStatus(int p1);
  public String getStatus(String p1);
  public String[] getStatusNames(String p1);
  public String[] getStatusEditNames(String p1);
  public Icon[] getStatusIcons(String p1);
  public void setCachedObject(Object p1,int p2);
  public Object cachedElementAt(int p2);

  public String getQueryProcess();
  /**
   * The renderer reads this text's prefix to choose the empty-list message, and accepts null.
   */
  public String getLastQuery();
  public double getLastQueryDuration();

  public Hdr getQueryProperties();

  public QueryException getFailure();

  public boolean contains(Object p1);

  public void autoFitColumns(int p1);

  public boolean canBeQueried();

  public void setQuery(String p1);

  public void runQuery(QueryResultListener p1) throws QueryException;
  public void runQuery(String prevLastQuery,QueryResultListener p1) throws QueryException;

  public void setUpdating(boolean p1);
  /**
   * While this is true, the renderer shows getPercentThru as the progress of a root node whose
   * child list this is.
   */
  public boolean getUpdating();
  public boolean getRetrieving();

  public int getPercentThru();
  public void setPercentThru(int p1);

  public Object getLock();

  public void setProxy(boolean p1);
  public boolean getProxy();
  public void scheduleQuery() throws QueryException;
  public void scheduleQuery(int p1) throws QueryException;
  public void scheduleQuery(int p1,int p2) throws QueryException;
  public void scheduleQuery(int p1,int p2,int p3) throws QueryException;
  public void abortQuery();

  public void abort();
  public void dispose();
  public void dispose(int event);

  public void addQueryResultListener(QueryResultListener p1);
  public void removeQueryResultListener(QueryResultListener p1);
  public void removeAllQueryResultListeners();

  public void cloneFieldsFromModel(TreeList model);

  public void setThumbnailServer(ThumbnailServer server);
  public ThumbnailServer getThumbnailServer();
  public void setImageServer(ImageServer server);

  public boolean isDataList();
  public boolean isSeriesList();
  public boolean isStudyList();
  public boolean isExpandable(String field);
  public boolean isDisplayable(String field);
  /**
   * Called with an entry's name; a true result makes the renderer show the entry as unread and
   * skip its new-entry flag.
   */
  public boolean isUnRead(String p1);
  public String getDateFormat();

  public boolean isDeletable(String p1);
  public void deleteEntry(String p1) throws QueryException;
  public void editEntry(String p1,Hdr p2,String p3,boolean p4) throws QueryException;

  public boolean isStorageClassProvider();
  public void store(DataFile p1,String p2) throws java.io.IOException;
  public void store(DataFile[] p1,String p2) throws java.io.IOException;
  public boolean openStoreChannel(String p1) throws java.io.IOException;
  public void closeStoreChannel();

  public String getAETitle();

  public int getOrder();
  public String getOrderField();
  public void setOrder(String field,int order);

  /**
   * A level of zero or more chooses the row shade in the renderer; a negative level makes it fall
   * back to the node's tree depth.
   */
  public int getLevel();

  public ImageServer getImageServer();
  public Image getThumbnail(String p1,ThumbnailListener p2);
  public DataFile getDataFile(int p1,ProgressInfo p2);
  public DataFile[] getDataFiles(int p1,ProgressInfo p2);
  public DataFile[] getDataFiles(String p1) throws java.io.IOException;
  public DataFile[] getDataFiles(String p1,ProgressInfo p2) throws java.io.IOException;
  public String[] getDataURLs(int p1);

  public void expand(DefaultMutableTreeNode p1,int level);

  public Object clone();

  public void setParameters(Hashtable p1);
  public Hashtable getParameters();
  public void addParameters(Hashtable p1);
  /**
   * Tree nodes pass their name here to find their current position in the list.
   */
  public int indexOf(Object p1);
  public void setParameter(String name, String val);

  public void nodeCreated(DefaultMutableTreeNode p2);
  public void setNode(DefaultMutableTreeNode p1);
  public DefaultMutableTreeNode getNode();
  /**
   * Two models with equal text are treated as the same list by the renderer's title cache and by
   * findEquivalentQueryModel.
   */
  public String toText();
  public boolean equalsQuery(QueryListModel cmpObj);

  public QueryListModel getExpansionInstance(String id);

  public void setDataSource(DataSource p1);

  public DataSource getDataSource();
  public void setName(String p1);
  public String getName();
}
