package ncase.swing;

import javax.swing.JComboBox;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.JTextComponent;
import javax.swing.text.PlainDocument;

/**
 * Choice field of the header editor, optionally editable up to maxChars characters. Any value is
 * valid: the editor itself asks for a reason exactly when the patient ID or name changes.
 */
public class ComboBox extends JComboBox implements HeaderEditorComponent {
  private int maxChars;

  public ComboBox(String[] items, String validation, boolean editable, String name, int maxChars) {
    super(items);
    this.maxChars = maxChars;
    setEditable(editable);
    ((JTextComponent) getEditor().getEditorComponent()).setDocument(new PlainDocument() {
      public void insertString(int offs, String str, AttributeSet a) throws BadLocationException {
        if (str != null && getLength() + str.length() <= ComboBox.this.maxChars) super.insertString(offs, str, a);
      }
    });
  }

  public void setMaxChars(int max) {
    maxChars = max;
  }

  public String getText() {
    Object o = isEditable() ? getEditor().getItem() : getSelectedItem();
    return o == null ? "" : o.toString();
  }

  public void setText(String text) {
    setSelectedItem(text);
  }

  public String getDisplayedItem() {
    return getText();
  }

  /** Layout (which holds the tree lock) asks the component's state; the editor asks for validation. */
  public boolean isValid() {
    if (Thread.holdsLock(getTreeLock())) return super.isValid();
    return true;
  }
}
