package net.obnevex.naru.desktop.util;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruSubject;

/**
 * Text shapes for permissions display: spotting a denial in transcript text,
 * pulling the rule id that decided it, and a compact one-line description of
 * a rule.
 */
public final class PermissionsText {

    /** The marker a runtime denial carries in transcript text. */
    public static final String DENIAL_PREFIX = "ERROR: permission denied:";

    private static final String MATCHED = "matched rule:";

    private PermissionsText() {
    }

    /** True when the text contains a denial report. */
    public static boolean isDenial(String text) {
        return text != null && text.contains(DENIAL_PREFIX);
    }

    /**
     * The id following "matched rule:" in a denial, or {@code null} when the
     * marker is missing, the id is empty or it is {@code <default>}.
     */
    public static String matchedRuleId(String text) {
        if (text == null) {
            return null;
        }
        // Only the first "matched rule:" in the text is read.
        int at = text.indexOf(MATCHED);
        if (at < 0) {
            return null;
        }
        String rest = text.substring(at + MATCHED.length());
        int start = 0;
        // Only spaces and tabs are skipped before the id.
        while (start < rest.length() && (rest.charAt(start) == ' ' || rest.charAt(start) == '\t')) {
            start++;
        }
        int end = rest.length();
        for (int i = start; i < rest.length(); i++) {
            char c = rest.charAt(i);
            // The id ends at a space, '(' or line break: "matched rule:  r-12 (deny)" gives
            // "r-12". A tab inside the id does not end it.
            if (c == ' ' || c == '(' || c == '\n' || c == '\r') {
                end = i;
                break;
            }
        }
        String id = rest.substring(start, end).trim();
        // "<default>" is reported like a missing rule, so callers get null for both.
        return (id.isEmpty() || "<default>".equals(id)) ? null : id;
    }

    /**
     * One-line description:
     * {@code EFFECT (off) kind actions resourceType patterns for subjects  [source]}.
     */
    public static String describe(NaruPermissionRule r) {
        StringBuilder sb = new StringBuilder();
        // A null effect prints "?" and does not throw.
        sb.append(r.effect() == null ? "?" : r.effect().name());
        if (!r.enabled()) {
            sb.append(" (off)");
        }
        sb.append(' ').append(kind(r));
        sb.append(' ').append(actions(r));
        sb.append(' ').append(r.resourceType() == null ? "*" : r.resourceType().id());
        sb.append(' ').append(patterns(r));
        String subjects = subjects(r);
        // The " for" clause is left out entirely when the rule lists no subjects.
        if (!subjects.isEmpty()) {
            sb.append(" for ").append(subjects);
        }
        if (r.source() != null && !r.source().isBlank()) {
            // Two spaces set the source apart from the rest of the line.
            sb.append("  [").append(r.source()).append(']');
        }
        return sb.toString();
    }

    private static String kind(NaruPermissionRule r) {
        // A null actor kind reads "anyone".
        return r.actorKind() == null ? "anyone" : r.actorKind().name().toLowerCase();
    }

    private static String actions(NaruPermissionRule r) {
        List<String> ids = new ArrayList<>();
        for (NaruAction a : r.actions()) {
            ids.add(a.id());
        }
        return ids.isEmpty() ? "*" : String.join(",", ids);
    }

    private static String patterns(NaruPermissionRule r) {
        List<String> p = r.patterns();
        if (p.isEmpty()) {
            return "*";
        }
        // Up to two patterns are listed in full. More are collapsed: ["a","b","c"] becomes "a,+2".
        if (p.size() <= 2) {
            return String.join(",", p);
        }
        return p.get(0) + ",+" + (p.size() - 1);
    }

    private static String subjects(NaruPermissionRule r) {
        List<String> s = new ArrayList<>();
        for (NaruSubject x : r.subjects()) {
            // "*", "agent", "user:alice": the form /permission and the rule editor read.
            s.add(x.toString());
        }
        return String.join(",", s);
    }
}
