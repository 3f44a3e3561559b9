// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import java.util.ArrayList;
import java.util.List;

public final class NStringUtils {
    private NStringUtils() {
    }

    /** Splits at any of the separator chars, optionally trimming the parts and dropping empty ones. */
    public static List<String> split(String value, String separators, boolean trim, boolean ignoreEmpty) {
        List<String> out = new ArrayList<>();
        if (value == null) {
            return out;
        }
        int start = 0;
        for (int i = 0; i <= value.length(); i++) {
            if (i == value.length() || separators.indexOf(value.charAt(i)) >= 0) {
                String part = value.substring(start, i);
                part = trim ? part.trim() : part;
                if (!ignoreEmpty || !part.isEmpty()) {
                    out.add(part);
                }
                start = i + 1;
            }
        }
        return out;
    }
}
