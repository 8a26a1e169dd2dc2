/*
 * A list model runs its query on a background thread, builds its column layout from a header-style
 * config, and notifies data-file listeners. setConfigFile loads that config over FTP or a URL, or
 * takes it directly. initFields then turns the config's "field" entries into a start-sorted,
 * gap-free ListFields. scheduleQuery starts a QueryMonitor that is given this model. run executes
 * lastQuery through doQuery, keeps the caller's sort order, and records any QueryException in
 * failure instead of throwing it. The fields qm, defaultTimeOut and failure are shared across
 * these calls, and expanding passes the config, servers and listeners on to a child model for a
 * patient node.
 */
package ncase.query;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPTransferType;
import ncase.swing.BasicListModel;
import ncase.tree.PatientTreeNode;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DataFileSource;
import ncase.util.Hdr;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

public class DefaultListModel extends BasicListModel implements Runnable, DataFileSource {

	protected Hdr config;
	/**
	 * Milliseconds passed to Thread.join while waiting for a URL config read; the default is ten
	 * seconds.
	 */
	protected int configTimeout = 10000;
	/**
	 * Read as "name:password" by getLoginName and getPassword. A null or blank value means the
	 * NCaseUI credentials are used.
	 */
	protected String login;
	/**
	 * Index of the query-process entry in config. It is -1 until initFields finds that entry.
	 */
	protected int processIndex = -1;
	/**
	 * Last QueryException from run or expanding. run resets it to null at the start of each query.
	 */
	protected QueryException failure;
	protected Vector dataListeners;
	protected transient QueryMonitor qm;
	protected boolean isProxy;
	/**
	 * new Integer yields a distinct object, so callers of getLock never share a monitor with
	 * cached Integer values.
	 */
	protected Integer queryLock = new Integer(0);
	/**
	 * Always a tenth of the monitor timeout (timeout/10 in scheduleQuery). A timeout of 600 gives
	 * 60 here and 60000 from getTimeoutInMillis.
	 */
	protected int defaultTimeOut = 60;
  
    /**
     * Duplicate policies for removeDuplicates; only USE_LAST_DUPLICATE is handled there.
     */
    public static int USE_LAST_DUPLICATE = 0;
	public static int USE_FIRST_DUPLICATE = 1;
	public static int MERGE_DUPLICATES = 2;
	
