package ncase.query;

import com.jaltetia.client.swing.DataSourceOrganiser;

import java.awt.Color;
import java.awt.Dimension;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import ncase.tree.PatientRootNode;
import ncase.tree.PatientTreeNode;
import ncase.tree.QueryListModel;
import ncase.util.DataSource;
import ncase.util.DicomDict;
import ncase.util.FieldChangeListener;
import ncase.util.NCaseUI;
import ncase.util.QueryException;

/****************************************************************************
        FILE:  QueryStep.java
     PURPOSE:  GUI component for defining a study query and initiating 
               study query actions to local data sources and remote servers.
        NOTE:  This component includes a DatePanel, which is only applicable 
               to the DICOM Study Date field, all other fields are defined
               in the FieldPanel which defines a GUI table for entering dicom
               field names and values.
***************************************************************************/
public class QueryStep extends JPanel implements Runnable, FieldChangeListener
{
  private FieldPanel fieldPanel;
  private DatePanel datePanel;
  private DataSourceOrganiser dataSourcePanel;

  // last query state
  private Hashtable lastParameters;
  private Vector    lastDataSources;
  private Vector    lastExternalDataSources; 

  private String pidfilter = null;

  // data model query objects
  private QueryListModel[] queries;
  private Vector externalModels = new Vector();
  private Vector externalSources = new Vector();

  private boolean sentLogVisible = false;
  private boolean reportLogVisible = false;
  private boolean dbVisible = false;
  private QueryListModel sentlog;
  private QueryListModel reportlog;

  private boolean localDBEnabled = true;
  private LocalDataBase db;

  private QueryResultsStep  resultListener;
  private boolean queriesStarted = false;

/***************************************************************************
 * public constructor
 ***************************************************************************/
  public QueryStep()
  {
    this(true);
  }
/***************************************************************************
 * public constructor
 ***************************************************************************/
  public QueryStep(boolean useDataSources)
  {
    this.setLayout(null);
    this.setBackground(NCaseUI.getColor("Query.backgroundColor", 
                                        new Color(10860019)));

    dataSourcePanel = new DataSourceOrganiser(useDataSources);
    add(dataSourcePanel);

    // create the panel showing study filter key/value pairs
    fieldPanel = new FieldPanel();
    add(fieldPanel);

    // create the panel that sets the study date range
    datePanel = new DatePanel();
    add(datePanel);

    // disable pick-a-date if we're already querying against a study date
    if(fieldPanel.getValue("[0x0008][0x0020]").length() > 0)
    {
      datePanel.setEnabled(false);
    }

    // Registered after the initial check. From here on fieldChange keeps the date panel in step
    // with the study date field.
    fieldPanel.addFieldChangeListener("[0x0008][0x0020]", this);

    // default w/ temp local db and a property driven list of fields
    db = new LocalDataBase();
    db.setName("Local Database");
 
    String fieldTypes = NCaseUI.getString("fields[local database][2]");
    if(fieldTypes!=null)
    { db.setFieldPreferences(fieldTypes); }

    showDataSources(NCaseUI.getBoolean("Query.showSources", true));
  
  } // END :CON:

/***************************************************************************
 * if false, removes all local database querying capability   
 * use to disable querying local images(in an nview only release for ex).
 * DEFAULT IS ENABLED.
 * @param enabled - value.
 ***************************************************************************/
  public void enableLocalDB(boolean enabled)
  {
    localDBEnabled = enabled;
    // The name must match "Local DataBase" as registered in run(), because sources are looked up
    // by name.
    dataSourcePanel.setSourceVisible("Local DataBase", enabled);
  } // END :M:

/***************************************************************************
 * if false, data source/data  are not show, ony the filter
 ***************************************************************************/ 
  public void showDataSources(boolean show)
  {
    dataSourcePanel.setVisible(show);
  } // END :M:

/******************************************************************************
 * DRAW LOCAL FUNCTIONS FOR ALL .
 *****************************************************************************/
  public void doLayout()
  {
    Dimension d = getSize();

    int gap   = 5;
    int width = 0;
    int xpos  = 0;    
    int panelWidth = 0;

    // For a 600x400 panel with sources shown, the source panel width is (600-15)/3 = 195, and the
    // filter panels start at x 205 with width 600-210 = 390.
    if(dataSourcePanel.isVisible())
    {
      // 1/3 of the width goes to data source panel
      width = (d.width - 3*gap)/3;
      dataSourcePanel.setBounds(gap,gap,width,d.height-2*gap);
      panelWidth = d.width - (width+3*gap);
      xpos  = width+2*gap; 
    }
    else
    {
      panelWidth = d.width - 2*gap;
      xpos  = gap; 
    }

    int prefHeight = datePanel.getPreferredSize().height;
    int dateHeight = (d.height - 3*gap)/2;
    // The date panel takes at most half the remaining height, capped at its preferred height. With
    // height 400 and a preferred 120, the date panel sits at y 275 with height 120, and the field
    // panel gets 400-135 = 265.
    if(dateHeight > prefHeight) { dateHeight = prefHeight; }
    
    fieldPanel.setBounds(xpos,gap,panelWidth,d.height-(dateHeight+3*gap));
    datePanel.setBounds(xpos,d.height-(dateHeight+gap),panelWidth,dateHeight);

  } // END :M:

/***************************************************************************
 * external software can add key/value query pairs
 * the size parameter determines the size of the
 * field in the query panel.
 ***************************************************************************/
  public void addQueryParameter(String key, String val, String size)
  {
    fieldPanel.addQuery(key,val,size);
  } // END :M;

/***************************************************************************
 * external software can add key/value query pairs
 * those fields will always be full and never prompted for update
 ***************************************************************************/
  public void addQueryParameter(String key, String val)
  {
    fieldPanel.addQuery(key,val);
  
  } // END :M:

/***************************************************************************
 * adds an external source query if data source store the query string
 * and query model in hidden/flat parallel vector. 
 ***************************************************************************/
  public void addQuery(DataSource src, QueryListModel query)
  {
    // externalSources and externalModels are parallel: index i of one pairs with index i of the
    // other. ds.name is the key for the source's enabled state in the panel, and dispose() clears
    // both vectors together.
    externalSources.addElement(src);
    externalModels.addElement(query);
    String desc = "Unknown";
    if(src.description!=null)
    {
      desc = src.description;
    }
    dataSourcePanel.addSystemDataSource(src.name, desc, src.selected);

  } // END :M:

