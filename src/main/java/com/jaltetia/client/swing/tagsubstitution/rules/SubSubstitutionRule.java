package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

/**
 * Rule whose value is a comma-separated list of tags; the first one holding a value replaces this tag's value.
 */
public class SubSubstitutionRule extends SubstitutionRule
{
	public SubSubstitutionRule(SubstitutionRule rule)
	{
		super(rule);

		setRuleType(SubstitutionRuleType.SUB);
	}
}
