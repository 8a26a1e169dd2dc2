package ncase.dicom;
import java.io.File;
import java.io.FilenameFilter;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Enumeration;
import java.util.Hashtable;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.MessageItem;
import ncase.util.NCaseUI;

/**
 * A DICOM service to copy incoming images to disk - implementation to 
 * store the images in directories derived from the DICOM UIDs.
 */
public class DicomCacheService extends DicomService implements FilenameFilter, DataFileListener
{
   protected String db;

   private class DbReport
   {
      public String path;
      
      public boolean compressed; // was compressed
      public boolean uncompressed; // was uncompressed
      public boolean pathExtended;
      public boolean copied;
      public boolean existed;
      public boolean recover;
      public boolean indexingFailed;
      
      public int errors;
      public int conflicts;
      public int duplicates;
      public int missing;
      public int allocatedPIDs;
      public int allocatedUIDs;
      
      public int newFiles;
      public int newPatients;
      public int newStudies;
      public int newSeries;
      public int newImages;
      public int newInstances;
      
      public int updateFiles;
      public int updatePatients;
      public int updateStudies;
      public int updateSeries;
      public int updateImages;
      public int updateInstances;
      
      public int deletedFiles;
      public int deletedPatients;
      public int deletedStudies;
      public int deletedSeries;
      public int deletedImages;
      public int deletedInstances;
      
      public double startSize;
      public double size;
      public DbReport() { }
   }
 
   /**
    * Store a DICOM message on disk and index it in the database, resolving
    * patient and UID clashes on the way
    * @param mi the item to store
    * @param ae the application entity name of the caller
    * @return 0 on success, 49408 on failure
    */
    
