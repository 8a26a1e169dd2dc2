/*
 * Modal dialog that lists every thumbnail of the default thumbnail server in a wrapping grid, with
 * the current icon preselected. OK stores the selected thumbnail, and either button hides the
 * dialog.
 */
package ncase.query;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import ncase.tree.Thumbnail;
import ncase.util.NCaseUI;

/**
 * Modal choice among the icons of the thumbnail server; getSelection is null when cancelled.
 */
public class IconChooser extends JDialog implements ActionListener {
	private JList list;
	private Thumbnail selection;

	public IconChooser(Frame parent, String title, Thumbnail current) {
		super(parent, title, true);
		Thumbnail[] all = ImageServerFactory.getDefaultThumbnailServer().getAllThumbnails();
		// When the server returns null, the dialog shows an empty list.
		list = new JList(all == null ? new Thumbnail[0] : all);
		list.setLayoutOrientation(JList.HORIZONTAL_WRAP);
		// A row count of -1 with HORIZONTAL_WRAP lets the list fill the viewport width, fitting as
		// many icons per row as there is room for.
		list.setVisibleRowCount(-1);
		list.setSelectedValue(current, true);
		JPanel buttons = new JPanel();
		String[] cmds = { "OK", "Cancel" };
		NCaseUI.addButtons(buttons, cmds, cmds, this);
		getContentPane().add(new JScrollPane(list), BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		setSize(360, 300);
		setLocationRelativeTo(parent);
	}

	public void actionPerformed(ActionEvent e) {
		if ("OK".equals(e.getActionCommand()))
			selection = (Thumbnail) list.getSelectedValue();
		setVisible(false);
	}

	public Thumbnail getSelection() {
		return selection;
	}
}
