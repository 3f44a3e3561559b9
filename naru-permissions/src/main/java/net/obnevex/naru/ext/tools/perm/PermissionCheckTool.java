/*
 * Answers whether an actor may perform an action on a resource under the session's policy, and
 * formats the decision as one line. Only the resource locator is required: a blank action becomes
 * NaruAction.ANY, and a blank actor falls back to the task's current actor. The type and locator
 * become a NaruResource, and a NaruAccessRequest carrying the task goes to policy.check. The tool
 * only reads the policy and never changes it.
 */
package net.obnevex.naru.ext.tools.perm;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruAccessRequest;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;

/**
 * {@code permission_check(resource, action, actor)} - ask the policy whether an
 * actor may perform an action on a resource. Returns the decision and, when one
 * was found, the explaining rule. Omitting actor checks the current actor.
 */
public class PermissionCheckTool extends DefaultNaruTool {

    public PermissionCheckTool() {
        super("permission_check");
    }

    /**
     * Returns true, as PermissionListTool does; the add and remove tools keep the inherited value.
     */
    @Override
    public boolean isEssential() {
        return true;
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Checks whether an actor may perform an action on a resource. "
                        + "Answers with the effect and the rule that decided it. "
                        + "Omit --actor to check the current actor.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task), new NaruToolParameter[]{
                NaruToolParameter.string("type",
                        "Resource type: file, dir, tool, directive, url, shell, model, or * for any.", false).build(),
                NaruToolParameter.string("resource",
                        "The resource locator: a path, a tool name, a directive name, a URL, ...", true).build(),
                NaruToolParameter.string("action",
                        "Action: r/read, w/write, x/execute, call, fetch, list, or * for any.", false).build(),
                NaruToolParameter.string("actor",
                        "Actor to check: user:alice, agent:reviewer, agent:reviewer@alice, system. "
                                + "Defaults to the current actor.", false).build()
        });
    }

    @Override
    public String execute(NaruToolCallContext context) {
        String locator = context.stringArg("resource").orNull();
        if (NBlankable.isBlank(locator)) {
            return "ERROR: a resource locator is required";
        }
        // The type argument may be null here; resourceOf receives it as is, so how a missing type
        // is resolved is up to that helper.
        NaruResource resource = NaruPermissionsUtil.resourceOf(context.stringArg("type").orNull(), locator);
        String actionArg = context.stringArg("action").orNull();
        // An omitted or blank action asks about NaruAction.ANY; any other text, such as "r" or
        // "fetch", goes to NaruAction.parse.
        NaruAction action = NBlankable.isBlank(actionArg) ? NaruAction.ANY : NaruAction.parse(actionArg);
        String actorArg = context.stringArg("actor").orNull();
        // Blank or absent actor text means "whoever is running this task", so the same call can
        // check different actors in different tasks.
        NaruActor actor = NBlankable.isBlank(actorArg)
                ? context.task().currentActor()
                : NaruPermissionsUtil.parseActor(actorArg);
        NaruAccessPolicy policy = context.task().session().accessPolicy();
        // Besides resource, action and actor, the calling task is attached to the request before
        // it is checked.
        NaruAccessRequest request = NaruAccessRequest.of(resource, action, actor).task(context.task());
        NaruAccessDecision decision = policy.check(request);
        StringBuilder sb = new StringBuilder();
        // Builds a line of the form "ALLOW file /tmp/a.txt <action id> for <actor> [rule deny-tmp]
        // - <reason>", using the resource's type id, its locator, the action id and the actor's
        // string form.
        sb.append(decision.allowed() ? "ALLOW" : "DENY")
                .append(' ').append(resource.type().id())
                .append(' ').append(resource.locator())
                .append(' ').append(action.id())
                .append(" for ").append(actor);
        // With no matched rule, the result came from the policy's default, shown as the lowercased
        // effect name after "default".
        if (decision.matchedRule().isPresent()) {
            sb.append(" [rule ").append(decision.matchedRule().get().id()).append(']');
        } else {
            sb.append(" [default ").append(decision.effect().name().toLowerCase()).append(']');
        }
        // The reason is appended only when it is non-blank, so most answers end at the bracket.
        if (!NBlankable.isBlank(decision.reason())) {
            sb.append(" - ").append(decision.reason());
        }
        return sb.toString();
    }
}
