/*
 * Displays one frame of a data file inside a pane and manages everything drawn over it. Setting a
 * file resets all cached state. Curve files then get a TvGraphSet child component, text, curve and
 * ROI files paint as short labels, and image files get an ImageData that getTvImage builds lazily
 * and that is filled with pixels either when loading finishes (dataUpdate, dataLoaded, initWindow)
 * or on the first paint. Colour bar events, masks, zoom, pan, rotation and mirroring are pushed
 * into that ImageData, and a temporary image, when set, takes its place for painting and
 * placement. Masked minimum and maximum values and per-mask statistics are cached and must be
 * invalidated whenever the masks or the file change.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.SwingConstants;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.util.CurveFile;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomDict;
import ncase.util.Ellipse;
import ncase.util.ImageFile;
import ncase.util.JPegDataFile;
import ncase.util.NCaseUI;
import ncase.util.PolyRoi;
import ncase.util.ProtocolUI;
import ncase.util.RoiFile;
import ncase.util.SecondaryCaptureFile;
import ncase.util.TextFile;

/**
 * A component which displays and/or manages the visual representation
 * of a data file.  The specifics of the content, the information
 * it presents and manages depends on the data type of the data file.
 * The framework described in this class is shared by each of the
 * different, supported data file types  (e.g., image, curve, text).
 */
