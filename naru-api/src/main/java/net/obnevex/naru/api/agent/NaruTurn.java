package net.obnevex.naru.api.agent;

import java.util.concurrent.CompletableFuture;

/**
 * Watch a turn submitted to a {@link NaruSessionHandle}.
 */
public interface NaruTurn {
    /** Settle with terminal status or an asynchronous execution failure. */
    CompletableFuture<NaruTurnResult> result();

    /** Stop watching without disturbing the underlying conversation. */
    void disconnect();
}
