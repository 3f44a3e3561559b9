package net.obnevex.naru.api.store;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;

import net.obnevex.nuts.elem.NElement;

/**
 * A whole session in memory (for versions): header, tasks by id, routines and extension states by
 * name. The maps are mutable.
 */
public class NaruSessionState {

    private final NaruSessionData session;
    private final Map<Long, NaruTaskState> tasks = new TreeMap<>();
    private final Map<String, NElement> routines = new LinkedHashMap<>();
    private final Map<String, NElement> extensions = new LinkedHashMap<>();

    public NaruSessionState(NaruSessionData session) {
        this.session = session;
    }

    public NaruSessionData session() {
        return session;
    }

    /** Sorted by task id. */
    public Map<Long, NaruTaskState> tasks() {
        return tasks;
    }

    public Map<String, NElement> routines() {
        return routines;
    }

    public Map<String, NElement> extensions() {
        return extensions;
    }
}
