/*
 * Exposes a parameterless agent tool, llamacpp_status, that asks LlamaCppService for the current
 * session's status. It returns that status to the model as JSON text.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.text.NText;

/**
 * AI tool that reports llama.cpp installation + server status to the model.
 */
public class LlamaCppStatusTool extends DefaultNaruTool {

    public LlamaCppStatusTool() {
        super("llamacpp_status", "ai", "exec");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Check whether llama.cpp is installed and its server is running, with platform, version, "
                        + "latency, available GGUF models and currently loaded model.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        // An empty parameter array, so the tool takes no arguments.
        return new NaruToolDefinitionFunction(name(), getDescription(task), new NaruToolParameter[0]);
    }

    @Override
    public String execute(NaruToolCallContext context) {
        final LlamaCppStatus status = LlamaCppService.of().getStatus(context.task().session());
        // The status is first converted to a generic element and then written as plain JSON. The
        // reply is therefore a JSON string, not prose.
        return NElementWriter.ofJson().formatPlain(status.toElement());
    }
}
