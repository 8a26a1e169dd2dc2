package ncase.swing;

import java.awt.GridLayout;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ncase.util.NCaseUI;

/**
 * Previous and next buttons, firing "FSprevious" and "FSnext" to the listener.
 */
public class NextPrevious extends JPanel {
	public NextPrevious(ActionListener l) {
		super(new GridLayout(1, 2, 2, 0));
		setOpaque(false);
		String[] labels = { "Previous", "Next" }, cmds = { "FSprevious", "FSnext" };
		NCaseUI.addButtons(this, labels, cmds, l);
	}
}
