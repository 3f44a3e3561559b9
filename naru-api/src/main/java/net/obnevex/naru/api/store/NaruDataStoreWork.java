/*
 * The unit of work that NaruDataStore.transaction receives, typed by its result.
 */
package net.obnevex.naru.api.store;

@FunctionalInterface
public interface NaruDataStoreWork<T> {

    T run(NaruDataStore store);
}
