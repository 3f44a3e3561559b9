package net.obnevex.naru.api.store;

import java.util.List;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.util.NOptional;

/**
 * A key/value store of elements within one namespace.
 */
public interface NaruDataStore {

    NOptional<NElement> get(String key);

    /** Inserts or replaces. */
    void put(String key, NElement value);

    /** True when a value was removed. */
    boolean delete(String key);

    /** Keys starting with prefix (all keys for null), sorted. */
    List<String> keys(String prefix);

    /** Runs work atomically: all its writes commit together or none does. */
    <T> T transaction(NaruDataStoreWork<T> work);

    default void close() {
    }
}
