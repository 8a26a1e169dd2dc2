/*
 * Shows the frames of a data file as a grid of TvPane children inside the one TvObject that the
 * constructor installs as the Tv component. layoutTv picks a matrix, creates one pane per frame
 * through setPaneCount and gives each pane its frame. Most setters forward to every pane with a
 * loop that calls getComponent(i++) until an exception ends it. Cine playback moves no data:
 * stepCineFrame lends each visible pane the image and owned overlay objects of another pane,
 * offset by cineFrame, and resetCineFrames gives every pane back its own. Load progress from
 * DataFileEvents reaches the overlay progress meter on the event thread, either directly or
 * through invokeLater(this) and run.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.Scrollable;
import javax.swing.SwingUtilities;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.NCaseUI;
import ncase.util.ProtocolUI;
import ncase.util.RasterDimension;
import ncase.util.TextFile;
import ncase.util.WarningListener;

/**
 *	Tv represents a generic Tv. It is implemented as a collection of generic
 *	panes (TvPane) arranged in a grid (TvObject).
 *
 *	@see TvPane
 *	@see TvObject
 *
 */
public class Tv extends TvWindow implements DataFileListener,WarningListener,Serializable,Runnable,Scrollable {

   /**
    * Protocol settings that supply layout, zoom, pan, cine mode and series labels. The field is
    * transient, so it is null after deserialization until it is set again. setDataFile always
    * replaces it with a new ProtocolUI for the new file, even when one was passed to the
    * constructor.
    */
   private transient ProtocolUI tvUI = null;

   /**
    * Index of the first frame shown. setDataFile resets it to 0, setScrollableIndex updates it,
    * and layoutTv passes it to the layout only when it is nonzero.
    */
   private int startFrame     = 0;
   private TvOverlay tvo;

   /**
    * The last factor given to setZoom(double, Point), starting at 1. layoutTv applies it again to
    * freshly created panes.
    */
   private double    zoom;
   /**
    * Loaded lazily by getPan from the protocol value "pan", defaulting to "0,0"; it stays null
    * until then or until setPan is called.
    */
   private Point     pan;

   /**
    * Load progress from 0 to 100. Once it reaches 100 or more, showProgress removes the meter.
    */
   protected int percentLoaded;
   /**
    * Exists only while loading is below 100 percent. It is transient, so it is never serialized.
    */
   private transient OverlayProgressMeter progressMeter;
   /**
    * True while a call to run is queued on the event thread, so updates from other threads queue
    * at most one such call at a time.
    */
   private boolean qdProgressEvent = false;

   private boolean showStudyDetails;
   /**
    * When true, layoutTv neither maximizes the first pane nor starts cine for data that prefers
    * cine, and pauses cine instead.
    */
   private boolean disableTvAutoOptions = false;
   /**
    * When non-null, layoutTv uses it in place of the protocol or best-fit matrix. Width is the
    * column count and height the row count, because it is passed as setFormat(height, width).
    */
   private Dimension fixedMatrix = null;

   /**
    * One flag per pane, indexed by frame. setPaneCount reallocates it to all false, and
    * stepCineFrame copies subset[backIndx] onto each visible pane.
    */
   private boolean[] subset;

   /**
    * Applied to each pane that setPaneCount creates, but only when greater than 0.
    */
   private int preferredGraphHeight;

   /**
    * Held with dragSliceMax only so the getters can return them; nothing else in this class uses
    * them.
    */
   private ActionListener dragSliceListener; 

   private int dragSliceMax;  
   /**
    * Frame count from the last layoutTv, never below 1.
    */
   private int numFrames  = 1;
   /**
    * Number of scroll start positions when there are more panes than grid cells, or -1 when every
    * pane fits.
    */
   private int noPages    = -1;

   /** Constructs a Tv for the specified data file, overlay and protocol */
   public Tv(DataFile df, TvOverlay tvo, boolean autoAnnotate, boolean showStudyDetails, ProtocolUI tvUI) {
      super();
      showColorBarLimits = true;
      this.autoAnnotate  = autoAnnotate;
      this.tvo           = tvo;
      this.showStudyDetails = showStudyDetails;
      zoom               = 1;
      // Selection border colour taken from the "Tv.selectedColor" UI setting, with red as the
      // fallback.
      borderColor        = NCaseUI.getColor("Tv.selectedColor", Color.red);

      // A null protocol is replaced by one built from df, which may itself be null.
      if (tvUI == null)
         this.tvUI = new ProtocolUI(df);
      else
         this.tvUI = tvUI;
      setProtocolName(this.tvUI.getProtocolName());

      // The only direct child container; panes are added to it later by setPaneCount. Registering
      // tvo as its overlay listener lets the shared overlay track objects placed on the grid.
      TvObject tvObject = new TvObject();
      tvObject.addOverlayObjectListener(tvo);
      addTvComponent(tvObject);
   }

   public Tv(DataFile df, TvOverlay tvo, boolean autoAnnotate, boolean showStudyDetails) {
      this(df, tvo, autoAnnotate, showStudyDetails, null);
   }

   public Tv(TvOverlay tvo, boolean autoAnnotate, boolean showStudyDetails, ProtocolUI tvUI) {
      this(null, tvo, autoAnnotate, showStudyDetails, tvUI);
   }    

   public Tv(TvOverlay tvo, boolean autoAnnotate, boolean showStudyDetails) {
      this(null, tvo, autoAnnotate, showStudyDetails, null);
   } 

   /**
    * No data file, a new empty overlay, and both annotation and study details switched off.
    */
   public Tv() {
      this(null, new TvOverlay(), false, false, null);
   }

