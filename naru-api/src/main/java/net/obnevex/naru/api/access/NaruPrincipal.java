/*
 * Holds an immutable identity: an id, an actor kind, an optional owner and sets of group and role
 * names. Every instance goes through the private constructor, which rejects a blank id, trims it,
 * turns a null kind into USER and copies both sets into insertion-ordered unmodifiable sets.
 * toElement and of form a round trip over the keys id, kind, owner, groups and roles, and of also
 * accepts a bare string as a user id.
 */
package net.obnevex.naru.api.access;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * An identity (a user, an agent owned by a user, or the system) with its
 * group and role memberships.
 */
public final class NaruPrincipal implements NToElement {

    private final String id;
    private final NaruActorKind kind;
    private final String ownerId;
    private final Set<String> groups;
    private final Set<String> roles;

    private NaruPrincipal(String id, NaruActorKind kind, String ownerId, Set<String> groups, Set<String> roles) {
        if (NBlankable.isBlank(id)) {
            throw new NIllegalArgumentException(NMsg.ofC("principal id must not be blank"));
        }
        // Because the id is stored trimmed, " bob " and "bob" give equal principals.
        this.id = id.trim();
        this.kind = kind == null ? NaruActorKind.USER : kind;
        this.ownerId = ownerId;
        // Copying into a LinkedHashSet drops duplicates, keeps the caller's order and detaches the
        // set from the caller's collection.
        this.groups = Collections.unmodifiableSet(new LinkedHashSet<String>(groups));
        this.roles = Collections.unmodifiableSet(new LinkedHashSet<String>(roles));
    }

    /**
     * The factories set no groups or roles; only of can build a principal with them.
     */
    public static NaruPrincipal user(String id) {
        return new NaruPrincipal(id, NaruActorKind.USER, null, Set.of(), Set.of());
    }

    /** An agent principal; {@code ownerId} may be null. */
    public static NaruPrincipal agent(String agentId, String ownerId) {
        return new NaruPrincipal(agentId, NaruActorKind.AGENT, ownerId, Set.of(), Set.of());
    }

    public static NaruPrincipal system() {
        return new NaruPrincipal("system", NaruActorKind.SYSTEM, null, Set.of(), Set.of());
    }

    public String id() {
        return id;
    }

    public boolean isAgent() {
        return kind == NaruActorKind.AGENT;
    }

    public boolean isSystem() {
        return kind == NaruActorKind.SYSTEM;
    }

    public Set<String> groups() {
        return groups;
    }

    public Set<String> roles() {
        return roles;
    }

    @Override
    public NElement toElement() {
        NObjectElementBuilder o = NObjectElementBuilder.of();
        o.set("id", id);
        o.set("kind", kind.name());
        // Owner, groups and roles are omitted when null or empty, and of reads a missing key back
        // as null or an empty set, so the round trip is exact.
        if (ownerId != null) {
            o.set("owner", ownerId);
        }
        if (!groups.isEmpty()) {
            o.set("groups", array(groups));
        }
        if (!roles.isEmpty()) {
            o.set("roles", array(roles));
        }
        return o.build();
    }

    private static NElement array(Set<String> values) {
        NArrayElementBuilder a = NArrayElementBuilder.of();
        for (String v : values) {
            a.add(NElement.ofString(v));
        }
        return a.build();
    }

    /** Reads {@link #toElement()} back; a plain string is a user id; null gives null. */
    public static NaruPrincipal of(NElement element) {
        if (element == null || element.isNull()) {
            return null;
        }
        // A bare string becomes a USER principal with no owner, groups or roles.
        if (element.isAnyString()) {
            return user(element.asStringValue().orElse(""));
        }
        if (!element.isAnyObject()) {
            throw new NIllegalArgumentException(NMsg.ofC("principal must be an object or a string, got %s", element));
        }
        NObjectElement o = element.asObject().get();
        String kind = o.getStringValue("kind").orNull();
        NaruActorKind k;
        try {
            // A missing kind passes null, which the constructor turns into USER. Names are trimmed
            // and upper-cased, so " agent " reads as AGENT.
            k = kind == null ? null : NaruActorKind.valueOf(kind.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new NIllegalArgumentException(NMsg.ofC("unknown principal kind '%s'", kind));
        }
        return new NaruPrincipal(o.getStringValue("id").orNull(), k, o.getStringValue("owner").orNull(),
                strings(o, "groups"), strings(o, "roles"));
    }

    private static Set<String> strings(NObjectElement o, String key) {
        Set<String> out = new LinkedHashSet<String>();
        NElement e = o.get(key).orNull();
        // Only arrays are read here. Unlike the list helper in NaruPermissionRule, a single string
        // value for groups or roles is ignored, and array entries with no string value are
        // skipped.
        if (e != null && e.isAnyArray()) {
            for (NElement c : e.asArray().get()) {
                String s = c.asStringValue().orNull();
                if (s != null) {
                    out.add(s);
                }
            }
        }
        return out;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruPrincipal)) {
            return false;
        }
        NaruPrincipal p = (NaruPrincipal) o;
        // All five fields take part, the same ones hashCode hashes.
        return id.equals(p.id) && kind == p.kind && Objects.equals(ownerId, p.ownerId)
                && groups.equals(p.groups) && roles.equals(p.roles);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id, kind, ownerId, groups, roles);
    }

    @Override
    public String toString() {
        // Only the id is printed, so a user and an agent with the same id look alike.
        return id;
    }
}
