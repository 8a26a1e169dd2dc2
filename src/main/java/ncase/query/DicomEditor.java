/*
 * Builds a modal dialog for editing one level (patient, study, series or image) of a DICOM header
 * held in an Hdr. The constructor picks that level's row table from DicomEditorTable and creates
 * one label and one editor per row. It fills the editors from the header and sizes the window from
 * the table's widths and heights, and doLayout places every component by absolute coordinates. On
 * OK, each editor is validated, changed values go into a separate edited Hdr, and patient-identity
 * rules are checked before the dialog hides. Callers read the outcome through getEditResults,
 * edited and reasonForEdit.
 */
package ncase.query;

import java.awt.Component;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;
import javax.swing.border.Border;

import ncase.swing.ComboBox;
import ncase.swing.DateField;
import ncase.swing.HeaderEditorComponent;
import ncase.swing.TextEditorArea;
import ncase.swing.TextEditorField;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class DicomEditor extends JDialog implements ActionListener {

	/**
	 * Tags treated as patient-level by studyLevelInfoFound: ID, name, edit reason, date of birth
	 * and sex. Any other changed tag blocks an all-studies name change.
	 */
	private static String[] patientLevelTags = {"[0x0010][0x0020]","[0x0010][0x0010]","[0x0009][0x4001]","[0x0010][0x0030]", "[0x0010][0x0040]"};

	protected JButton oKBtn ;
	protected JButton cancelBtn ;
	protected JButton resetBtn ;
	/**
	 * Level codes accepted by the constructor and levelString.
	 */
	public static final int PATIENT_LEVEL = 1;
	public static final int STUDY_LEVEL = 2;
	public static final int SERIES_LEVEL = 3;
	public static final int IMAGE_LEVEL = 4;
	
	/**
	 * Pixel gap between rows, and the default height for rows whose table HEIGHT is empty.
	 */
	private final int ROW_SPACING = 15;
	private final int ROW_HEIGHT = 20;
	private final int BUTTON_HEIGHT = 60;
	
	/**
	 * Set by FieldEdited when a tagged field differs from the original header, cleared by
	 * populateData, and set or cleared by checkPatientName. OK only hides the dialog when it is
	 * true.
	 */
	public boolean edited = false;
	/**
	 * Set only from a row whose tag is NO_TAG and whose name is NameReason.
	 */
	public String reasonForEdit;
	public Hdr thisData;
	/**
	 * Holds only the values to write back: changed tagged fields, plus the patient fields and
	 * reason added by checkPatientName. Reset replaces it with a fresh Hdr.
	 */
	private Hdr editedHdr = new Hdr();
	int thisLevel;
	/**
	 * Row i of this table describes labelArray[i], editorArray[i] and, for TA rows,
	 * scrollArray[i].
	 */
	private String[][] thisLevelTable;
	private  JComponent[] labelArray;
	private JScrollPane[] scrollArray;
	private HeaderEditorComponent[] editorArray;
	/**
	 * Column widths measured from the labels' preferred widths and the table WIDTH values.
	 */
	private int labelColWidth = 0;
	private int editColWidth = 0;
	private JPanel buttonPanel;
	private JPanel topPanel;
	JPanel editorPanel;
	
	/**
	 * The editors must exist before populateData and AddEditors run. The column widths must be
	 * measured before setSize, which uses label width plus edit width plus 20.
	 */
	public DicomEditor(Frame mom,Hdr hdr,int level){
		super(mom,"Dicom Editor",true);
		thisData = hdr;
		thisLevel = level;
		setTitle("Dicom Editor - " + levelString());
		getContentPane().setLayout(null);
		//first define the array of editors
		//and populate the table, labels and scroll pane for this level
		//depends on level
		switch(thisLevel){
			case PATIENT_LEVEL:
				thisLevelTable = DicomEditorTable.PatientTable;
				break;
			case STUDY_LEVEL:
				thisLevelTable = DicomEditorTable.StudyTable;
				break;
			case SERIES_LEVEL:
				thisLevelTable = DicomEditorTable.SeriesTable;
				break;
			case IMAGE_LEVEL:
				thisLevelTable = DicomEditorTable.ImageTable;
				break;
			default:
				PopulateErrorMessage();
				break;
		}
		CreateEditorsFromTable();
		populateData();
		oKBtn = new JButton("OK");
		cancelBtn = new JButton("Cancel");
		resetBtn = new JButton("Reset");
		
		oKBtn.setActionCommand("ok");
		cancelBtn.setActionCommand("cancel");
		resetBtn.setActionCommand("reset");
		
		// add listeners
		oKBtn.addActionListener(this);
		cancelBtn.addActionListener(this);
		resetBtn.addActionListener(this);
		// Pressing Enter in a field triggers OK.
		getRootPane().setDefaultButton(oKBtn);
		
		//panel for labels and edit fields etc
		// create top panel
		topPanel = new JPanel();
		topPanel.setLayout(null);
		editorPanel = new JPanel();
		Border raisedBevel = BorderFactory.createRaisedBevelBorder();
		editorPanel.setBorder(BorderFactory.createTitledBorder(raisedBevel,"Dicom " + levelString() + " Level Header Field Values"));		editorPanel.setLayout(null);
		AddEditors();

		buttonPanel = new JPanel();
		buttonPanel.setBorder(BorderFactory.createEtchedBorder());
		buttonPanel.add(this.oKBtn);
		buttonPanel.add(cancelBtn);
		buttonPanel.add(resetBtn);

		topPanel.add(editorPanel);
		topPanel.add(buttonPanel);
		setContentPane(topPanel);
		// Example for the patient table: a widest label of 150 gives labelColWidth 160, and WIDTH
		// 200 gives editColWidth 220, so the dialog is 400 wide.
		getLabelColWidth();
		getEditColWidth();
		setSize(labelColWidth + editColWidth + 20,getTopPanelHeight());
		setResizable(false);
	}
	/**
	 * Raises labelColWidth to the widest label's preferred width plus 10. It never lowers it, so
	 * repeated calls from doLayout keep the earlier result unless a label grows past it.
	 */
	private void getLabelColWidth(){
			for(int i = 0;i < labelArray.length;++i){
				if(labelArray[i].getPreferredSize().width > labelColWidth)
					labelColWidth = labelArray[i].getPreferredSize().width + 10;
			}
	}
	/**
	 * Same for the WIDTH column, with a 20 pixel margin. Each WIDTH must parse as an integer.
	 */
	private void getEditColWidth(){
			for(int i = 0;i < labelArray.length;++i){
				if(Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]).intValue() > editColWidth)
					editColWidth = Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]).intValue() + 20;
			}
	}
	/**
	 * Sums 40 for the title border, then each row's height plus ROW_SPACING, then 80 for the
	 * button panel and borders. TA rows take their scroll pane's size plus 5; other rows use
	 * HEIGHT, or ROW_HEIGHT when HEIGHT is empty. Example: the five patient rows give 40 +
	 * 5×(20+15) + 80 = 295.
	 */
	private int getTopPanelHeight(){
		int currHeight = 40;
		for(int i = 0;i < labelArray.length;++i){
			int height = 0;
			if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "TA"){
				height = scrollArray[i].getSize().height + 5;
			}
			else{
				if(thisLevelTable[i][DicomEditorTable.HEIGHT] != "")
					height =  Integer.valueOf(thisLevelTable[i][DicomEditorTable.HEIGHT]).intValue();
				else
					height =  ROW_HEIGHT;
			}
			currHeight = currHeight + height + ROW_SPACING;
		}
		// add border, button up and border Height
			
		currHeight = currHeight + 60 + 20;
		return currHeight;
	}
	/**
	 * Recomputes the column widths, then stacks rows from y=30. Each label sits at x=5 across the
	 * label column, and each editor or TA scroll pane at x=labelColWidth+10 with its table WIDTH.
	 * Rows advance by their height plus ROW_SPACING; the editor panel ends 10 below the last row
	 * and the button panel starts 15 below it.
	 */
	public void doLayout(){
		super.doLayout();
		int xPosn = 10;
		int yPosn = 30;
		int labelHeight = 0;
		int editX = 0;
		int editY = 0;
		int editWidth = 0;
		int editHeight = 0;
		getLabelColWidth();
		getEditColWidth();
		for(int i = 0;i < labelArray.length;++i){
			if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "TA"){
				
				// A TA row keeps the height AddEditors gave its scroll pane, plus 5.
				labelHeight = scrollArray[i].getSize().height + 5;
				editX = labelColWidth + xPosn;
				editY = yPosn;
				editWidth = Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]).intValue();
				editHeight = labelHeight;
				scrollArray[i].setBounds(editX,editY,editWidth,editHeight);
			}
			else{
				if(thisLevelTable[i][DicomEditorTable.HEIGHT] != "")
					labelHeight = Integer.valueOf(thisLevelTable[i][DicomEditorTable.HEIGHT]);
				else
					labelHeight = ROW_HEIGHT;
				editHeight = labelHeight;
				editX = labelColWidth + xPosn;
				editY = yPosn;
				editWidth = Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]).intValue();
				editorArray[i].setBounds(editX,editY,editWidth,editHeight);
			}
			labelArray[i].setBounds(5,yPosn,labelColWidth,labelHeight);
			yPosn = yPosn + labelHeight + ROW_SPACING;
		}
		editorPanel.setBounds(5,5,labelColWidth + editColWidth,yPosn + 10);

		buttonPanel.setBounds(5,yPosn + 15,labelColWidth + editColWidth,oKBtn.getPreferredSize().height + 15);
		// Reads back the sizes just set so the top panel wraps both panels with a margin.
		int topHeight = editorPanel.getSize().height + buttonPanel.getSize().height + 20;
		int topWidth = editorPanel.getSize().width + 10;
		topPanel.setBounds(5,5,topWidth,topHeight);
	}
	/**
	 * Builds one label per row and an editor chosen by EDITOR_TYPE. DATE gives a DateField, T a
	 * TextEditorField sized by WIDTH and MAX_CHARS, TA a TextEditorArea with WIDTH columns and
	 * HEIGHT rows, and C a ComboBox from the '|'-separated VALUES. A PN row creates no editor,
	 * leaving that slot null.
	 */
	private void CreateEditorsFromTable(){
		editorArray = new HeaderEditorComponent[thisLevelTable.length];
		labelArray = new JComponent[thisLevelTable.length];
		scrollArray = new JScrollPane[thisLevelTable.length];
		for(int i = 0 ;i < thisLevelTable.length;++i){
			labelArray[i] = CreateLabel(thisLevelTable[i][DicomEditorTable.LABEL]);
			// switch on the type
			if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "DATE")
				editorArray[i] = CreateDateField(thisLevelTable[i][DicomEditorTable.LABEL],thisLevelTable[i][DicomEditorTable.VALIDATION_TYPE]);
			else if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "T"){
				int cols = Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]);
				int maxChars = Integer.valueOf(thisLevelTable[i][DicomEditorTable.MAX_CHARS]);
				editorArray[i] = CreateTextField(cols,maxChars);
			}
			else if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "PN"){
			}
			else if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "TA"){
				int cols = Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]);
				int rows = Integer.valueOf(thisLevelTable[i][DicomEditorTable.HEIGHT]);
				editorArray[i] = CreateTextArea(cols,rows);
			}
			else if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "C"){
				String[] array = new String[1];
				array[0] = thisLevelTable[i][DicomEditorTable.VALUES];
				boolean isEditable;
				// Only the exact string true makes the combo box editable.
				if(thisLevelTable[i][DicomEditorTable.EDITABLE] == "true")
					isEditable = true;
				else
					isEditable = false;
				editorArray[i] = CreateComboBox(DicomEditorTable.getValuesArray(thisLevelTable[i][DicomEditorTable.VALUES]),isEditable,thisLevelTable[i][DicomEditorTable.VALIDATION_TYPE],thisLevelTable[i][DicomEditorTable.LABEL],Integer.valueOf(thisLevelTable[i][DicomEditorTable.MAX_CHARS]));
			}
		}
	}
	/**
	 * Labels read "text : ", left aligned.
	 */
	private JLabel CreateLabel(String text){
		JLabel tmp = new JLabel(text + " : ");
		tmp.setHorizontalAlignment(SwingConstants.LEFT);
		return tmp;
	}
	private TextEditorField CreateTextField(int cols,int maxChars){
		TextEditorField tmp = new TextEditorField(cols,maxChars);
		tmp.setHorizontalAlignment(SwingConstants.LEFT);
		tmp.setMaxChars(maxChars);
		return tmp;
	}
	private DateField CreateDateField(String na , String type){
		DateField tmp = new DateField(na,type);
		tmp.setHorizontalAlignment(SwingConstants.LEFT);
		return tmp;
	}
	private TextEditorArea CreateTextArea(int cols,int rows){
		TextEditorArea tmp = new TextEditorArea(cols,rows);
		return tmp;
	}
	private ComboBox CreateComboBox(String[] items,boolean isEditable,String type,String name,int maxChars){
		ComboBox tmp = new ComboBox(items,type,isEditable,name,maxChars);
		tmp.setMaxChars(maxChars);
		return tmp;
	}
	/**
	 * Adds each row's label, then its editor. TA editors go inside a scroll pane with both
	 * scrollbars always shown, sized WIDTH × HEIGHT; that size later fixes the row's height in
	 * doLayout and getTopPanelHeight.
	 */
	private void AddEditors(){
		for(int i = 0;i < labelArray.length;++i){
			editorPanel.add(labelArray[i]);
			if(thisLevelTable[i][DicomEditorTable.EDITOR_TYPE] == "TA"){
				JScrollPane tmp = new JScrollPane( (java.awt.Component) editorArray[i],javax.swing.ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS,javax.swing.ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
				editorPanel.add(tmp);
				tmp.setSize(Integer.valueOf(thisLevelTable[i][DicomEditorTable.WIDTH]).intValue(),Integer.valueOf(thisLevelTable[i][DicomEditorTable.HEIGHT]).intValue());
				scrollArray[i] = tmp;
			}
			else{
				AddEditorComponent(editorPanel,editorArray[i]);
			}
		}
	}
	/**
	 * Returns the editor of the first row whose TAG matches, or null when this level's table has
	 * no such row.
	 */
	private HeaderEditorComponent getEditorComponent(String tag){
		HeaderEditorComponent tmp = null;
		for(int i = 0;i < editorArray.length;++i){
			if(thisLevelTable[i][DicomEditorTable.TAG] == tag){
				tmp = editorArray[i];
				break;
			}
		}
		return tmp;
	}
	private void AddLabelComponent(JPanel editorPanel,JComponent a) {
		editorPanel.add(a);
	}
	private void AddEditorComponent(JPanel editorPanel,HeaderEditorComponent a) {
		editorPanel.add((javax.swing.JComponent) a);
	}
	/**
	 * Copies each tagged header value, trimmed, into its editor, using an empty string for missing
	 * tags. It then clears edited because the editors now match the header; used at construction
	 * and by Reset.
	 */
	private void populateData(){
		for(int i = 0 ;i < editorArray.length;++i){
			if(thisLevelTable[i][DicomEditorTable.TAG] != "NO_TAG") 
				editorArray[i].setText(thisData.getString(thisLevelTable[i][DicomEditorTable.TAG],"").trim());
		}
		edited =  false;
	}
	private void PopulateErrorMessage(){
	}
	/**
	 * The returned text starts with a space because it is appended directly to the title and
	 * border text.
	 */
	private String levelString(){
		switch(thisLevel){
			case PATIENT_LEVEL:
				return " Patient";
			case STUDY_LEVEL:
				return " Study";
			case SERIES_LEVEL:
				return " Series";
			case IMAGE_LEVEL:
				return " Image";
			default:
				return "unknown";
		}
	}
	/**
	 * Holds what OK wrote: changed fields and, for patient and study levels, the patient fields.
	 */
	public Hdr getEditResults(){
		return this.editedHdr;
	}
	//	checks every field with its isValid
	//	and writes the changed values to the edited header;
	//	stops at the first invalid field
	private boolean CheckAndWriteEdits(){
		boolean tmp = true;
		for(int i = 0 ;i < editorArray.length;++i){
			// Fields after an invalid one are not processed, so they keep whatever editedHdr held
			// from an earlier OK attempt.
			tmp = CheckAndWrite(i);
			if(!tmp)
				break;
		}
		return tmp;
	}
	/**
	 * An invalid editor fails the OK. A NO_TAG row goes to StoreNoTagInfo. Otherwise a value that
	 * differs from the trimmed header value is put into editedHdr, and an unchanged one is
	 * removed, so a retried OK drops edits the user has reverted.
	 */
	private boolean CheckAndWrite(int i){
		if(!editorArray[i].isValid()){
			return false;
		}

		if(thisLevelTable[i][DicomEditorTable.TAG] == "NO_TAG"){
			StoreNoTagInfo(i,editorArray[i].getText());
			return true;
		}
		String itemEdited = editorArray[i].getText();
		// if different write new info
		if(FieldEdited(itemEdited,thisLevelTable[i][DicomEditorTable.TAG])){
			//write to header
			editedHdr.put(thisLevelTable[i][DicomEditorTable.TAG],itemEdited);
		}
		else
			editedHdr.remove(thisLevelTable[i][DicomEditorTable.TAG]);
		return true;
	}
	private void StoreNoTagInfo(int i,String item){
		if(thisLevelTable[i][DicomEditorTable.NAME] == "NameReason"){
			//set reason for edit
			reasonForEdit = item;
		}
	}
	public void DisposeDialog(){
		super.dispose();
	}
	/**
	 * Compares the editor text, untrimmed, with the trimmed header value, so trailing spaces typed
	 * by the user count as a change. Sets edited but never clears it.
	 */
	private boolean FieldEdited(String title,String tag){
		if(! title.equals(thisData.getString(tag,"").trim())){
			edited = true;
			return true;
		}
		else
			return false;
	}

	/**
	 * OK hides the dialog only when every editor is valid, the patient rules pass and something
	 * changed. Because the dialog is modal, the caller reads the result after setVisible returns.
	 * Cancel hides the dialog without resetting edited or editedHdr.
	 */
	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		// OK Button
		if(e.getActionCommand() == "ok"){
			if(this.CheckAndWriteEdits()){
				if(checkPatientName()){
					if(edited)
						setVisible(false);
					else
						JOptionPane.showMessageDialog(this,"Nothing Was Edited. Please Edit Fields Or Cancel.","No Edits",JOptionPane.WARNING_MESSAGE);
				}
			}
		}
		// Cancel Button
		else if(e.getActionCommand() == "cancel"){
			setVisible(false);
		}
		// Reset Button
		else  if(e.getActionCommand() == "reset"){
			// Reset discards pending changes and reloads the editors from the original header.
			editedHdr = new Hdr();
			populateData();
		}
	}
	/**
	 * Returns true as soon as any editor outside patientLevelTags shows a value different from the
	 * trimmed header value. It compares the trimmed displayed item, unlike FieldEdited.
	 */
	private boolean studyLevelInfoFound(){
		boolean tmp = false;
		// for study level info check if in the edited header
		for(int i = 0 ; i < editorArray.length;++i){
			//get the tag
			//get the edited value
			//only proceed if edit box/combo box is for non patient info
			if(! isPatientLevelTag(thisLevelTable[i][DicomEditorTable.TAG])){
				String newTitle = editorArray[i].getDisplayedItem().trim();
				String oldTitle = thisData.getString(thisLevelTable[i][DicomEditorTable.TAG],"").trim();
				if(!oldTitle.equals(newTitle)){
					System.out.println("DicomEditor.studyLevelInfoFound:" + oldTitle + " != " + newTitle + " for " + thisLevelTable[i][DicomEditorTable.TAG]);
					tmp = true;
					break;
				}
			}
		}
		return tmp;
	}
	private boolean isPatientLevelTag(String tag){
		boolean tmp = false;
		for(int i = 0 ; i < patientLevelTags.length;++i){
			if(patientLevelTags[i].equals(tag)){
				tmp = true;
				break;
			}
		}
		return tmp;
	}
	/**
	 * Runs only for patient and study levels, after CheckAndWriteEdits. It overwrites what that
	 * wrote for the ID, name, DOB and sex tags with the displayed values, and the new name is
	 * upper-cased before comparison and storage. Most refusals show a warning and clear edited.
	 */
	private boolean checkPatientName(){
		if((thisLevel != PATIENT_LEVEL) && (thisLevel != STUDY_LEVEL))
			return true;

		String reason = this.getEditorComponent("[0x0009][0x4001]").getDisplayedItem();
		String hdrID = thisData.getString("[0x0010][0x0020]","");
		String newID = null;
		HeaderEditorComponent idEdit = getEditorComponent("[0x0010][0x0020]");
		if(idEdit != null)
			newID = idEdit.getDisplayedItem();
		String hdrName = thisData.getString("[0x0010][0x0010]","");
		String newName = null;
		HeaderEditorComponent nameEdit = getEditorComponent("[0x0010][0x0010]");
		if(nameEdit != null)
			newName = nameEdit.getDisplayedItem().toUpperCase();
		String hdrDOB = thisData.getString("[0x0010][0x0030]","");
		String newDOB = null;
		HeaderEditorComponent dobEdit = getEditorComponent("[0x0010][0x0030]");
		if(dobEdit != null)
			newDOB = dobEdit.getDisplayedItem();
		String hdrSex = thisData.getString("[0x0010][0x0040]","");
		String newSex = null;
		HeaderEditorComponent sexEdit = getEditorComponent("[0x0010][0x0040]");
		if(sexEdit != null){
			newSex = sexEdit.getDisplayedItem();
			// Sex is written to editedHdr even when unchanged.
			editedHdr.put("[0x0010][0x0040]",newSex);
		}
		// no changes
		if((hdrName.trim().equals(newName.trim()))
		&& (hdrID.trim().equals(newID.trim()))
		&& (hdrDOB.equals(newDOB))
		&& (hdrSex.equals(newSex))
		&& (reason.trim().length() > 0)){
				JOptionPane.showMessageDialog(this,"Patient Details Have Not Changed.\nConsequently You Cannot Enter A Reason For Change.\nPlease Select Reset And Repeat Edit","No Patient DetailsChanged",JOptionPane.WARNING_MESSAGE);
				edited = false;
				return false;
		}
		else{
			// From here, ID, name and DOB go into editedHdr unconditionally; ID and name are
			// trimmed, DOB is not.
			editedHdr.put("[0x0010][0x0020]",newID.trim());
			editedHdr.put("[0x0010][0x0010]",newName.trim());
			editedHdr.put("[0x0010][0x0030]",newDOB);
			// no change to name, id or DOB so take out the reason and return true
			if(hdrName.trim().equals(newName.trim()) && hdrID.trim().equals(newID.trim()) &&
				hdrDOB.trim().equals(newDOB.trim())){
				editedHdr.remove("[0x0009][0x4001]");
				return true;
			}
			// cannot be blank
			if(newName == null)
				return false;
			
			if(newName.trim().equals("")){
				JOptionPane.showMessageDialog(this,"Patient Name Can Not Be Blank.","No Patient Name",JOptionPane.WARNING_MESSAGE);
				edited = false;
				return false;
			}
			// name or DOB changed but the ID kept
			if((!hdrName.trim().equals(newName.trim())||(!hdrDOB.trim().equals(newDOB.trim()))))
			if(hdrID.trim().equals(newID.trim())){
				Object[] options = {"Yes","Cancel"};
				int n = JOptionPane.showOptionDialog(this,"You Have Changed The Patient Details But Not The ID.\n Do you wish to apply this Change To All Studies?",
				"New Patient Details",
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				options,
				options[0]);
				// Index 0 is Yes and 1 is Cancel; CLOSED_OPTION is returned when the option dialog
				// is closed.
				switch(n){
					case 0:
						if(this.studyLevelInfoFound()){
							JOptionPane.showMessageDialog(this,"When Changing Patient Name For All Studies\n No Study Level Information May Be Edited.\nPlease Select Reset And Re-enter Desired Name","Study Data Change",JOptionPane.WARNING_MESSAGE);
							edited = false;
							return false;
						}
						break;
					case JOptionPane.CLOSED_OPTION:
					case 1:
					case 2:
						edited = false;
						return false;
				}
			}
			if(newID.trim().equals("")){
				JOptionPane.showMessageDialog(this,"Patient ID Can Not Be Blank.","No Patient ID",JOptionPane.WARNING_MESSAGE);
				edited = false;
				return false;
			}
			// An ID or name change needs a non-blank reason, which is stored with the current user
			// under [0x0009][0x4002]. A DOB-only change needs no reason.
			if((!hdrID.trim().equals(newID.trim())|| ! hdrName.trim().equals(newName.trim()))){
				if(reason.trim().length() > 0){
					editedHdr.put("[0x0009][0x4001]",reason);
					editedHdr.put("[0x0009][0x4002]",NCaseUI.getUser());
				}
				else{
					JOptionPane.showMessageDialog(this,"Please Select Or Enter A Reason For Changing Patient Details.","No Patient Change Reason",JOptionPane.WARNING_MESSAGE);
					edited = false;
					return false;
				}
			}
		}
		edited = true;
		return true;
	}
}
