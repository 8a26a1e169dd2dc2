package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import com.jaltetia.client.swing.tagsubstitution.rules.SubSubstitutionRule;

/**
 * Build a rule that always takes the value of the first listed tag that has one.
 */
public class SubstituteRuleMaker extends AlternativeTagRuleMaker
{
	public SubstituteRuleMaker(SubSubstitutionRule rule)
	{
		super(rule.getValue(), "Replace the value with the first of these tags with a value");
	}
}
