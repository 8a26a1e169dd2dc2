package com.jaltetia.client.swing.tagsubstitution;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import javax.swing.JTable;

/**
 * Table of the DICOM tag substitution rules (AE, direction, type, tag, value).
 */
public class SubstitutionRuleTable extends JTable
{
	public SubstitutionRuleTable()
		{ super(new SubstitutionRuleTableModel()); }

	private SubstitutionRuleTableModel rules()
		{ return (SubstitutionRuleTableModel)getModel(); }

	public void addRule(SubstitutionRule rule)
		{ rules().insertRule(rules().getRowCount(), rule); }

	/** Adds the rules, skipping nulls (rules that did not parse). */
	public void addRules(SubstitutionRule[] list)
	{
		for (int i = 0; i < list.length; i++)
			if (list[i] != null) addRule(list[i]);
	}

	public void deleteRule(SubstitutionRule rule)
		{ rules().deleteRule(rule); }

	public SubstitutionRule getRule(int row)
		{ return rules().getRule(row); }
}
