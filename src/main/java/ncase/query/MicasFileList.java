package ncase.query;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPTransferType;
import ncase.util.DataFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.MicasCurveFile;
import ncase.util.MicasFile;
import ncase.util.MicasHdr;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
 * List model of micas header files found in an ftp folder or a local folder. Each element is one
 * fixed-width text row whose columns are given by dbFields.
 */
public class MicasFileList extends DefaultListModel
{   // list of micas files 

    public static String [] dbNames = { 
	"Filename", "Type", "X", "Y", "Frames",	"Description", "Path"
    };
    /**
     * Each entry is the start and end character positions of the column of the same index in
     * dbNames. The widths are 10, 20, 5, 5, 5, 30 and 200, which must match the padField widths in
     * addMicasHdr.
     */
    public static String [] dbFields = { 
	"0,9", "10,29", "30,34", "35,39", "40,44", "45,74", "75,274" 
    };
    private Vector queue = new Vector();
    /**
     * False when the queue belongs to another list. This instance then never starts a FileChecker
     * of its own.
     */
    private boolean myQueue = true;
    private Hdr micasDetails;
    private FileChecker fileChecker;
    private FTPClient pftpc; // pre-made reusable ftp client

    public MicasFileList(String elementName)
    {
	super(elementName);
    }
    
 
    /*
     * @param elementName 
     * @param jointQueue put all entries on this queue, not my own 
     */
    public MicasFileList(String elementName, Vector jointQueue)
    {
	super(elementName);
	queue = jointQueue;
	myQueue = false;
    }  

    
    /*
     * @param elementName 
     * @param client pre-made reusable ftp client
     * @param jointQueue put all entries on this queue, not my own 
     */
    public MicasFileList(String elementName, FTPClient client,
                         Vector jointQueue)
    {
	super(elementName);
 	pftpc = client; // pre-made reusable ftp client
	queue = jointQueue;
	myQueue = false;
    }


    public MicasFileList(String elementName, Hashtable nodal)
    {
        super(elementName, nodal);
    }
    

    public String getQueryProcess()
    {
	return "micas";
    }
    
        
    /*
     * Number of hierarchy levels = root + this ListModel's level
     */
    public int getLevel()
    {
	return 4;
    }
    

    public void initFields()
    {
	initFields(dbFields, dbNames);
    }
    
    
    public boolean isDataList()
    {
	return false;
    }
    
    
    public boolean isExpandable(String name)
    {
	return false;
    }


