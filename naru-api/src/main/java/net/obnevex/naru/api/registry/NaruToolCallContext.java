package net.obnevex.naru.api.registry;

import java.util.Map;

import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.util.NLiteral;
import net.obnevex.nuts.util.NOptional;

/**
 * One tool call being executed: the calling task and the model's arguments.
 */
public class NaruToolCallContext {

    private final NaruTask task;
    private final NaruToolCall call;

    public NaruToolCallContext(NaruTask task, NaruToolCall call) {
        this.task = task;
        this.call = call;
    }

    public NaruTask task() {
        return task;
    }

    public NaruToolCall call() {
        return call;
    }

    /** Never null. */
    public Map<String, Object> arguments() {
        return call == null ? Map.of() : call.getArguments();
    }

    /** Empty when absent or null; other values as text. */
    public NOptional<String> stringArg(String name) {
        Object v = arguments().get(name);
        return v == null ? NOptional.ofEmpty() : NOptional.of(String.valueOf(v));
    }

    /** Empty when absent, null or not a boolean ("true"/"false" text is accepted). */
    public NOptional<Boolean> booleanArg(String name) {
        Object v = arguments().get(name);
        if (v instanceof Boolean b) {
            return NOptional.of(b);
        }
        return v == null ? NOptional.ofEmpty() : NLiteral.of(v).asBoolean();
    }
}