   protected int dicomStore(MessageItem mi,String ae,String calledAET,boolean proxy,String root,boolean storeAvailable,DbReport report,boolean recovery)
   {
      if(report == null) report = new DbReport();
      
      if(ae == null)
      {
         NCaseUI.trace("DicomCacheService","dicomStore null callingAE",2);
         ae = "UNKNOWN";
      }
      if(calledAET == null)
      {
         NCaseUI.trace("DicomCacheService","dicomStore null calledAE",2);
         calledAET = "NONE";
      }
      
      if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore for "+ae+" Proxy="+proxy+" MI="+mi,99);
                  
      //EVALUATE RULE BASED SUBSTITUTIONS (pre-store rule set)
      
      doRuleBasedSubstitution(mi,ae,0);
      
      //IDENTITY

      String sUID = mi.getUID("[0x0020][0x000d]");

      if(sUID == null || !DicomDict.isUID(sUID))
      {
         sUID = getNewUIDFor(mi,3); // Replacement Study UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","dicomStore with missing or illegal Study UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" has been allocated UID="+sUID,2);
         mi.addString("[0x0020][0x000d]",sUID);
      }

      // store converts all UIDs to directory safe names
      String studyUID = NCaseUI.uidToDirectory(sUID); // does not have . in name
      String serUID = mi.getUID("[0x0020][0x000e]");

      if(serUID == null || !DicomDict.isUID(serUID))
      {
         serUID = getNewUIDFor(mi,2); // Replacement Series UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","dicomStore with no Series UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" has been allocated UID="+serUID,2);
         mi.addString("[0x0020][0x000e]",serUID);
      }

      String seriesUID = NCaseUI.uidToDirectory(serUID);

      String surrogateID = null;
      String patID = mi.getString("[0x0010][0x0020]",null);      
      
      if(patID == null || patID.trim().length() < 1)
      {
         surrogateID = (String)getAllocatedPatID(mi);
         if(surrogateID == null)
         {
            //Retrieve next available surrogate ...
            report.allocatedPIDs++;
            surrogateID = getUniquePatientID(mi,false);
            NCaseUI.trace("DicomCacheService","dicomStore with no Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" has been allocated PID="+surrogateID,2);
         }
         patID = surrogateID;
         mi.addString("[0x0010][0x0020]",surrogateID);
      }
      else
      {
         // Search for site wide translation and if found do it ....
         
         surrogateID = (String)getAllocatedPatID(mi); 
         if(surrogateID != null)
         {
            // translate the site specific ID to the allocated ID
            replacePatID(mi,surrogateID);
            NCaseUI.trace("DicomCacheService","dicomStore translate Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" to "+surrogateID+" from "+patID,3);
            patID = surrogateID;
         }
      } 
      String patientID = patID.trim();
      String fileName = root;
      String fs = NCaseUI.getFileSeparator();
      
      //Storage location - the configured study root or an available
      //volume for this study
      //=============================================================
      
      String sanRoot;
      
      if(studyRoot != null) sanRoot = escapeBackslashes(studyRoot);
      else sanRoot = escapeBackslashes(NCaseUI.getAvailableStudyRoot(sUID));

      if(getDebug()) NCaseUI.trace("DicomCacheService","SAN volume for Study UID="+sUID+" ="+sanRoot,99);

      if(!isUnderRoot(sanRoot,sanRoot+fs+calledAET+fs+ae)
         || !isUnderRoot(sanRoot,sanRoot+fs+calledAET+"-CACHE"+fs+ae)
         || !isUnderRoot(sanRoot,sanRoot+fs+calledAET+"-ERR"+fs+ae))
      {
         NCaseUI.trace("DicomCacheService","dicomStore AE titles "+calledAET+"/"+ae+" lead outside "+sanRoot,2);
         return 49408;
      }
      
      // Fill in file name

      if(fileName == null) fileName = sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID;

      if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore @ "+fileName+"["+storeAvailable+"]....",99);

      //CHECK THE SOP LOCATION FOR CONFLICTS
      //====================================

      if(!storeAvailable)
      {
         String sopPath = getSopFilePath(fileName,mi);
         
         if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore SOP "+sopPath+" check location....",99);

         int storeLocation = checkLocationOk(sopPath,mi);

         if(getDebug()) NCaseUI.trace("DicomCacheService","dicomStore SOP "+sopPath+" check location="+storeLocation,99);

         switch(storeLocation)
         {
            case -1: case 0:
               break;
            case 1: /* SOP path used - changed id */
               fileName = getNonConflictingUID(sopPath,mi,1);
               NCaseUI.trace("DicomCacheService","dicomStore Conflicting UID - changed SOPID for "+sopPath,2);
               break;
            case 2: /* Series path used - changed id */
               fileName = getNonConflictingUID(sopPath,mi,2);
               serUID = mi.getUID("[0x0020][0x000e]");
               NCaseUI.trace("DicomCacheService","dicomStore Conflicting UID - changed Series UID for "+sopPath,2);
               break;
            /* Study path used - changed id */
            default:
               fileName = getNonConflictingUID(sopPath,mi,3);
               serUID = mi.getUID("[0x0020][0x000e]");
               sUID = mi.getUID("[0x0020][0x000d]");
               NCaseUI.trace("DicomCacheService","dicomStore Conflicting UID - changed Study UID for "+sopPath,2);
         }
      }

      if(db == null)
      {
         if(getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "+fileName+" .......",99);
      
         if(storeDicomMessage(fileName,mi,true,storeAvailable || recovery, ae, calledAET))
         {
            if(getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "+fileName+" OK",99);
            return 0;
         }
         else
         {
            if(getDebug()) NCaseUI.trace("DicomCacheService","NON SQL dicomStore @ "+fileName+" FAILED",99);
            return 49408;
         }
      }
      
      //BEGIN SQL AGAINST CONFIGURED DATABASE
      //=====================================
      
      int sqlCode = -1;
      Connection conn = null;
      
      try 
      {                        
         if(getDebug()) NCaseUI.trace("DicomCacheService","Get SQL connection to "+db,99);
         
         conn = DriverManager.getConnection(db, NCaseUI.getString("DicomService.storageuser","admin"), NCaseUI.getString("DicomService.storagepw","CHANGE_ME"));
         
         if(getDebug()) NCaseUI.trace("DicomCacheService","SQL connection to "+db+" is OK",99);
      }
      catch(Exception sqx)
      {
         NCaseUI.trace("DicomCacheService","No database access to "+db+" = "+sqx,2);
         
         String cachePath = sanRoot+fs+calledAET+"-CACHE"+fs+ae+fs+studyUID+fs+seriesUID;
         
         try
         {
            storeDicomMessage(cachePath,mi,true,storeAvailable || recovery, ae, calledAET);
            return 0;
         }
         catch(Exception e)
         {
            NCaseUI.trace("DicomCacheService","No database access and save failed "+cachePath+" = "+e,2);
            return 49408;
         }         
      }
    
      if(getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "+fileName+" SQL Connection ready...",99);
      
      //FIRST PRIORITY IS PATIENT ID CLASHES since that invalidates other checks
      //========================================================================

      if(isPIDClash(conn,patientID,mi) > 0)
      {
         // Clash on the PID - use the allocated ID if there is one
         
         String replacementID = (String)getAllocatedPatID(mi);
                  
         if(replacementID == null) // no allocated ID - allocate a temp name
         {
            report.allocatedPIDs++;
            replacementID = getUniquePatientID(mi,false);
            NCaseUI.trace("DicomCacheService","Generated temp Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+replacementID,3);
         }
         else if(isPIDClash(conn,replacementID,mi) > 0)
         {
            NCaseUI.trace("DicomCacheService","Multiple Identities for "+mi.getName("[0x0010][0x0010]","NoName"),3);
            // This must itself be a surrogate
            replacementID = getUniquePatientID(mi,true);
         }
         else NCaseUI.trace("DicomCacheService","Using temp Patient ID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+replacementID,3);

         // This acts to correct the identity of this new study
         // ===================================================
         
         replacePatID(mi,replacementID);
         patientID = replacementID;
         
         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(fileName,mi,false,true, ae, calledAET);
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
      }
      
      //SECOND PRIORITY IS STUDY UID CLASHES since that invalidates series, image checks
      //=================================================================================

      if(isStudyUIDClash(conn,patientID,sUID,mi) > 0)
      {
         //Replace the BAD study UID with a good one
         // =========================================
         
         sUID = getNewUIDFor(mi,3); // replace Study UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","replaced Study UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+sUID,3);
         mi.addString("[0x0020][0x000d]",sUID);
         studyUID = NCaseUI.uidToDirectory(sUID);
         
         // rebuild the file path, re-write the file and delete the old file
         
         String oldFile = fileName;
         String newFile = getSopFilePath(sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID,mi);
     
         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(newFile,mi,false,true);
               deleteFile(new File(oldFile));
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
         
         fileName = newFile;
      }
      
      //THIRD PRIORITY IS SERIES UID CLASHES since that invalidates image checks
      //=========================================================================

      if(isSeriesUIDClash(conn,patientID,sUID,serUID,mi) > 0)
      {
         // Get new SERIES UID (Study UID confirmed as OK)
         // ==============================================

         serUID = getNewUIDFor(mi,2); // replace Series UID
         report.allocatedUIDs++;
         NCaseUI.trace("DicomCacheService","Replace Series UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+serUID,3);
         mi.addString("[0x0020][0x000e]",serUID);
         seriesUID = NCaseUI.uidToDirectory(serUID);
         
         // rebuild the file path since series changed and re-use the study UID
         
         String oldFile = fileName;
         String newFile = getSopFilePath(sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID,mi);

         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(newFile,mi,false,true, ae, calledAET);
               deleteFile(new File(oldFile));
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
         
         fileName = newFile;
      } 
      
      //FOURTH PRIORITY IS IMAGE UID CHECKS - a missing or clashing image UID is replaced
      //=================================================================================

      String imageUID = mi.getUID("[0x0008][0x0018]");

      if(imageUID == null || isImageUIDClash(conn,patientID,sUID,serUID,imageUID,mi) > 0)
      {
         report.allocatedUIDs++;
         imageUID = getNewUIDFor(mi,1);
         NCaseUI.trace("DicomCacheService","Replaced Image UID for "+mi.getName("[0x0010][0x0010]","NoName")+" from "+mi.getString("[0x0008][0x0080]","Somewhere")+" ="+imageUID,3);

         mi.addString("[0x0008][0x0018]",imageUID);
         
         // rebuild file path
         
         String oldFile = fileName;
         String newFile = getSopFilePath(sanRoot+fs+calledAET+fs+ae+fs+studyUID+fs+seriesUID,mi);

         if(storeAvailable)
         {
            try 
            {
               this.storeDicomMessage(newFile,mi,false,true, ae, calledAET);
               deleteFile(new File(oldFile));
               report.updateFiles++;
            }
            catch(Exception exx)
            {
               NCaseUI.trace("DicomCacheService","dicomStore rewrite failed:"+exx,2);
               report.errors++;
            }
         }
         
         fileName = newFile;
      } 

      //NOW - there is the ability to check lower level UID's
      //because we have ensured that higher levels objects ID'd
      //are already OK
      //=====================================================
      
      try
      {
         sqlCode = checkStorageAllowed(conn,fileName,patientID,sUID,serUID,mi);
      }
      catch(Exception xcx)
      {
         report.conflicts++;
         report.errors++;
         
         NCaseUI.trace("DicomCacheService","dicomStore write["+fileName+"] DB Conflict = "+xcx,2);
         
         try{ conn.close(); }catch(Exception xxx){ }
         
         String errFile = sanRoot+fs+calledAET+"-ERR"+fs+ae+fs+studyUID+fs+seriesUID;
         
         try
         {
            storeDicomMessage(errFile,mi,true,storeAvailable || recovery, ae, calledAET);
            return 0;
         }
         catch(Exception e)
         {
            NCaseUI.trace("DicomCacheService","dicomStore CACHE["+errFile+"] = "+e,2);
            return 49408;
         }     
      }

      if(getDebug()) NCaseUI.trace("DicomCacheService","SQL dicomStore @ "+fileName+" stored ="+storeAvailable+" sql level="+sqlCode,99);

      if(!storeAvailable) // NOT available until the file has been stored of course !
      {
         if(!storeDicomMessage(fileName,mi,false,storeAvailable || recovery, ae, calledAET))
         {
            try{ conn.close(); }catch(Exception e){ }
            NCaseUI.trace("DicomCacheService","dicomStore "+fileName+" Failed",2);
            return 49408;
         }
         report.newFiles++;
      }

      if(getDebug()) NCaseUI.trace("DicomCacheService","SQL update @level="+sqlCode,99);

      //Nothing to insert - only check for updates
      //==========================================

      if(sqlCode >= 4)
      {
         checkForDBUpdate(conn,fileName,mi,calledAET,ae,report);
         try{ conn.close(); }catch(Exception e){ }
         return 0;
      }
            
      //OK - INSERT INTO DATABASE
      //=========================
      
      String sql = "";
      
      try
      {
         conn.setAutoCommit(false);

         //check patient level first
         if(sqlCode < 0)
         {
            Statement pstmt = conn.createStatement();

            sql = getPatientInsert(mi,patientID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newPatients++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }
            pstmt.close();
         }

         //NOW - check study level
         if(sqlCode < 1)
         {
            Statement pstmt = conn.createStatement();

            sql = getStudyInsert(mi,patientID,sUID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newStudies++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }
            pstmt.close();
         }

         //NOW - check series level
         if(sqlCode < 2)
         {
            Statement pstmt = conn.createStatement();

            sql = getSeriesInsert(mi,sUID,serUID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newSeries++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }
            pstmt.close();
         }
            
         //NOW - check image level
         if(sqlCode < 3)
         {
            Statement pstmt = conn.createStatement();

            sql = getImageInsert(mi,serUID,calledAET,ae);

            try { pstmt.executeUpdate(sql); report.newImages++; } 
            catch(Exception exx){ if(exx.toString().indexOf("Duplicate entry") >= 0) report.duplicates++; else throw exx; }

            pstmt.close();
         }

         //NOW - ALWAYS do the instance
         {
            Statement pstmt = conn.createStatement();

            sql = getInstanceInsert(mi,fileName,calledAET,ae);
            pstmt.executeUpdate(sql);
            pstmt.close();
         
            report.newInstances++;  
         }
         
         conn.commit();  
      }
      catch(Exception xxx1)
      {
         if(xxx1.toString().indexOf("Duplicate entry") >= 0) 
         {
            try{ conn.commit(); }catch(Exception comx){ }
            try{ conn.close(); }catch(Exception xxx3){ }
            report.duplicates++;
            //no-op - the image is a duplicate
         }
         else
         {
            report.errors++;
            try{ conn.rollback(); }catch(Exception xxx2){ }
            try{ conn.close(); }catch(Exception xxx4){ }
            NCaseUI.trace("DicomCacheService","db update exception to "+db+"["+sql+"] = "+xxx1,2);
            this.storeDicomMessage(fileName,mi,true,storeAvailable || recovery, ae, calledAET);
            return 49408;
         }
      }

      if(sqlCode > 0)
      {
         checkForDBUpdate(conn,fileName,mi,calledAET,ae,report);
      }
      
      try{ conn.close(); }catch(Exception xxx5){}
      
      return 0;
   } 
   
   private static boolean isUnderRoot(String base,String path)
   {
      try
      {
         String b = new File(base+NCaseUI.getFileSeparator()).getCanonicalPath();
         String p = new File(path).getCanonicalPath();
         String prefix = b.endsWith(File.separator) ? b : b+File.separator;
         return p.equals(b) || p.startsWith(prefix);
      }
      catch(java.io.IOException e)
      {
         return false;
      }
   }

   private void replacePatID(MessageItem mi,String replacementID)
   {
      String existingOtherIDs = mi.getString("[0x0010][0x1000]");
      String idForXFerSyntax = mi.getString("[0x0010][0x0020]");
      String otherIDs;
      
      if(existingOtherIDs != null && existingOtherIDs.trim().length() > 0) otherIDs = idForXFerSyntax+","+existingOtherIDs;
      else otherIDs = idForXFerSyntax;

      mi.addString("[0x0010][0x0020]",replacementID); // updated PatientID into message item
      mi.addString("[0x0010][0x1000]",otherIDs); // updated patient Other IDs into message item
   }

   //ADDITION ... APPLY TAG BASED RULES
   
   protected void doRuleBasedSubstitution(MessageItem mi,String ae,int mode)
   {
      Hashtable ruleSet = NCaseUI.getDicomRuleSet(mode);
           
      if(ruleSet.size() == 0) return;
    
      Enumeration en = ruleSet.keys();
      
      while(en.hasMoreElements()) // keep only the rules whose AE matches the caller or is a wildcard
      {
         String ruleKey = (String)en.nextElement();
         
         if(ruleKey.length() <= 22) continue;
         
         try
         {
            String rulePrefix = ruleKey.substring(0,ruleKey.indexOf(".")); // name[ae].0x.0x
            String ruleAE = rulePrefix.substring(rulePrefix.lastIndexOf("[")+1,rulePrefix.lastIndexOf("]"));
         
            if("*".equals(ruleAE) || ae.equalsIgnoreCase(ruleAE)) continue;
         }
         catch(Exception x) { NCaseUI.trace("DicomCacheService","doRuleBasedSubstitution - bad rule["+ruleKey+"]:"+x,2); }

         ruleSet.remove(ruleKey); // remove non-rule matches
      }
      
      if(getDebug()) System.out.println("DicomCacheService - apply tag rules "+ruleSet);
      
      mi.applyTagRules(ruleSet);
   }

 }
