package net.obnevex.naru.desktop.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.SwingUtilities;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruAccessPolicyListener;
import net.obnevex.naru.api.access.NaruAccessRequest;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruPermissionStore;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.io.NPath;

/**
 * The desktop's handle on a session's live access policy ({@code session.accessPolicy()}) and
 * its project store ({@link NaruPermissionStore#of}). Rows are the policy's rules in decision
 * order with per-rule decision counts. Not attached until the session runs. Listeners are called
 * on the EDT, synchronously when the change is made on the EDT.
 */
public final class PermissionsModel {

    public interface Listener {
        void permissionsChanged();
    }

    /** A rule and how often it decided: {@code hits} = {@code grants} + {@code blocks}. */
    public record Row(String id, NaruPermissionRule rule, long hits, long grants, long blocks) {
    }

    private final List<Listener> listeners = new ArrayList<>();
    /** Per rule id: [grants, blocks]. */
    private final Map<String, long[]> counts = new ConcurrentHashMap<>();
    private final AtomicLong decisions = new AtomicLong();
    private final AtomicBoolean firePosted = new AtomicBoolean();
    private final NaruAccessPolicyListener policyListener = new NaruAccessPolicyListener() {
        @Override
        public void onRuleAdded(NaruPermissionRule rule) {
            changed();
        }

        @Override
        public void onRuleRemoved(NaruPermissionRule rule) {
            changed();
        }

        @Override
        public void onRuleUpdated(NaruPermissionRule oldRule, NaruPermissionRule newRule) {
            changed();
        }

        @Override
        public void onRulesReordered(List<String> orderedIds) {
            changed();
        }

        @Override
        public void onDefaultEffectChanged(NaruAccessEffect oldEffect, NaruAccessEffect newEffect) {
            changed();
        }

        @Override
        public void onDecision(NaruAccessRequest request, NaruAccessDecision decision) {
            decisions.incrementAndGet();
            NaruPermissionRule r = decision.matchedRule().orNull();
            if (r != null && r.id() != null) {
                long[] c = counts.computeIfAbsent(r.id(), k -> new long[2]);
                synchronized (c) {
                    c[decision.allowed() ? 0 : 1]++;
                }
            }
            if (firePosted.compareAndSet(false, true)) {
                SwingUtilities.invokeLater(() -> {
                    firePosted.set(false);
                    fire();
                });
            }
        }
    };
    private volatile NaruSession session;
    private volatile NaruAccessPolicy policy;

    /** Binds to the session's live policy. */
    public void attach(NaruSession session) {
        detach();
        this.session = session;
        this.policy = session.accessPolicy();
        if (policy != null) {
            policy.addListener(policyListener);
        }
        changed();
    }

    public void detach() {
        NaruAccessPolicy p = policy;
        if (p != null) {
            p.removeListener(policyListener);
        }
        policy = null;
        session = null;
    }

    public boolean isAttached() {
        return policy != null;
    }

    public List<Row> rows() {
        NaruAccessPolicy p = policy;
        if (p == null) {
            return List.of();
        }
        List<Row> out = new ArrayList<>();
        for (NaruPermissionRule r : p.rules()) {
            long[] c = counts.getOrDefault(r.id(), new long[2]);
            synchronized (c) {
                out.add(new Row(r.id(), r, c[0] + c[1], c[0], c[1]));
            }
        }
        return out;
    }

    /** The row of a rule id, or null. */
    public Row row(String id) {
        for (Row r : rows()) {
            if (r.id().equals(id)) {
                return r;
            }
        }
        return null;
    }

    public long totalDecisions() {
        return decisions.get();
    }

    /** The live default effect; ALLOW while not attached. */
    public NaruAccessEffect defaultEffect() {
        NaruAccessPolicy p = policy;
        return p == null || p.defaultEffect() == null ? NaruAccessEffect.ALLOW : p.defaultEffect();
    }

    public void setDefaultEffect(NaruAccessEffect effect) {
        if (policy != null) {
            policy.defaultEffect(effect);
        }
    }

    /** Adds a rule, or replaces the rule with the same id in place. */
    public void putRule(NaruPermissionRule rule) {
        if (policy != null) {
            policy.putRule(rule);
        }
    }

    public void removeRule(String id) {
        if (policy != null) {
            policy.removeRule(id);
        }
    }

    /** Moves a rule {@code delta} places (negative = up, i.e. decided earlier). */
    public void move(String id, int delta) {
        if (policy == null) {
            return;
        }
        List<NaruPermissionRule> rules = policy.rules();
        for (int i = 0; i < rules.size(); i++) {
            if (rules.get(i).id().equals(id)) {
                int to = Math.max(0, Math.min(rules.size() - 1, i + delta));
                if (to != i) {
                    policy.moveRule(id, to);
                    changed();
                }
                return;
            }
        }
    }

    public void setEnabled(String id, boolean enabled) {
        NaruPermissionRule r = policy == null ? null : policy.rule(id).orNull();
        if (r != null && r.enabled() != enabled) {
            policy.putRule(r.enabled(enabled));
        }
    }

    /** The session's project store (the permissions extension), or null when it is not loaded. */
    public NaruPermissionStore projectStore() {
        NaruSession s = session;
        return s == null ? null : NaruPermissionStore.of(s);
    }

    public NPath projectFile() {
        NaruPermissionStore store = projectStore();
        return store == null ? null : store.projectFile();
    }

    /** Re-reads the project file into the live policy; returns a one-line result. */
    public String reloadFromProject() {
        NaruPermissionStore store = projectStore();
        if (store == null) {
            return noStore();
        }
        String error = store.reloadProjectRules();
        changed();
        return error != null ? error : "reloaded " + store.projectFile();
    }

    /** Writes the live policy's project rules and default effect to the project file. */
    public String saveToProject() {
        NaruPermissionStore store = projectStore();
        if (store == null) {
            return noStore();
        }
        List<NaruPermissionRule> project = new ArrayList<>();
        for (NaruPermissionRule r : policy.rules()) {
            if ("perm:project".equals(r.source())) {
                project.add(r);
            }
        }
        String error = store.writeProjectRules(project, defaultEffect());
        return error != null ? error
                : "saved " + project.size() + " project rule(s) to " + store.projectFile();
    }

    private String noStore() {
        return session == null
                ? "not attached — the session has not started"
                : "the naru-permissions extension is not loaded — this session has no project store";
    }

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void changed() {
        if (SwingUtilities.isEventDispatchThread()) {
            fire();
        } else {
            SwingUtilities.invokeLater(this::fire);
        }
    }

    private void fire() {
        for (Listener l : List.copyOf(listeners)) {
            l.permissionsChanged();
        }
    }
}
