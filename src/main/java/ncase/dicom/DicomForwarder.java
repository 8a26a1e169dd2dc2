package ncase.dicom;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import ncase.pop.ImageMailer;
import ncase.util.DicomDict;
import ncase.util.DicomFile;
import ncase.util.DicomHdr;
import ncase.util.DicomURL;
import ncase.util.EmailDataDestination;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.PJRuntime;

/**
 * Object to manage forwarding of cached files.
 */

public class DicomForwarder extends Thread {
  private boolean aborted = false;
  
  /**
   * clearQueue detects failures with startsWith(FAILED_NO_RETRY), so these strings must stay
   * distinct prefixes.
   */
  public static final String FAILED_RETRY = "FAILED (retry allowed)";
  public static final String FAILED_NO_RETRY = "FAILED (no retry allowed)";
  public static final String SENDING = "SENDING";
  public static final String QUEUED = "QUEUED";
  /**
   * Units differ: MIN_AGE, RETRY_SECS and IDLE_SECS are seconds, MAX_AGE is hours, and
   * MAX_EMAIL_SESSION, MAX_UNREADABLE_AGE and MAX_EMPTY_FOLDER_AGE are minutes.
   */
  public static final double MIN_AGE = 30.0;
  public static final double MAX_AGE = 72.0;
  public static final double MAX_EMAIL_AGE = 4.0;
  public static final double MAX_EMAIL_SESSION = 2.0;
  public static final double RETRY_SECS = 300.0;
  public static final double IDLE_SECS = 30.0;
  public static final double MAX_UNREADABLE_AGE = 30.0;
  public static final double MAX_EMPTY_FOLDER_AGE = 20.0;
  private QueuedJob currentJob;
  private String dcmList[] = null;
  private int nextDcm = 0;
  private String defaultRoute = null;
  private String forwardCacheRoot = null;
  /**
   * Both tables are keyed by full path. badFileList holds the last failure reason, and retries
   * holds the time of the last started or granted retry.
   */
  private Hashtable badFileList = new Hashtable();
  private Hashtable retries = new Hashtable();
  private double minAgeSecs = MIN_AGE;
  private double maxAgeHours = MAX_AGE;
  private double retrySecs = RETRY_SECS;
  private double emptyFolderMaxAgeMins = MAX_EMPTY_FOLDER_AGE;
  private double idleSecs = IDLE_SECS;
  private double maxUnreadableFileAgeMins = MAX_UNREADABLE_AGE;
  /**
   * Read once at construction, in minutes.
   */
  private double maxSessionTime = NCaseUI.getDouble("Forwarder.sessionMins",MAX_EMAIL_SESSION);

  private static int mailNum = 1;

  /**
   * Static, so mail sessions and mailNum are shared by all forwarder instances.
   */
  private static Hashtable mailedJobs = new Hashtable();
  
  /**
   * Construct Dicom Forwarder
   */

  public DicomForwarder() {
    super("DicomForwarder");
  }

  /**
   * Construct a Dicom Forwarder
   */

  public DicomForwarder(String name) {
    super(name);
  }

  /**
   * set default config string used to override
   * per-aetitle forwarding rules.
   */
  public void setDefaultRoute(String url) {
    defaultRoute = url;
  }

  /**
   * set cache root directory
   *
   * @param dir base directory string
   */
  public void setRoot(String dir) {
    forwardCacheRoot = dir;
  }

  /**
   * Retrieve cache root directory
   */
  public String getRoot() {
    if (forwardCacheRoot != null) {
      return forwardCacheRoot;
    }
    return NCaseUI.getLocalForwardCache();
  }

  /**
   * set maximum elapsed seconds to wait before
   * retrying forwarding of a file with errors.
   * Default value = RETRY_SECS
   */

  public void setRetrySecs(double secs) {
    retrySecs = secs;
  }

  /**
   * set nominal elapsed seconds to wait following
   * an idle cycle.
   * Default value = IDLE_SECS.
   */
  public void setIdleSecs(double secs) {
    idleSecs = secs;
  }

  /**
   * set minimum file age (seconds) to allow forwarding.
   * Default value = MIN_AGE
   */
  public void setFileMinAge(double secs) {
    minAgeSecs = secs;
  }

  /**
   * set maximum age of file in cache to retry.
   * File will be removed from cache if forwarding doesn't
   * succeed in this time.
   * Default value MAX_AGE
   */

  public void setFileMaxAge(double hours) {
    maxAgeHours = hours;
  }

  /**
   * set maximum age before a corrupted file is removed from the
   * cache. If negative, undecodable files are never removed.
   * Default = MAX_UNREADABLE_AGE
   */

  public void setMaxAgeUnreadableFiles(double mins) {
    maxUnreadableFileAgeMins = mins;
  }

  /**
    * run method. called internally.
    */

  public void run() {
    QueuedJob cj;

    while (!aborted) {

      /* check whether there is work to do */

      if ((cj = getNextQueuedJob()) == null) {
        try {
          // Sleeps Forwarder.checkInterval seconds, idleSecs (30) by default. abort() interrupts
          // this sleep so that aborted is seen promptly.
          Thread.sleep(NCaseUI.getInteger("Forwarder.checkInterval",(int)idleSecs)*1000);
        } catch (Exception e) {
          
        }
        continue;
      }

      Thread.currentThread().setName("DicomForwarder - "+cj.dcmPath);
        
      try {
        // Exceptions are only traced, so one file cannot stop the thread.
        doJob(cj);
      } catch (Exception e) {
        NCaseUI.trace("DicomForwarder","Exit from doJob "+this+":"+e,2);
      }
    }
  }

