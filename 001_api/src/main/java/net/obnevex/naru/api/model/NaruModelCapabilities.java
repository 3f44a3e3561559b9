package net.obnevex.naru.api.model;

/**
 * What a model supports.
 */
public interface NaruModelCapabilities {

    /** Accepts image input. */
    boolean supportsVision();

    /** Accepts tool definitions and returns tool calls. */
    boolean supportsTools();

    /** Returns separate thinking text. */
    boolean supportsThinking();

    /** Can be forced to answer in JSON. */
    boolean supportsJsonMode();

    /** Context window in tokens. */
    long contextLength();

    NaruCachingMode cachingMode();
}
