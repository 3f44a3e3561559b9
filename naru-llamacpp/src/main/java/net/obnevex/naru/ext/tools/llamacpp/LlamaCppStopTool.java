/*
 * Exposes an agent tool, llamacpp_stop, that asks LlamaCppService to stop the llama.cpp server for
 * the task's session. execute passes the force_all flag and a TRACE-level log callback to stop. It
 * then maps the boolean result to a success message or a hint to retry.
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
 * AI tool to stop the llama.cpp server process.
 */
public class LlamaCppStopTool extends DefaultNaruTool {

    public LlamaCppStopTool() {
        super("llamacpp_stop", "ai", "exec");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("Stop the llama.cpp server process.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(
                name(),
                getDescription(task),
                NaruToolParameter.bool("force_all", "Force stop all llama-server instances even if not spawned by NARU (default: false)", false).build()
        );
    }

    @Override
    public String execute(NaruToolCallContext context) {
        // Defaults to false, which per the parameter text limits stopping to the instance NARU
        // spawned.
        boolean forceAll = context.booleanArg("force_all").orElse(false);
        final NaruTask task = context.task();
        final boolean ok = LlamaCppService.of().stop(task.session(), forceAll, msg -> task.log(NaruLogMode.TRACE, msg));
        if (ok) {
            return "SUCCESS: llama.cpp server stopped.";
        }
        // A false result is not split into "nothing was running" and "not ours". One message
        // covers both and points to force_all=true.
        return "llama.cpp server was not stopped or was not started by NARU. Use force_all=true to stop external instances.";
    }
}
