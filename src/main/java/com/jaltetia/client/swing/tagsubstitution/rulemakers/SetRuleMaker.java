/*
 * Builds a Swing panel where the user types the value a tag should get only when it has no value
 * or is undefined. Two centred instruction lines sit above a "Set tag to" label and a text field.
 * The panel uses absolute layout: the constructor removes the layout manager, doLayout places
 * every child by hand, and getValues hands back the typed text as the rule value.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.SetSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/**
* Build a rule to set a tag's value if the tag's current value is empty.
*/
public class SetRuleMaker extends AbstractRuleMaker
{
   
    private JLabel instruction1;
    private JLabel instruction2;
    private JLabel instruction3;
   
    private JTextField field;

    public SetRuleMaker(String valueOfField)
    {
	super();

	instruction1 = new JLabel(NCaseUI.getTranslation("Only set the value if the tag"));
	instruction1.setHorizontalAlignment(SwingConstants.CENTER);
	add(instruction1);
	   
	instruction2 = new JLabel(NCaseUI.getTranslation("has no value or is undefined."));
	instruction2.setHorizontalAlignment(SwingConstants.CENTER);
	add(instruction2);

	instruction3 = new JLabel(NCaseUI.getTranslation("Set tag to"));
	add(instruction3);
	   
	field = new JTextField(valueOfField);
	add(field);

	// With no layout manager, the children get their bounds only from the doLayout override below.
	setLayout(null);
    }

    /** Create a SetRuleMaker for a specific SetSubstitutionRule. */
    public SetRuleMaker(SetSubstitutionRule rule)
    {
	this(rule.getValue());
    }
  
    public void doLayout()
    {
	// Taking 40 off the width keeps the labels and the field short of the right edge.
	int parentWidth = getWidth()-40;
	int parentHeight = getHeight();
	int buffer = 2;
	final int margin=8;
	Dimension d;
	int xposition = margin;
	// The first row starts one fifth of the way down the height inside the margins; for example, a
	// height of 200 gives (200-16)/5 = 36.
	int yposition;
	   
	// Place first instruction
	yposition = (parentHeight-2*margin)/5; 
	d = instruction1.getPreferredSize();
	instruction1.setBounds(xposition, yposition, parentWidth, d.height);
	   
	// Place second instruction
	yposition+=d.height+buffer;
	d = instruction2.getPreferredSize();
	instruction2.setBounds(xposition, yposition, parentWidth, d.height);

	// Place third instruction and field
	yposition+=d.height+4*buffer;
	d = instruction3.getPreferredSize();
	Dimension fieldD = field.getPreferredSize();
	// This offset centres the label against the field; for example, a field 24 high and a label 16
	// high give 4.
	int label3YPos = Math.abs(fieldD.height-d.height)/2;
	instruction3.setBounds(xposition, yposition+label3YPos, d.width, d.height);
	xposition += d.width + 4*buffer;
	field.setBounds(xposition, yposition, parentWidth-d.width, fieldD.height);
	   
    }
	
    public Dimension getPreferredSize()
    {
	Dimension dimension = new Dimension(24, 26);

	// Width based on the "Set tag to" label
	Dimension instructionD = instruction3.getPreferredSize();
	// For example, a label 60 wide and a field 20 high give a preferred size of 24+180 = 204 by
	// 26+80 = 106.
	dimension.width+=3*instructionD.width;
	   
	// Height based on the field
	Dimension fieldD = field.getPreferredSize();
	   
	dimension.height+=4*fieldD.height;
	   
	return dimension;
    }
	
	
    public String getValues()
    {
       // The text is returned as typed, so it may be empty.
       return field.getText();
    }
}
