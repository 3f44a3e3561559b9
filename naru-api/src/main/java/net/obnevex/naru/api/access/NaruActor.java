/*
 * Models who performs an operation: a principal, its kind, an optional owning principal, and a
 * task id where -1 means no task. The factories fix the kind and leave the task unset, and
 * withTaskId attaches a task later. groups() and roles() merge the owner's sets into the
 * principal's when an owner exists. toElement and of(NElement) convert to and from an object
 * element with principal, kind, owner and taskId keys, leaving out owner when it is null and
 * taskId when it is negative.
 */
package net.obnevex.naru.api.access;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

/**
 * The identity <em>performing</em> an operation.
 *
 * <p>An actor is one of:</p>
 * <ul>
 *   <li>{@link NaruActorKind#USER} — a human (group/role membership comes from
 *       the carried {@link NaruPrincipal});</li>
 *   <li>{@link NaruActorKind#AGENT} — an agent acting on behalf of an
 *       {@link #owner owning user}; or</li>
 *   <li>{@link NaruActorKind#SYSTEM} — background work.</li>
 * </ul>
 *
 * <p>When an owner is set, the owner's groups and roles are merged into the
 * effective set. The actor also carries a {@linkplain #taskId() task id}.</p>
 */
public final class NaruActor implements NToElement {

    private final NaruPrincipal principal;
    private final NaruActorKind kind;
    private final NaruPrincipal owner;
    private final long taskId;

    /**
     * A null kind can come only from of(NElement) when the element has no kind key, and it is then
     * derived from the principal by defaultKind. A null principal is rejected because id(),
     * groups(), roles() and toString() all dereference it.
     */
    private NaruActor(NaruPrincipal principal, NaruActorKind kind,
            NaruPrincipal owner, long taskId) {
        if (principal == null) {
            throw new NIllegalArgumentException(NMsg.ofC("actor principal must not be null"));
        }
        this.principal = principal;
        this.kind = kind == null ? defaultKind(principal) : kind;
        this.owner = owner;
        this.taskId = taskId;
    }

    /**
     * Agent is checked before system, so a principal reporting both becomes an AGENT; anything
     * else falls back to USER.
     */
    private static NaruActorKind defaultKind(NaruPrincipal p) {
        if (p.isAgent()) {
            return NaruActorKind.AGENT;
        }
        if (p.isSystem()) {
            return NaruActorKind.SYSTEM;
        }
        return NaruActorKind.USER;
    }

    /** A user actor. */
    public static NaruActor user(NaruPrincipal user) {
        return new NaruActor(user, NaruActorKind.USER, null, -1L);
    }

    public static NaruActor user(String userId) {
        return user(NaruPrincipal.user(userId));
    }

    /** An agent actor acting on behalf of {@code owner}. */
    public static NaruActor agent(NaruPrincipal agent, NaruPrincipal owner) {
        return new NaruActor(agent, NaruActorKind.AGENT, owner, -1L);
    }

    public static NaruActor agent(String agentId, NaruPrincipal owner) {
        // The agent principal is built with the owner's id, or null when there is no owner. The
        // same owner is stored on the actor, so its groups and roles merge into the effective
        // sets.
        return agent(NaruPrincipal.agent(agentId, owner == null ? null : owner.id()), owner);
    }

    /** The system actor for background work. */
    public static NaruActor system() {
        return new NaruActor(NaruPrincipal.system(), NaruActorKind.SYSTEM, null, -1L);
    }

    public NaruPrincipal principal() {
        return principal;
    }

    public NaruActorKind kind() {
        return kind;
    }

    public NaruPrincipal owner() {
        return owner;
    }

    public String id() {
        return principal.id();
    }

    public long taskId() {
        return taskId;
    }

    public boolean isUser() {
        return kind == NaruActorKind.USER;
    }

    public boolean isAgent() {
        return kind == NaruActorKind.AGENT;
    }

