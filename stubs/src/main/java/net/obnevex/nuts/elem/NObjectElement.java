// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.time.Instant;
import java.util.Collections;
import java.util.List;
import net.obnevex.nuts.util.NOptional;

public final class NObjectElement extends NElement {
    private final List<NElement> children;

    NObjectElement(List<NElement> children) {
        this.children = Collections.unmodifiableList(children);
    }

    public List<NElement> children() {
        return children;
    }

    public NOptional<NElement> get(String key) {
        for (NElement c : children) {
            if (c instanceof NPairElement p && key.equals(p.key().asStringValue().orNull())) {
                return NOptional.of(p.value());
            }
        }
        return NOptional.ofNamedEmpty(key);
    }

    public NOptional<String> getStringValue(String key) {
        return get(key).flatMap(NElement::asStringValue);
    }

    public NOptional<Long> getLongValue(String key) {
        return get(key).flatMap(NElement::asLongValue);
    }

    public NOptional<Instant> getInstantValue(String key) {
        return get(key).flatMap(NElement::asInstantValue);
    }

    public NOptional<NArrayElement> getArray(String key) {
        return get(key).flatMap(NElement::asArray);
    }
}
