package net.obnevex.naru.desktop.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;

import net.obnevex.naru.api.agent.NaruToolCallEvent;

/**
 * The text shapes behind tool cards: a status line with the invoked tool name
 * and its arguments, and the result body, all taken from
 * {@link NaruToolCallEvent}.
 */
public final class ToolCardText {

    /** Rendered argument values longer than this are clipped. */
    public static final int MAX_ARGUMENT_TEXT = 160;

    private ToolCardText() {
    }

    /**
     * The card's status line, one event per block: {@code ▶} STARTED (invoked
     * tool, arguments), {@code ✔} RESULT / {@code ✗} FAILED (settled, with
     * elapsed time when measured), {@code …} PARKED (waiting for an answer).
     * Other kinds render nothing.
     */
    public static String header(NaruToolCallEvent event) {
        if (event == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        // A null kind makes this switch throw NullPointerException.
        switch (event.kind()) {
            case STARTED:
                sb.append("▶ ").append(tool(event)).append(' ').append(arguments(event.arguments())).append('\n');
                break;
            case PARKED:
                sb.append("… ").append(tool(event)).append(" is waiting for an answer\n");
                break;
            case RESULT:
                // Produces e.g. "✔ grep · 1.5 s · 340 chars · call-7". Each part is left out when
                // it is absent.
                sb.append("✔ ").append(tool(event)).append(settled(event)).append('\n');
                break;
            case FAILED:
                sb.append("✗ ").append(tool(event)).append(settled(event)).append('\n');
                break;
            default:
                return "";
        }
        return sb.toString();
    }

    /** The card's body: the event's result when present, null otherwise. */
    public static String cardBody(NaruToolCallEvent event) {
        // Returns null rather than "" when there is no result, so callers must check.
        if (event != null && event.result() != null) {
            return event.result();
        }
        return null;
    }

    /**
     * All arguments collapsed on one line — {@code {path:"a.java",query:"x"}} —
     * so a call card never grows with its payload. A value rendered longer
     * than {@link #MAX_ARGUMENT_TEXT} is clipped with a total-length note.
     */
    public static String arguments(Map<String, Object> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return "{}";
        }
        StringBuilder sb = new StringBuilder("{");
        boolean first = true;
        // Keys follow the map's own iteration order and are written without quotes or escaping.
        for (Map.Entry<String, Object> e : arguments.entrySet()) {
            if (!first) {
                sb.append(',');
            }
            first = false;
            sb.append(e.getKey()).append(':').append(value(e.getValue()));
        }
        sb.append('}');
        return sb.toString();
    }

    /**
     * JSON-like value shapes: strings come out quoted and escaped, numbers and
     * booleans plain, composite values in the same collapsed one-line form.
     */
    private static String value(Object v) {
        if (v == null) {
            return "null";
        }
        if (v instanceof Map<?, ?> map) {
            StringBuilder sb = new StringBuilder("{");
            boolean first = true;
            for (Map.Entry<?, ?> e : map.entrySet()) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                // Nested values are clipped on their own and then again as part of the enclosing
                // value.
                sb.append(e.getKey()).append(':').append(value(e.getValue()));
            }
            sb.append('}');
            String rendered = sb.toString();
            // For composites, the length in the note is the rendered length. For strings, it is
            // the raw length before quoting and escaping.
            return clip(rendered, rendered.length());
        }
        if (v instanceof Collection<?> c) {
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            for (Object o : c) {
                if (!first) {
                    sb.append(',');
                }
                first = false;
                sb.append(value(o));
            }
            sb.append(']');
            String rendered = sb.toString();
            return clip(rendered, rendered.length());
        }
        if (v instanceof Object[] a) {
            // Arrays use Arrays.toString, so their elements come out unquoted, separated by ", ",
            // and are not rendered recursively.
            String rendered = Arrays.toString(a);
            return clip(rendered, rendered.length());
        }
        // Numbers and booleans are never quoted or clipped.
        if (v instanceof Number || v instanceof Boolean) {
            return String.valueOf(v);
        }
        String raw = String.valueOf(v);
        // A 200-char string keeps its first 160 rendered chars, opening quote included, then
        // "…(200 chars)".
        return clip("\"" + quote(raw) + "\"", raw.length());
    }

    /** JSON string escapes — the collapsed line must never break across rows. */
    private static String quote(String s) {
        return s
                .replace("\\", "\\\\")
                .replace("\"", "\\\"")
                .replace("\n", "\\n")
                .replace("\r", "\\r")
                .replace("\t", "\\t");
    }

    private static String clip(String rendered, int valueLength) {
        if (rendered.length() <= MAX_ARGUMENT_TEXT) {
            return rendered;
        }
        return rendered.substring(0, MAX_ARGUMENT_TEXT) + "…(" + valueLength + " chars)";
    }

    private static String tool(NaruToolCallEvent event) {
        String name = event.toolName();
        // A null or blank tool name shows as "(unnamed tool)".
        return (name == null || name.isBlank()) ? "(unnamed tool)" : name;
    }

    private static String settled(NaruToolCallEvent event) {
        StringBuilder sb = new StringBuilder();
        String d = duration(event.durationMillis());
        if (d != null) {
            sb.append(" · ").append(d);
        }
        if (event.result() != null) {
            sb.append(" · ").append(event.result().length()).append(" chars");
        }
        if (event.callId() != null && !event.callId().isBlank()) {
            sb.append(" · ").append(event.callId());
        }
        return sb.toString();
    }

    /** Human elapsed time, null when the duration is negative (not measured). */
    public static String duration(long millis) {
        if (millis < 0L) {
            // Returning null lets settled skip the elapsed part entirely.
            return null;
        }
        if (millis < 1_000L) {
            return millis + " ms";
        }
        // 1530 ms gives "1.5 s". String.format uses the default locale, so the decimal separator
        // may be a comma.
        return String.format("%.1f s", millis / 1_000.0);
    }
}
