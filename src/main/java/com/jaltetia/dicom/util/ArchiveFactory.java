package com.jaltetia.dicom.util;

import com.jaltetia.dicom.util.db.ArchiveDB;
import com.jaltetia.dicom.util.db.SqlDao;
import com.jaltetia.dicom.util.fs.ArchiveFS;

public class ArchiveFactory
{
	private ArchiveFactory()
	{

	}

	/**
	 * A non-null SqlDao instance selects the database-backed archive; otherwise the same root is
	 * handled through the file system.
	 */
	public static Archive getArchive(String root)
    {
		SqlDao dao = SqlDao.getInstance();

        // If SqlDao connection is up, use DB access methods
        // else default to file system methods

        if (null != dao)
        {
            return new ArchiveDB(root, dao);
        }

        return new ArchiveFS(root);
    }
}
