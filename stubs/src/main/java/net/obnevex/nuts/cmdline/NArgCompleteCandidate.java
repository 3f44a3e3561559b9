// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.cmdline;

/** A completion candidate: the text to insert and an optional display label (may be null). */
public record NArgCompleteCandidate(String value, String display) {
    public static NArgCompleteCandidate of(String value, String display) {
        return new NArgCompleteCandidate(value, display);
    }
}