  /**
    * protected method to take next job from queue
    */
  protected void doJob(QueuedJob cj) {
    DicomFile gdf;

    /* check if file can be opened and parsed */

    try {
      gdf = new DicomFile(cj.dcmPath);

    } catch (Exception e) {

      /* on this failure we may not be able to get near the file
       * to be able to delete it. so files that can't be decoded
       * are left until we have seen them for some minimum time.
       * we have to keep track of the (likely corrupted) file
       * between invocations since there is no guarantee the 
       * we can get near it before Exception cleanup gets called.
       */
      if (maxUnreadableFileAgeMins >= 0.0) {
        // Unreadable files are not put on the bad-file list. They are re-read on every pass until
        // deleted after maxUnreadableFileAgeMins (30 min, 1800 s by default).
        deleteIfOlderThan(cj.dcmPath,maxUnreadableFileAgeMins*60.0);
      }
      return;
    }

    /* call overridable method to process this queued object */

    processJob(cj,gdf);
  }

  /**
   * return a list of jobs still queued or stuck in the cache
   */

  public String[] getJobsStatus() {
    // Returns null, not an empty array, when nothing is cached.
    String list[] = doRecursiveList(getRoot(),true,true);

    if (list == null || list.length == 0) {
      return null;
    }

    String rlist[] = new String[list.length];

    for (int i=0;i<list.length;i++) {
      String status = QUEUED;
      if (badFileList.containsKey(list[i])) {
        if (retryAllowed(list[i],true)) {
          status = FAILED_RETRY;
        } else {
          status = FAILED_NO_RETRY;
        }
      } else {
        try {
          if (list[i].equals(currentJob.dcmPath)) {
            status = SENDING;
          }
        } catch (Exception e) {
          
        }
      }

      rlist[i] = (status+" "+list[i]);
    }

    return rlist;
  }

  /**
   * method to wait until current session is idle and forwarding queue is empty.
   * Returns true if forwarder queue is failure free and empty, otherwise false
   */

  public boolean clearQueue() {
    // Waits up to MIN_AGE (30 s), polling every 5 s, which gives about six checks.
    return clearQueue(MIN_AGE,5);
  }

  /**
   * method to wait until current session is idle and forwarding queue is empty.
   * Returns true if forwarder queue is failure free and empty, otherwise false
   */
  public boolean clearQueue(double checkSecs,int interval) {
    long then, now;
    String list[];
    getRoot();

    then = System.currentTimeMillis();
    now = then;

    // Returns true only when the cache is empty. Retryable failures keep it waiting, while a
    // no-retry failure, an interrupt or the timeout returns false.
    while (((now - then)/1000.0) < checkSecs) {

      list = getJobsStatus();
      if (list == null || list.length == 0) {
        return true;
      }

      /* look for 'no retry' failures, the only valid remaining failures condition */

      for (int i=0;i<list.length;i++) {
        if (list[i].startsWith(FAILED_NO_RETRY)) {
          return false;
        }
      }

      try {
        Thread.sleep(interval*1000);
      } catch (Exception e) {
        return false;
      }

      now = System.currentTimeMillis();
    }

    return false;
  }

  /**
    * protected method to take next job from queue
    */
  protected void processJob(QueuedJob cj,DicomFile dcmFile) {
    String cname="", destae="";

    // getJobsStatus reads currentJob from other threads. It is null between jobs, which
    // getJobsStatus tolerates.
    currentJob = cj;

    try {
      if (cj.destinationURL.startsWith("dicom:")) {
        int i = cj.destinationURL.indexOf("//");
        int j = cj.destinationURL.indexOf("/",i+2); 

        /* l is index past destination AE */
        int l = cj.destinationURL.indexOf("/",j+1); 
        
        /* get destination AE */
        destae = cj.destinationURL.substring(j+1,l);

        /* get calling AE */
        cname = cj.destinationURL.substring(l+1);

        sendDicom(cj,dcmFile,destae,cname);
      } else if (cj.destinationURL.startsWith("smtp:")) {
        sendEmail(cj,dcmFile);
      }
    } catch (Exception e) {
      // The exception text becomes the failure reason. retryAllowed looks for "Connection refused"
      // and "NoRouteToHostException" in it, so socket errors must keep that text in their
      // toString.
      addBadFile(cj.dcmPath,"failed to forward["+cname+"=>"+destae+"]: " + e);

      e.printStackTrace();
    }

    currentJob = null;
  }
  
