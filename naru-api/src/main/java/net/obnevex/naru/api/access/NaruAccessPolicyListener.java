package net.obnevex.naru.api.access;

import java.util.List;

/**
 * Callback fired when a {@link NaruAccessPolicy} mutates or evaluates a request.
 * Callers register a listener via
 * {@link NaruAccessPolicy#addListener(NaruAccessPolicyListener)}.
 */
public interface NaruAccessPolicyListener {

    /**
     * Every callback defaults to a no-op, so a listener overrides only the events it cares about.
     */
    default void onRuleAdded(NaruPermissionRule rule) {
    }

    default void onRuleRemoved(NaruPermissionRule rule) {
    }

    default void onRuleUpdated(NaruPermissionRule oldRule, NaruPermissionRule newRule) {
    }

    default void onRulesReordered(List<String> orderedIds) {
    }

    default void onDefaultEffectChanged(NaruAccessEffect oldEffect,
            NaruAccessEffect newEffect) {
    }

    /**
     * Receives each evaluated request together with the decision it produced.
     */
    default void onDecision(NaruAccessRequest request, NaruAccessDecision decision) {
    }
}
