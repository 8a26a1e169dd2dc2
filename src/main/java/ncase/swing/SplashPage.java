/*
 * Lays out a Swing page that shows one set of medical images in a viewer container, with an
 * optional banner, report area and demographics panel. Image files arrive through setDataSet,
 * where combineSeries merges compatible single images into multi-image series, sorted and
 * rescaled, before handing them to the active container. The field tv always points at the
 * container being shown: stv is the standard viewer built at start-up and ttv a TriangulationSet
 * created on demand, and doTriangulation or setDataSet swap between them. Load progress arrives
 * through dataUpdate and is shown in the container's AlertService, and doneSetData then tells each
 * registered DisplayPageListener that data has loaded.
 */
package ncase.swing;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

import ncase.swing.colour.ColorBar;
import ncase.swing.colour.ColorBarContainer;
import ncase.swing.colour.ColorBarEvent;
import ncase.swing.colour.ColorBarEventListener;
import ncase.util.AlertService;
import ncase.util.ByteSubArray;
import ncase.util.DataFile;
import ncase.util.DataFileEvent;
import ncase.util.DataFileListener;
import ncase.util.DicomFile;
import ncase.util.Hdr;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.ProtocolUI;
import ncase.util.SendToListener;
import ncase.util.Study;
import ncase.util.WindowPreset;

