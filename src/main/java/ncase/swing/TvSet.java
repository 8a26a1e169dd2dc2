/*
 * A Swing component that stacks three layers over the same area: a cursor overlay on top, an
 * annotation overlay, and an image layer at the back that holds TvObject viewers in a grid. Mouse,
 * key and wheel input on the image layer selects viewers and, depending on dragMode, creates or
 * feeds interactive cursors (zoom, pan, window/level), adds annotations, steps slices or swaps
 * viewers. Right clicks build a context menu whose items send lowercase action commands back to
 * actionPerformed, which dispatches zoom, pan, save, cine, layout and view changes. One Swing
 * Timer drives cine playback for every viewer and is started or stopped as viewers become active.
 * The selection is kept as two parallel arrays, the TvObjects and their indices, so custom
 * serialization can rebuild the transient object array from the saved indices.
 */
package ncase.swing;

import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.LayoutManager;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.RandomAccessFile;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.MenuElement;
import javax.swing.RepaintManager;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.AncestorEvent;
import javax.swing.event.AncestorListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.DataFile;
import ncase.util.DialogGenerator;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;
import ncase.util.SendToListener;
import ncase.util.WindowPreset;

/**
 * Acts as the listener and generator for its own layers, cursors and menus, so most interface
 * methods here are callbacks from child components rather than public entry points.
 */
