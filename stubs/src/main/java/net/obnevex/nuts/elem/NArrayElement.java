// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.elem;

import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public final class NArrayElement extends NElement implements Iterable<NElement> {
    private final List<NElement> children;

    NArrayElement(List<NElement> children) {
        this.children = Collections.unmodifiableList(children);
    }

    public List<NElement> children() {
        return children;
    }

    @Override
    public Iterator<NElement> iterator() {
        return children.iterator();
    }
}
