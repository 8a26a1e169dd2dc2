package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

public class SQLPatientList extends SQLListModel{
	/**
	 * Header names for the character ranges in defaultFields.
	 */
	public static String[] defaultFieldNames ={
		"Patient ID", "Patient Name", "DOB", "Sex"};	//header names to print above the patient fields
	/**
	 * Ranges of the fixed-width row built in doQuery: 32 ID, 30 name, 10 DOB and 10 sex
	 * characters. They must match the padField widths there.
	 */
	public static String[] defaultFields ={
		"0,31", "32,61", "62,71", "72,81"};	//column ranges of the patient fields
	public SQLPatientList(String lastQuery){
		super(lastQuery,null);
	}
	/**
	* gets the query type for the federator
	*/
	public String getQueryProcess(){
		return "sql-patient";
	}
	/**
	* gets the level of the tree node that can be expanded to
	*/
	public int getLevel(){
		return 1;  //used by expand to request a particular level field
	}
	/**
	* does this class construct the list be querying a file example is xmlDir
	*/
	public boolean isStudyList(){
		return false;
	}
	/**
	* does this class have child nodes that is instantiated in the expand function
	*/
	public boolean isExpandable(){
		return true;
	}

	public void initFields() {
			initFields(defaultFields, defaultFieldNames);
	}
	/**
	* called to do the next expansion level
	*/
	public void expand(DefaultMutableTreeNode parent, int expandLevel){
		if(parent instanceof PatientTreeNode){
			PatientTreeNode pNode = (PatientTreeNode)parent;
			expanding(
				(SQLListModel)getExpansionInstance(pNode.toString()),
				pNode,expandLevel);
		} else {
			return;
		}
	}
	/**
	 * Builds the child model for one patient row, keyed by DICOM tag strings. ntdfs URLs get an
	 * event list, others a study list. Proxy, login, services and name are copied so the child
	 * connects the same way.
	 */
	public QueryListModel getExpansionInstance(String field){
		Hashtable params = getParamsCopy();
		params.put("[0x0010][0x0020]", getFields().getFieldValue(field,"patient id").trim());  //unique id as dictionary string followed by value
		params.put("[0x0010][0x0010]", getFields().getFieldValue(field,"patient name").trim());
		QueryListModel expansion = null;
		if( lastQuery.indexOf(":ntdfs:") > 0){
			expansion = new SQLCrisEventList(getLastQuery(),params);
		} else {
			expansion = new SQLStudyList(getLastQuery(),params);
		}
		expansion.setProxy(getProxy());
		expansion.setLogin(this.login);
		expansion.setServices(services);
		expansion.setName(getName());
		return expansion;
	}
	/**
	* can be used by derived class to add icons to all nodes
	*/
	public void nodeCreated(DefaultMutableTreeNode node){
		if(!(node instanceof PatientTreeNode)){
			return;
		}
	}
	public String[] getParameterNames(boolean orden){
		String[] names = {"[0x0008][0x2111]","[0x0010][0x0020]","[0x0010][0x0010]"};
		return names;
	}
	public void doQuery(String text)  throws QueryException{
		removeAllElements(); //clear old results
		String userSQL = "";
		setQuery(text);
		//create some empty terms for later use
		String q1p = "", q2p = "", q2s= "", q3s= "";
		//get the strings for the common terms
		q1p = this.getParameter("[0x0010][0x0020]");
		// A missing, blank or literal "null" parameter counts as absent.
		if((q1p == null) || q1p.equals("null") || q1p.trim().length() == 0)
			q1p = "";
		q2p = this.getParameter("[0x0010][0x0010]");
		if((q2p == null) || q2p.equals("null") || q2p.trim().length() == 0)
			q2p = "";
		q2s = this.getParameter("[0x0010][0x0040]");
		if((q2s == null) || q2s.equals("null") || q2s.trim().length() == 0)
			q2s = "";
		q3s = this.getParameter("[0x0008][0x0020]");
		if((q3s == null) || q3s.equals("null") || q3s.trim().length() == 0)
			q3s = "";
		int row = 0;
		Connection con = null;
		try{
			con = DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
			ArrayList args = new ArrayList();
			// ntdfs precedence is an exact ID match, then surname, otherwise the patients with an
			// event on one date.
			if( lastQuery.indexOf(":ntdfs:") > 0){	//treat this as a crisaccess database
				userSQL = "SELECT surname,computer_number,dob,forenames,sex,title FROM patient";
				if(q1p.length() > 0){
					userSQL += " WHERE computer_number=?";
					args.add(q1p);
				} else if(q2p.length() > 0){
					userSQL += " WHERE surname=?";
					// This branch compares with "=", so "*" wildcards are dropped: "SMI*" becomes
					// "SMI".
					args.add(q2p.replace('*',' ').trim());
				} else {
					// An undashed yyyymmdd date gets dashes; shorter than 6 characters throws and
					// becomes a QueryException. A yyyy-mm-dd date is used as given; otherwise, including
					// ranges and no date, today's normalized date is used.
					if(q3s.length() > 0 && q3s.indexOf("-") < 0){
						q3s = q3s.substring(0,4) + "-" +q3s.substring(4,6) + "-" +q3s.substring(6);
					} else if(!q3s.matches("\\d{4}-\\d{2}-\\d{2}")){
						q3s = NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis()));
						q3s = q3s.substring(0,4) + "-" +q3s.substring(4,6) + "-" +q3s.substring(6);
					}
					//select the patients that have an event on the date
					userSQL = "SELECT patient.surname,patient.computer_number,patient.dob,patient.forenames,patient.sex,patient.title,events.event_key FROM patient,events" + " WHERE patient.computer_number=events.computer_number AND events.date=?";
					args.add(q3s);
				}
				userSQL += ";";	
			} else { //this is either a postgres or mysql database
				//name with wildcards
				if (q2p.length() > 0){
					userSQL = "Select * FROM PatientLevel "+
					  "WHERE UPPER(patnam) LIKE ?";
					args.add(q2p.replace('*','%').toUpperCase());
					if (q1p.length() > 0){
						userSQL += " AND PatID LIKE ?";
						args.add(q1p.replace('*','%'));
					}
					if (q2s.length() > 0){
						userSQL += " AND PatSex LIKE ?";
						args.add(q2s.replace('*','%'));
					}
					userSQL += ";";
				} else if (q1p.length() > 0){
					userSQL = "Select * FROM PatientLevel "+
					  "WHERE patID LIKE ?";
					args.add(q1p.replace('*','%'));
					if (q2s.length() > 0){
						userSQL += " AND PatSex LIKE ?";
						args.add(q2s.replace('*','%'));
					}
					userSQL += ";";
				} else if (q2s.length() > 0){
					userSQL = "Select * FROM PatientLevel "+
					  "WHERE PatSex LIKE ?;";
					args.add(q2s.replace('*','%'));
				} else {
					userSQL = "Select * FROM PatientLevel;";
				}
			}
			PreparedStatement s = con.prepareStatement(userSQL);
			for(int a=0; a<args.size(); a++)
				s.setString(a+1, (String)args.get(a));
			// The fetch size is only a hint; the row counter below enforces the limit.
			if(maxQueryResults > 0)
				s.setFetchSize(maxQueryResults);
			if (s.execute()) {
				ResultSet r = s.getResultSet();
				r.getMetaData().getColumnCount();
				row = 0;                    // Holds row index
				while (r.next()) {
					++row;
					// If the return value of next() is false then we have no more
					// rows left to be read in this ResultSet.  Otherwise, however,
					// we can start fetching Strings, Integers, etc from the row.
					if ((maxQueryResults == 0) || (row <= maxQueryResults)) {
						String id;
						// ntdfs rows follow the SELECT order: 2 is the ID, and the name is
						// surname, forenames and title. Other databases rely on the PatientLevel
						// column order: 2 ID, 1 name, 3 DOB, 5 sex.
						if(this.lastQuery.indexOf(":ntdfs:") > 0){
							id = ListFields.padField(r.getString(2),32); //Patient ID
									id+= ListFields.padField(r.getString(1) + " " + r.getString(4) + " " + r.getString(6),30);  //Patient Name
						} else {
							id = ListFields.padField(r.getString(2),32); //Patient ID
									id+= ListFields.padField(r.getString(1),30);	//Patient Name
						}
						String dob = r.getString(3); 	//dob date
						// A DOB stored as "0" is shown blank.
						if("0".equals(dob))
							dob = "";
						id += ListFields.padField(dob,10);
						id += ListFields.padField(r.getString(5),10);

						addFixedElement(id);
					}else	//maxQueryResults rows have been added
						break;		//so we are done
				}
			}
		}catch(Exception e){
			// Rows added before the failure remain in the list.
			try{ con.close(); } catch(Exception ignored){}
			throw new QueryException("sql statement failed",e);
		}
		try{ con.close(); } catch(Exception ignored){}
	}
}
