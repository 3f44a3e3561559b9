package net.obnevex.naru.api.agent;

import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;

/**
 * Frontend handle for one pending {@code requestInput}, raised by
 * {@link #task()}.
 */
public interface NaruInputRequest {

    /**
     * Prompt raised by the task.
     */
    NMsg prompt();

    /**
     * Task originating the request.
     */
    NaruTask task();

    /**
     * Defaults to the task id in decimal, so each task yields exactly one request id.
     */
    default String requestId() {
        return Long.toString(task().id());
    }

    /**
     * Deliver the input value to the task.
     */
    void deliver(String value);

    /**
     * By default the key is dropped; an override is needed for it to have any effect.
     */
    default void deliver(String line, String idempotencyKey) {
        deliver(line);
    }

    /**
     * Cancel the pending request with a reason.
     */
    void cancel(String reason);
}
