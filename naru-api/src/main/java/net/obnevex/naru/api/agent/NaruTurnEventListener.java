package net.obnevex.naru.api.agent;

/**
 * Receives watched events for turns submitted while the listener is active.
 */
@FunctionalInterface
public interface NaruTurnEventListener {
    /**
     * A single abstract method, so a lambda can be passed to NaruSessionBuilder.listener.
     */
    void onEvent(NaruTurnEvent event);
}
