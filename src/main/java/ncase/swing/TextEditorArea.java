package ncase.swing;

import javax.swing.JTextArea;

/**
 * Multi-line field of the header editor; any text is valid.
 */
public class TextEditorArea extends JTextArea implements HeaderEditorComponent {
  public TextEditorArea(int cols, int rows) {
    super(rows, cols);
  }

  public boolean isValid() {
    return true;
  }

  public String getDisplayedItem() {
    return getText();
  }
}
