package net.obnevex.naru.api.model;

import java.util.List;

/**
 * The complete reply of one model call: answer text, thinking text, requested tool calls and token
 * usage (0 when unknown).
 */
public record NaruModelResponse(String content, String thinking, List<NaruToolCall> toolCalls,
                                long promptTokens, long completionTokens, long cacheHitTokens,
                                long cacheMissTokens) {

    public NaruModelResponse {
        toolCalls = toolCalls == null ? List.of() : toolCalls;
    }

    /** The assistant message to append to the history. */
    public NaruMessage toMessage() {
        return NaruMessage.assistant(content, toolCalls);
    }
}
