/*
 * Exposes a tool that adds or replaces one access rule in the current session's policy, built from
 * the call's arguments. execute checks the id, parses every argument through
 * NaruPermissionsDirectiveProvider.Parsed, builds the rule with buildRule and stores it with
 * putRule. Only when an index was given does it then reposition the rule with moveRule. The reply
 * describes the rule as read back from the policy after those steps. TAG is passed to the
 * superclass by this tool and by PermissionRemoveTool, so both carry the same tag.
 */
package net.obnevex.naru.ext.tools.perm;

import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;

/**
 * {@code permission_add(id, ...)} - put a rule into the session policy.
 * Adding an existing id replaces the rule in place (see
 * {@link net.obnevex.naru.api.access.NaruAccessPolicy#putRule}); the optional
 * {@code index} parameter sets the rule's position, which is what gives a
 * deny its precedence over a later broad allow.
 */
public class PermissionAddTool extends DefaultNaruTool {

    /**
     * Shared with PermissionRemoveTool's constructor, so changing it retags both tools.
     */
    public static final String TAG = "perm";

    public PermissionAddTool() {
        super("permission_add", TAG);
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Adds or replaces an access-control rule in the session policy. "
                        + "Order is precedence, so use index to place a deny ahead of a broader allow. "
                        + "Use permission_list to see the current rules.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        // Only id and type are marked required (third argument true). index is declared as an
        // integer, but execute reads it back as text and parses it itself.
        return new NaruToolDefinitionFunction(name(), getDescription(task), new NaruToolParameter[]{
                NaruToolParameter.string("id",
                        "Stable rule id; adding an existing id replaces it in place.", true).build(),
                NaruToolParameter.string("type",
                        "Resource type: file, dir, tool, directive, url, shell, model, or * for any.", true).build(),
                NaruToolParameter.string("pattern",
                        "One or more glob patterns (comma separated) the rule applies to; omit for any.", false).build(),
                NaruToolParameter.string("actions",
                        "Actions covered: r/read, w/write, x/execute, call, fetch, list (comma separated); omit for any.", false).build(),
                NaruToolParameter.string("subjects",
                        "Subjects: user:alice, group:devs, role:..., actor:..., agent, system, * (comma separated).", false).build(),
                NaruToolParameter.string("kind",
                        "Restrict by actor kind: user, agent, system.", false).build(),
                NaruToolParameter.string("effect", "allow (default) or deny.", false).build(),
                NaruToolParameter.integer("index",
                        "Position in the rule list (0-based); lower wins.", false).build(),
                NaruToolParameter.string("desc", "Human note shown next to the rule.", false).build()
        });
    }

    @Override
    public String execute(NaruToolCallContext context) {
        String id = context.stringArg("id").orNull();
        // The check runs before the policy is touched, so a missing or blank id leaves the rules
        // unchanged and yields an error string instead of an exception.
        if (NBlankable.isBlank(id)) {
            return "ERROR: 'id' is required";
        }
        NaruAccessPolicy policy = context.task().session().accessPolicy();
        // Parsed is built from the full argument map, id included, while id is also passed to
        // buildRule separately.
        NaruPermissionsDirectiveProvider.Parsed parsed = NaruPermissionsDirectiveProvider.Parsed.of(context.arguments());
        // The rule must be stored before moveRule, which finds it by id. Without an index, where
        // the rule sits is left entirely to putRule.
        policy.putRule(NaruPermissionsDirectiveProvider.buildRule(id, parsed, null));
        if (parsed.one("index") != null) {
            // Integer.parseInt throws NumberFormatException on text such as "first"; at that point
            // the rule has already been stored by putRule.
            policy.moveRule(id, Integer.parseInt(parsed.one("index")));
        }
        // The rule is read back by id rather than reused from buildRule, so the description shows
        // the state after any move; get() relies on the rule being present.
        return "rule added: " + NaruPermissionsUtil.describeRule(policy.rule(id).get());
    }
}
