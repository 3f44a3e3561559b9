/*
 * Exposes model downloading as an agent tool. It reads one required "model" argument and passes it
 * to the shared LlamaCppService together with the task's session and a logging callback. The
 * outcome is turned into a SUCCESS or ERROR string rather than an exception.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;

/**
 * Download a GGUF model into the llama.cpp models dir.
 */
public class LlamaCppPullTool extends DefaultNaruTool {
    public LlamaCppPullTool() {
        super("llamacpp_pull", "ai", "exec", "network");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Download a GGUF model into the llama.cpp models directory. "
                + "Accepts hf.co/<owner>/<repo>[:quant], "
                + "<owner>/<repo>[:quant], hf.co/<repo>/< file>.gguf, or a direct https URL.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(
                name(),
                getDescription(task),
                NaruToolParameter.string("model",
                        "Model repository, file or URL to download", true)
                        .build());
    }

    @Override
    public String execute(NaruToolCallContext context) {
        NaruTask task = context.task();
        String spec = context.stringArg("model").orNull();
        // A missing or whitespace-only argument is rejected here, so pullModel is never called
        // with an empty spec.
        if (spec == null || spec.isBlank()) {
            return "ERROR: missing model to pull.";
        }
        try {
            // Each progress message from the download is forwarded to the task log in
            // AGENT_RESPONSE mode, so the caller sees progress while this call blocks.
            LlamaCppModelInfo info = LlamaCppService.of().pullModel(spec,
                    task.session(),
                    msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
            // The reported id and path come from the returned model info, which may differ from
            // the spec text the caller passed in.
            return "SUCCESS: model " + info.getId() + " available at " + info.getPath();
        } catch (Exception e) {
            // Any exception becomes a returned string instead of propagating; an exception without
            // a message yields "ERROR: null".
            return "ERROR: " + e.getMessage();
        }
    }
}
