package com.selnenix.core.util;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URLDecoder;

public class CommonUtil {

    /**
     * Undoes the percent-encoding of a built URI, so RestTemplate, which encodes a String URL
     * itself, does not encode it twice. A literal '+' stays a '+'.
     */
    public static String getDecodeUrl(URI uri) {
        try {
            // '+' is turned into %2B first, because URLDecoder reads a bare '+' as a space. With
            // this step "a+b" stays "a+b".
            return URLDecoder.decode(uri.toString().replace("+", "%2B"), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java always supports UTF-8, so this branch is not expected to run.
            throw new IllegalStateException(e);
        }
    }

}
