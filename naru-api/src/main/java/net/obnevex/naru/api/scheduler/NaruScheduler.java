package net.obnevex.naru.api.scheduler;

/** The task scheduler of a session; the workspace maintenance thread drives these passes. */
public interface NaruScheduler {

    /** Drops completed tasks past their retention. */
    void runRetention();

    /** Releases tasks blocked on input or events that can proceed. */
    void runBlockedDrain();
}
