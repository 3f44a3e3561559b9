package net.obnevex.naru.api.agent;

/** High-level capability handle for a session. */
public interface NaruSessionHandle extends AutoCloseable {
    /**
     * Id of the session this handle submits turns to.
     */
    String id();

    /** Submit one turn and return its watchable handle. */
    NaruTurn submit(NaruInput input);

    /** Optional cleanup; no-op by default. */
    @Override
    default void close() {
    }
}
