/*
 * Lists studies from a SQL database as fixed-width text rows, expands a study into its series
 * list, and deletes studies together with their image files. doQuery turns the query parameters
 * into WHERE clauses on a join of PatientLevel and StudyLevel. It picks one of three column sets,
 * depending on whether StudyLevel has Modalities and proc columns, and pads each result row to the
 * offsets in defaultFields. deleteEntry walks SeriesLevel, ImageLevel and InstanceTable for one
 * study, removing each image file through deleteSOP and ftpDeleteSOP before removing its rows,
 * then removes the series and study folders. Files are deleted on the local disk when the image
 * host or the database host is this machine, and over FTP otherwise.
 */
package ncase.query;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.QueryException;
import ncase.util.StringUtil;

/**
 * Each list element is one padded row string. deleteEntry, getExpansionInstance and getDataURLs
 * pass such a string to getFieldValue, with a name from defaultFieldNames, to read values such as
 * the Study UID back out of it.
 */
public class SQLStudyRootList extends SQLListModel {
    /**
     Query for a list of studies held in the SQL database
     */
    
    protected boolean useModality, useProcedure;
    /**
     * Set by the first doQuery once useModality and useProcedure have been probed, so the two
     * column checks run only once per instance.
     */
    private boolean determinedFields;
    
    /**
     * The names line up by position with defaultFields, and getFieldIndex and getFieldValue
     * lookups use these exact strings.
     */
    public static String[] defaultFieldNames = { "Patient Name", "Patient ID", "Study ID", "Modalities",
    "Accession Number", "Study Date", "Sex", "DOB", "Source","AEs","Study UID","Procedure","Referrer",
    "Study Description","Study Status","Study Time"  };
    /**
     * Inclusive start,end character ranges of each column in a padded row. Each width equals the
     * padField width doQuery uses in the same position: "0,29" is the 30-character name, "30,61"
     * the 32-character patient ID, and the last range ends at 468 after the 12-character study
     * time.
     */
    public static String[] defaultFields = {  "0,29","30,61","62,81", "82,91", "92,111", "112,121","122,125","126,136", "137,186","187,226", "227,326", "327,346", "347,376", "377,440", "441,456", "457,468"  };
    
    /**
     * Passes null parameters to the two-argument parent constructor; the other two constructors
     * forward the given table and element flag.
     */
    public SQLStudyRootList(String dbURL) {
        super(dbURL, null);
    }
    public SQLStudyRootList(String dbURL, Hashtable params) {
        super(dbURL, params, false);
    }
    public SQLStudyRootList(String dbURL, Hashtable params, boolean element) {
        super(dbURL, params, element);
    }
    
