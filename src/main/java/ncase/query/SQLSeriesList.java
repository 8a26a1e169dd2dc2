/*
 * Lists the series of one study from a SQL database as fixed-width text rows, and turns a chosen
 * row into an image-level list or a set of file paths. doQuery reads the study UID parameter and
 * checks whether SeriesLevel has date and time columns. It then selects that study's rows from
 * SeriesLevel and pads each column into the character ranges given by defaultFields.
 * getExpansionInstance and getDataURLs both build an SQLImageList keyed by a row's Series UID,
 * passing on the connection string, login, services and proxy. getDataFiles fetches the paths that
 * getDataURLs collects.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

/** Node for a list of series in a study
*/
public class SQLSeriesList extends SQLListModel {
	
	/* ===================================================================================
		Variables 
	   =================================================================================== */  	
	
	static public String []	defaultFieldNames=
		{
			"Series Description"
		,	"Modality"
		,	"Procedure"
		,	"Body Part Examined"
		,	"Series UID"
		,	"Series Date"
		,	"Series Time"
		};
	/**
	 * Each entry is a "start,end" character range into a row and pairs with the same index in
	 * defaultFieldNames. doQuery pads columns to widths 30,10,20,20,100,10,10 to match, so
	 * "80,179" is the 100-character Series UID that starts after 30+10+20+20=80 characters.
	 */
	static public String []	defaultFields=
		{
			"0,29"
		,	"30,39"
		,	"40,59"
		,	"60,79"
		,	"80,179"
		,	"180,189"
		,	"190,199"
		};


	/* ===================================================================================
		Constructors 
	   =================================================================================== */  	

	public SQLSeriesList(String dbConstring)
		{
		super(dbConstring,null);
		}

	public SQLSeriesList(String dbConstring,Hashtable params)
		{
		this(dbConstring,params,false);
		}

	public SQLSeriesList(String dbConstring,Hashtable params,boolean doOwnQuery)
		{
		super(dbConstring,params,doOwnQuery);
		}


	/* ===================================================================================
		QueryListModel 
	   =================================================================================== */  	

	public String getQueryProcess(){ return "sql-series"; }
	public int getLevel(){ return 3; }
	public boolean isStudyList(){ return false; }
	public boolean isSeriesList(){ return true; }
	public boolean isDataList(){ return true; }
	public boolean isExpandable(){ return true; }

	public void initFields()
		{
		// Visibility comes from service options: body part is shown by default, while UID,
		// procedure, date and time are hidden unless their option is set.
		initFields(defaultFields,defaultFieldNames);
		fields.setFieldVisible(fields.getFieldIndex("Series UID")
			,getServiceOptionBoolean("Show.seriesuid",false));
		fields.setFieldVisible(fields.getFieldIndex("Procedure")
			,getServiceOptionBoolean("Show.procedure",false));
		fields.setFieldVisible(fields.getFieldIndex("Body Part Examined")
			,getServiceOptionBoolean("Show.bodypart",true));
		fields.setFieldVisible(fields.getFieldIndex("Series Date")
			,getServiceOptionBoolean("Query.serdat",false));
		fields.setFieldVisible(fields.getFieldIndex("Series Time")
			,getServiceOptionBoolean("Query.sertim",false));
		// The snapshot is taken after the visibility switches, so originalFields holds the
		// configured layout rather than the bare defaults.
		originalFields=(ListFields)fields.clone();
		}

	public void expand(DefaultMutableTreeNode node,int index)
		{
		if (!(node instanceof ncase.tree.PatientTreeNode)) return;
		ncase.tree.PatientTreeNode qnode=(ncase.tree.PatientTreeNode)node;
		// The cast holds because getExpansionInstance here always builds an SQLImageList.
		expanding((SQLImageList)getExpansionInstance(qnode.toString()),qnode,index);
		}
	public QueryListModel getExpansionInstance(String star)
		{
		Hashtable params=getParamsCopy();
		// The image list reads this key as its series filter; the value is cut from the row's
		// "Series UID" range (characters 80..179).
		params.put("[0x0020][0x000e]",getFields().getFieldValue(star,"Series UID"));
		SQLImageList q=new SQLImageList(getLastQuery(),params);
		q.setProxy(getProxy());
		q.setLogin(login);
		q.setServices(services);
		q.setName(getName());
		return q;
		}
	public void nodeCreated(DefaultMutableTreeNode node)
		{
		if (!(node instanceof ncase.tree.PatientTreeNode)) return;
		}
	public String [] getParameterNames(boolean originalQuery)
		{
		// doQuery reads only the study UID, "[0x0020][0x000d]", from these.
		return new String [] { "[0x0008][0x2111]","[0x0020][0x000d]" }; 
		}


	/* ===================================================================================
		The actual database query
	   =================================================================================== */  	
	
	protected boolean containsSeriesDateTime()
		{
		// The query names an id expected to match no rows, so only the column set matters: true
		// when a SerDat column exists.
		return dbResultContainsField("Select * from SeriesLevel WHERE StuParent='NOSUCHID';","SerDat");
		}

