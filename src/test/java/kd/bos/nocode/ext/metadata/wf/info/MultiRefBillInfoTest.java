/*
 * Checks that text in the disp('form','property','value') shape decodes back to its three parts,
 * and that isInfo agrees with decoding.
 */
package kd.bos.nocode.ext.metadata.wf.info;

import static kd.bos.nocode.ext.metadata.wf.info.MultiRefBillInfo.*;
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class MultiRefBillInfoTest {

    @Test
    void encodeDecode() {
        String s = encodeMultiRefBillInfo(new MultiRefBillInfo("f", "k", "v"));
        assertEquals("disp('f','k','v')", s);
        MultiRefBillInfo i = decodeMultiRefBillInfo(s);
        assertEquals("f|k|v", i.getFormId() + "|" + i.getPropertyName() + "|" + i.getValue());
        assertTrue(isInfo(s));
        s = " disp('a','b','c','d') @@x";
        // Extra quoted parts stay in the value, and the text after @@ is ignored.
        assertEquals("c','d", decodeMultiRefBillInfo(s).getValue());
        assertTrue(isInfo(s));
        // An empty form id, blank text and this three-part text with a leading space all decode to
        // null.
        for (String bad : new String[] {" disp('a','b','c')", "disp('','b','c')", " "}) {
            assertNull(decodeMultiRefBillInfo(bad));
            assertFalse(isInfo(bad));
        }
    }
}
