package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

public class DicomCacheService extends DicomService 
	implements FilenameFilter, DataFileListener
{
	protected String db;

	protected boolean useStudyModality = false;
	protected boolean useStudyModalities = false;
	protected boolean useSeriesDate = false;
	protected boolean useProcedure = false;
	protected boolean useOtherIDs = false;

protected String findPath(String dir, String id) {
	return findPath(dir, id, 2);
}

protected String findPath(String dir, String id, int levels) {
	try {
		File f = new File(dir);
		if (id.equals(f.getName()))
			return f.toString();

		if (id.endsWith(f.getName())) {
			NCaseUI.trace("DicomCacheService", "findPath truncated uid "+id+" found "+f.getName(), 3);
			return f.toString();
		}
		
		if (! f.isDirectory()) return null;
		
		File[] flist = f.listFiles();
		for (int i=0;i<flist.length;i++) {
			if (!flist[i].isDirectory()) continue;
			if (levels < 0) continue;
			String s = findPath(flist[i].toString(), id, levels-1);
			if (s != null) return s;
		}
		
	}
	catch (Exception e) {
		return null;
	}
	return null;
}

protected String findFilePath(String dir, String id) {
	try {
		File f = new File(dir);
		if (! f.isDirectory()) return null;
		
		File[] flist = f.listFiles();
		for (int i=0;i<flist.length;i++) {
			if (flist[i].isDirectory()) continue;
			if (flist[i].getName().equals(id)) {
				return flist[i].toString();
			}

			if (id.endsWith(flist[i].getName())) {
				return flist[i].toString();
			}
			
			// try toggling .gz
			if (id.endsWith(".gz")) {
				id = id.substring(0, id.length()-3);
			}
			else {
				id += ".gz";
			}
			if (flist[i].getName().equals(id)) {
				return flist[i].toString();
			}

			if (id.endsWith(flist[i].getName())) {
				return flist[i].toString();
			}

		}
	}
	catch (Exception e) {
		return null;
	}
	return null;
}

protected int getNumPatStudies(String pid) {
	return 0;
}

protected int getNumSeries(String sid) {
	return 0;
}

protected int getNumPatSeries(String sid) {
	return 0;
}

protected int getNumImages(String sid) {
	return 0;
}
protected int getNumImages(String dir, String sid) {
	return 0;
}

protected int getNumPatImages(String sid) {
	return 0;
}


private String getPatientIdentifier(Connection conn, String pid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT PatNam,PatBirDat from PatientLevel WHERE PatId='").append(getSQLString(pid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				identifier = new StringBuffer(rs.getString("PatNam").replace('^',' ').trim()).append("+").append(rs.getInt("PatBirDat")).toString();
			}
			rs.close();
		}
	}
	catch (Exception e) {
		NCaseUI.trace("DicomCacheService", new StringBuffer("getPatientIdentifier failed:").append(e).toString(), 2);
	}
	try {stmt.close();}
	catch (Exception e) {}
	return identifier;
}
		

private String getStudyIdentifier(Connection conn, String pid, String sid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT StuID,PatParent from StudyLevel WHERE StuInsUID='").append(getSQLString(sid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				identifier = new StringBuffer(rs.getString("StuID").trim()).append("+").append(rs.getString("PatParent").trim()).toString();
			}
			rs.close();
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	try {stmt.close();}
	catch (Exception e) {}
	return identifier;
}
		
private String getSeriesIdentifier(Connection conn, String pid, String sid, String seid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT SerNum,SerDes,StuParent from SeriesLevel WHERE SerInsUID='").append(getSQLString(seid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				String serNum = rs.getString("SerNum").trim();
				String serDes = rs.getString("SerDes").trim();
				if ("null".equals(serDes)) serDes = "";
				String stuParent = rs.getString("StuParent").trim();
				identifier = new StringBuffer(serDes).append("+").append(serNum).append("+").append(stuParent).toString();
				rs.close();
			}
		}
	}
	catch (Exception e) {e.printStackTrace();}
	try {stmt.close(); }
	catch (Exception e) {}
	return identifier;
}
		
private String getImageIdentifier(Connection conn, String pid, String sid, String seid, String imid) {
	Statement stmt = null;
	String identifier = null;
	String sql1;
	try {
		stmt = conn.createStatement();
		sql1 = new StringBuffer("SELECT SerParent from ImageLevel WHERE SopInsUID='").append(getSQLString(imid)).append("';").toString();
		boolean success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs = stmt.getResultSet();
			if (rs.next()) {
				identifier = rs.getString("SerParent").trim();
			}
		}
	}
	catch (Exception e) {
		e.printStackTrace();
	}
	try {stmt.close();}
	catch (Exception e) {}
	return identifier;
}

