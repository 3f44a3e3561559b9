// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.time;

import java.time.Duration;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

public final class NDuration {
    private static final Pattern TEXT = Pattern.compile("(\\d+(?:\\.\\d+)?)\\s*(ms|s|sec|secs|seconds?|m|min|mins|minutes?|h|hours?|d|days?)?");
    private final Duration duration;

    private NDuration(Duration duration) {
        this.duration = duration;
    }

    public static NDuration ofMillis(long millis) {
        return new NDuration(Duration.ofMillis(millis));
    }

    public static NDuration ofSeconds(long seconds) {
        return new NDuration(Duration.ofSeconds(seconds));
    }

    public static NDuration ofMinutes(long minutes) {
        return new NDuration(Duration.ofMinutes(minutes));
    }

    /** Parses "90" (seconds), "500ms", "30s", "2m", "1h", "1d" or ISO-8601 "PT30S"; empty when unparsable. */
    public static NOptional<NDuration> of(String text) {
        String t = text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
        Matcher m = TEXT.matcher(t);
        if (m.matches()) {
            String u = m.group(2) == null ? "s" : m.group(2);
            double unit = u.equals("ms") ? 1 : u.startsWith("s") ? 1000 : u.startsWith("m") ? 60_000 : u.startsWith("h") ? 3_600_000 : 86_400_000;
            return NOptional.of(ofMillis(Math.round(Double.parseDouble(m.group(1)) * unit)));
        }
        try {
            return NOptional.of(new NDuration(Duration.parse(t.toUpperCase(Locale.ROOT))));
        } catch (RuntimeException e) {
            return NOptional.ofError(NMsg.ofC("invalid duration '%s'", text));
        }
    }

    public long toMillis() {
        return duration.toMillis();
    }
}
