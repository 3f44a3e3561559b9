package net.obnevex.naru.desktop.util;

import javax.swing.SwingUtilities;

/**
 * Guard that makes "model/provider work on the EDT" regressions visible without
 * being loud in normal runs.
 *
 * <p>Default: off the EDT it logs a single line (once) and carries on — the
 * shell keeps working, and the regression stays observable.
 *
 * <p>Enable with {@code -Dnaru.desktop.edt.assert=true} (or
 * {@link #setStrict(boolean)} for the current session): off the EDT it throws,
 * and the offending call site shows up in the stack trace.
 */
public final class EDT {

    /**
     * Read once when the class loads; setStrict changes it afterwards for the rest of the process.
     */
    private static volatile boolean strict = Boolean.getBoolean("naru.desktop.edt.assert");
    private static volatile boolean logged;

    private EDT() {
    }

    public static void setStrict(boolean strict) {
        EDT.strict = strict;
    }

    public static boolean isEdt() {
        return SwingUtilities.isEventDispatchThread();
    }

    /**
     * Checks that the caller is on the EDT. In strict mode this throws with
     * {@code what} in the message; otherwise it logs once and continues, so a
     * background call is visible but never fatal in a plain run.
     */
    public static void check(String what) {
        if (isEdt()) {
            return;
        }
        if (strict) {
            throw new IllegalStateException(what + " must run on the EDT");
        }
        if (!logged) {
            // Set before printing and never reset, so only the first off-EDT call is reported,
            // whatever its what. Later calls from other sites stay silent.
            logged = true;
            System.err.println("[naru-desktop] " + what
                    + " called off the EDT; set -Dnaru.desktop.edt.assert=true to make this throw");
        }
    }

    /**
     * Runs {@code body} on the EDT: inline when already there, otherwise
     * scheduled.
     */
    public static void invoke(Runnable body) {
        // On the EDT the body finishes before invoke returns. Off it, the body runs later, so
        // callers must not rely on its effects right after the call.
        if (SwingUtilities.isEventDispatchThread()) {
            body.run();
        } else {
            SwingUtilities.invokeLater(body);
        }
    }
}
