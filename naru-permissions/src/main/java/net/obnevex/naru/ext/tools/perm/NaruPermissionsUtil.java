/*
 * Stateless static helpers that turn directive tokens into access-model values (resource types,
 * actions, subjects, actor kinds, effects, actors, resources) and render a rule as one display
 * line. Multi-value tokens go through splitList first, so actions and subjects accept the same
 * separators. Blank input mostly maps to null or a default, while unrecognised actor kinds,
 * effects, actor prefixes and blank resource locators raise NIllegalArgumentException.
 */
package net.obnevex.naru.ext.tools.perm;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruActorKind;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruPrincipal;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.access.NaruSubject;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NStringUtils;

/**
 * Shared parsing helpers for the {@code /permission …} directive support: value
 * parsing (list splitting at {@code [,; ]}) and the parse/describe helpers
 * shared by the directive provider.
 */
public final class NaruPermissionsUtil {
    /**
     * Only static members are offered, so instantiation is blocked.
     */
    private NaruPermissionsUtil() {
    }

    public static List<String> splitList(String s) {
        // A null or blank string yields an immutable empty list, which makes parseActions and
        // parseSubjects return empty collections.
        if (NBlankable.isBlank(s)) {
            return List.of();
        }
        // Each of the characters comma, space and semicolon acts as a separator.
        return NStringUtils.split(s, ", ;", true, true);
    }

    public static NaruResourceType parseResourceType(String token) {
        if (NBlankable.isBlank(token)) {
            return null;
        }
        return NaruResourceType.of(token.trim());
    }

    public static Set<NaruAction> parseActions(String token) {
        // A LinkedHashSet keeps first-seen order and collapses repeats, so "write,read,write"
        // yields write then read.
        Set<NaruAction> actions = new LinkedHashSet<>();
        for (String a : splitList(token)) {
            actions.add(NaruAction.parse(a));
        }
        return actions;
    }

    public static List<NaruSubject> parseSubjects(String token) {
        // Unlike actions, subjects go into a list, so repeated subjects are kept.
        List<NaruSubject> out = new ArrayList<>();
        for (String s : splitList(token)) {
            out.add(NaruSubject.parse(s));
        }
        return out;
    }

    /**
     * {@code ANY} (or {@code *}) → {@code null}, meaning any actor kind;
     * a blank token also yields {@code null}.
     */
    public static NaruActorKind parseActorKind(String token) {
        if (NBlankable.isBlank(token)) {
            return null;
        }
        // The token is upper-cased so "agent" matches the enum constant AGENT, and ANY or * is
        // checked before valueOf because null means any actor kind.
        String t = token.trim().toUpperCase();
        if ("ANY".equals(t) || "*".equals(t)) {
            return null;
        }
        try {
            return NaruActorKind.valueOf(t);
        } catch (IllegalArgumentException e) {
            // The message quotes the token as given, untrimmed and in its original case.
            throw new NIllegalArgumentException(NMsg.ofC("unknown actor kind '%s'", token));
        }
    }

    public static NaruAccessEffect parseEffect(String token) {
        if (NBlankable.isBlank(token)) {
            // A blank effect means ALLOW.
            return NaruAccessEffect.ALLOW;
        }
        String t = token.trim().toUpperCase();
        // Boolean-style words are accepted too, so "yes" gives ALLOW and "no" gives DENY.
        if ("TRUE".equals(t) || "YES".equals(t)) {
            return NaruAccessEffect.ALLOW;
        }
        if ("FALSE".equals(t) || "NO".equals(t)) {
            return NaruAccessEffect.DENY;
        }
        try {
            // Otherwise the trimmed, upper-cased text must be an enum name, e.g. " deny " becomes
            // DENY.
            return NaruAccessEffect.valueOf(t);
        } catch (IllegalArgumentException e) {
            throw new NIllegalArgumentException(NMsg.ofC("unknown effect '%s'", token));
        }
    }

