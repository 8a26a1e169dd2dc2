/*
 * Extends HTMLPage with Home and Back buttons placed below the page, and colours the panel from a
 * look-and-feel key. Both buttons send their commands to actionPerformed, which navigates using
 * the phist history inherited from HTMLPage. Back removes and shows the last recorded page, and
 * Home discards the history down to the start page.
 */
package ncase.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;
import java.util.Vector;

import javax.swing.JButton;
import javax.swing.JPanel;

import ncase.util.NCaseUI;

/** 
	HTMLPage with Back and Home buttons appended. */

public class HelpPage extends HTMLPage implements ActionListener {

/** create help page from given html document. */

public HelpPage(String htmlPath, String lafPrefix){
	super(htmlPath);

	{
		// The key is built from the prefix, so a prefix of "Help" reads "Help.backgroundColor".
		Color c = NCaseUI.getColor(lafPrefix+".backgroundColor");
		setBackground(c);
		if (p != null) p.setBackground(c); // null when the page's URL could not be made
	}
	{
		JPanel buttons = new JPanel();

		buttons.setPreferredSize(null);

		add(buttons,BorderLayout.SOUTH);
		JButton home = new JButton(NCaseUI.getTranslation("Home"),NCaseUI.getIcon("browser.gif"));
		home.addActionListener(this);
		home.setActionCommand("*home");
		home.setToolTipText(NCaseUI.getTranslation("Return to main help page"));
		buttons.add(home,BorderLayout.WEST);
	
		JButton back = new JButton(NCaseUI.getTranslation("Back"),NCaseUI.getIcon("browser.gif"));
		back.addActionListener(this);
		back.setActionCommand("*back");
		back.setToolTipText(NCaseUI.getTranslation("Go back a page"));
		buttons.add(back,BorderLayout.WEST);
	}
}
/** implement button actions */ 

public void actionPerformed(ActionEvent ae) { 
	try {
		if (ae.getActionCommand().equals("*back")) {  
			URL prev;
			// With only the start page left, Back shows it again without removing it, so the first
			// entry is never popped.
			if (phist.size() == 1) prev = (URL) phist.elementAt(0);
			else {
				// The last entry is the page that was shown before the most recent link, because
				// hyperlinkUpdate pushes the previous page.
				prev = (URL) phist.elementAt(phist.size()-1);
				phist.removeElementAt(phist.size()-1);
			}
			p.setPage(prev);
		}
		else if (ae.getActionCommand().equals("*home")) {  
			URL home = (URL) phist.elementAt(0);
			// A new vector replaces the history, so only the start page remains.
			phist = new Vector();
			phist.addElement(home);
			p.setPage(home);
		}
	}
	catch(Exception ex) { System.out.println(ex); }
}

}