  /***************************************************************************
 * return true if the new query is different from last query  
 * return false if last query is null
 ***************************************************************************/
  public boolean isModified()
  {
    // Before the first run() there is no previous query to compare with, so nothing counts as
    // modified. This also keeps lastParameters from being read while still null.
    if(!queriesStarted) { return false; }
    // lastDataSources is refetched in run() after the panel refresh, so this compares against the
    // list as it stood when the queries started.
    if(!dataSourcePanel.getDataSources().equals(lastDataSources))
    { return true; }

    if(sentLogVisible != dataSourcePanel.isDataSourceEnabled("Sent Log", false))
    { return true; }

    if(reportLogVisible != dataSourcePanel.isDataSourceEnabled("Reports", false))
    { return true; }

    if(dbVisible != dataSourcePanel.isDataSourceEnabled("Local DataBase", false))
    { return true; }
  
   // check the external query services
    if(externalDataSourceChange())
    {
      return true;
    } 

    Hashtable h = getFilter();
    if(lastParameters.size()!=h.size()) { return true; }

    try
    {
      Enumeration e = h.keys();
      while(e.hasMoreElements()) 
      {
        String key = (String)e.nextElement();
        String val = (String)h.get(key);

        // A key absent from the last query gives null here, which equals() rejects, so it counts
        // as a change. A null value in the new filter throws, and the catch also reports a change.
        if(!val.equals((String)lastParameters.get(key)))
        {
          return true;
        } 
      }

    }
    catch(Exception ex2)
    {
      return true;
    }

    return false;

  } // END :M:

/***************************************************************************
 * get num data sources
 ***************************************************************************/
  public int getNumDefinedQueries()
  {
    int cnt = 0;

    // Any failure reading the sources counts as zero.
    try
    {
     Vector vdsrc = dataSourcePanel.getDataSources();
     cnt = vdsrc.size();
    }
    catch(Exception e)
    { }

    return cnt; 

  } // END :M:

/***************************************************************************
 * submit a the filter to registered DICOM servers
 ***************************************************************************/
  public void submitQueries(QueryResultsStep qListener)
  {
    // Filter and sources are captured now on the caller's thread. run() executes later on the
    // Swing event thread via invokeLater. It reuses lastParameters as captured here but refetches
    // the source lists.
    resultListener = qListener;

    // get the patient[field]level query parameters
    lastParameters = getFilter();
    
    //finally, an ordered list of server names that have an entry  
    lastDataSources = dataSourcePanel.getDataSources();
    lastExternalDataSources = getExternalSources();

    try
    {
      SwingUtilities.invokeLater(this);
    }
    catch(Exception ie0)
    {};

  } // END :M:

/***************************************************************************
 * get the dicom2000 query filter string [key/pairs]
 ***************************************************************************/ 
  public Hashtable getFilter()
  {
    // get the filter from the parameter panel 
    Hashtable h = fieldPanel.getParameters();

    // if we have no study date use the date panel
    String s = (String)h.get("[0x0008][0x0020]"); 
    // The literal "null" counts as an empty study date, so the date panel's range is used. A typed
    // study date always wins over the date panel. The table returned by fieldPanel is changed in
    // place.
    if(s==null || "null".equals(s) || s.trim().length() < 1) 
    {
       h.put("[0x0008][0x0020]", datePanel.getParameter());
    }

    return h;

  } // END :M:

/***********************************************************
 * used to exclude dicom fields from filter calculation
 **********************************************************/
  public void excludeFilterOptions(String[] dicomKeys)
  {
    try
    {
      // The loop has no end test. It stops when the index passes the array end and the exception
      // is caught. A null array, or any exception from excludeFilterElement, also ends it
      // silently, leaving later keys included.
      for(int params=0;;)
      {
        fieldPanel.excludeFilterElement(dicomKeys[params++], true);
      }
    }
    catch(Exception e0)
    {};

  } // END :M:
/******************************************************************
 * can the user support a valid SMTP mail access account .
 *****************************************************************/
  private boolean mailAccountDefined()
  {
        return dataSourcePanel.includesMailAccount();
    
  } // END :M;


/*************************************************************************
 * runs the queries, results are collected on model listeners 
 * and dispatched to Result Panel
 **************************************************************************/   
  public void run()
  {
    // drop the previous sent log
    if(sentlog!=null)
    {
      // Dropping the old instance makes getSentLog(), which otherwise returns the cached one,
      // build a fresh sent log for this run.
      sentlog.dispose();
      sentlog = null;
    }

    dataSourcePanel.refresh();
    dataSourcePanel.revalidate();

    // Vector of DataSource values class
    lastDataSources = dataSourcePanel.getDataSources();
    lastExternalDataSources = getExternalSources(); 
    
    String rootDesc = NCaseUI.getTranslation("Connections")+"..."; 

    // adding filter to the root level on queries run result panel
    PatientTreeNode root = new PatientRootNode(rootDesc, null, 0); 
    int rootIndex = 0;

    pidfilter = null;
    String filterDesc = getFilterDescription(lastParameters);
    // The "demo" user, matched case-insensitively, gets no mail-based logs.
    boolean isdemo = "demo".equalsIgnoreCase(NCaseUI.getUser());

    // configure the database/local cache models
    if(NCaseUI.getBoolean("Mail.sentLogVisible",true) && 
       !isdemo && NCaseUI.mailServiceEnabled() && 
       mailAccountDefined() && 
       dataSourcePanel.isDataSourceEnabled("Sent Log", true))
    {
      getSentLog();
    }

    if(NCaseUI.getBoolean("Mail.reportLogVisible",true) && 
       !isdemo && NCaseUI.mailServiceEnabled() &&
        mailAccountDefined() && 
       dataSourcePanel.isDataSourceEnabled("Reports", true))
    {
      getReportLog();
    }

    if(localDBEnabled && NCaseUI.getBoolean("DicomCache.show", true))
    {
      dataSourcePanel.addSystemDataSource( "Local DataBase", "Local Dicom Server Archive", 
                                           NCaseUI.getBoolean("DicomCache.visible", true));
    }

    // Only external sources enabled in the panel get a listener, parameters and a tree node. The
    // same enabled check gates their start below, so both loops must test the same names.
    for(int i=0;i<externalSources.size();i++)
    {
      QueryListModel qm = (QueryListModel)externalModels.elementAt(i);
      DataSource ds = (DataSource)externalSources.elementAt(i);
        
      if(dataSourcePanel.isDataSourceEnabled(ds.name, true))
      {
        // external query listeners on the external model
        qm.addQueryResultListener(resultListener);
        Hashtable h = lastParameters;    
        if(ds.wildcardScheme!=0)
        {
          h = customizeNameWildcards(h, ds.wildcardScheme);
        }

        String subFilter = getFilterDescription(h);
        // Same default-range rule as for the data sources below. A defaultQuery of 0 means no
        // default.
        if(!QueryResultsStep.isFiltered(h)&& ds.defaultQuery!=0)
        {
          String sf = new String(filterDesc);
          String d = getDefaultDateRange(ds.defaultQuery);
          subFilter = sf+"  "+DataSource.queryRanges[ds.defaultQuery]+" ["+d+"]";
          h = fieldPanel.getParameters();
          h.put("[0x0008][0x0020]",d);
        }

        qm.setParameters(h);

        String  name = ds.name+subFilter;
        PatientRootNode root0 =
                        new PatientRootNode(name,qm,rootIndex++);
        root0.setAllowsChildren(true);
        qm.setNode(root0);
        root.add(root0);    
      }
    } 

    int nQueries = lastDataSources.size();
    // queries stays parallel to lastDataSources. Skipped sources leave a null slot, and the start
    // loop below relies on index i to find the matching DataSource's refresh settings.
    queries = new QueryListModel[nQueries];

    // visit the sources and add temp and local query 
    // as needed, config query and add to names
    for(int i=0;i<nQueries;i++)
    {
      DataSource src = (DataSource)lastDataSources.elementAt(i);
      if(!src.selected || src.queryString == null) { continue; }
      String type = src.type;
      String name = src.name;

      if(type.equalsIgnoreCase("MAIL"))
      {
        if(isdemo || !NCaseUI.mailReadServiceEnabled()) 
        { continue; }
        getSentLog();
        getReportLog();
      }

      String subFilter = filterDesc;
      Hashtable h = lastParameters;    
 
      // A default date range applies only when isFiltered reports no criteria and the source
      // defines a defaultQuery. A fresh map from fieldPanel is used so lastParameters is not
      // altered. defaultQuery also indexes DataSource.queryRanges for the label, so both must stay
      // in step with the cases of getDefaultDateRange.
      if(!QueryResultsStep.isFiltered(h) && 
         src.defaultQuery!=0)
      {
        String sf = new String(filterDesc);
        String d = getDefaultDateRange(src.defaultQuery);
        subFilter = sf+"  "+DataSource.queryRanges[src.defaultQuery]+" ["+d+"]";
        h = fieldPanel.getParameters();
        h.put("[0x0008][0x0020]",d);
      }

      try
      {
        queries[i] = QueryFactory.createQuery(src); 
        queries[i].addQueryResultListener(resultListener);

        // set the query filter and schedule the DICOM 
        // queries to fill in all the pats/studies/images
        Hashtable hcopy = h;
        if(src.wildcardScheme!=0)
        {
          hcopy = customizeNameWildcards(hcopy, src.wildcardScheme);
        }

        subFilter = getFilterDescription(hcopy);

        if(queries[i] instanceof MailServer)
        {
          MailServer mail = (MailServer)queries[i];
          mail.setSentLog((MailServer)sentlog);
          mail.setReportLog((MailServer)reportlog);
        }

        if(pidfilter!=null)
        {
          // Cloned so the per-source patient ID never leaks into h, which may be lastParameters
          // and shared with every other source.
          hcopy = (Hashtable)hcopy.clone();

          // The ID is picked by i, the position in lastDataSources, which also counts unselected
          // and skipped sources. A source past the end of the pid list gets null, and its patient
          // ID key is removed instead.
          String pid = getNthPid(pidfilter, i);

          if(pid!=null) 
          {
            hcopy.put("[0x0010][0x0020]", pid);
            subFilter = subFilter+ " " + DicomDict.getDescription("[0x0010][0x0020]")+ "=" + pid;
          }
          else
          {
            hcopy.remove("[0x0010][0x0020]");
          }
        }

        queries[i].setParameters(hcopy);
      }
      catch(QueryException e0)
      {
        String msg = "Query not allowed: "+src.type+"=>"+src.queryString+"["+e0+"]";
        queries[i] = new ErrorListModel(msg );
        queries[i].setThumbnailServer(ImageServerFactory.getDefaultThumbnailServer());
      }

      PatientRootNode root0 =
                 new PatientRootNode(name+subFilter,queries[i],rootIndex++);

      root0.setAllowsChildren(true);
      // Each mail server's inbox is registered with the sent log, but only when a sent log could
      // be created.
      if((queries[i] instanceof MailServer) && (sentlog != null)) 
      { 
        MailServer sentlogms = (MailServer)sentlog;
        MailServer qms = (MailServer)queries[i];
  
        sentlogms.addInBox(qms);
      }
  
      // when the query has run and done, the node can be updated
      // Error lists are always done
      queries[i].setNode(root0); 
  
      // add it to the query result model tree 
      root.add(root0);
    }

    // Node indices continue after the external and data source nodes, so the sent log, reports and
    // local database appear last, in that order.
    int indx = rootIndex;

    if(sentlog!=null && dataSourcePanel.isDataSourceEnabled("Sent Log", false))
    { 
      // we only specify params now
      sentlog.setParameters(lastParameters);
      PatientRootNode root0 =
                 new PatientRootNode("Sent Log",sentlog,indx++);
      sentlog.setNode(root0);
 
      root.add(root0);    

      sentLogVisible = true;
    }
    else
    {
      sentLogVisible = false;
    }

    if(reportlog!=null && dataSourcePanel.isDataSourceEnabled("Reports", false))
    { 
      // we only specify params now
      reportlog.setParameters(lastParameters);
      PatientRootNode root0 =
                 new PatientRootNode("Reports",reportlog,indx++);
      reportlog.setNode(root0);
 
      root.add(root0);    

      reportLogVisible = true;
    }
    else
    {
      reportLogVisible = false;
    }

    dbVisible  = false;

    if(localDBEnabled && dataSourcePanel.isDataSourceEnabled("Local DataBase", true) && NCaseUI.getBoolean("DicomCache.show", true))
    {
      dbVisible = true;

      db.addQueryResultListener(resultListener);
      db.setParameters(lastParameters);
      
      String name0 = NCaseUI.getTranslation("Local DataBase")+filterDesc;
      PatientRootNode root0 =
                 new PatientRootNode(name0, db, indx++);
      root0.setAllowsChildren(true);
      db.setNode(root0);
      root.add(root0);
    }

    boolean save = false ;

    // Visibility chosen in this run is written back to the properties that getSentLog,
    // getReportLog and the local database entry use as defaults. The file is saved only when
    // something changed, and a save failure is ignored.
    if(dbVisible != NCaseUI.getBoolean("DicomCache.visible"))
    {
      NCaseUI.addProperty("DicomCache.visible", dbVisible+"");
      save = true;
    }

    if(sentLogVisible != NCaseUI.getBoolean("Mail.sentLogVisible"))
    {
      NCaseUI.addProperty("Mail.sentLogVisible", sentLogVisible+"");
      save = true;
    }

    if(reportLogVisible != NCaseUI.getBoolean("Mail.reportLogVisible"))
    {
      NCaseUI.addProperty("Mail.reportLogVisible", reportLogVisible+"");
      save = true;
    }

    if(save)
    {
      try
      {
        NCaseUI.saveLocalProps();
      }
      catch(Exception e0)
      {};
    }

    // build all the nodes first 
    resultListener.setRoot(root);
    
    // start all the sources
    for(int i=0;i<externalSources.size();i++)
    {
      DataSource ds = (DataSource)externalSources.elementAt(i);
      QueryListModel qm = (QueryListModel)externalModels.elementAt(i);
      if(dataSourcePanel.isDataSourceEnabled(ds.name, true))
      {
        try
        {
          // A positive refreshTime passes the source's refresh time and timeout. Zero or less uses
          // the single-argument form.
          if(ds.refreshTime > 0)
          { qm.scheduleQuery(0, ds.refreshTime, ds.timeout); }
          else
          {
            qm.scheduleQuery(0);
          }
        }
        catch(QueryException qe)
        {
          NCaseUI.trace("QueryStep", 
                        "start external service "+qm+" >>"+qe, 
                        2);
        }
      }
    }

    for(int i=0;i<nQueries;i++)
    {
      if(queries[i]!=null)
      {
        if(queries[i] instanceof ErrorListModel)
        {
          // queries that don't allow query fire notification up front
          resultListener.queryDone(queries[i], queries[i].getNode());
        }
        else
        {
          DataSource src = (DataSource)lastDataSources.elementAt(i);
          try
          {
            if(src.refreshTime > 0)
            { queries[i].scheduleQuery(0, src.refreshTime, src.timeout); }
            else
            {
              queries[i].scheduleQuery(0);
            }
          }
          catch(QueryException qe)
          {
            NCaseUI.trace("QueryStep", 
                         "start service "+queries[i]+" >>"+qe, 
                         2);
          }
        }
      }
    }

    if(sentlog!=null && sentLogVisible)
    {
      try
      {
        // Fixed arguments, in the positions that take a source's refreshTime and timeout above.
        sentlog.scheduleQuery(0, 30, 60);
      }
      catch(QueryException qe)
      {
        NCaseUI.trace("QueryStep", "start sent log >> "+qe, 2);
      }
    }

    if(reportlog!=null && reportLogVisible)
    {
      try
      {
        reportlog.scheduleQuery(0, 30, 60);
      }
      catch(QueryException qe)
      {
        NCaseUI.trace("QueryStep", "start report log >> "+qe, 2);
      }
    }

    if(dbVisible)
    {
      try
      {
        db.scheduleQuery(0, 30, 60);
      }
      catch(QueryException qe)
      {
        NCaseUI.trace("QueryStep", "start local database >> "+qe, 2);
      }
    }

    queriesStarted = true;

  } // END :M:

