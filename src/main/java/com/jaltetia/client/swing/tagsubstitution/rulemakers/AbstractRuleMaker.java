package com.jaltetia.client.swing.tagsubstitution.rulemakers;

import javax.swing.JPanel;

/**
 * The panel of the rule editor that edits the value of one kind of substitution rule.
 */
public abstract class AbstractRuleMaker extends JPanel
{
	/** The rule's value as stored after the key. */
	public abstract String getValues();
}
