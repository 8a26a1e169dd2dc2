/*
 * Builds a staged disc image from selected patient nodes. The constructor schedules each node's
 * data into a local database under the staging folder. When every transfer ends, doneAllTransfers
 * runs the finishing steps in a fixed order: shorten paths, write the index, strip the .hd files
 * for protected discs, then add the viewer files or a small properties file. The finishing steps
 * all share the static staging path and the static file counter. provideModel lets scheduled
 * transfers find the local database by the query name it was given.
 */
package ncase.query;

import java.awt.Frame;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Date;
import java.util.Enumeration;
import java.util.Vector;

import javax.swing.tree.TreePath;

import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DicomDir;
import ncase.util.DicomHdr;
import ncase.util.Encoding;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Acts as a transfer manager and as its own list-model provider, so destination lookups for the
 * scheduled transfers come back through provideModel.
 */
public class CDImageMaker extends TransferManager implements ListModelProvider {
  private boolean withViewer=false;
  private boolean withPW=false;
  private boolean withDicomDir=true;
  /**
   * Selects the alternate index name and the alternate store UID, and makes doneAllTransfers
   * delete the .hd database files.
   */
  private boolean encrypted=false;
  private String label;
  /**
   * Holds Encoding.encode of the password bytes, or an empty string when no password was given; it
   * is written as Login.pw.
   */
  private String encryptedPW;

  private LocalDataBase cddb=null;
  private ListModelProvider parent;
  /**
   * The counter is static, so every instance shares it; short names keep climbing across images
   * made in one session, and getNextShortFilename skips any name already present.
   */
  private static int nextFileNumber=1;
  private String dataFolder="DATA";

  public CDImageMaker(java.awt.Frame parent,String name) {
    super(parent,name);
  }

  /**
   * Copies the options into fields and builds the database at <staging URL>/DATA/STUDY. It then
   * schedules one transfer per selected path whose last component is a PatientTreeNode; other
   * nodes are ignored. A failure on one path is logged and the loop moves on to the next path.
   */
  public CDImageMaker(TreePath[] paths, boolean withViewer,
		      boolean scrubNameAndId,String scrubName,String scrubId,
		      boolean withDicomDir, boolean withPW, boolean encrypted,
		      String label, String pw,
		      ListModelProvider parent) {
    super(null,NCaseUI.getTranslation("CD/DVD Image Maker"));

    this.withViewer=withViewer;
    this.anonymizeAll=scrubNameAndId;
    if (scrubNameAndId) {
      this.anonName=scrubName;
      this.anonID=scrubId;
    }
    this.withDicomDir=withDicomDir;
    this.withPW=withPW;
    this.encrypted=encrypted;
    this.parent=parent;
    if (pw!=null) {
      encryptedPW=new String(Encoding.encode(pw.getBytes()));
    } else {
      encryptedPW="";
    }
    this.label=label;
    cddb=new LocalDataBase(getStagerURL()+NCaseUI.getFileSeparator()+dataFolder+
			   NCaseUI.getFileSeparator()+"STUDY");
    cddb.setAETitle("CD");
    // Compression is turned on only when no index is built.
    cddb.setLocalStoreCompresses(!withDicomDir);
    // Protected discs pass one store UID string and plain discs pass the other; withDicomDir is
    // passed through in both cases.
    if (encrypted||withPW) {
      cddb.setStorePart10s(withDicomDir,"1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2");
    } else {
      cddb.setStorePart10s(withDicomDir,"1.2.840.10008.1.2.1");
    }
    // Must be set before schedule is called, so destination lookups by name reach provideModel
    // below.
    queryModelProvider=this;
    TreePath path;
    Object node;
    QueryListModel qlm;
    for (int i=0;i<paths.length;i++) {
      try {
	path=paths[i];
	node=path.getLastPathComponent();
	if (node instanceof PatientTreeNode) {
	  qlm=((PatientTreeNode)node).getListModel();
	  if (qlm==null) {
	    System.out.println("CDImageMaker failed to get qlm using "+node);
	    continue;
	  }
	  // The node is located in its model by its display string; a node with no match (-1) is
	  // logged and skipped.
	  int index=qlm.indexOf(node.toString());
	  if (index<0) {
	    System.out.println("CDImageMaker failed to get index using "+node+
			       ", from "+qlm);
	    continue;
	  }
	  String[] ids=qlm.getDataURLs(index);
	  // If there are no data URLs, the row index is sent as a string in their place, along with
	  // the model itself, rather than the model's last query.
	  if (ids==null||ids.length<1) {
	    schedule(qlm,new String[]{""+index},cddb.getLastQuery());
	  } else {
	    schedule(qlm.getLastQuery(),ids,cddb.getLastQuery());
	  }
	}
      } catch (Exception e) {
	System.out.println("CDImageMaker:"+e);
      }
    }
  }

