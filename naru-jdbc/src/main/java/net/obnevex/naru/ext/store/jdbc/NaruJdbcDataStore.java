/*
 * Stores TSON-serialized elements in one shared relational table, keyed by namespace and record
 * key, through a JDBC DataSource. Reads (get, keys) go through withConnection. Writes (put,
 * delete) go through transaction and reach the connection via current(). A per-thread connection
 * in the transaction field links them. While a transaction runs on a thread, every operation on
 * that thread uses the same connection. Outside a transaction, reads borrow a pooled connection
 * and writes open their own one-call transaction.
 */
package net.obnevex.naru.ext.store.jdbc;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.sql.DataSource;

import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.store.NaruDataStoreWork;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.util.NOptional;

final class NaruJdbcDataStore implements NaruDataStore {

    /**
     * Every namespace shares this one table. The composite primary key keeps records of different
     * namespaces apart and allows at most one row per key.
     */
    private static final String TABLE = "naru_data_store";

    private final String namespace;
    private final DataSource dataSource;
    /**
     * Holds the connection of the transaction open on the current thread, or null when there is
     * none. It is set and cleared only by transaction().
     */
    private final ThreadLocal<Connection> transaction = new ThreadLocal<>();

    NaruJdbcDataStore(String namespace, DataSource dataSource) {
        this.namespace = namespace;
        this.dataSource = dataSource;
        // The table is created while the store is being constructed. An unreachable database
        // therefore fails here with an IllegalStateException rather than on first use.
        initialize();
    }

    private void initialize() {
        try (Connection c = dataSource.getConnection();
             Statement s = c.createStatement()) {
            // IF NOT EXISTS lets each new store instance run this safely against an existing
            // table. The 900-character key column matches the limit enforced by validateKey.
            s.executeUpdate("CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                    + "namespace VARCHAR(255) NOT NULL, "
                    + "record_key VARCHAR(900) NOT NULL, "
                    + "value_tson TEXT NOT NULL, "
                    + "PRIMARY KEY(namespace, record_key)"
                    + ")");
        } catch (SQLException e) {
            throw failure("initialize JDBC data store", e);
        }
    }

