/*
 * Checks BasicListModel on three fixed-width rows whose fields are given as character ranges. It
 * covers wildcard matching with grep, sorting by a field with setOrder, and filtering by DICOM tag
 * keys with filterResults.
 */
package ncase.swing;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;
import java.util.List;

import org.junit.jupiter.api.Test;

import ncase.util.ListFields;

class BasicListModelTest {
    static BasicListModel list() {
        BasicListModel l = new BasicListModel();
        // Ranges include both ends: "0,9" is the 10-character name, "10,17" the 8-digit date,
        // "18,21" the 4-character right-aligned number. That makes each row 22 characters long.
        l.initFields(new String[] { "0,9", "10,17", "18,21" }, new String[] { "Patient Name", "Study Date", "Image Number" });
        for (String row : new String[] { "SMITH     20200115  10", "JONES     20210610   9", "ADAMS     20190101 100" })
            l.addFixedElement(row);
        return l;
    }

    static List<String> names(BasicListModel l) {
        String[] n = new String[l.size()];
        for (int i = 0; i < n.length; i++)
            n[i] = l.getFieldValue((String) l.getElementAt(i), "Patient Name").trim();
        return List.of(n);
    }

    @Test
    void wildcardMatchesTheWholeText() {
        // "?" stands for exactly one character, and the pattern must cover the whole text. So
        // "1.2.3" fails on "1.2.34", and "a?b" fails on "ab".
        assertTrue(BasicListModel.grep("1.2.34", "1.2.3?"));
        assertTrue(BasicListModel.grep("smith^john", "smi*n"));
        assertFalse(BasicListModel.grep("1.2.34", "1.2.3"));
        assertFalse(BasicListModel.grep("ab", "a?b"));
    }

    @Test
    void ordersAndFiltersRowsByFieldOrTag() {
        BasicListModel l = list();
        l.setOrder("Image Number", 5);
        // Image numbers 9, 10 and 100 give this order.
        assertEquals(List.of("JONES", "SMITH", "ADAMS"), names(l));
        l.setOrder("Study Date", 1);
        assertEquals(List.of("ADAMS", "SMITH", "JONES"), names(l));
        l.setOrder("Patient Name", 3);
        assertEquals(List.of("ADAMS", "JONES", "SMITH"), names(l));
        Hashtable p = new Hashtable();
        // The date range keeps SMITH and JONES; "*s" keeps only names ending in s. Both filters
        // apply together, which leaves JONES.
        p.put("[0x0008][0x0020]", "20200101-20211231");
        p.put("[0x0010][0x0010]", "*s");
        l.setParameters(p);
        l.filterResults();
        assertEquals(List.of("JONES"), names(l));
    }
}
