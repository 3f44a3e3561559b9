package net.obnevex.naru.desktop.util;

/**
 * Flattens naru message formatting for plain-text display:
 * {@code ##{STYLE:payload}##} directives keep their payload and lose the
 * markup, other {@code ##{...}##} directives keep their inner text,
 * unterminated directives pass through untouched.
 */
public final class MsgText {

    private MsgText() {
    }

    public static String plain(String raw) {
        // No '#' means no directive can occur, so the same instance comes back.
        if (raw == null || raw.indexOf('#') < 0) {
            return raw;
        }
        // Created only at the first complete directive, so text without one is returned unchanged
        // as the same instance.
        StringBuilder sb = null;
        int i = 0, n = raw.length();
        while (i < n) {
            if (raw.charAt(i) == '#' && i + 1 < n && raw.charAt(i + 1) == '#'
                    && i + 2 < n && raw.charAt(i + 2) == '{') {
                // close is the brace that matches the '{' at i+2. end is the next "##" after it.
                // Text between them is dropped: "##{bold:hi}x##" gives "hi".
                int close = closing(raw, i + 2, '{', '}');
                int end = (close < 0) ? -1 : raw.indexOf("##", close + 1);
                // close is at least 2 whenever found, so end > 0 means a terminator exists. An
                // unterminated directive falls through and is copied one char at a time.
                if (end > 0) {
                    if (sb == null) {
                        sb = new StringBuilder(n);
                        sb.append(raw, 0, i);
                    }
                    sb.append(inner(raw.substring(i + 3, close)));
                    i = end + 2;
                    continue;
                }
            }
            if (sb != null) {
                sb.append(raw.charAt(i));
            }
            i++;
        }
        return sb == null ? raw : sb.toString();
    }

    /** {@code STYLE:payload} keeps its payload; anything else is returned as is. */
    private static String inner(String body) {
        int colon = body.indexOf(':');
        // The colon must be neither first nor last: "##{x:}##" keeps "x:".
        if (colon > 0 && colon < body.length() - 1 && isStyleName(body.substring(0, colon))) {
            return body.substring(colon + 1);
        }
        return body;
    }

    private static boolean isStyleName(String s) {
        if (s.isEmpty() || s.length() > 24) {
            return false;
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (!((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == '-' || c == '_' || c == '.')) {
                return false;
            }
        }
        return true;
    }

    /** Index of {@code close} matching {@code open} (depth-aware) at {@code from} (which holds {@code open}). */
    private static int closing(String s, int from, char open, char close) {
        if (s.charAt(from) != open) {
            return -1;
        }
        int depth = 0;
        // Nested braces are counted, so "##{a{b}c}##" yields the whole "a{b}c".
        for (int i = from; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == open) {
                depth++;
            } else if (c == close && --depth == 0) {
                return i;
            }
        }
        return -1;
    }
}
