/*
 * Edits a comma-separated list of DICOM tags as a substitution rule's value. The constructor
 * splits the value into the list model, Add and Remove change the list, and getValues joins it
 * back with commas. SubstituteRuleMaker reuses it with its own instruction.
 */
package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.TagChooser;
import com.jaltetia.client.swing.tagsubstitution.rules.AltSubstitutionRule;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

import javax.swing.DefaultListModel;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingConstants;

import ncase.util.NCaseUI;

/**
 * Build a rule that takes the value of the first listed tag that has one when the tag is empty:
 * a list of tags with Add and Remove.
 */
public class AlternativeTagRuleMaker extends AbstractRuleMaker implements ActionListener
{
	private DefaultListModel tags = new DefaultListModel();
	private JList list = new JList(tags);
	private TagChooser chooser = new TagChooser();

	public AlternativeTagRuleMaker(AltSubstitutionRule rule)
	{
		this(rule.getValue(), "If the tag is empty use the first of these tags with a value");
	}

	protected AlternativeTagRuleMaker(String value, String instruction)
	{
		setLayout(new BorderLayout());
		add(new JLabel(NCaseUI.getTranslation(instruction), SwingConstants.CENTER), BorderLayout.NORTH);
		// A null value leaves the list empty; StringTokenizer skips empty pieces, so "a,,b" gives
		// two tags.
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ",");
			while (st.hasMoreTokens())
				tags.addElement(st.nextToken());
		}
		list.setVisibleRowCount(4);
		add(new JScrollPane(list), BorderLayout.CENTER);
		JPanel edit = new JPanel();
		edit.add(chooser);
		String[] cmds = {"Add", "Remove"};
		NCaseUI.addButtons(edit, cmds, cmds, this);
		add(edit, BorderLayout.SOUTH);
	}

	public void actionPerformed(ActionEvent e)
	{
		if ("Add".equals(e.getActionCommand())) {
			String tag = chooser.getSelectedTagDicomName();
			// The resolved DICOM name is stored rather than the typed text, and a tag already
			// listed is not added again.
			if (chooser.isValidTagSelected() && !tags.contains(tag))
				tags.addElement(tag);
		} else {
			int[] sel = list.getSelectedIndices();
			// Removing from the highest selected index down keeps the lower indices valid: with
			// rows 1 and 3 selected, row 3 goes first and row 1 stays in place.
			for (int i = sel.length - 1; i >= 0; i--)
				tags.removeElementAt(sel[i]);
		}
	}

	/** The listed tags joined by commas. */
	public String getValues()
	{
		StringBuffer s = new StringBuffer();
		for (int i = 0; i < tags.size(); i++) {
			if (i > 0) s.append(",");
			s.append(tags.elementAt(i));
		}
		return s.toString();
	}
}
