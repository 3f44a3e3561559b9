/*
 * Immutable snapshot of one tool call at one stage, created only through four static factories
 * that fix its kind. STARTED and PARKED events carry no result and UNKNOWN_DURATION. RESULT and
 * FAILED events carry result text and a caller-supplied duration. The constructor pulls the id,
 * name and a copy of the argument map out of the call, so later edits to that map do not show
 * here.
 */
package net.obnevex.naru.api.agent;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.obnevex.naru.api.model.NaruToolCall;

/**
 * Snapshot of a model-requested tool call and, once available, its result.
 */
public class NaruToolCallEvent {

    /** Sentinel used when no terminal result has been observed yet. */
    public static final long UNKNOWN_DURATION = -1L;

    private final Kind kind;
    private final long taskId;
    private final String callId;
    private final String toolName;
    private final Map<String, Object> arguments;
    private final String result;
    private final long durationMillis;

    public enum Kind {
        STARTED,
        PARKED,
        RESULT,
        FAILED
    }

    /**
     * A null call yields a null id and name and an empty argument map.
     */
    private NaruToolCallEvent(Kind kind, long taskId, NaruToolCall call,
                              String result, long durationMillis) {
        this.kind = kind;
        this.taskId = taskId;
        this.callId = call == null ? null : call.getId();
        this.toolName = call == null ? null : call.getName();
        final Map<String, Object> rawArguments = call == null ? null : call.getArguments();
        // Null or empty arguments share the immutable empty map. Otherwise an insertion-ordered
        // copy is wrapped read-only, so callers cannot mutate it.
        this.arguments = rawArguments == null || rawArguments.isEmpty()
                ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(rawArguments));
        this.result = result;
        this.durationMillis = durationMillis;
    }

    public static NaruToolCallEvent started(long taskId, NaruToolCall call) {
        return new NaruToolCallEvent(Kind.STARTED, taskId, call, null, UNKNOWN_DURATION);
    }

    public static NaruToolCallEvent parked(long taskId, NaruToolCall call) {
        return new NaruToolCallEvent(Kind.PARKED, taskId, call, null, UNKNOWN_DURATION);
    }

    public static NaruToolCallEvent result(long taskId, NaruToolCall call, String result,
                                           long durationMillis) {
        return new NaruToolCallEvent(Kind.RESULT, taskId, call, result, durationMillis);
    }

    public static NaruToolCallEvent failed(long taskId, NaruToolCall call, String result,
                                           long durationMillis) {
        return new NaruToolCallEvent(Kind.FAILED, taskId, call, result, durationMillis);
    }

    public Kind kind() { return kind; }
    public long taskId() { return taskId; }
    public String callId() { return callId; }
    public String toolName() { return toolName; }
    public Map<String, Object> arguments() { return arguments; }
    public String result() { return result; }
    public long durationMillis() { return durationMillis; }
    /**
     * True only for RESULT and FAILED, the two kinds built with a result and duration.
     */
    public boolean isFinal() { return kind == Kind.RESULT || kind == Kind.FAILED; }

    @Override
    public String toString() {
        // Shows only the argument count and result length, so argument values and result text
        // never appear in the string.
        return "NaruToolCallEvent[" + kind + " task=" + taskId
                + " call=" + callId + " tool=" + toolName
                + " args=" + arguments.size()
                + " durationMs=" + durationMillis
                + (result == null ? "" : " resultLength=" + result.length())
                + "]";
    }
}
