/*
 * Opens JDBC-backed data stores under the name "jdbc". It uses a DataSource supplied at
 * construction if there is one. Otherwise it builds one from the naru.jdbc.* properties of the
 * config, falling back to an embedded H2 file database when no URL is set.
 */
package net.obnevex.naru.ext.store.jdbc;

import java.nio.file.Path;

import javax.sql.DataSource;

import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.store.NaruDataStoreConfig;
import net.obnevex.naru.api.store.NaruDataStoreProvider;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.util.NOptional;

public final class NaruJdbcDataStoreProvider implements NaruDataStoreProvider {

    private final DataSource suppliedDataSource;

    public NaruJdbcDataStoreProvider() {
        this(null);
    }

    public NaruJdbcDataStoreProvider(DataSource suppliedDataSource) {
        this.suppliedDataSource = suppliedDataSource;
    }

    @Override
    public String name() {
        return "jdbc";
    }

    @Override
    public NOptional<NaruDataStore> open(NaruDataStoreConfig config) {
        if (config == null) {
            return NOptional.ofEmpty();
        }
        // A supplied DataSource takes precedence, and the naru.jdbc.* properties are then ignored.
        DataSource ds = suppliedDataSource;
        if (ds == null) {
            String url = config.property("naru.jdbc.url");
            // When the URL is missing or blank, an H2 file database named naru-store under the
            // config location is used, after its parent directories are created.
            // DB_CLOSE_ON_EXIT=FALSE stops H2 from closing the database from its JVM shutdown
            // hook.
            if (url == null || url.isBlank()) {
                NPath dbPath = config.location().resolve("naru-store");
                dbPath.mkParentDirs();
                Path localPath = dbPath.toPath().get();
                url = "jdbc:h2:file:" + localPath.toAbsolutePath() + ";DB_CLOSE_ON_EXIT=FALSE";
            }
            ds = new NaruDriverManagerDataSource(
                    url,
                    config.property("naru.jdbc.user"),
                    config.property("naru.jdbc.password"),
                    config.property("naru.jdbc.driver"));
        }
        // Each open returns a new store, whose constructor ensures the table exists.
        return NOptional.of(new NaruJdbcDataStore(config.namespace(), ds));
    }
}
