package ncase.query;

import java.io.IOException;
import java.net.InetAddress;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Hashtable;

import ncase.ftp.FTPClient;
import ncase.ftp.FTPException;
import ncase.ftp.FTPListener;
import ncase.ftp.FTPTransferType;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DicomFile;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;

abstract public class SQLListModel extends DefaultListModel implements FTPListener{
	protected int maxQueryResults = 0;
	private int ftpFiles=0;
	private int ftpFileNum = 0;
	private int ftpSize = 0;
	private ProgressInfo ftpPi = null;

	/**
	* Construct the jdbc query list model with a URL, additional params and no splitting
	*
	* @param url - jdbc url that is used to construct this model.
	* @param params - hashtable of string pairs that provide information about parameter types.
	*/
	public SQLListModel(String url, Hashtable params){
		this(url,params,false);
	}
	/**
	* Construct the jdbc query list model with a URL, additional params and a patient split option
	*  populated.
	*
	* @param url - jdbc url that is used to construct this model.
	* @param params - hashtable of string pairs that provide information about parameter types.
	* @param splitPatients - not used by this class
	*/
	public SQLListModel(String url, Hashtable params, boolean splitPatients){
		super(url, params);
		// The driver class is picked by URL prefix. A missing driver is only traced, so the
		// failure surfaces later at getConnection.
		if(url.startsWith("jdbc:postgresql")){
			try{
				Class.forName("org.postgresql.Driver") ;
			} catch(Exception e){
				NCaseUI.trace("SQLListModel","Missing Postgres JDBC driver", 2);
			}
		} else if(url.startsWith("jdbc:mysql")){
			try{
				Class.forName("com.mysql.jdbc.Driver") ;
			} catch(Exception e){
				NCaseUI.trace("SQLListModel","Missing Mysql JDBC driver", 2);
			}
		} else if(url.startsWith("jdbc:ntdfs")){
			try{
				Class.forName("hss.ntdfs.Driver") ;
			} catch(Exception e){
				NCaseUI.trace("SQLListModel","Missing ntdfs JDBC driver", 2);
			}
		} else {
				NCaseUI.trace("SQLListModel","Missing JDBC driver for " + url, 2);
		}

	}
	/**
	* Set the max return data rows for the next query.
	*/
	public void setMaxResults(int max){
		// Zero or a negative value means no row limit.
		if(max > 0) maxQueryResults = max;
		else		maxQueryResults = 0;
	}
	/**
	* returns the dataFile URLs for a particular index
	*/
	public  String[] getDataURLs(int index){
		return null;
	}

	/**
	* returns the dataFile for a particular index
	*/
	public  DataFile getDataFile(int index, ProgressInfo pi){
		return null;
	}

