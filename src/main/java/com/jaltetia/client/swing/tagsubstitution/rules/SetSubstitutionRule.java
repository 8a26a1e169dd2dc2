package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

/**
 * Rule whose value is a fixed value, written only where the tag is empty.
 */
public class SetSubstitutionRule extends SubstitutionRule
{
	public SetSubstitutionRule(SubstitutionRule rule)
	{
		super(rule);

		setRuleType(SubstitutionRuleType.SET);
	}
}
