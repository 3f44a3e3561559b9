/*
 * Forwards each session callback to every listener in a fixed list, calling them in list order on
 * the caller's thread. An exception thrown by one listener ends the loop, so listeners after it
 * miss that callback.
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionListener;
import net.obnevex.naru.api.scheduler.NaruEvent;

class NaruSessionListenerDelegate implements NaruSessionListener {
    private final List<NaruSessionListener> listeners;

    public NaruSessionListenerDelegate(List<NaruSessionListener> listeners) {
        // The list is copied here, so later changes to the caller's list do not change which
        // listeners are notified.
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
}
