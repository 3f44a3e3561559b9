package net.obnevex.naru.api.agent;

import java.util.List;
import java.util.function.Predicate;

import net.obnevex.naru.api.model.NaruModelFilter;
import net.obnevex.naru.api.registry.NaruAgentExtension;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.ext.NExtensions;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.reflect.NClassLoader;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/**
 * Holds the directive, tool, tag and model filters, the project directory and the live sessions,
 * and creates session builders.
 */
public interface NaruWorkspace {

    /**
     * API version.
     */
    NVersion apiVersion();

    /**
     * Implementation version.
     */
    NVersion implVersion();

    /**
     * Resolves the workspace through the extension SPI, falling back to the
     * default implementation class found on the classpath.
     */
    static NaruWorkspace of() {
        // The SPI is tried first, so a workspace provided by an extension takes precedence over
        // the built-in class.
        NOptional<NaruWorkspace> bySpi = NExtensions.get().flatMap(x -> x.createComponent(NaruWorkspace.class));
        if (bySpi.isPresent()) {
            return bySpi.get();
        }
        try {
            // Loaded by name so the API needs no compile-time link to the implementation; that
            // class needs a public no-arg constructor.
            Class<?> impl = Class.forName("net.obnevex.naru.impl.engine.NaruWorkspaceImpl");
            return (NaruWorkspace) impl.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            // Wraps a missing class, a missing constructor or a failing constructor into one
            // IllegalStateException.
            throw new IllegalStateException(
                    "no naru workspace implementation found on the classpath (naru-impl is missing?)", e);
        }
    }

    <T extends NaruAgentExtension> NOptional<T> extension(String name, Class<T> type);


    /**
     * Predicate narrowing the visible directive set.
     */
    Predicate<NaruDirective> directiveFilter();

    /**
     * Sets the directive filter for this workspace's visible directive set.
     *
     * @param filter directive predicate
     */
    NaruWorkspace directiveFilter(Predicate<NaruDirective> filter);

    /**
     * Predicate narrowing the effective tool set before model tool exposure.
     */
    Predicate<NaruTool> toolFilter();

    /**
     * Sets the tool filter for this workspace's visible tool set.
     *
     * @param filter tool predicate
     */
    NaruWorkspace toolFilter(Predicate<NaruTool> filter);

    /**
     * Predicate restricting which tool tags are active.
     */
    Predicate<NaruToolTag> tagFilter();

    /**
     * Sets the tag filter.
     */
    NaruWorkspace tagFilter(Predicate<NaruToolTag> filter);

    /**
     * Predicate restricting which declared model keys may resolve for this
     * workspace.
     */
    NaruModelFilter modelFilter();

    /**
     * Configures the accepted model predicate.
     */
    NaruWorkspace modelFilter(NaruModelFilter filter);

    /**
     * Project directory.
     */
    NPath projectDirectory();

    /**
     * Sets the project directory for this workspace.
     */
    NaruWorkspace projectDirectory(NPath directory);

    /**
     * Started and not-yet-closed sessions.
     */
    List<NaruSession> sessions();

    /**
     * Workspace class loader.
     */
    NClassLoader classLoader();

    /**
     * Creates a new session builder.
     */
    NaruSessionBuilder newSession();

    /**
     * Empty when no session has this id.
     */
    NOptional<NaruSession> session(String id);

    /**
     * Logs to configured stdout/stderr according to NaruLogMode.
     *
     * @param mode    OUT or ERR
     * @param message message to emit
     */
    void log(NaruLogMode mode, NMsg message);

    /**
     * Returns the host environment surface.
     */
    NaruEnv env();

    /**
     * Returns the agent-owned env facade.
     */
    NaruEnv agentEnv();

    /**
     * Resolve a NaruDataStore by namespace, using the default data directory.
     */
    NaruDataStore dataStore(String namespace);

    /**
     * Resolve a NaruDataStore by namespace, anchored to the given directory.
     */
    NaruDataStore dataStore(String namespace, NPath scopeDir);
}
