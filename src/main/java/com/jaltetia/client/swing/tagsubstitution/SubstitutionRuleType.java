/*
 * Typesafe enumeration of the tag substitution rule kinds. Each constant holds an int level that
 * indexes the parallel arrays RULES and RULE_STRINGS. Lookups by level or by short string return
 * the shared constants, or null for an unknown input. UNDEFINED (-1) lies outside both arrays and
 * is checked separately before any indexing.
 */
package com.jaltetia.client.swing.tagsubstitution;

/**
 * A class that deals with the printable type of the tag substitution rule.
 * It encapsulates the known types, and the constants used to identify them.
 */
public class SubstitutionRuleType implements Comparable
{
    public static final int UNDEFINED_RULE_LEVEL       = -1;
    /**
     * Each level doubles as the index into RULES and RULE_STRINGS, so a new type must be appended
     * to both arrays in the same position.
     */
    public static final int ALTERNATE_LEVEL       = 0;
    public static final int SET_LEVEL             = 1;
    public static final int SWAP_LEVEL            = 2;
    public static final int SUBSTITUTE_LEVEL      = 3;
    public static final int DEFINE_LEVEL          = 4;
    
    public static final String UNDEFINED_RULE_STRING = "undefined";
    public static final String ALTERNATE_STRING = "alt";
    public static final String SET_STRING       = "set";
    public static final String SWAP_STRING      = "swp";
    public static final String SUBSTITUTE_STRING = "sub";
    public static final String DEFINE_STRING    = "def";
    
    public static final SubstitutionRuleType UNDEFINED = new SubstitutionRuleType(UNDEFINED_RULE_LEVEL);
    public static final SubstitutionRuleType ALT = new SubstitutionRuleType(ALTERNATE_LEVEL);
    public static final SubstitutionRuleType SET = new SubstitutionRuleType(SET_LEVEL);
    public static final SubstitutionRuleType SWAP = new SubstitutionRuleType(SWAP_LEVEL);
    public static final SubstitutionRuleType SUB = new SubstitutionRuleType(SUBSTITUTE_LEVEL);
    public static final SubstitutionRuleType DEF = new SubstitutionRuleType(DEFINE_LEVEL);
    
    /**
     * UNDEFINED is excluded, so the editor's type combo never offers it.
     */
    private static final SubstitutionRuleType[] RULES = {ALT, SET, SWAP, SUB, DEF};
    private static final String[] RULE_STRINGS = {ALTERNATE_STRING, SET_STRING, SWAP_STRING, SUBSTITUTE_STRING, DEFINE_STRING};
    
    /**
     * getRuleType(2) returns SWAP; -1 returns UNDEFINED; -2 or 5 returns null.
     */
    public static final SubstitutionRuleType getRuleType(int ruleType)
    {
        if(ruleType == UNDEFINED_RULE_LEVEL)
        {
            return UNDEFINED;
        }
        if(ruleType < ALTERNATE_LEVEL || ruleType >= RULES.length)
        {
            return null;
        }
        return RULES[ruleType];
    }
    
    /**
     * The match is exact and case-sensitive: "swp" matches at index 2 and yields SWAP, while "SWP"
     * or an unknown string yields null.
     */
    public static final SubstitutionRuleType getRuleType(String ruleType)
    {
        if(null == ruleType)
        {
            return null;
        }
        if(ruleType.equals(UNDEFINED_RULE_STRING))
        {
            return UNDEFINED;
        }
        for(int i=0; i<RULE_STRINGS.length; i++)
        {
            if(ruleType.equals(RULE_STRINGS[i]))
            {
                return getRuleType(i);
            }
        }
        return null;
    }
    
    private int mRule;
    
    /**
     * Private, so only the six constants exist and each level has one instance; this lets callers
     * compare types with == as well as equals.
     */
    private SubstitutionRuleType(int rule)
    {
        mRule = rule;
    }
    
    public String toString()
    {
        if(mRule == UNDEFINED_RULE_LEVEL)
        {
            return UNDEFINED_RULE_STRING;
        }
        return RULE_STRINGS[mRule];
    }
    
    /**
     * Equality is decided by level alone.
     */
    public boolean equals(Object obj)
    {
        return mRule == ((SubstitutionRuleType)obj).mRule;
    }
    
    /**
     * Orders by level, with UNDEFINED (-1) first and DEF last.
     */
    public int compareTo(Object obj)
    {
        int rule = ((SubstitutionRuleType)obj).mRule;
        if(mRule == rule)
        {
            return 0;
        }
        else if(mRule < rule)
        {
            return -1;
        }
        else
        {
            return 1;
        }
    }
    
    public int getRuleType()
    {
        return mRule;
    }
    
    /**
     * Returns a fresh copy in level order, so callers can change the array without touching
     * RULE_STRINGS.
     */
    public static String[] getRuleTypes()
    {
        String[] rules = new String[RULES.length];
        for(int i=0; i<rules.length; i++)
            rules[i] = RULE_STRINGS[i];
        return rules;
    }
}
