// Stand-in for an outside orthopaedic planning product that cannot be had: it lists the DICOM
// files it was given and tells its listeners which one is chosen.
package com.orthoview.ortho;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Vector;

import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public class OrthoReport extends JPanel {
	private Vector listeners = new Vector();

	public OrthoReport(String utilPath, String xrayPath, String folder, Vector files) {
		super(new BorderLayout());
		final JList list = new JList(files);
		list.addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				if (!e.getValueIsAdjusting() && list.getSelectedValue() != null)
					for (int i = 0; i < listeners.size(); i++)
						((ActionListener) listeners.elementAt(i)).actionPerformed(new ActionEvent(OrthoReport.this,
								ActionEvent.ACTION_PERFORMED, "select=" + list.getSelectedValue()));
			}
		});
		add(new JLabel(folder), BorderLayout.NORTH);
		add(new JScrollPane(list), BorderLayout.CENTER);
	}

	public void addOrthoListener(ActionListener l) {
		listeners.addElement(l);
	}

	public void dispose() {
		listeners.removeAllElements();
		removeAll();
	}
}
