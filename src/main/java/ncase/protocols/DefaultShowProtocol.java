/*
 * Builds display pages by placing one list of DataFiles into cells described by a properties
 * source chosen once by loadProps. setDataFiles walks screens in order, reading each screen's
 * layout and cell specs. It fills every cell with the last-listed unused matching file, or with a
 * placeholder, and appends one SplashPage per filled screen through addPage, which notifies
 * listeners. A used[] array shared by all lookups puts each file into at most one cell. Files that
 * repeat a match or match nothing are gathered for an extras page, and tab titles and states are
 * collected in vectors read by getPageTitles and getPageState.
 */
package ncase.protocols;

import java.awt.Color;
import java.awt.Rectangle;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;

import ncase.protocol.ProtocolEvent;
import ncase.swing.OverlayObject;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.swing.TvGraphPaperLayout;
import ncase.swing.TvGridLayout;
import ncase.util.DataFile;
import ncase.util.DicomFile;
import ncase.util.EmptyDataFile;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.Study;

/*
This protocol is dictated by the presence of a single persistant list of
DataFiles.  All operations carried out on this protocol will deal with the
entire list
*/
public class DefaultShowProtocol extends BasicProtocol {
    protected static String protocolID = "DefaultShowProtocol V1.1";
    /**
     * Set by loadProps from backgroundColor and applied to every page made by makePage.
     */
    protected Color   bg;//default background
  private ProtocolUI protocolUI;
  /**
   * Filled by setDataFiles from the character data of the file matching text.match; otherwise it
   * stays null.
   */
  protected String  protocolText = null; //text from the protocol.
  /**
   * Rebuilt on each setDataFiles call with one title per screen processed, plus one per
   * addExtrasPage call.
   */
  private Vector    tabTitles; //from protocol file.
  private Vector    tabState;  //determined in run.
  /**
   * Created at most once and then reused; once it exists, setDataFiles adds it as a page.
   */
  private SplashPage extrasPage;

    public DefaultShowProtocol() {
        loadProps();
  }

    public DefaultShowProtocol(String nameInstance) {
        super(nameInstance);
        // Runs after super has stored the name, so protocolName() inside loadProps sees it.
        loadProps();
  }

  /**
   * Tries four property sources in order, moving on whenever one throws. First is a DicomFile
   * named after the protocol in the local icon cache. Next is the Protocol.protCache path plus
   * name plus ".props". Then comes the URL named by Protocol.<name>, defaulting to Protocol.file.
   * Last is a ProtocolUI built from the name with "*" arguments.
   */
  public void loadProps() {
      try {
        DicomFile dicomString = new DicomFile(NCaseUI.getLocalIconCache()+NCaseUI.getFileSeparator()+protocolName());
        protocolUI = new ProtocolUI(dicomString,protocolName());
        bg = protocolUI.getColorValue("backgroundColor");
        // The early return skips the fallbacks; the fallback path reads bg at its end, so both
        // paths set it.
        return;
      } 
      catch (Exception e1) {
        try
        {
            try
            {
                String protCachePath = NCaseUI.getString("Protocol.protCache");
                protocolUI = new ProtocolUI(NCaseUI.getURL(protCachePath+protocolName()+".props"),protocolName());
            }
            catch (Exception e2)
            {
                String propFileName = NCaseUI.getString("Protocol." + protocolName(),NCaseUI.getString("Protocol.file"));
                protocolUI = new ProtocolUI(NCaseUI.getURL(propFileName),protocolName());
            }
        }
        
        catch(Exception e2){
                protocolUI = new ProtocolUI(protocolName(),"*","*");
        }
        bg = protocolUI.getColorValue("backgroundColor");
      }
   }
    
