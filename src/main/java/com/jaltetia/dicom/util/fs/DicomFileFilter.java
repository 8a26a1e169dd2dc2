package com.jaltetia.dicom.util.fs;

import java.io.File;
import java.io.FileFilter;

/**
 * Accepts directories (so listings can recurse into them) and DICOM files, named *.dcm or *.dcm.gz.
 */
public class DicomFileFilter implements FileFilter
{
	public boolean accept(File f)
	{
		if (f.isDirectory())
			return true;
		String name = f.getName().toLowerCase();
		return (name.endsWith(".dcm") || name.endsWith(".dcm.gz")) && accept(f.lastModified());
	}

	/** Whether a DICOM file last modified at this time is accepted; all are here. */
	protected boolean accept(long lastModified)
	{
		return true;
	}
}
