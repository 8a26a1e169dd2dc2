package ncase.util;

/**
 * A DataFile holding text (reports, error messages shown in place of an image).
 */
public class TextFile extends DataFile {

    public TextFile() {
        super(TEXT_FILE);
    }

    public void setText(String text) {
        setData(text);
    }
}
