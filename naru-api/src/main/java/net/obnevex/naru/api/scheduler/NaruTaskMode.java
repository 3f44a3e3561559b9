package net.obnevex.naru.api.scheduler;

/** How a task gets its input. */
public enum NaruTaskMode {
    /** Runs its statements, then completes. */
    SCRIPT,
    /** Asks the frontend for input when its statements are done. */
    INTERACTIVE
}
