/*
 * Accepts directories, and files whose text after the last dot matches one of the added
 * extensions, ignoring case. Files with no dot are rejected.
 */
package ncase.swing;

import java.io.File;
import java.util.Vector;

import javax.swing.filechooser.FileFilter;

/** File chooser filter accepting directories and files with one of the given extensions. */
public class ImageFileFilter extends FileFilter {
    private Vector extensions = new Vector();
    private String description = "";

    public void addExtension(String ext) {
        extensions.addElement(ext.toLowerCase());
    }

    public void setDescription(String d) {
        description = d;
    }

    public String getDescription() {
        return description;
    }

    public boolean accept(File f) {
        if (f.isDirectory()) return true;
        String n = f.getName();
        int dot = n.lastIndexOf('.');
        // "scan.DCM" is checked as "dcm"; for "a.tar.gz" only "gz" counts, and a name ending in a
        // dot is checked against the empty extension.
        return dot >= 0 && extensions.contains(n.substring(dot + 1).toLowerCase());
    }
}
