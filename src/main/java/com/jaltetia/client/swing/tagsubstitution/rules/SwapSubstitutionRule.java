package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

/**
 * Rule whose value is the tag whose value is exchanged with this tag's.
 */
public class SwapSubstitutionRule extends SubstitutionRule
{
	public SwapSubstitutionRule(SubstitutionRule rule)
	{
		super(rule);

		setRuleType(SubstitutionRuleType.SWAP);
	}
}
