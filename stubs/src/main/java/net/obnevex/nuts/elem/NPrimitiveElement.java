// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.time.Instant;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NOptional;

final class NPrimitiveElement extends NElement {
    final Object value;

    NPrimitiveElement(Object value) {
        this.value = value;
    }

    @Override
    public boolean isNull() {
        return value == null;
    }

    @Override
    public boolean isAnyString() {
        return value instanceof String;
    }

    @Override
    public NOptional<String> asStringValue() {
        return value instanceof String || value instanceof Instant ? NOptional.of(value.toString()) : super.asStringValue();
    }

    @Override
    public NOptional<Long> asLongValue() {
        return value == null ? super.asLongValue() : NLiteral.of(value).asLong();
    }

    @Override
    public NOptional<Instant> asInstantValue() {
        if (value instanceof Instant i) {
            return NOptional.of(i);
        }
        try {
            return NOptional.of(Instant.parse(String.valueOf(value)));
        } catch (RuntimeException e) {
            return super.asInstantValue();
        }
    }
}
