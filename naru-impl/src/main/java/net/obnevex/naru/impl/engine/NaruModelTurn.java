/*
 * Drives a task's conversation with its model. runPrompt appends the prompt to the history, then
 * loops: each round sends the context view and tool definitions through chat, appends the reply
 * and runs every requested tool through runTool, until a reply has no tool calls. chat checks the
 * workspace model filter, finds the provider, streams chunks to the task by log mode, closes each
 * opened stream and reports token usage. runTool finds the tool by name, checks CALL access, runs
 * it and fires its call events. Kill and interrupt requests are checked before each round and
 * passed to the provider as cancellation.
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CancellationException;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessGuard;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.model.NaruChunkKind;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelDeniedException;
import net.obnevex.naru.api.model.NaruModelFilter;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.model.NaruStreamChunk;
import net.obnevex.naru.api.model.NaruStreamHandler;
import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruDirectiveBase;
import net.obnevex.naru.api.registry.NaruDirectiveCallContext;
import net.obnevex.naru.api.registry.NaruInteractiveTool;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.impl.tools.AskUserTool;
import net.obnevex.naru.impl.tools.FileReadTool;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;

/**
 * The model turn of a task: the prompt and the history go to the task's model with the session's
 * tools; each tool call is checked, run and answered, until the model answers without a call.
 */
public final class NaruModelTurn {

    private NaruModelTurn() {
    }

    /** Runs a full turn for a prompt; throws when no model is set, on failure, kill or interrupt. */
    public static void runPrompt(NaruTaskImpl task, String prompt) {
        // Throws before the history is touched, so a prompt with no model leaves no user message
        // behind.
        NaruModelConfig model = requireModel(task.model());
        List<NaruTool> tools = task.tools();
        List<NaruToolDefinition> defs = new ArrayList<>();
        // Definitions are built once per turn and sent unchanged with every round.
        tools.forEach(t -> defs.add(t.getDefinition(task)));
        task.history().add(NaruMessage.user(prompt));
        // Set for the whole turn; the finally block clears it even when a stop or a failure
        // throws.
        task.agentTurn = true;
        try {
            while (true) {
                // A kill or interrupt throws CancellationException here, at the start of a round,
                // after the previous round's tool messages are already in the history.
                checkStop(task);
                NaruModelResponse r = chat(task, model, new NaruModelRequest(task.contextView(), new LinkedHashMap<>(), defs));
                task.history().add(r.toMessage());
                // A reply without tool calls is the final answer and ends the turn normally.
                if (r.toolCalls().isEmpty()) {
                    return;
                }
                // every call gets its tool message, so the history stays valid after a stop
                for (NaruToolCall call : r.toolCalls()) {
                    // Once stopped, the remaining calls are answered with an error text instead of
                    // running, and the next round's checkStop then throws.
                    String out = stopped(task) ? "ERROR: the turn was stopped" : runTool(task, tools, call);
                    task.history().add(NaruMessage.tool(call.getId(), out));
                }
            }
        } finally {
            task.agentTurn = false;
        }
    }

