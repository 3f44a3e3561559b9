package net.obnevex.naru.api.store;

import java.util.Map;

import net.obnevex.nuts.io.NPath;

/**
 * Where and how a provider opens a data store; location is the directory reserved for it.
 */
public record NaruDataStoreConfig(String namespace, NPath projectDir, NPath scopeDir, NPath location,
                                  Map<String, String> properties) {

    public NaruDataStoreConfig {
        properties = properties == null ? Map.of() : properties;
    }

    /** Null when unset. */
    public String property(String key) {
        return properties.get(key);
    }
}
