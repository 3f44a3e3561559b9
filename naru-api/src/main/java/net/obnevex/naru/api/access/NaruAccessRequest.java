package net.obnevex.naru.api.access;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * A single access-check query.
 *
 * <p>Carries every input the evaluator needs: the target resource, the
 * requested action, the actor, the optional task context, and any extra
 * key/value attributes. The task is optional (an access check with no task
 * context still works).</p>
 */
public final class NaruAccessRequest {

    private final NaruResource resource;
    private final NaruAction action;
    private final NaruActor actor;
    private final NaruTask task;
    private final Map<String, Object> context;

    private NaruAccessRequest(NaruResource resource, NaruAction action,
            NaruActor actor, NaruTask task, Map<String, Object> context) {
        // Only the resource and the action are mandatory. The actor and the task may be null, as
        // they are when the guard gets a null task.
        if (resource == null || action == null) {
            throw new NIllegalArgumentException(
                    NMsg.ofC("access request requires a resource and an action"));
        }
        this.resource = resource;
        this.action = action;
        this.actor = actor;
        this.task = task;
        // The context is copied into an insertion-ordered map and then wrapped. Later changes to
        // the caller's map do not leak in, and null becomes an empty map.
        this.context = context == null
                ? Collections.<String, Object>emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(context));
    }

    /**
     * Starts with no task and no context.
     */
    public static NaruAccessRequest of(NaruResource resource, NaruAction action,
            NaruActor actor) {
        return new NaruAccessRequest(resource, action, actor, null, null);
    }

    /** Returns a copy carrying the given task context. */
    public NaruAccessRequest task(NaruTask task) {
        // The request is immutable, so each modifier returns a new instance.
        return new NaruAccessRequest(resource, action, actor, task, context);
    }

    /** Returns a copy carrying the given context attribute; a null value removes it. */
    public NaruAccessRequest context(String key, Object value) {
        // Copies the map so the context of this request stays unchanged.
        Map<String, Object> copy = new LinkedHashMap<String, Object>(context);
        if (value == null) {
            copy.remove(key);
        } else {
            copy.put(key, value);
        }
        return new NaruAccessRequest(resource, action, actor, task, copy);
    }

    public NaruResource resource() {
        return resource;
    }

    public NaruAction action() {
        return action;
    }

    public NaruActor actor() {
        return actor;
    }

    /** The task context in effect, or {@code null} when checked outside a task. */
    public NaruTask task() {
        return task;
    }

    public Map<String, Object> context() {
        return context;
    }

    @Override
    public String toString() {
        // A request with no actor prints "?".
        return (actor == null ? "?" : actor.toString())
                + " " + action.id() + " " + resource;
    }
}