	public DefaultListModel() {
		this(null, null, false);
	}
	public DefaultListModel(String u) {
		this(u, null, false);
	}	 
	public DefaultListModel(String u, Hashtable e) {
		this(u, e, false);
	} 	
	public DefaultListModel(String u, Hashtable e, boolean debug) {
		super(u, e, debug);
		dataListeners = new Vector();
		setParameter("[0x0008][0x2111]", getQueryProcess());
		if (debug)
			System.out.println("DefaultListModel: "+getParameters());
	}
	public void setLogin(String l) {
		login = l;
	}
	public Object getLock() {
		return queryLock;
	}
	/**
	 * Returns the text before the first colon, so "user:pw" gives "user". A login with no colon,
	 * or with a colon at position 0, falls back to the NCaseUI user.
	 */
	protected String getLoginName() {
		String userName = NCaseUI.getUser();
		if ((login==null) || (login.trim().length()==0))
			return userName;
		int p = login.indexOf(":");
		return (p>0) ? login.substring(0, p) : userName;
	}
	/**
	 * Returns the text after the first colon. "user:" and "user" both fall back to the NCaseUI
	 * password because nothing follows a colon.
	 */
	protected String getPassword() {
		String password = NCaseUI.getPassword();
		if ((login==null) || (login.trim().length()==0))
			return password;
		int p = login.indexOf(":");
		return (p>0) && ((p+1)<login.length()) ? login.substring(p+1) : password;	
	}	
	public void setProxy(boolean b) {
		isProxy = b;
	}
	public boolean getProxy() {
		return isProxy;
	}	
	public QueryException getFailure() {
		return failure;
	}
	public void setConfigTimeout(int t) {
		configTimeout = t;
	}
	/**
	 * Loading happens only while fields is null. initFields runs in every case, so a null URL or a
	 * failed load still leaves a usable field map. Load errors are traced and swallowed.
	 */
	public synchronized void setConfigFile(String url) {
		if (url!=null) {
			if (fields==null) {	
				// Only if fields are not yet set
				try {				
					Hdr config = new Hdr();					
					if (url.startsWith("ftp://")) {
						int p = url.indexOf("/", 6);
						String server = url.substring(6, p);
						String filename = url.substring(p+1);
						FTPClient ftp = null;
						try {
							ftp = new FTPClient(server);
							ftp.login(getLoginName(), getPassword());
							ftp.setType(FTPTransferType.BINARY);							
							config.load(ftp.get(filename));
						} catch (Exception e) {
							// The connection is closed on failure, ignoring any error from quit,
							// including one from a null client. The cause is then rethrown
							// wrapped, so the outer catch reports it.
							try {
								ftp.quit();
							} catch (Exception e2) { /* ignore */ }
							throw new QueryException("DefaultListModel.setConfigFile = "+url, e);
						}
						try {
							ftp.quit();
						} catch (Exception e) { /* ignore */ }												
					} else {
						// Read the query config file from a URL, waiting at most configTimeout
						ConfigReader cr = new ConfigReader(this, url, config);
						// Reading on its own thread lets join cap the wait. If the thread has not
						// finished in time, getLoaded is false and the reader's preset timeout
						// message becomes the IOException text.
						cr.start();
						try {
							cr.join(configTimeout);
						} catch (Exception ie) { /* ignore */ }
						if (!cr.getLoaded())
							throw new IOException(cr.getError());
					}
					// config is replaced only after a successful load, so a failure keeps any
					// earlier config.
					this.config = config;
				} catch (Exception e) {
					NCaseUI.trace("DefaultListModel","setConfigFile: Failed to load "+" query config file = "+url+" => "+e, 2);
				}	
			}
		}
		initFields();
	}
	public boolean isDisplayable(int i) {
		return (!isExpandable((String)getElementAt(i)));
	}
	public synchronized void setConfigFile(Hdr config) {
		this.config = config;
		initFields();
	}
	/**
	 * An existing monitor's repeat time and timeout are carried over to its replacement before it
	 * is aborted. Without a monitor, the one-argument form starts a new one.
	 */
	public void scheduleQuery() throws QueryException {
		if (qm!=null) {
			int repeatTime = qm.getRepeatTime();
			int timeout = qm.getTimeout();	
			defaultTimeOut = timeout/10;
			qm.abort();
			qm = null;		
			scheduleQuery(0, repeatTime, timeout);					
		} else
			scheduleQuery(0);			
	}
	public int getTimeoutInMillis() {
		return ((defaultTimeOut)*1000); 
	}
	/**
	 * Does nothing while a monitor is still alive.
	 */
	public void scheduleQuery(int delay) throws QueryException {
		if ((qm==null) || (!qm.isAlive())) {
			qm = new QueryMonitor(this, listeners, node);
			qm.start();
		}
	}
	public void scheduleQuery(int delay, int repeatTime) throws QueryException {
		if ((qm==null) || (!qm.isAlive())) {	
			// The timeout is rebuilt as defaultTimeOut*10, the inverse of timeout/10, so 60
			// becomes 600.
			qm = new QueryMonitor(this, listeners, repeatTime, (defaultTimeOut*10), node);
			qm.start();
		}
	}
	public void scheduleQuery(int delay, int repeatTime, int timeout) throws QueryException {
		// Updated even when a live monitor means no new one is started.
		defaultTimeOut = timeout/10;
		if ((qm==null) || (!qm.isAlive())) {
			qm = new QueryMonitor(this, listeners, repeatTime, timeout, node);
			qm.start();
		} 
	}	
	public void addDataFileListener(DataFileListener l) {
		if (!dataListeners.contains(l))
			dataListeners.addElement(l);	
	}
	public void removeDataFileListener(DataFileListener l) {
		dataListeners.removeElement(l);		
	}	
	public void informDataFileListeners(DataFileEvent e) {
		// Walking from the last listener down means removing a failed listener at i does not shift
		// any listener still to be visited.
		for (int i=dataListeners.size()-1; i>=0; i--) {
			DataFileListener c = (DataFileListener)dataListeners.elementAt(i);
			try {
				c.dataUpdate(e);
			} catch (Exception ex) {
				System.out.println("DefaultListModel dataUpdate Exception: "+ex);
				dataListeners.removeElementAt(i);		// Remove dead listeners
			}
		}
	}
	/**
	 * The sort order is cleared while doQuery runs, then saved and compared afterwards. A saved
	 * order is reapplied only if doQuery changed it; with no saved field, installOrder runs
	 * instead. QueryExceptions go to failure, and any other exception is traced.
	 */
	public void run() {
		Thread.currentThread().setName("run query: "+lastQuery);
		failure = null;
		try {	
			// Cache the current order, and preserve it for the current query
			int so = order;	
			String so_field = orderField;
			order = 0;
			orderField = null;
			doQuery(lastQuery);
			if (so_field!=null) {
				if (!so_field.equals(orderField) || (so!=order))
					setOrder(so_field, so);
			} else
				installOrder();
		} catch (Exception e) {
			if (e instanceof QueryException)
				failure = (QueryException)e;
			else {
				NCaseUI.trace("DefaultListModel", "Unexpected Query error for "+toText()+" = "+e, 2);				
				e.printStackTrace();
			}
		}			
	}
	/**
	 * The monitor is dropped so that the next scheduleQuery starts a fresh one.
	 */
	public void abortQuery() {
		abort();
		if (qm!=null) {
			try {
				qm.abort();
			} catch (Exception e) { /* ignore */ }
			qm = null;
		}
	}
	/**
	 * "%Y%m%d" is used when config is missing, the entry is absent, or the lookup throws. The
	 * result is always trimmed.
	 */
	public String getDateFormat() {
		String dateFormat = "%Y%m%d";
		try {
			String value = config.getString("date format", processIndex);
			if (value!=null)
				dateFormat = value;
		} catch (Exception e) { /* ignore */ }		
		return dateFormat.trim();
	}
	public void initFields() {
		fields = new ListFields();
		int index = 0;
		try {
			// Get an index for the root entry to access query processor attributes (e.g. date format)		
			String key = config.getKey(getQueryProcess());
			// processIndex is the number between the key's first '[' and ']'. A missing config or
			// a key without brackets throws, which leaves a single field named Details.
			processIndex = Integer.parseInt(key.substring(key.indexOf("[")+1, key.indexOf("]")));			
		} catch (Exception e) {	
			ListField field = new ListField(0, 99, 0);
			field.setName("Details");
			fields.addField(field);
			originalFields = (ListFields)fields.clone();
			return;
		}
		try {
			// Present entries are inserted before the first field with a larger start, which keeps
			// the list sorted. A missing index stops the scan once index passes 12. So with
			// entries at 0 and 1 only, the misses run to 12 and stop, and an entry at 13 after
			// that gap is never read.
			while (true) {
				String fieldSpec;
				if ((fieldSpec = config.getString("field", index, processIndex))!=null) { 
					ListField field = new ListField(fieldSpec, index);
					field.setName(config.getString("fieldname", index, processIndex));					
					field.setPreferredLength(config.getInteger("display", index, processIndex));
					field.setDateFormat(config.getString("date format", processIndex));					
					field.setTimeFormat(config.getString("time format", processIndex));
					boolean added = false;
					try {
						// A field width of zero or less marks the end of the list. If no later
						// start is found, finally appends the field.
						for (int i=0; fields.getFieldWidth(i)>0; i++) {
							ListField nextField = fields.getField(i);
							if (field.start()<nextField.start()) {
								fields.insertField(field, i);
								added = true;
								break;
							}									
						}
					} catch (Exception e) {
						e.printStackTrace();
					} finally {				
						if (!added)
							fields.addField(field);
					}									
					index++;	
				} else {
					if (++index>12)
						break;
				}
			}	
		} catch (Exception e) {
			e.printStackTrace();
		}
		// Check loaded field map is fully contiguous
		try {
			int index2 = 0;
			ListField nextField;
			for (int i=0; fields.getFieldWidth(i)>0; i++) {
				nextField = fields.getField(i);
				if (nextField.start()!=index2) {
					if (nextField.start()==index2+1)	// Fields are 1 based	
						nextField.setStart(index2);
					else {
						ListField spacer = new ListField(index2, nextField.start()-1, -1);
						fields.insertField(spacer, i);
						i++;
					}
				}
				index2 = nextField.end()+1;		// End is inclusive
			}
		} catch (Exception e) { /* ignore */ }
		// This snapshot is taken on both paths, so originalFields always matches the freshly built
		// map.
		originalFields = (ListFields)fields.clone();	// Create original field settings
	}
	/**
	 * Only PatientTreeNode children are expanded. The child shares this model's Hdr object and
	 * gets saved field preferences keyed "Fields[name][level]". It reuses this monitor's repeat
	 * time and timeout if a monitor exists, and a scheduling failure is stored in this model's
	 * failure field.
	 */
	public void expanding(DefaultListModel series, DefaultMutableTreeNode child, int delay) {
		if (!(child instanceof PatientTreeNode)) {
			return;
		}
		series.setConfigFile(config);
		series.setThumbnailServer(getThumbnailServer());
		series.setImageServer(getImageServer());	
		series.setNode(child);
		series.addQueryResultListeners(listeners);
		String prefs = null;
		if ((prefs = NCaseUI.getString("Fields["+series.getName()+"]["+series.getLevel()+"]"))!=null)
			series.setFieldPreferences(prefs);		
		((PatientTreeNode)child).setNewEntry(false);			
		((PatientTreeNode)child).setExpanding(true);	
		try {
			if (qm!=null) {
				series.scheduleQuery(delay, qm.getRepeatTime(), qm.getTimeout());
			}
			else															
				series.scheduleQuery(delay);
		} catch (QueryException qe) {
			failure = qe;
		}					
	}	
	public void setMaxResults(int max) {
	
	}
	/**
	 * Scans records from last to first and removes earlier records that share the field value, so
	 * the last one survives. For values A,B,A, the first A is removed, leaving B,A and a count of
	 * 1. A null value stops the whole scan, and a blank value skips that record.
	 */
	protected int removeDuplicates(String field, int policy) {
		if (policy!=USE_LAST_DUPLICATE) {
			System.out.println("DefaultListModel: Duplicate policy "+policy+" not implemented");
			return 0;
		}	
		int removed = 0;
		String key;
		for (int i=size()-1; i>=1; i--) {
			key = (String)getElementAt(i);
			String value = fields.getFieldValue(key, field);
			if (value==null)	// No uid field => don't check duplicate
				break;
			if (value.trim().length()==0)	// No uid field => don't check duplicate
				continue;
			for (int r=i-1; r>=0; r--) {
				// For each preceding record, compare
				key = (String)getElementAt(r);
				if (value.equals(fields.getFieldValue(key, field))) {
					removeElementAt(r);	
					// Removing an earlier record moves the current one down one position.
					i--;		// Decrement to adjust for loss of record
					removed++;
				} 
			}
		}	 
		return removed;
	}
	
