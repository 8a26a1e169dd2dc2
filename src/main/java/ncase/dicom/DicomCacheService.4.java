package ncase.dicom;

import com.jaltetia.dicom.util.ArchiveFactory;
import com.jaltetia.dicom.util.QueryLevel;
import com.jaltetia.dicom.util.Status;
import java.io.FilenameFilter;
import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.StringTokenizer;
import java.util.Vector;
import ncase.util.DataFileListener;
import ncase.util.DataSource;
import ncase.util.DicomFile;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * Implementation of a Dicom cache (C-STORE, C-FIND, C-GET)
 */
public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener
{
	
	
	///////////////////// Code to prevent storing duplicate id data /////////////////////

	
	/**
	 * Checks if the identity of a patient clashes with previous data of the same Patient ID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isPIDClash(Connection cnctn, String patientID, MessageItem data)
	{	//First get current data
		String current = this.getPatientIdentifier(cnctn, patientID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = data.getString("[0x0010][0x0030]","0").trim();
		if (value.length()<1) value = "0";
		else try
		{int month = Integer.parseInt(value); value = ""+month;}
		catch (Exception e) {value = "0";}
		String name = data.getName("[0x0010][0x0010]","");
		value = name+"+"+value;
		if (!value.equalsIgnoreCase(current))
		{	//Actually this is not always an error - example Mrsxxx and xxx is the same person
			if (couldEqual(value, current)) //Update the name component
			{	PreparedStatement stmt=null;			
				boolean found = false;
				String newName = name;
				String returnedValue = "";
				try
				{	stmt = cnctn.prepareStatement("SELECT PatNam from PatientLevel WHERE PatId=?");
					stmt.setString(1, patientID);
					if (stmt.execute())
					{	ResultSet	rs = stmt.getResultSet();
						if (rs.next())
						{	String storedName = rs.getString("PatNam");
							returnedValue = data.getString("[0x0010][0x1001]");
							if ((returnedValue == null)||(returnedValue.trim().length()<=0))
								data.addString("[0x0010][0x1001]", newName);
							else data.addString("[0x0010][0x1001]", newName+","+returnedValue);
							data.addString("[0x0010][0x0010]", storedName);
							found = true;	
						}
						rs.close();
					}
				}
				catch (Exception e) {NCaseUI.trace("DicomCacheService","isPIDClash: Could not read name:"+e,2);}
				try {stmt.close();} catch (Exception e) {}
				if (found) return 0;		
			}
			NCaseUI.trace("DicomCacheService","isPIDClash: More than one identity for Patient ID = "+patientID+" In db as "+current+" (storage attempt as "+value+")",2);
			return 1;
		} else return 0;
	}
	
	/**
	 * checks if the identity of a study clashes with previous data with same Study InstanceUID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isStudyUIDClash(Connection cnctn, String patientID, String studyUID, MessageItem data)
	{	//First get current data
		String current = this.getStudyIdentifier(cnctn, patientID, studyUID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = data.getString("[0x0020][0x0010]","").trim();
		if (value.length()>16) value = value.substring(0,16);
		value = value+"+"+patientID;
		if (!value.equalsIgnoreCase(current))
		{	NCaseUI.trace("DicomCacheService","isStudyUIDClash: More than one identity for Study UID = "+studyUID+" In db as "+current+" (storage attempt as "+value+")",3);
			return 1;
		} else return 0;
	}
	
	/**
	 * checks if the identity of a series clashes with previous data with same series InstanceUID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isSeriesUIDClash(Connection cnctn, String patientID, String studyUID, 
		String seriesUID, MessageItem data)
	{	//First get current data
		String current = this.getSeriesIdentifier(cnctn, patientID, studyUID, seriesUID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = data.getString("[0x0008][0x103e]","").trim();
		if (value.equals("null")) value = "";
		value = value+"+"+data.getString("[0x0020][0x0011]","0").trim();
		value = value+"+"+studyUID;
		if (!value.equalsIgnoreCase(current))
		{	NCaseUI.trace("DicomCacheService","isSeriesUIDClash: More than one identity for Series UID = "+seriesUID+" In db as "+current+" (storage attempt as "+value+")",2);
			return 1;
		} else return 0;
	}
	
	/**
	 * checks if the identity of a image clashes with previous data with same image InstanceUID
	 * <p>The check is done to ensure that different identities are not stored. Cause of a 
	 * common error which is hard to identify otherwise.</p>
	 * Returns -1 if cannot be determined
	 */
	private int isImageUIDClash(Connection cnctn, String patientID, String studyUID, 
		String seriesUID, String imageUID, MessageItem data)
	{	//First get current data
		String current = this.getImageIdentifier(cnctn, patientID, studyUID, seriesUID, imageUID);
		if (current == null) return -1;
		//Normalized the data for comparison
		String value = seriesUID;
		if (!current.equalsIgnoreCase(value))
		{	NCaseUI.trace("DicomCacheService","isImageUIDClash: More than one identity for Image UID = "+imageUID+" In db as "+current+" (storage attempt as "+value+")",2);
			return 1;
		} else return 0;
	}
	
	/**
	 * Returns -1, 0, 1 or 2 if no patient, study, series or image data is stored yet,
	 * 3 if the image is known but has no stored file and 4 if the file already exists
	 */
	protected int checkStorageAllowed(Connection cnctn, String callingAE, 
		String patientID, String studyUID, String seriesUID, MessageItem data)
		throws DicomException
	{	int	state;
		if ((state=isPIDClash(cnctn, patientID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Patient ID = "+patientID);
		else if (state<0) return -1;
		if ((state=isStudyUIDClash(cnctn, patientID,studyUID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Study UID = "+studyUID);
		else if (state<0) return 0;
		if ((state=isSeriesUIDClash(cnctn, patientID,studyUID,seriesUID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Series UID = "+seriesUID);
		else if (state<0) return 1;
		String imageUID = data.getUID("[0x0008][0x0018]");
		if ((imageUID == null)||(imageUID.length()<1))
			throw new DicomException("DicomCacheService.checkStorageAllowed: Missing SOP Instance UID");
		if ((state=isImageUIDClash(cnctn, patientID,studyUID,seriesUID,imageUID,data))>0)
			throw new DicomException("DicomCacheService.checkStorageAllowed: More than one identity for Image UID = "+imageUID);
		else if (state<0) return 2;
		//Check if file already exists
		String existing = null;
		PreparedStatement stmt = null;
		try 
		{	stmt = cnctn.prepareStatement("SELECT Path from InstanceTable WHERE ImageUID=?");
			stmt.setString(1, imageUID);
			if (stmt.execute())
			{	ResultSet	rs = stmt.getResultSet();
				if (rs.next())
					existing = rs.getString("Path");					
				rs.close();
			}
		} catch (Exception e) {}
		try {stmt.close();} catch (Exception e) {}
		if (existing == null) return 3;
		return 4;
	}
	
	//Code to prevent storing duplicate id data
	
	
	///////////////////// Code to prevent using patient name/id aliases ///////////////////
	
	
	protected boolean couldEqual(String a, String b)
	{	int index = a.indexOf("+");
		if (index < 0) return false;
		String name = a.substring(0,index);
		name = name.trim().toLowerCase();
		a = a.substring(index+1);
		//Check the other
		index = b.indexOf("+");
		if (index < 0) return false;
		String secondname = b.substring(0,index);
		secondname = secondname.trim().toLowerCase();
		b = b.substring(index+1);
		//Check name components individually
		if (!name.equals(secondname))
		{	String bigger = name;
			String smaller = secondname;
			if (secondname.length()>name.length())
			{	bigger = secondname; smaller = name;	}
			StringTokenizer	st = new StringTokenizer(bigger," .-");
			Vector	done = new Vector();
			boolean found = false;
			String thecomp;
			Vector tokens = new Vector();
			while (st.hasMoreTokens()) tokens.addElement(st.nextToken());
			for (int i=0;i<tokens.size();i++)
			{	thecomp = (String)tokens.elementAt(i);
				//Titles are ignored
				if ( (thecomp.equals("mrs")) || (thecomp.equals("mr")) ||
					(thecomp.equals("ms"))	)
				{	found = false;
					continue;
				}
				StringTokenizer	st2 = new StringTokenizer(smaller," .");
				found = false;
				while (st2.hasMoreTokens())
				{	String thecomp2 = st2.nextToken();
					if (done.contains(thecomp2)) continue;
					if (thecomp.equals(thecomp2))
					{	done.addElement(thecomp2);
						found = true; break;
					}
				}
				if (!found) return false;
			}		
		}
		if (!a.equals(b))
		{ 	//A zero birth date on either side is treated as unknown
			try 
			{	int aint = Integer.parseInt(a);
				if (aint == 0)
					return true;
			}
			catch (Exception e) {};
			try
			{	int bint = Integer.parseInt(b);
				if (bint == 0)
					return true;
			}
			catch (Exception e) {};
			return false; 
		} else return true;
	}
	
	
	
	//////////////// C-MOVE/C-GET/C-FIND Handlers ////////////////////
	
	

	/**
	 * handle a C-MOVE message
	 * @returns true if a valid C-MOVE message was received
	 */
	protected boolean dicomMove(DicomMessage message)
		throws DicomException
	{	throw new DicomException("DicomCacheService - move disabled");
	}

	/**
	 * handle a C-GET message
	 * @returns true if a valid C-GET message was received
	 */
	protected boolean dicomGet(DicomMessage message)
		throws DicomException
	{	return dicomGet(message,message.getCalledAE());
	}

	/**
	 * handle a C-GET message
	 * @returns true if a valid C-GET message was received
	 */
	protected boolean dicomGet(DicomMessage message, String calledAE)
		throws DicomException
	{	String[] filenames = findLocalSOPInstances(message.getObjectMessage());
		boolean dicomRP = true;
		for (int i=0; i<filenames.length; i++)
		{	try 
			{	if (sendGetResult(message, filenames[i], (i<(filenames.length-1))))
					throw new DicomException("DicomCacheService: sendGetResult closed");
			}
			catch (Exception e) 
			{NCaseUI.trace("DicomCacheService","dicomGet:"+e,2);
				throw new DicomException("DicomCacheService: sendGetResult:"+e);}
		}
		return dicomRP;
	}
	
	/**
	 * Sends the actual file
	 */
	protected boolean sendGetResult(DicomMessage message,String filename, boolean moreAvailable)
		throws DicomException, IOException, Exception
	{	return sendGetResult(message,new DicomFile(true,filename),moreAvailable);
	}
	
	/**
	 * Sends the actual results
	 */
	protected boolean sendGetResult(DicomMessage message,DicomFile dfile, boolean moreAvailable)
		throws DicomException, IOException
	{	doRuleBasedSubstitution(dfile.toDicomMessage(),message.getCallingAE(),1);
		byte bytes[] = dfile.serializeIOD();
		int maxlen = message.getMaxPDU()-6;
		if (maxlen <= 0) maxlen = 65536;
		int actlen;
		int len = bytes.length;
		if (len <= 0) throw new DicomException("DicomCacheService C-GET : empty cache file");
		MessageItem mi = new MessageItem();
		mi.addString("[0x0000][0x0002]", message.getServiceMessage().getString("[0x0000][0x0002]"));
		mi.addShort("[0x0000][0x0100]",0x8010); // C-GET-RP
		mi.addShort("[0x0000][0x0110]",message.getServiceMessage().getShort("[0x0000][0x0110]")); // C-GET-RQ msgid
		mi.addShort("[0x0000][0x0800]",0x0102); // Dataset present
		int status=0;	/* success */
		if (moreAvailable) status=0xff00; //Pending
		mi.addShort("[0x0000][0x0900]",status);
		DicomPDU pdu = new DicomPdvPDU(message.getCallingAE(),message.getCalledAE(),message.getPresentationId(),mi);
		if (getDebug()) System.out.println("CACHE C-GET-RP is.....\n"+mi.toString());
		pdu.writePDU(stream);
		if (getDebug()) System.out.println("OUT >>"+pdu.toString());
		int offset = 0;
		byte pdata[]= new byte[maxlen];
		while (len > 0)
		{	if (len > maxlen) actlen = maxlen;
			else { actlen = len; pdata = new byte[actlen]; }
			try {System.arraycopy(bytes,offset,pdata,0,pdata.length);}
			catch (Exception e) {throw new DicomException("DicomCacheService:"+e);}
			DicomPDU pdu2 = new DicomPdvPDU(message.getCallingAE(),message.getCalledAE(),message.getPresentationId(),pdata);
			len -= actlen;
			offset += actlen;
			if (len <= 0) pdu2.data[5] = 0x02; 
			else pdu2.data[5] = 0;
			pdu2.writePDU(stream);
			if (getDebug()) System.out.println("OUT >>"+pdu2.toString());
		}
		return false; //Always returns control
	}

	/**
	 * handle a C-FIND message
	 * @returns true if a valid Find message was received
	 */
	protected boolean dicomFind(DicomMessage message)
		throws DicomException
	{	String output = "";
		try 
		{	if (getDebug()) System.out.println("FIND >>\n"+printEnv(message));
		}
		catch (Exception e) {System.out.println(e.toString()); return false;}
		if (getDebug())
		{	System.out.println("FIND RESULTS>>");
			System.out.println("==============\n"+output);
			System.out.println("==============");
		}
		int lastpos=0,pos=0;
		try
		{	while (true)
			{	pos = output.indexOf("\n",lastpos);
				String line = output.substring(lastpos,pos);
				lastpos = pos+1;
				if (line.length()<1) continue;
				DicomPDU pdu = makeListResponsePDU(message,false,0);
				try {pdu.writePDU(stream);}
				catch (Exception e) {if (getDebug()) System.out.println(e.toString()); return false;}
				DicomPDU pdu2 = makeListObjectPDU(message,line);
				try {pdu2.writePDU(stream);}
				catch (Exception e) {if (getDebug()) System.out.println(e.toString()); return false;}
				if (getDebug()) System.out.println("OUT >>"+pdu2.toString());
			}
		}
		catch (Exception littleexception)
		{	//literally end of string
			try
			{
				DicomPDU pdu = makeListResponsePDU(message,true,0);
				pdu.writePDU(stream);
				if (getDebug()) System.out.println("OUT >>"+pdu.toString());
				return true;
			} 
			catch (Exception e) {if (getDebug()) System.out.println(e.toString()); return false;}
		}
	}

	public Status dicomDelete(DicomMessage message) 
		throws DicomException
	{	MessageItem data = message.getObjectMessage();
		String studyUID = data.getString("[0x0020][0x000d]").trim();
		String seriesUID = data.getString("[0x0020][0x000e]","").trim();
		String imageUID = data.getString("[0x0008][0x0018]","").trim();
		String specifiedLevel = data.getString("[0x0008][0x0052]","").trim();
		QueryLevel level = QueryLevel.getQueryLevel(specifiedLevel);
System.out.println("From spec "+specifiedLevel);
		if (null == level)
			throw new DicomException("DicomCacheService: dicomDelete failed, no level specified in message.");
		return ArchiveFactory.getArchive(studyRoot).delete(level,studyUID,seriesUID,imageUID,this);
	}

	
	public boolean dicomEdit(DicomMessage message)
		throws DicomException
	{	//Run the editor and wait for it to finish
		if (getDebug()) NCaseUI.trace("DicomCacheService","Edit Started "+message,99);
		DicomFileEditor dfe = new DicomFileEditor(message, false);
		dfe.addEditListener(this);
		dfe.start();
		while (dfe.isAlive())
		{	try {Thread.sleep(250);}
			catch (Exception e) {setErrorComment(e.toString()); return false;}
		}
		setErrorComment(dfe.getError());
		return (dfe.getError() == null);
	}

		

	//////////////////// Setup and Configuration ////////////////////


	/**
	 * check the association - override to reject calling AE if necessary
	 * @returns zero if OK, 3 REJECT
	 */
	protected int checkAssociation(DicomPDU aco)
	{	DataSource source = NCaseUI.getDataSource(aco.getCallingAE());
		if (NCaseUI.getBoolean("DicomService.promiscuous",true)) 
		{	if (getDebug()) NCaseUI.trace("DicomCacheService","checkAssociation: ok - promiscuous mode connection",99);
			if (source != null) try 
				{	String maxq = getServiceOption(source.services,"maxq");
					setMaxResults(Integer.parseInt(maxq));
				} 
				catch (Exception e) {};
			return 0;
		}
		//If not in promiscuous mode all calling AEs must be known to the application
		if (source == null)
		{	NCaseUI.trace("DicomCacheService","checkAssociation: No dicom service specified for "+aco.getCallingAE(),2);
			return 3;
		}
		try 
		{	String maxq = getServiceOption(source.services,"maxq");
			setMaxResults(Integer.parseInt(maxq));
		} catch (Exception e) {};
		try 
		{	String service = getServiceOption(source.services,"perms");
			if ("QRS".equals(service)) //Full Access
			{	if (getDebug()) NCaseUI.trace("DicomCacheService","checkAssociation: Full permissions specified for "+aco.getCallingAE(),99); 
				return 0;
			}
			if (aco.includesQueryProposal())
			{	if ((service == null) || (service.indexOf("Q")<0))
				{	NCaseUI.trace("DicomCacheService","checkAssociation: Query not allowed ["+service+"] for "+aco.getCallingAE(),2);
					return 3;
				}
			}
			if (aco.includesRetrieveProposal())
			{	if ((service == null) || (service.indexOf("R")<0))
				{	NCaseUI.trace("DicomCacheService","checkAssociation: Fetch not allowed ["+service+"] for "+aco.getCallingAE(),2);
					return 3;
				}
			}
			if (aco.includesStorageProposal())
			{	if ((service == null) || (service.indexOf("S")<0))
				{	NCaseUI.trace("DicomCacheService","checkAssociation: Store not allowed ["+service+"] for "+aco.getCallingAE(),2);
					return 3;
				}
			}
		}
		catch (Exception e) 
		{	NCaseUI.trace("DicomCacheService","checkAssociation: Check permissions Exception for "+aco.getCallingAE()+" =>"+e,2);
			return 3;
		}
		return 0;	
	}

	
	
	//////////////////// GUI Services ////////////////////
	
	
	protected String printEnv(DicomMessage message)
	{	return printEnv(message,null);
	}

	protected String printEnv(DicomMessage message, String moveToAE)
	{	String request = "\tdisk="+message.getCalledAE();
		request += "\n\tfs="+message.getCallingAE();
		MessageItem data = message.getObjectMessage(); String value;	
		value = data.getString("[0x0008][0x0052]"); if (value!=null) request+="\n\tLevel="+value;
		value = data.getString("[0x0010][0x0020]"); if (value!=null) request+="\n\tpid="+value;
		value = data.getString("[0x0020][0x0010]"); if (value!=null) request+="\n\tstudy="+value;
		value = data.getUID("[0x0020][0x000d]"); if (value!=null) request+="\n\tuid="+value;
		value = data.getUID("[0x0020][0x000e]"); if (value!=null) request+="\n\tseries="+value;
		value = data.getString("[0x0010][0x0010]"); if (value!=null) request+="\n\tpatient="+value;
		value = data.getUID("[0x0008][0x0018]"); if (value!=null) request+="\n\tsop uid="+value;
		value = data.getUID("[0x0008][0x0016]"); if (value!=null) request+="\n\tsop class="+value;
		value = message.getServiceMessage().getString("[0x0000][0x0600]");
		if (value == null) value = moveToAE;
		if (value!=null) request+="\n\tmove to AE="+value;
		return request;
	}

	protected DicomPDU makeListResponsePDU(DicomMessage message, boolean done, int extra) throws DicomException
	{	MessageItem ds = makeDIMSEReply(0x8020,message.getServiceMessage().getShort("[0x0000][0x0110]"),extra,null);
		ds.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));
		if (!done) ds.addShort("[0x0000][0x0800]",0x0102); //Dataset present
		if (extra ==0)
			if (done) ds.addShort("[0x0000][0x0900]",0x0000); 
			else ds.addShort("[0x0000][0x0900]",0xff00); //Matching
		DicomPDU pdu = new DicomPdvPDU(message,ds);
		pdu.data[5] = 0x03; //Last message
		return pdu;
	}
	
	protected DicomPDU makeDelResponsePDU(DicomMessage message, boolean done, int extra) throws DicomException
	{	MessageItem ds = makeDIMSEReply(0x8150,message.getServiceMessage().getShort("[0x0000][0x0110]"),extra,null);
		ds.putValue("[0x0000][0x0002]",message.getServiceMessage().getValue("[0x0000][0x0002]"));
		if (!done) ds.addShort("[0x0000][0x0800]",0x0102); //Dataset present
		if (extra ==0)
			if (done) ds.addShort("[0x0000][0x0900]",0x0000); 
			else ds.addShort("[0x0000][0x0900]",0xff00); //Matching
		DicomPDU pdu = new DicomPdvPDU(message,ds);
		pdu.data[5] = 0x03; //Last message
		return pdu;
	}

	protected DicomPDU makeEditResponsePDU(DicomMessage message, boolean done, int service, int extra)
		throws DicomException
	{	MessageItem ds = makeDIMSEReply(0x8120,message.getServiceMessage().getShort("[0x0000][0x0110]"),0,!done,message);
		ds.addShort("[0x0000][0x1020]",service);
		ds.addShort("[0x0000][0x1021]",extra);
		return new DicomPdvPDU(message,ds);
	}
	
	protected void sendEditResponsePDU(DicomMessage message, boolean done, int service, int extra)
		throws DicomException
	{	makeEditResponsePDU(message,done,service,extra).writePDU(stream);
		if (getDebug()) System.out.println("DicomService Sent EDIT response");
	}

}
