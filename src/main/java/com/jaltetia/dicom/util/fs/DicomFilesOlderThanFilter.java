package com.jaltetia.dicom.util.fs;

/**
 * Accepts directories and DICOM files last modified before the given time (ms).
 */
public class DicomFilesOlderThanFilter extends DicomFileFilter
{
	private long mTime;

	public DicomFilesOlderThanFilter(long lastModifiedBefore)
	{
		mTime = lastModifiedBefore;
	}

	protected boolean accept(long lastModified)
	{
		return lastModified < mTime;
	}
}