protected String getPatientInsert(MessageItem msg, String key, String parent, String path) {
	String dob = msg.getString("[0x0010][0x0030]","0").trim();
	if (dob.length() < 1) dob = "0";
	try {
		Integer.parseInt(dob);
	}
	catch (Exception e) {
		String newDOB = NCaseUI.getNormalizedDate(dob, null);
		try {
		int i = Integer.parseInt(newDOB);
		} catch (Exception ei) {newDOB = "000000";}
		NCaseUI.trace("DicomCacheService", "getPatientInsert - DOB not a DICOM date - "+dob+" converted to "+newDOB, 3);
		dob = newDOB;
	}
	String tob = msg.getString("[0x0010][0x0032]","0").trim();
	if (tob.length() < 1) tob = "0";
	try {
		double d = new Double(tob).doubleValue();
	}
	catch (Exception e) {
		NCaseUI.trace("DicomCacheService", "getPatientInsert - Time of Birth not a time - "+tob, 3);
		tob = "0";
	}
	String name = msg.getName("[0x0010][0x0010]", "");
	if (name == null || "null".equals(name))
		name = "";
	int cpos = name.indexOf(",");
	if (cpos >= 0) name = name.substring(0,cpos);
	String sql = "INSERT into PatientLevel Values('"+getSQLString(escapeAllUnicode(name,true))+"',"+
			"'"+getSQLString(key)+"',"+dob+","+tob+","+
			"'"+getSQLString(msg, "[0x0010][0x0040]")+"',"+getNumPatStudies(key)+","+getNumPatSeries(key)+","+getNumPatImages(key)+","+
			msg.getInstanceDate()+","+msg.getInstanceTime()+","+
			"'"+path+"','"+parent+"',"+
			"'"+getPatientAttributes(msg)+"'";
	if (useOtherIDs) 
		sql = sql+",'"+getSQLString(msg.getName("[0x0010][0x1000]", ""))+"');";
	else
		sql = sql+");";
	return sql;
}

protected String getStudyInsert(MessageItem msg, String parent, String key, String patientPath, String path) {
	String date = msg.getString("[0x0008][0x0020]","0").trim();
	if (date.length() < 1) date = "0";
	try {
		Integer.parseInt(date);
	}
	catch (Exception e) {
		String newDate = NCaseUI.getNormalizedDate(date, null);
		try {
		int i = Integer.parseInt(newDate);
		} catch (Exception ei) {newDate = "000000";}
		NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study date: "+date+" converted to "+newDate, 3);
		date = newDate;
	}
	String time = msg.getString("[0x0008][0x0030]","0").trim();
	if (time.length() < 1) time = "0";
	try {
		Double d = Double.valueOf(time);
	}
	catch (Exception e) {
		String newTime = NCaseUI.getNormalizedTime(time);
		try {
		Double d = Double.valueOf(newTime);
		}catch (Exception ei) {newTime = "0";}
		NCaseUI.trace("DicomCacheService", "getStudyInsert bad Study time: "+time+" converted to "+newTime, 3);
		time = newTime;
	}

	String sql = "INSERT into StudyLevel Values("+date+","+time+","+
	"'"+getSQLString(msg, "[0x0008][0x0050]")+"',"+
	"'"+getSQLString(msg, "[0x0020][0x0010]")+"',"+
	"'"+key+"',"+
	"'"+getSQLString(msg.getName("[0x0008][0x0090]", ""))+"',"+
	"'"+getSQLString(msg, "[0x0008][0x1030]")+"',"+
	"'"+getSQLString(msg, "[0x0010][0x1010]")+"',"+
	"'"+getSQLString(msg, "[0x0010][0x1020]")+"',"+
	"'"+getSQLString(msg, "[0x0010][0x1030]")+"',"+
	getNumSeries(key)+","+getNumImages(key)+","+
	msg.getInstanceDate()+","+msg.getInstanceTime()+","+
	"'"+path+"',"+
	"'"+patientPath+"',"+
	"'"+getStudyAttributes(msg)+"',"+
	"'"+getSQLString(parent)+"'";
	if (useStudyModalities) {
		sql += ",'"+getSQLString(msg,"[0x0008][0x0060]")+"'"+
			",'"+getSQLString(msg,"[0x0008][0x0080]")+"'";
	}
	else if (useStudyModality) {
		sql += ",'"+getSQLString(msg,"[0x0008][0x0060]")+"'"+
			",'"+getSQLString(msg,"[0x0008][0x0080]")+"'";
	}
	if (useProcedure) {
		sql += ",'"+getSQLString(msg,"[0x0032][0x1060]")+"'";
	}
	sql += ");";
	return sql;
}

protected String getPatientAttributes(MessageItem msg) {
	return "---------";
}

protected String getStudyAttributes(MessageItem msg) {
	return "---------";
}

protected String getSeriesAttributes(MessageItem msg) {
	return "---------";
}

