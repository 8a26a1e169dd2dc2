package ncase.util;

import java.awt.Color;
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DataBufferUShort;
import java.awt.image.PixelGrabber;
import java.awt.image.Raster;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.text.NumberFormat;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 *	Class to wrap the access to DICOM image data
 */
public class DicomFile extends ImageFile {
	/**
	 * Specifies generic DICOM behaviour
	 */
	public static final int GENERIC = 0;
	/**
	 * Specifies ADAC workstation specific behaviour
	 */
	public static final int ADAC = 1;
	/**
	 * Specifies ELSCINT workstation specific behaviour
	 */
	public static final int ELSCINT = 2;
	/**
	 * Specifies GE workstation specific behaviour
	 */
	public static final int GE = 3;
	/**
	 * Specifies Picker workstation specific behaviour
	 */
	public static final int PICKER = 4;
	/**
	 * Specifies Siemens workstation specific behaviour
	 */
	public static final int SIEMENS = 5;
	/**
	 * Specifies Toshiba workstation specific behaviour
	 */
	public static final int TOSHIBA = 6;
	/**
	 * Specifies Fuji workstation specific behaviour
	 */
	public static final int FUJI = 7;
	/**
	 * Stores the current flavour of behaviour being used
	 */
	public int flavor;
/*
 * Photometric Display Definitions
 */
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #MONOCHROME1
	 * @see #MONOCHROME2
	 */
	public static int MONOCHROME1;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #MONOCHROME1
	 * @see #MONOCHROME2
	 */
	public static int MONOCHROME2;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #MONOCHROME1
	 * @see #MONOCHROME2
	 */
	public static int PALETTE_COLOR;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #RGB
	 */
	public static int RGB;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #HSV
	 */
	public static int HSV;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #ARGB
	 */
	public static int ARGB;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #CMYK
	 */
	public static int CMYK;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #YBR_FULL
	 */
	public static int YBR_FULL;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #YBR_FULL_422
	 */
	public static int YBR_FULL_422;
	/**
	 * Photometric Display Format
	 * 
	 * @see #PALETTE_COLOR
	 * @see #YBR_PARTIAL_422
	 */
	public static int YBR_PARTIAL_422;
	/**
	 * Set to TRUE when the transfer syntax uses explicit VR encoding
	 */
	protected boolean explicitVR;
	/**
	 * Set to TRUE when transfer syntax is bigEndian rather than little endian
	 */
	protected boolean bigEndian;
	/**
	 * Set to TRUE when a JPEG transfer syntax is used
	 */
	protected boolean jpg;
	/**
	 * Set to TRUE when the RLE transfer syntax is used
	 */
	protected boolean runLengthEncoded;
	/**
	 * Set to TRUE when the GE SDC transfer syntax is used
	 */
	protected boolean sdcFormat;
	/**
	 * The high bit of the pixel data as read from the file
	 */
	protected int originalHiBit = 15;
	/**
	 * The DICOM Image Object Definition for this file
	 */
	protected transient MessageItem IOD;
	static {
		DicomFile.MONOCHROME1 = 1;
		DicomFile.MONOCHROME2 = 2;
		DicomFile.PALETTE_COLOR = 3;
		DicomFile.RGB = 4;
		DicomFile.HSV = 5;
		DicomFile.ARGB = 6;
		DicomFile.CMYK = 7;
		DicomFile.YBR_FULL = 8;
		DicomFile.YBR_FULL_422 = 9;
		DicomFile.YBR_PARTIAL_422 = 10;
	}
	/**
	 * Set to TRUE when a DicomFile is asked to preserve the IOD for this file wrapper
	 */
	protected boolean keepIOD;
	/**
	 * Forces unlimited length sequences when encoding the IOD
	 */
	protected boolean forceUnlimitedSequences;
	/**
	 * Set to TRUE when a DicomFile is asked to preserve the SOP for this file wrapper
	 */
	protected boolean keepSOP;
	/**
	 * Stores the initial raw SOP from when the DICOM image is read
	 */
	protected transient byte[] sop;
	/**
	 * DICOM tags for energy information of slice
	 */
	public static final String ENERGY_VECTOR = "[0x54][0x10]";
	/**
	 * DICOM tags for detector information of slice
	 */
	public static final String DETECTOR_VECTOR = "[0x54][0x20]";
	/**
	 * DICOM tags for phase information of slice
	 */
	public static final String PHASE_VECTOR = "[0x54][0x30]";
	/**
	 * DICOM tags for gantry rotation information of slice
	 */
	public static final String ROTATION_VECTOR = "[0x54][0x50]";
	/**
	 * DICOM tags for heart rate information of slice
	 */
	public static final String R_R_INTERVAL_VECTOR = "[0x54][0x60]";
	/**
	 * DICOM tags for time slot information of slice
	 */
	public static final String TIME_SLOT_VECTOR = "[0x54][0x70]";
	/**
	 * DICOM tags for slice vector information
	 */
	public static final String SLICE_VECTOR = "[0x54][0x80]";
	/**
	 * DICOM tags for angular view vector information
	 */
	public static final String ANGULAR_VIEW_VECTOR = "[0x54][0x90]";
	/**
	 * DICOM tags for time slice information of slice
	 */
	public static final String TIME_SLICE_VECTOR = "[0x54][0x100]";
	private Vector curves;
	private RoiFile rfl;
	private int[] markerY;
	private int[] markerX;
	protected DataFileListener loadListener;
	protected Color overlayColours[];
	
	/**
	 * Construct a DICOM file subclassed from a data file and wrapping
	 * a MessageItem representing a set of KVPs from a DicomDict
	 * 
	 * @param msg a MessageItem implementing a DICOM IOD
	 */
	public DicomFile(final MessageItem msg) throws IOException {
		curves = new Vector();
		markerY = new int[256];
		markerX = new int[256];
		overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.IOD = msg;
		updateFromIOD();
	}
	
	/**
	 * Construct a DICOM file from an AWT image, using the header for
	 * additional DICOM attributes
	 * 
	 * @param image the image to be wrapped
	 * @param hdr a header supplying additional attributes, may be null
	 */
	public DicomFile(final Image image, final Hdr hdr) {
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.type = 0;
		final int width = image.getWidth(null);
		final int height = image.getHeight(null);
		this.dimension[0] = width;
		this.dimension[1] = height;
		this.dimension[2] = 1;
		this.putInteger("dimension", width, 0);
		this.putInteger("dimension", height, 1);
		this.putInteger("dimension", 1, 2);
		this.put("element interpretation", "RGB");
		this.put("elements per pixel", "4");
		this.put("element bits", "8");
		this.put("element bits used", "8");
		this.put("planar configuration", "0");
		try {
			this.updateIOD(hdr);
		}
		catch (Exception e) {
			System.out.println("DicomFile( awt.image ) Exception");
			e.printStackTrace();
		}
		(this.images = new Image[1])[0] = image;
		this.setPrefersTrueColor(true);
		this.dataComplete = true;
		this.percentLoaded = 100;
	}
	
	/**
	 * Convert any ImageFile derived data file to a DICOM file subclass while preserving
	 * as much information as possible , essentially the IOD specific information is 
	 * not useable for the new file.
	 * 
	 * @param dFile an existing subclass of a data file
	 */
	public DicomFile(final DataFile dFile) {
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		super.user = dFile.getUser();
		super.pw = dFile.getPassword();
		this.path = dFile.path;
		this.copy(dFile);
		this.initDfl();
		if (dFile instanceof ImageFile) {
			if (dFile instanceof JPegDataFile) {
				((JPegDataFile)dFile).load((DataFileListener)null);
			}
			this.images = ((ImageFile)dFile).getAllImages();
			if (this.images != null) {
				this.setPrefersTrueColor(true);
			}
		}
		this.dimension[0] = dFile.dimension[0];
		this.dimension[1] = dFile.dimension[1];
		this.dimension[2] = dFile.dimension[2];
		if (this.images == null) {
			this.data = dFile.getData();
		}
		this.overlayData = dFile.getOverlayData();
		if (this.data != null || this.images != null) {
			this.dataComplete = true;
			this.percentLoaded = 100;
		}
	}
	
	/**
	 * Read a DICOM file from a specific path
	 * 
	 * @param path the path of the file
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path) throws IOException, Exception {
		this(path, false, false);
	}
	
	/**
	 * Read a DICOM file from a specific path
	 * 
	 * @param keepRawIOD if set TRUE the IOD is preserved after reading
	 * @param path the path of the file
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final boolean keepRawIOD, final String path) throws IOException, Exception {
		super(null);
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.fromFile(path, false, false, null, keepRawIOD, null);
	}
	
	/**
	 * Read a DICOM file from a specific path
	 * 
	 * @param path the path of the file
	 * @param charSet the charset to be used for this file
	 * @param user the user id for this file
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final String charSet, final String user) throws IOException, Exception {
		this(path, charSet, user, null);
	}
	
	/**
	 * Read a DICOM file from a specific path with the login for an ftp:// path
	 * 
	 * @param path the path of the file
	 * @param charSet the charset to be used for this file
	 * @param user the user id for this file
	 * @param pw the password of the user
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final String charSet, final String user, final String pw) throws IOException, Exception {
		super(null, charSet, user);
		super.pw = pw;
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.fromFile(path, false, false, null, charSet);
	}
	
	/**
	 * Read a DICOM file from a specific path
	 * 
	 * @param path the path of the file
	 * @param keepSop if set TRUE the raw file data is kept after reading
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final boolean keepSop) throws IOException, Exception {
		this(path, keepSop, false);
	}
	
	/**
	 * Read a DICOM file from a specific path
	 * 
	 * @param path the path of the file
	 * @param keepSop if set TRUE the raw file data is kept after reading
	 * @param debug if set TRUE diagnostic output is produced while parsing
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final boolean keepSop, final boolean debug) throws IOException, Exception {
		this(path, keepSop, debug, null, null);
	}
	
	/**
	 * Read a DICOM file from a specific path with a specific character set
	 * 
	 * @param path the path of the file
	 * @param keepSop if set TRUE the raw file data is kept after reading
	 * @param debug if set TRUE diagnostic output is produced while parsing
	 * @param charSet the charset to be used for this file
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final boolean keepSop, final boolean debug, final String charSet) throws IOException, Exception {
		this(path, keepSop, debug, null, charSet);
	}
	
	/**
	 * Read a DICOM file from a specific path to communicate with a listener loading data
	 * 
	 * @param path the path of the file
	 * @param keepSop if set TRUE the raw file data is kept after reading
	 * @param debug if set TRUE diagnostic output is produced while parsing
	 * @param loadListener the object to be notified when the image data is loaded
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final boolean keepSop, final boolean debug, final DataFileListener loadListener) throws IOException, Exception {
		this(path, keepSop, debug, loadListener, null);
	}
	
	/**
	 * Read a DICOM file from a specific path to communicate with a listener loading data
	 * and with a specific character set
	 * 
	 * @param path the path of the file
	 * @param keepSop if set TRUE the raw file data is kept after reading
	 * @param debug if set TRUE diagnostic output is produced while parsing
	 * @param loadListener the object to be notified when the image data is loaded
	 * @param charSet the charset to be used for this file
	 * @throws IOException
	 * @throws Exception
	 */
	public DicomFile(final String path, final boolean keepSop, final boolean debug, final DataFileListener loadListener, final String charSet) throws IOException, Exception {
		super(null);
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.fromFile(path, keepSop, debug, loadListener, charSet);
	}
	
	private void fromFile(final String path, final boolean keepSop, final boolean debug, final DataFileListener loadListener, final String charSet) throws IOException {
		this.fromFile(path, keepSop, debug, loadListener, false, charSet);
	}
	
	private void fromFile(final String path, final boolean keepSop, final boolean debug, final DataFileListener loadListener, final boolean keepIOD, final String charSet) throws IOException {
		this.path = path;
		this.setCharset(charSet);
		this.loadListener = loadListener;
		this.keepIOD = keepIOD;
		if (this.path.startsWith("ftp://")) {
			try {
				final String ftpPath = this.openFTPConnection(this.path);
				this.sop = this.getFTPConnection().get(ftpPath);
				this.closeConnection(null);
			}
			catch (Exception e) {
				try {
					this.closeConnection(null);
				}
				catch (Exception ce) {}
				throw new IOException("DicomFile ftp read:" + e);
			}
		}
		else {
			if (this.path.startsWith("file:")) {
				this.path = this.path.substring(5);
			}
			try {
				this.instanceTime = new File(this.path).lastModified();
			}
			catch (Exception ex) {}
			final RandomAccessFile f = new RandomAccessFile(this.path, "r");
			try {
			if (this.path.endsWith(".gz") || this.path.endsWith(".gz.edited")) {
				this.sop = uncompressIOD(new GZIPInputStream(new FileInputStream(f.getFD())), loadListener, (int)f.length(),this);
			}
			else if (this.path.endsWith(".z") || this.path.endsWith(".Z")) {
				this.sop = uncompressIOD(new ZCatInputStream(new FileInputStream(f.getFD())), loadListener, (int)f.length(),this);
			}
			else {
				this.sop = new byte[(int)f.length()];
				if (loadListener == null) {
					f.readFully(this.sop);
				}
				else {
					int totalByteCount = 0;
					int byteCount = 32768;
					while (totalByteCount < this.sop.length) {
						final int remaining = this.sop.length - totalByteCount;
						if (byteCount > remaining) {
							byteCount = remaining;
						}
						final int thisByteCount = f.read(this.sop, totalByteCount, byteCount);
						if (thisByteCount < 0) {
							throw new IOException("DicomFile: EOF at " + totalByteCount + " from " + this.sop.length + " file:" + this.path);
						}
						totalByteCount += thisByteCount;
						loadListener.dataUpdate(new DataFileEvent(this, this.sop, (int)(totalByteCount * 90L / this.sop.length), 0));
					}
				}
			}
			}
			finally {
				f.close();
			}
		}
		if (loadListener != null) {
			loadListener.dataUpdate(new DataFileEvent(this, this.sop, 92, 0));
		}
		try {
			final String fname = new File(this.path).getName();
			if (fname.equalsIgnoreCase("criDmoiD")) {
				int i = 0;
				while (this.sop[i++] != 10) {}
				final byte[] b = new byte[this.sop.length - i];
				System.arraycopy(this.sop, i, b, 0, b.length);
				this.sop = Encoding.decode(b, b.length);
				final InputStream zInputStream = new GZIPInputStream(new ByteArrayInputStream(this.sop));
				final Vector chunkList = new Vector();
				try {
					while (true) {
						final byte[] chunk = new byte[1024];
						i = zInputStream.read(chunk, 0, chunk.length);
						if (i <= 0) {
							break;
						}
						if (i != chunk.length) {
							final byte[] part = new byte[i];
							System.arraycopy(chunk, 0, part, 0, i);
							chunkList.addElement(part);
						}
						else {
							chunkList.addElement(chunk);
						}
					}
				}
				catch (Exception ex2) {}
				try {
					zInputStream.close();
				}
				catch (Exception ex3) {}
				int blockSize = 0;
				for (int j = 0; j < chunkList.size(); ++j) {
					blockSize += ((byte[])chunkList.elementAt(j)).length;
				}
				this.sop = new byte[blockSize];
				i = 0;
				for (int j = 0; j < chunkList.size(); ++j) {
					final byte[] block = (byte[])chunkList.elementAt(j);
					System.arraycopy(block, 0, this.sop, i, block.length);
					i += block.length;
				}
			}
		}
		catch (Exception e2) {
			System.out.println("Not Cridmoid file: " + e2);
		}
		this.makeIOD(this.sop, debug);
		if (loadListener != null) {
			loadListener.dataUpdate(new DataFileEvent(this, this.sop, 96, 0));
		}
		if (!keepSop) {
			this.sop = null;
		}
		this.updateFromIOD();
		if (!keepIOD) {
			this.IOD = null;
		}
		if (loadListener != null) {
			loadListener.dataUpdate(new DataFileEvent(this, this.sop, 100, 0));
		}
	}
	
	/**
	 * Create a data file from a stream of DICOM data
	 * 
	 * @param stream a stream of DICOM data
	 * @throws IOException in the case of incomplete stream or unsupported stream
	 */
	public DicomFile(byte[] stream) throws IOException {
		this(stream, false);
	}
	
	/**
	 * Create a data file from a stream of DICOM data
	 * 
	 * @param stream a stream of DICOM data
	 * @param decompress if set TRUE the stream is first gunzipped
	 * @throws IOException in the case of incomplete stream or unsupported stream
	 */
	public DicomFile(byte[] stream, boolean decompress) throws IOException {
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		if(decompress) {
			try {
				ByteArrayInputStream bos = new ByteArrayInputStream(stream);
				InputStream gzipInputStream = new GZIPInputStream(bos);
				stream = uncompressIOD(gzipInputStream, null, stream.length, this);
			}
			catch (IOException ioe) {
				// allow to continue if stream wasn't actually compressed
				if(ioe.toString().indexOf("Not in GZIP format") < 0)
					throw ioe;
			}			
		}
		this.makeIOD(stream, false);
		this.updateFromIOD();
	}
	
	/**
	 * Construct an empty DICOM file object
	 */
	public DicomFile() {
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.type = 0;
	}
	
	/**
	 * Create a empty blank DICOM file of given dimensions with an initialised zero image
	 * 
	 * @param width the image width
	 * @param height the image height
	 */
	public DicomFile(final int width, final int height) {
		this.curves = new Vector();
		this.markerY = new int[256];
		this.markerX = new int[256];
		this.overlayColours = new Color[] { Color.white, Color.red, Color.green, Color.blue, Color.orange, Color.pink, Color.magenta, Color.yellow, Color.cyan };
		this.type = 0;
		this.dimension[0] = width;
		this.dimension[1] = height;
		this.dimension[2] = 1;
		this.putInteger("dimension", width, 0);
		this.putInteger("dimension", height, 1);
		this.putInteger("dimension", 1, 2);
		final int size = width * height;
		if (size > 0) {
			this.data = new short[size];
		}
		this.dataComplete = true;
		this.percentLoaded = 100;
	}
	
	/**
	 * Read the file's header information.
	 * 
	 * @param path the path to the file for which header information should be extracted
	 * @throws Exception
	 */
	public void readHdr(final String path) throws Exception {
		this.readHdr(path, null);
	}
	
	/**
	 * Read the file's header information.
	 * 
	 * @param path the path to the file for which header information should be extracted
	 * @param h2d a header object, not used
	 * @throws Exception
	 */
	public void readHdr(final String path, final Hdr h2d) throws Exception {
		super.readHdr(path);
	}
	
