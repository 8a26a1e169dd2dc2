package ncase.swing.ifrules;

import java.awt.Color;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.JList;
import javax.swing.event.ListSelectionListener;

/**
 * The list of "tag=value" conditions of a RulesMaker, read from and written as
 * "tag,value,tag,value".
 */
public class ConditionList extends JList
{
	private Vector rules = new Vector();

	public ConditionList(String ifs)
	{
		setBackground(Color.white);
		try {
			// alternating tag,value pairs; a trailing tag without a value is dropped
			StringTokenizer st = new StringTokenizer(ifs, ",");
			while (true) {
				String tag = st.nextToken();
				String value = st.nextToken();
				rules.addElement(tag + "=" + value);
			}
		} catch (Exception e) { }
		setListData(rules);
	}

	public String getRules()
	{
		String retVal = "";
		for (int i = 0; i < rules.size(); i++) {
			if (i > 0) retVal += ",";
			retVal += ((String)rules.elementAt(i)).replace('=', ',');
		}
		return retVal;
	}

	/** Adds a rule at the end, replacing the rule for the same tag. */
	public void addRule(String rule)
	{
		String tag = rule.substring(0, rule.indexOf("=") + 1);
		for (int i = 0; i < rules.size(); i++) {
			if (((String)rules.elementAt(i)).startsWith(tag)) {
				rules.removeElementAt(i);
				break;
			}
		}
		rules.addElement(rule);
		setListData(rules);
	}

	public void addSelectionListener(ListSelectionListener l)
		{ addListSelectionListener(l); }

	public int[] getSelection()
		{ return getSelectedIndices(); }

	public void deleteSelection()
	{
		int[] sels = getSelection();
		for (int i = sels.length - 1; i >= 0; i--)
			rules.removeElementAt(sels[i]);
		setListData(rules);
	}

	public boolean containsRule(String rule)
		{ return rules.contains(rule); }

	public String getTagForRule(int index)
	{
		String rule = (String)rules.elementAt(index);
		return rule.substring(0, rule.indexOf("="));
	}

	public String getValueForRule(int index)
	{
		String rule = (String)rules.elementAt(index);
		return rule.substring(rule.indexOf("=") + 1);
	}
}