	public void doQuery(String query) throws QueryException
		{
		removeAllElements();
		setQuery(query);

		String studyParent=getParameter("[0x0020][0x000d]");
		// A missing value, the literal text "null" or whitespace becomes empty. The check below
		// then throws inside the try, and the outer catch wraps it as "sql statement failed".
		// There con is still null, so its close fails and that failure is swallowed.
		if (studyParent == null || studyParent.equals("null") || studyParent.trim().length() == 0) studyParent="";
		Connection con=null;
		boolean containsTime=containsSeriesDateTime();
		String trying="";
		try
			{
			if (studyParent.length() == 0)
				throw new QueryException("SQLSeriesList: no study uid");
			// lastQuery is the connection string given to the constructor, used here as the JDBC
			// URL.
			con=DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
			PreparedStatement statement=null;
			boolean haveResultSet=false;
			try
				{
				// First attempt with the current column names. If preparing or executing fails,
				// the catch retries with the older column set.
				trying="Select SerDes,Modality,ProNam,BodParExa,SerInsUID"
							+(containsTime?",SerDat,SerTim":"")
							+" FROM SeriesLevel WHERE StuParent=?;";
				statement=con.prepareStatement(trying);
				statement.setString(1,studyParent);
				haveResultSet=statement.execute();
				}
			catch (Exception e)
				{
				// older schema: modality column is "Mod" and there is no series date/time
				try{ statement.close(); } catch (Exception e2) {}
				// Cleared so the row builder pads the date and time ranges as blank instead of
				// reading columns 6 and 7.
				containsTime=false;
				trying="Select SerDes,Mod,ProNam,BodParExa,SerInsUID"
							+" FROM SeriesLevel WHERE StuParent=?;";
				statement=con.prepareStatement(trying);
				statement.setString(1,studyParent);
				haveResultSet=statement.execute();
				}
			if (haveResultSet)
				{
				ResultSet result=statement.getResultSet();
				result.getMetaData().getColumnCount();
				while (result.next())
					{
					// The five fixed columns fill 30+10+20+20+100 = 180 characters, covering
					// ranges 0..179.
					String line=ListFields.padField(result.getString(1),30)
						   +ListFields.padField(result.getString(2),10)
						   +ListFields.padField(result.getString(3),20)
						   +ListFields.padField(result.getString(4),20)
						   +ListFields.padField(result.getString(5),100);
					// Columns 6 and 7 are SerDat and SerTim when present; count advances past
					// each.
					int count=6;
					if (containsTime)
						{
						line+=ListFields.padField(result.getString(count++),10);
						// Stays 0 when SerTim cannot be parsed as a number, so a malformed time is
						// shown as the conversion of 0 seconds.
						double seconds=0;
						Object o=result.getObject(count++);
						if (o != null)
							{
							String tim=o.toString();
							if (tim.length() <= 0 || "null".equals(tim))
								{
								line+=ListFields.padField(null,10);
								}
							else
								{
								try
									{
									// SerTim is treated as seconds since midnight; for example
									// "3600" parses to 3600.0 and is formatted by
									// secondsSinceMidnightToTOD.
									seconds = (new Double(tim)).doubleValue();
									}
								catch (Exception e) {}
								line+=ListFields.padField(NCaseUI.secondsSinceMidnightToTOD(seconds),10);
								}
							}
						else
							{
							line+=ListFields.padField(null,10);
							}
						}
					else
						{
						// One 20-character blank fills both the date and time ranges (180..199),
						// so every row has the same 200-character length.
						line+=ListFields.padField(null,20);
						}
					addFixedElement(line);
					}
				try{ result.close(); } catch (Exception e) {}
				try{ statement.close(); } catch (Exception e) {}
				}
			}
		catch (Exception e)
			{
			try{ con.close(); } catch (Exception e2) {}
			// trying holds the SQL of the last attempt, so the message shows which form failed.
			throw new QueryException("sql statement failed["+trying+"]",e);
			}
		try{ con.close(); } catch (Exception e) {}
		}


	/* ===================================================================================
		The DataList specific methods
	   =================================================================================== */  	
	
	public DataFile getDataFile(int index,ProgressInfo info)
		{
		DataFile dlist[]=getDataFiles(index,info);
		// Returns the first file of the series, or null when nothing could be fetched.
		if (dlist == null || dlist.length < 1) return null;
		return dlist[0];
		}

	public String [] getDataURLs(int index)
		{
		String ftpAddressPairs[]=null;
		try
			{
			Hashtable pmap=getParamsCopy();
			// The value is trimmed because padField pads the UID to 100 characters. A fresh image
			// list is queried at once, and the "Path" field of each image row becomes one entry.
			// Any exception makes the whole result null.
			pmap.put("[0x0020][0x000e]",getFields().getFieldValue((String)getElementAt(index),"Series UID").trim());
			SQLImageList slist=new SQLImageList(getLastQuery(),pmap);
			// initFields must run before doQuery and getFields so that image rows can be cut into
			// their named fields.
			slist.initFields();
			slist.setLogin(login);
			slist.setServices(services);
			slist.setProxy(getProxy());
			slist.doQuery();
			ftpAddressPairs=new String[slist.size()];
			ListFields sfields=slist.getFields();
			for (int i=0; i<ftpAddressPairs.length; ++i)
				{
				String stuff=(String)slist.getElementAt(i);
				ftpAddressPairs[i]=sfields.getFieldValue(stuff,"Path");
				}
			}
		catch (Exception e)
			{
			NCaseUI.trace("SQLSeriesList","getDataURLs list failed:"+e,2);
			return null;
			}
		return ftpAddressPairs;
		}

	public DataFile [] getDataFiles(int index,ProgressInfo info)
		{
		String []pairs=getDataURLs(index);
		// Null when the series has no paths; a fetch failure is only traced, and then null is
		// returned.
		if (pairs == null || pairs.length < 1) return null;
		DicomFile dlist[]=null;
		try
			{
			dlist=ftpGetSOPs(pairs,info);
			}
		catch (Exception e)
			{
			NCaseUI.trace("SQLSeriesList","getDataFiles ftp failed:"+e,2);
			}
		return dlist;
		}

}
