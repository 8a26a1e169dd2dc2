package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.DefSubstitutionRule;

import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/**
* Build a rule to set a tag's value regardless of what the tag's current value is.
*/
public class DefineTagRuleMaker extends AbstractRuleMaker
{

    private JLabel instruction1;
    private JLabel instruction2;
    private JLabel instruction3;
   
    private JTextField field;
 	
    public DefineTagRuleMaker(String valueOfField)
    {
		instruction1 = new JLabel(NCaseUI.getTranslation("Define the value of the tag"));
		instruction1.setHorizontalAlignment(SwingConstants.CENTER);
		add(instruction1);
	   
		instruction2 = new JLabel(NCaseUI.getTranslation("regardless of it's value."));
		instruction2.setHorizontalAlignment(SwingConstants.CENTER);
		add(instruction2);

		instruction3 = new JLabel(NCaseUI.getTranslation("Set tag to"));
		add(instruction3);
	   
		field = new JTextField(valueOfField);
		add(field);

		// With no layout manager, every child is placed by hand in doLayout, so a component added
		// here gets no bounds until doLayout sets them.
		setLayout(null);
    }


    /** Create a DefineTagRuleMaker for a specific DefSubstitutionRule. */
    public DefineTagRuleMaker(DefSubstitutionRule rule)
    {
		this(rule.getValue());
    }

    
    public void doLayout()
    {	
		final int margin=8;
		int parentWidth = getWidth()-40;
		int parentHeight = getHeight();
		int buffer = 2;
		Dimension d;
		int xposition = margin;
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
		// Place 3rd instruction
		d = instruction3.getPreferredSize();
		Dimension fieldD = field.getPreferredSize();
		// Centres the label on the field's row. For example, a field 20 high and a label 16 high
		// gives an offset of 2. Math.abs means a taller label is also pushed down, not up.
		int label3YPos = Math.abs(fieldD.height-d.height)/2;
		instruction3.setBounds(xposition, yposition+label3YPos, d.width, d.height);
		// Place field
		xposition += d.width + 4*buffer;
		field.setBounds(xposition, yposition, parentWidth-d.width, fieldD.height);
	   
    }
	
    /** for LayoutManager */
    public Dimension getPreferredSize()
    {
		// Fixed padding of 24 by 26 is added to the sizes taken from the children.
		Dimension dimension = new Dimension(24, 26);

		// Width based on the "Set tag to" label
		Dimension instructionD = instruction3.getPreferredSize();
		// For example, a label 60 wide and a field 20 high give 24+180 by 26+80, that is 204 by
		// 106.
		dimension.width+=3*instructionD.width;
	   
		// Height based on the field
		Dimension fieldD = field.getPreferredSize();
		dimension.height+=4*fieldD.height;
	   
		return dimension;
    }
	
    /** Provide the value entered in the field. */
    public String getValues()
    {
       return field.getText();
    }
}
