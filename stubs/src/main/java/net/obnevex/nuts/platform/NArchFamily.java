// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.platform;

import java.util.Locale;

public enum NArchFamily {
    X86_64, X86_32, ARM64, ARM32, UNKNOWN;

    /** Maps os.arch: amd64/x86_64 (x64), x86/i386..i686, aarch64/arm64, other arm*. */
    static NArchFamily current() {
        String a = System.getProperty("os.arch", "").toLowerCase(Locale.ROOT);
        return a.equals("amd64") || a.equals("x86_64") || a.equals("x64") ? X86_64
                : a.equals("x86") || a.matches("i[3-6]86") ? X86_32
                : a.equals("aarch64") || a.equals("arm64") ? ARM64
                : a.startsWith("arm") ? ARM32 : UNKNOWN;
    }

    public boolean isArm() {
        return this == ARM64 || this == ARM32;
    }

    public String id() {
        return name().toLowerCase(Locale.ROOT);
    }
}