  private void sendDicom(QueuedJob cj, DicomFile dcmFile,String destAE, String callingAE) throws Exception {
    int i = cj.destinationURL.indexOf("//");
    int j = cj.destinationURL.indexOf("/",i+2); 
    
    /* get host:port */
    String hostport = cj.destinationURL.substring(i+2,j);
    String ipaddr;
    int ipport;
        
    int l = hostport.indexOf(":"); 

    ipaddr = hostport.substring(0,l);
    ipport = Integer.parseInt(hostport.substring(l+1));

    /* l is index past destination AE (again) */
    l = cj.destinationURL.indexOf("/",j+1); 
        
    /* get destination AE */
    destAE = cj.destinationURL.substring(j+1,l);
    
    /* get calling AE */
    callingAE = cj.destinationURL.substring(l+1);

    // Connection failures here propagate unwrapped. Nothing is registered yet, so no cleanup is
    // needed.
    Socket ms = new Socket(ipaddr,ipport);
        
    try {
      // Reads block for at most 60 seconds.
      ms.setSoTimeout(60000);
    } catch (Exception e) {
    }

    // Every path after this point calls removeOutConnection once, both in the failure branch and
    // on success.
    PJRuntime.addOutConnection(hostport);

    DicomServiceManager dsm  = new DicomServiceManager(ms,false);
        
    try {
      dsm.doStore(dcmFile,callingAE,destAE);
    } catch (Exception e) {
      // Failures are wrapped with a "doStore: " prefix, but the original text stays in the
      // message.
      dsm.dispose();

      PJRuntime.removeOutConnection(hostport);

      throw new DicomException("doStore: "+e);
    }
        
    dsm.dispose();
        
    PJRuntime.removeOutConnection(hostport);

    NCaseUI.trace("DicomForwarder", "doJob sent "+cj.dcmPath+" OK", 99);
        
    /* delete the file we just sent */
        
    deleteIfOlderThan(cj.dcmPath,0.0);   
  }

  /**
   * send a queued file by email, merging files of the same series
   * into one mail session.
   */
  private void sendEmail(QueuedJob cj, DicomFile dcmFile) {
    dcmFile.getString("[0x0008][0x0018]", ""+mailNum++);
    String callingAE = getCallingAE(cj.dcmPath);
    String calledAE = getCalledAE(cj.dcmPath);
    
    // Files without a series UID share "NOUID", so they merge per AE pair.
    String series = dcmFile.getString("[0x0020][0x000e]", "NOUID");
    // For "/cache/A/B/..." the key is "B-A-" plus the series UID: one mail session per AE pair and
    // series.
    String mergeKey =  callingAE+"-"+calledAE+"-"+series;
    
    MailedJob mj = (MailedJob)mailedJobs.get(mergeKey); 
    if (null != mj) {
      /* check the mail is ok to merge (not too long since mail.) */
      
      if (!mj.addFile(cj.dcmPath)) {
        System.out.println("DicomForwarder mail not "+
            "in this job="+mj+
            " using key="+mergeKey);
        mj = null;
      }
    }

    // A refused session is replaced under the same key, and the old one is no longer tracked.
    if (null == mj) {
      mj = new MailedJob(callingAE, calledAE, mergeKey);
      mailedJobs.put(mergeKey,mj);
      
      mj.addFile(cj.dcmPath);
    }
    String mailId = mj.uid + "-" + "-X";

    int i = cj.destinationURL.indexOf("//");
    int j = cj.destinationURL.indexOf("/", i + 2);
    // The mail alias is the segment between "//" and the next "/".
    String alias = cj.destinationURL.substring(i + 2, j);
    
    EmailDataDestination edd = (EmailDataDestination)NCaseUI.getAllEmailAliases().get(alias);
    // With no matching alias nothing is sent, and the file stays cached without a bad-file entry,
    // so it is offered again on the next scan with no retry delay. Send failures are recorded as
    // bad files.
    if(null != edd){
      // going to send it as an email
      ImageMailer imageMailer;
      imageMailer = new ImageMailer(edd);
      try {
        imageMailer.send(dcmFile, mailId);
        NCaseUI.trace("DicomForwarder", 
            "doJob sent email "+cj.dcmPath+" OK", 99);  
      
        
        /* delete the file we just sent */
        deleteIfOlderThan(cj.dcmPath,0.0);   
  
      } catch (Exception ex) {
        NCaseUI.trace("DicomForwarder", 
            "doJob failed to send email "+cj.dcmPath+"<"+ex+">", 2);  
        addBadFile(cj.dcmPath,"failed to send email: " + ex);
      }
    }
  }

  public void abort() {
    aborted = true;

    try {
      this.interrupt();
    } catch (Exception e) {

    }
  }

