package net.obnevex.naru.api.model;

import java.util.List;
import java.util.Map;

/**
 * One model call: the conversation, provider options (temperature...) and the tools offered.
 */
public record NaruModelRequest(List<NaruMessage> messages, Map<String, Object> options,
                               List<NaruToolDefinition> tools) {

    public NaruModelRequest {
        messages = messages == null ? List.of() : messages;
        options = options == null ? Map.of() : options;
        tools = tools == null ? List.of() : tools;
    }

    /** No tools offered. */
    public NaruModelRequest(List<NaruMessage> messages, Map<String, Object> options) {
        this(messages, options, null);
    }
}
