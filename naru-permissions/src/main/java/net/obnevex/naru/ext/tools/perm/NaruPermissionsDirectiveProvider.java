/*
 * Implements the `/permission` directive, which lists, edits, moves and checks rules in the access
 * policy of the current task's session. Each subcommand first turns its command line into a
 * `Parsed` value, which holds positional arguments plus options that may repeat. It then fetches
 * the policy through `policy` and logs its output as an agent response. `add` and `update` go
 * through `buildRule`, then `putRule`, then `applyIndex`, so a rule is stored before it is
 * repositioned. `check` and `explain` share `check0`, which builds an access request and formats
 * the policy's decision. Failures are logged as styled errors and returned as error results
 * carrying the same text.
 */
package net.obnevex.naru.ext.tools.perm;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruAccessRequest;
import net.obnevex.naru.api.access.NaruAccessTrace;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.registry.NaruDirectiveBase;
import net.obnevex.naru.api.registry.NaruDirectiveCallContext;
import net.obnevex.naru.api.registry.NaruDirectiveProviderBase;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;

/**
 * {@code /permission} — inspect and edit the session access policy.
 */
public class NaruPermissionsDirectiveProvider extends NaruDirectiveProviderBase {

    /**
     * Returned as the error when `add` gets neither a positional id nor `--id`.
     */
    static final String USAGE_ADD =
        "usage: /permission add <id> [--type=file|dir|tool|directive|url|shell|model|*] "
            + "[--pattern=g[,g...]] [--actions=r,w,x] [--subjects=user:a,group:b,agent,*] "
            + "[--kind=user|agent|system] [--effect=allow|deny] [--index=N] [--desc=...]";

    /**
     * If more than one of these options is given, `applyIndex` uses only the first present in the
     * order index, before, after.
     */
    static final String USAGE_MOVE =
        "usage: /permission move <id> --index=N | --before=id | --after=id";

    public NaruPermissionsDirectiveProvider() {
        super("permissions");
        registerDirective(new NaruPermissionDirective());
    }

    /**
     * The {@code /permission} directive.
     */
    public static class NaruPermissionDirective extends NaruDirectiveBase {

        public NaruPermissionDirective() {
            super("permission", "permissions", "list and edit access-control rules");
            noCommand("list");

            register(new AbstractSubCommand(this, "list", NText.ofPlain("list the rules in evaluation order")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    // `--source` narrows the listing to rules from that source; without it every
                    // rule is listed.
                    Parsed p = parse(cmdLine);
                    NaruAccessPolicy policy = policy(context);
                    String source = p.one("source");
                    List<NaruPermissionRule> rules = source == null ? policy.rules() : policy.rules(source);
                    // Even an empty listing reports the fallback, for example "no rules for source
                    // session (default deny)".
                    if (rules.isEmpty()) {
                        log(context, NMsg.ofP("no rules"
                            + (source == null ? "" : " for source " + source)
                            + " (default " + policy.defaultEffect().name().toLowerCase() + ")"));
                        return NaruStmtResult.ofSuccess(null);
                    }
                    StringBuilder sb = new StringBuilder();
                    sb.append(rules.size()).append(" rule(s), default ")
                        .append(policy.defaultEffect().name().toLowerCase()).append(":\n");
                    // Numbering is 1-based and follows the list order the policy returns, which is
                    // evaluation order.
                    int i = 1;
                    for (NaruPermissionRule r : rules) {
                        sb.append("  ").append(i++).append(". ")
                            .append(NaruPermissionsUtil.describeRule(r)).append('\n');
                    }
                    // `stripTrailing` drops the newline left after the last rule.
                    log(context, NMsg.ofNtf(sb.toString().stripTrailing()));
                    return NaruStmtResult.ofSuccess(null);
                }
            });

            register(new AbstractSubCommand(this, "add", NText.ofPlain("add or replace a rule (kept in the session)")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    Parsed p = parse(cmdLine);
                    String id = ruleId(p);
                    if (id == null) {
                        return fail(context, USAGE_ADD);
                    }
                    NaruAccessPolicy policy = policy(context);
                    // A null base makes `buildRule` start from a fresh rule, so an existing rule
                    // with this id is replaced whole rather than patched. The rule must be stored
                    // before `applyIndex` can find it by id.
                    policy.putRule(buildRule(id, p, null));
                    applyIndex(policy, id, p);
                    // The rule is read back from the policy so the log shows what was actually
                    // stored.
                    log(context, NMsg.ofC("rule added: %s", NaruPermissionsUtil.describeRule(policy.rule(id).get())));
                    return NaruStmtResult.ofSuccess(null);
                }
            });

