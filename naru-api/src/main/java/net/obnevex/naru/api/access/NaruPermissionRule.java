/*
 * Holds one access rule as an immutable value and decides whether a request falls under it. Each
 * copying setter goes through with, which clones every field into a new rule and then applies one
 * change, so copies share collections that are only ever replaced, never mutated. matches runs the
 * type, action, actor-kind, subject and glob filters in turn and returns false at the first that
 * fails; glob turns each pattern into a regex. toElement and of write and read the same keys, and
 * list lets a single value stand for a one-element array.
 */
package net.obnevex.naru.api.access;

import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * One ordered allow/deny rule of a {@link NaruAccessPolicy}: resource type, glob
 * patterns, actions, subjects and actor kind select the requests it decides.
 * Empty patterns/actions/subjects and a null type or actor kind match anything.
 *
 * <p>Immutable: every setter returns a changed copy.</p>
 */
public final class NaruPermissionRule implements NToElement {

    private String id;
    private String source;
    private String description;
    /**
     * Stays ALLOW when effect(null) is called or of finds no "effect" key, so toElement and
     * toString can call effect.name() without a null check.
     */
    private NaruAccessEffect effect = NaruAccessEffect.ALLOW;
    private NaruResourceType resourceType;
    /**
     * These collections start empty and are never null, because every setter and of replace them
     * with a non-null unmodifiable collection; matches, toElement and equals rely on that.
     */
    private List<String> patterns = List.of();
    private Set<NaruAction> actions = Set.of();
    private List<NaruSubject> subjects = List.of();
    private NaruActorKind actorKind;
    /**
     * Only of sets this, from the "order" key; new rules start at 0 and copies keep the copied
     * value.
     */
    private int order;
    /**
     * Only of turns this off, when "enabled" reads as false; matches does not look at it.
     */
    private boolean enabled = true;
    private Instant createdAt;

    public NaruPermissionRule() {
    }

    /**
     * The receiver is never modified because change runs on the copy. A field left out of this
     * list would fall back to its default on every setter call.
     */
    private NaruPermissionRule with(Consumer<NaruPermissionRule> change) {
        NaruPermissionRule r = new NaruPermissionRule();
        r.id = id;
        r.source = source;
        r.description = description;
        r.effect = effect;
        r.resourceType = resourceType;
        r.patterns = patterns;
        r.actions = actions;
        r.subjects = subjects;
        r.actorKind = actorKind;
        r.order = order;
        r.enabled = enabled;
        r.createdAt = createdAt;
        change.accept(r);
        return r;
    }

    // ---- getters ----

    public String id() {
        return id;
    }

    public String source() {
        return source;
    }

    public String description() {
        return description;
    }

    public NaruAccessEffect effect() {
        return effect;
    }

    /** Null means any type. */
    public NaruResourceType resourceType() {
        return resourceType;
    }

    public List<String> patterns() {
        return patterns;
    }

    public Set<NaruAction> actions() {
        return actions;
    }

    public List<NaruSubject> subjects() {
        return subjects;
    }

    /** Null means any kind. */
    public NaruActorKind actorKind() {
        return actorKind;
    }

    public int order() {
        return order;
    }

    public boolean enabled() {
        return enabled;
    }

    public Instant createdAt() {
        return createdAt;
    }

    // ---- copying setters ----

    public NaruPermissionRule id(String id) {
        return with(r -> r.id = id);
    }

    public NaruPermissionRule source(String source) {
        return with(r -> r.source = source);
    }

    public NaruPermissionRule description(String description) {
        return with(r -> r.description = description);
    }

    /** Null means ALLOW. */
    public NaruPermissionRule effect(NaruAccessEffect effect) {
        return with(r -> r.effect = effect == null ? NaruAccessEffect.ALLOW : effect);
    }

    public NaruPermissionRule resourceType(NaruResourceType resourceType) {
        return with(r -> r.resourceType = resourceType);
    }

    public NaruPermissionRule patterns(String... patterns) {
        // A null array becomes a null collection, which the overload below turns into an empty
        // list that matches any locator.
        return patterns(patterns == null ? null : Arrays.asList(patterns));
    }

    public NaruPermissionRule patterns(Collection<String> patterns) {
        // The copy means later changes to the caller's collection do not reach the rule. Null
        // elements are kept here and skipped by matches.
        List<String> v = patterns == null ? List.of() : Collections.unmodifiableList(new ArrayList<String>(patterns));
        return with(r -> r.patterns = v);
    }

    public NaruPermissionRule actions(NaruAction... actions) {
        return actions(actions == null ? null : Arrays.asList(actions));
    }

