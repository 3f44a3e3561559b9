/*
 * Agent tool that lists the models returned by the service and outputs them as a plain JSON array.
 * There is one object per model, in the order listModels gives them.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.text.NText;

public class LlamaCppListTool extends DefaultNaruTool {
    public LlamaCppListTool(){
        super("llamacpp_list", "ai","exec");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("List the local GGUF models available to llama.cpp.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task));
    }

    @Override
    public String execute(NaruToolCallContext context) {
        // With no models the result is an empty JSON array rather than an error.
        NArrayElementBuilder arr = NArrayElementBuilder.of();
        for (LlamaCppModelInfo m : LlamaCppService.of().listModels(context.task().session())) {
            NObjectElementBuilder obj = NObjectElementBuilder.of();
            obj.set("id", m.getId());
            obj.set("file", m.getFileName());
            // Size is reported in raw bytes and sharded as a boolean; the model path is left out
            // of the output.
            obj.set("sizeBytes", m.getSizeBytes());
            obj.set("sharded", m.isSharded());
            arr.add(obj.build());
        }
        return NElementWriter.ofJson().formatPlain(arr.build());
    }
}
