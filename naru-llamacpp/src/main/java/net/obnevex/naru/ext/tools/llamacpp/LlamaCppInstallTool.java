/*
 * Exposes llama.cpp installation as an agent tool whose definition carries only its name and
 * description. It runs the service's install, streams its messages into the task log and returns a
 * one-line SUCCESS or ERROR string.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;

public class LlamaCppInstallTool extends DefaultNaruTool {
    public LlamaCppInstallTool(){
        super("llamacpp_install", "ai","exec");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("Download and install the prebuilt llama.cpp bundle for the host operating system (Linux, macOS, Windows) and the configured backend (cpu, cuda, vulkan, rocm, sycl, openvino).");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task));
    }

    @Override
    public String execute(NaruToolCallContext context) {
        NaruTask task=context.task();
        // Each installer message is logged as an agent response, so progress appears in the task
        // log while the download runs.
        boolean ok = LlamaCppService.of().install(task.session(), msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        if (ok) {
            // Installation info is read only after a successful install, to report the executable
            // path and version.
            LlamaCppInstallationInfo info = LlamaCppService.of().getInstallationInfo(task.session());
            return "SUCCESS: llama.cpp installed at " + info.getExecutablePath() + " (Version: " + info.getVersion() + ")";
        } else {
            return "ERROR: llama.cpp installation failed. Check logs.";
        }
    }
}