 /***************************************************************************
  * get the n'th pid of a "||" separated pid list, or null
  ***************************************************************************/
  private String getNthPid(String query, int indx)
  {
    String s = null;

    try
    {
      // need to go to the n'th or return null
      int start = 0;
      // i counts "||"-separated segments. For "A||B||C", index 0 gives "A" and index 2 gives "C"
      // (no separator left). Index 3 gives null, because the loop breaks at the last segment
      // without a match.
      for(int i=0;;i++)
      {
        int indx1 = query.indexOf("||", start);
        if(indx1<0)
        {
          if(i==indx)
          {
            s = query.substring(start);
          }
          break;
        }
        else if(i==indx)
        {
          s = query.substring(start, indx1);
          break;
        }
        start = indx1+2;
      }
    }
    catch(Exception qe)
    { }

    return s;
  } // END :M:

 /***********************************************************
  * get the sent Log view
  **********************************************************/
  protected QueryListModel getSentLog()
  {
    // Created once and cached. If the mail server cannot be obtained, the error is traced and null
    // is returned, which callers check. The login is "user:password" from Mail.to.user and
    // Mail.to.pw, falling back to the application's own user and password.
    if(sentlog!=null) return sentlog;

    try
    {
      sentlog =  QueryFactory.getMailServer(NCaseUI.getMailService(),true, false); 
      sentlog.addQueryResultListener(resultListener);
      sentlog.setName("Sent Log");
      sentlog.setLogin(NCaseUI.getString("Mail.to.user", 
                                          NCaseUI.getUser())
                        +":"
                        +NCaseUI.getString("Mail.to.pw",
                                           NCaseUI.getPassword()));
     
      String fields = NCaseUI.getString("fields[sent log][2]");
      if(fields!=null)
      {
        sentlog.setFieldPreferences(fields);
      }

      dataSourcePanel.addSystemDataSource("Sent Log",  "Emails sent", 
                       NCaseUI.getBoolean("Mail.sentLogVisible", true));
    }
    catch(QueryException e0)
    {
      NCaseUI.trace("QueryStep", 
                    "No email sent log >>"+e0, 
                    2);
    }

    return sentlog;

  } // END :M:

