package net.obnevex.naru.api.agent;

/**
 * Immutable event emitted while one frontend turn executes.
 */
public record NaruTurnEvent(long seq, Kind kind, Object payload) {
    /**
     * The payload is untyped; its class depends on the kind.
     */
    public enum Kind {
        CHUNK, LOG, MESSAGE_COMPLETE, INPUT_REQUESTED, TOOL_CALL,
        HIBERNATING, HIBERNATED, ERROR
    }
}
