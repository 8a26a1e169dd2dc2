package ncase.query;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.dicom.DicomException;
import ncase.dicom.DicomServiceManager;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.Hdr;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/**
* This class provides DICOM queries for patient level information.
*/
public class DicomPatientList extends DicomListModel
{	
	/**
	* Default names for the fields that will be displayed.
	* This may be different from the names specified in the
	* constructor, since the names in the constructor may
	* have come from user preferences.
	**/
	public static String[] defaultFieldNames = new String[] {
		 "Patient ID"                     
		,"Patient Name"                    
		,"DOB"
		,"Sex"
	};
    
	/**
	* Default fields for this protocolPreference.
	**/
	public static String[] defaultFields = new String[] {
		 "0,31"															// patient id
		,"32,61"														// name				
		,"62,71"														// DOB
		,"72,81"															// Sex
	};
	
	/**
	* Constructor.
	**/
	
	public DicomPatientList(String  query)
	{	super(query,null);
	}
	
	public String getQueryProcess()
	{	return("dicom_list_patients");
	}
	
	public void editEntry(String query,Hdr h,String entry, boolean advancedEdit) throws QueryException
	{	try
		{	editSelection(query,h,entry,advancedEdit);
		}
		catch (Exception e)
		{	throw new QueryException("DicomPatientList editEntry failed:"+e);
		}
	}
	
	/**
	* Returns 1 - this is a patient list.
	**/

	public int getLevel()
	{ return(1); }

	/**
	* Returns true for "Patient List" instances.
	**/

	public boolean isStudyList()
	{ return(true); }
	
	/**
	* Sets up the default field partition.
	**/
	public void initFields()
	{
		initFields(defaultFields,defaultFieldNames);	
	}
	
	/**
	* Creates a list of studies of the selected row
	**/
	public void expand(DefaultMutableTreeNode node,int associatedRow)
	{
		if (!(node instanceof PatientTreeNode))
			return;
		PatientTreeNode patientNode = (PatientTreeNode)node;
		DicomListModel listModel = (DicomListModel)getExpansionInstance(patientNode.toString());
		expanding(listModel,patientNode,associatedRow);
	}
			
	/**
	* Creates the study list for the specified patient entry.
	**/
	
	public QueryListModel getExpansionInstance(String  patient)
	{
		// A copy is used so that the study list's parameters do not alter this list's.
		Hashtable params = getParamsCopy();
		params.put("[0x0010][0x0020]",getFields().getFieldValue(patient,"patient id").trim());
		params.put("[0x0010][0x0010]",getFields().getFieldValue(patient,"patient name").trim());
		DicomStudyList listModel = new DicomStudyList(getLastQuery(),params,true);
		listModel.setProxy(getProxy());
		listModel.setLogin(login);
		listModel.setServices(services);	
		// Keeping the same name lets existing tree nodes be reused.
		listModel.setName(getName()); 	// keeps name same, so can reuse tree nodes
		return (listModel);
	}
	
	/**
	* Nothing is attached to patient nodes.
	**/
        		
	public void nodeCreated(DefaultMutableTreeNode node)
	{
		if (!(node instanceof PatientTreeNode))
			return;
	}
	public String[] getParameterNames(boolean localNames)
	{
		return(new String[]{"[0x0008][0x2111]"							// Destination AET (for retrieve)
		,"[0x0010][0x0020]"												// Patient ID
		,"[0x0010][0x0010]"												// Patient Name
		,"[0x0020][0x000d]"												// StudyUID
		});			
	}	
	
	public void doQuery(String query) throws QueryException
	{
		removeAllElements();
		
		setQuery(query);

		Hashtable customParams = new Hashtable();
		
		String patientsex = getParameter("[0x0010][0x0040]");
		// The literal string "null" is treated as empty, the same as a missing value.
		if (patientsex== null ||  patientsex.equals("null") || patientsex.trim().length()==0)
			patientsex = "";
		// Sex goes as a custom match key, and the empty DOB asks the server to return it. The
		// patientSex argument below is always empty.
		customParams.put("[0x0010][0x0040]",patientsex); 		// "F"
		
		customParams.put("[0x0010][0x0030]",""); 				// dob
	
		String patientID = getParameter("[0x0010][0x0020]");		
		if (patientID== null ||  patientID.equals("null") || patientID.trim().length()==0)
			patientID = "";
	
		String patientName = getParameter("[0x0010][0x0010]");		
		if (patientName== null ||  patientName.equals("null") || patientName.trim().length()==0)
			patientName = "";
		String patientBirthDate = "";
		String patientSex = "";
		String studyInstanceUID = "";
						
	
		if (query == null)	// local query
		{	String[] dirs =NCaseUI.getLocalStorageRoots();
			for (int i=0;i<dirs.length;i++)
				localDicomQuery(dirs[i]);
			return;
		}
		else
		if (isFileURL(query)) 		// Local files
		{   // All local
			String path = query;

			if (query.startsWith("file:/"))
				path=query.substring(6);
			else if (query.startsWith("file:"))
				path=query.substring(5);
			
			if (!path.startsWith("/") && !path.startsWith("\\") && path.indexOf(":")<0) // relative path: resolve against the server
			{	path = NCaseUI.getLocalPathVariant(NCaseUI.getServer() + "/"+ path); // includes leading /
				// The stored query is replaced so that later calls see the absolute URL.
				setQuery("file:/" +path); 	//	adjust global variable
			}
			
			localDicomQuery(path);
			return;
		}
		// network call 		
		try
		{	DicomServiceManager dsm = openAssociation();
		    try
		    {
		        dsm.find(patientID,patientName,patientBirthDate,patientSex,studyInstanceUID,null,0,true,customParams);
		        readQueryResults(dsm);
		    }
			catch (Exception e)
			{	throw new QueryException("Dicom query failed",e);
			}
			finally
			{	closeAssociation();
			}
		}
		catch (QueryException e)
		{	throw e;
		}
		catch (Exception e)
		{	throw new QueryException("Association failed",e);
		}
	}
	
