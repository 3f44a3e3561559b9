package net.obnevex.naru.desktop.host;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruToolCallEvent;

/**
 * What the {@link InteractionHost} queues for the EDT. {@code taskId} is -1 for
 * session-level output (no task).
 */
public sealed interface TranscriptEvent {

    /** A fragment of block {@code blockId}; {@code finalFragment} closes the block. */
    record Chunk(String blockId, NaruLogMode mode, long taskId, String text, boolean finalFragment)
            implements TranscriptEvent {
    }

    record Opened(String blockId, NaruLogMode mode, long taskId) implements TranscriptEvent {
    }

    record Closed(String blockId) implements TranscriptEvent {
    }

    record ToolCall(NaruToolCallEvent call) implements TranscriptEvent {
    }

    /** A task parked on input. */
    record InputRequested(NaruInputRequest request) implements TranscriptEvent {
    }

    /** Output was dropped because the queue was full; {@code dropped} is the running total. */
    record Lagged(long dropped) implements TranscriptEvent {
    }

    /** The host closed; nothing follows. */
    record HostClosed(String reason) implements TranscriptEvent {
    }
}
