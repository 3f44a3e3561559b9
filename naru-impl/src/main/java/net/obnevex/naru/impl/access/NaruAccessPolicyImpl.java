package net.obnevex.naru.impl.access;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessDeniedException;
import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruAccessPolicyListener;
import net.obnevex.naru.api.access.NaruAccessRequest;
import net.obnevex.naru.api.access.NaruAccessTrace;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

/**
 * Default {@link NaruAccessPolicy}: an {@linkplain #check ordered,
 * first-match-wins} list of {@link NaruPermissionRule}s.
 *
 * <ul>
 *   <li>{@link #check} evaluates against an immutable snapshot of the rule
 *       list, rebuilt on every structural change, so evaluation takes no lock.</li>
 *   <li>Built-in rules (source {@code "core"}) are kept ahead of all other
 *       rules and can be re-seeded by {@link #clearRules()}.</li>
 *   <li>When no rule matches, {@link #defaultEffect()} applies.</li>
 * </ul>
 */
public class NaruAccessPolicyImpl implements NaruAccessPolicy {

    private final Object lock = new Object();
    /** Rules in evaluation order (builtins at the top). The single source of truth. */
    private final List<NaruPermissionRule> ordered = new ArrayList<>();
    /** rule id {@literal ->} index into {@link #ordered}. Kept in sync. */
    private final Map<String, Integer> indexById = new HashMap<>();
    private final List<NaruAccessPolicyListener> listeners = new CopyOnWriteArrayList<>();
    /** Built-in (source=="core") rules, remembered so they can be re-seeded. */
    private final List<NaruPermissionRule> builtins = new ArrayList<>();

    private boolean seedBuiltins = true;
    /** Effect used when no rule matches. Normally {@link NaruAccessEffect#ALLOW}. */
    private NaruAccessEffect defaultEffect = NaruAccessEffect.ALLOW;

    private int idCounter = 0;
    /** Immutable evaluation snapshot; rebuilt on every structural change. */
    private volatile List<NaruPermissionRule> snapshot = Collections.emptyList();

    public NaruAccessPolicyImpl() {
        resnapshot();
    }

    // ---------- rule inventory ----------

    @Override
    public List<NaruPermissionRule> rules() {
        // The snapshot is read-only and does not change when rules are edited later.
        return snapshot;
    }

    @Override
    public List<NaruPermissionRule> rules(String source) {
        List<NaruPermissionRule> all = new ArrayList<>();
        // The result is a fresh list, filtered from the same snapshot that evaluation uses.
        for (NaruPermissionRule r : snapshot) {
            if (eq(source, r.source())) {
                all.add(r);
            }
        }
        return all;
    }

    @Override
    public NOptional<NaruPermissionRule> rule(String id) {
        synchronized (lock) {
            Integer i = indexById.get(id);
            if (i == null) {
                return NOptional.ofNamedEmpty(NMsg.ofC("rule %s", id));
            }
            return NOptional.of(ordered.get(i));
        }
    }

    @Override
    public List<NaruPermissionRule> findRulesByPattern(String glob) {
        List<NaruPermissionRule> all = new ArrayList<>();
        for (NaruPermissionRule r : snapshot) {
            for (String p : r.patterns()) {
                // This is an exact string comparison, not glob matching. "*.txt" finds only rules
                // that literally hold "*.txt".
                if (p.equals(glob)) {
                    all.add(r);
                    break;
                }
            }
        }
        return all;
    }

    @Override
    public NaruAccessEffect defaultEffect() {
        return defaultEffect;
    }

    // ---------- inventory mutation ----------

    @Override
    public NaruPermissionRule putRule(NaruPermissionRule rule) {
        if (rule == null) {
            throw new NIllegalArgumentException(NMsg.ofC("rule must not be null"));
        }
        NaruPermissionRule stored = rule;
        if (NBlankable.isBlank(stored.id())) {
            // A blank id gets a generated one, for example "rule-1" on the first call. The
            // returned rule is what gets stored and handed back.
            stored = stored.id("rule-" + nextId());
        }
        if (stored.createdAt() == null) {
            stored = stored.createdAt(Instant.now());
        }
        NaruPermissionRule old;
        // An existing id keeps its position and is replaced. A new id is appended after every
        // current rule, built-ins included.
        synchronized (lock) {
            Integer existing = indexById.get(stored.id());
            if (existing != null) {
                old = ordered.set(existing, stored);
            } else {
                old = null;
                indexById.put(stored.id(), ordered.size());
                ordered.add(stored);
            }
            resnapshot();
        }
        // Listeners run after the lock is released, so a slow listener does not hold up other
        // mutations.
        if (old != null) {
            for (NaruAccessPolicyListener l : listeners) {
                l.onRuleUpdated(old, stored);
            }
        } else {
            for (NaruAccessPolicyListener l : listeners) {
                l.onRuleAdded(stored);
            }
        }
        return stored;
    }

