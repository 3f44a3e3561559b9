/*
 * Gives out connections for one fixed URL and credentials. The log writer and login timeout are
 * read from and written to DriverManager's JVM-wide settings, so setting them here affects every
 * DriverManager user.
 */
package net.obnevex.naru.ext.store.jdbc;

import java.io.PrintWriter;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.ServiceLoader;
import java.util.logging.Logger;

import javax.sql.DataSource;

/**
 * A DataSource that opens a new connection on every call (no pool). A driver class name, when
 * given, is loaded first so drivers hidden in an extension class loader get registered, and
 * DriverManager connects; without one, the driver that ServiceLoader finds through this class's
 * own class loader and that accepts the URL connects.
 */
final class NaruDriverManagerDataSource implements DataSource {

    private final String url;
    private final String user;
    private final String password;
    private final String driver;

    NaruDriverManagerDataSource(String url, String user, String password, String driver) {
        this.url = url;
        this.user = user;
        this.password = password;
        // A null or blank driver name becomes null, which selects the ServiceLoader path;
        // otherwise it is trimmed.
        this.driver = driver == null || driver.isBlank() ? null : driver.trim();
    }

    private void loadDriver() throws SQLException {
        if (driver == null) {
            return;
        }
        try {
            // Initialising the class runs its static initialiser, which is where a JDBC driver
            // registers itself with DriverManager; the context class loader is tried when this
            // class's loader cannot find it.
            Class.forName(driver, true, NaruDriverManagerDataSource.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            try {
                Class.forName(driver, true, Thread.currentThread().getContextClassLoader());
            } catch (ClassNotFoundException e2) {
                throw new SQLException("JDBC driver not found: " + driver, e2);
            }
        }
    }

    @Override
    public Connection getConnection() throws SQLException {
        // Uses the credentials given to the constructor.
        return getConnection(user, password);
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        if (driver == null) {
            // The first driver visible to this class's loader that accepts the URL connects; a
            // null user or password is left out of the properties.
            for (Driver d : ServiceLoader.load(Driver.class, NaruDriverManagerDataSource.class.getClassLoader())) {
                if (d.acceptsURL(url)) {
                    Properties info = new Properties();
                    if (username != null) {
                        info.put("user", username);
                    }
                    if (password != null) {
                        info.put("password", password);
                    }
                    return d.connect(url, info);
                }
            }
        }
        // Reached when a driver name is set or no discovered driver accepted the URL;
        // DriverManager then chooses among its registered drivers and throws SQLException if none
        // fits.
        loadDriver();
        return DriverManager.getConnection(url, username, password);
    }

    @Override
    public PrintWriter getLogWriter() {
        return DriverManager.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) {
        DriverManager.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) {
        DriverManager.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() {
        return DriverManager.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        // Unwraps only to types this class itself implements; there is no wrapped delegate.
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        throw new SQLException("not a wrapper for " + iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) {
        return iface.isInstance(this);
    }
}
