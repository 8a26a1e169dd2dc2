/*
 * A Swing component that holds one or two ColorBar children in a GridLayout, relays their events
 * to registered ColorBarEventListeners, and offers a popup menu for scales, bar count, colour
 * rotation, window presets, absolute or percentage mode and 200% overrange. Listeners register an
 * absolute data range per bar through setMinMax. installAbsoluteLimits merges those ranges into
 * absMin/absMax and hands the result to the bar. Events are fired at once on the caller's thread
 * by fireEvent, or handed through windowEvent to a new lower-priority thread that runs run(); a
 * newer queued event supersedes an older one that has not yet been taken. currentBar is shared
 * state that picks the bar used by every overload without a bar index. Menu choices come back as
 * action command strings that actionPerformed parses.
 */
package ncase.swing.colour;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.image.ColorModel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.MenuElement;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import ncase.util.MenuGenerator;
import ncase.util.NCaseUI;
import ncase.util.WindowPreset;

/*========================================================================*/
public class ColorBarContainer extends JComponent implements 
  ColorBarEventListener, ActionListener, MenuGenerator, Runnable, 
                                                   Serializable
{ 
  /**
   * Bar count limits: the limits array has MAX_COLOR_BARS tables and absMin/absMax hold two slots,
   * so every bar index used here must be 0 or 1. ScalesMenu offers exactly the counts from
   * MIN_COLOR_BARS to MAX_COLOR_BARS.
   */
  public final static int MIN_COLOR_BARS = 1;
  public final static int MAX_COLOR_BARS = 2;

  /**
   * Last alignment passed to setAlignment. New bars in setNumBars are built with it, and
   * isHorizontal reads it to choose the grid shape, the paintScaled split and the preferred-size
   * sum.
   */
  private int alignment = SwingConstants.EAST;   

  /**
   * Each fired ColorBarEvent is passed to these in the order they were added. The field is
   * transient, so readObject rebuilds it from the objects writeObject wrote after the default
   * fields.
   */
  private transient Vector     listeners;
  /**
   * Holds one table per bar index. Each table maps the caller given to setMinMax, or a String key
   * created by copy, to a RealPoint whose x is the low bound and y the high bound.
   */
  private transient Hashtable[] limits; // array for each bar
  /**
   * Index of the active bar. It is changed by bar events in colorBarChange, setBar, setNumBars
   * clamping, setWindowLevel, setScale, copy, and also by getWindowSaturation(int).
   */
  private int             currentBar;

  /**
   * Rebuilt by makeColorBarMenu on every popup request. Setters whose state the menu labels depend
   * on set it to null.
   */
  private transient JPopupMenu menu = null;
  private boolean              menu_enabled = true;

  /**
   * Created on first use by doEditPresets and then reused; collapseMenu hides it.
   */
  private PresetWindowEditor windowEditor;

  /**
   * When false, makeColorBarMenu leaves out the colour and bar-count submenus. The next flag does
   * the same for the rotate submenu.
   */
  private boolean changeColorsAllowed = true;
  private boolean rotateColorsAllowed = true;
  private boolean splitColorsAllowed = true;
  /**
   * When false, setAbsolute ignores every request and the popup has no absolute/percentage item.
   */
  private boolean absModeAllowed = true;
  /**
   * When true, bar 0 may only take scales that ColorScaleFactory.isMono accepts, both in setScale
   * and in the ColorMenu list.
   */
  private boolean monochrome = false;
  /**
   * Merged absolute range for bar 0 and bar 1. installAbsoluteLimits resets a slot to 0..4095
   * whenever its table is empty, and setNumBars gives a new bar the values stored for its index.
   */
  private double[] absMin = {0.0,0.0}, absMax = {4095.0,4095.0}; // 0 and 1
  /**
   * Both display flags are remembered so that bars added later by setNumBars get the same settings
   * as existing ones.
   */
  private boolean  showLimits = true;
  private boolean  showLimitBorders = false;

  /**
   * Hand-off slot between qEvent and run, guarded by this. It holds a ColorBarEvent or an Integer
   * event type; Integer 0 means nothing is pending.
   */
  private transient Object windowEvent;
  /**
   * The most recently started delivery thread. run fires only while it is still this thread, and
   * clears the field when it finishes, unless a newer thread replaced it.
   */
  private transient Thread eventThread;

  /**
   * Modality filter passed to PresetWindowMenu. setModality stores "*" in place of null.
   */
  private String               modality = "*";
  /**
   * Name of the last preset applied by setPreset, which skips a preset with the same name. A type
   * 3 event from a bar clears it.
   */
  private String               presetName = "";
  /**
   * Only stored and returned by the two accessors below.
   */
  private boolean              defaultWindowInstalled = false;

  /**
   * When true, every scale change made in this class is followed by invertScale(true) on that bar.
   */
  private boolean invertedScales = false;


  /*----------------------------------------------------------------------*/
  /*--- this private class represents a real valued two-d point        ---*/
  /*----------------------------------------------------------------------*/
  private class RealPoint
  { 
    /**
     * x is the low and y the high bound of one listener's range.
     */
    private double x, y;

    public RealPoint(double x, double y)                      
    { 
      this.x = x; this.y = y;
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- construct a color bar container                                 ---*/
  /*-----------------------------------------------------------------------*/
  public ColorBarContainer()
  { 
    // Listeners must exist before setNumBars(1), because setNumBars fires a type 9 event through
    // fireEvent.
    listeners = new Vector();
    // One empty table for each bar index that can exist, so setMinMax and the removal methods can
    // index either slot at any time.
    limits = new Hashtable[MAX_COLOR_BARS];
    for (int i=0; i<limits.length; i++)  // one for each potential colour bar
      limits[i] = new Hashtable();

    // A GridLayout must be installed before setNumBars, since setBarLayout casts getLayout() to
    // GridLayout.
    setLayout(new GridLayout()); // default View a single color bar, N x 1
    // Adds bar 0 with the default 0..4095 range from absMin[0]/absMax[0]. getAbsolute and getUnits
    // fall back to false and "" because no bar exists yet.
    setNumBars(1);

    // Integer 0 marks that no event is pending.
    windowEvent = new Integer(0);
  }


  /*----------------------------------------------------------------------*/
  private void writeObject(ObjectOutputStream s)
    throws IOException 
  {
    try
    {
      // A failure here is only printed, and writing goes on with the listener count.
      s.defaultWriteObject();   // write out everything declared
    }
    catch (Exception e)
    {
      System.out.println("Colorbar container "+e);
    }

    // The count comes first so readObject knows how many objects follow. A listener that cannot be
    // written is replaced by Integer 0, which keeps the number of objects equal to the count.
    s.writeInt(listeners.size());
    for (int i=0; i<listeners.size(); i++)
    { 
      try
      {
        s.writeObject(listeners.elementAt(i)); // can fail
      }
      catch (Exception e)
      {
        System.out.println("Colorbar container ser "+listeners.elementAt(i));
        s.writeObject(new Integer(0));
      }
    }
  }


  /*----------------------------------------------------------------------*/
  private void readObject(ObjectInputStream s)
    throws IOException, ClassNotFoundException 
  {
    // Fields that are not transient come back here. Menu, eventThread and the limit tables are not
    // restored.
    s.defaultReadObject();      // read in everything declared

    // windowEvent is transient and is read by run, so it must exist again before any event is
    // queued.
    windowEvent = new Integer(0);
    // The limit tables start empty after reading, so registered ranges are gone until callers use
    // setMinMax again.
    listeners = new Vector();
    limits = new Hashtable[MAX_COLOR_BARS];
    for (int i=0; i<limits.length; i++)
      limits[i] = new Hashtable();
    // Reads exactly as many objects as writeObject wrote.
    int mLim = s.readInt();
    for (int i=0; i<mLim; i++)
    { // only bother with persistent listeners
      Object o = s.readObject();
      // Integer placeholders for listeners that could not be written are dropped.
      if (!(o instanceof Integer)) listeners.addElement(o);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*-----------------------------------------------------------------------*/
  /*-- listen to these events after the colour bar updates itself        --*/
  /*-----------------------------------------------------------------------*/
  public boolean isListener(ColorBarEventListener l)
  {
    // Vector.contains compares with equals.
    return listeners.contains(l);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Add listener                                                    ---*/
  /*-----------------------------------------------------------------------*/
  public void addColorBarListener(ColorBarEventListener l)
  { 
    // Duplicates are ignored, so each listener receives an event once per firing.
    if (listeners.contains(l)) return;

    listeners.addElement(l);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Remove listener                                                 ---*/
  /*-----------------------------------------------------------------------*/
  public void removeColorBarListener(ColorBarEventListener l)
  { 
    // Besides leaving the listener list, the caller's range is removed from every bar table that
    // holds it.
    listeners.removeElement(l);

    for (int i=0; i<limits.length; i++)
    {
      if (limits[i].containsKey(l)) 
      { 
        limits[i].remove(l);
        double n = absMax[i];
        double m = absMin[i];
        // Only existing bars are recomputed; the table of a missing bar is just cleaned.
        if (i < getNumBars()) 
        { 
          installAbsoluteLimits(i);

          // An event is queued only when the merged range really changed. For example, ranges
          // 0..100 and 50..500 on bar 0 merge to 0..500; removing the second gives 0..100, so type
          // 3 is queued.
          if ((n != absMax[i]) || (m != absMin[i]))
          { qEvent(3);
          }
        }
      }
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Remove listeners                                                ---*/
  /*-----------------------------------------------------------------------*/
  public void removeAllColorBarListeners()
  { 
    // Every table is cleared, and existing bars go back to 0..4095. No event is queued here, even
    // when a bar's range changed.
    listeners.removeAllElements();

    for (int i=0; i<limits.length; i++)
    {
      limits[i].clear(); 
      if (i < getNumBars()) installAbsoluteLimits(i);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- This removes all listeners that are part of a JComponent heirarchy*/
  /*-----------------------------------------------------------------------*/
  public void removeAllColorBarListeners(JComponent c)
  {
    // Removes c itself and every listener that is a JComponent inside c's component hierarchy,
    // together with their ranges. Then each existing bar's merged range is recomputed.
    listeners.removeElement(c);

    for (int i=0; i<limits.length; i++)
    {
      limits[i].remove(c);

      // Walks backwards so removing an element does not shift unvisited ones. After the first pass
      // over i, no matching listeners remain, so later passes only recompute limits.
      for (int j=listeners.size()-1; j>=0; j--)
      {
        Object o = listeners.elementAt(j);
        if (o instanceof JComponent &&
            SwingUtilities.isDescendingFrom((Component) o, c))
        {
          listeners.removeElement(o);
          for (int b=0; b<limits.length; b++) limits[b].remove(o);
        }
      }

      if (i < getNumBars()) installAbsoluteLimits(i);
    }
  }


  /*-----------------------------------------------------------------------*/
  public Hashtable[] getLimits()
  {
    // Returns the live array, not a copy. copy() reads another container's tables through it.
    return limits;
  }


  /*-----------------------------------------------------------------------*/
  /*--- queue an object with an event                        ---*/
  /*-----------------------------------------------------------------------*/
  private void qEvent(int event) { qEvent(new Integer(event)); }


  /*-----------------------------------------------------------------------*/
  /*--- queue an object with an event                        ---*/
  /*-----------------------------------------------------------------------*/
  private void qEvent(Object event)
  { 
    // Shares the lock with run. Any older thread that has not yet taken windowEvent sees it is no
    // longer eventThread and returns without firing, so only the newest pending event is
    // delivered.
    synchronized (this)
    { 
      // make sure we kill a stacked up events

      if (eventThread != null && eventThread.isAlive())
        eventThread.interrupt();
        
      eventThread = new Thread(this,"ColorBarContainer Event Thread");
      // Delivery runs one priority step below the calling thread.
      eventThread.setPriority(Thread.currentThread().getPriority() - 1);
      // Overwrites any event not yet taken by an earlier thread.
      windowEvent = event;
      eventThread.start();
    }
  }


  /*-----------------------------------------------------------------------*/
  public void setMinMax(ColorBarEventListener caller, 
                        double lo, double hi)
  {
    // Registers the range for bar 0.
    setMinMax(caller,lo,hi,0);
  }


  /*-----------------------------------------------------------------------*/
  /*-- lo and hi are absolute boundaries for the display                  --*/
  /*-----------------------------------------------------------------------*/
  public void setMinMax(ColorBarEventListener caller, 
                        double lo, double hi, int which_bar)
  { 
    RealPoint p = new RealPoint(lo,hi);
    // The same caller putting again replaces its earlier range for that bar.
    limits[which_bar].put(caller,p);

    // The old range is kept so a type 3 event is queued only when the merge changes it.
    double n = absMax[which_bar];
    double m = absMin[which_bar];
    installAbsoluteLimits(which_bar);

    if ((n != absMax[which_bar]) || (m != absMin[which_bar]))
      qEvent(3);
  }

  public void setDefaultWindowInstalled(boolean b) {
    defaultWindowInstalled = b;
  }

  
  public boolean getDefaultWindowInstalled() {
    return (defaultWindowInstalled);
  }

  /*-----------------------------------------------------------------------*/
  /*--- go through list of all limits and get absolute range to show on ---*/
  /*--- the scale maximum and minimum                                   ---*/
  /*-----------------------------------------------------------------------*/
  private void installAbsoluteLimits(int which_bar)
  {
    // Merges all ranges registered for one bar into the smallest low bound and the largest high
    // bound. For entries (10,200) and (-5,150), absMin becomes -5 and absMax 200, whatever order
    // the Hashtable yields.
    Enumeration e;

    // Defaults are set first, so an empty table leaves 0..4095 when the first nextElement throws.
    absMin[which_bar] = 0;
    absMax[which_bar] = 4095;
    try
    {
      e = limits[which_bar].elements();

      RealPoint p = (RealPoint) e.nextElement();
      absMin[which_bar] = p.x;
      absMax[which_bar] = p.y;

      // The loop ends when the exhausted Enumeration throws NoSuchElementException, which the
      // empty catch absorbs.
      for (;;)
      {
        p = (RealPoint) e.nextElement();
        if (p.x < absMin[which_bar]) absMin[which_bar] = p.x;
        if (p.y > absMax[which_bar]) absMax[which_bar] = p.y;
      } 
    }
    catch (Exception e1) { }

    // The result is always pushed to the bar, including the default range.
    ColorBar cb = getBar(which_bar);
    cb.setAbsMinMax(absMin[which_bar],absMax[which_bar]);
  }


  /*-----------------------------------------------------------------------*/
  public void collapseMenu()
  { 
    // Hides both the preset editor and the popup. Submenus are collapsed first, and menu is
    // dropped so the next popup builds a fresh one.
    if (windowEditor != null) windowEditor.setVisible(false);

    if (menu != null && menu.isVisible())
    { 
      MenuElement[] e = menu.getSubElements();
      if (e != null) NCaseUI.collapseMenuElements(e);
      menu.setVisible(false);
      menu = null;
    }
  }

  
  /*-----------------------------------------------------------------------*/
  /*-----------------------------------------------------------------------*/
  public void colorBarChange(ColorBarEvent e)
  {
    // fire sends the event on this thread; queue hands it to the delivery thread. Queueing wins
    // when both are set.
    boolean fire = false;
    boolean queue = false;

    switch (e.eventType)
    {
      // Type 3: the source bar becomes current and any preset link is cleared. The event is queued
      // unless windowSelected is set, in which case it is fired at once.
      case 3:
        presetName = ""; // disconnect from any current preset
        if (e.eventSource instanceof ColorBar)
          currentBar = getBarIndex(e.eventSource);

        fire = true;
        if (!e.windowSelected) queue = true;
        break;

      // Types 4 and 5 from a bar: on the current bar, type 4 is dropped and type 5 is passed on.
      // On another bar, that bar becomes current and a type 2 event from it is fired instead.
      // Types 4 and 5 not from a ColorBar go nowhere.
      case 4:
      case 5:
        if (e.eventSource instanceof ColorBar)
        { 
          if (currentBar == getBarIndex(e.eventSource))
          {
            if (e.eventType == 4) return;
          }
          else
          {
            currentBar = getBarIndex(e.eventSource);
            e = new ColorBarEvent(getBar(),2);
          }

          fire = true;
        }
        break;

      // Type 6 asks for the popup. The menu is rebuilt for the source bar, and that bar is made
      // current; setBar fires type 4 if it changed.
      case 6:
        ColorBar cb = (ColorBar) e.eventSource;

        makeColorBarMenu(cb);

        if (menu_enabled && menu != null && cb != null)
        {
          // For SOUTH bars the menu is raised by its height, and for EAST bars moved left by its
          // width, so it opens next to the click instead of past the bar's edge. The event's own x
          // and y are changed.
          setBar(cb);
          // if the menu pops up, subtract size of menu from top point
          if (cb.getAlignment() == SwingConstants.SOUTH)
            e.y -= menu.getPreferredSize().height;

          // if the menu pops up, subtract size of menu from left point
          else if (cb.getAlignment() == SwingConstants.EAST)
            e.x -= menu.getPreferredSize().width;

          NCaseUI.setThrottle(1000);
          menu.show((Component) e.eventSource, e.x, e.y);
        }
        break;

      // Every other type is passed on unchanged at once.
      default:
        fire = true;
    }

    if (queue == true) qEvent(e);
    else if (fire == true) fireEvent(e); 
  }


  /*-----------------------------------------------------------------------*/
  /*--- fire an event                                                   ---*/
  /*-----------------------------------------------------------------------*/
  private void fireEvent(Object source, int event_type)
  { 
    // Builds a plain event of the given type from the given source.
    fireEvent(new ColorBarEvent(source, event_type));
  }


  /*-----------------------------------------------------------------------*/
  /*--- fire an event                                                   ---*/
  /*-----------------------------------------------------------------------*/
  private void fireEvent(int event_type)
  { 
    // Uses the current bar as the event source; it may be null if currentBar does not index a bar.
    fireEvent(getBar(),event_type);
  }


  /*-----------------------------------------------------------------------*/
  /*--- fire the event in the Queue                          ---*/
  /*-----------------------------------------------------------------------*/
  private void fireEvent(ColorBarEvent e)
  { 
    // Calls listeners in order until elementAt runs past the end and throws. An exception from a
    // listener also ends the loop, so listeners after it miss that event.
    try
    {
      ColorBarEventListener l;
      int i = 0;
      for (;;) 
      { l = (ColorBarEventListener) listeners.elementAt(i++);
        l.colorBarChange(e);
      }
    }
    catch (Exception e1) { }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Positions color bar                              ---*/
  /*-----------------------------------------------------------------------*/
  public void setAlignment(int which_bar, int alignment)
  { 
    // The field is updated even when the index is out of range, which changes isHorizontal for
    // later layouts. The grid rows and columns only change on the next setNumBars.
    this.alignment = alignment;
    ColorBar cb;
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return; }
    if (cb != null) 
    { 
      cb.setAlignment(alignment);
      validate();
    }
  }


  /**
   * Applies to the current bar.
   */
  public void setAlignment(int alignment) { setAlignment(currentBar,alignment); }

  private boolean isHorizontal()
  {
    // NORTH and SOUTH bars are horizontal: they are stacked in rows and share height.
    return (alignment == SwingConstants.SOUTH || alignment == SwingConstants.NORTH);
  }


  /*-----------------------------------------------------------------------*/
  /*--- With invert = true, makes colour bar levels range from bottom of ---*/
  /*--- colour bar to top.                                              ---*/
  /*-----------------------------------------------------------------------*/
  public void setInverted(boolean invertedState)
  { 
    // Unchanged state returns early, so bars are not inverted twice.
    if (invertedScales == invertedState) return; // no state change
    invertedScales = invertedState;

    int i = 0;
    try
    {
      // Visits every child until getComponent throws past the last one.
      for (;;) ((ColorBar) getComponent(i++)).invertScale(invertedState);
    }
    catch (Exception e) { }
  }

  public boolean getInverted() { return invertedScales; }


  /*-----------------------------------------------------------------------*/
  /*--- Set to monochrome                                             ---*/
  /*-----------------------------------------------------------------------*/
  public void setMonochrome(boolean tf)
  { 
    this.monochrome = tf;
    // The menu is dropped because ColorMenu filters bar 0's scales by this flag.
    menu = null;
    // Turning monochrome off leaves the current scales as they are.
    if (!this.monochrome) return;

    try
    { ColorBar cb = getBar(0);
      // If bar 0's scale is not monochrome, it is reset to scale 0, and the inversion is reapplied
      // when active.
      if (!cb.isMonochrome())
      { 
        cb.setScale(0);
        if (invertedScales == true) 
          cb.invertScale(true);
      }
    }
    catch (Exception e) { }
  }
  

  public void setUnits(java.lang.String u)
  {
    int i = 0;
    try
    {
      // All bars share the same units; the loop ends on the first index without a child.
      for (;;) ((ColorBar) getComponent(i++)).setUnits(u);
    }
    catch (Exception e) { }
  }


  public java.lang.String getUnits()
  {
    // Units are read from bar 0; "" when there is no bar.
    try { return ((ColorBar) getComponent(0)).getUnits(); }
    catch (Exception e) { return "";  }
  }

  public boolean getMonochrome() { return monochrome; }


  public ColorBar getBar() { return getBar(currentBar); }

  /*-----------------------------------------------------------------------*/
  /*--- Gets the i-th color bar.                                        ---*/
  /*-----------------------------------------------------------------------*/
  public ColorBar getBar(int which_bar) 
  {
    // Returns null when getComponent throws for an index outside the children.
    try { return (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return null;  }
  }

  public int getCurrentBar() { return currentBar; }

  /**
   * Every child is a ColorBar added by setNumBars, so the child count is the bar count.
   */
  public int getNumBars() { return getComponentCount(); }


  /*-----------------------------------------------------------------------*/
  /*--- Sets the number of color bars.                                  ---*/
  /*-----------------------------------------------------------------------*/
  public void setNumBars(int l)
  {
    int n;

    // Nothing is rebuilt or fired when the count is unchanged.
    if ((n = getNumBars()) == l) return; // no layout changes

    // The grid is reshaped before children are added or removed.
    setBarLayout(l);

    // Bars are removed from the end. For example, going from 2 to 1 removes index 1, and a
    // currentBar of 1 becomes 0.
    if (n > l)
    { 
      while (n > l) remove(--n);

      if (currentBar >= l) currentBar = l - 1; // avoid going out of range
      fireEvent(this,9);
    }
    else if (n < l)
    { 
      // Each new bar copies the container-wide state: absolute mode and units read from bar 0, the
      // stored range for its own index, the drag-update setting, and the limit display flags. Its
      // events then come back to colorBarChange.
      while (n < l)
      { ColorBar cb = new ColorBar(alignment);
        cb.setIsAbsolute(getAbsolute());
        cb.setAbsMinMax(absMin[n],absMax[n]);
        cb.setUnits(getUnits());
        cb.setDragEventsEnabled(
          NCaseUI.getBoolean("ColorBar.dragUpdate",true));
        cb.showColorBarLimits(showLimits);
        cb.showLimitBorder(showLimitBorders);
        cb.addEventListener(this);
        // Inserted at index n, so a bar's index equals its slot in limits and absMin/absMax.
        add(cb,n++);
      }
      // Type 9, with the container as source, reports a change in bar count.
      fireEvent(this,9);
    }

    validate();
  }


  /*-----------------------------------------------------------------------*/
  /*--- Enables/disables menu                                       ---*/
  /*-----------------------------------------------------------------------*/
  public void setMenuEnabled(boolean tf) { menu_enabled = tf; }

  public boolean getMenuEnabled() {  return menu_enabled; }


  /*-----------------------------------------------------------------------*/
  /*--- This cause the color bar to show the current limits             ---*/
  /*-----------------------------------------------------------------------*/
  public void showColorBarLimits(boolean flag)
  {
    // Stored so bars added later show the same setting.
    showLimits = flag;
    for (int i=0; i<getNumBars(); i++)
    { ColorBar cb = (ColorBar) getComponent(i);
      cb.showColorBarLimits(flag);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- This cause the color bar to show the limit borders              ---*/
  /*-----------------------------------------------------------------------*/
  public void setShowLimitBorders(boolean flag)
  {
    // Stored for bars added later, as above.
    showLimitBorders = flag;
    for (int i=0; i<getNumBars(); i++)
    { ColorBar cb = (ColorBar) getComponent(i);
      cb.showLimitBorder(flag);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Sets the active color bar.                                      ---*/
  /*-----------------------------------------------------------------------*/
  public void setBar(int i) 
  { 
    // Type 4 is fired only on a real change, with the new current bar as source. The index is not
    // range checked here.
    if (currentBar == i) return; // no bar change

    currentBar = i; 
    fireEvent(4);
  }

  /*-----------------------------------------------------------------------*/
  private int getBarIndex(Object c)
    throws ArrayIndexOutOfBoundsException
  { int i = 0;

    // Scans children by identity. A c that is not a child runs past the end and throws
    // ArrayIndexOutOfBoundsException, which callers must expect.
    for (;getComponent(i)!= c;i++);

    return i;
  }

  /*-----------------------------------------------------------------------*/
  public boolean getAbsolute()
  {
    // Bar 0 stands for all bars, since setAbsolute sets every bar alike; false when there are no
    // bars.
    try { return ((ColorBar) getComponent(0)).isAbsolute(); }
    catch (Exception e) { return false; }
  }


  /*-----------------------------------------------------------------------*/
  public boolean getRange200()
  {
    // Same as getAbsolute, for the overrange mode.
    try { return ((ColorBar) getComponent(0)).isRange200(); }
    catch (Exception e) { return false; }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Set absolute range                                              ---*/
  /*-----------------------------------------------------------------------*/
  public void setAbsolute(boolean state)
  { 
    // Ignored entirely while absolute mode is disallowed.
    if (absModeAllowed == false) return;

    if (getAbsolute() == state) return; // no state change
    // The menu's absolute item label and command depend on this mode, so it is rebuilt next time.
    menu = null;

    int i = 0;
    try
    {
      for (;;) ((ColorBar) getComponent(i++)).setIsAbsolute(state);
    }
    catch (Exception e) { }

    // Type 2 is fired with the current bar as source.
    fireEvent(2);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Set to support 200% over range                                  ---*/
  /*-----------------------------------------------------------------------*/
  public void setRange200(boolean state)
  { 
    // Compared against bar 0, like setAbsolute.
    if (getRange200() == state) return; // no state change
    menu = null;

    int i = 0;
    try
    {
      for (;;) ((ColorBar) getComponent(i++)).setIsRange200(state);
    }
    catch (Exception e) { }

    // Unlike setAbsolute, a change of overrange fires type 3.
    fireEvent(3);
  }


  /*-----------------------------------------------------------------------*/
  private void setBar(ColorBar cb)
  {
    // A bar that is not a child is ignored.
    try { setBar(getBarIndex(cb)); }
    catch (Exception e) { }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Get scale of the given color bar                                ---*/
  /*-----------------------------------------------------------------------*/
  public ColorModel getScale(int which_bar, boolean asBitmap)
  { 
    // asBitmap is passed through to the bar; null for a bad index.
    try 
    { return ((ColorBar) getComponent(which_bar)).getScale(asBitmap); 
    }
    catch (Exception e) { return null; }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Get i'th color bar                   ---*/
  /*-----------------------------------------------------------------------*/
  public ColorModel getScale(int which_bar)
  { return getScale(which_bar,false);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Get current color bar                  ---*/
  /*-----------------------------------------------------------------------*/
  public ColorModel getScale(boolean asBitmap)
  { return getScale(currentBar,asBitmap);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Get current color bar                  ---*/
  /*-----------------------------------------------------------------------*/
  public ColorModel getScale()
  { return getScale(currentBar,false);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Get i'th color scale class                  ---*/
  /*-----------------------------------------------------------------------*/
  public ColorScale getColorScale(int which_bar)
  { 
    // Null when which_bar is not a child index.
    try { return ((ColorBar) getComponent(which_bar)).getColorScale(); }
    catch (Exception e) { return null; }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Get color scale class                  ---*/
  /*-----------------------------------------------------------------------*/
  public ColorScale getColorScale()
  { 
    return getColorScale(currentBar);
  }


  /*-----------------------------------------------------------------------*/
  public Color[] getOverlayColors()
  { 
    return getOverlayColors(currentBar);
  }


  /*-----------------------------------------------------------------------*/
  public Color[] getOverlayColors(int which_bar)
  { 
    ColorBar cb;
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return null; }
    return cb.getOverlayColors();
  }


  /*-----------------------------------------------------------------------*/
  public int getColorLevel(int which_color)
  { ColorBar cb;
    // Uses the current bar; 0 when it does not exist.
    try { cb = (ColorBar) getComponent(currentBar); } 
    catch (Exception e) { return 0; }
    if (cb != null) return cb.getColorLevel(which_color);
    return 0;
  }


  /*-----------------------------------------------------------------------*/
  public int getScaleLength()
  { ColorBar cb;
    try { cb = (ColorBar) getComponent(currentBar); }
    catch (Exception e) { return 0; }
    if (cb != null) return cb.getScaleLength();
    return 0;
  }


  /*-----------------------------------------------------------------------*/
  public int getScaleNum()   { return getScaleNum(currentBar); }


  /*-----------------------------------------------------------------------*/
  public int getScaleNum(int which_bar)   
  { ColorBar cb;
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return 0; }
    if (cb != null) return cb.getScaleNum();
    return 0;
  }

  /*-----------------------------------------------------------------------*/
  public String getScaleName()   
  { 
    // The name is looked up from the current bar's scale number, which is 0 when there is no such
    // bar.
    return ColorScaleFactory.getName(getScaleNum()); 
  }

  /*-----------------------------------------------------------------------*/
  /*--- set border size of the given colorbar                           ---*/
  /*-----------------------------------------------------------------------*/
  public void setBarBorderSize(int which_bar, int s)
  { ColorBar cb;
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return; }
    if (cb != null) cb.setBorderSize(s);
  }


  /*-----------------------------------------------------------------------*/
  /*--- set border size of active colorbar                              ---*/
  /*-----------------------------------------------------------------------*/
  public void setBarBorderSize(int s)   { setBarBorderSize(currentBar,s); }


  /*-----------------------------------------------------------------------*/
  /*--- set border color of the given colorbar                          ---*/
  /*-----------------------------------------------------------------------*/
  public void setBarBorderColor(int which_bar,Color c)
  { ColorBar cb;
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return; }
    if (cb != null) cb.setBorderColor(c);
  }


  /*-----------------------------------------------------------------------*/
  /*--- set border color of active colorbar                             ---*/
  /*-----------------------------------------------------------------------*/
  public void setBarBorderColor(Color c)   
  { 
    setBarBorderColor(currentBar,c); 
  }

  /*-----------------------------------------------------------------------*/
  /*--- sets window level of current bar                                ---*/
  /*-----------------------------------------------------------------------*/
  public void setWindowLevel(double c, double r)   
  { setWindowLevel(currentBar,c,r);
  }

  /*-----------------------------------------------------------------------*/
  /*--- gets window saturation of current bar                           ---*/
  /*-----------------------------------------------------------------------*/
  public double getWindowSaturation() { return getWindowSaturation(currentBar); }


  /*-----------------------------------------------------------------------*/
  /*--- gets window background of current bar                           ---*/
  /*-----------------------------------------------------------------------*/
  public double getWindowBackground() { return getWindowBackground(currentBar); }


  /*-----------------------------------------------------------------------*/
  /*--- sets window level of the given bar and makes it active          ---*/
  /*-----------------------------------------------------------------------*/
  public void setWindowLevel(int which_bar, double c, double r)
  { ColorBar cb;
    // Out-of-range indices return quietly.
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return; }
    if (cb != null)
    { 
      // The bar becomes current before the level is applied, so currentBar stays changed even if
      // the bar then throws.
      currentBar = which_bar;
      try
      {
        // An ArrayIndexOutOfBoundsException from the bar aborts without firing any event.
        cb.setWindowLevel(c,r);
        cb.repaint();
      }
      catch (ArrayIndexOutOfBoundsException e) 
      { return; 
      }
      // Fired directly on this thread, not queued.
      fireEvent(3);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- set absolute window of active bar                                 ---*/
  /*-----------------------------------------------------------------------*/
  public void setAbsWindow(double c, double r)
  { ColorBar cb;
    // Acts on the current bar and fires type 3 only when the bar reports that its window changed.
    try { cb = (ColorBar) getComponent(currentBar); }
    catch (Exception e) { return; }
    if (cb.setAbsWindow(c,r))
      fireEvent(3);
  }


  /*-----------------------------------------------------------------------*/
  public double getWindowSaturation(int which_bar)
  { ColorBar cb;
    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return -1.0; }
    if (cb != null)
    { 
      // Reading the saturation also makes this bar current.
      currentBar = which_bar;
      return cb.getWindowSaturation();
    }
    // -1.0 signals that no such bar exists.
    return -1.0;
  }


  /*-----------------------------------------------------------------------*/
  public double getWindowBackground(int which_bar)
  { 
    // Unlike getWindowSaturation, this leaves currentBar unchanged; -1.0 for a bad index.
    try 
    { return ((ColorBar) getComponent(which_bar)).getWindowBackground(); 
    }
    catch (Exception e) { return -1.0; }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Sets the scale of the given color bar and makes it active       ---*/
  /*-----------------------------------------------------------------------*/
  public void setScale(int which_bar, int i)
  { ColorBar cb;
    // A monochrome container rejects non-monochrome scales for bar 0, with no event or message.
    if (which_bar == 0 && monochrome == true)
      if (ColorScaleFactory.isMono(i) == false) return;

    try { cb = (ColorBar) getComponent(which_bar); }
    catch (Exception e) { return; }
    // Setting the scale a bar already has changes nothing, not even currentBar. No event is fired
    // either way.
    if (cb.getScaleNum() != i)
    { currentBar = which_bar;
      cb.setScale(i);
      // A new scale is inverted again when the container's scales are inverted.
      if (invertedScales == true) cb.invertScale(true);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Paints all bars, sharing the given area between them            ---*/
  /*-----------------------------------------------------------------------*/
  public void paintScaled(Graphics g,
                          int x, int y, int x_size, int y_size)
  {
    // The area is split into n equal slices along the stacking direction. Integer division drops
    // any remainder: y_size 101 with two horizontal bars gives two 50-pixel slices and one
    // unpainted row.
    int n = getNumBars();
    ColorBar cb;

    if (isHorizontal())
    { int shift = y_size / n;
      for (int i=0; i<n; i++)
      { cb = (ColorBar) getComponent(i);
        cb.paintScaled(g,x,y,x_size,shift);
        y += shift;
      }
    }
    else
    { int shift = x_size / n;
      for (int i=0; i<n; i++)
      { cb = (ColorBar) getComponent(i);
        cb.paintScaled(g,x,y,shift,y_size);
        x += shift;
      }
    }
  }

  /*-----------------------------------------------------------------------*/
  public Dimension getMinimumSize() { return getPreferredSize(); }


  /*-----------------------------------------------------------------------*/
  public Dimension getPreferredSize()
  { Dimension d;
    // Sums children's preferred sizes along the stacking direction. The other dimension stays -1
    // in the returned Dimension.
    if (isHorizontal())
      d = new Dimension(-1,0);
    else
      d = new Dimension(0,-1);
    int i = 0;
    // The loop ends when getComponent throws past the last child. Two vertical bars of preferred
    // width 30 give (60, -1).
    for (;;)
    { 
      try
      {
        Component c = getComponent(i++);
        if (isHorizontal())
          d.height += c.getPreferredSize().height;
        else
          d.width += c.getPreferredSize().width;
      }
      catch (Exception e) 
      {
        break;
      }
    }
    return d;
  }

  /*-----------------------------------------------------------------------*/
  /*--- Sets the scale of the active bar                                ---*/
  /*-----------------------------------------------------------------------*/
  public void setScale(int i) { setScale(currentBar,i); }


  /*-----------------------------------------------------------------------*/
  /*--- a listener to a certain system event to read the event details  ---*/
  /*--- and execute accordingly                                         ---*/
  /*-----------------------------------------------------------------------*/
  public void run()
  {
    // The name is set again here, replacing the one given in qEvent.
    Thread.currentThread().setName("ColorBarContainer-fireEvent");

    Object ev;
    // A thread superseded by a newer qEvent returns without touching the slot.
    synchronized (this)
    { if (eventThread != Thread.currentThread()) return;
      ev = windowEvent;
      // The slot is emptied under the lock, so the same event cannot be taken twice.
      windowEvent = new Integer(0);
    }

    // Listeners run outside the lock, so other threads can queue events meanwhile. An Integer type
    // is rebuilt into an event from the current bar, and 0 fires nothing.
    if (!(ev instanceof Integer)) fireEvent((ColorBarEvent) ev); 
    else
    { int i = ((Integer) ev).intValue();
      if (i != 0) fireEvent(i);
    }

    // Cleared only if no newer thread has replaced this one.
    synchronized (this)
    { if (eventThread == Thread.currentThread()) eventThread = null;
    }
  }

  
  /*-----------------------------------------------------------------------*/
  /*--- an listener to a certain system event to read the event details  ---*/
  /*--- and execute accordingly                                         ---*/
  /*-----------------------------------------------------------------------*/
  public void actionPerformed(ActionEvent e)
  { 
    // Commands come from the popup's items: "Scale=n", "Scales=n", "Swap", "Rotate=n",
    // "Preset=...", "EditPresets", "Absolute=bool=k" and "Overrange=bool=k".
    String cmd = e.getActionCommand();

    if (cmd.startsWith("Scale="))
    { 
      // The text after "Scale=" must be an integer, or parseInt throws out of this method.
      int i = Integer.parseInt(cmd.substring(6,cmd.length()));
      setScale(currentBar,i);
    }
    else if (cmd.startsWith("Scales="))
    { 
      setNumBars(Integer.parseInt(cmd.substring(7,cmd.length())));
    }
    else if (cmd.equals("Swap"))
    { 
      // Swap needs two bars; ScalesMenu offers it only when MAX_COLOR_BARS bars exist. Each bar
      // takes the other's scale and has the inversion reapplied.
      int i = getBar(0).getScaleNum();
      int j = getBar(1).getScaleNum();
      getBar(1).setScale(i);
      if (invertedScales == true) getBar(1).invertScale(true);
      getBar(0).setScale(j);
      if (invertedScales == true) getBar(0).invertScale(true);
      // Type 1 goes through colorBarChange's default branch, so it is fired at once.
      colorBarChange(new ColorBarEvent(getBar(),1));
    }
    else if (cmd.startsWith("Rotate="))
    { 
      // 1 starts rotation up, -1 down, and 0 stops it, matching RotateMenu's commands. The menu is
      // dropped so its items follow the new state.
      int i = Integer.parseInt(cmd.substring(7,cmd.length()));
      if (i != 0) getBar().startCine(i);
      else getBar().stopCine();
      menu = null;
    }
    else if (cmd.startsWith("Preset="))
    { 
      // Everything after "Preset=" goes to the WindowPreset constructor.
      setPreset(new WindowPreset(cmd.substring(7)));
    }
    else if (cmd.equals("EditPresets"))
    { 
      doEditPresets(getBar());
    }
    else if (cmd.startsWith("Absolute="))
    {
      StringTokenizer t;
      // Only the first '='-separated token after the prefix is used. "Absolute=false=4" yields
      // "false"; the trailing number is ignored here.
      t = new StringTokenizer(cmd.substring(9,cmd.length()),"=");
      // Boolean accepts "true" in any case; any other text gives false.
      try { setAbsolute((new Boolean(t.nextToken())).booleanValue()); }
      catch (Exception e1) { return; }
    }
    else if (cmd.startsWith("Overrange="))
    {
      StringTokenizer t;
      t = new StringTokenizer(cmd.substring(10,cmd.length()),"=");
      try { setRange200((new Boolean(t.nextToken())).booleanValue()); }
      catch (Exception e1) { return; }
      // A type 1 event follows each overrange command, whether or not the mode changed. A bad
      // token returns earlier and skips the throttle call.
      colorBarChange(new ColorBarEvent(getBar(),1));
    }
    
    NCaseUI.setThrottle(1000);
  }


  /*-----------------------------------------------------------------------*/
  public String getPresetName() { return presetName; }


  /*-----------------------------------------------------------------------*/
  public void setPreset(WindowPreset preset)
  {
    // A preset with the current preset's name is ignored.
    if (presetName.equals(preset.name)) return;

    // A negative scale number means it must be found by name. A preset with neither is traced and
    // skipped.
    if (preset.scalenum < 0)
    {
      if (preset.scalename == null)
      {
        NCaseUI.trace("ColorBarContainer","setPreset="+preset+" has no scale name or number",2);
        return;
      }
      preset.scalenum = ColorScaleFactory.getNumber(preset.scalename);
    }

    // In monochrome mode, setScale may reject this scale for bar 0 while the rest of the preset
    // still applies.
    setScale(currentBar,preset.scalenum);

    setUnits(preset.units);
    // "%" units select percentage mode, with min and max passed as setWindowLevel's two values.
    if ("%".equals(preset.units))
    {
      setAbsolute(false);
      setWindowLevel(currentBar,
                     preset.min,
                     preset.max);
    }
    else
    {
      // Other units select absolute mode, with the window centre and width truncated to int. min
      // 40 and max 440 give range 400, so setAbsWindow(240, 400).
      setAbsolute(true);
      double range = preset.max - preset.min;
      setAbsWindow((int)(preset.min+range/2.0), (int) range);
    }

    // The name is stored only after the settings, so later bar events can clear it again.
    presetName = preset.name; 

    // Type 2 is fired directly, on top of any events the setters fired.
    fireEvent(new ColorBarEvent(getBar(),2));
  }


  /*-----------------------------------------------------------------------*/
  /*--- disallow function of changing absolute/percent                  ---*/
  /*-----------------------------------------------------------------------*/
  public void setAbsModeAllowed(boolean state)
  { 
    absModeAllowed = state;
  }

  /*-----------------------------------------------------------------------*/
  public String getModality() { return modality; }


  /*-----------------------------------------------------------------------*/
  /*--- Set preset modality name                                        ---*/
  /*-----------------------------------------------------------------------*/
  public void setModality(String modality) 
  { 
    // null falls back to "*".
    if (modality == null) this.modality = "*";
    else
      this.modality = modality; 
  }


  /*-----------------------------------------------------------------------*/
  private void makeColorBarMenu(ColorBar cb)
  {
    // Builds a new popup for the given bar, including only the parts the allowed flags permit.
    ColorMenu  cMenu = null;
    ScalesMenu cScales = null;

    if (changeColorsAllowed)
    { 
      // The bar's index lets ColorMenu hide non-monochrome scales for bar 0.
      cMenu = new ColorMenu(this,this,getBarIndex(cb));
      cScales = new ScalesMenu(this,this);
    }
    RotateMenu rMenu = null;

    if (rotateColorsAllowed)
      rMenu = new RotateMenu(this,this);

    PresetWindowMenu wMenu = new PresetWindowMenu(this,modality);

    JMenuItem abItem = null;
    if (absModeAllowed)
    { 
      // The label names the mode a click switches to, and the command carries the opposite of the
      // current state.
      String absText = "Absolute W/L";
      if (getAbsolute()) absText = "Percentage W/L";
      abItem = new JMenuItem(NCaseUI.getTranslation(absText),
                          NCaseUI.getIcon("absolute.gif"));
      abItem.setActionCommand("Absolute="+!getAbsolute()+"=4");
      abItem.addActionListener(this);
      abItem.setBackground(NCaseUI.getColor("TvMenu.colour",
                                                     Color.white));
    }

    // The label names the range a click switches to. The trailing 4 or 5 in its command is not
    // read by actionPerformed.
    JMenuItem o200;
    if (getRange200())
      o200 = new JMenuItem("0-100%", NCaseUI.getIcon("range100.gif"));
    else
      o200 = new JMenuItem("0-200%", NCaseUI.getIcon("range200.gif"));
    if (abItem == null)
      o200.setActionCommand("Overrange="+!getRange200()+"=4");
    else
      o200.setActionCommand("Overrange="+!getRange200()+"=5");
    o200.addActionListener(this);
    o200.setBackground(NCaseUI.getColor("TvMenu.colour",
                                                   Color.white));

    // Items are added in a fixed order: colours, bar count, rotate, presets, absolute mode, range.
    menu = new JPopupMenu(NCaseUI.getTranslation("Color"));
    menu.setBackground(NCaseUI.getColor("TvMenu.colour",
                                                 Color.white));
    if (cMenu != null) menu.add(cMenu);
    if (cScales != null) menu.add(cScales);
    if (rMenu != null) menu.add(rMenu);
    if (wMenu != null) menu.add(wMenu);
    if (abItem != null) menu.add(abItem);
    menu.add(o200);
  }


  /*-----------------------------------------------------------------------*/
  private void enableRotateStop(boolean tf)
  { 
    if (menu == null) return;
  }


  /*-----------------------------------------------------------------------*/
  public void dispose()
  { int n;
    // Releases the listeners, limit tables and bars. Methods that use listeners, limits or
    // absMin/absMax cannot be used afterwards.
    if (listeners != null) 
    { 
      listeners.clear();
      listeners = null;
    }
    if (limits != null) 
    { 
      for (int i=0; i<limits.length; i++)
      { 
        limits[i].clear();
        limits[i] = null;
      }
      limits = null;
    }
    n = getNumBars();
    for (int i=0; i<n; i++)
    { 
      // Each bar is disposed but stays a child of the container.
      getBar(i).dispose();
    }
    windowEvent = null;
    eventThread = null;
    modality = null;
    absMin = null;
    absMax = null;
    menu = null;
  }

  /*-----------------------------------------------------------------------*/
  /*--- Arranges l bars in one column or one row                        ---*/
  /*-----------------------------------------------------------------------*/
  private void setBarLayout(int l)
  { 
    // Horizontal bars are stacked in l rows of one column; vertical bars stand side by side in one
    // row of l columns.
    GridLayout g = (GridLayout) getLayout();
    if (isHorizontal())
    { g.setRows(l);
      g.setColumns(1);
    }
    else
    { g.setRows(1);
      g.setColumns(l);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- Shows the preset window editor, creating it when needed         ---*/
  /*-----------------------------------------------------------------------*/
  public void doEditPresets(ColorBar cb)
  {
    // The editor is created once and reused on later calls.
    if (windowEditor == null) 
      windowEditor = new PresetWindowEditor();

    NCaseUI.setThrottle(2000);
    windowEditor.setVisible(true);
  }


  /*-----------------------------------------------------------------------*/
  /*--- Allows external control of preset editor                      ---*/
  /*-----------------------------------------------------------------------*/
  public void startPresetEditor()
  { 
    // Opens the same editor that the "EditPresets" command uses.
    doEditPresets(getBar());
  }


  /*-----------------------------------------------------------------------*/
  /*--- Global Copy ColorBar Types Method                 ---*/
  /*-----------------------------------------------------------------------*/
  public void copy(ColorBarContainer cb)
  { ColorBarContainer cbc = (ColorBarContainer) cb;

    // Matches the other container's bar count first. setNumBars has already fired type 9, and it
    // is fired once more.
    if (getNumBars() != cbc.getNumBars())
    { setNumBars(cbc.getNumBars());
      fireEvent(this,9);
    }

    // Monochrome is applied before bars are copied, so its reset of bar 0 to scale 0 is then
    // overwritten by the copied scale.
    setMonochrome(cbc.getMonochrome());
    // The flag is set directly; no bar is inverted here, and the bars' state comes from
    // ColorBar.copy.
    invertedScales = cbc.getInverted();
    for (int i=0; i<getNumBars(); i++)
    { ColorBar cBar = getBar(i);
      cBar.copy(cbc.getBar(i));
    }

    currentBar = cbc.getCurrentBar();

    // merge the guys
    for (int i=0; i<limits.length; i++) 
    { 
      // String keys can only come from an earlier copy, so those entries are removed first. Ranges
      // from this container's own listeners stay.
      Hashtable h = limits[i];
      Enumeration k = h.keys();
      while (k.hasMoreElements())
      { Object o = k.nextElement();
        if (o instanceof String) h.remove(o);
      }
    }

    // The other container's ranges are added under their keys' toString(), so a later copy
    // replaces them instead of piling up.
    Hashtable[] h = cbc.getLimits();
    if (h != null)
    { 
      for (int i=0; i<h.length; i++) 
      { 
        Hashtable hh = h[i];
        Enumeration k = hh.keys();
        Enumeration j = hh.elements();
        // keys() and elements() of one unchanged Hashtable enumerate in matching order, so each
        // range stays paired with its key.
        while (k.hasMoreElements())
          limits[i].put(k.nextElement().toString(),j.nextElement());
      }
    }

    // Type 2 is fired with the current bar as source once everything is copied.
    fireEvent(2);
  }


  /*-----------------------------------------------------------------------*/
  public String toString()
  {
    return "ColorBarContainer["+getInverted()+","+getNumBars()+"]";
  }


  /*-----------------------------------------------------------------------*/
  /*--- override of JMenu for presets                               ---*/
  /*-----------------------------------------------------------------------*/
  private static class PresetMenu extends JMenu
  { 
    /**
     * Menu of preset windows for the container's modality; each item sends
     * "Preset=min,max,units,scalenum" to the given listener.
     */
    private final ColorBarContainer owner;

    public PresetMenu(ColorBarContainer container, ActionListener aL)
    {
      owner = container;
      init(NCaseUI.getTranslation("Presets"),NCaseUI.getIcon("presets.gif"));

      setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
      WindowPreset[] p = NCaseUI.getAllPresetWindows(container.modality);

      for (int i=0; i<p.length; i++)
      { 
        WindowPreset w = p[i];

        // Known scale names override the preset's scale number with a fixed index; other names
        // keep the number they had.
        if (w.scalename.equalsIgnoreCase("heat")) w.scalenum = 2;
        else if (w.scalename.equalsIgnoreCase("bw")) w.scalenum = 1;
        else if (w.scalename.equalsIgnoreCase("wb")) w.scalenum = 0;
        else if (w.scalename.equalsIgnoreCase("thallium")) w.scalenum = 3;
        else if (w.scalename.equalsIgnoreCase("cardiac")) w.scalenum = 4;
        else if (w.scalename.equalsIgnoreCase("cool")) w.scalenum = 4;
        else if (w.scalename.equalsIgnoreCase("sokoloff")) w.scalenum = 5;
        else if (w.scalename.equalsIgnoreCase("contour")) w.scalenum = 5;

        // The label shows the name and range, e.g. "name [0.0->100.0%]" for min 0, max 100 and
        // units "%".
        String scaleName = new String(w.name+" ["+w.min+"->"+w.max+w.units+"]");

        JMenuItem zItem;
        // "*" presets get a general icon, others one looked up by modality name.
        if ("*".equals(w.modality))
          zItem = new JMenuItem(scaleName, NCaseUI.getIcon("splash.gif"));
        else
          zItem = new JMenuItem(scaleName, NCaseUI.getIcon("modality/"+w.modality+".gif"));

        zItem.addActionListener(aL);
        zItem.setActionCommand(new String("Preset="
                                        +w.min
                                        +","+w.max
                                        +","+w.units
                                        +","+w.scalenum));
        zItem.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

        if (w.hotKey != null)
          try
          {
            // The characters after the first form a function-key number, so a hot key of "F3"
            // gives VK_F1 + 2, which is F3. Text that does not parse leaves the item without an
            // accelerator.
            zItem.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1+(Integer.parseInt(w.hotKey.substring(1))-1),0));
          }
          catch (Exception e) { }

        add(zItem);
      }
      // A modality without presets shows a disabled menu.
      if (getItemCount() <= 0) setEnabled(false);
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- override of JMenu for rotate colors                         ---*/
  /*-----------------------------------------------------------------------*/
  private static class RotateMenu extends JMenu
  { 
    /**
     * Offers rotation choices for the current bar based on its cine state: idle shows Up and Down,
     * rotating up shows Down and Stop, rotating down shows Up and Stop.
     */
    private final ColorBarContainer owner;

    public RotateMenu(ColorBarContainer container, ActionListener aL)
    {
      owner = container;
      init(NCaseUI.getTranslation("Rotate"),NCaseUI.getIcon("rotateColors.gif"));

      setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

      boolean cineActive = container.getBar().getCineActive();
      boolean cineUp = container.getBar().getCineUp();

      if (cineActive == false || (cineActive == true && cineUp == false))
      { JMenuItem z = new JMenuItem(NCaseUI.getTranslation("Up"),
                                    NCaseUI.getIcon("rotateColorsUp.gif"));
        z.addActionListener(aL);
        z.setActionCommand("Rotate=1");
        z.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        add(z);
      }

      if (cineActive == false || (cineActive == true && cineUp == true))
      { JMenuItem z = new JMenuItem(NCaseUI.getTranslation("Down"),
                                    NCaseUI.getIcon("rotateColorsDown.gif"));
        z.addActionListener(aL);
        z.setActionCommand("Rotate=-1");
        z.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        add(z);
      }

      if (cineActive == true)
      { JMenuItem z = new JMenuItem(NCaseUI.getTranslation("Stop"),
                                    NCaseUI.getIcon("rotateColorsStop.gif"));
            z.addActionListener(aL);
        z.setActionCommand("Rotate=0");
        z.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        add(z);
      }
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- override of JMenu for Scales                                ---*/
  /*-----------------------------------------------------------------------*/
  private static class ScalesMenu extends JMenu
  { 
    /**
     * Lists each allowed bar count and disables the one in use; "Swap" appears only when
     * MAX_COLOR_BARS bars are shown.
     */
    private final ColorBarContainer owner;

    public ScalesMenu(ColorBarContainer container, ActionListener aL)
    {
      owner = container;
      init(NCaseUI.getTranslation("Bars"),NCaseUI.getIcon("colorbars.gif"));

      setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

      for (int i=MIN_COLOR_BARS; i<=MAX_COLOR_BARS; i++)
      { 
        JMenuItem mi = new JMenuItem("  "+i+"  ");
        mi.addActionListener(aL);
        mi.setActionCommand("Scales="+i);
        mi.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        if (container.getNumBars() == i) mi.setEnabled(false);
        add(mi);
      }

      if (container.getNumBars() == MAX_COLOR_BARS)
      {
        JMenuItem mi = new JMenuItem("  Swap");
        mi.addActionListener(aL);
        mi.setActionCommand("Swap");
        mi.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
        add(mi);
      }
    }
  }


  /*-----------------------------------------------------------------------*/
  /*--- override of JMenu for Colors                                ---*/
  /*-----------------------------------------------------------------------*/
  private static class ColorMenu extends JMenu
  { 
    /**
     * Lists every defined scale by index for the bar numbered bi; each item sends "Scale=i".
     */
    private final ColorBarContainer owner;

    public ColorMenu(ColorBarContainer container, ActionListener aL, int bi)
    {
      owner = container;
      init(NCaseUI.getTranslation("Colors"),NCaseUI.getIcon("rainbow.gif"));

      setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));

      int count = ColorScaleFactory.getNumberOfDefinedScales();
      for (int i=0; i<count; i++)
      { 
        // For a monochrome container's bar 0, non-monochrome scales are left out, matching the
        // check in setScale.
        if (container.monochrome && bi == 0 && ColorScaleFactory.isMono(i) == false)
        { 
        }
        else
        {
          JMenuItem mi = new JMenuItem(ColorScaleFactory.getName(i));
          mi.addActionListener(aL);
          mi.setActionCommand("Scale="+i);
          mi.setBackground(NCaseUI.getColor("TvMenu.colour", Color.white));
          add(mi);
        }
      }
    }
  }

}
