package net.obnevex.naru.api.agent;

import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.util.NOptional;

/** Config lookup for a task, read from its session environment. */
public final class NaruTaskConfig {

    private NaruTaskConfig() {
    }

    /** Value of {@code key}; empty when unset or when the task has no session. */
    public static NOptional<Object> find(NaruTask task, String key) {
        if (task == null || task.session() == null) {
            return NOptional.ofEmpty();
        }
        return task.session().getSessionEnv(key);
    }

    /** Text form of a config value; null stays null. */
    public static String toText(Object value) {
        if (value instanceof NElement) {
            NElement e = (NElement) value;
            return e.asStringValue().orElse(e.toString());
        }
        return value == null ? null : String.valueOf(value);
    }
}
