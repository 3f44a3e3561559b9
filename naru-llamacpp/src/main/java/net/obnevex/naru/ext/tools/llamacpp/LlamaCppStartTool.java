/*
 * Exposes an agent tool, llamacpp_start, that brings up the llama.cpp server through
 * LlamaCppService for the task's session. execute reads the optional model and auto_install
 * arguments and returns early if the service already reports the server running. Otherwise it
 * installs first when the service reports no installation and auto_install allows it, then calls
 * start. It turns the StartResult into a success or error string. Progress messages from both
 * install and start go to the task log at TRACE level.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NText;

/**
 * AI tool that starts the llama.cpp server for the active session.
 */
public class LlamaCppStartTool extends DefaultNaruTool {

    public LlamaCppStartTool() {
        super("llamacpp_start", "ai", "exec");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain(
                "Start the llama.cpp server (llama-server) with a local GGUF model as a background process managed by NARU. "
                        + "If no model is given, llamacpp.model or the first local model is used. "
                        + "It is stopped automatically when NARU exits.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        // Both parameters get false as their third builder argument, and execute supplies a
        // fallback for each when the caller omits it.
        return new NaruToolDefinitionFunction(
                name(),
                getDescription(task),
                NaruToolParameter.string("model", "Local model id or a repository/URL to provision first (optional)", false).build(),
                NaruToolParameter.bool("auto_install", "Auto-install llama.cpp if not present before starting (default: true)", false).build()
        );
    }

    @Override
    public String execute(NaruToolCallContext context) {
        final NaruTask task = context.task();
        final LlamaCppService service = LlamaCppService.of();

        // An omitted model becomes null and is passed unchanged to start, which then picks the
        // model itself.
        final String model = context.stringArg("model").orNull();
        // Defaults to true, so installation runs unless the caller explicitly sends false.
        final boolean autoInstall = context.booleanArg("auto_install").orElse(true);

        // Already up — report success idempotently.
        if (service.isRunning(task.session())) {
            return "llama.cpp server is already running at " + service.getUrl(task.session());
        }

        // Auto-install if not present
        if (!service.isInstalled(task.session()) && autoInstall) {
            task.log(NaruLogMode.TRACE, NMsg.ofC("Auto-installing llama.cpp before starting..."));
            service.install(task.session(), msg -> task.log(NaruLogMode.TRACE, msg));
        }

        final LlamaCppService.StartResult result = service.start(task.session(), model, msg -> task.log(NaruLogMode.TRACE, msg));

        // alreadyStarted counts as success, so a start that finds a server up gets the same
        // message as a fresh launch.
        if (result.started() || result.alreadyStarted()) {
            // A null model in the result is shown as "?". The PID comes from the static
            // getManagedPid rather than from the result.
            return "SUCCESS: llama.cpp started at " + service.getUrl(task.session())
                    + " with model " + (result.model() != null ? result.model() : "?")
                    + " (PID: " + LlamaCppProcessManager.getManagedPid() + ")";
        }

        // Reached for every StartResult that is neither started nor alreadyStarted.
        return "ERROR: Failed to start llama.cpp server. Check logs.";
    }
}
