/*
 * Holds a text comment that describes the last error.
 */
package com.jaltetia.dicom.util;

public interface DicomErrorListener
{
  public abstract void setErrorComment(String errorComment);
  public abstract String getErrorComment();
}
