package ncase.query;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * Content of the transfer dialog: what is being done and how many files of the current
 * transfer have been stored.
 */
public class TransferPanel extends JPanel {
	private JLabel action = new JLabel(" ");
	private JProgressBar bar = new JProgressBar();

	public TransferPanel() {
		super(new BorderLayout(4, 4));
		setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		bar.setStringPainted(true);
		add(action, BorderLayout.NORTH);
		add(bar, BorderLayout.CENTER);
		setPreferredSize(new Dimension(360, 80));
	}

	public void setOutAction(String text) {
		action.setText(text);
	}

	public void transferredFiles(int done, int total) {
		bar.setMaximum(Math.max(total, 1));
		bar.setValue(done);
		bar.setString(done + " / " + total);
	}
}
