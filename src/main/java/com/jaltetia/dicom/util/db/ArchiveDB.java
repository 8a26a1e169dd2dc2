/*
 * Deletes a DICOM instance, series or study from the archive's directories and the matching
 * database records. The deletion cascades upward whenever the parent directory is left holding
 * only ".hd" files. delete resolves every path it needs through SqlDao before touching any file.
 * It then walks a level loop in which each step removes files, removes the database entry, and
 * either moves up one level or stops. Errors are reported both as the returned Status and as a
 * comment set on the listener, so error paths need a non-null listener.
 */
package com.jaltetia.dicom.util.db;

import com.jaltetia.dicom.util.Archive;
import com.jaltetia.dicom.util.DicomErrorListener;
import com.jaltetia.dicom.util.QueryLevel;
import com.jaltetia.dicom.util.Status;

import java.io.File;
import java.io.IOException;

import ncase.dicom.DicomException;
import ncase.util.NCaseUI;

public class ArchiveDB implements Archive
{
    private String mRoot;
    private SqlDao mDao;

    public ArchiveDB(String root, SqlDao dao)
    {
        mRoot = root;
        mDao = dao;
    }

    // Cascaded delete. Files are removed from the archive level by level,
    // together with the matching database entries.
      
    public Status delete(
        QueryLevel level,
        String studyInstanceUID, String seriesInstanceUID, String imageUID,
        DicomErrorListener el)
            throws DicomException
    {

        QueryLevel currentLevel = level;

        // The study path is needed for every request because a cascade from any level can end at
        // study deletion. If the study is missing, the call returns before anything is deleted.
        String root = mDao.getPathToStudy(studyInstanceUID);
        if (null == root)
        {
            el.setErrorComment("Study not found " + studyInstanceUID);
            return Status.FIND_NO_STUDY;
        }

        String seriesRoot = null;
        String imagePath = null;

        // The series path is looked up only for series and instance requests, and the image path
        // only for instance requests, so for a STUDY request both stay null.
        if (QueryLevel.STUDY_LEVEL > level.getLevel())
        {
            seriesRoot = mDao.getPathToSeries(seriesInstanceUID);
        }

        if (QueryLevel.SERIES_LEVEL > level.getLevel())
        {
            imagePath = mDao.getImagePath(imageUID);
        }

        try
        {
            /* Here switch condition cascades, so after deleting instance,
             * series and study checks are performed.
             */

            while (null != currentLevel)
            {
                // currentLevel starts at the requested level and only rises through getNextLevel
                // or is set to null. The loop therefore makes at most three passes, for example
                // INSTANCE, then SERIES, then STUDY.
                switch (currentLevel.getLevel())
                {
                    case QueryLevel.INSTANCE_LEVEL:
                        {
                            // Check for existence before delete

                            // What if database was updated but file removed?

                            if (null == imagePath)
                            {
                                NCaseUI.trace(
                                        "ArchiveDB",
                                        "Instance not found during delete: " + imageUID, 3);
                                el.setErrorComment("Instance not found " + imageUID);
                                // A missing instance reports FIND_NO_STUDY, the same status used
                                // for a missing study or series.
                                return Status.FIND_NO_STUDY;
                            }

                            // If fail to delete
                            if (!(new File(imagePath)).delete())
                            {
                                // Returning before deleteInstance keeps the database row when the
                                // file could not be removed.
                                el.setErrorComment("Unable to delete instance " + imageUID);
                                return Status.FAILED;
                            }

                            // Delete was successful
                            mDao.deleteInstance(imageUID);

                            // If only database files are left in the series directory, delete series.
                            if (!isAnythingOtherThanDbFilesLeft(seriesRoot))
                            {
                                // Moving up to SERIES removes the whole series directory,
                                // including the remaining ".hd" files.
                                currentLevel = currentLevel.getNextLevel();
                            }
                            else
                            {
                                // Other images or subdirectories remain, so the cascade stops and
                                // OK is returned.
                                currentLevel = null;
                            }

                            break;
                        }
                    case QueryLevel.SERIES_LEVEL:
                        {
                            // Check for existence before delete

                            // What if database was updated but directory removed?

                            if (null == seriesRoot)
                            {
                                NCaseUI.trace(
                                        "ArchiveDB",
                                        "Series not found during delete: " + seriesInstanceUID, 3);
                                el.setErrorComment("Series not found " + seriesInstanceUID);
                                return Status.FIND_NO_STUDY;
                            }

                            // If fail to delete
                            if (!deleteDir(new File(seriesRoot), true))
                            {
                                // deleteDir is called with force set to true, so it recurses into
                                // subdirectories. A false result means some entry or the directory
                                // itself was left in place, and the database row is kept.
                                el.setErrorComment("Unable to delete series " + seriesInstanceUID);
                                return Status.FAILED;
                            }

                            // Delete was successful
                            mDao.deleteSeries(seriesInstanceUID);

                            // If this series was the last thing in the study, delete study.
                            if (!isAnythingOtherThanDbFilesLeft(root))
                            {
                                // The same check is applied to the study directory. If only ".hd"
                                // files remain there, the STUDY step removes the whole directory.
                                currentLevel = currentLevel.getNextLevel();
                            }
                            else
                            {
                                currentLevel = null;
                            }

                            break;
                        }
                    case QueryLevel.STUDY_LEVEL:
                        {
                            // If fail to delete
                            if (!deleteDir(new File(root), true))
                            {
                                el.setErrorComment("Unable to delete study directory " + studyInstanceUID);
                                return Status.FAILED;
                            }
                            // Delete was successful
                            mDao.deleteStudy(studyInstanceUID);

                            // Study is the highest level this method deletes, so the loop ends
                            // here.
                            currentLevel = null;

                            break;
                        }
                    case QueryLevel.PATIENT_LEVEL:
                        {
                            // This case is reached only when PATIENT is requested directly,
                            // because the STUDY case always ends the loop. Nothing has been
                            // deleted at that point.
                            el.setErrorComment("Patient level delete not allowed.");
                            return Status.PERMISSION_DENIED;
                        }
                    default:
                        {
                            NCaseUI.trace(
                                    "ArchiveDB",
                                    "Unknown query level reached on delete: " + currentLevel.getLevel(), 3);
                            el.setErrorComment("Delete failed : " +
                            "Unknown query level " + currentLevel);
                            return Status.FAILED;
                        }
                }
            }
        }
        catch (IOException e)
        {
            el.setErrorComment("Delete failed : " + e.getMessage());
            return Status.FAILED;
        }

        return Status.OK;
    }

