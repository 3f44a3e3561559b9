// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

public final class NMemorySize {
    private final long bytes;

    private NMemorySize(long bytes) {
        this.bytes = bytes;
    }

    public static NMemorySize ofBytes(long bytes) {
        return new NMemorySize(bytes);
    }

    /** The size is kept in bytes; the unit is chosen when formatting. */
    public NMemorySize normalize() {
        return this;
    }

    public NMemorySize canonicalize() {
        return this;
    }

    public long bytes() {
        return bytes;
    }
}
