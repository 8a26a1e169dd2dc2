/*
 * Shows a chosen subset of data records in a split panel. A SplashPage fills the left three
 * quarters, and a SubsetControl banner with a Save button fills the rest. Pressing Save takes the
 * selection from the splash page and runs an optional start script in the enclosing applet. It
 * then writes each record to the local subset cache as a DICOM message plus header, and runs an
 * optional completion script. Most ContentRenderer queries are forwarded to the splash page for
 * page 0 only, with null or default results once dispose has dropped it.
 */
package ncase.query;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import ncase.dicom.DicomCacheService;
import ncase.notify.ScriptNotifier;
import ncase.swing.Banner;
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
import ncase.util.MessageItem;
import ncase.util.NCaseUI;
import ncase.util.ProgressInfo;
import ncase.util.Study;

/**
 * This UI component presents a chosen subset of data
 * and provides a control for saving
 * the messages to the local cache.
 * <p>
 * Properties (NCaseUI.getString):
 * <ul>
 * <li>ChosenSubset.savegif - Resource name less .gif that is
 * used on the save button. The rollover uses the same name with
 * "ro" appended (defaults to savesubset).
 * <li>ChosenSubset.banner - Resource name of gif for banner
 * across top of control (defaults to excelicare.gif)
 * <li>ChosenSubset.bg - Background color of control (defaults to white).
 * <li>ChosenSubset.title - The text for the save button
 * (defaults to "Save")
 * <li>ChosenSubset.path - File path of local save cache.
 * <li>ChosenSubset.notify - A Javascript program to run after
 * the local save completes (or null).
 * <li>ChosenSubset.startNotify - A Javascript program to run before save.
 *
 *</ul>
 */
