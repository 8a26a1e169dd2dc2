package ncase.swing;

import java.awt.Graphics;
import java.awt.PrintJob;
import java.awt.Toolkit;

import javax.swing.JComponent;

import ncase.util.NCaseUI;
import ncase.util.PrintDriver;

/**
 * Prints a component through the AWT print job (the platform's print dialog first).
 */
public class ComponentPrint implements PrintDriver {
	protected JComponent component;

	public void setPrintable(JComponent c) {
		component = c;
	}

	public void print() {
		PrintJob job = Toolkit.getDefaultToolkit().getPrintJob(NCaseUI.getParentFrame(component), "Print", null);
		if (job == null) return;
		Graphics g = job.getGraphics();
		component.printAll(g);
		g.dispose();
		job.end();
	}
}
