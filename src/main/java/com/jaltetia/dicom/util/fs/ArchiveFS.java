package com.jaltetia.dicom.util.fs;

import com.jaltetia.dicom.util.Archive;
import com.jaltetia.dicom.util.DicomErrorListener;
import com.jaltetia.dicom.util.QueryLevel;
import com.jaltetia.dicom.util.Status;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import ncase.dicom.DicomException;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
 * Used to manipulate the local archivestore based on the file system.
 */
public class ArchiveFS implements
									Archive
{
	private String mRoot = null; 
	
	public ArchiveFS(String root)
	{
		if (null == root)
			root = NCaseUI.getLocalStudyRoot();
		
		mRoot = root;
	}
	
	public Status delete(QueryLevel level, String studyUID, String seriesUID, String instanceUID, DicomErrorListener DEL) throws DicomException
	{
		String seriesPath = null;
		String studyPath = null;
		String instancePath = null;

		// find the study first
		studyPath = findLocalStudy(studyUID);
		if (null == studyPath)
		{
			DEL.setErrorComment("Study not found " + studyUID);
			return Status.FIND_NO_STUDY;
		}

		// series directory is needed below the series level (0 = instance, 1 = series)
		if (2 > level.getLevel())
			seriesPath = findPath(studyPath, NCaseUI.uidToDirectory(seriesUID), 1);

		// instance file is needed only at the instance level
		if (1 > level.getLevel())
			instancePath = findFilePath(seriesPath, NCaseUI.uidToFilename(instanceUID));
		
		try
		{
			// switch for level
			QueryLevel qLevel = level;
			// Each pass deletes one level. When the parent directory then holds only .hd db files,
			// or nothing at all, the loop goes on with getNextLevel() so the emptied parent goes
			// too.
			while (qLevel != null)
			{	
				switch (qLevel.getLevel())
				{
					case 0: // instance
					{
						if (null == instancePath)
						{
							NCaseUI.trace("ArchiveFS", "Instance not found during delete: " + instanceUID, 3);
							DEL.setErrorComment("Instance not found " + instanceUID);
							return Status.FIND_NO_STUDY;
						}
							
						if (!new File(instancePath).delete())
						{
							DEL.setErrorComment("Unable to delete image file "+instanceUID);
							return Status.FAILED;
						}
						// Drop the instance's record from the series db after the file is gone, so
						// the db never lists a missing file.
						deleteRecordEndingWith(new File(seriesPath), instanceUID);
						if (false == isAnythingOtherThanDbFilesLeft(seriesPath))
						{
							qLevel = qLevel.getNextLevel();
							break;
						}
						
						qLevel = null;
						break;
					}
					case 1: // series
					{
						if (null == seriesPath)
						{
							NCaseUI.trace("ArchiveFS", "Series not found during delete: " + seriesUID, 3);
							DEL.setErrorComment("Series not found "+seriesUID);
							return Status.FIND_NO_STUDY;
						}
	
						if (!deleteDir(new File(seriesPath), true))
						{
							DEL.setErrorComment("Unable to delete series directory "+seriesUID);
							return Status.FAILED;
						}
	
						deleteRecordEndingWith(new File(studyPath), seriesUID);
						if (false == isAnythingOtherThanDbFilesLeft(studyPath))
						{
							qLevel = qLevel.getNextLevel();
							break;
						}
						
						qLevel = null;
						break;
					}
					case 2: // study
					{
						if (!deleteDir(new File(studyPath), true))
						{
							DEL.setErrorComment("Unable to delete study directory "+studyUID);
							return Status.FAILED;
						}
						// The study record lives in the db of the directory holding the study
						// directory.
						deleteRecordEndingWith(new File(studyPath).getParentFile(), studyUID);
						qLevel = null;
						break;
					}
					case 3: // patient
					{
						DEL.setErrorComment("Patient level delete not allowed.");							
						// Even a cascade from a lower level stops here with PERMISSION_DENIED; any
						// deletes already done stay done.
						return Status.PERMISSION_DENIED;
					}
					default:
					{
						NCaseUI.trace("ArchiveFS", "Unknown query level reached on delete: " + qLevel.getLevel(), 3);
						return Status.FAILED;
					}
				}
			}
		}
		catch (IOException e)
		{
			return Status.FAILED;
		}
		return Status.OK;
	}
	
	/**
	 * Checks if there is anything other than .hd files left.
	 * @param path
	 * @return true if a directory or a non .hd file is present
	 */
	private boolean isAnythingOtherThanDbFilesLeft(String path)
	{
		File f = new File(path);
		File[] files = f.listFiles();
		
		for (int dex = 0; dex < files.length; dex++)
		{
			if (files[dex].isDirectory())
				return true;
				
			if (false == files[dex].getName().endsWith(".hd"))
				return true;
		}
		return false;
	}
	/**
	 * Finds the directory with the supplied directory name.
	 * @param named
	 * @return null if not found
	 */
	protected String findLocalStudy(String named)
	{
		NCaseUI.trace("DicomCacheService", "findLocalStudy from " + mRoot +
			" named " + named, 
		99);
	
		String fromHere = mRoot;

		// A root given with a "file:/" prefix has those 6 characters cut off before it is used as
		// a path.
		if (fromHere.startsWith("file:/"))
		fromHere = fromHere.substring(6);

		// Depth 2 lets findPath look at directories up to three levels below the root.
		return findPath(fromHere, NCaseUI.uidToDirectory(named), 2);
	}

	/**
	 * Can move down only 'depth' number of levels to find the 'named' directory.
	 * @param startHere
	 * @param named
	 * @param depth
	 * @return null if not found
	 */
	protected String findPath(String startHere, String named, int depth)
	{
		try
		{
			File dir = new File(startHere);
			if (named.equals(dir.getName()))
				return dir.toString();
			else if (named.endsWith(dir.getName()))
			{
				NCaseUI.trace("DicomCacheService", "findPath truncated uid " + named + " found " + dir.getName(), 3);
				return dir.toString();
			}
			
			// if we weren't looking for a dir, we should have found it already.
			// if we get past here, it means we were looking for a dir
			if (!dir.isDirectory())
				return null;
			
			File[] files = dir.listFiles();
			for (int dex = 0; dex < files.length; dex++)
			{
				if (files[dex].isDirectory())
				{
					// Subdirectories are entered while depth is 0 or more. A call made with depth
					// -1 still checks its own name but goes no deeper.
					if (depth >= 0)
					{
						String rslt = findPath(files[dex].toString(), named, depth-1);
						if (rslt != null)
							return rslt;
					}
				}
			}
		}
		catch (Exception e)
		{

		}

		return null;
	}

	/**
	 * Finds the 'named' file directly inside the 'startHere' directory.
	 * @param startHere
	 * @param named
	 * @return null if not found
	 */
	protected String findFilePath(String startHere, String named)
	{
		try
		{
			File dir = new File(startHere);
			
			if (!dir.isDirectory())
				return null;
			
			File[] files = dir.listFiles();
			for (int dex = 0; dex < files.length; dex++)
			{
				if (!files[dex].isDirectory())
				{
					// simple name match...
					if (files[dex].getName().equals(named))
						return files[dex].toString();
							
					// partial match
					// as a truncated image UID is possible
					else if (named.endsWith(files[dex].getName())) 
						return files[dex].toString();
				
					// try alternate file extension as fallback
					// we could be doing local file delete, where the file could be compressed or not
					String name = named;
					// Toggle the .gz extension to match either form, e.g. "x.dcm" is also tried as
					// "x.dcm.gz", and "x.dcm.gz" as "x.dcm".
					if (name.endsWith(".gz"))
						name = name.substring(0, name.length()-3);
					else
						name += ".gz";
					
					// match attempt with new extenstion
					if (files[dex].getName().equals(name))
						return files[dex].toString();
					
					// partial, again
					if (name.endsWith(files[dex].getName())) 
						return files[dex].toString();
				}
			}
		}
		catch (Exception e)
		{

		}

		return null;
	}

	/**
	 * Deletes a single instance file.
	 * @param DicomImg File instance to be deleted
	 * @throws IOException
	 */
	public boolean deleteFile(File DicomImg) throws IOException
	{
		File dir = DicomImg.getParentFile();
		if (!DicomImg.delete())
			return false;
			
		String name = DicomImg.getName();

		// deleted. Now, make sure the db records are updated.
		// these are for series level
		if (name.endsWith(".dcm.gz"))
			name = name.substring(0, name.length()-7);
		else if (name.endsWith(".dcm"))
			name = name.substring(0, name.length()-4);

		// Climbs at most two levels (series, then study). Each time a directory holds only .hd
		// files, it is removed and its name becomes the record to drop from the parent's db.
		for (int i = 0; i < 2; i++)
		{
			File[] files = dir.listFiles();
			if (files != null)
			{
				boolean bOnlyDbsLeft = true;
				for (int dex = 0; dex < files.length; dex++)
				{
					if (files[dex].isDirectory() || !files[dex].getName().endsWith(".hd"))
					{
						bOnlyDbsLeft = false;
						break;
					}
				}
	
				if (!bOnlyDbsLeft)
				{
					System.out.println("Delete record: "+name+" in "+dir.getPath()+" "+deleteRecordEndingWith(dir, name));
					return true;
				}
			}

			// Not forced, so this fails if a subdirectory exists; the check above already rules
			// that out.
			if (!deleteDir(dir))
				break;

			name = dir.getName();
			dir = dir.getParentFile();
		}

		// Reached when the loop ran out or a directory could not be removed; drops the last name
		// from the db in dir.
		deleteRecordEndingWith(dir, name);
		return true;
	}

	/**
	 * Deletes the record with the supplied string in the db file pointed to by "dir".
	 * @param dir File
	 * @param partialName String
	 * @return boolean
	 */
	private boolean deleteRecordEndingWith(File dir, String partialName)
	{
		Hdr ht = null;
		try
		{
			ht = getHdr(dir);
			if (null == ht)
			{
				System.out.println("No db found.");
				return false;
			}

			// Exact key first. Otherwise map a file name back to its uid key; if nothing matches,
			// the name is kept and the second lookup fails.
			if (!ht.containsKey(partialName.trim()))
				partialName = getUidFromHdr(ht, partialName);

			if (ht.containsKey(partialName.trim()))
			{
				System.out.println(partialName + " found and deleted");
				ht.remove(partialName.trim());
				// Returns true only once the removal has been written back with flush().
				ht.flush();
				return true;
			}
			System.out.println(partialName + " not found");
		}
		catch (Exception e)
		{
			NCaseUI.trace("DicomCacheService", "db update error for " + ht.getPath() + " => " + e, 3);
		}
		return false;
	}
	 

	private String getUidFromHdr(Hdr ht, String partialName)
	{
		Enumeration enumerator = ht.keys();
		String key = null;
		for (; enumerator.hasMoreElements(); )
		{
			key = (String)enumerator.nextElement();
			String filename = NCaseUI.uidToFilename(key);
			// The last 4 characters of the generated file name are cut off, e.g. ".dcm", to
			// compare with the extensionless name.
			filename = filename.substring(0, filename.length()-4);
			if (filename.equals(partialName))
				return key;
		}

		return partialName;
	}

	private Hdr getHdr(File startHere) 
	{
		File fdb = null;
		
		// The assignment happens in each condition, so the empty statements are intended. The
		// first existing db wins, in the order studydb, seriesdb, imagedb.
		if ((fdb = new File(startHere, "studydb.hd")).exists())
		;
		else if ((fdb = new File(startHere, "seriesdb.hd")).exists())
		;
		else if ((fdb = new File(startHere, "imagedb.hd")).exists())
		;
		else
			return null;

		try
		{
			Hdr ht = new Hdr(fdb.getPath());
			return ht;
		}
		catch (IOException e)
		{
			NCaseUI.trace("ArchiveFS", ".getHdr: Error opening db file: " + e.getMessage(), 2);
			return null;
		}
	}
	
	private boolean deleteDir(File dir) throws IOException 
	{
		return deleteDir(dir, false);
	}
	
	private boolean deleteDir(File dir, boolean force) throws IOException 
	{
		File[] files = dir.listFiles();

		if (files != null)
		{
			// First pass removes subdirectories. Without force, any subdirectory aborts before a
			// single file is deleted.
			for(int dex = 0; dex < files.length; dex++)
			{
				if (files[dex].isDirectory())
				{
					if (!force)
					{
						System.out.println("delete not forced on " + files[dex]);
						return false;
					}
					if (!deleteDir(files[dex], force))
					{
						System.out.println("recursive delete failed on " + files[dex]);
						return false;
					}
				}
			}

			for(int dex = 0; dex < files.length; dex++)
			{
				// Subdirectories deleted in the first pass no longer exist and are skipped here.
				if (files[dex].exists())
				{
					if (!files[dex].delete())
					{
						System.out.println("standard delete failed on " + files[dex]);
						return false;
					}
				}
			}
		}
		
		// Only an emptied directory can be deleted, so this comes last.
		return dir.delete();
	}

	/**
	 * Returns an array of File's which are 'dicom files'.
	 * @return File[]
	 */
	public File[] listDicomFiles()
	{
		return listFiles(mRoot, new DicomFileFilter());
	}

	/**
	 * Returns an array of File's which are 'dicom files' older than the given time.
	 * @return File[]
	 */
	public File[] listDicomFiles(String path, long lastModifiedBefore)
	{
		return listFiles(path, new DicomFilesOlderThanFilter(lastModifiedBefore));
	}

	private File[] listFiles(String path, FileFilter filter)
	{
		Vector results = _listFiles(new File(path), filter);			
		return (File[]) results.toArray(new File[results.size()]);
	}
	
	private Vector _listFiles(File path, FileFilter filter)
	{
		Vector results = new Vector();
		// Directories are recursed into only if the filter accepts them.
		File[] files = path.listFiles(filter);
		for (int i = 0; files != null && i < files.length; i++)
		{
			if  (files[i].isDirectory())
				results.addAll(_listFiles(files[i], filter));
			else
				results.add(files[i]);
		}

		return results;
	}

	public String getRoot()
	{
		return mRoot;
	}
}
