/*
 * Tests PostCodeSplitterUtil, which splits a postcode into an outward and an inward code. Input is
 * trimmed and upper-cased. Without a space, the last three characters are the inward code. With a
 * space, the split is at the first space. Null input gives null for both parts.
 */
package com.selnenix.core.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class PostCodeSplitterUtilTest {

    /**
     * Joins both parts with a bar, so an empty inward code shows as a trailing bar.
     */
    private static String split(String postCode) {
        PostCodeSplitterUtil util = new PostCodeSplitterUtil(postCode);
        return util.getOutCode() + "|" + util.getInCode();
    }

    @Test
    public void splitsFullPostcodesWithOrWithoutSpace() {
        assertEquals("SW1A|1AA", split("SW1A 1AA"));
        // "sw1a1aa" has seven characters, so the first four form the outward code.
        assertEquals("SW1A|1AA", split("sw1a1aa"));
        assertEquals("M1|1AE", split(" m1  1ae "));
        assertEquals("CR2|6XH", split("CR26XH"));
        assertEquals("B33|8TH", split("B338TH"));
    }

    @Test
    public void partialCodesSplitAtFirstSpace() {
        // With a space, a one-character inward part is kept as it is.
        assertEquals("SW1A|1", split("sw1a 1"));
        // With no space and only four characters, the whole input is the outward code and the
        // inward code is an empty string.
        assertEquals("SW1A|", split("SW1A"));
        PostCodeSplitterUtil none = new PostCodeSplitterUtil(null);
        assertNull(none.getOutCode());
        assertNull(none.getInCode());
    }
}
