package net.obnevex.naru.desktop.render;

import java.util.ArrayList;
import java.util.List;

/**
 * A small markdown subset -> HTML snippet for Swing's {@code HTMLEditorKit}.
 *
 * <p>Handles fenced code, headings, horizontal rules, bullet/numbered lists,
 * blank-line separation, block quotes, {@code **bold**} / {@code *italic*},
 * inline {@code `code`}, and {@code [text](url)} (shown as text plus the
 * target). Everything else passes through as escaped text.</p>
 */
public final class MarkdownHtml {

    /**
     * Static helpers only; there is nothing to instantiate.
     */
    private MarkdownHtml() {
    }

    /** Renders {@code markdown} to an HTML snippet (the caller wraps it).
        HTML-escapes raw text, so model output cannot inject markup. Lists
        render as {@code <ul>} / {@code <ol>}. */
    public static String toHtml(String markdown) {
        // Null and empty input both give an empty snippet rather than an empty paragraph.
        if (markdown == null || markdown.isEmpty()) {
            return "";
        }
        StringBuilder out = new StringBuilder();
        List<String> lines = splitLines(markdown);
        int i = 0;
        // While inList is true, listKind holds the tag ("ul" or "ol") that must close the open
        // list. Every non-item branch closes it before writing its own output.
        boolean inList = false;
        String listKind = null;
        while (i < lines.size()) {
            String line = lines.get(i);
            if (line.startsWith("```") || line.startsWith("~~~")) {
                if (inList) {
                    out.append("</").append(listKind).append(">");
                    inList = false;
                }
                // The closing fence must start with the same three characters, so a ~~~ line
                // inside a ``` block stays code. An unclosed fence runs to the end of the input.
                String fence = line.substring(0, 3);
                StringBuilder code = new StringBuilder();
                i++;
                while (i < lines.size() && !lines.get(i).startsWith(fence)) {
                    // The newline is re-added so the pre element keeps the original line breaks.
                    code.append(lines.get(i)).append('\n');
                    i++;
                }
                if (i < lines.size()) {
                    i++; // closing fence
                }
                out.append("<pre>").append(escape(code.toString()))
                    .append("</pre>");
                continue;
            }
            String trimmed = line.trim();
            if (trimmed.isEmpty()) {
                if (inList) {
                    out.append("</").append(listKind).append(">");
                    inList = false;
                }
                i++;
                continue;
            }
            // The whole trimmed line must be one marker character repeated at least three times.
            // "- - -" fails this and "* * *" becomes a list item instead.
            if (trimmed.matches("(-{3,}|\\*{3,}|_{3,})")) {
                if (inList) {
                    out.append("</").append(listKind).append(">");
                    inList = false;
                }
                out.append("<hr>");
                i++;
                continue;
            }
            // Seven or more leading hashes give -1, so "####### x" renders as a plain paragraph.
            int heading = headingLevel(trimmed);
            if (heading > 0) {
                if (inList) {
                    out.append("</").append(listKind).append(">");
                    inList = false;
                }
                out.append("<b style=\"font-size:")
                    .append(switch (heading) {
                        case 1 -> "1.35em";
                        case 2 -> "1.2em";
                        case 3 -> "1.1em";
                        default -> "1.0em";
                    }).append("\">")
                    .append(inline(trimmed.substring(heading).trim()))
                    .append("</b><br>");
                i++;
                continue;
            }
            String bullet = bulletOf(trimmed);
            if (bullet != null) {
                // The list tag is chosen by the first item only. A later item of the other kind
                // joins the already open list.
                String kind = Character.isDigit(bullet.charAt(0))
                    ? "ol" : "ul";
                if (!inList) {
                    out.append("<").append(kind).append(" style=\"margin:2px 0 2px 14px;padding:0\">");
                    inList = true;
                    listKind = kind;
                }
                // Skips past the marker, e.g. "12. item" gives bullet "12." and rest "item".
                String rest = trimmed
                    .substring(trimmed.indexOf(bullet) + bullet.length()).trim();
                out.append("<li>").append(inline(rest)).append("</li>");
                i++;
                continue;
            }
            if (trimmed.startsWith(">")) {
                if (inList) {
                    out.append("</").append(listKind).append(">");
                    inList = false;
                }
                out.append("<i>&nbsp;&nbsp;")
                    .append(inline(trimmed.substring(1).trim()))
                    .append("</i><br>");
                i++;
                continue;
            }
            if (inList) {
                out.append("</").append(listKind).append(">");
                inList = false;
            }
            out.append(inline(trimmed)).append("<br>");
            i++;
        }
        if (inList) {
            out.append("</").append(listKind).append(">");
        }
        return out.toString();
    }

