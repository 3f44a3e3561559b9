/*
 * Exercises the permissions extension through real workspaces and sessions. Each test's session()
 * writes a project .naru/permissions.tson holding one deny rule, deny-data, plus the data-1.txt
 * file it guards, then builds a session with configureDefaults(false). The tests check the access
 * policy, the permission store, the /permission directive and the permission_* tools. Directive
 * statements run as tasks awaited by polling for up to 10 seconds, and Io collects the output.
 * Script is a model provider that replays queued tool calls one per reply and records the tools
 * offered and the results returned.
 */
package net.obnevex.naru.ext.tools.perm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruPermissionStore;
import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

class NaruPermissionsTest {
    /**
     * Default allow, plus one DENY rule for reading the file data-1.txt.
     */
    static final String RULE = "{ defaultEffect:allow, rules:[ { id:deny-data, resourceType:file,"
            + " patterns:[\"data-1.txt\"], actions:[read], effect:DENY, description:\"no data\" } ] }";

    @TempDir
    Path dir;
    final Io io = new Io();
    NaruWorkspace ws;

    NaruSession session() {
        NPath p = NPath.of(dir.toString());
        // Rewrites the project file and replaces ws on each call, so each call builds a fresh
        // workspace.
        p.resolve(".naru").mkdirs();
        p.resolve(".naru/permissions.tson").writeString(RULE);
        p.resolve("data-1.txt").writeString("row 1\n");
        ws = NaruWorkspaceBuilder.of().projectDirectory(p).build();
        return ws.newSession().interaction(io).configureDefaults(false).build();
    }

    @Test
    void builtinsProjectFileAndState() {
        NaruSession s = session();
        NaruAccessPolicy pol = s.accessPolicy();
        // Three built-in rules come first, then the project file's rule, in that order.
        assertEquals(List.of(NaruPermissionsBuiltins.NO_AGENT_POLICY_DIRECTIVE, NaruPermissionsBuiltins.NO_AGENT_SECRET_FILES,
                NaruPermissionsBuiltins.NO_AGENT_BUDGET_WRITE, "deny-data"), ids(pol));
        assertEquals("perm:project", pol.rule("deny-data").get().source());

        NaruPermissionStore store = NaruPermissionStore.of(s);
        assertNotNull(store);
        assertEquals("permissions", store.name());
        List<NaruPermissionRule> rules = store.readProjectRules();
        assertEquals("deny-data", rules.get(0).id());
        // The returned list is mutable; a rule given only an id and a pattern is appended.
        rules.add(new NaruPermissionRule().id("deny-notes").patterns("notes.txt"));
        // Returns null on success; the second argument becomes the file's default effect, which
        // the reload below applies to the policy.
        assertNull(store.writeProjectRules(rules, NaruAccessEffect.DENY));
        String text = store.projectFile().readString();
        assertTrue(text.contains("deny-notes") && text.contains("deny"), text);
        // pol was fetched before the reload and still sees deny-notes, so the policy object is
        // updated in place.
        assertNull(store.reloadProjectRules());
        assertTrue(ids(pol).contains("deny-notes"));
        assertEquals(NaruAccessEffect.DENY, pol.defaultEffect());

        // session state under "permissions": saved at stop, given back at the next start
        pol.putRule(new NaruPermissionRule().id("mine").source(NaruPermissionsExtension.SOURCE_SESSION));
        s.stop();
        pol.removeRule("mine");
        s.start();
        assertEquals("perm:session", pol.rule("mine").get().source());

        // another project: its file replaces the project rules
        NPath other = NPath.of(dir.resolve("other").toString());
        other.resolve(".naru").mkdirs();
        other.resolve(".naru/permissions.tson").writeString("{ rules:[ { id:other-rule, patterns:[x] } ] }");
        // Changing the workspace's project directory reloads the project rules from the new file,
        // leaving only other-rule under perm:project.
        ws.projectDirectory(other);
        assertEquals(List.of("other-rule"), ids(pol.rules("perm:project")));
        s.stop();
    }

