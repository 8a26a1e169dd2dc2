/*
 * Deletes archived DICOM data at a query level and reports the outcome as a Status.
 */
package com.jaltetia.dicom.util;

import ncase.dicom.DicomException;

public interface Archive
{
	Status delete(
		QueryLevel level,
		String studyInstanceUID, String seriesInstanceUID, String imageUID,
		DicomErrorListener el)
    throws DicomException;
}
