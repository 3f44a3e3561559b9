/*
 * Selects which actors a rule applies to and converts to and from strings and element objects.
 * Instances come from the factories, from parse for compact tokens such as "group:dev", or from
 * of(NElement). That method accepts either a string token or an object with a type and an id.
 * Every one of these paths ends in the private constructor's id check. matches decides whether a
 * given NaruActor falls under the selector, and equals and hashCode compare type and id together.
 */
package net.obnevex.naru.api.access;

import java.util.Objects;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * The "who" of an access request. A subject is a structured selector that can
 * be matched against an {@link NaruActor} (id-by-id, group-by-group, role-by-role,
 * or any-of).
 */
public final class NaruSubject implements NToElement {

    private final NaruSubjectType type;
    private final String id;

    private NaruSubject(NaruSubjectType type, String id) {
        if (type == null) {
            throw new NIllegalArgumentException(NMsg.ofC("subject type must not be null"));
        }
        // Only ANY, AGENT and SYSTEM may omit the id, and every other type needs a non-blank one;
        // those three may still carry an id when built by of(NElement), which then matters for
        // equals but not for matches.
        if (type != NaruSubjectType.ANY && type != NaruSubjectType.AGENT
                && type != NaruSubjectType.SYSTEM && NBlankable.isBlank(id)) {
            throw new NIllegalArgumentException(
                    NMsg.ofC("subject of type %s requires an id", type));
        }
        this.type = type;
        this.id = id;
    }

    // ---- factories ----

    public static NaruSubject any() {
        return new NaruSubject(NaruSubjectType.ANY, null);
    }

    public static NaruSubject user(String id) {
        return new NaruSubject(NaruSubjectType.USER, id);
    }

    public static NaruSubject group(String id) {
        return new NaruSubject(NaruSubjectType.GROUP, id);
    }

    public static NaruSubject role(String id) {
        return new NaruSubject(NaruSubjectType.ROLE, id);
    }

    public static NaruSubject actor(String principalId) {
        return new NaruSubject(NaruSubjectType.ACTOR, principalId);
    }

    public static NaruSubject agents() {
        return new NaruSubject(NaruSubjectType.AGENT, null);
    }

    public static NaruSubject system() {
        return new NaruSubject(NaruSubjectType.SYSTEM, null);
    }

    // ---- accessors ----

    public NaruSubjectType type() {
        return type;
    }

    public String id() {
        return id;
    }

    /** Returns true if the given actor satisfies this subject selector. */
    public boolean matches(NaruActor actor) {
        // A missing actor satisfies only the ANY selector.
        if (actor == null) {
            return type == NaruSubjectType.ANY;
        }
        switch (type) {
            case ANY:
                return true;
            case USER:
                // Example: user:alice matches the user whose principal id is alice and also any
                // agent whose owner id is alice.
                if (actor.isUser() && id.equals(actor.principal().id())) {
                    return true;
                }
                return actor.isAgent() && actor.owner() != null
                        && id.equals(actor.owner().id());
            case GROUP:
                return actor.groups().contains(id);
            case ROLE:
                return actor.roles().contains(id);
            case ACTOR:
                return id.equals(actor.principal().id());
            case AGENT:
                return actor.isAgent();
            case SYSTEM:
                return actor.isSystem();
        }
        // Reached only if the switch misses a case; all seven enum values are handled above.
        return false;
    }

    // ---- NToElement ----

    @Override
    public NElement toElement() {
        NObjectElementBuilder builder = NObjectElementBuilder.of();
        // Writes the enum name in upper case, such as USER; of(NElement) upper-cases the text it
        // reads, so either case parses.
        builder.set("type", type.name());
        if (id != null) {
            builder.set("id", id);
        }
        return builder.build();
    }

