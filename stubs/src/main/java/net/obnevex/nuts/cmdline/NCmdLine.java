// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.cmdline;

import java.util.ArrayList;
import java.util.List;
import net.obnevex.nuts.util.NOptional;

/** A cursor over argument words. */
public final class NCmdLine {
    private final List<String> words;
    private int index;

    private NCmdLine(List<String> words) {
        this.words = new ArrayList<>(words);
    }

    public static NCmdLine of(List<String> words) {
        return new NCmdLine(words == null ? List.of() : words);
    }

    /** Splits a command line at blanks; single or double quotes group words and a backslash escapes one char. */
    public static NCmdLine parse(String line) {
        List<String> out = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        boolean inWord = false;
        char quote = 0;
        String s = line == null ? "" : line;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '\\' && i + 1 < s.length() && quote != '\'') {
                sb.append(s.charAt(++i));
                inWord = true;
            } else if (quote != 0) {
                if (c == quote) {
                    quote = 0;
                } else {
                    sb.append(c);
                }
            } else if (c == '"' || c == '\'') {
                quote = c;
                inWord = true;
            } else if (Character.isWhitespace(c)) {
                if (inWord) {
                    out.add(sb.toString());
                    sb.setLength(0);
                    inWord = false;
                }
            } else {
                sb.append(c);
                inWord = true;
            }
        }
        if (inWord) {
            out.add(sb.toString());
        }
        return new NCmdLine(out);
    }

    public boolean isEmpty() {
        return index >= words.size();
    }

    public boolean hasNext() {
        return !isEmpty();
    }

    public NOptional<NArg> peek() {
        return isEmpty() ? NOptional.ofNamedEmpty("argument") : NOptional.of(NArg.of(words.get(index)));
    }

    public NOptional<NArg> next() {
        NOptional<NArg> a = peek();
        if (a.isPresent()) {
            index++;
        }
        return a;
    }
}
