package ncase.util;

import java.awt.Image;
import java.io.File;
import java.net.InetAddress;
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * A DICOM file that contains <b>Usually</b> one frame which has been read 
 * from a non-DICOM <CODE>DataFile</CODE>, such as JPEG.
 * The SOPClassUIS is set to 1.2.840.10008.5.1.4.1.1.7.
 */
public class SecondaryCaptureFile extends DicomFile {
	/**
	 * Items accumulate in the order they are added, with no duplicate check, and each add passes
	 * the whole list to addSequence.
	 */
	private Vector referencedStudyItems = new Vector();
	private Vector referencedImageItems = new Vector();
	private Vector sourceImageItems = new Vector();

	/**
	 * construct an empty Secondary Capture object.
	 */
	public SecondaryCaptureFile() {
		super();
		// Runs after super so tags the superclass already set are kept; most defaults below are
		// written only where a tag is still null.
		addSecondaryCaptureIODs();
	}

	/**
	 * Construct a Secondary Capture object from an image, in the context of
	 * a DicomFile.
	 * The SOPClassUIS is set to 1.2.840.10008.5.1.4.1.1.7
	 */
	public SecondaryCaptureFile(Image img, Hdr hdr) {
		super(img, hdr);
		addSecondaryCaptureIODs();
	}

	/**
	 * Construct a Secondary Capture object from an image, in the context of
	 * a DicomFile.
	 * The SOPClassUIS is set to 1.2.840.10008.5.1.4.1.1.7
	 */
	public SecondaryCaptureFile(Image img) {
		this(img, null);
	}

	/**
	 * Construct a Secondary Capture object from a DataFile, in the context of
	 * a DicomFile.
	 * The SOPClassUIS is set to 1.2.840.10008.5.1.4.1.1.7
	 */
	public SecondaryCaptureFile(DataFile df) {
		super(df);
		addSecondaryCaptureIODs();
		// The name-derived defaults need a path; without one, these tags stay as
		// addSecondaryCaptureIODs left them.
		if (df.path != null) {
			// Any exception silently abandons the remaining steps.
			try {
				File f = new File(df.path);

				// missing PatientsName, probably because the file has no TAG
				String v = getString("[0x0010][0x0010]"); 
				// Blank is tested as well as null because addSecondaryCaptureIODs has already
				// stored an empty value for a missing name.
				if ((v == null) || (v.trim().length() < 1)) {
					put("[0x0010][0x0010]", f.getName());
				}
				
				// missing Study ID, probably because the file has no TAG
				v = getString("[0x0020][0x0010]"); 
				if ((v == null) || (v.trim().length() < 1)) {
					put("[0x0020][0x0010]", f.getAbsoluteFile().getParentFile().getName());
				}

				// missing PatientId, probably because the file has no TAG
				String p = f.getAbsolutePath();
				v = getString("[0x0010][0x0020]"); 
				if ((v == null) || (v.trim().length() < 1)) {
					// hashCode may be negative; '-' becomes '0' so the id holds digits only, e.g.
					// -4821 gives 04821.
					put("[0x0010][0x0020]",
						Integer.toString(p.hashCode()).replace('-', '0')
					);
				}

				put("[0x0088][0x0130]", p);
				long lm = f.lastModified();
				// Forms root.hash.lastModified, e.g. hash -42 and lastModified 1000 give
				// root.042.1000; lastModified is 0 when the file cannot be read.
				String vid = DicomDict.getCompanyUID()+"."+
						Integer.toString(p.hashCode()).replace('-', '0')+"."+
						Long.toString(lm);
				put("[0x0088][0x0140]", vid);

				// Only a null date counts as missing; the time is written with it, and both come
				// from the file's modification time.
				v = getString("[0x0008][0x0022]");
				if (v == null) {
					put("[0x0008][0x0022]", NCaseUI.getNormalizedDate(new Date(lm)));
					put("[0x0008][0x0032]", NCaseUI.getNormalizedTime(new Date(lm)));
				}

			} catch (Exception ec) {
			}
		}
	}
	
	/**
	 * Create a Secondary Capture DICOM object with one image of size
	 * inWidth by inHeight.
	 */
	public SecondaryCaptureFile(int inWidth,
	                            int inHeight) {
        super(inWidth, inHeight);
        addSecondaryCaptureIODs();
	}
	
