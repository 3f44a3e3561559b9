// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.cmdline;

import java.util.List;

public record NArgCompleteResult(List<NArgCompleteCandidate> candidates) {
    public NArgCompleteResult {
        candidates = candidates == null ? List.of() : List.copyOf(candidates);
    }

    public static NArgCompleteResult of(List<NArgCompleteCandidate> candidates) {
        return new NArgCompleteResult(candidates);
    }

    public boolean isBlank() {
        return candidates.isEmpty();
    }
}