    @Override
    public boolean removeRule(String id) {
        NaruPermissionRule removed;
        synchronized (lock) {
            Integer i = indexById.get(id);
            if (i == null) {
                return false;
            }
            // intValue() makes this call remove(int). Passing the Integer would select
            // remove(Object) instead. Every later index shifts down by one, hence the full
            // reindex.
            removed = ordered.remove(i.intValue());
            reindex();
            resnapshot();
        }
        for (NaruAccessPolicyListener l : listeners) {
            l.onRuleRemoved(removed);
        }
        return true;
    }

    @Override
    public int removeRules(String source) {
        List<NaruPermissionRule> removed = new ArrayList<>();
        synchronized (lock) {
            // The scan walks backwards so a removal never shifts an index not yet visited. A null
            // source removes the rules whose source is null.
            for (int i = ordered.size() - 1; i >= 0; i--) {
                if (eq(source, ordered.get(i).source())) {
                    removed.add(ordered.remove(i));
                }
            }
            // When nothing was removed, the snapshot is not rebuilt.
            if (!removed.isEmpty()) {
                reindex();
                resnapshot();
            }
        }
        for (NaruPermissionRule r : removed) {
            for (NaruAccessPolicyListener l : listeners) {
                l.onRuleRemoved(r);
            }
        }
        return removed.size();
    }

    @Override
    public NaruAccessPolicy clearRules() {
        List<NaruPermissionRule> removed;
        synchronized (lock) {
            // Every current rule, built-ins included, is reported as removed. Re-seeded built-ins
            // come back silently, with no onRuleAdded.
            removed = new ArrayList<>(ordered);
            ordered.clear();
            indexById.clear();
            // The builtins list is kept even when seeding is off, so a later setBuiltins(true)
            // plus clearRules restores them.
            if (seedBuiltins) {
                for (NaruPermissionRule b : builtins) {
                    indexById.put(b.id(), ordered.size());
                    ordered.add(b);
                }
            }
            resnapshot();
        }
        for (NaruPermissionRule r : removed) {
            for (NaruAccessPolicyListener l : listeners) {
                l.onRuleRemoved(r);
            }
        }
        return this;
    }

    @Override
    public NaruAccessPolicy addBuiltin(NaruPermissionRule rule) {
        if (rule == null) {
            throw new NIllegalArgumentException(NMsg.ofC("built-in rule must not be null"));
        }
        // The source is forced to "core" whatever the caller passed. Generated ids share the
        // counter with putRule, so "rule-N" and "core-N" never reuse a number.
        NaruPermissionRule stored = rule.source(SOURCE_CORE);
        if (NBlankable.isBlank(stored.id())) {
            stored = stored.id("core-" + nextId());
        }
        if (stored.createdAt() == null) {
            stored = stored.createdAt(Instant.now());
        }
        NaruPermissionRule old;
        synchronized (lock) {
            boolean known = false;
            for (int i = 0; i < builtins.size(); i++) {
                // Built-ins are matched by id, so re-adding an id replaces it in place. clearRules
                // then re-seeds in the original order.
                if (stored.id().equals(builtins.get(i).id())) {
                    builtins.set(i, stored);
                    known = true;
                    break;
                }
            }
            if (!known) {
                builtins.add(stored);
            }
            Integer existing = indexById.get(stored.id());
            if (existing != null) {
                old = ordered.set(existing, stored);
            } else {
                old = null;
                // Built-ins evaluate first: keep them ahead of everything else.
                int pos = 0;
                // Insertion goes after the leading run of core rules, so built-ins keep the order
                // they were added in. Inserting shifts every later rule, which is why the map is
                // rebuilt.
                while (pos < ordered.size() && SOURCE_CORE.equals(ordered.get(pos).source())) {
                    pos++;
                }
                ordered.add(pos, stored);
                reindex();
            }
            resnapshot();
        }
        if (old != null) {
            for (NaruAccessPolicyListener l : listeners) {
                l.onRuleUpdated(old, stored);
            }
        } else {
            for (NaruAccessPolicyListener l : listeners) {
                l.onRuleAdded(stored);
            }
        }
        return this;
    }

