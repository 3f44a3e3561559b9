// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public final class NArrayElementBuilder {
    private final List<NElement> children = new ArrayList<>();

    private NArrayElementBuilder() {
    }

    public static NArrayElementBuilder of() {
        return new NArrayElementBuilder();
    }

    public NArrayElementBuilder add(NElement value) {
        children.add(value == null ? NElement.ofNull() : value);
        return this;
    }

    public NArrayElement build() {
        return new NArrayElement(new ArrayList<>(children));
    }
}
