// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

public final class NPairElement extends NElement {
    private final NElement key;
    private final NElement value;

    NPairElement(NElement key, NElement value) {
        this.key = key;
        this.value = value == null ? NElement.ofNull() : value;
    }

    public NElement key() {
        return key;
    }

    public NElement value() {
        return value;
    }
}
