package com.jaltetia.dicom.util.fs;

/**
 * Accepts directories and DICOM files last modified after the older time and not after the newer
 * one (ms), so windows that share a bound do not overlap.
 */
public class DicomFilesAgedBetweenFilter extends DicomFileFilter
{
	private long mNewer;
	private long mOlder;

	public DicomFilesAgedBetweenFilter(long newer, long older)
	{
		mNewer = newer;
		mOlder = older;
	}

	protected boolean accept(long lastModified)
	{
		return lastModified > mOlder && lastModified <= mNewer;
	}
}
