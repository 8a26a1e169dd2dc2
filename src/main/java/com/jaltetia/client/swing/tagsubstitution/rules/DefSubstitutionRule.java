package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

/**
 * Rule whose value is a fixed value, written whether the tag holds one or not.
 */
public class DefSubstitutionRule extends SubstitutionRule
{
	public DefSubstitutionRule(SubstitutionRule rule)
	{
		super(rule);

		setRuleType(SubstitutionRuleType.DEF);
	}
}
