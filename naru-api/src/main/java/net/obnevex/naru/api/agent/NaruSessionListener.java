package net.obnevex.naru.api.agent;

import net.obnevex.naru.api.scheduler.NaruEvent;
import net.obnevex.naru.api.spawn.NaruSpawnContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.io.NPath;

/**
 * Session lifecycle and event callbacks; every one is a no-op by default.
 */
public interface NaruSessionListener {

    /** The session has started running. */
    default void sessionStarted(NaruSession session) {
    }

    /** The session has stopped. */
    default void sessionStopped(NaruSession session) {
    }

    /** Fired at session start, after sessionStarted: extensions load their start-time state here. */
    default void onSessionStart(NaruSession session) {
    }

    /** The session was reloaded from its store. */
    default void onSessionReloaded(NaruSession session) {
    }

    /** The project directory changed from {@code previous} to {@code current}. */
    default void onProjectChanged(NaruSession session, NPath previous, NPath current) {
    }

    /** A task was spawned. */
    default void onSpawned(NaruSession session, NaruTask task, NaruSpawnContext context) {
    }

    /** A task was removed from the session. */
    default void onTaskDeregistered(NaruSession session, long taskId) {
    }

    /** An event was appended to the session event log. */
    default void onEventAppended(NaruEvent event) {
    }
}