    /**
     * Removes dir bottom-up: first subdirectories by recursion, then the remaining entries, then
     * dir itself. When force is false, any subdirectory makes it return false. If listFiles gives
     * null, only dir.delete() is tried. The method stops at the first failure, and anything
     * already removed stays removed.
     */
    private boolean deleteDir(File dir, boolean force) throws IOException
    {
        File[] subFiles = dir.listFiles();
        if (subFiles != null)
        {
            // First recursively delete subdirectories

            for (int i = 0; i < subFiles.length; i++)
            {
                if (subFiles[i].isDirectory())
                {
                    if (!force)
                    {
                        System.out.println("delete not forced on " + subFiles[i]);
                        return false;
                    }

                    if (!deleteDir(subFiles[i], force))
                    {
                        System.out.println("recursive delete failed on " + subFiles[i]);
                        return false;
                    }
                }
            }

            // Now we can delete plain files

            for (int i = 0; i < subFiles.length; i++)
            {
                // The exists check skips subdirectories that the first loop has already removed.
                if (subFiles[i].exists())
                {
                    if (!subFiles[i].delete())
                    {
                        System.out.println("standard delete failed on " + subFiles[i]);
                        return false;
                    }
                }
            }
        }

        // Finally delete the directory

        boolean dbg = dir.delete();

        return dbg;
    }

    /**
     * Returns true as soon as a subdirectory or a file whose name does not end in ".hd" is found.
     * An empty directory, or one holding only "a.hd" and "b.hd", gives false. The suffix test is
     * case-sensitive, so "x.HD" counts as another file.
     */
    private boolean isAnythingOtherThanDbFilesLeft(String path)
    {
        File directory = new File(path);

        File[] subFiles = directory.listFiles();

        for (int i = 0; i < subFiles.length; i++)
        {
            if (subFiles[i].isDirectory())
            {
                return true;
            }

            if (!subFiles[i].getName().endsWith(".hd"))
            {
                return true;
            }
        }

        return false;
    }
}