protected String getImageAttributes(MessageItem msg) {
	return "---------";
}

protected String getImageLabel(MessageItem msg) {
	// assume nuclear medicine specific
	
	String modality = msg.getString("[0x0008][0x0060]", "");
	
	if ("NM".equals(modality)) {
		String template = msg.getString("[0x0054][0x0400]");
		if (template != null) return template;
	}
	
	return msg.getString("[0x0020][0x4000]", "");
}

	protected String getSeriesInsert(MessageItem msg, String key, String parent, String patientPath, String studyPath) {
		String modality = getSQLString(msg.getString("[0x0008][0x0060]","OT").trim());
		String number = getSQLString(msg.getString("[0x0020][0x0011]","0").trim());
		
		String modstring;
		if (useSeriesDate) {
			String serDate = msg.getString("[0x0008][0x0021]","0");
			try {
				int d = Integer.parseInt(serDate);
			}
			catch (Exception e) {
				serDate = "0";
			}
			String serTime = msg.getString("[0x0008][0x0031]","");
			int iserTime = (int) NCaseUI.todToSecondsSinceMidnight(serTime);
			
			modstring = "INSERT into SeriesLevel Values('"+modality+"',"+
			"'"+number+"',"+
			"'"+parent+"',"+
			"'"+getSQLString(msg, "[0x0032][0x1060]")+"',"+
			"'"+getSQLString(msg, "[0x0008][0x103e]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x0015]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x5101]")+"',"+
			getNumImages(key, parent)+","+
			msg.getInstanceDate()+","+
			msg.getInstanceTime()+","+
			"'"+studyPath+"',"+
			"'"+patientPath+"',"+
			"'"+getSeriesAttributes(msg)+"',"+
			"'"+key+"',"+
			serDate+","+iserTime+
			");";
		}
		else {
			modstring = "INSERT into SeriesLevel Values('"+modality+"',"+
			"'"+number+"',"+
			"'"+parent+"',"+
			"'"+getSQLString(msg, "[0x0032][0x1060]")+"',"+
			"'"+getSQLString(msg, "[0x0008][0x103e]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x0015]")+"',"+
			"'"+getSQLString(msg, "[0x0018][0x5101]")+"',"+
			getNumImages(key, parent)+","+
			msg.getInstanceDate()+","+
			msg.getInstanceTime()+","+
			"'"+studyPath+"',"+
			"'"+patientPath+"',"+
			"'"+getSeriesAttributes(msg)+"',"+
			"'"+key+"'"+
			");";
		}
		return modstring;
	}

protected String getImageInsert(MessageItem msg, String key, String parent, String path) {
	String instance = getSQLString(msg.getString("[0x0020][0x0013]","1").trim());

	String sql =  "INSERT into ImageLevel Values('"+
	instance+"',"+
	"'"+getInstanceUID(msg)+"',"+
	"'"+getSQLString(msg, "[0x0008][0x0016]")+"',"+
	msg.getShort("[0x0028][0x0002]")+","+
	"'"+getSQLString(msg, "[0x0028][0x0004]")+"',"+
	msg.getShort("[0x0028][0x0010]")+","+
	msg.getShort("[0x0028][0x0011]")+","+
	msg.getShort("[0x0028][0x0100]")+","+
	msg.getShort("[0x0028][0x0101]")+","+
	msg.getShort("[0x0028][0x0103]")+","+
	"'"+getSQLString(msg, "[0x0020][0x0020]")+"',"+
	msg.getInstanceDate()+","+
	msg.getInstanceTime()+","+
	"'"+path+"',"+
	"'"+parent+"',"+
	"'"+getImageAttributes(msg)+"'"+
	",'"+key+"'";

	if (useOtherIDs) {
		String frames = msg.getString("[0x0028][0x0008]", "1").trim();
		try {
			Integer.parseInt(frames);
		}
		catch (Exception e) {
			frames = "1";
		}
		sql = sql+",'"+getSQLString(msg.getString("[0x0020][0x1041]",""))+"',"+
			frames+","+
			"'"+getSQLString(getImageLabel(msg))+"'";
	}
	
	sql = sql + ");";
	return sql;
}

private String getHostSpec() {
	String machine;
	try {
		machine =  InetAddress.getLocalHost().toString();
		int i1 = machine.indexOf("/");
		if (i1 > 0) {
			int i2 = machine.indexOf(".");
			if (i2 >= 0 && i2 < i1) machine = machine.substring(0,i2)+machine.substring(i1);
		}
	}
	catch (Exception e) {
		machine="localhost";
	}
	return machine;
}

