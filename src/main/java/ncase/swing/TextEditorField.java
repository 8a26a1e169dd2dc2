/*
 * Text field whose document refuses any insert that would push the text past a character limit.
 * The limit lives in the field and is copied into the document by setMaxChars, which must run
 * after construction.
 */
package ncase.swing;

import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;
import javax.swing.text.PlainDocument;

public class TextEditorField extends JTextField implements HeaderEditorComponent {
  
  private int maxCharLength = 128;
  private RestrictedLengthDocument rld;
  
  public TextEditorField(int width, int maxChar) {
    super(width);
    setToolTipText(new StringBuffer().append("Maximum Length ").append(maxChar).toString());
    // createDefaultModel runs inside the JTextField constructor, before this class's field
    // initialisers, so the document starts with a limit of 0 until this call pushes in the real
    // one.
    setMaxChars(maxChar);
  }
  
  public void setMaxChars(int max) {
    this.maxCharLength = max;
    if (null != rld) rld.maxChars = max;
  }
  
  public boolean isValid() {
    return true;
  }
  
  /**
   * To make things easier, just return the contents of the text field
   */
   
  public String getDisplayedItem() {
    return getText();
  }
  
  protected Document createDefaultModel() {
    rld = new RestrictedLengthDocument(this, maxCharLength);
    return rld;
  }
  
  private static class RestrictedLengthDocument extends PlainDocument {
    int maxChars;
    private final TextEditorField editor;
    
    private RestrictedLengthDocument(TextEditorField editor, int maxChars) {
      this.editor = editor;
      this.maxChars = maxChars;
    }
    
    public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
      if (str == null) return;
      // The end offset minus one is the current text length. With a limit of 5 and "abc" present,
      // inserting "xyz" gives 6, so the whole insert is dropped, not truncated.
      if ((getEndPosition().getOffset()-1+str.length()) > maxChars) return;
      super.insertString(offs, str, a);
    }
    
  }
  
}
