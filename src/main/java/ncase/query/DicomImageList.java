package ncase.query;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import ncase.dicom.DicomServiceManager;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DicomDir;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.ProtocolUI;
import ncase.util.QueryException;
import ncase.util.TextFile;

/**
* This class provides queries for all the images
* contained within a series.
**/

public class DicomImageList extends DicomListModel
{
	/**
	* Default names for the fields that will be displayed.
	* This may be different from the names specified in the
	* constructor, since the names in the constructor may
	* have come from user preferences.
	**/
	public static String[] defaultFieldNames = new String[] {
		"Image Number",
		"X","Y","Frames",
		"Image UID",
		"Label",
		"Path"};

	/**
	* Default fields for this protocolPreference.
	**/
	public static String[] defaultFields = new String[] {
		"0,4"
		,"5,9","10,14"					// image x, y size
		,"15,19"						// image frames
		,"20,99"						// image uid
		,"100,131"						// comments
		,"132,431"};					// file path

	// When doing a mutliple dicom e-copy this is used to relay results.
	private ProgressInfo progress;

	/**
	* Constructor.
	**/

	public DicomImageList(String query,Hashtable params)
	{ super(query,params); }

	public DicomImageList(String query)
	{ super(query,null); }

	public DicomImageList(String query,Hashtable params,boolean editing)
	{	super(query,params,editing); }

	public DicomImageList(DicomDir dicomDir,String query,Hashtable params,boolean editing)
	{	super(query,params,editing); this.dicomDir = dicomDir; }

	/**
	* Returns true that this contains datafiles.
	**/

	public boolean isDataList()
	{ return true; }

	/**
	 * Every row gets the same answer; the entry argument is not consulted.
	 */
	public boolean isDeletable(String entry)
	{	// Only images deletable at this level.
		return canDeleteInstances;
	}

	/**
	* Returns 4 - this is an image list.
	**/

	public int getLevel()
	{ return(4); }

	/**
	* Sets up the default field partition.
	**/
    
	public void initFields()
	{
		initFields(defaultFields,defaultFieldNames);
		// The Label column is shown only when Query.imageid is set, which is also the only case in
		// which doQuery asks the server for the extra attribute that fills it.
		fields.setFieldVisible(fields.getFieldIndex("Label"),getServiceOptionBoolean("Query.imageid",false));	// special case - field is normally not visible
		fields.setFieldVisible(fields.getFieldIndex("Path"),false);
		// Unlike Label, this column defaults to visible when the option is absent.
		boolean showStudyUid = getServiceOptionBoolean("Show.instuid",true);
		fields.setFieldVisible(fields.getFieldIndex("Image UID"),showStudyUid);
	}

    public String getQueryProcess()
    {
    	return "dicom_list_images";
    }
    
	public String[] getParameterNames(boolean localNames)
	{	
		return null;
	}

	/**
	* Searches for all the images for the corresponding series.
	**/

	public void doQuery(String query) throws QueryException
	{
		setQuery(query);

		// If the user is editing this list, or if a lazy query
		// is being initiated by a retrieve, then don't
		// executed.
		if ((getRetrieving() || getEditing()) && size()>0) return;

		// The remote branch clears the updating flag before rethrowing, and the normal path clears
		// it below.
		setUpdating(true);
		removeAllElements();
		// A DicomDir or a file URL is read from local storage; anything else goes to the DICOM
		// server.
		if (dicomDir != null || isFileURL(query)) // it's a local call
		{
			try
			{
				localDicomQuery(query);  // Plug new url-specific list reader
			}
			catch (QueryException qe)
			{
				setUpdating(false);
				throw qe;
			}
			// Only local results are re-sorted by image number; network results keep the order
			// readQueryResults gives them.
			setOrder("Image Number",5);
		}
		else	// if it's not  domain call 
		{
			DicomServiceManager dsm;
			try
			{
				String patientID = null;
				String patientName = null;
				String patientBirthDate = null;
				String patientSex = null;
				String studyInstanceUID = getParameter("[0x0020][0x000d]");
				String seriesInstanceUID = getParameter("[0x0020][0x000e]");

				// A patient root query also sends the patient ID; the study root form leaves it
				// null and opens the association with an explicit UID.
				if (getPatientRootQuery())
				{
					dsm = openAssociation();
					patientID = getParameter("[0x0010][0x0020]");
				}
				else dsm = openAssociation("1.2.840.10008.5.1.4.1.2.2.1");
				
				Hashtable customParams = null;
				if (getServiceOptionBoolean("Query.imageid",false))
				{	customParams = new Hashtable();
					// An empty value asks the server to return this attribute rather than match on
					// it.
					customParams.put("[0x0054][0x0400]","");
				}
				
                dsm.find(patientID,patientName,patientBirthDate,patientSex,studyInstanceUID,seriesInstanceUID,3,getPatientRootQuery(),customParams);
				readQueryResults(dsm,false);
				// The association is closed on both the success and failure paths.
				closeAssociation();
			}
			catch (Exception e)
			{
				setUpdating(false);
				closeAssociation();
				throw new QueryException("DICOM image query failed",e);
			}
		}
		setUpdating(false); // reqd.
	}

