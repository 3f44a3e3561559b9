package net.obnevex.naru.ext.tools.perm;

import java.util.List;
import java.util.Map;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruActorKind;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruPermissionStore;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.access.NaruSubject;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionListener;
import net.obnevex.naru.api.registry.NaruSessionExtension;
import net.obnevex.naru.api.scheduler.NaruEvent;
import net.obnevex.naru.api.spawn.NaruSpawnContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NLiteral;

/**
 * The permissions layer. As a {@link NaruSessionExtension} it saves and
 * restores the session-scoped rules; as a {@link NaruSessionListener} it
 * installs the built-in rules and the project policy file at the session
 * lifecycle hooks, applies the {@code perm.grant}/{@code perm.revoke}/{@code perm.default}
 * events to the session policy, and confines spawned agents.
 */
public class NaruPermissionsExtension implements NaruSessionExtension, NaruSessionListener, NaruPermissionStore {
    /**
     * Registry key used by store(NaruSession) to find this extension; changing it makes that
     * lookup return null.
     */
    public static final String NAME = "permissions";

    public static final String SOURCE_CORE = "core";
    /**
     * source tag for rules originating from the project permissions file.
     */
    public static final String SOURCE_PROJECT = "perm:project";
    /**
     * source tag for session-scoped rules, saved and restored with the session state.
     */
    public static final String SOURCE_SESSION = "perm:session";
    /**
     * prefix for spawned-agent confinement rules, followed by the task id; the
     * rule is removed when the task is deregistered.
     */
    public static final String SOURCE_SPAWN_PREFIX = "perm:spawn:";

    /** the session the extension is currently opened on, for listener callbacks. */
    private volatile NaruSession session;
    /**
     * the lazily-created rule store (built from the session), exposed via {@link #store()}.
     */
    private volatile NaruPermissionsRuleStore store;
    /**
     * Guards against adding the session listener twice when open runs more than once; close clears
     * it so a later open registers again.
     */
    private volatile boolean registered;

    @Override
    public String name() {
        return NAME;
    }

    @Override
    public int order() {
        return 200;
    }

    public NaruPermissionsRuleStore store() {
        return store;
    }

    @Override
    public void open(NaruSession s) {
        // The store is built only once, so it stays bound to the session it was first created with
        // even if open is later called with another one.
        this.session = s;
        if (this.store == null) {
            this.store = new NaruPermissionsRuleStore(s);
        }
        // register once as a session listener so the lifecycle callbacks fire.
        if (!registered) {
            s.addSessionListener(this);
            registered = true;
        }
        // Built-ins are installed here and again at session start and reload, each time behind the
        // same two switches.
        if (isEnabled(s)) {
            installBuiltins(s);
        }
    }

    @Override
    public void load(NaruSession s, NElement state) {
        this.session = s;
        if (this.store == null) {
            this.store = new NaruPermissionsRuleStore(s);
        }
        // No isEnabled check here: saved session rules are restored even when naru.perm.enabled is
        // off.
        this.store.loadSessionRules(state);
    }

    @Override
    public NElement save(NaruSession s) {
        NaruPermissionsRuleStore st = this.store;
        // Null before any open or load has created the store.
        return st == null ? null : st.saveSessionRules();
    }

    // ---- NaruSessionListener -------------------------------------------------

    @Override
    public void onSessionStart(NaruSession s) {
        initStore(s);
        if (!isEnabled(s)) {
            return;
        }
        // naru.perm.defaultEffect, when set, overrides the policy's default effect.
        Object configured = s.getSessionEnv("naru.perm.defaultEffect").orNull();
        // Applied before the project file loads, so a defaultEffect in the project file wins over
        // this env value. An unknown value makes parseEffect throw, and then neither built-ins nor
        // project rules get installed.
        if (configured != null) {
            s.accessPolicy().defaultEffect(NaruPermissionsUtil.parseEffect(String.valueOf(configured)));
        }
        installBuiltins(s);
        // Loaded after the built-ins.
        this.store.loadProjectRules();
    }

    @Override
    public void onSessionReloaded(NaruSession s) {
        // re-install the built-ins and reload the project policy file.
        initStore(s);
        if (!isEnabled(s)) {
            return;
        }
        installBuiltins(s);
        this.store.loadProjectRules();
    }

    @Override
    public void onProjectChanged(NaruSession s, NPath previous, NPath current) {
        // the project directory changed: load the new project's policy file.
        NaruPermissionsRuleStore st = initStore(s);
        if (!isEnabled(s)) {
            return;
        }
        st.loadProjectRules();
    }

