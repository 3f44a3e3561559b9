/*
 * Implements the "llamacpp" directive, whose subcommands read their own arguments from the command
 * line and hand the work to one LlamaCppService instance. Progress messages from the service are
 * forwarded to the task log as AGENT_RESPONSE entries. Each handler logs styled messages and
 * returns a NaruStmtResult. The status, ps and list handlers also build a plain-text copy of what
 * they log and return it as the result value. The aliases check, start, serve and models are
 * separate subcommand objects that call the same private handlers as status, run and list, so the
 * aliases behave exactly like their primary names.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.util.List;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.model.NaruModelPsResult;
import net.obnevex.naru.api.registry.NaruDirectiveBase;
import net.obnevex.naru.api.registry.NaruDirectiveCallContext;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.cmdline.NArg;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NMemoryFormat;
import net.obnevex.nuts.util.NMemorySize;
import net.obnevex.nuts.util.NOptional;
import net.obnevex.nuts.util.NStringBuilder;

import static net.obnevex.nuts.text.NMsg.ofC;
import static net.obnevex.nuts.text.NMsg.ofStyledNumber;
import static net.obnevex.nuts.text.NMsg.ofStyledPale;
import static net.obnevex.nuts.text.NMsg.ofStyledPrimary1;
import static net.obnevex.nuts.text.NMsg.ofStyledPrimary2;
import static net.obnevex.nuts.text.NMsg.ofStyledPrimary3;
import static net.obnevex.nuts.text.NMsg.ofStyledSuccess;
import static net.obnevex.nuts.text.NMsg.ofStyledWarn;
import static net.obnevex.nuts.text.NText.ofPlain;

public class NaruLlamaCppDirective extends NaruDirectiveBase {

    /**
     * Shared by every subcommand handler. It is obtained once per directive instance, so all calls
     * made through this directive go to the same service object.
     */
    private final LlamaCppService service = LlamaCppService.of();

    public NaruLlamaCppDirective() {
        super("llamacpp", "ai", "manage llama.cpp installation and local GGUF models", "lcpp");
        noCommand("status");
        register(new AbstractSubCommand(this, "status",
                ofPlain("check llama.cpp installation and server running status"),
                new SubCommandHelp(this, NText.of(""), ofPlain("show detailed llama.cpp status (installation, server, models)"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeStatus(context, cmdLine);
            }
        });
        // The alias subcommand objects only delegate, so any change in behaviour belongs in the
        // private handler, not here.
        register(new AbstractSubCommand(this, "check", ofPlain("alias for status")) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeStatus(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "run",
                ofPlain("start the llama.cpp server (llama-server)"),
                new SubCommandHelp(this, NText.of("[<model>] [--install]"),
                        ofPlain("start llama-server with a model, optionally auto-installing if missing"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeStart(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "start", ofPlain("alias for run")) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeStart(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "serve", ofPlain("alias for run")) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeStart(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "stop",
                ofPlain("stop the llama.cpp server"),
                new SubCommandHelp(this, NText.of("[--all|--force]"),
                        ofPlain("stop the llama.cpp server (use --all to stop non-NARU instances)"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeStop(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "restart",
                ofPlain("restart the llama.cpp server"),
                new SubCommandHelp(this, NText.of("[<model>]"),
                        ofPlain("restart llama-server, optionally with the given model"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeRestart(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "install",
                ofPlain("download and install the prebuilt llama.cpp bundle for the current operating system")
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeInstall(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "uninstall",
                ofPlain("uninstall llama.cpp"),
                new SubCommandHelp(this, NText.of("[--purge]"),
                        ofPlain("uninstall llama.cpp (use --purge to also delete the models directory)"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeUninstall(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "ps",
                ofPlain("show the model currently served by the running llama.cpp server")
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executePs(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "list",
                ofPlain("list all local GGUF models")
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeList(context, cmdLine);
            }
        });
        register(new AbstractSubCommand(this, "models",
                ofPlain("alias for list")) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeList(context, cmdLine);
            }
        });
        // The help text lists the model forms the pull subcommand accepts; parsing them happens
        // inside LlamaCppService.pullModel, not in this directive.
        register(new AbstractSubCommand(this, "pull",
                ofPlain("download a GGUF model from HuggingFace or a direct URL"),
                new SubCommandHelp(this,
                        NText.of("<model>"),
                        ofPlain("hf.co/<owner>/<repo>[:quant], <owner>/<repo>[:quant], hf.co/<repo>/< file>.gguf, or an https .gguf URL"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executePull(context, cmdLine);
            }
        });
        // The rm subcommand accepts an id or a file name, and the whole lookup is delegated to
        // LlamaCppService.rmModel.
        register(new AbstractSubCommand(this, "rm",
                ofPlain("delete a local GGUF model"),
                new SubCommandHelp(this, NText.of("<model>"),
                        ofPlain("id or file name of the model to delete (all its shards)"))
        ) {
            public NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine) {
                return executeDelete(context, cmdLine);
            }
        });
    }

    //<editor-fold desc="SubCommands">
    private NaruStmtResult executeStatus(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        // Takes a single getStatus snapshot, and every line below reads from it, so installation,
        // service and model details describe the same moment.
        NaruTask task = context.task();
        LlamaCppStatus status = service.getStatus(task.session());
        LlamaCppInstallationInfo install = status.getInstallation();

        // The plain-text builder mirrors the styled log lines so the result value carries the same
        // report without styling; when editing one set of lines, keep the other in step.
        NStringBuilder sb = NStringBuilder.of();
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("=== %s Status ===", ofStyledPrimary1("llama.cpp")));
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Platform     : %s / %s (Dist: %s)",
                ofStyledPrimary1(install.getOsFamily()),
                ofStyledPrimary2(install.getArchFamily()),
                ofStyledPrimary3(install.getOsDist())));
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Installed    : %s", install.isInstalled()
                ? ofC("%s (Version: %s, Backend: %s, Path: %s)",
                        ofStyledSuccess("YES"),
                        ofStyledPrimary1(install.getVersion() != null ? install.getVersion() : "unknown"),
                        ofStyledPrimary2(install.getBackend()),
                        ofStyledPale(install.getExecutablePath()))
                : ofStyledWarn("NO (use '/llamacpp install' to install)")));
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Home         : %s", ofStyledPale(install.getHome())));
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Service      : %s", status.isRunning()
                ? ofC("%s at %s (Latency: %s ms)",
                        ofStyledSuccess("RUNNING"),
                        ofStyledPrimary1(status.getUrl()),
                        ofStyledNumber(String.valueOf(status.getResponseTimeMs())))
                : ofStyledWarn("STOPPED (use '/llamacpp run' to start)")));
        // Only the styled line mentions the automatic stop on exit; the plain-text copy shows just
        // the PID.
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Managed by NARU: %s", status.isStartedByNaru()
                ? ofC("%s (PID: %s - will stop automatically on NARU exit)",
                        ofStyledSuccess("YES"),
                        ofStyledPrimary2(String.valueOf(status.getPid())))
                : ofC("NO (External or already stopped)")));

        sb.println("=== llama.cpp Status ===");
        sb.println("  Platform     : " + install.getOsFamily() + " / " + install.getArchFamily() + " (Dist: " + install.getOsDist() + ")");
        sb.println("  Installed    : " + (install.isInstalled()
                ? "YES (Version: " + (install.getVersion() != null ? install.getVersion() : "unknown") + ", Backend: " + install.getBackend() + ", Path: " + install.getExecutablePath() + ")"
                : "NO (use '/llamacpp install' to install)"));
        sb.println("  Home         : " + install.getHome());
        sb.println("  Service      : " + (status.isRunning()
                ? "RUNNING at " + status.getUrl() + " (Latency: " + status.getResponseTimeMs() + " ms)"
                : "STOPPED (use '/llamacpp run' to start)"));
        sb.println("  Managed by NARU: " + (status.isStartedByNaru()
                ? "YES (PID: " + status.getPid() + ")"
                : "NO (External or already stopped)"));

        // Only the count of local models is reported here; the list subcommand prints the
        // individual entries.
        List<String> models = status.getAvailableModels();
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Local Models : %s available (use '/llamacpp list' to view)", ofStyledNumber(String.valueOf(models.size()))));
        sb.println("  Local Models : " + models.size() + " available (use '/llamacpp list' to view)");

        // If server is running, also report loaded models.
        if (status.isRunning()) {
            // Loaded models come from the same snapshot as isRunning, so they are read only when
            // that snapshot says the server is running.
            List<NaruModelPsResult> ps = status.getLoadedModels();
            if (ps.isEmpty()) {
                task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Loaded       : none"));
                sb.println("  Loaded       : none");
            } else {
                task.log(NaruLogMode.AGENT_RESPONSE, ofC("  Loaded       : %s model(s) active", ofStyledNumber(String.valueOf(ps.size()))));
                sb.println("  Loaded       : " + ps.size() + " model(s) active");
                for (NaruModelPsResult p : ps) {
                    task.log(NaruLogMode.AGENT_RESPONSE, ofC("    - %s", p.getModel().toMsg()));
                    sb.println("    - " + p.getModel().toMsg());
                }
            }
        }
        // The returned text is the plain copy, not the styled messages that were logged.
        return NaruStmtResult.ofSuccess(sb.toString());
    }

    /**
     * Reads every remaining argument. The options --install or -i set autoInstall. The first
     * non-option argument becomes the model, and any later positional or unknown option is
     * ignored. For example, "run qwen extra --install" yields model "qwen" and autoInstall true.
     */
    private NaruStmtResult executeStart(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        boolean autoInstall = false;
        String model = null;
        while (cmdLine.hasNext()) {
            NArg a = cmdLine.next().get();
            if (a.isOption() && (a.key().equals("--install") || a.key().equals("-i"))) {
                autoInstall = true;
            } else if (!a.isOption() && model == null) {
                model = a.image();
            }
        }
        // Installation runs only when it was requested and the service reports llama.cpp missing.
        // The boolean result of install is not checked, so the start attempt follows whether or
        // not the install succeeded.
        if (autoInstall && !service.isInstalled(task.session())) {
            task.log(NaruLogMode.AGENT_RESPONSE, ofC("Auto-installing llama.cpp before launch..."));
            service.install(task.session(), msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        }
        // The model is still null when no positional argument was given, and it is passed to start
        // as null in that case.
        LlamaCppService.StartResult r = service.start(task.session(), model, msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        // The started flag is wrapped in a success result, so a start that did not happen yields a
        // success result carrying false rather than an error result.
        return NaruStmtResult.ofSuccess(r.started());
    }

    private NaruStmtResult executeStop(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // Any of --all, --force, -a or -f sets the same single flag. Positional arguments are
        // consumed and ignored.
        boolean forceAll = false;
        while (cmdLine.hasNext()) {
            NArg a = cmdLine.next().get();
            if (a.isOption() && (a.key().equals("--all") || a.key().equals("--force") || a.key().equals("-f") || a.key().equals("-a"))) {
                forceAll = true;
            }
        }
        // The boolean returned by stop becomes the value of a success result; there is no error
        // path here.
        boolean r = service.stop(task.session(), forceAll, msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        return NaruStmtResult.ofSuccess(r);
    }

    private NaruStmtResult executeRestart(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        String model = null;
        // Options are skipped and only the first positional argument is kept as the model. For
        // example, "restart --x m1 m2" restarts with "m1".
        while (cmdLine.hasNext()) {
            NArg a = cmdLine.next().get();
            if (!a.isOption() && model == null) {
                model = a.image();
            }
        }
        // As with run, the started flag is returned inside a success result.
        LlamaCppService.StartResult r = service.restart(task.session(), model, msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        return NaruStmtResult.ofSuccess(r.started());
    }

    private NaruStmtResult executeInstall(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // Arguments are not read, so anything after "install" has no effect.
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("Starting llama.cpp download and installation..."));
        boolean ok = service.install(task.session(), msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        if (ok) {
            task.log(NaruLogMode.AGENT_RESPONSE, ofStyledSuccess("llama.cpp installation completed successfully."));
            // Installation info is read again after the install so the reported path and version
            // reflect the newly installed binary. The returned value is that fresh isInstalled
            // flag, not the install call's own result.
            LlamaCppInstallationInfo info = service.getInstallationInfo(task.session());
            task.log(NaruLogMode.AGENT_RESPONSE, ofC("Installed binary: %s (Version: %s)",
                    ofStyledPrimary1(info.getExecutablePath()),
                    ofStyledPrimary2(info.getVersion() != null ? info.getVersion() : "unknown")));
            return NaruStmtResult.ofSuccess(info.isInstalled());
        } else {
            // A failed install produces both a logged error message and an error result with the
            // same text.
            task.log(NaruLogMode.AGENT_RESPONSE, ofC("llama.cpp installation failed. Check logs above.").asError());
            return NaruStmtResult.ofError("llama.cpp installation failed. Check logs above.");
        }
    }

    private NaruStmtResult executeUninstall(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // The options --purge and -p set the same flag. Other arguments are consumed and ignored.
        boolean purge = false;
        while (cmdLine.hasNext()) {
            NArg a = cmdLine.next().get();
            if (a.isOption() && (a.key().equals("--purge") || a.key().equals("-p"))) {
                purge = true;
            }
        }
        boolean ok = service.uninstall(task.session(), purge, msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
        if (ok) {
            task.log(NaruLogMode.AGENT_RESPONSE, ofStyledSuccess("llama.cpp uninstalled."));
            // A successful uninstall returns a success result with no value, and the issue path
            // below returns an error result.
            return NaruStmtResult.ofSuccess(null);
        } else {
            task.log(NaruLogMode.AGENT_RESPONSE, ofC("llama.cpp uninstallation encountered issues.").asWarning());
            return NaruStmtResult.ofError("llama.cpp uninstallation encountered issues.");
        }
    }

    private NaruStmtResult executePs(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // When the server is not running the handler returns an error before listPs is called, so
        // listPs is only queried against a live server.
        if (!service.isRunning(task.session())) {
            NMsg msg = ofC("llama.cpp server is not running. Use '/llamacpp run' to start it.").asError();
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            return NaruStmtResult.ofError(msg.toString());
        }
        List<NaruModelPsResult> ps = service.listPs(task.session());
        // An empty list is not an error. It is logged and returns success with no value, and no
        // size table is built.
        if (ps.isEmpty()) {
            task.log(NaruLogMode.AGENT_RESPONSE, ofC("No model currently served by llama.cpp."));
            return NaruStmtResult.ofSuccess(null);
        }
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("%s served model(s):", ps.size()));
        NStringBuilder sb = NStringBuilder.of();
        sb.println(ps.size() + " served model(s):");
        for (NaruModelPsResult element : ps) {
            // Both sizes are converted from raw bytes through NMemorySize, normalized and
            // canonicalized, and then formatted with the default memory format. The same message
            // object is logged and also rendered into the plain-text result.
            NMsg msg = ofC("  %s  size: %s  vram: %s",
                    element.getModel().toMsg(),
                    ofStyledNumber(NMemoryFormat.DEFAULT.format(NMemorySize.ofBytes(element.getSize()).normalize().canonicalize())),
                    ofStyledNumber(NMemoryFormat.DEFAULT.format(NMemorySize.ofBytes(element.getSizeVram()).normalize().canonicalize())));
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            sb.println(msg.toString());
        }
        return NaruStmtResult.ofSuccess(sb.toString());
    }

    private NaruStmtResult executeList(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // When the list is empty, the models directory path is shown so the user can see where
        // GGUF files are looked for.
        List<LlamaCppModelInfo> models = service.listModels(task.session());
        if (models.isEmpty()) {
            NPath dir = LlamaCppPaths.modelsDir(task.session());
            task.log(NaruLogMode.AGENT_RESPONSE, ofC("No local GGUF model found in %s. Pull one with '/llamacpp pull <repo>'.",
                    ofStyledPale(dir.toString())));
            return NaruStmtResult.ofSuccess(null);
        }
        task.log(NaruLogMode.AGENT_RESPONSE, ofC("%s local model(s) available in llama.cpp:", models.size()));
        NStringBuilder sb = NStringBuilder.of();
        sb.println(models.size() + " local model(s) available in llama.cpp:");
        // Numbering shown to the user starts at 1, so the third entry of the list prints as [3].
        for (int i = 0; i < models.size(); i++) {
            LlamaCppModelInfo m = models.get(i);
            NMsg msg = ofC("  [%s] %s  %s%s",
                    ofStyledNumber(String.valueOf(i + 1)),
                    ofStyledPrimary1(m.getId()),
                    ofStyledPale(NMemoryFormat.DEFAULT.format(NMemorySize.ofBytes(m.getSizeBytes()).normalize().canonicalize())),
                    m.isSharded() ? ofStyledPale(" (sharded)") : ofStyledPale(""));
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            sb.println(msg.toString());
        }
        return NaruStmtResult.ofSuccess(sb.toString());
    }

    private NaruStmtResult executePull(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // Only the next argument is read and any further arguments are left unread. A missing or
        // blank argument is reported as an error without calling the service.
        NOptional<NArg> n = cmdLine.next();
        if (!n.isPresent() || NBlankable.isBlank(n.get().image())) {
            NMsg msg = ofC("Error: missing model to pull (e.g. /llamacpp pull hf.co/Qwen/Qwen2.5-Coder-7B-Instruct-GGUF:Q4_K_M)").asError();
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            return NaruStmtResult.ofError(msg.toString());
        }
        String model = n.get().image();
        try {
            // The service resolves and downloads the model. The result value is the resulting
            // model id, which may differ from the argument the user typed.
            LlamaCppModelInfo info = service.pullModel(model, task.session(), msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
            return NaruStmtResult.ofSuccess(info.getId());
        } catch (Exception e) {
            NMsg msg = ofC("Error pulling model: %s", e.getMessage()).asError();
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            return NaruStmtResult.ofError(msg.toString());
        }
    }

    private NaruStmtResult executeDelete(NaruDirectiveCallContext context, NCmdLine cmdLine) {
        NaruTask task = context.task();
        // Like pull, only the first argument is used. A missing or blank value returns an error
        // before the service is called.
        NOptional<NArg> n = cmdLine.next();
        if (!n.isPresent() || NBlankable.isBlank(n.get().image())) {
            NMsg msg = ofC("Error: missing model to delete (e.g. /llamacpp rm qwen2.5-coder-7b-instruct-q4_k_m)").asError();
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            return NaruStmtResult.ofError(msg.toString());
        }
        String model = n.get().image();
        try {
            // rmModel returns nothing used here, so success means only that no exception was
            // thrown.
            service.rmModel(model, task.session(), msg -> task.log(NaruLogMode.AGENT_RESPONSE, msg));
            return NaruStmtResult.ofSuccess(null);
        } catch (Exception e) {
            NMsg msg = ofC("Error deleting model: %s", e.getMessage()).asError();
            task.log(NaruLogMode.AGENT_RESPONSE, msg);
            return NaruStmtResult.ofError(msg.toString());
        }
    }
    //</editor-fold>
}
