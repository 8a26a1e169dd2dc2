/*
 * Converts a fixed set of result codes between three forms: a dense index from 0 to 9, a
 * hexadecimal value and a name. Each Status stores only its index. sCODES, sHEX_CODES and
 * sCODE_STRINGS are parallel arrays that share that index. If an entry is added to one array but
 * not the others, or at a different position, getStatus, toString and both lookups return
 * mismatched results.
 */
package com.jaltetia.dicom.util;

public final class Status
{
	public static final int OK_HEX = 0x0000;
	public static final int SOP_CLASS_NOT_SUPPORTED_HEX = 0x0122;
	public static final int FAILED_HEX = 0xc000;
	public static final int FIND_FAILED_HEX = 0xc010;
	public static final int FIND_NO_STUDY_UID_HEX = 0xc100;
	public static final int FIND_NO_STUDY_HEX = 0xc200;
	public static final int FIND_NO_SERIES_UID_HEX = 0xc210;
	public static final int CONFIG_ENCODING_ERROR_HEX = 0xc400;
	public static final int PERMISSION_DENIED_HEX = 0xc500;
	public static final int SEND_ERROR_HEX = 0xc600;

	/**
	 * Each index value must equal the position of the matching entry in every one of the arrays
	 * below.
	 */
	public static final int OK_DEC = 0;
	public static final int SOP_CLASS_NOT_SUPPORTED_DEC = 1;
	public static final int FAILED_DEC = 2;
	public static final int FIND_FAILED_DEC = 3;
	public static final int FIND_NO_STUDY_UID_DEC = 4;
	public static final int FIND_NO_STUDY_DEC = 5;
	public static final int FIND_NO_SERIES_UID_DEC = 6;
	public static final int CONFIG_ENCODING_ERROR_DEC = 7;
	public static final int PERMISSION_DENIED_DEC = 8;
	public static final int SEND_ERROR_DEC = 9;

	public static final String OK_STRING = "OK";
	public static final String SOP_CLASS_NOT_SUPPORTED_STRING = "SOP_CLASS_NOT_SUPPORTED";
	public static final String FAILED_STRING = "FAILED";
	public static final String FIND_FAILED_STRING = "FIND_FAILED";
	public static final String FIND_NO_STUDY_UID_STRING = "FIND_NO_STUDY_UID";
	public static final String FIND_NO_STUDY_STRING = "FIND_NO_STUDY";
	public static final String FIND_NO_SERIES_UID_STRING = "FIND_NO_SERIES_UID";
	public static final String CONFIG_ENCODING_ERROR_STRING =
		"CONFIG_ENCODING_ERROR";
	public static final String PERMISSION_DENIED_STRING = "PERMISSION_DENIED";
	public static final String SEND_ERROR_STRING = "SEND_ERROR";


  public static final Status OK =
    new Status(OK_DEC);
  public static final Status SOP_CLASS_NOT_SUPPORTED =
    new Status(SOP_CLASS_NOT_SUPPORTED_DEC);
  public static final Status FAILED =
    new Status(FAILED_DEC);
  public static final Status FIND_FAILED =
    new Status(FIND_FAILED_DEC);
  public static final Status FIND_NO_STUDY_UID =
    new Status(FIND_NO_STUDY_UID_DEC);
  public static final Status FIND_NO_STUDY =
    new Status(FIND_NO_STUDY_DEC);
  public static final Status FIND_NO_SERIES_UID =
    new Status(FIND_NO_SERIES_UID_DEC);
  public static final Status CONFIG_ENCODING_ERROR =
    new Status(CONFIG_ENCODING_ERROR_DEC);
  public static final Status PERMISSION_DENIED =
    new Status(PERMISSION_DENIED_DEC);
  public static final Status SEND_ERROR =
    new Status(SEND_ERROR_DEC);

  /**
   * The order follows the _DEC values; for example, position 3 holds FIND_FAILED.
   */
  private static final Status[] sCODES =
  {
    OK, SOP_CLASS_NOT_SUPPORTED, FAILED, FIND_FAILED, FIND_NO_STUDY_UID,
    FIND_NO_STUDY, FIND_NO_SERIES_UID, CONFIG_ENCODING_ERROR,
    PERMISSION_DENIED, SEND_ERROR
  };

  private static final int[] sHEX_CODES =
  {
    OK_HEX, SOP_CLASS_NOT_SUPPORTED_HEX, FAILED_HEX, FIND_FAILED_HEX,
    FIND_NO_STUDY_UID_HEX, FIND_NO_STUDY_HEX, FIND_NO_SERIES_UID_HEX,
    CONFIG_ENCODING_ERROR_HEX, PERMISSION_DENIED_HEX, SEND_ERROR_HEX
  };

  private static final String[] sCODE_STRINGS =
  {
    OK_STRING, SOP_CLASS_NOT_SUPPORTED_STRING, FAILED_STRING,
    FIND_FAILED_STRING, FIND_NO_STUDY_UID_STRING, FIND_NO_STUDY_STRING,
    FIND_NO_SERIES_UID_STRING, CONFIG_ENCODING_ERROR_STRING,
    PERMISSION_DENIED_STRING, SEND_ERROR_STRING
  };

	/**
	 * Takes an index, not a hex value. Only 0 to 9, the bounds of sCODES, are accepted, and
	 * anything else gives null.
	 */
	public static final Status getStatusFromDec(int status)
	{
		if (status < 0 || status > 9)
		{
			return null;
		}

		return sCODES[status];
	}

	/**
	 * Takes a hex value. A linear scan finds its position, so 0xc010 matches position 3 and
	 * returns FIND_FAILED, while a value that is not listed returns null.
	 */
	public static final Status getStatus(int status)
	{
    for (int x = 0; x < sHEX_CODES.length; x++)
    {
      if (sHEX_CODES[x] == status)
        return sCODES[x];
    }

		return null;
	}

  private int mStatusDec;

	/**
	 * The constructor is private, so only the constants above exist and comparing by index is
	 * enough to tell them apart.
	 */
	private Status(int status)
	{
		mStatusDec = status;
	}

  /**
   * Compares by index only. A non-Status argument throws ClassCastException and null throws
   * NullPointerException.
   */
  public boolean equals(Object o)
  {
    return (mStatusDec == ((Status) o).mStatusDec);
  }

	/**
	 * Returns the hex form; for example, FIND_NO_STUDY at index 5 gives 0xc200.
	 */
	public int getStatus()
	{
		return sHEX_CODES[mStatusDec];
	}

	public String toString()
	{
		return sCODE_STRINGS[mStatusDec];
	}
}
