/*
 * Keeps one session's runtime state in memory: tasks by id, named routines, listeners and saved
 * extension states, plus the registry, scheduler and access policy it creates. start() and stop()
 * bracket a run and may alternate. start opens toolsets and extensions and notifies listeners;
 * stop kills tasks, saves each extension's state into extensionStates and closes it, and a later
 * start hands that state back through load. Events reach listeners through fire(), which guards
 * each call so a failure is only logged at DEBUG.
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Predicate;

import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruResourceInfo;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionListener;
import net.obnevex.naru.api.agent.NaruSessionUsageListener;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruSessionExtension;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.routine.NaruRoutine;
import net.obnevex.naru.api.scheduler.NaruScheduler;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.spawn.NaruSpawnContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.impl.access.NaruAccessPolicyImpl;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NOut;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NOptional;

/**
 * A session: its tasks, registry, scheduler, access policy, listeners and routines, all in
 * memory. Its output goes to its interaction, else to NOut (unless defaults are off).
 * Session extensions are opened (and given back their saved state) at start, saved and closed
 * at stop.
 */
public class NaruSessionImpl implements NaruSession {
    /**
     * A random id per instance, shown in toString and in guarded-failure logs.
     */
    private final String uuid = UUID.randomUUID().toString();
    private final NaruWorkspaceImpl workspace;
    private final NaruInteraction interaction;
    private final NPath workingDir;
    /**
     * Written by projectChanged and read from any thread, hence volatile.
     */
    private volatile NPath projectDir;
    private final Predicate<NaruDirective> directiveFilter;
    private final Predicate<NaruTool> toolFilter;
    private final Predicate<NaruToolTag> tagFilter;
    private final boolean console;
    private final NaruTaskSpec mainTask;
    private final NaruTaskMode mainMode;
    private final NaruAccessPolicyImpl accessPolicy = new NaruAccessPolicyImpl();
    /**
     * Field initializers run before the constructor body, so the scheduler gets a partly built
     * session; it only stores the reference.
     */
    private final NaruSchedulerImpl scheduler = new NaruSchedulerImpl(this);
    private final NaruRegistryImpl registry;
    private final List<NaruSessionListener> listeners = new CopyOnWriteArrayList<>();
    private final List<NaruSessionUsageListener> usageListeners = new CopyOnWriteArrayList<>();
    /**
     * A skip-list map keeps ids ascending, so tasks() lists in creation order.
     */
    private final Map<Long, NaruTaskImpl> tasks = new ConcurrentSkipListMap<>();
    /**
     * incrementAndGet makes the first id 1, leaving -1 free to mean no foreground task.
     */
    private final AtomicLong taskIds = new AtomicLong();
    private final Map<String, NaruRoutineImpl> routines = new ConcurrentSkipListMap<>();
    /**
     * Extension states saved at stop, kept only in this object and handed back on the next start.
     */
    private final Map<String, NElement> extensionStates = new ConcurrentHashMap<>();
    private volatile long foregroundTaskId = -1;
    private volatile boolean running;
    /**
     * Read and written only inside synchronized(this), so it needs no volatile.
     */
    private boolean started;

    /** listener is the builder's delegate (workspace tracker first); mainTask may be null. */
    NaruSessionImpl(NaruWorkspaceImpl workspace, NaruInteraction interaction, NPath workingDir,
                    Predicate<NaruDirective> directiveFilter, Predicate<NaruTool> toolFilter,
                    Predicate<NaruToolTag> tagFilter, boolean console, NaruSessionListener listener,
                    NaruTaskSpec mainTask, NaruTaskMode mainMode) {
        this.workspace = workspace;
        this.interaction = interaction;
        this.workingDir = workingDir;
        this.projectDir = workspace.projectDirectory();
        this.directiveFilter = directiveFilter;
        this.toolFilter = toolFilter;
        this.tagFilter = tagFilter;
        this.console = console;
        this.mainTask = mainTask;
        this.mainMode = mainMode;
        listeners.add(listener);
        // Created last, because the registry constructor calls workspace() on this session.
        this.registry = new NaruRegistryImpl(this);
    }

    @Override
    public String uuid() {
        return uuid;
    }

