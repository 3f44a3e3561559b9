// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.time.Instant;
import net.obnevex.nuts.util.NOptional;

public abstract class NElement {
    NElement() {
    }

    public static NElement ofString(String value) {
        return new NPrimitiveElement(value);
    }

    public static NElement ofNumber(long value) {
        return new NPrimitiveElement(value);
    }

    public static NElement ofNumber(double value) {
        return new NPrimitiveElement(value);
    }

    public static NElement ofBoolean(boolean value) {
        return new NPrimitiveElement(value);
    }

    public static NElement ofInstant(Instant value) {
        return new NPrimitiveElement(value);
    }

    public static NElement ofNull() {
        return new NPrimitiveElement(null);
    }

    public static NObjectElementBuilder ofObjectBuilder() {
        return NObjectElementBuilder.of();
    }

    public static NArrayElementBuilder ofArrayBuilder() {
        return NArrayElementBuilder.of();
    }

    public boolean isNull() {
        return false;
    }

    public boolean isAnyObject() {
        return this instanceof NObjectElement;
    }

    public boolean isAnyArray() {
        return this instanceof NArrayElement;
    }

    public boolean isAnyString() {
        return false;
    }

    public boolean isNamedPair() {
        return this instanceof NPairElement;
    }

    public NOptional<NObjectElement> asObject() {
        return this instanceof NObjectElement o ? NOptional.of(o) : NOptional.ofNamedEmpty("object");
    }

    public NOptional<NArrayElement> asArray() {
        return this instanceof NArrayElement a ? NOptional.of(a) : NOptional.ofNamedEmpty("array");
    }

    public NOptional<NPairElement> asPair() {
        return this instanceof NPairElement p ? NOptional.of(p) : NOptional.ofNamedEmpty("pair");
    }

    public NOptional<String> asStringValue() {
        return NOptional.ofNamedEmpty("string");
    }

    public NOptional<Long> asLongValue() {
        return NOptional.ofNamedEmpty("long");
    }

    public NOptional<Instant> asInstantValue() {
        return NOptional.ofNamedEmpty("instant");
    }

    @Override
    public String toString() {
        return NElementWriter.ofTson().formatPlain(this);
    }
}