    /**
     * @param queryStr path to micas files in "ftp://" or "file:" protocol
     * @exception QueryException encapsulates query error
     */
    protected void doQuery(String queryStr) throws QueryException
    {
	percentThru = 0;
	if (queryStr==null)
	{
            throw new QueryException("MicasFileList: null query");
	}
	setUpdating(true);
        // Loaded on the first query only and reused by later queries on this list.
        if (micasDetails==null)
        {
            micasDetails = getLocalDB();
        }
	lastQuery = queryStr;
	// Each query replaces the whole listing.
	removeAllElements();
	
	if (queryStr.startsWith("ftp://")) 
	{
	    String host;
	    String path;
	    try 
	    {   // get host, path info as host, path
		int j = 6;
		host = queryStr.substring( j, queryStr.indexOf("/", j));
		path = queryStr.substring( j + host.length() + 1 );
	    } 
	    catch (Exception e)
	    {
		setUpdating(false);
		throw new QueryException("MicasFileList: Malformed URL");
	    }
	    
	    // A client passed in is used as is and never quit here. Only a client made here is quit,
	    // on both success and failure.
	    FTPClient ftpc = pftpc;
	    if (ftpc == null)
	    {
		try 
		{   // connect with a client of our own
		    ftpc = new FTPClient(host); 
                    // Progress steps 1 and 2 cover connect and login; the listing then runs from 5
                    // to 100.
                    percentThru = 1;
		    ftpc.login(getLoginName(), getPassword());
                    percentThru = 2;
		    ftpc.setType(FTPTransferType.BINARY);
		} 
		catch (Exception e)
		{
		    setUpdating(false);
		    throw new QueryException(
			"MicasFileList.doQuery, connect", e);
		}
	    }
	    
	    try 
	    {
		doFtpQuery(ftpc, path);
	    }
	    catch (Exception e)
	    {
		if (pftpc==null) try 
		{
		    ftpc.quit();
		}
		catch (Exception e2)
		{
		}
		setUpdating(false);
		throw new QueryException("MicasFileList.doQuery", e);
	    }
	    if (pftpc==null) try 
	    {
		ftpc.quit();
	    }
	    catch (Exception e)
	    {
	    }
	}
	else // search locally
	{
	    // Any other "scheme:/" prefix is refused. A plain path without ":/" counts as local.
	    if (!queryStr.startsWith("file:/") && queryStr.indexOf(":/")>=0)
	    {
		setUpdating(false);
		throw new QueryException(
		    "MicasFileList: Unsupported protocol "+queryStr);
	    }
	    if (!queryStr.startsWith("file:/"))
	    {
		queryStr="file:/"+queryStr;
	    }
	    
	    String path = queryStr.substring(6);
	    
	    try 
	    {
		File dir = new File(path);
		// File.list returns null when the path is not a folder or cannot be read. The loop then
		// throws and the query fails as file io.
		String [] filenames = dir.list();
		for (int i=0; i<filenames.length; i++)
		{
		    // Integer progress: with 10 files, i=5 gives 5+95*5/10 = 52. It never reaches 100
		    // inside the loop.
		    percentThru = 5 + 95*i/(filenames.length);
		    int dot = filenames[i].lastIndexOf(".");
		    // Keep only "hd" extensions in any case whose names contain "view" or "dump"
		    // (case-sensitive). dot>0 skips names that start with a dot.
		    if (dot>0 && 
			"hd".equalsIgnoreCase(
				filenames[i].substring(dot+1).trim()) &&
			(filenames[i].indexOf("view")>=0 ||
			 filenames[i].indexOf("dump")>=0)
			)
		    {
			String name = path + NCaseUI.getFileSeparator() +
			    filenames[i];
			MicasHdr hdr = new MicasHdr(name);
			addMicasHdr(path, filenames[i], hdr);
		    }
		}
	    }
	    catch (Exception e)
	    {
		setUpdating(false);
		throw new QueryException(
		    "MicasFileList: file io:"+e);
	    }
	}
	percentThru = 100; // ready
	setUpdating(false);
    }
    
    
    
    
    
    /**
     * update a master micas database file
     * on the server
     */
    protected void flushServerDB()
    {
	// Only ftp queries have a server copy of the database.
	if (!lastQuery.startsWith("ftp://")) return;
	
        FTPClient ftpc = null;
	try 
	{   // get host, path info as host, path
	    int j = 6;
	    String host = lastQuery.substring(j, 
					      lastQuery.indexOf("/", j));
	    String path = lastQuery.substring(j + host.length() + 1);
		
	    ftpc = new FTPClient(host); 
	    ftpc.login(getLoginName(), getPassword());
	    ftpc.setType(FTPTransferType.BINARY);
	    ftpc.put(NCaseUI.getLocalDbCache(getHost()+
		     NCaseUI.getFileSeparator()+getStudyPath())+
		     "micasdb.hd", path+"/micasdb.hd");
	    try { ftpc.quit(); } catch(Exception e){}
	}
	catch (Exception e)
	{
	    // ftpc is still null if the constructor failed; that quit then throws and is ignored.
	    try { ftpc.quit(); } catch(Exception e2){}
	    NCaseUI.trace("MicasFileList", 
			  "flushServerDB:"+e, 3);
	}
    }

    
    protected void addMicasHdr(String path, String filename, 
			       MicasHdr hdr)
    {	
	String fsep = NCaseUI.getFileSeparator();
	// Cache keys use "/" for ftp paths and the platform separator otherwise. Local paths gain a
	// "file:/" prefix so their keys always start with "file:".
	if (path.startsWith("ftp:"))
	{
	    fsep = "/";
	}
	else if (!path.startsWith("file:"))
	{
	    path="file:/"+path;
	}
	
	String name = path + fsep + filename;
	Object otore;
	// A cached row is reused and the header is not read.
	if ((otore=micasDetails.get(name)) != null)
	{
	    addFixedElement((String)otore);
	}
	else // not in my hashtable
	{
	    // The padded widths add up to 275 characters, matching the last dbFields position of 274.
	    String details = 
		// micasdb.hd fields:
		ListFields.padField(filename, 10) +  // Filename
		ListFields.padField(hdr.getString("type"),20) + // Type
		ListFields.padField(
		    hdr.getString("[0x0028][0x0011]"), 5) + // X
		ListFields.padField(
		    hdr.getString("[0x0028][0x0010]"), 5) + // Y
		ListFields.padField(
		    hdr.getString("[0x0028][0x0008]"), 5) + // Frames
		ListFields.padField(
		    hdr.getString("annotation"), 30) + // Description
		ListFields.padField(
		    path+fsep+
		    filename, 200)                   // Path
		;
	    // cache this data for use later:
	    micasDetails.put(name, details); // cache name -> details
	    
	    try
	    { // save the cache for use cross-session
		// Saved after every new entry. A failure is ignored so the listing still goes on.
		micasDetails.flush();
	    }
	    catch (Exception e)
	    {
	    }

	    // now add the new or updated entry to my list:
	    for (int i=0; i<size(); i++) // update info
	    {
		String element = (String)getElementAt(i);
		
		if (name.equals(fields.getFieldValue(element, "Path")))
		{
		    setElementAt(convertOriginalFields(
				    details, getFields()), i);
		    return; // already got there
		}
	    }
	    addFixedElement(details); // save details on this file
	}
    }


