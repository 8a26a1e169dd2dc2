/*
 * Builds the study row layout from fixed character ranges, pads sample values into a row, and
 * reads and replaces fields by name, ignoring case.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ListFieldsTest
{
    /** DicomListModel's study root layout (studyRootNames / studyRootFields). */
    static final String[] NAMES = { "Patient Name", "Patient ID", "Study ID", "Accession Number", "Study Date",
        "Sex", "DOB", "Study UID", "Modalities", "Source", "AEs", "Procedure", "Study Description",
        "Study Status", "Study Time", "Path" };
    /**
     * Each range is inclusive, so 0,29 is 30 characters wide, and the last range ends at 638,
     * which gives the 639-character row.
     */
    static final String[] SPECS = { "0,29", "30,51", "52,71", "72,91", "92,101", "102,105", "106,116",
        "117,216", "217,236", "237,286", "287,326", "327,346", "347,410", "411,426", "427,438", "439,638" };

    @Test
    void studyRowIsReadAndChangedByFieldName()
    {
        ListFields lf = new ListFields();
        String row = "";
        for (int i = 0; i < NAMES.length; i++) {
            ListField f = new ListField(SPECS[i], i);
            f.setName(NAMES[i]);
            lf.addField(f);
            row += ListFields.padField(NAMES[i].equals("Patient Name") ? "Doe^John" : "v" + i, lf.getFieldWidth(i));
        }
        assertEquals(639, row.length());
        // An index past the last field has no positive width.
        assertTrue(lf.getFieldWidth(NAMES.length) <= 0);
        assertEquals("Doe^John", lf.getFieldValue(row, "patient name").trim());
        assertEquals("v15", lf.getFieldValue(row, "Path").trim());
        assertNull(lf.getFieldValue(row, "No Such Field"));

        String changed = lf.setFieldValue(row, "Study Date", "20240102");
        // Replacing a value keeps the row length and leaves the fields before and after it
        // unchanged.
        assertEquals(row.length(), changed.length());
        assertEquals("20240102", lf.getFieldValue(changed, "Study Date").trim());
        assertEquals("v3", lf.getFieldValue(changed, "Accession Number").trim());
        assertEquals("v5", lf.getFieldValue(changed, "Sex").trim());
        // The identifier is the Study UID field, index 7 holding v7, followed by a slash.
        assertEquals("v7/", lf.getIdentifier(changed));
        // padField cuts a value longer than the width.
        assertEquals("ab", ListFields.padField("abc", 2));
    }
}