    public void dispose() {
        try {
            // Runs until the index passes the end of pages, or pages is null, and the exception
            // stops it. Each SplashPage is disposed before its slot is cleared.
            for(int i = 0; true; i++) {
                if(pages[i] instanceof SplashPage) ((SplashPage)pages[i]).dispose();
                pages[i] = null;
            }
        }
        catch(Exception e) {}

        pages = null;
        extrasPage = null;
    }

    public JComponent[] getPages() {
        return pages;
    }

    public String[] getPageTitles() {
        if(pages == null) return null;

        String[] pg = new String[pages.length];
        for(int i = 0; i < pg.length; i++) {
            try {
                // Falls back to "P n" when tabTitles is null or shorter than pages.
                pg[i] = (String)tabTitles.elementAt(i);
            }
            catch(Exception e) {
                pg[i] = "P " + (i + 1);
            }
        }

        return pg;
    }

    public Boolean[] getPageState() {
        if(pages == null) return null;

        Boolean[] state = new Boolean[pages.length];
        for(int i = 0; i < state.length; i++) {
            try {
                // A missing state reads as false.
                state[i] = (Boolean)tabState.elementAt(i);
            }
            catch(Exception e) {
                state[i] = new Boolean(false);
            }
        }

        return state;
    }
    public int getNumDefinedMonitors() {
        int monitors = protocolUI.getIntegerValue("monitors");

      // Any value below 1 is raised to 1.
      if(monitors < 1 ) monitors = 1;
      return monitors;
    }

