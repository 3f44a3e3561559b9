package net.obnevex.naru.desktop.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Structured representation of an agent "is waiting for input" question.
 *
 * <p>The expected text is a question followed by numbered choice lines:
 * <pre>
 * Do you want to regenerate with a different model?
 * 1. Yes
 * 2. No
 * </pre>
 * The prompt bar renders the question as plain text plus one button per choice.</p>
 *
 * <p>This is a pure value type — parsing happens once, here, and the UI renders the parsed
 * result.</p>
 */
public record InputPrompt(String question, List<String> choices, String trailingHint) {

    /**
     * Parses a raw agent question into a {@code InputPrompt}. Never returns {@code null};
     * an unparseable string just yields a question-only prompt with no choices.
     */
    public static InputPrompt parse(String raw) {
        // Only CRLF pairs are normalized. The outer trim keeps leading and trailing blank lines
        // out of the line scan.
        String text = raw == null ? "" : raw.replace("\r\n", "\n").trim();
        if (text.isEmpty()) {
            return new InputPrompt("", List.of(), null);
        }
        // Split into lines and look for the first "1." line to anchor the choice block.
        String[] lines = text.split("\n");
        int first = -1;
        for (int i = 0; i < lines.length; i++) {
            // The first line reading "1. " with a space anchors the block; "1.Yes" does not count.
            if (numbered(lines[i], 1)) {
                first = i;
                break;
            }
        }
        if (first < 0) {
            // No choice block — treat the whole thing as a plain question.
            return new InputPrompt(text, List.of(), null);
        }
        List<String> choices = new ArrayList<>();
        String hint = null;
        int expect = 1;
        int i = first;
        for (; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.isEmpty()) {
                continue;
            }
            // Numbers must run 1, 2, 3 in order. A skipped number or any non-numbered line ends
            // the block and becomes the hint. Blank lines inside the block are skipped.
            if (numbered(line, expect)) {
                // The choice is the text after the first dot, trimmed: "2. No" gives "No".
                choices.add(line.substring(line.indexOf('.') + 1).trim());
                expect++;
            } else {
                hint = line;
                // Step past the hint line so the trailing scan starts after it.
                i++;
                break;
            }
        }
        // Anything after the block is a trailing hint.
        StringBuilder rest = new StringBuilder();
        for (int k = i; k < lines.length; k++) {
            if (!lines[k].isBlank()) {
                rest.append(lines[k].trim()).append(' ');
            }
        }
        if (rest.length() > 0) {
            hint = ((hint == null ? "" : hint + " ") + rest).trim();
        }
        // Question = everything before the first numbered item, joined and cleaned.
        StringBuilder question = new StringBuilder();
        // The question is every line before the "1." line, each trimmed and joined with spaces.
        for (int k = 0; k < first; k++) {
            if (question.length() > 0) {
                question.append(' ');
            }
            question.append(lines[k].trim());
        }
        return new InputPrompt(question.toString(), List.copyOf(choices), hint);
    }

    private static boolean numbered(String line, int expected) {
        String t = line.trim();
        // matches "N. " at the start where N == expected
        String prefix = expected + ".";
        // For expected 2 the prefix is "2.": "2. No" matches, but "2.", "2.No" and "12. x" do not.
        return t.startsWith(prefix) && t.length() > prefix.length() && t.charAt(prefix.length()) == ' ';
    }

    public boolean hasChoices() {
        return !choices.isEmpty();
    }
}
