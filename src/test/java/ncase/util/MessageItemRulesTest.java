/*
 * Applies one tag rule of each kind (alt, set, swp, sub and def) to a MessageItem and checks each
 * tag afterwards. A rule key is a tag, [AE], the operation and in; its value is a literal or a
 * comma list of tags.
 */
package ncase.util;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Hashtable;

import org.junit.jupiter.api.Test;

class MessageItemRulesTest
{
    @Test
    void eachRuleTypeChangesTheDataSet()
    {
        MessageItem m = new MessageItem();
        m.addString("[0x0008][0x0060]", "");
        m.addString("[0x0008][0x0061]", "NM");
        m.addString("[0x0008][0x1010]", "");
        m.addString("[0x0008][0x0080]", "Old");
        m.addString("[0x0008][0x0090]", "Ref");
        m.addString("[0x0008][0x1030]", "Desc");
        m.addString("[0x0010][0x0020]", "ID1");
        m.addString("[0x0010][0x1000]", "ID2");

        Hashtable rules = new Hashtable();
        // Modality ends up as NM, not STATION, so alt read Station Name while it was still empty,
        // before the set rule filled it.
        rules.put("[0x0008][0x0060][AE].alt.in", "[0x0008][0x1010],[0x0008][0x0061]");
        rules.put("[0x0008][0x1010][AE].set.in", "STATION");
        rules.put("[0x0008][0x0080][AE].set.in", "New");
        rules.put("[0x0010][0x0020][AE].swp.in", "[0x0010][0x1000]");
        // (0008,0050) is never added, so the next listed tag, Ref, is the one used.
        rules.put("[0x0008][0x1030][AE].sub.in", "[0x0008][0x0050],[0x0008][0x0090]");
        rules.put("[0x0008][0x0090][AE].def.in", "Dr^Who");
        m.applyTagRules(rules);

        assertEquals("NM", m.getString("[0x0008][0x0060]"));     // alt: first listed tag with a value
        assertEquals("STATION", m.getString("[0x0008][0x1010]")); // set fills an empty tag ...
        assertEquals("Old", m.getString("[0x0008][0x0080]"));     // ... but keeps a value
        assertEquals("ID2", m.getString("[0x0010][0x0020]"));     // swp
        assertEquals("ID1", m.getString("[0x0010][0x1000]"));
        assertEquals("Ref", m.getString("[0x0008][0x1030]"));     // sub runs before def
        assertEquals("Dr^Who", m.getString("[0x0008][0x0090]"));  // def overwrites
    }
}
