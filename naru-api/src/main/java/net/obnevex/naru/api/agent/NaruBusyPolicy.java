package net.obnevex.naru.api.agent;

/**
 * Policy applied when a session already has a turn in flight.
 */
public enum NaruBusyPolicy {

    /**
     * Fail fast with {@link NaruSessionBusyException}.
     */
    REJECT,
    /**
     * Enqueue the input; run after the current turn settles.
     */
    QUEUE,
    /**
     * Cancel the in-flight task then start the new turn.
     */
    INTERRUPT
}
