/*
 * Modal dialog that edits one SubstitutionRule. A shared top panel holds the direction, AE, rule
 * type and tag pickers, a type-specific rule-maker panel sits below it, and Save and Cancel
 * buttons close the layout. All placement is absolute (null layouts): getPreferredSize sums sizes,
 * and doLayout positions every component from preferred sizes. Choosing another rule type converts
 * the rule through SubstitutionRule.getProperRuleType and swaps the maker panel. Save writes the
 * pickers back into the held rule and sends the listener an ActionEvent whose source is this
 * dialog, which stays open; the listener reads the result through getRule.
 */
package com.jaltetia.client.swing.tagsubstitution;

import com.jaltetia.client.swing.TagChooser;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.AbstractRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.AlternativeTagRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.DefineTagRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SetRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SubstituteRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rulemakers.SwapRuleMaker;
import com.jaltetia.client.swing.tagsubstitution.rules.AltSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.DefSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SetSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SubSubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;
import com.jaltetia.client.swing.tagsubstitution.rules.SwapSubstitutionRule;

import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class SubstitutionRuleEditor extends JDialog implements ItemListener, ActionListener
{
	/**
	 * Replaced when the rule type changes, so getRule may return a different object than the one
	 * passed to the constructor.
	 */
	private SubstitutionRule rule;
	private JLabel aeLabel;
	private JLabel ruleLabel;
	private JLabel tagLabel;
	private JLabel tagNameLabel;
	private JLabel tagDescriptionLabel;
	private JComboBox ae;
	private JComboBox direction;
	private JComboBox ruleType;
	private TagChooser tag;
	private JPanel common;
	private AbstractRuleMaker rulePanel;
	private JButton save;
	private JButton cancel;
	/**
	 * Receives a "save" command each time Save is pressed.
	 */
	private ActionListener listener;
	
	public SubstitutionRuleEditor(Dialog parent, ActionListener listener, SubstitutionRule rule, String[] activeAE)
	{
		super(parent, true);
		this.listener = listener;
		
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		Rectangle pb = parent.getBounds();
		// Centres a 320-wide box using 300 as the height for the vertical offset, then sizes it
		// 320 by 320; a parent at (100,100) sized 800x600 puts the dialog at (340,250).
		setBounds(pb.x + (pb.width - 320)/2, pb.y + (pb.height - 300)/2, 320, 320);
		setResizable(true);
		this.rule = rule;
		
		Container contentPane = getContentPane();
		contentPane.setLayout(null); // will handle layout manually
		
		common = new JPanel();
		common.setLayout(null);
		contentPane.add(common);
		
		aeLabel = new JLabel("When images");
		common.add(aeLabel);
		String[] directions = new String[]{"arrive from", "are sent to"};
		direction = new JComboBox(directions);
		// Only "in" selects index 0; any other direction string selects "are sent to".
		if(this.rule.getDirection().equals("in"))
		{
			direction.setSelectedIndex(0);
		}
		else
		{
			direction.setSelectedIndex(1);
		}
		common.add(direction);
		ae = new JComboBox(activeAE);
		ae.setSelectedItem(rule.getAe());
		ae.setPrototypeDisplayValue("##########");
		common.add(ae);
		
		ruleLabel = new JLabel("Apply a");
		common.add(ruleLabel);
		String[] ruleValues = SubstitutionRuleType.getRuleTypes();
		ruleType = new JComboBox(ruleValues);
		// The listener is attached before the initial selection, so that selection reaches
		// itemStateChanged while rulePanel is still null; the swap branch is skipped because the
		// selected type is the same constant as the rule's type.
		ruleType.addItemListener(this);
		ruleType.setSelectedItem(this.rule.getRuleType().toString());
		ruleType.setPrototypeDisplayValue("#####");
		common.add(ruleType);
		
		tagLabel = new JLabel("rule to");
		common.add(tagLabel);
		tag = new TagChooser();
		tag.addItemListener(this);
		common.add(tag);
		
		tagNameLabel = new JLabel("");
		tagNameLabel.setHorizontalAlignment(JLabel.TRAILING);
		common.add(tagNameLabel);
		tagDescriptionLabel = new JLabel("");
		tagDescriptionLabel.setHorizontalAlignment(JLabel.TRAILING);
		common.add(tagDescriptionLabel);
		
		rulePanel = getRulePanel(this.rule);
		contentPane.add(rulePanel);
		
		save = new JButton("Save");
		save.addActionListener(this);
		contentPane.add(save);
		
		cancel = new JButton("Cancel");
		cancel.addActionListener(this);
		contentPane.add(cancel);
		
		// With no tag, a null event is passed so itemStateChanged treats it as a tag change and
		// shows "No tag selected".
		String selTag = this.rule.getTag();
		if(null==selTag||selTag.equals(""))
		{
			itemStateChanged(null);
		}
		else
		{
			tag.setSelectedTag(selTag);
		}
	}

	/**
	 * Chooses the maker by the type's level and casts the rule to the matching subclass, so a rule
	 * whose class does not fit its type raises ClassCastException. Any other level, such as
	 * UNDEFINED (-1), gets a placeholder maker that shows a message and whose getValues returns
	 * null.
	 */
	private AbstractRuleMaker getRulePanel(SubstitutionRule rule)
	{
		AbstractRuleMaker rMaker;
        SubstitutionRuleType ruleType = rule.getRuleType();
		switch(ruleType.getRuleType())
		{
		case SubstitutionRuleType.ALTERNATE_LEVEL:
			rMaker = new AlternativeTagRuleMaker((AltSubstitutionRule) rule);
			break;
		case SubstitutionRuleType.SET_LEVEL:
		    rMaker = new SetRuleMaker((SetSubstitutionRule)rule);
			break;
		case SubstitutionRuleType.SWAP_LEVEL:
		    rMaker = new SwapRuleMaker((SwapSubstitutionRule)rule);
			break;
		case SubstitutionRuleType.SUBSTITUTE_LEVEL:
		    rMaker = new SubstituteRuleMaker((SubSubstitutionRule)rule);
			break;
		case SubstitutionRuleType.DEFINE_LEVEL:
		    rMaker = new DefineTagRuleMaker((DefSubstitutionRule)rule);
			break;
		default:
			rMaker = new AbstractRuleMaker()
			{
				public String getValues()
				{
					return null;
				}
			};
			rMaker.add(new JLabel("No maker for the ruletype: " + rule.getRuleType()));
		}
		return rMaker;
	}
	
	/**
	 * Starts from SubstitutionRule.getBlankRule(), so the ruleType combo and rule-maker panel
	 * follow that blank rule's type.
	 */
	public SubstitutionRuleEditor(Dialog parent, ActionListener listener, String[] activeAE) 
	{
		this(parent, listener, SubstitutionRule.getBlankRule(), activeAE);
    }

	/**
	 * Width is the wider of the top panel and rule panel, and the button width does not enter it.
	 * Height adds all three parts, and the button part counts both button heights although they
	 * share one row.
	 */
	public Dimension getPreferredSize() 
	{
		Dimension commonDim = getCommonPreferredSize();
		Dimension newRuleDim = rulePanel.getPreferredSize();
		Dimension buttonsDim = getButtonsPreferredSize();
		int totalWidth = Math.max(commonDim.width, newRuleDim.width);
		int totalHeight = commonDim.height + newRuleDim.height + buttonsDim.height;
		return new Dimension(totalWidth, totalHeight);
	}

	private Dimension getCommonPreferredSize()
	{
		// The constants 40 and 48 cover the 8-pixel margins and gaps between the three and four
		// components of each row, plus extra slack. Height allows two picker rows, the two
		// tag-information labels and padding.
		int row1 = 40 + aeLabel.getPreferredSize().width + direction.getPreferredSize().width + ae.getPreferredSize().width;
		int row2 = 48 + ruleLabel.getPreferredSize().width + ruleType.getPreferredSize().width + tagLabel.getPreferredSize().width + tag.getPreferredSize().width;
		int width = Math.max(row1,row2);
		int height = 42 + ruleLabel.getPreferredSize().height*2 + ae.getPreferredSize().height*2;
		return new Dimension(width, height);
	}
	
	private Dimension getButtonsPreferredSize()
	{
		int width;
		int height;
		Dimension sdim, cdim;
		sdim = save.getPreferredSize();
		cdim = cancel.getPreferredSize();
		width = 12 + 12;
		width += sdim.width;
		width += cdim.width;
		height = 8 + 8 + sdim.height + cdim.height;
		return new Dimension(width, height);
	}
	
	public void doLayout()
	{
		super.doLayout();
		int x=0,y=0;
		Dimension dim;
		
		dim = tag.getPreferredSize();
		// Centres labels vertically against the taller pickers; a 24-pixel chooser and a 16-pixel
		// label give an offset of 4.
		int yoff = Math.abs(dim.height - aeLabel.getPreferredSize().height)/2;
		dim = getCommonPreferredSize();
		x = (getWidth() - dim.width)/2;
		// The top panel is centred horizontally at y 0; the rule panel is centred under it, and
		// the buttons go 4 pixels lower.
		common.setBounds(x, 0, dim.width, dim.height);
		y+=dim.height;
		dim = rulePanel.getPreferredSize();
		x = (getWidth() - dim.width)/2;
		rulePanel.setBounds(x, y, dim.width, dim.height);
		y+=dim.height+4;
		Dimension sdim,cdim;
		sdim = save.getPreferredSize();
		cdim = cancel.getPreferredSize();
		// Save's x mirrors into Cancel's x, so the gap between them is 24 pixels whatever the
		// width. With width 320, Save 60 and Cancel 70 wide: x=(320-154)/2=83 and Cancel
		// x=320-(83+70)=167, so the gap is 167-143=24.
		x = (getWidth() - (sdim.width + cdim.width + 8 + 16))/2;
		save.setBounds(x, y, sdim.width, sdim.height);
		x = getWidth() - (x+cdim.width);
		cancel.setBounds(x, y, cdim.width, cdim.height);
		
		// The coordinates from here on are relative to the top panel, not the content pane.
		y = 8;
		x = 8;
		dim = aeLabel.getPreferredSize();
		aeLabel.setBounds(x,y+yoff,dim.width, dim.height);
		x+=dim.width + 8;
		dim = direction.getPreferredSize();
		direction.setBounds(x,y,dim.width, dim.height);
		x+=dim.width + 8;
		dim = ae.getPreferredSize();
		ae.setBounds(x,y,dim.width, dim.height);
		
		x = 8;
		// The chooser height sets the row step, so both picker rows share one pitch.
		y+=tag.getPreferredSize().height + 8;
		dim = ruleLabel.getPreferredSize();
		ruleLabel.setBounds(x,y+yoff,dim.width,dim.height);
		x+=dim.width + 8;
		dim = ruleType.getPreferredSize();
		ruleType.setBounds(x,y,dim.width,dim.height);
		x+=dim.width + 8;
		dim = tagLabel.getPreferredSize();
		tagLabel.setBounds(x,y+yoff,dim.width,dim.height);
		x+=dim.width + 8;
		dim = tag.getPreferredSize();
		tag.setBounds(x,y,dim.width, dim.height);
		
		y+=dim.height+8;
		x = 8;
		dim = tagNameLabel.getPreferredSize();
		// Both information labels span the top panel width less 24, and their text is
		// right-aligned.
		tagNameLabel.setBounds(x,y,common.getWidth()-24,dim.height);
		y+=dim.height+2;
		dim = tagDescriptionLabel.getPreferredSize();
		tagDescriptionLabel.setBounds(x,y,common.getWidth()-24,dim.height);
	}
	
	public void itemStateChanged(ItemEvent ie)
	{
		// A null event counts as a tag change; the constructor relies on this.
		Object obj = tag;
		if(null != ie)
		{
			obj = ie.getSource();
		}
		if(obj==tag)
		{
			String selTag = tag.getSelectedTag();
			if (selTag == null||selTag.trim().length() < 1)
			{
				tagNameLabel.setText("No tag selected");
				tagNameLabel.setToolTipText("");
				tagDescriptionLabel.setVisible(false);
				// A hidden description keeps the non-empty text "#", so the label never shrinks to
				// an empty label's zero preferred height.
				tagDescriptionLabel.setText("#");
				tagDescriptionLabel.setToolTipText("");
				return;
			}
			if (tag.isValidTagSelected())
			{
				selTag = tag.getSelectedTagDicomName();
				String type = tag.getSelectedTagType();
				String desc = tag.getSelectedTagDescription();
				// A recognised tag without a type or description shows only its DICOM name.
				if(null == type || null == desc)
				{
					tagNameLabel.setText(selTag);
					tagNameLabel.setToolTipText(selTag);
					tagDescriptionLabel.setVisible(false);
					tagDescriptionLabel.setText("#");
					tagDescriptionLabel.setToolTipText("");
				}
				else
				{
					tagNameLabel.setText(selTag + " Type=" + type);
					tagNameLabel.setToolTipText("Selected tag is " + selTag
							+ " Type=" + type);
					tagDescriptionLabel.setVisible(true);
					tagDescriptionLabel.setText("Description=" + desc);
					tagDescriptionLabel
							.setToolTipText("Tag Description="	+ desc);
				}
			}
			else
			{
				tagNameLabel.setText("No tag selected");
				tagNameLabel.setToolTipText("");
				tagDescriptionLabel.setVisible(false);
				tagDescriptionLabel.setText("#");
				tagDescriptionLabel.setToolTipText("");
			}
		}
		else if(obj==ruleType)
		{
		    SubstitutionRuleType type = SubstitutionRuleType.getRuleType(ruleType.getSelectedItem().toString());
			// A combo selection change fires DESELECTED then SELECTED; only SELECTED acts. The
			// event is never null here, because a null event is routed to the tag branch.
			if(type != rule.getRuleType() && ie.getStateChange()==ItemEvent.SELECTED)
			{
				rule = SubstitutionRule.getProperRuleType(rule, type);
				getContentPane().remove(rulePanel);
				rulePanel = getRulePanel(rule);
				getContentPane().add(rulePanel);
				// The new panel is positioned at once by calling doLayout directly, then
				// revalidated so its own children are laid out.
				doLayout();
				rulePanel.revalidate();
			}
		}
	}

	public void actionPerformed(ActionEvent ae)
	{
		Object obj = ae.getSource();
		if(obj==save)
		{
			// Pickers are read only here, so changes before Cancel never reach the rule's tag, AE,
			// direction or value. A rule type conversion, however, has already replaced the held
			// rule.
			rule.setTag(tag.getSelectedTagDicomName());
			rule.setAe(this.ae.getSelectedItem().toString());
			if(direction.getSelectedIndex() == 0)
			{
				rule.setDirection("in");
			}
			else
			{
				rule.setDirection("out");
			}
			rule.setValue(rulePanel.getValues());
			// hand over the rule to the listener
			try 
			{
				listener.actionPerformed(new ActionEvent(this, 0, "save"));
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
		else if(obj==cancel)
		{
			setVisible(false);
			dispose();
		}
	}

	public SubstitutionRule getRule() 
	{
		return rule;
	}
}
