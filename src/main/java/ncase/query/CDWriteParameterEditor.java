/*
 * A modal dialog of check boxes and text fields; after it closes, the caller reads the values
 * through the getters once editStatus reports OK. setValues and setPreferences fill the same
 * controls and differ only in leaving them locked or editable. New CD is enabled exactly while the
 * controls are locked. Pressing it neither closes the dialog nor unlocks anything: it only
 * notifies the reset listeners, and the controls stay locked until setPreferences is called.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import ncase.util.NCaseUI;

/**
 * Modal editor of the settings of a CD/DVD image: viewer, anonymized name and ID, encryption,
 * password and label. Settings of content already staged (setValues) are fixed until "New CD"
 * tells the reset listeners ("newCD") to clear the stage; setPreferences offers them for editing.
 */
public class CDWriteParameterEditor extends JDialog implements ActionListener {
	/**
	 * Each label is translated once, when the dialog is built.
	 */
	private JCheckBox viewer = box("Include viewer"), anon = box("Anonymize"), crypt = box("Encrypt"),
			usePW = box("Password protect"), label = box("Label");
	private JTextField name = new JTextField(16), id = new JTextField(16), labelText = new JTextField(16);
	private JPasswordField pw = new JPasswordField(16);
	private JButton newCD = new JButton(NCaseUI.getTranslation("New CD"));
	/**
	 * The controls that setEditable locks and unlocks together; the New CD button is handled apart
	 * from them.
	 */
	private JComponent[] editors = { viewer, anon, name, id, crypt, usePW, pw, label, labelText };
	private Vector resetListeners = new Vector();
	/**
	 * Set only by OK or Cancel, so it keeps its last value when the window is closed without a
	 * button.
	 */
	private boolean ok;

	public CDWriteParameterEditor(Frame parent) {
		super(parent, NCaseUI.getTranslation("Burn to CD/DVD") + "...", true);
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		// A two-column grid: blank labels pad the rows whose check box has nothing beside it, so
		// each field stays next to its label.
		Object[] cells = { viewer, new JLabel(), anon, new JLabel(), new JLabel(NCaseUI.getTranslation("Patient Name")), name,
				new JLabel(NCaseUI.getTranslation("Patient ID")), id, crypt, new JLabel(), usePW, pw, label, labelText };
		for (int i = 0; i < cells.length; i++)
			p.add((JComponent) cells[i]);
		JPanel buttons = new JPanel();
		String[] cmds = { "OK", "Cancel" };
		// OK and Cancel use their own labels as action commands.
		NCaseUI.addButtons(buttons, cmds, cmds, this);
		newCD.setActionCommand("newCD");
		newCD.addActionListener(this);
		buttons.add(newCD);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
	}

	private static JCheckBox box(String text) {
		return new JCheckBox(NCaseUI.getTranslation(text));
	}

	public void addResetListener(ActionListener l) {
		resetListeners.addElement(l);
	}

	/** The settings of the content already staged; they stay fixed until a new CD is started. */
	public void setValues(boolean anonymize, String anonID, String anonName, boolean addViewer, boolean encrypt,
			boolean addLabel, String cdLabel, boolean protect, String password) {
		// The order matters: setPreferences always unlocks the controls, so locking has to come
		// after it.
		setPreferences(anonymize, anonID, anonName, addViewer, encrypt, addLabel, cdLabel, protect, password);
		setEditable(false);
	}

	/** Defaults for a new CD, open to editing. */
	public void setPreferences(boolean anonymize, String anonID, String anonName, boolean addViewer, boolean encrypt,
			boolean addLabel, String cdLabel, boolean protect, String password) {
		anon.setSelected(anonymize);
		id.setText(anonID);
		name.setText(anonName);
		viewer.setSelected(addViewer);
		crypt.setSelected(encrypt);
		label.setSelected(addLabel);
		labelText.setText(cdLabel);
		usePW.setSelected(protect);
		pw.setText(password);
		setEditable(true);
	}

	private void setEditable(boolean editable) {
		for (int i = 0; i < editors.length; i++)
			editors[i].setEnabled(editable);
		// New CD is always in the opposite state to the editors, so a new CD can be started only
		// while the settings are fixed.
		newCD.setEnabled(!editable);
	}

	public void actionPerformed(ActionEvent e) {
		String cmd = e.getActionCommand();
		if ("newCD".equals(cmd)) {
			// Listeners get an event whose source is this dialog and whose command is newCD; the
			// dialog stays open.
			ActionEvent reset = new ActionEvent(this, ActionEvent.ACTION_PERFORMED, "newCD");
			for (int i = 0; i < resetListeners.size(); i++)
				((ActionListener) resetListeners.elementAt(i)).actionPerformed(reset);
			return;
		}
		// Any command other than newCD closes the dialog, and only OK counts as accepted.
		ok = "OK".equals(cmd);
		setVisible(false);
	}

	/** True when the dialog was closed with OK. */
	public boolean editStatus() {
		return ok;
	}

	public void disposeDialog() {
		dispose();
	}

	public boolean includeExplorer() {
		return viewer.isSelected();
	}

	public boolean anonymize() {
		return anon.isSelected();
	}

	public String getPatientName() {
		return name.getText();
	}

	public String getPatientID() {
		return id.getText();
	}

	public boolean encrypt() {
		return crypt.isSelected();
	}

	public boolean pwdProtect() {
		return usePW.isSelected();
	}

	public String getPassword() {
		// Builds a new String from the password field's characters on each call.
		return new String(pw.getPassword());
	}

	public boolean writeLabel() {
		return label.isSelected();
	}

	public String getCDLabel() {
		return labelText.getText();
	}
}
