/*
 * Declares what a content page offers the study selector: its pages by index (data, header,
 * rendered image, report text, selected subset), its title, its renderer component and size, its
 * Tv container and data files, and the data set it shows. It also accepts DisplayPageListeners,
 * gets data update events, links to a parent report and is released through dispose.
 */
package ncase.swing;

import java.awt.Component;
import java.awt.Dimension;
import java.util.Vector;

import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.Hdr;

/**
 * A page of displayed content (images, a protocol, a report) shown as a tab of the study selector.
 */
public interface ContentRenderer
{
	public void addDisplayPageListener(DisplayPageListener l);

	public void dataUpdate(DataFileEvent e);

	public void dispose();

	public boolean getIsOneStudy();

	public int getNumPages();

	public Object getPageData(int page);

	public Hdr getPageHeader(int page);

	public Object getPageImage(int page, boolean a, boolean b, boolean c, boolean d, int max, int used);

	public String getPageReport(int page, String report);

	public Object getParentReport();

	public Dimension getRenderedSize();

	public Component getRenderer();

	public Object getSelectedSubset(int page);

	public String getTitle(boolean flag);

	public TvContainer getTv();

	public DataFile getTvData(int index);

	public void setDataSet(Vector data);

	public void setParentReport(Object report);

	public void setTitle(String title);
}
