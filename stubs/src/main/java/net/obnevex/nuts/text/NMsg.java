// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.text;

/** A message: a format with %s and %% placeholders and its arguments, or a literal text (args null). */
public final class NMsg {
    private final String format;
    private final Object[] args;

    private NMsg(String format, Object[] args) {
        this.format = format == null ? "" : format;
        this.args = args;
    }

    public static NMsg ofC(String format, Object... args) {
        return new NMsg(format, args == null ? new Object[0] : args);
    }

    public static NMsg ofP(String text) {
        return new NMsg(text, null);
    }

    public static NMsg ofNtf(String text) {
        return new NMsg(text, null);
    }

    public static NMsg ofStyledPrimary1(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledPrimary2(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledPrimary3(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledPale(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledNumber(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledSuccess(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledWarn(String text) { return new NMsg(text, null); }
    public static NMsg ofStyledError(String text) { return new NMsg(text, null); }

    /** Levels and styles are not rendered here, so the message stays as it is. */
    public NMsg asError() {
        return this;
    }

    public NMsg asWarning() {
        return this;
    }

    @Override
    public String toString() {
        if (args == null) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        int next = 0;
        for (int i = 0; i < format.length(); i++) {
            char c = format.charAt(i);
            char d = i + 1 < format.length() ? format.charAt(i + 1) : 0;
            if (c == '%' && d == '%') {
                sb.append('%');
                i++;
            } else if (c == '%' && d == 's' && next < args.length) {
                sb.append(args[next++]);
                i++;
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }
}
