package ncase.util;

import java.io.File;

/**
 * A PDF document in a file list: holds its path and name (label); reading it is left to a PDF
 * reader.
 */
public class PDFFile extends DataFile {

    public PDFFile(String path) {
        super(TEXT_FILE);
        this.path = path;
        put("label", new File(path).getName());
    }
}
