// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.io;

import java.io.PrintStream;

public final class NOut {
    private NOut() {
    }

    public static void println(Object message) {
        System.out.println(message);
    }

    /** Clears the current terminal line (progress output) and returns the output stream. */
    public static PrintStream resetLine() {
        if (System.console() != null) {
            System.out.print("\r\033[K");
        }
        return System.out;
    }
}