  /**
   * get next job from work queue.
   */
  private QueuedJob getNextQueuedJob() {
    String qpath;

    if (mailedJobs.size() > 0) {
      long now = System.currentTimeMillis();
      Enumeration e = mailedJobs.elements();

      // maxSessionTime is in minutes, so the default 2.0 gives 120,000 ms. Expired sessions are
      // dropped only once none of their files exist. oldmail (4 h, 14,400,000 ms) only adds a log
      // line.
      long mailAge = (long)(maxSessionTime*60.0*1000.0);
      long oldmail = 4*60*60*1000L; 	/* 4 hours */
      
      MailedJob mj = null;
      long cutoff = now-mailAge;
      while (e.hasMoreElements()) {
        mj = (MailedJob)e.nextElement();
        
        if (mj.timeStamp < cutoff) {
          if (!mj.hasRealFiles()) {
            NCaseUI.trace(
              "DicomForwarder",
              "getNextQueuedJob cleared sessionId for "+
                  mj.getKey()+" expired OK", 99);
            
            /* pack up and remove old mail merges. */
            mailedJobs.remove(mj.getKey());
          } else {
            System.out.println("DicomForwarder mail not "+
              "cleared within session limits..");
            if (mj.timeStamp < (now-oldmail)) {
              System.out.println("DicomForwarder old mail..");
            }
          }
        }
      }
    }

    qpath = getRoot();

    // The list is rebuilt only after every entry has been offered, so files arriving meanwhile
    // wait for the next pass.
    if (dcmList == null || nextDcm >= dcmList.length) {
      dcmList = doRecursiveList(qpath,true);
      nextDcm = 0;
    }

    while (dcmList.length > nextDcm) {

      /* check if it's time to try this one */

      if (!isScheduled(dcmList[nextDcm])) {
        nextDcm++;
        continue;
      }

      String destinationURL = getForwardURL(dcmList[nextDcm]);
      getForwardCompression(dcmList[nextDcm]);

      if (destinationURL != null) {
        return new QueuedJob(dcmList[nextDcm++],destinationURL);
      } else {
        NCaseUI.trace("DicomForwarder","getNextQueuedJob no destination for "+dcmList[nextDcm],3);
        
        /* delete any files we can't figure out what to do with! */
        
        deleteIfOlderThan(dcmList[nextDcm++],0.0);
      }
    }

    return null;
  }

  /**
   * delete a file if it's older than some number of seconds.
   */
  private boolean deleteIfOlderThan(String path,double secs) {
    try {
      File f = new File(path);
      long arrival = f.lastModified();
      
      // Age is measured from lastModified. With secs 0.0, any file older than the current
      // millisecond qualifies.
      if (((System.currentTimeMillis()-arrival)/1000.0) > secs) {
        File parent = f.getParentFile();
        
        // Before deleting, the matching entry is removed from the index in the same directory:
        // imagedb.hd for an image, seriesdb.hd or else studydb.hd for a directory. An index left
        // empty is removed too.
        if (isDicomFile(path)) {
          if (new File(parent,"imagedb.hd").exists()) {
            try {
              Hdr hdr = new Hdr(parent.getPath()+
                                NCaseUI.getFileSeparator()+
                                "imagedb.hd");
              
              String uid = getUIDOf(hdr,path,true);
              if (uid != null) {
                hdr.remove(uid);
              }

              if (hdr.size() < 1) {
                (new File(parent,"imagedb.hd")).delete();
              }
            } catch (Exception e) {
              NCaseUI.trace("DicomForwarder","deleteIfOlderThan db update failed: "+e+" for "+path,2);
            }
          } 
        } else if (f.isDirectory()) {
          if (new File(parent,"seriesdb.hd").exists()) {
            try {
              Hdr hdr = new Hdr(parent.getPath()+
                                NCaseUI.getFileSeparator()+
                                "seriesdb.hd");

              String uid = getUIDOf(hdr,path,true);
              if (uid != null) {
                hdr.remove(uid);
              }

              if (hdr.size() < 1) {
                (new File(parent,"seriesdb.hd")).delete();
              }
            } catch (Exception e) {
              NCaseUI.trace("DicomForwarder","deleteIfOlderThan series db update failed: "+e+" for "+path,2);
            }
          } else if (new File(parent,"studydb.hd").exists()) {
            try {
              Hdr hdr = new Hdr(parent.getPath()+
                                NCaseUI.getFileSeparator()+
                                "studydb.hd");

              String uid = getUIDOf(hdr,path,true);
              if (uid != null) {
                hdr.remove(uid);
              }

              if (hdr.size() < 1) {
                (new File(parent,"studydb.hd")).delete();
              }
            } catch (Exception e) {
              NCaseUI.trace("DicomForwarder","deleteIfOlderThan study db update failed: "+e+" for "+path,2);
            }
          }
        }

        // File.delete fails on a non-empty directory, and the resulting IOException is caught
        // below.
        if (!f.delete()) {
          throw new IOException("Not deleted");
        }

        // A successful delete clears the failure and retry records for the path.
        badFileList.remove(path);
        retries.remove(path);

        return true;
      }

    } catch (Exception e) {
      // Only DICOM files are marked. The "Delete Exception" reason stops all further retries of
      // that file.
      if (isDicomFile(path)) {
        addBadFile(path,"Delete Exception:"+e);
      }
    }

    return false;
  }
  
  /**
   * take note of a problem handling a file.
   */
  private void addBadFile(String filename,String msg) {
    if (!badFileList.containsKey(filename)) {
      NCaseUI.trace(
          "DicomForwarder","addBadFile: "+msg+
          " for "+filename,2);
    }
    badFileList.put(filename,msg);
  }

  /**
   * retrieve all files in the forwarding cache recursively. This 
   * includes all files under studies, series and images. Optionally
   * include 'bad' files that have generated errors unless they are
   * marked for removal. 
   * Files are returned in time-stamp sorted order (oldest first)
   */
  
  private String[] doRecursiveList(String dir, boolean allowRemovals){
    return doRecursiveList(dir, allowRemovals, false);
  }
  