    /** One streamed call to the model's provider; chunks go to the task's interaction as they come. */
    public static NaruModelResponse chat(NaruTaskImpl task, NaruModelConfig model, NaruModelRequest request) {
        // Checked again because chat is public and can be called without runPrompt.
        requireModel(model);
        NaruModelKey key = new NaruModelKey(model.provider(), model.model());
        NaruModelFilter filter = task.session().workspace().modelFilter();
        // A null filter admits every model; a rejecting filter stops the call before any provider
        // is looked up.
        if (filter != null && !filter.accept(key, task)) {
            throw new NaruModelDeniedException(key);
        }
        NaruModelProvider provider = task.session().registry().provider(model.provider()).orNull();
        if (provider == null) {
            throw new IllegalArgumentException("unknown model provider '" + model.provider() + "' for model " + key);
        }
        // Records each log mode that got at least one chunk, so only those streams are closed and
        // a streamed reply is not shown again below.
        Set<NaruLogMode> open = EnumSet.noneOf(NaruLogMode.class);
        NaruStreamHandler handler = new NaruStreamHandler() {
            @Override
            public void onChunk(NaruStreamChunk chunk) {
                // Null or empty chunks open no stream.
                if (chunk == null || chunk.text() == null || chunk.text().isEmpty()) {
                    return;
                }
                // THINKING goes to MODEL_THINKING, ANSWER goes to AGENT_RESPONSE, and any other
                // kind goes to MODEL_RESPONSE.
                NaruLogMode mode = chunk.kind() == NaruChunkKind.THINKING ? NaruLogMode.MODEL_THINKING
                        : chunk.kind() == NaruChunkKind.ANSWER ? NaruLogMode.AGENT_RESPONSE : NaruLogMode.MODEL_RESPONSE;
                open.add(mode);
                task.stream(mode, chunk.text(), false);
            }

            @Override
            public boolean isCancelled() {
                // Lets the provider see a kill or interrupt while it streams.
                return stopped(task);
            }
        };
        long t0 = System.currentTimeMillis();
        NaruModelResponse r;
        try {
            r = provider.createProtocol(model, task.session()).chat(request, handler);
        } finally {
            // Runs even when the provider throws, so each opened stream gets its empty final
            // fragment.
            open.forEach(m -> task.stream(m, "", true));
        }
        // a provider that did not stream still shows its reply
        if (!open.contains(NaruLogMode.MODEL_THINKING) && !NBlankable.isBlank(r.thinking())) {
            task.stream(NaruLogMode.MODEL_THINKING, r.thinking(), true);
        }
        if (!open.contains(NaruLogMode.AGENT_RESPONSE) && !NBlankable.isBlank(r.content())) {
            task.stream(NaruLogMode.AGENT_RESPONSE, r.content(), true);
        }
        // For example, calls to file_read and ask_user are shown as "tool calls: file_read,
        // ask_user".
        if (!r.toolCalls().isEmpty()) {
            List<String> names = new ArrayList<>();
            r.toolCalls().forEach(c -> names.add(c.getName()));
            task.stream(NaruLogMode.MODEL_RESPONSE, "tool calls: " + String.join(", ", names), true);
        }
        // The elapsed time covers protocol creation and the whole reply; a provider failure throws
        // before this line, so no usage is fired for it.
        task.fireUsage(key, r.promptTokens(), r.completionTokens(), r.cacheHitTokens(), r.cacheMissTokens(),
                NDuration.ofMillis(System.currentTimeMillis() - t0));
        return r;
    }

    /** The built-in {@code /model} directive. */
    public static List<NaruDirective> builtinDirectives() {
        return List.of(new ModelDirective());
    }

    /** The built-in tools: ask_user and file_read. */
    public static List<NaruTool> builtinTools() {
        return List.of(new AskUserTool(), new FileReadTool());
    }

