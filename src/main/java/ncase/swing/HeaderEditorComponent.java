package ncase.swing;

/**
 * A field of the DICOM header editor.
 */
public interface HeaderEditorComponent
{
	public String getDisplayedItem();

	public boolean isValid();

	public String getText();

	public void setText(String text);

	public void setBounds(int x, int y, int w, int h);
}
