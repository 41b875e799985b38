package com.selnenix.core.util;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Splits a UK postcode into its outward code and inward code: "SW1A 1AA" gives "SW1A" and "1AA".
 * Parts come back in upper case. A code that is not a full postcode is split at its first space
 * ("SW1A 1" gives "SW1A" and "1"), or without a space is all outward code with an empty inward
 * code ("SW1A"); a null code gives null parts.
 */
public class PostCodeSplitterUtil {

    // Outward code (area letters, district digit, optional letter or digit), then the inward
    // code (sector digit and two unit letters).
    private static final Pattern FULL_POSTCODE = Pattern.compile("([A-Z]{1,2}[0-9][A-Z0-9]?)([0-9][A-Z]{2})");

    private String outCode;
    private String inCode;

    public PostCodeSplitterUtil(String postCode) {
        if (postCode == null) {
            return;
        }
        // Locale.ENGLISH keeps the upper-casing independent of the device locale; under a Turkish
        // locale, for example, 'i' would not become 'I'.
        String code = postCode.trim().toUpperCase(Locale.ENGLISH);
        // Spaces are removed before matching, so "sw1a1aa" splits like "SW1A 1AA". For "M11AA" the
        // optional fourth character backs off, giving "M1" and "1AA".
        Matcher matcher = FULL_POSTCODE.matcher(code.replaceAll("\\s", ""));
        if (matcher.matches()) {
            outCode = matcher.group(1);
            inCode = matcher.group(2);
        } else {
            // The limit of 2 keeps any later spaces in the second part, and they are stripped
            // next: "AB 12 3" gives "AB" and "123". An empty or all-space code gives two empty
            // parts.
            String[] parts = code.split("\\s+", 2);
            outCode = parts[0];
            inCode = parts.length > 1 ? parts[1].replaceAll("\\s", "") : "";
        }
    }

    public String getOutCode() {
        return outCode;
    }

    public String getInCode() {
        return inCode;
    }

}