    @Override
    public NaruAccessPolicyImpl setBuiltins(boolean seedBuiltins) {
        // This only affects the next clearRules. Current rules are not touched.
        this.seedBuiltins = seedBuiltins;
        return this;
    }

    @Override
    public NaruAccessPolicy reorder(List<String> orderedIds) {
        synchronized (lock) {
            // Both checks run before anything changes, so a rejected call leaves the order intact.
            // With rules {a, b}, ["a", "a"] fails as duplicates and ["a"] fails as not a
            // permutation. Set equality ignores order.
            Set<String> want = new LinkedHashSet<>(orderedIds);
            if (want.size() != orderedIds.size()) {
                throw new NIllegalArgumentException(NMsg.ofC("reorder ids contain duplicates"));
            }
            if (!want.equals(new LinkedHashSet<>(indexById.keySet()))) {
                throw new NIllegalArgumentException(NMsg.ofC("reorder ids must be a permutation of the current rule ids"));
            }
            List<NaruPermissionRule> next = new ArrayList<>(ordered.size());
            for (String id : orderedIds) {
                next.add(ordered.get(indexById.get(id)));
            }
            ordered.clear();
            ordered.addAll(next);
            reindex();
            resnapshot();
        }
        // Listeners receive their own copy of the id list.
        List<String> ids = List.copyOf(orderedIds);
        for (NaruAccessPolicyListener l : listeners) {
            l.onRulesReordered(ids);
        }
        return this;
    }

