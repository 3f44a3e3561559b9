package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionListener;
import net.obnevex.naru.api.scheduler.NaruEvent;
import net.obnevex.naru.api.spawn.NaruSpawnContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.io.NPath;

/**
 * Forwards each callback to every wrapped listener, in list order. If one listener throws, the
 * listeners after it are not notified.
 */
class NaruSessionListenerDelegate implements NaruSessionListener {
    private final List<NaruSessionListener> listeners;

    public NaruSessionListenerDelegate(List<NaruSessionListener> listeners) {
        // The list is copied, so later changes to the caller's list do not change who gets
        // notified.
        this.listeners = new ArrayList<>(listeners);
    }

    @Override
    public void onEventAppended(NaruEvent newEvent) {

        for (NaruSessionListener listener : listeners) {
            listener.onEventAppended(newEvent);
        }
    }

    @Override
    public void sessionStarted(NaruSession session) {
        for (NaruSessionListener listener : listeners) {
            listener.sessionStarted(session);
        }
    }

    @Override
    public void sessionStopped(NaruSession session) {
        for (NaruSessionListener listener : listeners) {
            listener.sessionStopped(session);
        }
    }

    @Override
    public void onSessionReloaded(NaruSession session) {
        for (NaruSessionListener listener : listeners) {
            listener.onSessionReloaded(session);
        }
    }

    @Override
    public void onSessionStart(NaruSession session) {
        listeners.forEach(l -> l.onSessionStart(session));
    }

    @Override
    public void onProjectChanged(NaruSession session, NPath previous, NPath current) {
        listeners.forEach(l -> l.onProjectChanged(session, previous, current));
    }

    @Override
    public void onSpawned(NaruSession session, NaruTask task, NaruSpawnContext context) {
        listeners.forEach(l -> l.onSpawned(session, task, context));
    }

    @Override
    public void onTaskDeregistered(NaruSession session, long taskId) {
        listeners.forEach(l -> l.onTaskDeregistered(session, taskId));
    }
}
