package ncase.query;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

import javax.swing.tree.DefaultMutableTreeNode;

import ncase.tar.TarArchive;
import ncase.tar.TarProgressDisplay;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.AVIFile;
import ncase.util.AdacFile;
import ncase.util.DataFile;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.JPegDataFile;
import ncase.util.ListField;
import ncase.util.ListFields;
import ncase.util.NCaseUI;
import ncase.util.PDFFile;
import ncase.util.ProgressInfo;
import ncase.util.QueryException;
import ncase.util.SecondaryCaptureFile;
import ncase.util.TextFile;

/**
 * Provides an interface to local files matching given criteria.
 * Allows querying for a list of files, and return of the files
 *  themselves. May refer to a directory of files, or a single .tar
 *  archive containing files
 */
public class ImageFileList extends DefaultListModel implements
  TarProgressDisplay {

  private boolean canReadPDF =false;   // true if a PDF reader class is available
  private String tarPath = null;       // Subset of interest in tar file
  private Calendar lc;        // Scratch date object used re-converted dates
  private boolean isTarFile = false;  // Is the "directory" a .tar file?

public ImageFileList(String query) {
  lastQuery = query;
  initFields();
  lc = Calendar.getInstance();

  // Figure out if we can even read PDF
  try {
    // If the class cannot be loaded, canReadPDF stays false and PDF files are left out of
    // listings.
    Class.forName ("com.adobe.acrobat.PDFDocument");
    canReadPDF = true;
  } catch (Exception npe) {
  }

  // Is this known from the start to be a tar file?
  if (query.endsWith(".tar")) isTarFile = true;
}

/**
 * Configure the list for displaying a catalog of local files
 */
public void initFields() {
  fields = new ListFields();

  // The column ranges must match the padField widths used in addFileElement and addDirElement.
  // Those widths are 70, 10, 10, 10 and 32, so the patient name ends at 131.
  ListField lf = new ListField(0,69,0);
  lf.setName("Filename");
  fields.addField(lf);

  lf = new ListField(70,79,1);
  lf.setName("Type");
  fields.addField(lf);

  lf = new ListField(80,89,2);
  lf.setName("Size");
  fields.addField(lf);

  lf = new ListField(90,99,3);
  lf.setName("Date");
  fields.addField(lf);

  lf = new ListField(100,131,4);
  lf.setName("Patient Name");
  fields.addField(lf);

  // This copy is taken only after every column has been added.
  originalFields = (ListFields) fields.clone();  // save a copy
}

public String getQueryProcess() { return "file"; }

public int getLevel() { return 4; }

/**
 * Lists the directory (or tar archive) named by the last query.
 * @param query is not used; the last query gives the location.
**/
public void doQuery (String query) throws QueryException {
  percentThru = 0;

  String dirname = getLastQuery ();

  // Is this a raw file name, or the label for one?
  if (dirname.startsWith ("file:")) {
    dirname = dirname.substring (5);
  }
  System.out.println ("ImageFileList query = "+dirname);

  // Is there a tar reference?
  if (dirname.indexOf("!") > 0) {
     tarPath = dirname.substring (dirname.indexOf("!")+1);
     dirname = dirname.substring (0, dirname.indexOf("!"));
  }

  try {
    setUpdating(true);
    // Clears the results of any earlier query before listing again.
    removeAllElements ();
    File queryDir = new File (dirname);
    if (!queryDir.isDirectory ()) {
      // A path that is not a directory may still be a tar archive. Its entries are added through
      // showTarProgressMessage while it is being listed.
      if (isTarArchive (queryDir)) {
        isTarFile = true;
        decodeTarContents (queryDir);
        percentThru = 100;
        setUpdating(false);
        return;
      }

      setUpdating(false);
      // FileNotFoundException is an IOException, so the catch below wraps it in a QueryException.
      throw new FileNotFoundException ("No such Directory "+dirname);
    }
    String[] files = queryDir.list ();
    if (files == null) {
      throw new IOException ("Cannot list Directory "+dirname);
    }

    // Scan through all files in a directory
    for (int i=0; i<files.length; i++) {
      // Integer percentage. For example, entry 3 of 8 gives 37; 100 is set only once the loop is
      // done.
      percentThru = 100*i/files.length;
      if (!"DicomDir".equalsIgnoreCase (files[i])) {
        try {
          File subIMG = new File (dirname + NCaseUI.getFileSeparator()
            + files[i]);
          if (subIMG.isDirectory ()) {
            addDirElement (subIMG, files[i]);
          }
          else {
/* Easiest way to tell what it is: from file name
   Second best way is to try to open it with a DICOM reader.
*/
            int pdot = files[i].lastIndexOf (".");
            String ext = files[i].substring (pdot + 1);
            // Type is in caps
            ext = ext.toUpperCase (NCaseUI.getSystemLocale ());

            // The order of checks matters. Known extensions are listed without opening the file.
            // Only after that are the file contents probed. A file that matches no branch is not
            // listed.
            if ("JPG".equals (ext) || "GIF".equals (ext) ||
                "NM".equals (ext) || "PET".equals (ext) ||
                "AVI".equals (ext) || "JPEG".equals (ext)) {
              addFileElement (subIMG, files[i], ext, "");
            }

            // Tar archives can be expanded like directories
            else if (isTarArchive (subIMG)) {
              addFileElement (subIMG, files[i], "TAR", "");
            }

            // PDF only listed if a reader is available
            else if ("PDF".equals (ext) && canReadPDF) {
              addFileElement (subIMG, files[i], ext, "");
            }
            else if ("IMG".equals (ext)) {
              try {
                AdacFile adac = new AdacFile (dirname +
                  NCaseUI.getFileSeparator() + files[i]);
                String patID = adac.getString("[0x0010][0x0010]");
                addFileElement (subIMG, files[i], "ADAC", patID);
                adac.dispose ();
              } catch (Exception adace) {
                addFileElement (subIMG, files[i], "ADAC", "UNREADABLE");
              }
            }
            // Check if this might be a DICOM file
            else if (pdot < 0 ||
                     DicomDict.isUID (files[i])  ||
                     "DCM".equals (ext) || "DIC".equals(ext) || "ACR".equals(ext) || "OVD".equals(ext) ||
                     "DAT".equals (ext) || files[i].endsWith (".dcm.gz")
                     || isKnownDicomName (files[i])) {
              try {
                DicomHdr subfile = new DicomHdr (dirname +
                  NCaseUI.getFileSeparator() +
                  files[i], 0x10, charset);
                // A header that parses but has no useful content is still listed, with UNREADABLE
                // as the patient name.
                if (subfile.containsUsefulInfo())  {
                  String patID = subfile.getString("[0x0010][0x0010]");
                  addFileElement (subIMG, files[i], "DICOM", patID);
                } else {
                  addFileElement (subIMG, files[i], "DICOM", "UNREADABLE");
                }

              } catch (Exception dhdre) {
                // A file that fails to parse is left out of the list. Only failures on .dcm files
                // are traced.
                if ("DCM".equals (ext)) {
                  NCaseUI.trace ("ImageFileList", "File:"+files[i]+" is not DCM:"+dhdre, 3);
                }
              }
            }
          }
        } catch (Exception subie) {
        }
      }
    }
  }
  catch (SecurityException se) {
    setUpdating(false);
    throw new QueryException ("ImageFileList.doQuery():",se);
  }
  catch (IOException ioe) {
    setUpdating(false);
    throw new QueryException ("ImageFileList.doQuery():",ioe);
  }
  percentThru = 100;
  setUpdating (false);
}

/**
 * List the contents of a tar file, reporting each entry through
 *  showTarProgressMessage
 */
private void decodeTarContents (File tarFile) {

  FileInputStream tar = null;
  try {
    // Any failure simply stops the listing. Entries reported before the failure stay in the list.
    tar = new FileInputStream (tarFile);
    TarArchive ta = new TarArchive (tar);
    // Makes listContents report each entry back to showTarProgressMessage, which adds the rows.
    ta.setTarProgressDisplay(this);
    ta.listContents();
    try {
      ta.closeArchive ();
    } catch (Exception ise) {}
  } catch (Exception e) {
    try {
      if (tar != null) tar.close ();
    } catch (Exception e2) {}
  }
}

/**
 * Extract contents of tar archive and return a single DICOM data set
 */
private DataFile getTarDataFile (String tarFileUrl, String entry) {
    // Strips the "file:" prefix so that a plain path is opened.
    if (tarFileUrl.startsWith ("file:")) tarFileUrl = tarFileUrl.substring (5);
  FileInputStream tar = null;
  try {
    tar = new FileInputStream (tarFileUrl);
    TarArchive ta = new TarArchive (tar);
    DataFile df = ta.getDataFile (entry);
    try {
      ta.closeArchive ();
    } catch (Exception ise) {}
    return df;
  } catch (Exception e) {
    NCaseUI.trace("ImageFileList", "getTarDataFile Exception:"+e, 2);
    try {
      if (tar != null) tar.close ();
    } catch (Exception e2) {}
  }
  return null;
}

/**
 * Extract contents of tar archive and return a single ADAC data set
 */
private DataFile getTarAdacFile (String tarFileUrl, String entry) {
    if (tarFileUrl.startsWith ("file:")) tarFileUrl = tarFileUrl.substring (5);
  FileInputStream tar = null;
  try {
    tar = new FileInputStream (tarFileUrl);
    TarArchive ta = new TarArchive (tar);
    DataFile df = ta.getAdacDataFile (entry);
    try {
      ta.closeArchive ();
    } catch (Exception ise) {}
    return df;
  } catch (Exception e) {
    NCaseUI.trace("ImageFileList", "getTarAdacFile Exception:"+e, 2);
    try {
      if (tar != null) tar.close ();
    } catch (Exception e2) {}
  }
  return null;
}

/**
 * As far as possible, test to see if a file is a tar archive
 */
private boolean isTarArchive (File tarFile) {
  String tarName = tarFile.getName ();
  FileInputStream tar = null;
  // Only names starting with "bu" or ending in .tar/.TAR are tried
  if (!tarName.startsWith ("bu") && !tarName.endsWith (".tar") &&
      !tarName.endsWith (".TAR")) return false;
  try {
    tar = new FileInputStream (tarFile);
    TarArchive ta = new TarArchive (tar);
    ta.getNextEntry ();
    try {
      ta.closeArchive ();
    } catch (Exception ise) {}
    return true;
  } catch (Exception npe) {
    try {
      // If the stream could not be opened, tar is still null here, and the exception this raises
      // is ignored.
      tar.close ();
    } catch (Exception npe2) {}
  }
  return false;
}

private void addDirElement (File diruh, String subdir) {
    lc.setTime (new Date (diruh.lastModified ()));

    addFixedElement (ListFields.padField (subdir, 70) +
                     ListFields.padField ("DIR", 10) +  // type
                     ListFields.padField ("", 10) +  // size
                     ListFields.padField
                         (NCaseUI.getNormalizedDate(lc.getTime()), 10));  // date
}

private void addFileElement (File subIMG, String subdir, String ext,
  String patID) {

  String elem = null;
  // Archive entries have no File, so the size and date columns are padded from null.
  if (subIMG == null) {
    elem = ListFields.padField (subdir, 70) +
      ListFields.padField (ext, 10) +  // type
      ListFields.padField (null, 10) +  // size
      ListFields.padField (null, 10) +  // date
      ListFields.padField (patID, 32);
  } else {
    lc.setTime (new Date (subIMG.lastModified ()));
    elem = ListFields.padField (subdir, 70) +
      ListFields.padField (ext, 10) +  // type
      ListFields.padField (""+subIMG.length(), 10) +  // size
      ListFields.padField
          (NCaseUI.getNormalizedDate(lc.getTime()), 10) +  // date
      ListFields.padField (patID, 32);
  }
  addFixedElement (elem);
}


/**
 * Guess from the file name whether a file is likely DICOM
 */
private boolean isKnownDicomName (String filename) {
  // This test runs before the prefix checks, so "IM001.hd" is not taken as DICOM.
  if (filename.endsWith (".hd") || filename.endsWith(".dt")) return false;
  String uName = filename.toUpperCase (NCaseUI.getSystemLocale());
  if (uName.startsWith("DIC")) return true;
  if (uName.startsWith("IM")) return true;
  if (uName.startsWith("CT")) return true;
  if (uName.startsWith("PET")) return true;
  if (uName.startsWith("MR")) return true;
  // A comma after the first character, or an all-digit extension such as "scan.001", also counts
  // as DICOM.
  if (filename.indexOf(",") > 0) return true;
  int ldot = filename.lastIndexOf(".");
  if (ldot > 0) {
    try {
      Integer.parseInt(filename.substring(ldot+1));
      return true;
    } catch (Exception nfe) {
    }
  }
  return false;
}

/**
 * Deleting local files is not supported; always throws.
 * @param selected is an array of indices into the list.
 */
public void deleteMessages (int[] selected) throws QueryException {
  // Always throws, so deleteMessage fails too.
  throw new QueryException ("Delete not supported",null);
}

/**
 * Delete a message from the datastore
 * @param index index in the datastore to delete
 */
public void deleteMessage (int index) throws QueryException {
  int[] one = new int[1];
  one[0] = index;
  deleteMessages (one);
}


/**
 * Called by TreeView to create a sub-list inside a tree at the
 *  given node number.
 * @param parent is the Tree node of the parent instance.
 * @param parentNum is the factory node number to alert when it arrives.
 */
public void expand (DefaultMutableTreeNode parent, int parentNum) {
  // Other node types are ignored after a trace message.
  if (! (parent instanceof PatientTreeNode)) {
    NCaseUI.trace ("ImageFileList", "expand: Not a PatientTreeNode = "+parent, 2);
    return;
  }
  PatientTreeNode patnode = (PatientTreeNode) parent;
  ImageFileList patlist = (ImageFileList)
    getExpansionInstance (patnode.toString());
  expanding (patlist, patnode, parentNum);
}

/** Creates the list for the directory or tar entry named by the
 *     given list element.
**/
public QueryListModel getExpansionInstance (String parentName) {
  String filename = getFields().getFieldValue (parentName, "Filename");
  if (filename == null) {
    NCaseUI.trace ("ImageFileList", "getExpansionInstance for <"+parentName+"> has no Filename defined", 3);
    return null;
  }

  // The child path is built from the query, not from the study name.
  String query = getLastQuery();  // NOT name
  System.out.println ("ImageFileList getExpansion with "+filename+" for "+query);
  ImageFileList expl = null;
  // Builds the child query. A plain folder gives "/d" + separator + "sub". The first step into an
  // archive adds the "!" marker: "/d/b.tar!sub". Deeper steps append with "/": "/d/b.tar!sub" +
  // "/x" gives "/d/b.tar!sub/x".
  if (!isTarFile && query.indexOf("!") <= 0) {
    expl = new ImageFileList (query +
      NCaseUI.getFileSeparator() + filename);
  }
  else {
    if (query.indexOf("!") < 0) {
      expl = new ImageFileList (query + "!" + filename);
    }
    else if (filename.startsWith("/")) {
      expl = new ImageFileList (query + filename);
    } else {
      expl = new ImageFileList (query + "/" + filename);
    }
    System.out.println ("ImageFileList tar getExpansion as "+expl.getLastQuery());
  }
  expl.setName (getName ());        // Inherit study name
  expl.setDefaultCharset (charset); // Inherit default media char set
  return expl;
}

/**
 * Returns true if this list contains a set of datafile objects,
 *   false if the list simply contains headers.
 */
public boolean isDataList () { return false; }

/**
 * Returns true if the element is a directory or tar archive
 */
public boolean isExpandable (String field) {
  ListFields ff = getFields ();
  if (ff == null) return false;
  String type = ff.getFieldValue (field, "Type");
  if ("DIR".equals(type) || "TAR".equals(type)) return true;
  return false;
}

/**
 * Returns the DataFile object referred by position.
 */
public DataFile getDataFile (final int index, ProgressInfo progress) {
  String query = getLastQuery();
  // Extract "Filename" field in out image list
  String file = getFieldValue ((String) getElementAt (index),
                        "Filename").trim();
  if (isTarFile) {
    // Further extract what has already been stripped off in hierarchy
    //  of expansion
    int tarMarker=query.indexOf("!");

    // Puts back the archive path that expansion moved into the query. With query "/d/b.tar!sub"
    // and file "/x.dcm", this reads entry "sub/x.dcm" from "/d/b.tar".
    if (tarMarker > 0) {
      file = query.substring(tarMarker+1) + file;
      query = query.substring(0,tarMarker);
    }
    System.out.println ("ImageFileList.getDataFile from tar="+query+
      " file="+file);
    // Entries ending in ".img.z" are read as ADAC; all other entries are read as DICOM.
    if (file.endsWith(".img.z"))
      return getTarAdacFile (query, file);
    else
      return getTarDataFile (query, file);
  }
  // Simple non-tar directory
  else {
    // Ensures the result has the form "file:" + directory + "/" + file name.
    if (!query.startsWith ("file:")) query = "file:" + query;
    if (!query.endsWith ("/")) query += "/";

    String storeName = null;
    // Without fields, the whole element string is used as the file name.
    if (fields == null) {
      storeName = query + ((String) getElementAt (index)).trim();
    }
    else {
      storeName = query +
        getFieldValue ((String) getElementAt (index), "Filename").trim();
    }
    return getFile (storeName);
  }
}

private DataFile getFile (String storeName) {
  String extension = null;
/* Tar files may use the convention file.name!subpath/contained/file.name
 */
    if (storeName.indexOf("!") > 0) {
      int tarMarker = storeName.indexOf("!");
      String tarFileName = storeName.substring (tarMarker+1);
      String tarFileUrl = storeName.substring (0,tarMarker);
      System.out.println ("ImageFileList.getDataFile tar url ="+tarFileUrl+
        " file="+tarFileName);
      if (tarFileName.endsWith(".img.z"))
        return getTarAdacFile (tarFileUrl, tarFileName);
      else
        return getTarDataFile (tarFileUrl, tarFileName);
    }

  try {
    int pdot = storeName.lastIndexOf (".");
    extension = storeName.substring(pdot + 1).toLowerCase
      (NCaseUI.getSystemLocale ());
  } catch (Exception e) {
    extension = "";
  }

  if ("jpg".equals (extension) || "gif".equals (extension) ||
      "jpeg".equals (extension)) {
    try {
      SecondaryCaptureFile sc = new SecondaryCaptureFile (
                    new JPegDataFile (storeName));
      sc.setPreserveColors (true);  // Don't rotate colormaps
      return sc;
    }
    // Pass back whatever text caused the problem
    catch (Exception jpege) {
      // The failure is returned as a TextFile so that the caller gets a displayable result instead
      // of an exception.
      TextFile jpegex = new TextFile();
      jpegex.setText ("ImageFileList: getDataFile["+storeName+"]=>"+jpege);
      NCaseUI.trace ("ImageFileList", "getDataFile["+storeName+"]=>SecondaryCaptureFile:"+jpege, 2);
      return jpegex;
    }
  }
  else if ("avi".equals (extension)) {
    AVIFile avi = new AVIFile (storeName);
    return avi;
  }
  else if ("pdf".equals (extension)) {
    PDFFile pdf = new PDFFile (storeName);
    return pdf;
  }
  else if ("img".equals (extension)) {
    try {
      return new AdacFile (storeName);
    }
    // Pass back whatever text caused the problem
    catch (Exception adace) {
      TextFile adacex = new TextFile();
      adacex.setText ("ImageFileList: getDataFile["+storeName+"]=>"+adace);
      NCaseUI.trace ("ImageFileList", "getDataFile["+storeName+"]=>AdacFile:"+adace, 2);
      return adacex;
    }
  }
  // Anything else is read as DICOM
  else {
    DataFile adf = null;
    try {
      adf = new DicomFile (storeName, false, NCaseUI.getBoolean("debug.dcmfiles"), charset);
      // Set display size if huge
      int reduce = DicomListModel.checkAutoReduce (adf);
      if (reduce > 0) adf.setPreferredWidth (reduce);
      String name = adf.getString("[0x0010][0x0010]");
      // A blank Patient's Name (0010,0010) is replaced by the file name, under both the tag and
      // the "name" key.
      if (name == null || name.trim().length() < 1) {
        adf.put("[0x0010][0x0010]",
          new java.io.File(storeName).getName());
        adf.put("name",
          new java.io.File(storeName).getName());
      }
      String uid = adf.getString("[0x0008][0x0018]");
      // A missing SOP Instance UID (0008,0018) is filled with a generated ID, so that every item
      // carries one.
      if (uid == null || uid.trim().length() < 1) {
        String instUID =
          DicomDict.uniqueInstanceID (adf);
        NCaseUI.trace ("ImageFileList", "DicomFile "+storeName+" has no Instance UID! Generated:"+instUID, 3);
        adf.put ("[0x0008][0x0018]", instUID);
      }
    } catch (Exception e) {
      TextFile err = new TextFile();
      err.setText ("ImageFileList: getDataFile["+storeName+"]=>"+e);
      NCaseUI.trace ("ImageFileList", "getDataFile["+storeName+"]:"+e, 2);
      adf = err;
    }
    return adf;
  }
}

/**
 * Returns the array of DataFile objects that are pointed to by a
 *   given index.
 * @return object - can be
 * <UL>
 * <LI>DicomFile - for a DICOM File
 * <LI>AdacFile - for a local file
 * <LI>JPeg
 * <LI>TextFile - for a text error message
 * </UL>
 */
public DataFile[] getDataFiles (final int index, ProgressInfo progress) {
  DataFile daf = getDataFile (index, progress);
  // When the archive read fails, this returns null rather than an array that holds a null.
  if (daf != null) {
    DataFile dafs[] = new DataFile [1];
    dafs[0] = daf;
    return dafs;
  } else {
    return null;
  }
}

/**
 * Returns the array of DataFile objects that are pointed to by a
 *     url to a file.
 * @return object - can be
 * <UL>
 * <LI>DicomFile - for a DICOM File
 * <LI>AdacFile - for a local file
 * <LI>JPeg
 * <LI>TextFile - for a text error message
 * </UL>
 */
public DataFile[] getDataFiles (String dicomURL) {
  DataFile[] dfs = new DataFile[1];
  // Unlike the index form, this always returns one element, and that element may be null after an
  // archive failure.
  DataFile df = getFile (dicomURL);
  dfs[0] = df;
  return dfs;
}

/**
 * Returns the array of DataFile objects that are pointed to by a
 *     url to a file.
 * @return object - can be
 * <UL>
 * <LI>DicomFile - for a DICOM File
 * <LI>AdacFile - for a local file
 * <LI>JPeg
 * <LI>TextFile - for a text error message
 * </UL>
 */
public DataFile[] getDataFiles (String dicomURL, ProgressInfo progress) {
  DataFile[] dfs = new DataFile[1];
  DataFile df = getFile (dicomURL);
  dfs[0] = df;
  return dfs;
}

/**
 * Tell this instance its time to go away. Releases resources.
 */
public void dispose () {
  super.dispose ();
}


/**
  * Returns a vector of the data files of all non-expandable
  *     elements in this list.
**/
public Vector  getAllFiles () {
  Vector allFiles = new Vector();
  int len = size();
  for (int i=0; i<len; i++) {
    String desc = (String) getElementAt (i);
    // Expandable rows (DIR and TAR) are skipped, so only plain files are loaded.
    if (!isExpandable(desc)) {
      DataFile[] dfs = getDataFiles (i, null);
      if (dfs != null) {
        for (int p=0; p<dfs.length; p++) {
          allFiles.addElement (dfs[p]);
        }
      }
    }
  }
  return allFiles;
}

/**
 * Returns the file URLs of the data referred to by a list element,
 *  descending into directories and archives.
 * @param idx index of the list element.
**/
public String[] getDataURLs (int idx) {
  String urls[] = null;

  String tok = (String) getElementAt (idx);
  if (isExpandable (tok)) {
    ImageFileList ifl = (ImageFileList) getExpansionInstance (tok);
    ifl.initFields();  // just in case
    try {
      // A failed sub-query drops the whole subtree, and null is returned for this element.
      ifl.doQuery();
    } catch (Exception qre) {
      NCaseUI.trace ("ImageFileList", "getDataURLs["+idx+"]:"+qre, 2);
      return null;
    }
    for (int i=0; i<ifl.size(); i++) {
      String lurls[] = ifl.getDataURLs (i);
      if (lurls != null && lurls.length>0) {
        // Concatenates child results in list order. For example, 2 URLs followed by 3 gives 5,
        // with the first two kept first.
        if (urls == null)
          urls = lurls;
        else {
          // Append lurls to urls
          String nuurls[] = new String [urls.length + lurls.length];
          System.arraycopy (urls, 0, nuurls, 0, urls.length);
          System.arraycopy (lurls, 0, nuurls, urls.length, lurls.length);
          urls = nuurls;
        }
      }
    }
  }
  else {
    // The image level
    urls = new String[1];
    String query = getLastQuery();
    if (!query.startsWith ("file:")) query = "file:" + query;
    String storeName = getFieldValue ((String) getElementAt (idx),
                        "Filename").trim();

    // Names inside an archive already begin with "/", so no separator is added.
    // "file:/d/b.tar!sub" + "/x.dcm" becomes "file:/d/b.tar!sub/x.dcm", which getFile later splits
    // at "!".
    if (isTarFile && query.indexOf("!") < 0) urls[0] = query + "!" + storeName;
    else if (storeName.startsWith("/")) urls[0] = query + storeName;
    else urls[0] = query
      + NCaseUI.getFileSeparator() + storeName;
  }
  return urls;
}

// Progress reporting from showing tar file detail
public void showTarProgressMessage (String msg) {
  // Only entries strictly below tarPath are kept. With tarPath "sub", "sub/x.dcm" passes and "sub"
  // itself does not; with no tarPath every entry passes.
  if (tarPath != null && !(msg.startsWith(tarPath) && !msg.equals(tarPath) &&
      (tarPath.endsWith("/") || msg.startsWith("/", tarPath.length()))))
    return;
  // Skip directory entries
  if (msg.endsWith("/")) return;

  // Worked example: with tarPath "sub", entry "sub/x.dcm" becomes "/x.dcm", which is why later
  // code accepts file names that start with "/".
  String name = (tarPath != null) ? msg.substring (tarPath.length()) : msg;
  int start = 0;
  // Archive names may start with / or ./
  if (name.startsWith("/") || name.startsWith("./"))
    start = name.indexOf("/") + 1;
  // An entry in a deeper folder is listed as that folder. At the top level, "sub/x.dcm" becomes
  // DIR "sub"; "/a/b" with start 1 becomes "/a". A folder already listed is not added again.
  if (name.indexOf("/", start) > 0) {
    String dir = name.substring (0, name.indexOf("/", start));
    for (int i=0; i<size(); i++) {
      String row = (String) getElementAt (i);
      if (isExpandable (row) && dir.equals (getFieldValue (row, "Filename").trim())) return;
    }
    addFileElement (null, dir,
      "DIR", "");
  } else if (name.endsWith(".dt")) {
    // Drops the three-character ".dt" suffix: "img01.dt" is listed as "img01".
    addFileElement (null, name.substring (0, name.length()-3),
      "TARENTRY", "");
  } else if (name.endsWith(".dcm") || name.endsWith(".dcm.gz")) {
    addFileElement (null, name,
      "DCM", "");
  } else if (name.endsWith(".img") || name.endsWith(".img.gz")) {
    addFileElement (null, name,
      "ADAC", "");
  } else {
    // Use the extension as type, or assume DICOM when there is none
    if (name.lastIndexOf(".") > 0)
      addFileElement (null, name,
        name.substring(name.lastIndexOf(".")+1).toUpperCase(NCaseUI.getSystemLocale()), "");
    else
      addFileElement (null, name, "DCM", "");
  }
}

}
