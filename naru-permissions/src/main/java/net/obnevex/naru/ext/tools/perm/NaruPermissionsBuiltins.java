package net.obnevex.naru.ext.tools.perm;

import java.util.List;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActorKind;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResourceType;

/**
 * The built-in safe defaults: an agent may not edit the access policy through
 * the directive, may not read or write personal secrets, and may not change
 * the budget.
 *
 * <p>They are registered with source {@code "core"} as builtins of the policy.
 */
public final class NaruPermissionsBuiltins {

    /**
     * Stable ids let the rules be listed, moved or removed by id. The "core:" prefix matches the
     * "core" source set on each rule.
     */
    public static final String NO_AGENT_POLICY_DIRECTIVE = "core:no-agent-policy-directive";

    public static final String NO_AGENT_SECRET_FILES = "core:no-agent-secret-files";

    /**
     * An agent can read {@code /budget} but not change it.
     */
    public static final String NO_AGENT_BUDGET_WRITE = "core:no-agent-budget-write";

    /** The resource type budget changes are gated under. */
    public static final NaruResourceType BUDGET_RESOURCE = NaruResourceType.of("budget");

    /**
     * This is the only action the budget rule denies, so a budget request with any other action is
     * not matched by that rule.
     */
    public static final NaruAction BUDGET_UPDATE = NaruAction.of("update");

    private NaruPermissionsBuiltins() {
    }

    /**
     * The default rules, in order.
     *
     * @return the defaults
     */
    public static List<NaruPermissionRule> rules() {
        // The list order is the order of installation. List.of gives an immutable list, and every
        // call builds new rule objects.
        return List.of(
            // The policy directives are how permissions get edited; an agent
            // must go through the gated permission_* tools instead.
            new NaruPermissionRule()
                .id(NO_AGENT_POLICY_DIRECTIVE)
                .resourceType(NaruResourceType.DIRECTIVE)
                .patterns("permission", "permissions")
                .actions(NaruAction.CALL)
                .actorKind(NaruActorKind.AGENT)
                .effect(NaruAccessEffect.DENY)
                .source(NaruAccessPolicy.SOURCE_CORE)
                .description("an agent may not edit the access policy through /permission; the gated permission_* tools are its path"),
            // Personal secrets: an agent has no business reading or writing them.
            new NaruPermissionRule()
                .id(NO_AGENT_SECRET_FILES)
                .resourceType(NaruResourceType.ANY)
                .patterns("**/.env", "**/.env.*", "**/id_rsa", "**/id_ed25519", "**/*.pem",
                    "**/.ssh/**", "**/.aws/credentials", "**/.netrc")
                .actions(NaruAction.READ, NaruAction.WRITE)
                .actorKind(NaruActorKind.AGENT)
                .effect(NaruAccessEffect.DENY)
                .source(NaruAccessPolicy.SOURCE_CORE)
                .description("an agent may not read or write personal secrets or private keys"),
            // Reads of /budget are allowed; updates are not.
            new NaruPermissionRule()
                .id(NO_AGENT_BUDGET_WRITE)
                .resourceType(BUDGET_RESOURCE)
                .patterns("*", "**")
                .actions(BUDGET_UPDATE)
                .actorKind(NaruActorKind.AGENT)
                .effect(NaruAccessEffect.DENY)
                .source(NaruAccessPolicy.SOURCE_CORE)
                .description("an agent may read /budget but may not set prices or labels: an agent that can price its own calls can rewrite its own bill")
        );
    }

    /**
     * Installs the default rules into {@code policy} as builtins.
     *
     * @param policy the policy
     * @return the number of rules installed
     */
    public static int install(NaruAccessPolicy policy) {
        // A null policy installs nothing and returns 0 instead of throwing.
        if (policy == null) {
            return 0;
        }
        int n = 0;
        // Because rules() creates fresh instances, each policy gets its own rule objects. The
        // count equals rules().size(), which is 3 here.
        for (NaruPermissionRule r : rules()) {
            policy.addBuiltin(r);
            n++;
        }
        return n;
    }
}
