/*
 * Lists the image instances of one series from a JDBC database by joining ImageLevel to
 * InstanceTable on the SOP instance UID, storing each as a fixed-width row whose hidden last field
 * holds the instance's location. doQuery needs the series UID parameter; service options decide
 * whether frame count and label are fetched. Rows are sorted by image number unless another order
 * is set, and getDataURLs and getDataFile read the Path field of a row, the latter fetching the
 * instance through ftpGetSOP.
 */
package ncase.query;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Hashtable;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tree.PatientTreeNode;
import ncase.util.DataFile;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.TextFile;

public class SQLImageList extends SQLListModel
{
	public static String[] defaultFieldNames = { "Image Number","X","Y","Frames","Label","Image UID","Path" };
	/**
	 * Inclusive character ranges matching the padField widths: 6,5,5,5,32,100 and 320, so Path
	 * spans 153..472.
	 */
	public static String[] defaultFields = { "0,5","6,10","11,15","16,20","21,52","53,152","153,472" };

	public SQLImageList(String lastQuery) { super(lastQuery,null); }
	public SQLImageList(String lastQuery,Hashtable params) { super(lastQuery,params,false); }
	public SQLImageList(String lastQuery,Hashtable params,boolean autoRun) { super(lastQuery,params,autoRun); }

	public String getQueryProcess() { return "sql-image"; }

	public int getLevel() { return 4; }
	public boolean isStudyList() { return false; }
	public boolean isSeriesList() { return false; }
	public boolean isDataList() { return true; }

	public void initFields()
	{
		initFields(defaultFields,defaultFieldNames);
		fields.setFieldVisible(fields.getFieldIndex("Label"),
			getServiceOptionBoolean("Query.imageid",false));
		fields.setFieldVisible(fields.getFieldIndex("Image UID"),
			getServiceOptionBoolean("Show.instuid",true));
		// Path stays hidden; it is read only by getDataURLs and getDataFile.
		fields.setFieldVisible(fields.getFieldIndex("Path"),false);
	}

	public boolean isExpandable() { return false; }
	public void expand(DefaultMutableTreeNode root,int model) {}

	public void nodeCreated(DefaultMutableTreeNode node)
	{
		if (!(node instanceof PatientTreeNode)) return;
	}

	public String[] getParameterNames(boolean logical)
	{
		return new String[] {
			"[0x0008][0x2111]",
			"[0x0020][0x000e]" };
	}