    public String getTitle() {
      return protocolName();
    }
    
  
    public void setDataFiles(DataFile dfs[]) {
        int i;
        boolean again = true;
        int  pageNo = 0;
        int  numMonitor = 0;
        int  maxMonitors = getNumDefinedMonitors();
        tabTitles = new Vector();
        tabState  = new Vector();
        
        
      String title;
      String tabTitle;
      String titlePrefix = "";
      ProtocolUI prop;
      Vector slot = new Vector();
        Vector slotProps = new Vector();
      boolean oneStudy = Study.isOneStudy(dfs);
      boolean used[] = new boolean[dfs.length];
        String protValue;

        // text.match is filled only by a file of data type 3, while cells ask for type 0. That
        // file is marked used, so no cell can take it.
        protValue = protocolUI.getValue("text.match");
        if(protValue != null) {
            DataFile df = getSlotOccupier(dfs, used, protValue, 3);
            if(df != null) protocolText = df.readCharData();
        }
        // Event code 5 carries the protocol text and is sent even when it is null.
        updateListeners(new ProtocolEvent(5,
                                          null, -1, protocolText));

        // look for rows, cols, title, tab title
      int    rows = 4;
      int    imgNo = 0, slotNo = 0;

        TvGraphPaperLayout tvgpl = null;
        TvGridLayout       layout = null;
        int ntv = 0;
      boolean specifiedLayout = false;
      String  prefix;
      
      String scaleS;
      String layoutS;
      
      OverlayObject ol[] = new OverlayObject[1];

      String pt = protocolUI.getValue("title", getTitle());
      Vector remainder = new Vector();
      // If format[0] exists, each screen reads format[pageNo] with no prefix. Otherwise keys are
      // prefixed "Screen[pageNo]." and use Format or Cells.
      boolean sequentialTables = 
      ((protocolUI.getValue("format[0]") != null) ? true : false);

      while(again) {
          // Moves to the next monitor once pageNo reaches the summed pages[0..numMonitor] counts,
          // stopping the sum at the first zero. With pages[0]=2 and pages[1]=3 on three monitors,
          // screens 0 and 1 go to monitor 0, screens 2 to 4 go to monitor 1, and screen 5 onward
          // goes to monitor 2.
          if(numMonitor < maxMonitors-1) {
                //in this case, we have more monitors defined. 
                //see if we need to go to the next.
                int numCells = 0;
                int tmpPageNo = pageNo;
                for(int k = 0; k <= numMonitor; k++) {
                    int thisCell = protocolUI.getIntegerValue("pages["+k+"]");
                    if(thisCell == 0) {
                        break;
                    }
                    else {
                        numCells += thisCell;
                    }
                }
                if(numCells > 0 && tmpPageNo >= numCells) { 
                    //time to go to the next one.
                    numMonitor++;
                }
            }

          if(sequentialTables) prefix = "";
          else prefix = "Screen[" + pageNo + "].";

          tvgpl = new TvGraphPaperLayout();
        layoutS = 
            ((sequentialTables) ? 
                   protocolUI.getValue("format[" + pageNo + "]") :
                   protocolUI.getValue(prefix + "Format"));
        // A Format string gives the grid and its cell count. Without one, Cells gives the count
        // and each cell's position comes from its .spec.
        if(layoutS != null) {
          specifiedLayout = true;
          layout = new TvGridLayout(layoutS);
          ntv = layout.getCellCount();
        }
        
        else {
            specifiedLayout = false;  
            ntv = protocolUI.getIntegerValue(prefix + "Cells");
        }
        
        // A zero cell count ends the screen loop with no title, state or page for this screen.
        if(ntv == 0) break;
        
          // A per-page title key wins over the screen-wide key, which in turn falls back to the
          // protocol title pt.
          title    = protocolUI.getValue(prefix + "title[" + pageNo + "]", 
            protocolUI.getValue(prefix + "title", pt));
           
          tabTitle = protocolUI.getValue(prefix + "tabtitle[" + pageNo + "]", 
                                         protocolUI.getValue(prefix + "tabtitle",
                              "Page " + (pageNo + 1)));
          // Recorded before any cell is filled, so it stays even if this screen ends up with no
          // page.
          tabTitles.addElement(new String(tabTitle));
        slot     = new Vector();
        slotProps = new Vector();
          // Numbers this page's placeholders 0, 1, 2 and so on.
          int nullNumber = 0;
        Rectangle rect;
          DataFile df;
        boolean repeat;

            for(i = 0; i < ntv; i++) {
                String imgField = null;
              float x1 = 0, y1 = 0, x2 = 0, y2 = 0;
              String cellPrefix = prefix + "Cell[" + i + "]";
              if(!specifiedLayout) {
                  scaleS = cellPrefix + ".spec";
                  protValue = protocolUI.getValue(scaleS);
                  // With five tokens the first is a data ID; four tokens give corners x1,y1,x2,y2,
                  // so "1,2,5,4" becomes Rectangle(1,2,4,2). Case 5 has no break and goes on into
                  // case 4 to read the coordinates.
                  StringTokenizer st = new StringTokenizer(protValue, ",");
                    int tokens = st.countTokens();

                    switch(tokens) {
                        case 5:
                            imgField = st.nextToken();
                        case 4:
                            try {
                            x1 = new Float(st.nextToken()).floatValue();
                            y1 = new Float(st.nextToken()).floatValue();
                            x2 = new Float(st.nextToken()).floatValue();
                            y2 = new Float(st.nextToken()).floatValue();
                            }
                            catch(Exception ee) {
                                System.out.println("Bad cell spec:\n   " + scaleS +
                                                ":  <" + protValue + ">");
                                // Skips the whole cell, so no data is placed and imgNo does not
                                // advance.
                                continue;
                            }
                            rect = new Rectangle(Math.round(x1), Math.round(y1),
                                                 Math.round(x2 - x1), Math.round(y2 - y1));
                            tvgpl.put(new Integer(i), rect);
                            break;
                        // Any other token count is reported, but the cell still receives data,
                        // only without a rectangle.
                        default:
                            System.out.println("Bad cell spec:\n   " + scaleS +
                                            ":  <" + protValue + ">");
                            break;

                    }
                }
                // An explicit ID resolves through findDataName. Otherwise cells take the
                // sequential image[imgNo].match or Data[imgNo].Match entries, falling back from
                // one key to the other.
                if(imgField == null) imgField = protocolUI.getValue(cellPrefix + ".ID");
                if(imgField != null && imgField.length() >= 1) {
                    protValue = findDataName(imgField);
                }
                else protValue = protocolUI.getValue("image[" + imgNo + "].match",
                                                 protocolUI.getValue("Data[" + imgNo + "].Match"));
                  // Without a specification the break keeps the cells already filled, and
                  // again=false ends the screen loop after this page is built.
                  if(protValue == null) {
                      System.out.println("Protocol " + protocolName() + " Screen " + pageNo + 
                                     " cell " + i);
                      System.out.println("@ index " + imgNo + " No match specification");
                      again = false; 
                      break;
                  }
                  df = getSlotOccupier(dfs, used, protValue, 0);
                  
                  // With no free match, an EmptyDataFile takes the cell. Its label is the match
                  // text without a leading "label,", so "label,CHEST" shows CHEST. Its PID says
                  // the image is unavailable, and it carries its placeholder number.
                  if(df == null) {
                      df = new EmptyDataFile();
                      String unavailable = NCaseUI.getTranslation("Image Unavailable");
                      if(protValue.startsWith("label,")) {
                          df.put("label", protValue.substring(6));
                      }
                      else df.put("label", protValue);
                      df.put("PID", unavailable);
                      df.put("NullNumber", nullNumber+"");
                      if(protValue == null) 
                        df.put("TextArea", nullNumber+"");
                    else if(protValue.equals("annotate")) { 
                        df.put("TextArea", nullNumber+"");
                            slotNo++;
                    }
                    nullNumber++;
                }
                else {
                        // A real file counts toward the tab state.
                        slotNo++;
                }

                // A missing name or date is copied from the first file, so placeholders show them
                // too. If dfs is empty, the exception is ignored.
                try {
                if(df.getString("name") == null) {
                        String extra = dfs[0].getString("name");
                        if(extra != null) df.put("name", extra);
                    }
                    
                    if(df.getString("date") == null) {
                        String extra = dfs[0].getString("date");
                        if(extra != null) df.put("date", extra);
                    }
                }
                catch(Exception E) {
                }
                    
                int m = imgNo;
                int n = i;
                repeat = false;
                // Only sequentially slotted cells look ahead. If a later image[m] or Data[m] entry
                // uses the same match text, further matches are left for that later cell.
                if(imgField == null || imgField.length() < 1) {
                    //only worry about repeats if slotted.
                    for(m+=1, n+=1; true; m++, n++) {
                        String nextMatch = protocolUI.getValue("image[" + m + 
                                                           "].match",
                                                       protocolUI.getValue("Data[" + m + 
                                                           "].Match"));
                        if(nextMatch == null) break;

                        if(nextMatch.equals(protValue)) {
                            repeat = true;
                            break;
                        }
                    }
                }
              int nRepeat = 0;
              // Otherwise every other unused match goes to the remainder marked Repeated. With
              // three matches the cell keeps one, two go to extras, and the cell's PID reads "3 of
              // 3".
              while(!repeat) {
                DataFile rep = getSlotOccupier(dfs, used, protValue, 0);
                if(rep != null) {
                  rep.put("PID", NCaseUI.getTranslation("Repeated"));
                  remainder.addElement(rep);
                  nRepeat++;
                }
                else break;
              }
                if(nRepeat > 0) {
                  nRepeat++;
                  df.put("PID", nRepeat+" of "+nRepeat);
                }

              //i - cell number within this page
              //imgNo - data item number
              prop = new ProtocolUI(protocolUI, pageNo, i);
                // Per-cell properties for this page and cell index, kept parallel to slot.
                slotProps.addElement(prop);
                slot.addElement(df);
                imgNo++;
            }
            
            //The Current Page is completely filled out.  You can
            //set the page now, or look at remainder later to see what
            //else is there.
            //remainder is displayed on the extras page only if the property
            //extras is either not specified or is True.
            
            if(slot.size() > 0) {
                // Only screens with at least one cell get a page. Layer 2 of the page's TV
                // container takes the grid or graph-paper layout and the title overlay.
                SplashPage page = makePage();
                TvContainer tv = page.getTv();
                JComponent ail = tv.getTvLayer(2);
                
                if(specifiedLayout) ail.setLayout(layout);
                else if(tvgpl != null) ail.setLayout(tvgpl);

                page.setDataSet(slot, oneStudy, slotProps);
                // Listeners receive "monitor,page,tabTitle"; for example, the third screen on the
                // second monitor sends "1,2," followed by its tab title.
                addPage(page, "" + numMonitor + "," + pageNo + "," + tabTitle);
            
                ol[0] = new OverlayObject(ail,
                                        2, 
                                        titlePrefix + title,
                                        -1, -1, 6);
                ol[0].setIsEditable(false);
                tv.setOverlayObjects(ol);
            }
            
            // Added for every screen that had cells specified, keeping it parallel to tabTitles.
            tabState.addElement(new Boolean(slotNo > 0));
            slotNo = 0;

            pageNo++;
        }

        
            try {// moved added unslotted to remaining
            // Runs until i passes the end of used and the exception stops it. Each unplaced file
            // joins the remainder marked Additional.
            for(i = 0; true; i++) {
                if(!used[i]) {
                    remainder.addElement(dfs[i]);
                    dfs[i].put("PID", NCaseUI.getTranslation("Additional"));
                }
            }
            }
            catch(Exception eee) { 
            }
            String ext = protocolUI.getValue("extras");
            // && binds tighter than ||, so an existing extras page is always added. Otherwise the
            // page needs leftovers and an extras value that is unset or starts with y or t, in any
            // letter case.
            if(extrasPage != null ||  remainder.size() > 0 && (
                  ext == null || 
            ext.toLowerCase().trim().startsWith("y") || 
            ext.toLowerCase().trim().startsWith("t")))
            addExtrasPage(remainder, oneStudy, "" + 0 + "," + pageNo);
    }

