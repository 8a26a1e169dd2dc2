package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

import ncase.pop.Utilities;

/**
 * Rule whose value is a list of alternatives, stored in the header as one comma-separated string.
 */
public class AltSubstitutionRule extends SubstitutionRule
{

	/** AltSubstitutionRule.
	 *
	 *	The basic SubstitutionRule is extended for each variable type.
	 */

	private String[] altList;

	public String[] getAltList()
	{
		return altList;
	}

	public void setAltList(String[] altList)
	{
		this.altList = altList;
	}

	public AltSubstitutionRule(SubstitutionRule rule)
	{
		super(rule);

		setRuleType(SubstitutionRuleType.ALT);
		// Starts empty, so getValue returns "" until setValue is called.
		altList = new String[0];
	}
    
	/**	Get the string that should be put in the hdr fieldValue. */
	public String getValue()
	{
	   StringBuffer rule = new StringBuffer();
       // Joins with commas. For example, {"CT","MR"} gives "CT,MR", which setValue splits back
       // into two entries.
       for(int i = 0; i < altList.length; i++) {
           // Values are comma separated
           if (rule.length() > 0) rule.append(",");
           rule.append(altList[i]);
       }
       return rule.toString();
	}

    /**	Set values based on the string found in the hdr. */
    public void setValue(String newValue)
	{
        // Values are comma separated
		altList = Utilities.splitDelimitedString(newValue, ",");
	}
	
}
