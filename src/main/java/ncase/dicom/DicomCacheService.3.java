package ncase.dicom;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPOutputStream;
import ncase.swing.BasicListModel;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.DicomURL;
import ncase.util.Hdr;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 *  A service for storing DICOM messages.
 */
   
public class DicomCacheService extends DicomService implements 
   FilenameFilter,
   DataFileListener
{
   protected String db;
   protected boolean useOtherIDs;

   private class DbReport
   {
      public DbReport() {}
          
      public String path;
      public boolean compressed, uncompressed, 
         pathExtended, copied, existed, recover, indexingFailed;
      public int errors, conflicts, duplicates, missing, allocatedPIDs, allocatedUIDs;
      public int newFiles, newPatients, newStudies, newSeries, 
         newImages, newInstances;
      public int updateFiles, updatePatients, updateStudies, updateSeries, 
         updateImages, updateInstances;
      public int deletedFiles, deletedPatients, deletedStudies, deletedSeries, 
         deletedImages, deletedInstances;
      public double startSize, size;
   };
   
   /**
    *  Check for a needed update to the database.
    *  Currently this consists of checking the Medium and Path and changing them if
    *  necessary, and checking the InsertDate and setting it if it is currently zero.
    *  If a change is needed, a parameterised UPDATE SQL statement is created and executed.
    *  @return the number of updates made.
    */
   private int checkForDBUpdate(Connection con, String imageLocal, 
      MessageItem mi, String group, String owner, DbReport report)
   {
      int updateCount = 0;
      // first SOP level:
      String path = getSopFilePath(imageLocal, mi);
      String uid = getInstanceUID(mi);
      String medium = getHostSpec();
      String cmd = null;
      PreparedStatement stm = null;
      try
      {
         stm = con.prepareStatement("SELECT Medium,Path from InstanceTable WHERE ImageUID=?;");
         stm.setString(1,uid);
         if(stm.execute())
         {
            ResultSet rs = stm.getResultSet();
            if(rs.next())
            {
               String oldPath = rs.getString("Path");
               String oldmedium = rs.getString("Medium");
               if(!(new File(oldPath)).equals(new File(path)) ||
                  !oldmedium.equals(medium))
                  cmd = "UPDATE InstanceTable SET Medium=?,Path=? WHERE ImageUID=?;";
            }
            rs.close();
         }
      }
      catch(Exception ilq){}
      try{ stm.close(); }
      catch(Exception nm){}
   
   // now carry out command for InstanceTable:
   
      if(cmd != null)
      {
         try
         {
            stm = con.prepareStatement(cmd);
            stm.setString(1,medium);
            stm.setString(2,path);
            stm.setString(3,uid);
            if(stm.executeUpdate() > 0)
            {
               ++updateCount;
               ++(report.updateInstances);
            }
         }
         catch(Exception ilq)
         {
            report.errors += 1;
            NCaseUI.trace("DicomCacheService","checkDBUpdate(InstanceTable): "+ilq,
               2);
         }
         try{ stm.close(); }
         catch(Exception nm){}
      }
      
      // now the IMG level:
      
      cmd = null;
      int date = 0;
      float time = 0;
      String sliceLoc = null, frames = null, label = null;
      try
      {
         stm = con.prepareStatement("SELECT InsertDate from ImageTable WHERE SOPInsUID=?;");
         stm.setString(1,uid);
         if(stm.execute())
         {
            ResultSet rs = stm.getResultSet();
            if(rs.next())
            {
               if(rs.getInt("InsertDate") == 0)
               {   
                  date = mi.getInstanceDate();
                  time = mi.getInstanceTime();
                  cmd = "UPDATE ImageTable SET InsertDate=?,InsertTime=?,Owner=?,Group=?";
                  if(useOtherIDs)
                  {
                     sliceLoc = mi.getString("[0x0020][0x1041]","");
                     frames = mi.getString("[0x0028][0x0008]","1");
                     label = String.valueOf(getImageLabel(mi));
                     cmd += ",SliceLoc=?,Frames=?,Label=?";
                  }
                  cmd += " WHERE SOPInsUID=?;";
               }
            }
         }
      }
      catch(Exception ilq){}
      try{ stm.close(); }
      catch(Exception nm){}
      
      // now carry out command for ImageTable:
      if(cmd != null)
      {
         try
         {
            stm = con.prepareStatement(cmd);
            int idx = 1;
            stm.setInt(idx++,date);
            stm.setFloat(idx++,time);
            stm.setString(idx++,String.valueOf(owner));
            stm.setString(idx++,String.valueOf(group));
            if(label != null)
            {
               stm.setString(idx++,sliceLoc);
               stm.setString(idx++,frames);
               stm.setString(idx++,label);
            }
            stm.setString(idx,uid);
            if(stm.executeUpdate() > 0)
            {
               ++updateCount;
               ++(report.updateImages);
            }
         }
         catch(Exception ilq)
         {
            report.errors += 1;
            NCaseUI.trace("DicomCacheService","checkDBUpdate(ImageTable): "+ilq,2);
         }
         try{ stm.close(); }
         catch(Exception nm){}
      }
      return updateCount;
   }


   /**
    *  Return a filepath which will be a "no conflict" space.
    */
   private String getNonConflictingUID(String filepath, MessageItem mi, 
      int whatLevel)
   {
      while(whatLevel > 0)
      {
         File fi = new File(filepath);
         
         // setup new UID at the current level given:
         String uid = getNewUIDFor(mi, whatLevel);
         
         if(whatLevel == 1)
         {
            mi.addString("[0x0008][0x0018]",uid);
            String suffix;
            if(filepath.endsWith(".gz"))
               suffix = "dcm.gz";
            else
               suffix = "dcm";
            filepath = fi.getParentFile().getPath()+
               NCaseUI.getFileSeparator()+NCaseUI.uidToFilename(uid,suffix);
         }
         else
         if(whatLevel == 2)
         {
            mi.addString("[0x0020][0x000e]",uid);
            filepath = fi.getParentFile().getParentFile().getPath()+
               NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(uid)+
               NCaseUI.getFileSeparator()+fi.getName();
         }
         else
         {
            mi.addString("[0x0020][0x000d]",uid);
            filepath = 
               fi.getParentFile().getParentFile().getParentFile().getPath()+
               NCaseUI.getFileSeparator()+NCaseUI.uidToDirectory(uid)+
               NCaseUI.getFileSeparator()+fi.getParentFile().getName()+
               NCaseUI.getFileSeparator()+fi.getName();
         }
      
         // now continue with the next level down if we need to:
         if(--whatLevel > 0) continue;
         
         // OK now we've assigned a new UID all the way down - check that this loc is free:
         int ret = checkLocationOk(filepath,mi);
         if(ret > 0)
         {
            NCaseUI.trace("DicomCacheService","getNonConflictingUID - unexpected "+
               "failure @"+filepath+" level="+ret,2);
            checkLocationOk(filepath,mi,true);
         }
         whatLevel = ret;
      }
      return filepath;
   }

   /**
    *  Store a DICOM message in the DICOM cache and add it to the local index.
    */
   public boolean storeDicomMessage(String imageLocal, DicomMessage dm)
   {
      return storeDicomMessage(imageLocal,dm,true);
   }
   
   /**
    *  Store a new image object in the DICOM cache.
    *  @param imageLocal is a URL spec which will point to the 
    *            the local file (e.g. "file:/c:/images/index.dcm")
    *            or possibly the prefix of the local URL with the
    *            sop information to be used to construct a full and
    *            final URL, e.g. file:/c:/images - sop info is given
    *            by the mi parameter.
    *  @param resetDates - if true the stored image is also added to
    *            the local index.
    *  @see #storeDicomMessage(String,DicomMessage)
    *  @return boolean indicates success if true, false otherwise. If
    *            the message cannot be written to the disk then the
    *            error is trapped, an appropriate message is traced, and
    *            the method returns false.
    */
   public boolean storeDicomMessage(String imageLocal, DicomMessage dm, 
      boolean resetDates)
   {
      return storeDicomMessage(imageLocal,dm.getObjectMessage(),resetDates);
   }
   
   /**
    *  Store a message item in the DICOM cache and add it to the local index.
    */
   public boolean storeDicomMessage(String imageLocal, MessageItem mi)
   {
      return storeDicomMessage(imageLocal,mi,true);
   }


   /**
    *  Store a message item in the DICOM cache, using the default
    *  isForward = false.
    */
   public boolean storeDicomMessage(
      String imageLocal, MessageItem mi, boolean resetDates)
   {
      return storeDicomMessage(imageLocal,mi,resetDates,false);
   }

   /**
    *  Store a message item in the DICOM cache, using the default
    *  group and owner = null.
    */
   public boolean storeDicomMessage(
      String imageLocal, MessageItem mi,
      boolean resetDates, boolean isForward)
   {
      return storeDicomMessage(imageLocal,mi,resetDates,isForward,null,null);
   }

   /**
    *  Store an image in the cache in uncompressed *.dcm format or
    *  compressed *.dcm.gz format, depending on the suffix of the target path.
    *  Unless isForward is true, the image is also checked with the alarm
    *  service, mirrored and forwarded.
    */
   public boolean storeDicomMessage(
      String imageLocal, MessageItem mi,
      boolean resetDates, boolean isForward,
      String group, String owner)
   {
      // strip a file: URL prefix so imageLocal is a plain path:
      if(imageLocal.startsWith("file:/"))
         imageLocal = imageLocal.substring(6);
      else
      if(imageLocal.startsWith("file:"))
         imageLocal = imageLocal.substring(5);
      
      // get the name if the final destination file we need to write to the DICOM cache:
      String sopInsUID = getSopFilePath(imageLocal,mi);

      String dir = (new File(sopInsUID)).getParent();
      boolean zipping = sopInsUID.endsWith(".gz");
      
      if(getDebug())
         NCaseUI.trace("DicomCacheService","storeDicomMessage: "+sopInsUID+" local index = "+resetDates,99);

      Hdr mht = null;
      boolean checkAlarms = true;
      if(!isForward)
      {
         String alarmSvcPath = NCaseUI.getString("AlarmService.url");
         if(alarmSvcPath != null)
         {
            mht = new Hdr();
            String pidstr = mi.getString("[0x0010][0x0010]");
            if(pidstr != null)
               mht.put("[0x0010][0x0010]",pidstr);
            String dobstr = mi.getString("[0x0010][0x0030]");
            if(dobstr != null)
               mht.put("[0x0010][0x0030]",dobstr);
            String ethstr = mi.getString("[0x0010][0x1000]");
            if(ethstr != null)
               mht.put("[0x0010][0x1000]",ethstr);
            String acnum = mi.getString("[0x0008][0x0050]");
            if(acnum != null)
               mht.put("[0x0008][0x0050]",acnum);
            try
            {
               DicomAlarmChecker dac = new DicomAlarmChecker(alarmSvcPath);
               pidstr = mi.getString("[0x0010][0x0020]");
               pidstr = dac.doAlarmCollection(pidstr,mht);
               if(pidstr != null && pidstr.trim().length() > 0)
               {
                  ethstr = mi.getString("[0x0010][0x2000]");
                  if(ethstr != null && ethstr.trim().length() > 0)
                     pidstr = ethstr+"\\"+pidstr;
                  mi.addString("[0x0010][0x2000]",pidstr);
               }
            }
            catch(Exception alrmE)
            {
               checkAlarms = false;
            }
         }
      }

      boolean isFirstImage;
      try
      {
         // create the destination folders if they are not present already:
         isFirstImage = !(new File(dir)).getParentFile().isDirectory();
         if(getDebug())
            NCaseUI.trace("DicomCacheService","storeDicomMessage First image in study= "+isFirstImage+" @ "+dir,99);
         File fi = new File(dir);
         if(!fi.isDirectory())
         {
            if(!fi.mkdirs())
               NCaseUI.trace("DicomCacheService","storeDicomMessage mkdirs failed. Too many subdirs?",2);
            if(getDebug())
               NCaseUI.trace("DicomCacheService","storeDicomMessage created folders for "+dir,99);
         }
         
         if(zipping)
         {
            GZIPOutputStream dos = new GZIPOutputStream(
                  new BufferedOutputStream(
                        new FileOutputStream(sopInsUID),32768)); 
            if(getDebug())
               NCaseUI.trace("DicomCacheService","storeDicomMessage compressed: "+sopInsUID+" Write Message now...",99);

            mi.writeMessage(dos);
            dos.flush();
            dos.close();
         }
         else
         {
            if(doPart10)
            {
               byte[] vbits =
                 new byte[] { 0, 1 };
               mi.putValue("[0x0002][0x0001]",vbits);
               mi.addString("[0x0002][0x0002]",mi.getString("[0x0008][0x0016]",""));
               mi.addString("[0x0002][0x0003]",mi.getString("[0x0008][0x0018]",
                  DicomDict.uniqueInstanceID(this)));

               mi.setEncoding(true,false);
               
               String xferSyntax = part10Syntax;
               mi.addString("[0x0002][0x0010]",xferSyntax);
               mi.addString("[0x0002][0x0012]",DicomDict.getCompanyUID()
                  +"."+NCaseUI.getVersion());
               mi.addString("[0x0002][0x0013]",NCaseUI.getVersionId());
            }
            OutputStream fos = new FileOutputStream(sopInsUID);
            if(doPart10)
            {
               // 128 byte preamble followed by the "DICM" prefix:
               byte[] hdr = new byte[132];
               byte[] dcmbuf = "DICM".getBytes();
               System.arraycopy(dcmbuf,0,hdr,128,4);
               fos.write(hdr);
               if("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2".equals(part10Syntax))
               {
                  // embed the full stream in a private tag:
                  hdr = mi.toStream();
                  mi.putValue("[0x0007][0x0005]",hdr);
                  mi.deleteAllTagsAfter("[0x0007][0x0005]");
                  // put in blank pixel data and re-serialise:
                  mi.putValue("[0x7fe0][0x0010]",new byte[0]);
                  hdr = mi.toStream();
               }
               else
                  hdr = mi.toStream();
               fos.write(hdr);
            }
            else
            {
               byte[] dicmBuf = mi.toStream();
               fos.write(dicmBuf);
            }
            fos.close();
         }

         // re-index in cache:
         if(resetDates)
         {
            if(getDebug())
               NCaseUI.trace("DicomCacheService","storeDicomMessage: "+sopInsUID+" Stored OK, write local index ....",99);
            addImageIndex(sopInsUID,mi);
         }
      }
      catch(Exception e)
      {
         NCaseUI.trace("DicomCacheService","storeDicomMessage write["+sopInsUID+"] = "+e,2);
         e.printStackTrace();
         return false;
      }
      if(getDebug())
         NCaseUI.trace("DicomCacheService","storeDicomMessage: "+sopInsUID+" Stored ok NOW forward = "+!isForward,99);
      
      // mirror and forward the image:
      if(!isForward)
      {
         int index = 0;
         String toUrl = null;
         do
         {
            toUrl = NCaseUI.getString("DicomSan.mirror["+index++ +"]");
            if(toUrl != null)
               // mirror - pass in resetDates=false and isForward=true
               storeDicomMessage(getMirrorPath(toUrl,sopInsUID),mi,false,true,group,owner);
         }
         while(toUrl != null); 
         if(!checkAlarms)
         {
            // pre-cache forward:
            NCaseUI.trace("DicomCacheService","Forward delayed (Alarms not Checked) for "+sopInsUID,3);
            storeDicomMessage(getPreForwardCachePath(sopInsUID),mi,false,true,group,owner);
         }
         else
         {
            // get forwards list for this image (from settings with conditions):
            String[] paths = getForwardPaths(sopInsUID,mi);
            if(paths != null)
            {
               // pass in resetDates=false and isForward=true:
               for(int i = 0; i < paths.length; ++i)
                  storeDicomMessage(paths[i],mi,false,true,group,owner);
            }
         }
      }
      if(isFirstImage && !isForward)   
         NCaseUI.storeEvent(mi,sopInsUID,group,owner,this);
         
      // fire data arrived event for other clients to pick up:
      NCaseUI.storeEvent(new DataFileEvent(
         mi.getUID("[0x0020][0x000d]"),
         mi.getUID("[0x0020][0x000e]"),
         mi.getUID("[0x0008][0x0018]"),
         100,
         sopInsUID,
         group,
         owner,
         this));
         
      return true;
   }


   /**
    *  Write a header image into the local DICOM cache.
    *  @return boolean indicates success if true, false otherwise. If
    *            the message cannot be written to the disk, then the
    *            error is trapped, an appropriate message is traced, and
    *            the method returns false.
    */
   public boolean storeDicomHdr(String imageLocal, MessageItem mi)
   {
      String hdr = getHdrFilePath(imageLocal,mi);

      try
      {
         RandomAccessFile raf = new RandomAccessFile(hdr,"rw");
         mi.writeKVPsToFile(raf);
         raf.close();
         return true;
      }
      catch(Exception e){ NCaseUI.trace("DicomCacheService","storeDicomHdr write["+hdr+"] = "+e,2); }
      return false;
   }

   /**
    *  Return the path of the image in the local pre-forward cache.
    */
   public String getPreForwardCachePath(String uri)
   {
      // get the target AE
      DicomURL urlObj = new DicomURL(uri);
      String localRoot = NCaseUI.getLocalPreForwardCache();
      String calledAE = urlObj.getCalledAE();
      String callingAE = urlObj.getCallingAE();
      String path = urlObj.getPath();
      return localRoot+NCaseUI.getFileSeparator()+
         calledAE+NCaseUI.getFileSeparator()+
         callingAE+NCaseUI.getFileSeparator()+
         path;
   }


   /**
    *  Get optional forward URL if this image matches the image spec in the 
    *  forward table in the local DICOM cache.
    */
   public String[] getForwardPaths(String uri)
   {
      return getForwardPaths(uri, null);
   }


   /**
    *  Get optional forward URL if this image matches the image spec in the 
    *  forward table in the local DICOM cache.
    */
   public String[] getForwardPaths(String uri, MessageItem item)
   {
      int vsize = NCaseUI.getVectorSize("DicomCache.forwardFrom");
      DicomURL urlObj = new DicomURL(uri);
      String localRoot = NCaseUI.getLocalForwardCache();
      String calledAE = urlObj.getCalledAE();
      String callingAE = urlObj.getCallingAE();
      String path = urlObj.getPath();
      
      boolean found = false;
      Vector vec = new Vector();
      for(int i = 0; i < vsize; ++i)
      {
         if(NCaseUI.getBoolean("DicomCache.forwardOn["+i+"]",true))
         {
            String from = NCaseUI.getString("DicomCache.forwardFrom["+i+"]");
            String forwardIf = NCaseUI.getString("DicomCache.forwardIf["+i+"]");
            String dontForwardIf = NCaseUI.getString("DicomCache.dontForwardIf["+i+"]");
            int slash = from.indexOf("/");
            if(slash < 0)
            {
               NCaseUI.trace("DicomCacheService","getForwardPaths bad spec: "+from,3);
            }
            else
            {
               String forwardFromSrcAE = from.substring(0,slash);
               String forwardFromDestAE = from.substring(slash+1);
               
               // set target AE names to default values:
               String targetAE = calledAE;
               String targetSourceAE = callingAE;
               
               String returnTagToCheck = null;
               boolean forward = true;
               if(!"*".equals(forwardFromDestAE))
                  if(!calledAE.equalsIgnoreCase(forwardFromDestAE)) forward = false;
               if(!"*".equals(forwardFromSrcAE))
                  if(!callingAE.equalsIgnoreCase(forwardFromSrcAE)) forward = false;
               if(forward && item != null
                  && forwardIf != null && forwardIf.length() > 1)
               {
                  try
                  {
                     // every tag,pattern pair must match; the loop ends when the tokens run out
                     StringTokenizer toker = new StringTokenizer(forwardIf,",");
                     while(forward)
                     {
                        returnTagToCheck = toker.nextToken();
                        String mustContain = toker.nextToken();
                        String header = item.getString(returnTagToCheck);
                        if(header == null) 
                        { forward = false; break; }
                        else
                        {
                           header = header.toLowerCase();
                           mustContain = mustContain.toLowerCase();
                        }
                        if(!BasicListModel.grep(header,mustContain))
                           { forward = false; break; }
                     }
                  }
                  catch(Exception ef)
                  { }
               }
               if(forward && item != null && dontForwardIf != null && dontForwardIf.length() > 1)
               {
                  try
                  {
                     StringTokenizer toker = new StringTokenizer(dontForwardIf,",");
                     while(forward)
                     {
                        returnTagToCheck = toker.nextToken();
                        String mustContain = toker.nextToken();
                        String header = item.getString(returnTagToCheck);
                        if(header != null)
                        {
                           header = header.toLowerCase();
                           mustContain = mustContain.toLowerCase();
                           if(BasicListModel.grep(header,mustContain))
                              { forward = false; break; }
                        }
                     }
                  }
                  catch(Exception ef)
                  { }
               }
               if(forward)
               {
                  found = true;
                  
                  // get the target AE
                  String toVal = NCaseUI.getString("DicomCache.forwardTo["+i+"]");
                  try
                  {
                     // parse out the target AE title info so you can use the
                     // remote target as the marker for locally forwarded dir:
                     int mark1 = toVal.indexOf("//");
                     int mark2 = toVal.indexOf("/",mark1+2);
                     int mark3 = toVal.indexOf("/",mark2+1);
                     targetAE = toVal.substring(mark2+1,mark3);
                     targetSourceAE = toVal.substring(mark3+1);
                  }
                  catch(Exception pe){ }
                  vec.addElement(localRoot+NCaseUI.getFileSeparator()+
                     targetAE+NCaseUI.getFileSeparator()+
                     targetSourceAE+NCaseUI.getFileSeparator()+
                     path);
               }
            }
         }
      }
      if(found)
      {
         String[] paths = new String[vec.size()];
         for(int p = 0; p < paths.length; ++p)
            paths[p] = (String)vec.elementAt(p);
         return paths;
      }
      return null;
   }
   
   /**
    *  Get full path to a mirror image of the image reference under the
    *  given mirror root.
    */
   protected String getMirrorPath(String root, String dicomRef)
   {
      DicomURL url = new DicomURL(dicomRef);
      String sep = NCaseUI.getFileSeparator();
      return root+sep+url.getCalledAE()+sep+
         url.getCallingAE()+sep+url.getPath();
   }
   
   /**
    *  Determine if the current DICOM cache supports modality
    *  in the StudyLevel table.
    */
   protected boolean supportsModalityAtStudyLevel()
   {
      return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';",
         "modality");
   }
   
   /**
    *  Determine if the current DICOM cache supports modalities
    *  in the StudyLevel table.
    */
   protected boolean supportsModalitiesAtStudyLevel()
   {
      return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';",
         "modalities");
   }
   
   /**
    *  Determine if the current DICOM cache supports proc
    *  in the StudyLevel table.
    */
   protected boolean supportsProcedureAtStudyLevel()
   {
      return dbResultContainsField("SELECT * from StudyLevel WHERE PatParent='NOSUCHID';",
         "proc");
   }
   
   /**
    *  Determine if the current DICOM cache supports OtherIDs
    *  in the PatientLevel table.
    */
   protected boolean supportsOtherIDsAtPatientLevel()
   {
      return dbResultContainsField("SELECT * from PatientLevel WHERE PatID='NOSUCHID';",
         "OtherIDs");
   }
   
   /**
    *  Determine if the current DICOM cache supports SerDat
    *  in the SeriesLevel table.
    */
   protected boolean supportsDateAtSeriesLevel()
   {
      return dbResultContainsField("SELECT * from SeriesLevel WHERE StuParent='NOSUCHID';",
         "SerDat");
   }
   
   /**
    *  Run the query and report whether its result has a column of the given name.
    */
   protected boolean dbResultContainsField(String cmd, String fieldName)
   {
      if(db == null) return false;
      Connection con = null;
      boolean hasModality = false;
      try
      {
         con = DriverManager.getConnection(db,
            NCaseUI.getString("DicomService.storageuser","admin"),
            NCaseUI.getString("DicomService.storagepw","CHANGE_ME"));
         Statement stm = con.createStatement();
         if(stm.execute(cmd))
         {
            ResultSet rs = stm.getResultSet();
            try
            {
               int col = rs.findColumn(fieldName);
               if(col >= 0) hasModality = true;
            }
            catch(Exception idx){}
            try{ rs.close(); }
            catch(Exception mmz){}
         }
         try{ stm.close(); }
         catch(Exception mmz){}
      }
      catch(Exception any){}
      try{ con.close(); }
      catch(Exception mmz){}
      return hasModality;
   }
}