    public String getProtocolText() {
        return protocolText;
    }

    /**
     * Reuses one extras page. Each call appends it to pages again and adds one title and one state
     * for it.
     */
    public void addExtrasPage(Vector extras, boolean oneStudy, String cols) {
        String title = NCaseUI.getTranslation("Extra Items");

        if(extrasPage == null) extrasPage = makePage();
        
        // A null extras leaves the page's earlier data in place.
        if(extras != null) extrasPage.setDataSet(extras, oneStudy);
        addPage(extrasPage, cols + "," + title);

      if(tabTitles == null) tabTitles = new Vector();
        if(tabState  == null) tabState  = new Vector();
            
        tabTitles.addElement(new String(title));
        // True only when there are extras to show.
        tabState.addElement(new Boolean(extras != null && extras.size() > 0));
            
        TvContainer tv = extrasPage.getTv();
        if(tv == null) return; //ui only
        OverlayObject ol[] = new OverlayObject[1];
        ol[0] = new OverlayObject(tv.getTvLayer(2), 
          2, 
          getTitle() + " (" + title + ")",
          -1, -1, 6);
        // Puts the title overlay at location index 6 of layer 2.
        tv.setOverlayObjectLocation(ol[0], new Integer(6));
        tv.setOverlayObjects(ol);
    }

