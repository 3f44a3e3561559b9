// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts;

public final class Nuts {
    private Nuts() {
    }

    /** Nothing to bootstrap in this stand-in: every service works on first use. */
    public static void require() {
    }
}