    /**
     * {@code system} is the system actor; a bare name is a user actor;
     * {@code user:NAME}, {@code agent:ID} and {@code agent:ID@USER} are also
     * accepted. Any other {@code kind:} prefix is rejected.
     */
    public static NaruActor parseActor(String token) {
        if (NBlankable.isBlank(token)) {
            return null;
        }
        String s = token.trim();
        // "system" is matched case-insensitively before any prefix parsing.
        if ("system".equalsIgnoreCase(s)) {
            return NaruActor.system();
        }
        int idx = s.indexOf(':');
        // Requiring idx > 0 means a leading colon is no prefix: ":bob" falls through and becomes a
        // user actor named ":bob".
        if (idx > 0) {
            // The prefix is lower-cased, so "Agent:a1" is accepted as an agent.
            String kind = s.substring(0, idx).trim().toLowerCase();
            String rest = s.substring(idx + 1).trim();
            switch (kind) {
                case "user":
                    return NaruActor.user(NaruPrincipal.user(rest));
                case "agent":
                    // The id is split at the first '@': "agent:a1@bob" gives agent a1 with user
                    // principal bob.
                    int at = rest.indexOf('@');
                    if (at >= 0) {
                        return NaruActor.agent(rest.substring(0, at), NaruPrincipal.user(rest.substring(at + 1)));
                    }
                    // Without '@' the agent gets a null principal.
                    return NaruActor.agent(rest, null);
                default:
                    throw new NIllegalArgumentException(NMsg.ofC("unknown actor '%s'", token));
            }
        }
        // A token with no prefix, e.g. "bob", is a user actor.
        return NaruActor.user(NaruPrincipal.user(s));
    }

    /**
     * Build a resource from a {@code type} token + a locator. A blank type
     * falls back to {@link NaruResourceType#ANY}; a blank locator is rejected.
     */
    public static NaruResource resourceOf(String typeToken, String locator) {
        // The type is parsed before the locator check, but a blank locator still throws whatever
        // the type is.
        NaruResourceType type = parseResourceType(typeToken);
        if (NBlankable.isBlank(locator)) {
            throw new NIllegalArgumentException(NMsg.ofC("a resource locator is required"));
        }
        return NaruResource.of(type == null ? NaruResourceType.ANY : type, locator.trim());
    }

    /**
     * One short line describing a rule (for GUI/CLI display).
     */
    public static String describeRule(NaruPermissionRule r) {
        StringBuilder sb = new StringBuilder();
        // A null id prints as <no-id> and a null effect as ALLOW; other effects print in lower
        // case.
        sb.append(r.id() == null ? "<no-id>" : r.id());
        sb.append(" [").append(r.effect() == null ? "ALLOW" : r.effect().name().toLowerCase()).append("] ");
        sb.append("type=").append(r.resourceType() == null ? "*" : r.resourceType().id());
        sb.append(" patterns=").append(r.patterns().isEmpty() ? "*" : String.join(",", r.patterns()));
        Set<NaruAction> actions = r.actions();
        // A null or empty action set means every action, e.g. "r1 [deny] type=* patterns=*
        // actions=* subjects=* order=0".
        if (actions == null || actions.isEmpty()) {
            sb.append(" actions=*");
        } else {
            List<String> ids = new ArrayList<>();
            for (NaruAction a : actions) {
                ids.add(a.id());
            }
            sb.append(" actions=").append(String.join(",", ids));
        }
        sb.append(" subjects=").append(describeSubjects(r));
        // The kind and source parts appear only when set; a disabled rule gets a "(disabled)"
        // suffix.
        if (r.actorKind() != null) {
            sb.append(" kind=").append(r.actorKind().name().toLowerCase());
        }
        sb.append(" order=").append(r.order());
        if (r.source() != null) {
            sb.append(" source=").append(r.source());
        }
        if (!r.enabled()) {
            sb.append(" (disabled)");
        }
        if (!NBlankable.isBlank(r.description())) {
            sb.append(" -- ").append(r.description());
        }
        return sb.toString();
    }

    private static String describeSubjects(NaruPermissionRule r) {
        // No subjects prints as "*", matching any subject.
        if (r.subjects() == null || r.subjects().isEmpty()) {
            return "*";
        }
        StringBuilder sb = new StringBuilder();
        for (NaruSubject s : r.subjects()) {
            // A comma goes before every subject but the first.
            if (sb.length() > 0) {
                sb.append(',');
            }
            // Each subject prints as its lower-cased type (or "*" when null), plus ":id" when an
            // id is present, e.g. "*:bob".
            sb.append(s.type() == null ? "*" : s.type().name().toLowerCase());
            if (!NBlankable.isBlank(s.id())) {
                sb.append(':').append(s.id());
            }
        }
        return sb.toString();
    }
}
