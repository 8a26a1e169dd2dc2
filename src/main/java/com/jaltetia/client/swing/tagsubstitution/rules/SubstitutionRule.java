package com.jaltetia.client.swing.tagsubstitution.rules;

import com.jaltetia.client.swing.tagsubstitution.SubstitutionRuleType;

import ncase.pop.Utilities;
import ncase.util.Hdr;
import ncase.util.NCaseUI;

/**
* A DICOM tag substitution rule.
*/

public class SubstitutionRule
{
	public static final String INWARD="in";
	public static final String OUTWARD="out";

	private String tag;
	private SubstitutionRuleType ruleType;
	private String ae;

	/** What is this rule's direction, in or out? in by default. */
	private String direction = INWARD;
	/** Can be null or blank */
	private String cond;
	/** Can be null or blank */
	private String ncond;


	/** Convenience method for development/debug. */
	public static void main(String[] args)
	{
		SubstitutionRule.getRule("[0x0008][0x0060][ae_title_1].alt.in", "ffff");
	}


	/** Put the current rule and it's value into a Hdr. */
	public void flushRule(Hdr hdr)
	{
		// The header stores key to value, so two rules with the same key overwrite each other.
		hdr.put(getKey(), getValue());
	}

	/** The key is the left side of a substitution rule statement, in the form
	 TAG[AE].[COND].![NCOND].TYPE.DIRECTION, where the cond and ncond parts are left out when blank.
	 Example:  [0x0008][0x0060][ae_title_1].[Modality=MR].alt.in */
	public String getKey()
	{
		StringBuffer key = new StringBuffer();

		key.append(tag);
		key.append("[");
		key.append(ae);
		key.append("]");

		// A blank cond adds nothing, giving keys like [0x0008][0x0060][AE].alt.in.
		if (null==cond || cond.trim().equals(""))
		{
			// Don't add . , this treats it like a blank
		}
		else
		{
			key.append(".[");
			key.append(cond);
			key.append("]");
		}
		
		if (null==ncond || ncond.trim().equals(""))
		{
			// Don't add . , this treats it like a blank
		}
		else
		{
			key.append(".![");
			key.append(ncond);
			key.append("]");
		}

		key.append(".");
		// A null rule type is written as "undefined".
		if (null==ruleType)
		{ key.append("undefined"); }
		else
		{
			// Ok we have a valid rule type, now get the rule type's name
			key.append(ruleType.toString());
		}

		key.append(".");
		key.append(direction);

		return key.toString();
	}


	/** Provide a short version.  Is pointed at the key and val methods. */
	public String toString()
	{
		StringBuffer str = new StringBuffer();
		str.append(getKey());
		str.append("=");
		str.append(getValue());

		return str.toString();
	}

	/** Provide a blank rule. */
	public static SubstitutionRule getBlankRule()
	{
		// An Alt rule with an empty tag and AE, direction in, and an empty list.
		return new AltSubstitutionRule(new SubstitutionRule());
	}


	/** Self serve. Get a SubstitutionRule from the key and the value. */
	public static SubstitutionRule getRule(String key, String value)
	{
		String curToken;
		String cond = null;
		String ncond = null;
		SubstitutionRule rule;
		SubstitutionRuleType subRuleType = SubstitutionRuleType.UNDEFINED;

		try
			{
				// Parse tag
				int endIndex = key.indexOf(".");
				// The tag and AE are everything before the first dot, so neither may contain a
				// dot. A key with no dot throws here and getRule returns null.
				String leftOfDot = key.substring(0,endIndex);

				// Get tag and ae
				String tagAE = leftOfDot;
				// The AE sits between the last brackets and is uppercased. For example,
				// "[0x0008][0x0060][ae_title_1]" gives AE "AE_TITLE_1" and tag "[0x0008][0x0060]".
				String ae=tagAE.substring(tagAE.lastIndexOf("[")+1, tagAE.lastIndexOf("]")).toUpperCase();
				// Strips the AE plus its two brackets from the end.
				String tag=tagAE.substring(0, tagAE.length()-(ae.length()+2));
			   String aRemainingKey = key.substring(endIndex+1);

				// Prepare to parse out the cond and ncond if they exist
				String[] delimited = Utilities.splitDelimitedString(aRemainingKey, ".");
				// Only the first two segments after the tag are checked, so cond and ncond may
				// come in either order, but each at most once.
				for(int i = 0; i < 2; i++)
				{
					if ( true == delimited[i].startsWith("[") )
					{
						// Entry is a cond statement
						curToken = delimited[i];
						aRemainingKey = aRemainingKey.substring(curToken.length());
						// Drops the brackets. For example, "[Modality=MR]" gives "Modality=MR".
						cond = curToken.substring(1, (curToken.length()-1));
						
					}
					else if (true == delimited[i].startsWith("![") )
					{
						// Entry is an ncond statement
						curToken = delimited[i];
						// The +1 also removes the dot after the ncond token. The cond branch
						// leaves that dot in place.
						aRemainingKey = aRemainingKey.substring((curToken.length()+1));
						ncond = curToken.substring(2, (curToken.length()-1));
						

					}
				}


				// After a cond the remainder still starts with a dot. For example,
				// "[Modality=MR].alt.in" becomes ".alt.in".
				if ( true == aRemainingKey.startsWith("."))
				{
					// Remove the '.'
					aRemainingKey = aRemainingKey.substring(1);
				}


				// Now we have something like type.direction
				endIndex = aRemainingKey.indexOf(".");
				// For example, "alt.in" gives type "alt" and direction "in".
				String type = aRemainingKey.substring(0,endIndex);
				String direction = aRemainingKey.substring(endIndex+1);

				subRuleType = SubstitutionRuleType.getRuleType(type);

				// We should have now all of the important delimited items in the
				// key regarding the substitution rule, so lets create it and fill
				// it
				rule = new SubstitutionRule(tag, subRuleType, ae, direction);
				rule.setCond(cond);
				rule.setNcond(ncond);
				// Replaces the plain rule with a subclass built through the copy constructor,
				// which does not carry the value. For that reason the value is set only after this
				// call.
				rule = getProperRuleType(rule, subRuleType);

				// Now we can set the value correctly, as we know exactly what sort
				// of rule we have!
				rule.setValue(value);

			}
		catch (Exception err)
			{
				// Any parse failure is traced and yields null, so callers must check the result.
				NCaseUI.trace("SubstitutionRule", "getRule() - could not parse bad rule: "+key+"="+value, 3);
				rule = null;
			}

		return rule;
	}

