package net.obnevex.naru.api.model;

/**
 * What a model supports.
 */
public interface NaruModelCapabilities {

    /** Accepts tool definitions and returns tool calls. */
    boolean supportsTools();
}
