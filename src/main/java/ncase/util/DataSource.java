/*
 * Describes one configured data source as public fields: its query string, store URL, login,
 * services, charset, refresh and timeout values, flags, default date range and wildcard scheme.
 * Integer constants name the preset query date ranges, with queryRanges holding a display label
 * for each, and name the wildcard schemes. Two sources are equal when their query strings are
 * equal, and copy gives an independent duplicate of every field.
 */
package ncase.util;

public class DataSource
{
   /**
    * Each QUERY_ constant indexes queryRanges; for example, QUERY_LAST_WEEK is 4 and
    * queryRanges[4] is "LAST WEEK".
    */
   public static final int QUERY_ALL = 0;
   public static final int QUERY_TODAY = 1;
   public static final int QUERY_LAST_TWO_DAYS = 2;
   public static final int QUERY_LAST_THREE_DAYS = 3;
   public static final int QUERY_LAST_WEEK = 4;
   public static final int QUERY_LAST_MONTH = 5;
   public static final int QUERY_LAST_THREE_MONTHS = 6;
   public static final int QUERY_LAST_SIX_MONTHS = 7;
   public static final int QUERY_LAST_YEAR = 8;
   public static final int QUERY_LAST_TWO_YEARS = 9;
   public static final int QUERY_LAST_THREE_YEARS = 10;
   /**
    * The order must match the QUERY_ constants: 11 labels for the values 0 to 10, so adding a
    * range means adding both in the same position.
    */
   public static final String[] queryRanges = new String[]{
                                                "ALL",
                                                "TODAY",
                                                "LAST TWO DAYS",
                                                "LAST 3 DAYS",
                                                "LAST WEEK",
                                                "LAST MONTH",
                                                "LAST 3 MONTHS",
                                                "LAST 6 MONTHS",
                                                "LAST YEAR",
                                                "LAST 2 YEARS",
                                                "LAST 3 YEARS",
                                              };
   /*
    * These constants are references to the wildcarding schemes.
    */
   public static final int WILDCARD_ENDS_ONLY = 0;
   /**
    * Values for wildcardScheme, numbered consecutively from WILDCARD_ENDS_ONLY (0).
    */
   public static final int WILDCARD_ALL = 1;
   public static final int WILDCARD_ALL_AND_CARAT = 2;
   public static final int WILDCARD_ALL_AND_CARAT_ALL = 3;
   public static final int WILDCARD_SURNAME_END_AND_CARAT = 4;

   public String type;
   public String queryString;
   public String description;
   public String group;
   public String storeURL;
   public String configFile;
   public String name;
   /**
    * Default values that a new source keeps unless configured otherwise.
    */
   public int refreshTime = 180;
   public int timeout = 300;
   public boolean selected;
   public boolean search;
   public String login;
   public String services;
   public boolean isProxy;
   public boolean readOnly;
   public boolean editable;
   /**
    * Defaults to 0, which is QUERY_ALL.
    */
   public int defaultQuery;       //see QUERY_ALL
   public String charset;
   public int wildcardScheme;

   /*
    * This equality is based soley on the datasource's query string
    */
   @Override
   public boolean equals(Object obj)
   {
      // Any non-DataSource, including null, is unequal.
      if (!(obj instanceof DataSource))
         return false;
      // Requires a non-null queryString on this object, otherwise a NullPointerException is
      // thrown; all other fields are ignored.
      return queryString.equals(((DataSource)obj).queryString);
   }

   /**
    * Copies a given datasource
    */
   public DataSource copy()
   {
      // Each of the ten String fields is duplicated only when non-null, so null fields stay null
      // in the copy.
      DataSource ds = new DataSource();

      if (this.type != null)
         ds.type = new String(this.type);
      if (this.queryString != null)
         ds.queryString = new String(this.queryString);
      if (this.storeURL != null)
         ds.storeURL = new String(this.storeURL);
      if (this.login != null)
         ds.login = new String(this.login);
      if (this.services != null)
         ds.services = new String(this.services);
      if (this.configFile != null)
         ds.configFile = new String(this.configFile);
      if (this.name != null)
         ds.name = new String(this.name);
      if (this.description != null)
         ds.description = new String(this.description);
      if (this.group != null)
         ds.group = new String(this.group);
      if (this.charset != null)
         ds.charset = new String(this.charset);
      // The nine primitive fields are copied by value, which together with the strings covers
      // every field.
      ds.refreshTime = this.refreshTime;
      ds.timeout = this.timeout;
      ds.selected = this.selected;
      ds.search = this.search;
      ds.editable = this.editable;
      ds.isProxy = this.isProxy;
      ds.readOnly = this.readOnly;
      ds.defaultQuery = this.defaultQuery;
      ds.wildcardScheme = this.wildcardScheme;
      return ds;
   }
}