	/**
	 * Given an array of byte values determine the length of the DICOM Group 2 header information
	 * 
	 * @param data the array of byte values
	 * @return the length of the DICOM Group 2 header information
	 * @throws IOException in the case that the Group 2 information is unintelligible
	 */
	public int getPart10Length(final byte[] data, final boolean debug) throws IOException {
		this.explicitVR = false;
		this.bigEndian = false;
		int offset = 0;
		boolean hasMeta = true;
		// cleared when the meta group itself is encoded as implicit VR
		boolean explicitMeta = true;
		String dType = null;
		int groupLength = -1;
		try {
			final String PART10 = new String(data, 128, 4);
			if (!PART10.equalsIgnoreCase("DICM")) {
				if (data[2] == 0 && data[3] == 0) {
					if ("UL".equals(new String(data, 4, 2))) {
						NCaseUI.trace("DicomFile", "getPart10Length - non part 10 and probably Explicit VR", 3);
						this.explicitVR = true;
						return offset;
					}
					if (data[0] == 0 && data[1] == 8 && data[4] == 0 && data[5] == 0 && data[6] == 0 && data[7] == 4) {
						NCaseUI.trace("DicomFile", "getPart10Length - non part 10 and probably Big Endian", 3);
						this.reverseTagsAndLengths(data, offset, false);
						this.bigEndian = true;
						return offset;
					}
				}
				return offset;
			}
			offset = 132;
			while (hasMeta) {
				String tag = MessageItem.tagToString(data, offset);
				if (tag.equals("[0xfffc][0xfffc]")) {
					dType = new String(data, offset + 4, 2);
					if (DicomDict.hasExtendedLength(dType)) {
						final int paddingLength = MessageItem.getTagIntValue(data, offset + 8);
						offset += 12;
						if (debug) {
							NCaseUI.trace("DicomFile", "getPart10Length padding=" + tag + "[" + dType + "]=" + paddingLength, 99);
						}
						offset += paddingLength;
					}
					else {
						final int paddingLength = MessageItem.getTagShortValue(data, offset + 6);
						offset += 8;
						if (debug) {
							NCaseUI.trace("DicomFile", "getPart10Length padding=" + tag + "[" + dType + "]=" + paddingLength, 99);
						}
						offset += paddingLength;
					}
				}
				else {
					if (tag.startsWith("[0x0200]")) {
						// check for wrong endian by swapping tag
						NCaseUI.trace("DicomFile", "getPart10Length-probably wrong Endian file Tags appear to have reverse coding", 3);
						tag = "[0x0002][0x" + tag.substring(13, 15) + tag.substring(11, 13) + "]";
						this.reverseTagsAndLengths(data, offset);
					}
					if (!tag.startsWith("[0x0002]")) {
						if (debug) {
							NCaseUI.trace("DicomFile", "getPart10Length stop at " + tag, 99);
						}
						if (tag.startsWith("[0x0800][0x") || tag.startsWith("[0x1000][0x") || tag.startsWith("[0x1800][0x") || tag.startsWith("[0x2000][0x") || tag.startsWith("[0x2800][0x") || tag.startsWith("[0x3200][0x") || tag.startsWith("[0x3800][0x")) {
							if (!this.bigEndian) {
								NCaseUI.trace("DicomFile", "getPart10Length-probably erroneous file Tags appear to have reverse coding", 3);
							}
							this.reverseTagsAndLengths(data, offset);
						}
						else if (tag.startsWith("[0x0004][0x") || tag.startsWith("[0x0007][0x") || tag.startsWith("[0x0008][0x") || tag.startsWith("[0x0010][0x") || tag.startsWith("[0x0018][0x") || tag.startsWith("[0x0020][0x") || tag.startsWith("[0x0028][0x") || tag.startsWith("[0x0032][0x") || tag.startsWith("[0x0038][0x")) {
							if (this.bigEndian) {
								NCaseUI.trace("DicomFile", "getPart10Length-probably erroneous file BigEndian Tags appear to have reverse coding", 3);
							}
						}
						else {
							NCaseUI.trace("DicomFile", "getPart10Length-Unexpected first non-meta tag=" + tag, 3);
						}
						hasMeta = false;
					}
					else {
						if ("[0x0002][0x0000]".equals(tag) && MessageItem.getTagShortValue(data, offset + 4) == 4) {
							NCaseUI.trace("DicomFile", "getPart10Length non explicit VR metafile!", 3);
							explicitMeta = false;
						}
						int valueLength = 0;
						if (explicitMeta) {
							dType = new String(data, offset + 4, 2);
							valueLength = MessageItem.getTagShortValue(data, offset + 6);
							offset += 8;
							if (DicomDict.hasExtendedLength(dType)) {
								valueLength = MessageItem.getTagIntValue(data, offset);
								offset += 4;
							}
							if (debug) {
								NCaseUI.trace("DicomFile", "getPart10Length check " + tag + " encoding=" + dType + " len=" + valueLength, 99);
							}
						}
						else {
							dType = DicomDict.getDicomType(tag);
							valueLength = MessageItem.getTagIntValue(data, offset + 4);
							offset += 8;
						}
						if ("[0x0002][0x0000]".equals(tag)) {
							if (valueLength != 4) {
								throw new IOException("DicomFile: Unexpected group 2 length VR");
							}
							groupLength = MessageItem.getTagIntValue(data, offset);
							if (debug) {
								NCaseUI.trace("DicomFile", "getPart10Length Grp 2 size=" + groupLength, 99);
							}
						}
						else if ("[0x0002][0x0010]".equals(tag)) {
							final String syntax = new String(data, offset, valueLength).trim();
							if (debug) {
								NCaseUI.trace("DicomFile", "getPart10Length syntax=" + syntax + "/" + dType, 99);
							}
							this.explicitVR = true;
							if (syntax.equals("1.2.840.10008.1.2.1")) {
								if (debug) {
									NCaseUI.trace("DicomFile", "Little Endian Explicit", 99);
								}
							}
							else if (syntax.equals("1.2.826.0.1.3680043.2.526.1.2.840.10008.1.2")) {
								if (debug) {
									NCaseUI.trace("DicomFile", "Encrypted Transfer Syntax", 99);
								}
							}
							else if (syntax.equals("1.2.840.10008.1.2.2")) {
								this.bigEndian = true;
								if (debug) {
									NCaseUI.trace("DicomFile", "Big Endian Explicit", 99);
								}
							}
							else if (syntax.equals("1.2.840.10008.1.2.5")) {
								this.runLengthEncoded = true;
								if (debug) {
									NCaseUI.trace("DicomFile", "Run Length Encoded", 99);
								}
							}
							else if (syntax.equals("1.2.840.113619.5.2")) {
								this.explicitVR = false;
								this.bigEndian = false;
								this.sdcFormat = true;
							}
							else if (syntax.startsWith("1.2.840.10008.1.2.4.")) {
								this.jpg = true;
							}
							else if (syntax.equals("1.2.840.10008.1.2")) {
								this.explicitVR = false;
							}
							else {
								NCaseUI.trace("DicomFile", "getPart10Length - unknown Transfer Syntax " + syntax, 3);
								this.explicitVR = false;
								this.bigEndian = false;
							}
						}
						offset += valueLength;
					}
				}
			}
		}
		catch (Exception ex) {}
		if (groupLength >= 0 && offset != 144 + groupLength) {
			NCaseUI.trace("DicomFile", "getPart10Length found inconsistent [0x0002][0x0000]=" + groupLength + " /found = " + (offset - 144), 3);
		}
		return offset;
	}
	
	/**
	 * Returns the Original Hi Bit number for 16 bit image
	 * 
	 * @return the original hi bit value
	 */
	public int getOriginalHiBit() {
		return this.originalHiBit;
	}
	
	/**
	 * Reverse the order of byte pairs for DICOM tags and VR/length pairs
	 * 
	 * @param data the DICOM encoded data stream with byte reversed tags and VR/length pairs that need to be swapped
	 */
	protected void reverseTagsAndLengths(final byte[] data, final int offset) {
		this.reverseTagsAndLengths(data, offset, data.length - offset, true);
	}
	
	/**
	 * Reverse the order of byte pairs for DICOM tags and VR/length pairs
	 * 
	 * @param data the DICOM encoded data stream with byte reversed tags and VR/length pairs that need to be swapped
	 * @param explicitVR assume DICOM explicit VR format when processing the data stream
	 */
	protected void reverseTagsAndLengths(final byte[] data, final int offset, final boolean explicitVR) {
		this.reverseTagsAndLengths(data, offset, data.length - offset, explicitVR);
	}
	
	/**
	 * Reverse the order of byte pairs for DICOM tags and VR/length pairs
	 * 
	 * @param data the DICOM encoded data stream with byte reversed tags and VR/length pairs that need to be swapped
	 * @param len the number of bytes of the DICOM data stream to process
	 * @param explicitVR assume DICOM explicit VR format when processing the data stream
	 */
	protected void reverseTagsAndLengths(final byte[] data, int offset, final int len, final boolean explicitVR) {
		final int endOffset = offset + len;
		try {
			while (offset < endOffset) {
				byte tmp = data[offset];
				data[offset] = data[offset + 1];
				data[offset + 1] = tmp;
				tmp = data[offset + 2];
				data[offset + 2] = data[offset + 3];
				data[offset + 3] = tmp;
				final String tag = MessageItem.tagToString(data, offset);
				if (tag.equals("[0xfffe][0xe000]") || tag.equals("[0xfffe][0xe00d]") || tag.equals("[0xfffe][0xe0dd]")) {
					offset += 4;
					tmp = data[offset];
					data[offset] = data[offset + 3];
					data[offset + 3] = tmp;
					tmp = data[offset + 1];
					data[offset + 1] = data[offset + 2];
					data[offset + 2] = tmp;
					MessageItem.getTagIntValue(data, offset);
					offset += 4;
				}
				else {
					String dType = null;
					int len2 = 0;
					if (explicitVR) {
						dType = new String(data, offset + 4, 2);
						tmp = data[offset + 6];
						data[offset + 6] = data[offset + 7];
						data[offset + 7] = tmp;
						len2 = MessageItem.getTagShortValue(data, offset + 6);
						offset += 8;
						if (DicomDict.hasExtendedLength(dType)) {
							tmp = data[offset];
							data[offset] = data[offset + 3];
							data[offset + 3] = tmp;
							tmp = data[offset + 1];
							data[offset + 1] = data[offset + 2];
							data[offset + 2] = tmp;
							len2 = MessageItem.getTagIntValue(data, offset);
							offset += 4;
						}
					}
					else {
						offset += 4;
						tmp = data[offset];
						data[offset] = data[offset + 3];
						data[offset + 3] = tmp;
						tmp = data[offset + 1];
						data[offset + 1] = data[offset + 2];
						data[offset + 2] = tmp;
						len2 = MessageItem.getTagIntValue(data, offset);
						offset += 4;
						dType = DicomDict.getDicomType(tag);
					}
					if (len2 < 0) {
						if (!"SQ".equals(dType)) {
							NCaseUI.trace("DicomFile", "reverseTagsAndLengths => " + tag + " enc=" + dType + " len=" + len2 + "<Not a Sequence and -ve Length>", 3);
						}
						final int lastPoint = this.findNextErroneousOccurence(data, offset, "[0xfffe][0xe0dd]");
						if (lastPoint >= 0) {
							len2 = lastPoint - offset + 8;
						}
						else {
							len2 = data.length - offset;
						}
					}
					if ("SQ".equals(dType)) {
						this.reverseTagsAndLengths(data, offset, len2, explicitVR);
					}
					offset += len2;
				}
			}
		}
		catch (Exception e) {
			// safely ignore - data may have been truncated
		}
	}
	
	private int findNextErroneousOccurence(final byte[] data, int index, final String tag) {
		int lastPoint = index;
		final byte[] buf = new byte[4];
		while (lastPoint < data.length) {
			buf[0] = data[lastPoint + 1];
			buf[1] = data[lastPoint + 0];
			buf[2] = data[lastPoint + 3];
			buf[3] = data[lastPoint + 2];
			final String nextTag = MessageItem.tagToString(buf, 0);
			if (nextTag.equals(tag)) {
				return lastPoint;
			}
			if (nextTag.equals("[0xfffe][0xe000]") || nextTag.equals("[0xfffe][0xe00d]")) {
				lastPoint += 8;
			}
			else {
				final String dType = new String(data, lastPoint + 4, 2);
				buf[0] = data[lastPoint + 7];
				buf[1] = data[lastPoint + 6];
				index = MessageItem.getTagShortValue(buf, 0);
				lastPoint += 8;
				if (DicomDict.hasExtendedLength(dType)) {
					buf[0] = data[lastPoint + 3];
					buf[1] = data[lastPoint + 2];
					buf[2] = data[lastPoint + 1];
					buf[3] = data[lastPoint + 0];
					index = MessageItem.getTagIntValue(buf, 0);
					lastPoint += 4;
				}
				if (index == -1) {
					index = this.findNextErroneousOccurence(data, lastPoint, "[0xfffe][0xe0dd]");
					if (index >= 0) {
						index = index - lastPoint + 8;
					}
					else {
						index = data.length - lastPoint;
					}
				}
				lastPoint += index;
			}
		}
		return -1;
	}
	
	/**
	 * Parses the DICOM encoded data stream into the IOD of this file
	 * 
	 * @param data the DICOM encoded data stream that needs to be correctly interpreted
	 * @throws IOException
	 */
	protected void makeIOD(final byte[] data, final boolean debug) throws IOException {
		this.makeIOD(data, debug, true);
	}
	
	/**
	 * Parses the DICOM encoded data stream into the IOD of this file
	 * 
	 * @param data the DICOM encoded data stream that needs to be correctly interpreted
	 * @throws IOException
	 */
	protected void makeIOD(final byte[] data, final boolean debug, final boolean quickRead) throws IOException {
		final int offset = this.getPart10Length(data, debug);
		try {
			this.IOD = new MessageItem(this.explicitVR, this.bigEndian);
			this.IOD.setCharSet(this.getCharsets());
			this.IOD.setInstanceDate(this.instanceTime);
			this.IOD.setUnlimitedSQLengths("NM".equals(this.getModalityName()) || "PT".equals(this.getModalityName()) || this.forceUnlimitedSequences);
			if (debug) {
				System.out.println("DicomFile makeIOD using charset = " + this.getCharsets());
			}
			this.IOD.init(data, offset, this.explicitVR, this.bigEndian, debug, quickRead);
		}
		catch (ArrayIndexOutOfBoundsException aiobe) {
			throw new IOException("DicomFile: " + aiobe);
		}
	}
	
	/**
	 * Remove all identifiable patient information
	 * 
	 * @param hdr a header from which additional tags, such as patient ID can be determined
	 */
	public void anonymize(final Hdr hdr) {
		this.put("[0x0010][0x0010]", "");
		this.remove("[0x0010][0x0010].raw");
		this.remove("[0x0010][0x1001]");
		this.remove("[0x0010][0x1001].raw");
		this.remove("[0x0032][0x1032]");
		this.remove("[0x0032][0x1032].raw");
		this.remove("[0x0008][0x0090]");
		this.remove("[0x0008][0x0090].raw");
		this.remove("[0x0008][0x1050]");
		this.remove("[0x0008][0x1050].raw");
		this.remove("[0x0008][0x1060]");
		this.remove("[0x0008][0x1060].raw");
		this.remove("[0x0008][0x1048]");
		this.remove("[0x0008][0x1048].raw");
		this.remove("[0x0008][0x1070]");
		this.remove("[0x0008][0x1070].raw");
		this.remove("[0x3006][0x00a6]");
		this.remove("[0x0040][0x0006]");
		this.remove("[0x0010][0x0030]");
		this.remove("[0x0010][0x0032]");
		this.remove("[0x0010][0x4000]");
		this.remove("[0x0010][0x2180]");
		this.remove("[0x0010][0x2160]");
		this.remove("[0x0010][0x21c0]");
		this.remove("[0x0010][0x21b0]");
		this.remove("[0x0010][0x1040]");
		this.remove("[0x0010][0x1010]");
		this.remove("[0x0010][0x1020]");
		this.remove("[0x0010][0x1030]");
		this.remove("[0x0010][0x1000]");
		final Enumeration keys = this.keys();
		while (keys.hasMoreElements()) {
			final String tag = (String)keys.nextElement();
			try {
				final int group = Integer.parseInt(tag.substring(3, 7), 16);
				if ((group & 0x1) == 0x1) {
					this.remove(tag);
				}
			}
			catch (Exception e) {
				this.remove(tag);
			}
		}
		this.put("[0x0008][0x0080]", "");
		this.put("[0x0008][0x0081]", "");
		this.put("[0x0008][0x1010]", "");
		String s = hdr.getString("name");
		if (s != null) {
			this.put("[0x0010][0x0010]", s);
		}
		s = hdr.getString("patient id");
		if (s != null) {
			this.put("[0x0010][0x0020]", s);
		}
	}
	