 /***********************************************************
  * get the report Log view
  **********************************************************/
  protected QueryListModel getReportLog()
  {
    // Same caching and null-on-failure rule as getSentLog.
    if(reportlog!=null) return reportlog;

    try
    {
      reportlog =  QueryFactory.getMailServer(NCaseUI.getMailService(),false,true); 
      reportlog.addQueryResultListener(resultListener);
      reportlog.setName("Reports");
      reportlog.setLogin(NCaseUI.getString("Mail.to.user", 
                                          NCaseUI.getUser())
                        +":"
                        +NCaseUI.getString("Mail.to.pw",
                                           NCaseUI.getPassword()));

      String fields = NCaseUI.getString("fields[reports][2]");
      if(fields!=null)
      {
        reportlog.setFieldPreferences(fields);
      }

      dataSourcePanel.addSystemDataSource("Reports",  "Email Reports", 
                       NCaseUI.getBoolean("Mail.reportLogVisible", true));

    }
    catch(QueryException e0)
    {
      NCaseUI.trace("QueryStep", 
                    "No email report log >>"+e0, 
                    2);
    }

    return reportlog;

  } // END :M:

 /***********************************************************
  * get the lowest value of a range for a default query 
  **********************************************************/
  private String getDefaultDateRange(int dateScope)
  {
    // Returns a DICOM date or an open-ended range "date-", meaning on or after that date. For
    // example, scope 4 is the date 7 days back followed by "-". Scope 1 is a single date with
    // offset 0, not a range. Scope 0 gives null, so callers check defaultQuery!=0 before storing
    // the result in a Hashtable, whose put rejects null values.
    String s = null;
    switch(dateScope)
    {  
      case 0:
        s = null;
      break;

      case 1:
        s = NCaseUI.getPastDicomDate(0);
      break;

      case 2: // last 1 day  
        s = NCaseUI.getPastDicomDate(1)+"-";
      break;

      case 3: // last 2 days
        s = NCaseUI.getPastDicomDate(2)+"-";
      break;

      case 4: // last week
        s = NCaseUI.getPastDicomDate(7)+"-";
      break;

      case 5: // last month
        s = NCaseUI.getPastDicomDate(31)+"-";
      break;

      case 6: // last quarter
        s = NCaseUI.getPastDicomDate(93)+"-";
      break;

      case 7: // last 2 quarters
        s = NCaseUI.getPastDicomDate(186)+"-";
      break;

      case 8: // last year
        s = NCaseUI.getPastDicomDate(365)+"-";
      break;

      case 9: // last 2 years
        s = NCaseUI.getPastDicomDate(730)+"-";
      break;

      case 10: // default
      default:
        // Scopes above 10 also land here, going 365*3 = 1095 days back.
        s = NCaseUI.getPastDicomDate(365*3)+"-";
      break;
    }
    
    return s;

  } // END :M:

/***********************************************************
 * dispose of deferred objects
 **********************************************************/
  public void dispose()
  {
    externalSources.removeAllElements();
    externalModels.removeAllElements();

  } // END :M:

/*************************************************************************
 * listener for the study date field, the date panel is only enabled
 * while the study date field is empty
 *************************************************************************/
  public void fieldChange(String changedField, String newVal)
  { 
    if("[0x0008][0x0020]".equals(changedField))
    {
      // An empty or whitespace-only value re-enables the date panel, matching the condition under
      // which getFilter uses it.
      datePanel.setEnabled(newVal.trim().length() < 1);
    }

  } // END :M:

