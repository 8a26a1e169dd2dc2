package ncase.swing;

import javax.swing.JOptionPane;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

/**
 * A DateField to use in file header Editing.
 * Makes sure that the user enters a valid date before a parent can update...
 */
public class DateField extends JTextField implements HeaderEditorComponent {
	private String dateLabel;
	private String thisValidation;
	/** 
	 * Creates a new DateField object.
	 */	
	public DateField() {
		dateLabel = "";		
	}

	/** 
	 * Creates a new DateField object
	 */
	public DateField(String dateLabel, String validation) {		
		// Prefixes the warning message shown when validation fails.
		this.dateLabel = new String(dateLabel+" : ");
		thisValidation = validation;
	}

	/**
	 * Shows the formatted date while getText returns the normalized one, so setText followed by
	 * getText converts between the two forms.
	 */
	public void setText(String text) {
		super.setText(NCaseUI.getFormattedDate(text));
	}

	/**
	 * Get the date in normalized form.
	 */
	public String getText() {
		return NCaseUI.getNormalizedDate(super.getText(),null);
	}

	/**
	 * @see ncase.swing.HeaderEditorComponent#getDisplayedItem()
	 */
	public String getDisplayedItem() {
		return getText();
	}
	
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x,y,width,height);		
	}

	/**
	 * With no validation string everything passes, and "DATE" also accepts blank text. Any other
	 * failure opens a modal warning and returns false. AWT's layout check, under the tree lock,
	 * gets Component's answer.
	 */
	public boolean isValid() {
		if (Thread.holdsLock(getTreeLock())) return super.isValid();
		String text = getDocument() == null ? "" : super.getText();
		String nDate = "";
		
		if (thisValidation == null || thisValidation.equals("")) // no ValidationRequested....
		{
			return true;
		}
		else if ((thisValidation.equals("DATE")) && (text.trim().equals(""))) // allow empty string....
		{
			return true;
		}
		// Text is read with the ddMMyyyy pattern, and the result must pass isNormalizedDate.
		nDate = NCaseUI.getNormalizedDate(text,"ddMMyyyy",true);

		boolean dr = false;
		dr = NCaseUI.isNormalizedDate(nDate);
		
		if (dr)
		{
			return true;
		}
		else
		{
			Object[] options = {"OK"};
			
			JOptionPane.showOptionDialog(null,dateLabel+"Invalid Date Entered. Please Enter A Valid Date (e.g. '12 09 1959')"
											,	"Warning",
												JOptionPane.DEFAULT_OPTION,
												JOptionPane.WARNING_MESSAGE,
												null,
												options,
												options[0]);
			return false;
		}
	}

}
