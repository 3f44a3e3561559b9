/*
 * Lists the session policy's rules, optionally only those with a given source, numbered from 1 in
 * the order the policy returns them. The policy's default effect appears in the header line, or in
 * the one-line reply when the list is empty. The tool only reads the policy.
 */
package net.obnevex.naru.ext.tools.perm;

import java.util.List;

import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;

/**
 * {@code permission_list} - show the session's access-control rules in
 * evaluation order. Order is precedence - the first rule matching a
 * request decides it, so a rule's position decides whether a deny shadows a
 * later allow.
 */
public class PermissionListTool extends DefaultNaruTool {

    public PermissionListTool() {
        super("permission_list");
    }

    @Override
    public boolean isEssential() {
        return true;
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Lists the access-control rules in evaluation order, with the default effect. "
                        + "Order is precedence: the first rule that matches a request decides it. "
                        + "Optionally filter by source (perm:project, perm:session, core).");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task), new NaruToolParameter[]{
                NaruToolParameter.string("source", "Only show rules with this source.", false).build()
        });
    }

    @Override
    public String execute(NaruToolCallContext context) {
        NaruAccessPolicy policy = context.task().session().accessPolicy();
        String source = context.stringArg("source").orNull();
        // A blank or absent source selects policy.rules(); any other value is passed to
        // policy.rules(source).
        List<NaruPermissionRule> rules = NBlankable.isBlank(source)
                ? policy.rules()
                : policy.rules(source);
        // The empty case still reports the default effect, for example "No rules for source
        // perm:session (default allow)." when a filter was given.
        if (rules.isEmpty()) {
            return "No rules" + (NBlankable.isBlank(source) ? "" : " for source " + source)
                    + " (default " + policy.defaultEffect().name().toLowerCase() + ").";
        }
        StringBuilder sb = new StringBuilder();
        sb.append(rules.size()).append(" rule(s), default ")
                .append(policy.defaultEffect().name().toLowerCase()).append(":\n");
        // Numbering starts at 1 for display, while permission_add's index is 0-based. Without a
        // source filter, entry n therefore sits at index n-1.
        int i = 1;
        for (NaruPermissionRule r : rules) {
            sb.append("  ").append(i++).append(". ").append(NaruPermissionsUtil.describeRule(r)).append('\n');
        }
        // Drops the newline appended after the last rule.
        return sb.toString().stripTrailing();
    }
}
