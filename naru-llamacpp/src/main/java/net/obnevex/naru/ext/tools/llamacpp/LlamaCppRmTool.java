/*
 * Exposes deletion of a local model as an agent tool. One required "model" argument is passed,
 * with the task's session and a logging callback, to LlamaCppService.rmModel. The result is
 * reported as a SUCCESS or ERROR string instead of being thrown.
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
 * Delete a local GGUF model (and all of its shards) from the llama.cpp models
 * directory.
 */
public class LlamaCppRmTool extends DefaultNaruTool {
    public LlamaCppRmTool() {
        super("llamacpp_rm", "ai", "exec", "write");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("Delete a local GGUF model (and all of its shards) from the llama.cpp models directory.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(
                name(),
                getDescription(task),
                NaruToolParameter.string("model",
                        "Model id or file name to delete", true)
                        .build());
    }

    @Override
    public String execute(NaruToolCallContext context) {
        NaruTask task = context.task();
        String model = context.stringArg("model").orNull();
        // Null and blank values are caught before the service is reached, so rmModel never sees an
        // empty name.
        if (model == null || model.isBlank()) {
            return "ERROR: missing model to delete.";
        }
        try {
            // Messages emitted during removal are written to the task log as AGENT_RESPONSE
            // entries.
            LlamaCppService.of().rmModel(model, task.session(),
                    msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
            // Reached only when rmModel returns without throwing; the message echoes the argument
            // exactly as given, not a resolved id.
            return "SUCCESS: model " + model + " deleted.";
        } catch (Exception e) {
            // Service failures surface here as text, so this block never throws to the tool
            // caller; a null exception message yields "ERROR: null".
            return "ERROR: " + e.getMessage();
        }
    }
}