    @Override
    public NaruAccessPolicy accessPolicy() {
        return accessPolicy;
    }

    @Override
    public NaruRegistryImpl registry() {
        return registry;
    }

    @Override
    public NaruScheduler scheduler() {
        return scheduler;
    }

    @Override
    public NPath projectDir() {
        return projectDir;
    }

    @Override
    public NPath workingDir() {
        return workingDir;
    }

    public NaruWorkspaceImpl workspace() {
        return workspace;
    }

    /** Null when the session has none. */
    public NaruInteraction interaction() {
        return interaction;
    }

    Predicate<NaruDirective> directiveFilter() {
        return directiveFilter;
    }

    Predicate<NaruTool> toolFilter() {
        return toolFilter;
    }

    Predicate<NaruToolTag> tagFilter() {
        return tagFilter;
    }

    @Override
    public boolean isRunning() {
        return running;
    }

    /**
     * Opens toolsets and extensions, then fires sessionStarted and onSessionStart (or
     * onSessionReloaded on a restart); the first start also runs the builder's main task.
     */
    @Override
    public void start() {
        boolean reload;
        // The check-and-set is locked, so two concurrent start calls open things only once; the
        // slow work runs outside the lock.
        synchronized (this) {
            if (running) return;
            running = true;
            reload = started;
            started = true;
        }
        // Toolsets open before extensions. Each open is guarded, so one failing does not block the
        // rest.
        registry.toolsets().forEach(ts -> guard(() -> ts.open(this)));
        for (NaruSessionExtension e : registry.extensions()) {
            guard(() -> {
                e.open(this);
                NElement state = extensionStates.get(e.name());
                // A saved state exists only after a previous stop, so the first start loads
                // nothing.
                if (state != null) e.load(this, state);
            });
        }
        fire(l -> {
            l.sessionStarted(this);
            // Each listener first gets sessionStarted and then exactly one of onSessionReloaded or
            // onSessionStart.
            if (reload) l.onSessionReloaded(this);
            else l.onSessionStart(this);
        });
        // Only the first start creates the main task, in mainMode, foregrounded and unheld; a
        // restart does not run it again.
        if (!reload && mainTask != null) {
            newTask(mainTask).taskMode(mainMode).fg().unhold();
        }
    }

    @Override
    public void stop() {
        synchronized (this) {
            if (!running) return;
            running = false;
        }
        // Tasks are killed but stay in the map until retention deregisters them.
        tasks.values().forEach(t -> t.kill("session stopped"));
        for (NaruSessionExtension e : registry.extensions()) {
            guard(() -> {
                // State is saved before close. A null state leaves any earlier saved state in
                // place.
                NElement state = e.save(this);
                if (state != null) extensionStates.put(e.name(), state);
                e.close();
            });
        }
        // Toolsets close after extensions, the reverse of the opening order.
        registry.toolsets().forEach(ts -> guard(ts::close));
        fire(l -> l.sessionStopped(this));
    }

    /** Same as stop: live tasks are killed, extensions saved and closed. */
    @Override
    public void terminate() {
        stop();
    }

    @Override
    public NaruTaskImpl newTask(NaruTaskSpec spec) {
        // A null spec becomes an empty one. The task is put in the map before onSpawned, so
        // listeners can already find it by id.
        NaruTaskImpl t = new NaruTaskImpl(this, taskIds.incrementAndGet(), spec == null ? NaruTaskSpec.of() : spec);
        tasks.put(t.id(), t);
        fire(l -> l.onSpawned(this, t, new NaruSpawnContext()));
        return t;
    }

    @Override
    public NOptional<NaruTask> findTask(long id) {
        return NOptional.ofNullable(tasks.get(id));
    }

    @Override
    public long[] findTaskIdsByParent(long parentId) {
        return tasks.values().stream().filter(t -> t.parentId() == parentId).mapToLong(NaruTaskImpl::id).toArray();
    }

    @Override
    public long foregroundTaskId() {
        // Read once into a local. An id whose task was deregistered reports -1.
        long id = foregroundTaskId;
        return tasks.containsKey(id) ? id : -1;
    }

    void foreground(long id) {
        foregroundTaskId = id;
    }

