/*
 * Lays out a display window that places up to three kinds of child by hand: an optional scrollbar,
 * an optional local colour bar anchored to one side, and a single content component that fills
 * what is left. Children are found by type-scanning the component list rather than held in fields,
 * so the content is the first child that is neither a ColorBarContainer nor a JScrollBar. When no
 * visible local bar exists, colour settings and background come from a parent ColorBarContainer,
 * and the window listens to whichever bar is active. It also syncs a scroll index with the
 * scrollbar and installs a default window level and width on the active bar once.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.AdjustmentEvent;
import java.awt.event.AdjustmentListener;
import java.io.Serializable;

import javax.swing.JComponent;
import javax.swing.JScrollBar;
import javax.swing.SwingConstants;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.util.Modality;
import ncase.util.ProtocolUI;
import ncase.util.WindowPreset;

public class TvWindow extends TvObject implements ColorBarEventListener, AdjustmentListener, Serializable {

    /**
     * Disabling this through setColorBarAllowed hides the local bar; enabling it does not show
     * one.
     */
    protected boolean allowColorBar = true;
    protected int colorBars = 1;
    /**
     * Also decides scrollbar orientation: EAST and WEST give a vertical bar, any other anchor a
     * horizontal one.
     */
    protected int colorBarAnchor = SwingConstants.EAST;
    /**
     * Remembered so that a colour bar created later in showColorBar gets the same setting.
     */
    protected boolean showColorBarLimits = true;
    /**
     * Bar inherited from an enclosing window; it is used whenever this window has no visible local
     * bar, and is never disposed here.
     */
    protected ColorBarContainer parentBar;
    protected boolean fusion = false;

    public TvWindow (boolean addColorBar) {
        this(addColorBar, true);
    }

    public TvWindow (boolean addColorBar, boolean enableScrollable) {
        super(enableScrollable);
        // The null layout leaves all positioning to doLayout.
        this.setLayout(null);
        if (addColorBar == true) {
            ColorBarContainer cb = new ColorBarContainer();
            cb.setAlignment(this.colorBarAnchor);
            cb.addColorBarListener(this);
            this.addTvComponent(cb);
        }
    }

    public TvWindow () {
        this(false, true);
    }

    public void doLayout() {
        int x=0, y=0;
        
        //size of the TvObjectWindow
        Dimension fullSize = this.getSize();
        
        //scrollbar
        JScrollBar b = getScrollBar();
        // Space is taken in a fixed order: scrollbar first, then colour bar from what remains,
        // then the content gets the rest at offset (x, y). Example: 400x300 window with a vertical
        // 16px scrollbar and a 50px EAST bar leaves content at (0,0,334,300).
        if (b != null && b.isVisible()) {
            Dimension barSize = b.getPreferredSize();
            if (b.getOrientation() == b.VERTICAL) {
                b.setBounds(fullSize.width - barSize.width, 0, barSize.width, fullSize.height);
                fullSize.width -= barSize.width;
            }
            else {
                b.setBounds(0, fullSize.height - barSize.height, fullSize.width, barSize.height);
                fullSize.height -= barSize.height;
            }
        }
        
        //colorbar
        ColorBarContainer bar = getLocalColorBar();
        if (bar != null && bar.isVisible()) {
            Dimension barSize = bar.getPreferredSize();
            switch (this.colorBarAnchor) {
            case SwingConstants.NORTH:
                bar.setBounds(0, 0, fullSize.width, barSize.height);
                y = barSize.height;
                fullSize.height -= barSize.height;
                break;
            case SwingConstants.EAST:
                bar.setBounds(fullSize.width-barSize.width, 0,
                    barSize.width, fullSize.height);
                fullSize.width -= barSize.width;
                break;
            case SwingConstants.WEST:
                bar.setBounds(0, 0, barSize.width, fullSize.height);
                x = barSize.width;
                fullSize.width -= barSize.width;
                break;
            default /*bottom*/:
                bar.setBounds(0, fullSize.height-barSize.height,
                    fullSize.width, barSize.height);
                fullSize.height -= barSize.height;
                break;
            }
        }

        //image
        JComponent comp = getTvComponent();
        if (comp != null)
            comp.setBounds(x, y, fullSize.width, fullSize.height);
    }

    public boolean colorBarAllowed() {
        return allowColorBar;
    }

    public void setColorBarAllowed(boolean allowColorBar) {
        this.allowColorBar = allowColorBar;
        if (!allowColorBar) {
            this.showColorBar(false);
        }//end if
    }//end setColorBarAllowed

    public void addTvComponent(Component c) {
        if (c == null)
            return;
        // Only a content component replaces the existing one; bars and scrollbars are added beside
        // it, so at most one content child stays.
        if (!(c instanceof ColorBarContainer) && !(c instanceof JScrollBar))
        {
            JComponent comp = getTvComponent();
            if (comp != null) {
                this.remove(comp);
                comp = null;
            }
        }
        this.add(c);
    }//end addTvComponent

    public JComponent getTvComponent() {
        try {
            int i = 0;
            Component c;
            do {
                // Scans children in order; getComponent throws once the index passes the child
                // count, and the catch turns that into null, as it does a non-JComponent content
                // child.
                c = this.getComponent(i++);
            }
            while (c instanceof ColorBarContainer || c instanceof JScrollBar);
            return (JComponent) c;
        }
        catch (Exception e) { return null; }
    }//end getTvComponent

    public void setMaximized(boolean mode, int index, int max) {
        super.setMaximized(mode, index, max);
        JScrollBar bar = this.getScrollBar();
        // Walks up to the nearest TvWindow ancestor and enables its scrollbar only when maximizing
        // a window that has no scrollbar of its own; with no such ancestor the walk hits null and
        // the exception is swallowed.
        try {
            JComponent parent = this;
            do {
                parent = (JComponent)parent.getParent();
            } while (!(parent instanceof TvWindow));
            TvWindow win = (TvWindow) parent;
            if (mode && bar == null)
                win.setScrollbarEnabled(true);
            else
                win.setScrollbarEnabled(false);
        }
        catch (Exception e) { }
    }//end setMaximized(mode,index,max)

    public boolean getScrollbarEnabled() {
        JScrollBar b = getScrollBar();
        if (b != null)
            return b.isVisible();
        return false;
    }//end getScrollbarEnabled

    public void setScrollbarEnabled(boolean enabled) {
        JScrollBar b = getScrollBar();
        // Any existing scrollbar is dropped first, so repeated calls never leave two.
        if (b != null)
            this.remove(b);
        if (enabled) {
            if (this.colorBarAnchor == SwingConstants.EAST
                || this.colorBarAnchor == SwingConstants.WEST)
            b = new JScrollBar();
            else b = new JScrollBar(JScrollBar.HORIZONTAL);
            this.addTvComponent(b);
            // Extent 1 and minimum 0 make values 0 to count-1 reachable; with 10 scrollable items
            // the bar runs 0..9 starting at the current index.
            b.setValues(this.getScrollableIndex(), 1, 0, this.getScrollableCount());
            b.addAdjustmentListener(this);
        }//end if
        // Relayout and shape notification only happen while on screen.
        if (this.isShowing()) {
            this.validate();
            this.notifyShapeChange();
        }//end if
    }//end setScrollbarEnabled

    public void setFusionMode(boolean fusion) {
        this.fusion = fusion;
    }//end setFusionMode

    public boolean getFusionMode() {
        return fusion;
    }//end getFusionMode

    public int getScrollableCount() {
        JComponent tc = this.getTvComponent();
        // Delegates to the content when it is itself a TvObject, so nested windows report the
        // inner stack size.
        if (tc instanceof TvObject)
            return ((TvObject)tc).getScrollableCount();
        return super.getScrollableCount();
    }//end getScrollableCount

    public void setScrollableIndex(int newIndex) {
        setScrollableIndex(newIndex, true);
    }

    public void setScrollableIndex(int newIndex, boolean forceRepaint) {
        JScrollBar bar = this.getScrollBar();
        // Setting the bar value fires adjustmentValueChanged, which calls back here; by then the
        // bar already holds newIndex, so the value check stops further recursion.
        if (bar != null && bar.getValue() != newIndex)
            bar.setValue(newIndex);
        // Repaint is scheduled only when the index really changes.
        if (this.stackIndex != newIndex) {
            this.stackIndex = newIndex;
            if (forceRepaint)
                scheduleRepaint();
        }//end if
    }//end setScrollableIndex

    public void adjustmentValueChanged(AdjustmentEvent e) {
        setScrollableIndex(e.getValue());
    }//end adjustmentValueChanged

    public void setParentColorBar(ColorBarContainer cb) {
        //remove listener from old parent
        if (parentBar != null) {
            parentBar.removeColorBarListener(this);
            parentBar = null;
        }//end if
        ColorBarContainer env = getLocalColorBar();
        parentBar = cb;

        //unless we have our own bar, take the parent's background
        //(event type 2) and start listening to it
        if (env == null && parentBar != null) {
            this.colorBarChange(new ColorBarEvent(parentBar.getBar(), 2));
            parentBar.addColorBarListener(this);
        }//end if
        setModality();
    }//end setParentColorBar

    public void setModality(Modality mode) {
        try {
            // Applies to the active bar, local if visible otherwise the parent; a null bar or any
            // failure is silently ignored. Absolute mode is only ever turned on here, never off.
            ColorBarContainer env = getColorBar();
            env.setMonochrome(mode.getPrefersMono());
            if (mode.getPrefersAbsolute())
                env.setAbsolute(true);
            env.setUnits(mode.getUnits());
        } catch (Exception e) { }
    }//end setModality

    public void setModality() {
        if (file != null)
            setModality(file.getModality());
    }//end setModality

    public void setColorBarOrientation(int anchor) {
        colorBarAnchor = anchor;
        ColorBarContainer cb = getColorBar();
        JScrollBar sb = getScrollBar();

        // Only a local bar is reattached; when the active bar is the parent's, only the stored
        // anchor changes.
        if (cb != null && cb != parentBar) {
            this.remove(cb);
            cb.setAlignment(this.colorBarAnchor);
            this.addTvComponent(cb);

            //reset scrollbar orientation
            if (sb != null) {
                // Remove and re-add lets the scrollbar pick up the orientation matching the new
                // anchor, following the same EAST/WEST rule as setScrollbarEnabled.
                this.remove(sb);
                if (colorBarAnchor == SwingConstants.EAST
                    || colorBarAnchor == SwingConstants.WEST)
                    sb.setOrientation(sb.VERTICAL);
                else sb.setOrientation(sb.HORIZONTAL);
                this.addTvComponent(sb);
            }//end if
        }//end if
    }//end setColorBarOrientation

    public void showColorBarLimits(boolean show) {
        showColorBarLimits = show;
        ColorBarContainer env = getColorBar();
        if (env != null) env.showColorBarLimits(show);
    }//end showColorBarLimits

    public void showColorBar(boolean show) {
        ColorBarContainer cb = getLocalColorBar();
        //first, do we need to create one (i.e. no one existed)?
        if (cb == null && show) {
            cb = new ColorBarContainer();
            cb.addColorBarListener(this);
            cb.setAlignment(this.colorBarAnchor);
            cb.showColorBarLimits(showColorBarLimits);

            //hook new bar up like parent (num bars and scale maps)
            if (parentBar != null) {
                // A new bar copies the parent's number of bars and the scale of each, so switching
                // to the local bar keeps the same mapping.
                int n = parentBar.getNumBars();
                cb.setNumBars(n);
                for (int i=0; i<n; i++)
                    cb.setScale(i, parentBar.getScaleNum(i));
            }//end if

            //put it on the window
            this.addTvComponent(cb);

            //hook this bar up with file (if any)
            if (file != null)
                setModality();
        }//end if
        else if (cb != null && (cb.isVisible() != show))
            cb.setVisible(show);

        // Listening moves to whichever bar is now active: the local bar when shown, the parent
        // when hidden, so colour events come from one source.
        if (show) {
            //stop listening to parent
            if (parentBar != null)
                parentBar.removeColorBarListener(this);
            //start listening to child
            cb.addColorBarListener(this);
            //hook this bar up with file (if any)
            if (file != null)
                setModality();
        }
        else {
            //stop listening to child
            if (cb != null)
                cb.removeColorBarListener(this);
            //start listening to parent
            if (parentBar != null)
                parentBar.addColorBarListener(this);
        }//end else

        this.validate();
        this.notifyShapeChange();
    }//end showColorBar

    public JScrollBar getScrollBar() {
        try {
            int i = 0;
            Component c;
            do {
                c = this.getComponent(i++);
            } while (!(c instanceof JScrollBar));
            return (JScrollBar) c;
        }
        catch (Exception e) { return null; }
    }//end getScrollBar

    public ColorBarContainer getLocalColorBar() {
        try {
            int i=0;
            Component c;
            do {
                c = this.getComponent(i++);
            } while (!(c instanceof ColorBarContainer));
            return (ColorBarContainer) c;
        } catch (Exception e) {
            return null;
        }
    }//end getLocalColorbar

    public ColorBarContainer getColorBar() {
        ColorBarContainer cb = getLocalColorBar();
        // A hidden local bar counts as absent, so the parent's bar is returned, which may be null.
        if (cb != null && cb.isVisible())
            return cb;
        return parentBar;
    }//end getColorBar

    public boolean colorBarIsVisible() {
        ColorBarContainer env = getColorBar();
        // True only for a visible local bar; an inherited parent bar never counts.
        return (env != null && env != parentBar && env.isVisible());
    }//end colorBarIsVisible

    public Rectangle getImageArea() {
        JComponent imageComp = getTvComponent();
        // With content present, its bounds are offset by a nested TvObject's own image area to
        // give coordinates in this window.
        if (imageComp != null) {
            Rectangle area = imageComp.getBounds();
            if (imageComp instanceof TvObject) {
                Rectangle imageArea = ((TvObject)imageComp).getImageArea();
                area.x += imageArea.x;
                area.y += imageArea.y;
            }//end if
            return area;
        }//end if

        Dimension size = this.getSize();
        int x=0, y=0;
        // Without content, the area is the window minus a visible local bar. Example: 400x300 with
        // a 50px WEST bar gives (50,0,350,300). The scrollbar is not subtracted in this path.
        if (this.colorBarIsVisible()) {
            Dimension barSize = getColorBar().getSize();
            switch (this.colorBarAnchor) {
            case SwingConstants.NORTH:
                size.height -= barSize.height;
                y = barSize.height;
                break;
            case SwingConstants.EAST:
                size.width -= barSize.width;
                break;
            case SwingConstants.WEST:
                size.width -= barSize.width;
                x = barSize.width;
                break;
            default /*bottom*/:
                size.height -= barSize.height;
                break;
            }//end switch
        }//end if
        return new Rectangle(x, y, size.width, size.height);
    }//end getImageArea

    public void colorBarChange(ColorBarEvent e) {
        //this is for our child color bars or
        //for when we're getting the parent's background (event type 2)
        if (e.eventType == 2)
            this.setBackground(((ColorBar)e.eventSource).getBackgroundColor());
    }//end colorBarChange

    public void setScale(int index) {
        ColorBarContainer cb = this.getColorBar();
        // Scale changes reach only a visible local bar, never the shared parent.
        if (cb != null && cb != parentBar) cb.setScale(index);
    }//end setScale

    //Cleanup
    public void dispose() {
        ColorBarContainer cb = getLocalColorBar();
        // The parent's bar is owned elsewhere, so only a local bar is disposed; the parent is only
        // unhooked.
        if (cb != null && cb != parentBar) cb.dispose();
        super.dispose();
        if (parentBar != null)
            parentBar.removeColorBarListener(this);
        parentBar = null;
    }//end dispose

    public void installDefaultWindow(ProtocolUI ui) {
        ColorBarContainer cb = getColorBar();
        if (cb == null)
            return;
        // Runs at most once per bar, tracked by the bar's installed flag.
        if (cb.getDefaultWindowInstalled() == true)
            return;

        //preset protocol override
        if (ui != null) {
            String presetText = ui.getValue("preset");
            // A protocol preset overrides file values and always ends the method; if setPreset
            // throws, the flag stays unset so a later call can retry.
            if (presetText != null) {
                WindowPreset preset = new WindowPreset(presetText);
                try {
                    cb.setPreset(preset);
                    cb.setDefaultWindowInstalled(true);
                } catch (Exception e) { }
                return;
            }//end if
        }//end if

        if (file == null)
            return;

        int center, width;
        try {
            // Reads the DICOM Window Center (0028,1050) and Window Width (0028,1051) strings; with
            // multiple backslash-separated values the text after the first backslash is used, so
            // "40\60" gives 60, while three values leave "b\c", parsing fails and nothing is
            // installed.
            String centerText = file.getString("[0x0028][0x1050]");
            int x = centerText.indexOf("\\");
            if (x >= 0)  //if not found, this is a no-op
                centerText = centerText.substring(x+1);
            center = Integer.parseInt(centerText.trim());

            String widthText = file.getString("[0x0028][0x1051]");
            x = widthText.indexOf("\\");
            if (x >= 0)  //if not found, this is a no-op
                widthText = widthText.substring(x+1);
            width = Integer.parseInt(widthText.trim());

        } catch (Exception e) { return; }

        //trim to full data range (if set)
        if (file.getData() != null) {
            // A width wider than the data is clamped and re-centred on that range. Example: min
            // -1024, max 3071 gives range 4095; a width of 5000 becomes 4095 with centre -1024 +
            // 2047 = 1023.
            int img_range = (int) (getMaskedTrueMax() - getMaskedTrueMin());
            if (width > img_range) {
                width = img_range;
                center = (int) (this.getMaskedTrueMin() + (width / 2));
            }//end if
        }//end if
        cb.setAbsWindow(center, width);
        cb.setDefaultWindowInstalled(true);
    }//end installDefaultWindow

    public double getMaskedTrueMax() {
        // Without a file both limits are 0, which matters only when getData is non-null.
        if (file != null)
            return file.getTrueMax();
        return 0;
    }//end getMaskedTrueMax

    public double getMaskedTrueMin() {
        if (file != null)
            return file.getTrueMin();
        return 0;
    }//end getMaskedTrueMin

}//end class TvWindow