 /***********************************************************
  * true if the enabled external sources differ from the last query
  **********************************************************/
  public boolean externalDataSourceChange()
  {
    // Before the first submit there is nothing to compare, so no change is reported. Only names of
    // enabled sources are compared, without regard to order.
    if(lastExternalDataSources==null) return false;

    Vector sources = getExternalSources();
    if(sources.size()!=lastExternalDataSources.size())
    { return true; }

    for(int i=0;i<sources.size();i++)
    { 
      if(!lastExternalDataSources.contains(sources.elementAt(i)))
      {
        return true;  
      }
    }

    return false;

  } // END :M:

 /**********************************************************
  * turn automatic wildcarding of names in the filter on/off
  **********************************************************/
  public void setAutoWildcardNames(boolean newVal)
  {
    fieldPanel.setAutoWildcardNames(newVal);
  }

 /**********************************************************
  * get Servers that are selected locally and selected globally
  **********************************************************/
  private Vector getExternalSources()
  {
    Vector servers = new Vector();

    if(externalSources==null) return servers;

    for(int i=0;i<externalSources.size();i++)
    {
      DataSource ds = (DataSource)externalSources.elementAt(i);
      if(dataSourcePanel.isDataSourceEnabled(ds.name, false))
      {
        servers.addElement(ds.name);
      }
    }
  
    return servers;

  } // END:M:

