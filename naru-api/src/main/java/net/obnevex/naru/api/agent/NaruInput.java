/*
 * Immutable turn input; requestId and idempotencyKey return a new record with one field replaced,
 * leaving the receiver unchanged.
 */
package net.obnevex.naru.api.agent;

/**
 * User input for a session turn.
 */
public record NaruInput(
        String text,
        String requestId,
        String idempotencyKey
) {

    /**
     * Starts with neither request id nor idempotency key.
     */
    public static NaruInput of(String text) {
        return new NaruInput(text, null, null);
    }

    public NaruInput requestId(String value) {
        return new NaruInput(text, value, idempotencyKey);
    }

    public NaruInput idempotencyKey(String value) {
        return new NaruInput(text, requestId, value);
    }
}
