/*
 * Opens session stores by building a JDBC data store through NaruJdbcDataStoreProvider and
 * wrapping it in NaruJdbcSessionStore. The data store gets a namespace derived from a hash of the
 * project directory, so different projects keep separate records in the shared table. A null
 * config yields an empty optional.
 */
package net.obnevex.naru.ext.store.jdbc;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

import javax.sql.DataSource;

import net.obnevex.naru.api.store.NaruDataStoreConfig;
import net.obnevex.naru.api.store.NaruSessionStore;
import net.obnevex.naru.api.store.NaruSessionStoreFactory;
import net.obnevex.naru.api.store.NaruStoreConfig;
import net.obnevex.nuts.util.NOptional;

public final class NaruJdbcSessionStoreFactory implements NaruSessionStoreFactory {

    private final DataSource dataSource;

    public NaruJdbcSessionStoreFactory() {
        this(null);
    }

    public NaruJdbcSessionStoreFactory(DataSource dataSource) {
        this.dataSource = dataSource;
    }

    @Override
    public String name() {
        return "jdbc";
    }

    @Override
    public NOptional<NaruSessionStore> open(NaruStoreConfig config) {
        if (config == null) {
            return NOptional.ofEmpty();
        }
        // The factory's own DataSource, possibly null, is passed through. With null, the provider
        // builds a DataSource from the config properties.
        NaruJdbcDataStoreProvider provider = new NaruJdbcDataStoreProvider(dataSource);
        // The name is "sessions_" plus the project hash, and jdbc under the store directory is
        // passed along with the original properties.
        NaruDataStoreConfig dataStoreConfig = new NaruDataStoreConfig(
                "sessions_" + projectHash(config),
                config.projectDir(), config.projectDir(),
                config.storeDir().resolve("jdbc"),
                config.properties());
        return provider.open(dataStoreConfig).map(s -> new NaruJdbcSessionStore(s, config));
    }

    private static String projectHash(NaruStoreConfig config) {
        // Falls back to the store directory when there is no project directory, so the hash input
        // is never null from that side.
        String project = config.projectDir() == null ? config.storeDir().toString() : config.projectDir().toString();
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(project.getBytes(StandardCharsets.UTF_8));
            // Keeps the first 16 of the 32 digest bytes, giving 32 hex characters. "sessions_"
            // plus the hash is therefore 41 characters, well within the 255-character namespace
            // column.
            return HexFormat.of().formatHex(digest, 0, 16);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is unavailable", e);
        }
    }
}