 /**********************************************************
  * customize the names if any in the DICOM study filter
  *********************************************************/
  private Hashtable customizeNameWildcards(Hashtable h, int wildcardScheme)
  {
    // Works on a clone so lastParameters, shared by all sources, keeps the values as typed. Only
    // values of existing keys are replaced, so the key set being enumerated does not change.
    Hashtable hCopy = (Hashtable)h.clone();

    // iterate over the filter
    Enumeration e = hCopy.keys();

    while(e.hasMoreElements())
    {
      String key = (String)e.nextElement();
      if(DicomDict.isName(key))
      {
        // Only a value wrapped in stars with something between them is rewritten, e.g. "*AB CD*".
        // A value with an inner "*" or "^" is left as typed.
        String val = (String)hCopy.get(key);
        // if ar least one wildard exists 
        
        // C-FIND names like A,* or A,*, or *,A
        // C-GET  names like *A*, *A*^, *A*^B*, *A*^B*^, *A*^B*^C* 
        
        // for now assume that matches a valid C-GET name

        if(val.startsWith("*") && val.endsWith("*") && val.length()> 2)
        {
          // we could be dealing with a full/first/last/multiple name
          // or a single or multiple word name
          String str = val.substring(1,val.length()-1);

          // test substring for enbedded wilds, if they exist ignore the 
          // name or if more than one ^ in name
          if(str.indexOf("*")<0 && str.indexOf("^")<0)
          {
            // convert the names
            String newval = val;
            StringTokenizer st = new StringTokenizer(str, " \t");

            // Results for "*AB CD*", with tokens split on space and tab: scheme 1 gives
            // "*AB**CD*", scheme 2 "*AB*^*CD*^", scheme 3 "*AB*^*CD*^*^*" and scheme 4 "AB*^*CD*".
            // Any other scheme keeps the value unchanged.
            switch(wildcardScheme)
            {
              case 1:
                newval = "";
                while(st.hasMoreTokens())
                {
                  newval = newval+"*"+st.nextToken()+"*";
                }  
              break;

              case 2:
                newval = "";
                while(st.hasMoreTokens())
                {
                  newval = newval+"*"+st.nextToken()+"*^";
                }  
              break;

              // Scheme 3 always yields at least three "^"-terminated components before the
              // trailing "*". A single token "*AB*" becomes "*AB*^*^*^*", and three or more tokens
              // get no padding.
              case 3:
              {
                newval = "";
                int ncnt=0;
                while(st.hasMoreTokens())
                {
                  newval = newval+"*"+st.nextToken()+"*^";
                  ncnt++;
                } 

                // pad with *^s
                for(int i=ncnt;i<3;i++)
                {
                  newval = newval+"*^";
                }
       
                // finally add the dummy last name
                newval = newval+"*";

                break;
              }

              case 4:
              {
                newval = "";
                while(st.hasMoreTokens())  
                {
                  newval = newval+st.nextToken()+"*"; 
                  if(st.hasMoreTokens())
                  {   newval = newval+"^*"; }
                } 
                break;
              }


              default:
              break;
            }
            hCopy.put(key, newval);
          }
        }
      } 
    }

    return hCopy;

  } // END :M:
  
