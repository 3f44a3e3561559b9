package net.obnevex.naru.api.agent;

import java.util.List;

import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.registry.NaruRegistry;
import net.obnevex.naru.api.routine.NaruRoutine;
import net.obnevex.naru.api.scheduler.NaruScheduler;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/**
 * A running conversation: owns its tasks, registry, scheduler, access policy,
 * listeners and session environment.
 */
public interface NaruSession {

    /** Session id, matched by {@link NaruWorkspace#session(String)}. */
    String uuid();

    /** The live, per-session access policy. */
    NaruAccessPolicy accessPolicy();

    NaruRegistry registry();

    /** Non-null while the session is running. */
    NaruScheduler scheduler();

    /** Project directory, or null when there is none. */
    NPath projectDir();

    NPath workingDir();

    boolean isRunning();

    /** Starts the session; a no-op when already running. */
    void start();

    /** Stops the session gracefully. */
    void stop();

    /** Stops the session at once, killing its tasks. */
    void terminate();

    NaruTask newTask(NaruTaskSpec spec);

    NOptional<NaruTask> findTask(long id);

    /** Ids of the direct children of a task. */
    long[] findTaskIdsByParent(long parentId);

    /** Id of the foreground task, negative when there is none. */
    long foregroundTaskId();

    List<NaruTask> tasks();

    /** Routines stored in the session. */
    List<NaruResourceInfo> routines();

    /** The named routine, created empty when absent and {@code create} is true. */
    NOptional<NaruRoutine> routine(String name, NaruTask task, boolean create);

    void addSessionListener(NaruSessionListener listener);

    void removeSessionListener(NaruSessionListener listener);

    /** Value of a session environment (config) key. */
    NOptional<Object> getSessionEnv(String key);

    /** Writes a session-level message (no task). */
    void log(NaruLogMode mode, NMsg message);
}