  /**
   * retrieve all files in the forwarding cache recursively. This 
   * includes all files under studies, series and images. Optionally
   * include 'bad' files that have generated errors unless they are
   * marked for removal. 
   * Files are returned in time-stamp sorted order (oldest first)
   */
  private File[] doRecursiveListFiles(String dir, boolean allowRemovals,
                                      boolean includeFailedFiles) {
    Vector files = new Vector();

    try {
      File bf = new File(dir);
      File ls[] = bf.listFiles();
      
      // listFiles returns null for a missing or non-directory path. The resulting exception is
      // swallowed and an empty array is returned.
      for (int i=0;i<ls.length;i++) {
        String fn = dir+NCaseUI.getFileSeparator()+ls[i].getName();
        
        // Keys are built as dir + separator + name, the same string later returned by getPath, so
        // lookups match the queued paths. retryAllowed is evaluated before includeFailedFiles and
        // has side effects: it starts or restarts the retry clock and can delete expired files, so
        // even a status listing counts as a retry check.
        if (!badFileList.containsKey(fn) ||  retryAllowed(fn) || includeFailedFiles) {
          File bfi = new File(fn);
          
          if (bfi.isDirectory()) {
            File ds[] = doRecursiveListFiles(fn, false,includeFailedFiles);
            
            // Only data directories are removed when empty, after emptyFolderMaxAgeMins, 20
            // minutes (1200 s) by default. The AE-level directories above them are kept.
            if (ds.length == 0 && isDataDir(fn)) {
              /* if this is an empty study directory, delete it */
              String dls[] = bfi.list();
              
              if (dls == null || dls.length < 1) {
                deleteIfOlderThan(fn,emptyFolderMaxAgeMins*60.0);
              }
            } else {
              for (int j=0;j<ds.length;j++) {
                files.addElement(ds[j]);
              }
            }
          } else {
            if (isDicomFile(fn)) {
              files.addElement(bfi);
            } else if (isDbFile(fn)) {
              // An index file is removed only when it is the last entry in its directory.
              if (ls.length == 1) {
                /* if this is all that's left in this directory, delete it */

                deleteIfOlderThan(fn,MAX_UNREADABLE_AGE*60.0);
              }
            } else {
              // Anything that is neither DICOM nor an index file is deleted on the first scan.
              NCaseUI.trace("DicomForwarder","doRecursiveList Unexpected file="+fn,3);
              
              /* delete any files we can't handle! */
              
              deleteIfOlderThan(fn,0.0);
            }
          }
        }
      }
    } catch (Exception e) {
    } 

    // Oldest first, so earlier arrivals go first. A file that no longer exists has lastModified 0
    // and sorts to the front.
    Collections.sort(files,new LastModifiedOrder());

    int n = files.size();
    File array[] = new File[n];

    for (int i=0;i<n;i++) {
      array[i] = (File)files.get(i);
    }

    return array;
  }
  
  private String[] doRecursiveList(String dir, boolean allowRemovals,
      boolean includeFailedFiles) {
    File array[] = doRecursiveListFiles(dir, allowRemovals,includeFailedFiles);

    int n = array.length;
    String sarray[] = new String[n];

    for (int i=0;i<n;i++) {
      sarray[i] = array[i].getPath();
    }

    return sarray;  
  }
  
  private boolean retryAllowed(String path){
    return retryAllowed(path,false);
  }

  /**
   * check whether to retry sending a file.
   * retry is allowed if the file has no recorded failure, or its
   * last retry is older than the retry interval.
   */
  private boolean retryAllowed(String path, boolean statusOnly) {
    String reason = (String)badFileList.get(path);

    /* if no reason is found, allow the retry */

    if (reason == null) {
      return true;
    }

    /* check that the reason is not one that prevents retry */

    if (reason.indexOf("NoRouteToHostException") >= 0 ||
        reason.indexOf("Connection refused") >= 0) {

      /* after hours of this, delete the file if stuck */
      
      if (statusOnly) {
        // In status-only mode an unreachable-host failure reports as retryable, without touching
        // the retry clock or deleting anything.
        return true;
      }

      // Unreachable-host failures are kept for maxAgeHours, 72 hours by default (259,200 s), and
      // then deleted. Until then they fall through to the retry interval check below.
      if (deleteIfOlderThan(path,maxAgeHours*60.0*60.0)) {
        NCaseUI.trace(
          "DicomFowarder","file has expired after "+
            "repeated errors:"+path+" <"+reason+">", 2);

        return false;
      }

    } else if (reason.indexOf("Delete Exception") >= 0) {
      /* don't retry - delete failed */

      return false;
    } else {
      /* try to delete the file if it's old enough */

      if (deleteIfOlderThan(path,maxAgeHours*60.0*60.0)) {
        NCaseUI.trace(
          "DicomFowarder","file has expired after "+
            "repeated errors:"+path+" <"+reason+">", 2);

        return false;
      }

      // Other failures can be deleted even in status-only mode, so getJobsStatus may remove
      // expired files. Only the retry clock is left untouched.
      if (statusOnly) {
        return true;
      }
      
      Long lretry = (Long)retries.get(path);

      // The first check after a failure only starts the clock and refuses. The first retry
      // therefore comes retrySecs later (300 s by default), and each granted retry restarts the
      // clock.
      if (lretry == null) {
        retries.put(path,new Long(System.currentTimeMillis()));
        return false;
      } else {
        long elapsed = System.currentTimeMillis() - lretry.longValue();
        if ((double)elapsed/1000.0 < retrySecs) {
          return false;
        } else {
          retries.put(path,new Long(System.currentTimeMillis()));
          return true;
        }
      }
    }

    /* unreachable hosts are retried once per retry interval */

    Long lretry = (Long)retries.get(path);

    // Same interval rule as for other failures.
    if (lretry == null) {
      retries.put(path,new Long(System.currentTimeMillis()));
      return false;
    } else {
      long elapsed = System.currentTimeMillis() - lretry.longValue();
      if ((double)elapsed/1000.0 < retrySecs) {
        return false;
      } else {
        retries.put(path,new Long(System.currentTimeMillis()));
        return true;
      }
    }
  }