	/**
	* Local for this location.
	**/

	protected void localDicomQuery(String query) throws QueryException
	{
		// The trailing separator lets "imagedb.hd" and the per-image file paths be appended
		// directly.
		String path = query + NCaseUI.getFileSeparator();
		if (path.startsWith("file:/"))	// Solaris uses /xxxx whereas Windows uses /c:\xxx . To be consistent we should use /c:\ otherwise this is different from concatenated XP files and the database writer fails !
		{	path = path.substring(6); // dont add /
		}
		else
		if (path.startsWith("file:"))
		{	path = path.substring(5);
		}
		String studyInstanceUID = getParameter("[0x0020][0x000d]");
		String seriesInstanceUID = getParameter("[0x0020][0x000e]");

		try
		{
			// First check for a consolidated dicomdir
            
            if (dicomDir != null)
            {
                String[] data = dicomDir.getImages(studyInstanceUID,seriesInstanceUID,getFields());
                for (int i=0;i<data.length;i++) addElement(data[i]);
            }
            else    // File local search
            {
                Hdr im = new Hdr(path+"imagedb.hd");
                Enumeration e = im.keys();
                Enumeration f = im.elements();	// used for comments field.
                // This runs before the loop, because findFilePath below takes UIDpathlength and
                // UIDstripdots.
                getUIDConversionSettings(im,path);
                int pathOffset = fields.getFieldOffset(fields.getFieldIndex("Path"));
                // Keys and values are advanced together, one step each per entry, so each uid is
                // paired with the record at the same position.
                while (e.hasMoreElements())
                {
                    String uid = (String)e.nextElement();
                    String filePath = findFilePath(null,null,path,uid,UIDpathlength,UIDstripdots);
                    
                    // Padding the stored record to the Path offset makes the appended URL fall
                    // inside the Path field; with the default layout that field starts at column
                    // 132.
                    String record = ListFields.padField((String)f.nextElement(),pathOffset);
                    
                    // Relative filepath now appended as url
                    addFixedElement(record + "file:/"+path+filePath);
                }
            }
		}
		catch (Exception e)
		{ throw new QueryException("DicomImageList.localDicomQuery",e); }
	}

	/**
	* Uses the current selected path to retrieve the
	* data within the entry.
	**/

    public DataFile getDataFile(int index,ProgressInfo progress_obj)
    {
 		DataFile[] dataFiles = getDataFiles(index,progress_obj);
		if (dataFiles == null)
		{	System.out.println("DicomImageList.getDataFile(..) failed");
			return(null);
		}
		// Only the first file is returned.
		return(dataFiles[0]); // Should just return single one
	}
	
	/**
	* Multiple data file version of retrieval.
	* For dicom there is only ever one image
	**/
	
