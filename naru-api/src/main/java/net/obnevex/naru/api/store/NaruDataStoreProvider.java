package net.obnevex.naru.api.store;

import net.obnevex.nuts.util.NOptional;

/**
 * SPI (ServiceLoader) opening data stores; selected by name.
 */
public interface NaruDataStoreProvider {

    String name();

    NOptional<NaruDataStore> open(NaruDataStoreConfig config);
}