            register(new AbstractSubCommand(this, "update", NText.ofPlain("change fields of an existing rule in place")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    Parsed p = parse(cmdLine);
                    String id = ruleId(p);
                    if (id == null) {
                        return fail(context, "usage: /permission update <id> [--effect=...] [--actions=...] ...");
                    }
                    NaruAccessPolicy policy = policy(context);
                    // Unlike `add`, `update` refuses unknown ids, and options left out keep the
                    // existing rule's values.
                    NaruPermissionRule existing = policy.rule(id).orNull();
                    if (existing == null) {
                        return fail(context, "no such rule '" + id + "'");
                    }
                    policy.putRule(buildRule(id, p, existing));
                    applyIndex(policy, id, p);
                    log(context, NMsg.ofC("rule updated: %s", NaruPermissionsUtil.describeRule(policy.rule(id).get())));
                    return NaruStmtResult.ofSuccess(null);
                }
            });

            register(new AbstractSubCommand(this, "remove", NText.ofPlain("remove a rule by id")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    Parsed p = parse(cmdLine);
                    String id = ruleId(p);
                    if (id == null) {
                        return fail(context, "usage: /permission remove <id>");
                    }
                    // An unknown id is logged as a plain message, not a styled error, but still
                    // yields an error result.
                    boolean removed = policy(context).removeRule(id);
                    log(context, NMsg.ofP(removed ? "rule removed: " + id : "no such rule: " + id));
                    return removed ? NaruStmtResult.ofSuccess(null) : NaruStmtResult.ofError("no such rule '" + id + "'");
                }
            });

            register(new AbstractSubCommand(this, "move", NText.ofPlain("change a rule's position (order is precedence)")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    Parsed p = parse(cmdLine);
                    String id = ruleId(p);
                    if (id == null) {
                        return fail(context, USAGE_MOVE);
                    }
                    NaruAccessPolicy policy = policy(context);
                    // The id is checked before the position options, so an unknown id is reported
                    // even when no position is given.
                    if (policy.rule(id).isEmpty()) {
                        return fail(context, "no such rule '" + id + "'");
                    }
                    if (p.one("index") == null && p.one("before") == null && p.one("after") == null) {
                        return fail(context, USAGE_MOVE);
                    }
                    applyIndex(policy, id, p);
                    log(context, NMsg.ofC("rule moved: %s", NaruPermissionsUtil.describeRule(policy.rule(id).get())));
                    return NaruStmtResult.ofSuccess(null);
                }
            });

            register(new AbstractSubCommand(this, "default", NText.ofPlain("show or change the fallback effect")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    Parsed p = parse(cmdLine);
                    NaruAccessPolicy policy = policy(context);
                    // The new effect comes from the first positional, else `--effect`, else
                    // `--default`. For example `/permission default deny` and `--effect=deny` both
                    // set deny, and no value only shows the current effect.
                    String value = !p.args.isEmpty() ? p.args.get(0)
                        : p.one("effect") != null ? p.one("effect")
                        : p.one("default");
                    if (NBlankable.isBlank(value)) {
                        log(context, NMsg.ofC("default effect: %s", policy.defaultEffect().name().toLowerCase()));
                    } else {
                        policy.defaultEffect(NaruPermissionsUtil.parseEffect(value));
                        log(context, NMsg.ofC("default effect set to %s", policy.defaultEffect().name().toLowerCase()));
                    }
                    return NaruStmtResult.ofSuccess(null);
                }
            });

            register(new AbstractSubCommand(this, "check", NText.ofPlain("answer whether an action is allowed")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    // `check` and `explain` differ only in the flag passed to `check0`.
                    return check0(context, parse(cmdLine), false);
                }
            });

            register(new AbstractSubCommand(this, "explain", NText.ofPlain("check and show every rule that was weighed")) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    return check0(context, parse(cmdLine), true);
                }
            });
        }
    }

    private static NaruAccessPolicy policy(NaruDirectiveCallContext context) {
        // The policy lives on the session, so directive edits last as long as that session does.
        return context.task().session().accessPolicy();
    }

    private static void log(NaruDirectiveCallContext context, NMsg msg) {
        // All directive output goes to the task log in agent-response mode.
        context.task().log(NaruLogMode.AGENT_RESPONSE, msg);
    }

    private static NaruStmtResult fail(NaruDirectiveCallContext context, String message) {
        // The same message is logged and returned, so the user and the caller see identical text.
        log(context, NMsg.ofStyledError(message));
        return NaruStmtResult.ofError(message);
    }

    /* ------------------------------------------------------------------ */
    /* command line                                                        */

    /**
     * Extracts the rule id from either the first positional or {@code --id}.
     */
    private static String ruleId(Parsed p) {
        // A positional wins over `--id`: `/permission remove r1 --id=r2` removes r1.
        if (!p.args.isEmpty()) {
            return p.args.get(0);
        }
        return p.one("id");
    }

    /**
     * Applies {@code --index}/{@code --before}/{@code --after} after edits.
     */
    private static void applyIndex(NaruAccessPolicy policy, String id, Parsed p) {
        // `parseInt` throws on a non-number. For `add` and `update`, `buildRule` already parsed
        // it, so the failure happens before anything is stored. For `move`, nothing is moved.
        if (p.one("index") != null) {
            policy.moveRule(id, Integer.parseInt(p.one("index")));
        } else if (p.one("before") != null) {
            policy.moveRuleBefore(id, p.one("before"));
        } else if (p.one("after") != null) {
            policy.moveRuleAfter(id, p.one("after"));
        }
    }

    /**
     * Builds a rule from the parsed options.
     *
     * @param id   rule id
     * @param p    parsed command line
     * @param base existing rule to patch, or null for a fresh one
     * @return the rule
     */
    static NaruPermissionRule buildRule(String id, Parsed p, NaruPermissionRule base) {
        // With a base the existing rule is patched; only fields whose option is present change.
        NaruPermissionRule r = base == null ? new NaruPermissionRule() : base;
        r = r.id(id);
        // --index is read here too, so a value that is no number fails before the rule is stored.
        if (p.has("index")) {
            Integer.parseInt(p.one("index"));
        }
        if (p.has("type")) {
            r = r.resourceType(NaruPermissionsUtil.parseResourceType(p.one("type")));
        }
        // Every `--pattern` value is split and accumulated, and the result replaces the rule's
        // whole pattern list. For example `--pattern=a,b --pattern=c` gives [a, b, c].
        if (p.has("pattern")) {
            List<String> patterns = new ArrayList<>();
            for (String v : p.all("pattern")) {
                patterns.addAll(NaruPermissionsUtil.splitList(v));
            }
            r = r.patterns(patterns);
        }
        // The plural option wins over the singular one when both are given, and only its last
        // value counts.
        if (p.has("actions") || p.has("action")) {
            r = r.actions(NaruPermissionsUtil.parseActions(
                p.one("actions") != null ? p.one("actions") : p.one("action")));
        }
        if (p.has("subjects") || p.has("subject")) {
            r = r.subjects(NaruPermissionsUtil.parseSubjects(
                p.one("subjects") != null ? p.one("subjects") : p.one("subject")));
        }
        if (p.has("kind")) {
            r = r.actorKind(NaruPermissionsUtil.parseActorKind(p.one("kind")));
        }
        if (p.has("effect")) {
            r = r.effect(NaruPermissionsUtil.parseEffect(p.one("effect")));
        }
        if (p.has("desc")) {
            r = r.description(p.one("desc"));
        }
        // A new rule gets `--source` or the session source. An existing rule keeps its source
        // unless `--source` is given.
        if (base == null) {
            // Directive edits are the session surface.
            r = r.source(p.one("source") == null ? NaruPermissionsExtension.SOURCE_SESSION : p.one("source"));
        } else if (p.has("source")) {
            r = r.source(p.one("source"));
        }
        return r;
    }

    /* ------------------------------------------------------------------ */
    /* check / explain                                                     */

    private static NaruAccessRequest request(NaruDirectiveCallContext context, Parsed p) {
        String locator;
        // The locator comes from `--resource`, else the first positional, else null.
        if (p.one("resource") != null) {
            locator = p.one("resource");
        } else if (p.args.isEmpty()) {
            locator = null;
        } else {
            locator = p.args.get(0);
        }
        NaruResource resource = NaruPermissionsUtil.resourceOf(p.one("type"), locator);
        // Without `--action` the request asks about any action.
        NaruAction action = p.one("action") == null ? NaruAction.ANY : NaruAction.parse(p.one("action"));
        // Without `--actor` the request is made for the task's current actor.
        NaruActor actor = p.one("actor") == null
            ? context.task().currentActor()
            : NaruPermissionsUtil.parseActor(p.one("actor"));
        return NaruAccessRequest.of(resource, action, actor).task(context.task());
    }

    static NaruStmtResult check0(NaruDirectiveCallContext context, Parsed p, boolean explain) {
        NaruAccessPolicy policy = policy(context);
        NaruAccessRequest request = request(context, p);
        // Only `explain` asks the policy for a trace; `check` gets the plain decision.
        NaruAccessDecision d = explain ? policy.explain(request) : policy.check(request);

        StringBuilder sb = new StringBuilder();
        // The first line reads verdict, resource type id, locator, action id, "for", then the
        // actor.
        sb.append(d.allowed() ? "ALLOW" : "DENY").append(' ')
            .append(request.resource().type().id()).append(' ')
            .append(request.resource().locator()).append(' ')
            .append(request.action().id()).append(" for ").append(request.actor());
        if (d.matchedRule().isPresent()) {
            sb.append("\n  matched: ").append(NaruPermissionsUtil.describeRule(d.matchedRule().get()));
        } else {
            // With no matching rule the line shows `<default>` and the effect the policy fell back
            // to.
            sb.append("\n  matched: <default> ").append("(").append(d.effect().name().toLowerCase()).append(')');
        }
        if (!NBlankable.isBlank(d.reason())) {
            sb.append("\n  reason: ").append(d.reason());
        }
        if (explain) {
            for (NaruAccessTrace t : d.trace()) {
                // Both markers are six characters wide, so the rule descriptions line up.
                sb.append("\n  ").append(t.matched() ? "MATCH " : "skip  ");
                // A trace entry may lack a rule; then only its marker and detail are printed.
                if (t.rule() != null) {
                    sb.append(NaruPermissionsUtil.describeRule(t.rule()));
                }
                if (!NBlankable.isBlank(t.detail())) {
                    sb.append("  -- ").append(t.detail());
                }
            }
        }
        String text = sb.toString();
        log(context, NMsg.ofNtf(text));
        // `explain` always succeeds. `check` turns a denial into an error result carrying the
        // report, so a caller can treat a denial as a failure.
        return explain || d.allowed() ? NaruStmtResult.ofSuccess(null) : NaruStmtResult.ofError(text);
    }

    /* ------------------------------------------------------------------ */
    /* parsing                                                             */

    /**
     * Parsed command-line: positionals plus option map (multi-valued).
     */
    static final class Parsed {

        final List<String> args = new ArrayList<>();
        /**
         * `LinkedHashMap` keeps the order options were given in, and each key keeps every value it
         * received.
         */
        final Map<String, List<String>> opts = new LinkedHashMap<>();

        void put(String key, String value) {
            // Repeated options append rather than overwrite; `one` and `all` then choose which
            // values to use.
            opts.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }

        boolean has(String key) {
            // Only presence is tested; a bare flag such as `--x` is stored with the value "true",
            // so it counts as present.
            return opts.containsKey(key);
        }

        String one(String key) {
            List<String> l = opts.get(key);
            // The last value wins: `--effect=allow --effect=deny` yields deny.
            return l == null || l.isEmpty() ? null : l.get(l.size() - 1);
        }

        List<String> all(String key) {
            List<String> l = opts.get(key);
            // A missing key yields an empty list, so loops over it need no null check.
            return l == null ? List.of() : l;
        }

        /**
         * Builds the options directly from a named-argument map, for callers
         * that already have the arguments by name rather than as a command line.
         *
         * <p>Iterable values are joined with {@code ,} so list splitting still
         * sees every element.
         *
         * @param args named arguments
         * @return parsed options
         */
        static Parsed of(Map<String, Object> args) {
            // No positionals are ever added here, so `ruleId` must find an "id" key and `request`
            // must find a "resource" key.
            Parsed p = new Parsed();
            if (args != null) {
                for (Map.Entry<String, Object> e : args.entrySet()) {
                    Object v = e.getValue();
                    // A null value leaves the key absent, so `has` reports false, as if the option
                    // were never given.
                    if (v == null) {
                        continue;
                    }
                    // Elements are joined with commas so `splitList` can split them again; a list
                    // ["a", "b"] becomes "a,b".
                    if (v instanceof Iterable) {
                        StringBuilder sb = new StringBuilder();
                        for (Object o : (Iterable<?>) v) {
                            if (sb.length() > 0) {
                                sb.append(',');
                            }
                            sb.append(o);
                        }
                        p.put(e.getKey(), sb.toString());
                    } else {
                        // Other values become strings through `String.valueOf`; an Integer 3
                        // becomes "3", which `parseInt` accepts.
                        p.put(e.getKey(), String.valueOf(v));
                    }
                }
            }
            return p;
        }
    }

    static Parsed parse(NCmdLine cmdLine) {
        Parsed p = new Parsed();
        while (!cmdLine.isEmpty()) {
            String img = cmdLine.next().get().image();
            if (img.startsWith("--")) {
                // Only the first '=' splits the key from the value, so `--desc=a=b` stores desc as
                // "a=b", and `--desc=` stores an empty string.
                String body = img.substring(2);
                int eq = body.indexOf('=');
                if (eq >= 0) {
                    p.put(body.substring(0, eq), body.substring(eq + 1));
                    continue;
                }
                // --opt value  or bare --flag
                String value = "true";
                // A following token that does not start with "--" is taken as the value. So
                // `/permission add --kind agent r1` gives kind agent and positional r1.
                if (!cmdLine.isEmpty()) {
                    String next = cmdLine.peek().get().image();
                    if (!next.startsWith("--")) {
                        value = next;
                        cmdLine.next();
                    }
                }
                p.put(body, value);
            } else {
                // Positionals keep their order; the first one serves as the rule id or the check
                // locator.
                p.args.add(img);
            }
        }
        return p;
    }
}
