package ncase.dicom;

import com.jaltetia.dicom.util.db.SqlDao;
import com.jaltetia.dicom.util.fs.ArchiveFS;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Vector;

import ncase.util.NCaseUI;

/**
 * Used to age out old files. Runs until aborted, if enabled.
 * Flow is controlled by maxAge. If 0 or less no aging will take place.
 * Aging is for files created 'that many seconds' in the past, and also it can be performed on indexed data,
 * not just based on file modification date. 
 */
public class DicomAger 
	extends Thread
{
	private boolean aborted = false;

	public DicomAger() 
	{
		super("DicomAger");
	}

	public void run()
	{
		// Checked once; if disabled the thread ends and never starts aging later.
		if (!NCaseUI.getBoolean("DicomCache.allowAutoDelete"))
		{
			NCaseUI.trace("DicomAger", "run - auto delete is disabled", 3);
			return;
		}
		
		while (!aborted)
		{
			boolean doCheck = true; // false to skip this cycle
			
			// if auto delete is off.
			if (!NCaseUI.getBoolean("DicomService.commit", true))
			{
				doCheck = false;
				NCaseUI.trace("DicomAger", "run - auto delete is off", 99);
			}

			// keep forever flag. zero or negative value means keep forever
			int maxAge = NCaseUI.getInteger("Dicomcache.maxAge");
			if (doCheck && maxAge <= 0)
			{
				doCheck = false;
				NCaseUI.trace("DicomAger", "run - keep forever is set...", 99);
			}

			if (doCheck)
				doAgeCheckCycle(maxAge);
			
			try
			{
				// The interval is in seconds, 3600 by default, i.e. one check per hour.
				Thread.sleep(NCaseUI.getInteger("Ager.checkInterval", 3600) * 1000);
			}
			catch (Exception e)
			{
			}
		}
	}

	public void abort()
	{
		aborted = true;
		// Wakes a sleeping thread; the interrupt is swallowed and the loop then sees aborted.
		interrupt();
	}

/**
 * Performs one age check cycle.
 * Checks on the basis of the SQL DB IF we are using one.
 * OR the actual file modification date if we are file system based.
 */
	private void doAgeCheckCycle(int maxAge)
	{
		SqlDao dao = SqlDao.getInstance();
		
		// No SqlDao instance means there is no database, so file modification dates decide
		// instead.
		if (null == dao)
			doFileBasedAgeCheckCycle(maxAge);
		else
			doSQLBasedAgeCheckCycle(dao, maxAge);		
	}

/**
 * Called if the SQL based age checking is OFF.
 * @param maxAge
 */
	private void doFileBasedAgeCheckCycle(int maxAge)
	{
		ArchiveFS afs = new ArchiveFS(NCaseUI.getLocalStudyRoot());
		long now = System.currentTimeMillis();
		// The long multiply keeps large ages from overflowing int, e.g. 30 days = 2,592,000 s =
		// 2,592,000,000 ms, above Integer.MAX_VALUE.
		long timeToKeep = now - (maxAge * 1000L);
		File[] files = afs.listDicomFiles(afs.getRoot(), timeToKeep);
		
		for (int dex = 0; dex < files.length; dex++)
		{
			try
			{
				if (!afs.deleteFile(files[dex]))
				{
        			NCaseUI.trace("DicomAger", "Failed to delete old file: " + files[dex].getPath(), 3);
				}
			}
			catch (IOException e)
			{
        		NCaseUI.trace("DicomAger", "Failed to delete old file: " + files[dex].getPath(), 2);
			}
		}

	}
	
/**
 * Called if the SQL based age checking is ON.
 * @param dao
 * @param maxAge
 */
	private void doSQLBasedAgeCheckCycle(SqlDao dao, int maxAge)
	{
		long timeToKeep = System.currentTimeMillis() - (maxAge * 1000L);
		Vector inst = dao.getInstancesInsertedBefore(new Date(timeToKeep));
		
		System.out.println(inst.size()+" old instances found.");
		
		for (int dex = 0; dex < inst.size(); dex++)
		{
			String vals[] = (String[]) inst.get(dex);
			String ptId = vals[0];
			String stdUid = vals[1];
			String insUid = vals[2];
			String dcmDate = vals[3];
			String filePath = vals[6];
			int dcmNumericDate = 0;
			
			// the date shall NEVER be 19700101 for real images,
			// however it could be missing or a dummy value; then the file date decides.
			try
			{
				// A missing or non-numeric date leaves dcmNumericDate at 0.
				dcmNumericDate = Integer.parseInt(dcmDate);
			}
			catch (Exception e)
			{
			}
			
			// With a real DICOM date, insertion time alone decides. With 0 or 19700101, the file
			// must also be older than timeToKeep.
			if (!(dcmNumericDate == 0 || dcmNumericDate == 19700101) || checkFileDelete(filePath, timeToKeep))
			{
				if (removeFromFS(filePath))
					removeFromDb(dao, ptId, stdUid, insUid);
			}
		}		
	}

/**
 * Returns TRUE if this file could be deleted, i.e. it was last modified before timeToKeep.
 * Returns false if the file information cannot be obtained.
 * @param filePath
 * @param timeToKeep
 */
	private boolean checkFileDelete(String filePath, long timeToKeep)
	{
		try
		{
			File f = new File(filePath);
			// File.lastModified() returns 0 for a missing file, so a file that is gone counts as a
			// delete candidate.
			if (f.lastModified() < timeToKeep)
				return true; // delete candidate
			return false;
		}	
		catch (Exception e)
		{
        	NCaseUI.trace("DicomAger", "checkFileDelete["+filePath+"] failed: "+e, 2);
        	return false; // fail safe return value
		}
	}
	
	/**
	 * Remove this instance from db.
	 * @param dao
	 * @param stdUID
	 * @param serUID
	 * @param insUID
	 */
	private void removeFromDb(SqlDao dao, String stdUID, String serUID, String insUID)
	{
		if (!dao.deleteInstance(insUID, true))
			NCaseUI.trace("DicomAger", "removeFromDb["+stdUID+","+serUID+","+insUID+"] failed", 2);
	}
	
/**
 * Removes an instance from the filesystem
 * @param filePath
 */
	private boolean removeFromFS(String filePath)
	{
    	try
    	{
    		File file = new File(filePath);
    		if (!file.exists())
    		{
    			// if with .gz? or without?
    			if (filePath.endsWith(".gz"))
    			{
    				file = new File(filePath.substring(0, filePath.length() - 3));
    			}
    			else
    			{
    				file = new File(filePath + ".gz");
    			}
    			if (!file.exists())
    			{
					NCaseUI.trace("DicomAger", "removeFromFS["+filePath+"]:"+"Already deleted ?", 3);
					// Missing under both names counts as success.
					return true; 				
    			}
    		}
    		if (file.delete())
    		{
    			return true;
    		}
			NCaseUI.trace("DicomAger", "removeFromFS["+filePath+"]:"+"Locked or in use ?", 2);
    	}
    	catch (Exception e)
    	{
        	NCaseUI.trace("DicomAger", "removeFromFS["+filePath+"]:"+e, 2);
    	}
		return false;
	}


}