  public void addQueryModelProvider(ListModelProvider lmp) {
    parent=lmp;
  }
  /**
   * Returns the local database only when name equals its own last query, which is the destination
   * name the constructor passes to schedule. Any other name goes to the parent provider, and null
   * is returned when there is no parent.
   */
  public QueryListModel provideModel(String name) {
    if (cddb.getLastQuery().equals(name)) {
      return cddb;
    } else if (parent!=null) {
      return parent.provideModel(name);
    } else {
      return null;
    }
  }

  /**
   * The steps run in this order. Paths are shortened first, so the index records the final,
   * renamed file paths. The .hd files are removed only after rationalizePath has used them and
   * rewritten them. Viewer files are added last.
   */
  protected void doneAllTransfers() {
    TransferPanel tp=(TransferPanel)getContentPane();

    String svrFile=null;

    if (withDicomDir&&cddb!=null) {
      try {
        // Starts at the CD folder below DATA/STUDY. A failure here is only traced, and indexing
        // goes on with whatever names exist.
        rationalizePath(getStagerPath()+NCaseUI.getFileSeparator()+dataFolder+NCaseUI.getFileSeparator()+"STUDY"+NCaseUI.getFileSeparator()+"CD");   
      } catch (Exception e) {
	NCaseUI.trace("CDImageMaker","flush - Paths maybe too long:"+e,3);
	}   
      DicomDir dd=new DicomDir();
      if (encrypted) {
	dd.path=getStagerPath()+NCaseUI.getFileSeparator()+"criDmoiD";
      } else {
	dd.path=getStagerPath()+NCaseUI.getFileSeparator()+"DicomDir";
      }
      // Every DICOM file under the database's last-query folder is indexed, which includes files
      // renamed just above.
      String[] imageFiles=listAllImages(cddb.getLastQuery());
      for (int i=0;i<imageFiles.length;i++) {
	dd.addRecord(imageFiles[i]);
      }
      try {
	dd.flush(NCaseUI.getNormalizedDate(new Date(System.currentTimeMillis())));
      } catch (Exception e) {
	NCaseUI.trace("CDImageMaker","flush - no DicomDir:"+e,3);
	svrFile=null;	
      }

    }

    // The whole staging tree is walked, not just DATA, so every .hd file in it is deleted.
    if (withPW||encrypted) {
      /** Remove the database files so that they do not appear
       * in the StagerPath and a password will be needed to get inside. */
      removeAllDBFiles(new File(getStagerPath()));
    }

    if (withViewer) {
      // {} + jars + local + local/boot + install + copy {*desktop}
      // + startpj the number of copies we are trying to make!!
      
      int r=0;
      int s=0;
      int t=0;
      int bootLoaderFiles=0;

      tp.setOutAction("Copying viewer...");
      // The progress total is a fixed count and is not worked out from the files present; fedin
      // goes up only on a successful copy or write.
      int total=38;
      int fedin=0;
      tp.transferredFiles(fedin,total);

      // Add the jars etc.
      File ncase=new File(getStagerPath()+NCaseUI.getFileSeparator()+"ncase.jar");
      // Any file already staged is skipped. The two-argument form also searches the Java runtime's
      // lib/ext, and the false forms skip that search.
      if (!ncase.exists()&&findAndCopyMasterFile("ncase.jar",ncase)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }
      File dt=new File(getStagerPath()+NCaseUI.getFileSeparator()+"dt.jar");
      if (!dt.exists()&&findAndCopyMasterFile("dt.jar",dt,false)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }
      File ns=new File(getStagerPath()+NCaseUI.getFileSeparator()+"nsinit.jar");
      if (!ns.exists()&&findAndCopyMasterFile("nsinit.jar",ns,false)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }
      File ind=new File(getStagerPath()+NCaseUI.getFileSeparator()+"index.html");
      if (!ind.exists()&&findAndCopyMasterFile(".."+NCaseUI.getFileSeparator()+"index.html",ind,false)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }
      File gs=new File(getStagerPath()+NCaseUI.getFileSeparator()+"gifs.jar");
      if (!gs.exists()&&findAndCopyMasterFile("gifs.jar",gs)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }
      File is=new File(getStagerPath()+NCaseUI.getFileSeparator()+"icons.jar");
      if (!is.exists()&&findAndCopyMasterFile("icons.jar",is)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }

      String[] toB={"boot.gif","black.html",
		    "blank.html","java.html","table.html","spc.gif",
		    "boot"+NCaseUI.getFileSeparator()+"echo.class",
		    "install"+NCaseUI.getFileSeparator()+"pukka.ico",
		    "local"+NCaseUI.getFileSeparator()+"index.html",
		    "local"+NCaseUI.getFileSeparator()+"boot.gif",
		    "local"+NCaseUI.getFileSeparator()+"c2.jpg",
		    "local"+NCaseUI.getFileSeparator()+"c3.jpg",
		    "local"+NCaseUI.getFileSeparator()+"c4.jpg",
		    "local"+NCaseUI.getFileSeparator()+"c5.jpg",
		    "local"+NCaseUI.getFileSeparator()+"c6.jpg",
		    "local"+NCaseUI.getFileSeparator()+"h2.jpg",
		    "local"+NCaseUI.getFileSeparator()+"h3.jpg",
		    "local"+NCaseUI.getFileSeparator()+"h4.jpg",
		    "local"+NCaseUI.getFileSeparator()+"h5.jpg",
		    "local"+NCaseUI.getFileSeparator()+"h6.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m0.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m1.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m2.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m3.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m4.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m5.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m6.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m7.jpg",
		    "local"+NCaseUI.getFileSeparator()+"m8.jpg"};
      // Each support file is copied only if it is missing. A failure on one file is ignored so the
      // others still get copied.
      for (int i=0;i<toB.length;i++) {
	File f=new File(getStagerPath()+NCaseUI.getFileSeparator()+toB[i]);
	if (!f.exists()) {
	  try {
	    if (findAndCopyMasterFile(toB[i],f,false)) {
	      fedin++;
	      tp.transferredFiles(fedin,total);
	    }
	  } catch (Exception e) {
	  } // some of the local images will have tail ends of ms-dos long filenames!
	}
      }

      // Make a desktop.txt
      String dBase="Local";
      String dValue="DicomDir";
      if (encrypted) {
	dValue="criDmoiD";
      }
      // dEntry is relative to the local folder and dEntry2 to the disc root. With no index they
      // point at DATA/STUDY/CD instead of the index file.
      String dEntry="file:/../"+dValue;
      String dEntry2="file:/"+dValue;
      if (!withDicomDir) {
	dEntry="file:/../"+dataFolder+"/STUDY/CD";
	dEntry2="file:/"+dataFolder+"/STUDY/CD";
      }
      String dLimit="300";

      String title="";
      if (label!=null) {
	title=label;
      }
      String[] lines;
      // The password variant adds a login validator, the encoded password, a 300-second timeout
      // and AllowDemo=false. The other variant has no timeout (-1) and uses the cduser profile.
      if (withPW) {
	lines=new String[] {
      "DataSource[0].value="+dEntry,
      "Desktop.maximizeClass=ExplorerTool",
      "Desktop.saveProfile=false",
      "Query.showSources=false",
      "Login.validator=cdpw",
      "Login.pw="+encryptedPW,
      "Desktop.timeout="+dLimit,
      "AllowDemo=false",
      "CDLabel="+title,
      "DicomCache.show=false",
      "DicomCache.gzip=true",
      "SettingsChange.enabled=false",
      "Mail.to.enabled=false",
      "IconCache=jar:$SERVER/../gifs.jar!/gifs",
      "ThumbnailServer.iconDirectory=jar:$SERVER/../icons.jar!/icons",
      "DataSource[0].name=CD "+title,
      "DataSource[0].type="+dBase,
      "DataSource[0].proxy=false",
      "DataSource[0].refreshtime=-1",
      "DataSource[0].selected=true",
      "DataSource[0].searchable=true",
      "DataSource[0].readonly=true",
      "DataSource[0].editable=false",
      "DataSource[0].timeout=300"};
      } else {
	lines=new String[] {
	  "DataSource[0].value="+dEntry,
	  "Desktop.maximizeClass=ExplorerTool",
	  "Desktop.saveProfile=false",
	  "Query.showSources=false",
	  "DicomCache.show=false",
	  "DicomCache.gzip=true",
	  "SettingsChange.enabled=false",
	  "CDLabel="+title,
	  "Desktop.timeout=-1",
	  "Mail.to.enabled=false",
	  "Desktop.profile=cduser",
	  "IconCache=jar:$SERVER/../gifs.jar!/gifs",
	  "ThumbnailServer.iconDirectory=jar:$SERVER/../icons.jar!/icons",
	  "DataSource[0].name=CD "+title,
          "DataSource[0].type="+dBase,
          "DataSource[0].proxy=false",
          "DataSource[0].refreshtime=-1",
          "DataSource[0].selected=true",
          "DataSource[0].searchable=true",
          "DataSource[0].readonly=true",
          "DataSource[0].editable=false",
          "DataSource[0].timeout=300"};
      }
      // The array is grown by two so both anonymization keys are added to both desktop.txt copies.
      if (anonymizeAll) {
	String[] lines2=new String[lines.length+2];
	for (int i=0;i<lines.length;i++) {
	  lines2[i]=lines[i];
	}
	lines2[lines.length  ]="Anonymized.name="+anonName;
	lines2[lines.length+1]="Anonymized.id="+anonID;
	lines=lines2;
      }
      if (copyTextContent(lines,new File(getStagerPath()+NCaseUI.getFileSeparator()+"local"+NCaseUI.getFileSeparator()+"desktop.txt"))) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }
      File dt2File=new File(getStagerPath()+NCaseUI.getFileSeparator()+"desktop.txt");
      // Only the first line changes between the two copies, so this overwrite must come after
      // local/desktop.txt has been written.
      lines[0]="DataSource[0].value="+dEntry2;
      if (copyTextContent(lines,dt2File)) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }

