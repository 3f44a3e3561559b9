/*
 * Removes one rule from the session policy by id and reports whether a rule with that id existed.
 * A blank id is rejected before the policy is consulted. An unknown id is not treated as an error:
 * removeRule's false result becomes a "no such rule" reply.
 */
package net.obnevex.naru.ext.tools.perm;

import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;

/**
 * {@code permission_remove(id)} - remove a session rule by id.
 */
public class PermissionRemoveTool extends DefaultNaruTool {

    public PermissionRemoveTool() {
        // Reuses PermissionAddTool's tag, so the policy-changing tools share it.
        super("permission_remove", PermissionAddTool.TAG);
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Removes an access-control rule by id. Use permission_list to see the ids.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task), new NaruToolParameter[]{
                NaruToolParameter.string("id", "Id of the rule to remove.", true).build()
        });
    }

    @Override
    public String execute(NaruToolCallContext context) {
        String id = context.stringArg("id").orNull();
        if (NBlankable.isBlank(id)) {
            return "ERROR: 'id' is required";
        }
        // removeRule reports whether anything was removed; false means no rule had this id, and
        // the policy is left as it was.
        boolean removed = context.task().session().accessPolicy().removeRule(id);
        return removed ? "rule removed: " + id : "no such rule: " + id;
    }
}
