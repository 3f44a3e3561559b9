package net.obnevex.naru.api.store;

import java.util.List;

import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.util.NOptional;

/**
 * Persistent sessions, each stored under a uuid in one scope.
 */
public interface NaruSessionStore {

    /** All sessions, newest modification first. */
    List<NaruSessionRef> list();

    /** Resolves a uuid, a name or a 1-based position in list(). */
    NOptional<String> findUuid(String key);

    NOptional<NaruSessionScope> scopeOf(String uuid);

    boolean exists(String uuid, NaruSessionScope scope);

    /** Throws when the uuid already exists in any scope. */
    void create(NaruSessionData data, NaruSessionScope scope);

    /** False when the uuid already exists in any scope. */
    boolean createIfAbsent(NaruSessionData data, NaruSessionScope scope);

    NOptional<NaruSessionData> loadData(String uuid, NaruSessionScope scope);

    void saveData(NaruSessionData data, NaruSessionScope scope);

    /**
     * Saves only when the stored version equals expectedVersion (-1 for none), else throws
     * NaruSessionConflictException; returns the new version, also set on data.
     */
    long compareAndSetData(NaruSessionData data, NaruSessionScope scope, long expectedVersion);

    void saveTask(String uuid, NaruSessionScope scope, NaruTaskState task);

    /** Saves the task without touching its messages. */
    void saveTaskSkeleton(String uuid, NaruSessionScope scope, NaruTaskState task);

    /** Saves the task and its history; returns the stored message ids. */
    List<String> saveTaskAndGetHistoryIds(String uuid, NaruSessionScope scope, NaruTaskState task);

    NOptional<NaruTaskState> loadTask(String uuid, NaruSessionScope scope, long taskId);

    List<Long> taskIds(String uuid, NaruSessionScope scope);

    void deleteTask(String uuid, NaruSessionScope scope, long taskId);

    /** Replaces the task's messages, reusing unchanged stored ones. */
    NaruHistorySave saveHistory(String uuid, NaruSessionScope scope, long taskId, List<NaruMessage> messages);

    List<NaruMessage> loadHistory(String uuid, NaruSessionScope scope, long taskId);

    List<String> routineNames(String uuid, NaruSessionScope scope);

    NOptional<NElement> loadRoutine(String uuid, NaruSessionScope scope, String name);

    void saveRoutine(String uuid, NaruSessionScope scope, String name, NElement routine);

    void deleteRoutine(String uuid, NaruSessionScope scope, String name);

    NOptional<NElement> loadExtensionState(String uuid, NaruSessionScope scope, String extension);

    void saveExtensionState(String uuid, NaruSessionScope scope, String extension, NElement state);

    void deleteExtensionState(String uuid, NaruSessionScope scope, String extension);

    /** Moves the whole session; fails when it already exists in the target scope. */
    void move(String uuid, NaruSessionScope from, NaruSessionScope to);

    /** False when absent. */
    boolean delete(String uuid, NaruSessionScope scope);

    /** Deletes every session of the scope; returns how many. */
    int purge(NaruSessionScope scope);

    NaruSessionVersionStore versions(String uuid, NaruSessionScope scope);

    NaruAuditStore audit(String uuid, NaruSessionScope scope);

    void close();
}
