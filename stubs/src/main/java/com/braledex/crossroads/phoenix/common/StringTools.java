// Stand-in for the Iris framework: the string helpers the endpoints call.
package com.braledex.crossroads.phoenix.common;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public final class StringTools {

    private StringTools() {
    }

    public static byte[] toByteArray(final String s) {
        return s.getBytes(StandardCharsets.UTF_8);
    }

    /** Splits s on each delimiter. The endpoints pass null as the third argument; this stand-in has no use for it. */
    public static ArrayList<String> parseDelimiter(final String s, final String delimiter, final String option) {
        return new ArrayList<String>(Arrays.asList(s.split(Pattern.quote(delimiter), -1)));
    }

    /** Splits each item at its first separator into field and value (empty when there is none). */
    public static PairedString parsePropertyValue(final ArrayList<String> items, final String separator,
            final String option) {
        final PairedString paired = new PairedString();
        for (final String item : items) {
            final int at = item.indexOf(separator);
            paired.add(at < 0 ? item : item.substring(0, at), at < 0 ? "" : item.substring(at + separator.length()));
        }
        return paired;
    }
}