    @Override
    public void onSpawned(NaruSession s, NaruTask task, NaruSpawnContext context) {
        // confine agent-driven spawned tasks: write/execute/delete are denied
        // until granted explicitly.
        if (s == null || task == null) {
            return;
        }
        if (!isEnabled(s)) {
            return;
        }
        // Only the actor current at spawn time is checked; a task with no actor is left
        // unconfined.
        NaruActor actor = task.currentActor();
        if (actor == null || !actor.isAgent()) {
            // only AGENT-driven tasks are confined.
            return;
        }
        installSpawnConfinement(s, task, actor);
    }

    @Override
    public void onTaskDeregistered(NaruSession s, long taskId) {
        // the passed session wins; fall back to the extension's stored session.
        NaruSession target = s != null ? s : this.session;
        if (target == null) {
            return;
        }
        // the task ended: drop its confinement.
        target.accessPolicy().removeRules(SOURCE_SPAWN_PREFIX + taskId);
    }

    @Override
    public void onEventAppended(NaruEvent event) {
        // The event carries no session, so this uses the one bound by open, load or a lifecycle
        // hook; before that, events are dropped.
        NaruSession s = this.session;
        if (event == null || s == null) {
            return;
        }
        if (!isEnabled(s)) {
            return;
        }
        // apply the permission events to the session policy.
        switch (event.name()) {
            case NaruPermissionsEvents.GRANT:
                handleGrant(s, event.payload());
                break;
            case NaruPermissionsEvents.REVOKE:
                handleRevoke(s, event.payload());
                break;
            case NaruPermissionsEvents.DEFAULT:
                handleDefault(s, event.payload());
                break;
            default:
                // other event types are ignored.
                break;
        }
    }

    // lifecycle callbacks not used by this extension.
    public void sessionStarted(NaruSession s) {
    }

    public void sessionStopped(NaruSession s) {
    }

    private void handleGrant(NaruSession s, Map<String, Object> payload) {
        // "id" is preferred over "rule" as the rule key; when both are absent, buildRule receives
        // a null key and no move is attempted.
        NaruPermissionsDirectiveProvider.Parsed p = NaruPermissionsDirectiveProvider.Parsed.of(payload);
        String key = p.one("id");
        if (key == null) {
            key = p.one("rule");
        }
        NaruPermissionRule rule = NaruPermissionsDirectiveProvider.buildRule(key, p, null);
        s.accessPolicy().putRule(rule);
        // an optional `index` moves the rule to that position in the rule list.
        if (key != null && p.one("index") != null) {
            try {
                s.accessPolicy().moveRule(key, Integer.parseInt(p.one("index")));
            } catch (RuntimeException ignored) {
                // bad number or an unknown id — keep the default placement.
            }
        }
    }

    private void handleRevoke(NaruSession s, Map<String, Object> payload) {
        String id = NaruPermissionsDirectiveProvider.Parsed.of(payload).one("id");
        // A revoke without an id removes nothing.
        if (id != null) {
            s.accessPolicy().removeRule(id);
        }
    }

    private void handleDefault(NaruSession s, Map<String, Object> payload) {
        String e = NaruPermissionsDirectiveProvider.Parsed.of(payload).one("effect");
        if (e != null) {
            // Unknown tokens make parseEffect throw, and the exception leaves onEventAppended.
            s.accessPolicy().defaultEffect(NaruPermissionsUtil.parseEffect(e));
        }
    }

    // ---- helpers -------------------------------------------------------------

    /**
     * denies write/execute/delete to the spawned agent on any resource. The rule
     * is tagged with the task's spawn source so it is removed when the task ends.
     */
    void installSpawnConfinement(NaruSession s, NaruTask task, NaruActor actor) {
        // The rule id and source are both "perm:spawn:<taskId>", so removeRules in
        // onTaskDeregistered finds it by source.
        String source = SOURCE_SPAWN_PREFIX + task.id();
        // The subject and the AGENT actor kind restrict the deny to this one spawned agent.
        NaruPermissionRule rule = new NaruPermissionRule()
                .id(source)
                .resourceType(NaruResourceType.ANY)
                .actions(NaruAction.WRITE, NaruAction.EXECUTE, NaruAction.DELETE)
                .subjects(NaruSubject.actor(actor.id()))
                .actorKind(NaruActorKind.AGENT)
                .effect(NaruAccessEffect.DENY)
                .source(source)
                .description("spawned agent " + actor.id() + " must be granted write/execute/delete explicitly");
        s.accessPolicy().putRule(rule);
    }

