/*
 * Defines the four DICOM query levels as fixed shared instances, ordered from instance (0) up to
 * patient (3). The level number also serves as the index into the instance and name arrays.
 * Lookups, string conversion and stepping to the previous or next level therefore all depend on
 * those arrays keeping that order.
 */
package com.jaltetia.dicom.util;

public final class QueryLevel implements Comparable
{
  public static final int PATIENT_LEVEL = 3;
  public static final int STUDY_LEVEL = 2;
  public static final int SERIES_LEVEL = 1;
  public static final int INSTANCE_LEVEL = 0;

  public static final String IMAGE_STRING = "IMAGE";
  public static final String INSTANCE_STRING = "INSTANCE";
  public static final String SERIES_STRING = "SERIES";
  public static final String STUDY_STRING = "STUDY";
  public static final String PATIENT_STRING = "PATIENT";

  public static final QueryLevel PATIENT =
    new QueryLevel(PATIENT_LEVEL);
  public static final QueryLevel STUDY =
    new QueryLevel(STUDY_LEVEL);
  public static final QueryLevel SERIES =
    new QueryLevel(SERIES_LEVEL);
  public static final QueryLevel INSTANCE =
    new QueryLevel(INSTANCE_LEVEL);

  /**
   * Each entry's index equals its level number, so sLEVELS[2] is STUDY.
   */
  private static final QueryLevel[] sLEVELS = {
    INSTANCE, SERIES, STUDY, PATIENT };

  private static final String[] sLEVEL_STRINGS = {
    INSTANCE_STRING, SERIES_STRING, STUDY_STRING, PATIENT_STRING };

  public static final QueryLevel getQueryLevel(int level)
  {
    // Numbers out of range give null instead of throwing, which is how stepping past PATIENT or
    // below INSTANCE ends.
    if ((level < 0) || (level >= sLEVELS.length))
      return null;
    return sLEVELS[level];
  }

  public static final QueryLevel getQueryLevel(String level)
  {
    if (level.equals(PATIENT_STRING))
      return PATIENT;
    if (level.equals(STUDY_STRING))
      return STUDY;
    if (level.equals(SERIES_STRING))
      return SERIES;
    // "IMAGE" and "INSTANCE" both map to INSTANCE. Matching is case-sensitive, and a null argument
    // throws NullPointerException.
    if (level.equals(IMAGE_STRING) || level.equals(INSTANCE_STRING))
      return INSTANCE;
    return null;
  }

  private int mLevel;

  private QueryLevel(int level)
  {
    mLevel = level;
  }

  public boolean equals(Object o)
  {
    return (mLevel == ((QueryLevel) o).mLevel);
  }

  public int compareTo(Object o)
  {
    int oLevel = ((QueryLevel) o).mLevel;

    if (mLevel == oLevel)
      return 0;

    if (mLevel < oLevel)
      return -1;

    return 1;
  }

  public int getLevel()
  {
    return mLevel;
  }

  public QueryLevel getPreviousLevel()
  {
    // For INSTANCE this asks for level -1 and so returns null; likewise getNextLevel on PATIENT
    // returns null.
    return getQueryLevel(mLevel - 1);
  }

  public QueryLevel getNextLevel()
  {
    return getQueryLevel(mLevel + 1);
  }

  public String toString()
  {
    return sLEVEL_STRINGS[mLevel];
  }
}