protected String getInstanceInsert(MessageItem msg, String sopFile, String key, String seriesParent) {
	
	String machine = getHostSpec();
	
	String s = getSopFilePath(sopFile,msg);
	s = escapeBackslashes(s);
	if (s.length() > 255)
		NCaseUI.trace("DicomCacheService", "getInstanceInsert path length is "+s.length()+" (>255)", 2);
	
	String sql = "INSERT into InstanceTable Values('"+getInstanceUID(msg)+"',"+
	"'"+key+"',"+
	"'"+machine+"',"+
	"'"+s+"',"+
	msg.size()+","+
	"'"+seriesParent+"'"+
	");";
	
				  return sql;
}

protected static String getInstanceUID(MessageItem msg) {
	String id = msg.getUID( "[0x0008][0x0018]");
	if (id == null || !DicomDict.isUID(id)) {
		id = DicomDict.uniqueInstanceID(msg);
		msg.addString( "[0x0008][0x0018]", id);
	}
	return id;
	}

protected String getSopFilePath(String parent, MessageItem msg) {
	if (parent.indexOf(".dcm") > 0) return parent;
	String name = NCaseUI.uidToFilename(getInstanceUID(msg));
	if (doGzip)
		return parent + NCaseUI.getFileSeparator() + name+".gz";
	else
		return parent + NCaseUI.getFileSeparator() + name;
}

protected String getHdrFilePath(String parent, MessageItem msg) {
	int pos = parent.indexOf(".dcm");
	if (pos > 0) return parent.substring(0,pos)+".txt";
	String name = NCaseUI.uidToFilename(getInstanceUID(msg),"txt");
	return parent + NCaseUI.getFileSeparator() + name;
}
	
public boolean makeLocalDb() {
	System.out.println("DicomCacheService.makeLocalDb not implemented");
	return false;
}

public boolean checkDBVersion() {
	if (db == null) return false;
	boolean success1;
	String sql1;
	Statement stmt = null;
	Connection conn = null;
	boolean upgrade = false;
	boolean upgraded = false;
	try {
		conn = DriverManager.getConnection(db, 
			NCaseUI.getString("DicomService.storageuser","admin"),
			NCaseUI.getString("DicomService.storagepw", "CHANGE_ME")
			);
	}
	catch (Exception e) {
		return false;
	}
	
	// schema 1.1 has Label in ImageLevel
	try {
		boolean ub = true;
		stmt = conn.createStatement();
		sql1 = "SELECT * from ImageLevel WHERE SerParent='NOSUCHID';";
		success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs1 = stmt.getResultSet();
			try {
				int colno = rs1.findColumn("Label");
				if (colno >= 0)
					ub = false;
			}
			catch (Exception e) {
			}
			try{rs1.close();}catch(Exception e) {}
		}
		upgrade = ub;
	}
	catch (Exception e) {System.out.println("DICOM Db update check(1.1):"+ e);}
	try {stmt.close();}catch(Exception e){}
	if (upgrade) {
		System.out.println("DICOM Db update 1.1..." );
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE ImageLevel ADD (SliceLoc char(32));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add SliceLoc:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE ImageLevel ADD (Frames int);";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add Frames:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE ImageLevel ADD (Label char(64));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add Label:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE SeriesLevel ADD (SerDat int);";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add SerDat:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE SeriesLevel ADD (SerTim int);";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add SerTim:"+ e);}
		try {stmt.close();}catch(Exception e){}

		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE StudyLevel ADD (proc char(64));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add proc:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE PatientLevel ADD (OtherIDs char(255));";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Add OtherIDs:"+ e);}
		try {stmt.close();}catch(Exception e){}
	}
	

	// schema 1.2 renames Mod to Modality in SeriesLevel
	upgrade = false;
	try {
		boolean ub = true;
		stmt = conn.createStatement();
		sql1 = "SELECT * from SeriesLevel WHERE StuParent='NOSUCHID';";
		success1 = stmt.execute(sql1);
		if (success1) {
			ResultSet rs1 = stmt.getResultSet();
			try {
				int colno = rs1.findColumn("Modality");
				if (colno >= 0)
					ub = false;
			}
			catch (Exception e) {
			}
			try{rs1.close();}catch(Exception e) {}
		}
		upgrade = ub;
	}
	catch (Exception e) {System.out.println("DICOM Db update check(1.2):"+ e);}
	try {stmt.close();}catch(Exception e){}
	if (upgrade) {
		System.out.println("DICOM Db update 1.2..." );
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE SeriesLevel CHANGE Mod Modality char(16) NOT NULL;";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Change Mod->Modality:"+ e);}
		try {stmt.close();}catch(Exception e){}
		try {
			stmt = conn.createStatement();
			sql1 = "ALTER TABLE StudyLevel CHANGE Modality Modalities char(255) NOT NULL;";
			stmt.execute(sql1);
			upgraded = true;
		}
		catch (Exception e) {System.out.println("DICOM Db Change Modality->Modalities:"+ e);}
		try {stmt.close();}catch(Exception e){}
	}
	return upgraded;
}

}