    /**
     * Checks the call (tool CALL) through the access policy, runs it when allowed and reports it;
     * the returned text (result, refusal or error) goes back to the model.
     */
    private static String runTool(NaruTaskImpl task, List<NaruTool> tools, NaruToolCall call) {
        // Taken before the lookup and the access check, so the reported time includes them.
        long t0 = System.currentTimeMillis();
        task.fireToolCall(NaruToolCallEvent.started(task.id(), call));
        NaruTool tool = null;
        // The first tool whose name matches wins.
        for (NaruTool t : tools) {
            if (t.name().equals(call.getName())) {
                tool = t;
                break;
            }
        }
        String out;
        if (tool == null) {
            out = "ERROR: unknown tool '" + call.getName() + "'";
        } else {
            // Access is checked on the tool's name and tags with the CALL action, before the tool
            // runs.
            NaruResource res = NaruResource.tool(tool.name(), tool.tags());
            NaruAccessDecision d = NaruAccessGuard.check(task, res, NaruAction.CALL);
            if (!d.allowed()) {
                out = NaruAccessGuard.denyMessage(task, res, NaruAction.CALL, d);
            } else {
                // An interactive tool gets a parked event before it runs.
                if (tool instanceof NaruInteractiveTool) {
                    task.fireToolCall(NaruToolCallEvent.parked(task.id(), call));
                }
                try {
                    out = tool.execute(new NaruToolCallContext(task, call));
                } catch (RuntimeException e) {
                    // Falls back to toString when the exception has no message.
                    String msg = "ERROR: " + (e.getMessage() == null ? e.toString() : e.getMessage());
                    // A cancellation or kill is not turned into tool output. A failed event is
                    // fired and the exception ends the turn, skipping the final event below, so
                    // the call still gets one terminal event.
                    if (e instanceof CancellationException || task.isKillRequested()) {
                        task.fireToolCall(NaruToolCallEvent.failed(task.id(), call, msg, System.currentTimeMillis() - t0));
                        throw e;
                    }
                    out = msg;
                }
            }
        }
        // A null result goes back to the model as empty text.
        if (out == null) {
            out = "";
        }
        long ms = System.currentTimeMillis() - t0;
        // The outcome is judged by the text alone: any output starting with ERROR:, including a
        // tool's own reply, is reported as failed.
        task.fireToolCall(out.startsWith("ERROR:") ? NaruToolCallEvent.failed(task.id(), call, out, ms)
                : NaruToolCallEvent.result(task.id(), call, out, ms));
        return out;
    }

    private static NaruModelConfig requireModel(NaruModelConfig model) {
        // Only the model name is required; the provider may be null, as parseModel gives for text
        // with no colon.
        if (model == null || NBlankable.isBlank(model.model())) {
            throw new IllegalStateException("no model selected; use /model use <provider:model>");
        }
        return model;
    }

    private static boolean stopped(NaruTask task) {
        return task.isKillRequested() || task.isInterruptRequested();
    }

    private static void checkStop(NaruTask task) {
        if (stopped(task)) {
            // The message tells a kill from an interrupt.
            throw new CancellationException(task.isKillRequested() ? "turn killed" : "turn interrupted");
        }
    }

    /** "provider:model" (provider before the first colon), or the model alone. */
    static NaruModelConfig parseModel(String text) {
        // Splits at the first colon: "llamacpp:qwen2.5-coder" gives provider llamacpp and model
        // qwen2.5-coder, "a:b:c" gives a and b:c, and "qwen" gives a null provider.
        String m = text.trim();
        int i = m.indexOf(':');
        return i < 0 ? new NaruModelConfig(null, m) : new NaruModelConfig(m.substring(0, i), m.substring(i + 1));
    }

    /** {@code /model use <provider:model>}: sets the model of the task. */
    private static class ModelDirective extends NaruDirectiveBase {
        ModelDirective() {
            super("model", "ai", "choose the model of the task");
            register(new AbstractSubCommand(this, "use", NText.ofPlain("use a model for the next prompts"),
                    new SubCommandHelp(this, NText.ofPlain("<provider:model>"), NText.ofPlain("e.g. llamacpp:qwen2.5-coder"))) {
                @Override
                public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                    // Only the first argument is read; any later ones are ignored.
                    String m = cmdLine.hasNext() ? cmdLine.next().get().image() : null;
                    if (NBlankable.isBlank(m)) {
                        String error = "/model use: missing model (e.g. /model use llamacpp:qwen2.5-coder)";
                        context.task().log(NaruLogMode.SCRIPT, NMsg.ofC("%s", error).asError());
                        return NaruStmtResult.ofError(error);
                    }
                    // Nothing is checked against the registry here. An unknown provider, or a
                    // blank model after the colon, fails only when the next prompt runs.
                    NaruModelConfig c = parseModel(m);
                    context.task().setModel(c);
                    context.task().log(NaruLogMode.SCRIPT, NMsg.ofC("model %s", c.toText()));
                    return NaruStmtResult.ofSuccess("model " + c.toText());
                }
            });
        }
    }
}