    /** Create the proper class for the rule based on the object's RuleType.
       @param r the SubstitutionRule to piggyback into one of the
       sub classes
       @param type the substitution rule type...
    */
    public static SubstitutionRule getProperRuleType(SubstitutionRule r, SubstitutionRuleType type)
    {
        SubstitutionRule rule = r;

        // Codes 0 to 4 select a subclass. Any other code keeps the original object, marked
        // undefined.
        switch (type.getRuleType())
        {
            case 0: // alt
            {
                rule = new AltSubstitutionRule(rule);
                break;
            }
            case 1: // set
            {
                rule = new SetSubstitutionRule(rule);
                break;
            }
            case 2: // swap
            {
                rule = new SwapSubstitutionRule(rule);
                break;
            }
            case 3: // sub
            {
                rule = new SubSubstitutionRule(rule);
                break;
            }
            case 4: // def
            {
                rule = new DefSubstitutionRule(rule);
                break;
            }
            default:
            {
                rule.setRuleType(SubstitutionRuleType.UNDEFINED);
            }
        }
        return rule;
    }



	/** Create a plain vanilla substitution rule object. */
	private SubstitutionRule(String tag, SubstitutionRuleType ruleType, String AETitle, String direction)
	{
		this.tag = tag;
		this.ruleType = ruleType;
		this.ae = AETitle;
		this.direction = direction;
		// Only the constructors normalise direction. setDirection stores whatever it is given.
		if (this.direction==null || (!this.direction.equals(INWARD) && !this.direction.equals(OUTWARD)))
			{ this.direction = INWARD; }

		// Blank conditions are left out of getKey.
		cond="";
		ncond="";
    }

	/** Create a plain vanilla substitution rule object. */
	private SubstitutionRule()
	{
		this("", null, "", INWARD);
    }

	/** Copy the tag, AE, direction and conditions of another rule; the rule type starts as undefined. */
	protected SubstitutionRule(SubstitutionRule rule)
	{
		// The rule type is reset to UNDEFINED and the value is not copied. Subclasses set both
		// afterwards.
		this( rule.getTag(), SubstitutionRuleType.UNDEFINED, rule.getAe(), rule.getDirection() );
		this.setCond( rule.getCond() );
		this.setNcond( rule.getNcond() );
    }

    /** Returns true if the AETitle, tag, direction and rule type are all the same. */
    public boolean equals(Object to)
    {
		if (null!=to)
			{
				if (this==to)
					{ return true; }

				if (to instanceof SubstitutionRule )
					{
						SubstitutionRule col = (SubstitutionRule)to;
						// Conditions and value are not compared, so rules that differ only in cond
						// or ncond are equal.
						if (this.ae.equals(col.ae) && this.tag.equals(col.tag) && this.direction.equals(col.direction) && this.ruleType==col.ruleType)
							{ return true; }
					}
			}

		return false;
    }

	public String getAe() { return ae; }
	public void setAe(String ae) { this.ae = ae; }
	public String getCond() { return cond; }
	public void setCond(String cond) { this.cond = cond; }

	public String getDirection() { return direction; }
	public void setDirection(String direction) { this.direction = direction; }

	public String getNcond() { return ncond; }
	public void setNcond(String ncond) { this.ncond = ncond; }

	public SubstitutionRuleType getRuleType() { return ruleType; }
	public void setRuleType(SubstitutionRuleType ruleType) { this.ruleType = ruleType; }

	public String getTag() { return tag; }
	public void setTag(String tag) { this.tag = tag; }

    /**	Get the string that should be put in the hdr fieldValue. */
    public String getValue()
    {
       return value;
    }

    /**	Set values based on the string found in the hdr. */
    public void setValue(String newValue)
    {
		// Substitution rule only has set and get value.  No types are built in at this level.
		value = newValue;
	}
	
    private String value;
}