    @Test
    void directiveStatements() {
        NaruSession s = session();
        String f = dir.resolve("a.txt").toString();
        // All statements run in one task, in order. r1 and r2 are added, then r2 becomes deny and
        // moves before r1, so the listing shows 6 rules: 3 built-ins, deny-data, r2 as 5 and r1 as
        // 6. Writing a.txt is allowed because r1 covers read only, and explain matches r1 while
        // skipping the url rule r2. Then pd is added, the default turns deny and r1 is removed,
        // leaving r2 and pd as the 2 session rules.
        NaruTask t = run(s, "/permission add r1 --type=file --pattern=a.txt --actions=read --effect=deny --desc=first",
                "/permission add r2 --type=url --pattern=*example* --effect=allow",
                "/permission update r2 --effect=deny",
                "/permission move r2 --before=r1",
                "/permission",
                "/permission check " + f + " --type=file --action=write",
                "/permission explain " + f + " --type=file --action=read",
                "/permission default",
                "/permission add pd --type=directive --pattern=permission --actions=call --kind=user",
                "/permission default deny",
                "/permission default",
                "/permission remove r1",
                "/permission list --source=perm:session");
        assertEquals(NaruTaskStatus.DONE, t.status(), io.out.toString());
        String out = io.out.toString();
        assertTrue(out.contains("rule added: r1 [deny] type=file patterns=a.txt actions=read"), out);
        assertTrue(out.contains("rule updated: r2 [deny]"), out);
        assertTrue(out.contains("6 rule(s), default allow:") && out.contains("5. r2 [deny]") && out.contains("6. r1 [deny]"), out);
        assertTrue(out.contains("ALLOW file " + f + " write for"), out);
        assertTrue(out.contains("MATCH r1 [deny]") && out.contains("skip  r2 [deny]"), out);
        assertTrue(out.contains("default effect: allow") && out.contains("default effect set to deny")
                && out.contains("default effect: deny"), out);
        assertTrue(out.contains("rule removed: r1") && out.contains("2 rule(s), default deny:\n  1. r2"), out);
        assertEquals(NaruAccessEffect.DENY, s.accessPolicy().defaultEffect());

        // A DENY verdict from check fails the task, and the error names the rule that matched.
        NaruTask denied = run(s, "/permission check " + dir.resolve("data-1.txt") + " --type=file --action=read");
        assertEquals(NaruTaskStatus.FAILED, denied.status());
        assertTrue(denied.error().get().startsWith("DENY file ") && denied.error().get().contains("matched: deny-data [deny]"),
                denied.error().get());
        s.stop();
    }

    @Test
    void toolsInAModelTurn() {
        NaruSession s = session();
        Script m = new Script(s);
        // Index 0 places t1 first, so the listing starts with it; the 5 rules are the 3 built-ins,
        // deny-data and t1.
        m.call("permission_add", Map.of("id", "t1", "type", "url", "pattern", "evil.*", "effect", "deny", "index", 0L));
        m.call("permission_list", Map.of());
        m.call("permission_check", Map.of("type", "url", "resource", "evil.example", "action", "fetch"));
        m.call("permission_remove", Map.of("id", "t1"));
        m.call("permission_check", Map.of("type", "url", "resource", "evil.example", "action", "fetch"));
        // An add with no id is the sixth queued call; its error comes back as the tool result, and
        // the turn still ends DONE.
        m.call("permission_add", Map.of("type", "url"));
        List<String> out = m.run(s, "edit the policy");
        // tools.get(0) holds the permission_* names offered in the first request, in the order the
        // session lists them.
        assertEquals(List.of("permission_list", "permission_check", "permission_add", "permission_remove"), m.tools.get(0));
        assertTrue(out.get(0).startsWith("rule added: t1 [deny] type=url patterns=evil.*"), out.get(0));
        assertTrue(out.get(1).startsWith("5 rule(s), default allow:\n  1. t1 [deny]"), out.get(1));
        assertTrue(out.get(2).startsWith("DENY url evil.example fetch for ") && out.get(2).contains("[rule t1]"), out.get(2));
        assertEquals("rule removed: t1", out.get(3));
        assertTrue(out.get(4).startsWith("ALLOW url evil.example fetch for ") && out.get(4).contains("[default allow]"), out.get(4));
        assertEquals("ERROR: 'id' is required", out.get(5));

        // add and remove carry the "perm" tag: a session that switches the tag off offers list and check only
        NaruSession s2 = ws.newSession().interaction(io).configureDefaults(false).tagFilter(t -> !"perm".equals(t.name())).build();
        Script m2 = new Script(s2);
        m2.run(s2, "hello");
        assertEquals(List.of("permission_list", "permission_check"), m2.tools.get(0));
        s.stop();
        s2.stop();
    }

