// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.util.ArrayList;
import java.util.List;

public final class NObjectElementBuilder {
    private final List<NElement> children = new ArrayList<>();

    private NObjectElementBuilder() {
    }

    public static NObjectElementBuilder of() {
        return new NObjectElementBuilder();
    }

    public NObjectElementBuilder set(String key, NElement value) {
        NPairElement p = new NPairElement(NElement.ofString(key), value);
        for (int i = 0; i < children.size(); i++) {
            if (children.get(i) instanceof NPairElement q && key.equals(q.key().asStringValue().orNull())) {
                children.set(i, p);
                return this;
            }
        }
        children.add(p);
        return this;
    }

    public NObjectElementBuilder set(String key, String value) {
        return set(key, NElement.ofString(value));
    }

    public NObjectElementBuilder set(String key, long value) {
        return set(key, NElement.ofNumber(value));
    }

    public NObjectElementBuilder set(String key, boolean value) {
        return set(key, NElement.ofBoolean(value));
    }

    public NObjectElementBuilder add(NPairElement pair) {
        children.add(pair);
        return this;
    }

    public NObjectElement build() {
        return new NObjectElement(new ArrayList<>(children));
    }
}