    /**
     * lists a remote folder and adds the micas headers found there
     * @param ftpc
     * @param queryStr
     */
    protected void doFtpQuery(FTPClient ftpc, String queryStr) 
    throws FTPException, IOException
    {   // ftp dir file list w/o subdirs
	// Full listing lines. The name is the text after the last space, then after the last slash.
	// For example, "-rw-r--r-- 1 u g 512 Jan 1 a_view.hd" gives "a_view.hd".
	String [] remoteMicasFileList =  ftpc.dir(queryStr, true); 
	MicasHdr hdr;
	for (int i=0; i<remoteMicasFileList.length; i++)
	{
	    percentThru = 5 + 95*i/(remoteMicasFileList.length);
	    String filename = remoteMicasFileList[i].trim();
	    int sp = filename.lastIndexOf(" ");
	    if (sp >= 0) // last field after last space character
	    {
		filename = filename.substring(sp+1);
	    }
	    int slash = filename.lastIndexOf("/");
	    if (slash >= 0) // only care about file part
	    {
		filename = filename.substring(slash+1);
	    }
	    int dot = filename.lastIndexOf(".");
	    String type = "";
	    if (dot>0)
	    {
		// Extract file type fields, 
		// only set them from .hd files:
		type = filename.substring(dot+1);
		String keyname = queryStr+"/"+filename;
		Object otore;
		// micasdb.hd is the database uploaded by flushServerDB, and details.hd is read by
		// getDataFile. Neither is listed as a file.
		if ("micasdb.hd".equalsIgnoreCase(filename) // special
		    ||
		    "details.hd".equalsIgnoreCase(filename)) // special
		{
		}
		else if ((otore=micasDetails.get(keyname)) != null)
		{ // use what is already in the hashtable
		    addFixedElement((String)otore);
		}
		else if ("hd".equalsIgnoreCase(type) &&
			 !filename.startsWith("roi") && // not it
			 !filename.startsWith("curve")) // not yet
		{   // is not in hash table, so get from server:
		    try 
		    {
			keyname = lastQuery + "/" + filename;
			if ((otore=micasDetails.get(keyname)) != null)
			{
			    addFixedElement((String)otore);
			}
			else
			{
			    hdr = new MicasHdr(ftpc, queryStr+"/"+filename);
			    addMicasHdr(lastQuery, filename, hdr);
			}
		    }
		    catch (Exception we)
		    {
		    }
		}
	    }
	}
    }
    

