/*
 * Holds the static row tables that say which header tags each editor level shows and with what
 * kind of editor, plus a helper that splits '|'-separated choice lists. Each row is a String array
 * indexed by the column constants, and every cell, including widths and flags, is a string that
 * DicomEditor parses.
 */
package ncase.query;

import java.util.StringTokenizer;

public abstract class DicomEditorTable {
	/**
	 * Marks a row with no header tag: DicomEditor skips loading it and sends its text to
	 * StoreNoTagInfo.
	 */
	public static final String NO_TAG = "NO_TAG";
	/**
	 * Column indexes into each row. WIDTH is both the editor column count and the layout pixel
	 * width. HEIGHT is empty for single-line rows, and for TA rows gives both the row count and
	 * the pixel height. MAX_CHARS is parsed as an integer for T and C rows.
	 */
	public static final int TAG = 0;
	public static final int LABEL = 1;
	public static final int NAME = 2;
	public static final int WIDTH = 3;
	public static final int HEIGHT = 4;
	public static final int EDITOR_TYPE = 5;
	public static final int VALIDATION_TYPE = 6;
	public static final int VALUES = 7;
	public static final int EDITABLE = 8;
	public static final int MAX_CHARS = 9;

	/**
	 * The patient and study tables start with the same five patient rows, which checkPatientName
	 * looks up by tag.
	 */
	static String[][] PatientTable = { 
		{ "[0x0010][0x0020]", "Patient ID", "PatientID", "200"	,""	,"T","", "", "true","64"	},
		{ "[0x0010][0x0010]", "Patient Name", "PatientName", "200", "",  "T","", "", "true","64"	},
		{ "[0x0009][0x4001]", "Reason For This Edit","NameReason", "200", "",	"C","NOT EMPTY", "Imported|Initial Typing Error|Change To Married Name|Change By Deed Poll|Other", "true","64" },
		{ "[0x0010][0x0030]", "Patient Date Of Birth", "PatientDOB", "100",	"",	"DATE","DATE", "", "true", "24" },
		{ "[0x0010][0x0040]", "Patient Sex", "PatientSex","80", "", "C",  "", "M|F|O| ", "true", "6" } 
	};
	// array details: DicomTAg name, Label Name,Identifier Name, Number of Columns, Height, EditorType,
	// ValidationType,
	// values if combo box, Editable(true/false) MaxChars
	static String[][] StudyTable = { 
			{ "[0x0010][0x0020]", "Patient ID", "PatientID", "200", "", "T", "", "", "true","64" }, 
			{ "[0x0010][0x0010]", "Patient Name","PatientName", "200", "", "T", "", "", "true","64" },
			{ "[0x0009][0x4001]", "Reason For Editing Patient Details", "NameReason", "200", "", "C","NOT EMPTY", "Imported|Initial Typing Error|Change To Married Name|Change By Deed Poll|Other", "true", "64" }, 
			{ "[0x0010][0x0030]", "Patient Date Of Birth","PatientDOB", "100", "", "DATE", "DATE", "", "true", "24" },
			{ "[0x0010][0x0040]", "Patient Sex", "PatientSex","80", "", "C", "", "M|F|O| ", "true", "6" },
			{ "[0x0008][0x0050]", "Accession Number","AccessionNumber", "200", "", "T", "", "", "true", "32" },
			{ "[0x0020][0x0010]", "Study ID", "StudyID","200", "", "T", "", "", "true", "32" },
			{ "[0x0008][0x1030]", "Study Description","StudyDescription", "200", "", "T", "", "","true", "64" },
			{ "[0x0032][0x4000]", "Study Comments","StudyComments", "200", "100", "TA", "", "", "true", "200" } };
	static String[][] SeriesTable = { 
			{ "[0x0008][0x103e]", "Series Description","SeriesDescription", "200", "", "T", "", "", "true","64" },
			{ "[0x0018][0x0015]", "Body Part Examined","BodyPartExamined", "200", "", "T", "", "", "true","32" } };
	/**
	 * The image comments row leaves MAX_CHARS empty; TA rows never read that column.
	 */
	static String[][] ImageTable = { 
			{"[0x0054][0x0400]", "Image ID", "ImageID","200", "", "T","","","true", "64" },
			{"[0x0020][0x4000]","Image Comments", "ImageComments", "200", "100", "TA", "", "", "true", ""} };
	/**
	 * Splits on '|' and skips empty tokens. Example: "M|F|O| " gives four items, the last a single
	 * space, so a blank sex can be chosen.
	 */
	public static String[] getValuesArray(String s) {
		int i = 0;
		String tokenDelim = "|";
		StringTokenizer st = new StringTokenizer(s, tokenDelim);
		String[] tempArray = new String[st.countTokens()];

		while (st.hasMoreTokens()) {
			tempArray[i] = st.nextToken();
			++i;
		}
		return tempArray;
	}
}
