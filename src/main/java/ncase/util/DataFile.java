/*
 * Holds one image, curve or text data set together with its header, which it inherits as a
 * key/value store. The header is read from a local path, an FTP path or a URL, and a separate
 * pixel file is found by trying several derived compressed and plain names in turn. Pixel data is
 * usually big-endian 16-bit samples, read in blocks that grow with throughput, either on the
 * caller's thread or on a background loader that reports progress and completion to listeners. The
 * cached statistics, rescale values and window values stay valid until resetData clears their
 * flags. The class can also encode frames to JPEG for serialization or display, join single-slice
 * files into a multi-frame series, rescale, shrink and zoom the pixels, and write header and
 * pixels back out.
 */
package ncase.util;

import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferInt;
import java.awt.image.DataBufferShort;
import java.awt.image.DataBufferUShort;
import java.awt.image.WritableRaster;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.SocketException;
import java.net.URL;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;

/**
 * A DataFile object is used to store all information relating to a
 * single data set or image.
 *
 */

public class DataFile extends Hdr
    implements Runnable, Serializable{

    /**
     * Smallest block, in bytes, that getBytes reads per pass; the adaptive block size is clamped
     * to at least this.
     */
    private static int                MIN_BLOCK_SIZE = 4096; // 1024*4;
    private static int                MAX_BLOCK_SIZE = 65536;
    /**
     * Number of entries in dimension: width, height and frame count.
     */
    public final static int           MAX_DIMENSIONS  = 3;
    // Image File Types
    public final static int           IMAGE_FILE = 0;
    /**
     * Values for type; IMAGE_FILE enables the JPEG serialization paths, and CURVE_FILE makes
     * loadData read floats instead of shorts.
     */
    public final static int           CURVE_FILE = 1;
    public final static int           ROI_FILE = 2;
    public final static int           TEXT_FILE = 3;
    public final static int           LIST_FILE = 4;

    /**
     * Data set kind, one of the *_FILE constants, or -1 from the no-argument constructor.
     */
    public int                        type;
    /**
     * Loaded from the "image type" header key by initDfl; prefersCine treats values 1 and 3 as
     * cine-style images.
     */
    public int                        subtype;
    // Image data
    protected transient Object        data;
    /**
     * Cached result of getDisplayData; it is cleared whenever the transfer syntax changes or the
     * data is reset, so it is rebuilt for the new setting.
     */
    protected transient Object        displayData;
    /**
     * Factor that maps decoded JPEG samples back to the original range; set by getJpegEncoding and
     * applied in getDisplayData.
     */
    protected transient double        compressionScale;
    protected transient Object        overlayData;
    /**
     * Local signed flag; isSignedData also checks the "element signed" header key, so either one
     * marks the data as signed.
     */
    protected boolean                 signed;
    /**
     * Width, height and frame count, in that order; getLength multiplies them, and every pixel
     * loop relies on data being laid out frame by frame, row by row.
     */
    public int [] dimension;            // X,Y,Z dimension of data

    /**
     * Each cached statistic below pairs a value with a validity flag; the getter recomputes while
     * the flag is false, and resetData clears all flags.
     */
    protected int                     maximum = 0;
    protected boolean                 maximumIsValid = false;
    protected int                     minimum = 0;
    protected boolean                 minimumIsValid = false;
    protected double                  intercept = 0.0;
    protected boolean                 interceptIsValid = false;
    protected double                  slope = 1.0;
    protected boolean                 slopeIsValid = false;
    protected double                  windowWidth = 0.0;
    protected boolean                 windowWidthIsValid = false;
    protected double                  windowCentre;                     
    protected boolean                 windowCentreIsValid = false;                     

    /**
     * Number parsed from the file name by setFileNumber; it is also the fallback for
     * getImageNumber.
     */
    public int                        filenum;
    protected transient Vector        listeners;
    protected transient Vector        warningListeners;
    /**
     * Background thread started by readShortData(DataFileListener); while it is non-null, no
     * second loader is started for this object.
     */
    protected transient Thread        loader;
    /**
     * True once pixel or character data has been fully read or set; the min/max caches only become
     * valid after this.
     */
    protected boolean                 dataComplete;                     // Data has been read
    /**
     * Guards against two threads loading the same file: it is set under lock before reading and
     * cleared when a read fails or on resetData.
     */
    protected boolean                 isLoading;
    /**
     * Progress from 0 to 100, updated per block by getBytes and passed to listeners in
     * DataFileEvents.
     */
    protected int                     percentLoaded;
    protected Vector                  warnings = new Vector();
    /**
     * Per-instance monitor used by readShortData to test and set isLoading atomically.
     */
    protected Boolean                 lock = new Boolean(false);
    /**
     * Shared by every DataFile, so block reads that use it (the background loader and the default
     * getBytes overloads) run one block at a time across all instances.
     */
    protected static final Boolean    blockLock = new Boolean(false);
    /**
     * Monitor that makes the check for cached data and the creation of the loader thread a single
     * atomic step.
     */
    protected Boolean                 threadLock = new Boolean(false);
    /**
     * Header keys that hold one value per frame; when images are joined into a series they are
     * stored with a frame index and shifted as slices are inserted.
     */
    private static final String []    indexableKeys = {
                                        "[0x0020][0x0013]",
                                        "[0x0008][0x0012]",
                                        "[0x0008][0x0013]",
                                        "[0x0008][0x0018]",
                                        "[0x0054][0x1330]",
                                        "[0x0020][0x1041]",
                                        "[0x0020][0x0032]",
                                        "[0x0028][0x0030]"
                                      };
    // property which changes the transfer syntax
    protected String                  transferSyntax = "1.2.840.10008.1.2";
    protected boolean                 prefersTrueColor = false;
    /**
     * Quality from 0 to 1 passed to the JPEG encoders; a value of 1.0 or more also picks the
     * full-quality 8-bit branch in getJpegEncoding.
     */
    protected double                  transferQuality = 1.0;
    protected double                  transferRate = Double.MAX_VALUE;
    /**
     * Optional tile size for the JPEG 2000 encoder; null leaves the choice to JPegDataFile.
     */
    protected int []                  transferTile;
    /**
     * Set by addSeriesImage after a slice has been merged; reported by getJoinedUp.
     */
    protected boolean                 wasJoined;
    /**
     * Stored by setEncodingRules; nothing else in this class reads it.
     */
    protected EncodingRules           outputRules=null;

    /*
     * constructors
     */
    public  DataFile(int type,String user,String pw){
        // Sets up an empty data set with no path; the fixed "file version" and character-set
        // entries mark it as a fresh header.
        super(user,pw);
        this.type = type;
        listeners = new Vector();
        warningListeners = new Vector();
        dimension = new int[MAX_DIMENSIONS];
        put("file version","1.1");
        put("[0x0008][0x0005]","ISO_IR 100");
        }
    
    public  DataFile(int type){
        // No user or password, so the Hdr base gets nulls.
        this(type,null,null);
        }
    
    public  DataFile(){
        // Type -1 means no type yet; setDataType can set it later.
        this(-1);
        }
    
    public DataFile(int type,String path,String user,String pw)
          throws Exception {
        // Same setup as the empty constructor but without the "file version" entry, since readHdr
        // first clears the store and then loads the header found at path.
        super(user,pw);
        this.type = type;
        listeners = new Vector();
        warningListeners = new Vector();
        dimension = new int[MAX_DIMENSIONS];
        put("[0x0008][0x0005]","ISO_IR 100");
        readHdr(path);
        }

    public DataFile(int type,String path)
          throws Exception {
        // Reads the header straight away; any read failure comes out of the constructor as an
        // exception.
        this(type,path,null,null);
        }

    /** Utility for converting Java serialization into DICOM
     *  JPEG file creation.
     */
    private class JPegObject implements Serializable {

        /**
         * Holds the per-frame JPEG byte arrays; readObject uses an instanceof check on this
         * wrapper to tell encoded frames from raw data.
         */
        public Object data;

        public JPegObject(Object data) {
            this.data = data;
        }

    }

    /**
     * Serialize the data in JPEG format.
     * Overrides the default serialization to use JPEG compression.
     * We only use JPEG compression for short data.
     * @param s output stream
     */
    private void writeObject(ObjectOutputStream s)
        throws java.io.IOException {
            // Serialize all of the object
            // except the JPEG encoded data
            s.defaultWriteObject();
            // data is transient, so it is written by hand after the default fields; readObject
            // must read it back in the same order. Non-image types and null data are always
            // written as raw arrays.
            if ((data==null) || (type != IMAGE_FILE)) {
                // use native object serialization
                s.writeObject(data);
            } else if ("1.2.840.10008.1.2.4.50".equals(transferSyntax)) {
                // The 8-bit JPEG path needs short[] data; if encoding fails for any reason the raw
                // array is written instead, so the stream stays readable.
                try {
                    // serialize the data as a JPG object
                    byte [][]jpegData = getJpegEncoding();
                    s.writeObject(new JPegObject(jpegData));
                } catch (Exception e) {
                    // use native object serialization
                    s.writeObject(data);
                }
            } else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax)) {
                // The lossless branch casts data to short[] directly; a ClassCastException falls
                // to the catch and the raw array is written.
                try {
                    // serialize the data as a JPG object
                    byte [][]jpegData = getJpegEncoding((short[])data,true);
                    s.writeObject(new JPegObject(jpegData));
                } catch (Exception e) {
                    // use native object serialization
                    s.writeObject(data);
                }
            } else {
                // use native object serialization
                s.writeObject(data);
            }
        }

    /**
     * Deserialize the data assuming JPEG format.
     * Overrides the default serialization to use JPEG compression.
     * @param s input stream
     */
    private void readObject(ObjectInputStream s)
        throws java.io.IOException, ClassNotFoundException {
            // Deserialize all of the object
            // except the JPEG encoded data
            s.defaultReadObject();
            // transferSyntax has already been restored by defaultReadObject, so it picks the
            // decoding path that writeObject used for this object.
            if ((type == IMAGE_FILE) &&
                    ("1.2.840.10008.1.2.4.50".equals(transferSyntax) ||
                     "1.2.840.10008.1.2.4.90".equals(transferSyntax)) ) {
                data = s.readObject();
                // A raw array may have been written even for a JPEG syntax when encoding failed,
                // so only a JPegObject is decoded; anything else is kept as it is.
                if (data instanceof JPegObject) {
                    JPegObject jpg = (JPegObject)data;
                    try {
                        data = decodeJpegEncoding((byte[][])jpg.data,
                            "1.2.840.10008.1.2.4.90".equals(transferSyntax));
                    } catch (Exception e) {
                        // unhappily decoded
                        e.printStackTrace();
                        // On a decoding failure the pixels are dropped; a later readShortData can
                        // fetch them again from the data file.
                        data = null;
                    }
                }
            } else {
                // use native object serialization
                data = s.readObject();
            }
        }

    /** Gets the data as JPEG byte encodings.
     * Only supported for short[] data.
     */
    public byte [][] getJpegEncoding() throws DataFileException {
        // Only short[] data is supported; float, byte or text data make the method throw.
        if (data instanceof short[]) {
            return getJpegEncoding((short[])data);
        } else {
            throw new DataFileException("DataFile.getJpegEncoding:"+
                "data must be type USHORT_GRAY");
        }
    }

    /** Gets the data as JPEG byte encodings.
     */
    public byte [][] getJpegEncoding(short[] data)
            throws DataFileException {
        // Defaults to the lossy 8-bit path.
        return getJpegEncoding(data,false);
    }

    /** Gets the data as JPEG byte encodings
     * value is:
     *    MONOCHROME2 or MONOCHROMER1, unsigned 16 bit ints
     */
    public byte [][] getJpegEncoding(short[] data, boolean lossLess)
            throws DataFileException {
        // Reset first so the lossless path, which never sets it in the branch below, starts from
        // 1.0 before its per-frame value is set.
        compressionScale = 1.0;
        try {
            // One encoded byte array per frame; dimension[2] must already hold the frame count.
            byte [][] allJpegFrames = new byte[dimension[2]][];
            int imageLength = dimension[0]*dimension[1];
            BufferedImage bi;
            WritableRaster raster;
            int imageType = BufferedImage.TYPE_BYTE_GRAY;
            Object buffer;
            // getMaximum may scan the whole array and caches the result once data is complete.
            int maxVal = getMaximum();
            double rescaleSlope = 1.0;
            int offsetStart = 0;
            // For 8-bit output the samples are divided by max/255; for example a maximum of 1020
            // gives a divisor of 4.0, so a sample of 1000 becomes 250.
            if (maxVal > 1) {
                // scale the full range into 8 bits
                rescaleSlope = ((double)maxVal)/255.0;
            }
            // Lossless output keeps 16 bits in a gray image, and the samples are rescaled to
            // 0..32767 per frame below.
            if (lossLess) {
                imageType = BufferedImage.TYPE_USHORT_GRAY;
                buffer = new short[imageLength];
                bi = new BufferedImage(dimension[0], dimension[1], imageType);
            } else if (transferQuality >= 1.0) {
                imageType = BufferedImage.TYPE_BYTE_GRAY;
                buffer = new byte[imageLength];
                bi = new BufferedImage(dimension[0], dimension[1], imageType);
                compressionScale = rescaleSlope;
            } else {
                imageType = BufferedImage.TYPE_BYTE_GRAY;
                buffer = new byte[imageLength];
                bi = new BufferedImage(dimension[0], dimension[1], imageType);
                compressionScale = rescaleSlope;
            }
            raster = bi.getRaster();
            for (int k=0; k<dimension[2]; k++) {
                if (buffer instanceof byte[]) {
                    for (int i=0; i<imageLength; i++) {
                        // The sample is masked to its unsigned 0..65535 value; the compound
                        // division truncates toward zero, so 1003/4.0 also gives 250.
                        int rgb = ((data[offsetStart+i]) & 0xFFFF) ;
                        rgb /= rescaleSlope;
                        ((byte[])buffer)[i] = (byte)(rgb);
                    }
                    raster.setDataElements(0, 0, dimension[0], dimension[1], buffer);
                } else if (buffer instanceof short[]) {
                    // Copies one frame out of the whole stack, since the image buffer holds a
                    // single frame.
                    System.arraycopy(data,offsetStart,(short[])buffer,0,imageLength);
                    buffer = getScaledValues((short[])buffer,maxVal);
                    // For example a maximum of 1000 gives a scale of 1000/32767, so a scaled
                    // sample of 16383 decodes back to about 500.
                    compressionScale = getMaximum()/32767.0;
                    raster.setDataElements(0, 0, dimension[0], dimension[1], buffer);
                } else {
                    for (int i=0; i<imageLength; i++) {
                        int rgb = ((data[offsetStart+i]) & 0xFFFF) ;
                        rgb /= rescaleSlope;
                        ((int[])buffer)[i] = (rgb<<16)| (rgb<<8)| (rgb);
                    }
                    raster.setPixels(0, 0, dimension[0], dimension[1], (int[])buffer);
                }
                // The lossless path goes to the JPEG 2000 encoder with quality, rate and tile; the
                // other path uses baseline JPEG with quality only.
                if (lossLess) {
                    allJpegFrames[k] = JPegDataFile.createJPeg2000(bi,
                        transferQuality,
                        transferRate,
                        transferTile);
                } else {
                    allJpegFrames[k] = JPegDataFile.createJPeg(bi,
                        transferQuality);
                }
                // Moves on to the next frame's first sample.
                offsetStart += imageLength;
            }
            return allJpegFrames;
        } catch (Exception e) {
            throw new DataFileException("DataFile.getJpegEncoding:"+e);
        }
    }

    private short[] getScaledValues(short[] values, int maxVal) {
        // Maps a sample onto 0..maxVal → 0..32767 with integer arithmetic; with maxVal 1000, 500
        // gives 500*32767/1000 = 16383. maxVal must not be zero.
        short[] scaledValues = new short[values.length];
        for (int i=0; i<values.length; i++ ) {
            scaledValues[i] =(short)( values[i]*32767/maxVal);
        }
        return scaledValues;
    }

    /** Gets the data as JPEG byte encodings.
     */
    public byte [][] getJpegEncoding(int[] data)
            throws DataFileException {
        // Defaults to the lossy encoder for packed RGB ints.
        return getJpegEncoding(data,false);
    }

    /** Gets the data as JPEG byte encodings.
     */
    public byte [][] getJpegEncoding(int[] data,boolean lossLess)
            throws DataFileException {
        try {
            // Unlike the short[] overload, pixels are copied as packed RGB ints with no rescaling,
            // and compressionScale is left unchanged.
            byte [][] imageStack = new byte[dimension[2]][];
            int imageIntLength = dimension[0]*dimension[1];
            int [] imageInts = new int[imageIntLength];
            int imageType = BufferedImage.TYPE_INT_RGB;
            // One image is reused for every frame; each frame overwrites its pixels before
            // encoding.
            BufferedImage bi = new BufferedImage(dimension[0], dimension[1], imageType);
            WritableRaster raster = bi.getRaster();
            int imageOffset = 0;
            for (int k=0; k<dimension[2]; k++) {
                // data must hold at least dimension[0]*dimension[1]*dimension[2] ints, or
                // arraycopy throws and the call fails with DataFileException.
                System.arraycopy(data,imageOffset,imageInts,0,imageIntLength);
                raster.setDataElements(0, 0, dimension[0], dimension[1], imageInts);
                // The lossless path calls the two-argument JPEG 2000 encoder, so transferRate and
                // transferTile are not used here.
                if (lossLess) {
                    imageStack[k] = JPegDataFile.createJPeg2000(bi,
                        transferQuality);
                } else {
                    imageStack[k] = JPegDataFile.createJPeg(bi,
                        transferQuality);
                }
                imageOffset += imageIntLength;
            }
            return imageStack;
        } catch (Exception e) {
            throw new DataFileException("DataFile.getJpegEncoding:"+e);
        }
    }

    /** Gets the data as decoded JPEG byte encodings.
     * Data is 16 bit in MONOCHROME2 or MONOCHROMER1 format
     */
    public short[] decodeJpegEncoding(byte [][] data)
            throws DataFileException {
        // Defaults to baseline JPEG decoding.
        return decodeJpegEncoding(data,false);
    }

    /** Gets the data as decoded JPEG byte encodings.
     * Data is 16 bit in MONOCHROME2 or MONOCHROMER1 format
     */
    public short[] decodeJpegEncoding(byte [][] data, boolean lossless)
            throws DataFileException {
        // The decoded samples differ from the old ones, so the cached maximum has to be
        // recomputed.
        maximumIsValid = false;
        Object next = null;
        DataBuffer buf;
        int imageLength = dimension[0]*dimension[1];
        // Output covers all frames laid out one after another; data must contain at least
        // dimension[2] encoded frames.
        short [] allData = new short[imageLength*dimension[2]];
        short[] dataShort;
        try {
            int offsetStart = 0;
            for (int k=0; k<dimension[2]; k++) {
                // Each decoded frame is a BufferedImage; its data buffer type decides how samples
                // are pulled out below.
                next = JPegDataFile.decodeJpeg(data[k],lossless);
                buf = ((BufferedImage)next).
                    getRaster().getDataBuffer();
                // For packed RGB ints only the lowest byte is kept; for gray encodings all three
                // channels hold the same value, so one is enough.
                if (buf instanceof DataBufferInt) {
                    int [] i32 = ((DataBufferInt)buf).getData();
                    for (int i=0; i<imageLength; i++) {
                        // The image raster must hold at least imageLength samples; otherwise the
                        // index error becomes a DataFileException.
                        allData[offsetStart+i] = (short)(i32[i] & 0xFF);
                    }
                } else if (buf instanceof DataBufferByte) {
                    // Byte samples are masked so 0..255 is kept instead of going negative above
                    // 127.
                    byte[] bData = ((DataBufferByte)buf).getData();
                    for (int i=0; i<imageLength; i++) {
                        allData[offsetStart+i] = (short)(bData[i] & 0xFF);
                    }
                } else if (buf instanceof DataBufferUShort) {
                    // 16-bit buffers are copied straight in, which keeps the lossless results at
                    // full depth.
                    dataShort = ((DataBufferUShort)buf).getData();
                    System.arraycopy(dataShort,0,allData,offsetStart,imageLength);
                } else if (buf instanceof DataBufferShort) {
                    dataShort = ((DataBufferShort)buf).getData();
                    System.arraycopy(dataShort,0,allData,offsetStart,imageLength);
                } else {
                    // Any other buffer type is rejected, and the catch below wraps it a second
                    // time with this method's name.
                    throw new DataFileException("JpegEncoding: buf "+buf);
                }
                offsetStart += imageLength;
            }
            return allData;
        } catch (Exception e) {
            System.out.println("DataFile.decodeJpegEncoding:"+e);
            throw new DataFileException("DataFile.decodeJpegEncoding:"+e);
        }
    }

    /* Specify the desired output Encoding
     */
    public void setEncodingRules(EncodingRules rules) {
        // Only stored here; this class does not read the rules again.
        outputRules = rules;
    }

    /**
     *  if the data was joined up to a series image
     */
    public boolean getJoinedUp() {
        // True once addSeriesImage has merged a slice into this object.
        return wasJoined;
    }

    /**
     *  Change the transfer syntax
     *  @param newTransferSyntax for data transfer
     *  @param quality, zero to 1.0, one is perfect
     */
    public void setTransferSyntax(String newTransferSyntax,
            double quality) {
        // A rate of Double.MAX_VALUE means no rate limit is passed to the JPEG 2000 encoder.
        setTransferSyntax(newTransferSyntax,quality,Double.MAX_VALUE);
    }

    /**
     *  Change the transfer syntax
     *  @param newTransferSyntax for data transfer
     *  @param quality, zero to 1.0, one is perfect
     *  @param rate, transfer rate for the encoding
     */
    public void setTransferSyntax(String newTransferSyntax,
            double quality, double rate) {
        // A null tile leaves tiling to the encoder.
        setTransferSyntax(newTransferSyntax,quality,rate,null);
    }

    /**
     *  Change the transfer syntax
     *  @param newTransferSyntax for data transfer
     *  @param quality, zero to 1.0, one is perfect
     *  @param rate, transfer rate for the encoding
     *  @param tile size for jpeg encoding
     */
    public void setTransferSyntax(String newTransferSyntax,
            double quality, double rate, int [] tile) {
        // Clears the cached display image so getDisplayData re-encodes it with the new syntax and
        // quality.
        displayData=null;
        transferSyntax = newTransferSyntax;
        transferQuality = quality;
        transferRate = rate;
        transferTile = tile;
    }

    /**
     *  Get the file transfer syntax desired
     */
    public String getPreferredSyntax() {
        // Returns whatever syntax was last set, including the default one from
        // setDefaultTransferSyntax.
        return transferSyntax;
    }
 
    /**
     *  Set the default transfer syntax
     */
    public void setDefaultTransferSyntax() {
        // Back to the default uncompressed syntax; rate and tile keep their old values but only
        // the JPEG paths use them.
        displayData=null;
        transferSyntax = "1.2.840.10008.1.2";
        transferQuality = 1.0;
    }
 
    /**
     *  If the owner prefers to only use true color
     */
    public void setPrefersTrueColor(boolean alltrue) {
        // Only stored; getPrefersTrueColor reports it to callers.
        prefersTrueColor = alltrue;
    }
 
    /**
     *  Does the owner prefer true colour images
     */
    public boolean getPrefersTrueColor() {
         return prefersTrueColor;
    }
 
    public void addListener(DataFileListener listener)
    {
      // Null listeners are ignored, and the vector is created on demand because it is transient
      // and null after deserialization.
      if(listener == null)
        return;
      if(listeners == null)
        listeners = new Vector();
      // The same listener is never registered twice, so it gets each event only once.
      if(!listeners.contains(listener))
           listeners.addElement(listener);
    }

    public int numberOfFrames() {
        // dimension[2] is the frame count; it is 0 until the header has been read or dimensions
        // set.
        return dimension[2];
    }
 
    /**
     *  Get the modality name, if it exists
     */
    public String getModalityName() {
        // With no modality value the name defaults to "NM", and "PET" in any case is normalized to
        // "PT", so callers compare against a single spelling.
        String modality = getString(DicomDict.getAllAliases("[0x0008][0x0060]"));
        if (modality == null) {
            modality = "NM";
        } else if (modality.equalsIgnoreCase("PET")) {
            modality = "PT";
        }
        return modality;
    }
 
    /**
     *  Get the modality
     */
    public Modality getModality() {
        // Each call builds a fresh Modality from the normalized name.
        return new Modality(getModalityName());
    }

    /**
     * Returns the type of data this object contains (IMAGE_FILE, CURVE_FILE, etc).
     */
    public int getDataType()
    {
      // One of the *_FILE constants, or -1 if none has been set.
      return type;
    }

    /**
     * Sets the type of data this object will contain (IMAGE_FILE, CURVE_FILE, etc).
     */
    public void setDataType(int type)
    {
      // Changing the type changes which paths loadData and serialization take.
      this.type = type;
    }

    public boolean prefersCine() {
        // True only for image files whose subtype is 1 or 3.
        return (type == IMAGE_FILE) && ((subtype == 1) || (subtype == 3)) ;
    }

    /**
     *  Set the path of a hdr filename, as in study/image00001.hdr
     */
    public void setHdrPath(String hdr) {
        // Only a real change of path marks the object for flushing; setting the same path or null
        // does not.
        if ((hdr != null) && (!hdr.equals(path))) {
            needsFlushing = true;
        }
        // The file number and study key are derived from the new path right away.
        path = hdr;
        setFileNumber();
        setStudyName();
    }
     
    public Object getData()
    {
      // Raw pixel data, which may be short[], byte[], float[], String or null before loading.
      return data;
    }

    public Object getOverlayData()
    {
      // Overlay object set by the caller; this class only stores it.
      return overlayData;
    }

    public void setOverlayData(Object overlay)
    {
      // Replaces any previous overlay; nothing is copied.
      overlayData = overlay;
    }
    
    public Object getDisplayData() {
        // get the data compressed etc
        if( displayData != null) {
            return displayData;
        }
        // For the 8-bit JPEG syntax the pixels are encoded and decoded again, so the display shows
        // the same quality loss the transfer would give.
        if ("1.2.840.10008.1.2.4.50".equals(transferSyntax)) {
            try {
                displayData = decodeJpegEncoding(getJpegEncoding());
                // Undoes the scaling done for encoding; with a scale of 4.0 a decoded 250 becomes
                // 1000. A scale of 1.0 means no multiplication is needed.
                if (compressionScale != 1.0) {
                    try {
                        short [] da = (short[])displayData;
                        for (int k=0; k<da.length; k++) {
                            // The product is cast back to short, so results above 65535 wrap
                            // around.
                            da[k] = (short)((da[k] & 0xFFFF)*compressionScale);
                        }
                    } catch (Exception e) {
                    }
                }
                return displayData;
            } catch (Exception e) {}
        } else if ("1.2.840.10008.1.2.4.90".equals(transferSyntax)) {
            try {
                // If encoding or decoding fails, the catch drops through and the raw data is
                // returned instead.
                displayData = decodeJpegEncoding(getJpegEncoding((short[])data,true),true);
                if (compressionScale != 1.0) {
                    try {
                        short [] da = (short[])displayData;
                        for (int k=0; k<da.length; k++) {
                            da[k] = (short)((da[k] & 0xFFFF)*compressionScale);
                        }
                    } catch (Exception e) {
                    }
                }
                return displayData;
            } catch (Exception e) {}
        }
        // Used for the default syntax, for any other syntax, and after an encoding failure.
        return data;
    }
    
    public void setData(Object data) {
        // give the data to the data file
        this.data = data;
        // Non-null data counts as fully loaded at 100 percent, while null resets the load state so
        // a later read starts again.
        if (data != null) {
            dataComplete = true;
            percentLoaded = 100;
        } else {
            dataComplete = false;
            percentLoaded = 0;
        }
        // New data has to be written out by the next flush.
        needsFlushing = true;
    }
    
    public void readHdr(String filename) throws Exception {
        // Clears the old header and data, then stores the new path so setFileNumber and
        // setStudyName can work from it.
        clear();
        resetData();
        this.path = filename;
        setFileNumber();
        setStudyName();
        // A null filename leaves an empty header; initDfl still runs, so dimensions and subtype
        // are read from the empty store.
        if (filename == null) {
            initDfl();
            return;
        }
        // could store as URL instead but everything depends on path
        synchronized(this.getClass()){
            // Runs inside a lock on the runtime class, so only one header read at a time happens
            // across all objects of that class. FTP paths are fetched through the inherited FTP
            // connection, which is always closed on success and on failure.
            if (filename.startsWith("ftp:")) {
                try {
                    String filepath = openFTPConnection(filename);
                    // openFTPConnection returns the path on the server, and load parses the header
                    // from the returned stream.
                    load(ftpc.get(filepath));
                    closeConnection(null);
                } catch(Exception e) {
                    closeConnection(null);
                    throw new IOException("DataFile.readHdr:"+e);
                }
            } else {
                URL in;
                try {
                    // Relative names are resolved against the server URL, and path becomes the
                    // full URL so later data-file names derive from it.
                    String server = NCaseUI.getServer();
                    in = new URL(new URL(server), filename);
                    // If the server URL or the resolution fails, the filename is used as an
                    // absolute URL; a malformed one throws out of readHdr.
                    path = in.toString();
                } catch (Exception e) {
                    in = new URL(filename);
                }
                // The stream is closed in finally, even when load throws.
                InputStream fin = in.openConnection().getInputStream();
                try {
                    load(fin);
                } finally {
                    fin.close();
                }
            }
        }
        // Copies dimensions and subtype from the freshly loaded keys into the fields.
        initDfl();
    }
    
    protected void setFileNumber() {
        try {
            // Takes the base name between the last '/' and the last '.'; for
            // "study/image00012.hdr" that is "image00012".
            int lastpoint = path.lastIndexOf("/") + 1;
            String ftemp = path.substring(lastpoint,path.lastIndexOf("."));
            // Skips the prefix: five characters for "image", three for "roi" and four for "text"
            // or "list", so "roi3" gives 3.
            int offset = 5;
            if (ftemp.startsWith("roi")) {
                offset = 3;
            } else if (ftemp.startsWith("text")) {
                offset = 4;
            } else if (ftemp.startsWith("list")) {
                offset = 4;
            }
            // Any parse failure keeps the previous filenum, which is 0 for a new object.
            filenum = (Integer.parseInt(ftemp.substring(offset)));
        } catch (Exception e) {}
        // The number, whether new or kept, is always written back into this key as text.
        put("[0x0020][0x0011]",""+filenum);
    }

    protected void setStudyName() {
        // Only a non-null study name is stored; getStudy returns the path itself when it has fewer
        // than two separators.
        String study = getStudy();
        if (study != null)
            put("study uid", study);
    }

    public void initDfl() {
        try {
            // Reads indexed dimension keys 0..2; an exception stops the loop, and entries not yet
            // read keep their old values.
            for (int k=0; k<3; k++) {
                dimension[k] = getInteger("dimension",k);
            }
        } catch(Exception e){
        }
        // Subtype and the path-derived keys are refreshed after each header load.
        subtype = getInteger("image type");
        setFileNumber();
        setStudyName();
    }

    public synchronized String readCharData(String pathName) {
        // Returns null when the file is empty or cannot be opened, since no line is ever appended.
        String allchars = null;
        InputStream pin = null;
        try {
            // Cached data is returned as a String; this assumes earlier data was also character
            // data.
            if (data != null)
                return (String)data;
            pin = getInputStream(pathName,false);
            BufferedReader fin = new BufferedReader(
                    new InputStreamReader(pin));
            try {
               String next = null;
               // Lines are joined with "\n", so line endings come out normalized and there is no
               // trailing newline.
               while ( (next = fin.readLine()) != null ) {
                   // The first line starts the text, so no leading newline is added.
                   if (allchars == null) {
                        allchars = next;
                    } else {
                        allchars = allchars + "\n" + next;
                    }
               }
            } catch(Exception e){
            }
            fin.close();
        } catch(Exception e){
        }
        // The result is cached and the object marked complete even when the read failed and the
        // result is null.
        data = allchars;
        dataComplete = true;
        closeConnection(pin);
        return allchars;
    }

    public String getStudy() {
        // For "a/b/study1/image00001.hdr" this returns "study1", the name of the directory that
        // holds the header; both '/' and '\' count as separators.
        String studyURL = path;
        try {
            // Whichever separator comes last is used, so mixed Windows and URL paths work.
            int lastslash = path.lastIndexOf("/");
            int lastbackslash = path.lastIndexOf("\\");
            if (lastslash > lastbackslash) {
                lastbackslash = lastslash;
            }
            // With no separator the index is -1, substring throws, and the catch leaves studyURL
            // set to the whole path.
            String studyDirParent = path.substring(0,lastbackslash);
            lastslash = studyDirParent.lastIndexOf("/");
            lastbackslash = studyDirParent.lastIndexOf("\\");
            if (lastslash > lastbackslash) {
                lastbackslash = lastslash;
            }
            // A path with only one separator gives the text before it, since lastIndexOf returns
            // -1 and substring starts at 0.
            studyURL = studyDirParent.substring(lastbackslash+1);
        } catch(Exception e){
        }
        return studyURL;
    }

    public String getStudyURL() {
        // Null path gives null, a path without '/' gives the empty string, and otherwise the
        // directory part without its trailing slash is returned.
        if (path == null)
            return null;
        int lastslash = path.lastIndexOf("/");
        if (lastslash >= 0) {
            return path.substring(0,lastslash);
        }
        return "";
    }

    public String getDataName() {
        int endIndex = 0;
        // The pixel file sits next to the header: "x/image1.hdr" becomes "x/image1.dt".
        if (path == null)
            return null;
        // indexOf finds the first ".hd", so a directory name containing ".hd" would be cut there.
        endIndex = path.indexOf(".hd");
        if (endIndex >= 0) {
            return (path.substring(0,endIndex) + ".dt");
        }
        // Without ".hd", ".dt" is appended to the whole path.
        return (path+".dt");
    }

    public String getZipName() {
        // "dz" is the first compressed name getInputStream tries.
        return getZipName("dz");
    }

    public String getZipName(String ext) {
        // Same rule as getDataName but with any extension: "x/image1.hdr" with "dtz" gives
        // "x/image1.dtz".
        if (path == null)
            return null;
        int endIndex = path.indexOf(".hd");
        if (endIndex >= 0) {
            return (path.substring(0,endIndex)+ "." +ext);
        }
        return (path+"." +ext);
    }

    public void setImageNumber(int num) {
        // Sets filenum only; the header key is not updated.
        filenum = num;
    }

    public int getImageNumber() {
        // Parses the digits after "/image" up to the next '.'; "s/image00042.hdr" gives 42, and
        // any other shape falls back to filenum.
        int num = filenum;
        try {
            int startNum = path.indexOf("/image");
            int endNum = path.indexOf(".",startNum+6);
            num = Integer.parseInt(path.substring(startNum+6,endNum));
        } catch(Exception e){}
        return num;
    }

    public synchronized String readCharData() {
        // Reads the ".dt" file next to the header.
        return readCharData(getDataName());
    }

    public synchronized byte[] readByteData() {
        // "elements per pixel" defaults to 1 when absent; a non-numeric value throws
        // NumberFormatException out of this method.
        int numPixels = 1;
       String numPix = getString("elements per pixel");
        if (numPix != null)
            numPixels = Integer.parseInt(numPix);
        // Bytes per pixel are rounded up: 12 bits gives (12+7)/8 = 1 byte, 16 bits gives 2. The
        // long arithmetic keeps the checks below from overflowing.
        long length = (long)((getInteger("element bits")+7)/8)*numPixels;
        // Rejects sizes that an int array cannot hold, and returns null instead of allocating.
        if ((length < 0) || (length > Integer.MAX_VALUE)) {
            NCaseUI.trace("DataFile","readByteData invalid length: "+length,2);
            return null;
        }
        // Multiplies by width, height and frames, checking after each step; 2 bytes × 256 × 256 ×
        // 10 frames gives 1310720 bytes.
        for (int k=0; k<3; k++) {
            int dim = getInteger("dimension",k);
            if (dim < 0) {
                NCaseUI.trace("DataFile","readByteData invalid dimension: "+dim,2);
                return null;
            }
            length = length*dim;
            if (length > Integer.MAX_VALUE) {
                NCaseUI.trace("DataFile","readByteData invalid length: "+length,2);
                return null;
            }
        }
        // The checks above guarantee the cast to int does not overflow.
        return readByteData(getDataName(), (int)length);
    }

    public synchronized byte[] readByteData(String pathName,int length) {
        // Any read failure returns null, or whatever was read before the EOF.
        byte [] bytes = null;
        InputStream pin = null;
        try {
            // Cached data is returned without checking length.
            if (data != null)
                return (byte[])data;
            pin = getInputStream(pathName);
            DataInputStream fin = new DataInputStream(pin);
            // getDataOffset returns 0 in this class, so no bytes are skipped here unless a
            // subclass overrides it.
            int quickOffset = getDataOffset();
            // The header bytes are read and thrown away in a loop because a single read may return
            // fewer bytes than asked; EOF ends the skip early.
            if (quickOffset > 0) {
               byte dataJunk[] = new byte[quickOffset];
               int bytesRead=0;
               int bytesJustRead=0;
               while (bytesRead  < quickOffset) {
                   bytesJustRead = pin.read(dataJunk,bytesRead,quickOffset-bytesRead);
                   if (bytesJustRead < 0) break; // EOF
                   bytesRead += bytesJustRead;
               }
            }
            // A negative length asks for whatever the stream reports as available, which for
            // network streams can be less than the whole file.
            if (length < 0) {
                length = pin.available();
            }
            // readFully either fills the whole array or throws EOFException.
            bytes = new byte[length];
            fin.readFully(bytes);
            fin.close();
        } catch (EOFException e) {
            // An EOF is only traced when "data encode" is not "DICOM"; for those files a short
            // read is taken as normal.
            if (!"DICOM".equalsIgnoreCase(getString("data encode", "if"))) {
               NCaseUI.trace("DataFile","readByteData EOF encountered",2);
            }
        } catch(Exception e){
           NCaseUI.trace("DataFile","readByteData Exception: "+e,2);
        }
        closeConnection(pin);
        return (bytes);
    }

    public synchronized float[] readFloatData(String pathName, int numPixels) {
        // Reads big-endian floats with no decompression.
        float allpixels [] = null;
        InputStream pin = null;
        try {
            // Cached data is cast to float[]; other array types would throw a ClassCastException,
            // which the outer catch absorbs.
            if (data != null)
                return (float[])data;
            pin = getInputStream(pathName,false);
            DataInputStream fin = new DataInputStream(pin);
            // The array is stored in data before reading, so a partial read leaves trailing zeros
            // and is still cached as complete.
            allpixels = new float[numPixels];
            data = allpixels;
            try {
                for (int k=0; k<numPixels; k++) {
                    allpixels[k] = fin.readFloat();
                }
            } catch(Exception e){
            }
        } catch(Exception e){
        }
        // Marked complete whether or not every float was read.
        dataComplete = true;
        closeConnection(pin);
        return allpixels;
    }

    public synchronized float[] readFloatData() {
        // Uses width × height only, so a single frame of floats is read.
        int numPixels = getInteger("dimension",0) * 
            getInteger("dimension",1);
        return readFloatData(getDataName(), numPixels);
    }

    public InputStream getInputStream(String pathName) {
        // The default tries the compressed companion files first.
        return getInputStream(pathName,true);
    }

    public InputStream getInputStream(String pathName,boolean autozip) {
        File tmpfile;
        // Returns the first stream that opens, or null when every attempt fails.
        InputStream pin = null;
        // A local file path has no colon or one at index 0 or 1, as in "C:\x", or starts with '/';
        // such a file is opened directly if it exists.
        if ( (pathName.indexOf(":") < 2) || pathName.startsWith("/")  ) {
            try {
                tmpfile = new File(pathName);
                if (tmpfile.exists()) {
                    pin = new FileInputStream(pathName);
                    // Local files are decompressed by extension: ".Z"/".z" through
                    // ZCatInputStream, ".gz" through GZIP, and anything else is read raw.
                    if ( (pathName.endsWith(".Z")) ||
                         (pathName.endsWith(".z")) ) {
                        pin = new ZCatInputStream(pin);
                    } else if (pathName.endsWith(".gz")) {
                        pin = new GZIPInputStream(pin);
                    }
                    return pin;
                }
            } catch(Exception e){}
        }
        // Next attempt: with autozip the ".dz" name derived from the header path is opened,
        // otherwise pathName itself.
        try {
            String loadPath;
            if (autozip) {
                loadPath = getZipName();
            } else {
                loadPath = pathName;
            }
            // FTP names go through the inherited FTP connection, "file:/" names drop the
            // five-character "file:" prefix and are opened locally, and anything else is opened as
            // a URL.
            if (loadPath.startsWith("ftp:")) {
                String filepath = openFTPConnection(loadPath);
                pin = ftpc.getInputStream(filepath);
            } else if (loadPath.startsWith("file:/")) {
                pin = new FileInputStream(loadPath.substring(5));
            } else {
                URL in = new URL(loadPath);
                pin = in.openConnection().getInputStream();
            }

            // With autozip the stream is always decompressed: Unix-compress names through
            // ZCatInputStream, and every other name, including ".dz", as GZIP.
            if (autozip) {
                if ( (loadPath.endsWith(".Z")) ||
                     (loadPath.endsWith(".z"))  ) {
                    pin = new ZCatInputStream(pin);
                } else {
                    pin = new GZIPInputStream(pin);
                }
            }
        } catch (Exception e) {
            // After a failure the half-opened stream is closed; without autozip no further names
            // are tried.
            closeConnection(pin);
            // The fallback order with autozip is ".dtz" as GZIP, then pathName decompressed by its
            // extension, then ".dt.gz".
            if (autozip) {
                try {
                    // The ".dtz" companion is always read as GZIP.
                    String loadPath = getZipName("dtz");
                    if (loadPath.startsWith("ftp:")) {
                        String filepath = openFTPConnection(loadPath);
                        pin = ftpc.getInputStream(filepath);
                    } else {
                        URL in = new URL(loadPath);
                        pin = in.openConnection().getInputStream();
                    }
                    pin = new GZIPInputStream(pin);
                } catch (Exception e2) {
                    // Third attempt opens the requested name as given; new URL runs first, so a
                    // name that is not a valid URL skips straight to the last fallback.
                    closeConnection(pin);
                    try {
                        // see if existing filename exists
                        URL in = new URL(pathName);

                        if (pathName.startsWith("ftp:")) {
                            String filepath = openFTPConnection(pathName);
                            pin = ftpc.getInputStream(filepath);
                        } else {
                            pin = in.openConnection().getInputStream();
                        }
                        // The requested name is decompressed only when its extension says so;
                        // other names are returned as a raw stream.
                        if ( (pathName.endsWith(".Z")) ||
                             (pathName.endsWith(".z"))  ) {
                            pin = new ZCatInputStream(pin);
                        } else if( (pathName.endsWith(".GZ")) ||
                             (pathName.endsWith(".gz"))  ) {
                            pin = new GZIPInputStream(pin);
                        }
                    } catch (Exception e3) {
                        try {
                            // Last resort: the ".dt.gz" companion read as GZIP.
                            String loadPath = getZipName("dt.gz");
                            URL in = new URL(loadPath);
                            if (loadPath.startsWith("ftp:")) {
                                String filepath = openFTPConnection(loadPath);
                                pin = ftpc.getInputStream(filepath);
                            } else {
                                pin = in.openConnection().getInputStream();
                            }
                            pin = new GZIPInputStream(pin);
                        } catch (Exception e4) {
                            // Every attempt failed; callers get null and must handle it.
                            pin = null;
                        }
                    }
                }
            }
        }
        // Successful streams are returned open, and the caller must close them.
        return pin;
    }

    public short[] readShortData() throws IOException {
        // Reads every frame's samples from the ".dt" name using the instance lock for block reads.
        return readShortData(getDataName(), getLength());
    }

    public short[] readShortData(Object lockObject) throws IOException {
        // Same as above but block reads synchronize on the given object, for example the shared
        // blockLock from the background loader.
        return readShortData(getDataName(), getLength(),lockObject);
    }

    public short[] readShortData(String pathName, int numPixels) throws IOException {
        // Block reads synchronize on this object's own lock.
        return readShortData(pathName, numPixels, lock);
    }

    public short[] readShortData(String pathName, int numPixels, Object lockObject) throws IOException {
        // Returns cached data at once; it is cast to short[], so other data types would throw
        // here.
        if (data != null)
            return (short[])data;
        // A null path gives null without touching the load state.
        if (pathName == null)
            return null;
        // A request for zero pixels caches an empty array and skips opening any file.
        if (numPixels == 0) {
            this.data = new short[0];
            return (short[])data;
        }

        // make DataFile threadsafe
        synchronized (lock) {
            // Checked again inside the lock because another thread may have finished loading
            // between the first check and here.
            if (data != null)
                return (short[])data; // was loaded in another thread
            // If another thread is already loading, this call returns null at once instead of
            // waiting; callers must handle null, or use the listener overload to be told when the
            // data arrives.
            if (isLoading) {
                return null;
            } else {
                isLoading = true;
            }
        }

        // New samples invalidate the cached minimum and maximum.
        maximumIsValid = false;
        minimumIsValid = false;
        InputStream pin = null;
        try {
            // Always opens the data with autozip enabled, so the compressed companions are tried
            // first.
            pin = getInputStream(pathName,true);
            if (pin == null) {
                throw new FileNotFoundException("Not Found: "+pathName);
            }
            byte[] allBytes;
            // For decompressed streams the byte count comes from the header dimensions through
            // getLength, and numPixels is not used.
            if (pin instanceof GZIPInputStream || pin instanceof ZCatInputStream) {
               // The data offset is skipped on the decompressed stream, so it counts uncompressed
               // bytes.
               int quickOffset = getDataOffset();
               if (quickOffset > 0) {
                  byte dataJunk[] = new byte[quickOffset];
                  int bytesRead=0;
                  int bytesJustRead=0;
                  while (bytesRead  < quickOffset) {
                      bytesJustRead = pin.read(dataJunk,bytesRead,quickOffset-bytesRead);
                      if (bytesJustRead < 0) break; // EOF
                      bytesRead += bytesJustRead;
                  }
               }
               // getBytes with a byte count reads blocks under the shared blockLock;
               // shortByteCount rejects counts whose byte size would overflow an int.
               allBytes = getBytes(pin, shortByteCount(getLength()));
               closeConnection(pin);
               data = bytesToShorts(allBytes);
            } else {
               // For raw streams the caller's pixel count decides how many bytes are read, and the
               // caller's lock object is used for block reads.
               int quickOffset = getDataOffset();
               if (quickOffset > 0) {
                  byte dataJunk[] = new byte[quickOffset];
                  int bytesRead=0;
                  int bytesJustRead=0;
                  while (bytesRead  < quickOffset) {
                      bytesJustRead = pin.read(dataJunk,bytesRead,quickOffset-bytesRead);
                      if (bytesJustRead < 0) break; // EOF
                      bytesRead += bytesJustRead;
                  }
               }
               // Two bytes per sample; a short file leaves the rest of the array zero, since
               // getBytes stops at EOF.
               allBytes = getBytes(pin, shortByteCount(numPixels),lockObject);
               closeConnection(pin);
               data = bytesToShorts(allBytes);
            }
            // Drops the local byte buffer reference before the method returns.
            allBytes = null;
            dataComplete = true;
            return (short[]) data;
        } catch(SocketException s) {
            // Network failures reset isLoading so a retry is possible, and are thrown on so the
            // background loader can report them.
            closeConnection(pin);
            isLoading = false;
            throw s;
        } catch (Exception e) {
            // Any other failure, including FileNotFoundException from a missing stream, is only
            // traced; the method then returns null.
            NCaseUI.trace("DataFile","readShortData: "+ e,2);
        }

        // Every failing path that reaches here closes the stream, clears isLoading and returns
        // null.
        closeConnection(pin);
        isLoading = false;
        return null;
    }

    protected int getDataOffset() {
        // Number of leading bytes before the pixels; 0 here, so a subclass must override it for
        // files with a header in front of the data.
        return 0;
    }

    private static int shortByteCount(int numShorts) throws IOException {
        // Counts above Integer.MAX_VALUE/2 would overflow when doubled, so they are rejected; 3
        // shorts give 6 bytes.
        if ((numShorts < 0) || (numShorts > Integer.MAX_VALUE / 2)) {
            throw new IOException("DataFile: invalid data length "+numShorts);
        }
        return numShorts*2;
    }

    protected short [] unzipData(byte [] zipBytes) {
        // Inflates an in-memory GZIP block holding getLength() big-endian samples; on failure it
        // prints the trace and returns null.
        try {
            byte []  allBytes;
            // getBytes reads exactly the expected byte count under blockLock.
            allBytes = getBytes(
                new GZIPInputStream(
                new ByteArrayInputStream(zipBytes)), shortByteCount(getLength()));
            return bytesToShorts(allBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected byte[] getBytes(InputStream pin) throws IOException {
        // A count of -1 reads until the stream ends, growing the result block by block.
        return getBytes(pin,-1,blockLock);
    }

    protected byte[] getBytes(InputStream pin, int numberOfBytes)
       throws IOException {
        // Known-size reads use the static blockLock, so they run one block at a time across all
        // objects.
        return getBytes(pin,numberOfBytes,blockLock);
    }

    protected byte[] getBytes(InputStream pin, int numberOfBytes, Object lockObject)
            throws IOException {
        // Reads in adaptive blocks, either filling a preallocated array of numberOfBytes or, for
        // an unknown size, appending each block. It informs listeners of progress after each
        // block.
        DataInputStream fin  = new DataInputStream(pin);
        // Starts at the minimum block size; later blocks grow with the measured throughput.
        int blockSize = MIN_BLOCK_SIZE;
        byte []  allbytes = null;
        byte []  bytes = null;
        int totalRead = 0;
        int bytesRead = -1;
        // Expected total used only for the progress figure when the size is unknown; it assumes
        // two bytes per sample from the header dimensions.
        int length = getLength()*2;
        // Known size: one array is allocated up front and filled in place. Unknown size: a
        // reusable read buffer is used instead.
        if (numberOfBytes > 0) {
            allbytes = new byte[numberOfBytes];
            length = numberOfBytes;
        } else {
            bytes = new byte[blockSize];
        }
        long startTime = System.currentTimeMillis();
        long currentTime;
        while(true) {
            // Only the read itself is inside the lock, so other threads can take turns between
            // blocks while progress is reported outside it.
            synchronized (lockObject) {
                if (numberOfBytes > 0) {
                    // The last block is shrunk to the bytes still missing; once none remain the
                    // loop ends.
                    if (totalRead + blockSize > numberOfBytes) {
                        blockSize = numberOfBytes-totalRead;
                        if (blockSize <= 0)
                            break;
                    }
                    try {
                        // readFully fills the whole block or throws EOFException, which ends the
                        // loop with the bytes read so far and the rest of the array still zero.
                        fin.readFully(allbytes,totalRead,blockSize);
                        bytesRead = blockSize;
                    } catch (EOFException e) {
                        NCaseUI.trace("DataFile","EOF at "+totalRead+" of "+numberOfBytes+
                           "["+path+"]",2);
                        break;
                    }
                } else {
                    try {
                        // For an unknown size read returns -1 at end of stream rather than
                        // throwing, which the check below uses to stop.
                        bytesRead = fin.read(bytes,0,bytes.length);
                    } catch (EOFException e) {
                       NCaseUI.trace("DataFile","EOF at "+totalRead+numberOfBytes+"["+path+"]",2);
                       break;
                    }
                }
                currentTime = System.currentTimeMillis();
            }
            // Zero or negative means end of stream.
            if (bytesRead <= 0)
                break;
            double totalTime = (currentTime - startTime)/1000.0;
            // Unknown-size reads copy everything into a new array one block larger each pass, so
            // the result always has exactly totalRead bytes.
            if (numberOfBytes < 0) {
                byte [] tmpbytes = new byte[totalRead+bytesRead];
                if (totalRead>0)
                    System.arraycopy(allbytes,0,tmpbytes,0,totalRead);
                System.arraycopy(bytes,0,tmpbytes,totalRead,bytesRead);
                allbytes = tmpbytes;
            }
            totalRead += bytesRead;
            // A known-size read stops once every requested byte has been read.
            if( totalRead == numberOfBytes ) break;      // all the data has been read
            // compute the suggested block size from the read rate so far
            int newBlockSize = MIN_BLOCK_SIZE;
            if ( totalTime > 0.0 ) {
                // New block size is bytes per second so far, rounded down to whole KiB; 200000
                // bytes in 0.5 s gives 400000, then 390 × 1024 = 399360, clamped to 65536.
                newBlockSize = (int)( totalRead / totalTime );
                newBlockSize = newBlockSize / 1024;
                newBlockSize = newBlockSize * 1024;
                // The block size is always kept within 4096 to 65536 bytes.
                if( newBlockSize < MIN_BLOCK_SIZE ) {
                    newBlockSize = MIN_BLOCK_SIZE;
                } else if( newBlockSize > MAX_BLOCK_SIZE ) {
                    newBlockSize = MAX_BLOCK_SIZE;
                }
                // A known-size read never asks for more than what remains.
                if( numberOfBytes > 0 ) {
                    if( newBlockSize > (numberOfBytes - totalRead) ) {
                        newBlockSize = (numberOfBytes - totalRead);
                    }
                }
            }
            // The unknown-size buffer is reallocated only when the size changes, since each block
            // is copied out anyway.
            if( newBlockSize != blockSize ) {
                // the block size has changed
                blockSize = newBlockSize;
                if (numberOfBytes < 0) {
                   // need to reallocate bytes
                   bytes = new byte[blockSize];
                }
            }

            // loading percent
            if (numberOfBytes > 0) {
                // Known size: exact percentage, with long math so 100 × totalRead cannot overflow.
                percentLoaded = (int)(100L*totalRead/numberOfBytes);
            }  else {
                // Unknown size: an estimate against the expected sample count; the extra 100 in
                // the divisor keeps it from dividing by zero.
                percentLoaded = (int)(100L*totalRead/(length+ 100));
            }
            // Notify listeners with null data, but with percent done
            informListeners(new DataFileEvent(this, null, percentLoaded));
        }
        // Set to 100 even when the read stopped early at EOF.
        percentLoaded = 100;
        return allbytes;
    }

    public int getPercentLoaded() {
        // Complete data always reports 100, whatever the counter says.
        if (isLoaded()) {
            return 100;
        } else {
            return percentLoaded;
        }
    }

    protected void informListeners(DataFileEvent e) {
      // Each listener runs on the calling thread, which is the loader thread during background
      // reads.
      for(int i=0; i<listeners.size(); i++)
      {
        DataFileListener listenerToNotify = (DataFileListener) listeners.elementAt(i);
        // do this within a try-catch block to prevent errant listeners from
        // crashing the show for others
        try {
          // One failing listener is logged and skipped, so the others still get the event.
          listenerToNotify.dataUpdate(e);
        } catch (Exception ex) {
          ex.printStackTrace();
        }
      }
    }

    protected short[] bytesToShorts(byte [] allBytes, boolean makeUnsigned) {
        // The conversion runs first, then the optional shift to unsigned, which depends on the
        // header's signed flag.
        short [] allpixels = bytesToShorts(allBytes);
        if (makeUnsigned) {
            makeUnsigned(allpixels);
        }
        return allpixels;
    }

    public static short[] bytesToShorts(byte [] allBytes) {
        // An odd trailing byte is dropped; 5 bytes give 2 samples.
        short [] allpixels = new short[allBytes.length/2];
        try {
            for (int i=0,k=0; ; i++) {
                // Big-endian: bytes 0x01, 0x02 give 0x0102 = 258. The loop has no bound and ends
                // when an index runs past the end, which the catch absorbs.
                allpixels[i] = (short)( ((allBytes[k++] << 8) & 0x0000FF00) |
                    (allBytes[k++] & 0x000000FF));
            }
        } catch (Exception e) {}
        return allpixels;
    }

    /** Sets negative values to zero */
    public void removeNegatives(short [] da) {
        // Clamps negatives to zero in place; the loop ends when the index runs past the array end.
        try {
            for( int i=0; ; i++ ) {
                if (da[i] < 0) {
                    da[i] = 0;
                }
            }
        } catch(ArrayIndexOutOfBoundsException e){}
    }

    /** Converts signed shorts to unsigned shorts */
    public void makeUnsigned(short [] da) {
        // Unsigned data is left unchanged.
        if (!isSignedData()) {
            return;
        }
        // When this key holds "PROPCNTS", negative values are simply clamped to 0 and the
        // intercept is set to 0 instead of shifting the data.
        String pc = getString("[0x0054][0x1001]");
        if ((pc != null) && ("PROPCNTS".equals(pc))) {
            /* Forget intercepts */
            removeNegatives(da);
            // The header is updated to match: not signed, intercept 0, and "US" stored under the
            // rescale-type key.
            signed = false;
            put("element signed","0");
            intercept = 0.0;
            put("[0x0028][0x1052]", intercept+"");
            put("[0x0028][0x1054]", "US");
            this.minimum = 0;
        } else {
            // Intercept is read before the shift so it can be corrected below.
            intercept = getIntercept();
            int minValue = getMinimum();
            // Only data with a negative minimum is shifted; otherwise just the signed flags
            // change.
            if (minValue < 0) {
                try {
                    int i;
                    for (i=0; ; i++) {
                        // Shifts every sample up by -min; with min -100, -100 becomes 0 and 50
                        // becomes 150.
                        da[i] = (short)((da[i] -minValue)&0x0000FFFF);
                    }
                } catch(ArrayIndexOutOfBoundsException e){
                    // Reached when the loop runs off the end. The intercept is lowered by the
                    // shift, 0 + (-100) = -100, so 150 + (-100) still gives the true value 50 when
                    // the slope is 1.
                    minimum = 0;
                    maximumIsValid = false;
                    intercept = intercept+minValue;
                    put("[0x0028][0x1052]", intercept+"");
                    put("[0x0028][0x1054]", "US");
                } 
            }
            signed = false;
            put("element signed","0");
        }
    }

    public void makeUnsigned() {
        // Non-short data is traced and then cast anyway, so the cast throws ClassCastException.
        if (!(data instanceof short[])) {
           NCaseUI.trace("DataFile","makeUnsigned not supported for data type: "+data,2);
        }
        makeUnsigned((short[])data);
    }

    public void correctMono1Baseline() {
        /**
         * Shift the non-zero values down so that the lowest
         * non-zero value becomes zero.
         */
        if (!(data instanceof short[])) {
           NCaseUI.trace("DataFile","correctMono1Baseline not supported for data type: "+data,2);
        }

        // Starts at 65535 so any non-zero sample can replace it; zeros are never counted as the
        // minimum.
        int minValue = 65535;
        short [] da = (short[])data;
        try {
            // Unbounded loop that ends with an index error; the shift is done in the catch, once
            // the scan is complete.
            for (int i=0; ; i++) {
                if (da[i] != 0) {
                    if ((da[i] & 0x0000FFFF) < minValue) {
                        minValue = (da[i] & 0x0000FFFF);
                    }
                }
            }
        } catch (Exception e) {
            /**
             * Subtract the minimum value from the non-zero voxels only.
             */
            if ( (minValue > 0) && (minValue != 65535) ) {
                // Subtracts the smallest non-zero value from non-zero samples only; with 0, 500
                // and 700 the result is 0, 0 and 200.
                addOffsetIfNonZero((short [])data,-minValue);
            }
        } 
    }
 
    public void addOffsetIfNonZero(short [] da, int offset) {
        // Zero samples keep their value; the others get the offset added to their unsigned value
        // and are truncated to short.
        try {
            for (int i=0; ; i++) {
                if (da[i] != 0) {
                    da[i] = (short)((da[i]&0x0000FFFF)+ offset);
                }
            }
        } catch (Exception e) {
        } 
    }

    public int getLength() {
        // Negative dimensions are an error rather than a zero length.
        if ((dimension[0] < 0) || (dimension[1] < 0) || (dimension[2] < 0)) {
            throw new IllegalStateException("DataFile: invalid dimensions "+
                dimension[0]+","+dimension[1]+","+dimension[2]);
        }
        // Multiplied in long so the product can be checked; 512 × 512 × 2000 = 524288000 still
        // fits in an int.
        long length = (long)dimension[0]*dimension[1];
        // If width × height already exceeds an int, the frame multiply is skipped and the check
        // below throws.
        if (length <= Integer.MAX_VALUE) {
            length = length*dimension[2];
        }
        // Totals beyond an int, like 65536 × 65536 × 1, throw instead of wrapping.
        if (length > Integer.MAX_VALUE) {
            throw new IllegalStateException("DataFile: invalid dimensions "+
                dimension[0]+","+dimension[1]+","+dimension[2]);
        }
        return (int)length;
    }

    // limited Runnable interface

    public void run() {
        // Names the thread after the path so it shows up in thread dumps.
        Thread.currentThread().setName("DataFile - dt loader: "+path);
        try {
            // Uses the shared blockLock, so background loads of different objects read their
            // blocks in turn.
            short [] theData = readShortData(blockLock);
            informListeners(new DataFileEvent(this, theData, 100));
        } catch (FileNotFoundException e) {
            // A missing file is reported as complete with no data.
            informListeners(new DataFileEvent(this, null, 100));
        } catch (SocketException se) {
            // Network failures and other failures use different status codes, so listeners can
            // tell them apart.
            informListeners(new DataFileEvent(this, 2));
        } catch (Exception e) {
            System.out.println("Read failed "+e);
            // Other errors are printed and reported with code 1. A null result without an
            // exception, such as another thread already loading, is still sent as the 100 percent
            // event.
            informListeners(new DataFileEvent(this, 1));
        }
    }
    
    public short[] readShortData(DataFileListener listener)
    { if (listener != null) {
        // The listener is added before the check, so it is registered even when cached data is
        // returned at once.
        addListener(listener);
        }
        // The check and the thread start happen under one lock, so two callers cannot both start a
        // loader.
        synchronized (threadLock) {
            if (data != null)
                return (short [])data;
            // Only one loader per object; resetData clears it so a new load can start.
            if (loader == null) {
                // create a thread and tell it to call back when the read is done
                loader = new Thread(this,"DataFile Loader");
                loader.start();
            }
            // Null tells the caller the data will arrive as a DataFileEvent.
            return null;  // data will be delivered later to the listeners
        }
    }

    public Object loadData() {
        // Blocking load; any exception is traced and turned into null.
        try {
            return readShortData();
        } catch(Exception e) {
           NCaseUI.trace("DataFile","loadData() Exception: "+e,2);
        }
        return null;
    }

    public Object loadData(DataFileListener listener) {
        // Curves are read as floats on the calling thread, and everything else is loaded as shorts
        // in the background with the listener told when it is done.
        if (type == CURVE_FILE) {
            return readFloatData();
        } else {
            return readShortData(listener);
        }
    }

    public double getWindowCentre() {
        // Cached after the first call, including a failed parse that leaves 0.
        if (windowCentreIsValid)
            return windowCentre;
        windowCentre = 0;
        // getAllAliases lets the value be found under any alias of the key.
        String wc = getString(DicomDict.getAllAliases("[0x0028][0x1050]"));
        if (wc != null) {
            try {
                // A multi-valued entry such as "40\400" fails to parse as a number, so the first
                // backslash-separated value, 40, is used.
                windowCentre = Double.valueOf(wc).doubleValue();
            } catch(NumberFormatException e) {
                // The first token is only parsed again if the whole string was not a valid number.
                String wci = (new StringTokenizer(wc, "\\")).nextToken();
                try {
                    windowCentre = Double.valueOf(wci).doubleValue();
                } catch(Exception e2) {
                    System.out.println("DataFile: Unexpected Window Center = "+wc);
                }
            }
        }
        windowCentreIsValid = true;
        return windowCentre;
    }

    public double getWindowWidth() {
        // Same caching and multi-value handling as getWindowCentre; a missing or unreadable value
        // gives 0.
        if (windowWidthIsValid)
            return windowWidth;
        windowWidth = 0;
        String wc = getString(DicomDict.getAllAliases("[0x0028][0x1051]"));
        if (wc != null) {
            try {
                windowWidth = Double.valueOf(wc).doubleValue();
            } catch(NumberFormatException e) {
                String wci = (new StringTokenizer(wc, "\\")).nextToken();
                try {
                    windowWidth = Double.valueOf(wci).doubleValue();
                } catch(Exception e2) {
                    System.out.println("DataFile: Unexpected Window Width = "+wc);
                }
            }
        }
        windowWidthIsValid = true;
        return windowWidth;
    }

    public double getSlope() {
        // Cached after the first lookup; a missing or unreadable slope falls back to 1.0.
        if (slopeIsValid)
            return slope;
        // A null string makes Double.valueOf throw, which leads to the default below.
        String slopeString = getString(DicomDict.getAllAliases("[0x0028][0x1053]"));
        try {
            // Any parse failure first resets the slope to 1.0, so a value that cannot be repaired
            // gives no scaling.
            slope = Double.valueOf(slopeString).doubleValue();
        } catch(Exception e) {
            slope = 1.0;
            if (slopeString != null) {
                if (slopeString.trim().length() > 0) {
                    try {
                        // Handles a comma as decimal separator: "1,5" is read as 1.5.
                        String fixedString = slopeString.trim().replace(',', '.');
                        slope = Double.valueOf(fixedString).doubleValue();
                        NCaseUI.trace("DataFile","getSlope Locale() Number = "+
                            slopeString+" should be "+fixedString,3);
                        // The repaired text is written back so later readers of the key get a
                        // valid number.
                        put("[0x0028][0x1053]",fixedString);
                    } catch (Exception e2) {
                        NCaseUI.trace("DataFile","getSlope invalid Number = "+slopeString,2);
                    }
                }
            }
        }
        slopeIsValid = true;
        return slope;
    }

    public double getIntercept() {
        // Cached once a non-empty value has been parsed.
        if (interceptIsValid)
            return intercept;
        String interceptString = getString(
            DicomDict.getAllAliases("[0x0028][0x1052]"));
        // A missing or blank intercept returns 0.0 without setting the flag, so the key is looked
        // up again on every call.
        if (interceptString == null || interceptString.trim().length() < 1) {
            return 0.0;
        }
        try {
            // Trimmed before parsing; a bad number is traced and 0.0 is cached.
            intercept = Double.valueOf(interceptString.trim()).doubleValue();
        } catch(Exception e) {
            if (interceptString != null) {
                NCaseUI.trace("DataFile","getIntercept invalid Number = "+interceptString,2);
            }
            intercept = 0.0;
        }
        interceptIsValid = true;
        return intercept;
    }
    
    public double getTrueMax() {
        // Maps the largest stored sample to its true value, stored × slope + intercept; stored
        // 1000 with slope 2 and intercept -1024 gives 976.
        return getMaximum() * getSlope() + getIntercept();
    }

    public int getMaximum() {
        // Cached once the data is complete; float data is truncated to int.
        if (maximumIsValid)
            return maximum;
        // No data yields 0 without caching.
        if (data == null) {
            return 0;
        } else if (data instanceof float[]) {
            // The float maximum is recomputed on every call.
            return (int) getMaximumFloat();
        } else {
            return getMaximumShort();
        }
    }

    protected int getMaximumShort() {
        // Starts from 0, so the result is never below 0; data that is all negative reports 0.
        maximum = 0;
        if (data != null)
        if ((data instanceof short[]))
        try {
            // The loop is unrolled four at a time and ends when an index runs past the end, so
            // arrays of any length are fully scanned.
            short[] td = (short [])data;
            int i=0;
            // Signed data compares the raw short values; unsigned data masks each to 0..65535, so
            // 0xFFFF counts as 65535.
            if (signed) {
                for (;;) {
                    if (td[i] > maximum)         maximum = td[i];
                    i++;
                    if (td[i] > maximum)         maximum = td[i];
                    i++;
                    if (td[i] > maximum)         maximum = td[i];
                    i++;
                    if (td[i] > maximum)         maximum = td[i];
                    i++;
                } // for
            } else {
                for (;;) {
                    if ((td[i] & 0x0000FFFF) > maximum)         maximum = (td[i] & 0x0000FFFF);
                    i++;
                    if ((td[i] & 0x0000FFFF) > maximum)         maximum = (td[i] & 0x0000FFFF);
                    i++;
                    if ((td[i] & 0x0000FFFF) > maximum)         maximum = (td[i] & 0x0000FFFF);
                    i++;
                    if ((td[i] & 0x0000FFFF) > maximum)         maximum = (td[i] & 0x0000FFFF);
                    i++;
                } // for
            }
        } catch(Exception e){
          // The result is only cached once loading is complete, so a partial array never leaves a
          // stale maximum.
          if (dataComplete){
            maximumIsValid = true;
            }
        }
        return maximum;
        }

    public void setMinMax(int min, int max){
       // Overrides the scanned values; both caches stay valid until resetData or a data change
       // clears them.
       minimum = min;
       minimumIsValid = true;
       maximum = max;
       maximumIsValid = true;
       }

    public int getMinimum()
    { if (minimumIsValid)
        return minimum;
      // Float data is truncated and not cached.
      if (data instanceof float[])
        return (int)getMinimumFloat();
      // Starts from 0, so the result is never above 0; for unsigned data, where masked values are
      // never negative, it is always 0.
      minimum = 0;
      if (data != null)
      if ((data instanceof short[]))
      try{
        short[] td = (short [])data;
        int i=0;
        // Signed samples are compared as is, so negative values can lower the minimum.
        if (signed){
          for (;;){
            if (td[i] < minimum)         minimum = td[i];
            i++;
            if (td[i] < minimum)         minimum = td[i];
            i++;
            if (td[i] < minimum)         minimum = td[i];
            i++;
            if (td[i] < minimum)         minimum = td[i];
            i++;
            } // for
          }
        else {
          for (;;){
            if ((td[i] & 0x0000FFFF) < minimum)         minimum = (td[i] & 0x0000FFFF);
            i++;
            if ((td[i] & 0x0000FFFF) < minimum)         minimum = (td[i] & 0x0000FFFF);
            i++;
            if ((td[i] & 0x0000FFFF) < minimum)         minimum = (td[i] & 0x0000FFFF);
            i++;
            if ((td[i] & 0x0000FFFF) < minimum)         minimum = (td[i] & 0x0000FFFF);
            i++;
            } // for
          }
        }
      catch(Exception e){
        // As with the maximum, the value is only cached once the data is complete.
        if (dataComplete){
          minimumIsValid = true;
          }

        }
      return minimum;
      }

    public double getTrueMin()
    { return getMinimum() * getSlope() + getIntercept();
      }

    public float getMaximumFloat()
    {
      // Starts at 0, so an all-negative array reports 0; non-float data also gives 0.
      float max;
      max = 0;
      if (data instanceof float[])
      try{
        float[] td = (float [])data;
        int i=0;
        // Unrolled scan that ends when an index runs past the end.
        for (;;){
          if (td[i] > max)
            max = td[i];
          i++;
          if (td[i] > max)
            max = td[i];
          i++;
          if (td[i] > max)
            max = td[i];
          i++;
          if (td[i] > max)
            max = td[i];
          i++;
          }
        }
      catch(Exception e){
        }
      return max;
      }

    public float getMinimumFloat()
    {
      // Uses 0 when the data is not a float array or is empty.
      float min = 0;
      if (data instanceof float[])
      try{
        float[] td = (float [])data;
        int i=0;
        // Starts from the first element, so an all-positive array gives its real minimum.
        min = td[i];
        i++;
        for (;;){
          if (td[i] < min)
            min = td[i];
          i++;
          if (td[i] < min)
            min = td[i];
          i++;
          if (td[i] < min)
            min = td[i];
          i++;
          if (td[i] < min)
            min = td[i];
          i++;
          }
        }
      catch(Exception e){
        }
      return min;
      }

 
    public boolean isSignedData() {
        // Signed if the header key is non-zero or the local flag is set; makeUnsigned clears both.
        int value = getInteger("element signed");
        return (value != 0) || (signed);
    }

    public double pixelWidth()
    { double width = getFloat("pixel size",0);
      // Source order: the "pixel size" key (indexed entry 0, then plain), then the DICOM
      // pixel-spacing key, which overrides it when present. A later source is only tried while the
      // width is still 0.
      if (width==0)
        width = getFloat("pixel size");
      // The frame-0 indexed value is preferred, since joined series store pixel spacing per frame.
      String text = getString("[0x0028][0x0030]",0);
      if (text == null) {
          text = getString("[0x0028][0x0030]");
      }
      // The first backslash-separated value is the width; a missing key makes the tokenizer throw
      // and the earlier value stays.
      try {
          StringTokenizer tk = new StringTokenizer(text,"\\");
          width = Double.valueOf(tk.nextToken()).doubleValue();
      } catch (Exception e) {
      }
      // Without a pixel spacing, RT images use the first value of their own spacing key scaled by
      // the ratio of two other keys, while other modalities use a second spacing key.
      if (width == 0) {
         // If the RT spacing key is missing the method returns 0.0 at once, skipping the halving
         // check.
         if ("RTIMAGE".equals(this.getModalityName())) {
            text = getString("[0x3002][0x0011]");
            if (text == null) return 0.0;
            double imagerX = getFloat("[0x3002][0x0022]");
            double imagerSize = getFloat("[0x3002][0x0026]");
            // Both ratio keys must be positive, which also prevents a division by zero.
            if ( (imagerX > 0.0) && (imagerSize > 0.0)) {
                try {
                    StringTokenizer tk = new StringTokenizer(text,"\\");
                    width = Double.valueOf(tk.nextToken()).doubleValue() *
                           imagerX / imagerSize;
                } catch (Exception e) {
                }
            }
         } else {
            // Non-RT fallback: frame-0 indexed value first, then the plain key.
            text = getString("[0x0018][0x1164]",0);
            if (text == null) {
                text = getString("[0x0018][0x1164]");
            }
            try {
                StringTokenizer tk = new StringTokenizer(text,"\\");
                width = Double.valueOf(tk.nextToken()).doubleValue();
            } catch (Exception e) {
            }
         }
      }
      // Sizes are halved only for the reduced scans found by isGEReducedCT, and only while
      // "ModifiedPixelSizes" is not true.
      if ( ((getBoolean("ModifiedPixelSizes") == false)) &&
           (isGEReducedCT())  ) {
        // halve pixel sizes for reduced GE CT images
        width = 0.5 * width;
      }
      return width;
      }
    
    public double pixelHeight()
    { double width = getFloat("pixel size",1);
      // Same order of sources as pixelWidth but starting from "pixel size" entry 1.
      if (width==0)
        width = getFloat("pixel size");
      // The pixel-spacing entry holds two values; the second one is the height.
      String text = getString("[0x0028][0x0030]",0);
      if (text == null) {
          text = getString("[0x0028][0x0030]");
      }
      // The first parse overwrites width and the second replaces it; if only one value is present,
      // the first one is kept.
      try {
          StringTokenizer tk = new StringTokenizer(text,"\\");
          width = Double.valueOf(tk.nextToken()).doubleValue();
          // Second token of the spacing string.
          width = Double.valueOf(tk.nextToken()).doubleValue();
      } catch (Exception e) {
      }
     // Same fallbacks as pixelWidth, but each takes its second value.
     if (width == 0) {
         if ("RTIMAGE".equals(this.getModalityName())) {
            text = getString("[0x3002][0x0011]");
            if (text == null) return 0.0;
            double imagerX = getFloat("[0x3002][0x0022]");
            double imagerSize = getFloat("[0x3002][0x0026]");
            if ( (imagerX > 0.0) && (imagerSize > 0.0)) {
                try {
                    StringTokenizer tk = new StringTokenizer(text,"\\");
                    width = Double.valueOf(tk.nextToken()).doubleValue() *
                           imagerX / imagerSize;
                    // The RT ratio is applied to the second value as well.
                    width = Double.valueOf(tk.nextToken()).doubleValue() *
                           imagerX / imagerSize;
                } catch (Exception e) {
                }
            }
         } else {
            text = getString("[0x0018][0x1164]",0);
            if (text == null) {
                text = getString("[0x0018][0x1164]");
            }
            try {
                StringTokenizer tk = new StringTokenizer(text,"\\");
                width = Double.valueOf(tk.nextToken()).doubleValue();
                // Second value of the non-RT spacing key, when present.
                width = Double.valueOf(tk.nextToken()).doubleValue();
            } catch (Exception e) {
            }
         }
     }
     // Same halving rule as pixelWidth.
     if ( ((getBoolean("ModifiedPixelSizes") == false)) &&
          (isGEReducedCT())  ) {
        // halve pixel sizes for reduced GE CT images
        width = 0.5 * width;
     }
     return width;
      }
    
    public double pixelZ()
    { double width = pixelWidth(); /* Default */
      // Depth comes from the slice-thickness key when it parses, otherwise from the pixel width;
      // the float cast drops precision.
      try{
        width = (float)Double.valueOf(getString("[0x0018][0x0050]")).doubleValue();
       }
      catch(Exception e){
        }
      return width;
      }

    public double sliceSeparation()
    { double width = pixelZ(); /* Default */
      // PET and nuclear medicine data use pixelZ directly.
      String timg = getModalityName();
      if ("PT".equals(timg) || "NM".equals(timg)) {
          return width;
      }
      // Otherwise an explicit spacing key is used as its absolute value.
      try{
        width = (float)Math.abs(Double.valueOf(getString("[0x0018][0x0088]")).doubleValue());
      }
      catch (Exception e) {
          try {
              // Without that key, the distance between the first two indexed slice locations is
              // used; with 12.5 and 15.0 the result is 2.5, and equal locations keep pixelZ.
              double firstLocation = getFloat("[0x0020][0x1041]",0);
              double secondLocation = getFloat("[0x0020][0x1041]",1);
              double z = Math.abs(secondLocation - firstLocation);
              if (z != 0) width = z;
          } catch(Exception e2){
          }
      }
      return width;
      }

    public boolean hasCubicPixels() {
        // Width and height must match exactly.
        double pixX = pixelWidth();
        if (pixX != pixelHeight()) {
            return false;
        }
        // A zero depth counts as cubic.
        double pixZ = sliceSeparation();
        // Depths within 1.0 of the width also count as cubic; 0.98 and 1.5 differ by 0.52, which
        // passes.
        if ((pixZ != 0.0) && (pixZ != pixX)) {
            if (Math.abs(pixZ-pixX) < 1.0)
                return true;
            return false;
        }
        return true;
    }

    public boolean hasRectangularPixels() {
        // Every size must be non-zero; the name does not require equal sides.
        if ((pixelWidth() == 0.0) ||
            (pixelHeight() == 0.0) ||
            (pixelZ() == 0.0)) {
            return false;
        }
        return true;
    }

    public String getLabel() {
        // Falls back from the plain "label" to its indexed entry 0, then to the path, and to
        // "NULL" as a last resort.
        String tname = getString("label");
        if (tname == null || tname.length() < 1)  {
            tname = getString("label",0);
            if (tname == null || tname.length() < 1)  {
                if (path == null) {
                    tname = "NULL";
                } else {
                    tname = path;
                }
            }
        }
        return tname;
    }
    
    public boolean isLoaded()
    { return ( dataComplete);
      }

    /**
     * The password is shown only as "****" or "null", never in clear text.
     */
    public String toString()
    { return ("DataFile["+subtype+","+
         dimension[0]+","+dimension[1]+","+dimension[2]+","+
         getLabel()+","+maximum+","+maximumIsValid+","+dataComplete+
         ","+user+","+(pw == null ? "null" : "****")+"]");
    }
    
    public void flush()
        throws IOException
    { FileOutputStream pout;
      byte[] bout;
      short[] da;
      int i;
      int endIndex;
      // Nothing is written unless the data or path has changed.
      if (!needsFlushing) return;
      super.flush();
      String filename = getDataName();  // write out .dt file
      File tmpfile;
      // Drops a scheme prefix up to the first colon, so "file:/tmp/a.dt" becomes "/tmp/a.dt"; a
      // plain local path is used unchanged.
      if ( (endIndex = filename.indexOf(":")) < 0) {
          tmpfile = new File(filename);
      } else {
          tmpfile = new File(filename.substring(endIndex+1));
      }
      // Only byte and short arrays can be written; other types throw after the header has already
      // been flushed.
      if (!(data instanceof byte[]) && !(data instanceof short[]))
        throw new IOException("DataFile: Unsupported data format");
      // The file is created or truncated here, before the data is encoded.
      pout = new FileOutputStream(tmpfile);
      if (data instanceof byte[])
        pout.write((byte[])data);
      else if (data instanceof short[])
      { da = (short[])data;
        // Samples are written big-endian, the same order bytesToShorts reads: 258 becomes 0x01,
        // 0x02.
        bout = new byte[da.length*2];
        int j=0;
        try{
          // Unbounded loop; the index error at the end leads to the catch, which writes the filled
          // buffer.
          for (i=0; ; i++){
            bout[j++] = (byte)((da[i] >> 8) & 0x000000FF);
            bout[j++] = (byte)(da[i] & 0x000000FF);
            }
          }
        catch(Exception e){
          // The write happens only once the whole buffer is encoded.
          pout.write(bout);
          }
        bout = null;
        }
      else
        throw new IOException("DataFile: Unsupported data format");
      pout.close();
      }

    public void resetData() {
        // Resets load state and all cached statistics so the next read starts fresh; the header
        // values themselves stay.
        isLoading = false;
        percentLoaded = 0;
        displayData = null;
        data = null;
        dataComplete = false;
        loader = null;
        maximumIsValid = false;
        minimumIsValid = false;
        windowCentreIsValid = false; 
        windowWidthIsValid = false; 
        slopeIsValid = false;
        interceptIsValid = false;
        needsFlushing = false;
        warnings.clear();
    }
 
    public void dispose() {
        // Also drops listeners and the overlay, then lets the base class release its own
        // resources.
        resetData();
        overlayData = null;
        if (listeners != null)
             listeners.removeAllElements();
        if (warningListeners != null)
             warningListeners.removeAllElements();
        super.dispose();
    }
 
    /**
     *  Joins a set of uniform DataFiles, DICOM standard
     */
    public void addSeriesImage(DataFile newImage,
            int finalFrames, 
            double finalIntercept,
            double rescaleSlope,
            boolean joinObliques
            ) throws DataFileException
    {
        // Passes invertZ as false and joinObliques as invertZ, so callers' last flag picks the
        // slice-location ordering.
        addSeriesImage(newImage,finalFrames,finalIntercept,
            rescaleSlope,false,joinObliques,false);
    }

    /**
     *  Joins a set of uniform DataFiles, DICOM standard
     */
    public void addSeriesImage(
        DataFile newImage,  // image just fetched
        int finalFrames, // frames after you are done
        double finalIntercept,  // compute a series rescale operation
        double rescaleSlope,   // if rescaleSlope != 0
        boolean noZPos,  // if can't find a Z position, but just order of acquisition
        boolean invertZ,  // order by the negated slice location
        boolean looksLikeCurve // if slices might be wrong and it looks like a curve
        ) throws DataFileException
    {
        // Loads this object's own pixels if needed; a failure becomes DataFileException.
        if (data == null) {
            try {
                readShortData();
            } catch(Exception e){
                NCaseUI.trace("DataFile","addSeriesImage data Exception"+e,2);
                throw new DataFileException("Null data: addSeries ");
            }
        }
        int imagesToDate;
        // Only 16-bit data can be joined.
        if ( (data instanceof short[]) ) {
            imagesToDate = numberOfFrames();
            // The first join turns this single image into a series buffer of finalFrames frames.
            if (imagesToDate == 1) {
               // The first slice is moved onto the common slope and intercept when rescaleSlope is
               // non-zero and differs from its current values.
               if ( (rescaleSlope != 0.0) &&
                    ( (rescaleSlope != getSlope())  ||
                      (finalIntercept != getIntercept()) ) ) {
                  rescale(finalIntercept,rescaleSlope);
               }
               // Moves the per-slice keys to index 0 so later slices can be inserted by index.
               indexKeys();
               // Allocates the full series; finalFrames must cover every slice that will be added,
               // or later copies fail.
               short [] data = new short[finalFrames*dimension[0]*dimension[1]];
               try{
                 System.arraycopy((short[])this.data,0,data,0,
                       ((short[])this.data).length);
                 }
               catch (Exception e) {
                 throw new DataFileException("addSeries:"+e);
                 }
               // The local name shadows the field, so it is nulled here only to drop the local
               // reference.
               this.data = data;
               data = null;
               // The frame count is raised at once, and the slices below fill the empty frames.
               dimension[2] = finalFrames;
               putInteger("dimension[2]",dimension[2]);
               putInteger("[0x0028][0x0008]",dimension[2]);
            } else {
                // On later joins, the number of slices already present is the count of indexed
                // instance-number entries.
                imagesToDate = getNumIndexedEntries("[0x0020][0x0013]");
            }
        } else {
            NCaseUI.trace("DataFile","addSeriesImage unsupported op:"+data,2);
            throw new DataFileException("Unsupported operation: addSeries ");
        }

        // With noZPos the new slice is appended after the existing ones; otherwise the search
        // below starts at 0.
        int insTest = noZPos ? imagesToDate : 0;
        if (!noZPos) {
            double newZPos;
            // invertZ orders by negated slice location, so a higher location comes first.
            if (invertZ) {
                newZPos = 0.0 - newImage.getFloat("[0x0020][0x1041]");
            } else if (looksLikeCurve) {
                // The curve-like case orders the new slice by its alternative index key.
                newZPos = newImage.getInteger("[0x0054][0x1330]");
            } else {
                // The usual key is the instance number, and a zero falls back to the alternative
                // key.
                newZPos = newImage.getInteger("[0x0020][0x0013]");
                if(newZPos == 0.0) {
                    newZPos = newImage.getInteger("[0x0054][0x1330]");
                }
            }
            // order in which the images get added could be different
            // so need to find where to insert the image
            double oldZPos = 0.0;
            // Finds the first existing slice with a larger position; for existing 1, 3, 5 and a
            // new 4 the slice goes at index 2.
            for (int k=0; k< imagesToDate; k++) {
                if (invertZ) {
                    oldZPos = 0.0 - getFloat("[0x0020][0x1041]",k);
                } else {
                    oldZPos = getInteger("[0x0020][0x0013]",k);
                    if(oldZPos == 0.0) {
                        oldZPos = getInteger("[0x0054][0x1330]",k);
                    }
                }
                // Stops at the first larger position, so equal positions are placed after the ones
                // already there.
                if (newZPos < oldZPos) {
                    break;
                }
                insTest = insTest + 1;
            }
        }
        // update stored keys
        insertIndexableKeys(newImage,insTest);

        // Read here but not used by the rest of the method.
        int offset = (int)getIntercept();
        try{
          // Reads the new slice's pixels; it must have the same width and height as this series.
          short [] data = newImage.readShortData();
          /* Add the additional slices to the previous data */
          int newIntercept = (int)newImage.getIntercept();
          // The new slice is rescaled onto the common intercept when its own differs or an
          // explicit slope was given; a zero slope becomes 1.0.
          if( (newIntercept != finalIntercept) || (rescaleSlope != 0.0) ) {
            if (rescaleSlope == 0.0) rescaleSlope = 1.0;
            newImage.rescale(finalIntercept,rescaleSlope);
          }
          maximumIsValid = false;
          minimumIsValid = false;

          // Sample count of the slices already stored.
          int oldSize = imagesToDate*dimension[0]*dimension[1];
          short [] oldData = (short[])this.data;
          int insImageOffset = insTest*dimension[0]*dimension[1];
          // Moves the later slices up by one slice to make room; System.arraycopy handles the
          // overlap correctly.
          if (insImageOffset < oldSize) {
              System.arraycopy(oldData,
                  insImageOffset,
                  oldData,
                  insImageOffset+data.length,
                  oldSize-insImageOffset);
          }
          // Copies the new slice into the gap.
          System.arraycopy(data,0,oldData,insImageOffset,data.length);
          data = null;
          oldData = null;
          } 
        catch (Exception e) {
            NCaseUI.trace("DataFile","addSeriesImage Exception:"+e,2);
            throw new DataFileException("Failed operation: addSeries "+e);
            }
        // Marks the series as joined for getJoinedUp.
        wasJoined = true;
        }
 
    public void rescale(double newIntercept,double newSlope)
        throws DataFileException
    {
        // Loads pixels if missing; other data types are rejected below.
        if (data == null) {
            try {
                readShortData();
            } catch(Exception e){
                NCaseUI.trace("DataFile","rescale data Exception"+e,2);
                throw new DataFileException("Null data: rescale ");
            }
        }
        // Each stored value is turned into its true value and re-encoded: stored 100 with slope 2
        // and intercept -50 gives 150, and with the new intercept 0 and slope 1 it is stored as
        // 150.
        if ((data instanceof short[])) {
            double oldSlope = getSlope();
            double oldIntercept = getIntercept();
            short [] da = (short[])data;
            // Samples are read as signed shorts, and results outside -32768..32767 wrap when cast.
            try {
                for (int i=0; ; i++) {
                    // True value under the current rescale.
                    double next = da[i]*oldSlope+oldIntercept;
                    da[i] = (short)((next - newIntercept)/newSlope);
                }
            } catch (Exception e2) {
                // The new parameters are stored once the loop runs off the end, so the header and
                // cache describe the rescaled data.
                slope = newSlope;
                intercept = newIntercept;
                put("[0x0028][0x1053]",newSlope+"");
                put("[0x0028][0x1052]",newIntercept+"");
                put("[0x0028][0x1054]","US");
            }
        } else {
            throw new DataFileException("Unsupported operation: rescale");
        }
    }

    private void adjustIntercept(short [] da,int offset) {
        // Adds offset to every sample of the array.
        adjustIntercept(da,offset,da.length);
    }

    private void adjustIntercept(short [] da,int offset,int end) {
        // Adds offset to the first end samples, masked to 16 bits so results wrap.
        for (int i=0; i<end; i++) {
            da[i] = (short)((da[i]+offset)&0x0000FFFF);
        }
    }

    private void indexKeys() {
        String v;
        // Rewrites each per-slice key present in the plain form as its index-0 form, so a single
        // image becomes frame 0 of a series.
        for (int i=0; i<indexableKeys.length; i++) {
            v =  getString(indexableKeys[i]);
            if (v != null) {
                // The plain key is removed so only the indexed form remains.
                remove(indexableKeys[i]);
                putString(indexableKeys[i],0,v);
            }
        }
    }

    private void insertIndexableKeys(DataFile newSlice,int position) {
        String v;
        // Works from the last frame down so each entry moves to j+1 before anything overwrites it.
        for (int j=numberOfFrames()-1; j>=position; j--) {
            for (int i=0; i<indexableKeys.length; i++) {
                v =  getString(indexableKeys[i],j);
                if (v != null) {
                    remove(indexableKeys[i]+"["+j+"]");
                    putString(indexableKeys[i],j+1,v);
                }
            }
        }
        // Then writes the new slice's plain values at the insertion index.
        for (int i=0; i<indexableKeys.length; i++) {
            v =  newSlice.getString(indexableKeys[i]);
            if (v != null) {
                putString(indexableKeys[i],position,v);
            }
        }
    }

    public void setDefaultsForNonIndexedKeys(int imageNum) {
        String v;
        // Copies frame imageNum's indexed values back into the plain keys so code that reads the
        // plain key sees that frame.
        for (int i=0; i<indexableKeys.length; i++) {
            v =  getString(indexableKeys[i],imageNum);
            if (v != null) {
                put(indexableKeys[i],v);
            }
        }
    }

    public static boolean isIndexableKey(String key) {
        // Exact string match against the per-frame key list.
        for (int i=0; i<indexableKeys.length; i++) {
            if ((indexableKeys[i]).equals(key))
                return true;
        }
        return false;
    }

    private class Warning {
        /**
         * Component that raised the warning, kept alongside its text.
         */
        public String sourceOfWarning;
        public String detailOfWarning;

        public Warning(String source, String detail) {
            sourceOfWarning = source;
            detailOfWarning = detail;
        }

    }

    public void addWarning(String sourceOfWarning,String detailOfWarning) {
        // Warnings are always recorded, even with no listeners registered.
        Warning warning = new Warning(sourceOfWarning,detailOfWarning);
        warnings.addElement(warning);
        // The listener vector is transient, so it may be null after deserialization.
        if (warningListeners == null)
            return;
        for(int i=0; i<warningListeners.size(); i++) {
           WarningListener listenerToNotify = (WarningListener) warningListeners.elementAt(i);
        // do this within a try-catch block to prevent errant listeners from
        // crashing the show for others
           try {
             // Listeners get only the detail text; failures are ignored so every listener is
             // called.
             listenerToNotify.warningAdded(this,detailOfWarning);
           } catch (Exception e) {
           }
        }
    }

    public void copyWarnings(DataFile old) {
        // Adding each copied warning also notifies this object's listeners.
        int numWarnings = old.getNumWarnings();
        for (int i=0; i<numWarnings; i++) {
            addWarning(old.getWarningSource(i),old.getWarning(i));
        }
    }

    public int getNumWarnings() {
        // Count of warnings since the last resetData, which clears them.
        return warnings.size();
    }

    public String getWarning(int num) {
        // An index outside the list throws ArrayIndexOutOfBoundsException.
        Warning w = (Warning)warnings.elementAt(num);
        return (w.detailOfWarning);
    }

    public String getWarningSource(int num) {
        Warning w = (Warning)warnings.elementAt(num);
        return (w.sourceOfWarning);
    }

    public void addWarningListener(WarningListener listener)
    {
      // Created on demand; duplicates are ignored, as in addListener.
      if(warningListeners == null)
        warningListeners = new Vector();
      if(!warningListeners.contains(listener))
           warningListeners.addElement(listener);
    }

    /* Marker for reduced CT's from GE scanners */
    protected boolean isGEReducedCT() {
        // Reduced scans are recognized by one exact software-version string, the CT modality and a
        // 128 × 128 size; pixelWidth and pixelHeight halve the pixel size for them.
        String out = getString("[0x0018][0x1020]");
        if ( (out != null) &&
             (out.equals("LightSpeedApps8_2.9K_DLSCT_ME2")) ) {
             // The string alone is not enough; the modality and image size must match too.
             if ("CT".equals(getModalityName()) &&
                 (dimension[0] == 128) &&
                 (dimension[1] == 128) ) {
                return true;
            }
            return false;
        }
        return false;
    }

    public void setPreferredWidth(int preferredWidth)
            throws DataFileException
    {
        // Only 16-bit data can be shrunk.
        if (!(data instanceof short[])) {
            throw new DataFileException("setPreferredWidth requires short[]");
        }
        short [] smaller;
        // Halves the size until the width is at most preferredWidth; 512 with a target of 200 goes
        // to 256, then 128.
        while (dimension[0] > preferredWidth) {
            if (isSignedData()) {
                smaller = reduceSignedBy2();
            } else {
                smaller = reduceUnSignedBy2();
            }

            // Each halving doubles the pixel size, stored in the plain key and for every frame.
            double newPixelX = 2.0*pixelWidth();
            double newPixelY = 2.0*pixelHeight();
            String replacement =  ""+newPixelX+'\\'+newPixelY;
            put("[0x0028][0x0030]",replacement);
            for (int k=0; k<dimension[2]; k++) {
                putString("[0x0028][0x0030]",k,replacement);
            }
            // Integer halving drops an odd last row or column.
            dimension[0] = dimension[0]/2;
            dimension[1] = dimension[1]/2;
            putInteger("dimension[0]",dimension[0]);
            putInteger("[0x0028][0x0011]",dimension[0]);
            putInteger("dimension[1]",dimension[1]);
            putInteger("[0x0028][0x0010]",dimension[1]);
            data = smaller;
        }
    }
 
    private short [] reduceSignedBy2() {
        /* Reduce the image to have half the size */
        short [] da = (short[])data;
        // A quarter of the samples: one output per 2 × 2 input block.
        short [] smaller = new short[da.length>>2];
        int rowLength = dimension[0];
        int rowLengthMinus1 = rowLength - 1;
        // Loop bound on rows; an odd last row is skipped, since j+1 must exist.
        int rowsBy2 = dimension[1] - 1;
        int imageSize = rowLength * dimension[1];

        for (int k=0; k<dimension[2]; k++) {
            for (int j=0; j<rowsBy2; j+=2) {
                int larger = k * imageSize + j * rowLength;
                // Output index for frame k and output row j/2.
                int idx = k*(imageSize>>2) + (j>>1) *(rowLength>>1);
                for (int i=0; i < rowLengthMinus1; i+=2) {
                    // Signed 2 × 2 average with an arithmetic shift, so (-4 + -4 + 4 + 4) >> 2
                    // gives 0.
                    smaller[idx++] = (short) (
                        (da[larger]+da[larger + 1]+
                        da[larger + rowLength]+da[larger + rowLength+1]
                            )>> 2 & 0x0000FFFF);
                            larger = larger + 2;
                } // for
            } //for
        } // for
        return smaller;
    }

    private short [] reduceUnSignedBy2() {
        /* Reduce the image to have half the size */
        short [] da = (short[])data;
        // Same layout as reduceSignedBy2, but samples are read unsigned.
        short [] smaller = new short[da.length>>2];
        int rowLength = dimension[0];
        int rowLengthMinus1 = rowLength - 1;
        int rowsBy2 = dimension[1] - 1;
        int imageSize = rowLength * dimension[1];
        for (int k=0; k<dimension[2]; k++) {
            for (int j=0; j<rowsBy2; j+=2) {
                int larger = k * imageSize + j * rowLength;
                int idx = k*(imageSize>>2) + (j>>1) *(rowLength>>1);
                for (int i=0; i < rowLengthMinus1; i+=2) {
                    // Adds 3 before dividing by 4, which rounds up: 1 + 1 + 1 + 2 = 5, plus 3 is
                    // 8, giving 2.
                    smaller[idx++] =  (short) (
                        ((da[larger]          & 0x0000FFFF) +
                        (da[larger + 1]      & 0x0000FFFF) +
                        (da[larger + rowLength]   & 0x0000FFFF) +
                        (da[larger + rowLength+1] & 0x0000FFFF) +3)>> 2);
                        larger = larger + 2;
                } // for
            } //for
        } // for
        return smaller;
    }

    public int getNumCurveGroups() {
        // Base data has no curves; subclasses holding curve data override these.
        return 0;
    }

    public int getNumCurves(int curveGroup) {
        return 0;
    }

    public float[] getCurve(int curveNum, int point) {
        // Uses curve group 0.
        return getCurve(0,curveNum,point);
    }

    public float[] getCurve(int curveGroup, int curveNum, int point) {
        // No curve data here, so null.
        return null;
    }

    public DataFile getCurveGroup(int curveGroup) {
        return null;
    }

    public int getNumRois() {
        return 0;
    }

    public Object [] getRois()
    { return null;
    }

    /**
     * Zooms the data using bi-linear interpolation.
     * Ideal for scaling up.
     * @param scale factor, 2.0 for example is 2x larger
     */
    public void zoomData(double scale)
            throws DataFileException
    {
        // Keeps the current size and zooms about the centre, so a scale of 2 shows the central
        // half enlarged.
        zoomData(scale,dimension[0],dimension[1],0,0.0,0.0);
    }

    /**
     * Zooms the data to the requested width, height using 
     * bi-linear interpolation (Ideal for scaling up).
     * @param scale factor, 2.0 for example is 2x larger
     * @param width desired
     * @param height desired
     */
    public void zoomData(double scale, int width,int height)
            throws DataFileException
    {
        // Output is width × height, zoomed about the centre.
        zoomData(scale,width,height,0,0.0,0.0);
    }

    /**
     * Zooms the data to the requested width, height using 
     * bi-linear interpolation (Ideal for scaling up).
     * @param scale factor, 2.0 for example is 2x larger
     * @param width desired
     * @param height desired
     * @param mode, 0 zooms about the centre, otherwise about the origin
     * @param originX if mode is 0, ignored
     * @param originY if mode is 0, ignored
     */
    public void zoomData(double scale, int width,int height,int mode,
        double originX,double originY)
            throws DataFileException
    {
        // Loads pixels if missing; only short data can be zoomed.
        if (data == null) {
            try {
                readShortData();
            } catch(Exception e){
                NCaseUI.trace("DataFile","zoomData data Exception"+e,2);
                throw new DataFileException("Null data: zoomData");
            }
        }
        if ((data instanceof short[])) {
            short [] da = (short[])data;
            // Width and height of the source area that fills the output; a 256-wide output at
            // scale 2 covers 128 source pixels.
            double unitWidth = width/scale;
            double unitHeight = height/scale;
            // Centre mode shifts the origin so the area is centred; a 128-wide source at scale 4
            // covers 64 pixels starting at x = 32.
            if (mode == 0) {
                originX = (dimension[0] - unitWidth)/2.0;
                originY = (dimension[1] - unitHeight)/2.0;
            }
            int outDimension = dimension[0]*dimension[1];
            int imageLength = width*height;
            // New data has the same frame count with the new width and height.
            short [] biggerData = new short[imageLength*dimension[2]];
            boolean isSigned = isSignedData();
            // This equals scale; output pixel i samples source x = originX + i/scale.
            double scaleUnitWidth = width/unitWidth;
            double scaleUnitHeight = height/unitHeight;
            for (int k=0; k<dimension[2]; k++) {
                int start = k*outDimension;
                int end = k*imageLength;
                for (int j=0; j<height; j++) {
                    // interpolate y position
                    int iy = (int)(originY + j/scaleUnitHeight);
                    double offsetY = originY + j/scaleUnitHeight-iy;
                    int newEnd = end+j*width;
                    // Row start within the source frame.
                    int newStart = start+iy*dimension[0];
                    for (int i=0; i < width; i++) {
                        // interpolate x position
                        int ix = (int)(originX + i/scaleUnitWidth);
                        double offsetX = originX + i/scaleUnitWidth-ix;
                        int idx = newStart+ix;
                        // Bilinear blend of four neighbours; reads past the array end are caught
                        // and leave that output pixel 0.
                        try {
                            if (isSigned) {
                                biggerData[newEnd+i] =
                                    (short)(
                                     (da[idx])*(1.0-offsetX)*(1.0-offsetY)+
                                     (da[idx+1])*(offsetX)*(1.0-offsetY)+
                                     (da[idx+dimension[0]])*(1.0-offsetX)*(offsetY)+
                                     (da[idx+dimension[0]+1])*(offsetX)*(offsetY)
                                    );
                            } else {
                                biggerData[newEnd+i] =
                                    (short)(
                                     (da[idx] & 0x0000FFFF)*(1.0-offsetX)*(1.0-offsetY)+
                                     (da[idx+1] & 0x0000FFFF)*(offsetX)*(1.0-offsetY)+
                                     (da[idx+dimension[0]] & 0x0000FFFF)*(1.0-offsetX)*(offsetY)+
                                     (da[idx+dimension[0]+1] & 0x0000FFFF)*(offsetX)*(offsetY)
                                    );
                            }
                        } catch (Exception e) {}
                    } //for
                } // for
            } // for
            // Pixel size shrinks by the scale; 1.0 mm at scale 2 becomes 0.5.
            String replacement =  ""+(pixelWidth()/scale)+"\\"+(pixelHeight()/scale);
            put("[0x0028][0x0030]",replacement);
            for (int k=0; k<dimension[2]; k++) {
                put("[0x0028][0x0030]["+k+"]",replacement);
            }
            // Replaces data and updates width, height and their header keys; frames are unchanged.
            data = biggerData;
            dimension[0] = width;
            dimension[1] = height;
            put("[0x0028][0x0011]", dimension[0]+"");
            put("dimension[0]",dimension[0]+"");
            put("[0x0028][0x0010]", dimension[1]+"");
            put("dimension[1]",dimension[1]+"");
        } else {
            NCaseUI.trace("DataFile","zoomData unsupported op:"+data,2);
            throw new DataFileException("Unsupported operation: zoomData");
        }
    }

    public static boolean orientationEquals(String orients,
            double row1, double row2, double row3,
            double col1, double col2, double col3) {
        String next;
        try {
            // Compares six backslash-separated direction cosines against the given row and column
            // vectors; a missing or non-numeric value gives false.
            StringTokenizer tk = new StringTokenizer(orients,"\\");
            next = tk.nextToken();
            if (!within15degs(row1,new Double(next).doubleValue())) {
                return false;
            }
            next = tk.nextToken();
            if (!within15degs(row2,new Double(next).doubleValue())) {
                return false;
            }
            next = tk.nextToken();
            if (!within15degs(row3,new Double(next).doubleValue())) {
                return false;
            }
            next = tk.nextToken();
            if (!within15degs(col1,new Double(next).doubleValue())) {
                return false;
            }
            next = tk.nextToken();
            if (!within15degs(col2,new Double(next).doubleValue())) {
                return false;
            }
            next = tk.nextToken();
            if (!within15degs(col3,new Double(next).doubleValue())) {
                return false;
            }
        } catch (Exception e) {
            return false;
        }
        return true;
    }

    private static boolean within15degs (double ref, double num) {
        // Compares arccos angles; 0.261799387 radians is 15 degrees, so 0.966 against 1.0 passes.
        return Math.abs(Math.acos(ref) - Math.acos(num)) <= 0.261799387;
    }

    protected byte [] getShortArray(String record) {
        // Comma list of numbers turned into little-endian 16-bit pairs: "258" gives 0x02, 0x01.
        StringTokenizer info = new StringTokenizer(record, ",");
        int values = info.countTokens();
        byte [] allBytes = new byte[values*2];
        int offset = 0;
        for (int i = 0; i < values ; i++ ) {
            int shortValue = intValueOf(info.nextToken().trim());
            // Low byte first, then high byte.
            allBytes[offset++] = (byte)(shortValue & 0x000000FF);
            allBytes[offset++] = (byte)((shortValue >> 8) & 0x000000FF);
        }
        return allBytes;
    }

    protected byte [] encodeShortArray(String list) {
        try {
            // Same little-endian encoding; unlike getShortArray, any failure returns an empty
            // array.
            StringTokenizer st = new StringTokenizer(list, ",");
            int length = st.countTokens();
            byte []  encode = new byte[length*2];
            int offset = 0;
            for (int i = 0; i < length ; i++ ) {
                int num = intValueOf(st.nextToken());
                encode[offset++] = (byte)(num & 0x000000FF);
                encode[offset++] = (byte)((num >> 8) & 0x000000FF);
            }
            return encode;
        } catch (Exception e) {
            // Empty result on a parse error.
            return new byte[0];
        }
    }

    protected byte[] encodeShortArray(int numBytes,int startValue) {
        // With an increment of 0 every value equals startValue.
        return encodeShortArray(numBytes,startValue,0);
    }

    protected byte[] encodeShortArray(int numBytes,int startValue,int increment) {
        // The end value is start plus count, so with an increment of 1 the sequence counts up
        // without restarting.
        return encodeShortArray(numBytes,startValue,increment,startValue+numBytes);
    }

    protected byte[] encodeShortArray(int numBytes,int startValue,int increment,int endValue) {
        // restarts from startValue after reaching endValue
        byte[] encode = new byte[numBytes*2];
        // numBytes counts the 16-bit values written; the output has twice as many bytes.
        int offset = 0;
        int num = startValue;
        for (int i=0; i<numBytes; i++) {
            encode[offset++] = (byte)(num & 0x000000FF);
            encode[offset++] = (byte)((num >> 8) & 0x000000FF);
            // Restarts after the end value: start 10, increment 1, end 11 and 4 values give 10,
            // 11, 10, 11.
            if (num == endValue)
                num = startValue;
            else
                num = num + increment;
        }
        return encode;
    }
    
    protected byte[] encodeShortArray(short startValue,int numBytes,int increment, int numClps) {
        // Each clip repeats one value numBytes times, then the value steps up by increment.
        byte[] encode = new byte[numClps*numBytes*2];
        int offset = 0;
        int num = (int)startValue;
        // Start 5, numBytes 2, increment 1 and 3 clips give 5, 5, 6, 6, 7, 7.
        for (int i=0; i< numClps; i++) {
            for (int j=0; j<numBytes; j++) {
                encode[offset++] = (byte)(num & 0x000000FF);
                encode[offset++] = (byte)((num >> 8) & 0x000000FF);
            }
            num = num + increment;
        }
        return encode;
    }
    
}
