/*
 * Shows an OrthoReport view that fills this panel, built from whatever the parent splash renderer
 * has selected. setParentSplash writes each selected data file as a DICOM file into an "ortho"
 * folder under the local study root, then creates the report from those files and adds it as a
 * child. doLayout then stretches the report over the whole panel, and dispose releases it. Page,
 * title and study queries are forwarded to the parent splash for the single page 0, and return
 * null or a default until a parent has been set.
 */
package ncase.query;

import com.orthoview.ortho.OrthoReport;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.RandomAccessFile;
import java.util.Vector;

import javax.swing.JPanel;

import ncase.swing.ContentRenderer;
import ncase.swing.DisplayPageListener;
import ncase.swing.SplashPage;
import ncase.swing.TvContainer;
import ncase.util.AlertService;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

public class Orthoview extends JPanel implements 
DataFileListener, ContentRenderer, ActionListener, DisplayPageListener
{
    private Vector listeners;
    private ContentRenderer parentSplash;
    private OrthoReport report;  

    public Orthoview() 
    {
	// With no layout manager, nothing places child components, so doLayout below sizes the report
	// by hand.
	setLayout(null);
	listeners = new Vector();
    }
    
    
    
    public void doLayout()
    {  
	Dimension sz = getSize();
	if (report != null)
	{
	    report.setBounds(0,0,sz.width,sz.height);
	}
    }   
    
    
    
    public void dataLoaded(Component c) { };
    public void dataUpdated(Component c) { };
    public void pageRemoved(Component c) { };
    
    
    public void actionPerformed(ActionEvent evt)
    {
	System.out.println("Orthoview action event = "+evt);
    }




    /**
     * Walks up the container chain starting at this panel and returns the first component that
     * implements AlertService, or null once the top is passed without finding one.
     */
    public AlertService getAlertService()
    {
	Component c = this;
	while (c != null)
	{
	    if (c instanceof AlertService)
	    {
		return (AlertService)c;
	    }
	    c = c.getParent();
	}
	return null;
    }



    public void dataUpdate(DataFileEvent dfe) {}



    public SplashPage getSplash() { return (SplashPage)parentSplash; }


    
    public boolean isShowingData() { return true; }


    
    public void dispose()
    {   
	// The alert service is told first, then listeners are cleared and the report is disposed;
	// nulling report makes later doLayout calls skip it.
	AlertService alerter = getAlertService();
	if (alerter!=null)
	{
	    alerter.alertDone(this);
	}
	listeners.removeAllElements();
	if (report != null)
	{
	    report.dispose();
	    report = null;
	}
    }



   /**
    * @param listener to notify of page events
    */
   public void addDisplayPageListener(DisplayPageListener listener)
   {
   	// A listener added twice is stored only once.
   	if (!listeners.contains(listener)) 
	{
	    listeners.add(listener);
	}
    }



    /**
     * @return Component where pages are rendered
     */
    public Component getRenderer() { return this; }




    /**
     * @return number of displayable pages for this DataFile
     */
    public int getNumPages() 
    { 
	return 1; 
    }




    public Hdr getPageHeader(int i)
    {
	// Only page 0 exists; any other index, or no parent yet, yields null.
	if (parentSplash!=null && i==0)
	{
	    return parentSplash.getPageHeader(0);
	}
	return null;
    }




    /**
     * @param s is key for code to use
     * @return Strings that go with displayed result and image
     */
    public String getPageReport(int i, String s) 
    { 
	return null; 
    }



    /**
     * @param p to set as parent 
     */
     
    public void setParentReport(Object  p) {}



    /**
     * @return parent Object found
     */
    public Object getParentReport()
    {   
	// Without a parent splash, the panel stands in as its own parent.
	if (parentSplash != null) 
	{
	    return parentSplash;
	} 
	else 
	{
	    return this;
	}
    }
    
    
    
    public void setParentSplash(ContentRenderer r)
    {
	parentSplash = r;
	// Subset 0 of the parent is cast to a Vector of DataFile; this cast sits outside any try, so a
	// different type throws out of this method.
	Vector v = (Vector)parentSplash.getSelectedSubset(0);
	String baseFolder = NCaseUI.getLocalStudyRoot()+
	    NCaseUI.getFileSeparator()+"ortho";
	String utilPath = "C:\\home\\sampleuser\\ortho";
	String xrayPath = "C:\\home\\sampleuser\\ortho\\myxrays";
	
	Vector files = new Vector();
	
	for (int i=0;i<v.size();i++)
	{
	    DataFile f = (DataFile)(v.elementAt(i));
	    // Wrapping a non-DICOM file gives access to serializeIOD below.
	    if (!(f instanceof DicomFile))
	    {  // make it look like one
		f = new DicomFile(f);
	    }
	    File fo = null;
	    String dicomPath = baseFolder;
	 
	    try 
	    {
		fo = new File(dicomPath);
		fo.mkdirs();
		// Files are named by selection index, e.g. the third selected item becomes "1.2.dcm" in
		// the ortho folder, replacing any file of that name.
		dicomPath = baseFolder +
		    NCaseUI.getFileSeparator()+"1."+i+".dcm";
		RandomAccessFile out = 
		    new RandomAccessFile(dicomPath,"rw");
		try
		{
		    // Truncating first keeps a shorter new object from leaving bytes of an older, longer
		    // file at its end.
		    out.setLength(0);
		    byte[] sopBytes = ((DicomFile)f).serializeIOD(
			true,
			false,
			false);
		    out.write(sopBytes);
		}
		finally
		{
		    out.close();
		}

		fo = new File(dicomPath);

		files.addElement(fo);
	    } 
	    catch (Exception e) 
	    {
		// A failure drops only that file, so the report may receive fewer files than were
		// selected.
		e.printStackTrace();
	    }
	}

        try
	{
	    report = new OrthoReport(utilPath, xrayPath, baseFolder, files);
	    // Report actions arrive at actionPerformed, which only prints them.
	    report.addOrthoListener(this);
	    add(report);
	} 
	catch (Exception e) 
	{
	    e.printStackTrace();
	}
    }
    




    public ContentRenderer getContentRenderer()
    {
	return parentSplash;
    }




    /**
     * @return Object that goes with displayed result and frame
     */
    public Object getPageImage(int i, boolean mucus, 
	boolean secondary, boolean annotate, boolean text, int w, int h)
    {
	if (parentSplash!=null && i==0)
	{
	    return parentSplash.getPageImage(0, mucus, 
		    secondary, annotate, text, w, h);
	}
	return null;
    }




    /**
     * @return Object equivalent to returned raw data
     */
    public Object getPageData(int i)
    {
	if (parentSplash!=null && i==0)
	{
	    return parentSplash.getPageData(0);
	}
	return null;
    }



    /**
     * @return Object array of selected items
     */
    public Object getSelectedSubset(int display) { return null; }




   /**
    * @return size of this panel
    */
    public Dimension getRenderedSize()
    {
	return getSize();
    }




    /**
     * @param v set of frames to throw in a subset
     */
    public void setDataSet(Vector v)
    {
    	// The alert service is signalled before the empty check, so it is told even for a null or
    	// empty set.
    	AlertService alerter = getAlertService();
	if (alerter!=null)
	{
	    alerter.alertDone(this);
	}
	if (v==null || v.size()<1) return;
    }




    public String getTitle(boolean plural)
    { 
	if (parentSplash != null) 
	{
	    return parentSplash.getTitle(plural);
	}
	// Used as the title until a parent splash is set.
	return "Subset..";
    }





    public void setTitle(String t)
    { 
	if (parentSplash != null) 
	{
	    parentSplash.setTitle(t);
	}
    }





    /**
     * @return true if all frames come from the same study
     */
    public boolean getIsOneStudy()
    { 
	if (parentSplash!=null)
	{
	    return parentSplash.getIsOneStudy();
	}
	return false;
    }




    public TvContainer getTv() { return null; }






    /**
     * @return parent's data for the given index
     */
    public DataFile getTvData(int subset)
    { 
	if (parentSplash!=null)
	{
	    return parentSplash.getTvData(subset);
	}
	return null; 
    }
}
