package ncase.swing;

import javax.swing.JProgressBar;

/**
 * A bar showing a percentage (0 to 100) with its number.
 */
public class ProgressPanel extends JProgressBar {
	public ProgressPanel(double percent) {
		super(0, 100);
		setStringPainted(true);
		setPercent(percent);
	}

	public void setPercent(double percent) {
		setValue((int) Math.round(percent));
	}
}