	/**
	 * Add any group 2 tags to the DICOM encoded data stream ( header ) as are required
	 * 
	 * @param explicitVR force the Transfer Syntax to explicit VR ( 1.2.840.10008.1.2.1 ) 
	 * @param bigEndian with explicitVR force the Transfer Syntax to explicit big endian ( 1.2.840.10008.1.2.2 )
	 */
	public void addPart10MetaTags(final boolean explicitVR, final boolean bigEndian) {
		final byte[] b = new byte[2];
		b[1] = 1;
		this.IOD.putValue("[0x0002][0x0001]", b);
		this.IOD.addString("[0x0002][0x0002]", this.getSopClass());
		this.IOD.addString("[0x0002][0x0003]", DicomDict.uniqueInstanceID(this));
		String syntax = "1.2.840.10008.1.2";
		if (this.getPrefersTrueColor() || this.transferSyntax == null || !this.transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {
			if (explicitVR) {
				if (bigEndian) {
					syntax = "1.2.840.10008.1.2.2";
				}
				else {
					syntax = "1.2.840.10008.1.2.1";
				}
			}
		}
		else {
			syntax = this.transferSyntax;
		}
		this.IOD.addString("[0x0002][0x0010]", syntax);
		this.IOD.addString("[0x0002][0x0012]", DicomDict.getCompanyUID() + "." + NCaseUI.getVersion());
		this.IOD.addString("[0x0002][0x0013]", NCaseUI.getVersionId());
	}
	
	/**
	 * Remove all Group 2 tags from the DICOM encoded data stream ( header )
	 */
	public void removePart10MetaTags() {
		this.IOD.deleteGroup("[0x0002]");
	}
	
	/**
	 * Create a set of KVPs from this extended HDR that can be used to
	 * create a DICOM IOD. Uses a Dicom dictionary to
	 * check or alter KVPs to provide a valid pair.
	 * 
	 * @see DicomDict
	 * @see DicomUID
	 * @throws IOException in the case of an incomplete transcription from HDR to Image Object Definition
	 */
	public void updateIOD(final Hdr hdr) throws IOException {
		int minm = 0;
		this.IOD = new MessageItem();
		this.IOD.setCharSet(this.getCharsets());
		this.IOD.setInstanceDate(this.instanceTime);
		final boolean acrNema = this.isAcrNema();
		final Enumeration keys = this.keys();
		final Enumeration values = this.elements();
		while (keys.hasMoreElements()) {
			final String k = (String)keys.nextElement();
			final Object v = values.nextElement();
			if (k.equals("[0x0009][0x3101]")) {
				this.IOD.addString(k, (String)v);
			}
			if (k.startsWith("[0x") && k.length() == 16) {
				if (DicomDict.isString(k) && v instanceof String) {
					if (DicomDict.isName(k)) {
						final Object obj = this.get(k + ".raw");
						if (obj != null) {
							this.IOD.putValue(k, ((DicomName)obj).getEncoding());
						}
						else {
							this.IOD.addString(k, (String)v);
						}
					}
					else if (DicomDict.isDate(k)) {
						this.IOD.addString(k, NCaseUI.getNormalizedDate((String)v, null));
					}
					else if (DicomDict.isTime(k)) {
						this.IOD.addString(k, NCaseUI.getNormalizedTime((String)v));
					}
					else {
						this.IOD.addString(k, (String)v);
					}
				}
				else if (v instanceof String) {
					final String type = DicomDict.getDicomType(k);
					final String s = (String)v;
					if (!"US".equals(type) && !"SS".equals(type)) {
						if (!"UL".equals(type) && !"SL".equals(type)) {
							if ("AT".equals(type)) {
								this.IOD.addAttributeTags(k, s);
							}
						}
						else {
							try {
								final int i = intValueOf(s);
								this.IOD.addInt(k, i);
							}
							catch (Exception ex) {}
						}
					}
					else {
						try {
							final byte[] attr = getShortArray(s);
							this.IOD.putValue(k, attr);
						}
						catch (Exception ex2) {}
					}
				}
				else if (v instanceof byte[]) {
					this.IOD.putValue(k, v);
				}
			}
		}
		String modality;
		for (modality = this.getString("[0x0008][0x0060]"); modality == null; modality = "NM") {
			if (hdr != null) {
				modality = hdr.getString("[0x0008][0x0060]", hdr.getString("modality", "NM"));
			}
			if (modality == null) {
				modality = "NM";
				break;
			}
			break;
		}
		this.IOD.addString("[0x0008][0x0060]", modality);
		this.IOD.setUnlimitedSQLengths("NM".equals(modality) || "PT".equals(modality) || this.forceUnlimitedSequences);
		String sop = this.getString("[0x0008][0x0016]");
		if (sop == null) {
			if (hdr != null) {
				sop = hdr.getString("[0x0008][0x0016]");
			}
			if (sop == null) {
				if ("NM".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.20";
				}
				else if ("MR".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.4";
				}
				else if ("CT".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.2";
				}
				else if ("PT".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.128";
				}
				else if ("CR".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.1";
				}
				else if ("XA".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.12.1";
				}
				else if ("DX".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.1.1";
				}
				else if ("MG".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.1.2";
				}
				else if ("US".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.6.1";
				}
				else if ("RTIMAGE".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.481.1";
				}
				else if ("RTPLAN".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.481.5";
				}
				else if ("RTDOSE".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.481.2";
				}
				else if ("RTSTRUCT".equals(modality)) {
					sop = "1.2.840.10008.5.1.4.1.1.481.3";
				}
			}
		}
		if (sop != null) {
			this.IOD.addIdentifier("[0x0008][0x0016]", sop);
		}
		String tagValue = this.getString("[0x0008][0x0018]", DicomDict.uniqueInstanceID(this));
		this.IOD.addIdentifier("[0x0008][0x0018]", tagValue);
		tagValue = this.getString("[0x0008][0x0008]");
		if (tagValue != null) {
			if (tagValue.indexOf("/") > 0) {
				tagValue = tagValue.replace('/', '\\');
			}
			this.IOD.addString("[0x0008][0x0008]", tagValue);
		}
		else {
			String imageType = "ORIGINAL\\PRIMARY";
			String dTags = null;
			if ("1.2.840.10008.5.1.4.1.1.20".equals(sop) || "1.2.840.10008.5.1.4.1.1.128".equals(sop)) {
				dTags = DicomFile.ENERGY_VECTOR + "," + DicomFile.DETECTOR_VECTOR;
			}
			switch (this.subtype) {
				case 1: {
					imageType += "\\DYNAMIC";
					if (dTags != null) {
						dTags = DicomFile.ENERGY_VECTOR + "," + DicomFile.DETECTOR_VECTOR + "," + DicomFile.PHASE_VECTOR + "," + DicomFile.TIME_SLICE_VECTOR;
						break;
					}
					break;
				}
				case 3: {
					imageType += "\\GATED";
					if (dTags != null) {
						dTags = DicomFile.ENERGY_VECTOR + "," + DicomFile.DETECTOR_VECTOR + "," + DicomFile.R_R_INTERVAL_VECTOR + "," + DicomFile.TIME_SLOT_VECTOR;
						break;
					}
					break;
				}
				case 4: {
					imageType += "\\TOMO";
					if (dTags != null) {
						dTags = DicomFile.ENERGY_VECTOR + "," + DicomFile.DETECTOR_VECTOR + "," + DicomFile.ROTATION_VECTOR + "," + DicomFile.ANGULAR_VIEW_VECTOR;
						break;
					}
					break;
				}
				case 5: {
					imageType += "\\RECON TOMO";
					if (dTags != null) {
						dTags = DicomFile.SLICE_VECTOR;
						break;
					}
					break;
				}
				case 9: {
					imageType += "\\RECON GATED TOMO";
					if (dTags != null) {
						dTags = DicomFile.R_R_INTERVAL_VECTOR + "," + DicomFile.SLICE_VECTOR + "," + DicomFile.TIME_SLOT_VECTOR;
						break;
					}
					break;
				}
				case 8: {
					imageType += "\\GATED TOMO";
					if (dTags != null) {
						dTags = DicomFile.ENERGY_VECTOR + "," + DicomFile.DETECTOR_VECTOR + "," + DicomFile.ROTATION_VECTOR + "," + DicomFile.R_R_INTERVAL_VECTOR + "," + DicomFile.TIME_SLOT_VECTOR + "," + DicomFile.ANGULAR_VIEW_VECTOR;
						break;
					}
					break;
				}
				case 11: {
					imageType += "\\WHOLE BODY";
					break;
				}
				default: {
					imageType += "\\STATIC";
					break;
				}
			}
			if ("1.2.840.10008.5.1.4.1.1.20".equals(sop)) {
				imageType += "\\EMISSION";
			}
			this.IOD.addString("[0x0008][0x0008]", imageType);
			if (dTags != null && this.dimension[2] > 1) {
				this.IOD.addAttributeTags("[0x0028][0x0009]", dTags);
				final StringTokenizer st = new StringTokenizer(dTags, ",");
				final int cnt = st.countTokens();
				for (int i = 0; i < cnt; ++i) {
					final String dTag = st.nextToken().trim();
					if (DicomFile.DETECTOR_VECTOR.equals(dTag)) {
						final byte[] detector = this.getDetectorVector();
						this.IOD.putValue("[0x0054][0x0020]", detector);
						this.IOD.addShort("[0x0054][0x0021]", this.getNumDetectors());
					}
					else if (DicomFile.ENERGY_VECTOR.equals(dTag)) {
						final byte[] energy = this.getEnergyVector();
						this.IOD.putValue("[0x0054][0x0010]", energy);
						this.IOD.addShort("[0x0054][0x0011]", this.getNumEnergyWindows());
					}
					else if (DicomFile.TIME_SLOT_VECTOR.equals(dTag)) {
						final byte[] timeSlot = this.getTimeSlotVector();
						this.IOD.putValue("[0x0054][0x0070]", timeSlot);
						this.IOD.addShort("[0x0054][0x0071]", this.getNumPhases());
					}
					else if (DicomFile.TIME_SLICE_VECTOR.equals(dTag)) {
						final byte[] timeSlice = this.getTimeSliceVector();
						this.IOD.putValue("[0x0054][0x0100]", timeSlice);
						this.IOD.addShort("[0x0054][0x0101]", this.dimension[2]);
					}
					else if (DicomFile.R_R_INTERVAL_VECTOR.equals(dTag)) {
						final byte[] rrInterval = this.getRRVector();
						this.IOD.putValue("[0x0054][0x0060]", rrInterval);
						this.IOD.addShort("[0x0054][0x0061]", this.getNumRRs());
					}
					else if (DicomFile.SLICE_VECTOR.equals(dTag)) {
						final byte[] slice = this.getSliceVector();
						this.IOD.putValue("[0x0054][0x0080]", slice);
						this.IOD.addShort("[0x0054][0x0081]", this.getNumSlices());
					}
				}
			}
		}
		String manufacturer = this.getString("[0x0008][0x0070]", this.getString("camera id"));
		if (manufacturer == null && hdr != null) {
			manufacturer = hdr.getString("[0x0008][0x0070]");
			if (manufacturer == null) {
				manufacturer = "";
			}
		}
		this.IOD.addString("[0x0008][0x0070]", manufacturer);
		String institution = this.getString("[0x0008][0x1010]");
		if (institution == null && hdr != null) {
			institution = hdr.getString("[0x0008][0x1010]", this.getString("camera id"));
		}
		if (institution != null) {
			this.IOD.addString("[0x0008][0x1010]", institution);
		}
		String physician = this.getString("[0x0008][0x0080]");
		if (physician == null && hdr != null) {
			physician = hdr.getString("[0x0008][0x0080]");
		}
		if (physician != null) {
			this.IOD.addString("[0x0008][0x0080]", physician);
		}
		String studyDescription = this.getString("[0x0008][0x1030]", this.getString("study type", this.getString("description")));
		if (studyDescription == null) {
			if (hdr != null) {
				studyDescription = hdr.getString("[0x0008][0x1030]");
			}
			if (studyDescription == null) {
				studyDescription = this.getString("Exam", this.getString("Exam Type"));
				if (studyDescription == null) {
					studyDescription = "";
				}
			}
		}
		this.IOD.addString("[0x0008][0x1030]", studyDescription);
		physician = this.getString("[0x0008][0x0090]", this.getString("physician name"));
		if (physician == null && hdr != null) {
			physician = hdr.getString("[0x0008][0x0090]");
		}
		if (physician == null) {
			physician = "";
		}
		this.IOD.addString("[0x0008][0x0090]", physician);
		physician = this.getString("[0x0008][0x1060]");
		if (physician == null) {
			physician = "";
		}
		this.IOD.addString("[0x0008][0x1060]", physician);
		String photoInt = this.getString("[0x0028][0x0004]", this.getString("element interpretation"));
		if (photoInt == null) {
			photoInt = "MONOCHROME2";
		}
		this.IOD.addString("[0x0028][0x0004]", photoInt);
		int epp = 1;
		final String samplesPerPixel = this.getString("[0x0028][0x0002]", this.getString("elements per pixel"));
		try {
			epp = intValueOf(samplesPerPixel);
		}
		catch (Exception ex3) {}
		this.IOD.addShort("[0x0028][0x0002]", epp);
		if (!photoInt.startsWith("MONOCHROME")) {
			int planar = 0;
			final String planarConfig = this.getString("[0x0028][0x0006]", this.getString("planar configuration"));
			try {
				planar = intValueOf(planarConfig);
			}
			catch (Exception ex4) {}
			this.IOD.addShort("[0x0028][0x0006]", planar);
		}
		int bits = 16;
		final String bitsAllocated = this.getString("[0x0028][0x0100]", this.getString("element bits"));
		try {
			bits = intValueOf(bitsAllocated);
		}
		catch (Exception ex5) {}
		this.IOD.addShort("[0x0028][0x0100]", bits);
		int used = 16;
		final String bitsStored = this.getString("[0x0028][0x0101]", this.getString("element bits used"));
		try {
			used = intValueOf(bitsStored);
		}
		catch (Exception ex6) {}
		this.IOD.addShort("[0x0028][0x0101]", used);
		this.IOD.addShort("[0x0028][0x0102]", used - 1);
		int signed = 0;
		final String pixelRepresentation = this.getString("[0x0028][0x0103]", this.getString("element signed"));
		try {
			signed = intValueOf(pixelRepresentation);
		}
		catch (Exception ex7) {}
		this.IOD.addShort("[0x0028][0x0103]", signed);
		if (this.IOD.getString("[0x0028][0x1052]") != null && this.IOD.getString("[0x0028][0x1054]") == null) {
			this.IOD.addString("[0x0028][0x1054]", "US");
		}
		String pixelSpacing = this.getString("[0x0028][0x0030]");
		if (pixelSpacing == null) {
			final NumberFormat nFmt = NumberFormat.getNumberInstance(NCaseUI.getSystemLocale());
			nFmt.setMaximumFractionDigits(4);
			pixelSpacing = "" + nFmt.format(this.pixelWidth()) + "\\" + nFmt.format(this.pixelHeight());
		}
		this.IOD.addString("[0x0028][0x0030]", pixelSpacing);
		if (this.wasJoined && this.subtype == 5) {
			final double thickness = this.sliceSeparation();
			final NumberFormat nFmt = NumberFormat.getNumberInstance(NCaseUI.getSystemLocale());
			nFmt.setMaximumFractionDigits(4);
			this.IOD.addString("[0x0018][0x0088]", nFmt.format(thickness));
		}
		boolean changed = false;
		String ident = this.getString("[0x0020][0x000e]");
		if (ident == null) {
			if (hdr != null) {
				ident = hdr.getString("[0x0020][0x000e]");
			}
			if (ident == null) {
				ident = DicomDict.uniqueInstanceID(this);
				this.put("[0x0020][0x000e]", ident);
				changed = true;
			}
		}
		this.IOD.addIdentifier("[0x0020][0x000e]", ident.trim());
		final String serialName = this.getString("[0x0008][0x103e]", this.getString("label"));
		if (serialName != null) {
			this.IOD.addString("[0x0008][0x103e]", serialName);
		}
		String instNum = this.getString("[0x0020][0x0011]", "" + this.getImageNumber());
		this.IOD.addString("[0x0020][0x0011]", instNum);
		instNum = this.getString("[0x0020][0x0013]", "" + this.filenum);
		this.IOD.addString("[0x0020][0x0013]", instNum);
		ident = this.getString("[0x0010][0x0020]");
		if (ident == null) {
			ident = this.getString(DicomDict.getAllAliases("[0x0010][0x0020]"));
			if (ident == null && hdr != null) {
				ident = hdr.getString("patient id", hdr.getString("[0x0010][0x0020]"));
			}
		}
		if (ident != null && !ident.equalsIgnoreCase("null")) {
			this.IOD.addString("[0x0010][0x0020]", ident);
		}
		String accesionNum = this.getString("[0x0008][0x0050]");
		if (accesionNum == null || accesionNum.trim().length() == 0) {
			accesionNum = this.getString(DicomDict.getAllAliases("[0x0008][0x0050]"));
			if (accesionNum == null && hdr != null) {
				accesionNum = hdr.getString("accession number", hdr.getString("[0x0008][0x0050]"));
			}
			if (accesionNum == null) {
				accesionNum = "";
				if (hdr != null) {
					hdr.put("accession number", accesionNum);
					changed = true;
				}
			}
		}
		this.IOD.addString("[0x0008][0x0050]", accesionNum);
		String dateTime = this.getString("[0x0008][0x0020]");
		if (dateTime == null) {
			dateTime = this.getString("date");
			if (dateTime == null && hdr != null) {
				dateTime = hdr.getString("date");
			}
			if (dateTime == null) {
				dateTime = "00000000";
			}
			else {
				dateTime = NCaseUI.getNormalizedDate(dateTime, null);
			}
		}
		else {
			dateTime = NCaseUI.getNormalizedDate(dateTime, null);
		}
		this.IOD.addString("[0x0008][0x0020]", dateTime);
		dateTime = this.getString("[0x0008][0x0030]");
		if (dateTime == null) {
			dateTime = this.getString("time");
			if (dateTime == null && hdr != null) {
				dateTime = hdr.getString("time");
			}
			if (dateTime == null) {
				dateTime = "0000";
			}
			else {
				dateTime = NCaseUI.getNormalizedTime(dateTime);
			}
		}
		else {
			dateTime = NCaseUI.getNormalizedTime(dateTime);
		}
		this.IOD.addString("[0x0008][0x0030]", dateTime);
		final byte[] nameBytes = this.IOD.getValue("[0x0010][0x0010]");
		if (nameBytes == null) {
			String patName = this.getString("[0x0010][0x0010]");
			if (patName == null) {
				patName = this.getString(DicomDict.getAllAliases("[0x0010][0x0010]"));
				if (patName == null && hdr != null) {
					patName = hdr.getString("name");
				}
				if (patName == null) {
					patName = "";
				}
				patName = patName.replace(' ', '^');
			}
			this.IOD.addString("[0x0010][0x0010]", patName);
		}
		String dob = this.getString("[0x0010][0x0030]");
		if (dob == null) {
			dob = this.getString("dob");
			if (dob == null && hdr != null) {
				dob = hdr.getString("[0x0010][0x0030]", hdr.getString("dob"));
			}
			if (dob == null || dob.length() < 1) {
				dob = "00000000";
			}
			else {
				dob = NCaseUI.getNormalizedDate(dob, null);
			}
		}
		this.IOD.addString("[0x0010][0x0030]", dob);
		physician = this.getString("[0x0010][0x0040]");
		if (physician == null) {
			if (hdr != null) {
				physician = hdr.getString("[0x0010][0x0040]", hdr.getString("sex"));
			}
			if (physician == null) {
				physician = "O";
			}
		}
		this.IOD.addString("[0x0010][0x0040]", physician);
		ident = this.IOD.getUID("[0x0020][0x000d]");
		if (ident == null && hdr != null) {
			ident = hdr.getString("[0x0020][0x000d]");
		}
		if (ident == null || !DicomDict.isUID(ident)) {
			final String company = DicomDict.COMPANY;
			String dirHash = null;
			if (hdr != null) {
				dirHash = hdr.getDir();
			}
			if (dirHash == null) {
				dirHash = this.getStudy();
			}
			String sysHash;
			if (dirHash == null || dirHash.trim().length() < 1) {
				sysHash = "9";
			}
			else {
				sysHash = this.stringToIntString(dirHash, 6);
			}
			String uid = company + "." + sysHash;
			final int maxLen = (64 - uid.length()) / 4 - 1;
			final int minLen = (maxLen < 5) ? 5 : maxLen;
			uid = uid + "." + this.makeUIDSegment(hdr, "[0x0020][0x0010]", "study", minLen);
			uid = uid + "." + this.makeUIDSegment(hdr, "[0x0010][0x0020]", "patient id", minLen);
			uid = uid + "." + this.makeUIDSegment(hdr, "[0x0010][0x0030]", "dob", minLen);
			final int rem = 64 - uid.length();
			uid = uid + "." + this.makeUIDSegment(hdr, "[0x0010][0x0010]", "name", (rem < 5) ? 5 : rem);
			if (uid.endsWith(".0.0.0.0")) {
				uid = uid + "." + System.currentTimeMillis();
			}
			if (uid.length() > 64) {
				uid = uid.substring(0, 64);
			}
			ident = uid;
		}
		this.IOD.addString("[0x0020][0x000d]", ident);
		String studyId = this.getString(DicomDict.getAllAliases("[0x0020][0x0010]"));
		if (studyId == null && hdr != null) {
			studyId = hdr.getString("[0x0020][0x0010]");
			if (studyId == null) {
				studyId = hdr.getDir();
			}
		}
		if (studyId == null || studyId.length() < 1) {
			studyId = "";
		}
		this.IOD.addString("[0x0020][0x0010]", studyId);
		this.IOD.addShort("[0x0028][0x0011]", this.dimension[0]);
		this.IOD.addShort("[0x0028][0x0010]", this.dimension[1]);
		if (this.dimension[2] > 1) {
			this.IOD.addString("[0x0028][0x0008]", "" + this.dimension[2]);
			if (this.IOD.getValue("[0x0028][0x0009]") == null) {
				switch (this.subtype) {
					default: {
						NCaseUI.trace("DicomFile", "add multiframe definition, no frame inc ptr", 3);
						break;
					}
					case 1: {
						this.IOD.addAttributeTags("[0x0028][0x0009]", "[0x54][0x100]");
						final byte[] timeSlice = this.getTimeSliceVector();
						this.IOD.putValue("[0x0054][0x0100]", timeSlice);
						this.IOD.addShort("[0x0054][0x0101]", this.dimension[2]);
						break;
					}
				}
			}
		}
		final String process = this.getString("[0x0032][0x1060]", this.getString("process"));
		if (process != null) {
			this.IOD.addString("[0x0032][0x1060]", process);
		}
		int maxm = 0;
		String largestSeriesValue = this.getString("[0x0028][0x0109]");
		if (largestSeriesValue == null) {
			if (this.data == null) {
				if (this.images == null) {
					this.readShortData();
					maxm = this.getMaximum();
				}
				else {
					maxm = 255;
				}
			}
			else {
				maxm = this.getMaximum();
			}
			this.IOD.addShort("[0x0028][0x0109]", maxm);
		}
		else {
			try {
				maxm = intValueOf(largestSeriesValue);
			}
			catch (Exception ex8) {}
		}
		String pixelValueLimit = this.getString("[0x0028][0x0107]");
		if (pixelValueLimit == null) {
			if (maxm == 0) {
				if (this.data == null) {
					if (this.images == null) {
						this.readShortData();
						maxm = this.getMaximum();
					}
					else {
						maxm = 255;
					}
				}
				else {
					maxm = this.getMaximum();
				}
			}
			this.IOD.addShort("[0x0028][0x0107]", maxm);
		}
		else if (maxm == 0) {
			try {
				minm = intValueOf(pixelValueLimit);
			}
			catch (Exception ex9) {}
		}
		minm = this.getMinimum();
		pixelValueLimit = this.getString("[0x0028][0x0108]");
		if (pixelValueLimit == null) {
			this.IOD.addShort("[0x0028][0x0108]", minm);
		}
		pixelValueLimit = this.getString("[0x0028][0x0106]");
		if (pixelValueLimit == null) {
			this.IOD.addShort("[0x0028][0x0106]", minm);
		}
		String windowValue = this.getString("[0x0028][0x1050]");
		if (windowValue != null) {
			this.IOD.addString("[0x0028][0x1050]", windowValue);
		}
		windowValue = this.getString("[0x0028][0x1051]");
		if (windowValue != null) {
			this.IOD.addString("[0x0028][0x1051]", windowValue);
		}
		if ("NM".equals(modality) && (this.subtype == 0 || this.subtype == 11) && this.dimension[2] == 1) {
			String frameTime = this.getString("[0x0018][0x1242]");
			if (frameTime == null) {
				frameTime = this.getString("duration[0][0]");
				if (frameTime == null) {
					frameTime = "0";
				}
				else {
					try {
						final double duration = new Double(frameTime);
						frameTime = "" + (int)(1000.0 * duration);
					}
					catch (Exception ex10) {
						NCaseUI.trace("DicomFile", "updateIOD bad value for [0x0018][0x1242]=" + frameTime, 3);
						frameTime = "0";
					}
				}
			}
			this.IOD.addString("[0x0018][0x1242]", frameTime);
		}
		final String[] type2Tags = DicomDict.getAllTagsOfType(modality, "2");
		for (int k2 = 0; k2 < type2Tags.length; ++k2) {
			if (this.IOD.getValue(type2Tags[k2]) == null) {
				if (!"SQ".equals(DicomDict.getDicomType(type2Tags[k2]))) {
					this.IOD.putValue(type2Tags[k2], new byte[0]);
				}
			}
		}
		final String[] vrs = { "AE", "SH", "CS", "DS", "TM" };
		final Vector idxs = this.IOD.getAllKeys();
		final Vector vs = this.IOD.getAllVRs();
		final Vector vls = this.IOD.getAllValues();
		for (int i = 0; i < idxs.size(); ++i) {
			final String vr = (String)vs.elementAt(i);
			boolean fix = false;
			for (int j = 0; j < vrs.length; ++j) {
				if (vrs[j].equals(vr)) {
					fix = true;
					break;
				}
			}
			if (fix) {
				final String tagKey = (String)idxs.elementAt(i);
				final Object ovalue = vls.elementAt(i);
				if (ovalue instanceof byte[] && ((byte[])ovalue).length > 16) {
					if (!"[0x0088][0x0130]".equals(tagKey)) {
						String ss;
						if (DicomDict.isCharSetDependent(tagKey)) {
							ss = DicomDict.getDecodedString((byte[])ovalue, this.getDefaultCharset());
						}
						else {
							ss = DicomDict.getDecodedString((byte[])ovalue, null);
						}
						String bs = "";
						final StringTokenizer parser = new StringTokenizer(ss, "\\");
						final int count = parser.countTokens();
						boolean changedIt = false;
						for (int k = 0; k < count; ++k) {
							String nxt = parser.nextToken();
							if (nxt.length() > 16 && "SH".equals(vr)) {
								final String shortEd = nxt.substring(0, 16);
								NCaseUI.trace("DicomFile", "updateIOD Short String (SH) length=" + nxt.length() + " for tag " + tagKey + " truncated to " + shortEd, 2);
								nxt = shortEd;
								changedIt = true;
							}
							if (k > 0) {
								bs += "\\";
							}
							bs += nxt;
						}
						if (changedIt) {
							this.IOD.addString(tagKey, bs);
						}
					}
				}
			}
		}
		if (!this.getImageDataIncluded()) {
			return;
		}
		final Object odata = this.data;
		Object output = null;
		if (this.transferSyntax != null && !"1.2.840.10008.1.2".equals(this.transferSyntax) && !"1.2.840.10008.1.2.1".equals(this.transferSyntax) && !"1.2.840.10008.1.2.2".equals(this.transferSyntax)) {
			if (!this.transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {
				throw new IOException("DicomFile.updateIOD: unsupported syntax " + this.transferSyntax);
			}
			output = this.getJpegEncodedImages(odata);
		}
		else {
			output = this.getEncodedImages(odata);
		}
		if (output != null) {
			byte[] oxx = null;
			String syntax = "OB";
			if (output instanceof short[]) {
				syntax = "OW";
				oxx = this.doShortsToBytes((short[])output);
				this.doReverseBytes(oxx);
			}
			else {
				oxx = (byte[])output;
			}
			if ((oxx.length & 0x1) == 0x1) {
				final byte[] tmp = new byte[oxx.length + 1];
				System.arraycopy(oxx, 0, tmp, 0, oxx.length);
				oxx = tmp;
			}
			this.IOD.putValue("[0x7fe0][0x0010]", oxx, syntax);
		}
	}
	
	private Object getEncodedImages(final Object output0) throws IOException {
		this.IOD.forceUnlimitedLength("[0x7fe0][0x0010]", false);
		Object output = output0;
		final String photoInt = this.getString("[0x0028][0x0004]", "MONOCHROME2");
		if (!this.getPrefersTrueColor() && this.subtype != 12 && !"RGB".equals(photoInt) && !"PALETTE COLOR".equals(photoInt)) {
			if (!photoInt.startsWith("MONO")) {
				throw new IOException("Color Model unsupported " + photoInt);
			}
			if (this.images != null && this.images.length > 0 && this.images[0] instanceof BufferedImage) {
				this.IOD.addString("[0x0028][0x0004]", "MONOCHROME2");
				this.IOD.addShort("[0x0028][0x0002]", 1);
				this.IOD.deleteValue("[0x0028][0x0006]");
				this.IOD.addShort("[0x0028][0x0100]", 16);
				this.IOD.addShort("[0x0028][0x0101]", 16);
				this.IOD.addShort("[0x0028][0x0102]", 15);
				this.IOD.addShort("[0x0028][0x0103]", 0);
				final BufferedImage bImg = (BufferedImage)this.images[0];
				final int imageType = bImg.getType();
				Object mono2 = null;
				if (imageType == 11 || imageType == 0) {
					final Raster raster = bImg.getData();
					final DataBuffer dbuf = raster.getDataBuffer();
					if (dbuf instanceof DataBufferUShort) {
						mono2 = new short[this.dimension[0] * this.dimension[1]];
						raster.getDataElements(0, 0, this.dimension[0], this.dimension[1], mono2);
						removeNegatives((short[])mono2);
					}
					else if (dbuf instanceof DataBufferByte) {
						final byte[] mono3 = ((DataBufferByte)dbuf).getData();
						if (mono3.length == this.dimension[0] * this.dimension[1]) {
							mono2 = this.doBytesToShorts(mono3);
						}
					}
				}
				if (mono2 == null) {
					final int[] pix = new int[this.dimension[0] * this.dimension[1]];
					final PixelGrabber pg = new PixelGrabber(this.images[0], 0, 0, this.dimension[0], this.dimension[1], pix, 0, this.dimension[0]);
					try {
						pg.grabPixels();
					}
					catch (Exception e) {
						NCaseUI.trace("DicomFile", "updateIOD - grabPixels:" + e, 2);
					}
					this.IOD.addString("[0x0028][0x0004]", "RGB");
					this.IOD.addShort("[0x0028][0x0002]", 3);
					this.IOD.addShort("[0x0028][0x0006]", 0);
					this.IOD.addShort("[0x0028][0x0100]", 8);
					this.IOD.addShort("[0x0028][0x0101]", 8);
					this.IOD.addShort("[0x0028][0x0102]", 7);
					this.IOD.addShort("[0x0028][0x0103]", 0);
					mono2 = this.doIntToRGB(pix);
				}
				output = mono2;
				return output;
			}
			this.readShortData();
			output = this.data;
			if (this.originalHiBit < 8) {
				this.IOD.addShort("[0x0028][0x0100]", 8);
				this.IOD.addShort("[0x0028][0x0101]", 8);
				this.IOD.addShort("[0x0028][0x0102]", 7);
				final short[] mono4 = (short[])output;
				final byte[] mono5 = new byte[mono4.length];
				for (int m = 0; m < mono5.length; ++m) {
					mono5[m] = (byte)mono4[m];
				}
				output = mono5;
			}
		}
		else {
			if (this.images != null && this.images.length > 0 && this.images[0] instanceof Image) {
				final int[] pix2 = new int[this.dimension[0] * this.dimension[1] * this.images.length];
				for (int k = 0; k < this.images.length; ++k) {
					final PixelGrabber pg2 = new PixelGrabber(this.images[k], 0, 0, this.dimension[0], this.dimension[1], pix2, k * this.dimension[0] * this.dimension[1], this.dimension[0]);
					try {
						pg2.grabPixels();
					}
					catch (Exception e2) {
						NCaseUI.trace("DicomFile", "updateIOD - RGB grabPixels:" + e2, 2);
					}
				}
				output = this.doIntToRGB(pix2);
			}
			else if (output instanceof short[]) {
				final int[] pix2 = new int[this.dimension[0] * this.dimension[1] * this.dimension[2]];
				final short[] sdata = (short[])output;
				double scale = 1.0;
				if (this.subtype == 12) {
					if (this.overlayData != null && this.overlayData instanceof byte[]) {
						final byte[] odata2 = (byte[])this.overlayData;
						for (int j2 = 0; j2 < pix2.length; ++j2) {
							final int k2 = odata2[j2] & 0xFF;
							if (k2 > 0) {
								pix2[j2] = this.overlayColours[(k2 - 1) % this.overlayColours.length].getRGB();
							}
							else {
								final int i = sdata[j2] & 0xFF;
								pix2[j2] = (i << 16 | i << 8 | i);
							}
						}
					}
					else {
						for (int j2 = 0; j2 < pix2.length; ++j2) {
							if ((sdata[j2] & 0xFF00) != 0x0) {
								final int k2 = (sdata[j2] & 0xFF00) >> 8;
								pix2[j2] = this.overlayColours[(k2 - 1) % this.overlayColours.length].getRGB();
							}
							else {
								final int i = sdata[j2] & 0xFF;
								pix2[j2] = (i << 16 | i << 8 | i);
							}
						}
					}
				}
				else {
					final int max = this.getMaximum();
					if (max > 1) {
						scale = max / 255.0;
					}
					for (int j2 = 0; j2 < pix2.length; ++j2) {
						final int k2 = (int)((sdata[j2] & 0xFFFF) / scale);
						pix2[j2] = (k2 << 16 | k2 << 8 | k2);
					}
				}
				output = this.doIntToRGB(pix2);
			}
			else {
				if (output != null) {
					throw new IOException("RGB encoding unsupported for input type " + output);
				}
				NCaseUI.trace("DicomFile", "getEncodedImages - no data:" + this, 3);
			}
			this.IOD.addString("[0x0028][0x0004]", "RGB");
			this.IOD.addShort("[0x0028][0x0002]", 3);
			this.IOD.addShort("[0x0028][0x0006]", 0);
			this.IOD.addShort("[0x0028][0x0100]", 8);
			this.IOD.addShort("[0x0028][0x0101]", 8);
			this.IOD.addShort("[0x0028][0x0102]", 7);
			this.IOD.addShort("[0x0028][0x0103]", 0);
			this.IOD.deleteValue("[0x0028][0x1052]");
			this.IOD.deleteValue("[0x0028][0x1053]");
			this.IOD.deleteValue("[0x0028][0x1054]");
			this.IOD.deleteValue("[0x0028][0x1101]");
			this.IOD.deleteValue("[0x0028][0x1201]");
			this.IOD.deleteValue("[0x0028][0x1102]");
			this.IOD.deleteValue("[0x0028][0x1202]");
			this.IOD.deleteValue("[0x0028][0x1103]");
			this.IOD.deleteValue("[0x0028][0x1203]");
		}
		return output;
	}
	
	private Object getJpegEncodedImages(final Object output0) throws IOException {
		final boolean unknownLength = this.lossyJpegLengthRuleApplies();
		this.IOD.forceUnlimitedLength("[0x7fe0][0x0010]", unknownLength);
		byte[][] compressedPixels = null;
		Object output = null;
		try {
			if (this.images != null && this.images.length > 0 && this.images[0] instanceof BufferedImage) {
				final int frameSpan = this.dimension[0] * this.dimension[1];
				final int[] pix = new int[frameSpan * this.dimension[2]];
				for (int k = 0; k < this.dimension[2]; ++k) {
					final BufferedImage bImg = (BufferedImage)this.images[k];
					final PixelGrabber pg = new PixelGrabber(bImg, 0, 0, this.dimension[0], this.dimension[1], pix, frameSpan * k, this.dimension[0]);
					pg.grabPixels();
				}
				if ("1.2.840.10008.1.2.4.50".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.51".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.57".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.70".equals(this.transferSyntax)) {
					compressedPixels = this.getJpegEncoding(pix);
				}
				else if ("1.2.840.10008.1.2.4.90".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.91".equals(this.transferSyntax)) {
					compressedPixels = this.getJpegEncoding(pix, true);
				}
				output = this.makeFragmentedStream(compressedPixels, unknownLength);
				return output;
			}
			if (output0 instanceof short[]) {
				if ("1.2.840.10008.1.2.4.50".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.51".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.57".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.70".equals(this.transferSyntax)) {
					compressedPixels = this.getJpegEncoding((short[])output0);
				}
				else if ("1.2.840.10008.1.2.4.90".equals(this.transferSyntax) || "1.2.840.10008.1.2.4.91".equals(this.transferSyntax)) {
					compressedPixels = this.getJpegEncoding((short[])output0, true);
				}
			}
			output = this.makeFragmentedStream(compressedPixels, unknownLength);
		}
		catch (Exception e) {
			throw new IOException("DicomFile: encode JPEG-16:" + e);
		}
		if (this.compressionScale != 0.0 && this.compressionScale != 1.0) {
			this.IOD.addString("[0x0009][0x3100]", "" + this.compressionScale);
		}
		return output;
	}
	
	/**
	 * Get the size of the serialized DICOM Data
	 * 
	 * @throws IOException in the case that the serialization of DICOM image fails
	 */
	public int getSerializedSize() throws IOException {
		if (this.IOD == null) {
			this.updateIOD(null);
		}
		return this.IOD.size();
	}
	
	/**
	 * Create a byte stream representation of this file, without group 2
	 * tags, using the encoding of the current transfer syntax
	 * 
	 * @return a byte array containing the representation of this file
	 * @see MessageItem
	 * @throws IOException in the case that the serialization of DICOM image fails
	 */
	public byte[] serializeIOD() throws IOException {
		return this.serializeIOD(false);
	}
	
	/**
	 * Create a byte stream representation of this file using the encoding
	 * of the current transfer syntax
	 * 
	 * @return a byte array containing the representation of this file
	 * @see MessageItem
	 * @throws IOException in the case that the serialization of DICOM image fails
	 */
	public byte[] serializeIOD(final boolean part10) throws IOException {
		boolean explicitVR = false;
		boolean bigEndian = false;
		if (this.transferSyntax != null && this.transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {
			explicitVR = true;
		}
		else if ("1.2.840.10008.1.2.2".equals(this.transferSyntax)) {
			bigEndian = true;
			explicitVR = true;
		}
		else if ("1.2.840.10008.1.2.1".equals(this.transferSyntax)) {
			explicitVR = true;
		}
		return this.serializeIOD(part10, explicitVR, bigEndian);
	}
	
	/**
	 * Create a byte stream representation of this file
	 * 
	 * @return a byte array containing the representation of this file
	 * @see MessageItem
	 * @throws IOException in the case that the serialization of DICOM image fails
	 */
	public byte[] serializeIOD(final boolean part10, boolean explicitVR, boolean bigEndian) throws IOException {
		if (this.IOD == null) {
			this.updateIOD(null);
		}
		if (this.transferSyntax != null && this.transferSyntax.startsWith("1.2.840.10008.1.2.4.")) {
			if (bigEndian || !explicitVR) {
				NCaseUI.trace("DicomFile", "serializeIOD: JPEG requires big Endian & Explicit VR", 3);
			}
			bigEndian = false;
			explicitVR = true;
		}
		if (part10) {
			this.addPart10MetaTags(explicitVR, bigEndian);
		}
		else {
			this.removePart10MetaTags();
		}
		this.IOD.setEncoding(explicitVR, bigEndian);
		byte[] sData;
		if (part10) {
			sData = new byte[this.IOD.size() + 132];
			System.arraycopy("DICM".getBytes(), 0, sData, 128, 4);
			this.IOD.write(sData, 132);
		}
		else {
			sData = new byte[this.IOD.size()];
			this.IOD.write(sData, 0);
		}
		return sData;
	}
	
	/**
	 * Set the manufacturer for this image in order to maintain code separability
	 * 
	 * @param flavour the code for the manufacturer specific behaviour
	 * @see #ADAC
	 * @see #ELSCINT
	 * @see #GE
	 * @see #PICKER
	 * @see #SIEMENS
	 * @see #TOSHIBA
	 * @see #FUJI
	 */
	public void setManufacturer(final int flavour) {
		this.flavor = flavour;
	}
	
	/**
	 * Return the DICOM flavor currently selected
	 * 
	 * @see #ADAC
	 * @see #ELSCINT
	 * @see #GE
	 * @see #PICKER
	 * @see #SIEMENS
	 * @see #TOSHIBA
	 * @see #FUJI
	 */
	public int getManufacturer() {
		return this.flavor;
	}
	
	private void normalizeMarkers() {
		int i = 0;
		try {
			while (true) {
				final float x = this.markerX[i] / (float)this.dimension[0];
				final float y = 1.0f - this.markerY[i] / (float)this.dimension[1];
				this.putFloat("marker x-coord", x, i);
				this.putFloat("marker y-coord", y, i);
				++i;
			}
		}
		catch (Exception e) {}
	}
	
	private void getDataSpec() throws IOException {
		final String sop = this.IOD.getUID("[0x0008][0x0016]");
		if (DicomUID.isCurve(sop)) {
			this.type = 1;
			this.getCurveDataSpec();
			return;
		}
		if (DicomUID.isText(sop)) {
			this.type = 3;
			return;
		}
		this.getStandaloneCurveSpec(false);
		final int dx = this.IOD.getShort("[0x0028][0x0011]");
		this.putInteger("dimension[0]", dx);
		final int dy = this.IOD.getShort("[0x0028][0x0010]");
		this.putInteger("dimension[1]", dy);
		String modality = this.IOD.getString("[0x0008][0x0060]");
		if (modality == null) {
			modality = "NM";
		}
		this.put("modality", modality);
		final int bits = this.IOD.getShort("[0x0028][0x0100]");
		if (bits <= 8) {
			this.put("element type", "DM_BYTE");
		}
		else if (bits <= 16) {
			this.put("element type", "DM_SHORT");
		}
		else {
			if (bits > 32) {
				throw new IOException("DicomFile: Unsupported bits " + bits);
			}
			this.put("element type", "DM_LONG");
		}
		this.putInteger("element bits", bits);
		final int isSigned = this.IOD.getShort("[0x0028][0x0103]");
		this.putInteger("element signed", isSigned);
		if (isSigned == 1) {
			this.signed = true;
		}
		final int hbit = this.IOD.getShort("[0x0028][0x0102]");
		if (hbit > 0) {
			this.originalHiBit = hbit;
		}
		int bitsUsed = this.IOD.getShort("[0x0028][0x0101]");
		if (bitsUsed <= 0) {
			bitsUsed = this.originalHiBit + 1;
		}
		this.putInteger("element bits used", bitsUsed);
		int perPixel = this.IOD.getShort("[0x0028][0x0002]");
		if (perPixel <= 0) {
			perPixel = 1;
		}
		this.putInteger("elements per pixel", perPixel);
		final String photoInt = this.IOD.getString("[0x0028][0x0004]");
		if (photoInt != null) {
			this.put("element interpretation", photoInt);
		}
		int planar = this.IOD.getShort("[0x0028][0x0006]");
		if (planar < 0) {
			planar = 0;
		}
		this.putInteger("planar configuration", planar);
		int dz = 1;
		try {
			dz = intValueOf(this.IOD.getString("[0x0028][0x0008]"));
		}
		catch (Exception ex) {}
		if (dz <= 1 && this.flavor == DicomFile.TOSHIBA) {
			dz = this.IOD.getShort("[0x6b01][0x1001]");
		}
		if (dz < 1) {
			dz = 1;
		}
		this.putInteger("dimension[2]", dz);
		String typeString = this.IOD.getString("[0x0008][0x0008]");
		if (typeString == null) {
			typeString = this.IOD.getString("[0x0008][0x0041]");
		}
		if (typeString != null) {
			final String upperType = typeString.trim().toUpperCase(NCaseUI.getSystemLocale());
			if (upperType.indexOf("STATIC") >= 0) {
				this.subtype = 0;
			}
			else if (upperType.indexOf("WHOLE BODY") >= 0) {
				this.subtype = 11;
			}
			else if (upperType.indexOf("WHOLEBODY") >= 0) {
				this.subtype = 11;
			}
			else if (upperType.indexOf("DYNAMIC") >= 0) {
				this.subtype = 1;
			}
			else if (upperType.indexOf("RECON GATED TOMO") >= 0) {
				this.subtype = 9;
			}
			else if (upperType.indexOf("GATED RECON TOMO") >= 0) {
				this.subtype = 9;
			}
			else if (upperType.indexOf("RECON TOMO") >= 0) {
				this.subtype = 5;
			}
			else if (upperType.indexOf("GATED TOMO") >= 0) {
				this.subtype = 8;
			}
			else if (upperType.indexOf("TOMO") >= 0) {
				this.subtype = 4;
			}
			else if (upperType.indexOf("SPECT") >= 0) {
				this.subtype = 4;
			}
			else if (upperType.indexOf("GATED") >= 0) {
				this.subtype = 3;
			}
			else if (upperType.indexOf("DOSE") >= 0) {
				this.subtype = 5;
			}
		}
		if (this.subtype == 0 && (modality.equals("MR") || modality.equals("CT") || modality.equals("PT"))) {
			final String orient = this.IOD.getString("[0x0018][0x0024]");
			if (orient != null && orient.trim().equalsIgnoreCase("scout")) {
				this.subtype = 0;
			}
			else {
				this.subtype = 5;
			}
		}
		else if (this.subtype == 0 && (modality.equals("US") || modality.equals("USM"))) {
			final String orient = this.IOD.getString("[0x0018][0x1063]");
			if (orient != null) {
				this.subtype = 1;
			}
		}
		else if (this.subtype == 0 && modality.equals("XA") && typeString != null) {
			final int xidx = typeString.indexOf("SINGLE PLANE");
			if (xidx >= 0) {
				this.subtype = 1;
			}
		}
		final int[] times = this.getIntegerArray("[0x0018][0x2001]", "\\");
		if (this.subtype == 0 && times != null && times.length == dz) {
			this.subtype = 1;
		}
		try {
			final String orient2 = new String(this.IOD.getValue("[0x0011][0x1010]")).toUpperCase(NCaseUI.getSystemLocale());
			if (orient2.indexOf("MIP") >= 0) {
				this.subtype = 0;
			}
		}
		catch (Exception ex2) {}
		try {
			final String orient2 = new String(this.IOD.getValue("[0x0054][0x1000]")).toUpperCase(NCaseUI.getSystemLocale());
			if (orient2.indexOf("REPROJECTION") >= 0) {
				this.subtype = 1;
			}
		}
		catch (Exception ex3) {}
		this.putInteger("image type", this.subtype);
		this.dimension = new int[3];
		this.dimension[0] = dx;
		this.dimension[1] = dy;
		this.dimension[2] = dz;
	}
	
	private void getCurveDataSpec() {
		int nCurves = 0;
		this.dimension = new int[3];
		final String sop = this.IOD.getUID("[0x0008][0x0016]");
		if ("1.2.840.10008.5.1.4.1.1.9".equals(sop)) {
			this.getStandaloneCurveSpec(true);
			return;
		}
		if ((nCurves = this.IOD.countSequenceItems("[0x5400][0x0100]")) > 0) {
			this.subtype = 7;
			for (int i = 0; i < nCurves; ++i) {
				final String curveRoot = "[0x5400][0x0100][" + i + "].";
				final byte[] packedCurves = this.IOD.getValue(curveRoot + "[0x5400][0x1010]");
				if (packedCurves != null) {
					final short[] discreetCurves = this.doShortBytesToShort(packedCurves);
					final int channels = this.IOD.countSequenceItems(curveRoot + "[0x003a][0x0200]");
					int points = this.IOD.getInt(curveRoot + "[0x003a][0x0010]");
					if (points < 0) {
						points = 0;
					}
					if (channels > 0 && points > discreetCurves.length / channels) {
						NCaseUI.trace("DicomFile", "getCurveDataSpec waveform samples " + points + " exceed data, using " + discreetCurves.length / channels, 3);
						points = discreetCurves.length / channels;
					}
					for (int j = 0; j < channels; ++j) {
						final CurveFile nextCurve = new CurveFile();
						nextCurve.subtype = 7;
						nextCurve.filenum = i;
						nextCurve.put("name", this.IOD.getString("[0x0010][0x0010]", "NO NAME"));
						nextCurve.put("label", this.IOD.getString(curveRoot + "[0x003a][0x0020]", "WAVEFORM"));
						final String freq = this.IOD.getString(curveRoot + "[0x003a][0x001a]");
						if (freq != null) {
							try {
								final double period = 1.0 / new Double(freq);
								nextCurve.put("duration", "" + period);
							}
							catch (Exception ex) {}
						}
						final String channelRoot = curveRoot + "[0x003a][0x0200]" + "[" + j + "].";
						nextCurve.put("process", this.IOD.getString(channelRoot + "[0x003a][0x0203]", "WF" + j) + "   [CHAN=" + this.IOD.getString(channelRoot + "[0x003a][0x0202]", "?") + ", Status=" + this.IOD.getString(channelRoot + "[0x003a][0x0205]", "?") + ", Filter=" + this.IOD.getString(channelRoot + "[0x003a][0x0220]", "?") + "->" + this.IOD.getString(channelRoot + "[0x003a][0x0221]", "?") + ", Notch=" + this.IOD.getString(channelRoot + "[0x003a][0x0222]", "?") + "]");
						final String units = this.IOD.getString(channelRoot + "[0x003a][0x0211]" + "[0]." + "[0x0008][0x0104]", "Y");
						nextCurve.put("curve units", units);
						nextCurve.createCurves(points, 1);
						final float[] outCurves = (float[])nextCurve.getData();
						for (int k = 0; k < points; ++k) {
							outCurves[k] = discreetCurves[k * channels + j];
						}
						this.curves.addElement(nextCurve);
					}
				}
			}
		}
	}
	
	private void getStandaloneCurveSpec(final boolean forceRoiPlot) {
		if (forceRoiPlot) {
			this.subtype = 0;
		}
		for (int i = 0;; ++i) {
			String c = "00" + Integer.toString(i * 2, 16);
			c = "[0x50" + c.substring(c.length() - 2) + "]";
			final byte[] pixels = this.IOD.getValue(c + "[0x3000]");
			if (pixels == null) {
				break;
			}
			final String type = this.IOD.getString(c + "[0x0020]", "").trim();
			if ("ROI".equals(type) || "POLY".equals(type) || "ANGLE".equals(type) || "ARROW".equals(type) || "LINE".equals(type)) {
				if (this.rfl == null) {
					this.rfl = new RoiFile();
				}
				if (forceRoiPlot) {
					this.type = 2;
					this.subtype = 0;
				}
				final int nDims = this.IOD.getShort(c + "[0x0005]");
				if (nDims != 2) {
					NCaseUI.trace("DicomFile", "getStandaloneCurveSpec  Unsupported Roi Dimensions=" + nDims, 3);
				}
				else {
					final int valueRep = this.IOD.getShort(c + "[0x0103]");
					final int nPoints = this.IOD.getShort(c + "[0x0010]");
					switch (valueRep) {
						default: {
							NCaseUI.trace("DicomFile", "getStandaloneCurveSpec Unsupported " + type + " encoding = " + valueRep, 3);
							break;
						}
						case 0: {
							final short[] points = this.doShortBytesToShort(pixels);
							final PolyRoi pRoi = new PolyRoi(points, 2, "ROI".equals(type));
							this.rfl.addRoi(pRoi);
							break;
						}
						case 1: {
							final short[] points = this.doShortBytesToShort(pixels);
							final PolyRoi pRoi = new PolyRoi(points, 2, "ROI".equals(type));
							this.rfl.addRoi(pRoi);
							break;
						}
						case 2: {
							final float[] points2 = this.doBytesToFloats(pixels, 0, pixels.length, false);
							final double[] dRoi = new double[points2.length];
							final int w = this.IOD.getShort("[0x0028][0x0011]");
							final int h = this.IOD.getShort("[0x0028][0x0010]");
							if (w > 0 && h > 0) {
								for (int j = 0; j < nPoints && j * 2 + 1 < points2.length; ++j) {
									dRoi[j * 2] = points2[j * 2] / (double)w;
									dRoi[j * 2 + 1] = points2[j * 2 + 1] / (double)h;
								}
							}
							final PolyRoi pRoi = new PolyRoi(dRoi, 2, "ROI".equals(type));
							this.rfl.addRoi(pRoi);
							break;
						}
						case 3: {
							final double[] points3 = this.doBytesToDoubles(pixels, 0, pixels.length, false);
							final int w2 = this.IOD.getShort("[0x0028][0x0011]");
							final int h2 = this.IOD.getShort("[0x0028][0x0010]");
							if (w2 > 0 && h2 > 0) {
								for (int k = 0; k < nPoints && k * 2 + 1 < points3.length; ++k) {
									points3[k * 2] /= w2;
									points3[k * 2 + 1] /= h2;
								}
							}
							final PolyRoi pRoi = new PolyRoi(points3, 2, "ROI".equals(type));
							this.rfl.addRoi(pRoi);
							break;
						}
					}
				}
				continue;
			}
			final CurveFile nextCurve2 = new CurveFile();
			nextCurve2.subtype = 0;
			nextCurve2.filenum = i + 1;
			if ("ECG".equals(type)) {
				nextCurve2.subtype = 8;
			}
			nextCurve2.put("name", this.IOD.getString("[0x0010][0x0010]", "NO NAME"));
			nextCurve2.put("label", this.IOD.getString(c + "[0x2500]", type + " CURVE"));
			nextCurve2.put("process", this.IOD.getString(c + "[0x0022]", "Acquired"));
			int nGroups = this.IOD.getShort(c + "[0x0005]");
			if (nGroups <= 0) {
				NCaseUI.trace("DicomFile", "getStandaloneCurveSpec  Empty Curve Group", 3);
				this.curves.addElement(nextCurve2);
				continue;
			}
			final int valueRep2 = this.IOD.getShort(c + "[0x0103]");
			int nPoints2 = this.IOD.getShort(c + "[0x0010]");
			final short[] dims = this.IOD.getShortArray(c + "[0x0110]");
			if (dims != null) {
				final String xaxis = this.IOD.getString(c + "[0x0030]", "").trim();
				final StringTokenizer st = new StringTokenizer(xaxis, "\\");
				String xaxis2 = null;
				for (int j2 = 0; j2 < dims.length; ++j2) {
					try {
						xaxis2 = st.nextToken();
					}
					catch (Exception e) {
						xaxis2 = null;
					}
					if (dims[j2] == 0) {
						if (nGroups >= 2 || nPoints2 <= 0) {
							--nGroups;
						}
						else {
							NCaseUI.trace("DicomFile", "Curve spec indicates no real data " + nGroups + "/" + nPoints2, 3);
						}
						if (xaxis2 != null) {
							nextCurve2.put("x axis label", xaxis2);
						}
					}
					else if (xaxis2 != null) {
						nextCurve2.put("curve units", xaxis2);
						nextCurve2.put("y axis label", xaxis2);
					}
				}
			}
			if (nGroups <= 0) {
				NCaseUI.trace("DicomFile", "getStandaloneCurveSpec  Empty Curve Group", 3);
				this.curves.addElement(nextCurve2);
				continue;
			}
			if (valueRep2 < 2 && pixels.length != nGroups * nPoints2 * 2) {
				NCaseUI.trace("DicomFile", "Curve data length error " + pixels.length / 2 + " Shorts Found but " + nGroups + "x" + nPoints2 + "=" + nGroups * nPoints2 + " is Required", 2);
				nPoints2 = pixels.length / (2 * nGroups);
			}
			else if (valueRep2 == 2 && pixels.length != nGroups * nPoints2 * 4) {
				NCaseUI.trace("DicomFile", "Curve data length error " + pixels.length / 4 + " Floats Found but " + nGroups + "x" + nPoints2 + "=" + nGroups * nPoints2 + " is Required", 2);
				nPoints2 = pixels.length / (4 * nGroups);
			}
			else if (valueRep2 > 2 && pixels.length != nGroups * nPoints2 * 8) {
				NCaseUI.trace("DicomFile", "Curve data length error " + pixels.length / 8 + " Doubles/Longs Found but " + nGroups + "x" + nPoints2 + "=" + nGroups * nPoints2 + " is Required", 2);
				nPoints2 = pixels.length / (8 * nGroups);
			}
			int startGroup = 0;
			if (nGroups <= 1) {
				nextCurve2.createCurves(nPoints2, nGroups);
			}
			else if ("TAC".equals(type)) {
				startGroup = 1;
				nextCurve2.createCurves(nPoints2, nGroups - 1);
			}
			else {
				nextCurve2.createCurves(nPoints2, nGroups);
			}
			try {
				final float[] outCurves2 = (float[])nextCurve2.getData();
				switch (valueRep2) {
					default: {
						NCaseUI.trace("DicomFile", "getStandaloneCurveSpec Unsupported curve encoding = " + valueRep2, 3);
						break;
					}
					case 0: {
						final short[] coords = this.doShortBytesToShort(pixels);
						for (int j3 = startGroup; j3 < nGroups; ++j3) {
							for (int k3 = 0; k3 < nPoints2; ++k3) {
								outCurves2[(j3 - startGroup) * nPoints2 + k3] = coords[k3 * nGroups + j3] & 0xFFFF;
							}
						}
						break;
					}
					case 1: {
						final short[] coords = this.doShortBytesToShort(pixels);
						for (int j3 = startGroup; j3 < nGroups; ++j3) {
							for (int k3 = 0; k3 < nPoints2; ++k3) {
								outCurves2[(j3 - startGroup) * nPoints2 + k3] = coords[k3 * nGroups + j3];
							}
						}
						break;
					}
					case 2: {
						final float[] coords2 = this.doBytesToFloats(pixels, 0, pixels.length, false);
						for (int j3 = startGroup; j3 < nGroups; ++j3) {
							for (int k3 = 0; k3 < nPoints2; ++k3) {
								outCurves2[(j3 - startGroup) * nPoints2 + k3] = coords2[k3 * nGroups + j3];
							}
						}
						break;
					}
					case 3: {
						final double[] coords3 = this.doBytesToDoubles(pixels, 0, pixels.length, false);
						if (startGroup > 0) {
							float startTime = 0.0f;
							for (int k4 = 0; k4 < nPoints2; ++k4) {
								final float frameTime = (float)coords3[k4 * nGroups];
								nextCurve2.putFloat("start time", startTime, k4);
								nextCurve2.putFloat("duration", frameTime - startTime, k4);
								startTime = frameTime;
							}
						}
						for (int j3 = startGroup; j3 < nGroups; ++j3) {
							for (int k3 = 0; k3 < nPoints2; ++k3) {
								outCurves2[(j3 - startGroup) * nPoints2 + k3] = (float)coords3[k3 * nGroups + j3];
							}
						}
						break;
					}
				}
			}
			catch (Exception e2) {
				NCaseUI.trace("DicomFile", "getStandaloneCurveSpec Curve Encoding Exception:" + e2, 2);
			}
			this.curves.addElement(nextCurve2);
		}
	}
	
	/**
	 * Get the Region of Interest count
	 */
	public int getNumRois() {
		if (this.rfl == null) {
			return 0;
		}
		return this.rfl.size();
	}
	
	/**
	 * Get the Region of Interests
	 */
	public Object[] getRois() {
		if (this.rfl != null) {
			return this.rfl.getRoiArray();
		}
		return null;
	}
	
	/**
	 * Return the number of groups of curves that this DICOM file contains
	 */
	public int getNumCurveGroups() {
		return this.curves.size();
	}
	
	/**
	 * Return the number of curves in a specific group
	 * 
	 * @param idx the index of the group of curves contained in this DICOM file
	 */
	public int getNumCurves(final int idx) {
		try {
			final CurveFile file = (CurveFile)this.curves.elementAt(idx);
			return file.dimension[1];
		}
		catch (Exception e) {
			return 0;
		}
	}
	
	/**
	 * Return the data set associated with this group ( and essentially any subtype of DataFile )
	 * 
	 * @param idx the index of the group of curves contained in this DICOM file
	 */
	public DataFile getCurveGroup(final int idx) {
		try {
			return (DataFile)this.curves.elementAt(idx);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Return the data for a specific curve in a group of curves
	 * @param group the index of a group of curves within this DICOM file
	 * @param idx the index of a curve within a group of curves
	 * @param offset passed on to the curve group when extracting the curve
	 * @return an array of floats representing scalar values at equi-spaced intervals along the domin of the range
	 */
	public float[] getCurve(final int group, final int idx, final int offset) {
		try {
			final CurveFile file = (CurveFile)this.curves.elementAt(group);
			return file.getCurve(idx, offset);
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Return the DICOM Image Object Definition associated with this image.
	 * Note that not all tags from the source image will be used in the
	 * construction of the IOD.
	 * 
	 * @see MessageItem
	 */
	public MessageItem toDicomMessage() {
		if (!this.keepIOD && this.needsFlushing || this.IOD == null) {
			try {
				this.updateIOD(null);
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return this.IOD;
	}
	
	/**
	 * Return a short string representation of this wrapper
	 */
	public String toString() {
		return "DicomFile=" + super.toString();
	}
	
	/**
	 * Update the KVPs in this Hdr based on the IOD representation of this image data
	 * 
	 * @throws IOException in the case that the DICOM IOD has unintelligible data in key DICOM tags
	 */
	public void updateFromIOD() throws IOException {
		this.type = 0;
		this.IOD.writeKVPs(this);
		if (this.unobfuscate(this.IOD)) {
			this.IOD.deleteValue("[0x0007][0x0005]");
			this.removePart10MetaTags();
			this.IOD.writeKVPs(this);
			super.remove("[0x0007][0x0005]");
		}
		this.setCharset(this.IOD.getCharsets());
		final String manuf = this.IOD.getString("[0x0008][0x0070]");
		if (manuf != null) {
			final String mStr = manuf.trim().toUpperCase(NCaseUI.getSystemLocale());
			if (mStr.indexOf("ADAC") >= 0) {
				this.setManufacturer(DicomFile.ADAC);
			}
			else if (mStr.indexOf("GE MEDICAL") >= 0) {
				this.setManufacturer(DicomFile.GE);
			}
			else if (mStr.indexOf("FUJI") >= 0) {
				this.setManufacturer(DicomFile.FUJI);
			}
		}
		this.getDataSpec();
		final String label = this.IOD.getString("[0x0008][0x103e]");
		if (label != null) {
			this.put("label", label);
		}
		final String seriesId = this.IOD.getUID("[0x0020][0x000e]");
		if (seriesId != null) {
			this.put("[0x0020][0x000e]", seriesId);
		}
		else {
			NCaseUI.trace("DicomFile", "No Series UID:[0x0020][0x000e]<" + this.path + ">", 3);
		}
		final String patId = this.IOD.getString("[0x0010][0x0020]");
		if (patId != null) {
			this.put("patient id", patId.trim());
		}
		final String name = this.IOD.getString("[0x0010][0x0010]");
		if (name != null) {
			this.put("name", name.trim());
		}
		final String date = this.IOD.getString("[0x0008][0x0020]");
		if (date != null) {
			this.put("date", date.trim());
		}
		final String time = this.IOD.getString("[0x0008][0x0030]");
		if (time != null) {
			this.put("time", time.trim());
		}
		if (this.jpg) {
			try {
				this.decodeJpegImage();
			}
			catch (Exception e) {
				NCaseUI.trace("DicomFile", "updateFromIOD - jpeg: " + e, 2);
			}
			return;
		}
		if (this.runLengthEncoded) {
			try {
				this.decodeRLEImage();
			}
			catch (Exception e) {
				NCaseUI.trace("DicomFile", "updateFromIOD - RLE image: " + e, 2);
			}
			return;
		}
		byte[] bData = this.IOD.getValue("[0x7fe0][0x0010]");
		if (bData == null) {
			bData = this.IOD.getValue("[0x7fe3][0x103f]");
			if (bData != null) {
				int frameCounter = 1;
				if (this.bigEndian && this.getInteger("[0x0028][0x0100]") == 16) {
					this.doReverseBytes(bData);
					if (this.keepIOD) {
						this.IOD.putValue("[0x7fe3][0x103f]", bData, "OW");
					}
				}
				final int len = bData.length;
				int off = 4159;
				while (true) {
					off += 64;
					final String c = "[0x7fe3][0x" + Integer.toHexString(off) + "]";
					final byte[] pixels = this.IOD.getValue(c);
					if (pixels == null) {
						break;
					}
					if (pixels.length != len) {
						NCaseUI.trace("DicomFile", "updateFromIOD:Found different sized image in " + c, 3);
						break;
					}
					++frameCounter;
					if (this.bigEndian && this.getInteger("[0x0028][0x0100]") == 16) {
						this.doReverseBytes(pixels);
						if (this.keepIOD) {
							this.IOD.putValue(c, pixels, "OW");
						}
					}
					final byte[] tmpAll = new byte[bData.length + pixels.length];
					System.arraycopy(bData, 0, tmpAll, 0, bData.length);
					System.arraycopy(pixels, 0, tmpAll, bData.length, pixels.length);
					bData = tmpAll;
				}
				final int nFrames = this.IOD.getShort("[0x7fe3][0x1001]");
				final int sliceFrames = (nFrames < 1) ? 1 : nFrames;
				this.dimension[2] = sliceFrames * frameCounter;
				this.putInteger("dimension[2]", this.dimension[2]);
				if (this.dimension[2] > 1) {
					this.put("[0x0020][0x0020]", "");
					this.putInteger("[0x0028][0x0008]", this.dimension[2]);
				}
			}
		}
		if (bData == null && this.type == 0) {
			final String modality = this.IOD.getString("[0x0008][0x0060]");
			if (!"RTPLAN".equals(modality)) {
				final String msg = "Missing data group:[0x7fe0][0x0010]";
				NCaseUI.trace("DicomFile", msg, 3);
			}
			else {
				this.dataComplete = true;
				this.percentLoaded = 100;
				return;
			}
		}
		if (this.type == 3 || this.type == 2) {
			this.dataComplete = true;
			this.percentLoaded = 100;
			return;
		}
		if (this.type == 1) {
			this.dataComplete = true;
			this.percentLoaded = 100;
			return;
		}
		final int pixelId = this.getPixelRepresentation();
		int nChannels = 1;
		final int elementSize = this.getInteger("element bits");
		final int bitsStored = this.getInteger("[0x0028][0x0100]");
		int bitsUsed = this.getInteger("[0x0028][0x0101]");
		nChannels = this.getInteger("elements per pixel");
		final int planarConfiguration = this.getInteger("planar configuration");
		int bits = 0;
		if (pixelId == DicomFile.PALETTE_COLOR) {
			this.convertPaletteColor(bData, elementSize, 0, this.dimension[2], this.dimension[2]);
			final int components = 3;
			this.preserveColors = true;
			bits = 32;
			this.data = bData;
		}
		else if (nChannels == 1 && elementSize <= 8) {
			if (bData != null) {
				this.data = this.doBytesToShorts(bData);
			}
			bits = 16;
			this.put("[0x0028][0x0101]", "0x10");
			this.put("[0x0028][0x0100]", "0x10");
			this.put("[0x0028][0x0102]", "0xf");
		}
		else if (nChannels == 1 && elementSize <= 16) {
			if (bData != null) {
				if (bitsStored == 12 && bitsUsed == 12) {
					this.put("[0x0028][0x0101]", "0x10");
					this.put("[0x0028][0x0100]", "0x10");
					this.put("[0x0028][0x0102]", "0xf");
					final String rectSquare = this.getString("[0x0028][0x0040]", "RECT");
					final String compressed = this.getString("[0x0028][0x0060]", "NONE");
					if ("CIRC".equalsIgnoreCase(rectSquare) && "2".equals(compressed)) {
						this.data = this.decodeCIRCFormat(bData);
					}
					else {
						this.data = this.do12BitToShort(bData, 0);
					}
				}
				else {
					this.data = this.doShortBytesToShort(bData);
					if (this.sdcFormat) {
						this.doReverseShortBytes((short[])this.data);
						this.addWarning("DicomFile", "GE SDC format - byte reversed image");
					}
				}
			}
			try {
				final short[] sData = (short[])this.data;
				if (sData.length > this.dimension[0] * this.dimension[1] * this.dimension[2]) {
					final int size = this.dimension[0] * this.dimension[1] * this.dimension[2];
					if (this.getInteger("[0x6000][0x0200]") != 32736) {
						final String msg2 = "Found too much data " + sData.length + " Expected " + this.dimension[0] * this.dimension[1] * this.dimension[2];
						this.addWarning("DicomFile", msg2);
						NCaseUI.trace("DicomFile", msg2, 3);
					}
					final short[] tmpAll2 = new short[size];
					System.arraycopy(sData, 0, tmpAll2, 0, size);
					this.data = tmpAll2;
					bitsUsed = 16;
				}
			}
			catch (Exception ex) {}
			// split embedded overlay bits above the used bits out of the pixel data
			if (bitsUsed < 16 && this.get("[0x6000][0x0102]") != null) {
				int bitShift = 16 - bitsUsed;
				int mask = 65535 >> bitShift;
				int overlayMask = 65535 ^ mask;
				short[] tmpData = null;
				byte[] tmpOverlay = null;
				int max = 0;
				int overlayMax = 0;
				try {
					tmpData = (short[])this.data;
					tmpOverlay = new byte[tmpData.length];
					this.overlayData = tmpOverlay;
					for (int i = 0;; ++i) {
						tmpOverlay[i] = (byte)((tmpData[i] & overlayMask) >> bitShift);
						tmpData[i] &= (short)mask;
						if ((tmpData[i] & 65535) > max) {
							overlayMax = i;
							max = tmpData[i] & 65535;
						}
					}
				}
				catch (Exception e) {}
			}
			bits = 16;
		}
		else if (pixelId == DicomFile.RGB || pixelId == DicomFile.ARGB) {
			if (bData != null && nChannels == 3) {
				this.data = this.doRGBToInts(bData, planarConfiguration > 0);
			}
			else {
				if (bData == null || nChannels != 4) {
					final String msg2 = "DicomFile: Illegal Pixel Representation";
					throw new IOException(msg2);
				}
				this.data = this.doRGBAToInts(bData, planarConfiguration > 0);
			}
			final int plane = this.dimension[0] * this.dimension[1];
			if (((int[])this.data).length < plane * this.dimension[2]) {
				try {
					this.decodeJpegImage();
					NCaseUI.trace("DicomFile", "updateFromIOD:Found jpeg in RGB encoded data", 3);
					return;
				}
				catch (Exception e2) {
					if (((int[])this.data).length >= plane) {
						NCaseUI.trace("DicomFile", "updateFromIOD:Found short RGB encoded data[" + ((int[])this.data).length + "<" + plane * this.dimension[2] + "]", 3);
					}
					else {
						throw new IOException("DicomFile: Short RGB data " + ((int[])this.data).length + " < " + plane * this.dimension[2]);
					}
				}
			}
			this.preserveColors = true;
			bits = 32;
			this.images = new Image[this.dimension[2]];
			for (int k = 0; k < this.images.length; ++k) {
				this.images[k] = new BufferedImage(this.dimension[0], this.dimension[1], 1);
				try {
					((BufferedImage)this.images[k]).setRGB(0, 0, this.dimension[0], this.dimension[1], (int[])this.data, plane * k, this.dimension[0]);
				}
				catch (Exception e2) {
					NCaseUI.trace("DicomFile", "updateFromIOD.setRGB:" + e2, 3);
				}
			}
		}
		else if (pixelId == DicomFile.HSV) {
			throw new IOException("DicomFile: HSV Pixel Representation unsupported");
		}
		else if (pixelId == DicomFile.CMYK) {
			throw new IOException("DicomFile: CMYK Pixel Representation unsupported");
		}
		else if (pixelId == DicomFile.YBR_FULL || pixelId == DicomFile.YBR_FULL_422 || pixelId == DicomFile.YBR_PARTIAL_422) {
			throw new IOException("DicomFile: Unsupported Pixel Representation: YBR_*");
		}
		else {
			throw new IOException("DicomFile: Unexpected Pixel Representation");
		}
		this.putInteger("element bits", bits);
		if (bits == 8) {
			this.put("element type", "DM_BYTE");
		}
		else if (bits == 16) {
			this.put("element type", "DM_SHORT");
		}
		else {
			this.put("element type", "DM_LONG");
		}
		for (int ovno = 0; ovno < 255; ++ovno) {
			final String hex = Integer.toHexString(ovno * 2);
			String c;
			if (hex.length() == 1) {
				c = "[0x600" + hex + "]";
			}
			else {
				c = "[0x60" + hex + "]";
			}
			final byte[] ovpixels = this.IOD.getValue(c + "[0x3000]");
			if (ovpixels == null) {
				break;
			}
			short ovx = 0;
			short ovy = 0;
			int ovw = this.dimension[0];
			int ovh = this.dimension[1];
			final short[] points4 = this.IOD.getShortArray(c + "[0x0050]");
			if (points4 != null && points4.length == 2) {
				ovx = points4[0];
				ovy = points4[1];
			}
			int dim = this.IOD.getShort(c + "[0x0011]");
			if (dim != 0) {
				ovw = (dim & 0xFFFF);
			}
			dim = this.IOD.getShort(c + "[0x0010]");
			if (dim != 0) {
				ovh = (dim & 0xFFFF);
			}
			if (this.overlayData == null) {
				this.overlayData = new byte[this.dimension[0] * this.dimension[1]];
			}
			try {
				if (ovx == 0 && ovy == 0 && ovw == this.dimension[0] && ovh == this.dimension[1]) {
					this.doBitsToBytes(ovpixels, (byte[])this.overlayData, (byte)(1 + ovno));
				}
				else {
					this.doBitsToBytes(ovpixels, ovx, ovy, ovw, ovh, (byte[])this.overlayData, this.dimension[0], this.dimension[1], (byte)(1 + ovno));
				}
			}
			catch (Exception e3) {
				NCaseUI.trace("DicomFile", "updateFromIOD:Additional overlay data at " + c + "[0x3000] length=" + ovpixels.length + " Caused Exception:" + e3, 2);
			}
		}
		if (this.flavor == DicomFile.ADAC && this.subtype == 5) {
			final String headfirst = this.getString("[0x0054][0x0414][0].[0x0008][0x0104]");
			final String supine = this.getString("[0x0054][0x0410][0].[0x0054][0x0412][0].[0x0008][0x0104]");
			if (headfirst != null && supine != null) {
				if ("HEAD_IN".equals(headfirst.trim()) && "SUPINE".equals(supine.trim())) {
					try {
						this.reverseFrames();
					}
					catch (DataFileException de) {
						NCaseUI.trace("DicomFile", "updateFromIOD adac axial:" + de, 3);
					}
				}
			}
		}
		this.dataComplete = true;
		this.percentLoaded = 100;
	}
	
	private void decodeRLEImage() throws IOException {
		final byte[] bData = this.IOD.getValue("[0x7fe0][0x0010]");
		final int pixelId = this.getPixelRepresentation();
		byte[][] RLEPixels = null;
		try {
			RLEPixels = this.defragStream(bData);
			if (RLEPixels.length != this.dimension[2]) {
				NCaseUI.trace("DicomFile", "decodeRLEImage: Frame count not expected, wanted " + this.dimension[2] + " got " + RLEPixels.length, 2);
				this.dimension[2] = RLEPixels.length;
			}
			final int frameSpan = this.dimension[0] * this.dimension[1];
			for (int k = 0; k < RLEPixels.length; ++k) {
				final byte[][] comp3stream = this.decodeRLEFrame(RLEPixels[k], this.dimension[0] * this.dimension[1]);
				if (comp3stream.length == 1) {
					final byte[] imageData = comp3stream[0];
					if (pixelId == DicomFile.PALETTE_COLOR) {
						this.convertPaletteColor(imageData, 8, k, 1, RLEPixels.length);
						this.preserveColors = true;
					}
					else {
						if (this.data == null) {
							this.data = new short[frameSpan * this.dimension[2]];
						}
						final short[] sData = (short[])this.data;
						for (int i = 0; i < imageData.length; ++i) {
							sData[k * frameSpan + i] = (short)(imageData[i] & 0xFF);
						}
						this.put("[0x0028][0x0101]", "0x10");
						this.put("[0x0028][0x0100]", "0x10");
						this.put("[0x0028][0x0102]", "0xf");
					}
				}
				else if (comp3stream.length == 2) {
					if (this.data == null) {
						this.data = new short[frameSpan * this.dimension[2]];
					}
					final short[] sData = (short[])this.data;
					final byte[] hi = comp3stream[0];
					final byte[] lo = comp3stream[1];
					for (int j = 0; j < hi.length; ++j) {
						sData[k * frameSpan + j] = (short)((hi[j] & 0xFF) << 8 | (lo[j] & 0xFF));
					}
					this.put("[0x0028][0x0101]", "0x10");
					this.put("[0x0028][0x0100]", "0x10");
					this.put("[0x0028][0x0102]", "0xf");
				}
				else if (comp3stream.length == 3) {
					if (this.data == null) {
						this.data = new int[frameSpan * this.dimension[2]];
					}
					final int[] sData2 = (int[])this.data;
					final byte[] reds = comp3stream[0];
					final byte[] greens = comp3stream[1];
					final byte[] blues = comp3stream[2];
					for (int l = 0; l < reds.length; ++l) {
						sData2[k * frameSpan + l] = ((reds[l] & 0xFF) << 16 | (greens[l] & 0xFF) << 8 | (blues[l] & 0xFF));
					}
					if (this.images == null) {
						this.images = new BufferedImage[this.dimension[2]];
					}
					this.images[k] = new BufferedImage(this.dimension[0], this.dimension[1], 1);
					try {
						((BufferedImage)this.images[k]).setRGB(0, 0, this.dimension[0], this.dimension[1], (int[])this.data, k * this.dimension[0] * this.dimension[1], this.dimension[0]);
					}
					catch (Exception e) {
						NCaseUI.trace("DicomFile", "decodeRLEImage.setRGB:" + e, 3);
					}
					this.preserveColors = true;
					this.put("[0x0028][0x0101]", "0x8");
					this.put("[0x0028][0x0100]", "0x8");
					this.put("[0x0028][0x0102]", "0x7");
				}
				else {
					throw new IOException("DicomFile.decodeRLEImage: Unexpected RLE components = " + comp3stream.length);
				}
			}
		}
		catch (IOException e2) {
			throw e2;
		}
		catch (Exception e3) {
			throw new IOException("DicomFile.decodeRLEImage:" + e3);
		}
		this.dataComplete = true;
		this.percentLoaded = 100;
	}
	
	private byte[][] decodeRLEFrame(final byte[] frame, final int rowLength) throws IOException {
		byte[][] comp3stream = null;
		try {
			final int len = (frame[3] & 0xFF) << 24 | (frame[2] & 0xFF) << 16 | (frame[1] & 0xFF) << 8 | (frame[0] & 0xFF);
			if (len <= 0 || len > 15) {
				throw new IOException("DicomFile.decodeRLEFrame: Bad RLE Segment count=" + len);
			}
			comp3stream = new byte[len][rowLength];
			for (int k = 0; k < comp3stream.length; ++k) {
				int idx = (frame[k * 4 + 7] & 0xFF) << 24 | (frame[k * 4 + 6] & 0xFF) << 16 | (frame[k * 4 + 5] & 0xFF) << 8 | (frame[k * 4 + 4] & 0xFF);
				int bidx = 0;
				final byte[] row = comp3stream[k];
				while (bidx < rowLength) {
					final byte b = frame[idx++];
					if (b >= 0 && b < 128) {
						for (int more = b + 1, i = 0; i < more; ++i) {
							row[bidx++] = frame[idx++];
						}
					}
					else if (b < 0 && b > -128) {
						for (int more = -b + 1, i = 0; i < more; ++i) {
							row[bidx++] = frame[idx];
						}
						++idx;
					}
					else {
						// header byte -128 is a no-op
					}
				}
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e2) {
			throw new IOException("DicomFile.decodeRLEFrame: " + e2);
		}
		return comp3stream;
	}
	
	private void decodeJpegImage() throws IOException {
		final byte[] bData = this.IOD.getValue("[0x7fe0][0x0010]");
		try {
			final byte[][] images = this.defragStream(bData);
			final byte[] cData = images[0];
			double qFactor = 1.0;
			final String s = this.IOD.getString("[0x0009][0x3100]");
			if (s != null) {
				try {
					qFactor = new Double(s);
				}
				catch (Exception ex) {}
				if (qFactor <= 0.0) {
					qFactor = 1.0;
				}
			}
			final String codecId = this.IOD.getString("[0x0009][0x3101]");
			System.out.println("Codec in IOD " + codecId);
			JPegDataFile pp = new JPegDataFile(cData, qFactor, codecId);
			this.dimension[0] = pp.dimension[0];
			this.dimension[1] = pp.dimension[1];
			this.dimension[2] = images.length;
			Image img = null;
			try {
				img = pp.getImage(0);
				if (((BufferedImage)img).getType() < 10) {
					this.images = new Image[this.dimension[2]];
					this.images[0] = img;
					for (int i = 1; i < this.images.length; ++i) {
						pp = new JPegDataFile(images[i], qFactor, codecId);
						this.images[i] = pp.getImage(0);
					}
					final String photoInt = this.getString("[0x0028][0x0004]", "");
					if (!"RGB".equals(photoInt) && !photoInt.startsWith("YBR")) {
						NCaseUI.trace("DicomFile", "decodeJpegImage: Found colour jpeg type " + ((BufferedImage)img).getType() + " with " + "[0x0028][0x0004]" + "=" + photoInt, 3);
					}
					if (!photoInt.startsWith("MONO")) {
						this.preserveColors = true;
						this.put("[0x0028][0x0004]", "RGB");
						this.put("[0x0028][0x0101]", "0x8");
						this.put("[0x0028][0x0100]", "0x8");
						this.put("[0x0028][0x0102]", "0x7");
						this.dataComplete = true;
						this.percentLoaded = 100;
						return;
					}
					this.preserveColors = false;
					this.put("[0x0028][0x0004]", "MONOCHROME2");
				}
			}
			catch (Exception e) {}
			final short[] sImg = (short[])pp.getData();
			this.data = new short[this.dimension[0] * this.dimension[1] * this.dimension[2]];
			System.arraycopy(sImg, 0, (short[])this.data, 0, sImg.length);
			for (int j = 1; j < images.length; ++j) {
				short[] sImg2 = null;
				final byte[] moreData = images[j];
				if (moreData == null) {
					NCaseUI.trace("DicomFile", "decodeJpegImage - short image buffer ends at " + (j + 1) + "/" + images.length, 2);
					this.dimension[2] = j;
					break;
				}
				try {
					pp = new JPegDataFile(moreData, qFactor, codecId);
					sImg2 = (short[])pp.getData();
					if (pp.dimension[0] != this.dimension[0] || pp.dimension[1] != this.dimension[1]) {
						NCaseUI.trace("DicomFile", "decodeJpegImage: Different JPeg sizes in one stream is unsupported", 2);
						sImg2 = new short[this.dimension[0] * this.dimension[1]];
					}
				}
				catch (Exception e2) {
					sImg2 = new short[this.dimension[0] * this.dimension[1]];
					NCaseUI.trace("DicomFile", "decodeJpegImage[" + j + "] " + e2, 2);
				}
				System.arraycopy(sImg2, 0, (short[])this.data, this.dimension[0] * this.dimension[1] * j, sImg2.length);
			}
		}
		catch (Exception e3) {
			throw new IOException("DicomFile.decodeJpegImage:" + e3);
		}
		this.put("[0x0028][0x0101]", "0x10");
		this.put("[0x0028][0x0100]", "0x10");
		this.put("[0x0028][0x0102]", "0xf");
		final String photoInt2 = this.getString("[0x0028][0x0004]", "");
		final String shape = this.getString("[0x2010][0x0100]", "");
		if (photoInt2.startsWith("MONOCHROME1") && shape.startsWith("BLACK")) {
			this.correctMono1Baseline();
			this.maximumIsValid = false;
			this.minimumIsValid = false;
		}
		this.dataComplete = true;
		this.percentLoaded = 100;
	}
	
	/**
	 * Determine the pixel encoding , assuming RGB is .eq. to RGBA
	 */
	public int getPixelRepresentation() {
		final String photoInt = this.getString("element interpretation");
		if (photoInt == null) {
			return DicomFile.MONOCHROME2;
		}
		final String test = photoInt.trim().toUpperCase(NCaseUI.getSystemLocale());
		if ("MONOCHROME1".equals(test)) {
			return DicomFile.MONOCHROME1;
		}
		if ("MONOCHROME2".equals(test)) {
			return DicomFile.MONOCHROME2;
		}
		if ("PALETTE COLOR".equals(test)) {
			return DicomFile.PALETTE_COLOR;
		}
		if ("RGB".equals(test)) {
			return DicomFile.RGB;
		}
		if ("HSV".equals(test)) {
			return DicomFile.HSV;
		}
		if ("ARGB".equals(test)) {
			return DicomFile.ARGB;
		}
		if ("CMYK".equals(test)) {
			return DicomFile.CMYK;
		}
		if ("YBR_FULL".equals(test)) {
			return DicomFile.YBR_FULL;
		}
		if ("YBR_FULL_422".equals(test)) {
			return DicomFile.YBR_FULL_422;
		}
		if ("YBR_PARTIAL_422".equals(test)) {
			return DicomFile.YBR_PARTIAL_422;
		}
		return DicomFile.MONOCHROME2;
	}
	
	private String makeUIDSegment(final Hdr hdr, final String idx, final String key, final int maxLen) {
		String data = null;
		if (hdr != null) {
			data = hdr.getString(idx, this.getString(key, null));
		}
		if (data == null) {
			data = this.getString(idx, this.getString(key, null));
		}
		if (data == null) {
			return "0";
		}
		return this.stringToIntString(data, maxLen);
	}
	
	private String stringToIntString(final String data, final int maxLen) {
		String uidSegment = "" + Math.abs(data.hashCode());
		if (uidSegment.length() > maxLen) {
			uidSegment = uidSegment.substring(uidSegment.length() - maxLen);
		}
		return uidSegment;
	}
	
	private byte[] getDetectorVector() {
		final String dList = this.getString("[0x0054][0x0020]");
		if (dList != null) {
			return this.encodeShortArray(dList);
		}
		return this.encodeShortArray(this.dimension[2], 1);
	}
	
	private byte[] getTimeSlotVector() {
		final String tList = this.getString("[0x0054][0x0070]");
		if (tList != null) {
			return this.encodeShortArray(tList);
		}
		return this.encodeShortArray(this.dimension[2], 1, 1, this.getNumPhases());
	}
	
	private byte[] getTimeSliceVector() {
		final String tList = this.getString("[0x0054][0x0100]");
		if (tList != null) {
			return this.encodeShortArray(tList);
		}
		return this.encodeShortArray(this.dimension[2], 1, 1);
	}
	
	private byte[] getSliceVector() {
		final String sList = this.getString("[0x0054][0x0080]");
		if (sList != null) {
			return this.encodeShortArray(sList);
		}
		return this.encodeShortArray((short)1, this.getNumPhases(), 1, this.dimension[2] / this.getNumPhases());
	}
	
	private byte[] getRRVector() {
		final String rList = this.getString("[0x0054][0x0060]");
		if (rList != null) {
			return this.encodeShortArray(rList);
		}
		return this.encodeShortArray(this.dimension[2], 1);
	}
	
	private byte[] getEnergyVector() {
		final String eList = this.getString("[0x0054][0x0010]");
		if (eList != null) {
			return this.encodeShortArray(eList);
		}
		if (this.getNumEnergyWindows() == this.dimension[2]) {
			return this.encodeShortArray(this.dimension[2], 1, 1);
		}
		return this.encodeShortArray(this.dimension[2], 1);
	}
	
	private int getNumEnergyWindows() {
		int eList = this.getInteger("[0x0054][0x0011]");
		if (eList == 0) {
			eList = this.getInteger("number of isotopes");
			if (eList == 0) {
				eList = 1;
			}
		}
		return eList;
	}
	
	private int getNumRRs() {
		int rList = this.getInteger("[0x0054][0x0061]");
		if (rList == 0) {
			rList = 1;
		}
		return rList;
	}
	
	private int getNumDetectors() {
		int dList = this.getInteger("[0x0054][0x0021]");
		if (dList == 0) {
			dList = this.getInteger("tomo number of heads");
			if (dList == 0) {
				dList = 1;
			}
		}
		return dList;
	}
	
	private byte[][] defragStream(final byte[] data) {
		String tag = null;
		int idx = 0;
		int fLen = 0;
		int firstLen = 0;
		int count = 0;
		byte[][] frames = null;
		int[] index = null;
		try {
			while (idx < data.length - 1) {
				tag = MessageItem.tagToString(data, idx);
				if (!tag.equals("[0xfffe][0xe000]")) {
					break;
				}
				final int len = MessageItem.getTagIntValue(data, idx + 4);
				if (len < 0 || len > data.length - idx - 8) {
					break;
				}
				idx += len + 8;
				if (count > 0) {
					fLen += len;
				}
				else {
					firstLen = len;
				}
				++count;
			}
			int stream = 0;
			final byte[] sStream = new byte[fLen];
			if (firstLen > 0) {
				frames = new byte[firstLen / 4][];
			}
			else {
				frames = new byte[1][];
			}
			int cpos = 0;
			count = 0;
			while (stream < data.length - 1) {
				tag = MessageItem.tagToString(data, stream);
				if (!tag.equals("[0xfffe][0xe000]")) {
					break;
				}
				final int len = MessageItem.getTagIntValue(data, stream + 4);
				stream += 8;
				if (stream + len > data.length) {
					NCaseUI.trace("DicomFile", "defragStream end of stream " + (stream + len) + ">" + data.length + " @ Frag=" + count, 3);
					break;
				}
				if (count > 0) {
					System.arraycopy(data, stream, sStream, cpos, len);
					cpos += len;
				}
				else if (len == 0) {
					(index = new int[1])[0] = 0;
				}
				else {
					final int nIndices = len / 4;
					index = new int[nIndices];
					int pos = stream;
					for (int j = 0; j < nIndices; ++j) {
						index[j] = MessageItem.getTagIntValue(data, pos);
						pos += 4;
					}
				}
				stream += len;
				++count;
			}
			if (firstLen > 0) {
				if (firstLen > 1 && index.length == count - 1) {
					int offs = 8;
					for (int k = 1; k < index.length; ++k) {
						if (index[k] > 0) {
							index[k] -= offs;
							offs += 8;
						}
					}
				}
				for (int k = 0; k < index.length; ++k) {
					int len2 = 0;
					if (k > 0 && index[k] == 0) {
						NCaseUI.trace("DicomFile", "defragStream incomplete index @" + k, 3);
						return frames;
					}
					if (k == index.length - 1) {
						len2 = sStream.length - index[k];
					}
					else {
						len2 = index[k + 1] - index[k];
					}
					if (len2 <= 0) {
						NCaseUI.trace("DicomFile", "defragStream unexpected frag size=" + len2 + " at frag=" + k, 2);
						return frames;
					}
					if (index[k] + len2 > sStream.length) {
						NCaseUI.trace("DicomFile", "defragStream short out stream" + (index[k] + len2) + ">" + sStream.length + " @ Frag=" + k, 3);
						return frames;
					}
					frames[k] = new byte[len2];
					System.arraycopy(sStream, index[k], frames[k], 0, len2);
				}
				return frames;
			}
			frames[0] = sStream;
			return frames;
		}
		catch (Exception e) {
			NCaseUI.trace("DicomFile", "defragStream: " + e, 2);
			(frames = new byte[1][])[0] = data;
			return frames;
		}
	}
	
	private byte[] makeFragmentedStream(final byte[][] frames, final boolean unknownLength) {
		int newLen = 8 + 4 * frames.length;
		int sLen = newLen;
		for (int k = 0; k < frames.length; ++k) {
			if ((frames[k].length & 0x1) != 0x0) {
				sLen += 9 + frames[k].length;
			}
			else {
				sLen += 8 + frames[k].length;
			}
		}
		if (unknownLength) {
			sLen += 8;
		}
		final int group = MessageItem.getGroup("[0xfffe][0xe000]");
		final int tag = MessageItem.getTag("[0xfffe][0xe000]");
		final byte[] data = new byte[sLen];
		int idx = 0;
		data[idx++] = (byte)(group & 0xFF);
		data[idx++] = (byte)(group >> 8 & 0xFF);
		data[idx++] = (byte)(tag & 0xFF);
		data[idx++] = (byte)(tag >> 8 & 0xFF);
		int bytes = newLen - 8;
		data[idx++] = (byte)(bytes & 0xFF);
		data[idx++] = (byte)(bytes >> 8 & 0xFF);
		data[idx++] = (byte)(bytes >> 16 & 0xFF);
		data[idx++] = (byte)(bytes >> 24 & 0xFF);
		int offset = newLen;
		int frameIdx = 0;
		for (int l = 0; l < frames.length; ++l) {
			data[8 + l * 4] = (byte)(frameIdx & 0xFF);
			data[9 + l * 4] = (byte)(frameIdx >> 8 & 0xFF);
			data[10 + l * 4] = (byte)(frameIdx >> 16 & 0xFF);
			data[11 + l * 4] = (byte)(frameIdx >> 24 & 0xFF);
			data[offset] = (byte)(group & 0xFF);
			data[offset + 1] = (byte)(group >> 8 & 0xFF);
			data[offset + 2] = (byte)(tag & 0xFF);
			data[offset + 3] = (byte)(tag >> 8 & 0xFF);
			offset += 4;
			bytes = frames[l].length;
			if ((bytes & 0x1) != 0x0) {
				++bytes;
			}
			data[offset] = (byte)(bytes & 0xFF);
			data[offset + 1] = (byte)(bytes >> 8 & 0xFF);
			data[offset + 2] = (byte)(bytes >> 16 & 0xFF);
			data[offset + 3] = (byte)(bytes >> 24 & 0xFF);
			offset += 4;
			System.arraycopy(frames[l], 0, data, offset, frames[l].length);
			offset += bytes;
			frameIdx += 8 + bytes;
		}
		if (unknownLength) {
			final int itemTag = MessageItem.getGroup("[0xfffe][0xe0dd]");
			final int itemElement = MessageItem.getTag("[0xfffe][0xe0dd]");
			data[offset++] = (byte)(itemTag & 0xFF);
			data[offset++] = (byte)(itemTag >> 8 & 0xFF);
			data[offset++] = (byte)(itemElement & 0xFF);
			data[offset++] = (byte)(itemElement >> 8 & 0xFF);
			bytes = 0;
			data[offset++] = (byte)(bytes & 0xFF);
			data[offset++] = (byte)(bytes >> 8 & 0xFF);
			data[offset++] = (byte)(bytes >> 16 & 0xFF);
			data[offset++] = (byte)(bytes >> 24 & 0xFF);
		}
		return data;
	}
	
	/**
	 * Return the raw ouput Rois object from this DicomFile
	 * 
	 * @return the raw ouput Rois object from this DicomFile or NULL if no associated Rois are found
	 */
	public RoiFile getAssociatedRois() {
		return this.rfl;
	}
	
	/**
	 * Compare the DICOM attributes of this file with that of fInfo
	 * 
	 * @param fInfo another DicomFile object
	 * @return TRUE if the DICOM attributes of this file and fInfo are sufficiently similar
	 */
	public boolean equals(final DicomFile fInfo) {
		final String sopInstanceUid = this.getString("[0x0008][0x0018]", "");
		final String seriesUid = this.getString("[0x0020][0x000e]", "");
		final String studyUid = this.getString("[0x0020][0x000d]", "");
		final String studyDate = this.getString("[0x0008][0x0020]", "");
		final String studyTime = this.getString("[0x0008][0x0030]", "");
		final String seriesDate = this.getString("[0x0008][0x0021]", "");
		final String seriesTime = this.getString("[0x0008][0x0031]", "");
		final String contentDate = this.getString("[0x0008][0x0023]", "");
		final String contentTime = this.getString("[0x0008][0x0033]", "");
		final String name = this.getString("[0x0010][0x0010]", "");
		final String dob = this.getString("[0x0010][0x0030]", "");
		final String hospid = this.getString("[0x0010][0x0020]", "");
		return sopInstanceUid.equals(fInfo.getString("[0x0008][0x0018]", "")) && seriesUid.equals(fInfo.getString("[0x0020][0x000e]", "")) && studyUid.equals(fInfo.getString("[0x0020][0x000d]", "")) && studyDate.equals(fInfo.getString("[0x0008][0x0020]", "")) && studyTime.equals(fInfo.getString("[0x0008][0x0030]", "")) && seriesDate.equals(fInfo.getString("[0x0008][0x0021]", "")) && seriesTime.equals(fInfo.getString("[0x0008][0x0031]", "")) && contentDate.equals(fInfo.getString("[0x0008][0x0023]", "")) && contentTime.equals(fInfo.getString("[0x0008][0x0033]", "")) && name.equals(fInfo.getString("[0x0010][0x0010]", "")) && dob.equals(fInfo.getString("[0x0010][0x0030]", "")) && hospid.equals(fInfo.getString("[0x0010][0x0020]", ""));
	}
	
	public void setUnlimitedSequences(final boolean unltd) {
		this.forceUnlimitedSequences = unltd;
	}
	
	/**
	 * Set the transfer syntax. Does not actually do any compression
	 * 
	 * @param ts a specific transfer syntax
	 * @see DicomDict
	 * @see DicomUID
	 */
	public void setTransferSyntax(final String ts) {
		this.setTransferSyntax(ts, this.transferQuality);
	}
	
	/**
	 * Set the transfer syntax and quality. Does not
	 * actually do any compression
	 * 
	 * @param ts a specific transfer syntax
	 * @param factor the transfer quality for the encoded output data
	 * @see DicomDict
	 * @see DicomUID
	 */
	public void setTransferSyntax(final String ts, final double factor) {
		this.setTransferSyntax(ts, factor, this.transferRate, this.transferTile);
	}
	
	/**
	 * Set the transfer syntax, quality and rate. Does not
	 * actually do any compression
	 * 
	 * @param ts a specific transfer syntax
	 * @param factor the transfer quality for the encoded output data
	 * @param rate the transfer rate for the encoded output data
	 * @see DicomDict
	 * @see DicomUID
	 */
	public void setTransferSyntax(final String ts, final double factor, final double rate) {
		this.setTransferSyntax(ts, factor, rate, this.transferTile);
	}
	
	/**
	 * Set the transfer syntax, quality, rate and tile. Does not
	 * actually do any compression
	 * 
	 * @param ts0 a specific transfer syntax, null for the default syntax
	 * @param factor the transfer quality for the encoded output data
	 * @param rate the transfer rate for the encoded output data
	 * @param tile the transfer tile for the encoded output data
	 * @see DicomDict
	 * @see DicomUID
	 */
	public void setTransferSyntax(final String ts0, final double factor, final double rate, final int[] tile) {
		String ts = ts0;
		if (ts == null) {
			ts = "1.2.840.10008.1.2";
		}
		if (!ts.equals(this.transferSyntax) || rate != this.transferRate || factor != this.transferQuality) {
			this.IOD = null;
		}
		if (tile != this.transferTile) {
			if (tile == null || this.transferTile == null) {
				this.IOD = null;
			}
			else if (tile[0] != this.transferTile[0] || tile[1] != this.transferTile[1]) {
				this.IOD = null;
			}
		}
		if (ts.startsWith("1.2.840.10008.1.2.4.")) {
			this.put("[0x0009][0x3101]", ts);
		}
		super.setTransferSyntax(ts, factor, rate, tile);
	}
	
	public void remove(final String tag) {
		if (!this.keepIOD) {
			this.IOD = null;
		}
		else if (this.IOD != null) {
			NCaseUI.trace("DicomFile", "remove tag " + tag + " from preserved IOD !", 3);
		}
		super.remove(tag);
	}
	
	public Object remove(final Object tag) {
		if (!this.keepIOD) {
			this.IOD = null;
		}
		else if (this.IOD != null) {
			NCaseUI.trace("DicomFile", "remove tag " + tag + " from preserved IOD !", 3);
		}
		return super.remove(tag);
	}
	
	public void setDefaultTransferSyntax() {
		if (!"1.2.840.10008.1.2".equals(this.transferSyntax)) {
			this.IOD = null;
		}
		super.setDefaultTransferSyntax();
	}
	
	public void setPrefersTrueColor(final boolean state) {
		if (state != this.prefersTrueColor) {
			this.IOD = null;
			super.setPrefersTrueColor(state);
		}
	}
	
	private short[] decodeCIRCFormat(final byte[] bData) {
		final short[] decompressed = new short[this.dimension[0] * this.dimension[1]];
		NCaseUI.trace("DicomFile", "decodeCIRCFormat unsupported compression in ACR/NEMA", 2);
		return decompressed;
	}
	
	public void dispose() {
		this.IOD = null;
		this.sop = null;
		this.curves.clear();
		this.loadListener = null;
		this.rfl = null;
		super.dispose();
	}
	
	public static byte[] uncompressIOD(final InputStream in, final DataFileListener dfl, final int total, final Object src) {
		final Vector dataList = new Vector();
		int runningCount = 0;
		final byte[] rbuff = new byte[32768];
		final Object object = null;
		int tot = 0;
		try {
			while (true) {
				byte[] buff = new byte[rbuff.length];
				int count = 0;
				while (count < buff.length) {
					final int x = in.read(rbuff, 0, buff.length - count);
					if (x < 0) {
						break;
					}
					System.arraycopy(rbuff, 0, buff, count, x);
					count += x;
				}
				if (count <= 0) {
					break;
				}
				runningCount += count;
				if (count < buff.length) {
					final byte[] eod = new byte[count];
					System.arraycopy(buff, 0, eod, 0, count);
					buff = null;
					dataList.addElement(eod);
					break;
				}
				dataList.addElement(buff);
				if (dfl != null && total > 0) {
					dfl.dataUpdate(new DataFileEvent(src, object, (int)(90L * runningCount / total), 0));
				}
			}
		}
		catch (Exception e) {
			NCaseUI.trace("DicomFile", "uncompressIOD failed:" + e, 3);
		}
		final byte[] sop = new byte[runningCount];
		runningCount = 0;
		byte[] record = null;
		int bites = 0;
		for (int c = 0; c < dataList.size(); ++c) {
			record = (byte[])dataList.elementAt(c);
			if (runningCount + record.length > sop.length) {
				bites = sop.length - runningCount;
				if (bites > 0) {
					System.arraycopy(record, 0, sop, runningCount, bites);
				}
				break;
			}
			System.arraycopy(record, 0, sop, runningCount, record.length);
			runningCount += record.length;
		}
		return sop;
	}
	
	public void addSeriesImage(final DataFile base, final int im, final double se, final double th, final boolean ow, final boolean hx, final boolean di) throws DataFileException {
		super.addSeriesImage(base, im, se, th, ow, hx, di);
		this.IOD = null;
	}
	
	public boolean lossyJpegLengthRuleApplies() {
		try {
			return this.outputRules.applied(EncodingRules.JPEG_LENGTH_IS_UNKNOWN);
		}
		catch (Exception e) {
			return false;
		}
	}
	
	private void convertPaletteColor(final byte[] data, final int elementSize, final int destOffset, final int frameCount, final int frameTotal) throws IOException {
		int[] redP = null;
		int[] greenP = null;
		int[] blueP = null;
		int regionOfInterest = 0;
		int pLength = 0;
		int start = 0;
		try {
			final int[] pDescriptor = this.getIntegerArray("[0x0028][0x1101]");
			pLength = (pDescriptor[0] & 0xFFFF);
			if (pLength == 0) {
				pLength = 65536;
			}
			start = (pDescriptor[1] & 0xFFFF);
			if (pDescriptor[2] != 16) {
				throw new IOException("DicomFile: Illegal Palette Descriptor bits=" + pDescriptor[2]);
			}
			if ("OW".equals(this.getString("vr." + "[0x0028][0x1201]"))) {
				Object ovalue = this.get("[0x0028][0x1201]");
				if (ovalue == null || !(ovalue instanceof byte[])) {
					throw new IOException("DicomFile: Palette missing red[]/" + ovalue);
				}
				final byte[] orData = (byte[])ovalue;
				redP = new int[orData.length / 2];
				for (int m = 0; m < redP.length; ++m) {
					redP[m] = ((orData[m * 2 + 1] & 0xFF) << 8 | (orData[m * 2] & 0xFF));
				}
				ovalue = this.get("[0x0028][0x1202]");
				if (ovalue == null || !(ovalue instanceof byte[])) {
					throw new IOException("DicomFile: Palette missing green[]/" + ovalue);
				}
				final byte[] ogData = (byte[])ovalue;
				greenP = new int[ogData.length / 2];
				for (int m = 0; m < greenP.length; ++m) {
					greenP[m] = ((ogData[m * 2 + 1] & 0xFF) << 8 | (ogData[m * 2] & 0xFF));
				}
				ovalue = this.get("[0x0028][0x1203]");
				if (ovalue == null || !(ovalue instanceof byte[])) {
					throw new IOException("DicomFile: Palette missing blue[]/" + ovalue);
				}
				final byte[] obData = (byte[])ovalue;
				blueP = new int[obData.length / 2];
				for (int m = 0; m < blueP.length; ++m) {
					blueP[m] = ((obData[m * 2 + 1] & 0xFF) << 8 | (obData[m * 2] & 0xFF));
				}
			}
			else {
				redP = this.getIntegerArray("[0x0028][0x1201]");
				greenP = this.getIntegerArray("[0x0028][0x1202]");
				blueP = this.getIntegerArray("[0x0028][0x1203]");
			}
			if (redP.length != pLength || greenP.length != pLength || blueP.length != pLength) {
				throw new IOException("DicomFile: Palette length mismatch/" + pDescriptor[0] + "/" + redP.length + "/" + greenP.length + "/" + blueP.length);
			}
		}
		catch (IOException e) {
			throw e;
		}
		catch (Exception e2) {
			throw new IOException("DicomFile.updateFromIOD: PALETTE_COLOR=>RGB Failed:" + e2);
		}
		if (data == null || redP == null || greenP == null || blueP == null) {
			throw new IOException("DicomFile.convertPaletteColor:missing component(s): " + redP + "," + greenP + "," + blueP + "/" + data);
		}
		if (this.allZero(redP) && this.allZero(greenP) && this.allZero(blueP)) {
			NCaseUI.trace("DicomFile", "convertPaletteColor found empty LUTS - converting to gray scale", 3);
			for (int sIdx = 0; sIdx < pLength; ++sIdx) {
				blueP[sIdx] = (greenP[sIdx] = (redP[sIdx] = sIdx));
			}
		}
		else if (!this.allHiZero(redP) || !this.allHiZero(greenP) || !this.allHiZero(blueP)) {
			NCaseUI.trace("DicomFile", "convertPaletteColor found 16 bit LUTS", 3);
			for (int sIdx = 0; sIdx < pLength; ++sIdx) {
				redP[sIdx] >>= 8;
				greenP[sIdx] >>= 8;
				blueP[sIdx] >>= 8;
			}
		}
		final short[] pixels = (elementSize <= 8) ? this.doBytesToShorts(data) : this.doShortBytesToShort(data);
		final int[] rgbPixels = new int[pixels.length];
		for (int pixIdx = 0; pixIdx < rgbPixels.length; ++pixIdx) {
			final int k = pixels[pixIdx] & 0xFFFF;
			int pix;
			if (k < start) {
				pix = 0;
			}
			else {
				pix = k - start;
			}
			if (pix >= pLength) {
				pix = pLength - 1;
			}
			rgbPixels[pixIdx] = ((redP[pix] & 0xFF) << 16 | (greenP[pix] & 0xFF) << 8 | (blueP[pix] & 0xFF));
		}
		if (this.images == null) {
			this.images = new Image[frameTotal];
		}
		for (int j = 0; j < frameCount; ++j) {
			this.images[j + destOffset] = new BufferedImage(this.dimension[0], this.dimension[1], 1);
			try {
				((BufferedImage)this.images[j + destOffset]).setRGB(0, 0, this.dimension[0], this.dimension[1], rgbPixels, regionOfInterest, this.dimension[0]);
			}
			catch (Exception e3) {
				throw new IOException("DicomFile.convertPaletteColor: setRGB[" + j + "," + this.dimension[0] + "," + this.dimension[1] + "," + rgbPixels.length + "]=>" + e3);
			}
			regionOfInterest += this.dimension[0] * this.dimension[1];
		}
	}
	
	private boolean allZero(final int[] data) {
		try {
			int i = 0;
			while (data[i++] == 0) {}
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}
	
	private boolean allHiZero(final int[] data) {
		try {
			int i = 0;
			while ((data[i++] & 0xFF00) == 0x0) {}
			return false;
		}
		catch (Exception e) {
			return true;
		}
	}
	
	public boolean isAcrNema() {
		final String ver = this.getString("[0x0008][0x0010]", "").toUpperCase(NCaseUI.getSystemLocale());
		return ver.indexOf("ACR") >= 0 && ver.indexOf("NEMA") > 0;
	}
	
	public void flush() throws IOException {
		if (this.path == null) {
			throw new IOException("DicomFile.flush: null path");
		}
		this.flush(this.path.endsWith(".gz") || this.path.endsWith(".gz.edited"));
	}
	
	public void flush(final boolean compress) throws IOException {
		if (this.path == null) {
			throw new IOException("DicomFile.flush: null path");
		}
		final byte[] infos = this.serializeIOD();
		if (compress) {
			new File(this.path).delete();
			final OutputStream fos = new GZIPOutputStream(new FileOutputStream(this.path));
			try {
				fos.write(infos);
				fos.flush();
			}
			finally {
				try {
					fos.close();
				}
				catch (Exception ex) {}
			}
		}
		else {
			final RandomAccessFile raf = new RandomAccessFile(this.path, "rw");
			raf.write(infos);
			raf.setLength(infos.length);
			try {
				raf.close();
			}
			catch (Exception ex2) {}
		}
	}
	
	protected byte[] addSequence(final String prefix, final Vector vec) {
		return this.makeSequence(prefix, vec, true);
	}
	
	protected byte[] makeSequence(final String prefix, final Vector vec, final boolean addToThis) {
		this.setUnlimitedSequences(true);
		int len = 0;
		for (int i = 0; i < vec.size(); ++i) {
			final Dicomizable ment = (Dicomizable)vec.elementAt(i);
			final String[] tags = ment.getDicomTags();
			final Object[] values = ment.getDicomValues();
			for (int j = 0; j < tags.length; ++j) {
				int vlen = 0;
				if (values[j] instanceof String) {
					vlen = ((String)values[j]).getBytes().length;
					if ((vlen & 0x1) == 0x1) {
						++vlen;
					}
				}
				else if (values[j] instanceof byte[]) {
					vlen = ((byte[])values[j]).length;
				}
				else {
					System.out.println("DicomFile:addSequence not designed for this attribute " + values[j]);
				}
				len += 8 + vlen;
			}
			len += 16;
		}
		len += 8;
		final byte[] data = new byte[len];
		int idx = 0;
		for (int i = 0; i < vec.size(); ++i) {
			final Dicomizable ment = (Dicomizable)vec.elementAt(i);
			final String startItem = "[0xfffe][0xe000]";
			final int group = MessageItem.getGroup(startItem);
			data[idx++] = (byte)(group & 0xFF);
			data[idx++] = (byte)(group >> 8 & 0xFF);
			final int tag = MessageItem.getTag(startItem);
			data[idx++] = (byte)(tag & 0xFF);
			data[idx++] = (byte)(tag >> 8 & 0xFF);
			data[idx++] = -1;
			data[idx++] = -1;
			data[idx++] = -1;
			data[idx++] = -1;
			final String[] tags = ment.getDicomTags();
			final Object[] values = ment.getDicomValues();
			for (int j = 0; j < tags.length; ++j) {
				final String attrTag = tags[j];
				final int attrGroup = MessageItem.getGroup(attrTag);
				data[idx++] = (byte)(attrGroup & 0xFF);
				data[idx++] = (byte)(attrGroup >> 8 & 0xFF);
				final int element = MessageItem.getTag(attrTag);
				data[idx++] = (byte)(element & 0xFF);
				data[idx++] = (byte)(element >> 8 & 0xFF);
				int attrLength = 0;
				byte[] vData = null;
				if (values[j] instanceof String) {
					attrLength = ((String)values[j]).getBytes().length;
					if ((attrLength & 0x1) == 0x1) {
						++attrLength;
						if (DicomDict.isUniqueID(attrTag)) {
							vData = (((String)values[j]) + "\u0000").getBytes();
						}
						else {
							vData = (((String)values[j]) + " ").getBytes();
						}
					}
					else {
						vData = ((String)values[j]).getBytes();
					}
				}
				else if (values[j] instanceof byte[]) {
					vData = (byte[])values[j];
					attrLength = vData.length;
				}
				else {
					vData = new byte[0];
				}
				data[idx++] = (byte)(attrLength & 0xFF);
				data[idx++] = (byte)(attrLength >> 8 & 0xFF);
				data[idx++] = (byte)(attrLength >> 16 & 0xFF);
				data[idx++] = (byte)(attrLength >> 24 & 0xFF);
				System.arraycopy(vData, 0, data, idx, vData.length);
				idx += attrLength;
				if (addToThis) {
					final String nxtGrp = prefix + "[" + i + "].";
					this.put(nxtGrp + attrTag, values[j]);
				}
			}
			final String endItem = "[0xfffe][0xe00d]";
			final int endItemGroup = MessageItem.getGroup(endItem);
			data[idx++] = (byte)(endItemGroup & 0xFF);
			data[idx++] = (byte)(endItemGroup >> 8 & 0xFF);
			final int endItemElement = MessageItem.getTag(endItem);
			data[idx++] = (byte)(endItemElement & 0xFF);
			data[idx++] = (byte)(endItemElement >> 8 & 0xFF);
			data[idx] = 0;
			idx += 4;
		}
		final String endSequence = "[0xfffe][0xe0dd]";
		final int endSequenceGroup = MessageItem.getGroup(endSequence);
		data[idx++] = (byte)(endSequenceGroup & 0xFF);
		data[idx++] = (byte)(endSequenceGroup >> 8 & 0xFF);
		final int endSequenceElement = MessageItem.getTag(endSequence);
		data[idx++] = (byte)(endSequenceElement & 0xFF);
		data[idx++] = (byte)(endSequenceElement >> 8 & 0xFF);
		data[idx++] = 0;
		if (addToThis) {
			this.put(prefix, data);
		}
		return data;
	}
	
	protected String getSopClass() {
		String sop = "1.2.840.10008.5.1.4.1.1.20";
		try {
			sop = this.IOD.getString("[0x0008][0x0016]", sop).trim();
		}
		catch (Exception ex) {
			sop = this.getString("[0x0008][0x0016]", sop);
		}
		return sop;
	}
	
	protected boolean unobfuscate(final MessageItem MsgItem) {
		final Object obj = this.get("[0x0007][0x0005]");
		if (obj != null) {
			try {
				final byte[] exp = (byte[])obj;
				final MessageItem expObfItem = new MessageItem(exp, 0, true, false, false, false);
				expObfItem.writeKVPs(MsgItem);
				return true;
			}
			catch (Exception e) {
				NCaseUI.trace("DicomHdr", "unobfuscate failed:" + e, 3);
				return false;
			}
		}
		return false;
	}
	
	protected boolean getImageDataIncluded() {
		return true;
	}
}