	protected void localDicomQuery(String path) throws QueryException
	{
		// Use locks.
		
		synchronized (NCaseUI.getSourceLock(path))
		{
			try
			{	
				File localDir = new File(path);
			
				if (!localDir.isDirectory()) 
					throw(new IOException("No such archive directory "+path));
				
				File[] patients = localDir.listFiles();
				if (patients == null)	// Can be null if multiple destinations and eg source site empty
					return; // nothing to do
				
				// This list is used only to parse the study records; it is never shown.
				DicomStudyRootList fields = new DicomStudyRootList(path);	// Utility class to read fields
				fields.initFields();	
				
				for (int i=0;i<patients.length;i++)
				{	
					if (!patients[i].isDirectory())
						continue;	// Assume all dir names are valid uids
					String iFile = patients[i] + NCaseUI.getFileSeparator();
					Hdr h;
					try
					{	h = new Hdr(iFile+"studydb.hd");
					}
					catch (FileNotFoundException e)
					{	NCaseUI.trace("DicomPatientList.localDicomQuery","empty database: "+e,4);
						continue;
					}	
					Enumeration e = h.keys();
					Enumeration f = h.elements();
					while (e.hasMoreElements())
					{	String studyInstanceUID = (String)e.nextElement();	
						NCaseUI.uidToDirectory(studyInstanceUID);
						String blurb = (String)f.nextElement();
						String patientName = fields.getFieldValue(blurb,"[0x0010][0x0010]");
						String patientID = fields.getFieldValue(blurb,"[0x0010][0x0020]");
						String patientDOB = fields.getFieldValue(blurb,"[0x0010][0x0030]");
						if (patientDOB != null)
							patientDOB = NCaseUI.getNormalizedDate(patientDOB,null);
				
						// The widths 32, 30 and 10 match the ID, name and DOB fields (0-31, 32-61,
						// 62-71). Sex (72-81) is left empty for local results.
						String indexBlurb = ListFields.padField(patientID,32) + ListFields.padField(patientName,30)+ListFields.padField(patientDOB,10);
						// Exact string comparison keeps one row per patient even when that patient
						// has several studies.
						if (!contains(indexBlurb))
							this.addFixedElement(indexBlurb);
					}
				}				
			}			
			catch (Exception e)
			{	throw new QueryException("DicomPatientList.localDicomQuery",e);
			}
		}
		// Results are filtered after the lock is released.
		filterResults();
	}
	
	/**
	* Extends base class: removes entries with empty patient ID and name, and duplicate patients.
	**/
	
	protected void readQueryResults(DicomServiceManager dsm,boolean includeDatasets) throws DicomException
	{
		super.readQueryResults(dsm,includeDatasets);
		// Walking backwards means a removal never shifts rows that are still to be visited.
		for (int i=this.getSize()-1;i>=0;i--)
		{	String elem = (String)getElementAt(i);
			String id = getFieldValue(elem,"patient id");
			String name = getFieldValue(elem,"patient name");
			// A row is dropped only when both ID and name are empty; either one alone keeps it.
			if ((id == null || id.trim().length()<1) &&  (name == null || name.trim().length()<1))
			{	removeElementAt(i);
				continue;
			}
			// Each row is compared with earlier rows, so the first occurrence of a patient is the
			// one kept.
			for (int j=i-1;j>=0;j--)
			{	String nextElem = (String)getElementAt(j);
				String id2 = getFieldValue(nextElem,"patient id");
				if (id2 == null)
					id2 = "";
				String name2 = getFieldValue(nextElem,"patient name");
				if (name2 == null)
					name2 = "";
				if (name2.equals(name) && id2.equals(id))
				{	removeElementAt(i);	// duplicate patient
					break;
				}	
			}
		}
	}
}