    public boolean isSystem() {
        return kind == NaruActorKind.SYSTEM;
    }

    /**
     * The effective group set: the actor's own groups plus, when an owner is
     * set, the owner's groups.
     */
    public Set<String> groups() {
        // With no owner the principal's own set is returned as is. Otherwise a LinkedHashSet keeps
        // the principal's groups first, drops the owner's duplicates, and is wrapped read-only;
        // for example, own {dev} plus owner {dev, ops} gives {dev, ops}.
        if (owner == null) {
            return principal.groups();
        }
        Set<String> all = new LinkedHashSet<String>(principal.groups());
        all.addAll(owner.groups());
        return Collections.unmodifiableSet(all);
    }

    /** The effective role set (own + owner's when an owner is set). */
    public Set<String> roles() {
        if (owner == null) {
            return principal.roles();
        }
        Set<String> all = new LinkedHashSet<String>(principal.roles());
        all.addAll(owner.roles());
        return Collections.unmodifiableSet(all);
    }

    public NOptional<String> ownerId() {
        return owner == null ? NOptional.<String>ofEmpty() : NOptional.of(owner.id());
    }

    /** Returns a copy carrying the given task id. */
    public NaruActor withTaskId(long taskId) {
        // Returning this when the id is unchanged avoids an allocation, and the result is equal
        // either way because equals compares taskId.
        if (this.taskId == taskId) {
            return this;
        }
        return new NaruActor(principal, kind, owner, taskId);
    }

    @Override
    public NElement toElement() {
        NObjectElementBuilder o = NObjectElementBuilder.of();
        o.set("principal", principal.toElement());
        o.set("kind", kind.name());
        if (owner != null) {
            o.set("owner", owner.toElement());
        }
        // Negative ids, including the -1 default, are left out, and of(NElement) reads a missing
        // taskId back as -1, so the round trip keeps the value.
        if (taskId >= 0) {
            o.set("taskId", taskId);
        }
        return o.build();
    }

    public static NaruActor of(NElement element) {
        if (element == null || element.isNull()) {
            return null;
        }
        if (!element.isAnyObject()) {
            throw new NIllegalArgumentException(
                    NMsg.ofC("actor must be an object, got %s", element));
        }
        NObjectElement o = element.asObject().get();
        NaruPrincipal principal = NaruPrincipal.of(o.get("principal").orNull());
        if (principal == null) {
            throw new NIllegalArgumentException(
                    NMsg.ofC("actor principal is required, got %s", element));
        }
        // The kind string is upper-cased before valueOf, so "agent" parses as AGENT. An
        // unrecognised name becomes an NIllegalArgumentException, while a missing kind yields null
        // and the constructor derives it.
        NaruActorKind kind = o.getStringValue("kind").map(s -> s.toUpperCase()).map(s -> {
            try {
                return NaruActorKind.valueOf(s);
            } catch (IllegalArgumentException ex) {
                throw new NIllegalArgumentException(NMsg.ofC("unknown actor kind '%s'", s));
            }
        }).orNull();
        NaruPrincipal owner = NaruPrincipal.of(o.get("owner").orNull());
        long taskId = o.getLongValue("taskId").orElse(-1L);
        return new NaruActor(principal, kind, owner, taskId);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruActor)) {
            return false;
        }
        NaruActor other = (NaruActor) o;
        // taskId is part of identity, so the same principal in two tasks gives two unequal actors;
        // hashCode uses the same four fields.
        return taskId == other.taskId
                && kind == other.kind
                && Objects.equals(principal, other.principal)
                && Objects.equals(owner, other.owner);
    }

    @Override
    public int hashCode() {
        return Objects.hash(principal, kind, owner, taskId);
    }

    @Override
    public String toString() {
        // Only agents with an owner append the owner's id in a "(for ...)" suffix; all other
        // actors print just the principal.
        if (isAgent() && owner != null) {
            return principal + "(for " + owner.id() + ")";
        }
        return principal.toString();
    }
}
