// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.swing;

public final class NSwingUtils {
    private NSwingUtils() {
    }

    /** Nothing to prepare in this stand-in; the look and feel comes from UIPlafManager. */
    public static void prepareUI(String... args) {
    }
}
