// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.List;
import net.obnevex.nuts.io.NPath;

public final class NElementWriter {
    private final boolean json;
    private boolean pretty;

    private NElementWriter(boolean json) {
        this.json = json;
    }

    public static NElementWriter ofJson() {
        return new NElementWriter(true);
    }

    public static NElementWriter ofTson() {
        return new NElementWriter(false);
    }

    public NElementWriter ntf(boolean ntf) {
        return this;
    }

    public NElementWriter formatter(NElementFormatterStyle style) {
        pretty = style == NElementFormatterStyle.PRETTY;
        return this;
    }

    public String formatPlain(NElement element) {
        StringBuilder sb = new StringBuilder();
        write(sb, element == null ? NElement.ofNull() : element, 0);
        return sb.toString();
    }

    public void write(NElement element, NPath file) {
        try {
            Files.writeString(Path.of(file.toString()), formatPlain(element) + "\n");
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private void write(StringBuilder sb, NElement e, int depth) {
        if (e instanceof NObjectElement o) {
            block(sb, '{', '}', o.children(), depth);
        } else if (e instanceof NArrayElement a) {
            block(sb, '[', ']', a.children(), depth);
        } else if (e instanceof NPairElement p) {
            Object k = p.key() instanceof NPrimitiveElement kp ? kp.value : null;
            if (k instanceof String s && !json && s.matches("[A-Za-z_$][A-Za-z0-9_$.-]*")) {
                sb.append(s);
            } else {
                write(sb, p.key(), depth);
            }
            sb.append(pretty ? ": " : ":");
            write(sb, p.value(), depth);
        } else {
            Object v = ((NPrimitiveElement) e).value;
            if (v instanceof String || v instanceof Instant) {
                quote(sb, v.toString());
            } else if (v instanceof Double d && (d.isNaN() || d.isInfinite())) {
                sb.append("null");
            } else {
                sb.append(v);
            }
        }
    }

    private void block(StringBuilder sb, char open, char close, List<NElement> children, int depth) {
        sb.append(open);
        for (int i = 0; i < children.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            if (pretty) {
                sb.append('\n').append("  ".repeat(depth + 1));
            }
            write(sb, children.get(i), depth + 1);
        }
        if (pretty && !children.isEmpty()) {
            sb.append('\n').append("  ".repeat(depth));
        }
        sb.append(close);
    }

    private static void quote(StringBuilder sb, String s) {
        sb.append('"');
        for (char c : s.toCharArray()) {
            switch (c) {
                case '"' -> sb.append("\\\"");
                case '\\' -> sb.append("\\\\");
                case '\n' -> sb.append("\\n");
                case '\r' -> sb.append("\\r");
                case '\t' -> sb.append("\\t");
                default -> {
                    if (c < 0x20) {
                        sb.append(String.format("\\u%04x", (int) c));
                    } else {
                        sb.append(c);
                    }
                }
            }
        }
        sb.append('"');
    }
}