  /**
   * a data directory lies at least three levels below the cache root.
   */
  private boolean isDataDir(String path) {
    // With root "/cache", "/cache/A/B/C" has three components and is a data directory, while
    // "/cache/A/B" is not. A path shorter than the root returns false.
    String base = getRoot();
    try {
      String relPath = path.substring(base.length());
      StringTokenizer st = new StringTokenizer(relPath,"/\\");
      String s=null;
      while (s == null || s.length() < 1) s=st.nextToken();
      do { s=st.nextToken(); } while (s.length() < 1);
      do { s=st.nextToken(); } while (s.length() < 1);
    } catch (Exception e) {
      return false;
    }

    return true;
  }

  private boolean isScheduled(String filename) {
    long now = System.currentTimeMillis();
    long arrivalTime;

    /* check for recently arrived file */

    try {
      File f = new File(filename);
      arrivalTime = f.lastModified();
      long fileAge = now-arrivalTime;

      /* override schedule for unsent files older than 23 hours */
      if (fileAge/(1000.0*60.0*60.0) >= 23.0) {
        NCaseUI.trace("DicomFowarder","isScheduled found unsent file "+filename+" <Sending unscheduled>",3);
        return true;
      }
      if (fileAge < (minAgeSecs*1000.0)) {
        return false;
      }
    } catch (Exception e) {
      NCaseUI.trace("DicomFowarder","isScheduled could not get arrival time for "+filename+"<"+e+">",3);

      return true;
    }

    String cCurrent = "-";
    // The second path component is compared with each entry's calling AE and the first with its
    // called AE.
    String destinationAE = getCallingAE(filename);
    String callingAE = getCalledAE(filename);
    boolean first = false;

    try {
      for (int i=0;;i++) {
        String bf = NCaseUI.getString("dicomcache.forwardto["+i+"]");

        if (bf == null) {
          break;
        }

        DicomURL url = new DicomURL(bf);

        /* check for same destination */

        if (!(destinationAE.equals(url.getCallingAE()) && 
              callingAE.equals(url.getCalledAE()))) {

          /* doesn't match this path, keep looking */

          continue;
        }

        String bc = NCaseUI.getString("dicomcache.forwardat["+i+"]");

        if (bc == null) {
          /* no schedule given for this entry */
          continue;
        }

        /* save the first schedule for this path we encounter */

        if (first) {
          if (!cCurrent.equals(bc)) {
            // A later matching entry of "-" overrides an earlier schedule and sends at once. Any
            // other conflicting value is only traced, so the first schedule found stays in force.
            if ("-".equals(bc)) {
              NCaseUI.trace("DicomFowarder","isScheduled found conflict for "+bf+" Using Immediate "+bc+" was using "+cCurrent,3);
              return true;
            } else {
              NCaseUI.trace("DicomFowarder","getForwardCompression found conflict for "+bf+" Requested "+bc+" but already set "+cCurrent,3);
            }
          }
        } else {
          first = true;
          cCurrent = bc;
        }
      }
    } catch (Exception e) {
      /* none */
    }

    try {
      long startTime;
      long duration;
      int hours,minutes;

      // "+H:MM" delays forwarding from the grandparent directory's modification time, falling back
      // to the parent directory, then to the file's own time. "+2:30" gives 2*3600000 + 30*60000 =
      // 9,000,000 ms. A missing minutes part counts as zero, and an unparsable hours part leaves
      // the delay at zero.
      if (cCurrent.startsWith("+")) {
        startTime = arrivalTime;

        /* config asks that files are considered delayed for some time */
        
        try {
          File f = new File(filename).getParentFile().getParentFile();
          startTime = f.lastModified();
        } catch (Exception e) {
          // try alternate location to get arrival time

          try {
            File f = new File(filename).getParentFile();
            startTime = f.lastModified();
          } catch (Exception ee) {
            // can't get last modified time for series directory
          }
        }

        duration = 0;

        try {
          StringTokenizer st = new StringTokenizer(cCurrent.substring(1),":,.");

          hours = Integer.parseInt(st.nextToken());
          duration += (hours*60*60*1000);

          try {
            minutes = Integer.parseInt(st.nextToken());
            duration += (minutes*60*1000);
          } catch (Exception e) {

          }

        } catch (Exception e) {
        }

        if ((now-startTime) > duration) {
          return true;
        } else {
          return false;
        }

      }
      
      // A schedule without a leading plus is "HH:MM" or "HH:MM?HH:MM": characters 0-1 and 3-4 give
      // the start, 6-7 and 9-10 the end, whatever the separators are. A value of "-", the default
      // when no entry matches, fails this parse and ends in the final return true, so it means
      // send at once.
      hours = Integer.parseInt(cCurrent.substring(0,2));
      minutes = Integer.parseInt(cCurrent.substring(3,5));

      startTime = (hours*60)+minutes;

      Calendar cal = Calendar.getInstance();

      int hour = cal.get(Calendar.HOUR_OF_DAY);
      int min = cal.get(Calendar.MINUTE);
      int timeNow = (hour*60)+min;

      int endTime;

      try {
        // get end time

        hours = Integer.parseInt(cCurrent.substring(6,8));
        minutes = Integer.parseInt(cCurrent.substring(9,11));
    
        endTime = (hours*60)+minutes;

        // If outside the day's allowed time range, we have to wait

        if (startTime < endTime) {
          if (timeNow >= startTime && timeNow < endTime) {
            return true;
          } else {
            return false;
          }
        } else if (timeNow < startTime && timeNow >= endTime) {
          return false;
        } else {
          return true;
        }

      } catch (Exception e2) {
        // this is ok - no end time means it is time now or not today.
      }

      // With no end time, a file that arrived on a different day of the month is sent at once. One
      // from today waits until the start time.
      Date date = new Date(arrivalTime);
      Calendar ac = Calendar.getInstance();

      ac.setTime(date);

      int aday = ac.get(Calendar.DAY_OF_MONTH);
      int today = cal.get(Calendar.DAY_OF_MONTH);

      if (aday != today) {

        // this is a file from an earlier day, its scheduled time
        // has passed, so send it now

        return true;
      } else {
        // file is from today, should be send after scheduled time

        if (timeNow >= startTime) {
          return true;
        } else {
          return false;
        }
      }
    } catch (Exception e3) {
      // Bad time format, hopefully corrected and we'll be OK to forward.
    }

    return true;
  }