    private void installBuiltins(NaruSession s) {
        // Nested inside the master switch: the caller has already checked isEnabled.
        if (isBuiltinsEnabled(s)) {
            NaruPermissionsBuiltins.install(s.accessPolicy());
        }
    }

    @Override
    public void close() {
        NaruSession s = this.session;
        // Listener removal failures are ignored, and the flag is cleared either way.
        if (s != null && registered) {
            try {
                s.removeSessionListener(this);
            } catch (RuntimeException ignored) {
            }
        }
        registered = false;
    }

    private NaruPermissionsRuleStore initStore(NaruSession s) {
        // Rebinds the listener session, but an existing store keeps its original session.
        this.session = s;
        NaruPermissionsRuleStore st = this.store;
        if (st == null) {
            st = new NaruPermissionsRuleStore(s);
            this.store = st;
        }
        return st;
    }

    // ---------------------------------------------------------------- enable knobs

    /**
     * the master switch (env {@code naru.perm.enabled}, default ON): off means
     * no built-ins, no project-policy loading, no permission events applied and
     * no spawn confinement.
     */
    private static boolean isEnabled(NaruSession s) {
        Object v = s.getSessionEnv("naru.perm.enabled").orNull();
        // Unset means on. A value that does not parse as a boolean also leaves the switch on.
        return v == null || NLiteral.of(v).asBoolean().orElse(true);
    }

    /**
     * the built-in rules knob (env {@code naru.perm.builtins}, default ON).
     */
    static boolean isBuiltinsEnabled(NaruSession s) {
        Object v = s.getSessionEnv("naru.perm.builtins").orNull();
        return v == null || NLiteral.of(v).asBoolean().orElse(true);
    }

    /**
     * convenience accessor: the rule store of the permissions extension
     * registered on {@code s}, or {@code null}.
     */
    public static NaruPermissionsRuleStore store(NaruSession s) {
        if (s == null || s.registry() == null) {
            return null;
        }
        // Null when no extension is registered under NAME or its store has not been created yet.
        return s.registry().extension(NAME, NaruPermissionsExtension.class)
                .map(NaruPermissionsExtension::store).orNull();
    }

    /**
     * the project policy file backing this session, or {@code null} when
     * there's no store yet (or no project directory).
     */
    public NPath projectFile() {
        NaruPermissionsRuleStore st = this.store;
        return st == null ? null : st.projectFile();
    }

    /**
     * the project policy file's rules as an editable snapshot; empty when
     * there's no file or no store.
     */
    public List<NaruPermissionRule> readProjectRules() {
        NaruPermissionsRuleStore st = this.store;
        return st == null ? List.of() : st.readProjectRules();
    }

    /**
     * the default effect declared in the project policy file, or the passed
     * fallback when the file (or the attribute) is absent.
     */
    public NaruAccessEffect readProjectDefaultEffect(NaruAccessEffect fallback) {
        NaruPermissionsRuleStore st = this.store;
        return st == null ? fallback : st.readProjectDefaultEffect(fallback);
    }

    /**
     * re-read the project policy file from disk into the live policy. Returns
     * {@code null} on success or a one-line error reason: no bound session,
     * {@code naru.perm.enabled=false}, or no store.
     */
    public String reloadProjectRules() {
        NaruSession s = this.session;
        if (s == null) {
            return "the permissions extension is not bound to a session";
        }
        if (!isEnabled(s)) {
            return "naru.perm.enabled=false, so the project policy is not being applied";
        }
        initStore(s);
        NaruPermissionsRuleStore st = this.store;
        if (st == null) {
            return "no store for this session";
        }
        st.loadProjectRules();
        return null;
    }

    /**
     * persist a rule list (and default effect) to the project policy file,
     * creating it if needed. The in-memory policy is left untouched. Returns
     * {@code null} on success or an error reason (no session; no project dir;
     * write failures).
     */
    public String writeProjectRules(List<NaruPermissionRule> rules, NaruAccessEffect defaultEffect) {
        NaruPermissionsRuleStore st = this.store;
        // Creates the store on demand if a session is bound but no store exists yet.
        if (st == null && this.session != null) {
            st = initStore(this.session);
        }
        return st == null ? "the permissions extension is not bound to a session" : st.writeProjectRules(rules, defaultEffect);
    }
}
