package net.obnevex.naru.api.agent;

import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;

/**
 * The frontend sink a session writes its output to. The engine may call it from
 * any thread; implementations must not block.
 */
public interface NaruInteraction {

    /** One complete session-level message (no task). */
    void write(NaruLogMode mode, NMsg message);

    /**
     * One streamed fragment of a block of {@code task} (null for no task) in {@code mode};
     * {@code finalFragment} closes the block, so a complete message is one final fragment.
     */
    void stream(NaruTask task, NaruLogMode mode, String text, boolean finalFragment);

    /** A task parked on input; the frontend answers with request.deliver or request.cancel. */
    void requestInput(NaruInputRequest request);

    /** A tool call started, parked, returned or failed. */
    default void toolCall(NaruToolCallEvent event) {
    }

    /** True once the frontend is closed; pending and later input requests are then cancelled. */
    default boolean isClosed() {
        return false;
    }
}
