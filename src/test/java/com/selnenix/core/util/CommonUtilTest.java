/*
 * Checks that getDecodeUrl turns the percent escapes of a URI, multi-byte UTF-8 ones included,
 * back into characters while a literal plus sign is left as it is.
 */
package com.selnenix.core.util;

import static org.junit.Assert.assertEquals;

import java.net.URI;

import org.junit.Test;

public class CommonUtilTest {

    @Test
    public void decodesPercentEscapesButKeepsPlus() {
        URI uri = URI.create("https://api.example/rest/customer?email=a%40b.com&name=J%C3%B6rg%20K&phone=+44");
        assertEquals("https://api.example/rest/customer?email=a@b.com&name=J\u00f6rg K&phone=+44",
                CommonUtil.getDecodeUrl(uri));
    }
}
