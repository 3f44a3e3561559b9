package net.obnevex.naru.api.store;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

/**
 * Committed snapshots of one session. A version is found by label or by sequence number.
 */
public interface NaruSessionVersionStore {

    NOptional<NaruVersionRef> head();

    /** Newest first. */
    List<NaruVersionRef> list();

    NOptional<NaruVersionRef> find(String version);

    /** Commits the snapshot; an identical existing one is returned instead. */
    NaruVersionRef commit(String reason, String label, NaruRestoreResult.Snapshot snapshot);

    /** Sets the label of a version; labels are unique. */
    NaruVersionRef label(String version, String label);

    /** Gives the version's state to sink; false when unknown. */
    boolean restore(String version, NaruRestoreResult.Sink sink);

    NaruRestoreResult.Diff diff(String from, String to);

    /** Drops versions the policy does not protect (never the head). */
    NaruGcResult gc(NaruVersionPolicy policy);

    record NaruGcResult(int removedRefs, int remainingRefs, long bytes) {
    }
}
