// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.platform;

import java.util.Locale;

public enum NOsFamily {
    WINDOWS, LINUX, MACOS, UNIX, UNKNOWN;

    static NOsFamily current() {
        String n = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        return n.startsWith("windows") ? WINDOWS : n.startsWith("linux") ? LINUX
                : n.startsWith("mac") || n.startsWith("darwin") ? MACOS
                : n.contains("bsd") || n.contains("sunos") || n.contains("aix") ? UNIX : UNKNOWN;
    }

    public boolean isWindow() {
        return this == WINDOWS;
    }

    public boolean isMacOs() {
        return this == MACOS;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