	/**
	 * set the prefix for all UID values written to the DICOM file.
	 */
	public void setUIDRoot(String uidRoot) {
		// Each replaceUIDRoot call also sets 0x0008,0x0014 to the new root. These three tags are
		// present because every constructor runs addSecondaryCaptureIODs.
		put("[0x0008][0x0018]",
			replaceUIDRoot(getString("[0x0008][0x0018]"), uidRoot));
		put("[0x0020][0x000e]",
			replaceUIDRoot(getString("[0x0020][0x000e]"), uidRoot));
		put("[0x0020][0x000d]",
			replaceUIDRoot(getString("[0x0020][0x000d]"), uidRoot));

		// Only the DataFile constructor with a path sets this tag, so it may be absent.
		String vid = getString("[0x0088][0x0140]");
		if (vid != null) {
			put("[0x0088][0x0140]",
				replaceUIDRoot(vid, uidRoot));
		}
	}
	
	/**
	 * add a Referenced Study Item.
	 */
	public void addReferencedStudyItem(String classUID,
	                                   String instanceUID) {
		addReferencedStudyItem(
				new ReferencedStudy(classUID, instanceUID));
	}

	/**
	 * add a Referenced Study Item.
	 */
	public void addReferencedStudyItem(ReferencedStudy item) {
		referencedStudyItems.addElement(item);
		addReferencedStudySequence();
	}

	/**
	 * add a Referenced Image Item.
	 */
	public void addReferencedImageItem(String classUID,
	                                   String instanceUID,
		                               int instanceNumber) {
		addReferencedImageItem(
				new ReferencedImage(classUID, instanceUID, instanceNumber));
	}

	/**
	 * add a Referenced Image Item.
	 */
	public void addReferencedImageItem(String classUID,
	                                   String instanceUID) {
		addReferencedImageItem(
				new ReferencedImage(classUID, instanceUID, 1));
	}

	/**
	 * add a Referenced Image Item.
	 */
	public void addReferencedImageItem(ReferencedImage item) {
		referencedImageItems.addElement(item);
		addReferencedImageSequence();
	}

	/**
	 * add a Source Image Item.
	 */
	public void addSourceImageItem(String classUID,
	                               String instanceUID,
		                           int instanceNumber) {
		addSourceImageItem(new ReferencedSourceImage(
				classUID, instanceUID, instanceNumber));
	}

	/**
	 * add a Source Image Item.
	 */
	public void addSourceImageItem(String classUID,
	                               String instanceUID) {
		addSourceImageItem(
				new ReferencedSourceImage(classUID, instanceUID, 1));
	}

	/**
	 * add a Source Image Item.
	 */
	public void addSourceImageItem(ReferencedSourceImage item) {
		sourceImageItems.addElement(item);
		addSourceImageSequence();
	}