    /**
     * Only creates the page and does not add it to pages; its existence makes the next
     * setDataFiles add it.
     */
    public void addExtrasPage() {
        if(extrasPage == null) extrasPage = makePage();
    }

    /**
     * Every page hides its report, takes the protocol background and uses the colorScale property
     * as its TV scale.
     */
    private SplashPage makePage() {
        SplashPage page = new SplashPage();
        page.showReport(false);
        page.setBackground(bg);
        page.getTv().setScale(protocolUI.getIntegerValue("colorScale"));
        return page;
    }

  public boolean showExtras()
  {
    // Reads extras through the static ProtocolUI.getBoolean rather than the protocolUI instance
    // used elsewhere.
    return ProtocolUI.getBoolean("extras");
  }
    /**
     * Returns the unused file of the wanted type found first when scanning from the last element
     * back, marking it used. Walking below index 0 throws, which ends the search with null.
     */
    private DataFile getSlotOccupier(DataFile[] dfs, boolean[] used, 
                                     String match, int whatType) {
        //slot fill routine
        
        //dfs is the entire list of data files
        //used indicates if element i in dfs is used or not.
        //match is the match string for this matching.
        //whatType is an int giving DataCodes.??? where ??? is TYPE
        //                     or -1 to default to any type.
        
        if(match == null) return null;
        
        int i = 0;
        DataFile   item;
        int        dType;
        
        try {
            for(i = dfs.length-1; true; i--) {
                if(used[i]) continue;
                
                item  = dfs[i];
                dType = item.getDataType();
                
                if(whatType != -1 && whatType != dType) continue;
                
                StringTokenizer st = new StringTokenizer(match, ";");
                // Clauses are ANDed: the loop keeps going while each clause matches, and only
                // running out of clauses (nextToken throwing) counts as success.
                // "label,*chest*;modality,ct" needs both clauses, and a failing clause moves the
                // scan on to the next file.
                try {
                    while(matchLabel(item, st.nextToken()));
                }
                catch(Exception e) {
                    used[i] = true;
                    return dfs[i];
                }
            }
        }
        catch(Exception e) {
            //ran out
            return null;
        }
    }