    /** {@code #} … {@code ######} heading level, or {@code -1} when the line is
        not a heading. */
    private static int headingLevel(String trimmed) {
        int n = 0;
        while (n < 6 && n < trimmed.length() && trimmed.charAt(n) == '#') {
            n++;
        }
        // A space must follow the hashes, so "#tag" and a bare "###" are not headings.
        return n > 0 && n < trimmed.length()
            && trimmed.charAt(n) == ' ' ? n : -1;
    }

    /** The list marker ({@code -}, {@code *}, {@code +}, or {@code N.}) the
        line starts with, or {@code null} when it is not a list item. */
    private static String bulletOf(String trimmed) {
        if (trimmed.startsWith("- ") || trimmed.startsWith("* ")
                || trimmed.startsWith("+ ")) {
            return trimmed.substring(0, 1);
        }
        int dot = trimmed.indexOf('.');
        // Allows one to three digits before the dot: "999. x" is an item, while "1234. x" and
        // "1.5" are not.
        if (dot > 0 && dot <= 3 && trimmed.length() > dot + 1
                && trimmed.charAt(dot + 1) == ' ') {
            String num = trimmed.substring(0, dot);
            if (num.chars().allMatch(Character::isDigit)) {
                return num + ".";
            }
        }
        return null;
    }

    /** Inline spans: {@code `code`} across backticks; {@code [label](url)} as an
        underlined label followed by its target; {@code **bold**} /
        {@code __bold__} and {@code *italic*} / {@code _italic_}, nested — the
        emphasis content is itself inline-rendered. Everything else escaped. */
    private static String inline(String s) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c == '`') {
                // A backtick with no closing partner gives -1, and falls through to be escaped as
                // a literal character.
                int end = s.indexOf('`', i + 1);
                if (end > i) {
                    out.append("<tt><b>")
                        .append(escape(s.substring(i + 1, end)))
                        .append("</b></tt>");
                    i = end + 1;
                    continue;
                }
            }
            // An underscore inside a word (tiny-Q4_K_M, snake_case) is no emphasis marker.
            if (c == '*' || c == '_' && (i == 0 || !Character.isLetterOrDigit(s.charAt(i - 1)))) {
                int run = 1;
                while (i + run < s.length() && s.charAt(i + run) == c) {
                    run++;
                }
                if (run >= 2) { // **bold** / __bold__
                    // "**a**" gives run 2 and end 3, so the content is "a" and scanning resumes at
                    // index 5. The closer takes at most as many markers as the opening run: "***a** b"
                    // keeps " b", and "***a***" leaves no marker behind.
                    int end = s.indexOf("" + c + c, i + run);
                    if (end > i) {
                        out.append("<b>")
                            .append(inline(s.substring(i + run, end)))
                            .append("</b>");
                        int close = 2;
                        while (close < run && end + close < s.length() && s.charAt(end + close) == c) {
                            close++;
                        }
                        i = end + close;
                        continue;
                    }
                }
                if (run == 1) { // *italic* / _italic_
                    int end = s.indexOf(c, i + 1);
                    // Empty emphasis such as "__" or "* *" around nothing is not italic; the
                    // marker is written literally instead.
                    if (end > i + 1) {
                        out.append("<i>")
                            .append(inline(s.substring(i + 1, end)))
                            .append("</i>");
                        i = end + 1;
                        continue;
                    }
                }
                // An unclosed marker run stays literal; skip the whole run.
                out.append(escape(c == '*' ? "*".repeat(run) : "_".repeat(run)));
                i += run;
                continue;
            }
            if (c == '[') {
                int mid = s.indexOf(']', i);
                if (mid > i && mid + 1 < s.length()
                        && s.charAt(mid + 1) == '(') {
                    int endUrl = s.indexOf(')', mid + 2);
                    // The label is only escaped, not inline-rendered, so emphasis markers inside
                    // it show literally. Without a closing parenthesis the '[' is written as text.
                    if (endUrl > mid) {
                        String label = s.substring(i + 1, mid);
                        String url = s.substring(mid + 2, endUrl);
                        out.append("<u>").append(escape(label)).append("</u>");
                        // Plain (outside the <u>) so the url reads unmarked.
                        out.append(" <font size=-2>(").append(escape(url))
                            .append(")</font>");
                        i = endUrl + 1;
                        continue;
                    }
                }
            }
            out.append(escape(String.valueOf(c)));
            i++;
        }
        return out.toString();
    }

    private static String escape(String s) {
        // '&' is replaced first so the entities produced for '<' and '>' are not escaped a second
        // time.
        return s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;");
    }

    /** Splits on {@code \n} keeping a trailing empty line as a line (so a final
        newline does not drop a blank line). */
    private static List<String> splitLines(String s) {
        List<String> out = new ArrayList<>();
        int start = 0;
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) == '\n') {
                out.add(s.substring(start, i));
                start = i + 1;
            }
        }
        // The text after the last newline is always added, so "a\n" yields ["a", ""] and "" yields
        // [""].
        out.add(s.substring(start));
        return out;
    }
}
