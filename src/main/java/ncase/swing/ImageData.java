package ncase.swing;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.awt.image.IndexColorModel;
import java.awt.image.MemoryImageSource;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Hashtable;

import javax.swing.JComponent;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorScaleFactory;
import ncase.util.NCaseUI;

/**
 * Storage container for grey scale image data.
 */
public class ImageData 
implements java.io.Serializable
{
    /** brightness level type RAS location */
    public final static int RASTER = 0;
    /** brightness level type RGB location */
    public final static int RGB = 1;


    /** draws images as 2 separate images rendered in normal mode */
    public final static int MERGE_IMAGES = 1;
    /** draws images as 2 separate images rendered in XOR mode */
    public final static int XOR_COLORS = 2;
    /** draws images as 1 mixed color image */
    public final static int MIX_COLORS = 4;
    /** graphics mode for rendering overlay image; display overlay as either seperate or merged with base image */
    protected int overlayDrawMode = MERGE_IMAGES;


    /**
     * default crop threshold value
     */
    public final static int DEFAULT_CROP_THRESHOLD = 10;
    /**
     * remove allocated dead space by flagging use of sub image;
     */
    protected boolean autocrop;

    /**
     * currently displaying apporpriately cropped image;
     */
    protected boolean cropped;

    /**
     * cut off value, discard grey values below this for autocopping;
     */
    protected int threshold;

    /** prefers the best available interpolation when scaling images, as opposed to pixel duplication */
    protected boolean interpolate;
    /** width of the image without padding */
    protected int sourcewidth;
    /** height of the image without padding */
    protected int sourceheight;
    /** offset in the pixel data to match with source x,y location */
    protected int sourceoffset;

    /////////////////// configuration //////////

    /**
     * intercept value for determining true image values
     */
    protected int intercept = 0;

    /**
     * slope value for determining true image values
     */
    protected double slope = 1.0;

    /** pixel values would be stored here if image was shorts */
    protected short[] imagedata;
    /** pixel values would be stored here if image was bytess */
    protected byte[] byteimage;
    /** an option overlay pixel image */
    protected byte[] overlay;

    /** this is the original x of the image as it comes in,  as in a raster */
    protected int imagex;
    /** this is the original vertical size of the image as it comes in */ 
    protected int imagey;
    /** this is the pixel offset into the image array from which to start taking data */ 
    protected int offset;
    /** this is the image type constant */
    protected int imaget;



    /** the absolute maximum value possible for this image 
        depending on its bit deapth (255 for an 8 bit image etc) */
    protected double imagem;

    /** the absolute minimum value possible for this image, normally zero */
    protected double imagemin;

    /** lower limit of the window */
    protected double winMin;

    /** upper limit of this window */
    protected double winMax;


    // ///////////////// transient /////////////   

    /** original image data without any scaling */
    protected transient Image image;

    /** overlay image */
    protected transient Image overlayImage;

    protected int imageType = 0;

    /** same data, usually Zoomed or scaled */
    protected transient Image scaledImage;

    /** current setting 'it's ok to prescale to an image' */
    protected boolean doPrescaling;
    /** whether we prescale is clipped (smaller) than actual image */
    protected boolean prescaleIsClipped;
    /** original (coded) setting 'prefer to prescale' */
    protected boolean prefersPrescaling;


    ///////////////// current graphics settings /////////

    /** directional zoom origin on image */
    protected Point pan;
    /** zoom scale factor to apply to image */
    protected double zoom;
    /** clockwise rotation of image in degrees */
    protected double rotation;



    ///////////////// current model colors /////////
    /** 
     * the 256 color model part can't be serialized
     * so it's transient
     */
    protected transient IndexColorModel cm;

    /** 
     * scale model for overlay image
     * so it's transient
     */
    protected transient IndexColorModel ocm;

    protected transient ImageData overlayedImage;
    /** shows transparant pixels */
    protected boolean transparent;
    protected Hashtable masks;
    protected byte[]  zmask;
    protected byte[]  dependentMask;
    protected ImageData dependentImage;
    protected int dependentBg;
    protected JComponent owner;
    protected boolean debug;

    public ImageData() {
    }


    /**
     * Constructor, used for image types where we got different data type,
     * eg byte[] or short[] arrays.
     */
    public ImageData(int imaget, short[] imagedata, int offset, int imagex, int imagey, double imagem) {
	this.imagedata = imagedata;
	initImage(imaget, offset, imagex, imagey, imagem);
    }


    /**
     * Constructor used for image types where we got different data type,
     * eg byte[] or short[] arrays.
     */
    public ImageData(int imaget, byte[] byteimage, int offset, int imagex, int imagey) {
	this.byteimage = byteimage;
	initImage(imaget, offset, imagex, imagey, 255.);
    }

    /**
     * Serialize.
     */
    private void writeObject(ObjectOutputStream out)
	throws IOException {
	
	out.defaultWriteObject();
    }

    /**
     * Deserialize.
     */
    private void readObject(ObjectInputStream in)
	throws IOException, ClassNotFoundException
    {
	in.defaultReadObject();
    }

    public void setDebug(boolean debug){
	this.debug = debug;
    }


    public void initImage( int imaget,  int offset, int imagex, int imagey, double imagem){
		interpolate = false;
		cropped = false;
		this.offset=offset;
		this.imaget=imaget;
		this.imagex=imagex;
		this.sourcewidth = this.imagex;
		this.imagey=imagey;
		this.sourceheight = this.imagey;
		this.imagem=imagem;// maxValue;
		this.imagemin = 0.;


		pan = new Point(0,0);
		zoom = 1.0;
		rotation = 0.;

		threshold = DEFAULT_CROP_THRESHOLD;
		int i = NCaseUI.getInteger("TvImage.cropThreshold");
		// Only a positive configured value replaces the default threshold.
		if ( i > 0){
		    threshold = i;
		}

		prescaleIsClipped = false;
		setPrescaling(NCaseUI.getBoolean("TvImage.interpolate", true));
    }

    
    public void setParent(JComponent component){
	this.owner = component;
    }

    public JComponent getParent() {
	return owner;
    }

    /**
     * controls if you are allowed to interpolate
     */
    public void setPrescaling(boolean interpolate){
	prefersPrescaling = interpolate;
	doPrescaling = interpolate;
    }

    public boolean getPrescaledIsClipped() {
	return prescaleIsClipped;
    }

    public void setMasks( Hashtable maskTable )
    {
	// Skips the rebuild when there were no masks and none are given.
	if ( masks == null && maskTable == null ) {
	    return;
	}
	masks = maskTable;
	byteimage = null;
	if ( overlayedImage != null ) {
	    overlayedImage.setMasks(maskTable);
	}
	frameUpdate();
    }

    public void setZMask( byte[] zmask )
    {
	this.zmask = zmask;
	this.byteimage = null;
	frameUpdate();
    }


    public void flushPipeline(){
	scaledImage = null;
	// With short data the byte image is derived and can be rebuilt. With byte data only it is the
	// source and is kept.
	if ( imagedata != null ) {
	    byteimage = null;
	    image = null;
	}
	else if ( byteimage != null ) {
	    image = null;
	}
    }


    /**
     * apply a windows % scaling
     */
    public void setColorModel( double minW, double maxW ) {
	// Window limits are percentages of imagem. Example: 10 and 90 with imagem 4095 give 409.5 and
	// 3685.5.
	winMin = minW * imagem / 100.0;
	winMax = maxW * imagem / 100.0;

	if ( imagedata != null ) {
	    byteimage = null;
	}
	frameUpdate();
    }


    /**
     * apply a windows absolute scale
     */
    public void setAbsColorModel( double minW, double maxW ) {
	// Converts true values back to stored values, the inverse of true = stored * slope +
	// intercept. Example: intercept -1024 and slope 1 map a true 0 to a stored 1024.
	winMin = (minW - intercept) / slope;
	winMax = (maxW - intercept) / slope;
	if ( imagedata != null ) {
	    byteimage = null;
	}
	frameUpdate();
    }

    /**
     * apply a coloring scheme and windows scale
     */
    public void setColorModel( IndexColorModel cm, double minW, double maxW ) {
	this.cm = cm;
	setColorModel(minW, maxW);
    }

    /**
     * Apply the contents of the specified colorbar.
     * It will be digested and applied to this image.
     */
    public void setColorModel( ColorBar colorTable ) {

	if(colorTable==null)
		return;

	this.cm = colorTable.getScale(transparent);
	this.ocm = colorTable.getOverlayScale();
	if ( overlay != null ) {
	    // Rebuilds the overlay image so the new overlay colour map takes effect.
	    setOverlayPixels(overlay);
	}
	if ( colorTable.isAbsolute() ) {
	    setColorModel( colorTable.getAbsBackground(), colorTable.getAbsSaturation() );
	}
	else {
	    setColorModel( colorTable.getWindowBackground(), colorTable.getWindowSaturation() );
	}
    }

    /**
     *  Call dispose to reclaim heap space immediatly
     */
    public void dispose() {
	// The catch also covers a missing overlay or dependent image.
	try {
	    overlayedImage.dispose();
	}
	catch ( Exception ex ) {}

	try {
	    dependentImage.dispose();
	}
	catch ( Exception ex ) {}

	imagedata = null;
	byteimage = null;
	image = null;
	overlay = null;
	scaledImage = null;
	overlayImage = null;
	dependentImage = null;
	overlayedImage = null;
	dependentMask = null;
	cm = null;
	ocm = null;
	pan = null;
	masks = null;
	zmask = null;
	owner = null;
    }



    public void setAutoCrop( boolean doCrop ) {
	autocrop = doCrop;
	// only image types 11 and 0 are croppable
	if ( autocrop && ( imaget == 11 || imaget == 0 )) {
	    if ( autoCrop(true)) {
		frameUpdate();
	    }
	}
	else if ( autoCrop(false)) {
	    frameUpdate();
	}
    }

    public boolean getCroppable() {
	if ( imaget == 11 || imaget == 0 ) {
	    return true;
	}
	return false;
    }

    public boolean getCropped() {
	return cropped;
    }

    public Dimension getCroppedImageSize() {
	return new Dimension(sourcewidth, sourceheight);
    }

    /** origin of the cropped region within the full image */
    public Point getCroppedImageOrigin() {
	Point croppedOrigin;
	if ( imagex <= 0) {
	    croppedOrigin = new Point(0,0);
	}
	else {
	    // Example: imagex 512 and sourceoffset 1034 give an origin of (10, 2).
	    croppedOrigin  = new Point(sourceoffset % imagex, sourceoffset/imagex);
	}
	return croppedOrigin;
    }

    public int getSourceOffset() {
	return sourceoffset;
    }

    public synchronized void mirrorX() {
	if ( imagedata == null ) {
	    return;
	}
	if ( overlayedImage != null ) {
	    overlayedImage.mirrorX();
	}
 
	// The crop origin is split from the linear offset. After a horizontal flip the new left trim
	// is imagex - (left + width). Example: imagex 100, left 10, width 50 gives 40.
	int left_trim = sourceoffset % imagex;
	int top_trim = sourceoffset/imagex;

	try {
		int x = 0;
		if ( this.overlay != null ) {
			while( x < imagey ) {
			    int hi0 = this.offset + x * imagex;
			    x++;
			    int hi = hi0 + imagex - 1;
			    int lo = hi0;
			    while( hi > lo ) {
				// temporarily we need to exchange values
				short tempp = this.imagedata[hi];
				byte tempo = this.overlay[hi];
				this.imagedata[hi] = this.imagedata[lo];
				this.overlay[hi--] = this.overlay[lo];
				this.imagedata[lo] = tempp;
				this.overlay[lo++] = tempo;
			    }
			}
		} else {
			while( x < imagey ) {
			    int hi0 = this.offset + x * imagex;
			    x++;
			    int hi = hi0 + imagex - 1;
			    int lo = hi0;
			    while( hi > lo ) {
				// temporarily we need to exchange values
				short tempp = this.imagedata[hi];
				this.imagedata[hi--] = this.imagedata[lo];
				this.imagedata[lo++] = tempp;
			    }
			}
		}

	  }
	catch (Exception e) {}

	// recalculate source offset and clear old image
	sourceoffset = ( top_trim )*imagex + ( (imagex - (left_trim + sourcewidth)));
	scaledImage = null;
	byteimage = null;
	frameUpdate();
	if ( overlay != null ) {
	    setOverlayPixels(overlay);
	}
    }	


    public synchronized void mirrorY() {

	if ( imagedata == null ) {
	    return;
	}
	if ( overlayedImage != null ) {
	    overlayedImage.mirrorY();
	}

	// After a vertical flip the new top trim is imagey - (top + height), and the left trim is
	// unchanged.
	int left_trim = sourceoffset % imagex;
	int top_trim = sourceoffset/imagex;

	try {
		int x = 0;
			// ws is the distance from the first row to the last row of one column. hi and lo walk
			// toward each other, one row at a time.
			int ws = (imagey-1)*imagex;
		if ( overlay != null ) {
			while( x < imagex ) {
				int hi0 = offset + (x++);
			    int hi = hi0 + ws;
			    int lo = hi0;
			    while( hi > lo ) {
				// temporarily we need to exchange values
				short v = imagedata[hi];
				byte o = overlay[hi];
				imagedata[hi] = imagedata[lo];
				overlay[hi] = overlay[lo];
				imagedata[lo] = v;
				overlay[lo] = o;
				hi = hi - imagex;
				lo = lo + imagex;
			    }
			}
		} else {
			while( x < imagex ) {
				int hi0 = offset + (x++);
			    int hi = hi0 + ws;
			    int lo = hi0;
			    while( hi > lo ) {
				// temporarily we need to exchange values
				short v = imagedata[hi];
				imagedata[hi] = imagedata[lo];
				imagedata[lo] = v;
				hi = hi - imagex;
				lo = lo + imagex;
			    }
			}
		}

	  }
	catch (Exception e) {}

	// recalculate source offset and clear old image
	sourceoffset = ( (imagey -(top_trim + sourceheight)))*imagex + left_trim;
	scaledImage = null;
	byteimage = null;
	frameUpdate();
	if ( overlay != null ) {
	    setOverlayPixels(overlay);
	}
    }

    // return rotation modulo 360
    public double getRotation() {
	return rotation;
    }


    /** Rotate the image data, taking non-square source images into account.
	* 
	* @param angle rotation amount in degrees
	*/

    public synchronized void setRotation(double angle) {
		if ( angle != 90. && angle != 180. && angle != 270. ) {
		    return;
		}
		if ( overlayedImage != null ) {
		    overlayedImage.setRotation(angle);
		}
		// The overlay must be rotated first, because it reads imagex, imagey and sourceoffset
		// before this method swaps and recalculates them.
		rotateOverlay(angle);

		short[] target = new short[imagex*imagey];

		int sx = imagex;
		int sy = imagey;
		int ox = offset;
		int scr_sourceoffset = sourceoffset;
		int scr_sourcewidth = sourcewidth;
		int scr_sourceheight = sourceheight;
		int mscr_sx_offset = scr_sourceoffset % sx;
		int mscr_sy_offset = scr_sourceoffset / sx;

		if ( angle == 90.) {
			int t = imagey-1;
			try {
				// Clockwise 90: source row r becomes target column imagey-1-r, and each step of t
				// moves down one row of the new image, whose width is the old imagey. The loop
				// ends on the first out-of-range index.
				while( true ) {
				int x = 0;
			    while ((x++) < imagex) {
						target[t] = imagedata[ox++];
						t += imagey;
				    }
				// Moves t back to the top row, one column to the left, ready for the next source
				// row.
				t-= (imagex*imagey + 1);
				}
			  }
			catch (Exception e) {}

			imagex = sy;
			imagey = sx;

			sourcewidth = scr_sourceheight;
			sourceheight = scr_sourcewidth;

			// The old left trim becomes the new top trim. The old bottom margin, sy - (top +
			// height), becomes the new left trim.
			sourceoffset = ((mscr_sx_offset) * ( imagex ) +
					(sy - (scr_sourceheight + mscr_sy_offset)));
	    } else if ( angle == 180.) {
			int t=imagex*imagey-1;
			try {
			    while( true )
					target[t--] = imagedata[ox++];
			  }
			catch (Exception e) {}

			// Both margins are swapped with their opposite side. Example: 100x100 with top 10,
			// left 5 and a 50x60 crop gives top 40 and left 45.
			sourceoffset = ( sy-(scr_sourceheight+mscr_sy_offset))* ( imagex ) +
					(sx-(scr_sourcewidth+mscr_sx_offset));
	    } else if ( angle == 270.) {
	      // counter clockwise
			int t = (imagex-1)*imagey;
			// Counter-clockwise 270: t starts at the bottom-left of the target, walks up a column
			// for each source row, then steps one column right.
			try {
			    while( true ) {
				int x = 0;
			    while ((x++) < imagex) {
						target[t] = imagedata[ox++];
						t -= imagey;
			      }
			    t+= (imagey*imagex + 1);
			    }
			  }
			catch (Exception e) {}

			imagex = sy;
			imagey = sx;

			sourcewidth = scr_sourceheight;
			sourceheight = scr_sourcewidth;

			sourceoffset = ((sx - (scr_sourcewidth + mscr_sx_offset)) * ( imagex ) +
					(mscr_sy_offset));
	    }
		// else angle 0, return image we have


		// At this point we have our short[] with image in correct orientation
		// put it over the imagedata

		try {
			System.arraycopy(target, 0, imagedata, offset, imagex*imagey);
	    }
		catch (Exception e) {
			NCaseUI.trace("ImageData","rotate - arraycopy Exception = " + e, 2 );
			// When imagedata cannot hold the rotated frame at offset, the rotated array replaces
			// it and data then starts at 0.
			imagedata = target;
			offset = 0;
	    }

		scaledImage = null;
		byteimage = null;
		this.rotation += angle;
		// Rotation is tracked only as a running sum modulo 360, for getRotation.
		this.rotation %= 360.;
		frameUpdate();
		if ( overlay != null ) {
		    setOverlayPixels(overlay);
		}
    }

    /** rotate the overlay bitmap in the same way as image rotate
	* see setRotation above
	*/

    private void rotateOverlay(double angle) {
		if ( overlay == null ) {
		    return;
		}
		byte[] target = new byte[imagex*imagey];

		int sx = imagex;
		int sy = imagey;
		int ox = offset;
		int scr_sourceoffset = sourceoffset;
		int scr_sourcewidth = sourcewidth;
		int scr_sourceheight = sourceheight;
		int mscr_sx_offset = sourceoffset % sx;
		int mscr_sy_offset = sourceoffset / sx;

		if ( angle == 90.) {
			int t = imagey-1;
			try {
				while( true ) {
				int x = 0;
			    while ((x++) < imagex) {
						target[t] = overlay[ox++];
						t += imagey;
				    }
				t-= (imagex*imagey + 1);
				}
			  }
			catch (Exception e) {}

	    } else if ( angle == 180.) {
			int t=imagex*imagey-1;
			try {
			    while( true ) {
				target[t--] = overlay[ox++];
			    }
			  }
			catch (Exception e) {}

	    } else if ( angle == 270.) {
		// left (counter clock wise one)
			int t = (imagex-1)*imagey;
			try {
			    while( true ) {
				int x = 0;
			    while ((x++) < imagex) {
						target[t] = overlay[ox++];
						t -= imagey;
			      }
			    t+= (imagey*imagex + 1);
			    }
			  }
			catch (Exception e) {}
	    }

	// At this point we have our byte[] with overlay in correct orientation
	// put it over the overlay
	try {
		System.arraycopy(target, 0, overlay, offset, imagex*imagey);
	    }
	catch (Exception e) {
		NCaseUI.trace("ImageData","rotate - arraycopy Exception = " + e, 2 );
	    }
    }


    /** set the zoom = floating scale factor.
	* note only one zoom at a time */

    public void setZoom(double zoom) {
		this.zoom = zoom;
		scaledImage = null;
		if ( overlayedImage != null ) {
		    overlayedImage.setZoom(zoom);
		}
    }

    public double getZoom() {
	return zoom;
    }

    /** set pan, pixel location = origin of image */
	public void setPan(Point pan) {
		this.pan = pan;
		scaledImage = null;
		if ( overlayedImage != null ) {
		    overlayedImage.setPan(pan);
		}
    }

    public Point getPan() {
	return pan;
    }

    /** return the short array that is the image */
    public short[] getImageData() {
	return imagedata;
    }

    /**
     * Return the absolute maximum possible value for this data.
     * Examples - 12 bit = 4095, 16 bit = 65535, etc.
     * This does NOT return the maximum of the data itself.
     */
    public double getMaximum() {
    	return imagem;
    }


    /**
     *  change the pixel array
    */
    public void setPixels(short[] pix, double mnD, double mxD){
	imagedata = pix;
	image = null;
	scaledImage = null;
	byteimage = null;
	// New pixels reset the window to the whole given range.
	winMax= imagem = mxD;
	imagemin = winMin = mnD;
	frameUpdate();
    }

    /** set pixels with calculation of max and min values */
    public void setPixels(short[] pix) 
    {
	double dmin = 0.;
	double dmax = 0.;
	try {
	    // dmin starts at the first pixel but dmax starts at 0, so the maximum is never below 0. An
	    // empty array leaves both at 0.
	    dmin = (double) pix[0];
	    int x=0;
	    while(true) {
		if ( pix[x] > dmax )
		    dmax = (double) pix[x];
		else if ( pix[x] < dmin )
		    dmin = (double) pix[x];
		x++;
	    }
	}
	catch ( Exception ex ) {
	    // end of the array reached
	}
	this.setPixels(pix, dmin, dmax);
    }

    /** set overlay pixels
      * and create the overlay images */
    public void setOverlayPixels(byte[] opix){
		this.overlay = opix;
		// Uses the same crop rectangle and scan width as the base image, so the overlay stays
		// registered after crop, mirror or rotate.
		MemoryImageSource mis = new MemoryImageSource(
			sourcewidth, sourceheight,
			getDefaultOverlayColourMap(), overlay, sourceoffset,imagex);

		overlayImage = Toolkit.getDefaultToolkit().createImage(mis);
    }

    private IndexColorModel getDefaultOverlayColourMap() {
	if ( ocm == null ) {
	    ocm = ColorScaleFactory.getScale(0).getOverlayColorModel();
	}
	return ocm;
    }

    /** return the overlay image, for the image and it's graphics to be drawn
	*/

    public Image getOverlayImage() {
		return overlayImage;
    }

    public ImageData getOverlayedImage(){
	return overlayedImage;
    }


    public void setTrueValues(double minTrue, double maxTrue) {
	// Does not rebuild the byte image; frameUpdate or a window setter must follow.
	imagem = maxTrue;
	winMax = imagem;
	imagemin = minTrue;
	winMin = imagemin;
    }

    public void setSlope( int intercept, double slope) {
	this.intercept = intercept;
	// setAbsColorModel divides by slope, so zero is replaced by 1.
	if ( slope == 0. ) {
	    NCaseUI.trace("ImageData","setSlope=0.0 would be infinite scale", 3);
	    slope = 1.0;
	}
	this.slope = slope;
    }


    /**
     * Set the pixel data from a byte array... used for other Image
     * types where we are just converting from bytes into shorts array.
     */
    public void setPixels(byte[] byteimage){
	this.byteimage = byteimage;
	if(byteimage != null){
	    short[] pix = new short[byteimage.length];
	    try{
		int x = 0;
		while(true){
		    // Masking with 0xff keeps bytes unsigned, 0..255. The inner setPixels clears byteimage
		    // again, so it is rebuilt through the colour window.
		    pix[x] = (short) (byteimage[x++] & 0xff);
		}
	    }
	    catch(Exception e){
		setPixels(pix);
	    }
	}
    }

    public byte[] getPixels() {
	return byteimage;
    }

    public void clearPixels(){
	byteimage = null;
	imagedata = null;
	frameUpdate();
    }

    /**
     * get pixel value in current data format
     * @param x  x - location (not yet cropped)
     * @param y y - location (not yet cropped)
     */
    public int getPixelValue(int x, int y) {
	short pix = 0;
	try {
	    // The index ignores offset and crop. When there are no short pixels or the index is out of
	    // range, the byte image is read, and the result is 0 if that fails too.
	    pix = imagedata[y*imagex + x];
	}
	catch( Exception e ) {
	    try {
		pix = (short) (byteimage[y*imagex + x] & 0xff);
	    }
	    catch( Exception ex ) {
	    }
	}
	return pix;
    }

    /**
     * Called when pixels change or the window changes.
     */
    protected byte[] makeByteImage() {
	// The byte image is a cache. Any setter that changes data, window or masks must null it first,
	// or the old mapping is reused.
	if ( byteimage != null ) {
	    return byteimage;
	}

	if ( cm == null ) {
	    return null;
	}
	cropped = false;

	// The result is packed from index 0, while the source is read from this.offset. The loop only
	// ends when an index runs off an array.
	this.byteimage = new byte[imagex*imagey];
	if ( imagem > 0) {
	    double  offset;
	    cm.getMapSize();

	    // Each output level spans this many stored values, so the window maps onto 256 indices.
	    // Example: winMin 0 and winMax 4095 give a step of 16, and a stored 2048 lands on index
	    // 128.
	    offset = (((double) winMax - (double) winMin)+1.0)/256.0;
	    try {
		int x=0;

		int temp = this.offset;
		while(true) {
		    if (imagedata[temp] < winMin)  {
			this.byteimage[x] = 0;
		    }
		    else if (imagedata[temp] <= winMax) {
			// The quotient stays below 256 inside the window. The byte cast wraps 128..255 to
			// negative numbers, but the index colour model reads the byte as unsigned, so the
			// order of levels is kept.
			this.byteimage[x] = (byte) (((double)imagedata[temp] - winMin )/offset);
		    }
		    else {
			// Values above the window take the top colour index (0xFF).
			this.byteimage[x] = -1;
		    }
		    temp++;
		    x++;
		}
	    }
	    catch (Exception e) {
	    }
	}
	return this.byteimage;
    }

    public void frameUpdate() {

	if(this.cm == null ||(this.imagedata == null  && byteimage == null))
		return;

	if(makeByteImage()==null)
		return;

	if ( imaget == 11 ) {
	    autoCrop(autocrop);
	}
	scaledImage = null;
	// The scan width is the full imagex, so only the crop rectangle at sourceoffset is shown and
	// nothing is copied.
	MemoryImageSource mis = new MemoryImageSource(
		sourcewidth, sourceheight,
		this.cm, this.byteimage, sourceoffset,this.imagex);

	image = Toolkit.getDefaultToolkit().createImage(mis);
    }


    /**
     * set the updating state.
     */
    public void setUpdating(boolean updateState) {
	if (updateState){
	    doPrescaling = false;
	}
	else {
	    doPrescaling = prefersPrescaling;
	}
    }


    public boolean getUpdating() {
	// True only while prescaling is preferred but suspended by setUpdating(true).
	return !doPrescaling && prefersPrescaling;
    }


    /**
     * set the interpolation
     */
    public void setInterpolation(boolean interpolate) {
	this.interpolate = interpolate;
	if (overlayedImage != null ) {
	    overlayedImage.setInterpolation(interpolate);
	}
    }


    /**
     * Crop the image to remove dead space around the data
     */
    protected boolean autoCrop(boolean doCrop) {

	if ( imagedata == null && byteimage == null) {
	    return false;
	}
	// No change in crop state means nothing to recompute. A false result lets callers skip
	// frameUpdate.
	if ( cropped == doCrop) {
	    return false;
	}
	cropped = doCrop;

	if ( doCrop ) {
	    int x,y;
	    int xmin = imagex;
	    int xmax = 0;
	    int ymin = imagey;
	    int ymax = 0;
	    int ds = 0;
	    y = 0;
	    yscan:
		while( y < imagey ) {
		    x = 0;
		    while( x < imagex )  {
			try {
			    // Falls back to the byte image when there are no short pixels. When both reads
			    // fail the scan stops.
			    ds = (imagedata[ y*imagex + x ] & 0xffff);
			}
			catch (Exception e) {
			    try {
				ds = (byteimage[ y*imagex + x ] & 0xffff);
			    }
			    catch (Exception e2){
				break yscan;
			    }
			}
			if (ds >= this.threshold) {
			    if (x < xmin) 
				xmin = x;
			    if (x > xmax)
				xmax = x;
			    if (y < ymin)
				ymin = y;
			    if (y > ymax)
				ymax = y;
			}
			x++;
		    }
		    y++;
		}
	    // The crop rectangle is the bounding box of every pixel at or above threshold, stored as a
	    // linear offset plus width and height.
	    if ( xmin > xmax ) {
		sourceoffset = 0;
		sourcewidth = imagex;
		sourceheight = imagey;
	    }
	    else {
		sourceoffset = ymin*imagex + xmin;
		sourcewidth = xmax-xmin + 1;
		sourceheight = ymax-ymin +1;
	    }
	}
	else {
	    sourceoffset = 0;
	    sourcewidth = imagex;
	    sourceheight = imagey;
	}
	if ( overlayedImage != null ) {
	    overlayedImage.autoCrop(doCrop);
	}

	return true;
    }


    /**
     * Draw the Tvimage data object to a specified Graphics context.
     */
    public void drawImage( Graphics g,
			   Dimension parentCompSize,
			   Point pan,
			   ImageObserver observer)
    {
	    Image image = this.getImage(parentCompSize, pan);
	    Image mark = null;

	    // A clear MERGE_IMAGES bit means the overlay is fetched and drawn as a second image.
	    if ( (overlayDrawMode & MERGE_IMAGES) == 0 && overlayedImage != null  ){
		// render overlay separately
		mark = overlayedImage.getImage(parentCompSize, pan);
	    }


	    // see if we can draw either base image or overlay if mark image
	    if ( image == null || image.getWidth(null) <= 0 ) {
		if ( mark != null && mark.getWidth(null) > 0){
		    // swap mark and image, base image is nothing 
		    image = mark;
		    mark = null;
		}
		else {
		    // both images are nothing, draw nothing
		    return;
		}
	    }

	    // perform any processing like selection etc that needs 
	    // a separate graphics context
	    conditionRendering(g, false, false);
	
	    Dimension maxdim = this.getBestFit(this.image, parentCompSize);

	    Dimension zoomdim = new Dimension(
		(int) ( zoom * (double) maxdim.width ),
		(int) ( zoom * (double) maxdim.height )
	    );


	    Rectangle imageRect = new java.awt.Rectangle(pan.x, pan.y, zoomdim.width, zoomdim.height);

	    Rectangle viewRect	= new java.awt.Rectangle(0, 0, parentCompSize.width, parentCompSize.height);
	    
	    // clip to just the area being rendered rather than the whole component
	    Rectangle clipRect	= imageRect.intersection(viewRect);
	    // avoid an error which would freeze display on some window resizes
	    if ( clipRect.width < 2 || clipRect.height < 2 ) {
		return;
	    }

	    Rectangle oldClip = g.getClipBounds();

	    g.clipRect(clipRect.x, clipRect.y, clipRect.width - 1, clipRect.height - 1);
	    boolean success = false;

	    // a prescaled image is drawn directly without further scaling
	    if ( image == this.scaledImage ) {
		if ( this.prescaleIsClipped ) {
		    g.drawImage(
			image,
			0, 0,
			observer
		    );
		    if ( mark != null && (overlayDrawMode & XOR_COLORS) != 0) {
			g.setXORMode(Color.black);
			g.drawImage(
			    mark,
			    0, 0,
			    observer
			);
		    }
		}
		else {
		    g.drawImage(
			image,
			pan.x, pan.y,
			observer
		    );
		    if ( mark != null && (overlayDrawMode & XOR_COLORS) != 0) {
			g.setXORMode(Color.black);
			g.drawImage(
			    mark,
			    pan.x, pan.y,
			    observer
			);
		    }
		}
		success = true;
	    }
	    if ( ! success ){
		// just draw the inside of the clipping rectangle
		double convr = (double) zoomdim.width / this.image.getWidth(null);
                              
		// Maps the clip rectangle back to source pixels. Example: zoomed width 1024 over a
		// 512-wide image gives convr 2, so clip x 100 with pan x 20 reads source x 40.
		Rectangle clipRect2 = new java.awt.Rectangle(
		    (int) ((clipRect.x - pan.x)/convr),
		    (int) ((clipRect.y - pan.y)/convr),
		    (int) (clipRect.width / convr),
		    (int) (clipRect.height / convr)
		    );
		g.drawImage(
		    image,
		    clipRect.x, clipRect.y, clipRect.x + clipRect.width -1, clipRect.y+clipRect.height-1, 
		    clipRect2.x, clipRect2.y, clipRect2.x + clipRect2.width-1, clipRect2.y + clipRect2.height-1,
		    observer
		);
		
		if ( mark != null ) {
		    if ( (overlayDrawMode & XOR_COLORS) != 0) {
			g.setXORMode(Color.black);
		    }
		    g.drawImage(
			mark,
			clipRect.x, clipRect.y, clipRect.x + clipRect.width -1, clipRect.y+clipRect.height-1, 
			clipRect2.x, clipRect2.y, clipRect2.x + clipRect2.width-1, clipRect2.y + clipRect2.height-1,
			observer
		    );
		}
	    }
	    // The clip was narrowed above and must be restored for the caller's later painting.
	    g.setClip(oldClip);
   }





    protected void conditionRendering(Graphics g, boolean renderingEnabled, boolean xorMode){

    }



    /** should return the size
	* which this image will be when zoomed to fit canvas
	* without becoming fragmented
	*/
    // remember aspect ratio
    public Dimension getImageSize(Dimension maxSize){
	Dimension d = this.getBestFit(this.image, maxSize);
	d.width = (int) ( (double) d.width * zoom );
	d.height = (int) ( (double) d.height * zoom);
	return d;
    }



    public Dimension getSize() {
	return new Dimension(sourcewidth, sourceheight);
    }

    public Image getImage(){
	return this.image;
    }

    public Image getImage(Dimension maxSize) {
	return getImage(maxSize, new Point(0, 0));
    }

    public void setImage(Image image) {
	this.image = image;
	this.scaledImage = null;
    }

    public void setImageType(int type) {
	this.imageType = type;
    }

    public Image getImage(Dimension maxSize, Point pan){
	return getImage(maxSize, pan, true);
    }

    public Image getImage(Dimension maxSize, Point pan, boolean cache){

	return getImage(maxSize, pan, cache, false);
    }

    /** produce image scaled relative to max size of image component,
	*  these produced images are intended to be displayed immediately 
	*  with the component or offscreen image.
	* @param maxSize - parent component size in which this image will be rendered
	*/
    public Image getImage(Dimension maxSize, Point pan, boolean cache,
boolean doUpdate){
	
	if ( image == null ) {
	    return null;
	}

	// The cached scaled image is reused only when its size matches maxSize exactly.
	if ( this.scaledImage != null &&
	     scaledImage.getWidth(null) == maxSize.width &&
	     scaledImage.getHeight(null) == maxSize.height
	     ) {
	    // already scaled
	    return scaledImage;
	}
	else {
	    // Without prescaling the unscaled image is returned, and drawImage scales it while
	    // drawing.
	    if ( (!doUpdate) && !doPrescaling ) {
		return this.image;
	    }
	}

	Dimension maxdim = this.getBestFit(image, maxSize);
	Dimension zoomdim = new Dimension((int) ( (double) maxdim.width * zoom),
					  (int) ( (double) maxdim.height * zoom));
		    
	Image scaledImage;
	if ( interpolate ) {
	    scaledImage =
		image.getScaledInstance( zoomdim.width, zoomdim.height, Image.SCALE_SMOOTH);
	}
        else {
	    scaledImage = 
		image.getScaledInstance( zoomdim.width, zoomdim.height, Image.SCALE_FAST);
        }

	// With cache false the previous cached image is left in place.
	if ( cache ) {
	    this.scaledImage = scaledImage;
	}
	return scaledImage;
    }

    protected Dimension getBestFit(Image image, Dimension maxSize) {
		int width = imagex;
		int height = imagey;

		if ( image != null ) {
		    width = image.getWidth(null);
	 	    height = image.getHeight(null);
		}
		// A zero-sized image would divide by zero in the static overload, so the whole available
		// size is used.
		if  ( (width*height) == 0 ) {
		    return maxSize;
		}
		return getBestFit(new Dimension(width, height), maxSize);
    }


    public static Dimension getBestFit(Dimension conFigured, Dimension available) {
		int fw = available.width;
		// Fits the width first and shrinks to the height if that is too tall. Example: 256x512
		// into 800x600 gives a height of 1600, so the result is 300x600. Integer division
		// truncates.
		int fh = conFigured.height * fw / conFigured.width;
		// too big?
		if ( fh > available.height ) {
	    	fh = available.height;
	    	fw = conFigured.width * fh / conFigured.height;
		}
		Dimension maxdim = new Dimension(fw,fh);
		return maxdim;
    }


    public void setOverlayImage(ImageData overlayedImage) {
	// keep the overlay's zoom and pan in step with this image
	this.overlayedImage = overlayedImage;
	if ( overlayedImage != null ) {
	    if ( overlayedImage.getZoom() != this.zoom ) {
		overlayedImage.setZoom(this.zoom);
	    }
	    // Needs this.pan, which initImage sets and dispose clears.
	    if ( ! this.pan.equals(overlayedImage.getPan()) ) {
		overlayedImage.setPan(this.pan);
	    }
	}
    }

    public void addDependentZMask(
	byte[] mask, ImageData image
	) {
	dependentImage = image;
	dependentMask = mask;
	dependentBg = 0;
    }

    public void setTransparent(boolean transparent) {
	this.transparent = transparent;
    }

    public String toString() {
	return new StringBuffer("ImageData[").append(imagex).append(",").append(imagey).append(",")
	    .append(offset).append(",").append(imaget).append(",").append(imagem).append(",")
	    .append(imagemin).append(",").append(winMin).append(",").append(winMax).append("]")
	    .toString();
    }

}
