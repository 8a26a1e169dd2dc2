/*
 * Builds a filtered SQL query over the events, patient and exams tables from this model's query
 * parameters, runs it over JDBC at the URL held in lastQuery, and stores each result row as a
 * fixed-width text line laid out by defaultFields. An optional GP lookup, set with setGPLookup
 * before querying, both filters rows by PCT code and supplies the text of the PCT column.
 * Expanding a patient node builds an SQLCrisEventList restricted to that row's patient ID and
 * name, sharing this model's proxy, login, services and name.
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
import ncase.util.GPInfo;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

public class SQLCrisProcedureList extends SQLListModel
{
	/**
	 * Parses the yyyyMMdd text of the date parameter; crisDateFormat then rewrites it as
	 * yyyy-MM-dd for comparison in SQL.
	 */
	private static java.text.SimpleDateFormat dicomDateFormat = new java.text.SimpleDateFormat("yyyyMMdd");
	private static java.text.SimpleDateFormat crisDateFormat = new java.text.SimpleDateFormat("yyyy-MM-dd");

	public static String[] defaultFieldNames = { "Event Key","Patient ID","Patient Name","DOB","Attended","Study Date","Site","Referrer","Procedure",
	"Booked Time","Arrival Time","Study Time","PCT" };
	/**
	 * Each entry is an inclusive start,end character range into a row string and matches the
	 * widths passed to padField in doQuery: Event Key takes 10 chars (0..9), so the 13-char
	 * Patient ID spans 10..22. Changing one width means shifting every later range.
	 */
	public static String[] defaultFields = { "0,9","10,22","23,54","55,67","68,77","78,90","91,100","101,110","111,119",
	"120,129","130,139","140,149","150,181" };

	/**
	 * Maps a referrer code to its GPInfo; while null, the PCT parameter is ignored and the PCT
	 * column stays blank.
	 */
	private Hashtable gps=null;

	public SQLCrisProcedureList(String lastQuery) { super(lastQuery,null); }
	public SQLCrisProcedureList(String lastQuery,Hashtable params) { super(lastQuery,params,false); }

	public String getQueryProcess() { return "sql-cris-procedures"; }

	/**
	 * Call before doQuery to turn on PCT filtering; doQuery then also makes the PCT column
	 * visible.
	 */
	public void setGPLookup(Hashtable lookup) { gps=lookup; }

	public int getLevel() { return 2; }

	public boolean isStudyList() { return true; }
	public boolean isExpandable() { return true; }

	public void initFields()
	{
		initFields(defaultFields,defaultFieldNames);
		fields.setFieldVisible(fields.getFieldIndex("Event Key"),false);
		// The PCT column is shown only if a lookup was already set when fields are initialised.
		fields.setFieldVisible(fields.getFieldIndex("PCT"),gps!=null);
	}

	public void expand(DefaultMutableTreeNode root,int model)
	{
		// Only patient nodes expand; any other node is ignored.
		if (!(root instanceof PatientTreeNode)) return;
		PatientTreeNode patientNode=(PatientTreeNode)root;
		// The node's label is its row text, so field values are cut from it by the column ranges.
		SQLListModel model1=(SQLListModel)getExpansionInstance(patientNode.toString());
		expanding(model1,patientNode,model);
	}

	public QueryListModel getExpansionInstance(String patientLabel)
	{
		// Works on a copy so the child's patient filters do not change this model's parameters.
		Hashtable params=getParamsCopy();
		// Trimming strips the padding the fixed-width row adds.
		params.put("[0x0010][0x0020]",getFields().getFieldValue(patientLabel,"Patient ID").trim());
		params.put("[0x0010][0x0010]",getFields().getFieldValue(patientLabel,"Patient Name").trim());
		SQLCrisEventList model1=new SQLCrisEventList(getLastQuery(),params);
		model1.setProxy(getProxy());
		model1.setLogin(login);
		model1.setServices(services);
		model1.setName(getName());
		return model1;
	}

	public void doQuery(String query) throws QueryException
	{
		percentThru=0;
		setUpdating(true);
		removeAllElements();
		setQuery(query);

		String mod=getParameter("[0x0032][0x1060]");
		// Each parameter is normalised the same way: null, the literal text "null" or blank
		// becomes "" (no filter), or "*" (any) for referral type, PCT and GP.
		if ((mod==null)||(mod.equals("null"))||(mod.trim().length()==0)) mod="";
		String site=getParameter("[0x0008][0x0080]");
		if ((site==null)||(site.equals("null"))||(site.trim().length()==0)) site="";
		String date=getParameter("[0x0008][0x0020]");
		if ((date==null)||(date.equals("null"))||(date.trim().length()==0)) date="";

		String referralType=getParameter("ReferralType");
		if ((referralType==null)||(referralType.equals("null"))||(referralType.trim().length()==0)) referralType="*";
		String pct=getParameter("PCT");
		if ((pct==null)||(pct.equals("null"))||(pct.trim().length()==0)) pct="*";
		if (gps!=null) getFields().setFieldVisible(getFields().getFieldIndex("PCT"),true);
		String gp=getParameter("[0x0008][0x0090]");
		if ((gp==null)||(gp.equals("null"))||(gp.trim().length()==0)) gp="*";
		String pid=getParameter("[0x0010][0x0020]");
		if ((pid==null)||(pid.equals("null"))||(pid.trim().length()==0)) pid="";
		String pname=getParameter("[0x0010][0x0010]");
		if ((pname==null)||(pname.equals("null"))||(pname.trim().length()==0)) pname="";
		String sex=getParameter("[0x0010][0x0040]");
		if ((sex==null)||(sex.equals("null"))||(sex.trim().length()==0)) sex="";

		Connection con=null;
		try
		{
			// The base query joins the three tables and drops rows flagged deleted in any of them.
			String qry="SELECT "+
						"events.event_key,"+
						"patient.computer_number,"+
						"patient.surname,"+
						"patient.forenames,"+
						"patient.title,"+
						"patient.dob,"+
						"events.time,"+
						"events.attended,"+
						"exams.date,"+
						"events.site,"+
						"events.referrer,"+
						"exams.exam_key,"+
						"exams.examination,"+
						"exams.start_time,"+
						"exams.end_time,"+
						"exams.booked_time "+
						"FROM events,patient,exams WHERE events.event_key=exams.event_key AND "+
						"events.computer_number=patient.computer_number AND "+
						"patient.deleted='N' AND "+
						"exams.deleted='N' AND "+
						"events.deleted='N'";
			// values bound to the '?' placeholders, in order
			Vector args=new Vector();

			// User values are bound to '?' placeholders, so the order of args must follow the
			// order the clauses are appended.
			if (mod.length()>0) { qry=qry+" AND exams.examination=?"; args.addElement(mod); }
			// Site and GP need more than one character, so a single "*" adds no filter.
			if (site.length()>1) { qry=qry+" AND events.site=?"; args.addElement(site); }
			// Asterisks become spaces and are trimmed, so "SMITH*" is matched as exactly "SMITH".
			if (pname.length()>0) { qry=qry+" AND patient.surname=?"; args.addElement(pname.replace('*',' ').trim()); }
			if (pid.length()>0) { qry=qry+" AND patient.computer_number=?"; args.addElement(pid.replace('*',' ').trim()); }
			if (sex.length()>0) { qry=qry+" AND patient.sex=?"; args.addElement(sex); }

			// "*" or "All" in any case skip this filter; exactly "GP" keeps GP referrals and any
			// other value keeps only non-GP ones.
			if ((referralType.length()>1)&&(!"All".equalsIgnoreCase(referralType)))
			{
				if ("GP".equals(referralType))
				{
					qry=qry+" AND events.referal_source='GP'";
				}
				else
				{
					qry=qry+" AND events.referal_source<>'GP'";
				}
			}
			if (gp.length()>1) { qry=qry+" AND events.referrer=?"; args.addElement(gp); }

			String fromDate=null;
			String toDate=null;
			// A "from-to" value is split at the first dash and each half parsed alone; a half that
			// fails to parse is dropped, giving an open-ended range. A value without a dash
			// matches a single day.
			if (date.length()>1)
			{
				int dashIndex=date.indexOf("-");
				if (dashIndex>=0)
				{
					try
					{
						java.util.Date ds=dicomDateFormat.parse(date.substring(0,dashIndex)) ;
						fromDate=crisDateFormat.format(ds);
						qry=qry+" AND exams.date>='"+fromDate+"'";
					}
					catch (Exception e) {}
					try
					{
						java.util.Date ds=dicomDateFormat.parse(date.substring(dashIndex+1)) ;
						toDate=crisDateFormat.format(ds);
						qry=qry+" AND exams.date<='"+toDate+"'";
					}
					catch (Exception e) {}
				}
				else
				{
					try
					{
						java.util.Date ds=dicomDateFormat.parse(date) ;
						fromDate=crisDateFormat.format(ds);
						qry=qry+" AND events.date='"+fromDate+"'";
					}
					catch (Exception e) {}
				}
			}

			qry=qry+";";
			// lastQuery holds the JDBC connection URL.
			con=DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
			PreparedStatement stmt=con.prepareStatement(qry);
			// JDBC parameter indexes start at 1.
			for (int a=0;a<args.size();a++) stmt.setString(a+1,(String)args.elementAt(a));
			percentThru=5;
			if (stmt.execute())
			{
				ResultSet rs=stmt.getResultSet();
				percentThru=10;
				int index=0;
				// Progress runs from 10 towards 100 over each block of thru rows; when index
				// reaches thru the block grows by 100, so at index 99 it reads 99 and at index 100
				// it reads 10+9000/200=55.
				int thru=100;
				while (rs.next())
				{
					String referrer=rs.getString(11);
					String gpAddress="";
					// With a lookup, "*" keeps every row, with the address left blank for an
					// unknown referrer; any other PCT keeps a row only if its referrer is known
					// and has that pctCode.
					if (gps!=null)
					{
						GPInfo gpObject=(GPInfo)gps.get(referrer);
						if ("*".equals(pct)||((gpObject!=null)&&(pct.equals(gpObject.pctCode))))
						{
							if (gpObject!=null) gpAddress=gpObject.pctAddress;
						}
						else
						{
							continue;
						}
					}
					percentThru=10+(index*90)/thru; index++;
					if (index>=thru) thru+=100;
					String element=ListFields.padField(rs.getString(1),10);				//Event Key
					element=element+ListFields.padField(rs.getString(2),13);			//Patient ID
					// Name is surname, forenames and title joined with spaces.
					element=element+ListFields.padField(rs.getString(3)+" "+rs.getString(4)+" "+rs.getString(5),32);
					element=element+ListFields.padField(NCaseUI.getNormalizedDate(rs.getString(6),"yyyy-MM-dd"),13);
					element=element+ListFields.padField(rs.getString(8),10);			//Attended
					element=element+ListFields.padField(NCaseUI.getNormalizedDate(rs.getString(9),"yyyy-MM-dd"),13);
					element=element+ListFields.padField(rs.getString(10),10);			//Site
					element=element+ListFields.padField(referrer,10);			//Referrer
					element=element+ListFields.padField(rs.getString(13),9);			//Procedure
					// Columns are placed in display order, not select order: booked_time is column
					// 16, events.time 7 and start_time 14.
					element=element+ListFields.padField(rs.getString(16),10);			//Booked Time
					element=element+ListFields.padField(rs.getString(7),10);			//Arrival Time
					element=element+ListFields.padField(rs.getString(14),10);			//Study Time
					element=element+ListFields.padField(gpAddress,32);
					addFixedElement(element);
				}
			}
		}
		catch (Exception e)
		{
			// An error mentioning that the statement returned no data counts as an empty result;
			// anything else closes the connection and is rethrown.
			if (e.toString().indexOf("statement did not return any data")>=0);
			else
			{
				try { con.close(); } catch (Exception e1) {}
				throw new QueryException("sql statement failed",e);
			}
		}
		// On success the connection is closed, progress set to 100 and updating cleared.
		try { con.close(); } catch (Exception e) {}
		percentThru=100;
		setUpdating(false);
	}
}
