/*
 * Computes tab-completion candidates for a command line up to the caret. The text before the caret
 * is tokenized into words, and the last partial word is the token to replace. In the first word,
 * "/" completes directive names from the session registry, merged with matching paths. In later
 * words after a directive, the directive supplies its own argument candidates, and file paths
 * under the working directory are the fallback. The result carries the span [replaceStart,
 * replaceEnd) to overwrite, and an ambiguity flag raised when directive and path candidates are
 * mixed.
 */
package net.obnevex.naru.api.registry;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.cmdline.NArgCompleteCandidate;
import net.obnevex.nuts.cmdline.NArgCompletePosition;
import net.obnevex.nuts.cmdline.NArgCompleteResult;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.io.NPath;

public final class NaruLineCompletion {

    private NaruLineCompletion() {
    }

    /**
     * replaceStart is where the current token begins and replaceEnd is the clamped caret;
     * ambiguous is true only for a first-word "/" token that matched both directives and paths
     * without an exact directive name.
     */
    public record Result(List<Candidate> candidates, String token, int replaceStart, int replaceEnd,
                         boolean ambiguous) {
        public static Result none(String token, int start, int end) {
            return new Result(List.of(), token, start, end, false);
        }

        public boolean isEmpty() {
            return candidates.isEmpty();
        }
    }

    public record Candidate(String insert, String display, Kind kind) {
    }

    public enum Kind {
        DIRECTIVE, SUBCOMMAND, DIRECTIVE_ARGUMENT, FILE, KEYWORD, NONE
    }

    public static Result complete(NaruSession session, String line, int caret) {
        if (session == null || line == null) {
            return new Result(List.of(), "", 0, 0, false);
        }
        // The caret is clamped into [0, line length], so a negative caret completes an empty
        // prefix and an oversized one completes the whole line.
        int pos = Math.max(0, Math.min(caret, line.length()));
        String before = line.substring(0, pos);
        Words w = tokenize(before);
        String token = w.currentToken;
        int start = w.currentStart;
        int wordIndex = w.index;

        // Word index 0 means the caret is still in the first word. An empty first token lists
        // every directive, and a first token without "/" gets no completion at all.
        if (wordIndex == 0) {
            if (token.isEmpty()) {
                return new Result(directives(session, ""), "", start, pos, false);
            }
            // For example, "/he" with a directive "help" and a file "hello.txt" in the working
            // directory yields "/help" and "/hello.txt" and sets ambiguous.
            if (token.startsWith("/")) {
                List<Candidate> commands = directives(session, token.substring(1));
                List<Candidate> files = files(session, token);
                List<Candidate> all = new ArrayList<>();
                boolean exactCommand = commands.stream()
                        .anyMatch(c -> ("/" + token.substring(1)).equalsIgnoreCase(c.insert()));
                // An exact directive name, compared case-insensitively, suppresses the path
                // candidates, so "/help" completes only as the directive.
                if (!exactCommand) {
                    all.addAll(commands);
                    all.addAll(files);
                } else {
                    all.addAll(commands);
                }
                List<Candidate> merged = dedupe(all);
                return new Result(merged, token, start, pos,
                        !commands.isEmpty() && !files.isEmpty() && !exactCommand);
            }
            return Result.none(token, start, pos);
        }

        // Completions past the first word apply only when the line starts with a directive; an
        // unknown directive name still falls through to path completion.
        String head = w.words.isEmpty() ? "" : w.words.get(0);
        if (!head.startsWith("/")) {
            return Result.none(token, start, pos);
        }
        NaruDirective directive = session.registry().findDirective(head.substring(1)).orNull();
        if (directive != null) {
            // The directive sees every earlier word plus the partial token, but only when the
            // token is non-empty, and the position reports the word index, token length and caret.
            List<String> args = new ArrayList<>(w.words);
            if (!token.isEmpty()) {
                args.add(token);
            }
            NArgCompleteResult r = null;
            // A runtime exception from the directive is treated as no candidates, so completion
            // falls back to paths instead of failing.
            try {
                r = directive.resolveCandidates(NCmdLine.of(args),
                        NArgCompletePosition.of(wordIndex, token.length(), pos), session);
            } catch (RuntimeException e) {
                r = null;
            }
            List<Candidate> fromDirective = toCandidates(r);
            if (!fromDirective.isEmpty()) {
                return new Result(fromDirective, token, start, pos, false);
            }
        }
        List<Candidate> files = files(session, token);
        if (!files.isEmpty()) {
            return new Result(files, token, start, pos, false);
        }
        return Result.none(token, start, pos);
    }