    @Override
    public NOptional<NElement> get(String key) {
        validateKey(key);
        return withConnection(c -> {
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT value_tson FROM " + TABLE + " WHERE namespace=? AND record_key=?")) {
                p.setString(1, namespace);
                p.setString(2, key);
                try (ResultSet rs = p.executeQuery()) {
                    // The primary key guarantees at most one row. A missing row yields an empty
                    // optional; otherwise the stored TSON text is parsed back into an element.
                    return rs.next()
                            ? NOptional.of(NElementReader.ofTson().read(rs.getString(1)))
                            : NOptional.ofEmpty();
                }
            }
        });
    }

    @Override
    public void put(String key, NElement value) {
        validateKey(key);
        Objects.requireNonNull(value, "value");
        // Running inside transaction keeps the update and a possible insert on one connection, so
        // they commit or roll back together. Inside an outer transaction, they join it instead.
        transaction(store -> {
            try (PreparedStatement p = current().prepareStatement(
                    "UPDATE " + TABLE + " SET value_tson=? WHERE namespace=? AND record_key=?")) {
                p.setString(1, NElementWriter.ofTson().ntf(false).formatPlain(value));
                p.setString(2, namespace);
                p.setString(3, key);
                // Zero updated rows means the key has no row in this namespace yet, so it is
                // inserted. For example, a first put of "a" updates 0 rows and inserts; a second
                // put updates 1 row and skips the insert.
                if (p.executeUpdate() == 0) {
                    try (PreparedStatement i = current().prepareStatement(
                            "INSERT INTO " + TABLE + " (namespace,record_key,value_tson) VALUES (?,?,?)")) {
                        i.setString(1, namespace);
                        i.setString(2, key);
                        i.setString(3, NElementWriter.ofTson().ntf(false).formatPlain(value));
                        i.executeUpdate();
                    }
                }
            } catch (SQLException e) {
                throw failure("write JDBC data-store record " + key, e);
            }
            return null;
        });
    }

    @Override
    public boolean delete(String key) {
        validateKey(key);
        return transaction(store -> {
            try (PreparedStatement p = current().prepareStatement(
                    "DELETE FROM " + TABLE + " WHERE namespace=? AND record_key=?")) {
                p.setString(1, namespace);
                p.setString(2, key);
                // Returns true only when a row was removed, so deleting an absent key returns
                // false.
                return p.executeUpdate() != 0;
            } catch (SQLException e) {
                throw failure("delete JDBC data-store record " + key, e);
            }
        });
    }

    @Override
    public List<String> keys(String prefix) {
        // A null prefix becomes the empty string, which every key starts with, so all keys of the
        // namespace are returned.
        String pfx = prefix == null ? "" : prefix;
        return withConnection(c -> {
            List<String> result = new ArrayList<>();
            try (PreparedStatement p = c.prepareStatement(
                    "SELECT record_key FROM " + TABLE + " WHERE namespace=? ORDER BY record_key")) {
                p.setString(1, namespace);
                try (ResultSet rs = p.executeQuery()) {
                    while (rs.next()) {
                        String key = rs.getString(1);
                        if (key.startsWith(pfx)) {
                            result.add(key);
                        }
                    }
                }
            }
            // The returned list is unmodifiable.
            return List.copyOf(result);
        });
    }

    @Override
    public <T> T transaction(NaruDataStoreWork<T> work) {
        Objects.requireNonNull(work, "work");
        // A nested call joins the outer transaction. Commit and rollback are left to the outermost
        // call.
        if (transaction.get() != null) {
            return work.run(this);
        }
        try (Connection c = dataSource.getConnection()) {
            // With auto-commit off, all statements run by the work form one unit that is committed
            // only after the work returns.
            c.setAutoCommit(false);
            transaction.set(c);
            try {
                T result = work.run(this);
                c.commit();
                return result;
            } catch (Throwable e) {
                try {
                    c.rollback();
                } catch (SQLException rollback) {
                    e.addSuppressed(rollback);
                }
                if (e instanceof RuntimeException re) {
                    throw re;
                }
                if (e instanceof Error er) {
                    throw er;
                }
                throw new IllegalStateException(e);
            } finally {
                // Clearing the slot in finally stops the thread from keeping a closed connection.
                // The thread's next call then starts a fresh transaction.
                transaction.remove();
            }
        } catch (SQLException e) {
            throw failure("run JDBC data-store transaction", e);
        }
    }

    /**
     * Only valid inside transaction(). Called elsewhere, it throws instead of returning null.
     */
    private Connection current() {
        Connection c = transaction.get();
        if (c == null) {
            throw new IllegalStateException("JDBC operation requires a transaction");
        }
        return c;
    }

    /**
     * Inside a transaction, reads use its connection, so they see the same thread's uncommitted
     * writes. That connection is not closed here because transaction() owns it. Otherwise a
     * connection is borrowed for the call and closed afterwards.
     */
    private <T> T withConnection(SqlWork<T> work) {
        Connection tx = transaction.get();
        if (tx != null) {
            try {
                return work.run(tx);
            } catch (SQLException e) {
                throw failure("read JDBC data store", e);
            }
        }
        try (Connection c = dataSource.getConnection()) {
            return work.run(c);
        } catch (SQLException e) {
            throw failure("read JDBC data store", e);
        }
    }

    private static void validateKey(String key) {
        // Rejects null, blank and over-long keys. The 900-character limit matches the record_key
        // column, so a 901-character key fails here before reaching SQL.
        if (key == null || key.isBlank() || key.length() > 900) {
            throw new IllegalArgumentException("invalid JDBC data-store key");
        }
    }

    /**
     * Wraps the SQL failure, keeping the cause and adding a message that names the failed action.
     */
    private static IllegalStateException failure(String action, SQLException e) {
        return new IllegalStateException("cannot " + action + ": " + e.getMessage(), e);
    }

    @FunctionalInterface
    private interface SqlWork<T> {
        T run(Connection connection) throws SQLException;
    }
}
