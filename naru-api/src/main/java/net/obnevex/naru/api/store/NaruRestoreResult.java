package net.obnevex.naru.api.store;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Types used to commit, restore and compare session versions.
 */
public final class NaruRestoreResult {

    private NaruRestoreResult() {
    }

    /** Produces the state to commit. */
    @FunctionalInterface
    public interface Snapshot {
        NaruSessionState call();
    }

    /** Receives a restored state. */
    @FunctionalInterface
    public interface Sink {
        void accept(NaruSessionState state);
    }

    /** What changed from one version to another; the lists and map are mutable. */
    public record Diff(String from, String to, List<String> added, List<String> removed, Map<String, String> changed) {
        public Diff(String from, String to) {
            this(from, to, new ArrayList<>(), new ArrayList<>(), new LinkedHashMap<>());
        }
    }
}
