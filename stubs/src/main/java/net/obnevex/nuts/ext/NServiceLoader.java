// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.ext;

import java.util.ArrayList;
import java.util.List;
import java.util.ServiceLoader;

/** java.util.ServiceLoader over a given class loader; the context arguments are unused. */
public final class NServiceLoader<T> {
    private final Class<T> type;
    private final ClassLoader classLoader;

    private NServiceLoader(Class<T> type, ClassLoader classLoader) {
        this.type = type;
        this.classLoader = classLoader;
    }

    public static <T> NServiceLoader<T> of(Class<T> type, Object context, ClassLoader classLoader) {
        return new NServiceLoader<>(type, classLoader);
    }

    public List<T> loadAll(Object context) {
        List<T> all = new ArrayList<>();
        ServiceLoader.load(type, classLoader).forEach(all::add);
        return all;
    }
}
