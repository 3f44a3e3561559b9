package net.obnevex.naru.api.access;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.task.NaruTask;

/**
 * Static access-check helpers.
 *
 * <p>Evaluates the current task's session-scoped {@link NaruAccessPolicy} and
 * returns a compact {@link NaruAccessDecision}; when no policy is in effect the
 * operation is allowed. A consistent deny message (with the matched rule) is
 * rendered by
 * {@link #denyMessage(NaruTask, NaruResource, NaruAction, NaruAccessDecision)}.</p>
 */
public final class NaruAccessGuard {

    private NaruAccessGuard() {
        // static utility
    }

    /** Evaluates (resource, action, actor) for the current task. */
    public static NaruAccessDecision check(NaruTask task, NaruResource resource,
            NaruAction action) {
        // A null task, a task with no session, or a session with no policy all lead to an allow.
        NaruAccessPolicy policy = policyOf(task);
        if (policy == null) {
            // The null rule marks this as a default decision rather than one made by a rule.
            return NaruAccessDecision.allow(null, "no access policy in effect");
        }
        // The actor comes from the task, and the task is attached as request context so the policy
        // can use it.
        return policy.check(
                NaruAccessRequest.of(resource, action, actorOf(task)).task(task));
    }

    /** Returns {@code true} when the effective policy allows the operation. */
    public static boolean isAllowed(NaruTask task, NaruResource resource,
            NaruAction action) {
        return check(task, resource, action).allowed();
    }

    /** Throws {@link NaruAccessDeniedException} when the operation is denied. */
    public static void require(NaruTask task, NaruResource resource,
            NaruAction action) {
        NaruAccessDecision decision = check(task, resource, action);
        // Only a denial throws. An allow decision, including the default one from a missing
        // policy, returns normally.
        if (!decision.allowed()) {
            throw new NaruAccessDeniedException(decision);
        }
    }

    /** The actor of the task, or {@code null}. */
    public static NaruActor actorOf(NaruTask task) {
        // With a null task the request carries no actor.
        return task == null ? null : task.currentActor();
    }

    private static NaruAccessPolicy policyOf(NaruTask task) {
        if (task == null) {
            return null;
        }
        NaruSession session = task.session();
        return session == null ? null : session.accessPolicy();
    }

    // -------------------------------------------------------------------
    // Shared DENY rendering
    // -------------------------------------------------------------------

    /**
     * Renders a consistent, rule-aware deny message.
     */
    public static String denyMessage(NaruTask task, NaruResource resource,
            NaruAction action, NaruAccessDecision decision) {
        NaruActor actor = actorOf(task);
        StringBuilder sb = new StringBuilder();
        // The action and the resource must be non-null here; either being null throws a
        // NullPointerException.
        sb.append("ERROR: permission denied: ")
                .append(actor == null ? "actor <unknown>" : actor.toString())
                .append(" may not ").append(action.id())
                .append(' ').append(resource.type().id())
                .append(' ').append(resource.locator());
        // A null decision is rendered the same way as a decision with no matched rule.
        NaruPermissionRule rule = decision == null
                ? null
                : decision.matchedRule().orNull();
        if (rule != null) {
            sb.append("\n  matched rule: ").append(rule.id())
                    .append(" (source=").append(rule.source())
                    .append(", effect=").append(rule.effect())
                    .append(')');
        } else {
            sb.append("\n  matched rule: <default>")
                    .append(" (effect=")
                    .append(decision == null ? NaruAccessEffect.DENY : decision.effect())
                    .append(')');
        }
        return sb.toString();
    }
}
