package com.jaltetia.client.swing.tagsubstitution;

import com.jaltetia.client.swing.tagsubstitution.rules.SubstitutionRule;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

import ncase.util.NCaseUI;

/**
 * The substitution rules shown by a SubstitutionRuleTable, one per row.
 */
public class SubstitutionRuleTableModel extends AbstractTableModel
{
	private static final String[] columns = {"AE", "Direction", "Type", "Tag", "Value"};
	private Vector rules = new Vector();

	public int getRowCount()
		{ return rules.size(); }

	public int getColumnCount()
		{ return columns.length; }

	public String getColumnName(int column)
		{ return NCaseUI.getTranslation(columns[column]); }

	public Object getValueAt(int row, int column)
	{
		SubstitutionRule r = getRule(row);
		switch (column) {
		case 0: return r.getAe();
		case 1: return r.getDirection();
		case 2: return r.getRuleType();
		case 3: return r.getTag();
		default: return r.getValue();
		}
	}

	/** The rule of a row, null for a row that does not exist. */
	public SubstitutionRule getRule(int row)
		{ return row < 0 || row >= rules.size() ? null : (SubstitutionRule)rules.elementAt(row); }

	/** True when an equal rule (same AE, tag, direction and type) is listed. */
	public boolean contains(SubstitutionRule rule)
		{ return rules.contains(rule); }

	public void insertRule(int row, SubstitutionRule rule)
	{
		rules.insertElementAt(rule, row);
		fireTableRowsInserted(row, row);
	}

	/** Removes the listed rule equal to the given one. */
	public void deleteRule(SubstitutionRule rule)
	{
		int row = rules.indexOf(rule);
		if (row < 0) return;
		rules.removeElementAt(row);
		fireTableRowsDeleted(row, row);
	}

	public Object[] toArray(Object[] a)
		{ return rules.toArray(a); }
}