public class ChosenSubset
extends JPanel
implements DataFileListener,ContentRenderer,ActionListener,DisplayPageListener,Serializable
{
	/**
	 * Left-hand view that holds and displays the messages; dispose sets it to null, and most
	 * callers check for that.
	 */
	private SplashPage splash;
	/**
	 * Display page listeners registered through addDisplayPageListener, kept without duplicates
	 * and emptied on dispose.
	 */
	private Vector listeners;
	/**
	 * Renderer whose selection seeded this view; set by setParentSplash and returned as the parent
	 * report when present.
	 */
	private ContentRenderer parentSplash;
	private SubsetControl control;

	public ChosenSubset()
	{
		super();
		// Absolute positioning; doLayout places both children.
		setLayout(null);

		splash=new SplashPage();
		splash.setParentReport(this);
		add(splash);

		// This panel is passed as both owner and action listener, so Save presses arrive at
		// actionPerformed here.
		control=new SubsetControl(this, this);
		add(control);

		listeners=new Vector();

		// Clears the shared on-disk subset cache each time a panel is built, before any save can
		// run.
		clearCache();
	}

	public void doLayout()
	{
		int splashwidth;
		Dimension d=getSize();
  		// Integer split: a 1000-pixel-wide panel gives 750 to the splash page and 250 to the
  		// control, and rounding down leaves any remainder with the control.
  		splashwidth=(d.width*75)/100;
		if (splash!=null) splash.setBounds(0, 0, splashwidth, d.height);
		control.setBounds(splashwidth, 0, d.width-splashwidth, d.height);
	}

	private void writeObject(ObjectOutputStream out)throws IOException
	{
		out.defaultWriteObject();
	}
	private void readObject(ObjectInputStream in)
	throws IOException,ClassNotFoundException
	{
		in.defaultReadObject();
	}

	public void dataLoaded(Component c)
	{
		splash.repaint();
	}

	public void dataUpdated(Component c)
	{
	}

	public void pageRemoved(Component c){}

	public static String getSubsetCachePath()
	{
		// Defaults to a "subset" folder under the local save path when ChosenSubset.path is unset.
		return NCaseUI.getString("ChosenSubset.path",
								 NCaseUI.getLocalSavePath()+
								 NCaseUI.getFileSeparator()+"subset");
	}

	public static void clearCache()
	{
		try
		{
			// Exceptions are caught and traced at level 2, so a failed cleanup never stops
			// construction.
			DefaultListModel.deleteDirs(getSubsetCachePath(), false);
		} catch (Exception e) {
			NCaseUI.trace("ChosenSubset","clearCache:"+e, 2);
		}
	}

	public void actionPerformed(ActionEvent e)
	{
		String sp, script;
		Applet applet;
		e.getActionCommand();

		// User wants to save to local cache
		sp=getSubsetCachePath();
		try
		{
			Vector messages;
			// Only selection index 0 is requested; a null or empty result ends the action before
			// any script runs or any file is written.
			messages=(Vector)getSelectedSubset(0);
			if ((messages==null)||(messages.size()==0))
			{
				NCaseUI.trace("ChosenSubset","save action with no selection", 3);
				return;
			}
			// Get the script to run before the save
			script=NCaseUI.getString("ChosenSubset.startNotify");
			// A missing property skips the start script; a script failure is traced and the save
			// still goes ahead.
			if (script!=null)
			try
			{
				Component c;
				c=this;
				// Walks up the parent chain; c ends at the first Applet ancestor or at null, which
				// fails the instanceof test below, so the script is then skipped silently.
				while ((c=c.getParent())!=null)
				{
					if (c instanceof Applet) break;
				}
				if (c instanceof Applet)
				{
					applet=(Applet)c;
					(new ScriptNotifier(applet, script)).start();
				}
			} catch (Exception e2) {
				NCaseUI.trace("ChosenSubset","Start Notify failed <"+script+">:"+e2, 2);
			}
			DataFile df;
			DicomFile dicomFile;
			DicomCacheService dcs;
			MessageItem mi;
			int i;
			// Each element is cast to DataFile; a failed cast jumps to the outer catch, so records
			// stored before it stay in the cache.
			for (i=0;i<messages.size();i++)
			{
				df=(DataFile)messages.elementAt(i);
				dicomFile=null;
				if (df instanceof DicomFile)
					dicomFile=(DicomFile)df;
				// Data files that are not already DicomFile instances are wrapped in one, so every
				// record can be turned into a DICOM message.
				if (dicomFile==null)
					dicomFile=new DicomFile(df);
				mi=dicomFile.toDicomMessage();
				// A fresh cache service is used per record; the message is stored first, then its
				// header, both under the same cache path.
				dcs=new DicomCacheService();
				dcs.storeDicomMessage(sp, mi, false);
				dcs.storeDicomHdr(sp, mi);
			}
			// Get the notify script
			script=NCaseUI.getString("ChosenSubset.notify");
			// The completion script is reached only after every record has been stored without an
			// exception.
			if (script!=null)
			try
			{
				Component c;
				c=this;
				while ((c=c.getParent())!=null)
				{
					if (c instanceof Applet) break;
				}
				if (c instanceof Applet)
				{
					applet=(Applet)c;
					(new ScriptNotifier(applet, script)).start();
				}
			} catch (Exception e2) {
				NCaseUI.trace("ChosenSubset","Notify failed <"+script+">:"+e2, 2);
			}

		} catch (Exception e2) {
			// Any failure while reading the selection or storing is traced at level 2 and
			// swallowed; nothing is rethrown to the caller.
			NCaseUI.trace("ChosenSubset", "save action failed:"+e2,2);
		}
	}

	/**
	 * Returns the nearest AlertService, checking this panel itself first and then each ancestor;
	 * null when none is in the hierarchy.
	 */
	public AlertService getAlertService()
	{
		Component c;
		c=this;

		while (c!=null)
		{
			if (c instanceof AlertService)
				return (AlertService)c;
			c=c.getParent();
		}
		return null;
	}

	public void dataUpdate(DataFileEvent e)
	{
		AlertService s;

		// Only event id 0 is handled. A Vector payload is the finished data set: the alert is
		// closed and the data goes to the splash page. A ProgressInfo payload only updates the
		// alert's percentage.
		if (e.eventId!=0) return;
		if (e.data instanceof Vector)
		{
			s=getAlertService();
			if (s!=null) s.alertDone(this);
			// The alert is closed before this check, so a disposed panel still clears its alert.
			if (splash==null) return;
			splash.setDataSet((Vector)e.data);
		} else if (e.data instanceof ProgressInfo) {
			// Set percent done
			s=getAlertService();
			if (s!=null) s.setAlertPercent(this, "Reading data..", e.percentThru);
		}
	}

	public SplashPage getSplash()
	{
		return splash;
	}

	public boolean isShowingData()
	{
		if (splash!=null)
			return splash.isShowingData();
		return false;
	}

	/**
	 * Closes any alert first, then disposes and drops the splash page, and forgets all registered
	 * listeners.
	 */
	public void dispose()
	{
		AlertService s;
		// Make sure all alerts are removed
		s=getAlertService();
		if (s!=null) s.alertDone(this);

		// Clean up splash page
		if (splash!=null)
		{
			splash.dispose();
			splash=null;
		}

		// Clean up listeners
		listeners.removeAllElements();
	}

	// Page Display Listener

	public void addDisplayPageListener(DisplayPageListener l)
	{
		// The listener is registered on the splash page while it exists and also in the local
		// list; the contains check keeps the local list free of duplicates.
		if (splash!=null)
			splash.addDisplayPageListener(l);
		if (!listeners.contains(l))
			listeners.add(l);
	}

	// Content Renderer

	public Component getRenderer(){return this;};
	/**
	 * Falls back to this panel when no parent splash has been set.
	 */
	public Object getParentReport(){return parentSplash!=null?parentSplash:(Object)this;};
	public void setParentReport(Object parent){};
	public Object getPageData(int pageRef)
	{
		// Only page 0 exists, matching getNumPages returning 1; any other page reference gives
		// null.
		if ((splash!=null)&&(pageRef==0)) return splash.getPageData(0);
		return null;
	};
	public Hdr getPageHeader(int pageRef)
	{
		if ((splash!=null)&&(pageRef==0)) return splash.getPageHeader(0);
		return null;
	};
	public Object getPageImage(int pageRef, boolean isCompressed, boolean doEncryption, boolean doPrintHeader, boolean useNewLine, int maxAllowed, int maxUsed)
	{
		if ((splash!=null)&&(pageRef==0))
			return splash.getPageImage(0, isCompressed, doEncryption, doPrintHeader, useNewLine, maxAllowed, maxUsed);
		return null;
	};
	public String getPageReport(int pageRef, String date){return null;}
	public int getNumPages(){return 1;}
	public Object getSelectedSubset(int selectedItem)
	{
		if ((splash!=null)&&(selectedItem==0))
			return splash.getSelectedSubset(0);
		return null;
	};
	public Dimension getRenderedSize()
	{
		if (splash!=null) return splash.getRenderedSize();
		return getSize();
	}
	public ContentRenderer getContentRenderer(){return parentSplash;}

	/**
	 * Any alert is closed even for a null or empty list; such lists leave the current display
	 * unchanged.
	 */
	public void setDataSet(Vector messages)
	{
		AlertService s;
		s=getAlertService();
		if (s!=null) s.alertDone(this);
		if ((messages==null)||(messages.size()<1))
		{
			return;
		}
		splash.setDataSet(messages);
	}
	/**
	 * Uses the other renderer's selection index 0 as this panel's data, and tells the splash page
	 * whether it forms a single study as judged by Study.isOneStudy.
	 */
	public void setParentSplash(ContentRenderer cr)
	{
		parentSplash=cr;
		Vector messages;
		messages=(Vector)cr.getSelectedSubset(0);
		splash.setDataSet(messages, Study.isOneStudy(messages), null, false);
	}

	public String getTitle(boolean hasAnnotation)
	{
		if (splash!=null) return splash.getTitle(hasAnnotation);
		// Fallback title once the splash page has been disposed.
		return "Subset..";
	}
	public void setTitle(String title)
	{
		if (splash!=null) splash.setTitle(title);
	}
	public boolean getIsOneStudy()
	{
		if (splash!=null) return splash.getIsOneStudy();
		return false;
	}
	public TvContainer getTv()
	{
		if (splash!=null) return splash.getTv();
		return null;
	}
	public DataFile getTvData(int i)
	{
		if (splash!=null) return splash.getTvData(i);
		return null;
	}

	/*************************************************************
	 * Utility class used by the chosenSubset class
	 * to provide direction to the user along with
	 * the save button.  The save button is centred at the bottom.
	 *************************************************************/

	private static class SubsetControl
	extends Banner
	{
		private JButton save;
		private JTextArea help;
		private Color bg;
		private final ChosenSubset owner;

		public SubsetControl(ChosenSubset owner, ActionListener al)
		{
			super(NCaseUI.getIcon(NCaseUI.getString("ChosenSubset.banner","excelicare.gif")));
			this.owner=owner;
			setLayout(null);
			bg=NCaseUI.getColor("ChosenSubset.bg", Color.white);
			setBackground(bg);
			// Base icon name: appending ".gif" gives the normal icon and "ro.gif" the rollover
			// one, so the defaults are savesubset.gif and savesubsetro.gif.
			String gif=NCaseUI.getString("ChosenSubset.savegif","savesubset");
			save=new JButton(NCaseUI.getString("ChosenSubset.title","Save"), NCaseUI.getIcon(gif+".gif"));
			save.setBackground(bg);
			save.setFont(new Font("Arial",Font.BOLD,18));
			save.setActionCommand("savesubset");
			save.addActionListener(al);
			save.setHorizontalTextPosition(JButton.CENTER);
			save.setVerticalTextPosition(JButton.BOTTOM);
			save.setBorderPainted(false);
			save.setFocusPainted(false);
			save.setRolloverEnabled(true);
			save.setRolloverIcon(NCaseUI.getIcon(gif+"ro.gif"));
			add(save);
			help=new JTextArea();
			help.setBackground(bg);
			add(help);
			help.setText("Press the Save button\nto confirm your selection");
		}

		public void doLayout()
		{
			Dimension d=getSize();
			Dimension saveSize=save.getPreferredSize();
			int xsave, ysave;
			// Both children keep their preferred sizes. The button is centred horizontally 4
			// pixels above the bottom, and the help text is centred in the whole area. For
			// example, a 200x300 control with a 120x60 button puts the button at (40, 236).
			xsave=(d.width-saveSize.width)/2;
			ysave=d.height-(saveSize.height+4);
			save.setBounds(xsave, ysave, saveSize.width, saveSize.height);
			Dimension helpSize=help.getPreferredSize();
			int xhelp, yhelp;
			xhelp=(d.width-helpSize.width)/2;
			yhelp=(d.height-helpSize.height)/2;
			help.setBounds(xhelp, yhelp, helpSize.width, helpSize.height);
		}

	}

}