    /**
     * @param row data row but does not get annotations db
     * @return loaded data file, or a TextFile describing the error
     */
    public DataFile getDataFile(int row, ProgressInfo info)
    {
	DataFile df;
	MicasHdr details = null;
	try 
	{
	    String mfile = (String)getElementAt(row);
	    String p = getFields().getFieldValue(mfile, "Path");
	    
	    boolean needDetails = true;
	    String warning = "";
	    // try to read details.hd from the file's folder
	    try 
	    {
		// details.hd is looked for in the file's own folder, splitting at whichever of "/" or "\\"
		// comes last. With neither, the bare name is tried.
		String detname = "details.hd";
		int cut = p.lastIndexOf("/");
		int cut2 = p.lastIndexOf("\\");
		if (cut2 >= 0 && cut2 > cut) cut = cut2;
		if (cut >= 0)
		{   
		    detname = p.substring(0,cut+1)+"details.hd";
		}
		details = new MicasHdr(detname,
				       getLoginName(),getPassword());
		
		needDetails = false;
	    }
	    catch (Exception e)
	    {
		// On failure details stays null, and the warning is attached to the loaded file.
		warning = "No details.hd:"+e;
	    }

	    // Curve files are told apart only by the "curve" name prefix.
	    if (isMicasCurve(p))
	    {
		df = new MicasCurveFile(p, 
					getLoginName(),
					getPassword(),
					details);
	    }
	    else
	    {
		df = new MicasFile(p, 
				   getLoginName(),
				   getPassword(),
				   details);
	    }
	    if (needDetails)
	    {
		df.addWarning("Micas Importer", warning);
	    }
	}
	catch (Exception e)
	{
	    // Any failure yields a TextFile holding the message instead of a data file.
	    String errorText = "MicasFileList getDataFile Exception:"+e;
	    TextFile tf = new TextFile();
	    tf.setText(errorText);
	    return tf;
	}
	return df;
    }

    
    /**
     * @param row data row and produces an array of DataFile
     * @return loaded data file - but may return null
     */
    public DataFile[] getDataFiles(int row, ProgressInfo info)
    {
	DataFile df = getDataFile(row, info);
	if (df != null)
	{
	    DataFile[] dfs = new DataFile[1];
	    dfs[0] = df;
	    return dfs;
	}
	return null;
    }


    public void dispose()
    {
	super.dispose();
	// abort only sets a flag; the checker stops after its current step.
	if (fileChecker!=null)
	{
	    fileChecker.abort();
	}
	fileChecker = null;
    }
    
    
    private void queueForReading(String filename)
    {
	// Duplicates are ignored. Only the owner of the queue starts a checker, on the first entry.
	if (queue.contains(filename)) return;
	queue.addElement(filename);
	if (myQueue && fileChecker==null)
	{
	    fileChecker = new FileChecker(
		this, queue, getLoginName(), getPassword());
	    fileChecker.start();
	}
    }
    
    
    /**
     * The cache folder is host, separator, then the local variant of the study path. With no
     * database file there yet, an empty Hdr is given that path so a later flush writes it there.
     */
    private Hdr getLocalDB() throws QueryException
    {
	// get cache folder:
	String cachePath = NCaseUI.getLocalDbCache(getHost()+ // folder
	    NCaseUI.getFileSeparator()+
	    getStudyPath());
	    
	// db file:
	String databaseFull = cachePath + "micasdb.hd"; 
        Hdr db = null;

	try 
	{
	    File dbKey = new File(databaseFull);
	    if (dbKey.exists())
	    {
		db = new Hdr(databaseFull);
	    }
	    else // no such database on local disk, create fresh
	    {   
		File hisCacheFolder = new File(cachePath);
		if (!hisCacheFolder.isDirectory())
		{
		    hisCacheFolder.mkdirs();
		} 
		db = new Hdr();
		db.path = databaseFull;
	    }
	}
	catch (Exception e)
	{
	    NCaseUI.trace("MicasFileList",
	       "getLocalDB - failed to init cache = "+cachePath+
	       " =>"+e, 
	       2); // failed
	    throw new QueryException("MicasFileList: No cache");
	}
	return db;
    }
    
    
    /* 
     * @return host part of lastQuery or localhost
     */
    private String getHost()
    {
	// Stays localhost when lastQuery is not ftp or cannot be parsed, null included.
	String host = "localhost"; // default to localhost
	try 
	{   // get host, path info as host, path
	    if (lastQuery.startsWith("ftp://")) 
	    {
		int j = 6;
		host = lastQuery.substring( j, lastQuery.indexOf("/", j+1));
	    } 
	}
	catch (Exception e)
	{
	}
	return host;
    }
    
