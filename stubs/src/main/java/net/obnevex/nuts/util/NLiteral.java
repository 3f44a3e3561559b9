// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import java.util.Locale;
import net.obnevex.nuts.text.NMsg;

/** A loose value (string, number, boolean...) converted on demand; conversions are empty when they do not apply. */
public final class NLiteral {
    private final Object value;

    private NLiteral(Object value) {
        this.value = value;
    }

    public static NLiteral of(Object value) {
        return new NLiteral(value);
    }

    public NOptional<Long> asLong() {
        if (value instanceof Number n && (n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte)) {
            return NOptional.of(n.longValue());
        }
        NOptional<Double> d = asDouble();
        if (d.isPresent() && d.get() == Math.rint(d.get()) && Math.abs(d.get()) < 9.0e18) {
            return NOptional.of(d.get().longValue());
        }
        return NOptional.ofError(NMsg.ofC("not a long: %s", value));
    }

    private NOptional<Double> asDouble() {
        if (value instanceof Number n) {
            return NOptional.of(n.doubleValue());
        }
        try {
            return NOptional.of(Double.parseDouble(String.valueOf(value).trim()));
        } catch (RuntimeException e) {
            return NOptional.ofError(NMsg.ofC("not a number: %s", value));
        }
    }

    public NOptional<Boolean> asBoolean() {
        if (value instanceof Boolean b) {
            return NOptional.of(b);
        }
        switch (String.valueOf(value).trim().toLowerCase(Locale.ROOT)) {
            case "true", "yes", "on", "y", "1" -> { return NOptional.of(true); }
            case "false", "no", "off", "n", "0" -> { return NOptional.of(false); }
            default -> { return NOptional.ofError(NMsg.ofC("not a boolean: %s", value)); }
        }
    }
}
