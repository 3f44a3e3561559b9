/*
 * Holds the state that sessions share: project registration and env stores, an in-memory env, an
 * extension class loader that is resolved lazily, agent extensions and data stores cached per
 * namespace. Sessions report start and stop through sessionListener, which keeps a live set. A
 * single daemon maintenance thread scans that set about every 100 ms and runs retention and
 * blocked-drain on each running session's scheduler. Appended events wake the thread early.
 * postAction queues work that the same thread passes to a cached pool on its next pass.
 * projectDirectory must be set before env or registrations are read, because both are built there.
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import net.obnevex.naru.api.agent.NaruEnv;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionBuilder;
import net.obnevex.naru.api.agent.NaruSessionListener;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.model.NaruModelFilter;
import net.obnevex.naru.api.registry.NaruAgentExtension;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.scheduler.NaruEvent;
import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.store.NaruDataStoreConfig;
import net.obnevex.naru.api.store.NaruDataStoreProvider;
import net.obnevex.nuts.artifact.NDefinitionFilter;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NIdBuilder;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.artifact.NVersionFilter;
import net.obnevex.nuts.command.NSearch;
import net.obnevex.nuts.concurrent.NCallable;
import net.obnevex.nuts.ext.NServiceLoader;
import net.obnevex.nuts.io.NErr;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.log.NLogger;
import net.obnevex.nuts.reflect.NClassLoader;
import net.obnevex.nuts.reflect.NMutableClassLoader;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NOptional;

public class NaruWorkspaceImpl implements NaruWorkspace {

    /**
     * Only this version is compared when extensions are searched; IMPL_VERSION is reported but
     * never matched.
     */
    private static final NVersion API_VERSION = NVersion.of("1.1");
    private static final NVersion IMPL_VERSION = NVersion.of("1.1.0");
    /**
     * Searched only when none of the requested extensions could be loaded.
     */
    private static final String DEFAULT_PROFILE = "net.obnevex.naru.extensions:naru-profile-dev";
    public static final String NET_OBNEVEX_NARU_EXTENSIONS = "net.obnevex.naru.extensions";

    private NLogger logger;
    private NPath projectDirectory;
    private NaruRegistrationStore registrations;
    private NaruProjectEnv projectEnv;
    /**
     * Volatile so the double-checked lock in classLoader publishes the loader only after it is
     * fully populated.
     */
    private volatile NClassLoader classLoader;
    /**
     * Holds the constructor's ids with nulls removed; effectiveExtensions receives the resolved
     * ids once classLoader has run.
     */
    private List<NId> requestedExtensions = new ArrayList<>();
    private List<NId> effectiveExtensions =new ArrayList<>();
    private final NaruMemoryEnv agentEnv = new NaruMemoryEnv();
    /**
     * A copy-on-write set lets the maintenance loop and session lookups iterate while sessions
     * start and stop, and it ignores a session added twice.
     */
    private final Set<NaruSession> sessions = new CopyOnWriteArraySet<>();
    /**
     * Monitor that sleepOrSignal waits on and onEventAppended notifies, so new events end the
     * maintenance pause early.
     */
    private final Object signal = new Object();
    private volatile Thread maintenanceThread;
    /**
     * Daemon threads keep posted actions from holding the JVM open, and the cached pool grows to
     * match the number of actions running at once.
     */
    private final ExecutorService actionExecutor =
            Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "naru-action");
                t.setDaemon(true);
                return t;
            });

    public NVersion apiVersion() { return API_VERSION; }

    public NVersion implVersion() { return IMPL_VERSION; }
    private final ExecutorService runCallbackExecutor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "naru-run-callback");
        t.setDaemon(true);
        return t;
    });
    /**
     * Filled by postAction and drained only by the maintenance thread.
     */
    private final ConcurrentLinkedQueue<Runnable> pendingActions = new ConcurrentLinkedQueue<>();


    /**
     * The filters start as null; this class only stores them and returns them.
     */
    private Predicate<NaruDirective> directiveFilter;
    private Predicate<NaruTool> toolFilter;
    private Predicate<NaruToolTag> tagFilter;
    private NaruModelFilter modelFilter;
    /**
     * Keyed by extension name; when two extensions share a name, the first one loaded wins.
     */
    private final Map<String, NaruAgentExtension> agentExtensions = new ConcurrentHashMap<>();

    private volatile boolean agentExtensionsLoaded;
    /**
     * Keyed by "namespace|normalizedScope"; see dataStore.
     */
    private final Map<String, NaruDataStore> dataStores = new ConcurrentHashMap<>();

    /**
     * A null project directory is handled by the two-argument form, which falls back to the
     * default session directory.
     */
    public NaruDataStore dataStore(String namespace) {
        return dataStore(namespace, projectDirectory);
    }

    /**
     * A blank namespace is rejected. Stores are cached per namespace and normalized scope, so one
     * namespace under two directories gives two stores. For example, "notes" with scope /p is
     * cached as "notes|/p" and located at /p/.naru/stores/notes. With neither a scope nor a
     * project directory, the scope is the user directory.
     */
    public NaruDataStore dataStore(String namespace, NPath scopeDir) {
        if (namespace == null || namespace.isBlank()) {
            throw new IllegalArgumentException("namespace is required");
        }
        NPath scope = (scopeDir == null ? defaultSessionDirectory() : scopeDir).normalize();
        String cacheKey = namespace + "|" + scope;
        return dataStores.computeIfAbsent(cacheKey, key -> {
            // The provider is chosen per namespace by a system property, "file" by default. For
            // example, naru.store.notes.provider=jdbc selects the provider named "jdbc" for
            // "notes".
            String providerName = System.getProperty("naru.store." + namespace + ".provider", "file").trim();
            NPath location = scope.resolve(".naru/stores/" + namespace);
            Map<String, String> props = new LinkedHashMap<>();
            // Only these four properties are passed on, and only the ones that are set.
            for (String p : List.of("naru.jdbc.url", "naru.jdbc.user", "naru.jdbc.password", "naru.jdbc.driver")) {
                String v = System.getProperty(p);
                if (v != null) props.put(p, v);
            }
            // The config carries the project directory, which may be null, as well as the resolved
            // scope and location.
            NaruDataStoreConfig config = new NaruDataStoreConfig(namespace, projectDirectory, scope, location, props);
            // Providers are loaded through classLoader(), so the first store request also triggers
            // extension resolution.
            List<NaruDataStoreProvider> providers =
                    NServiceLoader.of(NaruDataStoreProvider.class, null, classLoader().asClassLoader()).loadAll(null);
            for (NaruDataStoreProvider provider : providers) {
                // The first provider whose name matches decides the outcome: if it cannot open the
                // store, later providers are not tried. When the mapping function throws,
                // computeIfAbsent records nothing, so a later call tries again.
                if (!providerName.equals(provider.name())) continue;
                NOptional<NaruDataStore> opened = provider.open(config);
                if (opened.isPresent()) return opened.get();
                throw new IllegalStateException(
                        "data-store provider '" + providerName + "' cannot serve " + namespace);
            }
            throw new IllegalStateException(
                    "no data-store provider named '" + providerName + "' is available for " + namespace);
        });
    }

    public <T extends NaruAgentExtension> NOptional<T> extension(String name, Class<T> as) {
        // Loads the extensions once, under double-checked locking. The flag is set even after a
        // failure, so a failed load is logged but never retried.
        if (!agentExtensionsLoaded) {
            synchronized (this) {
                if (!agentExtensionsLoaded) {
                    try {
                        NServiceLoader<NaruAgentExtension> loader =
                                NServiceLoader.of(
                                        NaruAgentExtension.class, null, classLoader().asClassLoader());
                        for (NaruAgentExtension e : loader.loadAll(null)) {
                            // A later extension with a name already present is skipped without
                            // being opened.
                            if (agentExtensions.containsKey(e.name())) continue;
                            // open runs before put. If it throws, the catch ends the whole load,
                            // so the remaining extensions are never loaded.
                            e.open(this);
                            agentExtensions.put(e.name(), e);
                        }
                    } catch (Exception ex) {
                        log(NaruLogMode.SCRIPT,
                                NMsg.ofC("agent extensions unavailable: %s",
                                        ex.getMessage()));
                    }
                    agentExtensionsLoaded = true;
                }
            }
        }
        // Returns empty when the name is unknown or when the extension is not an instance of the
        // requested type.
        NaruAgentExtension e = agentExtensions.get(name);
        return NOptional.ofNullable(
                e != null && as.isInstance(e) ? as.cast(e) : null);
    }

    public Predicate<NaruDirective> directiveFilter() {
        return directiveFilter;
    }

    public NaruWorkspace directiveFilter(Predicate<NaruDirective> directiveFilter) {
        this.directiveFilter = directiveFilter;
        return this;
    }

    public Predicate<NaruTool> toolFilter() {
        return toolFilter;
    }

    @Override
    public NaruWorkspaceImpl toolFilter(Predicate<NaruTool> toolFilter) {
        this.toolFilter = toolFilter;
        return this;
    }

    public Predicate<NaruToolTag> tagFilter() {
        return tagFilter;
    }

    @Override
    public NaruWorkspaceImpl tagFilter(Predicate<NaruToolTag> tagFilter) {
        this.tagFilter = tagFilter;
        return this;
    }

    public NaruModelFilter modelFilter() {
        return modelFilter;
    }

    @Override
    public NaruWorkspaceImpl modelFilter(NaruModelFilter modelFilter) {
        this.modelFilter = modelFilter;
        return this;
    }


    /** Executor for run callbacks, created and owned by the workspace. */
    Executor runCallbackExecutor() {
        return runCallbackExecutor;
    }

    /**
     * The action does not run on the caller's thread. It is queued until the next maintenance
     * pass, which can be up to about 100 ms away because posting does not signal the thread. Its
     * result or exception completes the returned future.
     */
    public <T> Future<T> postAction(NCallable<T> action) {
        // Without the maintenance thread, nothing would ever drain the queue.
        ensureGlobal();
        CompletableFuture<T> future = new CompletableFuture<>();
        Runnable wrapped = () -> {
            try {
                future.complete(action.call());
            } catch (Exception e) {
                future.completeExceptionally(e);
            }
        };
        pendingActions.add(wrapped);
        return future;
    }

    private void ensureGlobal() {
        // Double-checked, so only one maintenance thread is started, however many callers race
        // here.
        if (maintenanceThread == null) {
            synchronized (this) {
                if (maintenanceThread == null) {
                    Thread t = new Thread(this::maintenanceLoop, "naru-maintenance");
                    t.setDaemon(true);
                    t.start();
                    maintenanceThread = t;
                }
            }
        }
    }

    private void maintenanceLoop() {
        while (true) {
            // Iterates over a snapshot, so sessions stopping during the pass do not affect it.
            for (NaruSession session : new ArrayList<>(sessions)) {
                if (session.isRunning()) {
                    try {
                        session.scheduler().runRetention();
                        session.scheduler().runBlockedDrain();
                    } catch (Exception e) {
                        // A failure from a session that stopped in the meantime is ignored. Other
                        // failures are printed, and the loop moves on to the next session.
                        if (!session.isRunning()) continue;
                        NErr.println(NMsg.ofC("maintenanceLoop error: %s", e));
                    }
                }
            }
            Runnable action;
            // Actions are handed to the pool rather than run here, so a slow action cannot stall
            // retention for the sessions.
            while ((action = pendingActions.poll()) != null) {
                actionExecutor.submit(action);
            }
            // Waits up to 100 ms unless an appended event wakes the thread sooner.
            sleepOrSignal(100);
        }
    }

    private void sleepOrSignal(long ms) {
        synchronized (signal) {
            try {
                // A non-positive delay becomes 50 ms, because wait(0) would block until notified.
                signal.wait(ms <= 0 ? 50 : ms);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    public NPath projectDirectory() {
        return projectDirectory;
    }

    /**
     * Requires a non-null directory, since resolve is called on it. Existing sessions of type
     * NaruSessionImpl are told about the change, and the cached data stores are kept.
     */
    public NaruWorkspace projectDirectory(NPath projectDirectory) {
        this.projectDirectory = projectDirectory;
        // Shared and local copies are kept apart. For example, /p gives
        // /p/.naru/config/registrations.tson and /p/.naru/local/config/registrations.tson.
        registrations = new NaruRegistrationStore(
                projectDirectory.resolve(".naru/config/registrations.tson"),
                projectDirectory.resolve(".naru/local/config/registrations.tson"));
        projectEnv = new NaruProjectEnv(
                projectDirectory.resolve(".naru/config/env.tson"),
                projectDirectory.resolve(".naru/local/config/env.tson"));
        for (NaruSession s : sessions) {
            if (s instanceof NaruSessionImpl) ((NaruSessionImpl) s).projectChanged(projectDirectory);
        }
        return this;
    }

    @Override
    public NaruProjectEnv env() {
        return projectEnv;
    }

    @Override
    public NaruEnv agentEnv() {
        return agentEnv;
    }

    public NaruRegistrationStore getRegistrations() {
        return registrations;
    }

    /**
     * With no extensions requested, the first call to classLoader loads the default profile.
     */
    public NaruWorkspaceImpl() {
        this(null);
    }

    public NaruWorkspaceImpl(NId[] extensions) {
        if(extensions!=null) {
            for (NId e : extensions) {
                if(e!=null) {
                    requestedExtensions.add(e);
                }
            }
        }
        // The default logger resets the current output line before printing, so the message does
        // not land in the middle of a partial line.
        this.logger = message -> NOut.resetLine().println(message);
    }

    public NaruWorkspace logger(NLogger logger) {
        this.logger = logger;
        return this;
    }

    @Override
    public NaruSessionBuilder newSession() {
        return new NaruSessionBuilderImpl(this);
    }

    NPath defaultSessionDirectory() {
        if (projectDirectory != null) return projectDirectory;
        return NPath.ofUserDirectory();
    }

    /**
     * Handed to sessions, this listener keeps the live set in step with starts and stops, and it
     * makes sure the maintenance thread exists on start, stop and reload.
     */
    private final NaruSessionListener asSessionListener = new NaruSessionListener() {
        @Override
        public void sessionStarted(NaruSession session) {
            sessions.add(session);
            ensureGlobal();
        }

        @Override
        public void sessionStopped(NaruSession session) {
            sessions.remove(session);
            ensureGlobal();
        }

        @Override
        public void onSessionReloaded(NaruSession naruSession) {
            ensureGlobal();
        }

        @Override
        public void onEventAppended(NaruEvent newEvent) {
            // Wakes the thread only if it already exists; notifyAll ends any current sleepOrSignal
            // wait early.
            if (maintenanceThread != null) {
                synchronized (signal) {
                    signal.notifyAll();
                }
            }
        }
    };

    NaruSessionListener sessionListener() {
        return asSessionListener;
    }

    public List<NaruSession> sessions() {
        // Returns an immutable snapshot, so later starts and stops do not show up in it.
        return List.copyOf(sessions);
    }

    /**
     * Resolved once, under double-checked locking. A blank group defaults to
     * net.obnevex.naru.extensions, and in that group the artifact gets a "naru-" prefix. For
     * example, "foo" becomes net.obnevex.naru.extensions:naru-foo. Version matching: 1.1 and 1.1.3
     * match API 1.1, while 1.10 does not.
     */
    @Override
    public NClassLoader classLoader() {
        if (classLoader == null) {
            synchronized (this) {
                if (classLoader == null) {
                    NVersion currentVersion = apiVersion();
                    // Extensions are added to a mutable loader whose parent is the context class
                    // loader of the thread that first resolves it.
                    NMutableClassLoader nopsClassLoader =
                            NMutableClassLoader.of("nops",
                                    Thread.currentThread().getContextClassLoader());
                    List<NId> loaded = new ArrayList<>();
                    // Tracks short names, so two ids that normalize to the same name are resolved
                    // only once.
                    Set<String> visited = new LinkedHashSet<>();
                    for (NId id : requestedExtensions) {
                        NIdBuilder bb = id.builder();
                        if(NBlankable.isBlank(bb.groupId())){
                            bb.groupId(NET_OBNEVEX_NARU_EXTENSIONS);
                        }
                        // An id without an artifact cannot be searched, so it is reported and
                        // skipped.
                        if(NBlankable.isBlank(bb.artifactId())){
                            NErr.println(NMsg.ofC("extension not found %s", id));
                            continue;
                        }
                        if(NET_OBNEVEX_NARU_EXTENSIONS.equals(bb.groupId())) {
                            if (!bb.artifactId().startsWith("naru-")) {
                                bb.artifactId("naru-" + bb.artifactId());
                            }
                        }
                        if(!NBlankable.isBlank(bb.artifactId())) {
                            if (!NBlankable.isBlank(bb.groupId())) {
                                // Skips the search entirely when this short name was already
                                // loaded. By this point both the group and the artifact are
                                // non-blank, so the check always runs.
                                if (visited.contains(bb.shortName())) {
                                    continue;
                                }
                            }
                        }

                        // latest(true) picks the newest version that matches the API.
                        NId found = NSearch.of(bb.build())
                                .addDefinitionFilter(NDefinitionFilter.ofVersion(NVersionFilter.ofPredicate(
                                        n -> n.value().equals(currentVersion.value())
                                                || n.value().startsWith(currentVersion.value() + ".")
                                )))
                                .latest(true)
                                .getResultIds().findFirst().orNull();
                        if(found==null){
                            if(bb.version().isBlank()){
                                found = NSearch.of(bb.build())
                                        .addDefinitionFilter(NDefinitionFilter.ofVersion(NVersionFilter.ofPredicate(
                                                n -> n.value().equals(currentVersion.value())
                                                        || n.value().startsWith(currentVersion.value() + ".")
                                        )))
                                        .latest(true)
                                        .getResultIds().findFirst().orNull();
                            }
                            // An extension that cannot be found is reported on the error stream
                            // and skipped; it does not fail the loader.
                            if(found==null){
                                NErr.println(NMsg.ofC("extension not found %s", id));
                                continue;
                            }
                        }
                        // Deduplicates on the resolved id as well, so two requests that resolve to
                        // the same artifact add it once.
                        if(visited.add(found.shortName())) {
                            nopsClassLoader.add(found);
                            loaded.add(found);
                            NOut.println(NMsg.ofC("loaded extension %s", found));
                        }
                    }
                    // The default profile is used only when the loop loaded nothing, including the
                    // case where every requested id was skipped.
                    if(loaded.isEmpty()){
                        NId found = NSearch.of(NId.of(DEFAULT_PROFILE))
                                .addDefinitionFilter(NDefinitionFilter.ofVersion(NVersionFilter.ofPredicate(
                                        n -> n.value().equals(currentVersion.value())
                                                || n.value().startsWith(currentVersion.value() + ".")
                                )))
                                .latest(true)
                                .getResultIds().findFirst().get();
                        nopsClassLoader.add(found);
                        loaded.add(found);
                        log(NaruLogMode.TRACE, NMsg.ofC("loaded extension %s", found));
                    }
                    effectiveExtensions.addAll(loaded);
                    // Assigned last, so other threads reading the volatile field never see a
                    // loader that is still being filled.
                    classLoader = nopsClassLoader;
                }
            }
        }
        return classLoader;
    }

    public NOptional<NaruSession> session(String id) {
        // A null id returns a named empty value instead of failing.
        if (id == null) {
            return NOptional.ofNamedEmpty("session with null id");
        }
        synchronized (sessions) {
            for (NaruSession s : sessions) {
                // Compares the session uuid by exact equality; the first match is returned.
                if (Objects.equals(s.uuid(), id)) {
                    return NOptional.of(s);
                }
            }
        }
        return NOptional.ofNamedEmpty("session " + id);
    }

    public void log(NaruLogMode mode, NMsg message) {
        // The mode is not used here: every message goes to the logger, and with a null logger the
        // message is dropped.
        if (logger != null) {
            logger.log(message);
        }
    }

    @Override
    public String toString() {
        // When no project directory is set, this shows the user.dir system property.
        return "NaruWorkspace(" + (projectDirectory == null ? System.getProperty("user.dir") : projectDirectory.toString()) + ")";
    }
}