   private void writeObject(ObjectOutputStream out) throws IOException {
      // Only non-transient fields are written, so tvUI and progressMeter come back null after
      // reading.
      out.defaultWriteObject();
   }

   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
      in.defaultReadObject();
   }

   /**
    * Must run on the event thread; dataUpdate calls it directly only there and otherwise reaches
    * it through run. Below 100 percent it creates the meter on first use, centred at (0.5, 0.5)
    * relative to the parent and movable, and after that only updates the value. At 100 percent it
    * removes the meter from the overlay list and from its parent and disposes it. A failure to
    * detach it is ignored.
    */
   private void showProgress() {
      if (percentLoaded < 100) {
         if (progressMeter == null) {
            progressMeter = new OverlayProgressMeter(this, 0, percentLoaded);
            progressMeter.setLocation(0.5,0.5);
            progressMeter.setIsMoveable(true);
            progressMeter.setRelativeToParent(true);
            addOverlayObject(progressMeter, true);
         }	
         else
            progressMeter.setValue(percentLoaded);
      }
      else if (progressMeter != null) {
         removeOverlayObject(progressMeter);
         progressMeter.dispose();
         try {progressMeter.getParent().remove(progressMeter);}catch(Exception e) {}
         progressMeter = null;
         repaint();
      }
   }

   public void setFont(Font font) {
      super.setFont(font);
      // The TvObject gets the same font; the null check covers a Tv that has no component yet.
      Component tvo = getTvComponent();
      if (tvo != null) tvo.setFont(font);
   }

   /** Allow Tv to perform automatic display options specific to modality where
       configured */
   public void setAllowAutoOptions(boolean allow) {
      disableTvAutoOptions = !allow;
   }

   /** A call to this method will cause the Tv to present using the specified cell
       count layout. (While the preference is maintained, it does not exclude
       the effect of other methods which may change layout) */
   public void setMatrix(int cells) {
      // Formats the layout, lays the panes out at once, then updates the scroll bar for the new
      // cell count. For example, setMatrix(4) with 10 panes gives noPages = 7.
      TvRasterLayout trl  =  getLayoutManager();

      trl.setFormat(cells);
      getTvComponent().doLayout();
      setVisibleCellCount(cells);
   } 

   /** @see setMatrix(int) */
   public void setMatrix(int rows, int cols) {
      TvRasterLayout trl = getLayoutManager();

      trl.setFormat(rows, cols);
      getTvComponent().doLayout();
      setVisibleCellCount(rows*cols);
      
   }

   public void setMatrix(String matrix) {
      TvRasterLayout trl = getLayoutManager();

      // The string is parsed by the layout, and the visible cell count is read back from the
      // format it produced rather than from the string.
      trl.setFormat(matrix);
      Dimension d = trl.getFormat();
      getTvComponent().doLayout();
      setVisibleCellCount(d.width * d.height);  
   }

   public void setOverlayedData(DataFile contentFile) {
      super.setOverlayedData(contentFile);
      JComponent tvo = getTvComponent();
      try {
         // Stops only when getComponent throws for the first index past the last pane. The empty
         // catch swallows that, and any exception raised by a pane also silently skips every later
         // pane. Most loops below follow the same pattern.
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setOverlayedData(contentFile);
         }
      }
      catch (Exception e){}
   }

   public void setFusionMode(boolean fusionOn) {
      super.setFusionMode(fusionOn);
      JComponent tvo = getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setFusionMode(fusionOn);
         }
      }
      catch (Exception e){}
   }

   public void setVisibleCellCount(int cells) {
      // With 10 panes and 4 cells, noPages = 10 - 4 + 1 = 7 start positions, because the first
      // visible pane can be any of panes 0 through 6. The scroll bar then gets the current
      // cineFrame, an extent of 1, 0 and noPages. When every pane fits, the scroll bar is switched
      // off and noPages becomes -1.
      int noPanes = getPaneCount();
      if (noPanes > cells) {
         if (!getScrollbarEnabled())
            setScrollbarEnabled(true);

         noPages = noPanes-cells + 1;
         getScrollBar().setValues(cineFrame, 1, 0, noPages);
      }
      else {
         setScrollbarEnabled(false);
         noPages = -1;
      }
   }

   public boolean getAutoOptionsAllowed() {
      return !disableTvAutoOptions;
   }

   /** Sets the data file to viewed. **/
   public void setDataFile(DataFile df) {
      // Cine is stopped and every pane restored before the file changes, so no pane keeps an image
      // borrowed from the old file. Cine restarts at the end only when it was active and the new
      // file is non-null.
      boolean active = getCineActive();
      if (active){
         setCineActive(false);
         resetCineFrames();
      }

      this.file       = df;
      if (file != null) {
         // New warnings from the file reach warningAdded.
         file.addWarningListener(this);
      }
      
      overlayedData = null;
      startFrame = 0;

      // Overlay objects of the old file are cleared at three levels: the Tv, the TvObject and each
      // pane.
      removeAllOverlayObjects();
      ((TvObject)getTvComponent()).removeAllOverlayObjects();

      // clear the overlay objects of every pane
      int len = getNumPanes();
      for (int j=0; j<len; j++) {
         getPane(j).removeAllOverlayObjects();
      }
     
      tvUI = new ProtocolUI(df);
      if (file != null) {
         // Takes the progress the file has already reached, so a file that is fully loaded never
         // shows a meter.
         percentLoaded = df.getPercentLoaded();
         setModality();
					
         layoutTv();
        
         // From here on, load events from the file reach dataUpdate.
         df.addListener(this);
      }
      else {
         // With no file, layoutTv builds a single empty pane, because its frame count falls back
         // to 1.
         percentLoaded = 0;
         layoutTv();
      }
      setUpdateTime();

      if (active && df != null)
         setCineActive(true);

   }

   /** Replaces the data file shown by the panes with newDF */
   public void updateDataFile(DataFile newDF) {
      // The old file is disposed only when it is actually being replaced by a different object.
      if (file != null && file != newDF) {
         file.dispose();
         NCaseUI.gc();
      }

      this.file = newDF;

      try {
         TvObject tvo = (TvObject)getTvComponent();
         // Reuses the existing panes and uses the new file's frame count without calling layoutTv.
         // If the new file has more frames than there are panes, getComponent throws and the
         // remaining frames are skipped.
         for (int frame=0; frame<file.dimension[2]; frame++) {
         
            TvPane tvPane = (TvPane)tvo.getComponent(frame);
            if (newDF != null)
               tvPane.setData(newDF, frame);
            else 
               tvPane.clearData();
         }
      }
      catch (Exception e) {
      }
      // Reapplies the current cine mapping so panes showing borrowed images pick up the new data.
      stepCineFrame(0);
   }

   public DataFile getDataFile() {
      try {
         TvPane tvPane = getPane(0);
         // Only a rotated first pane changes the file; for example, a 512x256 image rotated so its
         // data size is 256x512 makes the file 256 columns by 512 rows.
         if (tvPane.getRotation()!=0) {
            Dimension d2 = tvPane.getDataSize();
         
            // the dimensions follow the rotation of the first pane
            file.dimension[0] = d2.width;
            file.dimension[1] = d2.height;

            // The DICOM Columns (0028,0011) and Rows (0028,0010) tags and the plain dimension keys
            // are kept equal.
            file.putInteger("[0x0028][0x0011]", d2.width);
            file.putInteger("dimension[0]",     d2.width);
            file.putInteger("[0x0028][0x0010]", d2.height);
            file.putInteger("dimension[1]",     d2.height);

            // Overlay data keys are removed from "[0x6000][0x3000]" up the even groups, stopping at
            // the first one absent.
            for (int i=0; i<16 ; i++) {
               // Gives "[0x6000][0x3000]" for i = 0, "[0x6002][0x3000]" for i = 1 and so on up to
               // "[0x601e][0x3000]"; the hex digits are lower case.
               String key = "[0x"+Integer.toHexString(0x6000+2*i)+"][0x3000]";
               if (file.containsKey(key))
                  file.remove(key);
               else
                  break;
            }
         }
      }
      catch (Exception exp) {
      }
      return file;
   }

   /** A data file progress update event updates the load progress shown. */
   public void dataUpdate(DataFileEvent dfe) {
      // Ids of 5 and above are ignored. Any other nonzero id counts as a failure: the load is
      // treated as complete, so the meter goes away, and an error overlay is added. Id 0 carries
      // the progress in percentThru.
      if (dfe.eventId >= 5) {
         return;
      }
      else if (dfe.eventId != 0) { // error
         percentLoaded = 100;
         addOverlayObject(new OverlayError(this, "Network Error !"));
      }
      else 
         percentLoaded = dfe.percentThru;
			
      try {
         // Swing components may only be changed on the event thread, so calls from loader threads
         // are deferred through run.
         if (SwingUtilities.isEventDispatchThread())
            showProgress();
         else if (!qdProgressEvent)
            {
               qdProgressEvent = true;
               SwingUtilities.invokeLater(this);
            }
      }
      catch (Exception exp) {
         exp.printStackTrace();
      }
   }

   public void run() {
      // run executes on the event dispatch thread through invokeLater, so this renames that
      // thread.
      Thread.currentThread().setName("Tv - progress thread");
      // The flag is cleared before painting so that an update arriving meanwhile can queue another
      // call.
      qdProgressEvent = false;
      showProgress();
   }

   /** Sets the updating state of the Tv and every pane */
   public void setUpdating(boolean upd) {
      super.setUpdating(upd);
      JComponent tvo = getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setUpdating(upd);
         }
      }
      catch (Exception e){}
   }

   /** Show selected as requested */
   public void setWindowSelection(boolean selected){
      super.setWindowSelection(selected);
      JComponent tvo = getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvObject)(tvo.getComponent(i++))).setWindowSelection(selected);
         }
      }
      catch (Exception e){}
   }

   /* paint scaled - used for printing, screen captures ... */
   public void paintScaled(Graphics g, boolean colorbar, int x, int y, int targetWidth, int targetHeight) {
      // Used for printing and captures. The background is filled first, then each visible pane is
      // drawn at its bounds scaled by target size over actual size. For example, an 800x600 Tv
      // drawn into 1600x1200 gives factors of 0.5, so a pane at (400,0) of 400x300 is drawn at
      // (x+800, y) with size 800x600.
      if (!(isVisible())) {
         return;
      }

      JComponent tvo     =  (JComponent)getTvComponent();
      ColorBarContainer parentColorBar = getColorBar();
		
      g.setColor(getBackground());

      g.fillRect(x, y, targetWidth, targetHeight);

      Dimension tvDim = getSize();

      // A factor is actual size divided by target size, so each bound is divided by it.
      double scaleFactorX = (double)tvDim.width / (double)targetWidth;
      double scaleFactorY = (double)tvDim.height / (double)targetHeight;

      try {
         int i = 0;
         while (true) {
					
            TvPane tvPane = (TvPane)tvo.getComponent(i++);
            if (tvPane.isVisible()) {
               Rectangle rect = tvPane.getBounds();
               tvPane.paintScaled(g, colorbar, 
                                  x + (int)((double)rect.x / scaleFactorX), 
                                  y + (int)((double)rect.y / scaleFactorY), 
                                  (int)((double)rect.width / scaleFactorX), 
                                  (int)((double)rect.height / scaleFactorY));
            }
         }
      }
      catch (Exception e) {
         // the colour bar is painted after all panes
         if (colorbar && (parentColorBar != null) && (parentColorBar != parentBar)) {
            Rectangle rect = parentColorBar.getBounds();
            parentColorBar.paintScaled(g, 
                                       x + (int)((double)rect.x / scaleFactorX), 
                                       y + (int)((double)rect.y / scaleFactorY), 
                                       (int)((double)rect.width / scaleFactorX), 
                                       (int)((double)rect.height / scaleFactorY));
         }
      }
   }

   /** Paints the child components and, when selected, the border */
   public void paint(Graphics g)  {
      // No own background is painted; the children cover the area, and the border is drawn 2
      // pixels wide.
      paintChildren(g);
      if (isSelected())
         paintBorder(g, 2);
   }

   /**
    * True as soon as super or any child reports it is selectable. If the loop runs past the last
    * child without finding one, the exception makes the result false, including when there are no
    * children.
    */
   public boolean selectable() {
      if (super.selectable()) 
         return true;

      try {
         JComponent tvo = (JComponent)getTvComponent();
         int i = 0;
         while (!((TvObject)tvo.getComponent(i++)).selectable()) {
         }
      }
      catch (Exception e){
         return false; 
      }
      return true;
   }

   /** The Tv is included in the subset selection when every one of its
       panes is included */
   public boolean includedInSubset() {
      // The loop exits normally at the first pane that is not included, which returns false. Only
      // by running out after every pane is included does the catch return includedInSet, which is
      // true only when there was at least one pane.
      boolean includedInSet = false;
      try {
         int i = 0;
         JComponent tvo = (JComponent)getTvComponent();
         while (((TvPane)(tvo.getComponent(i++))).includedInSubset()) {
            includedInSet = true;
         }
         return false;
      }
      catch (Exception e) {
         return includedInSet;
      }
   }

   /** Removes the subset flag from all displayed frames */
   public void clearSubset() {
      // Only the pane flags are cleared; the subset array keeps its values, and stepCineFrame
      // copies those values back onto panes.
      try {
         int i = 0;
         JComponent tvo = (JComponent)getTvComponent();
         while (true) {
            TvPane tvPane = (TvPane)(tvo.getComponent(i++));
            tvPane.setIncludedInSubset(false);
         }
      }
      catch (Exception e) {
      }
   }

   /** Sets the subset flag for all frames */
   public void setIncludedInSubset(boolean includedInSet) {
      try {
         int i = 0;
         JComponent tvo = (JComponent)getTvComponent();
         while (true) {
            // The array entry is written before the pane is fetched, so the loop stops at
            // whichever ends first, the array or the panes. A null array stops it at once.
            subset[i] = includedInSet;
            TvPane tvPane = (TvPane)(tvo.getComponent(i++));
            tvPane.setIncludedInSubset(includedInSet);
         }
      }
      catch (Exception e){
         
      }
   }

   /** Sets the subset value for the specified frame */
   public void setIncludedInSubset(int frame, boolean includedInSet) {
      try {
         // The array entry is set first. If no pane shows this frame, getPaneForFrame returns null
         // and the resulting exception is swallowed.
         subset[frame] = includedInSet;
         TvPane tvPane = getPaneForFrame(frame);
         tvPane.setIncludedInSubset(includedInSet);
      }
      catch (Exception e){
      }
   }

   /** Gets the subset value for the specified frame */
   public boolean getIncludedInSubset(int frame) {
      // Throws when frame is out of range or before setPaneCount has allocated the array.
      return subset[frame];
   }

   /** For a given data file frame, which pane is responsible for viewing it,
       or null if there is none */
   public TvPane getPaneForFrame(int frame) {
      // Linear search for the first pane whose temporary frame equals frame; while cine is running
      // this can be a pane other than pane frame.
      try {
         int i = 0;
         JComponent tvo = (JComponent)getTvComponent();
         TvPane tvPane;
         while (true) {
            tvPane = (TvPane)(tvo.getComponent(i++));
            if (tvPane.getTempFrame() == frame) {
               break;
            }
         }
         return tvPane;
      }
      catch (Exception e) {
         return null;
      }
   }

   /** Get the indexed TvPane */
   public TvPane getPane(int i) {
      JComponent tvo = (JComponent)getTvComponent();
      // Throws, rather than returning null, when i is not a valid child index.
      return ((TvPane)(tvo.getComponent(i)));
   }

   /** Sets the Tv (ie. window) selection state. All panes are deselected
       first. */
   public void setSelected(boolean selected) {
      // Panes are cleared before the window state changes, so no pane stays selected under a
      // deselected Tv.
      deselectAllPanes();
      super.setSelected(selected);
   }

   /** Sets the Tv (ie. window) selection state. If a MouseEvent is passed
       the TvPane under the mouse will also be selected rather than just the
       Tv as a whole. */
   public void setSelected(boolean selected, MouseEvent me) {
      // A deselection returns right after clearing. A selection also selects one child: with a
      // mouse event, the point is moved into the TvObject's coordinates by subtracting its
      // location and the child there is selected; without one, the first child is selected. A
      // failed lookup is ignored.
      deselectAllPanes();
      super.setSelected(selected, me);
      if (!selected) 
         return;

      try {
         JComponent tvo = (JComponent)getTvComponent();
         TvObject tvObject;
         if (me != null) {
            Point loc = tvo.getLocation();
            tvObject = (TvObject)(tvo.getComponentAt(me.getX()-loc.x, me.getY()-loc.y));
         }
         else
            tvObject = (TvObject)tvo.getComponent(0);
			
         tvObject.setSelected(true);
      }
      catch (Exception e) {
      }
   }

   /** Deselect all panes */
   private void deselectAllPanes() {
      try {
         int i = 0;
         JComponent tvo = (JComponent)getTvComponent();
         while (true) {
            TvObject tvObject = (TvObject)(tvo.getComponent(i++));
            tvObject.setSelected(false);    
         }
      }
      catch (Exception e) {
      }
   }

   /** Returns the number of panes in the Tv */
   public int getNumPanes() {
      // Unlike getPaneCount, this does not guard against a missing TvObject.
      return getTvComponent().getComponentCount();
   }

   /** Sets the number of panes in the Tv. */
   public void setPaneCount(int count) {
      setPaneCount(count, true);
   }  

   /** Sets the number of panes in the Tv. The "replace" value, if true, will cause
       all existing panes to be replaced. If false, additional panes will simply
       be added. */
   public void setPaneCount(int count, boolean replace) {
      // The subset flags are reallocated to all false in both modes. When replace is false, panes
      // are added only from the current count upward, so a count at or below the existing number
      // adds nothing and removes nothing. Every new pane gets the Tv's fusion mode, overlay data,
      // colour bar listener, font, anchor, background and overlay listener.
      subset = new boolean[count];
      TvObject tvo = (TvObject)getTvComponent();
      int start = tvo.getComponentCount();
      if (replace) {
         tvo.removeAll();
         start = 0;
      }

      // The anchor and colour bar alignment come from UI settings, defaulting to CENTER and RIGHT.
      int ia = NCaseUI.getAnchor("Tv.imageAnchor", "CENTER");
      int ca = NCaseUI.getAlignment("Tv.colorBarAlignment[1]", "RIGHT");
      Font f = getFont();
      ColorBarContainer colorBar = getColorBar();
      boolean fusionMode = getFusionMode();

      for (int i = start; i < count; i++) {
         TvPane tvPane = new TvPane(tvUI);
         tvPane.setFusionMode(fusionMode);
         tvPane.setOverlayedData(overlayedData);
         if (colorBar!=null) {
            tvPane.setParentColorBar(colorBar);
            colorBar.addColorBarListener(tvPane); 
         }
         tvPane.setFont(f);
         tvPane.setImageAnchor(ia);
         tvPane.setBackground(getBackground());
         tvPane.setColorBarOrientation(ca);
         tvPane.addOverlayObjectListener(this.tvo);
         // Graph preferences are applied only after setGraphPreferences has stored a positive
         // height.
         if (preferredGraphHeight > 0)
            tvPane.setGraphPreferences(preferredGraphHeight);
         tvo.add(tvPane);
      }
   }
    
   /** Lays out the panes for the frames of the assigned data file, using the
       fixed matrix, the protocol layout or a best fitting matrix, and assigns
       each pane its frame. */
   public void layoutTv() {

      // A missing file or dimension leaves this at 1, and values below 1 are raised to 1, so at
      // least one pane always exists.
      int noFrames = 1;
      try {
         noFrames = file.dimension[2];
         if (noFrames < 1) noFrames = 1;
      }
      catch (Exception e){}

      TvObject tvo        =  (TvObject)getTvComponent();
      TvRasterLayout trl  =  (TvRasterLayout)tvo.getLayout();
      Dimension d;

      if (fixedMatrix != null) {
         d = fixedMatrix;
         trl.setFormat(d.height, d.width);
      }
      else {
         String matrix = tvUI.getValue("layout");
         // The protocol layout is used only when it has no more cells than frames. Otherwise more
         // than 25 frames get a fixed grid of 3 columns by 2 rows, and smaller counts get the
         // capped best-fit matrix.
         if ((matrix != null) && (trl.getCellCount(matrix) <= noFrames)) {
            trl.setFormat(matrix);
            d = trl.getFormat();
         }
         else if (noFrames > 25) {
            d     =  new Dimension(3,2);
            trl.setFormat(d.height, d.width);
         }
         else {
            d = getBestMatrix(noFrames);
            trl.setFormat(d.height, d.width);
         } 
      }

      // Panes are rebuilt, replacing all of them, only when the frame count has changed; otherwise
      // the existing panes and their settings are reused.
      if (noFrames !=  tvo.getComponentCount()) setPaneCount(noFrames);

      tvo.doLayout();
      numFrames = noFrames;

      if (startFrame != 0)
         trl.setStartIndex(startFrame);

      // For example, 30 frames on a 3x2 grid give 30 - 6 + 1 = 25 pages. At 1 or fewer, noPages
      // becomes -1, but the scroll bar is left as it was.
      noPages = noFrames - (d.width*d.height)+1;
      if (noPages > 1) {
         setScrollbarEnabled(true);
         getScrollBar().setValues(0, 1, 0, noPages);
      }
      else {
         noPages = -1;
      }

      int ia = NCaseUI.getAnchor("Tv.imageAnchor");
      int ca = NCaseUI.getAlignment("Tv.colorBarAlignment[1]");
      Font f = getFont();
      ColorBarContainer colorBar = getColorBar();

      /* load rois if present */
      Object[] jvRoi = null;
      // ROIs are read only for data of type 0, and every pane gets the same set before its data is
      // assigned.
      if ((file != null) && (file.type == 0) && (file.getNumRois() > 0))
         jvRoi = file.getRois();

      for (int frame = 0; frame < noFrames; frame++) {
         TvPane tvPane;
         try {
            tvPane = (TvPane)tvo.getComponent(frame);
         }
         catch (Exception e) {
            // Stops early if there are fewer panes than frames, leaving the later frames
            // unassigned.
            NCaseUI.trace("Tv", "missing Pane", 2);
            break;
         }
         if (jvRoi != null)
            tvPane.addRois(jvRoi, false);

         if (file != null)
            tvPane.setData(file, frame);
         else 
            tvPane.clearData();

         // In yoyo mode the last pane starts counting down, so the cycle turns around at the end.
         if (((frame + 1) == noFrames) && getCineYoYo())
            tvPane.setDecrement(true);
      }

      // New panes start at the current zoom and pan; getPan may load the pan from the protocol
      // here.
      setZoom(getZoom(), getPan());

      // Only multi-frame data that can run as cine and that the file marks as preferring cine. The
      // protocol values "autoMaximizeCine" and "cine" override the UI defaults, both of which
      // default to true.
      if (file != null && getCineable() && file.prefersCine()) {
         if (!disableTvAutoOptions) {
            if (tvUI.getBooleanValue("autoMaximizeCine",NCaseUI.getBoolean("Tv.autoMaximizeCine", true)))
               maximizePane(0);
				
            if ((tvUI.getBooleanValue("cine", NCaseUI.getBoolean("Tv.autoCine", true))))
               setCineActive(true);
         }
         else
            setCinePaused(true);
      }	
   }

   /**
    * The argument is treated as a frame count: the stored matrix is the capped best fit for that
    * many frames, or none when it is 0 or less. It takes effect at the next layoutTv.
    */
   public void setFixedMatrix(int framesPerRow) {
      if (framesPerRow <= 0)
         fixedMatrix = null;
      else
         fixedMatrix = getBestMatrix(framesPerRow);
   } 

   public void setStartFrame(int startFrame) {
      this.startFrame = startFrame;
      // Refreshes the current cine mapping; stepCineFrame maps panes by cineFrame.
      stepCineFrame(0);
   }

   public int getStartFrame() {
      return startFrame;
   }

   /**
    * Starts from the RasterDimension for the frame count, then clamps each side to between 1 and
    * the "tv.maxMatrix" limit, which defaults to 6x6. For example, a raster of 8 by 5 becomes 6 by
    * 5.
    */
   private Dimension getBestMatrix(int noFrames) {
      // constrain to maximum specified
      Dimension result;
      Dimension maxSize = NCaseUI.getDimension("tv.maxMatrix", "6x6");
      result      = new RasterDimension(noFrames);
      if (result.width > maxSize.width) {
         result.width = maxSize.width;
      }
      if (result.width < 1) {
         result.width = 1;
      }
      if (result.height > maxSize.height) {
         result.height = maxSize.height;
      }
      if (result.height < 1) {
         result.height = 1; 
      }           
      return result;
   }

   public TvRasterLayout getLayoutManager() {
      return ((TvRasterLayout)((TvObject)getTvComponent()).getLayout());
   }


   /** Total number of panes (images) assigned to the Tv */
   public int getPaneCount() {
      TvObject tvo = (TvObject)getTvComponent();
      if (tvo == null) return 0;
      return tvo.getComponentCount();
   }

   /** Size of raster defined in layout (IE: 8x8) */
   public int getVisiblePanes() {
      TvObject tvo = (TvObject)getTvComponent();
      if (tvo == null) return 0;
      return ((TvRasterLayout)tvo.getLayout()).getCells();
   }
   
   /** How many pane positions are scrollable */
   public int getScrollableCount() {
      return ((TvObject)getTvComponent()).getComponentCount();
   }
	
   /** Maximizes the specified pane within the layout */
   public void maximizePane(int targetPane) {
      TvObject object       = (TvObject)getTvComponent();
      TvRasterLayout trl    = (TvRasterLayout)object.getLayout();
      Dimension maxDim   = new Dimension(1,1);
      Dimension matrix      = trl.getFormat();

      int col = targetPane % matrix.width;
      int row = targetPane / matrix.width;
		
      trl.setMaximized(maxDim, col, row);

      TvPane tvPane = (TvPane)(object.getComponent(targetPane));
      tvPane.setMaximized(true);
      notifyShapeChange();
   }

   public void unmaximizePane(int maximizedPane)
   {
      TvObject object       = (TvObject)getTvComponent();
      TvRasterLayout trl    = (TvRasterLayout)object.getLayout();
		
      // A null size clears the maximized cell; the position arguments are then unused.
      trl.setMaximized(null, 0, 0);
		
      TvPane tvPane = (TvPane)(object.getComponent(maximizedPane));
      tvPane.setMaximized(false);
      notifyShapeChange();
   }

   /** Sets the colour bar for use with child data windows */
   public void setParentColorBar(ColorBarContainer cb) {
      super.setParentColorBar(cb);
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)tvo.getComponent(i++)).setParentColorBar(cb);
         }
      }
      catch (Exception e){}
   }

   /** Makes the colour bar visible as requested */
   public void showColorBar(boolean state){
      // Each pane gets the current colour bar. Panes whose own bar is hidden are registered on the
      // shared bar when state is true, and their masked true range is set on bar 0. In fusion mode
      // with a second bar, the underlay's range is set on bar 1. Visible panes then receive a type
      // 2 event for each of those bars so they update.
      super.showColorBar(state);
      JComponent tvo = (JComponent)getTvComponent();
      ColorBarContainer colorBar = getColorBar();
      int i = 0;
      try {
         while (true) {
            TvPane tvPane = (TvPane)tvo.getComponent(i++);
            tvPane.setParentColorBar(colorBar);
            if (!(tvPane.colorBarIsVisible())){
               if (state) {
                  colorBar.addColorBarListener(tvPane);
                  colorBar.setMinMax(tvPane, tvPane.getMaskedTrueMin(), tvPane.getMaskedTrueMax());
                  if (tvPane.getFusionMode() && (colorBar.getNumBars() > 1)) {
                     DataFile itsUnderlay = tvPane.getOverlayedData();
                     if (itsUnderlay != null) {
                        colorBar.setMinMax(tvPane, tvPane.getMaskedTrueMin(itsUnderlay), tvPane.getMaskedTrueMax(itsUnderlay), 1);
                     }
                  }
               } 
               if (tvPane.isVisible()) {
                  tvPane.colorBarChange(new ColorBarEvent(colorBar.getBar(0), 2));
                  if (tvPane.getFusionMode() && (colorBar.getNumBars() > 1)) {
                     tvPane.colorBarChange(new ColorBarEvent(colorBar.getBar(1), 2));
                  }
               }
            }
         }
      }
      catch (Exception e) {
      }
   }

   public void dispose() {
      // Cleanup beyond the panes happens in the catch, which runs once the pane loop runs out.
      // That includes super.dispose, so it runs even if getTvComponent is null. Afterwards the
      // shared overlay reference is null.
      subset = null;

      JComponent tvo = (JComponent)getTvComponent();
      try           { 
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).dispose();
         }
      }
      catch (Exception e) {
         if (tvo != null) {
            tvo.removeAll();
         }
         this.tvo = null;
         pan = null;
         tvListeners = null;
         overlayedData = null;

         if (progressMeter != null) {
            progressMeter.dispose();
            progressMeter = null;
         }

         super.dispose();
      }
   }

   /** Registers every pane as an object generator with the Tv overlay.
       Applications should call this method if they dynamically create panes
       for any reason */
   public void addPaneOverlayObjects() {
      // Panes created outside setPaneCount are not registered automatically, so this must be
      // called for them.
      JComponent tvo = (JComponent)getTvComponent();
      int i = 0;
      try {
         while (true) {
            TvPane tvPane = (TvPane)(tvo.getComponent(i++));
            this.tvo.addObjectGenerator(tvPane);
         }
      }
      catch (Exception e) {
      }
   }

   /**
    * The TvObject's own list wins whenever it is non-null. Automatic annotations are built only
    * when that list is null, autoAnnotate is on and a file is assigned.
    */
   public OverlayObject[] getOverlayObjects() {
      DataFile df = file;

      TvObject tvo = (TvObject)getTvComponent();
      if (tvo != null)   
         overlayObjects = tvo.getOverlayObjects();

      if (overlayObjects != null) 
         return overlayObjects;

      if (!autoAnnotate || (df == null))
         return null;

      ////////////////////////////////////////////////
      // start autoAnnotate
      ///////////////////////////////////////////////

      OverlayObject oo;
      String str = "";

      // For image data, the PID becomes one label at location 8, unless the file carries a
      // "TextArea" value. A single trailing newline is trimmed.
      if (df.type == 0) {
         Object tmp = df.getString("PID");
         if ((tmp != null) && (df.getString("TextArea") == null)) {
            str += tmp.toString();
         }
         if (str.endsWith("\n")) 
            str = str.substring(0, str.length() - 1);

         oo = new OverlayObject(tvo, 0, str, -1, -1, 2);
	
         setOverlayObjectLocation(oo, new Integer(8));
         oo.setIsSnappable(true);
         tvo.addOverlayObject(oo, false);

         addSeriesOverlayObjects(tvo, df);

         // Add WarningSign if required.
         if (df.getNumWarnings()>0) {
            addWarningSign(tvo);
         }
      }

      // One popup graph is created per curve group, and all of them share one size and relative
      // location. For example, a Tv 900 wide gives percentX = (4 + 150) / 900 ≈ 0.171 and a width
      // of 300. A height of 600 gives percentY = 1 - 128/600 ≈ 0.787 and a height of 256. A height
      // of 2048 gives 0.875 and 512. A width of 0 falls back to 400 with 0.25.
      if ((df.type == 0) && (df.getNumCurveGroups() > 0)) {
         PopupTv gtv;
         int noGroups = df.getNumCurveGroups();
         Dimension dim = getSize();

         double percentX = 0.25;
         double percentY = 0.25;
         if (dim.width > 0) {
            percentX = (4.0 + dim.width / 6.0) / dim.width;
            dim.width /= 3;  
         }
         else
            dim.width = 400;

         if (dim.height > 1024) {
            percentY = 0.875;
            dim.height /= 4;
         }
         else if (dim.height > 256) {
            percentY = 1 - 128.0 / (double)dim.height;
            dim.height = 256;
         }
         else
            dim.height = 256;

         for (int i = 0; i < noGroups; i++) {	
            DataFile groupDF = df.getCurveGroup(i);
            gtv = new PopupTv(groupDF.getString("label", "Associated Curve(s)"), 
                              tvo, dim.width, dim.height);
            // Leaves 20 pixels of the popup height for things other than the graph.
            gtv.setGraphPreferences(dim.height-20);
            gtv.setDataFile(groupDF);
            tvo.addOverlayObject(gtv, false);
            gtv.setLocation(percentX, percentY);
         }
      }
      return tvo.getOverlayObjects();
   }

   public void setGraphPreferences(int prefHeight) {
      JComponent tvo = (JComponent)getTvComponent();
      // Stored so that panes created later by setPaneCount get the same height.
      preferredGraphHeight = prefHeight;
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setGraphPreferences(prefHeight);
         }
      }
      catch (Exception e){}
   }

   /**
    * Iterates over the series labels specified in the protocol
    * and adds each as an overlaid object to the TVO.
    */
   private void addSeriesOverlayObjects(TvObject tvo, DataFile df) {
      // Plain text files get no series labels.
      if (df instanceof TextFile) return;

      String keys[] = tvUI.getSeriesLabels(df);

      String newKey, key;
      int offsetX, offsetY, offsetLocation;
      Object lo;

      for ( int i=0; i < keys.length; i++ ) {
         key    = keys[i];
         newKey = key; 
         
         // A key written as "key=text" is looked up by the part before the first "=". An "=" at
         // position 0 leaves the key whole.
         if (key.indexOf("=") > 0) {
            newKey = key.substring(0,key.indexOf("="));
         }

         // Per-frame keys are skipped here; these labels apply to the whole series.
         if (DataFile.isIndexableKey(newKey)) {
            continue;
         }

         String value = null;
         // "localname", in any case, takes its value from the LocalName UI setting and falls back
         // to the protocol's formatted value.
         if (key.equalsIgnoreCase("localname")) {
            value = NCaseUI.getString("LocalName");
         }
         
         if (value == null) {
            value = tvUI.getFormattedValue(df, key);
         }
		 
         offsetX = -1; 
         offsetY = -1; //defaults
         offsetLocation = -1;

         // A Point location gives pixel offsets, an Integer gives a location code, and anything
         // else keeps the -1 defaults.
         lo = tvUI.getLocation(newKey);
         if (lo instanceof Point) {
            offsetX    = ((Point)lo).x;
            offsetY    = ((Point)lo).y;
         }
         else if (lo instanceof Integer) {
            offsetLocation = ((Integer) lo).intValue();
         }
         
         OverlayObject oo = new OverlayObject(tvo, tvUI.getLabelColour(newKey), 
                                              value, offsetX,
                                              offsetY, offsetLocation);
         // Values of keys the DICOM dictionary marks as confidential are flagged for encryption.
         oo.mustEncrypt(DicomDict.isConfidential(newKey));
         
         oo.setDicomAssociation(newKey);

         setOverlayObjectLocation(oo, lo);
			
         oo.setIsSnappable(true);
         // The label is hidden on parents smaller than 48x48.
         oo.setMinimumParentSize(48, 48);
			
         tvo.addOverlayObject(oo, false);

      }

      setImageNumberProps();

      // The Splash.hidePatientDetails setting hides patient details after the labels are built.
      if (NCaseUI.getBoolean("Splash.hidePatientDetails") )
         setPatientDetailsVisible(false);
      
   }

   /**
    * Called to add a warning icon overlay object.
    */
   private void addWarningSign(final TvObject tvo) {
      // Placed at location 7 on the TvObject. warningAdded instead puts the same kind of sign into
      // the Tv's own overlay list.
      OverlayWarning warnObj = new OverlayWarning(tvo);
      int ooLoc = 7;
      setOverlayObjectLocation(warnObj, new Integer(ooLoc));
      tvo.addOverlayObject(warnObj, false);
   }

   /** Implements WarningListener interface. Call to this method results in
       a warning sign being added to the overlay list */
   public void warningAdded(Object source, String message) {
      OverlayWarning warnObj = new OverlayWarning(getTvComponent());
      int ooLoc = 7;
      setOverlayObjectLocation(warnObj, new Integer(ooLoc));
      addOverlayObject(warnObj, true);
   }
	
   /** There may be more images than displayed underlay/overlay images. This
       method returns the number of images associated with the assigned data
       file (ie. how many frames the file has) */

   public int getDataFrameCount() {
      return numFrames;
   }

   public void setImageNumberProps() {
      if ((file == null) || (numFrames <1)) return;

      JComponent tvo = (JComponent)getTvComponent();
      int i = 0;
      try {
         while (true) {
            TvPane tvPane = (TvPane)(tvo.getComponent(i++));
            // The index is already incremented, so skipping a pane without data cannot repeat it.
            if (tvPane.getDataFile() == null) continue;
            this.tvo.addObjectGenerator(tvPane);
         }
      }
      catch (Exception e) {
      }
   }

   public void setZoom() {
      if (tvUI == null) return;
      // The default of -1 means that a missing or negative protocol zoom leaves the current zoom
      // unchanged.
      double zf = tvUI.getDoubleValue("zoom", -1.0);
      if (zf < 0) {
         return;
      }
      setZoom(zf, null);
   }

   public void setZoom(double zoom, Point pan) {

      JComponent tvo = (JComponent)getTvComponent();
      // Only the zoom is stored here; the pan goes to the panes but is not kept.
      this.zoom = zoom;

      try { 
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setZoom(zoom, pan);
         }
      }
      catch (Exception e){}
   }

   public void updateOverlaySelection() {
      super.updateOverlaySelection();

      TvObject tvo = (TvObject)getTvComponent();
      // The TvObject and every pane get the same four visibility flags that super has just
      // updated.
      tvo.setImageDetailsVisible(imageDetailsVisible());
      tvo.setStudyDetailsVisible(studyDetailsVisible());
      tvo.setPatientDetailsVisible(patientDetailsVisible());
      tvo.setAssociatedDataVisible(viewAssociatedData);

      try {
         int i = 0;
         while (true) {
            TvPane tvPane = (TvPane)(tvo.getComponent(i++));
            tvPane.setImageDetailsVisible(imageDetailsVisible());
            tvPane.setStudyDetailsVisible(studyDetailsVisible());
            tvPane.setPatientDetailsVisible(patientDetailsVisible());
            tvPane.setAssociatedDataVisible(viewAssociatedData);
         }
      }
      catch (Exception e){}
   }

   public void mirrorX(){
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).mirrorX();
         }
      }
      catch (Exception e){}
   }

   public void mirrorY() {
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).mirrorY();
         }
      }
      catch (Exception e){}
   }
   
   public void setAutoCrop(boolean state) {
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setAutoCrop(state);
         }
      }
      catch (Exception e){}
   }
  
   public double getZoom() {
      return zoom;
   }
   
   public void setPan(Point pan) {
      JComponent tvo = (JComponent)getTvComponent();
      this.pan = pan;
      try {    
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setPan(pan);
         }
      }
      catch (Exception e){
      }
   }
   
   public Point getPan() {
      if (pan == null)
         pan = tvUI.getPointValue("pan", "0,0");
      return pan;
   }

   public void setRotation(double deg) {
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++))).setRotation(deg);
         }
      }
      catch (Exception e){}
   }
    
   public boolean getStackable() {
      boolean state = false;
		
      // Only image data of type 0 with more than one frame can be stacked, and then only for the
      // listed subtypes.
      if ((file==null) || (file.getDataType() != 0))
         return state;

      if (file.dimension[2] <= 1)
         return state;

      switch (file.subtype) {
      case 5:
      case 6:
      case 4:
      case 9:
      case 10:
      case 15:
      case 14:
         state = true;
         break;
      default:
         break;
      }
      
      return state;
   }
   
   public boolean getCineable() {

      boolean state = false;
		
      if ((file==null) || (file.getDataType() != 0))
         return state;

      if (file.dimension[2] <= 1) 
         return state;

      // Multi-frame data whose DICOM Modality (0008,0060) is "US" is always cineable, whatever its
      // subtype.
      if ("US".equals(file.getString("[0x0008][0x0060]", "")))
         return true;
		
      switch (file.subtype) {
      case 1:
      case 5: 
      case 4:
      case 3:
      case 8:
      case 9:
      case 10:
      case 15:
      case 14:
      case 13:
         state = true;
         break;
      default:
         break;
      }

      return state;
   }
	
   /** Clears the pane at the specified index */
   public void resetFrame(int frame) {
      JComponent tvo = (JComponent)getTvComponent();
      try {
         TvPane pane = (TvPane)tvo.getComponent(frame);
         pane.clearPane();
      }
      catch (Exception e) {
      }
   }
   
   /**
    * Returns true at the first pane showing data. Running out of panes, or having none, gives
    * false.
    */
   public boolean isShowingData() {
      JComponent tvo = (JComponent)getTvComponent();
      try { 
         int i = 0;
         while (true) {
            if (((TvPane)(tvo.getComponent(i++))).isShowingData())
               return true;
         }
      }
      catch (Exception e){
         return false;
      }
   }

   /**
    * Gives every pane back its own image and owned overlay objects and clears its countdown flag.
    * The final reset of cineFrame, the repaint and the time update sit in the catch, which runs
    * once the loop runs out.
    */
   public synchronized void resetCineFrames() {
      int noPanes;
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         noPanes = tvo.getComponentCount();
         while (true) {
            TvPane tvPane       =  (TvPane)(tvo.getComponent(i++));
            tvPane.setTemporaryImage(null);
            tvPane.setTemporaryOverlay(null);
            tvPane.setDecrement(false);
				 
            this.tvo.reParent(tvPane, tvPane.getOwnedOverlayObjects());
         }  	
      }
      catch (Exception e) {
         cineFrame = 0;
         scheduleRepaint();
         setUpdateTime();
      }
   }

   public void setCineFrame(int cineFrame) {
      // Stepping by 0 applies the new position without moving it, and does nothing while the Tv is
      // hidden.
      this.cineFrame = cineFrame;
      stepCineFrame(0);
   } 
   
   public void stepCineFrame(int noSteps) {
      // a zero step on a hidden Tv does nothing
      if ((noSteps == 0) && !isVisible()) {
         return;
      }
      
      boolean yoyo   = getCineYoYo();
      JComponent tvo = (JComponent)getTvComponent();

      try {   
         int noPanes = tvo.getComponentCount();
         // The position wraps both ways. For example, with 5 panes, stepping -1 from 0 gives -1 %
         // 5 = -1, which becomes 4. With no panes the modulo throws, and the catch skips straight
         // to the time update.
         cineFrame = (cineFrame + noSteps) % noPanes;
         if (cineFrame < 0) cineFrame = (noPanes + cineFrame);
         // cineFrame already equals the index passed in, so the override below does not call
         // stepCineFrame again.
         setScrollableIndex(cineFrame, false);

			setAssociatedCurvePoint(cineFrame, noPanes);

         for (int i = 0; i < noPanes; i++) {
            TvPane foreground = (TvPane)(tvo.getComponent(i));
            if (foreground.isVisible()) {
               // Visible pane i shows the frame cineFrame places after it. For example, with 10
               // panes and cineFrame 3, pane 0 shows frame 3 and pane 8 shows frame (8+3) % 10 =
               // 1. A counting-down pane mirrors the index instead: 3 becomes 9 - 3 = 6.
               int backIndx = (i+cineFrame)%noPanes;
               if (foreground.getDecrement()) {
                  backIndx = (noPanes-1)-backIndx;
               }
               
               // reverse the direction at either end of a yoyo cycle
               if ((backIndx+1 == noPanes) && yoyo) {
                  // Reaching the last frame turns this pane around.
                  foreground.setDecrement(true);
               }
               
               // Reaching frame 0 sends this pane forward again.
               if ((backIndx == 0) && yoyo) 
                  foreground.setDecrement(false);
               
               // set subset
               foreground.setIncludedInSubset(subset[backIndx]);

               // The pane that owns the frame being shown; its owned overlay objects go with its
               // image.
               TvPane background = (TvPane)(tvo.getComponent(backIndx));
					
               OverlayObject oo[] = background.getOwnedOverlayObjects();
					
               // unparent the foreground overlays unless an earlier visible pane shares them
               OverlayObject obj[] = foreground.getOverlayObjects();

               // Panes can share one overlay array, compared by reference, so it is detached from
               // its parent only if no earlier visible pane still holds it.
               boolean found = false;
               int count = i;
               
               while (count-- > 0) {
                  TvPane comp = (TvPane)(tvo.getComponent(count));
                  if (comp.isVisible() && (comp.getOverlayObjects() == obj)) {
                     found = true;
                     break;
                  }
               }
               if (!found) {
                  this.tvo.reParent(null, obj);
               }
               
               if (foreground.isVisible()) {
                  // A pane showing its own frame drops any borrowed image and takes back its own
                  // overlays. Any other pane borrows the owner's image and owned overlays, which
                  // are re-parented to it.
                  if (foreground == background) {       
                     foreground.setTemporaryImage(null);
                     foreground.setTemporaryOverlay(null);
							
                     this.tvo.reParent(foreground, foreground.getOwnedOverlayObjects());
                  }
                  else {
                     foreground.setTemporaryImage(background.getTvImage(true), backIndx);
                     foreground.setTemporaryOverlay(oo);
                     this.tvo.reParent(foreground, oo);
                  }
                  
                  background.alignAnchoredOOs();	
                  Dimension d = foreground.getSize();
                  foreground.scheduleRepaint();
               }
            }
            else        
               continue;
         }
      }
      catch (Exception e) {
      }

      setUpdateTime();
   }
   
   /** Sets the cine state; when cine is switched off the panes are reset
       to show their own frames. */
   public void setCineActive(boolean setCineMode){
      // Turning cine off puts every pane back on its own frame. The scroll bar is switched off in
      // both cases.
      super.setCineActive(setCineMode);
      if (!setCineMode)
         resetCineFrames();
      setScrollbarEnabled(false);
   }

   public void stepCineFrame() {
      if (getCineDirection() == CINE_FORWARD)
         stepCineFrame(1);
      else
         stepCineFrame(-1);
   }

   public void showNextCineFrame() {
      stepCineFrame(1);
   }

   public void showPreviousCineFrame() {
      stepCineFrame(-1);
   }

   public void setScrollableIndex(int indx, boolean runCine) {
      // super is always told not to run cine; this override handles the cine request itself below.
      super.setScrollableIndex(indx, false);
      this.startFrame = indx;
      // A new index becomes the cine position, and panes are remapped at once only while cine is
      // not running or is paused.
      if (cineFrame != indx) {
         cineFrame = startFrame;
         if (!cineActive || cinePaused)
            stepCineFrame(0);
      }
      if (runCine) {
         // Listeners receive a type 1 TvEvent that carries the new index.
         informTvListeners(new TvEvent(1, this, new Integer(indx)));
         if (!cineActive || cinePaused)
            scheduleRepaint();
      }
   }

   public boolean getCinePaused() {
      return cinePaused;
   }

   public int getCineDirection() {
      // Defaults to forward when no direction is set, and switches yoyo on when the protocol
      // "cine_mode" is "yoyo". The result is stored, so later calls return super's value.
      int dir = super.getCineDirection();
      if (dir != CINE_UNDEFINED) 
         return dir;
      dir = CINE_FORWARD;
      String str = tvUI.getValue("cine_mode");
      if ((str != null) && (str.equalsIgnoreCase("yoyo"))) {
         setCineYoYo(true);
      }
      setCineDirection(dir);
      return dir;
   }

   public void colorBarChange(ColorBarEvent cbe) {
      // A type 2 event from a ColorBar copies its overlay colours to the shared overlay and its
      // background colour to the Tv and the TvObject.
      if ((cbe.eventSource instanceof ColorBar) && (cbe.eventType == 2)) {
         ColorBar colorBar = (ColorBar)cbe.eventSource;
         Color[] cols = colorBar.getOverlayColors();
         tvo.setOverlayColors(this, cols);
         setBackground(colorBar.getBackgroundColor());
         JComponent tcc = (JComponent)getTvComponent();
         if (tcc != null) {
            tcc.setBackground(colorBar.getBackgroundColor());
         }
      }

      else if(cbe.eventSource == getColorBar() && cbe.eventType==9) {
         validate();

      }
		
      else if (cbe.eventSource == getColorBar().getBar() && cbe.eventType==3) {

         // the stored window values are only updated while the default
         // windows are installed
         if (!getColorBar().getDefaultWindowInstalled())
            return;
			
         // The window is derived from the bar. For example, a saturation of 1000 and a background
         // of 200 give highValue 800 and lowValue 200 + 400 = 600. These are written as "600\600"
         // to Window Center (0028,1050) and "800\800" to Window Width (0028,1051), with the
         // backslash separating DICOM values.
         double bright   = getColorBar().getBar().getAbsSaturation();
         double contrast = getColorBar().getBar().getAbsBackground();
         int highValue = (int)(bright - contrast);
         int lowValue  = (int)(contrast + highValue/2.0);
			
         file.put("[0x0028][0x1050]", lowValue + ""+"\\"+lowValue);
         file.put("[0x0028][0x1051]", highValue + ""+"\\"+highValue);
      }
   }
	
   public void setPages(int pages) {
      // Overrides the page count that layoutTv and setVisibleCellCount compute.
      noPages = pages;
   }
   
   public int getPages() {
      return noPages;
   }

   public String getProtocol() { 
      return tvUI.getProtocolName(); 
   }
   
   public int getDragSliceMax()
   {
      return dragSliceMax;
   }  
   
   public void setDragSliceListener(ActionListener aL, int max)
   {
      dragSliceListener = aL;
      dragSliceMax = max;
   }
   
   public ActionListener getDragSliceListener()
   {
      return dragSliceListener;
   }

   public String toString() {
      return "Tv["+getID()+ "," + getBounds() +"]";
   }

   public void setAssociatedCurvePoint(int cineframe, int pageSize){
      JComponent tvo = (JComponent)getTvComponent();
      try {
         int i = 0;
         while (true) {
            ((TvPane)(tvo.getComponent(i++)))
               .setAssociatedCurvePoint(cineframe, pageSize);
         }
      }
      catch (Exception e) {
         // NB: the loop always ends with an exception once the panes run out
         OverlayObject[] oo = getOverlayObjects();
         if (oo == null)	
            return;

         for (int j = 0; j < oo.length; j++)
            if (oo[j] instanceof PopupTv)
               ((PopupTv)oo[j]).setAssociatedCurvePoint(cineframe, pageSize);
      }
   }

   /* Scrollable methods */
   public Dimension getPreferredScrollableViewportSize() {
      return getPreferredSize();
   }

   public int getScrollableUnitIncrement(Rectangle visibleRect, int orientation, int direction) {
      // The first pane's width is used as the step for both orientations and directions.
      TvPane tvPane = getPane(0);
      if (tvPane != null)
         return tvPane.getSize().width;
      
      return 64;
   }

   public int getScrollableBlockIncrement(Rectangle visibleRect, int orientation, int direction) {
      TvPane tvPane = getPane(0);
      if (tvPane != null)
         return tvPane.getSize().width;
      
      return 64;
   }

   public boolean getScrollableTracksViewportWidth() {
      // Returning false keeps the Tv at its preferred size inside a scroll pane, so scroll bars
      // appear when that size exceeds the viewport.
      return false;
   }

   public boolean getScrollableTracksViewportHeight() {
      return false;
   }
}
