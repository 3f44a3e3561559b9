package net.obnevex.naru.api.store;

import net.obnevex.nuts.util.NOptional;

/**
 * SPI (ServiceLoader) opening session stores; selected by name.
 */
public interface NaruSessionStoreFactory {

    String name();

    NOptional<NaruSessionStore> open(NaruStoreConfig config);
}
