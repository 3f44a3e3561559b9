package net.obnevex.naru.api.access;

import java.util.List;

import net.obnevex.nuts.util.NOptional;

/**
 * A live, queryable permission policy made of an ordered list of
 * {@link NaruPermissionRule} records.
 */
public interface NaruAccessPolicy {

    /** Source label of the rules originating from the core runtime. */
    String SOURCE_CORE = "core";

    // --- queries ---------------------------------------------------------------
    /** All rules, in order. */
    List<NaruPermissionRule> rules();

    /** Rules carrying the given source label. */
    List<NaruPermissionRule> rules(String source);

    /** Looks up a rule by id. */
    NOptional<NaruPermissionRule> rule(String id);

    /** Rules matching the given pattern. */
    List<NaruPermissionRule> findRulesByPattern(String pattern);

    /** The effect applied when no rule matches. */
    NaruAccessEffect defaultEffect();

    // --- mutation --------------------------------------------------------------
    /** Stores a rule. */
    NaruPermissionRule putRule(NaruPermissionRule rule);

    /** Removes a rule by id. Returns {@code true} when a rule was removed. */
    boolean removeRule(String id);

    /** Removes every rule matching the pattern. Returns the number removed. */
    int removeRules(String pattern);

    /** Removes every rule. */
    NaruAccessPolicy clearRules();

    /** Adds a built-in rule. */
    NaruAccessPolicy addBuiltin(NaruPermissionRule rule);

    /** Whether clearRules re-seeds the built-in rules. */
    NaruAccessPolicy setBuiltins(boolean seedBuiltins);

    /** Reorders rules by id. */
    NaruAccessPolicy reorder(List<String> orderedIds);

    /** Moves a rule to the given index. */
    NaruAccessPolicy moveRule(String id, int index);

    /** Moves a rule immediately before another rule. */
    NaruAccessPolicy moveRuleBefore(String id, String beforeId);

    /** Moves a rule immediately after another rule. */
    NaruAccessPolicy moveRuleAfter(String id, String afterId);

    /** Sets the default effect applied when no rule matches. */
    NaruAccessPolicy defaultEffect(NaruAccessEffect effect);

    // --- evaluation ------------------------------------------------------------
    /** Evaluates an access request. */
    NaruAccessDecision check(NaruAccessRequest request);

    /** Convenience evaluation overload. */
    NaruAccessDecision check(NaruResource resource, NaruAction action, NaruActor actor);

    /**
     * Evaluates and returns a decision carrying a human-readable trace of the
     * rules evaluated.
     */
    NaruAccessDecision explain(NaruAccessRequest request);

    /** Returns {@code true} when the actor may perform the action on the resource. */
    boolean isAllowed(NaruResource resource, NaruAction action, NaruActor actor);

    /**
     * Throws {@link NaruAccessDeniedException} when the actor may not perform
     * the action on the resource.
     */
    void requireAccess(NaruResource resource, NaruAction action, NaruActor actor)
            throws NaruAccessDeniedException;

    // --- listeners -------------------------------------------------------------
    void addListener(NaruAccessPolicyListener listener);
    /**
     * Detaches a listener added through addListener. The callbacks it may receive are the ones
     * declared on NaruAccessPolicyListener: rule added, removed, updated or reordered, a change of
     * the default effect, and each decision.
     */
    void removeListener(NaruAccessPolicyListener listener);
}