    /**
     * The value under the named key is compared with each later token, and any one match returns
     * true. A null key value, or running out of tokens, lands in the catch and returns false;
     * "label,*chest*,spine" matches the label "PA Chest" through the contains rule.
     */
    private boolean matchLabel(DataFile file, String statement) {
        //statement is a "," delimited pair.  The first item is
        //the DataFile key ("label" is default), the second item
        //may have leading and trailing blanks and a * at the
        //start and/or the end indicating (starting and/or 
        //ending wildcard match).  A single * by itself will
        //always return true.
        
        StringTokenizer st = new StringTokenizer(statement, ",");
        String key, value;
        
        try {
            key = file.getString(st.nextToken()).toLowerCase().trim();
            
            while(true) {
                value = st.nextToken().toLowerCase().trim();
                
                if("*".equals(value)) return true;
                if(value.startsWith("*")) {//ends with
                    if(value.endsWith("*")) {//contains
                        if(key.indexOf(value.substring(1, value.length() - 1)) >= 0) return true;
                    }
                    else {//ends with
                        if(key.endsWith(value.substring(1))) return true;
                    }
                }
                else if(value.endsWith("*")) {//starts with
                    if(key.startsWith(value.substring(0, value.length() - 1))) return true;
                }
                else {
                    if(key.equals(value)) return true;
                }
            }
        }
        catch(Exception e) {}
        
        return false;
    }

    /**
     * Finds the Data[i].ID whose trimmed value equals the trimmed id and returns the value at
     * protocolName() + ".Data[i].Match". When the next ID is missing, trim() throws
     * NullPointerException, which ends the search with null.
     */
    private String findDataName(String id) {
        int i = 0;
        String pref2 = "Data[", 
               pref1 = protocolName() + ".", temp;

               String trimmedId = id.trim();
        
        try {
            while(true) {
                temp = pref2 + i + "].ID";
                if(trimmedId.equals(protocolUI.getValue(temp).trim())) {//found it.
                    temp = pref1 + pref2 + i + "].Match";
                    return protocolUI.getValue(temp);
                }
                i++;
            }
        }
        catch(NullPointerException e) {
            System.out.println("Could not find <" + id + ">");
            return null;
        }
    }
    
    public String toString() {
        return getTitle();
    }


}