/**
*	General container class that renders different "pages" of images.</br>
*/
public class SplashPage extends JPanel implements ColorBarEventListener,
  DataFileListener, ContentRenderer, Serializable {
	
/**
 * The container currently added to the page and the target of nearly every delegating call; it is
 * either stv or ttv.
 */
protected	transient TvContainer tv = null;
/**
 * The standard container; it stays alive while the triangulation view is shown so switching back
 * can reuse it.
 */
protected	transient TvContainer stv = null;
/**
 * Created lazily by doTriangulation or setDataSet and kept so a later switch can reuse its loaded
 * set.
 */
private	transient TriangulationSet ttv = null;
private	transient ReportArea report = null;
private	transient Banner banner = null;
private	transient String title = null;
/**
 * Set from the isOneStudy argument of setDataSet; getTitle shows the stored title only while this
 * is true.
 */
private	transient boolean dataFromOneStudy = false;
protected	transient Vector listeners;
protected	transient ActionListener listener;
/**
 * dragMode and dragType are remembered so a TriangulationSet made later gets the same mouse mode
 * as the current container.
 */
protected	int dragMode;
protected	String dragType;
protected	Object parentReport;
/**
 * Makes the incoming-mail alert appear once per load; setDataSet clears it and dataUpdate sets it.
 */
protected	boolean registeredIncomingMail;
protected	SendToListener sendToListener;
/**
 * Time of the last partial display of received data, in milliseconds; starting at 0 lets the first
 * update through at once.
 */
private  long lastSubsetUpdate = 0;

	
	public SplashPage() {
		String layout;
		// The layout string from the UI settings decides where SplashLayout places the banner,
		// viewer and report.
		layout = NCaseUI.getString("Splash.layout");
		setLayout (new SplashLayout(layout));
		setBackground(NCaseUI.getColor("Splash.backgroundColor", Color.black));
		setOpaque(true);
		listeners = new Vector();
		if(NCaseUI.getBoolean("Splash.showBanner")){
			ImageIcon bann = NCaseUI.getIcon(NCaseUI.getString("Splash.banner"));
			if(bann != null){
				banner = new Banner(bann);
			}else{
				banner = new Banner("Missing banner file...");
				banner.setOpaque(true);
				banner.setForeground(Color.black);
				banner.setBackground(Color.white);
			}
			add(banner);
		}
		// Runs last, so the viewer is added after any banner.
		initDataDisplay();
	}

	protected void initDataDisplay(){
		// Both references start as the same instance; tv moves to ttv only when triangulation is
		// shown.
		tv = stv = new TvContainer(true);
		tv.setScale(NCaseUI.getInteger("Splash.colorScale"));
		/** This next call uses 2 params, the mouse and mouse modifier, that are coded into a single String!*/
		String messedUpString = NCaseUI.getString("Splash.defaultMouseAction");
		// The setting has the form "mouse,modifier", e.g. "2,X" gives mouse 2 and modifier "X"; a
		// null string, a missing comma (indexOf gives -1 and substring throws) or a non-numeric
		// mouse part all fall back to mode 1 with no modifier.
		try{
			int comma = messedUpString.indexOf(",");
			int mouse = Integer.parseInt(messedUpString.substring(0, comma));
			String modifier = messedUpString.substring(comma+1); 
			setDragMode(mouse, modifier);
		}catch(Exception e){
			setDragMode(1, null);
		}
		// The page listens to the colour bar so background colour changes reach the banner and the
		// panel itself.
		tv.getColorBar().addColorBarListener(this);
		add(tv);
		showReport(NCaseUI.getBoolean("Splash.showReport"));
	}
	
	/**
	 * Passing false does nothing, and each call with true adds another panel.
	 */
	public void enableDemographics(boolean makeDemo) {
		if(!makeDemo) return;
		Demographics demo = new Demographics();
		Border bev = BorderFactory.createBevelBorder(BevelBorder.RAISED, new Color(0xb8b8b8), new Color(0xa8a8a8), new Color(0x484848), new Color(0));
		demo.setBackground(new Color(0xe8e8e8));
		demo.setBorder(bev);
		add(demo);
	}

	
	/**
	 * The view parts are transient, so they are written by hand after the default fields;
	 * readObject must read them back in this same order.
	 */
	private void writeObject(ObjectOutputStream out)
	  throws IOException {
		out.defaultWriteObject();
		// With no viewer nothing more is written.
		if(tv == null) return;
		out.writeObject(tv);
		out.writeObject(report);
		out.writeObject (banner);
		out.writeObject (title);
		out.writeBoolean (dataFromOneStudy);
	}


	private void readObject(ObjectInputStream in)
	  throws IOException, ClassNotFoundException {
		// Each object read replaces its field only when it is not null; listeners is transient and
		// so must be rebuilt or addDisplayPageListener would fail.
		in.defaultReadObject();
		Object oj;
		if((oj = in.readObject()) != null) tv = (TvContainer)	oj;
		if((oj = in.readObject()) != null) report = (ReportArea)oj;
		if((oj = in.readObject()) != null) banner = (Banner)oj;
		if((oj = in.readObject()) != null) title = (String)oj;
		dataFromOneStudy = in.readBoolean();
		listeners = new Vector();
	}


	public void addActionListener(ActionListener l) {
		// Only one ActionListener is kept; it is stored so a TriangulationSet made later can be
		// given it too.
		listener = l;
		if(tv != null) tv.addActionListener(l);
	}


	/**
	 * Turns data-file events into progress messages on the container's alert service; with no
	 * alert service, or while a TriangulationSet is shown, events are ignored.
	 */
	public synchronized void dataUpdate(DataFileEvent e){
		if(tv == null) return;
		AlertService alert = tv.getAlertService();
		if(	alert != null){
			if(tv instanceof TriangulationSet) return;
			// Event 5 carries partly received data; it is shown at most once every 15 seconds to
			// limit how often the series is rebuilt and redrawn.
			if(e.eventId == 5){
				long now = System.currentTimeMillis();
				/** Show the received data at most every 15 seconds*/
				if(now - lastSubsetUpdate > (1000*15)) {
					addToTempDisplay(e.data);
					lastSubsetUpdate = now;
				}
			}else if(e.eventId == 7){
			/** This choice used for initial event to put up the dialog*/
				alert.setAlertPercent(this,
				  "Connecting...", 0);
			
			}else if(e.eventId == 10){
				/** This choice used for initial event to put up the dialog*/
				alert.setAlertPercent(this,
				  "Preparing to copy...", e.percentThru);
				
			}else if(e.eventId == 8){
				/** Just ignore the notice.*/
			}else if(e.eventId == 6){
				/** Incoming mail: put up a single alert line, named after the sender.*/
				if(!registeredIncomingMail){
					// The sender's name comes from the mail header inside the event data, with
					// "Reading mail" when there is none.
					Hdr mailHeader = ((Hdr)e.data).getSubHdr("mailheader");
					String key = mailHeader.getString("from", "Reading mail");
					alert.setAlertPercent(this, key+"...", 0);
					registeredIncomingMail = true;
				}
				
			}else if(e.eventId != 0){
				// Any non-zero id not handled above closes the alert.
				alert.alertDone(this);
			}else{
				ProgressInfo pf = null;
				// Event data is optional; without a ProgressInfo the message falls back to plain
				// image counts.
				if(e.data instanceof ProgressInfo) pf = (ProgressInfo)e.data;

				if(e.percentThru < 100){
					int overAllPercent;
					if(e.totalImages > 0){
						// Each image gets an equal share of 100%: image 3 of 4 at 50% gives
						// (2*100/4) + 50/4 = 50 + 12 = 62%.
						overAllPercent = ((e.imagen-1)*100/e.totalImages) + e.percentThru/e.totalImages;
					}else{
						overAllPercent = e.percentThru;
					}
					if(pf != null){
						if(pf.isSeriesOp){
							/** The actual image part of the series may be larger (a mail attachment).*/
							int seriesPercent = ((pf.seriesNumber-1)*100/pf.numberOfSeries) +
								overAllPercent/pf.numberOfSeries;
							// After a mail alert the counted items are parts of a message, so the
							// text says Part rather than Image.
							if(registeredIncomingMail){
							alert.setAlertPercent(this, "Loading Series "+pf.seriesNumber+" of "+
							  pf.numberOfSeries+" Part "+e.imagen+"/"+e.totalImages, seriesPercent);
							}else{
							alert.setAlertPercent(this, "Loading Series "+pf.seriesNumber+" of "+
							  pf.numberOfSeries+" Image "+e.imagen+"/"+e.totalImages, seriesPercent);
							}
						}else{
							// A single image needs no rescaling; for image 2 of 4 at 60% the
							// figure becomes 60/4 + 100/4 = 40%.
							if(pf.numberOfImages > 1){
							/** See if part of a sequence of images? if so factor this into overAllPercent*/
								overAllPercent = overAllPercent/pf.numberOfImages +
								  (((pf.imageNumber-1)*100)/pf.numberOfImages);
							}
							alert.setAlertPercent(this, "Loading Image "+pf.imageNumber+
							  " of "+pf.numberOfImages, overAllPercent);
						}
					}else{
						alert.setAlertPercent(this, "Loading "+e.imagen+
						  " of "+e.totalImages, overAllPercent);
					}
					// Returning here keeps partial progress from reaching the completion check
					// below.
					return;
				}
	/** Here only if e.percentThru >= 100*/
				if(e.imagen == e.totalImages){
					/** If there is no info or if the info indicates that this was the last image of multiple...*/
					if(pf == null || (
					  pf.imageNumber >= pf.numberOfImages && pf.seriesNumber >= pf.numberOfSeries)){
						// Completion fires only on the last image, and only when the info, if any,
						// also reports the last image of the last series.
						alert.alertDone(this);
						doneSetData();
					}
				}
			}
		}
	}


	/**
	*	When the colorBar says new background colour, grab it and use it</br>
	*/
	public void colorBarChange(ColorBarEvent e) {
		// Only event type 2 is handled, and only when a banner exists; the panel background then
		// matches the banner.
		if(e.eventType == 2){
			ColorBar cb = (ColorBar)e.eventSource;
			if(banner != null){
				Color bc = cb.getBackgroundColor();
				banner.setBackground(bc);
				setBackground(bc);
			}
		}
	}


	/**
	*	Show/Hide the report area.</br>
	*/
	public void showReport(boolean show) {
		// Calling with the current state does nothing, so the report area is never added twice.
		if(show){
			if(report == null){
				report = new ReportArea(0);
				add(report);
			}
		}else{
			if(report != null){
				remove(report);
				report = null;
			}
		}
	}


	/**
	*	Returns the TvContainer component.
	*/
	public TvContainer getTv(){
		return tv;
	}


	/**
	*	Return the underlying datafile for this Tv.
	*/
	public DataFile getTvData(int idx) {
		if(tv == null) return null;
		return tv.getTvDataFile(idx);
	}


	/**
	*	Returns true if the SplashPage is displaying data</br>
	*/
	public boolean isShowingData() {
		if(tv == null) return false;
		return tv.isShowingData();
	}


	/**
	*	Returns if the DataSet is from one patient study.</br>
	*/
	public boolean getIsOneStudy() {
		// With no viewer the page counts as one study.
		if(tv == null) return true;
		return tv.getIsOneStudy();
	}


	/**
	*	Always a single page.
	*/
	public int getNumPages(){
		return 1;
	}
	
	public Hdr getPageHeader(int pgNum){
		if(tv == null) return null;
		return tv.getStudyDetails();
	}
	
	public String getPageReport(int pgNum, String oldReport){
		return null;
	}
	

	/**
	*	Returns the dimensions of what was rendered</br>
	*/
	public Dimension getRenderedSize() {
		if(tv == null) return new Dimension(0, 0);
		return tv.getSize();
	}
		
	/**
	*	Asks TvContainer for a rendering of this component.</br>
	*	See TvContainer.getRendered()
	*/
	public Object getPageImage(int pgNum, boolean drawScale,
	  boolean drawReport, boolean fillBackground, boolean printing,
	  int desiredWidth, int desiredHeight){
	  
		if(tv == null) return null;
		return tv.getRendered(drawScale, drawReport, fillBackground,
		  printing, desiredWidth, desiredHeight);
	}
	
	public Object getPageData(int pgNum){
		if(tv == null) return null;
		return tv.getDataSet();
	}
	
	public boolean isDisplaying(DataFile df){
		Vector v = null;
		if(tv != null) v = tv.getDataSet();
		if(v == null) return false;
		return v.contains(df);
	}
	
	public void setTvMenuGenerator(TvMenuGenerator tmg){
		if(tv != null) tv.getTvSet().setMenuGenerator(tmg);
	}
	
	public Object getSelectedSubset(int pgNum){
		// If nothing is selected, getDataSubset(true) supplies a fallback subset instead of an
		// empty one.
		if(tv == null) return new Vector();
		Vector sub = tv.getDataSubset();
		if(sub == null || sub.size() == 0) sub = tv.getDataSubset(true);
		return sub;
	}
	
	public void setParentReport(Object r){
		parentReport = r;
	}
	
	public Object getParentReport(){
		return parentReport;
	}
	
	public int getNumVisibleSeries(){
		if(tv == null) return 0;
		return tv.getNumVisibleSeries();
	}

	public int getNumSeries(){
		if(tv == null) return 0;
		return tv.getNumSeries();
	}

	public int getNumTvs(){
		if(tv == null) return 0;
		return tv.getScrollableCount();
	}
	
	public int getNumVisTvs(){
		if(tv == null) return 0;
		return tv.getVisibleTvCount();
	}
	
	public int getTvOffset(){
		if(tv == null) return 0;
		return tv.getScrollableIndex();
	}
	
	public boolean triangulationSelected(){
		return tv instanceof TriangulationSet;
	}

	/**
	 * True while triangulation is shown, or when at least one item is selected and every selected
	 * Tv's file passes allowTriangulation; selected items that are not Tv are not checked.
	 */
	public boolean isTriangulatable(){
		if(tv instanceof TriangulationSet) return true;
		TvObject tvos[] = getSelection();
		if(tvos == null || tvos.length < 1) return false;
		for(int i=0; i< tvos.length; i++){
			if(tvos[i] instanceof Tv){
				if(!allowTriangulation(((Tv)tvos[i]).getDataFile())) return false;
			}
		}
		return true;
	}
	
	public TvObject[] getSelection(){
		if(tv == null) return null;
		return tv.getSelection();
	}
	
	/**
	 * True swaps the selected files into the triangulation view, false swaps back to the standard
	 * view; both end with revalidate, repaint and a dataLoaded notice to listeners.
	 */
	public void doTriangulation(boolean t){
		TvObject tvos[] = getSelection();
		if(t){
			if(tv instanceof TriangulationSet) return;
			if(tvos == null || tvos.length < 1) return;
			// A new TriangulationSet is given the send-to listener, scale, colour-bar listener,
			// action listener and drag mode so it acts like the standard view.
			if(ttv == null){
				ttv = new TriangulationSet();
				if(sendToListener != null) ttv.addSendToListener(sendToListener);
				ttv.setScale(NCaseUI.getInteger("Splash.colorScale"));
				ttv.getColorBar().addColorBarListener(this);
				if(listener != null) ttv.addActionListener(listener);
				if(dragType != null) ttv.setDragMode(dragMode, dragType);
			}
			Vector v = new Vector();
			for(int i=0; i< tvos.length; i++){
				// Each selected item is cast to Tv, so the selection is expected to hold only Tv
				// objects.
				v.add(((Tv)tvos[i]).getDataFile());
			}
			// Reloading is skipped when the view already holds the same files, so its current
			// layout and state stay.
			if(!theSameSet(v, ttv.getDataSet())){
				ttv.setDataSet(v, Study.isOneStudy(v), null);
				ttv.setTvFormat(tvos.length);
			}
			remove(tv);
			tv = ttv;
			add(ttv);
		}else{
			if(!(tv instanceof TriangulationSet)) return;
			// The standard view may be empty, for example when setDataSet went straight to
			// triangulation; it is then filled from the triangulation view's MPR files.
			if(stv.getScrollableCount() < 1){
				Vector v = new Vector();
				for(int i=0; i< ttv.getNumMPRs(); i++){
					v.add(ttv.getTvDataFile(i));
				}
				stv.setDataSet(v, true, null);
			}
			remove(tv);
			tv = stv;
			add(stv);
		}
		revalidate();
		repaint();
		doneSetData();
	}
	
	/**
	 * Order-insensitive comparison: equal size plus each element of first found in second; how
	 * often an entry repeats is not compared.
	 */
	private boolean theSameSet(Vector first, Vector second){
		if(first == null || second == null || first.size() != second.size())
			return false;
		for(int i=0; i< first.size(); i++){
			if(!second.contains(first.elementAt(i))) return false;
		}
		return true;
	}
	
	/**
	 * Requires subtype 5 with more than 5 along dimension[2] and rectangular or cubic pixels, or
	 * subtype 9 with more than 30.
	 */
	private boolean allowTriangulation(DataFile df){
		if(df == null) return false;
		return (df.subtype == 5 && df.dimension[2] > 5
				&& (df.hasRectangularPixels() || df.hasCubicPixels())) ||
			(df.subtype == 9 && df.dimension[2] > 30);
	}
	
	public void screenFormat(String format){
		if(tv != null) tv.screenFormat(format);
	}
	
	public String getScreenFormat(){
		if(tv == null) return "1x1";
		return tv.getScreenFormat();
	}
	
	/**
	 * Applies the new matrix format to each selected Tv that has panes, pausing its TvSet's cine
	 * timer during the change and restarting it only if it was running.
	 */
	public void setImageMatrix(String newFormat){
		TvObject selection[] = getSelection();
		if(selection == null) return;
		try{
			int i = 0;
			Tv oneTv;
			// The loop ends on a null entry or when indexing past the array throws; the empty
			// catch absorbs that and any cast failure.
			while((oneTv = (Tv)selection[i++]) != null){
				if(oneTv.getPaneCount() < 1) continue;
				TvSet tvset = (TvSet)SwingUtilities.getAncestorOfClass(TvSet.class, oneTv);
				boolean playing = tvset.cineTimerActive();
				if(playing) tvset.stopCineTimer();
				oneTv.resetCineFrames();
				oneTv.setMatrix(newFormat);
				tvset.repaint();
				if(playing) tvset.startCineTimer();
			}
		}catch(Exception e){}
	}
	
	/**
	*	Sets the images, working out from them whether they are one study.</br>
	*	Note: a defensive clone of the vector is not made :- </br>
	*/
	public void setDataSet(Vector v) {
		setDataSet(v, Study.isOneStudy(v));
	}


	public void setDataSet(Vector v, boolean isOneStudy) {
		setDataSet(v, isOneStudy, null);
	}


	/**
	*	tvSettings may be null.</br>
	*	set of images is given, as well as setting the result to be isOneStudy or not.</br>
	*/
	public void setDataSet(Vector v, boolean isOneStudy, Vector tvSettings){
		setDataSet(v, isOneStudy, tvSettings, false);
	}
	
	/**
	 * globalSerial true skips series combining, so the files are shown exactly as given.
	 */
	public void setDataSet(Vector v, boolean isOneStudy, Vector tvSettings, boolean globalSerial) {
		if(tv == null) return;
		registeredIncomingMail = false;
		AlertService alert = tv.getAlertService();
		// A null or empty set clears the viewer, closes any alert and still notifies listeners.
		if(v == null || v.size() < 1){
			tv.setDataSet((Vector)null, false, null);
			if(alert != null) alert.alertDone(this);
			doneSetData();
			return;
		}
		dataFromOneStudy = isOneStudy;
		DataFile df = null;
		if(!globalSerial){
			Vector combined = combineSeries(v);
			// combineSeries returns the same vector when nothing merged; a new vector means
			// tvSettings was made for a different list, so it is dropped.
			if(combined != v && tvSettings != null){
				NCaseUI.trace("SplashPage", "setDataSet: Potential layout mismatch", 3);
				tvSettings = null;
			}
			// A null or empty result keeps the original files.
			if(combined != null && combined.size() > 0) v = combined;
		}
		try{
			df = (DataFile)v.elementAt(0);
		}catch(Exception e){
			NCaseUI.trace("SplashPage", "setDataSet: Empty set =>"+e, 3);
			if(alert != null) alert.alertDone(this);
			repaint();
			return;
		}
		boolean hasPET = false;
		// hasPET becomes true if any file is NM or PT; hasRect stays true only if every file has
		// rectangular or cubic pixels and at least 8 along dimension[2].
		boolean hasRect = true;
		for(int i=0; i< v.size(); i++){
			DataFile oneDf;
			try{
				oneDf = (DataFile)v.elementAt(i);
			}catch(Exception e){
				continue;
			}
			String modality = oneDf.getModalityName();
			if("NM".equals(modality) || "PT".equals(modality)) hasPET = true;
			if(!(oneDf.hasRectangularPixels() || oneDf.hasCubicPixels())
			  || oneDf.dimension[2] < 8){
				hasRect = false;
			}
			Object dim = oneDf.getData();
			// Short pixel data is made unsigned before display.
			if(dim instanceof short[]) oneDf.makeUnsigned((short[])dim);
		}
		// Axial data of one or two files, with a NM or PT file and all files passing the size
		// check, is shown in a new TriangulationSet in point mode instead of the standard view.
		if(Study.isAxialData(v) && v.size() < 3
		  && hasRect && hasPET && !(tv instanceof TriangulationSet)){
			remove(tv);
			tv = ttv = new TriangulationSet();
			if(sendToListener != null) tv.addSendToListener(sendToListener);
			tv.setScale(NCaseUI.getInteger("Splash.colorScale"));
			tv.getColorBar().addColorBarListener(this);
			add(tv);
			revalidate();
			if(listener != null) tv.addActionListener(listener);
			tv.setDragMode(6, "Point");
		}
		// The title is taken only once, while none is set, from the first file's name plus its
		// date when present.
		if(isOneStudy && title == null){
			try{
				title = df.getString("name");
				String date = df.getString("date");
				if(date != null) title = title+" "+date;
			}catch(Exception e){}
		}
		// The alert is closed before the possibly long hand-off to the viewer.
		if(alert != null) alert.alertDone(this);
		tv.setDataSet(v, isOneStudy, tvSettings);
		doneSetData();
	}
	
	protected String getDefaultTitle(){
		if(tv instanceof TriangulationSet){
			return NCaseUI.getTranslation("Axial Report")+"...";
		}else{
			return NCaseUI.getTranslation("Report")+"...";
		}
	}

	public void setTitle(String title){
		this.title = title;
	}
	
	/**
	 * With addIds true the result holds only the two header values, each followed by a space, not
	 * the title; it is an empty string if they cannot be read.
	 */
	public String getTitle(boolean addIds){
		if(dataFromOneStudy && title != null){
			if(addIds){
				String ret = "";
				try{
					DataFile df = (DataFile)tv.getDataSet().elementAt(0);
					String patientId = df.getString("[0x0010][0x0020]");
					if(patientId != null) ret+= patientId+" ";
					String date = df.getString("[0x0008][0x0020]");
					if(date != null) ret+= date+" ";
				}catch(Exception e){}
				return ret;
			}else{
				return title;
			}
		}else{
			return getDefaultTitle();
		}
	}

	/**
	 * Listeners are called in order until indexing past the end throws; any exception, including
	 * one from a listener, ends the loop.
	 */
	protected void doneSetData() {
		try{
			int i = 0;
			while(true){
				((DisplayPageListener)listeners.elementAt(i++)).dataLoaded(this);
			}
		}catch(Exception e){}
		// The colour-bar listener is added again because tv may now be a different container.
		if(tv != null){
			ColorBarContainer cbc = tv.getColorBar();
			if(cbc != null) cbc.addColorBarListener(this);
		}
	}
	
	public void addDisplayPageListener(DisplayPageListener l){
		if(!listeners.contains(l)) listeners.addElement(l);
	}

   /**
   *	Override of JPanel get minimumSize. always returns 0,0
   */
   public Dimension getMinimumSize(){
      return new Dimension(0, 0);
   }

	public Component getRenderer(){
		return this;
	}

	/**
	 * Each step is guarded so that a missing viewer or listener list does not stop the rest of the
	 * clean-up.
	 */
	public void dispose(){
		AlertService alert = null;
		try{
			alert = tv.getAlertService();
			if(alert != null) alert.alertDone(this);
		}catch(Exception e){}
		try{
			stv.dispose();
		}catch(Exception e){}
		stv = null;
		try{
			ttv.dispose();
		}catch(Exception e){}
		ttv = null;
		tv = null;
		report = null;
		banner = null;
		removeAll();
		try{
			listeners.clear();
		}catch(Exception e){}
		listeners = null;
		listener = null;
		parentReport = null;
		title = null;
	}

	public Dimension getPreferredSize() {
		// The page asks to fill its parent; the parent must be a JComponent or the cast fails.
		JComponent j = (JComponent)getParent();
		if(j != null) return j.getSize();
		return new Dimension(256,256);
	}

	private Vector combineSeries(Vector v){
		return combineSeries(v, true);
	}


	/**
	 * Groups images into series, then merges each multi-image series into its first file;
	 * garbageCollect true disposes the merged files, false keeps them and merges into a copy of
	 * the first.
	 */
	private Vector combineSeries(Vector v, boolean garbageCollect){
		NCaseUI.gc();
		Hashtable series = new Hashtable();
		DataFile dataL = null;
		Vector oneSeries = null;
		AlertService alert = null;
		if(tv != null) alert = tv.getAlertService();
		try{
			int i = 0;
			int serieNumber;
			String serieUID;
			String orientation;
			String colorSpace;
			String modality;
			Object pixelSpacing;
			/** Runs until the end of the vector throws*/
			while(true){
				dataL = (DataFile)v.elementAt(i++);
				serieUID = i+"";
				colorSpace = dataL.getString("[0x0028][0x0004]");
				modality = dataL.getString("[0x0008][0x0060]", "");
				if(alert != null) alert.setAlertPercent(this, "Checking Series....", (i*100)/v.size());
				boolean isColor = false;
				if(colorSpace != null){
					String cs = colorSpace.toUpperCase(NCaseUI.getSystemLocale()).trim();
					if(!"MONOCHROME1".equals(cs) && !"MONOCHROME2".equals(cs)) isColor = true;
				}
				boolean isMRUS = dataL.subtype == 5
				  || "US".equals(modality) || dataL.subtype == 1;
				// Only grayscale, single-frame images of subtype 5, subtype 1 or US modality are
				// grouped by the series id field; an empty field falls back to the index.
				if(!isColor && isMRUS && dataL.numberOfFrames() == 1){
					serieUID = dataL.getString("[0x0020][0x000e]");
					if(serieUID == null || serieUID.trim().length() < 1) serieUID = i+"";
				}
				serieNumber = dataL.getInteger("[0x0020][0x0012]");
				int serNum = dataL.getInteger("[0x0020][0x0011]");
				pixelSpacing = dataL.getString("[0x0028][0x0030]", "");
				if(dataL.subtype == 1){
					orientation = "null";
				}else{
					orientation = getApproxPatientOrientation(dataL);
				}
				String echoS = dataL.getString("[0x0018][0x0086]");
				if(echoS == null) echoS = "null";
				Object existingSet = series.get(serieUID+"+"+orientation+"+"+echoS);
				boolean wantToAddHere = false;
				if(existingSet != null){
					oneSeries = (Vector)existingSet;
					DataFile firstImage = (DataFile)oneSeries.elementAt(0);
					int firstSerNum = firstImage.getInteger("[0x0020][0x0012]");
					int firstSerieNumber = firstImage.getInteger("[0x0020][0x0011]");
					Object firstpixelSpacing = firstImage.getString("[0x0028][0x0030]", "");
					String firstorientation;
					if(dataL.subtype == 1){
						firstorientation = "null";
					}else{
						firstorientation = getApproxPatientOrientation(dataL);
					}
					String firstechoS = dataL.getString("[0x0018][0x0086]");
					if(firstechoS == null) firstechoS = "null";
			
					/**If same series number, same image size, orientation, echo and pixel spacing*/
					if((firstSerNum == serieNumber || firstSerieNumber == serNum)
						&& firstImage.getInteger("[0x0028][0x0011]") ==
						dataL.getInteger("[0x0028][0x0011]")
						&& firstorientation.equals(orientation)
						&& firstechoS.equals(echoS)
						&& pixelSizesWithinTolerance(pixelSpacing.toString(),
						firstpixelSpacing.toString(), 0.01)
						&& firstImage.getInteger("[0x0028][0x0010]") ==
						dataL.getInteger("[0x0028][0x0010]")){
						wantToAddHere = true;
					}else{
						serieUID = i+"";
					}
				}
				if(wantToAddHere){
					oneSeries.addElement(dataL);
				}else{
					oneSeries = new Vector();
					oneSeries.addElement(dataL);
					series.put(serieUID+"+"+orientation+"+"+echoS, oneSeries);
				}
			}
		}catch(Exception e){
			// One group per input image means nothing merged, and returning the same vector lets
			// setDataSet see that by identity.
			if(series.size() == v.size()){
				if(alert != null) alert.alertDone(this);
				return v;
			}
			v = new Vector();
			DataFile lastV = null;
			Vector serie = null;
			// Groups come out in Hashtable order, which is not input order.
			Enumeration vEnum = series.elements();
			int numDfs, i;
			boolean hasUniqueSliceLocation = false;
			boolean hasUniqueSliceNumber = false;
			boolean hasUniqueInstanceNumber = false;
			boolean hasUniqueImagePosition = false;
			try{
				/** Runs until the enumeration is exhausted and throws*/
				while(true){
					serie = (Vector)vEnum.nextElement();
					lastV = (DataFile)serie.elementAt(0);
					if((numDfs = serie.size()) > 1){
						hasUniqueSliceLocation = false;
						hasUniqueSliceNumber = false;
						hasUniqueInstanceNumber = false;
						hasUniqueImagePosition = false;
						/** Check to see what organizing fields (which have one unique number) already exist.*/
						if(new ProtocolUI(lastV).getBooleanValue("orderBySliceNumber", true)
						  && hasUniqueImagePosition(serie)){
							hasUniqueImagePosition = true;
						}else if(new ProtocolUI(lastV).getBooleanValue("orderBySliceNumber", true)
						  && hasUniqueInstanceNumbers(serie)){
							hasUniqueInstanceNumber = true;
						}else if(new ProtocolUI(lastV).getBooleanValue("orderBySliceNumber", true)
						  && hasUniqueImageNumbers(serie)){
							hasUniqueSliceNumber = true;
						}else if(hasUniqueSliceLocations(serie)){
							hasUniqueSliceLocation = true;
						}else if(hasUniqueInstanceNumbers(serie)){
						  hasUniqueInstanceNumber = true;
						}
						
						/** Create a new vector with ordered List by locations and add that instead of serie*/
						if(hasUniqueSliceNumber || hasUniqueSliceLocation || hasUniqueInstanceNumber || hasUniqueImagePosition){
							Vector ordered = orderFiles(serie, hasUniqueSliceLocation, hasUniqueSliceNumber, hasUniqueImagePosition);
							/** Let the GC recover first vector...*/
							serie.clear();
							serie = ordered;
							lastV = (DataFile)serie.elementAt(0);
						}
						/** If there is a sign flip to do, get rid of it as soon as possible*/
						if(lastV.isSignedData()){
							lastV.makeUnsigned();
							i = 1;
							while(i < numDfs){
							DataFile ld = (DataFile)serie.elementAt(i);
								ld.makeUnsigned();
								i++;
							}
						}
						/** Set up globals so that WINDOW FROM A TO B in one image, is the same range</p>
						* as from A' to B' in next image, through to Z' to Z'' in last of images...*/
						double globalI = 0.0;
						double interceptValue = lastV.getIntercept();
						double globalS = 0.0;
	
						// When slopes or intercepts differ, one scale covers the whole series: min
						// -1000 and max 3000 give intercept -1000 and slope 4000/32767, about
						// 0.122.
						if(needsNormalizing(serie))
						{
							double seriesMax = getSeriesMax(serie);
							double seriesMin = getSeriesMin(serie);
							if(seriesMax != seriesMin)
							{
								if(seriesMin < 0) interceptValue = seriesMin;
								globalS = (seriesMax - seriesMin)/32767;
							}
						}
						String orginalSeriesUID = null;
						DataFile copyFile = null;
						// A copy of the first file receives the merged images; its series id field
						// joined with the time field, cut to its last 64 characters and without a
						// leading dot, is stored under a private tag.
						if(!garbageCollect){
							orginalSeriesUID = lastV.getString("[0x0020][0x000e]");
							String orginalTime = lastV.getString("[0x0008][0x0030]");
							copyFile = new DicomFile(lastV);
							lastV = copyFile;
							if(orginalSeriesUID != null && orginalTime != null){
								orginalSeriesUID = orginalSeriesUID+"."+orginalTime;
								if(orginalSeriesUID.length() > 64){
									orginalSeriesUID = orginalSeriesUID.substring(orginalSeriesUID.length() - 64);
									if(orginalSeriesUID.startsWith(".")) orginalSeriesUID = orginalSeriesUID.substring(1);
								}
							}else{
								orginalSeriesUID = null;
							}
						}
						// Files 1..n-1 are merged into the first, with progress shown per file.
						for(i=1; i< numDfs; i++){
							if(alert != null) alert.setAlertPercent(this, "Formatting...", (i*100)/numDfs);
							DataFile dF = (DataFile)serie.elementAt(i);
							lastV.addSeriesImage(dF, numDfs,
							  interceptValue, globalS, true, hasUniqueSliceLocation, hasUniqueSliceNumber);
							if(garbageCollect) dF.dispose();
						}
						if(orginalSeriesUID != null){
							lastV.put("[0x0009][0x4001]", orginalSeriesUID);
						}
					}
					v.addElement(lastV);
				}
			}catch(Exception e2){
				// The loop ends when the enumeration runs out and throws; the rebuilt list is
				// returned.
				if(alert != null) alert.alertDone(this);
				NCaseUI.gc();
				return v;
			}
		}
	}


	/**
	 * Rounds the six orientation values toward zero to two decimals so nearly equal orientations
	 * give the same key: 0.99876 gives 0.99; missing or bad values give 0, and a missing field
	 * gives six zeros.
	 */
	private String getApproxPatientOrientation(DataFile lastV){
		String approxOrientation = lastV.getString("[0x0020][0x0037]");
		if(approxOrientation == null) return "0\\0\\0\\0\\0\\0";
		StringTokenizer st = new StringTokenizer(approxOrientation, "\\");
		double f = 0;
		for(int i=0; i< 6; i++){
			try{
				f = (new Double(st.nextToken().trim())).doubleValue();
			}catch(Exception e){
				f = 0;
			}
			f = ((int)(f*100))/100.0;
			if(i == 0){
				approxOrientation = f+"";
			}else{
				approxOrientation = approxOrientation+"\\"+f;
			}
		}
		return approxOrientation;
	}



	/**
	 * True only when every file is subtype 5 and some slope or intercept differs from the first
	 * file's; an empty list or any failure gives false.
	 */
	public boolean needsNormalizing(Vector v){
		try{
			DataFile lastV = (DataFile)v.elementAt(0);
			if(lastV.subtype != 5) return false;
			double lastSlope = lastV.getSlope();
			double lastIntercept = lastV.getIntercept();
			int i = 1;
			while(i < v.size()){
				DataFile ctV = (DataFile)v.elementAt(i);
				if(ctV.subtype != 5) return false;
				double nS = ctV.getSlope();
				double nI = ctV.getIntercept();
				if(nS != lastSlope || lastIntercept != nI) return true;
				i++;
			}
		}catch(Exception e){}
		return false;
	}


	/**
	 * Largest true maximum over the series; an empty list or failure gives 0.
	 */
	public double getSeriesMax(Vector v)
	{
		double max = 0;
		try{
			DataFile lastV = (DataFile)v.elementAt(0);
			max = lastV.getTrueMax();
			int i = 1;
			while(i < v.size()){
				DataFile ctV = (DataFile)v.elementAt(i);
				double nMax = ctV.getTrueMax();
				if(nMax > max) max = nMax;
				i++;
			}
		}catch(Exception e){}
		return max;
	}


	/**
	 * Smallest true minimum over the series; an empty list or failure gives 0.
	 */
	public double getSeriesMin(Vector v)
	{
		double min = 0;
		try{
			DataFile lastV = (DataFile)v.elementAt(0);
			min = lastV.getTrueMin();
			int i = 1;
			while(i < v.size()){
				DataFile ctV = (DataFile)v.elementAt(i);
				double nMin = ctV.getTrueMin();
				if(nMin < min) min = nMin;
				i++;
			}
		}catch(Exception e){}
		return min;
	}




	/**
	*	Set the new mouse drag mode.</br>
	*	Changing this mouse drag mode will affect all Tv's. </br>
	*	The modifier string is generic for all modes, and is passed to either </br>
	*	rotate or draw classes.</br>
	*/
	public void setDragMode(int mouseEvent, String modifier){
		// Stored as well as passed on, so a viewer created later starts in the same mode.
		dragMode = mouseEvent;
		dragType = modifier;
		if(tv != null) tv.setDragMode(mouseEvent, modifier);
	}


	/**
	*	Invokes tv's doZoom() with the argument of zoom. </br>
	*/
	public void doZoom(double zoomIt){
		if(tv != null) tv.doZoom(zoomIt);
	}


	/**
	*	Invokes tv's doMirror() with the argument of mirror. </br>
	*/
	public void doMirror(int mirror){
		if(tv != null) tv.doMirror(mirror);
	}


	/**
	*	Invokes tv's doRotate() with the argument of rotate. </br>
	*/
	public void doRotate(double rotateAngle){
		if(tv != null) tv.doRotate(rotateAngle);
	}


	/**
	*	Passes the window preset on to the tv.</br>
	*/
	public void setWindowPreset(WindowPreset w){
		if(tv != null) tv.setWindowPreset(w);
	}


	/**
	*	Starts the tv's preset editor.</br>
	*/
	public void startPresetEditor(){
		if(tv != null) tv.startPresetEditor();		
	}
	
	public String toString(){
		return "SplashPage["+title+","+tv+"]";
	}
	
	/**
	 * Compares "row\col" spacings part by part, e.g. "0.5\0.5" and "0.505\0.5" differ by 0.005 and
	 * match at 0.01; if splitting fails the whole strings are compared, and if neither parses the
	 * spacings count as matching.
	 */
	private boolean pixelSizesWithinTolerance(String one, String two, double tolerance){
		try{
			double newOne = new Double(one.substring(0, one.indexOf("\\")));
			double newTwo = new Double(two.substring(0, two.indexOf("\\")));
			if(Math.abs(newTwo - newOne) > tolerance) return false;
			newOne = new Double(one.substring(one.indexOf("\\") + 1));
			newTwo = new Double(two.substring(two.indexOf("\\") + 1));
			if(Math.abs(newTwo - newOne) > tolerance) return false;
			return true;
		}catch(Exception e){
			try{
				double newOne = new Double(one);
				double newTwo = new Double(two);
				if(Math.abs(newTwo - newOne) > tolerance) return false;
				return true;
			}catch(Exception ee){}
		}
		return true;
	}
	
	/**
	 * False as soon as any file lacks the field or repeats an earlier value; the check is
	 * pairwise, so it grows with the square of the set size.
	 */
	private boolean hasUniqueValue(Vector imageSet, String headerField){
		String[] values = new String[imageSet.size()];
		for(int i=0; i< values.length; i++){
			values[i] = ((DataFile)imageSet.elementAt(i)).getString(headerField);
			if(values[i] == null) return false;
			for(int k=0; k< i; k++){
				if(values[i].equals(values[k])) return false;
			}
		}
		return true;
	}
	private boolean hasUniqueImageNumbers(Vector imageSet){
		return hasUniqueValue(imageSet, "[0x0054][0x1330]"); // image index
	}
	
	private boolean hasUniqueInstanceNumbers(Vector imageSet){
		return hasUniqueValue(imageSet, "[0x0020][0x0013]"); // instance number
	}

	private boolean hasUniqueSliceLocations(Vector imageSet){
		String[] slices = new String[imageSet.size()];
		for(int i=0; i< slices.length; i++){
			slices[i] = ((DataFile)imageSet.elementAt(i)).getString("[0x0020][0x1041]"); // slice location
			if(slices[i] == null) return false;
			for(int k=0; k< i; k++){
				if(slices[i].equals(slices[k])) return false;
			}
		}
		return true;
	}
	
	/**
	 * The z value is compared as text, so each file needs a distinct printed value.
	 */
	private boolean hasUniqueImagePosition(Vector imageSet){
		String[] slices = new String[imageSet.size()];
		for(int i=0; i< slices.length; i++){
			DataFile oneDf = (DataFile)imageSet.elementAt(i);
			slices[i] = ""+oneDf.getFloatAt("[0x0020][0x0032]", 2); // image position, z
			for(int k=0; k< i; k++){
				if(slices[i].equals(slices[k])) return false;
			}
		}
		return true;
	}
	
	/**
	 * Insertion sort into ascending key order, with equal keys going after existing ones; position
	 * and location keys are negated, so z values 10 and 20 give -10 and -20 and the file at 20
	 * comes first.
	 */
	private Vector orderFiles(Vector serie, boolean hasUniqueSliceLocation, boolean hasUniqueSliceNumber, boolean hasUniqueImagePosition){
		Vector ordered = new Vector();
		for(int i=0; i< serie.size(); i++){
			if(i == 0){
				ordered.addElement(serie.elementAt(0));
			}else{
				DataFile oneImage = (DataFile)serie.elementAt(i);
				double oneSlice;
				if(hasUniqueImagePosition){
					oneSlice = 0 - oneImage.getFloatAt("[0x0020][0x0032]", 2);
				}else if(hasUniqueSliceLocation){
					oneSlice = 0 - oneImage.getFloat("[0x0020][0x1041]");
				}else if(hasUniqueSliceNumber){
					oneSlice = oneImage.getInteger("[0x0054][0x1330]");
				}else{
					oneSlice = oneImage.getInteger("[0x0020][0x0013]");
					// An instance number of 0 falls back to the image index.
					if(oneSlice == 0) oneSlice = oneImage.getInteger("[0x0054][0x1330]");
				}
				int added = 0;
				for(int k=0; k< ordered.size(); k++){
					DataFile image2 = (DataFile)ordered.elementAt(k);
					double nextOne;
					if(hasUniqueImagePosition){
						nextOne = 0 - image2.getFloatAt("[0x0020][0x0032]", 2);
					}else if(hasUniqueSliceLocation){
						nextOne = 0 - image2.getFloat("[0x0020][0x1041]");
					}else if(hasUniqueSliceNumber){
						nextOne = image2.getInteger("[0x0054][0x1330]");
					}else{
						nextOne = image2.getInteger("[0x0020][0x0013]");
						if(nextOne == 0) nextOne = image2.getInteger("[0x0054][0x1330]");
					}
					if(oneSlice < nextOne) break;
					added++;
				}
				ordered.insertElementAt(oneImage, added);
			}
		}
		return ordered;
	}
	
	/**
	 * Shows partly received data at once, unless Mail.showASAP is false; data may be one file, a
	 * vector of files, or a vector of raw fragments.
	 */
	public void addToTempDisplay(Object data){
		if(!NCaseUI.getBoolean("Mail.showASAP", true)) return;
		Vector serie = new Vector();
		if(data instanceof DataFile){
			serie.addElement(data);
		}else if(data instanceof Vector && ((Vector)data).size() > 0
		  && ((Vector)data).elementAt(0) instanceof DataFile){
			serie = (Vector)data;
		}else{
			/** This is the incoming completed data array of byte arrays.*/
			Vector[] oneImageFrags;
			try{
				Vector completeFrags = (Vector)data;
				oneImageFrags = splitFrags(completeFrags);
				for(int i=0; i< oneImageFrags.length; i++){
					Vector oneSet = oneImageFrags[i];
					int totalBytes = oneSet.size();
					byte[] imageBytes = makeFragmentArray(oneSet);
					for(int j=0; j< totalBytes; j++){
						ByteSubArray bsa = (ByteSubArray)oneSet.elementAt(j);
						// Each fragment's bytes, after the first 20 of its array, are copied to
						// its own offset in the rebuilt image.
						System.arraycopy(bsa.getArray(), 20, imageBytes, bsa.getPtr(), bsa.getSz());
					}
					serie.addElement(new DicomFile(imageBytes, true));
				}
			}catch(Exception e){e.printStackTrace();}
		}
		// Nothing is shown while the viewer is still rendering; combining without disposal leaves
		// the received files untouched.
		if(serie.size() > 0 && !tv.isRenderingData()){
			Vector combinedSerie = combineSeries(serie, false);
			tv.setPartialDataSet(combinedSerie);
		}
	}
	
	public void addDataFile(DataFile df){
		if(tv != null) tv.addDataFile(df);
	}
	
	public void removeDataFile(DataFile df){
		if(tv != null) tv.removeDataFile(df);
	}
	
	/**
	 * Groups fragments by reference number, one group per image, in order of each number's first
	 * appearance.
	 */
	private Vector[] splitFrags(Vector completeFrags){
		Vector refNums = new Vector();
		for(int i=0; i< completeFrags.size(); i++){
			ByteSubArray bsa = (ByteSubArray)completeFrags.elementAt(i);
			Integer refNum = new Integer(bsa.getReferenceNum());
			if(!refNums.contains(refNum)) refNums.addElement(refNum);
		}
		Vector[] imageFrags = new Vector[refNums.size()];
		for(int i=0; i< imageFrags.length; i++){
			imageFrags[i] = new Vector();
			int refNum = ((Integer)refNums.elementAt(i)).intValue();
			for(int k=0; k< completeFrags.size(); k++){
				ByteSubArray bsa = (ByteSubArray)completeFrags.elementAt(k);
				if(bsa.getReferenceNum() == refNum) imageFrags[i].addElement(bsa);
			}			
		}
		return imageFrags;
	}

	/**
	 * The buffer length is the furthest end over all fragments: fragments at 0 of size 100 and at
	 * 100 of size 50 give 150 bytes.
	 */
	private byte[] makeFragmentArray(Vector oneSet){
		int totalSz = 0;
		for(int i=0; i< oneSet.size(); i++){
			ByteSubArray bsa = (ByteSubArray)oneSet.elementAt(i);
			int thisMax = bsa.getPtr() + bsa.getSz();
			if(thisMax > totalSz) totalSz = thisMax;
		}
		return new byte[totalSz];
	}

	public void addSendToListener(SendToListener listener){
		// Stored so a TriangulationSet made later gets the same listener.
		sendToListener = listener;
		if(tv != null) tv.addSendToListener(listener);
	}

}
