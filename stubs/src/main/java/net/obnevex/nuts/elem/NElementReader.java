// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

/** Reads JSON and the relaxed TSON form (bare keys and words, optional commas, comments). */
public final class NElementReader {
    private String s;
    private int i;

    private NElementReader() {
    }

    public static NElementReader ofJson() {
        return new NElementReader();
    }

    public static NElementReader ofTson() {
        return new NElementReader();
    }

    public NElement read(NPath file) {
        try {
            return read(Files.readString(Path.of(file.toString())));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public synchronized NElement read(String text) {
        s = text == null ? "" : text;
        i = 0;
        ws();
        if (i >= s.length()) {
            return NElement.ofNull();
        }
        NElement e = value();
        ws();
        if (i < s.length()) {
            throw fail("unexpected trailing content");
        }
        return e;
    }

    private NElement value() {
        char c = s.charAt(i);
        if (c == '{' || c == '[') {
            i++;
            char close = c == '{' ? '}' : ']';
            List<NElement> children = new ArrayList<>();
            while (true) {
                ws();
                if (i >= s.length()) {
                    throw fail("missing '" + close + "'");
                }
                if (s.charAt(i) == close) {
                    i++;
                    return c == '{' ? new NObjectElement(children) : new NArrayElement(children);
                }
                if (c == '{') {
                    NElement key = s.charAt(i) == '"' || s.charAt(i) == '\'' ? NElement.ofString(quoted()) : NElement.ofString(bare(true));
                    ws();
                    if (i >= s.length() || s.charAt(i) != ':') {
                        throw fail("expected ':'");
                    }
                    i++;
                    ws();
                    children.add(new NPairElement(key, value()));
                } else {
                    children.add(value());
                }
                ws();
                if (i < s.length() && s.charAt(i) == ',') {
                    i++;
                }
            }
        }
        if (c == '"' || c == '\'') {
            return NElement.ofString(quoted());
        }
        String w = bare(false);
        switch (w) {
            case "true", "false" -> { return NElement.ofBoolean(Boolean.parseBoolean(w)); }
            case "null" -> { return NElement.ofNull(); }
            default -> { }
        }
        if (w.matches("[-+]?\\d+")) {
            try {
                return NElement.ofNumber(Long.parseLong(w));
            } catch (NumberFormatException e) {
                return NElement.ofNumber(Double.parseDouble(w));
            }
        }
        if (w.matches("[-+]?(\\d+\\.?\\d*|\\.\\d+)([eE][-+]?\\d+)?")) {
            return NElement.ofNumber(Double.parseDouble(w));
        }
        return NElement.ofString(w);
    }

    private String bare(boolean key) {
        int start = i;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c) || ",{}[]\"'".indexOf(c) >= 0 || (key && c == ':')) {
                break;
            }
            i++;
        }
        if (i == start) {
            throw fail("unexpected character");
        }
        return s.substring(start, i);
    }

    private String quoted() {
        char q = s.charAt(i++);
        StringBuilder sb = new StringBuilder();
        while (i < s.length()) {
            char c = s.charAt(i++);
            if (c == q) {
                return sb.toString();
            }
            if (c == '\\' && i < s.length()) {
                char e = s.charAt(i++);
                switch (e) {
                    case 'n' -> sb.append('\n');
                    case 'r' -> sb.append('\r');
                    case 't' -> sb.append('\t');
                    case 'b' -> sb.append('\b');
                    case 'f' -> sb.append('\f');
                    case 'u' -> {
                        sb.append((char) Integer.parseInt(s.substring(i, Math.min(i + 4, s.length())), 16));
                        i += 4;
                    }
                    default -> sb.append(e);
                }
            } else {
                sb.append(c);
            }
        }
        throw fail("unterminated string");
    }

    private void ws() {
        while (i < s.length()) {
            char c = s.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (s.startsWith("//", i)) {
                int e = s.indexOf('\n', i);
                i = e < 0 ? s.length() : e + 1;
            } else if (s.startsWith("/*", i)) {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? s.length() : e + 2;
            } else {
                break;
            }
        }
    }

    private NIllegalArgumentException fail(String what) {
        return new NIllegalArgumentException(NMsg.ofC("invalid element text at offset %s: %s", i, what));
    }
}