    @Override
    public NaruAccessPolicy moveRule(String id, int newIndex) {
        synchronized (lock) {
            Integer i = indexById.get(id);
            if (i == null) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown rule %s", id));
            }
            NaruPermissionRule r = ordered.remove(i.intValue());
            // The index applies to the list after removal and is clamped rather than rejected.
            // With 4 rules, moveRule(x, 10) puts x last (index 3), and a negative index puts it
            // first.
            int idx = Math.max(0, Math.min(newIndex, ordered.size()));
            ordered.add(idx, r);
            reindex();
            resnapshot();
        }
        return this;
    }

    @Override
    public NaruAccessPolicy moveRuleBefore(String id, String beforeId) {
        synchronized (lock) {
            Integer anchor = indexById.get(beforeId);
            if (anchor == null) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown rule %s", beforeId));
            }
            Integer i = indexById.get(id);
            if (i == null) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown rule %s", id));
            }
            NaruPermissionRule r = ordered.remove(i.intValue());
            // Removing `id` shifts the anchor down by one when `id` sat before it.
            // Compute the anchor's index in the post-removal list, then insert
            // there so it lands immediately *before* the anchor.
            int anchorAfterRemoval = i < anchor ? anchor - 1 : anchor;
            // Worked example: with [A, B, C, D], moving A before D gives i=0 and anchor=3. After
            // removal the list is [B, C, D] and the anchor sits at 2, so inserting at 2 gives [B,
            // C, A, D].
            ordered.add(anchorAfterRemoval, r);
            reindex();
            resnapshot();
        }
        return this;
    }

    @Override
    public NaruAccessPolicy moveRuleAfter(String id, String afterId) {
        synchronized (lock) {
            Integer anchor = indexById.get(afterId);
            if (anchor == null) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown rule %s", afterId));
            }
            Integer i = indexById.get(id);
            if (i == null) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown rule %s", id));
            }
            NaruPermissionRule r = ordered.remove(i.intValue());
            // Anchor index in the post-removal list (see moveRuleBefore), then
            // insert one slot after so it lands immediately after the anchor.
            int anchorAfterRemoval = i < anchor ? anchor - 1 : anchor;
            // Worked example: with [A, B, C, D], moving D after A gives i=3 and anchor=0. The
            // anchor stays at 0, so inserting at 1 gives [A, D, B, C]. Moving A after C gives
            // anchor 2-1=1, inserting at 2, so [B, C, A, D].
            ordered.add(anchorAfterRemoval + 1, r);
            reindex();
            resnapshot();
        }
        return this;
    }

    @Override
    public NaruAccessPolicy defaultEffect(NaruAccessEffect effect) {
        NaruAccessEffect old = defaultEffect;
        // A null effect resets to ALLOW. Listeners are told only when the value actually changes.
        defaultEffect = effect == null ? NaruAccessEffect.ALLOW : effect;
        if (old != defaultEffect) {
            for (NaruAccessPolicyListener l : listeners) {
                l.onDefaultEffectChanged(old, defaultEffect);
            }
        }
        return this;
    }

    // ---------- evaluation ----------

    @Override
    public NaruAccessDecision check(NaruAccessRequest request) {
        return evaluate(request, false);
    }

    @Override
    public NaruAccessDecision check(NaruResource resource, NaruAction action, NaruActor actor) {
        return evaluate(NaruAccessRequest.of(resource, action, actor), false);
    }

    @Override
    public NaruAccessDecision explain(NaruAccessRequest request) {
        return evaluate(request, true);
    }

    @Override
    public boolean isAllowed(NaruResource resource, NaruAction action, NaruActor actor) {
        return check(resource, action, actor).allowed();
    }

    @Override
    public void requireAccess(NaruResource resource, NaruAction action, NaruActor actor)
            throws NaruAccessDeniedException {
        NaruAccessDecision d = check(resource, action, actor);
        if (!d.allowed()) {
            throw new NaruAccessDeniedException(d);
        }
    }

    /**
     * Runs the engine against the snapshot, optionally tracing each rule consulted.
     * For FILE/DIR resources, relative patterns are resolved against the request
     * {@link NaruAccessRequest#task() task's} project dir. The first enabled rule
     * that matches wins; with no match the configured {@link #defaultEffect()}
     * applies. Listeners are notified of every decision.
     */
    private NaruAccessDecision evaluate(NaruAccessRequest request, boolean trace) {
        // The volatile field is read once, so one evaluation sees a single consistent list even if
        // rules change meanwhile.
        List<NaruPermissionRule> rules = snapshot;
        String base = patternBase(request);
        NaruResourceType type = request.resource().type();
        // The trace list exists only when explaining.
        List<NaruAccessTrace> traces = trace ? new ArrayList<>() : null;
        NaruAccessDecision decision = null;
        for (NaruPermissionRule rule : rules) {
            if (!rule.enabled()) {
                if (trace) {
                    traces.add(new NaruAccessTrace(rule, false, "disabled"));
                }
                continue;
            }
			// Resolution happens per request because the base depends on the request's task.
			// Disabled rules above never pay for it.
			List<String> effective = resolvePatterns(rule.patterns(), base, type);
            boolean matched = rule.matches(request.resource(), request.action(), request.actor(), effective);
            if (trace) {
                traces.add(new NaruAccessTrace(rule, matched,
                        matched ? "matched" : "filter did not match"));
            }
            if (matched) {
                decision = rule.effect() == NaruAccessEffect.ALLOW
                        ? NaruAccessDecision.allow(rule, reason("allow", request, rule))
                        : NaruAccessDecision.deny(rule, reason("deny", request, rule));
                break;
            }
        }
        // With no match the decision carries a null rule and the reason ends in "(default)".
        if (decision == null) {
            decision = defaultEffect == NaruAccessEffect.ALLOW
                    ? NaruAccessDecision.allow(null, reason("allow", request, null))
                    : NaruAccessDecision.deny(null, reason("deny", request, null));
        }
        if (trace) {
            decision = decision.withTrace(traces);
        }
        // Listeners see every evaluation, including those made through isAllowed, requireAccess
        // and explain.
        for (NaruAccessPolicyListener l : listeners) {
            l.onDecision(request, decision);
        }
        return decision;
    }

	private static String reason(String verb, NaruAccessRequest request, NaruPermissionRule rule) {
		StringBuilder sb = new StringBuilder();
		sb.append("permission ").append(verb).append("ed: ");
		if (request.actor() != null) {
			sb.append("actor ").append(request.actor()).append(' ');
		}
		sb.append("may ").append(request.action().id())
				.append(' ').append(request.resource().type().id())
				.append(' ').append(request.resource().locator());
		if (rule != null) {
			sb.append(" (rule ").append(rule.id()).append(')');
		} else {
			sb.append(" (default)");
		}
		return sb.toString();
	}

    /**
     * The directory relative patterns are resolved against: the task's project
     * directory for path-bearing resources (FILE/DIR), {@code null} otherwise or
     * when no task or project directory is known.
     */
    private static String patternBase(NaruAccessRequest request) {
        NaruResourceType type = request.resource().type();
        if (NaruResourceType.FILE.equals(type) || NaruResourceType.DIR.equals(type)) {
            NaruTask task = request.task();
            // Null when the task or its project dir is absent, which disables resolution.
            return task == null ? null : task.projectDir() == null ? null : task.projectDir().toString();
        }
        return null;
    }

    /**
     * Resolves the patterns of a rule for one request against {@code base}. With no
     * patterns or no base the list is returned as is; when no pattern changed, the
     * original list is reused.
     */
    private static List<String> resolvePatterns(List<String> patterns, String base, NaruResourceType type) {
        // Without a base (non-file resources, or no task or project dir), relative patterns stay
        // exactly as configured.
        if (patterns.isEmpty() || base == null) {
            return patterns;
		}
        boolean changed = false;
		List<String> resolved = new ArrayList<>(patterns.size());
		for (String p : patterns) {
			String r = resolvePattern(p, base);
			if (!r.equals(p)) {
				changed = true;
			}
			resolved.add(r);
		}
		// When nothing changed, the original list is returned and the new one is discarded.
		return changed ? resolved : patterns;
	}

	/**
	 * Resolves one configured pattern against the project directory. A pattern switches
	 * meaning on its prefix:
	 * <ul>
	 *   <li>{@code ~...} — the leading {@code ~} is replaced by the home directory;</li>
	 *   <li>{@code /...} — absolute, used as is;</li>
	 *   <li>{@code **...} / {@code *...} — a glob, not necessarily a path, used as is;</li>
	 *   <li>any other text — a path relative to the project directory.</li>
	 * </ul>
	 * Blank patterns are returned unchanged.
	 */
    static String resolvePattern(String pattern, String projectDir) {
        if (NBlankable.isBlank(pattern)) {
            return pattern;
        }
        if (pattern.startsWith("~")) {
            // Without a user.home property, "~" is kept, so "~/.ssh" stays "~/.ssh".
            String home = System.getProperty("user.home", "~");
            return home + pattern.substring(1);
        }
        if (pattern.startsWith("/")) {
            // Absolute path — match as is.
            return pattern;
        }
        if (pattern.startsWith("**") || pattern.startsWith("*")) {
			// A glob, not necessarily a path — used as is.
            return pattern;
        }
        // A relative path resolves against the project directory.
		String base = projectDir;
		// The trailing slash is dropped so "/p/" and "src" give "/p/src", not "/p//src".
		// resolvePatterns only calls this with a non-null base.
		if (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + "/" + pattern;
	}

    // ---------- listeners ----------

    @Override
    public void addListener(NaruAccessPolicyListener listener) {
        // A null listener is ignored rather than stored.
        if (listener != null) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeListener(NaruAccessPolicyListener listener) {
        listeners.remove(listener);
    }

    // ---------- internals ----------

    private int nextId() {
        // The counter is guarded by the lock so concurrent callers never get the same number.
        synchronized (lock) {
            return ++idCounter;
        }
    }

    /** Rebuilds {@link #indexById} to match {@link #ordered}. Call inside {@link #lock}. */
    private void reindex() {
        indexById.clear();
        for (int i = 0; i < ordered.size(); i++) {
            indexById.put(ordered.get(i).id(), i);
        }
    }

    /** Publishes an immutable evaluation snapshot. Call inside {@link #lock}. */
    private void resnapshot() {
        // The copy is taken before wrapping, so later edits to ordered never show through a
        // published snapshot.
        snapshot = Collections.unmodifiableList(new ArrayList<>(ordered));
    }

    private static boolean eq(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public String toString() {
        return "NaruAccessPolicy[" + ordered.size() + " rules, default=" + defaultEffect + "]";
    }

}
