package net.obnevex.naru.api.access;

import java.util.Collections;
import java.util.List;

import net.obnevex.nuts.util.NOptional;

/**
 * The result of an access check.
 *
 * <p>Carries the boolean verdict plus the reason, the rule that produced it,
 * and an optional human-readable trace of the rules evaluated by the
 * explainer. Effect is exposed alongside {@link #allowed()}.</p>
 */
public final class NaruAccessDecision {

    private final boolean allowed;
    private final NaruAccessEffect effect;
    private final NaruPermissionRule matchedRule;
    private final String reason;
    private final List<NaruAccessTrace> trace;

    private NaruAccessDecision(boolean allowed, NaruAccessEffect effect,
            NaruPermissionRule matchedRule, String reason,
            List<NaruAccessTrace> trace) {
        this.allowed = allowed;
        this.effect = effect;
        this.matchedRule = matchedRule;
        this.reason = reason;
        // A null trace becomes an empty list, so trace() never returns null. A supplied list is
        // wrapped read-only but not copied, so later changes to it still show through.
        this.trace = trace == null ? Collections.<NaruAccessTrace>emptyList()
                : Collections.unmodifiableList(trace);
    }

    /**
     * The verdict and the effect always agree. A null rule marks a default decision, which
     * toString and the deny message render as "<default>".
     */
    public static NaruAccessDecision allow(NaruPermissionRule rule, String reason) {
        return new NaruAccessDecision(true, NaruAccessEffect.ALLOW, rule, reason, null);
    }

    public static NaruAccessDecision deny(NaruPermissionRule rule, String reason) {
        return new NaruAccessDecision(false, NaruAccessEffect.DENY, rule, reason, null);
    }

    /** Returns a copy carrying the given trace. */
    public NaruAccessDecision withTrace(List<NaruAccessTrace> newTrace) {
        // Every other field is carried over unchanged, and the original is left as it was. A null
        // trace gives an empty trace.
        return new NaruAccessDecision(allowed, effect, matchedRule, reason, newTrace);
    }

    public boolean allowed() {
        return allowed;
    }

    public NaruAccessEffect effect() {
        return effect;
    }

    /** The rule that produced the decision, or empty when no rule matched. */
    public NOptional<NaruPermissionRule> matchedRule() {
        return matchedRule == null ? NOptional.<NaruPermissionRule>ofEmpty() : NOptional.of(matchedRule);
    }

    public String reason() {
        return reason;
    }

    public List<NaruAccessTrace> trace() {
        return trace;
    }

    @Override
    public String toString() {
        // Prints "<default>" when no rule produced the decision. The guard's allow with no policy
        // is one such case.
        return (allowed ? "ALLOW" : "DENY")
                + " (" + effect + ")"
                + (matchedRule != null ? " rule=" + matchedRule.id() : " rule=<default>")
                + (reason == null ? "" : " -- " + reason);
    }
}