	public DataFile[] getDataFiles(int index,ProgressInfo progress_obj)
	{
		// This is kept in a field so that dataUpdate can relay the counters of a multi-image copy.
		progress = progress_obj; // needs to passed into progress pop-up.
		String fname = null;
		String studyInstanceUID = getParameter("[0x0020][0x000d]");
		String seriesInstanceUID = getParameter("[0x0020][0x000e]");
		String instanceUID = getFields().getFieldValue((String)getElementAt(index),"Image UID").trim();

		try
		{
            if (dicomDir != null)   // should have found by now
            {
                fname = dicomDir.getImageURL(studyInstanceUID,seriesInstanceUID,instanceUID,index);
			}
			else
			{	fname = getFields().getFieldValue((String)getElementAt(index),"Path").trim(); // relative path stored in list
			}
			// Local files are loaded here; ftp URLs are handled next, and any other form falls
			// through to a DICOM fetch.
			if (isFileURL(fname)) // storage path
			{
				// performance callback
				informDataFileListeners(new DataFileEvent(this,progress_obj,0,0,1,1));	//  %,imageIndex,totalImages,totalRows
				
				String path = fname;
				if (path.startsWith("file:/"))
				{	path = path.substring(6); // dont add /
				}
				else
				if (path.startsWith("file:"))
				{	path = path.substring(5);
				}
				DicomFile df;
				
				try
				{	
					// A compressed ".gz" copy is tried first, and any failure falls back to the
					// plain path.
					df = new DicomFile(path + ".gz");  // for postprocessed reduce images
				}
				catch (Exception e)
				{	df = new DicomFile(path); // short names
				}
				ProtocolUI protocolPrefs = new ProtocolUI(df);
				String autoReduce = protocolPrefs.getValue("autoSize");
				// A non-numeric autoSize value is only traced, and the file keeps its default
				// width.
				if (autoReduce != null)
				{	try
					{	int pixels = Integer.parseInt(autoReduce);
						df.setPreferredWidth(pixels);
					}
					catch (Exception ee)
					{	NCaseUI.trace("DicomImageList","getDataFile - auto reduce >>"+ee,2);
					}
				}
				DataFile[] dataFiles = new DataFile[1];
				dataFiles[0] = df;
				// The second event reports 99 percent once the file is loaded.
				informDataFileListeners(new DataFileEvent(this,progress,99,0,1,1));
				return(dataFiles);
			}
			else
			if (fname.startsWith("ftp:/"))
			{	
				informDataFileListeners(new DataFileEvent(this,progress,0,0,1,1));	//  %,imageIndex,totalImages,totalRows
				DataFile[] dataFiles = new DataFile[1];
			
				try		// Try and read from the FTP server the data
				{
					dataFiles[0] = new DicomFile(fname,null,getLoginName(),getPassword());
					informDataFileListeners(new DataFileEvent(this,progress,99,0,1,1));
				}
				catch (Exception e)
				{	System.out.println("failed for "+getLoginName());	
					String text = "FTP fetch Exception:"+e;	
					TextFile textFile = new TextFile();
					textFile.setText(text);
					dataFiles[0] = textFile;
				}
				return(dataFiles);
			}
		}
		catch (Exception e)
		{	// fall through on errors
			// If a DicomDir exists or a file name was already obtained, the error text is returned
			// as the data. Otherwise, for example when reading the list row failed, the image is
			// fetched from the remote server.
			if (dicomDir != null || fname !=null) // implies corrupt database or file path no longer valid
			{
				String text = "DicomImageList: Failed to read local URL="+fname+" => "+e;
				NCaseUI.trace("DicomImageList",text,2);
				TextFile textFile = new TextFile();
				textFile.setText(text);
				DataFile[] dataFiles = new DataFile[1];
				dataFiles[0] = textFile;
				return(dataFiles);
			}
		}
		// Retrieve file from remote server via DICOM
		// assume path returned is not matched locally in any way
        return(fetchFiles(studyInstanceUID,seriesInstanceUID,instanceUID,progress_obj));
	}

	/**
	* Returns URLs for this image.
	**/
	
	public String[] getDataURLs(int index)
    {
		String studyInstanceUID = getParameter("[0x0020][0x000d]");
		String seriesInstanceUID = getParameter("[0x0020][0x000e]");
		String instanceUID = getFields().getFieldValue((String)getElementAt(index),"Image UID").trim();
		String[] urls = new String[1];
        if (dicomDir != null)
        {	//dicomDir get image name
            // The Path field holds a path relative to the directory containing the DicomDir file.
            urls[0] = "file:/"+(new File(dicomDir.path)).getParent()+"/"+getFields().getFieldValue((String)getElementAt(index),"Path");
        }
        else
		if (lastQuery.startsWith("file:")) 		// Local files
		{	String localPath;
			if (lastQuery.startsWith("file:/"))	// Solaris uses /xxxx whereas Windows uses /c:\xxx . To be consistent we should use /c:\ otherwise this is different from concatenated XP files and the database writer fails !
				localPath = lastQuery.substring(6); // dont add /
			else localPath = lastQuery.substring(5); // includes leading /
			
			String deepPath = findFilePath(localPath,instanceUID);
			urls[0] = lastQuery+NCaseUI.getFileSeparator()+deepPath;
		}
		else  // Remote files
		{	urls[0] = lastQuery+"/"+studyInstanceUID+"/"+seriesInstanceUID+"/"+instanceUID;
		}
		return(urls);
	}
    

