package net.obnevex.naru.api.store;

import java.util.Map;

import net.obnevex.nuts.io.NPath;

/**
 * Where a session store lives: the project (may be null), its own directory and its properties.
 */
public record NaruStoreConfig(NPath projectDir, NPath storeDir, Map<String, String> properties) {

    public NaruStoreConfig {
        properties = properties == null ? Map.of() : properties;
    }
}