public class TvPane extends TvWindow implements DataFileListener, Runnable,
    java.io.Serializable, java.awt.image.ImageObserver {

    /**
     * Frame number within the current file; getIndex reports it only while a file is set and
     * otherwise defers to the superclass.
     */
    private int index;
    /**
     * Pan offset in pixels that getBestOrigin adds to the image placement; getBestOrigin creates
     * it as (0,0) when it is null, and setPan also passes it to the image.
     */
    private Point pan;
    /**
     * Built on demand by getTvImage and then cached; null means nothing has been rendered yet,
     * which containsData, selectable and isRendered all report.
     */
    private ImageData imageData; // Actual image rendering data
    /**
     * Non-null only for curve files; while it is set, painting goes to the graph and the image
     * path is skipped.
     */
    private TvGraphSet tvGraph;
    /**
     * Kept so that graphs created later in layoutTvPane receive it; a value of zero or less leaves
     * the TvGraphSet default.
     */
    private int preferredGraphHeight;
    /**
     * Whenever this is non-null, painting, getBestOrigin and getImageOwner use it in place of
     * imageData.
     */
    private ImageData tempImage; //Returned by masks/compute ops
    private int tmpIndex; //Frame Number represented by tempImage
    private ImageData overlayedImage;
    /**
     * SwingConstants compass value that getBestOrigin uses when the image does not fill the pane;
     * the default 0 equals SwingConstants.CENTER, which matches no case there and so keeps the
     * image centred.
     */
    private int anchor;
    private boolean fill = false;
    private boolean isDecrementing = false;
    /**
     * Zoom remembered so that images created later by getTvImage start at the same factor; getZoom
     * prefers the live image's own zoom when an image exists.
     */
    private double zoom = 1.0;
    /**
     * Cache flags for maskedMin and maskedMax, valid only for the file recorded in maskedMinIfl or
     * maskedMaxIfl; every mask change, setData and the mask methods clear them.
     */
    private boolean maskedMinValid = false;
    private boolean maskedMaxValid = false;
    private int maskedMin = 0;
    private int maskedMax = 0;
    /**
     * Composite of all masks, one byte per image pixel, built lazily by makeCompositeMask and
     * dropped whenever masks or the file change.
     */
    private byte[] allMasks = null;
    private DataFile maskedMaxIfl, maskedMinIfl; //Control mask settings
    /**
     * Filled by measureMask, keyed by the mask object or by the default whole-image key; cleared
     * on file change, clearPane, addMask and updateMask.
     */
    private java.util.Hashtable stats; //statistics by mask Id
    /**
     * True while the pane's files belong to the current subset; paintTvPane then draws a border
     * around the image.
     */
    private boolean insubset = false;
    /**
     * Not serialized, so a restored pane holds null here; setImageNumberProps then takes the
     * colour from NCaseUI and adds no series labels.
     */
    private transient ProtocolUI tvUI;
    /**
     * Colour bar event held back while the pane is invisible; getTvImage and getDisplayedTvImage
     * replay it before returning an image, and each colorBarChange call clears it first.
     */
    private transient ColorBarEvent deferredEvent = null;
    /**
     * Marker position as fractions of the data bounds' width and height; paintTvPane draws it as a
     * red cross while markerLabel is non-null.
     */
    private double markerX, markerY;
    private String markerLabel;
    /**
     * ROI shapes painted in red over the image; only Ellipse and PolyRoi entries are drawn, nulls
     * and other types are skipped.
     */
    private Object[] rois;



    /**
     * Construct TvPane without reference to ProtocolUI
     */
    public TvPane () {
        // With a null ProtocolUI, every lookup that checks tvUI falls back to NCaseUI values or to
        // no series labels.
        this(null);
    }


    /**
     * Construct with reference to ProtocolUI which will be used for
     * default ProtocolUI initialization behaviors
     */
    public TvPane (ProtocolUI tvUI) {
        this.tvUI = tvUI;
        // Subset highlight colour read from the UI property "tv.subsetColor", yellow when that
        // property is absent.
        borderColor = ncase.util.NCaseUI.getColor("tv.subsetColor", Color.yellow);
    }


    /** Handles serialization duties */
    private void writeObject (java.io.ObjectOutputStream s)
        throws java.io.IOException {
        // Only default serialization; transient fields such as tvUI and deferredEvent are not
        // written.
        s.defaultWriteObject();
    }


    /**
     * Handles serialization duties
     * Need to reset ImageData ColorBar after restoring pane
     */
    private void readObject (java.io.ObjectInputStream stream)
        throws java.io.IOException, ClassNotFoundException {
        stream.defaultReadObject();
        // After default reading, the restored image gets bar 0 of the colour bar again, but only
        // when both a colour bar container and an image are present.
        ColorBarContainer cbc = getColorBar();
        if (cbc != null && imageData != null) {
            imageData.setColorModel(cbc.getBar(0));
        }
    }


    /** Returns true if an ImageData instance is present in the pane */
    public boolean isShowingData() {
        // Same test as containsData and selectable: either a curve graph or an image counts as
        // data.
        return (tvGraph != null || imageData != null);
    }


    /** Sets colors in any contained ImageData objects */
    public void setParentColorBar (ColorBarContainer p) {
        // super runs first so that getColorBar on the next line returns the new container; when an
        // image exists the container must not be null, since its result is used without a check.
        super.setParentColorBar(p);
        if (imageData != null) {
            imageData.setColorModel(getColorBar().getBar(0));
        }
    }


    /**
     * Sets the anchor point for this pane.  For certain auto-sized data
     * rendering options, the image may not fill the pane.  In this case,
     * the anchoring property defines the initial placement from which panning
     * operations may be performed.
     *
     * @param a The anchor
     */
    public void setImageAnchor (int a) {
        // Takes effect on the next getBestOrigin call; no repaint is scheduled here.
        anchor = a;
    }


    /** Returns true if this pane is associated with opened files */
    public boolean includedInSubset () {
        return insubset;
    }


    /** Triggers a colors change to emphasize whether this pane contains included files */
    public void setIncludedInSubset (boolean tf) {
        // Repaints only when the flag really changes, so repeated calls with the same value cost
        // nothing.
        if (tf != insubset) {
            insubset = tf;
            scheduleRepaint();
        }
    }






    /**
     * Associates this pane with a DataFile.
     *
     * @param f The new DataFile
     * @param frame The specific frame number inside the file
     */
    public void setData (DataFile f, int frame) {
        // Order: record frame and file, drop overlays, remove and dispose the previous graph, then
        // clear every cache so masked ranges or statistics of the previous file are never reused,
        // and finally let layoutTvPane build a graph if the new file holds curves.
        index = frame;
        file = f;
        removeAllOverlayObjects();
        imageData = null;
        if (tvGraph != null) {
            remove(tvGraph);
            tvGraph.dispose();
        }
        tvGraph = null;
        tempImage = null;
        overlayedImage = null;
        tmpIndex = frame;
        stats = null;
        allMasks = null;
        maskedMaxValid = false;
        maskedMinValid = false;
        maskedMaxIfl = null;
        maskedMinIfl = null;
        layoutTvPane();
        // JPEG and secondary capture files are treated as ready at once; others only when already
        // loaded. An invisible pane or unloaded file waits for dataUpdate or the first paint,
        // which reads pixels itself. f must not be null here, since f.isLoaded is reached for any
        // other type; clearData is the path for no file.
        if ( (f instanceof JPegDataFile ||
              f instanceof SecondaryCaptureFile ||
              f.isLoaded()) && isVisible()) {
            dataLoaded();
            if (imageData != null) {
                // imageData was reset above, so it is non-null here only when dataLoaded painted
                // synchronously on the event thread and that paint created the image through
                // getTvImage.
                installDefaultWindow(tvUI);
            }
        }
    }


    /** Implements ImageObserver for use in loading Pane Data */
    public boolean imageUpdate (Image img, int flags, int x, int y, int w, int h) {
        // Per the ImageObserver contract, returning false stops further notifications once a whole
        // frame or the full image has arrived; true keeps them coming for partial data.
        if ( (flags & (FRAMEBITS | ALLBITS)) != 0) { //Frame completed
            scheduleRepaint();
            return false;
        }
        return true;
    }


    /** Clears the DataFile specified for this pane (to the NULL pane) */
    public void clearData() {
        // The file is cleared first; clearPane then drops the rendered state but leaves any curve
        // graph in place.
        file = null;
        clearPane();
    }


    /**
     * Clears internal graphical representations of subordinate data
     * specifically supporting this pane without breaking the associated
     * relationship between this pane and the specified DataFile.
     *
     * @see #setData
     * @see #dispose
     */
    public void clearPane() {
        // Leaves file, index and any curve graph untouched, so the next paint or getTvImage call
        // can rebuild the image for the same frame.
        imageData = null;
        tempImage = null;
        overlayedImage = null;
        overlayedData = null;
        stats = null;
        allMasks = null;
        maskedMaxIfl = null;
        maskedMinIfl = null;
    }


    public int getIndex() {
        // With no file set, the frame number comes from the superclass instead of the stored
        // index.
        if (file != null) {
            return index;
        }
        return super.getIndex();
    }


    /**
     * Returns true if this TvPane instance currently holds graphical data
     * representing an associated data file or data stream; returns
     * false in cases where the pane is empty.
     */
    public boolean containsData() {
        // Same condition as isShowingData and selectable; an empty pane is one with neither an
        // image nor a curve graph.
        if (imageData == null && tvGraph == null) {
            return false;
        }
        return true;
    }


    /** Preferences for curve panes */
    public void setGraphPreferences (int preferredGraphHeight) {
        // Stored for graphs built later by layoutTvPane, and applied at once to a graph that
        // already exists.
        this.preferredGraphHeight = preferredGraphHeight;
        if (tvGraph != null) {
            tvGraph.setPreferredGraphHeight(preferredGraphHeight);
        }
    }

    /**
     * Sets the current band of the curve graph, if this pane shows one.
     *
     * @param x Curve identifier
     * @param band Data identifier within the curve
     */
    public void setAssociatedCurvePoint (int x, int band) {
        // Has no effect for image panes, since only curve files create a graph.
        if (tvGraph != null) {
            tvGraph.setCurrentBand(x, band);
        }
    }


    /** Cleanup */
    public void dispose() {
        // Caches are dropped first; each dispose sits in its own try so that a null member, which
        // throws a NullPointerException, does not stop the rest of the cleanup, and super.dispose
        // runs last.
        stats = null;
        allMasks = null;
        maskedMaxIfl = null;
        maskedMinIfl = null;
        deferredEvent = null;
        try {
            imageData.dispose();
        } catch (Exception e) {}
        try {
            overlayedImage.dispose();
        } catch (Exception e) {}
        try {
            tvGraph.dispose();
        } catch (Exception e) {}
        pan = null;
        imageData = null;
        tempImage = null;
        overlayedImage = null;
        tvUI = null;
        rois = null;
        super.dispose();
    }


    /**
     * Builds the graph set shown by this pane when its data file
     * holds curve data.
     */
    public void layoutTvPane() {
        // Only CurveFile instances or files of type 1 get a graph; every other file keeps tvGraph
        // null and uses the image path. setData removes any earlier graph before calling this.
        if (file == null) {
            return;
        }
        if (!(file instanceof CurveFile) && file.type != 1) { //Curve Data
            return;
        }
        tvGraph = new TvGraphSet();
        if (preferredGraphHeight > 0) {
            tvGraph.setPreferredGraphHeight(preferredGraphHeight);
        }
        ColorBarContainer cbc = getColorBar();
        if (cbc != null) {
            // Graph colours follow the overlay colours and scale of the pane's colour bar; the
            // scale is cast, so it must be an IndexColorModel.
            tvGraph.setColors(cbc.getOverlayColors(),
                              (java.awt.image.IndexColorModel) cbc.getScale());
        }
        tvGraph.addCurveSet(file);
        addTvComponent(tvGraph);
    }



    /**
     * Paints this pane's image scaled into the given rectangle
     */
    public void paintScaled(Graphics g, boolean upright, int x, int y, int w,
                            int h) {
        // Graph panes paint the graph with the given Graphics and ignore the target rectangle.
        if (tvGraph != null) {
            tvGraph.paint(g);
            return;
        }
        ImageData tid = null;
        if (tempImage != null) {
            tid = tempImage;
        } else {
            tid = getTvImage();
        }
        if (tid == null) {
            return;
        }
        // Origin computed for the target rectangle, used when the image is drawn at its natural
        // size; the image itself is rendered for the pane size with the pane's own origin.
        Point bo = getBestOrigin(new Dimension(w, h));
        g.setColor(getBackground());
        g.fillRect(x, y, w, h);
        Dimension s = getSize();
        Image i2 = tid.getImage(s, getBestOrigin(s), true, true);
        // A prescaled, clipped image is stretched to fill the rectangle; otherwise it is drawn
        // unscaled at the offset origin, e.g. rectangle at (10,20) with origin (5,0) draws at
        // (15,20).
        if (tid.getPrescaledIsClipped()) {
            g.drawImage(i2, x, y, w, h, null);
        } else {
            g.drawImage(i2, x + bo.x, y + bo.y, null);
        }
    }


    /** Grab rendered pane state as an image */
    public java.awt.image.BufferedImage grabImage() {
        // ARGB buffer of the pane size; renderPaneToImage does not fill a background, so regions
        // it does not paint stay fully transparent because new TYPE_INT_ARGB pixels are zero.
        java.awt.image.BufferedImage image =
            new java.awt.image.BufferedImage(getSize().width, getSize().height,
                                             java.awt.image.BufferedImage.TYPE_INT_ARGB);
        renderPaneToImage(image);
        return image;
    }


    /** Render pane into buffered image */
    public void renderPaneToImage(java.awt.image.BufferedImage
                                  image) {
        // Passes the buffer's own size so getBestOrigin places the image for the buffer rather
        // than for the on-screen pane.
        paintTvPane(image.getGraphics(),
                    new Dimension(image.getWidth(), image.getHeight()));
    }


    /** Paint implementation */
    public void paintComponent (java.awt.Graphics graphics) {
        // The graph is a child component, so the superclass paint draws it and the image path is
        // skipped.
        if (tvGraph != null) { //passive graph
            super.paintComponent(graphics);
            return;
        }
        Dimension dim = getSize();
        // A pane with no area yet, e.g. before layout, paints nothing.
        if (dim.width <= 0 || dim.height <= 0) {
            return;
        }
        graphics.setColor(getBackground());
        graphics.fillRect(0, 0, dim.width, dim.height);
        paintTvPane(graphics, dim);
    }


    /**
     * Paints the pane contents into the given graphics
     */
    public void paintTvPane (java.awt.Graphics graphics, Dimension dim) {
        // Non-image files paint as a short label at (10,10); for text files getData must return a
        // String because of the cast.
        if (file instanceof TextFile) {
            graphics.setColor(getForeground());
            graphics.drawString( (String) file.getData(), 10, 10);
            return;
        } else if (file instanceof CurveFile) {
            graphics.setColor(getForeground());
            graphics.drawString("CURVE", 10, 10);
            return;
        } else if (file != null && file.type == 1) {
            graphics.setColor(getForeground());
            graphics.drawString("CURVE", 10, 10);
            return;
        } else if (file instanceof RoiFile) {
            graphics.setColor(getForeground());
            graphics.drawString("ROI", 10, 10);
            return;
        } else if (file != null && file.type == 2) {
            graphics.setColor(getForeground());
            graphics.drawString("ROI", 10, 10);
            return;
        }
        // The temporary image wins; exceptions from getTvImage are printed rather than thrown, so
        // painting goes on with tid null and simply draws nothing.
        ImageData tid = null;
        if (tempImage != null) {
            tid = tempImage;
        } else {
            try {
                tid = getTvImage();
            } catch (Exception ee) {
                System.out.println("TvPane:" + ee); //Defensive - catch empty exceptions here
            }
        }
        if (tid == null) {
            return;
        }
        // Preserve-colours image files bypass pixel mapping: the frame's AWT image is put into
        // imageData with prescaling off, and a missing frame image ends painting before anything
        // is drawn.
        if (file instanceof ImageFile &&
            ( (ImageFile) file).getPreserveColors()) {
            imageData.setImageType(1);
            imageData.setPrescaling(false);
            java.awt.Image pc = null;
            try {
                pc = ( (ImageFile) file).getImage(index);
            } catch (Exception ee) {
                NCaseUI.trace("TvPane", "paintComponent - null image", 3);
            }
            if (pc == null) {
                return;
            }
            imageData.setImage(pc);
        } else { //Normal Image Data
            // Pixels are loaded lazily only when no temporary image is set and tid holds no pixel
            // array yet; readShortData with this pane as listener is the fallback when display
            // data is not yet present.
            if (tempImage == null && tid.getImageData() == null &&
                file != null) {
                short[] pix = null;
                Object ovPix = null;
                pix = (short[])file.getDisplayData();
                if (pix == null) {
                    pix = file.readShortData(this);
                }
                ovPix = file.getOverlayData();
                if (ovPix instanceof byte[]) {
                    tid.setOverlayPixels( (byte[]) ovPix);
                }
                // Overlay-only data is still drawn; painting stops only when both pixel and
                // overlay data are missing.
                if (pix == null && ovPix == null) {
                    return;
                }
                // Slope and intercept are set before the true range and pixels so the mapping uses
                // the current rescale; the colour bar range, the second fused bar, the colour
                // model and the default window follow, and any exception, e.g. from a missing
                // colour bar, is swallowed.
                tid.setSlope( (int) file.getIntercept(), file.getSlope());
                tid.setTrueValues(getMaskedTrueMin(), getMaskedTrueMax());
                tid.setPixels(pix, getMaskedTrueMin(), getMaskedTrueMax());
                try {
                    ColorBarContainer cbc = getColorBar();
                    cbc.setMinMax(this, getMaskedTrueMin(), getMaskedTrueMax());
                    if (cbc.getNumBars() > 1 && getFusionMode()) {
                        DataFile df = getOverlayedData();
                        if (df != null) {
                            cbc.setMinMax(this, getMaskedTrueMin(df),
                                          getMaskedTrueMax(df), 1);
                        }
                    }
                    tid.setColorModel(cbc.getBar(0));
                    installDefaultWindow(tvUI);
                } catch (Exception e) {}
            }
        }
        // The image is drawn first so the subset border, ROIs and marker land on top of it in that
        // order.
        tid.drawImage(graphics, dim, getBestOrigin(dim), this);
        if (insubset) {
            paintBorder(graphics, 4);
        }
        if (rois != null) {
            for (int i = 0; i < rois.length; i++) {
                if (rois[i] != null) {
                    if (rois[i] instanceof Ellipse) {
                        Ellipse ellipse =
                            (Ellipse) rois[i];
                        // ROIs are scaled into the data bounds, so they follow zoom, anchor and
                        // pan like the image.
                        Rectangle rect = getDataBounds();
                        graphics.setColor(Color.red);
                        ellipse.drawEllipse(graphics, rect.x, rect.y, rect.width, rect.height);
                    } else if (rois[i] instanceof PolyRoi) {
                        PolyRoi roi = (PolyRoi) rois[i];
                        graphics.setColor(Color.red);
                        Rectangle rect = getDataBounds();
                        roi.draw(graphics, rect.x, rect.y, rect.width, rect.height);
                    }
                }
            }
        }

        if (markerLabel != null) { //markers are persistent
            Rectangle rect = getDataBounds();
            // Fractions are scaled into the data bounds: width 512 at x 0 with markerX 0.25 gives
            // xv 128.
            int xv = rect.x + (int) (rect.width * markerX);
            int yv = rect.y + (int) (rect.height * markerY);
            if (file != null) {
                // Shifts the cross by half a data pixel so it sits in the pixel's centre: 512 wide
                // for 256 columns gives xwidth 2, so xv becomes 129.
                int xwidth = rect.width / file.dimension[0];
                int xheight = rect.height / file.dimension[1];
                xv += (xwidth / 2);
                yv += (xheight / 2);
            }
            graphics.setColor(Color.red);
            graphics.drawLine(xv - 4, yv, xv + 4, yv);
            graphics.drawLine(xv, yv - 4, xv, yv + 4);
        }

    }


    /**
     * Returns true for DataFiles casting well to ImageData
     */
    public boolean colorBarAllowed() {
        // All four tests must pass: the superclass allows it, data type is 0, the file has more
        // than one frame, and subtype is 0 or 11; single-frame files therefore get no colour bar
        // here.
        if (!super.colorBarAllowed()) {
            return false;
        }
        if (file == null || file.getDataType() != 0) {
            return false;
        }
        if (file.dimension[2] <= 1) {
            return false;
        }
        if (file.subtype != 0 &&
            file.subtype != 11) {
            return false;
        }
        return true;
    }


    /** Returns the data file for the frame shown in this pane */
    public DataFile getPaneDataFile() {
        // Multi-frame image data is wrapped as a one-frame ImageFile view at the current index,
        // new on each call; non-image and single-frame files are returned as they are.
        if (file == null) {
            return null;
        } else if (file.getDataType() != 0) {
            return file;
        } else if (file.dimension[2] == 1) {
            return file;
        }
        return new ImageFile(file, index, 1);
    }


    public DataFile getPaneDisplayedDataFile() {
        if (file == null) {
            return null;
        } else if (file.getDataType() != 0) {
            return file;
        } else if (file.dimension[2] == 1) {
            return file;
        }
        // With a temporary image, the view uses the frame it was computed from (tmpIndex), which
        // may differ from the frame set on the pane.
        if (tempImage != null) {
            return new ImageFile(file, tmpIndex, 1);
        }
        return new ImageFile(file, index, 1);
    }


    //
    // DataFileListener interface
    //

    /** Invoked by this pane's DataFile instance */
    public void dataUpdate (DataFileEvent event) {
        // Ids 2 and 4 swap the pane for the broken I/O tile; other non-zero ids are ignored, and
        // id 0 acts only when percentThru is exactly 100.
        if (event.eventId == 2 ||
            event.eventId == 4) {
            setTile(NCaseUI.getIcon("brokenio.gif"), true);
            return;
        } else if (event.eventId != 0) {
            return;
        } else if (event.percentThru != 100) {
            return;
        }
        dataLoaded();
        if (imageData != null) {
            installDefaultWindow(tvUI);
        }
    }


    /**
     * Initializes the TV Image
     */
    private void initWindow() {
        // Does nothing until an image exists; it fills from getDisplayData only, without the
        // readShortData fallback, and applies masks after the colour bar range. Any exception
        // inside is swallowed.
        if (imageData != null && file != null) {
            imageData.setSlope( (int) file.getIntercept(),
                               file.getSlope());
            imageData.setTrueValues(getMaskedTrueMin(), getMaskedTrueMax());
            try {
                imageData.setPixels( (short[]) file.getDisplayData(),
                                    getMaskedTrueMin(), getMaskedTrueMax());
                Object ovPix = file.getOverlayData();
                if (ovPix instanceof byte[]) {
                    imageData.setOverlayPixels( (byte[]) ovPix);
                }
                ColorBarContainer cbc = getColorBar();
                cbc.setMinMax(this, getMaskedTrueMin(), getMaskedTrueMax());
                if (cbc.getNumBars() > 1 && getFusionMode()) {
                    DataFile df = getOverlayedData();
                    if (df != null) {
                        cbc.setMinMax(this, getMaskedTrueMin(df),
                                      getMaskedTrueMax(df), 1);
                    }
                }
                imageData.setMasks(masks);
                ColorBar cbar = cbc.getBar(0);
                imageData.setColorModel(cbar);
            } catch (Exception q) {}
        }
    }


    private void dataLoaded() {
        initWindow();
        // On the event thread the pane paints synchronously; elsewhere it signals a shape change
        // and posts this Runnable so run paints on the event thread, falling back to
        // scheduleRepaint if posting throws. A pane not showing is not painted here.
        if (isShowing() && javax.swing.SwingUtilities.isEventDispatchThread()) {
            paintImmediately(getBounds());
        } else if (isShowing()) {
            notifyShapeChange();
            try {
                javax.swing.SwingUtilities.invokeLater(this);
            } catch (Exception e) {
                scheduleRepaint();
            }
        }
    }


    /** Returns the basic dimensions of data (image) drawn */
    public Rectangle getDataBounds() {
        // Without a rendered image the whole pane counts as data bounds, so ROIs and the marker
        // then scale to the pane.
        Dimension pPlane = getSize();
        if (imageData == null || imageData.getImage() == null) {
            return new Rectangle(0, 0, pPlane.width, pPlane.height);
        }
        Point loc = getBestOrigin(pPlane);
        Dimension dim = imageData.getImageSize(pPlane);
        return new Rectangle(loc.x, loc.y, dim.width, dim.height);
    }


    public Dimension getDataSize() {
        Dimension dim = getSize();
        // Image size once an image is rendered; before that the pane size stands in.
        if (imageData != null && imageData.getImage() != null) {
            dim = imageData.getSize();
        }
        return dim;
    }


    /**
     * Sets the origin of the viewport to that point.
     */
    public void setPan (Point p) {
        // Stored even without an image so later placement uses it; repaint and shape notification
        // only happen while showing.
        pan = p;
        if (imageData != null) {
            imageData.setPan(p);
        }
        if (isShowing()) {
            scheduleRepaint();
            notifyShapeChange();
        }
    }


    /**
     * Sets auto-cropping of this pane's image.
     */
    public void setAutoCrop (boolean tf) {
        // Bar 0 is reapplied after the crop change; without an image the call does nothing.
        if (imageData != null) {
            imageData.setAutoCrop(tf);
            ColorBarContainer cbc = getColorBar();
            if (cbc != null) {
                ColorBar cb = cbc.getBar(0);
                imageData.setColorModel(cb);
            }
            if (isShowing()) {
                scheduleRepaint();
                notifyShapeChange();
            }
        }
    }


    /*
     * Returns whether pane may be resized to fit its data
     */
    public boolean getCroppable() {
        // Falls back to the superclass answer until an image exists.
        if (imageData != null) {
            return imageData.getCroppable();
        } else {
            return super.getCroppable();
        }
    }


    /*
     * Returns whether pane will be resized to fit its data
     */
    public boolean getCropped() {
        // Falls back to the superclass answer until an image exists.
        if (imageData != null) {
            return imageData.getCropped();
        } else {
            return super.getCropped();
        }
    }


    public ImageData getTvImage() {
        // Builds the image without forcing a pixel load when none exists yet.
        return getTvImage(false);
    }


    /** Essentially for componet-based child single-frame 2D display views */
    public ImageData getDisplayedTvImage() {
        // A pending colour event is replayed before the temporary image is returned, so it carries
        // the latest colour settings.
        if (tempImage != null) {
            if (deferredEvent != null) {
                colorBarChange(deferredEvent, false);
            }
            return tempImage;
        }
        return getTvImage(false);
    }


    /** Most internal functions should prefer this method call */
    public boolean isRendered() {
        // Unlike getTvImage, never creates an image.
        if (imageData != null) {
            return true;
        }
        return false;
    }


    /** Returns this pane's image, creating it on first use */
    public ImageData getTvImage (boolean force) {
        // Replays a deferred event with deferral disallowed, so it takes effect even if the pane
        // is still invisible.
        if (deferredEvent != null) {
            colorBarChange(deferredEvent, false);
        }
        if (imageData != null) {
            return imageData;
        }
        ColorBar cb = null;
        ColorBarContainer cbc = getColorBar();
        if (cbc != null) {
            cb = cbc.getBar(0);
        }
        // Built from the pane's own file and frame with its masks and masked range, then cached;
        // force only decides whether pixels load now, and a cached image built without pixels is
        // filled later by painting.
        imageData = getTvImage(file, index, force, cb, true, this, false);
        return imageData;
    }


    /**
     * Creates an image for the given frame of a data file
     */
    public ImageData getTvImage (DataFile df, int which,
                                 boolean withPixels, ColorBar cb,
                                 boolean fromParent, TvPane fromTv,
                                 boolean forceOverlay) {

        // A null file yields a 0 by 0 image at offset 0 with maximum 0.
        int dx = 0, dy = 0, st = 0;
        double maxval = 0;
        if (df == null) {
            dx = dy = st = 0;
            maxval = 0;
        } else {
            dx = df.dimension[0];
            dy = df.dimension[1];
            st = df.subtype;
            maxval = df.getMaximum();
        }

        ImageData returnImage;
        try {
            // ImageData2D is loaded reflectively and any failure falls back to plain ImageData;
            // the source offset is frame times width times height, e.g. frame 3 of 128 by 128
            // starts at 49152.
            returnImage = (ImageData)Class.forName("ncase.swing.ImageData2D").newInstance();
            returnImage.initImage(st, which * dx * dy, dx, dy, maxval);
        } catch (Exception exc) {
            returnImage = new ImageData(st, null, which * dx * dy, dx, dy, maxval);
        }
        // forceOverlay makes the image transparent; getOverlayableImage passes true.
        returnImage.setTransparent(forceOverlay);

        returnImage.setParent(fromTv);
        returnImage.setZoom(zoom);

        // Masks are copied from fromTv only when fromParent is set.
        if (fromParent) {
            returnImage.setMasks(fromTv.getMasks());
        }
        // Interpolation and auto-crop come from UI properties, both defaulting to true.
        returnImage.setInterpolation(NCaseUI.getBoolean(
            "TvImage.interpolate", true));
        returnImage.setAutoCrop(NCaseUI.getBoolean(
            "TvImage.autoCrop", true));

        if (cb != null) {
            returnImage.setColorModel(cb);
        }
        if (withPixels && df != null) {
            // This branch tests the pane's own file and index rather than df, and returns early
            // without slope, range or colour setup; JPEG files load with this pane as observer.
            if (file instanceof ImageFile &&
                ( (ImageFile) file).getPreserveColors()) { //ImageFile
                returnImage.setImageType(1);
                returnImage.setPrescaling(false);
                if (file instanceof JPegDataFile) {
                    returnImage.setImage( ( (JPegDataFile) file).load(this));
                } else {
                    try {
                        returnImage.setImage( ( (ImageFile) file).getImage(index));
                    } catch (Exception eee) {
                        NCaseUI.trace("TvPane", "getTvImage:" + eee,
                                      2);
                    }
                }
                return returnImage;
            }
            // Overlay pixels are set before pixel data, so an image whose pixels are missing is
            // returned with its overlay only.
            Object ovPix = df.getOverlayData();
            if (ovPix instanceof byte[]) {
                returnImage.setOverlayPixels( (byte[]) ovPix);
            }
            short[] pix = null;
            try {
                pix = (short[])df.getDisplayData();
                if (pix == null) {
                    pix = df.readShortData(fromTv);
                }
            } catch (Exception eee) {
                NCaseUI.trace("TvPane",
                              "getTvImage: read pixels=>" + eee,
                              2);
            }
            if (pix == null) {
                return returnImage;
            }
            returnImage.setSlope( (int) df.getIntercept(),
                                 df.getSlope());
            // fromParent uses fromTv's masked range for df; otherwise the file's full true range
            // is used.
            if (fromParent) {
                returnImage.setTrueValues(fromTv.getMaskedTrueMin(df),
                                          fromTv.getMaskedTrueMax(df));
                returnImage.setPixels(pix, fromTv.getMaskedTrueMin(df),
                                      fromTv.getMaskedTrueMax(df));
            } else if (df != null) {
                returnImage.setTrueValues(df.getTrueMin(),
                                          df.getTrueMax());
                returnImage.setPixels(pix, df.getTrueMin(),
                                      df.getTrueMax());
            }
            try {
                // A null cb throws here and is swallowed, skipping range and colour model; the
                // range is set on cb's own index so a second fused bar gets its own range.
                ColorBarContainer cbc = (ColorBarContainer) cb.getParent();
                if (fromParent) {
                    cbc.setMinMax(fromTv,
                                  fromTv.getMaskedTrueMin(df),
                                  fromTv.getMaskedTrueMax(df),
                                  cb.getIndex());
                } else {
                    cbc.setMinMax(fromTv,
                                  df.getTrueMin(),
                                  df.getTrueMax(), cb.getIndex());
                }
                returnImage.setColorModel(cb);
            } catch (Exception qq) {}
            // The default window is installed with this pane's UI even when the image is built for
            // another pane.
            installDefaultWindow(tvUI);
        }
        return returnImage;
    }



    /**
     * Sets a transient image for the current frame
     *
     * @see #getTvImage
     */
    public void setTemporaryImage (ImageData tid) {
        // The temporary image is tied to the frame currently shown.
        tempImage = tid;
        tmpIndex = index;
    }


    /**
     * Sets a transient image computed from the given frame
     *
     * @see #getTvImage
     */
    public void setTemporaryImage (ImageData tid, int frame) {
        // frame records which frame the image was computed from, returned later by getTempFrame
        // and used by getPaneDisplayedDataFile.
        tempImage = tid;
        tmpIndex = frame;
    }


    /** Returns the frame from which the temporary image was computed */
    public int getTempFrame() {
        return tmpIndex;
    }


    /** Returns the temporary image */
    public ImageData getTempImage() {
        return tempImage;
    }


    /**
     * Sets the image shown by this pane
     */
    public void setImage (ImageData img) {
        // The container may be null; passing null clears the image so the next getTvImage call
        // rebuilds it.
        ColorBarContainer cbc = getColorBar();
        imageData = img;
        if (imageData != null && cbc != null) {
            imageData.setColorModel(cbc.getBar(0));
        }
        if (isShowing()) {
            scheduleRepaint();
        }
    }


    /** Sets rotation of this pane's image */
    public void setRotation (double theta) {
        // Creates the image with pixels if needed; the colour bar container must exist since bar 0
        // is fetched without a check.
        ImageData image = getTvImage(true);
        if (image != null) {
            image.setRotation(theta);
            image.setColorModel(getColorBar().getBar(0));
        }
        OverlayObject[] overlayObjects = getOwnedOverlayObjects();
        if (overlayObjects != null) {
            for (int i = 0; i < overlayObjects.length; i++) {
                if (!overlayObjects[i].getRelativeToParent() ||
                    overlayObjects[i].isOrientation()) {
                    // Overlay positions are normalized, so a 90 degree turn maps (x,y) to (1-y,x),
                    // e.g. (0.2,0.1) to (0.9,0.2); angles other than 90, 180 and 270 leave
                    // overlays where they are.
                    if (theta == 90.0) {
                        overlayObjects[i].setLocation(1.0 - overlayObjects[i].y,
                            overlayObjects[i].x);
                    } else if (theta == 180.0) {
                        overlayObjects[i].setLocation(1.0 -
                            overlayObjects[i].x,
                            1.0 - overlayObjects[i].y);
                    } else if (theta == 270.0) {
                        overlayObjects[i].setLocation(overlayObjects[i].y,
                            1.0 - overlayObjects[i].x);
                    }
                }
            }
        }
        notifyShapeChange();
        if (isShowing()) {
            scheduleRepaint();
        }
    }


    /** Mirror's this pane's image horizontally */
    public void mirrorX() {
        // Only overlays not placed relative to the parent, or orientation markers, move, with x
        // becoming 1-x, e.g. 0.3 to 0.7; nothing happens without an image.
        ImageData image = getTvImage(true);
        if (image != null) {
            image.mirrorX();
            image.setColorModel(getColorBar().getBar(0));
            OverlayObject[] overlayObjects = getOwnedOverlayObjects();
            if (overlayObjects != null) {
                for (int i = 0; i < overlayObjects.length; i++) {
                    if (!overlayObjects[i].getRelativeToParent() ||
                        overlayObjects[i].isOrientation()) {
                        overlayObjects[i].setLocation(1.0 -
                            overlayObjects[i].x,
                            overlayObjects[i].y);
                    }
                }
            }
            notifyShapeChange();
            if (isShowing()) {
                scheduleRepaint();
            }
        }
    }


    /** Mirror's this pane's image vertically */
    public void mirrorY() {
        // Same rule as mirrorX on the vertical axis: y becomes 1-y, e.g. 0.1 to 0.9.
        ImageData image = getTvImage(true);
        if (image != null) {
            image.mirrorY();
            image.setColorModel(getColorBar().getBar(0));
            OverlayObject[] overlayObjects = getOwnedOverlayObjects();
            if (overlayObjects != null) {
                for (int i = 0; i < overlayObjects.length; i++) {
                    if (!overlayObjects[i].getRelativeToParent() ||
                        overlayObjects[i].isOrientation()) {
                        overlayObjects[i].setLocation(overlayObjects[i].x,
                            1.0 - overlayObjects[i].y);
                    }
                }
            }
            notifyShapeChange();
            if (isShowing()) {
                scheduleRepaint();
            }
        }
    }


    /** Returns this pane's image rotation angle */
    public double getRotation() {
        // Falls back to the superclass angle until an image exists.
        if (imageData != null) {
            return imageData.getRotation();
        }
        return super.getRotation();
    }


    /**
     * Scale factor
     */
    public void setZoom (double zoom, Point zoomPt) {
        // The factor is stored locally for images built later; the live image is updated and
        // repainted only when its zoom differs.
        super.setZoom(zoom, zoomPt);
        this.zoom = zoom;
        if (imageData != null && zoom != imageData.getZoom()) {
            imageData.setZoom(zoom);
            if (isShowing()) {
                scheduleRepaint();
                notifyShapeChange();
            }
        }
    }

    /** PaneManaged magnification factor for this Pane */
    public double getZoom() {
        // The live image's zoom wins over the stored value.
        if (imageData != null) {
            return imageData.getZoom();
        }
        return zoom;
    }


    /**
     * Sets the update mode for the ImageData object used to
     * render this pane's image.  Control of this property
     * is useful for tying together updating with other components
     * of this pane such as scroll bars.
     *
     * @param x False indicates freeze-frame; True resumes motion.
     */
    public void setUpdating (boolean x) {
        // Acts only on a real change; freezing while showing schedules a repaint so the frozen
        // frame is current.
        if (imageData != null && imageData.getUpdating() != x) {
            imageData.setUpdating(x);
            if (!x && isShowing()) {
                scheduleRepaint();
            }
        }
    }


    // force painting from EDT
    public void run() {
        // Posted by dataLoaded through invokeLater, so it runs on the event thread, which it
        // renames before painting synchronously and notifying repaint listeners.
        Thread.currentThread().setName("TvPane - Repainter");
        paintImmediately(getBounds());
        notifyRepaint();
    }


    /**
     * For Selection/Subsets
     */
    public boolean selectable() {
        // Only panes holding an image or a curve graph take part in selection.
        if (imageData == null && tvGraph == null) {
            return false;
        }
        return true;
    }


    /**
     * Sets default annotations and orientation for image
     * display panes.  Derived classes may override this
     * to provide different, customized behavior,
     */
    public OverlayObject[] getOverlayObjects() {
        // The superclass list is returned unchanged when it holds any non-cursor object; defaults
        // are built only when it is empty or holds cursors only.
        OverlayObject[] oo = super.getOverlayObjects();
        /* defer initialization until images or cursors are all set */
        if (oo != null && !allCursors(oo)) {
            return oo;
        }
        // Disabling the "Tv.autoOrientation" property returns null, and only files of type 0 get
        // defaults.
        if (!NCaseUI.getBoolean("Tv.autoOrientation", true)) {
            return null;
        }
        if (file == null || file.type != 0) {
            return null;
        }
        // Lookup order: DICOM patient orientation, then image orientation, then the frame's label,
        // then the file label.
        String o = file.getString("[0x0020][0x0020]"); //fetch DICOM Patient Orientation
        if (o == null) {
            o = file.getString("[0x0020][0x0037]");   //fetch DICOM Image Orientation
            if (o == null) {
                o = file.getString("label", index);
                if (o == null) {
                    o = file.getString("label");
                }
            }
        }
        if (o != null) {
            // Lowercased with the system locale, so every comparison below works on lowercase
            // text.
            o = o.trim().toLowerCase(NCaseUI.getSystemLocale());
            // For an orientation code, the letters before the backslash label the east edge and
            // those after it label the south edge.
            if (DicomDict.isPatientOrientationCode(o)) {
                // Text before the backslash labels the east edge, text after it the south edge:
                // "A\F" becomes "a\f", giving "A" east and "F" south.
                int bs = o.indexOf('\\');
                addOverlayObject(new OrientationOverlayObject(this,
                    o.substring(0, bs).toUpperCase(
                    NCaseUI.getSystemLocale()),
                    SwingConstants.
                    EAST), false);
                addOverlayObject(new OrientationOverlayObject(this,
                    o.substring(bs + 1).toUpperCase(
                    NCaseUI.getSystemLocale()),
                    SwingConstants.
                    SOUTH), false);
            } else if (DataFile.orientationEquals(o, 0.0, 1.0, 0.0, 0.0, 0.0, -1.0)) {
                addOverlayObject(new OrientationOverlayObject(this, "A",
                    SwingConstants.WEST), false);
                addOverlayObject(new OrientationOverlayObject(this, "P",
                    SwingConstants.
                    EAST), false);
                addOverlayObject(new OrientationOverlayObject(this, "H",
                    SwingConstants.
                    NORTH), false);
                addOverlayObject(new OrientationOverlayObject(this, "F",
                    SwingConstants.
                    SOUTH), false);
            } else if (DataFile.orientationEquals(o, 0.0, -1.0, 0.0, 0.0, 0.0, 1.0)) {
                addOverlayObject(new OrientationOverlayObject(this, "P",
                    SwingConstants.WEST), false);
                addOverlayObject(new OrientationOverlayObject(this, "A",
                    SwingConstants.
                    EAST), false);
                addOverlayObject(new OrientationOverlayObject(this, "H",
                    SwingConstants.
                    NORTH), false);
                addOverlayObject(new OrientationOverlayObject(this, "F",
                    SwingConstants.
                    SOUTH), false);
            } else if (DataFile.orientationEquals(o, 1.0, 0.0, 0.0, 0.0, 0.0, -1.0)) {
                addOverlayObject(new OrientationOverlayObject(this, "R",
                    SwingConstants.WEST), false);
                addOverlayObject(new OrientationOverlayObject(this, "L",
                    SwingConstants.EAST), false);
                addOverlayObject(new OrientationOverlayObject(this, "H",
                    SwingConstants.NORTH), false);
                addOverlayObject(new OrientationOverlayObject(this, "F",
                    SwingConstants.SOUTH), false);
            } else if (DataFile.orientationEquals(o, 1.0, 0.0, 0.0, 0.0, 0.0, 1.0)) {
                addOverlayObject(new OrientationOverlayObject(this, "L",
                    SwingConstants.WEST), false);
                addOverlayObject(new OrientationOverlayObject(this, "R",
                    SwingConstants.EAST), false);
                addOverlayObject(new OrientationOverlayObject(this, "H",
                    SwingConstants.NORTH), false);
                addOverlayObject(new OrientationOverlayObject(this, "F",
                    SwingConstants.SOUTH), false);
            } else if (DataFile.orientationEquals(o, 1.0, 0.0, 0.0, 0.0, 1.0, 0.0)) {
                addOverlayObject(new OrientationOverlayObject(this, "R",
                    SwingConstants.WEST), false);
                addOverlayObject(new OrientationOverlayObject(this, "L",
                    SwingConstants.EAST), false);
                addOverlayObject(new OrientationOverlayObject(this, "A",
                    SwingConstants.NORTH), false);
                addOverlayObject(new OrientationOverlayObject(this, "P",
                    SwingConstants.SOUTH), false);
            } else if (DataFile.orientationEquals(o, -1.0, 0.0, 0.0, 0.0, -1.0, 0.0)) {
                addOverlayObject(new OrientationOverlayObject(this, "R",
                    SwingConstants.WEST), false);
                addOverlayObject(new OrientationOverlayObject(this, "L",
                    SwingConstants.EAST), false);
                addOverlayObject(new OrientationOverlayObject(this, "P",
                    SwingConstants.NORTH), false);
                addOverlayObject(new OrientationOverlayObject(this, "A",
                    SwingConstants.SOUTH), false);
            } else if ("anterior".equals(o) || "ant".equals(o)) { // flip horizontal
                addOverlayObject(new OrientationOverlayObject(this, "r",
                    SwingConstants.WEST),
                                 false);
                addOverlayObject(new OrientationOverlayObject(this, "l",
                    SwingConstants.EAST), false);
            } else if ("posterior".equals(o) || "post".equals(o)) {
                addOverlayObject(new OrientationOverlayObject(this, "l",
                    SwingConstants.WEST),
                                 false);
                addOverlayObject(new OrientationOverlayObject(this, "r",
                    SwingConstants.EAST), false);
            }
        }
        // DICOM laterality (0020,0060) is tried first and image laterality (0020,0062) when it is
        // missing or empty; a value is drawn on the north edge.
        o = file.getString("[0x0020][0x0060]");
        if (o == null || o.length() < 1) {
            o = file.getString("[0x0020][0x0062]");
        }
        if (o != null && o.length() > 0) {
            addOverlayObject(new LateralityOverlayObject(this, o,
                SwingConstants.NORTH), false);
        }
        setImageNumberProps();
        // Returns the inherited overlay list, which now holds the defaults added above.
        return overlayObjects;
    }


    /** Sets ImageNumber annotation properties */
    public void setImageNumberProps() {
        if (file == null) {
            return;
        }
        OverlayObject cl;
        int loc = SwingConstants.SOUTH_EAST;
        String ds, lbl;
        // A non-negative "ImageNum.color" from the UI wins; otherwise the annotation colour index
        // comes from NCaseUI.
        int c = (tvUI != null) ? tvUI.getIntegerValue("ImageNum.color", -1) : -1;
        if (c < 0) {
            c = NCaseUI.getInteger(
                "Tv.annotationColorIndex");
        }
        // Label chain: frame label, then frame instance number; a multi-frame file falls back to
        // the 1-based index, e.g. index 4 shows "5", while a single frame uses the file label or,
        // when that is null or "null", the file-level instance number.
        ds = file.getString("label", index);
        if (ds == null || ds.trim().length() < 1) {
            ds = file.getString("[0x0020][0x0013]", index);
            if (ds == null) {
                if (file.dimension[2] > 1) {
                    ds = "" + (index + 1);
                } else {
                    ds = file.getString("label");
                    if (ds == null || "null".equals(ds)) {
                        ds = file.getString("[0x0020][0x0013]");
                    }
                }
            }
        }
        if (ds != null) {
            // Snappable annotation bound to the DICOM instance number tag, shown only in parents
            // at least 32 by 32.
            cl = new OverlayObject(this, c, ds, -1, -1, loc);
            cl.setIsSnappable(true);
            cl.setDicomAssociation("[0x0020][0x0013]");
            cl.setMinimumParentSize(32, 32);
            addOverlayObject(cl, false);
        }
        // Without a UI there are no series labels, so tvUI is dereferenced below only when it is
        // set.
        String[] lines = (tvUI != null) ? tvUI.getSeriesLabels(file) : new String[0];
        for (int i = 0; i < lines.length; i++) {
            String dicomTag = lines[i];
            // A line such as "tag=format" keeps only the tag part; an '=' at position 0 leaves the
            // line whole.
            if (dicomTag.indexOf("=") > 0) {
                dicomTag = dicomTag.substring(0, dicomTag.indexOf("="));
            }
            if (DataFile.isIndexableKey(dicomTag)) {
                lbl = tvUI.getFormattedValue(file, lines[i],
                    index);
                int xx = -1, yy = -1, pos = -1;
                // An Integer location becomes the anchor position; otherwise pos stays -1.
                Object xyObj = tvUI.getLocation(dicomTag);
                if (xyObj instanceof Point) {
                    xx = ( (Point)xyObj).x;
                    yy = ( (Point)xyObj).y;
                } else if (xyObj instanceof Integer) {
                    pos = ( (Integer)xyObj).intValue();
                }
                cl = new OverlayObject(this, c, lbl,
                                       -1, -1, pos);
                cl.setIsSnappable(true);
                cl.setDicomAssociation(dicomTag);
                cl.setMinimumParentSize(32, 32);
                // Each series label is placed at its preferred height.
                cl.setNewY(cl.getPreferredSize().height);
                addOverlayObject(cl, false);
            }
        }
    }


    /** Handle Color Bar Show for this pane */
    public void showColorBar (boolean tf) {
        // The pane background follows bar 0 once a colour bar and image exist.
        super.showColorBar(tf);
        ColorBarContainer cbc = getColorBar();
        if (cbc != null && imageData != null) {
            imageData.setColorModel(cbc.getBar(0));
            setBackground(cbc.getBar(0).getBackgroundColor());
            if (isShowing()) {
                scheduleRepaint();
            }
        }
    }


    /**
     * Respond to changes in the number of defined colors setting or changes
     * to the min./max. pixel values.
     */
    public void colorBarChange (ColorBarEvent e) {
        // Entry from the colour bar itself, allowing the event to be deferred while invisible.
        colorBarChange(e, true);
    }


    /**
     * Respond to changes in the number of defined colors setting or changes
     * to the min./max. pixel values.
     */
    public void colorBarChange (ColorBarEvent e, boolean allowDeferrrals) {
        // Clearing first means a replayed event cannot be replayed again.
        deferredEvent = null;
        if (! (e.eventSource instanceof ColorBar)) {
            return;
        }
        ColorBar cb = (ColorBar) e.eventSource;
        if (e.eventType == 2) {
            Color[] colors = cb.getOverlayColors();
            if (imageData != null) {
                // Bar 0 always applies; with fusion off any bar applies; with fusion on a
                // secondary bar applies only when the image has an overlay image.
                if (cb.getIndex() == 0 ||
                    ( (!getFusionMode()) ||
                     ( (cb.getIndex() > 0) && getFusionMode() &&
                      (imageData.getOverlayedImage() != null)))) {
                    imageData.setColorModel(cb);
                }
            }
            if (tempImage != null) {
                if (cb.getIndex() == 0 ||
                    ( (!getFusionMode()) ||
                     ( (cb.getIndex() > 0) && getFusionMode() &&
                      (tempImage.getOverlayedImage() != null)))) {
                    tempImage.setColorModel(cb);
                }
            }
            if (tvGraph != null) {
                tvGraph.setColors(colors, cb.getScale());
            }
            // Exceptions, e.g. an overlay colour index beyond the colour array, are swallowed so
            // the background still updates.
            try {
                setForeground(colors[0]);
                OverlayObject[] ooo = getOwnedOverlayObjects();
                for (int i = 0; i < ooo.length; i++) {
                    ooo[i].setColorMap(colors);
                    ooo[i].setForeground(colors[ooo[i].colorIndex]);
                }
            } catch (Exception qq) {}
            setBackground(cb.getBackgroundColor());
            // Forwarded to Tv listeners as TvEvent 2 only when the event's windowSelected flag is
            // false.
            if (!e.windowSelected) {
                //Let ProtocolViews know about this event
                informTvListeners(new TvEvent(2, this, e));
            }
            if (isShowing()) { //Don't update until shown
                scheduleRepaint();
            }
        } else if (e.eventType == 3) {
            // A fused secondary bar is ignored when no overlay image exists; an invisible pane
            // defers the event instead.
            ImageData ii = imageData;
            if (ii != null) {
                if (cb.getIndex() > 0 && getFusionMode()) {
                    if (ii.getOverlayedImage() == null) {
                        return;
                    }
                }
                if (allowDeferrrals && !isVisible()) {
                    deferredEvent = e;
                    return;
                }
                boolean updating = ii.getUpdating();
                // The colour model is applied only when all panes are windowed, this pane is
                // selected, or the event says windowSelected.
                if (windowAll() || isSelected() || e.windowSelected) {
                    ii.setColorModel(cb);
                    if (tempImage != null) {
                        if (cb.getIndex() == 0 ||
                            ( (!getFusionMode()) ||
                             ( (cb.getIndex() > 0) && getFusionMode() &&
                              (tempImage.getOverlayedImage() != null)))) {
                            tempImage.setColorModel(cb);
                        }
                    }
                    if (!e.windowSelected) {
                        informTvListeners(new TvEvent(2, this, e));
                    }
                    if (isShowing()) { //Don't update until shown
                        scheduleRepaint();
                    }
                }
            }
        } else if (e.eventType == 5) {
            // Without an image nothing happens; otherwise the event is only forwarded to
            // listeners.
            if (imageData == null) {
                return;
            }
            if (!e.windowSelected) {
                informTvListeners(new TvEvent(2, this, e));
            }
        }
    }


    /**
     * Centres the image and then applies the anchor, pan and colour bar offset; e.g. a 200 by 100
     * image in a 300 by 200 pane gives (50,50), NORTH_EAST gives (100,0), and a 40 wide bar on the
     * west adds 40 to x.
     */
    private Point getBestOrigin(Dimension displayDimension) {
        Point bestOrigin = new Point(0, 0);
        ImageData image;
        if (pan == null) {
            pan = new Point(0, 0);
        }
        if (colorBarIsVisible()) {
            Dimension colorBarSize;
            colorBarSize = this.getColorBar().getSize();
            if (colorBarAnchor == SwingConstants.WEST) {
                bestOrigin.x += colorBarSize.width;
            } else if (colorBarAnchor == SwingConstants.NORTH) {
                bestOrigin.y += colorBarSize.height;
            }
        }
        if (tempImage != null) {
            image = tempImage;
        } else {
            image = imageData;
        }
        if (image == null) {
            return bestOrigin;
        }
        Dimension imageDimension = image.getImageSize(displayDimension);
        int deltX = (displayDimension.width - imageDimension.width) / 2;
        int deltY = (displayDimension.height - imageDimension.height) / 2;
        Point finalOrigin = new Point(deltX, deltY);
        // When the image exactly fills the pane the deltas are zero and the anchor is skipped.
        if ( (imageDimension.width == displayDimension.width)
            && (imageDimension.height == displayDimension.height)) {
            finalOrigin.x += pan.x + bestOrigin.x;
            finalOrigin.y += pan.y + bestOrigin.y;
            return finalOrigin; //Image fills window, Pan Applies
        }
        // Anchors not listed, including the default CENTER, keep the centred origin.
        switch (anchor) {
            case SwingConstants.NORTH:
                finalOrigin = new Point(deltX, 0);
                break;
            case SwingConstants.NORTH_EAST:
                finalOrigin = new Point(displayDimension.width -
                                        imageDimension.width, 0);
                break;
            case SwingConstants.EAST:
                finalOrigin = new Point(displayDimension.width -
                                        imageDimension.width, deltY);
                break;
            case SwingConstants.SOUTH_EAST:
                finalOrigin = new Point(displayDimension.width -
                                        imageDimension.width,
                                        displayDimension.height -
                                        imageDimension.height);
                break;
            case SwingConstants.SOUTH:
                finalOrigin = new Point(deltX,
                                        displayDimension.height -
                                        imageDimension.height);
                break;
            case SwingConstants.SOUTH_WEST:
                finalOrigin = new Point(0,
                                        displayDimension.height -
                                        imageDimension.height);
                break;
            case SwingConstants.WEST:
                finalOrigin = new Point(0, deltY);
                break;
            case SwingConstants.NORTH_WEST:
                finalOrigin = new Point(0, 0);
                break;
        }
        finalOrigin.x += (pan.x + bestOrigin.x);
        finalOrigin.y += (pan.y + bestOrigin.y);
        return finalOrigin;
    }


    public String toString() {
        return "TvPane[" + getIndex() + "/" + isVisible() + "]";
    }


    /**
     * For the OverlayObject instances which must display the pixel
     * values underneath the mouse/tracking ROI.
     */
    public String getPixelDescription (int x, int y) {
        // Any failure, e.g. no image or colour bar, yields "0" followed by the unit text found so
        // far; a "%" unit is shown as nothing.
        String unitDesc = "";
        String PixDescripT = "0";
        try {
            unitDesc = getColorBar().getUnits();
            if ("%".equals(unitDesc)) {
                unitDesc = "";
            }
            int xcurr = 0;
            Dimension d = imageData.getSize();
            if (x >= 0 && x < d.width && y >= 0 && y < d.height) {
                // Index is frame start plus source offset plus row and column: 256 by 256, frame
                // 2, offset 0, x 10, y 3 gives 131850.
                xcurr = ( (short[])file.getDisplayData())[
                        (index * file.dimension[0] * file.dimension[1]) +
                        imageData.getSourceOffset() +
                        (y * file.dimension[0]) + x];
                if (!file.isSignedData()) {
                    // Unsigned data is read as 0 to 65535, so a stored -1 becomes 65535.
                    xcurr &= 0x0FFFF;
                }
            }
            // Rescaled value with one fraction digit: 1000 with slope 0.5 and intercept -10 gives
            // 490.
            double d2 = ( (double)xcurr * file.getSlope()) +
                        file.getIntercept();
            java.text.NumberFormat nf = java.text.NumberFormat.getNumberInstance();
            nf.setMaximumFractionDigits(1);
            PixDescripT = nf.format(d2);
        } catch (Exception e) {}
        return PixDescripT + " " + unitDesc;
    }


    /** For AccessibleData interface */
    public AccessibleData getImageOwner() {
        // The temporary image's owner is preferred; a parent that is not AccessibleData, or a null
        // one, leaves this pane as owner.
        if (tempImage != null) {
            try {
                return (AccessibleData) tempImage.getParent();
            } catch (Exception ee) {
                return this;
            }
        }
        if (imageData != null) {
            try {
                return (AccessibleData) imageData.getParent();
            } catch (Exception ee) {
                return this;
            }
        }
        return this;
    }


    /**
     * Refreshes mask-derived state after a mask has been edited
     */
    public void updateMask (Mask mx) {
        // A mask already present is re-added, which resets caches and repaints; otherwise only the
        // caches are cleared, without a repaint.
        if (masks != null && masks.containsKey(mx.getMaskID())) {
            addMask(mx); //Just as good as add
            return;
        }
        maskedMaxValid = false;
        maskedMinValid = false;
        allMasks = null;
        maskedMaxIfl = null;
        maskedMinIfl = null;
        stats = null;
    }


    /** Adds specified mask to any already specified for this pane */
    public void addMask (Mask m) {
        // Caches are cleared before the mask is added so dataLoaded recomputes the masked range
        // with the new composite.
        maskedMaxValid = false;
        maskedMinValid = false;
        allMasks = null;
        maskedMaxIfl = null;
        maskedMinIfl = null;
        stats = null;
        super.addMask(m);
        dataLoaded();
        Container pc = getParent();
        try {
            int c = 0;
            TvPane t;
            // find a sibling pane whose image is owned by this pane
            while ( (t = (TvPane) pc.getComponent(c++)) == this ||
                   t.getImageOwner() != this);
            t.scheduleRepaint();
        } catch (Exception e) {
            scheduleRepaint();
        }
    }


    /** Removes specified mask from any already specified for this pane */
    public void removeMask (Mask m) {
        // Caches are cleared before the mask is removed so dataLoaded recomputes the masked range
        // without it.
        maskedMaxValid = false;
        maskedMinValid = false;
        allMasks = null;
        maskedMaxIfl = null;
        maskedMinIfl = null;
        super.removeMask(m);
        dataLoaded();
        scheduleRepaint();
    }


    /**
     * Fetches minimum pixel intensity value for current DataFile;
     * will use composite mask, if set
     */
    public int getMaskedMin() {
        return getMaskedMin(file);
    }


    /**
     * Fetches minimum pixel intensity value;
     * will use composite mask, if set
     */
    public int getMaskedMin (DataFile ifl) {
        // No masks means the file's own minimum; a cached value is reused only for the same file
        // object, and the composite mask is built on first need.
        if (ifl == null) {
            return 0;
        } else if (masks == null || masks.size() < 1) {
            return ifl.getMinimum();
        } else if (maskedMinValid && maskedMinIfl == ifl) {
            return maskedMin;
        } else if (allMasks == null) {
            allMasks = makeCompositeMask();
        }
        // The scan uses the current frame; the cache does not track the frame, so setData clears
        // it.
        maskedMin = getFrameMinimum(ifl, index, allMasks);
        maskedMinValid = true;
        maskedMinIfl = ifl;
        return maskedMin;
    }


    /**
     * Fetches minimum pixel intensity value for current DataFile;
     * will use composite mask, if set
     */
    public double getMaskedTrueMin() {
        return getMaskedTrueMin(file);
    }


    /**
     * Fetches minimum pixel intensity value;
     * will use composite mask, if set
     */
    public double getMaskedTrueMin (DataFile ifl) {
        if (ifl == null) {
            return 0.0;
        } else {
            // Rescales the stored minimum: 100 with slope 2 and intercept -1024 gives -824.
            return ((double)getMaskedMin(ifl) * ifl.getSlope()) +
                ifl.getIntercept();
        }
    }


    /**
     * Fetches maximum pixel intensity value for current DataFile;
     * will use composite mask, if set
     */
    public int getMaskedMax() {
        return getMaskedMax(file);
    }


    /**
     * Fetches maximum pixel intensity value;
     * will use composite mask, if set
     */
    public int getMaskedMax (DataFile ifl) {
        if (ifl == null) {
            return 0;
        } else if (masks == null || masks.size() < 1) {
            return ifl.getMaximum();
        } else if (maskedMaxValid && maskedMaxIfl == ifl) {
            return maskedMax;
        } else if (allMasks == null) {
            allMasks = makeCompositeMask();
        }
        maskedMax = getFrameMaximum(ifl, index, allMasks);
        maskedMaxIfl = ifl;
        maskedMaxValid = true;
        return maskedMax;
    }


    /**
     * Fetches maximum pixel intensity value for current DataFile;
     * will use composite mask, if set
     */
    public double getMaskedTrueMax() {
        return getMaskedTrueMax(file);
    }


    /**
     * Fetches maximum pixel intensity value;
     * will use composite mask, if set
     */
    public double getMaskedTrueMax (DataFile ifl) {
        if (ifl == null) {
            return 0.0;
        } else {
            return ((double)getMaskedMax(ifl) * ifl.getSlope()) +
                ifl.getIntercept();
        }
    }


    protected byte[] makeCompositeMask() {
        // The mask size follows the image, falling back to the file's frame size when no image
        // exists; a zero size returns null.
        Dimension d = new Dimension(file.dimension[0], file.dimension[1]);
        try {
            d = imageData.getSize();
        } catch (Exception e) {}
        if (d.width <= 0 || d.height <= 0) {
            return null; //Not yet seen
        }
        // One byte per pixel, e.g. 65536 for 256 by 256; each mask ORs its pixels in, and errors
        // are traced while the partial array is still returned.
        byte[] amasks = new byte[d.width * d.height];
        try {
            Enumeration e = masks.elements();
            while (e.hasMoreElements()) {
                Mask m = (Mask) e.nextElement();
                m.or(amasks, d.width, d.height);
            }
        } catch (Exception e) {
            NCaseUI.trace("TvPane", "makeCompositeMask or Exception:" + e,
                          2);
        }
        return amasks;
    }


    protected byte[] makeMask (Mask m) {
        // Same sizing as makeCompositeMask, but only the given mask is drawn in.
        Dimension d = new Dimension(file.dimension[0], file.dimension[1]);
        try {
            d = imageData.getSize();
        } catch (Exception e) {}
        if (d.width <= 0 || d.height <= 0) {
            return null; //Not yet seen
        }
        byte[] amasks = new byte[d.width * d.height];
        try {
            m.or(amasks, d.width, d.height);
        } catch (Exception e) {
            NCaseUI.trace("TvPane", "makeMask or Exception:" + e,
                          2);
        }
        return amasks;
    }


    protected int getFrameMaximum (DataFile ifl, int f, byte[] amasks) {
        int max = 0;
        int yPtr, v, x, y;
        try {
            short[] pix = (short[])ifl.getDisplayData();
            // Walks an image-sized window starting at the frame plus source offset, stepping rows
            // by the file width, so a window narrower than the file still reads the right pixels.
            int ofs = (f * ifl.dimension[0] * ifl.dimension[1]) +
                imageData.getSourceOffset();
            Dimension id = imageData.getSize();
            int mptr = 0;
            if (ifl.isSignedData()) {
                for (y = 0; y < id.height; y++) {
                    yPtr = ofs + (y * ifl.dimension[0]);
                    for (x = 0; x < id.width; x++) {
                        // Only pixels whose composite byte is zero, outside every mask, count; a
                        // null mask array throws and is traced, returning the initial value.
                        if (amasks[mptr++] == 0) {
                            v = pix[yPtr];
                            if (v > max) {
                                max = v;
                            }
                        }
                        yPtr++;
                    }
                }
            } else {
                for (y = 0; y < id.height; y++) {
                    yPtr = ofs + (y * ifl.dimension[0]);
                    for (x = 0; x < id.width; x++) {
                        if (amasks[mptr++] == 0) {
                            // Unsigned data is widened to 0 to 65535 before comparing.
                            v = pix[yPtr] & 0x0FFFF;
                            if (v > max) {
                                max = v;
                            }
                        }
                        yPtr++;
                    }
                }
            }
        } catch (Exception e) {
            NCaseUI.trace("TvPane", "getFrameMaximum Exception " + e,
                          2);
        }
        return max;
    }


    protected int getFrameMinimum (DataFile ifl, int f, byte[] amasks) {
        int max = 0; //start at zero
        int yPtr, v, x, y;
        try {
            short[] pix = (short[])ifl.getDisplayData();
            // Same window walk as getFrameMaximum, keeping the smallest value among pixels whose
            // mask byte is zero.
            int ofs = (f * ifl.dimension[0] * ifl.dimension[1]) +
                imageData.getSourceOffset();
            Dimension id = imageData.getSize();
            int mptr = 0;
            if (ifl.isSignedData()) {
                for (y = 0; y < id.height; y++) {
                    yPtr = ofs + (y * ifl.dimension[0]);
                    for (x = 0; x < id.width; x++) {
                        if (amasks[mptr++] == 0) {
                            v = pix[yPtr];
                            if (v < max) {
                                max = v;
                            }
                        }
                        yPtr++;
                    }
                }
            } else {
                for (y = 0; y < id.height; y++) {
                    yPtr = ofs + (y * ifl.dimension[0]);
                    for (x = 0; x < id.width; x++) {
                        if (amasks[mptr++] == 0) {
                            v = pix[yPtr] & 0x0FFFF;
                            if (v < max) {
                                max = v;
                            }
                        }
                        yPtr++;
                    }
                }
            }
        } catch (Exception e) {
            NCaseUI.trace("TvPane", "getFrameMaximum Exception " + e,
                          2);
        }
        return max;
    }


    /**
     * Compressed Statistics Computed for ROI Mask Calculations
     */
    public RoiStatistics measureMask (Mask m) {
        Object retVal = null;
        Object maskID = null;
        String tiText = null;
        // The whole-image key is "TotalImage"; a given mask replaces it as key.
        if ( (tiText = "TotalImage") != null) {
            maskID = tiText;
        }
        if (m != null) {
            maskID = m;
        }
        // A cached entry is reused only when its identifier matches the key's string form;
        // otherwise fresh statistics are computed.
        if (stats != null) {
            retVal = stats.get(maskID);
            if (retVal != null) { //Could be stale here
                RoiStatistics x = (RoiStatistics) retVal;
                if (x.identifier.equals(maskID.toString())) {
                    return x; //Not stale
                }
            } //Either null or stale
            tiText = maskID.toString();
        }
        retVal = null;
        RoiStatistics x = new RoiStatistics();
        x.identifier = tiText;
        x.pixelUnits = getColorBar().getUnits();
        // Pixel spacing gives areas in mm when both values are non-zero; a zero spacing is treated
        // as 1 so areas count pixels.
        x.pixelWidth = file.pixelWidth();
        x.pixelHeight = file.pixelHeight();
        if (x.pixelWidth != 0d && x.pixelHeight != 0d) {
            x.sizeUnits = "mm";
        }
        if (x.pixelWidth == 0d) {
            x.pixelWidth = 1d;
        }
        if (x.pixelHeight == 0d) {
            x.pixelHeight = 1d;
        }
        int xval, yval, val, min, max, area;
        int yoff = 0;
        min = Integer.MAX_VALUE;
        max = Integer.MIN_VALUE;
        area = 0; // 1 unit is one pixel
        // Without a mask the file's range and the full frame area are used.
        if (m == null) {
            try {
                min = file.getMinimum();
                max = file.getMaximum();
                area = file.dimension[0] * file.dimension[1];
            } catch (Exception xx) {}
        } else {
            // Masked pixels are those with a non-zero mask byte; non-short display data returns
            // the statistics unfilled.
            byte[] amasks = makeMask(m);
            try {
                Object dp = file.getDisplayData();
                if (! (dp instanceof short[])) {
                    return x;
                }
                short[] pix = (short[])dp;
                int ofs = (index * file.dimension[0] * file.dimension[1]) +
                    imageData.getSourceOffset();
                Dimension id = imageData.getSize();
                int mptr = 0;
                if (file.isSignedData()) {
                    for (yval = 0; yval < id.height; yval++) {
                        yoff = ofs + (yval * file.dimension[0]);
                        for (xval = 0; xval < id.width; xval++) {
                            if (amasks[mptr++] != 0) {
                                val = pix[yoff];
                                if (val < min) {
                                    min = val;
                                }
                                if (val > max) {
                                    max = val;
                                }
                                x.total += (double) val;
                                area++;
                            }
                            yoff++;
                        }
                    }
                } else {
                    for (yval = 0; yval < id.height; yval++) {
                        yoff = ofs + (yval * file.dimension[0]);
                        for (xval = 0; xval < id.width; xval++) {
                            if (amasks[mptr++] != 0) {
                                val = pix[yoff] & 0x0FFFF;
                                if (val < min) {
                                    min = val;
                                }
                                if (val > max) {
                                    max = val;
                                }
                                x.total += (double) val;
                                area++;
                            }
                            yoff++;
                        }
                    }
                }
            } catch (Exception xx) {
                NCaseUI.trace("TvPane", "measureMask Exception " + xx,
                              2);
            }
        }
        // When no pixel was counted, min and max report 0 rather than the sentinels.
        if (min == Integer.MAX_VALUE) {
            min = 0;
        }
        if (max == Integer.MIN_VALUE) {
            max = 0;
        }
        // The average is rescaled: total 5000 over 50 pixels with slope 1 and intercept 0 gives
        // 100.
        if (area > 0) { // don't divide by zero
            x.average = ( (x.total / area) * file.getSlope()) +
                file.getIntercept();
        }
        // Area is count times pixel size, e.g. 50 pixels of 0.5 by 0.5 mm gives 12.5.
        x.area = (double) area * x.pixelWidth * x.pixelHeight;
        if (file == null) {
            x.min = min;
            x.max = max;
        } else {
            x.min = ( (double)min * file.getSlope()) + file.getIntercept();
            x.max = ( (double)max * file.getSlope()) + file.getIntercept();
        }
        if (stats == null) {
            stats = new java.util.Hashtable();
        }
        // The result is cached under the key for the next call.
        stats.put(maskID, x);
        return x;
    }


    /**
     * Used by the ImageData object which corresponds to this TvPane
     * for overlay operations
     */
    public void setOverlayImage (ImageData overlayedImage) {
        // The overlay uses bar 1 when the container has exactly two bars, otherwise bar 0; the
        // host is reattached and recoloured with bar 0.
        this.overlayedImage = overlayedImage;
        ImageData host = getTvImage();
        if (host != null) {
            ColorBarContainer cbc = getColorBar();
            ColorBar hbar = cbc.getBar(0);
            if (overlayedImage != null) {
                ColorBar obar = hbar;
                if (cbc.getNumBars() == 2) {
                    obar = cbc.getBar(1);
                }
                overlayedImage.setColorModel(obar);
            }
            host.setOverlayImage(overlayedImage);
            host.setColorModel(hbar);
        }
    }


    public ImageData getOverlayedImage() {
        return overlayedImage;
    }


    public ImageData getOverlayableImage (ColorBar cb, TvPane fromTv) {
        // Builds a transparent, pixel-filled copy of this pane's frame with fromTv's masks for
        // overlaying on another pane.
        return getTvImage(file, index, true, cb, true, fromTv, true);
    }


    public void addMarker (String name, double x, double y) {
        // Only one marker is kept; a new call replaces it and no repaint is scheduled.
        markerX = x;
        markerY = y;
        markerLabel = name;
    }


    public boolean isMarked (String name) {
        // True only for the current marker's exact label.
        if (markerLabel != null && markerLabel.equals(name)) {
            return true;
        }
        return false;
    }


    public void addRois (Object[] rois) {
        // Replaces the ROI list and repaints if visible.
        addRois(rois, true);
    }


    public void addRois (Object[] rois, boolean refresh) {
        // The array is kept as passed; repaint happens only when refresh is set and the pane is
        // visible.
        this.rois = rois;
        if (refresh && isVisible()) {
            repaint();
        }
    }


}