    public NaruPermissionRule actions(Collection<NaruAction> actions) {
        // The LinkedHashSet drops duplicate actions and keeps first-seen order, which toElement
        // and toString follow.
        Set<NaruAction> v = actions == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<NaruAction>(actions));
        return with(r -> r.actions = v);
    }

    public NaruPermissionRule subjects(NaruSubject... subjects) {
        return subjects(subjects == null ? null : Arrays.asList(subjects));
    }

    public NaruPermissionRule subjects(Collection<NaruSubject> subjects) {
        List<NaruSubject> v = subjects == null ? List.of() : Collections.unmodifiableList(new ArrayList<NaruSubject>(subjects));
        return with(r -> r.subjects = v);
    }

    public NaruPermissionRule actorKind(NaruActorKind actorKind) {
        return with(r -> r.actorKind = actorKind);
    }

    public NaruPermissionRule enabled(boolean enabled) {
        return with(r -> r.enabled = enabled);
    }

    public NaruPermissionRule createdAt(Instant createdAt) {
        return with(r -> r.createdAt = createdAt);
    }

    // ---- matching ----

    /**
     * True when the request falls under this rule. {@code effectivePatterns} are the rule's
     * patterns as resolved for this request (null uses {@link #patterns()}); they are globs where
     * {@code *} and {@code ?} stay within one path segment and {@code **} crosses segments. An ANY
     * type or action in the request matches every rule type or action.
     */
    public boolean matches(NaruResource resource, NaruAction action, NaruActor actor, List<String> effectivePatterns) {
        // A request without a resource is never covered, even by a rule whose filters are all
        // empty.
        if (resource == null) {
            return false;
        }
        // The type filter is skipped when the rule has no type or either side is ANY; otherwise
        // the two types must be equal.
        if (resourceType != null && !resourceType.isAny() && !resource.type().isAny()
                && !resourceType.equals(resource.type())) {
            return false;
        }
        // A null or ANY request action passes; otherwise at least one rule action must match the
        // requested one.
        if (!actions.isEmpty() && action != null && !action.isAny()) {
            boolean any = false;
            for (NaruAction a : actions) {
                if (a.matches(action)) {
                    any = true;
                    break;
                }
            }
            if (!any) {
                return false;
            }
        }
        // A rule tied to an actor kind rejects requests that carry no actor.
        if (actorKind != null && (actor == null || actor.kind() != actorKind)) {
            return false;
        }
        if (!subjects.isEmpty() && subjects.stream().noneMatch(s -> s.matches(actor))) {
            return false;
        }
        // Non-null effectivePatterns replace the rule's own patterns entirely, so an empty
        // effective list matches every locator even when patterns() is not empty.
        List<String> globs = effectivePatterns == null ? patterns : effectivePatterns;
        if (globs.isEmpty()) {
            return true;
        }
        for (String g : globs) {
            if (g != null && glob(g).matcher(resource.locator()).matches()) {
                return true;
            }
        }
        return false;
    }

    private static Pattern glob(String glob) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < glob.length(); i++) {
            char c = glob.charAt(i);
            if (c == '*' && glob.startsWith("**/", i)) {
                sb.append("(?:.*/)?");
                i += 2;
            } else if (c == '*' && glob.startsWith("**", i)) {
                sb.append(".*");
                i++;
            } else if (c == '*') {
                sb.append("[^/]*");
            } else if (c == '?') {
                sb.append("[^/]");
            } else {
                // Each other character is quoted separately, so regex metacharacters such as . in
                // a pattern stay literal.
                sb.append(Pattern.quote(String.valueOf(c)));
            }
        }
        return Pattern.compile(sb.toString());
    }

    // ---- NToElement ----

    @Override
    public NElement toElement() {
        NObjectElementBuilder o = NObjectElementBuilder.of();
        o.set("id", id);
        // Null optional fields are left out. Patterns, actions and subjects are always written, as
        // empty arrays when unset.
        if (source != null) {
            o.set("source", source);
        }
        if (description != null) {
            o.set("description", description);
        }
        o.set("effect", effect.name());
        if (resourceType != null) {
            o.set("resourceType", resourceType.id());
        }
        NArrayElementBuilder p = NArrayElementBuilder.of();
        patterns.forEach(x -> p.add(NElement.ofString(x)));
        o.set("patterns", p.build());
        NArrayElementBuilder a = NArrayElementBuilder.of();
        actions.forEach(x -> a.add(x.toElement()));
        o.set("actions", a.build());
        NArrayElementBuilder s = NArrayElementBuilder.of();
        subjects.forEach(x -> s.add(x.toElement()));
        o.set("subjects", s.build());
        if (actorKind != null) {
            o.set("actorKind", actorKind.name());
        }
        o.set("order", order);
        o.set("enabled", enabled);
        if (createdAt != null) {
            o.set("createdAt", NElement.ofInstant(createdAt));
        }
        return o.build();
    }

    /** Reads {@link #toElement()} back (enum names case-insensitive); null gives null. */
    public static NaruPermissionRule of(NElement element) {
        if (element == null || element.isNull()) {
            return null;
        }
        if (!element.isAnyObject()) {
            throw new NIllegalArgumentException(NMsg.ofC("permission rule must be an object, got %s", element));
        }
        NObjectElement o = element.asObject().get();
        NaruPermissionRule r = new NaruPermissionRule();
        r.id = o.getStringValue("id").orNull();
        r.source = o.getStringValue("source").orNull();
        r.description = o.getStringValue("description").orNull();
        String effect = o.getStringValue("effect").orNull();
        if (effect != null) {
            // Enum.valueOf throws IllegalArgumentException for an unknown name, so a bad effect
            // fails the whole read.
            r.effect = NaruAccessEffect.valueOf(effect.trim().toUpperCase());
        }
        r.resourceType = NaruResourceType.of(o.get("resourceType").orNull());
        List<String> patterns = new ArrayList<String>();
        // Through list, each of these keys may hold an array or a single value; entries that read
        // as null are dropped.
        for (NElement e : list(o, "patterns")) {
            String v = e.asStringValue().orNull();
            if (v != null) {
                patterns.add(v);
            }
        }
        r.patterns = Collections.unmodifiableList(patterns);
        Set<NaruAction> actions = new LinkedHashSet<NaruAction>();
        for (NElement e : list(o, "actions")) {
            NaruAction v = NaruAction.of(e);
            if (v != null) {
                actions.add(v);
            }
        }
        r.actions = Collections.unmodifiableSet(actions);
        List<NaruSubject> subjects = new ArrayList<NaruSubject>();
        for (NElement e : list(o, "subjects")) {
            NaruSubject v = NaruSubject.of(e);
            if (v != null) {
                subjects.add(v);
            }
        }
        r.subjects = Collections.unmodifiableList(subjects);
        String kind = o.getStringValue("actorKind").orNull();
        // A missing, blank, "*" or "any" actor kind leaves the field null, which means any kind.
        // Any other name must be a valid constant.
        if (kind != null && !kind.isBlank() && !"*".equals(kind.trim()) && !"any".equalsIgnoreCase(kind.trim())) {
            r.actorKind = NaruActorKind.valueOf(kind.trim().toUpperCase());
        }
        // intValue keeps only the low 32 bits, so an order of 4294967297 is read as 1.
        r.order = o.getLongValue("order").orElse(0L).intValue();
        NElement enabled = o.get("enabled").orNull();
        // A missing key means enabled. Otherwise only text equal to false (trimmed, any case)
        // disables the rule; a non-string element is compared by its text form.
        r.enabled = enabled == null || !"false".equalsIgnoreCase(enabled.asStringValue().orElse(String.valueOf(enabled)).trim());
        r.createdAt = o.getInstantValue("createdAt").orNull();
        return r;
    }

    /** The children of an array value, or the value itself when it is a single element. */
    private static List<NElement> list(NObjectElement o, String key) {
        List<NElement> out = new ArrayList<NElement>();
        NElement e = o.get(key).orNull();
        // Absent keys and null values give an empty list.
        if (e != null && e.isAnyArray()) {
            for (NElement c : e.asArray().get()) {
                out.add(c);
            }
        } else if (e != null && !e.isNull()) {
            out.add(e);
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruPermissionRule)) {
            return false;
        }
        NaruPermissionRule r = (NaruPermissionRule) o;
        // Compares all twelve fields, the same ones hashCode hashes.
        return order == r.order && enabled == r.enabled && effect == r.effect && actorKind == r.actorKind
                && Objects.equals(id, r.id) && Objects.equals(source, r.source)
                && Objects.equals(description, r.description) && Objects.equals(resourceType, r.resourceType)
                && patterns.equals(r.patterns) && actions.equals(r.actions) && subjects.equals(r.subjects)
                && Objects.equals(createdAt, r.createdAt);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, source, description, effect, resourceType, patterns, actions, subjects,
                actorKind, order, enabled, createdAt);
    }

    @Override
    public String toString() {
        // e.g. "core:no-agent-secret-files [deny] * **/.env read,write"
        return (id == null ? "<no-id>" : id) + " [" + effect.name().toLowerCase() + "] "
                + (resourceType == null ? "*" : resourceType.id())
                + " " + (patterns.isEmpty() ? "*" : String.join(",", patterns))
                + " " + (actions.isEmpty() ? "*" : actions.stream().map(NaruAction::id)
                        .reduce((x, y) -> x + "," + y).orElse("*"));
    }
}