    public static NaruSubject of(NElement element) {
        if (element == null || element.isNull()) {
            return null;
        }
        if (element.isAnyString()) {
            // A string without a value is passed on as "" and rejected by parse as blank.
            return parse(element.asStringValue().orElse(""));
        }
        if (!element.isAnyObject()) {
            throw new NIllegalArgumentException(NMsg.ofC("subject must be an object or a string, got %s", element));
        }
        NObjectElement obj = element.asObject().get();
        String typeName = obj.getStringValue("type").orNull();
        String id = obj.getStringValue("id").orNull();
        if (NBlankable.isBlank(typeName)) {
            throw new NIllegalArgumentException(NMsg.ofC("subject type is required, got %s", element));
        }
        NaruSubjectType type;
        try {
            // Trimming and upper-casing let "user" or " User " resolve; an unknown name is
            // rethrown as an NIllegalArgumentException that quotes the original text.
            type = NaruSubjectType.valueOf(typeName.trim().toUpperCase());
        } catch (IllegalArgumentException ex) {
            throw new NIllegalArgumentException(NMsg.ofC("unknown subject type '%s'", typeName));
        }
        return new NaruSubject(type, id);
    }

    /**
     * Parses a subject token. Recognised forms:
     * <ul>
     *     <li>{@code *} or {@code any} &mdash; {@link NaruSubjectType#ANY}</li>
     *     <li>{@code user:<id>} &mdash; {@link NaruSubjectType#USER}</li>
     *     <li>{@code group:<id>} &mdash; {@link NaruSubjectType#GROUP}</li>
     *     <li>{@code role:<id>} &mdash; {@link NaruSubjectType#ROLE}</li>
     *     <li>{@code actor:<principalId>} &mdash; {@link NaruSubjectType#ACTOR}</li>
     *     <li>{@code agent} &mdash; {@link NaruSubjectType#AGENT}</li>
     *     <li>{@code system} &mdash; {@link NaruSubjectType#SYSTEM}</li>
     *     <li>Any other bare identifier is treated as a shorthand for {@code actor:<id>}.</li>
     * </ul>
     */
    public static NaruSubject parse(String token) {
        if (NBlankable.isBlank(token)) {
            throw new NIllegalArgumentException(NMsg.ofC("subject must not be blank"));
        }
        String t = token.trim();
        if ("*".equals(t) || "any".equalsIgnoreCase(t)) {
            return any();
        }
        // Splits on the first colon only, so "actor:a:b" gives the id "a:b".
        int idx = t.indexOf(':');
        if (idx < 0) {
            // bare token: keyword, otherwise actor id
            switch (t.toLowerCase()) {
                case "agent": return agents();
                case "system": return system();
                // Example: "bob" becomes actor:bob, while "Agent" matches the keyword because the
                // comparison is lower-cased.
                default: return actor(t);
            }
        }
        String prefix = t.substring(0, idx).trim().toLowerCase();
        // An empty id, as in "user:", fails in the constructor.
        String id = t.substring(idx + 1).trim();
        switch (prefix) {
            case "user": return user(id);
            case "group": return group(id);
            case "role": return role(id);
            case "actor": return actor(id);
            // Any id after agent: or system: is dropped.
            case "agent": return agents();
            case "system": return system();
            // The prefix "any" is not accepted here, so only the bare "*" or "any" tokens give
            // ANY.
            default:
                throw new NIllegalArgumentException(
                        NMsg.ofC("unknown subject type '%s'", prefix));
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruSubject)) {
            return false;
        }
        NaruSubject other = (NaruSubject) o;
        return type == other.type && Objects.equals(id, other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, id);
    }

    @Override
    public String toString() {
        switch (type) {
            case ANY: return "*";
            case USER: return "user:" + id;
            case GROUP: return "group:" + id;
            case ROLE: return "role:" + id;
            case AGENT: return "agent";
            case SYSTEM: return "system";
            // ACTOR falls to the default branch; for USER, GROUP, ROLE and ACTOR the output parses
            // back to the same type and trimmed id.
            default: return "actor:" + id;
        }
    }
}