	public void doQuery(String query) throws QueryException
	{
		removeAllElements();
		setQuery(query);
		String suid=getParameter("[0x0020][0x000e]");
		if ((suid==null)||(suid.equals("null"))||(suid.trim().length()==0)) suid="";

		Connection con=null;
		// inum_col and frames_col serve only as flags: either being non-null selects the query
		// that also fetches Frames and Label.
		String inum_col=null;
		if (getServiceOptionBoolean("Query.imageid",false)||(getParameter("[0x0054][0x0400]")!=null))
		{
			inum_col="";
		}
		String frames_col=null;
		if (getServiceOptionBoolean("Query.frames",false)) frames_col="";
		try
		{
			// A missing series UID is wrapped by the catch below as "sql statement failed".
			if (suid.length()==0) throw new QueryException("SQLImageList: no series uid");
			con=DriverManager.getConnection(lastQuery,getLoginName(),getPassword());
			String qry=null;
			if ((inum_col==null)&&(frames_col==null))
			{
				qry="Select "+
					"ImageLevel.imanum,ImageLevel.col,ImageLevel.row,"+
					"ImageLevel.sopinsuid,"+
					"InstanceTable.medium,InstanceTable.path "+
					"FROM ImageLevel,InstanceTable "+
					"WHERE ImageLevel.sopinsuid=InstanceTable.imageuid "+
					" AND ImageLevel.serparent=?;";
			}
			else
			{
				qry="Select "+
					"ImageLevel.imanum,ImageLevel.col,ImageLevel.row,ImageLevel.Frames,ImageLevel.Label,"+
					"ImageLevel.sopinsuid,"+
					"InstanceTable.medium,InstanceTable.path "+
					"FROM ImageLevel,InstanceTable "+
					"WHERE ImageLevel.sopinsuid=InstanceTable.imageuid "+
					" AND ImageLevel.serparent=?;";
			}
			PreparedStatement stmt=con.prepareStatement(qry);
			stmt.setString(1,suid);
			if (stmt.execute())
			{
				ResultSet rs=stmt.getResultSet();
				rs.getMetaData().getColumnCount();
				while (rs.next())
				{
					String element;
					// pathindex points at the medium column, 5 in the short query and 7 in the
					// long one; the column after it is path.
					int pathindex=5;
					if ((inum_col==null)&&(frames_col==null))
					{
						element=ListFields.padField(rs.getString(1).trim(),6);
						element=element+ListFields.padField(rs.getString(2),5);
						element=element+ListFields.padField(rs.getString(3),5);
						// Blank Frames and Label keep later fields at their column ranges.
						element=element+ListFields.padField(null,5);
						element=element+ListFields.padField(null,32);
						element=element+ListFields.padField(rs.getString(4),100);
						pathindex=5;
					}
					else
					{
						element=ListFields.padField(rs.getString(1).trim(),6);
						element=element+ListFields.padField(rs.getString(2),5);
						element=element+ListFields.padField(rs.getString(3),5);
						element=element+ListFields.padField(rs.getString(4),5);
						element=element+ListFields.padField(rs.getString(5),32);
						element=element+ListFields.padField(rs.getString(6),100);
						pathindex=7;
					}
					String path=rs.getString(pathindex);
					if (path==null||(path.trim().length()<=0))
					{
						// Stores the path column, followed by the medium in brackets when medium
						// is non-blank: path "a/b.dcm" with medium "M1" gives "a/b.dcm[M1]".
						element=element+ListFields.padField(rs.getString(pathindex+1),320);
					}
					else
					{
						element=element+ListFields.padField(rs.getString(pathindex+1)+"["+path+"]",320);
					}
					addFixedElement(element);
				}
				try { rs.close(); } catch (Exception e) {}
				try { stmt.close(); } catch (Exception e) {}
			}
		}
		catch (Exception e)
		{
			// Any failure closes the connection and is rethrown as a QueryException.
			try { con.close(); } catch (Exception e1) {}
			throw new QueryException("sql statement failed",e);
		}
		try { con.close(); } catch (Exception e) {}
		// When no order has been chosen (0), rows are sorted by Image Number with order code 5.
		if (order==0)
		{
			order=5;
			orderField="Image Number";
		}
		setOrder(orderField,order,true);
	}

	/**
	 * Returns one URL: the trimmed Path field of the row at index.
	 */
	public String[] getDataURLs(int index)
	{
		String url=(String)getElementAt(index);
		url=getFields().getFieldValue(url,"Path").trim();
		String[] urls=new String[1];
		urls[0]=url;
		return urls;
	}

	public DataFile getDataFile(int index,ProgressInfo info)
	{
		String url=(String)getElementAt(index);
		url=getFields().getFieldValue(url,"Path").trim();
		DataFile file=null;
		try
		{
			file=ftpGetSOP(url,info);
		}
		catch (Exception e)
		{
			String l="getDataFile ftp failed:"+e;
			NCaseUI.trace("SQLImageList",l,2);
			TextFile tf=new TextFile();
			tf.setText("SQLImageList:"+l);
			file=tf;
		}
		return file;
	}

	public DataFile[] getDataFiles(int index,ProgressInfo info)
	{
		DataFile df=getDataFile(index,info);
		// Kept as a guard; getDataFile as written returns either the fetched file or the error
		// TextFile.
		if (df==null) return null;
		DataFile[] files=new DataFile[1];
		files[0]=df;
		return files;
	}
}
