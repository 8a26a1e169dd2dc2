package ncase.help;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

import ncase.util.NCaseUI;

/** 
	HTMLPage with no Back and Home buttons appended. */

public class IntroPage extends HTMLPage implements ActionListener {

/** create intro page from given html document, optionally with a bottom spacer. */

public IntroPage(String htmlPath, boolean spacer){
	super(htmlPath);

	// Colours always come from the fixed "Intro" keys.
	String laf = "Intro";
	{
		Color c = NCaseUI.getColor(laf+".backgroundColor");
		setBackground(c);
		p.setBackground(c);
	}
	if (spacer)
	{
		JPanel space = new JPanel();
		// BorderLayout stretches the south strip across, so only the 32-pixel height counts.
		space.setPreferredSize(new Dimension(-1,32));
		add(space,BorderLayout.SOUTH);
	}
}
/** no button actions */ 

public void actionPerformed(ActionEvent ae) { 
}

}
