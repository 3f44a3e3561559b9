// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.ext;

import java.util.ServiceLoader;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/** Component lookup over java.util.ServiceLoader (META-INF/services) with the context class loader. */
public final class NExtensions {
    private static final NExtensions INSTANCE = new NExtensions();

    private NExtensions() {
    }

    public static NOptional<NExtensions> get() {
        return NOptional.of(INSTANCE);
    }

    /** The first registered implementation of {@code type}; throws when there is none. */
    public static <T> T of(Class<T> type) {
        return INSTANCE.createComponent(type).get();
    }

    public <T> NOptional<T> createComponent(Class<T> type) {
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        return ServiceLoader.load(type, cl == null ? type.getClassLoader() : cl).findFirst()
                .map(NOptional::of)
                .orElseGet(() -> NOptional.ofNamedEmpty(NMsg.ofC("no implementation of %s", type.getName())));
    }
}
