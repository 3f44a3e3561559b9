package net.obnevex.naru.impl.store;

import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.store.NaruDataStoreConfig;
import net.obnevex.naru.api.store.NaruDataStoreProvider;
import net.obnevex.nuts.util.NOptional;

/** The default data-store provider "file": one TSON file per record under the config location. */
public class NaruFileDataStoreProvider implements NaruDataStoreProvider {

    @Override
    public String name() {
        return "file";
    }

    @Override
    public NOptional<NaruDataStore> open(NaruDataStoreConfig config) {
        return NOptional.of(new NaruFileDataStore(config.location().toPath().get()));
    }
}
