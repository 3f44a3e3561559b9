package net.obnevex.naru.api.scheduler;

/** Scheduling state of a task. */
public enum NaruTaskStatus {
    READY,
    RUNNING,
    BLOCKED_ON_INPUT,
    BLOCKED_ON_EVENT,
    DONE,
    FAILED,
    KILLED;

    /** True for DONE, FAILED and KILLED. */
    public boolean isCompleted() {
        return this == DONE || this == FAILED || this == KILLED;
    }
}
