/*
 * Prints the component on a single page through a PrinterJob, after the user confirms the platform
 * print dialog. The component is shrunk to the page's printable area but never enlarged, and a
 * failed print is traced instead of thrown.
 */
package ncase.swing;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import ncase.util.NCaseUI;

/**
 * Prints a component on one page through java.awt.print, scaled down to fit the page.
 */
public class ComponentPrintJava15 extends ComponentPrint implements Printable {
	public void print() {
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setPrintable(this);
		try {
			if (job.printDialog()) job.print();
		} catch (PrinterException e) {
			NCaseUI.trace("ComponentPrintJava15", "print failed: " + e, 2);
		}
	}

	public int print(Graphics g, PageFormat pf, int page) {
		// Only page 0 exists, so the job prints exactly one page, and nothing prints before
		// setPrintable.
		if (page > 0 || component == null) return NO_SUCH_PAGE;
		Graphics2D g2 = (Graphics2D) g;
		g2.translate(pf.getImageableX(), pf.getImageableY());
		// Scale example: a 936 x 400 component on a 468 x 648 area gives min(0.5, 1.62) = 0.5; the
		// outer min with 1 keeps small components at their natural size.
		double s = Math.min(1, Math.min(pf.getImageableWidth() / component.getWidth(), pf.getImageableHeight() / component.getHeight()));
		g2.scale(s, s);
		component.printAll(g2);
		return PAGE_EXISTS;
	}
}
