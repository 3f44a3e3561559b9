// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.io;

public final class NErr {
    private NErr() {
    }

    public static void println(Object message) {
        System.err.println(message);
    }
}
