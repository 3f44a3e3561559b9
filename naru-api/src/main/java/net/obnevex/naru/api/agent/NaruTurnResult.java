/*
 * Terminal outcome of one turn. The factories set a failure only for FAILED and pending inputs
 * only for HIBERNATED.
 */
package net.obnevex.naru.api.agent;

import java.util.List;

/**
 * Immutable terminal result for one turn.
 */
public record NaruTurnResult(
        NaruTurnStatus status,
        List<NaruPendingInput> pendingInputs,
        boolean lagged,
        Throwable failure
) {
    /**
     * A null list becomes empty; otherwise it is copied immutably, so later caller edits do not
     * leak in. Null elements make List.copyOf throw.
     */
    public NaruTurnResult {
        pendingInputs = pendingInputs == null ? List.of() : List.copyOf(pendingInputs);
    }

    public static NaruTurnResult hibernated(List<NaruPendingInput> pending, boolean lagged) {
        return new NaruTurnResult(NaruTurnStatus.HIBERNATED, pending, lagged, null);
    }

    public static NaruTurnResult completed(boolean lagged) {
        return new NaruTurnResult(NaruTurnStatus.COMPLETED, List.of(), lagged, null);
    }

    public static NaruTurnResult failed(Throwable failure, boolean lagged) {
        return new NaruTurnResult(NaruTurnStatus.FAILED, List.of(), lagged, failure);
    }
}
