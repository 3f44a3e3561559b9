package net.obnevex.naru.impl.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.obnevex.naru.api.agent.NaruEnv;
import net.obnevex.nuts.util.NOptional;

/** In-memory env (the workspace agent env and a session's own values). */
public class NaruMemoryEnv implements NaruEnv {
    private final Map<String, Object> values = new ConcurrentHashMap<>();

    public NOptional<Object> get(String key) {
        return key == null ? NOptional.ofEmpty() : NOptional.ofNullable(values.get(key));
    }

    /** A null value removes the key. */
    public NaruMemoryEnv set(String key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
        return this;
    }
}
