/*
 * Builds a list of DICOM studies from one of three sources and acts on its entries: a server
 * reached through a study-root find, a local file archive indexed by studydb.hd files, or a
 * DicomDir. doQuery turns the stored parameters into a table of matching keys, then either scans
 * the local storage roots (no query), scans a file-URL root, or opens an association and reads the
 * find results. Each list entry is a fixed-column text line whose hidden Path and Study UID
 * columns drive expansion, deletion and file listing, which walk down through DicomSeriesList and
 * DicomImageList instances. Once localDicomQuery sets dicomDir, the list refuses store and delete.
 * While storeChannel is set, doQuery returns without querying. The static localUIDS table shares
 * generated UIDs across all instances.
 */
package ncase.query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.dicom.DicomCacheService;
import ncase.dicom.DicomException;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

/**
 *	DICOM CFind Results as list (study level).
 **/
public class DicomStudyList extends DicomListModel
							implements DataFileListener {

	/**
	 * Maps a grouping key built from patient and study fields (and, for series, series fields too)
	 * to a generated UID. Because it is static, every instance hands out the same UID for the same
	 * key for as long as the class is loaded. Study keys and series keys share this one table.
	 */
	protected final static Hashtable localUIDS = new Hashtable();

	/**
	 * True only while localDicomQuery is reading a DicomDir. dataUpdate uses it to choose whether
	 * child progress maps into the 80-100 band or the 2-80 band.
	 */
	private boolean buildingStudyList = false;
	/**
	 * Abstract syntax of the open store association, or null when none is open. openStoreChannel
	 * compares against it to reuse the association. doQuery returns early while it is set, because
	 * the association is in use.
	 */
	private String storeChannel = null;
/*
	Control over disk cacheing
*/
	private boolean storeGZips
			= NCaseUI.getBoolean("DicomCache.gzip",true);	//compression default
	/**
	 * Part 10 output is off until setStorePart10s turns it on. That method also replaces
	 * preferredSyntax.
	 */
	private boolean storePart10s = false;		//dicom file format default
	/**
	 * Handed to the cache service as the Part 10 syntax, only when storePart10s is true.
	 */
	private String preferredSyntax = "1.2.840.10008.1.2.1";

/**
 *	Constructor used for named Query.
 **/
	public DicomStudyList(String name) {
		super(name, null);
	}
	public DicomStudyList(String name,Hashtable params) {
		super(name,params);
	}
	/**
	 * testingMode is passed straight to the base list, unchanged.
	 */
	public DicomStudyList(String name,Hashtable params, boolean testingMode) {
		super(name, params, testingMode);
	}

	/**
	 * Process name this study-level list reports to its base class.
	 */
	public String getQueryProcess(){
		return "dicom_list_studies";
	}

	public int getLevel(){ return 2; }
	public boolean isStudyList(){ return true; }

	/**
	 * Builds the study-root columns and always hides AEs and Path. Those fields still hold values
	 * that other methods read with getFieldValue. The optional columns then follow their service
	 * options, each with its own default.
	 */
	public void initFields(){
		initFields(studyRootFields, studyRootNames );

		fields.setFieldVisible(fields.getFieldIndex("AEs"),false);
		fields.setFieldVisible(fields.getFieldIndex("Path"),false);

		// Optional columns are controlled by service options

		fields.setFieldVisible(fields.getFieldIndex("Study UID"),
			getServiceOptionBoolean("Show.studyuid", false));
		fields.setFieldVisible(fields.getFieldIndex("Accession Number"),
			getServiceOptionBoolean("Show.accession", true));
		fields.setFieldVisible(fields.getFieldIndex("Sex"),
			getServiceOptionBoolean("Query.sex", true));
		// Both options default to true, so the Modalities column is hidden only when both are set
		// false.
		fields.setFieldVisible(fields.getFieldIndex("Modalities"),
				getServiceOptionBoolean("Query.modalities", true)
			||	getServiceOptionBoolean("Query.modality", true));
		fields.setFieldVisible(fields.getFieldIndex("Source"),
			getServiceOptionBoolean("Query.source", false));
		fields.setFieldVisible(fields.getFieldIndex("Procedure"),
			getServiceOptionBoolean("Query.procedure", false));
		fields.setFieldVisible(fields.getFieldIndex("Study Description"),
			getServiceOptionBoolean("Query.studydes", true));
		fields.setFieldVisible(fields.getFieldIndex("Study Status"),
			getServiceOptionBoolean("Query.studystate", false));
		fields.setFieldVisible(fields.getFieldIndex("Study Time"),
			getServiceOptionBoolean("Query.studytime", true));

		// Runs last, so it overrides the choices above. For example, Sex stays hidden in a study
		// list even when Query.sex is true. It is protected, so a subclass can override it to keep
		// those columns.
		hideUnrequiredFields();
	}
/**
 *	Study level list - hide the patient name, ID and sex columns.
 **/
	protected void hideUnrequiredFields(){
		fields.setFieldVisible(fields.getFieldIndex("Patient Name"),false);
		fields.setFieldVisible(fields.getFieldIndex("Patient ID"),false);
		fields.setFieldVisible(fields.getFieldIndex("Sex"),false);
	}

	/**
	 * Refuses while a query is running and for a DICOMDIR. A local archive (a file URL, or no
	 * query: the local storage roots) is always deletable. Server rights are asked once and then
	 * cached.
	 */
	public boolean isDeletable(String nativeEntry){
		if( getUpdating() ) return false;
		if( dicomDir!=null ) return false;
		if( isFileURL(lastQuery) ) return true;

		// hasReadRights is a once-only flag. The first call asks the server through
		// canDeleteServerInstances, and later calls reuse canDeleteInstances. doQuery fills the
		// same cache after a successful server query.
		if( !hasReadRights ){
			canDeleteInstances = canDeleteServerInstances();
			hasReadRights = true;
		}
		return canDeleteInstances;
	}

	/**
	 * Returns false only for a DicomDir; both other cases return true.
	 */
	public boolean isStorageClassProvider(){
		if( dicomDir!=null ) return false;
		if( isFileURL(lastQuery) ) return true;
		return true;
	}
/**
 *	Open an non-blocking channel to store (with abstract class id)
 **/
	public boolean openStoreChannel(String abstractSyntax) throws IOException{
		if( dicomDir!=null ) return false;		//MUST NOT write DICOMDIR
		if( isFileURL(lastQuery) ) return false;		//Backup to local HD
		// When an association for the same abstract syntax is already open, it returns false. That
		// tells the caller it did not open the channel and so must not close it; store relies on
		// this through its bye flag. A different syntax closes the old association with a flush
		// before opening a new one.
		if( storeChannel!=null ){
			if( storeChannel.equals(abstractSyntax) )
				return false;						//Already open
			closeStoreChannel();			//flush
		}
		// The query and the store share one association, so this waits for a running query for at
		// most 20 one-second sleeps. An interrupt ends the wait early, and the check below then
		// throws if the query is still updating.
		int n = 0;
		while( getUpdating() && n<20 ){
			try{
				Thread.sleep(1000);
				++n;
			}catch(Exception e){
				break;
			}
		}
		if( getUpdating() )throw new IOException(
			"DicomStudyList: Open store channel - in use by query");
		try{
			// A DicomException is wrapped as an IOException, so callers of store see one exception
			// type. storeChannel is set only after the association opens.
			openAssociation(abstractSyntax, false, true);
		}catch(DicomException e){
			throw new IOException("DicomStudyList: Open store channel - openAssociation:"+e);
		}
		storeChannel = abstractSyntax;
		return true;
	}
	public void closeStoreChannel(){
		closeStoreChannel(true);
	}
	/**
	 * The flush flag goes straight to closeAssociation; store passes false after a failed
	 * transfer. storeChannel is cleared in either case, so the next store opens a fresh
	 * association.
	 */
	public void closeStoreChannel(boolean flush){
		closeAssociation(flush);
		storeChannel = null;
	}
	/**
	 * Takes one of two paths. For a file URL (including no query, which the root choice below
	 * handles), it writes the file into the local archive tree through DicomCacheService.
	 * Otherwise it sends it to the server over a store association. A non-DICOM DataFile is loaded
	 * and wrapped as a DicomFile first.
	 */
	public void store(DataFile f, String storeClass)
	   throws IOException
	{
		if( dicomDir!=null )
			throw new IOException(
			"DicomStudyList cannot append to DicomDir");
		if( isFileURL(lastQuery) ){
			// A file whose path already lies under this archive root is not written again.
			if( inThisDB(f.path) ) return; //Save-As not needed

			DicomFile df;
			if( f instanceof DicomFile ) df = (DicomFile)f;
			else{
				f.loadData();
				df = new DicomFile(f);
			}
			//Overwrite Def. any existing GUIDs
			String studyUID = df.getString("[0x0020][0x000d]");
			if( !DicomDict.isUID(studyUID) ){
				//Validate the Study "identity"
				studyUID = getUniqueStudyID(df);
				df.put("[0x0020][0x000d]",studyUID);
			}

			String seriesUID = df.getString("[0x0020][0x000e]");
			if( !DicomDict.isUID(seriesUID) ){
				//Validate the Series "identity"
				seriesUID = getUniqueSeriesID(df);
				df.put("[0x0020][0x000e]",seriesUID);
			}

			if( !DicomDict.isUID(df.getString("[0x0008][0x0018]")) )
				df.put("[0x0008][0x0018]",
					DicomDict.uniqueInstanceID(df));

			// Chooses the archive root. With no query, NCaseUI picks one for the study UID. For a
			// file URL the prefix is stripped: "file:/data/arch".substring(6) gives "data/arch",
			// and "file:arch".substring(5) gives "arch".
			String root;
			if( lastQuery==null )
				root = NCaseUI.getAvailableStudyRoot(studyUID);
										//check local cache
			else if( lastQuery.startsWith("file:/") )
				root = lastQuery.substring(6);
			else if( lastQuery.startsWith("file:") )
				root = lastQuery.substring(5);
			else root = lastQuery;

			// Adds a per-server level unless the root already ends with the AE title. For example,
			// "data/arch" with AE title "AE1" becomes "data/arch" + separator + "AE1".
			if( !root.endsWith(getAETitle()) ){
				//Segregate by server
				root = root+NCaseUI.getFileSeparator()+getAETitle();
			}
			// The final directory is root/storeClass/study directory/series directory, where
			// uidToDirectory maps each UID to a directory name.
			String path = root+NCaseUI.getFileSeparator()+storeClass;
			path += NCaseUI.getFileSeparator()
					+NCaseUI.uidToDirectory(studyUID);
			path += NCaseUI.getFileSeparator()
					+NCaseUI.uidToDirectory(seriesUID);
			//disk archive standard
			DicomCacheService dsvc = new DicomCacheService();
			dsvc.doCompress(storeGZips);
			dsvc.writePart10Files(storePart10s);
			// In Part 10 mode the cache service gets preferredSyntax, while the file object itself
			// is set to the fixed syntax literal.
			if( storePart10s ){
			   dsvc.setPart10Syntax(preferredSyntax);
			   df.setTransferSyntax("1.2.840.10008.1.2.1");
			}
			dsvc.storeDicomMessage(path,df.toDicomMessage());
			return;
		}
		// bye is true only when this call opened the channel. A caller that opened a channel
		// beforehand for a batch keeps it open across store calls.
		boolean bye;
		try{
			if( !(f instanceof DicomFile) ){
				f.loadData();
				f = new DicomFile(f);
			}
			// The SOP class comes from the file, with a fixed default when it is absent, and is
			// trimmed. It selects the association, so a file of a different class closes and
			// reopens the channel.
			String sclass = f.getString(
					"[0x0008][0x0016]","1.2.840.10008.5.1.4.1.1.20").trim();
			bye = openStoreChannel(sclass);

			// The instance UID falls back to a freshly generated one when the file has none.
			myService.store( ((DicomFile)f).toDicomMessage().toStream(),
					sclass,
					f.getString("[0x0008][0x0018]",DicomDict.uniqueInstanceID(f)).trim());
			readStoreResults(myService, false);
		}
		catch(Exception e){
			closeStoreChannel(false);
			throw new IOException("DicomStudyList "+storeClass+" store = "+f.path+" Exception="+e);
		}
		if( bye ) closeStoreChannel();
	}
	/* Group By Patient, Study, etc */
	private String getUniqueStudyID(DataFile f){
		String name = f.getString("[0x0010][0x0010]",f.getString("name",""));
		String dob = f.getString("[0x0010][0x0030]",f.getString("dob",""));
		String id  = f.getString("[0x0010][0x0020]",f.getString("patient id",""));
		String date = f.getString("[0x0008][0x0020]",f.getString("date",""));
		String study = f.getString("[0x0020][0x0010]",f.getString("study",""));
		// Each key field but the last is prefixed by its length, so field boundaries cannot shift.
		// With name "A", an empty dob, id "42", an empty date and study "7", the key is
		// "1:A0:2:420:7".
		String vkey = name.length()+":"+name + dob.length()+":"+dob
				+ id.length()+":"+id + date.length()+":"+date + study;

		// The first file with a given key generates the UID; every later file with an equal key
		// gets the same one back.
		String uid = (String)localUIDS.get(vkey);
		if( uid==null ){
			//Generate once per key and remember it
			uid = DicomDict.uniqueInstanceID(f);
			localUIDS.put(vkey,uid);
		}
		return uid;
	}
	/* Group By Patient, Study, etc */
	private String getUniqueSeriesID(DataFile f){
		String study = getUniqueStudyID(f);
		String filenum = f.getString("[0x0020][0x0011]",""+f.filenum);
		String label = f.getString("[0x0008][0x103e]",f.getString("label",""));
		String process = f.getString("process","");
		String start = f.getString("start time",f.getString("start time[0]",""));
		String vkey = study + filenum + f.dimension[0] + f.dimension[1] + label + process + start;

		String uid = (String)localUIDS.get(vkey);
		if( uid==null ){
			//Generate once per key and remember it
			uid = DicomDict.uniqueInstanceID(f);
			localUIDS.put(vkey,uid);
		}
		return uid;
	}
	/**
	 * Tests whether path lies under the archive root by comparing directory names one by one,
	 * split on both slash kinds. With lastQuery "file:/data/arch", the path "/data/arch/AE1/x.dcm"
	 * matches. The path "/data/archive/x" fails at "arch" versus "archive". Empty tokens are
	 * skipped, so leading and mixed separators do not matter.
	 */
	private boolean inThisDB(String path){
		if( path==null || lastQuery==null ) return false;
		// Strips a "file:/" or "file:" prefix from lastQuery, as store does.
		String cached;
		if( lastQuery.startsWith("file:/") ) cached = lastQuery.substring(6);
		else if( lastQuery.startsWith("file:") ) cached = lastQuery.substring(5);
		else cached = lastQuery;
		StringTokenizer cachetok = new StringTokenizer(cached, "/\\");
		StringTokenizer pathtok = new StringTokenizer(path, "/\\");

		while( cachetok.hasMoreTokens() ){
			if( !pathtok.hasMoreTokens() ) return false;
			if( !cachetok.nextToken().equals(pathtok.nextToken()) ) return false;
		}
		return true;
	}
	/**
	 * Files are stored in array order; the first failure throws, and the remaining files are not
	 * stored.
	 */
	public void store(DataFile f[], String storeClass)
	   throws IOException
	{
		for(int i=0; i<f.length; ++i)
			store(f[i],storeClass);
	}
	/**
	 * The entry's hidden Path column is passed on to editSelection. Any failure is rewrapped as a
	 * QueryException.
	 */
	public void editEntry(String entry, Hdr e, String desc, boolean doc)
		throws QueryException
	{
		try{
			String a = getFields().getFieldValue(desc,"Path");
			editSelection(entry, e, desc, doc, a);
		}
		catch(Exception e2){
			throw new QueryException("DicomStudyList edit failed:"+e2);
		}
	}

	/*
		Deletes the study from the local file archive, or on the
		server via N-DELETE.
	*/
	public void deleteEntry(String entry)
		throws QueryException
	{
		// A local study is removed by deleting its directory and its key in the parent's
		// studydb.hd; a server study is removed by deleteUID. The entry leaves the list only after
		// the chosen delete succeeds.
		if( dicomDir!=null )
			throw new QueryException(
			"DicomStudyList.deleteEntry: Not allowed in DicomDir");
		if( isFileURL(lastQuery) ){
			String href;
			try{
				href = getFields().getFieldValue(entry,"Path").trim();
			}catch(Exception e){
				// An entry without a readable Path returns quietly, leaving both disk and list
				// unchanged.
				return;
			}
			if( href.startsWith("file:/") ) href = href.substring(6);
			else if( href.startsWith("file:") ) href = href.substring(5);
			File f = new File(href);
			try{
				deleteDirs(f, true);
			}catch(Exception e){
				throw new QueryException(
					"DicomStudyList.deleteEntry: "+entry, e);
			}
			try{
				String uid = getFields().getFieldValue(entry,"Study UID").trim();
				// The parent directory is the patient directory whose studydb.hd localDicomQuery
				// reads. Removing the study UID key there stops a later local query from listing
				// the deleted study.
				Hdr h = new Hdr( f.getParent()+"/studydb.hd" );
				h.remove(uid);
				h.flush();
			}catch(Exception e){
				throw new QueryException(
					"DicomStudyList.deleteEntry(DB): "+entry, e);
			}
		}
		else{
			try{
				String uid = getFields().getFieldValue(entry,"Study UID").trim();
				deleteUID("STUDY", uid);
			}catch(Exception e){
				throw new QueryException(
					"DicomStudyList.deleteEntry(N-DELETE): "+entry, e);
			}
		}
		// Runs only when no exception was thrown above, so a failed delete leaves the entry
		// visible.
		int p = getIndexOf(entry);
		if( p>=0 ) removeElementAt(p);
	}

	/**
	 * When the study is not in this list, a fresh list with the same login, services, proxy,
	 * storage root and name is queried for just that study UID. findEntryWithValue is read right
	 * after doQuery, so results must be present by then.
	 */
	public void deleteInstance(String studyUID)
	 throws QueryException
	{
		DicomStudyList q = this;
		// Open up the parent list if necessary..
		int i = findEntryWithValue("Study UID",studyUID);
		if( i<0 ){
			q = new DicomStudyList(getLastQuery());
			q.setLogin(login);
			q.setServices(services);
			q.setProxy( getProxy() );
			q.setStorageRoot(studyRoot);
			q.setName(getName());
			q.initFields();
			q.setParameter("[0x0020][0x000d]", studyUID);
			q.doQuery();

			i = q.findEntryWithValue("Study UID",studyUID);
			if( i<0 )
				throw new QueryException(
				"DicomStudyList.deleteInstance:  No Such Study Instance:"+studyUID);
		}
		q.deleteEntry( (String)q.getElementAt(i) );
	}

	public void deleteInstance(String studyUID, String seriesUID)
	  throws QueryException
	{
		deleteInstance(studyUID, seriesUID, false);
	}
	/**
	 * With parent true and a study that has only one series, the whole study is deleted rather
	 * than that one series.
	 */
	public void deleteInstance(String studyUID, String seriesUID,
					boolean parent)
	  throws QueryException
	{
		DicomStudyList q = this;
		// Open up the parent list if necessary..
		int i = findEntryWithValue("Study UID",studyUID);
		if( i<0 ){
			q = new DicomStudyList(getLastQuery());
			q.setLogin(login);
			q.setServices(services);
			q.setProxy( getProxy() );
			q.setStorageRoot(studyRoot);
			q.setName(getName());		//same query type
			q.initFields();
			q.setParameter("[0x0020][0x000d]", studyUID);
			q.doQuery();

			i = q.findEntryWithValue("Study UID",studyUID);
			if( i<0 )
				throw new QueryException(
				"DicomStudyList.deleteInstance:  No Such Study Instance:"+studyUID);
		}
		// The series list is built from the study entry by getExpansionInstance, so it inherits
		// the entry's identifiers and Path.
		DicomSeriesList sl = (DicomSeriesList)q.getExpansionInstance(
							(String)q.getElementAt(i));
		sl.doQuery();

		int z = sl.findEntryWithValue("Series UID",seriesUID);
		if( z<0 )
			throw new QueryException(
			"DicomStudyList.deleteInstance:  No Such Series Instance:"+seriesUID);
		if( parent && sl.size()==1 ){
			//One series in this study
			q.deleteEntry( (String)q.getElementAt(i) );
		}
		else  sl.deleteEntry((String)sl.getElementAt(z));
	}

	public void deleteInstance(String studyUID, String seriesUID, String imageUID)
	  throws QueryException
	{
		deleteInstance(studyUID, seriesUID, imageUID, false);
	}
	/**
	 * Walks study, then series, then image, querying each level. With parent true and a single
	 * image, it calls the three-argument form with parent true, so deletion can spread up to the
	 * study when that series is also the only one.
	 */
	public void deleteInstance(String studyUID, String seriesUID, String imageUID,
					boolean parent)
	  throws QueryException
	{
		DicomStudyList q = this;
		// Open up the parent list if necessary..
		int i = findEntryWithValue("Study UID",studyUID);
		if( i<0 ){
			q = new DicomStudyList(getLastQuery());
			q.setLogin(login);
			q.setServices(services);
			q.setProxy( getProxy() );
			q.setStorageRoot(studyRoot);
			q.setName(getName());		//same query type
			q.initFields();
			q.setParameter("[0x0020][0x000d]", studyUID);
			q.doQuery();

			i = q.findEntryWithValue("Study UID",studyUID);
			if( i<0 )
				throw new QueryException(
				"DicomStudyList.deleteInstance:  No Such Study Instance:"+studyUID);
		}
		DicomSeriesList sl = (DicomSeriesList)q.getExpansionInstance(
					(String)q.getElementAt(i));
		sl.initFields();
		sl.doQuery();

		int z = sl.findEntryWithValue("Series UID",seriesUID);
		if( z<0 )
			throw new QueryException(
			"DicomStudyList.deleteInstance:  No Such Series Instance:"+seriesUID);

		DicomImageList il = (DicomImageList)sl.getExpansionInstance(
						(String)sl.getElementAt(z));
		// Turned on ahead of initFields, in the same way this class's initFields reads Show.*
		// options, so that the Image UID lookup below has a column to match.
		il.setServiceOption("Show.instuid","true");
		il.initFields();
		il.doQuery();

		// i is reused for the image index. The study index is not needed again, because the parent
		// branch deletes by UID.
		i = il.findEntryWithValue("Image UID",imageUID);
		if( i<0 )
			throw new QueryException(
			"DicomStudyList.deleteInstance:  No Such Instance:"+imageUID);
		if( parent && il.size()==1 ){
			//One image in this series
			q.deleteInstance(studyUID, seriesUID, true);
		}
		else  il.deleteEntry((String)il.getElementAt(i));
	}

	/**
	 * No work is needed when a node is created.
	 */
	public void nodeCreated(DefaultMutableTreeNode child) {}
	/**
	 * Builds a series list from the patient node's text as if it were a study entry. expanding is
	 * called only when that list is not already retrieving.
	 */
	public void expand(final DefaultMutableTreeNode child, final int width){
		//only patient tree nodes are expanded
		if( !(child instanceof PatientTreeNode) ){
			return;
		}
		PatientTreeNode patient = (PatientTreeNode)child;
		DicomListModel series =
				(DicomListModel)
					getExpansionInstance( patient.toString() );
		if( !series.getRetrieving() )
			expanding(series,patient,width);
	}

	/**
	 * Every study entry counts as expandable.
	 */
	public boolean isExpandable(String entry){
		return true;
	}
	/**
	 * Each column read is guarded on its own, because a column may be absent from the field
	 * layout. An absent column simply leaves that parameter unchanged.
	 */
	public QueryListModel getExpansionInstance(String entry){
		// Find any preselected Patient UID, Study UID, etc.
		String suid=null, pname=null, pid=null, sid=null, sdate=null;

		try{ suid=getFields().getFieldValue(entry,"Study UID").trim(); }
		catch(Exception e){}
		try{ pname=getFields().getFieldValue(entry,"Patient Name").trim(); }
		catch(Exception e){}
		try{ pid=getFields().getFieldValue(entry,"Patient ID").trim(); }
		catch(Exception e){}
		try{ sid=getFields().getFieldValue(entry,"Study ID").trim(); }
		catch(Exception e){}
		try{ sdate=getFields().getFieldValue(entry,"Study Date").trim(); }
		catch(Exception e){}

		// Copy the current query parameters
		Hashtable p = getParamsCopy();

		// Propagate desired parameters into param list
		if( pname!=null ) p.put("[0x0010][0x0010]",pname); // Patient Name
		if( pid!=null ) p.put("[0x0010][0x0020]",pid);
		if( suid!=null ) p.put("[0x0020][0x000d]",suid);
		if( sid!=null ) p.put("[0x0020][0x0010]",sid);
		if( sdate!=null ) p.put("[0x0008][0x0020]",sdate);

		// Open and return new instance of series list
		// at this study's level.
		String query = null;
		// The entry's own Path, when present, becomes the child's query, so a study from a local
		// archive expands from its own directory. Otherwise the child uses this list's last query.
		try{ query=getFields().getFieldValue(entry,"Path").trim(); }
		catch(Exception e){}
		if( query==null || query.length()<1 ) query = getLastQuery();

		DicomSeriesList l;
		if( dicomDir!=null )
			l = new DicomSeriesList(dicomDir, query, p, false);
		else
			l = new DicomSeriesList( query, p, false );

		l.setLogin(login);
		l.setServices(services);
		l.setProxy( getProxy() );
		l.setStorageRoot(studyRoot);
		l.setName(getName());
		// This can reach the server on its first call, through the cached rights check.
		l.setCanDeleteInstances( isDeletable(entry) );
		return l;
	}

	/**
	 * Returns the same four tags whatever withNull is.
	 */
	public String getParameterNames(boolean withNull)[]{
		return new String[] { "[0x0008][0x2111]",
							  "[0x0010][0x0020]", //Patient ID
							  "[0x0010][0x0010]", //Patient Name
							  "[0x0020][0x000d]"  //Study UID
		};
	}

/**
 *	Non-blocking query parameters.
 **/
	public void doQuery(String query) throws QueryException{

	// Recorded before the early returns, so lastQuery reflects this call even when no query runs.
	setQuery( query );	//may be DICOMDIR !
	if( getRetrieving() || getEditing() ) return;

	// The store association would conflict with a find, so the query is skipped rather than
	// waiting.
	if( storeChannel!=null ) return; //Association is already open for STORE

	percentThru=0;
	setUpdating(true);
	removeAllElements();

	// p holds the matching keys sent with find. A key with an empty value still asks for that
	// attribute to be returned, following C-FIND universal matching. Patient ID, name, study date,
	// study ID and study UID are also passed to find as separate arguments.
	Hashtable p = new Hashtable();
	String x, pid=null;

	x = getParameter("[0x0010][0x0020]");			//Patient ID
	// The same rule applies to every parameter below: null, the literal "null" and blank text all
	// become empty.
	if( x==null || x.equals("null") || x.trim().length()==0) x="";
	pid = x;

	x = getParameter("[0x0010][0x0010]");			//Patient Name
	if( x==null ||
		x.equals("null") ||
		x.trim().length()==0) x="";
	String pname = x;

	x = getParameter("[0x0008][0x0050]");
	if( x==null ||
		x.equals("null") ||
		x.trim().length()==0) x="";
	p.put("[0x0008][0x0050]", x);					//Accession Number

	x = getParameter("[0x0020][0x000d]");
	if( x==null ||
		x.equals("null") ||	x.trim().length()==0 ) x="";
	p.put("[0x0020][0x000d]", x);					//Study UID
	String suid = x;

	// These two become null rather than empty, so their keys are left out of p entirely unless a
	// value was given.
	x = getParameter("[0x0000][0x0600]");
	if( x==null ||
		x.equals("null") || x.trim().length()==0 ) x=null;
	String aet = x;

	x = getParameter("[0x0000][0x1030]");
	if( x==null ||
		x.equals("null") || x.trim().length()==0 ) x=null;
	String aep = x;

	if( aet!=null ) p.put("[0x0008][0x0054]", aet);	//Retrieve AE Title
	if( aep!=null ) p.put("[0x0040][0x0241]", aep);	//Performed Station AET

	// Modality in Study is preferred and takes the single-modality parameter when it has no value
	// of its own. Only one of the two keys is sent.
	if( getServiceOptionBoolean("Query.modalities", true) ){
		x = getParameter("[0x0008][0x0061]");		//Modality in Study
		if( x==null || x.equals("null")
				|| x.trim().length()==0) x = getParameter("[0x0008][0x0060]");
		if( x==null ||
			x.equals("null") || x.trim().length()==0 ) x="";
		p.put("[0x0008][0x0061]", x);
	}
	else if( getServiceOptionBoolean("Query.modality", true) ){
			x = getParameter("[0x0008][0x0060]");	//Modality
			if( x==null ||
				x.equals("null") || x.trim().length()==0 ) x="";
			p.put("[0x0008][0x0060]", x);
	}

	if( getServiceOptionBoolean("Query.sex", true) ){
		x = getParameter("[0x0010][0x0040]");
		if( x==null ||
			x.equals("null") || x.trim().length()==0 ) x="";
		p.put("[0x0010][0x0040]",x); //Patient
	}

	x = getParameter("[0x0008][0x0090]");		//Referring physician
	if( x==null ||
		x.equals("null") || x.trim().length()==0 ) x="";
	// A referring physician value is sent even with the option off, so a filter the user typed is
	// still honoured.
	if( getServiceOptionBoolean("Query.referrer", false) || x.length()>0 ){
		p.put("[0x0008][0x0090]", x);
	}

	if( getServiceOptionBoolean("Query.source", false) ){
		x = getParameter("[0x0008][0x0080]");	//Originating Institution
		if( x==null ||
			x.equals("null") || x.trim().length()==0 ) x="";
		p.put("[0x0008][0x0080]", x);
	}

	if( getServiceOptionBoolean("Query.procedure", false) ){
		x = getParameter("[0x0032][0x1060]");	//Procedure DICOM
		if( x==null ||
			x.equals("null") || x.trim().length()==0 ) x="";
		p.put("[0x0032][0x1060]", x);
	}

	if( getServiceOptionBoolean("Query.studydes", true) ){
		x = getParameter("[0x0008][0x1030]");
		if( x==null  ||
			x.equals("null") || x.trim().length()==0) x="";
		p.put("[0x0008][0x1030]", x);				//Study Description
	}

	if( getServiceOptionBoolean("Query.studystate", false) ){
		x = getParameter("[0x0032][0x000a]");	//Study Status ID
		if( x==null ||
			x.equals("null") || x.trim().length()==0 ) x="";
		p.put("[0x0032][0x000a]", x);
	}

	if( getServiceOptionBoolean("Query.studytime", true) ){
		x = getParameter("[0x0008][0x0030]");	//Study Time
		if( x==null ||
			x.equals("null") || x.trim().length()==0 ) x="";
		// A range is normalized on each side and padded or cut to six digits. If the start
		// normalizes to "0930" and the stop to "17", the range becomes "093000-170000". The two
		// checks below restore an open end: "-17" becomes "-170000" when the start normalizes to
		// empty.
		if( x.length()>0 ){
			int sep;
			if( (sep = x.indexOf("-"))>=0 ){
				String start = NCaseUI.getNormalizedTime(x.substring(0, sep));
				String stop = NCaseUI.getNormalizedTime(x.substring(sep+1));
				String range = "";
				if( start.length()>0 ) range = (start+"000000").substring(0,6);
				if( stop.length()>0 )
					range += "-"+(stop+"000000").substring(0,6);
				if( x.startsWith("-") && !range.startsWith("-") ) range="-"+range;
				if( x.endsWith("-") && !range.endsWith("-") ) range=range+"-";
				x = range;
			}
			else x = NCaseUI.getNormalizedTime(x);
		}
		p.put("[0x0008][0x0030]", x);
	}

	// A given birth date is normalized by NCaseUI; an empty one stays empty, so it is returned
	// without filtering.
	if( getServiceOptionBoolean("Query.dob", true) ){
		x = getParameter("[0x0010][0x0030]");	//Patient DOB
		if( x==null ||  x.equals("null") ||
			x.trim().length()==0 ) x="";
		else x = NCaseUI.getNormalizedDate(x,null);
		p.put("[0x0010][0x0030]", x);				//Patient DOB
	}

	x = getParameter("[0x0008][0x0020]");		//Study Date
	if( x==null ||
		x.equals("null") ||
		x.trim().length()==0 ||
		x.trim().equals("-") ) x="";

	//collapse a range "a-a" to "a"
	if( x.indexOf("-")>0 ){
		int dash = x.indexOf("-");
		String olddate = x.substring(0,dash);
		if( x.length()>dash+1
				&& olddate.equals(x.substring(dash+1)) )
			x=olddate;
	}
	String sdate = x;

	//casewise IDs
	x = getParameter("[0x0020][0x0010]");
	if( x==null ||
		x.equals("null") || x.trim().length()==0) x="";
	String sid = x;

	//Local cache query (implicit archive)
	if( query==null ){
		setUpdating(true);
		String[] archives = NCaseUI.getLocalStorageRoots();
		for(int i=0; i<archives.length; ++i)
			localDicomQuery(archives[i]);
		percentThru = 100;
		setUpdating(false);
		return;
	}
	else if( isFileURL(query) ){
		//Query ONLY LOCAL archive -- NOT available for other databases
		String root;
		if( query.startsWith("file:/") ) root = query.substring(6);
		else if( query.startsWith("file:") ) root = query.substring(5);
		else root=query;
		// A relative root is placed under a per-server path, and lastQuery is rewritten to that
		// absolute file URL so that store and delete use the same root. "file:/arch" also gives
		// the relative "arch" here, because substring(6) drops the slash.
		if( !root.startsWith("/") && !root.startsWith("\\")
				&& root.indexOf(":")<0 ){
			//Segregate by server
			root = NCaseUI.getLocalPathVariant(
				NCaseUI.getServer()+"/"+root);
			setQuery( "file:/"+root );
		}
		localDicomQuery(root);
		percentThru = 100;
		setUpdating(false);
		return;
	}

	// QUERY THE HOST.....
	try{
		// Progress milestones: 1 before the association, 2 once it is open, 80 after find, and 100
		// at the end or on failure.
		percentThru=1;
		openAssociation("1.2.840.10008.5.1.4.1.2.2.1", false);
		percentThru=2;
		try{
			myService.find(pid,pname,sdate,sid,suid,null,1,false,p);
			percentThru=80;
			readQueryResults(myService);
		}
        catch(Exception ioe){
			percentThru = 100;
			setUpdating(false);
			closeAssociation();
			throw new QueryException(
				"DICOM study root query", ioe);
		}
	}
	catch(Exception assoc){
		// The outer handler also receives the QueryException thrown by the inner one. In every
		// failure path, updating is cleared and the association closed before the throw.
		percentThru = 100;
		setUpdating(false);
		closeAssociation();		//close if open
		throw new QueryException("DICOM Association failed", assoc);
	}
	closeAssociation();

	// After a successful server query, delete rights are fetched once and cached, as in
	// isDeletable.
	if( !hasReadRights ){
		canDeleteInstances = canDeleteServerInstances();
		hasReadRights = true;
	}
	percentThru = 100;
	setUpdating(false);
	} //end DICOM query

	/**
	 * root is either a directory or a file whose name is one of the two accepted DicomDir names,
	 * compared without case. A directory that holds a DicomDir is read through it; otherwise each
	 * subdirectory's studydb.hd index is scanned. Setting dicomDir here switches the whole list
	 * into DicomDir mode.
	 */
	protected void localDicomQuery(String root)
	 throws QueryException
	{
		percentThru=2;
		buildingStudyList = false;
		try {
			String uids = null;
			File env = new File(root);
			if( !env.exists() )
				throw new IOException("No such archive directory "+root);
			if( !env.isDirectory() ){
				String tail = env.getName();
				if( !"DicomDir".equalsIgnoreCase(tail)
						&& !"criDmoiD".equalsIgnoreCase(tail) )
					throw new IOException("Unsupported archive "+root);
				uids = root;	//DICOMDIR
			}
			else
				uids = root + NCaseUI.getFileSeparator() + "DicomDir";

			File dd = new File(uids);
			if( dd.exists() ){
				// The DicomDir object is created once per DicomDir path and reused by later
				// queries of that same path.
				if( dicomDir==null || !uids.equals(dicomDir.path) )
					dicomDir = new DicomDir(uids, false, this);

				// Set before getStudies so that progress events from the DicomDir map into the
				// 80-100 band in dataUpdate.
				buildingStudyList = true;
				String[] list = dicomDir.getStudies(getFields(),this);
				for(int i=0; i<list.length; ++i)
					addElement(list[i]);
			}
			else if( !env.isDirectory() )
				throw new IOException("Missing DicomDir");
			else {
				File[] liste = env.listFiles();
				// When the directory cannot be listed, this returns with no entries and skips
				// filterResults.
				if( liste==null ) return;
				Hdr hdr;
				Enumeration ex, dx;
				ListFields f = getFields();
				// The character offset where the Path column starts. padField pads each entry to
				// it, so the appended file URL lands in that column.
				int ofpad = f.getField(f.getFieldIndex("Path")).start();
				//Patient path pointer is absolute
				for(int i=0; i<liste.length; ++i){
					// Spreads the scan over 2-92; for example, directory 3 of 10 gives 2 + 270/10
					// = 29.
					percentThru = 2 + (i*90)/liste.length;
					if( liste[i].isDirectory() ){
						String pnpath = liste[i] + NCaseUI.getFileSeparator();
						// Subdirectories without a studydb.hd are not patient directories and are
						// skipped.
						try{ hdr = new Hdr(pnpath+"studydb.hd"); }
						catch(FileNotFoundException ignore){ continue; }
						// Keys and values are read in step, pairing each study key with the entry
						// text at the same position.
						ex = hdr.keys();
						dx = hdr.elements();
						// Reads how this directory maps UIDs to paths, setting UIDpathlength and
						// UIDstripdots for the findNextPath calls below.
						getUIDConversionSettings(hdr,pnpath);
						String fpath, entry;
						while( ex.hasMoreElements() ){
							fpath = findNextPath(null,null, pnpath,
								(String)ex.nextElement(), UIDpathlength,UIDstripdots);
							entry = (String)dx.nextElement();
							//DOESN'T hurt to scrub twice !!!
							entry = f.setFieldValue(entry, "Patient Name",
									NCaseUI.fromUnicode(f.getFieldValue(entry,"Patient Name")));
							entry = ListFields.padField(entry,ofpad)
									+ "file:/"+pnpath
									+ fpath;
							addFixedElement( entry,f );
						}
					}
				}
			}
		}
		catch(Exception e2){
			throw new QueryException("DicomStudyList.localDicomQuery", e2);
		}
		// Filtering runs once, after entries from every directory have been added.
		percentThru = 94;
		filterResults();
		percentThru = 99;
	}

	public String[] getDataURLs(int i){
		String suid = getFields().getFieldValue(
					(String)getElementAt(i),"Study UID").trim();
		String[] urls = new String[1];
		if( dicomDir!=null )
			urls[0] = "dicomdir://"+dicomDir.path+"!/"+suid;
		else if( lastQuery==null || lastQuery.startsWith("file:") )
			urls[0] = getFields().getFieldValue(
						(String)getElementAt(i),"Path").trim();
		else urls[0] = lastQuery+"/"+suid;	//USE LOOKUP ID
		return urls;
	}
	/**
	 * A DicomDir answers from its own index. A file path is expanded through seriesdb.hd and each
	 * series' imagedb.hd into DicomFile objects. Any other path, and any exception in the local
	 * branches, falls through to fetchFiles by study UID.
	 */
	public DataFile[] getDataFiles(int i, ProgressInfo p){
		String s = getFields().getFieldValue(
						(String)getElementAt(i),"Study UID").trim();
		getFields().getFieldValue(
						(String)getElementAt(i),"Study ID").trim();
		getFields().getFieldValue(
						(String)getElementAt(i),"Study Date").trim();
		getFields().getFieldValue(
						(String)getElementAt(i),"Patient Name").trim();
		getFields().getFieldValue(
						(String)getElementAt(i),"Patient ID").trim();

		try{
		if( dicomDir!=null ){
			return dicomDir.getDataFiles(s,null);//entry point
		}
		String path = getFields().getFieldValue(((String)getElementAt(i)),
													"Path").trim();
		if( path.startsWith("file:") ){
			//Local file cache -- use fast access to local files
			String root;
			if( path.startsWith("file:/") )
				root = path.substring(6)+NCaseUI.getFileSeparator();
			else root = path.substring(5)+NCaseUI.getFileSeparator();
			Hdr DBSeries = new Hdr(root+"seriesdb.hd");
			getUIDConversionSettings(DBSeries,root);//applies to all
			String puid;
			Enumeration enuser = DBSeries.keys();
			DataFile[] return_value = null;
			while( enuser.hasMoreElements() ){
				puid = findNextPath(null,null,root,
					(String)enuser.nextElement(), UIDpathlength, UIDstripdots);
				String seriesPath = root+puid+NCaseUI.getFileSeparator();
				Hdr DBImages = new Hdr(seriesPath+"imagedb.hd");
				getUIDConversionSettings(DBImages, seriesPath);
				//UIDs for datafile component
				Enumeration imageuser = DBImages.keys();
				// Sized from the image index and filled by advancing its keys once per slot, one
				// DicomFile per indexed image.
				DataFile[] avals = new DataFile[DBImages.size()];
				for(int ix=0; ix<avals.length; ++ix){
					String fpath = findFilePath(null,null,seriesPath,
							(String)imageuser.nextElement(), UIDpathlength, UIDstripdots);
					avals[ix] = new DicomFile(seriesPath+fpath);
				}
				// Series arrays are appended in seriesdb.hd key order. If the study index has no
				// series, the result stays null.
				if( return_value==null ) return_value = avals;
				else try{
					DicomFile[] avals2 = new DicomFile[avals.length+return_value.length];
					System.arraycopy(return_value, 0, avals2, 0, return_value.length);
					System.arraycopy(avals, 0, avals2, return_value.length, avals.length);
					return_value = avals2;
				}catch(Exception e2){
					NCaseUI.trace("DicomStudyList","getDataFiles => "+e2, 2);
					return null;	//nothing good to return
				}
			}
			return return_value;
		}
		}catch(Exception e){e.printStackTrace();}
		return fetchFiles(s, null, p);
	}

	/**
	 * Event 8 is scaled into this list's progress band. For example, 50% becomes 80 + 20*50/100 =
	 * 90 while reading a DicomDir, and 2 + 78*50/100 = 41 otherwise. Every other event goes to the
	 * base class.
	 */
	public void dataUpdate(DataFileEvent e){
		if( e.eventId == 8 ){
			if( buildingStudyList )		//DICOM DIR
				percentThru = 80 + 20*e.percentThru/100;
			else	//Assume local access ...
				percentThru = 2 + 78*e.percentThru/100;
		}
		else super.dataUpdate(e);
	}
	public DataFile[] getDataFiles(String url) throws IOException{
		return getDataFiles(url, null);
	}
	/**
	 * Each listed item is either a file path (a file: prefix or no "://"), loaded as a DicomFile,
	 * or a DICOM URL, fetched by its study, series and instance UIDs. An empty fetch is only
	 * traced. Any exception aborts the whole call.
	 */
	public DataFile[] getDataFiles(String url, ProgressInfo p) throws IOException{
		/*	Blocking: expands the URL into its instances and
			loads each of them.
		*/
		String[] series = listAllInstances( url );
		if( series==null ) return null;
		Vector s = new Vector();
		for(int i=0; i<series.length; ++i){
			if( series[i].startsWith("file:")
					|| series[i].indexOf("://")<0 ){
				try{
				s.addElement(new DicomFile(series[i]));
				}catch(Exception e){
					throw new IOException("DicomStudyList getDataFiles:"
					+series[i]+" =>"+ e);
				}
			}
			else{
				DicomURL uri = new DicomURL(series[i]);
				try{
					DataFile[] p0 = fetchFiles(uri.getStudyUID(),
											   uri.getSeriesUID(),
											   uri.getInstanceUID(), p);
					if( p0==null || p0.length==0 ){
						NCaseUI.trace("DicomStudyList",
							"getDataFiles("+url+") is Empty or Missing<"+p0+">"
						, 3);
					}
					else //transfer
					for(int j=0; j<p0.length; ++j) s.addElement(p0[j]);
				}
				catch(Exception e){
					throw new IOException(
					  "DicomStudyList getDataFiles("+uri+")=>"+e);
				}
			}
		}
		DataFile[] files = new DataFile[s.size()];
		for(int i=0; i<files.length; ++i) files[i] =(DataFile)s.elementAt(i);
		return files;
	}
	/**
	 * In DicomDir mode it counts the UID components after "!/": three or more return the URL
	 * itself; two list one series' images; one lists all images of every series. Image paths are
	 * joined to the DicomDir's directory. Zero components reach the final null.
	 */
	public String[] listAllInstances(String url){
	if( dicomDir!=null ){
		if( url.startsWith("file:") ){
			String[] n = new String[1];n[0] = url;
			return n;
		}
		else{
			int p = url.indexOf("!/");
			if( p<0 ) return null;
			String uidpath = url.substring(p+2);
			String dir = new File(dicomDir.path).getParent();
			StringTokenizer uids = new StringTokenizer(uidpath,"/");
			int x = uids.countTokens();
			if( x >= 3 ){
				String[] n = new String[1];n[0]=url;
				return n;
			}
			if( x == 2 ){
				Hashtable p2 = getParamsCopy();
				p2.put("[0x0020][0x000d]",uids.nextToken());
				p2.put("[0x0020][0x000e]",uids.nextToken());
				DicomImageList dsl = new DicomImageList(dicomDir,lastQuery,p2, false);
				dsl.initFields();
				try{ dsl.doQuery(); }	//BLOCKING !!!!
				catch(Exception e){
					 NCaseUI.trace("DicomStudyList",
					  "listAllInstances:dicomDir series list error>"+e, 2);
						return null;
				}
				Vector sl = new Vector();
				ListFields nf = dsl.getFields();
				for(int i=0; i<dsl.size(); ++i){
					sl.addElement("file:/"+dir+"/"
							+nf.getFieldValue((String)dsl.elementAt(i), "Path"));
				}
				String[] n = new String[sl.size()];
				for(int i=0; i<n.length; ++i) n[i]=(String)sl.elementAt(i);
				return n;
			}
			else if( x == 1 ){
				Hashtable p2 = getParamsCopy();
				p2.put("[0x0020][0x000d]",uids.nextToken());
				DicomSeriesList dsl = new DicomSeriesList(dicomDir,lastQuery,p2, false);
				dsl.initFields();
				try{ dsl.doQuery(); }	//BLOCKING !!!!
				catch(Exception e){
					 NCaseUI.trace("DicomStudyList",
					  "listAllInstances:dicomDir expansion error>"+e, 2);
						return null;
				}
				ListFields nf = dsl.getFields();
				Vector il = new Vector();
				for(int i=0; i<dsl.size(); ++i){
					p2.put("[0x0020][0x000e]",
						nf.getFieldValue((String)dsl.elementAt(i), "Series UID"));
					DicomImageList ril = new DicomImageList(dicomDir,lastQuery,p2, false);
					ril.initFields();
					try{ ril.doQuery(); }	//BLOCKING !!!!
					catch(Exception e){
						 NCaseUI.trace("DicomStudyList",
						  "listAllInstances:dicomDir series expansion error>"+e, 2);
						 // A series that fails to list is traced and skipped, so the study result
						 // can be partial.
						 continue;
					}
					ListFields rf = ril.getFields();
					for(int j=0; j<ril.size(); ++j){
						il.addElement("file:/"+dir+"/"
							+rf.getFieldValue((String)ril.elementAt(j), "Path"));
					}
				}
				String[] n = new String[il.size()];
				for(int i=0; i<n.length; ++i) n[i]=(String)il.elementAt(i);
				return n;
			}
		}
	}
	else if( url.startsWith("file:") ){
		// A file URL not naming a .dcm or .dcm.gz file is treated as a directory and scanned
		// recursively.
		if( !url.endsWith(".dcm") && !url.endsWith(".dcm.gz") ){
			if( url.startsWith("file:/") )
				return listAllDicomFiles( new File( url.substring(6) ) );
			return listAllDicomFiles( new File( url.substring(5) ) );
		}
		String[] n = new String[1];n[0]=url;
		return n;
	}
	else
		return listAllDicomFiles(new DicomURL(url), 2);
	return null;
	}

	/**
	 * Depth-first, in listFiles order, it collects every .dcm and .dcm.gz path below root. A
	 * subdirectory that yields null adds nothing. nf counts exactly the paths added.
	 */
	public String[] listAllDicomFiles(File root){
		if( !root.isDirectory() ){
			System.out.println("DSRL.listAllDicomFiles bad root: " + root);
			return null;
		}
		File[] list = root.listFiles();
		if( list==null ) {
			System.out.println("DSRL.listAllDicomFiles null list: " + root);
			return null;
		}
		Vector files = new Vector();
		String[] dna;
		int nf = 0;
		for(int i=0; i<list.length; ++i){
			if( list[i].isDirectory() ){
				if( (dna = listAllDicomFiles(list[i]))!=null ){
					nf+=dna.length;
					for(int j=0; j<dna.length; ++j)
						files.addElement(dna[j]);
				}
			}
			else{
				String name = list[i].getName();
				if( name.endsWith(".dcm.gz")||name.endsWith(".dcm")){
					files.addElement(list[i].getPath());
					++nf;
				}
			}
		}
		String[] f = new String[nf];
		for(int i=0; i<f.length; ++i)
			f[i] = (String)files.elementAt(i);
		return f;
	}

	/**
	 * Same expansion with no progress listener.
	 */
	public String[] listAllDicomFiles(DicomURL root, int depth){
		return listAllDicomFiles(root, depth, null);
	}

	/**
	 * A path with md components is returned unchanged when md is 3 or more, or at least depth.
	 * With depth 2, "study/series" is returned as is, so the md == 2 branch runs only when depth
	 * exceeds 2. New URLs are built from getLastQuery, not from root's host.
	 */
	public String[] listAllDicomFiles(DicomURL root, int depth, DataFileListener p){
		String urlpath = root.getPath();
		if( urlpath==null || urlpath.length()<1 ){
			NCaseUI.trace("DicomStudyList",
			"listAllDicomFiles - must specify a study @: "+root, 3);
			return null;
		}
		StringTokenizer component = new StringTokenizer(urlpath, "/");
		int md = component.countTokens();
		if( md >= 3 || md >= depth ){
			String[] list = new String[1];
			list[0] = root.toString();
			return list;
		}
		if( md == 2 ){
			try{
				String studyid = component.nextToken();

				urlpath = getLastQuery()+"/"+studyid;
				String seriesid = component.nextToken();
				urlpath += "/"+seriesid;

				DicomImageList iquery = new DicomImageList(getLastQuery());
				iquery.initFields();
				iquery.setParameter("[0x0020][0x000d]", studyid);
				iquery.setParameter("[0x0020][0x000e]", seriesid);

				iquery.doQuery();
				ListFields sf = iquery.getFields();

				Vector results = new Vector();
				for(int i=0; i<iquery.size(); ++i){
					String imageID = sf.getFieldValue((String)iquery.elementAt(i),
														"Image UID");

					results.addElement(urlpath+"/"+imageID);
				}
				String[] list = new String[results.size()];
				for(int i=0; i<list.length; ++i)
					list[i] = (String)results.elementAt(i);
				return list;
			}catch(Exception e){
					NCaseUI.trace("DicomStudyList",
				"listAllDicomFiles - Image query failed @ "+root+" >"+e, 3);
				return null;
			}
		}
		if( md == 1 ){
			try{
				String studyid = component.nextToken();
				String studypath = getLastQuery()+"/"+studyid;
				DicomSeriesList query = new DicomSeriesList(getLastQuery());
				query.initFields();
				query.setParameter("[0x0020][0x000d]", studyid);
				query.doQuery();

				if( p!=null )p.dataUpdate(new DataFileEvent(this,null,10,10));

				// Returning here also keeps the step division below from dividing by zero.
				if( query.size()==0 ) return null;

				ListFields sf = query.getFields();
				Vector results = new Vector();
				// With 4 series, step is 22, and image-level expansion reports 10, 32, 54 and 76.
				// With depth 2, only series URLs are added and no per-series progress is sent.
				int step = 90/query.size();
				for(int i=0; i<query.size(); ++i){
					String seriesid = sf.getFieldValue((String)query.elementAt(i),
													   "Series UID");
					String seriespath = studypath
									+ "/"+seriesid;

					if( depth==2 )
						results.addElement(seriespath);
					else{
						DicomImageList iquery =
							new DicomImageList(getLastQuery());
						iquery.initFields();
						iquery.setParameter("[0x0020][0x000d]", studyid);
						iquery.setParameter("[0x0020][0x000e]", seriesid);

						iquery.doQuery();
						if( p!=null )p.dataUpdate(new DataFileEvent(this,null,
					10+(i)*step,10));

						ListFields imageFields = iquery.getFields();
						for(int j=0; j<iquery.size(); ++j){
							String imageid =
							imageFields.getFieldValue((String)iquery.elementAt(j),
													  "Image UID");

							results.addElement(seriespath+"/"+imageid);
						}
					}
				}
				String[] list = new String[results.size()];
				for(int i=0; i<list.length; ++i)
					list[i] = (String)results.elementAt(i);
				return list;
			}catch(Exception e){
					NCaseUI.trace("DicomStudyList",
				"listAllDicomFiles - query failed @ "+root+" >"+e, 3);
				return null;
			}
		}
		return null;
	}
/**
 *	Local cache storage options: gzip compression and
 *	DICOM Part 10 file format with its transfer syntax.
 **/
	public void setLocalStoreCompresses(boolean onADisk){ storeGZips=onADisk; }
	/**
	 * The one-argument form uses its own fixed syntax literal, which is not the field's initial
	 * value.
	 */
	public void setStorePart10s(boolean part10s){
		setStorePart10s(part10s, "1.2.840.10008.1.2");
	}
	public void setStorePart10s(boolean part10s, String preferredSyntax){
		storePart10s = part10s;
		// preferredSyntax changes only when Part 10 is enabled, so turning it off keeps the last
		// syntax for a later re-enable.
		if( part10s ) this.preferredSyntax = preferredSyntax;
	}
}
