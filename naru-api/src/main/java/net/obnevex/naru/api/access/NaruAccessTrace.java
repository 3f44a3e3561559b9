/*
 * Holds one immutable step of an explained access check: the rule that was evaluated, whether it
 * matched, and an optional detail string. Equality and hashing cover all three fields, so two
 * traces with the same rule, outcome and detail compare equal.
 */
package net.obnevex.naru.api.access;

import java.util.Objects;

/**
 * A single line of the explainable trace produced by
 * {@link NaruAccessPolicy#explain(NaruAccessRequest)}.
 *
 * <p>Records the rule that was evaluated, whether it matched, and a short
 * reason.</p>
 */
public final class NaruAccessTrace {

    private final NaruPermissionRule rule;
    private final boolean matched;
    private final String detail;

    public NaruAccessTrace(NaruPermissionRule rule, boolean matched, String detail) {
        this.rule = rule;
        this.matched = matched;
        this.detail = detail;
    }

    public NaruPermissionRule rule() {
        return rule;
    }

    public boolean matched() {
        return matched;
    }

    public String detail() {
        return detail;
    }

    @Override
    public String toString() {
        // Both prefixes are six characters wide, so printed trace lines keep the rule text
        // aligned; a null detail adds nothing after the rule.
        return (matched ? "MATCH " : "skip  ") + rule
                + (detail == null ? "" : "  -- " + detail);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruAccessTrace)) {
            return false;
        }
        NaruAccessTrace other = (NaruAccessTrace) o;
        return matched == other.matched
                && Objects.equals(rule, other.rule)
                && Objects.equals(detail, other.detail);
    }

    @Override
    public int hashCode() {
        return Objects.hash(rule, matched, detail);
    }
}
