/*
 * Lets a model ask which models a llama.cpp server is serving. execute asks LlamaCppService
 * whether the server answers, then maps each NaruModelPsResult from listPs to an object with id,
 * size and sizeVram. It returns that array as one plain JSON string. The tool is built under the
 * name llamacpp_ps and its definition declares no arguments.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.model.NaruModelPsResult;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.text.NText;

/**
 * AI tool listing the models served by the running llama.cpp server.
 */
public class LlamaCppPsTool extends DefaultNaruTool {
    public LlamaCppPsTool() {
        super("llamacpp_ps", "ai", "exec");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("List the models currently served by the running llama.cpp server.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task));
    }

    @Override
    public String execute(NaruToolCallContext context) {
        LlamaCppService service = LlamaCppService.of();
        // A stopped server is reported as an ERROR: string returned as the tool result, not
        // thrown.
        if (!service.isRunning(context.task().session())) {
            return "ERROR: llama.cpp server is not running.";
        }
        NArrayElementBuilder arr = NArrayElementBuilder.of();
        for (NaruModelPsResult p : service.listPs(context.task().session())) {
            arr.add(NObjectElementBuilder.of()
                    .set("id", p.getModel().model())
                    .set("size", p.getSize())
                    .set("sizeVram", p.getSizeVram())
                    .build());
        }
        // For an external server running served.gguf, the test gets
        // [{"id":"served","size":0,"sizeVram":0}].
        return NElementWriter.ofJson().formatPlain(arr.build());
    }
}