    /* 
     * @return local variant of the path part of lastQuery, or ""
     */
    private String getStudyPath()
    {
	String sPath = "";
	try 
	{   // get host, path info as host, path
	    if (lastQuery.startsWith("ftp://")) 
	    {
		int j = 6; //trim off ftp://
		String h = lastQuery.substring( j );
		sPath = NCaseUI.getLocalPathVariant(h.substring(h.indexOf("/")+1));
	    } 
	}
	catch (Exception e)
	{
	}
	return sPath;
    }
    
    
    
    /*
     * @param mfile contains a path
     */
    private boolean isMicasCurve(String mfile)
    {
	String filename = mfile;
	// The folder is split off at whichever of "/" or "\\" comes last; otherwise the whole string is tested.
	int slash = mfile.lastIndexOf("/");
	int slash2 = mfile.lastIndexOf("\\");
	if (slash2 > slash) slash = slash2;
	if (slash>=0)
	{
	    filename = mfile.substring(slash+1);
	}
	if (filename.startsWith("curve"))
	{   // a micas curve file
	    return true;
	}
	return false;
    }


    /*
     * Check "queued" files to see what they are. If not
     * in my "micasDetails" table, I will read from
     * the file itself.  Can be slow - keep it away from
     * main event thread.
     */
    private static class FileChecker extends Thread
    {
	private Vector queue;
	private String user;
	private String password;
	private boolean aborted;
	private final MicasFileList outer;

	public FileChecker(MicasFileList _outer,
			   Vector q, String u, String p)
	{ 
	    outer = _outer;
	    queue = q;
	    user = u;
	    password = p;
	}
	
	/**
	 * Handles the head of the queue one entry at a time and sleeps 20 ms between entries, 250 ms
	 * when idle. needSave starts true, so with "save" on, the server database is uploaded once at
	 * start and again after each batch.
	 */
	public void run()
	{   // runs until aborted
	    boolean needSave=true;
	    while (!aborted) 
	    {
		if (queue.size()>0) 
		{   
		    needSave = true;
		    try 
		    {
			String mfile = (String)queue.elementAt(0);
			MicasHdr details = new MicasHdr(mfile,
							user,password);
			// find folder:
			int cut = mfile.lastIndexOf("/");
			// With no "/" in mfile, cut is -1 and this throws. The error is logged and the entry
			// is still removed below.
			String folder = mfile.substring(0,cut);
			// filename:
			String filename = mfile.substring(cut+1);
			
			outer.addMicasHdr(folder, // folder
				    filename, // file 
				    details);
			// update listing:
			outer.informQueryResultListeners();
		    }
		    catch (Exception qe)
		    {
			NCaseUI.trace("MicasFileList",
				    "fileChecker: "+qe, 2);
		    }
		    // Removed even after a failure so a bad entry cannot block the queue.
		    queue.removeElementAt(0);
		    
		    try 
		    {   
			sleep(20); 
		    } 
		    catch(Exception e)
		    {
		    }
		}
		else // queue is empty
		{
		    if (outer.getServiceOptionBoolean("save", false) && needSave) 
		    {   // flush db 
			needSave = false; // housekeeping
			outer.flushServerDB();
		    } 
		    else 
		    {
			try 
			{ 
			    Thread.sleep(250);
			} 
			catch (Exception we)
			{
			}
		    }
		}
	    }
	    // On abort any entries left are dropped, including those queued by other lists sharing
	    // this queue.
	    queue.removeAllElements();
	}
	
	/*
	 * Stop the checker thread
	 */
	public void abort()
	{
	    aborted = true;
	}
    }
    
}