  private String getForwardCompression(String filename) {
    String cCurrent = "1:1";
    boolean first = false;

    String destinationAE = getCallingAE(filename);
    String callingAE = getCalledAE(filename);

    /* if more than one path matches, the first entry
       with a compression wins unless a later one asks for 1:1.
       */

    try {

      for (int i=0;;i++) {
        String bf = NCaseUI.getString("dicomcache.forwardto["+i+"]");

        if (bf == null) {
          break;
        }

        DicomURL url = new DicomURL(bf);

        /* check for same destination */

        if (!(destinationAE.equals(url.getCallingAE()) && 
              callingAE.equals(url.getCalledAE()))) {

          /* doesn't match this path, keep looking */

          continue;
        }

        String bc = NCaseUI.getString("dicomcache.forwardz["+i+"]");
        if (bc == null) {
          /* ignore if no compression provided and just accept default */
          continue;
        }

        /* save the first compression for this path we encounter */

        if (first) {
          if (!cCurrent.equals(bc)) {

            /* prefer uncompressed 1:1 */

            if ("1:1".equals(bc)) {
              NCaseUI.trace("DicomFowarder","getForwardCompression found conflict for "+bf+" Using Requested "+bc+" was using "+cCurrent,3);
              cCurrent = bc;
            } else {
              NCaseUI.trace("DicomFowarder","getForwardCompression found conflict for "+bf+" Requested "+bc+" but already set "+cCurrent,3);
            }
          }
        } else {
          first = true;
          cCurrent = bc;
        }
      }
    } catch (Exception e) {
      /* none */
    }

    return cCurrent;
  }

  /**
   * method to get the URL configured for forwarding this file.
   */

  private String getForwardURL(String filename) {
    String destinationAE;

    if (defaultRoute != null) {
      /* override everything with a specific command string */

      return defaultRoute;
    }

    // An email alias named after the first path component takes precedence over DICOM routing.
    destinationAE = getCallingAE(filename);
    String callingAE = getCalledAE(filename);
    
    /* first check email route, before going to DICOM route. */
    EmailDataDestination edd = (EmailDataDestination)NCaseUI.getAllEmailAliases().get(callingAE);
    if(null != edd){
      return edd.getUrlString();
    }

    // A null return makes getNextQueuedJob delete the file at once.
    if (callingAE == null || destinationAE == null) {
      return null;
    }

    String hostport = NCaseUI.getHostPort(callingAE);

    if (hostport == null) {
      return null;
    }

    return "dicom://"+hostport+"/"+callingAE+"/"+destinationAE;
  }

  /**
   * try to extract Called AE from filename. The called AE
   * upon receiving the file is encoded in the filename since
   * the file itself doesn't always have this information.
   */

  private String getCalledAE(String fname) {
    if (defaultRoute != null) {
      DicomURL url = new DicomURL(defaultRoute);
      return url.getCalledAE();
    }

    // Without a default route the called AE is the first path component under the root, e.g. "A"
    // in "/cache/A/B/x.dcm". It is null when there is none.
    String base = getRoot();
    String s = null;

    try {
      String relPath = fname.substring(base.length());
      StringTokenizer st = new StringTokenizer(relPath,"/\\");
      while (s == null || s.length() < 1) s=st.nextToken();
    } catch (Exception e) {

    }

    return s;
  }

  /**
   * try to extract Calling AE from filename. The calling AE
   * upon receiving the file is encoded in the filename since
   * the file itself doesn't always have this information.
   */