    void background(long id) {
        // Clears only when the given id is current, so a late call for an older task leaves a
        // newer foreground task alone.
        if (foregroundTaskId == id) foregroundTaskId = -1;
    }

    @Override
    public List<NaruTask> tasks() {
        // An immutable snapshot.
        return List.copyOf(tasks.values());
    }

    List<NaruTaskImpl> taskImpls() {
        // A mutable copy, so the scheduler can deregister tasks while iterating it.
        return new ArrayList<>(tasks.values());
    }

    /** Removes a task (retention) and fires onTaskDeregistered. */
    void deregister(long id) {
        // Fires only when a task was actually removed, so a repeated call fires once.
        if (tasks.remove(id) != null) fire(l -> l.onTaskDeregistered(this, id));
    }

    @Override
    public List<NaruResourceInfo> routines() {
        // Names come out sorted, since the map is a skip list.
        return routines.keySet().stream().map(NaruResourceInfo::new).toList();
    }

    @Override
    public NOptional<NaruRoutine> routine(String name, NaruTask task, boolean create) {
        if (name == null) return NOptional.ofNamedEmpty("routine");
        // With create, computeIfAbsent makes an empty routine atomically; without it, a missing
        // name gives an empty optional.
        return NOptional.ofNullable(create ? routines.computeIfAbsent(name, n -> new NaruRoutineImpl()) : routines.get(name));
    }

    @Override
    public void addSessionListener(NaruSessionListener listener) {
        if (listener != null) listeners.add(listener);
    }

    @Override
    public void removeSessionListener(NaruSessionListener listener) {
        listeners.remove(listener);
    }

    public void addUsageListener(NaruSessionUsageListener listener) {
        if (listener != null) usageListeners.add(listener);
    }

    void fireUsage(NaruTask task, NaruModelKey model, long promptTokens, long completionTokens, long cacheHitTokens,
                   long cacheMissTokens, NDuration elapsed) {
        for (NaruSessionUsageListener l : usageListeners) {
            // Each usage listener is guarded, so one throwing does not stop the others.
            guard(() -> l.onModelCall(task, model, promptTokens, completionTokens, cacheHitTokens, cacheMissTokens, elapsed));
        }
    }

    /** A value of the workspace project env. */
    @Override
    public NOptional<Object> getSessionEnv(String key) {
        // With no workspace env, every key is empty.
        return workspace.env() == null ? NOptional.ofEmpty() : workspace.env().get(key);
    }

    /** Called by the workspace when its project directory changes. */
    void projectChanged(NPath current) {
        NPath previous = projectDir;
        // The previous value is captured first, so listeners receive both the old and new
        // directories.
        projectDir = current;
        fire(l -> l.onProjectChanged(this, previous, current));
    }

    @Override
    public void log(NaruLogMode mode, NMsg message) {
        if (interaction != null) {
            // The interaction receives the mode; the console path prints any mode alike.
            interaction.write(mode, message);
        } else {
            console(String.valueOf(message));
        }
    }

    void console(String text) {
        // With the console flag off, the text is dropped.
        if (console) NOut.println(text);
    }

    /** Each listener is called apart, so one that throws does not stop the others. */
    private void fire(Consumer<NaruSessionListener> call) {
        for (NaruSessionListener l : listeners) {
            guard(() -> call.accept(l));
        }
    }

    private void guard(Runnable r) {
        // Only RuntimeExceptions are caught; Errors still propagate to the caller.
        try {
            r.run();
        } catch (RuntimeException e) {
            workspace.log(NaruLogMode.DEBUG, NMsg.ofC("session %s: %s", uuid, e));
        }
    }

    @Override
    public String toString() {
        return "NaruSession(" + uuid + ")";
    }

    /** An in-memory routine. */
    private static class NaruRoutineImpl implements NaruRoutine {
        private final List<String> lines = new ArrayList<>();

        @Override
        public synchronized String getFormattedText() {
            // Synchronized, so reads and appends from different threads do not interleave. Lines
            // are joined without a trailing newline, and an empty routine gives an empty string.
            return String.join("\n", lines);
        }

        @Override
        public synchronized void clear() {
            lines.clear();
        }

        @Override
        public synchronized void appendLine(String line) {
            lines.add(line);
        }
    }
}