	/**
	* Relays progress events to the listeners using the current 'progress' counters;
	* other events are handled by the parent class.
	**/
	
	public void dataUpdate(DataFileEvent e)
	{
		// These event ids go to the parent class; every other event is re-issued as a progress
		// event from this list.
		if (e.eventId==12 ||
			e.eventId==14 ||
			e.eventId==15 ||
			e.eventId==13 )
		{	super.dataUpdate(e);
		}
		else
		{
			// Without progress counters, the event is reported as image 1 of 1.
			if (progress != null)
			{	
				try
				{	informDataFileListeners(new DataFileEvent(this,progress,e.percentThru,0,progress.imageNumber,progress.numberOfImages));	//  %,imageIndex,totalImages,totalRows
				}
				catch (Exception e2)
				{	NCaseUI.trace("DicomImageList","data update callback:"+e2,2);
				}
			}
			else
			{	try
				{	informDataFileListeners(new DataFileEvent(this,progress,e.percentThru,0,1,1));	//  %,imageIndex,totalImages,totalRows
				}
				catch (Exception e2)
				{	NCaseUI.trace("DicomImageList","data update callback:"+e2,2);
				}
			}
		}
		return;
	}

	/**
	* Modifies an entry in the database.
	**/

	public void editEntry(String query,Hdr h,String entry,boolean advancedEdit) throws QueryException
	{
		try
		{
			// The Path field is passed so that the edit applies to this image's file.
			editSelection(query,h,entry,advancedEdit,getFields().getFieldValue(entry,"Path"));
		}
		catch (Exception e)
		{ throw new QueryException("DicomImageList edit failed:"+e); }
	}

	/**
	* Deletes the image.
	**/

	public void deleteEntry(String entry) throws QueryException
	{
		// Deletion is refused for DicomDir sources.
		if (dicomDir != null)
			throw new QueryException("DicomImageList.deleteEntry: Not allowed in DicomDir");
		if (isFileURL(lastQuery)) // local files
		{
			String fname;
			try
			{
				fname = getFields().getFieldValue(entry,"Path").trim();
			}
			catch (Exception e) { return;	}
			if (fname.startsWith("file:/"))
			{	fname = fname.substring(6);
			}
			else
			if (fname.startsWith("file:"))
			{	fname = fname.substring(5);
			}
			File f = new File(fname);
			// delete file
			try
			{
				// File.delete reports failure by returning false, so this is turned into an
				// exception.
				if (!f.delete())
					throw new QueryException("DicomImageList.deleteEntry: "+entry);
			}
			catch (Exception e)
			{
				throw new QueryException("DicomImageList.deleteEntry: "+entry,e);
			}
			// Update database
			try
			{
				String uid = getFields().getFieldValue(entry,"Image UID").trim();		// used to index data base
				// The index file is the imagedb.hd in the same directory as the image file.
				String pathName = f.getParent()+"/imagedb.hd";
				Hdr imageData = new Hdr(pathName);	// uid-> path/filename
				imageData.remove(uid);		// db update
				imageData.flush();			// write -back
			}
			catch (Exception e)
			{
				throw new QueryException("DicomImageList.deleteEntry(DB): "+entry,e);
			}
		}
		else
		{
		// Call 'deleteImage' with the image UID.
			try
			{
				deleteUID("IMAGE",getFields().getFieldValue(entry,"Image UID").trim());
			}
			catch (Exception e)
			{
				throw new QueryException("DicomStudyRootList.deleteEntry(N-DELETE): "+entry,e);
			}
		}
		// The row is removed only after the delete has succeeded.
		removeElementAt(getIndexOf(entry));
	}

}
