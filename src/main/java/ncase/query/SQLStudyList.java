/*
 * Lists the studies of one patient from the StudyLevel table as fixed-width rows, and expands a
 * row into an SQLSeriesList for that study. doQuery requires the patient id parameter and checks
 * once per instance whether StudyLevel has a proc column. It then pads stuid, studat, studes and
 * stuinsuid, plus proc when present, into each row. getDataURLs runs the series query for one
 * study row and joins the paths of all its series.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/** Node for the studies of a patient
*/
public class SQLStudyList extends SQLListModel {
	
	/* ===================================================================================
		Variables 
	   =================================================================================== */  	
	
	static public String []	defaultFieldNames=
		{
			"Study ID"
		,	"Study Date"
		,	"Procedure"
		,	"Study UID"
		};
	/**
	 * Ranges match the widths in doQuery: 20,10,20,100 starting at 0,20,30,50. When present, the
	 * proc column is appended at 150..169.
	 */
	static public String []	defaultFields=
		{
			"0,19"
		,	"20,29"
		,	"30,49"
		,	"50,149"
		};

	/**
	 * Set from usesProcedure; it decides both the SELECT list and the row layout.
	 */
	protected boolean useProcedure;
	/**
	 * Ensures the column probe runs only on the first doQuery of this instance.
	 */
	protected boolean determinedFields;

	/* ===================================================================================
		Constructors 
	   =================================================================================== */  	

	public SQLStudyList(String dbConstring)
		{
		super(dbConstring,null);
		}

	public SQLStudyList(String dbConstring,Hashtable params)
		{
		this(dbConstring,params,false);
		}

	public SQLStudyList(String dbConstring,Hashtable params,boolean doOwnQuery)
		{
		super(dbConstring,params,doOwnQuery);
		}


	/* ===================================================================================
		QueryListModel 
	   =================================================================================== */  	

	public String getQueryProcess(){ return "sql-study"; }
	public int getLevel(){ return 2; }
	public boolean isStudyList(){ return true; }
	public boolean isExpandable(){ return true; }

	public void initFields()
		{
		initFields(defaultFields,defaultFieldNames);
		fields.setFieldVisible(fields.getFieldIndex("Procedure")
			,getServiceOptionBoolean("Query.procedure",true));
		}

	protected boolean usesProcedure()
		{
		// The query names an id expected to match no rows, so only the presence of a proc column
		// is tested.
		return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';","proc");
		}

	public void expand(DefaultMutableTreeNode node,int index)
		{
		if (!(node instanceof ncase.tree.PatientTreeNode)) return;
		ncase.tree.PatientTreeNode qnode=(ncase.tree.PatientTreeNode)node;
		expanding((SQLSeriesList)getExpansionInstance(qnode.toString()),qnode,index);
		}
	public QueryListModel getExpansionInstance(String star)
		{
		Hashtable params=getParamsCopy();
		// Trimmed because the UID is padded to 100 characters in the row.
		params.put("[0x0020][0x000d]",getFields().getFieldValue(star,"Study UID").trim());
		SQLSeriesList q=new SQLSeriesList(getLastQuery(),params);
		q.setProxy(getProxy());
		q.setLogin(login);
		q.setServices(services);
		q.setName(getName());
		return q;
		}
	/**
	 * A study row's URLs: those of its series, in the order the series list returns them; null
	 * when the series cannot be listed.
	 */
	public String [] getDataURLs(int index)
		{
		Vector urls=new Vector();
		try
			{
			// The series list must have its fields initialised before its query so that each
			// series row can be cut for its UID. The list is disposed once all paths are gathered.
			SQLSeriesList series=(SQLSeriesList)getExpansionInstance((String)getElementAt(index));
			series.initFields();
			series.doQuery();
			for (int i=0; i<series.size(); ++i)
				{
				String []s=series.getDataURLs(i);
				// A series whose lookup returns null adds nothing, so one failing series drops
				// only its own paths; any exception thrown here returns null for the whole study.
				for (int j=0; s!=null && j<s.length; ++j) urls.addElement(s[j]);
				}
			series.dispose();
			}
		catch (Exception e)
			{
			NCaseUI.trace("SQLStudyList","getDataURLs list failed:"+e,2);
			return null;
			}
		String []a=new String[urls.size()];
		urls.copyInto(a);
		return a;
		}
	public void nodeCreated(DefaultMutableTreeNode node)
		{
		if (!(node instanceof ncase.tree.PatientTreeNode)) return;
		}
	public String [] getParameterNames(boolean originalQuery)
		{
		// doQuery filters only on the patient id, "[0x0010][0x0020]".
		return new String [] { "[0x0008][0x2111]","[0x0010][0x0020]","[0x0010][0x0010]" }; 
		}

	/* ===================================================================================
		The actual database query
	   =================================================================================== */  	
	
	public void doQuery(String query) throws QueryException
		{
		removeAllElements();
		if (!determinedFields)
			{
			useProcedure=usesProcedure();
			determinedFields=true;
			}
		setQuery(query);
		
		String patientParent=getParameter("[0x0010][0x0020]");
		// Missing, "null" or blank values become empty, which throws "no pid" below; the catch
		// wraps that as "sql statement failed".
		if (patientParent == null || patientParent.equals("null") || patientParent.trim().length() == 0) patientParent="";
		String patientFamilyName=getParameter("[0x0010][0x0010]");
		if (patientFamilyName == null || patientFamilyName.equals("null") || patientFamilyName.trim().length() == 0) patientFamilyName="";
		Connection con=null;
		
		try
			{
			String sql;
			if (patientParent.length() > 0)
				{
				if (useProcedure)
					sql="Select stuid,studat,studes,stuinsuid,proc FROM StudyLevel WHERE patparent=?;";
				else
					sql="Select stuid,studat,studes,stuinsuid FROM StudyLevel WHERE patparent=?;";
				}
			else
				{
				throw new QueryException("SQLStudyList: no pid");
				}
			// lastQuery is the connection string from the constructor, used as the JDBC URL.
			con=DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
			PreparedStatement statement=con.prepareStatement(sql);
			statement.setString(1,patientParent);
		
			boolean haveResultSet=statement.execute();
			if (haveResultSet)
				{
				ResultSet result=statement.getResultSet();
				if (useProcedure)
					{
					while (result.next())
						{
						// Widths 20+10+20+100 fill characters 0..149, with proc appended as a
						// further 20 characters.
						addFixedElement(ListFields.padField(result.getString(1),20)
										+ListFields.padField(result.getString(2),10)
										+ListFields.padField(result.getString(3),20)
										+ListFields.padField(result.getString(4),100)
										+ListFields.padField(result.getString(5),20)
										);
						}
					}
				else
					{
					while (result.next())
						{
						addFixedElement(ListFields.padField(result.getString(1),20)
										+ListFields.padField(result.getString(2),10)
										+ListFields.padField(result.getString(3),20)
										+ListFields.padField(result.getString(4),100)
										);
						}
					}
				}
			}
		catch (Exception e)
			{
			try{ con.close(); } catch (Exception e2) {}
			throw new QueryException("sql statement failed",e);
			}
		try{ con.close(); } catch (Exception e) {}
		}

}
