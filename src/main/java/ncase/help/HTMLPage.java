/*
 * Shows an HTML page in a read-only JEditorPane inside a scroll pane and follows the links the
 * pane itself reports. The constructor resolves the start path through NCaseUI.getHtmlURL and
 * stores it as the first entry of phist. Each activated link is resolved the same way and loaded,
 * and the page shown before it is then appended to phist, which subclasses use for back and home
 * navigation. Errors are only printed, so a failed start leaves the panel empty.
 */
package ncase.help;

import java.awt.BorderLayout;
import java.awt.Cursor;
import java.awt.Dimension;
import java.net.URL;
import java.util.Vector;

import javax.swing.JEditorPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import ncase.util.NCaseUI;

/**
	JPanel with an embedded JEditorPane that renders a given
	URL of an HTML page. */

public class HTMLPage extends JPanel 
 implements HyperlinkListener 
{
	public JEditorPane p;
	public URL page;
	public Vector phist;

/** make JPanel on given html page */

public HTMLPage(String htmlPath){
	setLayout(new BorderLayout());
	phist = new Vector();

	try {

		page = NCaseUI.getHtmlURL(htmlPath);
		// The start URL is recorded before the editor exists, so phist holds it even if loading
		// fails.
		phist.addElement(page);
		p = new JEditorPane();
		p.addHyperlinkListener(this);  

		{ // patched editor kit for html content
			PatchedHTMLEditorKit k = new PatchedHTMLEditorKit();
			p.setEditorKitForContentType("text/html",k);
		}
		p.setOpaque(true);
		p.setEditable(false);
		p.setPreferredSize(new Dimension(200,200));
		p.setPage(page);

		p.getDocument();
		  
		JScrollPane scrollPane = new JScrollPane(p);
		add(scrollPane,BorderLayout.CENTER);
	}
	catch(Exception ex) { 
		// If this is reached, p may still be null and no scroll pane was added.
		System.out.println(ex.toString());
	}
}

/** add history of this document, navigate on link. */

public void hyperlinkUpdate(HyperlinkEvent he){
	try {
		HyperlinkEvent.EventType hyperEvent = he.getEventType(); 
		if (hyperEvent == HyperlinkEvent.EventType.ACTIVATED) { 
			String linkpage;
			linkpage = he.getURL().toString();
			if (linkpage.startsWith("file")) {
				// A file link is cut to its last path segment with the slash kept, for example
				// "file:/x/help/a.html" becomes "/a.html", then resolved again by getHtmlURL.
				linkpage = linkpage.substring(linkpage.lastIndexOf("/"));
			}
			URL target = NCaseUI.getHtmlURL(linkpage); 
			URL prev = p.getPage();
			p.setPage(target); 
			page = target;
			// The previous page is pushed only after setPage returns without throwing, so a failed
			// load leaves the history unchanged.
			phist.addElement(prev);
		}
		else if (hyperEvent == HyperlinkEvent.EventType.ENTERED) { 
			p.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		}
		else if (hyperEvent == HyperlinkEvent.EventType.EXITED) { 
			p.setCursor(Cursor.getDefaultCursor());
		}
	} 
	catch(Exception ex) {
		System.out.println(ex.toString());
	}
}

/** nothing to dispose */

public synchronized void dispose(){
}

}