 /***************************************************************************
  * build a readable description of the filter
  ***************************************************************************/
  private String getFilterDescription(Hashtable h)
  {
    String filterDesc = "";

    try
    {
      // keys() and elements() are walked side by side, so this relies on both enumerations of the
      // same unchanged Hashtable visiting entries in the same order. The loop has no exit test. It
      // ends when nextElement throws NoSuchElementException, which the outer catch absorbs, and
      // the text built so far is returned.
      Enumeration e = h.keys();
      Enumeration e1 = h.elements();

      // cycle over the key/val pairs
      while(true)
      {
        String key = (String)e.nextElement();  
        String val = (String)e1.nextElement();
  
        // The values "null" and "-" count as empty criteria and are left out of the description.
        if(!val.equals("null") && !val.equals("-"))
        {
          // Side effect: a composite patient ID such as "A||B" is kept in pidfilter and left out
          // of the description. run() reads pidfilter afterwards to give each source its own ID,
          // so this method must be called before the per-source loop.
          if("[0x0010][0x0020]".equals(key) && val.indexOf("||")>= 0)
          {
            // we got a composite PID filter as a function of
            // identical patient names 
            pidfilter = val;
            continue;
          }

          // if what comes back is a date, serve the date 
          String vr = DicomDict.getDicomType(key);
          if("DA".equals(vr))
          {
            String xformedDate = "";
            // A range "X-" tokenizes to one piece, so the second nextToken throws and only the
            // formatted start remains. The trailing "-" is then restored to keep it an open-ended
            // range. "X-Y" formats both ends.
            StringTokenizer st = new StringTokenizer(val, "-");

            try
            {
              xformedDate = xformedDate+
                            NCaseUI.getFormattedDate(st.nextToken(), null);
              // always have a front an end date
              String s = NCaseUI.getFormattedDate(st.nextToken(), null);
              xformedDate = xformedDate+"-"+s;
            }
            catch(Exception e2)
            {}

            if(val.endsWith("-") && !xformedDate.endsWith("-"))
            {
              xformedDate = xformedDate+"-";
            }

            val = xformedDate;
          }
          else if("TM".equals(vr))
          {
            String xformedTime = "";
            // Same as for dates, but both open ends are kept. "-Y" tokenizes to the single piece
            // Y, which is formatted as the only value and then gets its leading "-" back.
            StringTokenizer st = new StringTokenizer(val, "-");

            try
            {
              xformedTime = xformedTime+
                            NCaseUI.getFormattedTime(st.nextToken());
              // always have a front an end time
              xformedTime = xformedTime+"-"+
                  NCaseUI.getFormattedTime(st.nextToken());
            }
            catch(Exception e2)
            {}

            if(val.startsWith("-") && !xformedTime.startsWith("-"))
            {
              xformedTime = "-"+xformedTime;
            }

            if(val.endsWith("-") && !xformedTime.endsWith("-"))
            {
              xformedTime = xformedTime+"-";
            }

            val = xformedTime;
          }

          filterDesc = filterDesc+"  "+DicomDict.getDescription(key)+
                       "="+val;
        }
      }
    }
    catch(Exception e3)
    {}
  
    return filterDesc;

  } // END :M:

} // END CLASS