	/**
	* returns the dataFile for a particular index, containing all of the children
	* (the files of its getDataURLs)
	*/
	public  DataFile[] getDataFiles(int index, ProgressInfo pi){
		String[] urls = getDataURLs(index);
		if (urls == null || urls.length < 1) return null;
		try{
			return ftpGetSOPs(urls, pi);
		} catch (QueryException e){
			NCaseUI.trace("SQLListModel","getDataFiles ftp failed:"+e,2);
			return null;
		}
	}
	public DataFile[] getDataFiles(String studyPath) throws IOException {
		String paths[] = new String[1];
		paths[0] = studyPath;
		try {
			return ftpGetSOPs(paths, null);
		}
		catch(Exception e) {
			// Only the message of the cause is kept in the IOException.
			throw new IOException("SQLStudyList getDataFiles ftp failed:"+e);
		}
	}
	protected DicomFile ftpGetSOP(String path, ProgressInfo ftpPi) throws QueryException{
		String[] paths = new String[1];
		paths[0] = path;
		return ftpGetSOPs(paths,ftpPi)[0];
	}
	/**
	 * Fetches all paths over one FTP connection, which is opened at the first remote path and
	 * reused while the host stays the same. The result is indexed like paths. Any failure reports state 3 and aborts
	 * the whole batch.
	 */
	protected DicomFile[] ftpGetSOPs(String[] paths, ProgressInfo ftpPi) throws QueryException{
		FTPClient client = null;
		String clientHost = null;
		String host="localhost";
		String localName="localhost";

		try{
			//extract the host from the query string
			String q = getLastQuery();
			int hostIx = q.indexOf("://") + 3;
			int end = q.indexOf("/",hostIx);
			int colon = q.indexOf(":",hostIx);
			if ((colon >0) && (colon < end)) end = colon;
			host = q.substring(hostIx, end);
		} catch (Exception iodb){
			NCaseUI.trace("SQLListModel","ftpGetSOP - no host",2);
			throw new QueryException("SQLListModel: no host",iodb);
		}
		this.ftpPi = ftpPi;
		DicomFile[] dfs = new DicomFile[paths.length];
		this.ftpFiles = paths.length;
		try{
			localName =  InetAddress.getLocalHost().toString();
			int ndx = localName.indexOf("/");
			if (ndx >= 0) localName = localName.substring(ndx+1);
		} catch (Exception e){
			localName = "localhost";
		}

		for(int i=0; i<ftpFiles; i++) {
			String rootRelPath;
			this.ftpFileNum = i+1;
			informDataFileListeners(new DataFileEvent(this,ftpPi, 0, 0, ftpFileNum, ftpFiles));
			//extract the host and convert to local
			String dHost = null;
			String mapVal = null;	//prefix of the bracketed map entry
			String path = paths[i].trim();
			// A trailing bracketed map entry "[prefix/host]" is stripped from the path. A bracket
			// at position 0 is not treated as one.
			int ix = path.lastIndexOf("[");
			if(ix > 0){
				String mapPath = path.substring(ix+1, path.lastIndexOf("]")).trim();
				int mapIx = mapPath.lastIndexOf("/");
				if(mapIx >= 0){
					dHost = mapPath.substring(mapIx+1);
					mapVal = mapPath.substring(0,mapIx);
				} else
					dHost = mapPath;
				if(localName.equals(dHost) == false){
					dHost = NCaseUI.getLocalNAT(dHost);
				}
				path = path.substring(0,ix).trim();
			}
			ix = path.lastIndexOf("/");
			String sep = "/";
			// The separator is whichever of "/" or "\" occurs last, so Windows-style paths split
			// correctly.
			if(path.lastIndexOf("\\") > ix) sep = "\\";
			// rootRelPath keeps the last two directories and the file name:
			// "D:\data\p1\s2\img.dcm" gives "p1\s2\img.dcm".
			String file = path.substring(path.lastIndexOf(sep)+1);
			String dir =path.substring(0,(path.length() - (file.length() + 1)));
			String subDir =dir.substring(dir.lastIndexOf(sep)+1);
			String subSubDir =dir.substring(0,(dir.length() - (subDir.length() + 1)));
			subSubDir =subSubDir.substring(subSubDir.lastIndexOf(sep)+1);
			rootRelPath = subSubDir + sep + subDir + sep + file;
			
			//if the path is a local path then don't try to ftp to it just open it
			if( (dHost != null) &&(dHost.equals(localName))){
				try{
					dfs[i] = new DicomFile(path);
				} catch(Exception e){
					if (client != null) try{client.quit(); }catch (Exception nice){}
					informDataFileListeners(new DataFileEvent(this,ftpPi, 0, 3, ftpFileNum, ftpFiles));
					throw new QueryException("SQLListModel: ftpGetSOP - local",e);
				}
				continue;
			}
			//default to the db host if nothing is specified
			if(dHost == null)
				dHost = host;

			//first access to the ftp site, create a connection that will be used for the next access
			if (client != null && !dHost.equals(clientHost)) {
				try{client.quit(); }catch (Exception nice){}
				client = null;
			}
			if (client == null) {
				client = openFTP(dHost);
				clientHost = dHost;
			}
			byte[] ba = null;
			try{
				//list the file first to learn its size for progress reporting
				String defaultPath = "study"+sep+"dicom"+sep+rootRelPath;	//used when the mapped path can't be listed
				ftpSize = 0;
				boolean mappedOK = true;
				try {
					String[] dirList;
					try {
						// A colon at index 1 or 2 marks a drive letter. "C:\a\b.dcm" becomes
						// "/a/b.dcm".
						int cix = path.indexOf(":");
						if((cix > 0) && (cix < 3))
							path = path.substring(cix+1).replace('\\','/');	//get rid of drive letters
						dirList = client.dir(path,true);		//try to do a lookup on the root path that was mapped
					}catch (Exception mappedtryfirst){
						mappedOK = false;
						dirList = client.dir(defaultPath,true);		//the first try failed so now try the default path
					}
					//if a valid entry was returned then a directory lookup was probably done and a size paramater follows
					int pos = 0;
					// Takes the first five space-separated tokens of the first listing line, and
					// ftpSize keeps the last one that parses as an int. In "-rw-r--r-- 1 u g 52340
					// ..." the "1" is later replaced by 52340. Running past the line end throws,
					// and the outer catch keeps the size parsed so far.
					for (int n=1;n<=5;n++){
						int ixs = dirList[0].indexOf(" ",pos);
						if (ixs < 0) ixs = dirList[0].length();
						try {
							ftpSize = Integer.parseInt(dirList[0].substring(pos,ixs));
						}catch (Exception badtoparse){
						}
						pos = ixs;
						while (dirList[0].charAt(pos) == ' ') pos++;
					}
				} catch (Exception notadir){
					//path is not a a dir lookup so assume it is a file request
				}
				if (mappedOK)
					ba = getSOP(client,path,this);					//now do the get on the same path that the dir succeeded
				else
					ba = getSOP(client,"study"+sep+"dicom"+sep+rootRelPath,this);	//try it with the full path
			} catch (Exception e){
				// Closes the connection before rethrowing, because the remaining paths are
				// abandoned.
				try{client.quit(); }catch (Exception nice){}
				NCaseUI.trace("SQLListModel","ftpGetSOP - FTP exception=" + e,2);
				informDataFileListeners(new DataFileEvent(this,ftpPi, 0, 3, ftpFileNum, ftpFiles));
				throw new QueryException("SQLListModel: ftGetSOP",e);
			}
			if(ba != null){
					try{
						dfs[i] = new DicomFile(ba);
						informDataFileListeners(new DataFileEvent(this,ftpPi, 100, 0, ftpFileNum, ftpFiles));
					} catch(Exception e){
						NCaseUI.trace("SQLListModel","new DicomFile() exception=" + e,2);
						try{ client.quit(); }catch (Exception nice){}
						NCaseUI.trace("SQLListModel","FTP Quit=>" + host,4);
						informDataFileListeners(new DataFileEvent(this,ftpPi, 0, 3, ftpFileNum, ftpFiles));
						throw new QueryException("SQLListModel: new DicomFile",e);
					}

			}
		}
		NCaseUI.trace("SQLListModel","FTP Quit=>" + host,4);
		try{ client.quit(); }catch (Exception nice){}
		return dfs;
	}
	/**
	 * The flag passed to get is true only for names ending in ".gz".
	 */
	protected byte[] getSOP(FTPClient client,String path,FTPListener ftp) throws IOException, FTPException{
		if (path.endsWith(".gz")){
			return client.get(path,ftp,true);
		} else {
			return client.get(path,ftp,false);
		}
	}
	protected FTPClient openFTP(String dHost) throws QueryException{
		FTPClient client = null;
		try{
			client = new FTPClient(dHost);
			client.setTimeout(getTimeoutInMillis());
			client.login(getLoginName(),getPassword());
			// Binary mode keeps the DICOM bytes unchanged by ASCII line-ending conversion.
			client.setType(FTPTransferType.BINARY);
			return client;
		} catch (Exception e){
			// The client is null if the constructor failed; the resulting exception is swallowed
			// here.
			try{	//try to quit in case we are partially connected
				client.quit(); }catch (Exception nice){
				//if we can't quit then go on to the exception
			}
		throw new QueryException("SQLListModel.openFTP["+ dHost + "]",e);
		}
	}
	/**
	 * Progress callback from the FTP client. Without a listed size, 262144 bytes is the nominal
	 * total, so 131072 bytes reports 50. soFar*100 is computed as a long so large files stay
	 * in range.
	 */
	public void ftpSoFar(int soFar){
		int percent = 0;
		if (ftpSize > 0)
			percent = (int)((long)soFar*100 / ftpSize);
		else
			percent = (int)((long)soFar*100 / 262144);
		// Capped at 99 so 100 is only reported after the file has been decoded.
		if (percent >= 100) percent = 99;	//leave 100 for the out of ftpGetSOP to report
		informDataFileListeners(new DataFileEvent(this,ftpPi, percent, 0, ftpFileNum, ftpFiles));
	}
	//checks whether the result of the given query has a column with the given name
	protected boolean dbResultContainsField(String query, String fieldName){
		if(this.lastQuery == null )
			return false;
		Connection con = null;
		boolean isFound = false;
		try {
			con = DriverManager.getConnection(lastQuery, getLoginName(), getPassword());
			Statement s = con.createStatement();
			if (s.execute(query)) {
				ResultSet r = s.getResultSet();
				try{
					int column = r.findColumn(fieldName);
					if( column >= 0)
						isFound = true;		//the column could be found
				} catch (Exception f){}
				try{ r.close(); } catch(Exception ignoredr){}
			}
			try{ s.close(); } catch(Exception ignored){}
		} catch (Exception e) {	//connection or statement failed
		}
		try { con.close(); } catch (Exception ignored){}
		return isFound;
	}
}