	// Inner Classes
	
	private static class ConfigReader extends Thread {
		private Hdr configFile;
		private String url;
		private InputStream stream;
		/**
		 * Stays false unless the load completes. setConfigFile reads it after join.
		 */
		private boolean loaded;
		/**
		 * Preset to the timeout text so that, if join returns before run finishes, the caller
		 * still gets a meaningful message.
		 */
		private String error;
		private final DefaultListModel outer;
		
		public ConfigReader(DefaultListModel d, String url, Hdr configFile) 	{
			super();
			outer = d;
			loaded = false;
			this.configFile = configFile;
			this.url = url;
			error = "ConfigReader: Timeout reading: "+url;
		}
		/**
		 * Loads straight into the Hdr supplied by setConfigFile, sets loaded only after a complete
		 * load, and closes the stream in finally whatever the outcome.
		 */
		public void run() {
			Thread.currentThread().setName("ConfigReader - "+url);	
			InputStream s = null;
			try {
				URLConnection connection = (new URL(url)).openConnection();
				s = connection.getInputStream();				
				configFile.load(s);
				loaded = true;
				error = "ConfigReader: OK";		// No Error Message
			} catch (Exception e) {
				error = e.toString();
			} finally {
				if (s!=null) {
					try {
						s.close();
					} catch (Exception e) { /* ignore */ }
				}
			}
		}
		public void abortConnection() {
			try {
				stream.close();
			 } catch (Exception ie) { /* ignore */ }
		}
		public boolean getLoaded() {
			return loaded;		
		}
		public String getError() {
			return error;
		}		
	}		
}
