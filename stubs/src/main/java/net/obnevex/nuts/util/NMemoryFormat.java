// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import java.util.Locale;

public final class NMemoryFormat {
    public static final NMemoryFormat DEFAULT = new NMemoryFormat();
    private static final String[] UNITS = {"B", "KB", "MB", "GB", "TB", "PB"};

    private NMemoryFormat() {
    }

    /** Binary (1024) steps with one decimal, e.g. "4.1 GB". */
    public String format(NMemorySize size) {
        long b = size == null ? 0 : size.bytes();
        double v = Math.abs((double) b);
        int u = 0;
        while (v >= 1024 && u < UNITS.length - 1) {
            v /= 1024;
            u++;
        }
        return u == 0 ? b + " B" : String.format(Locale.ROOT, "%s%.1f %s", b < 0 ? "-" : "", v, UNITS[u]);
    }
}
