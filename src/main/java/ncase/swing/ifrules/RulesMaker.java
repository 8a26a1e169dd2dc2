/*
 * Panel for editing a list of DICOM tag=value conditions held in a ConditionList, whose getRules
 * string is what getRuleSet returns. The user picks or types a tag in an editable combo box and a
 * value in a text field. Every document, key, item and list-selection event runs updateAddButton,
 * which resolves the tag through DicomDict, shows its info and enables Add only for a known tag
 * with a non-blank value not already listed. Selecting one listed condition loads it into the
 * editors, and Add and Delete change the list and re-check the buttons.
 */
package ncase.swing.ifrules;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import ncase.util.DicomDict;

public class RulesMaker extends JPanel implements ListSelectionListener, ActionListener, KeyListener, ItemListener, DocumentListener {
	private JScrollPane list;
	private ConditionList rulesList;

	private JButton addb;
	private JButton delb;
	private JLabel tagLabel;
	private JLabel tagInfo;
	private JLabel equals;
	private JLabel title1;
	private JLabel title2;

	private JComboBox tag;
	private JTextField val;
	private String currentTag = "";
	private ActionListener listener;

	/**
	 * Names offered in the combo box; any other tag name or number can be typed.
	 */
	private String[] presetTags = {"Modality", "Station Name", "Institution Name", "Manufacturer", "Procedure", "Body Part"};


	public RulesMaker(String msg, String initRules, ActionListener listener) {
		this.listener = listener;
		// With no layout manager, doLayout sets every child's bounds by hand.
		setLayout(null);
		setBackground(Color.white);
		title1 = new JLabel(msg);
		add(title1);
		title2 = new JLabel("Specify the possible values of DICOM Tags using wildcards * and alternatives |");
		add(title2);
		rulesList = new ConditionList(initRules);
		rulesList.addSelectionListener(this);
		list = new JScrollPane(rulesList);
		add(list);
		//
		// edit panel
		//
		tagLabel = new JLabel("DICOM tag eg 20,10 or a name eg Modality");
		add(tagLabel);
		tagInfo = new JLabel("");
		tagInfo.setForeground(Color.blue);
		add(tagInfo);
		tag = new JComboBox(presetTags);
		tag.setEditable(true);
		tag.addActionListener(this);
		tag.addKeyListener(this);
		tag.addItemListener(this);

		try {   // also listen to the document of the combo box's text editor, so edits
			// update the Add button as they are typed
			Component tc = tag.getEditor().getEditorComponent();
			if (tc instanceof JTextField) {
				JTextField tx = (JTextField) tc;
				tx.getDocument().addDocumentListener(this);
				}
			}
		catch (Exception e) {}

		add(tag);

		equals = new JLabel("=");
		add(equals);

		val = new JTextField();
		val.getDocument().addDocumentListener(this);
		add(val);

		addb = new JButton("Add");
		add(addb);
		addb.setEnabled(false);
		addb.setActionCommand("add");
		addb.addActionListener(this);

		delb = new JButton("Delete Selected Rule(s)");
		add(delb);
		delb.setEnabled(false);
		delb.setActionCommand("del");
		delb.addActionListener(this);
		// trigger the current state
		tag.setSelectedItem("");

		}

	/**
	 * Positions are fixed offsets from the panel's bottom edge, and the list fills the rest. At a
	 * height of 240 the list spans y=38 to 154, the tag box sits at y=192 and tagInfo at y=220.
	 */
	public void doLayout() {
		Dimension size = getSize();
		Dimension dunno = title1.getPreferredSize();
		title1.setBounds(8, 4, size.width - 16, dunno.height);
		title2.setBounds(8, 4 + dunno.height, size.width - 16, dunno.height);
		list.setBounds(8, 38, size.width - 16, size.height - 124);
		dunno = tagLabel.getPreferredSize();
		tagLabel.setBounds(8, size.height - 68, dunno.width, dunno.height);
		tag.setBounds(8, size.height - 48, 180, 24);
		equals.setBounds(195, size.height - 50, 14, 24);
		val.setBounds(210, size.height - 48, 194, 24);
		Dimension dim = addb.getPreferredSize();
		addb.setBounds(size.width - (dim.width + 8), size.height - 49, dim.width, dim.height);
		dim = delb.getPreferredSize();
		delb.setBounds(size.width - (dim.width + 8), size.height - 84, dim.width, dim.height);

		dim = tagInfo.getPreferredSize();
		tagInfo.setBounds(8, size.height - 20, size.width - 16, dim.height);
		}