  private String getCallingAE(String fname) {
    if (defaultRoute != null) {
      DicomURL url = new DicomURL(defaultRoute);
      return url.getCallingAE();
    }

    // Without a default route this is the second path component, "B" in "/cache/A/B/x.dcm".
    String base = getRoot();
    String s = null;

    try {
      String relPath = fname.substring(base.length());
      StringTokenizer st = new StringTokenizer(relPath,"/\\");
      while (s == null || s.length() < 1) s=st.nextToken();
      do { s=st.nextToken(); } while (s.length() < 1);
    } catch (Exception e) {

    }

    return s;
  }

  /**
   * Other files that are neither index files nor directories are parsed, so each check may read
   * the file header.
   */
  private boolean isDicomFile(String path) {
    if (path.endsWith(".dcm") || path.endsWith(".dcm.gz")) return true;

    if (path.endsWith(".hd")) return false;

    if ((new File(path)).isDirectory()) return false;

    // Try and parse the Dicom header
    
    try {
      new DicomHdr(path);
      return true;
    } catch (Exception e) {
      
    }

    return false;
  }

  private boolean isDbFile(String path) {
    if (path.endsWith("imagedb.hd") || 
        path.endsWith("studydb.hd") || 
        path.endsWith("seriesdb.hd")) {

      return true;
    }

    return false;
  }

  /**
   * Returns the first key whose derived filename is a prefix of the file's name. Enumeration order
   * decides between several matches.
   */
  private String getUIDOf(Hdr hdr, String path, boolean useFilename) {
    Enumeration e = hdr.keys();
    String s = null;

    File f = new File(path);
    String t = f.getName();
    
    while (e.hasMoreElements()) {
      s = (String)e.nextElement();

      String path2;

      if (useFilename) {
        path2 = NCaseUI.uidToFilename(s);
      } else {
        path2 = NCaseUI.uidToDirectory(s);
      }
      
      if (t.startsWith(path2)) {
        return s;
      }
    }

    return null;
  }

  /**
    * This class is use to sort files according to their 
    * 'last modified' time. Oldest first.
    */

   private class LastModifiedOrder implements Comparator {
     public int compare(Object obj1, Object obj2){
      File f1 = (File) obj1;
      File f2 = (File) obj2;
   
      long lm1 = f1.lastModified();
      long lm2 = f2.lastModified();

      if (lm1 < lm2) {
        return -1;
      } else if (lm1 == lm2) {
        return 0;
      } else {
        return 1;
      }
    }
  } 
   

  /**
   * data class to link a queued item with its destination address.
   */
  protected class QueuedJob {
    public String dcmPath;
    public String destinationURL;

    /**
     * construct QueuedJob. Takes pathname and URL of destination
     * to send it to.
     */

    public QueuedJob(String dcmPath,String destinationURL) {
      this.dcmPath = dcmPath;
      this.destinationURL = destinationURL;
    }
    
    public boolean equals(Object o){
      if(null == o) return false;
      if(o instanceof QueuedJob){
        QueuedJob qj = (QueuedJob)o;
        
        if(null != dcmPath){
          if(!dcmPath.equals(qj.dcmPath)){
            return false;
          }
        } else {
          // this object's dcmPath is null
          if(null != qj.dcmPath){
            return false;
          }
        }
        if(null != destinationURL){
          if(!destinationURL.equals(qj.destinationURL)){
            return false;
          }
        } else {
          // this object's destinationURL is null
          if(null != qj.destinationURL){
            return false;
          }
        }
        return true; 
      }
      return false;
    }

  }
  
  private class MailedJob {
    private long timeStamp;
    private String key;
    private Vector mailedFiles;
    private String uid;
    
    public MailedJob(String ownName, String otherName,String key){
      this.timeStamp = System.currentTimeMillis();
      this.key = key;
      this.uid = DicomDict.uniqueInstanceID(this.key);
      
      this.mailedFiles = new Vector();
    }
    
    public String getKey(){
      return this.key;
    }
    
    /**
     * A path already in the session is accepted if unchanged since the session time stamp. If it
     * was modified later it is refused, which starts a new mail.
     */
    public boolean addFile(String path){
      if(mailedFiles.contains(path)){
        try {
          long lm  = new File(path).lastModified();
          if(lm <= timeStamp){
            return true;
          } else {
            System.out.println("DicomForwarder repeated mail?");
            return false;
          }
        } catch (Exception e){
          // nothing else we can do really - 
          // likely to fail in sending the email anyway 
        }
        return true;
      }
      
      try {
        long lm  = new File(path).lastModified();
        // The time stamp follows the newest file, making the session a sliding window. A file more
        // than maxSessionTime minutes newer (120,000 ms at 2.0) starts a separate mail. The first
        // file is always accepted.
        if(lm > timeStamp){
          if(this.mailedFiles.size() > 0){
            long diff = lm - timeStamp;
            if(diff > maxSessionTime*60.0*1000.0){
              System.out.println("DicomForwarder force separate mails");
              return false;
            }
          }
          timeStamp = lm;
        }
      } catch(Exception e){
        timeStamp = System.currentTimeMillis();
      }
      return mailedFiles.add(path);
    }
    
    
    
    /**
     * A session is dropped only once none of its files remain.
     */
    public boolean hasRealFiles(){
      if(null == mailedFiles) return false;
      int len = mailedFiles.size();
      for(int i=0;i<len;i++){
        File f = new File((String)mailedFiles.elementAt(i));
        if(f.exists()) return true;
      }
      return false;
    }
  }
  

}
