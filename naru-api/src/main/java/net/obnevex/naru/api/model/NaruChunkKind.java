/*
 * Names the kinds of content a streamed output chunk can carry.
 */
package net.obnevex.naru.api.model;

public enum NaruChunkKind {
    THINKING,
    ANSWER,
    TOOL_CALL,
    TOOL_RESULT
}
