/*
 * Reads a Micas header through the Hdr base class, then adds DICOM-style keys derived from the
 * Micas values. As each raw key/value pair arrives, addRawKVP stores it under its own key and also
 * under the equivalent key from micasDict. After the base load, loadMicas turns those stored
 * values into pixel format, image type, date, time, name and modality entries. The byte-array load
 * logs failures instead of throwing them.
 */
package ncase.util;

import java.io.IOException;

import ncase.ftp.FTPClient;

public class MicasHdr extends Hdr
{
	/**
	 * Lookups compare exactly against a lowercased key, so the Micas keys here must stay
	 * lowercase. The targets "number of bytes per pixel" and "type of data" are internal keys,
	 * later read by determineTransferSyntax and determineImageType.
	 */
	private final static String micasDict[][] =
	{
		/* Key (micas hdr)        Equivalent Dicom Hdr */
		{ "annotation",           "[0x0008][0x103e]" },
		{ "label",                "[0x0054][0x0400]" },
		{ "size of dimension[0]", "[0x0028][0x0008]" },
		{ "size of dimension[1]", "[0x0028][0x0010]" },
		{ "size of dimension[2]", "[0x0028][0x0011]" },
		{ "bytes per pixel",      "number of bytes per pixel" },
		{ "hosp number",          "[0x0010][0x0020]" },
		{ "sex",                  "[0x0010][0x0040]" },
		{ "status",               "[0x0018][0x5020]" },
		{ "start angle",          "[0x0054][0x0200]" },
		{ "study id",             "[0x0020][0x0010]" },
		{ "original host",        "[0x0008][0x1010]" },
		{ "type",                 "type of data" },
	};

	public MicasHdr() { super(); }

	public MicasHdr(String fileName) throws IOException
		{ super(fileName,null,null); }

	public MicasHdr(FTPClient fc, String fileName) throws IOException
		{ super(fc,fileName); }

	public MicasHdr(String fileName, String indexName, String hdrName) throws IOException
		{ super(fileName,indexName,hdrName); }

	public void addRawKVP(String key, String value)
	{
		// A null value stores nothing, not even under the raw key.
		if (value == null) return;

		String val = value.trim();

		put(key,val);

		// The raw key keeps its case, but the lookup uses it lowercased, so "Bytes Per Pixel" is
		// also stored as "number of bytes per pixel".
		String dicomhdr = getDicomEquiv(key.toLowerCase(NCaseUI.getSystemLocale()));
		if (dicomhdr != null) put(dicomhdr,val);
	}

	protected String getDicomEquiv(String key)
	{
		// Linear scan that returns the first match, or null when the key is not in the table.
		for (int i=0; i<micasDict.length; i++) {
			if (micasDict[i][0].equals(key)) return micasDict[i][1];
		}
		return null;
	}

	public void load(String fileName) throws IOException
	{
		super.load(fileName);
		loadMicas();
	}

	public void load(byte[] hdrBytes)
	{
		super.load(hdrBytes);
		// Unlike the file-name load, failures here are only traced, so the header may be left
		// partly converted.
		try {
			loadMicas();
		}
		catch (Exception ioe) {
			NCaseUI.trace("MicasHdr","load:"+ioe,2);
		}
	}

	public void loadMicas() throws IOException
	{
		determineImageType();
		determineTransferSyntax();

		String value = getString("study date");
		if (value != null) {
			String dicomdate = ncase.util.NCaseUI.getNormalizedDate(value,null);
			// Study dates are written to the three date keys only when the normalized result
			// passes validation.
			if (ncase.util.NCaseUI.isNormalizedDate(dicomdate)) {
				put("[0x0008][0x0020]",dicomdate);
				put("[0x0008][0x0021]",dicomdate);
				put("[0x0008][0x0023]",dicomdate);
			}
		}

		value = getString("first name");
		if (value != null)
		{
			// Commas in the first name become spaces, and a missing last name defaults to "", so
			// "John," with no last name gives "John^".
			value = value.replace(',',' ');
			value = value.trim();
			value = value + "^" + getString("last name","");
			put("[0x0010][0x0010]",value);
		}

		value = getString("time started");
		if (value != null) {
			put("[0x0008][0x0030]", ncase.util.NCaseUI.getNormalizedTime(value) );
			put("[0x0008][0x0031]", ncase.util.NCaseUI.getNormalizedTime(value) );
			put("[0x0008][0x0033]", ncase.util.NCaseUI.getNormalizedTime(value) );
		}

		value = getString("d.o.b");
		if (value != null) {
			put("[0x0010][0x0030]", ncase.util.NCaseUI.getNormalizedDate(value,null));
		}

		value = getString("date of file");
		if (value != null) {
			put("[0x0100][0x0420]", ncase.util.NCaseUI.getNormalizedDate(value,null));
			put("[0x0100][0x0424]", "Date of Micas File");
		}

		put("[0x0008][0x0060]","NM");

		double px = getPixelSize();
		if (px > 0) put("pixel size",""+px);
	}

	private int determineImageType()
	{
		// Stays 0 for an unrecognised type, and "image type" is then stored as "0". A missing type
		// returns before anything is stored.
		int type = 0;

		String micType = getString("type of data");
		if (micType == null) return type;

		if ("axial".equalsIgnoreCase(micType))            type = 5;
		else if ("planar".equalsIgnoreCase(micType))      type = 4;
		else if ("gated axial".equalsIgnoreCase(micType)) type = 9;
		else if ("gated planar".equalsIgnoreCase(micType)) type = 8;
		else if ("gated".equalsIgnoreCase(micType))       type = 3;
		else if ("dynamic".equalsIgnoreCase(micType))     type = 1;
		else if ("whole body".equalsIgnoreCase(micType))  type = 11;
		else if ("wholebody".equalsIgnoreCase(micType)) type = 11;

		put("image type",""+type);

		return type;
	}

	private void determineTransferSyntax() throws IOException
	{
		int bytesPerPix = getInteger("number of bytes per pixel");
		// A zero or negative byte count skips every pixel-format key.
		if (bytesPerPix <= 0) return;

		// For example, 2 bytes per pixel gives 16 allocated and stored bits and a high bit of 15.
		int w = 8 * bytesPerPix;

		int pixRep = 0;
		put("[0x0028][0x0004]","MONOCHROME2");
		put("[0x0028][0x0002]","1");
		put("[0x0028][0x0103]",""+pixRep);
		put("[0x0028][0x0101]",""+w);
		put("[0x0028][0x0100]",""+w);
		if (w > 0) put("[0x0028][0x0102]",""+(w-1));
	}

	private double getPixelSize()
	{
		return 0;
	}
}