      String dtpage="http://viewer-vendor.example/plugin.html";
      String plugUrl="http://java.sun.com/products/plugin/1.3/jinstall-13-win32.cab#Version=1,3,0,0";
      // The pages and scripts below are all written as fixed text. dt.html loads dt.jar through
      // the plugin tags, applet.html uses a plain APPLET tag, Autorun.inf starts startpj.js, and
      // startpj.js opens local\dt.html.
      String copyString="Copyright Example Imaging Ltd "+NCaseUI.getFormattedDate(new Date(System.currentTimeMillis()));

      // Make a dt.html file
      if (copyTextContent(new String[]{
	"<html>",
	"<!--",copyString,"-->",
	"<head>",
	"<title>Dicom Explorer "+NCaseUI.getVersion()+"</title>",
	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">",
	"</head>",
	"<BODY bgcolor=#666699 leftmargin=0 topmargin=1>",
	"<OBJECT classid='clsid:8AD9C840-044E-11D1-B3E9-00805F499D93' codebase='"+
	plugUrl+"' width=100% height=100% vspace=2 hspace=0>",
	"<PARAM NAME=type= VALUE=\"application/x-java-applet\">",
	"<PARAM NAME=CODE VALUE=\"Desktop.class\">",
	"<PARAM NAME=ARCHIVE VALUE=\"dt.jar\">",
	"<PARAM NAME=CODEBASE VALUE=\"..\">",
	"<PARAM NAME=\"Desktop.background\" VALUE=\"0x666699\">",
	"<COMMENT>",
	"<EMBED type=\"application/x-java-applet\" java_CODEBASE=\"..\" java_ARCHIVE=\"dt.jar\" java_CODE=\"Desktop.class\" pluginspage=\"" +
	dtpage+"\" width=100% height=100% Desktop.background=0x666699>",
	"<NOEMBED></COMMENT></NOEMBED></EMBED></OBJECT>",
	"</BODY>","</html>"}, new File(getStagerPath()+NCaseUI.getFileSeparator()+
				       "local"+NCaseUI.getFileSeparator()+"dt.html"))) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }

      // Make an applet.html file
      if (copyTextContent(new String[]{
	"<html>",
	"<!--",copyString,"-->",
	"<head>",
	"<title>Dicom Explorer "+NCaseUI.getVersion()+"</title>",
	"<meta http-equiv=\"Content-Type\" content=\"text/html; charset=iso-8859-1\">",
	"</head>",
	"<BODY bgcolor=#666699 leftmargin=0 topmargin=1>",
	"<APPLET CODE=\"Desktop.class\" ARCHIVE=\"dt.jar\" " +
	"CODEBASE=\"..\" width=100% height=100% vspace=2 hspace=0>",
	"<PARAM NAME=\"Desktop.background\" VALUE=\"0x666699\">",
	"</APPLET>",
	"</BODY>","</html>"},
	new File(getStagerPath()+NCaseUI.getFileSeparator()+
		 "local"+NCaseUI.getFileSeparator()+"applet.html"))) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }

      // Make a Autorun.inf
      if (copyTextContent(new String[]{
	"[Autorun]",
	"open=Wscript startpj.js",
	"icon=install\\pukka.ico",
	"label="+title,
	"Shell\\OpenCD\\=View Patient Images",
	"Shell\\OpenCD\\Command=javaw "+"-XX:+AggressiveHeap"+" -jar dt.jar"},
	new File(getStagerPath()+NCaseUI.getFileSeparator()+
		 "Autorun.inf"))) {
	fedin++;
	tp.transferredFiles(fedin,total);
      }

      // Make a startpj file
      if (copyTextContent(new String[]{
	"WshShell = WScript.CreateObject(\"WScript.Shell\");",
	"WshShell.run(\"local\\\\dt.html\", 1, 0);",
	"WScript.DisconnectObject(WshShell);"},
	new File(getStagerPath()+NCaseUI.getFileSeparator()+
		 "startpj.js"))) { 
	fedin++;
	tp.transferredFiles(fedin,total);
      }

    } else if (withPW||anonymizeAll||label!=null) {
      /* Make a small file containing the Login.pw value,
	 Anonymized.name,Anonymized.id,CDLabel */
      File f=new File(getStagerPath()+NCaseUI.getFileSeparator()+"desktop.txt");
      // With no viewer, only the keys that apply are written to a root desktop.txt. For example, a
      // label alone gives one line, CDLabel=<label>.
      Vector toF=new Vector();
      if (withPW) {
	toF.addElement("Login.pw="+encryptedPW);
      }
      if (anonymizeAll) {
	toF.addElement("Anonymized.name="+anonName);
	toF.addElement("Anonymized.id="+anonID);
      }
      if (label!=null) {
	toF.addElement("CDLabel="+label);
      }
      String[] lines=new String[toF.size()];
      for (int i=0;i<toF.size();i++) {
	lines[i]=(String)toF.elementAt(i);
      }
      // A failed write only traces; the image is still complete apart from this file.
      if (!copyTextContent(lines,f)) {
	NCaseUI.trace("CDImageMaker","doneAllTransfers no Media Properties file!",2);
      }
    }
  }

  private String getStagerURL() {
    return "file:/"+getStagerPath();
  }
  /**
   * Returns user home joined to a fixed path written with literal backslashes, whatever
   * getFileSeparator returns.
   */
  public static String getStagerPath() {
    return NCaseUI.getUserHome()+"\\Local Settings\\Application Data\\Microsoft\\CD Burning";
  }

  /**
   * Copies from a local path when from starts with "file:/"; the six prefix characters are
   * stripped, so "file:/C:/x" opens "C:/x". Anything else is opened as a URL. Parent folders are
   * created first, and both streams are closed whether the copy succeeds or fails.
   */
  private void copyMasterFile(String from,File to) throws IOException {
    to.getParentFile().mkdirs();
    InputStream in=null;
    OutputStream out=null;
    try {
      out=new FileOutputStream(to);
      if (from.startsWith("file:/")) {
	in=new FileInputStream(from.substring(6));
      } else {
	in=new URL(from).openConnection().getInputStream();
      }
      byte[] buf=new byte[4096];
      int len;
      // Zero-length reads are skipped; the loop stops only when read returns -1.
      while ((len=in.read(buf))>=0) {
        if (len>0)
          out.write(buf,0,len);
      }
    } catch (IOException e) {
      try {
	in.close();
      } catch (Exception ex) {
      }
      try {
	out.close();
      } catch (Exception ex) {
      }
      // The error is rethrown after closing, so callers see the failure and report false.
      throw e;
    }
    try {
      in.close();
    } catch (Exception ex) {
    }
    try {
      out.close();
    } catch (Exception ex) {
    }
  }
  private boolean findAndCopyMasterFile(String relToServer,File dest) {
    return findAndCopyMasterFile(relToServer,dest,true);
  }
  /**
   * When looked is true, the runtime's lib/ext is tried first. After that the search depends on
   * where the server lives. If the server is not a file URL, the file is fetched relative to the
   * server's parent URL and that single attempt decides the result. If it is a file URL, the
   * server folder is tried, then the folder above it.
   */
  private boolean findAndCopyMasterFile(String relToServer,File dest,
					boolean looked) {
    // Look in the JRE's lib/ext
    if (looked) {
      try {
	String test=System.getProperty("java.home")+"/lib/ext/"+relToServer;
	if ((new File(test)).exists()) {
	  copyMasterFile("file:/"+test,dest);
	  return true;
	}
      } catch (Exception e) {
	}}
    String s=NCaseUI.getServer();    
    if (!s.startsWith("file:/")) {
      try {
	// Drops the last segment, so ".../app/page" plus "dt.jar" becomes ".../app/dt.jar".
	int i=s.lastIndexOf("/");
	s=s.substring(0,i);
	copyMasterFile(s+"/"+relToServer,dest);
	return true;
      } catch (Exception e) {
	return false;
      }
    }
    String f=s.substring(6)+NCaseUI.getFileSeparator()+relToServer;
    if ((new File(f)).exists()) {
      try {
	copyMasterFile("file:/"+f,dest);
	return true;
      } catch (Exception e) {}}
    // A second local try, one folder up from the server path.
    f=new File(s.substring(6)).getParent()+NCaseUI.getFileSeparator()+
      relToServer;
    if ((new File(f)).exists()) {
      try {
	copyMasterFile("file:/"+f,dest);
	return true;
      } catch (Exception e) {
	return false;
      }
    }
    return false;
  }

  /**
   * Writes each entry followed by the platform line separator, or "\n" if that property is null.
   * Parent folders are created first. Returns true only if every line was written.
   */
  private boolean copyTextContent(String[] content, File dest) {
    boolean ret=false;
    DataOutputStream dos=null;
    String endLine="\n";
    try {
      String s=System.getProperty("line.separator");
      if (s!=null)
	endLine=s;
    } catch (Exception e) {
    }
    try {
      dest.getParentFile().mkdirs();
      dos=new DataOutputStream(new FileOutputStream(dest));
      for (int i=0;i<content.length;i++) {
	// writeBytes keeps only the low eight bits of each char, so text outside that range is
	// changed.
	dos.writeBytes(content[i]+endLine);
      }
      ret=true;
    } catch (Exception e) {
      NCaseUI.trace("CDImageMaker","copyTextContent to "+dest+" :"+e,2);
    }
    try {
      dos.close();
    } catch (Exception e) {
    }
    return ret;
  }

  public String getStoreAction() {
    return NCaseUI.getTranslation("Adding to CD/DVD Image");
  }

  /**
   * Disposes the database (errors ignored) and clears the references before the superclass
   * disposes.
   */
  public void dispose() {
    try {
      cddb.dispose();
    } catch (Exception e) {
    } cddb=null;
    parent=null;
    label=null;
    encryptedPW=null;
    super.dispose();
  }







  // Lists the paths of all DICOM files below the directory
  private String[] listAllImages(String dirURL) {
    // Strips the "file:/" prefix so the rest can be used as a File path.
    if (dirURL.startsWith("file:/")) {
      dirURL=dirURL.substring(6);
    }
    return listAllImages(new File(dirURL));
  }
  /**
   * Walks the folder recursively. Names ending in .dcm or .dcm.gz are accepted without opening the
   * file. Any other file is opened and accepted only if one tag is present or another tag holds a
   * non-empty string. An unreadable file is skipped. An error while listing is traced and the
   * paths gathered so far are returned.
   */
  private String[] listAllImages(File d) {
    Vector files=new Vector();
    try {
      File[] ch=d.listFiles();
      int i,j;
      for (i=0;i<ch.length;i++) {
	if (ch[i].isDirectory()) {
	  String[] small=listAllImages(ch[i]);
	  for (j=0;j<small.length;j++) {
	    files.addElement(small[j]);
	  }
	} else {
	  // See if we think its a dicom file
	  String fname=ch[i].getName();
	  if (fname.endsWith(".dcm")||fname.endsWith(".dcm.gz")) {
	    files.addElement(ch[i].getPath());
	  } else {
	    try {
	      DicomHdr dh=new DicomHdr("file:/"+ch[i].getPath(),84,false);
	      String idt=dh.getString("[0x0008][0x0018]");
	      boolean dicom=false;
	      if (dh.get("[0x0007][0x0005]")!=null) {
		dicom=true;
	      } else if (idt!=null&&idt.length()>0) {
		dicom=true;
	      }
	      if (dicom) {
		files.addElement(ch[i].getPath());
	      }
	    } catch (Exception e) {
	    }
	  }
	}
      }
    } catch (Exception e) {
      NCaseUI.trace("CDImageMaker","listAllImages:"+e,2);
    }
    // The result is copied into an array, so an empty folder gives a zero-length array.
    String[] al=new String[files.size()];
    for (int i=0;i<al.length;i++) {
      al[i]=(String)files.elementAt(i);
    }
    return al;
  }


  // Renames directories and DICOM files to short numeric names,
  // updating the database files to match
  private void rationalizePath(String dirURL) throws IOException {
    if (dirURL.startsWith("file:/")) {
      dirURL=dirURL.substring(6);
    }
    rationalizePath(new File(dirURL));
  }
  /**
   * Looks for one database file in the folder, checking studydb, then seriesdb, then imagedb, and
   * uses the first one found. Each subfolder whose name does not parse as an integer is processed
   * depth-first and then renamed. Each .dcm file is renamed to a six-digit name. The matching
   * database key is moved to the new name each time.
   */
  private void rationalizePath(File d) throws IOException {
    // Find the db in this directory
    Hdr db=null;
    String dbURL=null;
    if (new File(d,"studydb.hd").exists()) {
      dbURL="file:/"+d.getPath()+NCaseUI.getFileSeparator()+"studydb.hd";
      db=new Hdr(dbURL);
    } else if (new File(d,"seriesdb.hd").exists()) {
      dbURL="file:/"+d.getPath()+NCaseUI.getFileSeparator()+"seriesdb.hd";
      db=new Hdr(dbURL);
    } else if (new File(d,"imagedb.hd").exists()) {
      dbURL="file:/"+d.getPath()+NCaseUI.getFileSeparator()+"imagedb.hd";
      db=new Hdr(dbURL);
    }
    File[] ch=d.listFiles();
    String newShort;
    String uid,fname;
    String file,dir;
    int i;
    for (i=0;i<ch.length;i++) {
      if (ch[i].isDirectory()) {
	try {
	  // A subfolder whose name already parses as an integer is neither renamed nor descended into.
	  int dont=Integer.parseInt(ch[i].getName());
	} catch (Exception e) {
	  // Its not a number, we need to change it.
	  // So we need to go as deep as possible first!!!
	  rationalizePath(ch[i]);
	  // The counter is moved to one past the chosen name. For example, if 000007 already exists,
	  // starting from 7 gives 000008 and the next search starts at 9.
	  newShort=getNextShortFilename(d,nextFileNumber);
	  try {
	    nextFileNumber=Integer.parseInt(newShort)+1;
	  } catch (Exception e2) {
	    nextFileNumber++;
	  }
	  // Need to remaster the hd file
	  if (db!=null) {
	    Enumeration el=db.keys();
	    dir=ch[i].getName();
	    while (el.hasMoreElements()) {
	      uid=(String)el.nextElement();
	      // Only the first key whose derived folder name matches is moved. The file is flushed at
	      // once so the change is saved before the rename.
	      if (NCaseUI.uidToDirectory(uid).equals(dir)) {
		String val=db.getString(uid);
		db.remove(uid);
		db.put(newShort,val);
		db.flush();
		break;
	      }
	    }
	  }
	  // Rename the directory
	  ch[i].renameTo(new File(d,newShort));
	}
      } else {
	// Shorten the names of the DICOM files
	fname=ch[i].getName();
	// Only names ending in plain .dcm are renamed; .dcm.gz files keep their names. The new name
	// has no extension.
	if (fname.endsWith(".dcm")) {
	  newShort=getNextShortFilename(d,nextFileNumber);
	  try {
	    nextFileNumber=Integer.parseInt(newShort)+1;
	  } catch (Exception e2) {
	    nextFileNumber++;
	  }
	  // Need to remaster the hd file
	  if (db!=null) {
	    Enumeration el=db.keys();
	    while (el.hasMoreElements()) {
	      uid=(String)el.nextElement();
	      dir=NCaseUI.uidToFilename(uid);
	      file=dir.substring(0,dir.lastIndexOf("."));
	      // The key's derived file name must equal the current file name exactly, extension
	      // included.
	      if (dir.equals(fname)) {
		String val=db.getString(uid);
		db.remove(uid);
		db.put(newShort,val);
		db.flush();
		break;
	      }
	    }
	  }
	  // Rename the file
	  ch[i].renameTo(new File(d,newShort));
	}
      }
    }
  }
  /**
   * Counts up from i until a name is free in d. Below 1000000 the number is zero-padded and cut to
   * its last six digits, so 42 gives "0000042" and then "000042". From 1000000 up it is written in
   * full, for example "1000000".
   */
  private String getNextShortFilename(File d,int i) {
    String newShort=null;
    while (newShort==null) {
      if (i<1000000) {
	newShort="00000"+i++;
	if (newShort.length()>6)
	  newShort=newShort.substring(newShort.length()-6);
      } else {
	newShort=""+i++;
      }
      if ((new File(d,newShort)).exists()) {
	newShort=null;
      }
    }
    return newShort;
  }

  /**
   * Deletes every file ending in .hd under d, recursively. A failed delete is traced and the walk
   * continues.
   */
  private void removeAllDBFiles(File d) {
    File f;
    File[] ch=d.listFiles();
    for (int i=0;i<ch.length;i++) {
      f=ch[i];
      if (f.isDirectory()) {
	removeAllDBFiles(f);
      } else {
	if (f.getName().endsWith(".hd")) {
	  if (!f.delete()) {
	    NCaseUI.trace("CDImageMaker","removeAllDBFiles:Failed for "+f,2);
	  }
	}
      }
    }
  }

}
