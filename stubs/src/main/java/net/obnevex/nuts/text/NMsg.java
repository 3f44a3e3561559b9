// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.text;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class NMsg {
    private static final Pattern SPEC = Pattern.compile("%(\\d+\\$)?[-#+ 0,(]*\\d*(\\.\\d+)?[a-zA-Z%]");
    private final String format;
    private final Object[] args;
    private final String style;
    private final String level;

    private NMsg(String format, Object[] args, String style, String level) {
        this.format = format == null ? "" : format;
        this.args = args == null ? new Object[0] : args;
        this.style = style;
        this.level = level;
    }

    public static NMsg ofC(String format, Object... args) {
        return new NMsg(format, args, null, null);
    }

    public static NMsg ofP(String text) {
        return new NMsg(text, null, "plain", null);
    }

    public static NMsg ofNtf(String text) {
        return new NMsg(text, null, "ntf", null);
    }

    public static NMsg ofStyledPrimary1(String text) { return new NMsg(text, null, "primary1", null); }
    public static NMsg ofStyledPrimary2(String text) { return new NMsg(text, null, "primary2", null); }
    public static NMsg ofStyledPrimary3(String text) { return new NMsg(text, null, "primary3", null); }
    public static NMsg ofStyledPale(String text) { return new NMsg(text, null, "pale", null); }
    public static NMsg ofStyledNumber(String text) { return new NMsg(text, null, "number", null); }
    public static NMsg ofStyledSuccess(String text) { return new NMsg(text, null, "success", null); }
    public static NMsg ofStyledWarn(String text) { return new NMsg(text, null, "warn", null); }
    public static NMsg ofStyledError(String text) { return new NMsg(text, null, "error", null); }

    public NMsg asError() {
        return new NMsg(format, args, style, "error");
    }

    public NMsg asWarning() {
        return new NMsg(format, args, style, "warning");
    }

    @Override
    public String toString() {
        if (style != null) {
            return format;
        }
        StringBuilder sb = new StringBuilder();
        Matcher m = SPEC.matcher(format);
        int last = 0;
        int next = 0;
        while (m.find()) {
            sb.append(format, last, m.start());
            last = m.end();
            String spec = m.group();
            char c = spec.charAt(spec.length() - 1);
            if (c == '%') {
                sb.append('%');
            } else if (c == 'n') {
                sb.append(System.lineSeparator());
            } else if (m.group(1) == null && next >= args.length) {
                sb.append(spec);
            } else {
                Object a = m.group(1) != null ? argAt(Integer.parseInt(m.group(1).substring(0, m.group(1).length() - 1)) - 1) : args[next++];
                try {
                    sb.append(c == 's' && spec.length() == 2 ? String.valueOf(a) : String.format(Locale.ROOT, spec, a));
                } catch (RuntimeException e) {
                    sb.append(a);
                }
            }
        }
        return sb.append(format.substring(last)).toString();
    }

    private Object argAt(int i) {
        return i >= 0 && i < args.length ? args[i] : null;
    }
}
