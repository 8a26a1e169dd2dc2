/*
 * Modal dialog that collects DICOM print settings. The constructor fills an editable printer combo
 * from the numbered DicomPrint.printer properties and adds fixed film size, orientation and layout
 * choices. The Print or Cancel button records which one closed the dialog. Callers show the
 * dialog, then read getCancelled and the getSelected getters once it is hidden.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Modal choice of a DICOM printer (the URLs dicom://host:port/CALLED/CALLING of the properties
 * DicomPrint.printer[i], or one typed in), film size, orientation and layout (columns,rows).
 */
public class DicomPrinterDialogue extends JDialog implements ActionListener {
	/**
	 * Each fixed combo starts on its first entry, so the defaults are 14INX17IN, PORTRAIT and a
	 * 1,1 layout; printer is built in the constructor because its entries come from properties.
	 */
	private JComboBox printer, size = new JComboBox(new String[] { "14INX17IN", "14INX14IN", "11INX14IN", "10INX12IN", "8INX10IN",
			"24CMX30CM", "A4" }), orientation = new JComboBox(new String[] { "PORTRAIT", "LANDSCAPE" }),
			layout = new JComboBox(new String[] { "1,1", "1,2", "2,1", "2,2", "2,3", "3,3", "3,4", "4,4", "4,5" });
	/**
	 * Starts true, so closing the window without pressing either button reads as cancelled.
	 */
	private boolean cancelled = true;

	public DicomPrinterDialogue(Frame parent, String title) {
		super(parent, title, true);
		Vector urls = new Vector();
		// Reads indices 0, 1, 2 and so on until the first missing property, so a gap ends the
		// list: with printer[0] and printer[2] set, only printer[0] is offered.
		for (int i = 0; NCaseUI.getString("DicomPrint.printer[" + i + "]") != null; i++)
			urls.addElement(NCaseUI.getString("DicomPrint.printer[" + i + "]"));
		printer = new JComboBox(urls);
		// Editable so that a URL missing from the properties can be typed; with no properties the
		// list is empty and typing is the only way to choose.
		printer.setEditable(true);
		JPanel p = new JPanel(new GridLayout(0, 2, 4, 4));
		String[] labels = { "Printer", "Film Size", "Orientation", "Layout" };
		JComboBox[] boxes = { printer, size, orientation, layout };
		for (int i = 0; i < labels.length; i++) {
			p.add(new JLabel(NCaseUI.getTranslation(labels[i])));
			p.add(boxes[i]);
		}
		JPanel buttons = new JPanel();
		String[] cmds = { "Print", "Cancel" };
		// Both buttons report to this dialog, and actionPerformed compares the action command with
		// Print.
		NCaseUI.addButtons(buttons, cmds, cmds, this);
		getContentPane().add(p, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e) {
		// Any command other than Print counts as cancel; hiding the dialog returns control to the
		// caller blocked in the modal setVisible(true).
		cancelled = !"Print".equals(e.getActionCommand());
		setVisible(false);
	}

	public boolean getCancelled() {
		return cancelled;
	}

	/** The chosen printer URL, null when none is given. */
	public String getSelectedPrinterURL() {
		Object url = printer.getSelectedItem();
		// The text is trimmed, and a blank entry or no selection gives null, so callers need not
		// test for empty strings.
		return (url == null || url.toString().trim().length() == 0) ? null : url.toString().trim();
	}

	public String getSelectedFilmSize() {
		return (String) size.getSelectedItem();
	}

	public String getSelectedOrientation() {
		return (String) orientation.getSelectedItem();
	}

	public String getSelectedLayout() {
		return (String) layout.getSelectedItem();
	}
}
