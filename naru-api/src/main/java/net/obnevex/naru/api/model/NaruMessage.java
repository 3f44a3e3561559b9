package net.obnevex.naru.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NToElement;

/**
 * One conversation message: a role, its text, the tool calls of an assistant message and the call
 * id a tool result answers.
 */
public final class NaruMessage implements NToElement {

    public static final String USER = "user";
    public static final String ASSISTANT = "assistant";
    public static final String TOOL = "tool";

    private final String role;
    private final String content;
    private final List<NaruToolCall> toolCalls;
    private final String toolCallId;

    public NaruMessage(String role, String content, List<NaruToolCall> toolCalls, String toolCallId) {
        this.role = role;
        this.content = content;
        this.toolCalls = toolCalls == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(toolCalls));
        this.toolCallId = toolCallId;
    }

    public static NaruMessage user(String content) {
        return new NaruMessage(USER, content, null, null);
    }

    /** toolCalls may be null. */
    public static NaruMessage assistant(String content, List<NaruToolCall> toolCalls) {
        return new NaruMessage(ASSISTANT, content, toolCalls, null);
    }

    /** The result of the tool call with id toolCallId. */
    public static NaruMessage tool(String toolCallId, String content) {
        return new NaruMessage(TOOL, content, null, toolCallId);
    }

    /** One of USER, ASSISTANT, TOOL. */
    public String getRole() {
        return role;
    }

    /** May be null (an assistant message that only calls tools). */
    public String getContent() {
        return content;
    }

    /** Never null; empty except on assistant messages. */
    public List<NaruToolCall> getToolCalls() {
        return toolCalls;
    }

    /** Set on tool messages only. */
    public String getToolCallId() {
        return toolCallId;
    }

    /** {role, content?, toolCallId?, toolCalls?:[...]}. */
    @Override
    public NElement toElement() {
        NObjectElementBuilder b = NObjectElementBuilder.of().set("role", role == null ? USER : role);
        if (content != null) {
            b.set("content", content);
        }
        if (toolCallId != null) {
            b.set("toolCallId", toolCallId);
        }
        if (!toolCalls.isEmpty()) {
            NArrayElementBuilder a = NArrayElementBuilder.of();
            toolCalls.forEach(c -> a.add(c.toElement()));
            b.set("toolCalls", a.build());
        }
        return b.build();
    }

    /** Null for null or a non-object element. */
    public static NaruMessage of(NElement e) {
        if (e == null || !e.isAnyObject()) {
            return null;
        }
        NObjectElement o = e.asObject().get();
        List<NaruToolCall> calls = new ArrayList<>();
        o.get("toolCalls").ifPresent(a -> {
            if (a.isAnyArray()) {
                for (NElement c : a.asArray().get()) {
                    NaruToolCall call = NaruToolCall.of(c);
                    if (call != null) {
                        calls.add(call);
                    }
                }
            }
        });
        return new NaruMessage(o.getStringValue("role").orElse(USER), o.getStringValue("content").orNull(),
                calls, o.getStringValue("toolCallId").orNull());
    }
}