	public String getRuleSet() { // returns the list of rules chosen
		return rulesList.getRules();
		}

	public void changedUpdate(DocumentEvent e) {
		updateAddButton();
		}
	public void insertUpdate(DocumentEvent e) {
		updateAddButton();
		}
	public void removeUpdate(DocumentEvent e) {
		updateAddButton();
		}
	public void keyPressed(KeyEvent e) {
		updateAddButton();
		}
	public void keyReleased(KeyEvent e) {
		updateAddButton();
		}
	public void keyTyped(KeyEvent e) {
		updateAddButton();
		}
	public void itemStateChanged(ItemEvent e) {
		updateAddButton();
		}

	/**
	 * Sets currentTag to the resolved DICOM name when the tag is recognised and to "" otherwise.
	 * This matters because actionPerformed builds the new condition from currentTag rather than
	 * from the raw text.
	 */
	public void updateAddButton() {
		String value = val.getText();
		Object tag1 = tag.getSelectedItem();
		// Reads the editor's text because getSelectedItem of an editable combo box does not
		// reflect typing until it is committed.
		try {
			Component tc = tag.getEditor().getEditorComponent();
			if (tc instanceof JTextField) {
				JTextField tx = (JTextField) tc;
				tag1 = tx.getText();
				}
			}
		catch (Exception ex) {}
		if (tag1 == null || ((String) tag1).trim().length() < 1) {
			addb.setEnabled(false);
			tagInfo.setText("");
			currentTag = "";
			}
		else {
			String key = DicomDict.getDicomName(((String) tag1));
			if (DicomDict.isDicomTag(key)) {
				currentTag = key;
				if (value != null && value.trim().length() > 0) {
					String contains = key + "=" + value;
					// Disables Add when the list already holds this exact name=value string.
					if (rulesList.containsRule(contains)) {
						addb.setEnabled(false);
						}
					else {
						addb.setEnabled(true);
						}
					}
				else {
					addb.setEnabled(false);
					}
				// Shows info[0] as the type and info[2] as the description; when no info is found,
				// only the name is shown.
				String[] info = DicomDict.getInfo(key);
				if (info != null)
					tagInfo.setText(key + "  Type=" + info[0] + "  Description=" + info[2]);
				else
					tagInfo.setText(key);
				}
			else {
				addb.setEnabled(false);
				tagInfo.setText("");
				currentTag = "";
				}
			}
		}

	public void valueChanged(ListSelectionEvent e) {
		int[] selected = rulesList.getSelection();
		if (selected == null || selected.length <= 0) {
			delb.setEnabled(false);
			}
		else {
			delb.setEnabled(true);
			// A single selection copies its tag and value into the editors; several selections
			// clear the editors instead.
			if (selected != null && selected.length == 1) {
				String key = rulesList.getTagForRule(selected[0]);
				tag.setSelectedItem(key);
				String value = rulesList.getValueForRule(selected[0]);
				val.setText(value);
				}
			else {
				tag.setSelectedItem("");  // leave it blank
				val.setText("");
				}
			updateAddButton();
			}
		}

	public void actionPerformed(ActionEvent e) {
		String act = e.getActionCommand();

		if ("add".equals(act)) {
			// The value is stored as typed, without trimming. Add stays disabled until the next
			// edit runs updateAddButton again, which then refuses the same condition as a
			// duplicate.
			rulesList.addRule(currentTag + "=" + val.getText());
			addb.setEnabled(false);
			return;
			}
		else if ("del".equals(act)) {
			rulesList.deleteSelection();
			delb.setEnabled(false);
			}
		updateAddButton();
		}
	}
