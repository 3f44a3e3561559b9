package net.obnevex.naru.api.task;

import java.util.Map;

/** One frame of a task's execution stack, with its parameters and local variables. */
public record NaruTaskStackFrame(int index, String name, String instruction,
                                 Map<String, Object> params, Map<String, Object> localVars) {
}