    /**
     * Quotes are stripped before path lookup. The first pass treats a leading "/" as relative to
     * the working directory, and only if that finds nothing is the token tried as written.
     */
    private static List<Candidate> files(NaruSession session, String token) {
        if (token.isEmpty()) {
            return List.of();
        }
        String t = token.replace("\"", "").replace("'", "");
        List<Candidate> project = listing(session.workingDir(), t, t.startsWith("/") ? t.substring(1) : t);
        if (!project.isEmpty()) {
            return project;
        }
        return listing(session.workingDir(), t, t);
    }

    /**
     * t is the token as the user typed it and shaped is the path actually looked up. Candidates
     * keep t's form, so inserts stay consistent with what was typed.
     */
    private static List<Candidate> listing(NPath cwd, String t, String shaped) {
        int cut = shaped.lastIndexOf('/');
        String namePart = cut < 0 ? shaped : shaped.substring(cut + 1);
        // For example, shaped "src/ma" splits into the directory "src" and the name part "ma".
        // Math.max keeps a leading "/" as the directory when the only slash is at position 0.
        NPath base = cut < 0 ? cwd : cwd.resolve(shaped.substring(0, Math.max(cut, 1)));
        // The insert prefix is everything typed before the name part; for "src/ma" it is "src/",
        // so inserts look like "src/main/".
        String insertPrefix = t.substring(0, t.length() - namePart.length());
        List<Candidate> out = new ArrayList<>();
        try {
            // An empty name part, as in a token ending in "/", lists every child of the directory.
            if (namePart.isEmpty()) {
                for (NPath child : listChildren(base)) {
                    out.add(candidateFor(child, insertPrefix, child.name()));
                }
            } else {
                // An exact-name entry is added first, and prefix matches are case-insensitive and
                // exclude that exact name, so it is not added twice.
                NPath direct = base.resolve(namePart);
                if (direct.exists()) {
                    out.add(candidateFor(direct, insertPrefix, namePart));
                }
                for (NPath child : listChildren(base)) {
                    String n = child.name();
                    if (n != null && n.toLowerCase(Locale.ROOT).startsWith(namePart.toLowerCase(Locale.ROOT))
                            && !n.equals(namePart)) {
                        out.add(candidateFor(child, insertPrefix, n));
                    }
                }
            }
        } catch (RuntimeException e) {
            return List.of();
        }
        // The final sort is by insert text, case-insensitively, so the directory-first order from
        // listChildren does not carry into the result.
        out.sort(Comparator.comparing(Candidate::insert, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * Directories get a trailing "/" in the insert, so a following completion continues inside
     * them, and " (directory)" in the display.
     */
    private static Candidate candidateFor(NPath p, String insertPrefix, String name) {
        String insert = insertPrefix + name + (p.isDirectory() ? "/" : "");
        return new Candidate(insert, p.isDirectory() ? insert + " (directory)" : insert, Kind.FILE);
    }

    /**
     * A null, missing or non-directory path, or a failure while listing, gives an empty list.
     */
    private static List<NPath> listChildren(NPath dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory()) {
            return List.of();
        }
        List<NPath> out = new ArrayList<>();
        try {
            out.addAll(dir.list());
        } catch (Exception e) {
            return List.of();
        }
        // directories first, then by name
        out.sort(Comparator
                .comparing((NPath p) -> p.isDirectory() ? 0 : 1)
                .thenComparing(p -> String.valueOf(p.name()), String.CASE_INSENSITIVE_ORDER));
        return out;
    }


    /**
     * Matching is a case-insensitive prefix test on the registry's directive names. The display
     * shows only the first line of the description, and a description that throws or is blank
     * shows just "/name".
     */
    private static List<Candidate> directives(NaruSession session, String prefix) {
        Map<String, NaruDirective> all = session.registry().directives();
        List<Candidate> out = new ArrayList<>();
        String p = prefix.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, NaruDirective> e : all.entrySet()) {
            String name = e.getKey();
            if (name.toLowerCase(Locale.ROOT).startsWith(p)) {
                String desc;
                try {
                    desc = e.getValue().getDescription();
                } catch (RuntimeException ex) {
                    desc = null;
                }
                out.add(new Candidate("/" + name,
                        desc == null || desc.isBlank() ? "/" + name
                                : "/" + name + " — " + firstLine(desc),
                        Kind.DIRECTIVE));
            }
        }
        out.sort(Comparator.comparing(Candidate::insert, String.CASE_INSENSITIVE_ORDER));
        return out;
    }

    /**
     * A display that is null falls back to the candidate value, and a null or blank result gives
     * no candidates.
     */
    private static List<Candidate> toCandidates(NArgCompleteResult r) {
        if (r == null || r.isBlank()) {
            return List.of();
        }
        List<Candidate> out = new ArrayList<>();
        for (NArgCompleteCandidate c : r.candidates()) {
            out.add(new Candidate(c.value(), c.display() == null ? c.value() : c.display(),
                    Kind.DIRECTIVE_ARGUMENT));
        }
        return out;
    }

    /**
     * Keeps the first candidate for each insert text and preserves order, so a directive placed
     * before a path with the same insert wins.
     */
    private static List<Candidate> dedupe(List<Candidate> in) {
        LinkedHashSet<String> seen = new LinkedHashSet<>();
        List<Candidate> out = new ArrayList<>();
        for (Candidate c : in) {
            if (seen.add(c.insert())) {
                out.add(c);
            }
        }
        return out;
    }

    private static String firstLine(String s) {
        int i = s.indexOf('\n');
        return (i < 0 ? s : s.substring(0, i)).trim();
    }


    /**
     * Tokenizer output: the completed words before the current one, the partial token under the
     * caret, its start offset, and its word index.
     */
    static final class Words {
        final List<String> words = new ArrayList<>();
        String currentToken = "";
        int currentStart;
        int index;

        Words(List<String> words, String currentToken, int currentStart, int index) {
            this.words.addAll(words);
            this.currentToken = currentToken;
            this.currentStart = currentStart;
            this.index = index;
        }
    }

    // splits on whitespace, keeping quoted parts (with their quotes) inside one word
    static Words tokenize(String beforeCaret) {
        List<String> words = new ArrayList<>();
        List<int[]> spans = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        int start = -1;
        boolean inQuotes = false;
        char quote = 0;
        // Quote characters stay inside the word. For example, "/open \"my fi" gives words
        // ["/open"], token "\"my fi", start 6 and index 1, even though the quote is never closed.
        for (int i = 0; i < beforeCaret.length(); i++) {
            char ch = beforeCaret.charAt(i);
            if (inQuotes) {
                if (ch == quote) {
                    inQuotes = false;
                }
                cur.append(ch);
                continue;
            }
            // An opening quote that begins a word also marks the word's start, so the replacement
            // span covers the quote.
            if (ch == '"' || ch == '\'') {
                if (start < 0) {
                    start = i;
                }
                inQuotes = true;
                quote = ch;
                cur.append(ch);
            } else if (Character.isWhitespace(ch)) {
                // Whitespace closes a pending word; runs of whitespace produce no empty words
                // because the check for a non-empty buffer skips them.
                if (cur.length() > 0) {
                    words.add(cur.toString());
                    spans.add(new int[]{start, i});
                    cur.setLength(0);
                }
                start = -1;
            } else {
                if (start < 0) {
                    start = i;
                }
                cur.append(ch);
            }
        }
        // A pending word means the caret sits inside it, so it becomes the token and its index
        // equals the number of completed words; "/open src/ma" gives token "src/ma", start 6,
        // index 1.
        if (cur.length() > 0) {
            return new Words(words, cur.toString(), start, words.size());
        }
        if (!beforeCaret.isEmpty() && !Character.isWhitespace(beforeCaret.charAt(beforeCaret.length() - 1))) {
            return new Words(words, "", beforeCaret.length(), Math.max(0, words.size() - 1));
        }
        // Trailing whitespace or an empty input means a new empty token starts at the caret. For
        // example, "/open " gives index 1 with token "".
        return new Words(words, "", beforeCaret.length(), words.size());
    }
}