    @Test
    void harmlessMistakesGetThePartsOwnErrors() {
        NaruSession s = session();
        // Each mistake fails the task with the exact message asserted; a bare add gives the add
        // usage text.
        NaruTask t = run(s, "/permission add");
        assertEquals(NaruTaskStatus.FAILED, t.status());
        assertEquals(NaruPermissionsDirectiveProvider.USAGE_ADD, t.error().get());
        t = run(s, "/permission remove nope");
        assertEquals("no such rule 'nope'", t.error().get());
        t = run(s, "/permission add x --effect=maybe");
        assertEquals("unknown effect 'maybe'", t.error().get());
        t = run(s, "/permission move deny-data");
        assertEquals(NaruPermissionsDirectiveProvider.USAGE_MOVE, t.error().get());
        // a word that names no subcommand is an error, not the listing that a bare /permission gives
        t = run(s, "/permission delete deny-data");
        assertTrue(t.error().get().startsWith("/permission: expected one of list, "), t.error().get());
        assertTrue(s.accessPolicy().rule("deny-data").isPresent());
        // a misspelled default effect in the project file: the file's rules still load
        NaruPermissionStore store = NaruPermissionStore.of(s);
        // A misspelled default effect does not stop the file's rules from loading: the reload
        // still returns null, and the default effect stays ALLOW.
        store.projectFile().writeString("{ defaultEffect:dney, rules:[ { id:typo-rule, patterns:[y] } ] }");
        assertNull(store.reloadProjectRules());
        assertEquals(List.of("typo-rule"), ids(s.accessPolicy().rules("perm:project")));
        assertEquals(NaruAccessEffect.ALLOW, s.accessPolicy().defaultEffect());
        s.stop();
    }

    NaruTask run(NaruSession s, String... statements) {
        // unhold returns the task, so it chains; callers check status and error themselves.
        NaruTask t = s.newTask(NaruTaskSpec.of().statements(statements)).unhold();
        await(t::isCompleted);
        return t;
    }

    static List<String> ids(NaruAccessPolicy pol) {
        return ids(pol.rules());
    }

    static List<String> ids(List<NaruPermissionRule> rules) {
        List<String> out = new ArrayList<>();
        rules.forEach(r -> out.add(r.id()));
        return out;
    }

    static void await(BooleanSupplier condition) {
        // Polls every 10 ms (10_000_000 ns) for up to 10 seconds, then checks the condition once
        // more so a late success still passes.
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** A model that asks for the scripted tool calls, one per reply, and answers "done" at the end. */
    static class Script implements NaruModelProvider {
        /**
         * Queue of tool calls, filled by call before run and drained one per model request.
         */
        final Deque<NaruToolCall> calls = new ArrayDeque<>();
        final List<List<String>> tools = new CopyOnWriteArrayList<>();
        final List<String> results = new CopyOnWriteArrayList<>();

        Script(NaruSession s) {
            // Registering itself lets the model name script:m, used by run, resolve to this
            // provider, whose name() is script.
            s.registry().registerModelProvider(this);
        }

        void call(String tool, Map<String, Object> args) {
            // Ids follow the queue length at the time of adding: c0, c1 and so on when all calls
            // are queued before run.
            calls.add(new NaruToolCall("c" + calls.size(), tool, args));
        }

        List<String> run(NaruSession s, String prompt) {
            NaruTask t = s.newTask(NaruTaskSpec.of().model("script:m").statements(prompt)).unhold();
            await(t::isCompleted);
            assertEquals(NaruTaskStatus.DONE, t.status(), t.error().orNull());
            return results;
        }

        @Override
        public String name() {
            return "script";
        }

        @Override
        public NaruModelProtocol createProtocol(NaruModelConfig model, NaruSession session) {
            // Each request records the permission_ tool names offered and stores the last
            // message's content when it is a tool result, then replies with the next queued call.
            // When the queue is empty it replies with the text done and no calls. With six queued
            // calls the turn makes seven requests and results gets six entries, since the first
            // request ends with the user prompt.
            return (request, handler) -> {
                List<String> names = new ArrayList<>();
                // Casts every definition to NaruToolDefinitionFunction, so a definition of any
                // other type would throw ClassCastException.
                request.tools().forEach(d -> names.add(((NaruToolDefinitionFunction) d).name()));
                names.removeIf(n -> !n.startsWith("permission_"));
                tools.add(names);
                NaruMessage last = request.messages().get(request.messages().size() - 1);
                if (NaruMessage.TOOL.equals(last.getRole())) {
                    results.add(last.getContent());
                }
                NaruToolCall c = calls.poll();
                // Text and calls are exclusive: either done with no calls, or no text with a
                // single call.
                return new NaruModelResponse(c == null ? "done" : null, null, c == null ? null : List.of(c), 0, 0, 0, 0);
            };
        }
    }

    /**
     * Collects written messages and streamed text into out, with a newline after each message and
     * after a stream's final fragment; input requests are cancelled so no task waits for input.
     */
    static class Io implements NaruInteraction {
        final StringBuffer out = new StringBuffer();

        @Override
        public void write(NaruLogMode mode, NMsg message) {
            out.append(message).append('\n');
        }

        @Override
        public void stream(NaruTask task, NaruLogMode mode, String text, boolean finalFragment) {
            out.append(text).append(finalFragment ? "\n" : "");
        }

        @Override
        public void requestInput(NaruInputRequest request) {
            request.cancel("test");
        }
    }
}