public class TvSet extends JComponent implements MouseListener, MouseMotionListener, ActionListener, Runnable, 
   OverlayObjectGenerator, OverlayObjectListener, PopupMenuListener, AncestorListener, KeyListener, CineMaker, 
      Repaintable, TvMenuGenerator, DialogGenerator, Serializable, FocusListener, ScrollWheelListener
{
   /**
    * Layer indices into layers; Swing paints lower child indices on top, and getTvLayer inserts
    * layers so CURSORS stays above OVERLAY, which stays above IMAGE. getTvLayer reduces any index
    * modulo MAXLAYERS, so 3 selects the cursor layer.
    */
   public static final int MAXLAYERS = 3, CURSORS = 0, OVERLAY = 1, IMAGE = 2;
   /**
    * Values of dragMode, set by menu commands, setDragMode or setRearrangeMode and read by the
    * mouse handlers to decide what a press, drag or release does.
    */
   public static final int DRAG_OFF = 0, DRAG_WINDOW = 1, DRAG_ZOOM = 2, DRAG_PAN = 3, DRAG_REARRANGE = 4, DRAG_ANNO = 5, SELECT_POINT = 6, DRAG_MEASURE = 7, DRAG_SLICE = 8;
   
   /**
    * With DRAG_OFF, mouseDragged skips all mode branches and only forwards the drag to any
    * existing cursors.
    */
   private int dragMode = DRAG_OFF;
   /**
    * For DRAG_ANNO and DRAG_MEASURE this names the annotation shape passed to addAnnotation; for
    * SELECT_POINT, "Series" or "Image" picks what selectSubset toggles.
    */
   private String subType = "Point";
   /**
    * Arguments to doMirror; any value other than MIRROR_X mirrors vertically.
    */
   public static final int MIRROR_X = 0, MIRROR_Y = 1;
   /**
    * When set, mouseWheelMoved passes every wheel event to it and does no slice stepping of its
    * own.
    */
   private ScrollWheelListener wheelListener;
   
   /*
   ------------------------
   SERIALIZATION
   ------------------------
   */
   private void writeObject(ObjectOutputStream out) throws IOException {
      // Writes the non-transient fields, then each layer follows on its own so readObject can read
      // exactly MAXLAYERS objects back in the same order.
      out.defaultWriteObject();
      // Null layers are written too, keeping the count fixed at MAXLAYERS for the reader.
      for(int i=0; i<MAXLAYERS; i++)
         out.writeObject(layers[i]);
   }
   
   /**
    * Rebuilds the transient state: the menu list, the layers, the selection array from
    * selectionIndex, and each cursor's client list.
    */
   private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException{
      in.defaultReadObject();
      // visibleMenus is transient and would otherwise be null; actionPerformed calls isEmpty on it
      // for every timer tick.
      visibleMenus = new Vector();
      Component c;
      // Replaces whatever array default reading restored with the layers read one by one below.
      layers = new JComponent[MAXLAYERS];
      for(int i=0; i<MAXLAYERS; i++)
      { c = (Component) in.readObject();
         // A null layer stays null; getTvLayer creates it again on first use.
         if(c!=null)
            layers[i] = (JComponent) c;
      }
      
      // fix up the selection
      JComponent p = getTvLayer(IMAGE); // list
      // Reset before the rebuild so a failure leaves no stale array.
      currentSelection = null;
      Component t;
      try
      { int i=0;
         // The selection array is sized from the serialized indices; if selectionIndex is null
         // this line throws and control goes straight to the cursor fix-up with a null selection.
         currentSelection = new TvObject[selectionIndex.length];
         // The loop never ends normally: reading past the end of selectionIndex throws, and the
         // catch block below is the usual continuation.
         while(true){
            // Each saved index is used as a child position in the image layer to find the selected
            // viewer again.
            t = p.getComponent(selectionIndex[i]);
            // A child that is not a TvObject leaves a null slot in the rebuilt selection.
            if(t instanceof TvObject) 
               currentSelection[i] = (TvObject) t;
            i++;
         }
      } catch(Exception e)
      { try
         { int i=0;
            while(true){
               t = getTvCursor(i++);
               ((TvCursor) t).setClients(currentSelection);
            }
         }catch(Exception exc) {}
      }
   }
   
   /**
    * Returns the n-th cursor on the cursor layer counting from 0 and skipping Crosshairs, or null
    * when there are fewer. With children [Crosshair, TvZoom], getTvCursor(0) returns the TvZoom;
    * callers passing CURSORS (0) therefore get the first real cursor.
    */
   private TvCursor getTvCursor(int n){
      if(layers[CURSORS]!=null)// crosshairs are not counted
      { TvOverlay o = (TvOverlay) layers[CURSORS];
         int count=0;
         int l = o.getComponentCount();
         for(int i=0; i<l; i++){
            // Every child of the cursor layer is cast to TvCursor before the crosshair test.
            TvCursor cursor = (TvCursor) o.getComponent(i);
            if(!(cursor instanceof Crosshair)){
               if(n==count)
                  return cursor;
               count++;
            }
         }
      }
      return null;
   }
   /*
      ################    designated layers
         0 = cursor   topmost
         1 = overlay  middle
         2 = TV       backmost
   */
   private JComponent[] layers;
   
   /**
    * Static, so label numbers keep rising across every TvSet in the JVM, not per set.
    */
   private static int labelNumber = 1;
   
   /* current annotations */
   private int colorIndex = 0;

   /**
    * When true, addAnnotation takes the pane's next overlay colour instead of the stored
    * colorIndex.
    */
   private boolean autoCycleOverlayColors;
   
   /* double click prefs  */
   private boolean dcColourbar = false;
   private boolean dcRearrange = false;
   private boolean dcMaximise = false;
   private boolean dcFullscreen = false;
   /**
    * Chooses what a fullscreen double click hands to the listener: the whole viewer when true, the
    * single pane under the pointer when false.
    */
   private boolean fullscreenSeries = false;
   
   /* right mouse press */
   private transient JPopupMenu menu;
   /**
    * When non-null, a right click shows this menu instead of building one with makeMenu or
    * menuMaker.
    */
   private transient JPopupMenu clientMenu;
   /**
    * Optional menu builder used on right click in place of this class's own makeMenu.
    */
   private transient TvMenuGenerator menuMaker;
   /**
    * Switches read by makeMenu to leave out the rotate submenu, the cine menu and, through
    * getReformatAllowed, the image layout item.
    */
   private boolean rotateEnabled = true,
      frameFormatEnabled = true, cineMenuEnabled = true;
      
   /* 'send to' menu provider */
   private SendToListener sendToListener = null;
   
   /* color bar - the same for all TVs - colorMap colour bar */
   private transient ColorBarContainer bar;
   
   /* interaction */
   private int xo, yo;
   /* pointer interaction  */
   private int incY, incX, threshX, threshY;
   private boolean PointerInteractionHiLo,  PointerInteractionReverse;
   
   /**
    * The pane found under the last context-menu click; setMatrix un-maximizes it after a layout
    * change.
    */
   private transient TvObject currentPane;
   /**
    * The viewer under the last single press, or null after a double click or a dialog;
    * mouseReleased uses it as the source of a rearrange swap.
    */
   protected transient TvObject dragStart;

   /**
   Receives selection, cine and drag mode notifications.
   **/
   private transient TvSetListener listener;

   /*------------------------------------------------------------------------
                     Selection routines
   ------------------------------------------------------------------------*/
   
   /** selection
   **/
   private transient TvObject layoutManager, currentSelection[],
      tempSelection[], lastSelection;
   
   /**
    * Kept parallel to currentSelection (same length, entry i holds getIndex() of selection i) and
    * serialized, because the object array is transient.
    */
   private int[] selectionIndex;
   transient private Boolean lock = new Boolean(false);
   
   public TvSet(){
      super();
      // OverlayLayout gives every layer the full bounds of this component, so all three share one
      // coordinate space.
      setLayout(new OverlayLayout());
      layers = new JComponent[MAXLAYERS];
      
      // load this object's preferences
      colorIndex = NCaseUI.getInteger("Tv.annotationColorIndex");
      // Each pointer-interaction value falls back to the given default (4 or 5) when the
      // preference is absent.
      incY = NCaseUI.getInteger("Tv.pointerInteractionIncA",4);
      incX = NCaseUI.getInteger("Tv.pointerInteractionIncB",4);
      threshX = NCaseUI.getInteger("Tv.pointerInteractionThreshX",5);
      threshY = NCaseUI.getInteger("Tv.pointerInteractionThreshY",5);
      PointerInteractionHiLo = true;
      PointerInteractionReverse = false;
      
      /* load double click preferences */
      dcColourbar = false;
      dcRearrange = false;
      dcMaximise = false;
      dcFullscreen = false;
      
      /* user preference for double click behaviour  */
      String doubleClick = NCaseUI.getString("Tv.doubleClick","fullscreen");
      
      fullscreenSeries = NCaseUI.getBoolean("Fullscreen.series");
      // Both spellings of colour bar and of maximise are accepted, compared ignoring case.
      if(doubleClick.equalsIgnoreCase("colorbar") || doubleClick.equalsIgnoreCase("colourbar"))
         dcColourbar = true;
      else if(doubleClick.equalsIgnoreCase("rearrange"))
         dcRearrange = true;
      else if(doubleClick.equalsIgnoreCase("fullscreen"))
         dcFullscreen = true;
      else if(doubleClick.equalsIgnoreCase("maximise") || doubleClick.equalsIgnoreCase("maximize"))
         dcMaximise = true;
      
      autoCycleOverlayColors = true;
      
      // Not opaque, so nothing is painted behind the layers by this component itself.
      setOpaque(false);
      setBackground(Color.black);
      setForeground(Color.black);
      addAncestorListener(this);
      // Key events are enabled and handled here so arrow keys and window preset keys work once
      // requestFocus in mousePressed gives this component focus.
      enableEvents(AWTEvent.KEY_EVENT_MASK | AWTEvent.INPUT_METHOD_EVENT_MASK);
      addKeyListener(this);
      addFocusListener(this);
      // The wheel adaptor is loaded by name through reflection so the class is only linked on a
      // JVM that has mouse wheel events; any failure just prints and leaves the wheel unsupported.
      if(NCaseUI.jvmIsAtLeast(1.4))
      {
         try{
            ScrollWheelAdaptor adaptor =(ScrollWheelAdaptor) Class.forName("ncase.swing.ScrollWheelAdaptor").newInstance();
            adaptor.addListener(this);
         }catch(Exception e){System.out.println("No MouseWheel:"+e);}  
      }
      else System.out.println("Warning: MouseWheel is only supported from Java 1.4");
   }
   
   public void focusGained(FocusEvent e) {
   }
   public void focusLost(FocusEvent e) {
   }

   
   /*------------------------------------------------------------------------
                     Interesting routines
   
      This section of code contains the logic for maintaining the list
      of currently 'selected' TVs as well as the list of currently
      active cursors.
      
   ------------------------------------------------------------------------*/
   
   public void addSetListener(TvSetListener listener){
      // Only one listener is held; a later call replaces the earlier one.
      this.listener = listener;
   }

   public void addWheelListener(ScrollWheelListener listener){
      // A later call replaces the earlier listener; passing null restores the built-in wheel
      // stepping.
      this.wheelListener = listener;
   }
   
   /**
   Attach a central manager for this TvObject
   **/
   public void setLayoutManager(TvObject layoutManager){
      this.layoutManager = layoutManager;
   }
   
   /**
   We can remove the rotate menu item
   **/
   public void setRotateEnabled(boolean rotateEnabled) {
      this.rotateEnabled = rotateEnabled;
   }
   
   /**
   We can remove the cine menu
   **/
   public void setCineMenuEnabled(boolean cineMenuEnabled) {
      this.cineMenuEnabled = cineMenuEnabled;
   }

   /**
   We can remove the image layout menu item
   **/
   public void setReformatEnabled(boolean frameFormatEnabled) {
      this.frameFormatEnabled = frameFormatEnabled;
   }

   /**
    * All three must hold: reformat enabled, cine not running on the object, and at least one
    * image.
    */
   public boolean getReformatAllowed(TvObject anObject){
      return frameFormatEnabled && !anObject.getCineActive() 
         && anObject.getNumberOfImages()>0;
   }

   /**
   Handles cine timer ticks and popup menu commands.
   **/
   public void actionPerformed(ActionEvent e)
   {  
      // A tick is skipped while input has throttled cine, while this component is hidden, or while
      // any tracked popup menu is open, so menus stay responsive.
      if(e.getSource() instanceof Timer)
      {  if(NCaseUI.isThrottled()) return;
         if(isShowing())
         {  if(menu!=null && menu.isShowing()) return; // no cine while viewing menus
            if(!visibleMenus.isEmpty()) return;
            // A failing step stops the shared timer, halting cine for every viewer, not just the
            // one that failed.
            try{doNextCineStep();}
            catch(Exception ee){System.out.println("TvSet: step cine failed"); ee.printStackTrace(); stopCineTimer();}
         }
      }
      else
      {
         // Commands built by tvMenuItem are lowercased there, which is why every comparison below
         // uses lowercase text.
         JComponent source = (JComponent) e.getSource();
         String cmd = e.getActionCommand();
         TvObject whichTv = (TvObject) source.getClientProperty("TvObject");
         Point location = (Point) source.getClientProperty("Point");
         // Maximize first makes the target the only selection so later selection-wide commands act
         // on it alone.
         if("maximize".equals(cmd)){ setSelection(whichTv, null); doMaximize(whichTv, true);}
         else 
         if("minimize".equals(cmd)) doMaximize(whichTv, false);
         else 
         if("addcolorbar".equals(cmd) ) showColorBar(whichTv, true);
         else 
         if("analyzeimagecontents".equals(cmd)) {
            try {
               Tv tv = (Tv)whichTv;
               Component tvPane = tv.getTvComponent().getComponentAt(location.x, location.y);
               int pageNumber = 0;
               if(tvPane instanceof TvPane){
                  // Maps the clicked pane to the pane showing the current cine frame: pane index
                  // 2, cine frame 3 and 4 panes give (2+3)%4 = 1, and pane 1's own index becomes
                  // the page number.
                  pageNumber = (((TvPane)tvPane).getIndex() + tv.getCineFrame())%tv.getNumPanes();
                  pageNumber = ((TvPane)tv.getTvComponent().getComponent(pageNumber)).getIndex();
               }
               // Any failure here, such as a point outside a pane or a viewer that is not a Tv, is
               // traced and the dialog is not shown.
               doFileAnalysis(tv.getDataFile(), pageNumber);
            } catch(Exception e1) {
               NCaseUI.trace("TvSet", "File analysis Exception="+e1, 2);
               e1.printStackTrace();
            }
         }
         else 
         if("removecolorbar".equals(cmd) ) showColorBar(whichTv, false);
         else 
         if(cmd.startsWith("overlay=")) { addAnnotation(whichTv, location, cmd.substring(8), false); getTvLayer(OVERLAY).invalidate(); whichTv.repaint();}
         else 
         if(cmd.startsWith("measure=")) { addAnnotation(whichTv, location, cmd.substring(8), true); getTvLayer(OVERLAY).invalidate(); whichTv.repaint();}
         else 
         if(cmd.startsWith("save=")) saveTv(whichTv, location, cmd.substring(5));
         else 
         if(cmd.startsWith("rotate=")) doRotate(whichTv, location, cmd.substring(7));
         else 
         if(cmd.startsWith("reset")) {whichTv.setZoom(1.0, new Point(0,0)); whichTv.setPan(new Point(0,0));}
         else 
         if(cmd.startsWith("uncrop")) ((TvObject)whichTv).setAutoCrop(false);
         else 
         if(cmd.startsWith("crop")) ((TvObject)whichTv).setAutoCrop(true);
         else 
         if(cmd.startsWith("zoom=")){ 
         	// The drag mode is switched before the zoom is applied so that later drags on any
         	// viewer keep zooming through mouseDragged.
         	dragMode = DRAG_ZOOM;
         	if(listener!=null) listener.setDragAction(DRAG_ZOOM);
         	doZoom(whichTv, location, cmd.substring(5));
         }
         else 
         if(cmd.startsWith("cine=")) { doCineOption(whichTv, location, cmd.substring(5));}
         else 
         if(cmd.startsWith("pan")) {
         	// Switches later drags to panning and tells the listener, then installs a pan cursor
         	// on this viewer.
         	dragMode = DRAG_PAN;
         	if(listener!=null) listener.setDragAction(DRAG_PAN);
         	doPan(whichTv);
         }
         else 
         if(cmd.startsWith("window")) {
         	// Switches later drags to window/level adjustment and installs a LUT cursor.
         	dragMode = DRAG_WINDOW;
         	if(listener!=null) listener.setDragAction(DRAG_WINDOW);
         	doVariableLut(whichTv);
         }
         else 
         if(cmd.startsWith("interpolation")) {
            // interpolation commands are ignored
         }
			else
			if(cmd.startsWith("setmatrix")){ setMatrix(whichTv); }
			else
			if(cmd.startsWith("screenformat")){ screenFormat(whichTv); }
          else
          if(cmd.startsWith("view.")){ showDetails(cmd.substring(5)); }
      }
   }
   
   /**
    * Applies one view toggle to the selection, or, when nothing is selected, selects every viewer
    * first and applies it to all. Boolean.valueOf yields true only for "true" in any case, so any
    * other text after '=' hides the item.
    */
   public void showDetails(String cmd){
      int equals = cmd.indexOf("=");
      boolean b = (Boolean.valueOf(cmd.substring(equals+1))).booleanValue();
      TvObject o[] = getSelection();
      if(o==null) o = selectAll();
      for(int i=0; i<o.length; i++){
         // The prefix picks the detail kind: "patientdetails=false" hides patient details on every
         // target.
         if(cmd.startsWith("patient")) o[i].setPatientDetailsVisible(b);
         else if(cmd.startsWith("study")) o[i].setStudyDetailsVisible(b);
         else if(cmd.startsWith("image")) o[i].setImageDetailsVisible(b);
         else if(cmd.startsWith("associated")) o[i].setAssociatedDataVisible(b);
      }
   }
   
   /**
   Show the header analysis dialog for a file.
   @param f - the file to analyse
   @param pageNumber - the frame used for non-indexed keys
   of multi-frame files
   **/
   private void doFileAnalysis(DataFile f, int pageNumber) {
      // For a multi-frame file (third dimension above 1) the chosen frame supplies values for keys
      // that are not indexed per frame.
      if(f.dimension[2] > 1)
         f.setDefaultsForNonIndexedKeys(pageNumber);           
      Frame fr = getParentFrame(this);
      FileAnalyzerDialog fa = new FileAnalyzerDialog(fr, f);
      // Centres the dialog over this component: size 800x600 and dialog 400x300 give local point
      // (200,150), then converted to screen coordinates.
      Rectangle b = new Rectangle(getSize());
      Point p = new Point(b.x + b.width/2 - fa.getPreferredSize().width/2,
                     b.y + b.height/2 - fa.getPreferredSize().height/2);
      SwingUtilities.convertPointToScreen(p, this);
      fa.setLocation(p);
      // Remembered so collapseDialog can hide it when the user turns to something else.
      lastDialog = fa;
      fa.setVisible(true);
   }
   
   /**
    * Renders the content of the nearest ImageDisplay ancestor, asks for a file with a chooser
    * filtered to one format, and writes JPEG, AVI or DICOM according to the prefix of cmd.
    */
   private void saveTv(TvObject whichTv, Point location, String cmd) {
         // save the Tv to file 
      Hdr hdr = null;
      Image i = null;
      Component c = this;
      // Walks up the parents until an ImageDisplay is found; with none, nothing is rendered and
      // the method returns early.
      while((c = c.getParent())!= null)
        if(c instanceof ImageDisplay) {
           Dimension rExt = c.getSize();
           // The image is rendered at the ancestor's current size, so the saved picture matches
           // what is on screen.
           i = ((ImageDisplay)c).getRendered(true, true, true, true, rExt.width, rExt.height);
           hdr = ((ImageDisplay)c).getStudyDetails();
           break;
        }
      if(i == null) {System.out.println("TvSet.saveTv() no content !"); return;}
      // The chooser is created once and reused so it remembers its directory; on reuse the old
      // filters are dropped so only the current format's filter shows.
      if(jfc == null) {
         jfc = new JFileChooser(NCaseUI.getLocalSavePath());
         jfc.setPreferredSize(new Dimension(480,380));
      } else 
         jfc.resetChoosableFileFilters();   
      ImageFileFilter iFilter = new ImageFileFilter();
      String suffix = "dcm";
      String desc = "DICOM (*.dcm)";
      // DICOM is the default; the DICOM options panel is removed for JPEG and AVI and created on
      // demand when DICOM is chosen without one.
      if(cmd.startsWith("Save JPeg")) {
         suffix = "jpg";
         desc = "JPEG (*.jpg)";
         if(jfc.getAccessory() != null)
            jfc.setAccessory(null);
      } else if(cmd.startsWith("Save AVI")) {
         suffix = "avi";
         desc = "AVI (*.avi)";
         if(jfc.getAccessory() != null)
            jfc.setAccessory(null);
      } else if(jfc.getAccessory() == null)
         jfc.setAccessory(new DicomFileAttributes(this));
      
      iFilter.addExtension(suffix);
      iFilter.setDescription(desc);
      jfc.addChoosableFileFilter(iFilter);
      jfc.setFileHidingEnabled(false);
      
      int choice = jfc.showSaveDialog(getParentFrame(this));
      if(choice == JFileChooser.APPROVE_OPTION) {
         File f = jfc.getSelectedFile();
         File dir = jfc.getCurrentDirectory();
         if(f != null) {
            String ext = f.getName();
            // The suffix is appended when the name lacks it, so "scan" becomes "scan.jpg"; the
            // check is case-sensitive.
            if(!ext.endsWith("."+suffix))
               ext = ext+"."+suffix;
            // The chosen directory becomes the default save path for later saves.
            NCaseUI.setLocalSavePath(dir.getAbsolutePath());
            String fileName = dir.getAbsolutePath()+NCaseUI.getFileSeparator()+ext;
            if(suffix.equals("jpg")) {
               try {
                   // The rendered image is cast to BufferedImage and encoded at quality 1.0.
                   byte[] jp = JPegDataFile.createJPeg((BufferedImage)i, 1.0);
                   RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
                   raf.write(jp);
                   // Truncating to the written length stops bytes from a longer existing file
                   // surviving past the new content.
                   raf.setLength(jp.length);
                  raf.close();
               } catch(Exception e) {
                  System.out.println("TvSet.tvSave JPG: "+e);
                  e.printStackTrace();
               }
            } else if(suffix.equals("avi")) {
               // Only cineable viewers can be written as AVI; others are traced and skipped.
               if(((Tv)whichTv).getCineable()) {
                  boolean wasCine = ((Tv)whichTv).getCineActive();
                  // Cine is stopped and the layout forced to 1x1 so each frame renders alone; the
                  // old layout and cine state are restored after rendering.
                  if(wasCine) {
                     doCineOption(whichTv, location, "Stop");
                   }
                   Dimension oldFormat = ((Tv)whichTv).getLayoutManager().getFormat();
                   ((Tv)whichTv).setMatrix(1, 1);
                  TvAviRenderer tar = null;
                  try {
                     TvOverlay tvoverlay = (TvOverlay)layers[OVERLAY];
                     tar = new TvAviRenderer((Tv)whichTv, tvoverlay, fileName, 10);
                     // A false result from either step is turned into an exception so both
                     // failures share the trace below, while the layout restore still runs.
                     if(!tar.init()) throw new Exception("AVI Render Exception");
                     if(!tar.processImages())throw new Exception("AVI Render Exception");
                  } catch(Exception ie) {
                     NCaseUI.trace("TvSet", "AVI Render failer\n"+tar, 2);      
                  }
                  ((Tv)whichTv).setMatrix(oldFormat.height, oldFormat.width);
                  if(wasCine) {
                     doCineOption(whichTv, location, "Start");
                  } else {
                     doCineOption(whichTv, location, "Stop");
                  }
                  repaint();
               } else {
                  NCaseUI.trace("TvSet", "Attempt to render a non-cineable file", 2);
               }
            } else {
               // DICOM options come from the chooser's accessory panel, which the branch above
               // guarantees exists for this format.
               DicomFileAttributes attr = (DicomFileAttributes)jfc.getAccessory();
               boolean part10 = attr.getPart10();
               boolean rgb = attr.getRGB();
               boolean explicit = attr.getExplicit();
               boolean bigEndian = attr.getBigEndian();
               String transferSyntax = attr.getTransferSyntax();
               boolean anonymize = attr.getAnonymized();
               Hdr anonHdr = null;
               // Anonymizing builds a header with the entered name and, unless the ID field reads
               // "UNCHANGED" in any case, the entered ID; when a study header exists, hdr.copy is
               // called with it.
               if(anonymize) {
                  anonHdr = new Hdr();
                  anonHdr.put("name", attr.getPatientName());
                  String id = attr.getPatientId();
                  if(!"UNCHANGED".equalsIgnoreCase(id))
                     anonHdr.put("patient id", id);
                  if(hdr != null)
                     hdr.copy(anonHdr);
               } else
                  anonHdr = hdr;
               try {
                  
                  DicomFile dcm = null;
                  // An RGB screen grab encodes the rendered picture; otherwise the viewer's data
                  // file is used, wrapped in a new DicomFile when it is not one already.
                  if(rgb) 
                     dcm = new DicomFile(i, hdr);
                  else {
                     DataFile dataFile = ((Tv)whichTv).getDataFile();
                     if(!(dataFile instanceof DicomFile))
                        dcm = new DicomFile(dataFile);
                     else
                        dcm = (DicomFile)dataFile;
                  }
                  if(anonymize)
                     dcm.anonymize(anonHdr);
                  dcm.setTransferSyntax(transferSyntax);
                  // Written with the anonymized header when anonymizing, otherwise with the study
                  // header, which may be null.
                  saveDicomFile(fileName, dcm, anonHdr, part10, explicit, bigEndian);
                  
               } catch(Exception e) {
                  System.out.println("TvSet.tvSave DICOM: "+e);
                  e.printStackTrace();
               }
            }
         } 
      }
      
   }
   
   /**
    * Updates the object from the header, serializes it with the chosen part 10, explicit and
    * endian flags, and writes it, truncating any longer old file.
    */
   private void saveDicomFile(String fileName, DicomFile dcm, Hdr hdr, boolean part10, boolean explicit, boolean bigEndian) throws IOException {
      RandomAccessFile raf = new RandomAccessFile(fileName, "rw");
      dcm.updateIOD(hdr);
      byte[] bytes = dcm.serializeIOD(part10, explicit, bigEndian);
      raf.write(bytes);
      raf.setLength(bytes.length);
      raf.close(); 
   }
   
   /**
    * Adds one annotation at a point given relative to the viewer: the point is made relative to
    * the clicked pane, and the object is attached to the pane that shows the current cine frame
    * there. Only Tv viewers are annotated.
    */
   private void addAnnotation(TvObject whichTv, Point location, String what, boolean isMeasure) {
      if(!(whichTv instanceof Tv)) return;
      Tv tv = (Tv)whichTv;
      TvPane tvPane = (TvPane)tv.getTvComponent().getComponentAt(location.x, location.y);
      Point tvPaneLocation = tvPane.getLocation();
      // The caller's Point is changed in place to pane-relative coordinates.
      location.x = location.x - tvPaneLocation.x;
      location.y = location.y - tvPaneLocation.y;
      // Same mapping as in actionPerformed: pane index plus cine frame, wrapped by pane count.
      int cfIndex = (tvPane.getIndex() + tv.getCineFrame())%tv.getNumPanes();
      // the pane holding the frame currently shown at the clicked position
      TvPane cfPane = (TvPane)tv.getTvComponent().getComponent(cfIndex);
      // set the overlay
      String labString = NCaseUI.getTranslation("Label");
      // Labels read like the translated "Label" followed by the running number and "...", for
      // example "Label3...".
      labString +=  String.valueOf(labelNumber)+"...";
      labelNumber++;
      int cInd = colorIndex;
      //Should the annotation be one-shot or multiple ? Default = true;
      if(NCaseUI.getBoolean("tv.oneShotMeasurements", true)) {
         // get any pointers and remove them at this point.
         TvOverlay tvoverlay = (TvOverlay)getTvLayer(OVERLAY);
         for(int i = 0; i < tvoverlay.getComponentCount(); i++) {
            Component c = tvoverlay.getComponent(i);
            if(c instanceof OverlayPointer) {
               ((OverlayPointer)c).delete();
            }
         }
      }
      // With auto-cycling each new annotation takes the pane's next overlay colour, otherwise the
      // stored colorIndex.
      if(autoCycleOverlayColors) 
         cInd = cfPane.getNextOverlayColor(); 
      OverlayObject oo;
      // Shape names are compared ignoring case; any unmatched name, including "Box", gives a box.
      if("Point".equalsIgnoreCase(what)) {
         oo = new OverlayPointer(cfPane, cInd, labString, location.x, location.y, 1);
      } else if("Line".equalsIgnoreCase(what)) {
         oo = new OverlayPointer(cfPane, cInd, labString, location.x, location.y, 1);
         ((OverlayPointer)oo).setLineMode(true);
      } else if("Label".equalsIgnoreCase(what)) {
         oo = new OverlayObject(cfPane, cInd, labString, -1, -1, 7);
      } else if("Circle".equalsIgnoreCase(what)) {
            oo = new OverlayCircle(cfPane, cInd, labString, location.x, location.y, 1);
      } else if("Angle".equalsIgnoreCase(what)) {
         oo = new OverlayAngle(cfPane, cInd, labString, location.x, location.y, 1);   
      } else {
         oo = new OverlayBox(cfPane, cInd, labString, location.x, location.y, 1);
      }
      oo.setDicomAssociation("[0x2040][0x0090]");
      // Measurement display is switched on only for the measure commands and DRAG_MEASURE presses.
      if(isMeasure) {
         oo.setMeasurementsVisible(isMeasure);
      }
      addOO(cfPane, oo, location, what);
      // When the clicked pane shows another pane's frame, the owning pane's objects are shown on
      // the clicked pane as a temporary overlay and re-parented on the overlay layer, and the new
      // object is placed relative to the clicked pane's data bounds.
      if(cfPane != tvPane) { 
         OverlayObject[] ooo = cfPane.getOwnedOverlayObjects(); 
         tvPane.setTemporaryOverlay(ooo);
         TvOverlay ov = (TvOverlay)getTvLayer(OVERLAY);
         ov.reParent(tvPane, ooo);
         double xfrac, yfrac;
         xfrac = yfrac = 0.5;
         Rectangle bounds = tvPane.getDataBounds();
         try {
            // Fractions within the data bounds: point (150,100) in bounds (50,0,200,400) gives 0.5
            // and 0.25. The catch only covers null bounds; a zero width or height gives infinity
            // or NaN rather than an exception.
            xfrac = (location.x - bounds.x) / (double)bounds.width;
            yfrac = (location.y - bounds.y) / (double)bounds.height;
         } catch(Exception ex) {}
         oo.setLocation(xfrac, yfrac);
      }
   }


   /**
    * Marks the object as a movable annotation, gives it the overlay colours, places it by fraction
    * of the pane's data bounds (centre by default) and adds it to the pane.
    */
   private void addOO(TvObject tvPane, OverlayObject oo, Point location, String what) {
      oo.setIsMoveable(true);
      oo.setIsAnnotation(true);
      // set the colormap of the object to the containers local color bar
      Color[] colourMap;
      // The shared colour bar wins when set; otherwise the pane must be a TvWindow with its own
      // colour bar.
      if(bar==null) colourMap = ((TvWindow)tvPane).getColorBar().getOverlayColors();
      else colourMap = bar.getOverlayColors();
      oo.setColorMap(colourMap);
      double xfrac, yfrac;
      xfrac = yfrac = 0.5;
      Rectangle bounds = tvPane.getDataBounds();
      try {
         xfrac = (location.x - bounds.x) / (double)bounds.width;
         yfrac = (location.y - bounds.y) / (double)bounds.height;
      } catch(Exception ex) {}
      // The object is sized to its preferred size after being placed by fraction.
      Dimension d = oo.getPreferredSize();
      oo.setLocation(xfrac, yfrac);
      oo.setSize(d.width, d.height);
      tvPane.addOverlayObject(oo);
   }
   
   public void addOverlayObject(JComponent o){
      
   }
   public void addOverlayObjectListener(OverlayObjectListener listenerB){
      
   }
   
   /**
    * Once this set joins a hierarchy it hooks the popup menu of the selected tab, so open menus
    * can pause cine.
    */
   public void ancestorAdded(AncestorEvent e){
      listenForPopupMenus();
   }
   
   public void ancestorMoved(AncestorEvent e){}
   public void ancestorRemoved(AncestorEvent e){}
   
   /**
    * True as soon as one child of the image layer is a TvObject with cine active; reading past the
    * last child throws, which ends the scan with false.
    */
   public boolean anyCineActive(){
      JComponent p = getTvLayer(IMAGE); // list
      
      try
      { int i=0;
         Component c;
         while(true){
            c = p.getComponent(i++);
            if(c instanceof TvObject){
               if(((TvObject) c).getCineActive())
                  return true;
            }
         }
      } catch(Exception e)
      {}
      
      return false;
   }
   
   /**
   Accessor
   */
   public boolean cineTimerActive(){
      // The timer field is non-null exactly while the timer is running, because stopCineTimer
      // nulls it.
      return cineTimer!=null;
   }
   
   
   /**
   Remove all cursors
   */
   public void clearCursors(){
      TvOverlay o = (TvOverlay) getTvLayer(0);
      int l = o.getComponentCount();
      for(int i=l-1; i>=0; i--){
         Component c = o.getComponent(i);
         if(!(c instanceof Crosshair))
            if(c instanceof TvCursor)
               o.remove(c);
      }
      
      // Turns off window highlighting on every viewer, since any LUT cursor that set it is gone.
      setWindowSelection(false);
      if(l>0){
         showCursorActive(false);
         repaint();
      }
   }
   
   /**
    * Stops cine, disposes every layer and its viewers, and drops all references; the set cannot be
    * used afterwards because layers is null.
    */
   public synchronized void dispose(){
      stopCineTimer();

      try{
         // The loop has no upper bound: indexing past MAXLAYERS throws and the empty catch ends
         // it.
         for(int i=0; true; i++){
            if(layers[i]==null) continue;
            if(layers[i] instanceof TvOverlay)
               ((TvOverlay)layers[i]).dispose();
            else
            {  JComponent c = layers[i];
					int l = c.getComponentCount();
					Component c2;
					for(int j=0; j<l; j++)
					{  c2 = c.getComponent(j);
						if(c2 instanceof TvObject)
							((TvObject)c2).dispose();
					}
				}
				
				// Each layer is emptied and its slot cleared before moving on.
				layers[i].removeAll();
				layers[i] = null;
         }
      }catch(Exception e){}
      
      removeAll();

      layers = null;
      menu = null;
		clientMenu = null;
      // The popup listener added by listenForPopupMenus is removed so the tab menu holds no
      // reference to this set.
      if(tabMenu != null) tabMenu.removePopupMenuListener(this);
      tabMenu = null;
      menuMaker = null;
      bar = null;
      listener = null;
      layoutManager = null;
      currentSelection = null;
      tempSelection = null;
      currentPane = null;
      dragStart = null;
      visibleMenus = null;
      jfc = null;
   }
   
   /**
   find out what the cine controller dialog wants to do
   */
   public void doCineOption(Object t, Point L, String cmd){
      if(!(t instanceof TvObject)) return;
      
      TvObject obj = (TvObject) t;
      
      
      Tv tv = null;
      TvWindow tvWindow = null;
      int scrollableIndex = -1;
      
      // tv and tvWindow stay null for a plain TvObject.
      if(obj instanceof Tv)
      {
         tv = (Tv) obj;
      }
      
      if(tv != null){
         tvWindow = (TvWindow) tv;
         tv.getPages();
      }
      
         
      // Start, Reverse and SeeSaw share one path: the first letter R picks reverse, the prefix
      // "See" turns on back-and-forth play, anything else plays forward once per loop.
      if(cmd.startsWith("Start") ||
          cmd.startsWith("Reverse")||
           cmd.startsWith("SeeSaw"))
      {  obj.setCineActive(false);
         // When auto options are allowed and the preference (default true) says so, the pane under
         // L is maximized while playing.
         if(tv.getAutoOptionsAllowed()){
            if(NCaseUI.getBoolean("Tv.autoMaximizeCine", true))
               doFrameMaximize(obj, L, true);
            scrollableIndex = -1;
         }
         // The frame scrollbar is disabled during playback so it cannot fight the cine frame.
         if(tvWindow != null)
            tvWindow.setScrollbarEnabled(false);
         
         if(cmd.startsWith("R")) // Reverse
            obj.setCineDirection(TvObject.CINE_REVERSE);
         else
            obj.setCineDirection(TvObject.CINE_FORWARD);

         if(cmd.startsWith("See")) // SeeSaw
           obj.setCineYoYo(true);
         else
           obj.setCineYoYo(false);
         
         obj.setCineActive(true);
         
      }
      else
      if(cmd.equals("Stop"))
      {  obj.setCineActive(false);
         if(tv.getAutoOptionsAllowed()){
            if(NCaseUI.getBoolean("Tv.autoMaximizeCine", true))
               doFrameMaximize(obj, L, false);
            scrollableIndex = -1;
         }
         
         
         // On stop, the scrollbar comes back only if the viewer has scrollable frames, and the
         // controller dialog is closed and released.
         int count = tv.getScrollableCount();
         if(tvWindow != null && count > 0)
            tvWindow.setScrollbarEnabled(true);
         if(cineDialog!=null){
            cineDialog.setVisible(false);
            cineDialog.dispose();
            cineDialog = null;
         }
      }
      else
      if(cmd.equals("Control"))
      {  if(cineDialog==null || cineDialog.isDisposed()){
            // add the dialog to the frame.
            cineDialog = new CineController(getParentFrame(this), obj, L, this);
            Rectangle b = new Rectangle(getSize());
            Point p = new Point(b.x + b.width/2 - cineDialog.getPreferredSize().width/2,
                           b.y + b.height/2 - cineDialog.getPreferredSize().height/2);
            SwingUtilities.convertPointToScreen(p, this);
            cineDialog.setLocation(p);
         }else{
            cineDialog.setTarget(obj);
         }
         // The dialog is synced to the object's speed, play state and direction before it is
         // shown.
         cineDialog.setCineSpeed(obj.getCineSpeed());
         cineDialog.setPaused(!obj.getCineActive() || obj.getCinePaused(), 
             obj.getCineDirection() == TvObject.CINE_FORWARD, obj.getCineYoYo());
         lastDialog = cineDialog;
         cineDialog.setVisible(true);
         // Restarting the running timer discards ticks queued while the dialog was opening.
         if(cineTimer!=null && cineTimer.isRunning()){ // remove old queued events
            cineTimer.stop();
            cineTimer.start();
         }
      }
      else
      if(cmd.equals("Pause"))
      {  obj.setCinePaused(true);
         
         if(tv != null){
            int count = tv.getScrollableCount();
         }
      }
      else
      if(cmd.equals("Restart"))
      {  obj.setCinePaused(false);
         
         if(tv != null)
            scrollableIndex = -1;
         if(tvWindow != null)
            tvWindow.setScrollbarEnabled(false);
      }
      else
      if(cmd.equals("StepUp"))
      {  if(!obj.getCinePaused())
           obj.setCinePaused(true);
         obj.showNextCineFrame();
      }
      else
      if(cmd.equals("StepBack"))
      {  if(!obj.getCinePaused())
           obj.setCinePaused(true);
         obj.showPreviousCineFrame();
      }
      else
      if(cmd.startsWith("Rate="))
      {  int fps = Integer.parseInt(cmd.substring(5));
         if(fps<=0) obj.setCinePaused(true);
         else
         { int speed = 1000/fps;
            if(obj.getCinePaused()) obj.setCinePaused(false);
            obj.setCineSpeed(speed);
         }
      }

      // Whenever the object ends up paused, the scrollbar is enabled and moved to the current cine
      // frame so manual scrolling resumes from there.
      if(obj.getCinePaused()){   
         int count = tv.getScrollableCount();
         if(tvWindow != null && count > 0){
            tvWindow.setScrollbarEnabled(true);
            tvWindow.setScrollableIndex(tvWindow.getCineFrame());
         }
      }
      
      // One timer serves all viewers: it is created when the first viewer plays and stopped when
      // none do.
      boolean anyActive = anyCineActive();
      if(anyActive && !cineTimerActive())
         startCineTimer();
      else 
      if(!anyActive)
         stopCineTimer();
      
      if(listener!=null)
         listener.cineChanged();
   }

   /**
    * Throws when the index is out of range or the child is not a Tv.
    */
   public Tv getTv(int i){
      return (Tv) getTvLayer(IMAGE).getComponent(i);
   }

   /**
    * Finds the visible pane of t that contains M (in t's coordinates) and maximizes or restores it
    * only if its state differs; if no pane contains M, the scan runs off the end and the exception
    * is ignored.
    */
   public void doFrameMaximize(TvObject t, Point M, boolean maximize){
      try{
         Component tvPane;
         JComponent comp = ((TvWindow)t).getTvComponent();
         int i = 0;
         while(true){
            tvPane = comp.getComponent(i++);
            Point L = tvPane.getLocation();
            if(tvPane.isShowing() && tvPane.contains(M.x - L.x, M.y - L.y))
               break;
         }
         
         TvObject target = (TvObject) tvPane;
         if(target.getMaximized()!=maximize)
            doMaximize(target, maximize);
      }catch(Exception e){}
   }

   /**
    * Maximizes or restores a viewer or pane inside a TvLayout parent; other parents are left
    * untouched.
    */
   private void doMaximize(TvObject anOb, boolean maximize){
      JComponent parent = (JComponent) anOb.getParent();
      LayoutManager layout = parent.getLayout();
      if(!(layout instanceof TvLayout)) return;
      TvLayout tvLayout = (TvLayout)layout;
      anOb.setMaximized(maximize);
      Tv whichTv = null;

      if(anOb instanceof Tv)
         whichTv = (Tv)anOb;
      else
      if(anOb instanceof TvPane){
         // The Tv class object is resolved once and cached in tvClass to find the enclosing Tv of
         // a pane.
         whichTv = (Tv) SwingUtilities.getAncestorOfClass((tvClass==null ? (tvClass=classForName("ncase.swing.Tv")) : tvClass), anOb);
      }

      // When the enclosing Tv shows fewer panes than it has and no cine runs, its scrollbar is
      // enabled so the hidden panes stay reachable.
      if(whichTv != null && whichTv.getVisiblePanes() < whichTv.getPaneCount()){
         if(!anyCineActive())
            whichTv.setScrollbarEnabled(true);
      }
      
      if(maximize){
         int i = findComponentIndex(anOb);
         // Maximizing asks the layout for a 1x1 view of the component at its child index; null
         // restores the normal layout.
         tvLayout.setMaximized(new Dimension(1, 1), i);
      }
      else
         tvLayout.setMaximized(null, 0);

      // The overlay and cursor layers are laid out again so annotations and cursors follow the new
      // geometry.
      parent.validate();
      getTvLayer(OVERLAY).doLayout();
      getTvLayer(CURSORS).doLayout();
      
      repaint();
   }
   
   /**
    step each cine-active object - but only if it's time
    to do so
   */
   protected void doNextCineStep(){
      JComponent p = getTvLayer(IMAGE); // list
      try{
         int i=0;
         Component c;
         while(true){
            c = p.getComponent(i++);
            if(c instanceof TvObject){
               TvObject t = (TvObject) c;
               if(t.isShowing() && t.getCineActive() && !t.getCinePaused())
                  if(t.getMillisSinceLastUpdate() > t.getCineSpeed())
                     t.stepCineFrame();
            }
         }
      }catch(ArrayIndexOutOfBoundsException e){
         return;
      }
   }   
   
   /**
   Marks the area covered by the component as dirty on the overlay layer.
   */
   public void repaint(JComponent c){
      Point L = SwingUtilities.convertPoint(c, 0, 0, this);
      Dimension d = c.getSize();
      
      TvOverlay o = (TvOverlay)getTvLayer(OVERLAY);
      RepaintManager.currentManager(o).
      addDirtyRegion(o, L.x, L.y, d.width, d.height);
   }
   
   /**
   User wants to pan. Stop doing other stuff.
   */
   public void doPan(TvObject anObject){
      Point pan = new Point(0,0);
      TvObject selection[] = getSelection();
      int index = getSelectionIndex(anObject);
      if(index<0){
         selection = setSelection(anObject, null);
         index = 0;
      }
      
      try{
      pan = anObject.getPan();
      }catch(Exception e){}
      TvPan c = new TvPan(selection, index, 2,
      ""+pan.x+","+ pan.y, 2, NCaseUI.getTranslation("Pan")+"...");
      
      // change the cursor to the TvPan
      
      setCursor(anObject, c);
   }
   
   /**
   Rotate <whichTv> by the angle in <cmd>.
   */
   private void doRotate(TvObject whichTv, Point location, String cmd) {
      // The text after "rotate=" is parsed as degrees; text that is not a number throws
      // NumberFormatException.
      whichTv.setRotation(Double.valueOf(cmd).doubleValue());
   }
   
   /**
    * Sets the same rotation on every selected viewer; does nothing when nothing is selected.
    */
   public void doRotate(double degrees){
      TvObject selection[] = getSelection();
      if(selection==null) return;
      for(int i=0; i<selection.length; i++)
         selection[i].setRotation(degrees);
   }

   /**
    * Applies the preset to each distinct colour bar once; viewers sharing a bar are latched so the
    * bar is not set twice. The scan ends at the first child that throws, normally past the last
    * one.
    */
   public void setWindowPreset(WindowPreset preset){
      JComponent p = getTvLayer(IMAGE);
      try
      { int i=0;
        ColorBarContainer colorBar;
        Vector latches = new Vector();
        while(true){
            colorBar = ((TvWindow) p.getComponent(i++)).getColorBar();
            if(!latches.contains(colorBar)){
               colorBar.setPreset(preset);
               latches.addElement(colorBar);
            }
         }
      }catch(Exception e){}
   }

   /**
   Zoom <whichTv> by <cmd>X at <location>
   **/
   private void doZoom(TvObject whichTv, Point location, String cmd) {
      // "X 2.5" zooms 2.5 times about the clicked point; any other text, or a parse failure,
      // installs the interactive zoom cursor instead.
      if(cmd.startsWith("X ")){
         try{ 
         /* fixed zoom factor (2X, 3X etc.) around the supplied point */
         whichTv.setZoom(Double.valueOf(cmd.substring(2)).doubleValue(),
         (Point)location);
         return; }catch(Exception e){}
      }
      doVariableZoom(whichTv);
      
      
   }
   
   /**
    * Installs a zoom cursor for anObject, making it the only selection when it was not selected,
    * seeded with its current zoom.
    */
   private void doVariableZoom(TvObject anObject)
   { double z = 1.0;
     TvObject selection[] = getSelection();
     
     // add a temp selection
     int index = getSelectionIndex(anObject);
     if(index<0){
         selection = setSelection(anObject, null);
         index = 0;
     }
     
     // fetch the current zoom
     try{
     z = anObject.getZoom();
     }catch(Exception e){}
     // The value text uses the "X n" form that doZoom(double) also writes into zoom cursors.
     TvZoom tvZoom = new TvZoom(selection, index, 2,
       "X "+z, 2, NCaseUI.getTranslation("Zoom")+"...");

     // add the cursor
     setCursor(anObject, tvZoom);
     
   }
   
   /**
   Replace any active cursor with the given one.
   */
   protected void setCursor(TvObject whichTv, OverlayObject o){
            clearCursors(); // get rid of old cursors and selection
      
      try{
         Color colors[] = ((TvWindow) whichTv).getColorBar().
            getOverlayColors();
         o.setColorMap(colors); // match with TV
      }catch(Exception e){}
      
      // set the cursor
      TvOverlay tvOverlay = (TvOverlay) getTvLayer(CURSORS);
      o.addObjectListener(this);
      tvOverlay.add(o);
      tvOverlay.addObjectGenerator(this);
      showCursorActive(true);
      
   }
   /**
   User wants to adjust window/level (LUT). Stop doing other stuff.
   */
   private void doVariableLut(TvObject anObject)
   {  TvObject selection[] = getSelection();

      // add a temp selection
      int index = getSelectionIndex(anObject);
      if(index<0){
         selection = setSelection(anObject, null);
         index = 0;
      }
      
      // The viewer's own colour bar is used when it is a TvWindow; otherwise the shared bar
      // remains.
      ColorBarContainer bar = this.bar; // fall back to the shared bar
      try{
      bar = ((TvWindow) anObject).getColorBar();
      }catch(Exception e){}
      TvLut tvLut = new TvLut(selection, index, 2, bar, 
         2, NCaseUI.getTranslation("Window")+"...");
      setWindowSelection(true);
      // change the cursor to the TvLut
      setCursor(anObject, tvLut);
   }
   
   /**
   The ColorBar needs to be controlled by the TvSet for zoom cursors
   and the like. Window selection will only highlight TVs which have
   a registered changed ColorBar
   
   @param b - whether to highlight or unhighlight all TVs
   */
   public void setWindowSelection(boolean b){
      JComponent p = getTvLayer(IMAGE);
      try
      { int i=0;
         while(true){
            ((TvObject) p.getComponent(i++)).setWindowSelection(b);
         }
      }catch(Exception e){}
   }
   
   /**
   Set the zoom for all selected Tvs
   */
   public void doZoom(double n){
      TvObject selection[] = getSelection();
      if(selection==null) return;
      for(int i=0; i<selection.length; i++)
         selection[i].setZoom(n, null);

      TvOverlay tvOverlay = (TvOverlay)getTvLayer(CURSORS);
      int l = tvOverlay.getComponentCount();
      for(int i=0; i<l; i++){
         // Every child of the cursor layer is cast to OverlayObject.
         OverlayObject o = (OverlayObject)tvOverlay.getComponent(i);
         if(o instanceof TvZoom)
            ((TvZoom)o).setValue("X "+n);
      }
   }
   /**
   Mirror the selected Tvs horizontally or vertically
   */
   public void doMirror(int index){
      TvObject selection[] = getSelection();
      if(selection==null) return;
      if(index == MIRROR_X)
      	for(int i=0; i<selection.length; i++)
         	selection[i].mirrorX();
      else
      	for(int i=0; i<selection.length; i++)
         	selection[i].mirrorY();
   }
   
   /*------------------------------------------------------------------------
         'ENGINE ROOM'
         Place for code that all this richness depends on.
   ------------------------------------------------------------------------*/
   
   // dorearrange action -- helper method
   private int findComponentIndex(Component c){
      try{
         int i=0;
         Container k = c.getParent();
         while(k.getComponent(i)!=c)i++;
         return i;
      }catch(Exception e){return -1;}
   }
   
   /**
   The TvObject on which the current press or drag started.
   */
   private TvObject getDragStart(){
      return dragStart;
   }
   
   /**
   Accessor
   */
   public boolean getRearrangeMode() {
      // Only DRAG_REARRANGE makes mouseReleased swap viewers.
      return dragMode == DRAG_REARRANGE;
   }

   /** Set the rearrange mode
   **/
   public void setRearrangeMode(boolean drag) {
      // Leaving rearrange mode selects window/level dragging, not DRAG_OFF.
      if(drag)
         dragMode = DRAG_REARRANGE;
      else
         dragMode = DRAG_WINDOW;
   }   
  

   /**
   Get the number of TVs within this set.
   */
   private int getNumTvs(){
      // Counts every child of the image layer, creating the layer if it does not exist yet.
      JComponent l = getTvLayer(IMAGE);
      return l.getComponentCount();
   }
   
   /**
   @return - all objects on the cursor layer
   */
   public OverlayObject[] getOverlayObjects(){
      // Null when the cursor layer was never created; crosshairs are included, unlike getTvCursor.
      if(layers[CURSORS]==null) return null;
      TvOverlay o = (TvOverlay) layers[CURSORS];
      int n = o.getComponentCount();
      OverlayObject oo[] = new OverlayObject[n];
      for(int i=0; i<n; i++)
         oo[i] = (OverlayObject) o.getComponent(i);
      return oo;
   }


   /**
   File chooser used for saving, kept between saves.
   */
   protected transient JFileChooser jfc = null;

   /**
    * Returns the nearest Frame among top and its ancestors, or null when there is none.
    */
   public Frame getParentFrame(Component top){
      if(top instanceof Frame) 
         return (JFrame) top;
      while(top!=null){
         if(top instanceof Frame)
            return (Frame) top;
         top = top.getParent();
      }
      return null;
   }

   /**
    * Nearest ToolBarManager ancestor, or null, in which case makeMenu leaves out the tools menu.
    */
   public ToolBarManager getToolBarManager() {
      Container top = this;
      while(top!=null){
         if(top instanceof ToolBarManager)
            return (ToolBarManager)top;
         top = top.getParent();
      }
      return null;
   }
   
   /**
    return the list of targets
   */
   public TvObject[] getSelection(){
      // Returns the field itself, null when nothing is selected; selection changes replace the
      // array rather than editing it.
      return currentSelection;
   }

   /** Select ALL **/
   public TvObject[] selectAll() {
      // Replaces the selection with every child of the image layer, each cast to TvObject, and
      // rebuilds selectionIndex to match.
      JComponent p = getTvLayer(IMAGE);
      int l = p.getComponentCount();
      currentSelection = new TvObject[l];
      selectionIndex = new int[currentSelection.length];
      for(int i = 0; i < currentSelection.length; i++) {
         currentSelection[i] = (TvObject)p.getComponent(i);
         currentSelection[i].setSelected(true);
         selectionIndex[i] = currentSelection[i].getIndex();
      }
      return currentSelection;
   }

   /**
   Select the tv at the index
   **/
   public void selectTvAt(int index) {
      JComponent p = getTvLayer(IMAGE);
      try {
         // An index out of range is ignored and the selection is left as it was.
         setSelection((TvObject)p.getComponent(index), null);
      } catch(Exception e){}   
   }
   
   /**
   Wipe all evidence of current selections
   */
   public void deSelectAll(){
      // Clears the highlight on every selected viewer and nulls both parallel arrays together.
      if(currentSelection==null) return;
      for(int i=0; i<currentSelection.length; i++)
         if(currentSelection[i]!=null)
         {  currentSelection[i].setSelected(false);
         }
      currentSelection = null;
      selectionIndex = null;
      repaint();
   }
   
   /**
   Looks on this TV for an object which contains the point.
   
   @param x - the horizontal mouse coordinate
   @param y - the vertical mouse coordinate
   @return - the TV for which a hit was found
   */
   private TvObject getTvAt(int x, int y){
      // Coordinates are in image-layer space, where the mouse events come from. The first showing
      // TvObject whose bounds contain the point wins; with none, indexing past the end throws and
      // null is returned.
      JComponent p = getTvLayer(IMAGE);
      try
      { int i=0;
		Component c;
		int X, Y;
        do{
			c = p.getComponent(i++);
			Point L = c.getLocation();
			X = x - L.x;
			Y = y - L.y;
		}while(!(c instanceof TvObject) || !c.contains(X,Y) || !c.isShowing());
		   
		 return (TvObject)c;
      }catch(Exception e){}
      
      return null;
   }

   
   /**
    * Returns a layer, creating it on first use: the image layer is a TvObject with a raster layout
    * that reports its mouse events to this set, while the two overlay layers are TvOverlays.
    */
   public JComponent getTvLayer(int layer) {
      int n = layer % MAXLAYERS;
      int p = 0;
      
      // create if necessary
      JComponent c = null; 
      if((layers[n] == null)&&
         !(n == OVERLAY || n ==CURSORS)) {
            c = new TvObject();
            c.addMouseListener(this);
            c.addMouseMotionListener(this);
            c.setOpaque(false);
            c.setLayout(new TvRasterLayout());
            c.setFont(NCaseUI.getFont("Tv.font"));
            c.setBackground(NCaseUI.getColor("Tv.backgroundColor"));
            // The insertion index counts the layers that must sit above: if both overlays exist,
            // the image layer goes in at 2, keeping it painted last.
            if(layer == IMAGE) {
               if(layers[CURSORS]!=null)
                  p++;
               if(layers[OVERLAY]!=null)
                  p++;
            }
      } else if(layers[n] == null) {
         // The overlay layer goes below an existing cursor layer; a cursor layer is inserted at
         // index 0 and so ends up on top.
         c = new TvOverlay();
         if(layers[CURSORS]!=null)
            p++;
      }
      if(c!=null) {
         layers[n] = c;
         add(c, p);
      }
      return layers[n];
   }
   
   /**
    * True when the pane is narrower or shorter than its parent; false when the pane has no parent
    * or any size call fails.
    */
   private boolean isMaximizable(TvObject pane){
      try{
         Container bill = pane.getParent();
         Dimension cell = pane.getSize();
         Dimension container = bill.getSize();
         if(cell.width<container.width || cell.height<container.height) return true;
         return false;
      }catch(Exception e){return false;}
   }
   
   /** 
   Add listeners to know when popup menus get visible and when they get
   invisible
   **/
   protected void listenForPopupMenus(){
      if(!addedMenuListener){
         TabbedMenuPane tb = (TabbedMenuPane) SwingUtilities.getAncestorOfClass((tabbedMenuPaneClass==null ? 
            (tabbedMenuPaneClass=classForName("ncase.swing.TabbedMenuPane")) : tabbedMenuPaneClass), this);

         if(tb != null && tb.getSelectedIndex()>=0 ){
            Component k = tb.getComponentAt(tb.getSelectedIndex());
            if(k != null){
                  tabMenu = tb.getJPopupMenu(k);
                  if(tabMenu != null){
                     tabMenu.addPopupMenuListener(this);
                     addedMenuListener = true;
                  }
               }
            }
      }
   }
   
   /**
   User wants to do something else. Stop doing this.
   */
   public void collapseDialog(){
      // Hides the last shown dialog and cancels an open save chooser.
      if(lastDialog!=null && lastDialog.isVisible())
         lastDialog.setVisible(false);  
      if(jfc != null && jfc.isVisible())
         jfc.cancelSelection();
   }

   /**
   User wants to do something else. Stop doing this.
   */
   public void collapseMenu(){
      // Submenus are collapsed first so none stay open after the top menu hides.
      if(menu!=null && menu.isVisible()) {
         MenuElement subMenus[] = menu.getSubElements();
         if(subMenus != null)
            NCaseUI.collapseMenuElements(subMenus);
         menu.setVisible(false);
      }
   }
   
   /**
    * Without ignoreNull, a viewer with no data file gets no menu.
    */
   public JPopupMenu makeMenu(TvObject tvO, int x, int y){
			return makeMenu(tvO, x, y, false);
	}

   /**
   Builds the right-click menu for tvO.
   */
   public JPopupMenu makeMenu(TvObject tvO, int x, int y, boolean ignoreNull){
   		
   		if(!ignoreNull){
	         if(tvO.getDataFile()==null)
	            return null;
         }

      int nImages = tvO.getNumberOfImages();
      
      JPopupMenu retVal = new JPopupMenu();
      retVal.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
      TvObject tvPane = null;
      // Finds the pane under (x,y). With a start-frame offset o, the pane tested for the hit is
      // the one o places further on, wrapping: with 4 panes and o = 1, pane 3 is tested through
      // pane 0. The pane at position i is kept. Past the last pane the scan throws and tvPane
      // stays null.
      try{
         int i = 0, l = 0;
         Component c;
         while(true){
            c = ((TvWindow) tvO).getTvComponent().getComponent(i);
            l = ((TvWindow) tvO).getTvComponent().getComponentCount();
            Component c2 = null;
            Point p2 = null;
            int o = ((Tv) tvO).getStartFrame();
            if(o!=0)
            { if(l-i>o) c2 = ((TvWindow) tvO).getTvComponent().getComponent(i+o);
              if(l-i<=o) c2 = ((TvWindow) tvO).getTvComponent().getComponent(i+(o-l));
              p2 = c2.getLocation();
              if(c2.isShowing() && c2.contains(x-p2.x, y-p2.y))
                 {tvPane = (TvObject) c;
                  break;}
            }
            else
            { Point p = c.getLocation();
               if(c.isShowing() && c.contains(x-p.x, y-p.y))
               {tvPane = (TvObject) c;
                break;}
            }
            i++;
         }
      }
      catch(Exception e){}
      
      // Remembered so setMatrix can un-maximize it after a layout change.
      if(tvPane != null)
         currentPane = tvPane;
      int index = 0;
      if(nImages > 0 && tvO instanceof TvWindow)
      {
         JMenuItem it;
         // The whole-viewer colour bar item appears only when the set holds more than one viewer.
         if(tvO.colorBarAllowed() && getNumTvs()>1)
         {
            if(((TvWindow)tvO).colorBarIsVisible())
               it = tvMenuItem(tvO, "Remove Color Bar", "RemoveColorBar");
            else
               it = tvMenuItem(tvO, "Add Color Bar", "AddColorBar");
            retVal.add(it);index++;
         }
      }
      
      if(tvPane != null && tvPane instanceof TvWindow) {
         if(tvPane.colorBarAllowed()){
            JMenuItem it;
            if(((TvWindow)tvPane).colorBarIsVisible())
               it = tvMenuItem(tvPane, "Remove Frame Color Bar", "RemoveColorBar");
            else
               it = tvMenuItem(tvPane, "Add Frame Color Bar", "AddColorBar");
            retVal.add(it);index++;
         }
      }
      JMenuItem it = tvMenuItem(tvO, "Show Header Info", "AnalyzeImageContents");
      // This item carries the click point because actionPerformed needs it to find the clicked
      // pane.
      it.putClientProperty("Point", new Point(x,y));
      retVal.add(it);
      
      
      if(nImages > 0 && tvPane!=null && tvPane.getCroppable()) {
         if(tvPane.getCropped())
            it = tvMenuItem(tvPane, "UnCrop", "UnCrop");
         else
            it = tvMenuItem(tvPane, "Crop", "Crop");
         retVal.add(it);
      }
      
      // overlays...
      if(nImages > 0) {
         retVal.add(new ViewMenu(this, this, tvO, x, y));
         retVal.add(new TvMenu("Overlay", "annotate.gif", TvMenuUtilities.annoOptions, TvMenuUtilities.annoGifs, this, tvO, x, y));
      }
      
      // image file export...
      TvMenu saveMenu;
      // Cineable viewers get a different list of save options.
      if(tvO.getCineable())
         saveMenu = new TvMenu("Save", "menu/save.gif", TvMenuUtilities.saveCineOptions, TvMenuUtilities.saveCineGifs, this, tvO, x, y);
      else
         saveMenu = new TvMenu("Save", "menu/save.gif", TvMenuUtilities.saveOptions, TvMenuUtilities.saveGifs, this, tvO, x, y);
   
      retVal.add(saveMenu);      
      if(nImages > 0) {
         // size and position...
         retVal.add(new TvMenu("Zoom", "zoom.gif", TvMenuUtilities.zoomOptions, null, this, tvO, x, y));
         retVal.add(tvMenuItem(tvO, "Pan..","Pan"));
         retVal.add(tvMenuItem(tvO, "Window..","window"));
         if(tvO instanceof TvWindow) {
            double zoom = ((TvWindow)tvO).getZoom();
            Point pan = ((TvWindow)tvO).getPan();
            // Reset is offered only when zoom is not 1.0 or pan is not at the origin.
            if(zoom != 1.0 || pan.x != 0 || pan.y != 0)
               retVal.add(tvMenuItem(tvO, "Reset Pan & Zoom", "Reset"));
         }
         if(rotateEnabled)
            retVal.add(new TvMenu("Rotate", "rotate.gif", TvMenuUtilities.rotOptions, null, this, tvO, x, y));
      }
      
      // set positioning
      if(getNumTvs()>1)
         retVal.add(tvMenuItem(tvO,"Screen Format", "ScreenFormat"));
      if(nImages > 0 && getReformatAllowed(tvO))
         retVal.add(tvMenuItem(tvO,"Set Image Layout","SetMatrix"));
      
      // A maximized viewer offers Minimize; otherwise Maximize appears only when it is smaller
      // than its container.
      if(tvO.getMaximized())
            retVal.add(tvMenuItem(tvO,"Minimize", "Minimize"));
      else
      if(isMaximizable(tvO))
            retVal.add(tvMenuItem(tvO,"Maximize", "Maximize"));
      
      if(tvO.getCineable() && cineMenuEnabled)
         retVal.add( new CineMenu(this, this, tvO, x, y));
      
      // offer a 'send to' menu for the selected files
      if(sendToListener != null) {
         TvObject tvList[] = getSelection();
         DataFile dcmList[];
         if(tvList == null || tvList.length < 1) {
            dcmList = new DataFile[1];
            dcmList[0] = tvO.getDataFile();
         } else {
            dcmList = new DataFile[tvList.length];
            for(int i = 0; i < dcmList.length; i++) {
               dcmList[i] = tvList[i].getDataFile();
            }
         }      
         JMenu sendToMenu = sendToListener.getSendToMenu(this, dcmList);
         if(sendToMenu != null)
             retVal.add(sendToMenu);
      }
      ToolBarManager manager = getToolBarManager();
      if(manager != null) {
         retVal.add(manager.getToolsMenu());
      }
      
      // An empty menu is reported as null so callers show nothing.
      if(retVal.getComponentCount()==0)return null;
      else return retVal;
   }
   
   public void maximizeCell(TvObject tvObject, boolean maximize){
      //  maximize it
      doMaximize(tvObject, maximize);
   }

   //--------------------------------------------------------
   //  Mouse and key handling
   //--------------------------------------------------------
   public void mouseClicked(MouseEvent e){
      
   }
   
   
   /**
    * Handles a left or middle drag over a viewer. In zoom, pan and window modes the matching
    * cursor is created and started on this event if missing; slice mode steps frames and returns;
    * then every cursor gets the drag.
    */
   public void mouseDragged(MouseEvent e) {   
		if (SwingUtilities.isRightMouseButton(e))
			return;
      Point location = e.getPoint(); 
      int x = location.x;
      int y = location.y;
      
      TvObject whichTv = getTvAt(x, y);
      if (whichTv==null) return;
      boolean active = false;      
      if(dragMode == DRAG_ZOOM) {
      	// CURSORS is 0 here, so this is the first non-crosshair cursor.
      	if(!(getTvCursor(CURSORS) instanceof TvZoom)) {
      		doVariableZoom(whichTv);
				getTvCursor(CURSORS).initEvent(whichTv, e);
		   
      	}
      } else 
      if(dragMode == DRAG_PAN) {
      	if(!(getTvCursor(CURSORS) instanceof TvPan)) {
      		doPan(whichTv); 
				getTvCursor(CURSORS).initEvent(whichTv, e);
      	}
      } else  
      if(dragMode == SELECT_POINT){
				TvCursor c = getTvCursor(CURSORS);
				if(c != null)
					c.initEvent(whichTv, e);
      } else
      if(dragMode == DRAG_WINDOW) {
      	if(!(getTvCursor(CURSORS) instanceof TvLut)) {
      		doVariableLut(whichTv);
      		getTvCursor(CURSORS).initEvent(whichTv, e);		
         }
      } else
      if(dragMode == DRAG_SLICE) {
			// Slice stepping needs a Tv. The step distance is the viewer height divided by the
			// listener's slice maximum (400 px and 100 slices give 4 px per step), else by the
			// scrollable frame count, else 1 px. Both divisions are integer.
			if(!(whichTv instanceof Tv)) return;
			int delY = y - yo;
			Dimension d = whichTv.getSize();
			ActionListener dSL;
			int m;
			double budge = 1.000d; // the drag distance in pixels per slice step
			
			
			
			if((dSL = ((Tv)whichTv).getDragSliceListener()) != null && (m = ((Tv)whichTv).getDragSliceMax())>0){
				//################################
				// an external listener is listening
				m = ((Tv)whichTv).getDragSliceMax();
				budge = d.height / m;
			}else{
				//################################
				// slice incrementally
				if(whichTv instanceof Tv){
					if(((Tv)whichTv).getScrollableCount() > 0)
						budge = d.height / ((Tv)whichTv).getScrollableCount();
				}
			}
			
			// A step happens only once the vertical move since yo exceeds the step distance; yo is
			// then reset, so one event gives at most one step. Moving up gives "next".
			if(Math.abs(delY) > budge){
				yo = y;
				if(dSL != null){
					dSL.actionPerformed(delY<0 ? 
						new ActionEvent(whichTv, ActionEvent.ACTION_PERFORMED , "next") : 
							new ActionEvent(whichTv, ActionEvent.ACTION_PERFORMED , "previous"));
				}else{
					if(delY<0)
						((Tv)whichTv).showNextCineFrame();
					else
						((Tv)whichTv).showPreviousCineFrame();
				}
			}
			//##################################
         return;
      }
      TvCursor c;
      // Each cursor gets the drag until getTvCursor returns null and the call throws.
      try{ int i = 0;
         while(true){
            c = getTvCursor(i++);
            c.deltaEvent(whichTv, e);
            active |= c.hasDragFocus();
         }
      }catch(Exception ee){}
   }
    
   /**
	Steps the selected Tvs one frame per wheel notch, or hands the
	event to the registered wheel listener.
   
   @param e - the event to respond to
   */
   public void mouseWheelMoved(MouseWheelEvent e){
   	// A registered wheel listener takes the event and nothing else happens here.
   	if(wheelListener != null){
   	   wheelListener.mouseWheelMoved(e);
   	   return;
   	}
   	TvObject t[] = getSelection();
   	if(t==null) return;
   	for(int i=0; i<t.length; i++){
   		if(t[i] instanceof Tv){
   		   Tv tv = (Tv)t[i];
   		   ActionListener dSL = tv.getDragSliceListener();
   			// A positive rotation steps selected Tvs forward, others step back; the drag-slice
   			// listener, when present, gets "next" or "previous" instead of a frame change.
   			if(e.getWheelRotation()>0){
   			   if(dSL != null){
   			      dSL.actionPerformed(new ActionEvent(tv, ActionEvent.ACTION_PERFORMED , "next"));
   			   }else
					((Tv)t[i]).showNextCineFrame();
				}else{
   			   if(dSL != null){
   			      dSL.actionPerformed(new ActionEvent(tv, ActionEvent.ACTION_PERFORMED , "previous"));
   			   }else
						((Tv)t[i]).showPreviousCineFrame();
				}
			}
   	}
   }
   
   public void keyPressed(KeyEvent e) {
   }
   
   
   public void keyReleased(KeyEvent e) {
		// Up and down step selected Tvs; the key text length decides: "Up" has 2 characters and
		// gives "next", "Down" has 4 and gives "previous".
		String keyText = KeyEvent.getKeyText(e.getKeyCode());
		if("up".equalsIgnoreCase(keyText) || "down".equalsIgnoreCase(keyText)) {
		   TvObject t[] = getSelection();
   		if(t==null) return;
   		for(int i=0; i<t.length; i++){
   		   if(t[i] instanceof Tv){
   		     Tv tv = (Tv)t[i];
   		      ActionListener dSL = tv.getDragSliceListener();
   		      String direction = "next";
   		      if(keyText.length()>2)
   		        direction = "previous";
   			   if(dSL != null){
   			     dSL.actionPerformed(new ActionEvent(t[i], ActionEvent.ACTION_PERFORMED , direction));
   			   }else{
   			      if("next".equals(direction))
						  tv.showNextCineFrame();
				     else
						  tv.showPreviousCineFrame();
   			   }
   			}
   	    }
   	    return;
   		 
      }
      // Any other released key may select a window preset, applied to every distinct colour bar.
      WindowPreset preset = NCaseUI.getWindowPresetForKey(keyText);
      if(preset != null) {
         setWindowPreset(preset);
      }
   }
   
   public void keyTyped(KeyEvent e) {
   
   }

   
   public void mouseEntered(MouseEvent e)
   {
      // Shows the hand pointer when a cursor exists, the default pointer otherwise.
      showCursorActive(true);
   }
   
   public void mouseExited(MouseEvent e)
   {  showCursorActive(false);
   }

   public void mouseMoved(MouseEvent e) {
      // Any movement sets this flag, whatever is under the pointer.
      NCaseUI.notDead = true;
   }
   /**
     Handles selection, double click actions, the context menu and
     forwarding of presses to the active cursors.
   */
   public void mousePressed(MouseEvent e){
      
      if(e.isConsumed())
		return;
      
      Point location = e.getPoint();
      final int x = location.x;
      final int y = location.y;
      
      TvObject whichTv = getTvAt(x, y);
      
      // Two or more clicks count; the drag source is cleared so the following release cannot
      // trigger a rearrange.
      if(e.getClickCount()>=2){
         setDragStart(null);
         if(whichTv != null && whichTv.getDataFile() != null) {
            clearCursors();
            setSelection(whichTv, e);
            if(dcColourbar){
               if(whichTv instanceof TvWindow){
                  if(((TvWindow)whichTv).colorBarIsVisible()) {
                     showColorBar(whichTv, false);
                  } else
                     showColorBar(whichTv, true);
               }
            } else if(dcMaximise) {
               doMaximize(whichTv, !whichTv.getMaximized());
            } else if(dcFullscreen) {
               if(listener != null) {
                  if(fullscreenSeries) {
                     listener.goFullScreen(whichTv);
                  } else  {// just goto the one frame
                     // For a single-frame fullscreen, the pane under the pointer is found in the
                     // viewer's coordinates.
                     JComponent p = ((TvWindow)whichTv).getTvComponent();
                     Point L = whichTv.getLocation();
                     JComponent c = (JComponent) p.getComponentAt(x - L.x, y - L.y);
                     listener.goFullScreen(c);
                  }
               }
            }
         } else {
            // Double clicking empty space clears the selection only when the set holds more than
            // one viewer.
            if(getNumTvs()>1){
               deSelectAll();
            }
         }
         return;
      }
      
      // Holds off cine ticks for 500 ms so the press is handled before another frame step.
      NCaseUI.setThrottle(500); // hold off the cine timer
      requestFocus();
      
      if(whichTv==null || !whichTv.selectable())
      {
      	deSelectAll();
		}else{
		
		   int cmd = 0;
			// Start point kept for slice dragging, which measures vertical movement from here.
			xo=x; yo=y;
			setTempSelection(whichTv);
			lastSelection = whichTv;
	        setDragStart(whichTv);
			boolean rightClick = SwingUtilities.isRightMouseButton(e);
  
         
			// "Cursors: Pan, Windows, Rearrange, Magic etc"
			if(tvCursorActive(whichTv) && !rightClick){ // send the event to the active cursors
		      
				if(whichTv.isSelected())
				{
					whichTv.setSelected(true, translateForTv(whichTv, e));
				}
	         
				// update the cine picture
				if(cineDialog!=null && !cineDialog.isDisposed())
					if(whichTv.getCineable())
						cineDialog.setTarget(whichTv);
	         
				// In point-select mode with "Series" or "Image", the press toggles subset
				// membership instead of reaching the cursors.
				if (dragMode == SELECT_POINT && 
					("Series".equalsIgnoreCase(subType) || "Image".equalsIgnoreCase(subType))) {
					selectSubset(whichTv, translateForTv(whichTv, e));
				}
				else{
					try{ int i = 0;
						while(true){
							getTvCursor(i++).initEvent(whichTv, e);
						}
					}catch(Exception ex){}
				}
			}
			else
			{  if(rightClick)   
				{  
					// A right click clears cursors and, unless the viewer is already selected,
					// makes it the only selection before the menu appears.
					clearCursors();
					if(!whichTv.isSelected())
						setSelection(whichTv, e);
					if(clientMenu!=null) showMenu(clientMenu, x, y); // default 
					else{
						// A longer 2000 ms throttle covers menu building; menu coordinates are
						// made relative to the viewer.
						NCaseUI.setThrottle(2000); // hold off the cine timer while the menu is built
						Point offset = whichTv.getLocation();
						if(menuMaker!=null)
							menu = menuMaker.makeMenu(whichTv, x - offset.x, y - offset.y);
						else
							menu = makeMenu(whichTv, x - offset.x, y - offset.y);
						showMenu(menu, x, y); // default 
					}
				}  
				else 
				{  if(e.isControlDown()) // toggle selection
				   {
					  cmd++;
					  if(whichTv.isSelected())
						  removeSelection(whichTv);
					  else
						  addSelection(whichTv, e);
					  repaint();
				   }
				   else
						if(e.isShiftDown()) // select a range
						{
							cmd++;
							// Shift selects from the last selection entry to this viewer in child
							// order; with no selection it just selects this one.
							if(currentSelection!=null)
							{
								addRange(currentSelection[currentSelection.length - 1],
										whichTv, e);
								repaint();
							}
							else
								setSelection(whichTv, e);
						}
						// A plain click selects, retargets the cine dialog to a cineable viewer,
						// drops cursors, and then acts on the drag mode.
						if(cmd==0)
						{  
							if(!whichTv.isSelected())
								setSelection(whichTv, e); // local selection
							else
								whichTv.setSelected(true, translateForTv(whichTv, e));
							if(cineDialog!=null &&  !cineDialog.isDisposed())
								if(whichTv.getCineable())
									cineDialog.setTarget(whichTv);
                  
							clearCursors(); // only use cursor if selected
                  
							if (dragMode == SELECT_POINT && 
								("Series".equalsIgnoreCase(subType) || "Image".equalsIgnoreCase(subType))) {
								selectSubset(whichTv, translateForTv(whichTv, e));
							}
							else 
							if (dragMode == DRAG_ANNO) {
								// Annotation points are passed relative to the viewer, as
								// addAnnotation expects.
								Point pl = whichTv.getLocation();
								addAnnotation(whichTv, new Point(x - pl.x, y - pl.y), subType, false);
							}
							else 
							if (dragMode == DRAG_MEASURE) {
								Point pl = whichTv.getLocation();
								addAnnotation(whichTv, new Point(x - pl.x, y - pl.y), subType, true);
							}
						}
				}
				// The listener hears about every press that reached this branch, right clicks
				// included.
				if(listener!=null)
					listener.selectionChanged();  
			}
		}
   }
    
   /**
    * Clears the subset on each child, cast to Tv; the scan ends at the first child that throws,
    * normally past the last.
    */
   public void clearSubset() {
      JComponent p = getTvLayer(IMAGE); // list
      
      try
      { int i=0;
         while(true){
            ((Tv) p.getComponent(i++)).clearSubset();
         }
      } catch(Exception e)
      {}
   }
    
   /**
    * "Series" toggles the whole Tv; any other subtype toggles the frame under the pointer, found
    * from the viewer-relative event. Any failure is ignored.
    */
   private void selectSubset(TvObject whichTv, MouseEvent e) {
      if(!(whichTv instanceof Tv)) return;
      Tv tv = (Tv)whichTv;
      if("Series".equalsIgnoreCase(subType)) {
         tv.setIncludedInSubset(!tv.includedInSubset());
      } else {
         try {
            JComponent c = tv.getTvComponent();
            Point l = c.getLocation();
            TvPane p =(TvPane)c.getComponentAt(e.getX() - l.x, e.getY() - l.y);
            int i = p.getTempFrame();
            tv.setIncludedInSubset(i, !tv.getIncludedInSubset(i));
         } catch (Exception ee) {}
      }
   }

   /**
    * Gives every cursor the release until getTvCursor returns null and the call throws, so the
    * catch block runs after each release and handles rearranging.
    */
   public void mouseReleased(MouseEvent e) { 
      TvObject whichTv = getTvAt(e.getX(), e.getY());
            
      try
      { int i = 0;
         while(true){
            getTvCursor(i++).updateEvent(whichTv, e);
         }
      } catch(Exception ee)
      {
			if(dragMode == DRAG_REARRANGE){
				TvObject t = getDragStart();
				// Rearranging needs a drag source and a release over a different viewer or over
				// empty space.
				if(t!= null && whichTv != t){
					/*
					1. check for nulls
					2. rearrange and add
					3. revalidate & redisplay 
					*/
					JComponent p = getTvLayer(IMAGE);
					TvGridLayout grid = (TvGridLayout) p.getLayout();
					int a = findComponentIndex(getDragStart());
					// A release on empty space first fills the grid with empty Tvs, all tied to
					// the shared colour bar: 4 cells and 3 viewers add one. The release point is
					// then looked up again.
					if(whichTv==null)
					{ int cellCount = grid.getCellCount();
					  int totalTvs = p. getComponentCount();
					  TvOverlay overlay = (TvOverlay) getTvLayer(OVERLAY);
					  for(int i=0; i<cellCount-totalTvs; i++){
					     Tv tv = new Tv((TvOverlay)overlay, false, false);
					     tv.setParentColorBar(bar);
					     bar.addColorBarListener(tv);
					     tv.colorBarChange(new ColorBarEvent(bar.getBar(), 2));
					     p.add(tv);
					  }
					  grid.layoutContainer(p);
					  whichTv = getTvAt(e.getX(), e.getY());
					}
					int b = findComponentIndex(whichTv);
					if(a!=-1 && b!=-1){
						// Adding a child moves it within the parent: children [S, X, W] with a = 0
						// and b = 2 become [W, X, S], swapping source and target.
						p.add(whichTv, a);
                  p.add(getDragStart(), b);
                  // as far as the user's concerned it's the same Tv
                  ((TvWindow)whichTv).revalidate();
                  whichTv.notifyShapeChange();
                  getTvLayer(OVERLAY).doLayout();
						getTvLayer(CURSORS).doLayout();
						repaint();
						p.repaint();
						// run is queued on the event thread to relayout and repaint once the swap
						// events have been handled.
						SwingUtilities.invokeLater(this);
					}
				}
			}
      }        
   }
   
   /**
   Called when a cursor finishes; resets the pointer when cancelled.
   */
   public void objectEvent(JComponent source, boolean canceled){
      // Only a cancelled cursor resets the pointer and window highlighting; finished ones just
      // repaint.
      if(canceled){
		   showCursorActive(false);
		   setWindowSelection(false);
	   }
	   repaint();
   }
   
   public void parentChangedShape(JComponent children[]){
      
   }
   public void parentRepainted(Rectangle region){}
   
   public void popupMenuCanceled(PopupMenuEvent e){
   }
   
   /* the currently visible popup menus */
   protected transient Vector visibleMenus = new Vector();
   /**
    * The open popups are tracked here; actionPerformed skips cine ticks while the list is not
    * empty.
    */
   public void popupMenuWillBecomeInvisible(PopupMenuEvent e){
      if(visibleMenus!=null)visibleMenus.removeElement(e.getSource());
   }
   public void popupMenuWillBecomeVisible(PopupMenuEvent e){
      if(visibleMenus!=null)visibleMenus.addElement(e.getSource());
   }

   /*
         Deferred relayout and repaint after Tvs have been rearranged.
   */
   public void run(){
      Thread.currentThread().setName("TvSet Repainter");
      JComponent p = getTvLayer(IMAGE); // list
      Component c  = null;
      try{
          c = p.getComponent(0);
          ((TvWindow) c).revalidate();
          TvObject target = (TvObject) c;
          target.notifyShapeChange();
          getTvLayer(OVERLAY).repaint();
		 getTvLayer(CURSORS).repaint();
		 repaint();
      }catch(Exception e){}
      

   }
   
   /**
   The grid layout of the image layer
   */
   public TvGridLayout getLayoutManager(){
      // The image layer's layout is cast to TvGridLayout.
      JComponent p = getTvLayer(IMAGE);
      return (TvGridLayout) p.getLayout();
   }
   
   /**
	 Show the screen format dialog for the first Tv
   */
    public void screenFormat(){
       JComponent l = getTvLayer(IMAGE);
       TvObject target = null;
			try{
				target = (TvObject)l.getComponent(0);
			}catch(Exception e){ }
		if(target != null)
		   screenFormat(target);
      
      
    }
    
    /**
     * Shows the screen format dialog (from the layout manager when one is attached) with cine
     * paused, then applies the chosen format; null from the dialog means no change. Cine restarts
     * only if it was running before.
     */
    private void screenFormat(TvObject target) {
      Frame parentFrame = getParentFrame(this);
      
      setDragStart(null);
      boolean active = cineTimerActive();
      
      if(active)stopCineTimer();
       ScreenFormatUI dialog;
       if(layoutManager!=null)
           dialog = layoutManager.getScreenFormatUI(parentFrame);
       else
           dialog = target.getScreenFormatUI(parentFrame);
      
      Rectangle b = new Rectangle(getSize());
      Point p = new Point(b.x + b.width/2 - dialog.getPreferredSize().width/2,
                     b.y + b.height/2 - dialog.getPreferredSize().height/2);
      SwingUtilities.convertPointToScreen(p, this);
      dialog.setLocation(p);
      lastDialog = dialog;
      dialog.setVisible(true);
      String screenFormat = dialog.getScreenFormat();
      dialog.dispose();
         dialog = null;
      if(screenFormat != null)
         screenFormat(screenFormat);
      
      if(active)startCineTimer();
    }
    	 
    /**
     * Applies a grid format to the image layer with cine paused, reports the resulting cell count
     * to the listener, and relays out all layers.
     */
    public void screenFormat(String format) {
      boolean active = cineTimerActive();
      
      if(active)stopCineTimer();
      TvGridLayout grid = getLayoutManager();
      grid.setFormat(format);
      int numCells = grid.getCellCount();
      if(listener != null)
         listener.setVisibleCellCount(numCells);
      JComponent l = getTvLayer(IMAGE);
      l.revalidate();
      getTvLayer(OVERLAY).doLayout();
      getTvLayer(CURSORS).doLayout();
      
      repaint();
      if(active)startCineTimer();
    }
    
    public String getScreenFormat(){
      TvGridLayout grid = getLayoutManager();
      // The grid's text form, which the listener or caller can pass back to screenFormat(String).
      return grid.toString();
    }

   
   /**
   ColorBar is always applied to IMAGE
   */
   public void setColorBar(ColorBarContainer bar){
      // Shared bar used for new viewers in a rearrange, for annotation colours and as the LUT
      // fallback.
      this.bar = bar;
   }
   
   /**
   Use this menu instead of the default, when it's requested.
   */
   public void setClientMenu(JPopupMenu menu){
      clientMenu = menu;
   }
   
	public JPopupMenu getClientMenu(){
		return clientMenu;
    }

   /**
   Use this menu generator on right click.
   **/
   public void setMenuGenerator(TvMenuGenerator menuMaker) {
      this.menuMaker = menuMaker;
   }
   
   /**
    * SELECT_POINT with "None" clears every subset and the selection and returns, leaving the mode
    * as it was. A null subtype keeps the previous one; cursors are dropped on every mode change.
    */
   public void setDragMode(int dragMode, String subType) {
       if(dragMode == SELECT_POINT && "None".equalsIgnoreCase(subType)) {
          clearSubset();
          deSelectAll();
          return;
       }
       this.dragMode = dragMode;
       if(subType != null) {
         this.subType = subType;
       }
       clearCursors();
    }

    public int getDragMode() {
        return dragMode;
    }
    
    private void setDragStart(TvObject obj){
      dragStart = obj;
	}

	/**
	 * Lets the user pick a rows-by-columns layout (limit from preference, default "6x6") with cine
	 * paused. Reset lays out one cell per image, at least one; a zero row or column means
	 * cancelled. The listener gets the cell count: 2 rows by 3 columns give 6.
	 */
	private void setMatrix(TvObject target) {
      if(!(target instanceof Tv)) return;
      Tv tv = (Tv)target;
      setDragStart(null);
      boolean active = cineTimerActive();

      if(active)stopCineTimer();
      Dimension d = NCaseUI.getDimension("tv.maxMatrix", "6x6");
      Frame parentFrame = getParentFrame(this);
		 
      MatrixUI mx = new MatrixUI(parentFrame, d.height, d.width);
      
      Rectangle b = new Rectangle(getSize());
      Point p = new Point(b.x + b.width/2 - mx.getPreferredSize().width/2,
                     b.y + b.height/2 - mx.getPreferredSize().height/2);
      SwingUtilities.convertPointToScreen(p, this);
      mx.setLocation(p);
      lastDialog = mx;
      mx.setVisible(true);
      
      int w = mx.getRow();
      int h = mx.getCol();
      int imageCount = tv.getNumberOfImages();
      if(imageCount < 1)
        imageCount = 1;
      if(mx.isReset())
        tv.setMatrix(imageCount);
      else if(w != 0 && h != 0) { // zero means cancelled
        tv.setMatrix(w, h);
        imageCount = w * h;
      }
      if(currentPane != null && currentPane.getMaximized())
        doMaximize(currentPane, false);
      tv.revalidate();
      getTvLayer(CURSORS).doLayout();
      
      if(active)startCineTimer();
      repaint();
      if(listener != null)
         listener.setVisibleImageCount(imageCount);
	}
	//-------------------------------------------------

    /**
		Make target the only selected TvObject.
	*/
    private TvObject[] setSelection(TvObject target, MouseEvent eve){
	
			deSelectAll();
			currentSelection = new TvObject[1];
			currentSelection[0] = target;
			if(eve!=null)
				target.setSelected(true, translateForTv(target, eve));
			else
				target.setSelected(true);
			selectionIndex = new int[1];
			selectionIndex[0] = target.getIndex();
			return currentSelection;
	}
	
	/**
	 * Rebuilds the event with whichTv as source and viewer-relative coordinates: a press at
	 * (300,200) with the image layer at (0,0) and the viewer at (256,0) becomes (44,200).
	 */
	private MouseEvent translateForTv(TvObject whichTv, MouseEvent e){
		if(e == null) return null;
		int x = e.getX(), y = e.getY();
		
		Point L = getTvLayer(IMAGE).getLocation();
		x-=L.x; y-=L.y;
		L = whichTv.getLocation();
		
		return new MouseEvent(whichTv, e.getID(), e.getWhen(), e.getModifiers(),
			x-L.x, y-L.y, e.getClickCount(), e.isPopupTrigger());
	}
	
	/**
	 * Appends target and its index to both parallel arrays; an already selected target is left
	 * alone, and an empty selection falls back to setSelection.
	 */
	private void addSelection(TvObject target, MouseEvent eve){
		if(target.isSelected())
		return;
			
			if(currentSelection == null || currentSelection.length<1)
			setSelection(target, eve);
			else{
			
				if(eve == null)
				target.setSelected(true);
				else
				target.setSelected(true, translateForTv(target, eve));
				
				TvObject newList[] = new TvObject[currentSelection.length +1];
				int newIndexList[] = new int[currentSelection.length +1];
				try{
					System.arraycopy(currentSelection, 0, newList, 0,
					currentSelection.length);
					newList[currentSelection.length] = target;
					System.arraycopy(selectionIndex, 0, newIndexList, 0,
					currentSelection.length);
					newIndexList[currentSelection.length] = target.getIndex();
					selectionIndex = newIndexList;
					currentSelection = newList;
				}catch(Exception e){
				NCaseUI.trace("TvSet", "addSelection copy exception = "+e, 2);
					deSelectAll();
				}
			}
	}
	
	/**
	 * Selects every viewer from the first endpoint met in child order to the second: with children
	 * A B C D and endpoints D and B, B, C and D end up selected. Equal endpoints select just that
	 * one.
	 */
	private void addRange(TvObject tv1, TvObject tv2, MouseEvent e){
			JComponent p = getTvLayer(IMAGE);
			boolean started = false;
			for(int i = 0; i<p.getComponentCount(); i++){
				TvObject a = (TvObject)p.getComponent(i);
				if(a==tv1 || a==tv2){
				   if(!a.isSelected())
					   addSelection(a, e);
					if(started || tv1==tv2)
						return;
					started = true;
				}
				if(started)
				   if(!a.isSelected())
						addSelection(a, e);
			}
	}

	/**
	 * Position of anObject in the selection, or -1 when it is absent or the selection is null.
	 */
	private int getSelectionIndex(TvObject anObject){
		try{
			int i = 0;
			while(true){
			  if(currentSelection[i]==anObject) return i;
			  i++;
			}
		}catch(Exception e){return -1;}
	}
	
	/**
	 * Removes target from both parallel arrays; with fewer than two entries everything is
	 * deselected. Removing index 1 of 3 copies entry 0, then entry 2 into slot 1.
	 */
	private void removeSelection(TvObject target){
	if(!target.isSelected()) return;
	
			if(currentSelection == null || currentSelection.length<2)
			deSelectAll();
			else{
				target.setSelected(false);
				TvObject newList[] = new TvObject[currentSelection.length -1];
				int newIndexList[] =  new int[currentSelection.length -1];
				try{
					for(int i=0; i<currentSelection.length; i++)
						if(currentSelection[i] == target){
							System.arraycopy(currentSelection, 0, newList, 0, i);
							System.arraycopy(selectionIndex, 0, newIndexList, 0, i);
							if(i<currentSelection.length-1){
								System.arraycopy(currentSelection, i+1, newList, i,
								currentSelection.length-(i+1));
								System.arraycopy(selectionIndex, i+1, newIndexList, i,
								currentSelection.length-(i+1));
							}
							selectionIndex = newIndexList;
							currentSelection = newList;
							return;
						}
				}catch(Exception e){
				  NCaseUI.trace("TvSet", "removeSelection exception = "+e, 2);
					deSelectAll();
				}
			}
	}
	
	/**
	 * A one-entry list holding the viewer under the last press.
	 */
	private void setTempSelection(TvObject target){
			tempSelection = new TvObject[1];
			tempSelection[0] = target;
	}
	
	public void showCBar(TvObject whichTv, boolean b) {
      showColorBar(whichTv, b);
   }
   
	/**
	 * Shows or hides a TvWindow's colour bar and notifies its viewer component, or the window when
	 * it has none, so its contents adjust to the new space.
	 */
	private void showColorBar(TvObject trackComponent, boolean b){
		if( trackComponent instanceof TvWindow) {
         TvWindow win = (TvWindow)trackComponent;
         win.showColorBar(b);
         win.validate();
         JComponent p = win.getTvComponent();
         if(p != null)
            ((TvObject)p).notifyShapeChange();
         else
            win.notifyShapeChange();
      }
	}
	
	private void showCursorActive(boolean isHidden){
			
			// The hand pointer appears only when isHidden is true and a non-crosshair cursor
			// exists.
			if(getTvCursor(CURSORS)==null || !isHidden)
				setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
			else
				setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
	}

	/**
	 * Opens the menu at (x,y), shifting it left or up when it would overflow this component: width
	 * 800, x 700 and menu width 200 give 900 > 800, so x becomes 500.
	 */
	public void showMenu(JPopupMenu menu, int x, int y){
		this.menu = menu;
		if(this.menu !=null){
			Rectangle b = new Rectangle(getSize());
			Dimension m = this.menu.getPreferredSize();
			if(b.x + b.width < x + m.width) // keep the menu inside this component
				x-= m.width;
			if(b.y + b.height < y + m.height)
				y-= m.height;
			this.menu.show(this, x, y);
		}
	}

	/**
	 * Null whenever cine is stopped, so cineTimerActive can test it directly.
	 */
	private transient Timer cineTimer;
	/**
	 * Tick period of the shared timer; each viewer's own speed is checked in doNextCineStep.
	 */
	private int cineSpeed = 30; // timer delay in milliseconds
	private transient CineController cineDialog;
	private JDialog lastDialog;

    /**
     * Creates and starts the timer only when none exists. Coalescing merges ticks that back up,
     * and the first tick comes after one second.
     */
    public synchronized void startCineTimer(){
		if(cineTimer==null){
			cineTimer = new Timer(cineSpeed, this);
			cineTimer.setCoalesce(true);
			cineTimer.setRepeats(true);
			cineTimer.setInitialDelay(1000);
			cineTimer.start();
		}
	}

    public void stopCineTimer(){
		if(cineTimer!=null){
			// The timer reference is dropped, so the next start builds a fresh one.
			cineTimer.stop();
			cineTimer = null;
		}
	}
	
	/**
	 * True when o is in tempSelection; a null list or the end of the array throws and ends the
	 * scan.
	 */
	private boolean testTempSelection(TvObject o){
		boolean b = false;
			try{
				int i=0;
				while(true){
					b|=(tempSelection[i++]==o);
				}
			}catch(Exception e){}
		return b;
	}
	
	/**
	 * The label is translated and indented six spaces; the icon is the given name plus ".gif". The
	 * command is that name lowercased, so "AddColorBar" becomes "addcolorbar", the form
	 * actionPerformed tests.
	 */
	private JMenuItem tvMenuItem(TvObject t, String s, String gif){
			JMenuItem it = new JMenuItem("      "+NCaseUI.getTranslation(s), 
			   NCaseUI.getIcon(""+gif+".gif"));
			it.setActionCommand(gif.toLowerCase(NCaseUI.getSystemLocale()));
			it.addActionListener(this);
			it.putClientProperty("TvObject", t);
			it.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));	

		return it;
	}   
	
	/**
	Adds a 'send to' menu option to the context menu.
	*/
	public void addSendToListener(SendToListener list) {
		sendToListener = list;
	}

	private  static Class tabbedMenuPaneClass ;

	protected transient JPopupMenu tabMenu = null;
	protected transient boolean addedMenuListener = false;
   
    /**
     * True when a non-crosshair cursor belongs to t; once the cursors run out, getTvCursor returns
     * null, the call throws, and the result is false.
     */
    private boolean tvCursorActive(TvObject t)
    {
		try
		{  int i=0;
			while(getTvCursor(i++).getOverlayParent()!=t);
			return true;
		}
		catch( Exception  e){}
		return false;
	}

	static Class tvClass;

      /**
       * Turns the checked lookup failure into an unchecked error so the cached class fields can be
       * filled inline.
       */
      static Class classForName(final String arg) {
         try {
            return Class.forName(arg);
         } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError(e.getMessage());
         }
      }
   
   /**
    * Submenu of view toggles; each item's command carries the negated current state, so
    * "view.studydetails=false" appears while study details are shown. The patient item is left out
    * when the splash preference hides patient details.
    */
   private static class ViewMenu extends JMenu {
      private final TvSet tvSet;
      public ViewMenu(TvSet set, ActionListener l, TvObject target, int x, int y) {
         this.tvSet = set;
         ImageIcon on = NCaseUI.getIcon("on.gif");
         ImageIcon off = NCaseUI.getIcon("off.gif");
         Color backgroundColor = NCaseUI.getColor("TvMenu.colour", Color.white);
         Point p = new Point(x,y);
         init("     "+NCaseUI.getTranslation("View"), NCaseUI.getIcon("tick.gif"));
         setBackground(backgroundColor);
         if(!NCaseUI.getBoolean("Splash.hidePatientDetails")) {
            JMenuItem i;
            if(target.patientDetailsVisible())
               i = new JMenuItem(NCaseUI.getTranslation("Patient Details"), on);
            else
               i = new JMenuItem(NCaseUI.getTranslation("Patient Details"), off);
            i.setBackground(backgroundColor);
            i.addActionListener(l);
            i.setActionCommand("view.patientdetails="+ !target.patientDetailsVisible());
            i.putClientProperty("TvObject", target);
            i.putClientProperty("Point", p);
            add(i);
         }
         JMenuItem i2;
         if(target.studyDetailsVisible())
            i2 = new JMenuItem(NCaseUI.getTranslation("Study Details"), on);
         else
            i2 = new JMenuItem(NCaseUI.getTranslation("Study Details"), off);
         i2.setBackground(backgroundColor);
         i2.addActionListener(l);
         i2.setActionCommand("view.studydetails="+ !target.studyDetailsVisible());
         add(i2);
         i2 = null;
         if(target.imageDetailsVisible())
            i2 = new JMenuItem(NCaseUI.getTranslation("Image Details"), on);
         else
            i2 = new JMenuItem(NCaseUI.getTranslation("Image Details"), off);
         i2.setBackground(backgroundColor);
         i2.addActionListener(l);
         i2.setActionCommand("view.imagedetails="+ !target.imageDetailsVisible());
         add(i2);

         // The curve toggle appears only when the target's data file has curve groups.
         if(target.getDataFile().getNumCurveGroups() > 0) {
            i2 = null;
            if(target.associatedDataVisible())
               i2 = new JMenuItem(NCaseUI.getTranslation("Curve(s)"), on);
            else
               i2 = new JMenuItem(NCaseUI.getTranslation("Curve(s)"), off);
            i2.setBackground(backgroundColor);
            i2.addActionListener(l);
            i2.setActionCommand("view.associateddata="+ !target.associatedDataVisible());
            add(i2);
         }
      }
   }

   /**
    * Items follow the cine state: a paused viewer offers Restart and both steps, a playing one
    * Pause, any active one Stop, an idle one Start; Control is always there. The command names
    * match those doCineOption handles.
    */
   private static class CineMenu extends TvMenu {
      private final TvSet tvSet;

      public CineMenu(TvSet set, ActionListener l, TvObject o, int x, int y) {
         super("Cine", "Cine.gif", l, o, x, y);
         this.tvSet = set;
         Point p = new Point(x,y);

         if(o.getCineActive()){
            if(o.getCinePaused())
            {  add(makeItem(l, p, o, "Restart", "Restart", "Cine"));
               add(makeItem(l, p, o, "StepUp", "Step Forward", "Cine"));
               add(makeItem(l, p, o, "StepBack", "Step Back", "Cine"));
            }
            else
               add(makeItem(l, p, o, "Pause", "Pause", "Cine"));
            add(makeItem(l, p, o, "Stop", "Stop", "Cine"));
         }
         else
            add(makeItem(l, p, o, "Start", "Start", "Cine"));
         add(makeItem(l, p, o, "Control", "Control...", "Cine"));
      }
   }     

   /**
    * Accessory panel of the save chooser holding the DICOM write options that saveTv reads back;
    * its children are placed by hand in doLayout.
    */
   private static class DicomFileAttributes extends JPanel implements ActionListener{
      private JLabel title;
      private JCheckBox part10;
      private JCheckBox screenGrab;
      private JCheckBox singleFile;
      private JCheckBox useDicomDir;
      private JCheckBox anon;
      private JComboBox syntax;
      private JLabel nameLabel;
      private JTextField name;
      private JLabel idLabel;
      private JTextField id;
      private String[] syntaxOptions;
      private String[] syntaxUIDS;

      private final TvSet tvSet;

      public DicomFileAttributes(TvSet set) {
         this.tvSet = set;
         // Parallel arrays: combo entry i maps to syntaxUIDS[i], so both must keep the same length
         // and order.
         syntaxOptions = new String[] { "Default Transfer Syntax",
         "Explicit VR Little Endian", "Explicit VR Big Endian",
         "Lossless JPEG", "Lossy JPEG", "Lossless JPEG2000", "Lossy JPEG2000"};
         syntaxUIDS = new String[] {"1.2.840.10008.1.2", 
         "1.2.840.10008.1.2.1",
         "1.2.840.10008.1.2.2",
         "1.2.840.10008.1.2.4.70",
         "1.2.840.10008.1.2.4.50",
         "1.2.840.10008.1.2.4.90",
         "1.2.840.10008.1.2.4.91"};

         setBackground(Color.white);
         setBorder(BorderFactory.createLoweredBevelBorder());

         setLayout(null);

         title = new JLabel("DICOM properties");
         title.setFont(new Font("ariel", Font.BOLD, 12));
         add(title);

         part10 = new JCheckBox("Part 10 Meta File(s)");
         part10.setBackground(Color.white);
         part10.setSelected(true);
         add(part10);

         screenGrab = new JCheckBox("RGB Screen Capture");
         screenGrab.setBackground(Color.white);
         screenGrab.addActionListener(this);
         add(screenGrab);

         singleFile = new JCheckBox("Combine Images in Series");
         singleFile.setBackground(Color.white);
         // Combining is allowed only when not saving a screen grab; actionPerformed keeps this in
         // step.
         singleFile.setEnabled(!screenGrab.isSelected());
         add(singleFile);

         syntax = new JComboBox(syntaxOptions);
         add(syntax);

         useDicomDir = new JCheckBox("Update DicomDir");
         useDicomDir.setBackground(Color.white);
         // This option is never enabled.
         useDicomDir.setEnabled(false);
         add(useDicomDir);

         anon = new JCheckBox("Anonymize");
         anon.setBackground(Color.white);
         anon.addActionListener(this);
         anon.setEnabled(!screenGrab.isSelected());
         add(anon);
         nameLabel = new JLabel("Name:");
         nameLabel.setEnabled(anon.isEnabled() && anon.isSelected());
         add(nameLabel);
         name = new JTextField("anon");
         name.setEnabled(anon.isEnabled() && anon.isSelected());
         add(name);
         idLabel = new JLabel("       ID:");
         idLabel.setEnabled(anon.isEnabled() && anon.isSelected());
         add(idLabel);
         // saveTv keeps the original ID when this field still reads "UNCHANGED".
         id = new JTextField("UNCHANGED");
         id.setEnabled(anon.isEnabled() && anon.isSelected());
         add(id);
      }

      public boolean getPart10() { 
         return part10.isSelected();
      }

      public boolean getRGB() {
         return screenGrab.isSelected();
      }

      public boolean getExplicit() {
         // Every entry after the first counts as explicit; only entry 2 is big endian.
         return syntax.getSelectedIndex() > 0;
      }

      public boolean getBigEndian() {
         return syntax.getSelectedIndex() == 2;
      }

      public String getTransferSyntax() {
         // With nothing selected the index is -1 and the first UID in the list is returned.
         int i = syntax.getSelectedIndex();
         if(i >= 0)
            return syntaxUIDS[i];
         else
            return "1.2.840.10008.1.2";   
      }

      public boolean getAnonymized() { 
         return anon.isSelected();
      }

      public boolean getCombine() {
         return singleFile.isSelected();
      } 

      public String getPatientName(){
         return name.getText();
      }

      public String getPatientId(){
         return id.getText();
      }

      public void paint(Graphics g) {
         super.paint(g);
         Dimension d = getSize();
         Dimension td = title.getPreferredSize();
         g.setColor(Color.black);
         // Draws a divider just below the title.
         g.drawLine(4, td.height + 4, d.width - 4, td.height + 4);
      }

      public Dimension getPreferredSize() {
         // Fixed size, so the chooser always reserves this space for the panel.
         return new Dimension(180, 450);
      }

      /**
       * Re-derives enabled states after either checkbox changes: a screen grab disables combining
       * and anonymizing, and the name and ID fields follow the anonymize box.
       */
      public void actionPerformed(ActionEvent e) {
         singleFile.setEnabled(!screenGrab.isSelected());
         anon.setEnabled(!screenGrab.isSelected());
         idLabel.setEnabled(anon.isEnabled() && anon.isSelected());
         id.setEnabled(idLabel.isEnabled());
         nameLabel.setEnabled(idLabel.isEnabled());
         name.setEnabled(idLabel.isEnabled());
      }

      /**
       * Stacks the controls down the left edge with 4 px gaps; the name and ID fields fill the
       * width to the right of their labels less an 8 px margin. Width 180 and label width 40 give
       * x = 48 and field width 124.
       */
      public void doLayout() {
         super.doLayout();
         Dimension d = getSize();
         int x = 4, y = 4;
         Dimension dim = title.getPreferredSize();
         title.setBounds(x, y, d.width - 8, dim.height);
         y += dim.height + 6;
         dim = part10.getPreferredSize();
         part10.setBounds(x, y, dim.width, dim.height);
         y += dim.height + 4;
         dim = screenGrab.getPreferredSize();
         screenGrab.setBounds(x, y, dim.width, dim.height);
         y += dim.height + 4;
         dim = singleFile.getPreferredSize();
         singleFile.setBounds(x, y, dim.width, dim.height);
         y += dim.height + 4;
         dim = syntax.getPreferredSize();
         syntax.setBounds(x, y, dim.width, dim.height);
         y += dim.height + 4;
         dim = useDicomDir.getPreferredSize();
         useDicomDir.setBounds(x, y, dim.width, dim.height);
         y += dim.height + 4;
         dim = anon.getPreferredSize();
         anon.setBounds(x, y, dim.width, dim.height);
         y += dim.height + 4;
         dim = nameLabel.getPreferredSize();
         nameLabel.setBounds(x, y, dim.width, dim.height);
         x += dim.width + 4;
         dim = name.getPreferredSize();
         name.setBounds(x, y, d.width - (x + 8), dim.height);
         y += dim.height + 4;
         x = 4;
         dim = idLabel.getPreferredSize();
         idLabel.setBounds(x, y, dim.width, dim.height);
         x += dim.width + 4;
         dim = id.getPreferredSize();
         id.setBounds(x, y, d.width - (x + 8), dim.height);
         y += dim.height + 4;
      }

   }
}