    public String getQueryProcess() { return "sql-study-root"; }
    public int getLevel() { return 2; }
    /**
     * Asks dbResultContainsField whether a StudyLevel select, filtered on a fixed PatParent value,
     * has a Modalities column. doQuery stores the answer in useModality and uses it to choose the
     * column set.
     */
    protected boolean usesModality() {
        return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';","Modalities");
    }
    /**
     * Same probe for the proc column; its result, kept in useProcedure, decides whether the
     * procedure filter and column are used.
     */
    protected boolean usesProcedure() {
        return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';","proc");
    }
    public boolean isStudyList() { return true; }
    public boolean isExpandable() { return true; }
    /**
     * Sets up the sixteen default columns, then shows or hides some of them from service options.
     * The second argument is the value used when the option is absent, so Study UID, Source and
     * Study Status start hidden and the seven other columns adjusted here start shown.
     */
    public void initFields() {
        initFields(defaultFields,defaultFieldNames);
        // Adjust fields based on service settings
        fields.setFieldVisible(fields.getFieldIndex("Study UID"),getServiceOptionBoolean("Show.studyuid",false));
        fields.setFieldVisible(fields.getFieldIndex("Accession Number"),getServiceOptionBoolean("Show.accession",true));
        fields.setFieldVisible(fields.getFieldIndex("Sex"),getServiceOptionBoolean("Query.sex",true));
        fields.setFieldVisible(fields.getFieldIndex("Modalities"),getServiceOptionBoolean("Query.modality",true));
        fields.setFieldVisible(fields.getFieldIndex("Source"),getServiceOptionBoolean("Query.source",false));
        fields.setFieldVisible(fields.getFieldIndex("Procedure"),getServiceOptionBoolean("Query.procedure",true));
        fields.setFieldVisible(fields.getFieldIndex("Referrer"),getServiceOptionBoolean("Query.referrer",true));
        fields.setFieldVisible(fields.getFieldIndex("Study Description"),getServiceOptionBoolean("Query.studydes",true));
        fields.setFieldVisible(fields.getFieldIndex("Study Status"),getServiceOptionBoolean("Query.studystate",false));
        fields.setFieldVisible(fields.getFieldIndex("Study Time"),getServiceOptionBoolean("Query.studytime",true));
    }
    /**
     * Only PatientTreeNode nodes are expanded. The node's text is used as a list row to build the
     * series list that is handed to expanding.
     */
    public void expand(DefaultMutableTreeNode node, int level) {
        if(!(node instanceof PatientTreeNode))
            return;
        PatientTreeNode ptnode = (PatientTreeNode)node;
        SQLSeriesList series = (SQLSeriesList)getExpansionInstance(ptnode.toString());
        expanding(series, ptnode, level);
    }
    /**
     * Starts from getParamsCopy() and adds the Study UID of the row when the row has one. The
     * series list gets this list's database URL, proxy, login, services and name.
     */
    public QueryListModel getExpansionInstance(String entry) {
        Hashtable params = getParamsCopy();
        String stuid = getFields().getFieldValue(entry,"Study UID");
        // Without a Study UID, the series query runs with the inherited parameters only.
        if(stuid!=null)
            params.put("[0x0020][0x000d]", stuid);
        SQLSeriesList series = new SQLSeriesList(getLastQuery(), params);
        series.setProxy(getProxy());
        series.setLogin(login);
        series.setServices(services);
        series.setName(getName());
        return series;
    }
    /**
     * Returns without action for every node, whatever its type.
     */
    public void nodeCreated(DefaultMutableTreeNode node) {
        if(!(node instanceof PatientTreeNode))
            return;
    }
    /**
     * Returns the same three tags whatever the study flag is.
     */
    public String[] getParameterNames(boolean study) {
        return new String[] { "[0x0008][0x2111]", "[0x0010][0x0020]", "[0x0010][0x0010]" };
    }
    /**
     * Deletion is allowed only for a login named "admin", compared without case; every other user
     * gets false for every row.
     */
    public boolean isDeletable(String entry) {
        if( "admin".equalsIgnoreCase(getLoginName()) )
        	return true;
        return false;
    }
    /**
     * Holds getLock() for the whole removal, so no other code synchronized on that lock runs in
     * between. Rows go child first: each image file with its InstanceTable and ImageLevel rows,
     * then the SeriesLevel row and the series folder, then the StudyLevel row and the study
     * folder. Any failure closes the connection and surfaces as a QueryException.
     */
    public void deleteEntry(String entry) throws QueryException {
        String studyuid = fields.getFieldValue(entry,"Study UID");
        String patid = fields.getFieldValue(entry,"Patient ID");
        synchronized(getLock()) {
            Connection conn = null;
            String deleteURL = null;
            String deleteDir = null;
            try {
                
                // lastQuery holds the JDBC URL of the last query, so the delete uses the same
                // database and credentials as the listing.
                conn = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
                PreparedStatement stmt = conn.prepareStatement("Select serinsuid FROM SeriesLevel where stuparent=?");
                stmt.setString(1, studyuid);
                // execute() returns true only when a result set is produced; otherwise no series
                // are visited, but the study row is still deleted below.
                if( stmt.execute()) {
                    ResultSet rs = stmt.getResultSet();
                    while (rs.next()) {
                        String serUid = rs.getString("serinsuid");
                        // Delete images associated with series
                        PreparedStatement stmt2 = conn.prepareStatement("Select sopinsuid FROM ImageLevel where serparent=?");
                        stmt2.setString(1, serUid);
                        if(stmt2.execute()) {
                            ResultSet rs2 = stmt2.getResultSet();
                            while(rs2.next()) {
                                String sopuid = rs2.getString("sopinsuid");
                                deleteURL = deleteSOP(conn, sopuid); // Might return a file path, in which case s/b able to delete parent
                            }
                            rs2.close();
                            stmt2.close();
                        }
                        stmt2 = conn.prepareStatement("Delete FROM SeriesLevel where serinsuid=?");
                        stmt2.setString(1, serUid);
                        stmt2.execute();
                        stmt2.close();
                        // deleteURL holds the parent folder returned for the last image deleted,
                        // so delDir=true removes that folder and anything left in it.
                        if(deleteURL!=null)
                            ftpDeleteSOP(deleteURL, true);
                    }
                    rs.close();
                    stmt.close();
                }

                // Delete the study
                PreparedStatement stmt2 = conn.prepareStatement("Delete FROM StudyLevel where stuinsuid=?");
                stmt2.setString(1, studyuid);
                stmt2.execute();
                stmt2.close();
                
                // Removing the last segment of the series folder gives the study folder, which is
                // removed recursively. A trailing '\' wins over '/' when it comes later in the
                // string. Any "[medium]" suffix is kept on the study folder.
                if(deleteURL!=null) {
                    String medium = "";
                    String dirURL = deleteURL;
                    // Example: deleteURL "/img/ST1/SE1[m]" gives medium "[m]", dirURL
                    // "/img/ST1/SE1" and deleteDir "/img/ST1[m]". mpos must be above 0, so a '['
                    // at the very start is not taken as a medium.
                    int mpos = deleteURL.lastIndexOf("[");
                    if(mpos > 0) {
                        medium = deleteURL.substring(mpos);
                        dirURL = deleteURL.substring(0, mpos).trim();
                    }
                    int loc = dirURL.lastIndexOf("/");
                    String delim = "/";
                    if(dirURL.lastIndexOf("\\")>loc)
                        delim = "\\";
                    deleteDir = dirURL.substring(0, dirURL.lastIndexOf(delim)) + medium;
                    ftpDeleteSOP(deleteDir, true);
                }

                // Only checks whether a study row still names this patient; nothing is done with
                // the answer, and the PatientLevel row is left as it is.
                stmt2 = conn.prepareStatement("Select stuinsuid FROM StudyLevel where patparent=?");
                stmt2.setString(1, patid);
                if(stmt2.execute()) {
                    ResultSet rs2 = stmt2.getResultSet();
                    if( rs2.next() ) {
                        // There are still studies for this patient
                    }
                    rs2.close();
                    stmt2.close();
                }
            }
            catch(Exception ex) {
                // conn is still null if getConnection failed. The nested catch absorbs that along
                // with any close error, so the original exception is the one reported.
                try {
                    conn.close();
                }
                catch(Exception closeEx) {
                    // Ignore
                }
                throw new QueryException("SQLStudyRootList delete Exception:"+ex);
            }
            try {
                conn.close();
            }
            catch(Exception ex) {
                // Ignore
            }
        }
    }
    /**
     * Deletes a single item without recursing; the two-argument form can remove a whole remote
     * folder.
     */
    private String ftpDeleteSOP(String path) throws QueryException {
    	return ftpDeleteSOP(path, false);
    }
    private String ftpDeleteSOP(String path, boolean delDir) throws QueryException {
        FTPClient ftp = null;
        String host = "localhost";
        try {
            String dburl = getLastQuery();
            int start = dburl.indexOf("://")+3;
            int vend = dburl.indexOf("/",start);
            int end = dburl.indexOf(":",start);
            if(end>0 && end<vend)
                vend = end;
            host = dburl.substring(start,vend);
        }
        catch(Exception e) {
            NCaseUI.trace("SQLStudyRootList","ftpDeleteSOP - no host",2);
            throw new QueryException("SQLStudyRootList.ftpDeleteSOP: no host",e);
        }
        
        String localhost = "";
        try {
            // InetAddress.toString gives "name/address"; keeping the part after '/' leaves the
            // address text, which is compared with the image host below. A failure falls back to
            // "localhost".
            localhost = InetAddress.getLocalHost().toString();
            int slash = localhost.indexOf("/");
            if(slash>=0)
                localhost = localhost.substring(slash+1);
        }
        catch(Exception e) {
            localhost="localhost";
        }
        
        String imageHost = null;
        String imagePath = null;
        int pos = path.lastIndexOf("[");
        if(pos > 0) {
            String apath = path.substring(pos+1,path.lastIndexOf("]")).trim();
            int apos = apath.lastIndexOf("/");
            if(apos>=0) {
                imageHost = apath.substring(apos+1);
                imagePath = apath.substring(0,apos);
            }
            else {
                imageHost = apath;
                imagePath = imageHost;
            }
            // When the host differs from this machine's address, NCaseUI.getLocalNAT supplies the
            // host name used from here on.
            if(!localhost.equals(imageHost)) { // maybe it's the local NAT
                imageHost = NCaseUI.getLocalNAT(imageHost);
            }
            path = path.substring(0,pos).trim();
        }
        
        // Whichever of '/' or '\' comes later picks the separator, so both path styles split. For
        // "D:\img\ST1\SE1\IM1.dcm", name is "IM1.dcm", patient is "D:\img\ST1\SE1", seriesName is
        // "SE1", studyName is "ST1" and study is "ST1\SE1\IM1.dcm". The path needs at least two
        // separators, or a substring call throws.
        String slash = "/";
        int sloc = path.lastIndexOf("/");
        if(path.lastIndexOf("\\")>sloc)
            slash = "\\";
        int loc = path.lastIndexOf(slash);
        String name = path.substring(loc+1);
        String patient = path.substring(0, path.length()-(name.length()+1));
        loc = patient.lastIndexOf(slash);
        String seriesName = patient.substring(loc+1);
        String studyPath = patient.substring(0, patient.length()-(seriesName.length()+1));
        loc = studyPath.lastIndexOf(slash);
        String studyName = studyPath.substring(loc+1);
        String study = studyName+slash+seriesName+slash+name;
        String deleteDir = null;
        // The file is deleted on the local disk when the bracketed host equals this machine's
        // address, or when there is no bracket and the database host is literally "localhost". All
        // other cases go over FTP.
        if((imageHost!=null && imageHost.equals(localhost)) || (imageHost==null && "localhost".equalsIgnoreCase(host)) ) {
            try {
                File f = new File(path);
                deleteDir = f.getParent();
                // A false return still counts as success when the item is already gone; only an
                // item that still exists raises QueryException.
                if( !f.delete() ) {
                    if(f.exists()) {
                        // Could not delete
                        throw new QueryException("SQLStudyRootList delete dcm failed:"+path);
                    }
                }
            }
            catch(Exception e) {
                throw new QueryException("SQLStudyRootList: ftpDeleteSOP - local",e);
            }
            return deleteDir;
        }
        else {
            // With no bracketed host, the FTP server is the database host.
            if((imageHost==null || !imageHost.equals(host)) && imageHost==null)
                imageHost=host;
            if(ftp==null) {
                ftp = openFTP(imageHost);
            }
            try {
                // deleteDir is taken before the drive letter is stripped, so the returned folder
                // keeps its original form, such as "D:\img\ST1\SE1".
                deleteDir = path.substring(0, path.lastIndexOf(slash));
                String delname = "study"+slash+study;
                try {
                    int ii=0;
                    // A ':' at index 1 or 2 is read as a drive letter, so "D:\img\ST1\SE1" becomes
                    // "/img/ST1/SE1" for the FTP server.
                    int loc2 = path.indexOf(":");
                    if(loc2>0 && loc2<3) {
                        // "Remote" path includes drive letter
                        path = path.substring(loc2+1).replace('\\','/');
                    }
                    if(delDir)
                    	removeFTPDir(ftp,path);
                    else
                    	ftp.delete(path);
                }
                catch(Exception e) {
                    // If the full path fails, the same item is tried as a relative path made of
                    // "study" plus the last three path parts, e.g. "study\ST1\SE1\IM1.dcm".
                    int ii=0;
                    if(delDir)
                    	removeFTPDir(ftp,delname);
                    else
                    	ftp.delete(delname);
                }
            }
            catch(Exception e) {
                try {
                    ftp.quit();
                }
                catch(Exception ex) { }
                // Errors whose text says the item is absent are treated as already deleted and
                // return deleteDir; others are traced and rethrown. The session is closed in both
                // cases.
                if(e.toString().indexOf("No such file")>=0 || e.toString().indexOf("No files found")>=0) {
                    // Ignore
                    return deleteDir;
                }
                else {
                    NCaseUI.trace("SQLStudyRootList","ftpDeleteSOP - FTP exception="+e, 2);
                    throw new QueryException("SQLStudyRootList: ftpDeleteSOP",e);
                }
            }
            // The session is also closed after a successful delete, and errors from quit are
            // ignored.
            try {
                ftp.quit();
            }
            catch(Exception e) { }
        }
        return deleteDir;
    }
    /**
     * Empties a remote folder depth first, then removes it. A listing error is traced unless it
     * reports "No files found", and the folder is still passed to rmdir. Each listed name is
     * passed to delete as returned. An FTPException saying "Is a directory" recurses into that
     * entry, other FTPExceptions are passed over, and IOExceptions propagate.
     */
    private void removeFTPDir(FTPClient ftp, String path) throws FTPException, IOException {
        String list[] = null;
        try {
            list = ftp.dir(path);
        }
        catch(Exception e) {
            if(e.toString().indexOf("No files found")<0)
                NCaseUI.trace("SQLStudyRootList","removeFTPDir - Could not stat dir<"+path+"> FTP exception="+e, 2);
        }
        if(list!=null) {
            // Remove the directory contents
            for(int ii=0; ii<list.length; ii++) {
                try {
                    ftp.delete(list[ii]);
                }
                catch(FTPException ex) {
                    if(ex.toString().indexOf("Is a directory")>=0) {
                        // Recursive delete
                        removeFTPDir(ftp, list[ii]);
                    }
                }
            }
        }
        // Delete the directory
        ftp.rmdir(path);
    }
    /**
     * A SOP UID can have several InstanceTable rows, and each one's file is deleted before its
     * rows are removed. When a file delete throws, the rows of that SOP stay in the table. The
     * return value is the parent folder of the last file deleted, followed by "[medium]" when the
     * row has a medium, or null if no row exists.
     */
    private String deleteSOP(Connection conn, String sopUID) throws QueryException {
        String deletePath=null;
        try {
            PreparedStatement stmt = conn.prepareStatement("Select medium,path FROM InstanceTable where imageUID=?");
            stmt.setString(1, sopUID);
            if( stmt.execute()) {
                ResultSet rs = stmt.getResultSet();
                while (rs.next()) {
                    String medium = rs.getString("medium");
                    String path = rs.getString("path");
                    // Delete image
                    if( medium!=null && medium.length()>0 ) { 
                        // ftpDeleteSOP gets the medium in brackets so it can find the image host,
                        // and it returns the bare parent folder. "[medium]" is then added back,
                        // e.g. "/img/ST1/SE1[m]", for deleteEntry to split again.
                        deletePath = ftpDeleteSOP(path+"["+medium+"]")+"["+medium+"]";
                    }
                    else {
                        deletePath = ftpDeleteSOP(path);
                    }
                    PreparedStatement stmt2 = conn.prepareStatement("Delete FROM InstanceTable where ImageUID=?");
                    stmt2.setString(1, sopUID);
                    stmt2.execute();
                    stmt2.close();
                    stmt2 = conn.prepareStatement("Delete FROM ImageLevel where sopinsuid=?");
                    stmt2.setString(1, sopUID);
                    stmt2.execute();
                    stmt2.close();
                }
                rs.close();
                stmt.close();
            }
        }
        catch(Exception e) {
            throw new QueryException("SQLStudyRootList.deleteSOP",e);
        }
        return deletePath;
    }
    /**
     * Builds and runs one study query from the current parameters and fills the list with padded
     * rows, moving percentThru through 0, 1, 90 and 100. The column probes run on the first call
     * only. Each parameter is read by tag and reduced to "" when it is null, blank or the text
     * "null"; the two date tags also treat a lone "-" as empty.
     */
    public void doQuery(String dbURL) throws QueryException {
        if( !determinedFields ) {
            useModality = usesModality();
            useProcedure = usesProcedure();
            determinedFields = true;
        }
        percentThru = 0;
        setUpdating(true);
        removeAllElements();
        setQuery(dbURL);
        String mrn =  getParameter("[0x0010][0x0020]");
        if(mrn==null || mrn.equals("null") || mrn.trim().length()==0)
            mrn="";
        String name =  getParameter("[0x0010][0x0010]");
        if(name==null || name.equals("null") || name.trim().length()==0)
            name="";
        String dob = getParameter("[0x0010][0x0030]");
        if(dob==null || dob.equals("null") || dob.equals("-") || dob.trim().length()==0)
            dob="";
        String sdate = getParameter("[0x0008][0x0020]");
        if(sdate==null || sdate.equals("null") || sdate.equals("-") || sdate.trim().length()==0)
            sdate="";
        String sid = getParameter("[0x0020][0x0010]");
        if(sid==null || sid.equals("null") || sid.trim().length()==0)
            sid="";
        String acn =  getParameter("[0x0008][0x0050]");
        if(acn==null || acn.equals("null") || acn.trim().length()==0)
            acn="";
        // When the first modality tag is empty, the second one is used instead.
        String modality =  getParameter("[0x0008][0x0061]");
        if(modality==null || modality.equals("null") || modality.trim().length()==0) {
        	modality =  getParameter("[0x0008][0x0060]");
        	if(modality==null || modality.equals("null") || modality.trim().length()==0)
        		modality = "";
        }
        String des = getParameter("[0x0008][0x1030]");
        if(des==null || des.equals("null") || des.trim().length()==0)
            des = "";
        String priv = getParameter("[0x0032][0x000a]");
        if(priv==null || priv.equals("null") || priv.trim().length()==0)
        	priv = "";
        String studytime = getParameter("[0x0008][0x0030]");
        if(studytime==null || studytime.equals("null") || studytime.trim().length()==0)
            studytime="";
        String proc =  getParameter("[0x0032][0x1060]");
        if(proc==null || proc.equals("null") || proc.trim().length()==0)
            proc = "";
        String ref =  getParameter("[0x0008][0x0090]");
        if(ref==null || ref.equals("null") || ref.trim().length()==0)
            ref = "";
        String stuinsuid = getParameter("[0x0020][0x000d]");
        if(stuinsuid==null || stuinsuid.equals("null") || stuinsuid.trim().length()==0)
            stuinsuid = "";
        String modality_source =  getParameter("[0x0008][0x0080]");
        if(modality_source==null || modality_source.equals("null") || modality_source.trim().length()==0)
            modality_source = "";
        String owner = getParameter("[0x0000][0x1030]");
        if(owner==null || owner.equals("null") || owner.trim().length()==0) {
            // Fall back to an alternate tag
        	owner = getParameter("[0x0040][0x0241]");
        	if(owner==null || owner.equals("null") || owner.trim().length()==0)
        		owner = "";
        }
        String groupName = getParameter("[0x0000][0x0600]");
        if(groupName==null || groupName.equals("null") || groupName.trim().length()==0) {
            // Fall back to an alternate tag
        	groupName = getParameter("[0x0008][0x0054]");
        	if(groupName==null || groupName.equals("null") || groupName.trim().length()==0)
        		groupName = "";
        }

        Connection conn = null;
        try {
            conn = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
            Statement stmt = conn.createStatement();
            percentThru = 1;
            String query = "";
            // PostgreSQL has no REGEXP: its regular expression match takes the pattern as a parameter.
            boolean pg = lastQuery.startsWith("jdbc:postgresql");
            // Values bound to "?" placeholders, kept in the order the placeholders are appended:
            // referrer first, then modality.
            Vector patterns = new Vector();
            if( mrn.length() > 0 ) {
            	// '*' wildcards become SQL '%' after StringUtil.getEscString is applied to the
            	// value, so "SMITH*" gives LIKE 'SMITH%'.
            	query += " AND PatientLevel.PatID LIKE '"+StringUtil.getEscString(mrn).replace('*','%')+"'";
            }
            if( name.length() > 0 ) {
            	// Both the column and the value are upper-cased, so the name match ignores case.
            	query += " AND UPPER( PatientLevel.PatNam ) LIKE '"+StringUtil.getEscString(name).replace('*','%').toUpperCase()+"'";
            }
            if( dob.length() > 0 ) {
            	// The normalized date must parse as an int to be used, and it is then compared as
            	// a bare number; a result of "19700131" adds PatBirDat=19700131. Anything else is
            	// traced and dropped, leaving the birth date unfiltered.
            	String normDob = NCaseUI.getNormalizedDate(dob, null);
            	// Validate it as a number
            	try {
            		int dnum = Integer.parseInt(normDob);
            		query += " AND PatientLevel.PatBirDat="+normDob;
            	}
            	catch(Exception e) {
            		NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid DOB="+dob+" Ignored", 3);
            	}
            }
            if( acn.length() > 0 ) {
            	query += " AND StudyLevel.accnum LIKE '"+StringUtil.getEscString(acn).replace('*','%')+"'";
            }
            if( owner.length() > 0 ) {
            	query += " AND StudyLevel.Owner LIKE '"+StringUtil.getEscString(owner).replace('*','%')+"'";
            }
            if( groupName.length() > 0 ) {
            	query += " AND StudyLevel.GroupName LIKE '"+StringUtil.getEscString(groupName).replace('*','%')+"'";
            }
            if( stuinsuid.length() > 0 ) {
            	query += " AND StudyLevel.StuInsUID LIKE '"+StringUtil.getEscString(stuinsuid).replace('*','%')+"'";
            }
            if( des.length() > 0 ) {
            	query += " AND StudyLevel.StuDes LIKE '"+StringUtil.getEscString(des).replace('*','%')+"'";
            }
            if( priv.length() > 0 ) {
            	query += " AND StudyLevel.Priv LIKE '"+StringUtil.getEscString(priv).replace('*','%')+"'";
            }
            if( ref.length() > 0 ) {
            	// A '|' past the first character switches to a regular expression, with each '*'
            	// turned into ".*" by processRegexp. PostgreSQL gets a case-insensitive ~* match
            	// bound as a parameter; other databases get a REGEXP literal.
            	if( ref.indexOf("|") > 0 && pg ) {
            		query += " AND StudyLevel.RefPhyNam ~* ?";
            		patterns.addElement(processRegexp(ref));
            	}
            	else if( ref.indexOf("|") > 0 ) {
            		query += " AND StudyLevel.RefPhyNam REGEXP '"+processRegexp(StringUtil.getEscString(ref))+"'";
            	}
            	else
            		query += " AND StudyLevel.RefPhyNam LIKE '"+StringUtil.getEscString(ref).replace('*','%')+"'";
            }
            // Modality and source filters need the Modalities column found by usesModality;
            // without it they are dropped. A modality with no '|' and no '*' must equal the column
            // exactly, upper-cased, so "ct" becomes Modalities='CT'.
            if( useModality ) {
            	if( modality.length() > 0 ) {
            		if( modality.indexOf("|") > 0 && pg ) {
            			query += " AND StudyLevel.Modalities ~* ?";
            			patterns.addElement(processRegexp(modality).toUpperCase());
            		}
            		else if( modality.indexOf("|") > 0 ) {
            			query += " AND StudyLevel.Modalities REGEXP '"+processRegexp(StringUtil.getEscString(modality)).toUpperCase()+"'";
            		}
            		else if( modality.indexOf("*")>=0 ) {
            			query += " AND StudyLevel.Modalities LIKE '"+StringUtil.getEscString(modality).replace('*','%').toUpperCase()+"'";
            		}
            		else
            			query += " AND StudyLevel.Modalities='"+StringUtil.getEscString(modality).toUpperCase()+"'";
            	}
            	if( modality_source.length() > 0 ) {
            		// The source value is wrapped in '%' on both sides and compared upper-cased,
            		// so "ward" matches any source that contains "WARD".
            		query += " AND UPPER( StudyLevel.source ) LIKE '%"+StringUtil.getEscString(modality_source).replace('*','%').toUpperCase()+"%'";
            	}
            }
            // Procedure is matched as a substring, and only when the proc column exists.
            if( useProcedure && proc.length() > 0 ) {
            	query += " AND StudyLevel.proc LIKE '%"+StringUtil.getEscString(proc).replace('*','%').toUpperCase()+"%'";
            }
            if( sid.length() > 0 ) {
            	query += " AND StudyLevel.stuid LIKE '"+StringUtil.getEscString(sid).replace('*','%')+"'";
            }
            if( sdate.length() > 0 ) {
            	// A '-' marks a range: "20200101-20201231" adds studat>=20200101 and
            	// studat<=20201231, and "-20201231" sets only the end. "20200101-" yields one
            	// token, so the second nextToken throws and end stays "". Each bound must pass
            	// isNumericValue, or it is traced and skipped.
            	if( sdate.indexOf("-") >= 0) {
            		// a range
            		String start="";
            		String end="";
            		try {
            			StringTokenizer stor = new StringTokenizer(sdate,"-");
            			if(!sdate.trim().startsWith("-"))
            				start= stor.nextToken().trim();
            			end = stor.nextToken().trim();
            		}
            		catch(Exception e) {
            			// Missing bound
            		}
            		if(start.length()>0) {
            			if(isNumericValue(start))
        					query += " AND StudyLevel.studat >="+start;
            			else
            				NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid study date="+start+" Ignored", 3);
            		}
            		if(end.length()>0) {
            			if(isNumericValue(end))
        					query += " AND StudyLevel.studat <="+end;
            			else
            				NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid study date="+end+" Ignored", 3);
            		}
            	}
            	else {
            		if(isNumericValue(sdate.trim()))
            			query += " AND StudyLevel.studat="+sdate.trim();
            		else
            			NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid study date="+sdate+" Ignored", 3);
            	}
            }
            if( studytime.length() > 0 ) {
            	// Range bounds are split at the first '-', passed through
            	// NCaseUI.getNormalizedTime, right-padded with zeros and cut to six characters, so
            	// "0930" becomes 093000. A single time is used as typed, without padding.
            	int dash=-1;
            	if( (dash = studytime.indexOf("-")) >= 0) {
            		// a range
            		String start = NCaseUI.getNormalizedTime(studytime.substring(0,dash));
            		if(start.length()>0) {
            			String teststart = (start+"000000").substring(0, 6);
            			if(isNumericValue(teststart))
        					query += " AND StudyLevel.StuTim >="+teststart;
            			else
            				NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid study time="+start+" Ignored", 3);
            		}
            		String end = NCaseUI.getNormalizedTime(studytime.substring(dash+1));
            		if(end.length()>0) {
            			String testend = (end+"000000").substring(0, 6);
            			if(isNumericValue(testend))
        					query += " AND StudyLevel.StuTim <="+testend;
            			else
            				NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid study time="+end+" Ignored", 3);
            		}
            	}
            	else {
            		if(isNumericValue(studytime.trim()))
            			query += " AND StudyLevel.StuTim="+studytime.trim();
            		else
            			NCaseUI.trace("SQLStudyRootList", "doQuery: Invalid study time="+studytime+" Ignored", 3);
            	}
                
            }
            // The filters are appended after the join condition, each starting with " AND". The
            // three column lists have 17, 16 and 14 columns. proc is selected only when both
            // probed columns exist, so a schema with proc but no Modalities uses the 14-column
            // list.
            if(useProcedure && useModality) {
                query = "Select PatientLevel.patnam,PatientLevel.patid,StudyLevel.stuid,StudyLevel.Modalities,StudyLevel.accnum,StudyLevel.studat,PatientLevel.patsex,PatientLevel.patbirdat,StudyLevel.source,StudyLevel.GroupName,StudyLevel.Owner,StudyLevel.stuinsuid,StudyLevel.proc,StudyLevel.RefPhyNam,StudyLevel.StuDes,StudyLevel.Priv,StudyLevel.StuTim FROM PatientLevel,StudyLevel WHERE StudyLevel.patparent=PatientLevel.patid" +
                query + " ORDER BY PatientLevel.patnam;";
            }
            else if(useModality) {
                query = "Select PatientLevel.patnam,PatientLevel.patid,StudyLevel.stuid,StudyLevel.Modalities,StudyLevel.accnum,StudyLevel.studat,PatientLevel.patsex,PatientLevel.patbirdat,StudyLevel.source,StudyLevel.GroupName,StudyLevel.Owner,StudyLevel.stuinsuid,StudyLevel.RefPhyNam,StudyLevel.StuDes,StudyLevel.Priv,StudyLevel.StuTim FROM PatientLevel,StudyLevel WHERE StudyLevel.patparent=PatientLevel.patid" +
                query + " ORDER BY PatientLevel.patnam;";
            }
            else {
                query = "Select PatientLevel.patnam,PatientLevel.patid,StudyLevel.stuid,StudyLevel.accnum,StudyLevel.studat,PatientLevel.patsex,PatientLevel.patbirdat,StudyLevel.GroupName,StudyLevel.Owner,StudyLevel.stuinsuid,StudyLevel.RefPhyNam,StudyLevel.StuDes,StudyLevel.Priv,StudyLevel.StuTim FROM PatientLevel,StudyLevel WHERE StudyLevel.patparent=PatientLevel.patid" +
                query + " ORDER BY PatientLevel.patnam;";
            }
            // With bound patterns, the plain Statement is replaced by a PreparedStatement of the
            // same text; the execute call below picks the matching form.
            if( patterns.size() > 0 ) {
            	stmt.close();
            	stmt = conn.prepareStatement(query);
            	for( int p=0; p<patterns.size(); p++ )
            		((PreparedStatement)stmt).setString(p+1, (String)patterns.elementAt(p));
            }
            // A maxQueryResults above zero is both the fetch size and the row cap checked in the
            // loop; zero or less leaves the row count unlimited.
            if( maxQueryResults>0 ) {
            	stmt.setFetchSize( maxQueryResults );
            }
            // When execute reports no result set, the list stays empty.
            if( (stmt instanceof PreparedStatement) ? ((PreparedStatement)stmt).execute() : stmt.execute(query)) {
                percentThru = 90;
                ResultSet rs = stmt.getResultSet();
                int cols = rs.getMetaData().getColumnCount();
                int rows=0;
                while (rs.next()) {
                    rows++;
                    String pname = NCaseUI.fromUnicode(rs.getString(1));
                    String padded;
                    // Each branch emits the same sixteen padded slots in defaultFields order.
                    // Columns this schema lacks are passed as null with the same width, and
                    // GroupName and Owner share the 40-wide AEs slot as "group/owner". The last
                    // selected column, 17th, 16th or 14th, is the study time and goes through
                    // getDecimalTime.
                    if(useProcedure && useModality) {
                        padded = ListFields.padField(pname,  30) + ListFields.padField(rs.getString(2),32) + ListFields.padField(rs.getString(3),20)
                        + ListFields.padField(rs.getString(4),10) + ListFields.padField(rs.getString(5),20) + ListFields.padField(rs.getString(6),10)
                        + ListFields.padField(rs.getString(7),4) + ListFields.padField(rs.getString(8),11) + ListFields.padField(rs.getString(9),50)
                        + ListFields.padField(rs.getString(10)+"/" + rs.getString(11),40)  + ListFields.padField(rs.getString(12),100) + ListFields.padField(rs.getString(13),20) + ListFields.padField(rs.getString(14),30) + ListFields.padField(rs.getString(15),64) + ListFields.padField(rs.getString(16),16) + ListFields.padField(getDecimalTime(rs.getString(17)),12);
                    }
                    else if(useModality) {
                        padded = ListFields.padField(pname,  30) + ListFields.padField(rs.getString(2),32) + ListFields.padField(rs.getString(3),20)
                        + ListFields.padField(rs.getString(4),10) + ListFields.padField(rs.getString(5),20) + ListFields.padField(rs.getString(6),10)
                        + ListFields.padField(rs.getString(7),4) + ListFields.padField(rs.getString(8),11) + ListFields.padField(rs.getString(9),50)
                        + ListFields.padField(rs.getString(10)+"/" + rs.getString(11),40)  + ListFields.padField(rs.getString(12),100) + ListFields.padField(null,20) + ListFields.padField(rs.getString(13),30) + ListFields.padField(rs.getString(14),64) + ListFields.padField(rs.getString(15),16) + ListFields.padField(getDecimalTime(rs.getString(16)),12);
                    }
                    else {
                        padded = ListFields.padField(pname, 30) + ListFields.padField(rs.getString(2),32) + ListFields.padField(rs.getString(3),20)
                        + ListFields.padField(null,10) + ListFields.padField(rs.getString(4),20) + ListFields.padField(rs.getString(5),10)
                        + ListFields.padField(rs.getString(6),4) + ListFields.padField(rs.getString(7),11) + ListFields.padField(null,50)
                        + ListFields.padField(rs.getString(8)+"/" + rs.getString(9),40) + ListFields.padField(rs.getString(10),100) + ListFields.padField(null,20) + ListFields.padField(rs.getString(11),30) + ListFields.padField(rs.getString(12),64) + ListFields.padField(rs.getString(13),16) + ListFields.padField(getDecimalTime(rs.getString(14)),12);
                    }
                    addFixedElement(padded);
                    // rows counts from 1, so with maxQueryResults at 0 this equality is never met.
                    if(rows==maxQueryResults)
                    	break;
                }
                try {
                    rs.close();
                }
                catch(Exception e) { }
                try {
                    stmt.close();
                }
                catch(Exception e) { }
            }
        }
        catch(Exception e) {
            // On failure, the update flag is cleared and the connection closed before the error is
            // wrapped with the URL and login name; percentThru is left where it stopped.
            setUpdating(false);
            try {
                conn.close();
            }
            catch(Exception ee) {
                // Ignore
            }
            throw new QueryException("sql["+lastQuery+"] for "+getLoginName()+" statement failed", e);
        }
        try {
            conn.close();
        }
        catch(Exception e) {
            // Ignore
        }
        setUpdating(false);
        percentThru = 100;
    }
    /**
     * Accepts digits with an optional fraction: "20200101" and "1200.5" pass, while "2020-01" and
     * "" do not.
     */
    private boolean isNumericValue(String value) {
        return value != null && value.matches("\\d+(\\.\\d*)?");
    }
    /**
     * Replaces each '*' with ".*" and keeps every other character as it is, so "CT|MR*" becomes
     * "CT|MR.*". A string without '*' comes back unchanged.
     */
    private String processRegexp(String query) {
        // Convert '*' wildcards to regular expression syntax
        int last = 0;
        String results = "";
        int next;
        while( (next=query.indexOf("*",last))>=0) {
            results += query.substring(last, next) + ".*";
            last = next+1;
        }
        if(last<query.length())
            results+=query.substring(last);
        return results;
    }
    /**
     * Runs a series query for the row's Study UID and joins the data URLs of each series in series
     * order. Returns null when no series yields URLs or when anything in the process throws.
     */
    public String[] getDataURLs(int index) {
        String urls[] = null;
        try {
            Hashtable params = getParamsCopy();
            params.put("[0x0020][0x000d]", getFields().getFieldValue((String)getElementAt(index),"Study UID").trim());
            SQLSeriesList list = new SQLSeriesList(getLastQuery(), params);
            list.initFields();
            list.setLogin(login);
            list.setServices(services);
            list.setProxy(getProxy());
            list.doQuery();
            for(int ii=0; ii<list.size(); ii++) {
                String str[] = list.getDataURLs(ii);
                if(str!=null && str.length>0) {
                    if(urls==null) {
                        urls=str;
                    }
                    else {
                        // Grows the array by copying both parts into a new one of combined length,
                        // with the existing URLs first.
                        String nurls[] = new String[str.length+urls.length];
                        System.arraycopy(urls,0,nurls,0,urls.length);
                        System.arraycopy(str,0,nurls,urls.length,str.length);
                        urls = nurls;
                    }
                }
            }
            list.dispose();
        }
        catch(Exception e) {
            NCaseUI.trace("SQLSeriesList","getDataURLs list failed:"+e, 2);
            return null;
        }
        return urls;
    }
    /**
     * Parses the stored time as a double and keeps it only when it is at least 0 and below 240000.
     * Values under 100000 get one leading "0", so "93000" gives "093000.0", while "143015" gives
     * "143015.0". Non-numeric or null input is traced and yields "".
     */
    private String getDecimalTime(String value) {
        try {
            double d = new Double(value).doubleValue();
            if(!(d>=0 && d<240000)) {
                NCaseUI.trace("SQLStudyRootList","getDecimalTime from "+value+" Unexpected Value", 3);
                return "";
            }
            if( d < 100000 ) {
                return "0"+d;
            }
            return ""+d;
        }
        catch(Exception e) {
            NCaseUI.trace("SQLStudyRootList","getDecimalTime from "+value+" caused Exception:"+e, 3);
        }
        return "";
    }
}
