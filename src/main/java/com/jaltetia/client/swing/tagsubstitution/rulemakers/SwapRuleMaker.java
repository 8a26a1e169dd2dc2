/*
 * Builds a Swing panel for choosing the tag whose value is swapped with the selected tag. Two
 * centred instruction labels sit above a sub-panel that holds a TagChooser and two labels showing
 * the chosen tag's name, type and description. The panel listens to the chooser's item events and
 * refreshes those labels in itemStateChanged. Both panels use absolute layout: doLayout sizes the
 * sub-panel, then layoutTagPanel places its three children. getValues returns the chooser's
 * selected DICOM name as the rule value.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.TagChooser;
import com.jaltetia.client.swing.tagsubstitution.rules.SwapSubstitutionRule;

import java.awt.Dimension;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/**
* Build a rule to swap the values of two tags.
*/

public class SwapRuleMaker extends AbstractRuleMaker implements ItemListener
{

    private JPanel bottom;
    private JLabel instruction;
    private JLabel swapLabel;
    private TagChooser tag2;
    private JLabel tag2Name;
    private JLabel tag2Description;


    public SwapRuleMaker(String valueOfField)
    {
	super();
	init(valueOfField);
    }
	
    private void init(String valueOfField)
    {
	instruction = new JLabel(NCaseUI.getTranslation("Swap the values of two tags"));
	instruction.setHorizontalAlignment(SwingConstants.CENTER);
	add(instruction);

	swapLabel = new JLabel(NCaseUI.getTranslation("Swap selected tag with"));
	swapLabel.setHorizontalAlignment(SwingConstants.CENTER);
	add(swapLabel);
	   
	bottom = new JPanel();
	bottom.setLayout(null);
	add(bottom);

	tag2Name = new JLabel("");
	tag2Name.setHorizontalAlignment(SwingConstants.LEFT);
	bottom.add(tag2Name);
	tag2Description = new JLabel("");
	tag2Description.setHorizontalAlignment(SwingConstants.LEFT);
	bottom.add(tag2Description);
	   
	tag2 = new TagChooser();
	tag2.addItemListener(this);
	// Only a non-blank value preselects a tag; null or "" leaves the chooser as constructed.
	if (null!=valueOfField && !valueOfField.equals(""))
	    { tag2.setSelectedTag(valueOfField); }
	bottom.add(tag2);

	setLayout(null);
	// itemStateChanged never reads its event, so passing null works; the call fills the name and
	// description labels for the starting selection before the panel is shown.
	itemStateChanged(null);

    }


    /** Create a SwapRuleMaker for a specific SwapSubstitutionRule. */
    public SwapRuleMaker(SwapSubstitutionRule rule)
    {
	this(rule.getValue());
    }
  
    public void doLayout()
    {
	final int xMargin=8;
	int yposition=8;
	int yBuffer=2;
	Dimension d;

	d = instruction.getPreferredSize();
	instruction.setBounds(xMargin, yposition, getWidth()-2*xMargin, d.height);

	yposition += d.height + 4*yBuffer;
	d = swapLabel.getPreferredSize();
	swapLabel.setBounds(xMargin, yposition, getWidth()-2*xMargin, d.height);

	yposition += d.height + yBuffer;
	// The sub-panel takes the height left below the labels minus 26; for example, a panel 200 high
	// with yposition 50 gives 124.
	int parentHeight = getHeight()-(yposition+26);
	Dimension szThis = new Dimension(getWidth()-3*xMargin, parentHeight);
	bottom.setLocation(xMargin, yposition);
	bottom.setSize(szThis);

	// Layout tag panel
	layoutTagPanel(bottom, tag2, tag2Name, tag2Description);
    }
	
    public Dimension getPreferredSize()
    {
	Dimension dTag = tag2.getPreferredSize();
	Dimension dDialog = instruction.getPreferredSize();

	// For example, a chooser 100x22 and an instruction 180x16 give 32+100+180 = 312 wide and
	// 50+22+48 = 120 high.
	int w = 16*2 + dTag.width + dDialog.width;
	int h = 25*2 + dTag.height + dDialog.height*3;

	return new Dimension(w,h);
    }

    private void layoutTagPanel(JPanel targetPanel, TagChooser targetTag, JLabel bName, JLabel bDesc)
    {
	int xMargin=8;
	int yMargin=2;
	Dimension d;

	// Layout tag chooser
	Dimension tagD = targetTag.getPreferredSize();
	// These bounds are relative to targetPanel, since the chooser and labels were added to the
	// sub-panel.
	targetTag.setBounds(xMargin, yMargin, tagD.width, tagD.height);

	// Layout selected tag name
	xMargin += tagD.width + yMargin*2;
	d = bName.getPreferredSize();
	int yOffset = Math.abs(tagD.height-d.height)/2;
	// The width comes from this panel's getWidth, not from targetPanel's.
	bName.setBounds(xMargin, yMargin+yOffset, getWidth()-(xMargin+8), d.height);

	// Layout tag description
	xMargin = 8;
	// The description row starts below the chooser: 2 + chooser height + 4, so a chooser 22 high
	// gives 28.
	yMargin += tagD.height + yMargin*2;
	d = bDesc.getPreferredSize();
	bDesc.setBounds(xMargin, yMargin, getWidth()-xMargin*2, d.height);
    }
	
    public void itemStateChanged(java.awt.event.ItemEvent event)
    {
	TagChooser cur = this.tag2;
	JLabel lblTagname = this.tag2Name;
	JLabel lblTagdesc = this.tag2Description;
	String curStr = cur.getSelectedTag();

	// A null, empty or whitespace-only selection shows "No tag selected" and hides the
	// description.
	if (curStr==null || curStr.trim().length()<1)
	    {
		lblTagname.setText("No tag selected");
		lblTagname.setToolTipText("");
		lblTagdesc.setVisible(false);
		lblTagdesc.setText("#");
		lblTagdesc.setToolTipText("");
		return;
	    }
	if (cur.isValidTagSelected())
	    {
		String[] selectedTagInfo = new String[3];
		selectedTagInfo[0] = cur.getSelectedTagDicomName();
		selectedTagInfo[1] = cur.getSelectedTagType();
		selectedTagInfo[2] = cur.getSelectedTagDescription();
		   
		// The name label shows the type and the description line appears only when both type and
		// description are present; otherwise only the DICOM name is shown.
		if (null!=selectedTagInfo[1] && null!=selectedTagInfo[2])
		    {
			lblTagname.setText(selectedTagInfo[0]+" Type="+selectedTagInfo[1]);
			lblTagname.setToolTipText("Selected tag is "+selectedTagInfo[0]+" Type="+selectedTagInfo[1]);
			lblTagdesc.setVisible(true);
			lblTagdesc.setText("Description="+selectedTagInfo[2]);
			lblTagdesc.setToolTipText("Tag Description="+selectedTagInfo[2]);
		    }
		else
		    {
			lblTagname.setText(selectedTagInfo[0]);
			lblTagname.setToolTipText(selectedTagInfo[0]);
			lblTagdesc.setVisible(false);
			lblTagdesc.setText("#");
			lblTagdesc.setToolTipText("");
		    }
	    }
	else
	    {
		lblTagname.setText("No tag selected");
		lblTagname.setToolTipText("");
		lblTagdesc.setVisible(false);
		lblTagdesc.setText("#");
		lblTagdesc.setToolTipText("");
	    }
    }


    /** Provide the string value to be place in the substitution variable. */
    public String getValues()
    {
       // Returns whatever DICOM name the chooser reports, even when no valid tag is selected.
       return tag2.getSelectedTagDicomName();
    }
}