	/**
	 * Tags set unconditionally here override values from the source; the others are filled only
	 * where null. A single Calendar snapshot gives all dates and times the same instant.
	 */
	protected void addSecondaryCaptureIODs() {
		put("[0x0008][0x0016]", "1.2.840.10008.5.1.4.1.1.7");
		if (getString("[0x0008][0x0018]") == null) { 
			put("[0x0008][0x0018]", DicomDict.uniqueInstanceID(this));
		}
		put("[0x0008][0x0005]", "ISO_IR 100");
		put("[0x0008][0x0014]", DicomDict.getCompanyUID());
		Calendar calendar = Calendar.getInstance();
		put("[0x0008][0x0012]", NCaseUI.getNormalizedDate(calendar.getTime()));
		put("[0x0008][0x0013]", NCaseUI.getNormalizedTime(calendar.getTime()));

		// patient module
		if (getString("[0x0010][0x0010]") == null) {
			put("[0x0010][0x0010]", "");	
		}
		if (getString("[0x0010][0x0020]") == null) {
			put("[0x0010][0x0020]", "");	
		}
		if (getString("[0x0010][0x0030]") == null) {
			put("[0x0010][0x0030]", "");	
		}
		if (getString("[0x0010][0x0040]") == null) {
			put("[0x0010][0x0040]", "");	
		}

		// study module
		if (getString("[0x0020][0x000d]") == null) {
			put("[0x0020][0x000d]", DicomDict.uniqueInstanceID(this));	
		}
		if (getString("[0x0008][0x0020]") == null) {
			put("[0x0008][0x0020]", NCaseUI.getNormalizedDate(calendar.getTime()));	
		}
		if (getString("[0x0008][0x0030]") == null) {
			put("[0x0008][0x0030]", NCaseUI.getNormalizedTime(calendar.getTime()));	
		}

		if (getString("[0x0008][0x0090]") == null) {
			put("[0x0008][0x0090]", "");	
		}
		if (getString("[0x0020][0x0010]") == null) {
			put("[0x0020][0x0010]", "");	
		}
		if (getString("[0x0008][0x0050]") == null) {
			put("[0x0008][0x0050]", "");	
		}

		// series module
		put("[0x0008][0x0060]", "OT");
		if (getString("[0x0020][0x000e]") == null) {
			put("[0x0020][0x000e]", DicomDict.uniqueInstanceID(this));	
		}
		if (getString("[0x0020][0x0011]") == null) {
			put("[0x0020][0x0011]", "1");	
		}
		if (getString("[0x0008][0x103e]") == null) {
			put("[0x0008][0x103e]", "File Import");	
		}

		// equipment module
		if (getString("[0x0008][0x1010]") == null) {
			// A failed host lookup leaves the station name unset.
			try {
				String osStation = java.net.InetAddress.getLocalHost().toString();
				// InetAddress.toString() is hostname/address, so keep the host name; index 0 means
				// there is no host name, and the whole string stays.
				int index = osStation.indexOf("/");
				if (index > 0) {
					osStation = osStation.substring(0, index);
				}
				put("[0x0008][0x1010]", osStation);	
			} catch (Exception ew) {
			}
		}

		// image module
		if (getString("[0x0020][0x0013]") == null) {
			put("[0x0020][0x0013]", "1");	
		}
		// The backslash separates DICOM values, giving two values: DERIVED and SECONDARY.
		put("[0x0008][0x0008]", "DERIVED\\SECONDARY");
		put("[0x0008][0x0064]", "WSD"); // Workstation

		// Secondary Capture device
		put("[0x0018][0x1016]", "Sample Vendor Inc.");
		put("[0x0018][0x1018]", "DEX497");
		put("[0x0018][0x1019]", "4.9.7");
		put("[0x0018][0x1012]", NCaseUI.getNormalizedDate(calendar.getTime()));	
		put("[0x0018][0x1014]", NCaseUI.getNormalizedTime(calendar.getTime()));	
	}

	/**
	 * Also sets 0x0008,0x0014 to newPrefix; uid must be non-null.
	 */
	private String replaceUIDRoot(String uid,
	                              String newPrefix) {
		put("[0x0008][0x0014]", newPrefix);
		int newLen = newPrefix.length();

		// Strips the company root and the dot after it, so only the suffix is re-rooted.
		if (uid.startsWith(DicomDict.getCompanyUID())) {
			uid = uid.substring(DicomDict.getCompanyUID().length()+1);
		}

		// if it's too long, then truncate the uid
		int newLenUid = newLen + uid.length() + 1;
		// DICOM UIDs are limited to 64 characters. With newLen 20 and a 50-character uid, 7
		// leading characters are dropped, and prefix, dot and rest make exactly 64.
		if (newLenUid > 64) {
			uid = uid.substring(newLen+uid.length() - 63);
			if (uid.startsWith(".")) {    // drop a leading separator
				uid = uid.substring(1);
			}
		}

		uid = newPrefix+"."+uid;
		return uid;
	}
	
	private void addReferencedStudySequence() {
		addSequence("[0x0008][0x1110]", referencedStudyItems);
	}

	private void addReferencedImageSequence() {
		addSequence("[0x0008][0x1140]", referencedImageItems);
	}

	private void addSourceImageSequence() {
		addSequence("[0x0008][0x2112]", sourceImageItems);
	}

	/**
	 * overide to avoid data being loaded.
	 */
	public Object loadData() {
		// Returns the image already held; nothing is read.
		return data;
	}

	/**
	 * overide to avoid data being loaded.
	 */
	public Object loadData(DataFileListener listener) {
		return data;
	}
}
