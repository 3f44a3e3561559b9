/*
 * Wraps a llama.cpp server installation behind one shared instance. It locates the server
 * executable and reads its version, probes a configured HTTP base URL for liveness, manages the
 * .gguf files in a models directory, and spawns or stops the server process. Paths, URL and
 * configuration values come from LlamaCppPaths for each session. Process state, meaning whether
 * this program spawned the server and its PID, lives in LlamaCppProcessManager, and getStatus,
 * start and stop read it from there. start chains the parts in order: liveness probe, install if
 * needed, model resolution, argument building, spawn, then polling until the URL answers. Most
 * probes catch exceptions and report failure as false, null, an empty list or -1.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruModelPsResult;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.elem.NArrayElement;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.mon.NChronometer;
import net.obnevex.nuts.net.NHttpClient;
import net.obnevex.nuts.net.NHttpResponse;
import net.obnevex.nuts.platform.NArchFamily;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.platform.NOsFamily;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * Service for the llama.cpp tool: installation info, status, local models and
 * server process control. The server start/stop uses
 * {@link LlamaCppProcessManager}.
 */
public class LlamaCppService {

    /**
     * Single shared instance returned by of(). The class has no instance fields, so all per-call
     * state comes from the NaruSession argument and the static helpers.
     */
    private static final LlamaCppService INSTANCE = new LlamaCppService();
    /**
     * Matches split-model file names of the form base-NNNNN-of-MMMMM.gguf, case-insensitively.
     * Group 1 is the base, group 2 the shard index and group 3 the shard count; for example
     * big-00002-of-00003.gguf gives base big and index 00002.
     */
    private static final Pattern SHARD =
            Pattern.compile("^(.*)-(\\d{5})-of-(\\d{5})\\.gguf$", Pattern.CASE_INSENSITIVE);

    public static LlamaCppService of() {
        return INSTANCE;
    }

    /**
     * A new JSON reader on each call; listPs uses it to parse the /v1/models response body.
     */
    private NElementReader elementReader() {
        return NElementReader.ofJson();
    }

    /**
     * The base URL every HTTP probe here targets; it is fetched again on each call and never
     * cached.
     */
    public String getUrl(NaruSession session) {
        return LlamaCppPaths.url(session);
    }

    // ---- Installation ----

    public boolean isInstalled(NaruSession session) {
        // Runs the full getInstallationInfo, so it may launch which or where and the executable's
        // --version just to answer a yes or no.
        return getInstallationInfo(session).isInstalled();
    }

    /**
     * Collects platform and path facts into one value. The version is queried only when an
     * executable was found, because resolveVersion has to run that executable.
     */
    public LlamaCppInstallationInfo getInstallationInfo(NaruSession session) {
        NEnv env = NEnv.of();
        NOsFamily os = env.osFamily();
        NArchFamily arch = env.archFamily();
        // osDist() may be null; that case is reported as the text unknown.
        String dist = env.osDist() != null ? env.osDist().toString() : "unknown";
        String exePath = findExecutablePath(session);
        boolean installed = exePath != null;
        String version = installed ? resolveVersion(exePath) : null;
        NPath home = LlamaCppPaths.home(session);
        return new LlamaCppInstallationInfo(
                installed, exePath, version,
                os.id(), arch.id(), dist,
                home.toString(),
                LlamaCppPaths.binDir(session).toString(),
                LlamaCppPaths.modelsDir(session).toString(),
                LlamaCppPaths.backend(session)
        );
    }

    /**
     * Resolve the llama-server executable: NARU-managed binary first, then PATH.
     */
    public String findExecutablePath(NaruSession session) {
        // The managed binary must be an existing regular file; a directory at that path is ignored
        // and the lookup moves on to PATH.
        NPath managed = LlamaCppPaths.serverExecutable(session);
        if (managed.exists() && managed.isRegularFile()) {
            return managed.toString();
        }
        String exeName = LlamaCppPaths.serverExecutableName();
        // PATH resolution
        try {
            // Uses where on Windows and which elsewhere. failFast(false) makes a non-zero exit
            // read as not found instead of throwing.
            NExec which = NExec.ofSystem(NEnv.of().osFamily().isWindow() ? "where" : "which", exeName)
                    .failFast(false);
            String out = which.grabbedOut();
            if (which.exitCode() == 0 && !NBlankable.isBlank(out)) {
                // The lookup may print several matches, one per line, and only the first is kept.
                // trim also removes a trailing carriage return, and the result must exist on disk
                // to be accepted.
                String firstLine = out.split("\n")[0].trim();
                if (NPath.of(firstLine).exists()) {
                    return firstLine;
                }
            }
        } catch (Exception ignored) {
        }
        // Final: does it run?
        try {
            // Last resort, for example when which or where is not available: if the bare name runs
            // with --version and exits with 0, the bare name itself is returned and left to the
            // process launcher to resolve.
            NExec test = NExec.ofSystem(exeName, "--version").failFast(false);
            if (test.run().exitCode() == 0) {
                return exeName;
            }
        } catch (Exception ignored) {
        }
        // null means no executable; getInstallationInfo turns this into installed=false with no
        // version.
        return null;
    }

    private String resolveVersion(String executablePath) {
        try {
            // Runs the found executable with --version and scans the captured output. The exit
            // code is not checked, so any printed text counts.
            NExec e = NExec.ofSystem(executablePath, "--version").failFast(false);
            String out = e.grabbedAll();
            // Prefer the text after a "version:" line, otherwise fall back to the first output line
            for (String line : out.split("\n")) {
                String t = line.trim();
                // The prefix test is case-insensitive. Example: the line "Version: 42 (abc)"
                // yields "42 (abc)".
                if (t.toLowerCase(Locale.ROOT).startsWith("version:")) {
                    return t.substring("version:".length()).trim();
                }
            }
            if (!NBlankable.isBlank(out)) {
                // With no version: line, the first line of the trimmed output is returned as it
                // stands.
                return out.trim().split("\n")[0].trim();
            }
        } catch (Exception ignored) {
        }
        // null when nothing was printed or running the executable threw.
        return null;
    }

    /**
     * start calls this when no executable is found, then reads the installation info again.
     */
    public boolean install(NaruSession session, Consumer<NMsg> logger) {
        return LlamaCppInstaller.install(session, logger);
    }

    public boolean uninstall(NaruSession session, boolean purgeModels, Consumer<NMsg> logger) {
        return LlamaCppInstaller.uninstall(session, purgeModels, logger);
    }

    // ---- Server state ----

    public boolean isRunning(NaruSession session) {
        return isRunningAt(getUrl(session));
    }

    /**
     * Two-step liveness probe with 2-second connect and request timeouts. A failure or non-OK
     * status on health is not final: the server still counts as up if v1/models answers OK.
     */
    private boolean isRunningAt(String baseUrl) {
        // Probe GET /health first, then fall back to GET /v1/models.
        try {
            NHttpClient http = NHttpClient.of()
                    .connectTimeout(NDuration.ofSeconds(2))
                    .baseUri(baseUrl);
            NHttpResponse resp = http.GET("health").timeout(NDuration.ofSeconds(2)).run();
            // A null status code is treated like a failed request, not as success.
            if (resp.statusCode() != null && resp.statusCode().isOk()) {
                return true;
            }
        } catch (Exception ignored) {
        }
        try {
            NHttpClient http = NHttpClient.of()
                    .connectTimeout(NDuration.ofSeconds(2))
                    .baseUri(baseUrl);
            NHttpResponse resp = http.GET("v1/models").timeout(NDuration.ofSeconds(2)).run();
            return resp.statusCode() != null && resp.statusCode().isOk();
        } catch (Exception ignored) {
            // Any exception on the second probe, including a refused connection, means not
            // running.
            return false;
        }
    }

    /**
     * Unlike isRunning, this probes only /health. A server that answers only /v1/models is
     * reported as not running, and its loaded models are not listed.
     */
    public LlamaCppStatus getStatus(NaruSession session) {
        String baseUrl = getUrl(session);
        LlamaCppInstallationInfo installInfo = getInstallationInfo(session);
        boolean running = false;
        // Stays -1 when the health probe fails, so callers can tell a missing measurement from a
        // real time.
        long responseTimeMs = -1;
        List<String> availableModels = new ArrayList<>();
        List<NaruModelPsResult> loadedModels = new ArrayList<>();

        // Started before the client is built, so the measured time includes client setup as well
        // as the health round trip.
        NChronometer chrono = NChronometer.of();
        try {
            NHttpClient http = NHttpClient.of().connectTimeout(NDuration.ofSeconds(2)).baseUri(baseUrl);
            NHttpResponse resp = http.GET("health").timeout(NDuration.ofSeconds(2)).run();
            if (resp.statusCode() != null && resp.statusCode().isOk()) {
                running = true;
                responseTimeMs = chrono.stop().durationMs();
            }
        } catch (Exception ignored) {
        }

        // Filled whether or not the server is up, because it only reads the models directory.
        availableModels = modelIds(session);
        if (running) {
            loadedModels = listPs(session);
        }

        // Read from the process manager's state, not from the HTTP probe. A server started
        // elsewhere therefore shows as running but not started by this program.
        boolean startedByNaru = LlamaCppProcessManager.isStartedByNaru();
        long pid = LlamaCppProcessManager.getManagedPid();

        return new LlamaCppStatus(running, baseUrl, installInfo.getVersion(),
                startedByNaru, pid, responseTimeMs, availableModels, loadedModels, installInfo);
    }

    // ---- models dir ----

    public List<LlamaCppModelInfo> listModels(NaruSession session) {
        // An absent models directory yields an empty list, not null.
        List<LlamaCppModelInfo> out = new ArrayList<>();
        NPath dir = LlamaCppPaths.modelsDir(session);
        if (!dir.exists() || !dir.isDirectory()) {
            return out;
        }
        // Only direct children are scanned; subdirectories are skipped.
        for (NPath p : dir.list()) {
            if (p == null || !p.isRegularFile()) {
                continue;
            }
            String name = p.name();
            // The extension test ignores case, so MODEL.GGUF is listed too.
            if (!name.toLowerCase(Locale.ROOT).endsWith(".gguf")) {
                continue;
            }
            // For sharded models keep only the first shard (-00001-of-).
            Matcher m = SHARD.matcher(name);
            boolean sharded = m.matches();
            // Example: of x-00001-of-00003.gguf and x-00002-of-00003.gguf only the first is kept,
            // and its id x-00001-of-00003 keeps the shard suffix.
            if (sharded && !"00001".equals(m.group(2))) {
                continue;
            }
            String id = name.substring(0, name.length() - ".gguf".length());
            long size = 0;
            try {
                // A size that cannot be read is reported as 0; the file is still listed.
                size = p.contentLength();
            } catch (Exception ignored) {
            }
            out.add(new LlamaCppModelInfo(id, name, p, size, sharded));
        }
        // Sorted by id ignoring case, so the first entry, which start falls back to, is the
        // alphabetically first id.
        out.sort((a, b) -> a.getId().compareToIgnoreCase(b.getId()));
        return out;
    }

    /**
     * Ids come back in the same sorted order as listModels.
     */
    public List<String> modelIds(NaruSession session) {
        List<String> ids = new ArrayList<>();
        for (LlamaCppModelInfo m : listModels(session)) {
            ids.add(m.getId());
        }
        return ids;
    }

    /**
     * Resolve a model to a real file. The argument may be an id (filename
     * without .gguf), the filename, or a path. For sharded models the
     * returned path is the first shard.
     */
    public NPath resolveLocalModelPath(NaruSession session, String idOrName) {
        // Lookup order: the argument as a path, then as a name in the models directory, then with
        // .gguf appended, then an id match ignoring case over the listing. Example: on a
        // case-sensitive file system, Qwen finds qwen.gguf only in the last step.
        if (NBlankable.isBlank(idOrName)) {
            return null;
        }
        String s = idOrName.trim();
        // An existing file named by the argument is returned before the models directory is
        // consulted.
        NPath direct = NPath.of(s);
        if (direct.exists() && direct.isRegularFile()) {
            return direct;
        }
        NPath dir = LlamaCppPaths.modelsDir(session);
        NPath p = dir.resolve(s);
        if (p.exists() && p.isRegularFile()) {
            return p;
        }
        NPath withExt = dir.resolve(s + ".gguf");
        if (withExt.exists() && withExt.isRegularFile()) {
            return withExt;
        }
        // A trailing .gguf is dropped whatever its case, so X.GGUF compares equal to the id x.
        String wanted = s.toLowerCase(Locale.ROOT);
        if (wanted.endsWith(".gguf")) {
            wanted = wanted.substring(0, wanted.length() - ".gguf".length());
        }
        for (LlamaCppModelInfo m : listModels(session)) {
            if (m.getId().toLowerCase(Locale.ROOT).equals(wanted)) {
                // For a split model this is the first shard, because listModels keeps only that
                // one.
                return m.getPath();
            }
        }
        return null;
    }

    /**
     * Builds one result per id in the server's data array; the other result fields are fixed to 0
     * and null. A network or parse error returns whatever was gathered before it, possibly
     * nothing.
     */
    public List<NaruModelPsResult> listPs(NaruSession session) {
        List<NaruModelPsResult> results = new ArrayList<>();
        String baseUrl = getUrl(session);
        // Collect the model ids reported by GET /v1/models.
        try {
            NHttpClient http = NHttpClient.of().connectTimeout(NDuration.ofSeconds(5)).baseUri(baseUrl);
            NHttpResponse resp = http.GET("v1/models").timeout(NDuration.ofSeconds(5)).run();
            if (resp.statusCode() != null && resp.statusCode().isOk()) {
                NElement root = elementReader().read(resp.contentAsString());
                if (root.isAnyObject()) {
                    // A missing data array leaves the list empty. Elements that are not objects or
                    // have no string id are skipped.
                    NArrayElement data = root.asObject().get().getArray("data").orNull();
                    if (data != null) {
                        for (NElement el : data) {
                            el.asObject().ifPresent(o ->
                                    o.getStringValue("id").ifPresent(id ->
                                            results.add(new NaruModelPsResult(
                                                    new NaruModelKey("llamacpp", id),
                                                    0, null, 0))));
                        }
                    }
                }
            }
        } catch (Exception ignored) {
        }
        return results;
    }

    // ---- download ----

    public LlamaCppModelInfo pullModel(String spec, NaruSession session, Consumer<NMsg> logger) {
        // Already-downloaded model: treat as success without re-downloading.
        if (spec != null) {
            // A spec that resolveLocalModelPath already finds is not fetched again; the returned
            // id is the file name without .gguf.
            NPath local = resolveLocalModelPath(session, spec);
            if (local != null) {
                if (logger != null) {
                    logger.accept(NMsg.ofC("Model %s is already available at %s",
                            NMsg.ofStyledPrimary1(spec), NMsg.ofStyledPale(local.toString())));
                }
                return new LlamaCppModelInfo(stripGguf(local.name()), local.name(), local, sizeOf(local), false);
            }
        }

        // The resolver builds the plan from the spec and the session's hub URL. The plan lists
        // each file to fetch with its URL and names the main file.
        LlamaCppDownloadPlan plan = LlamaCppModelResolver.resolve(spec, LlamaCppPaths.hfUrl(session));
        NPath dir = LlamaCppPaths.modelsDir(session);
        // Created first so every download target has an existing parent directory.
        dir.mkdirs();
        if (logger != null) {
            logger.accept(NMsg.ofC("Provisioning %s (%s file(s))",
                    NMsg.ofStyledPrimary1(spec),
                    NMsg.ofStyledNumber(String.valueOf(plan.getFiles().size()))));
        }
        // Files are fetched one after another in plan order. Nothing here catches download
        // failures, so an exception ends the pull and reaches the caller.
        for (LlamaCppDownloadPlan.FileEntry entry : plan.getFiles()) {
            NPath target = dir.resolve(entry.getFileName());
            LlamaCppDownloader.download(entry.getUrl(), target, logger);
        }
        NPath main = dir.resolve(plan.getMainFileName());
        if (logger != null) {
            logger.accept(NMsg.ofC("Model %s ready at %s",
                    NMsg.ofStyledPrimary1(stripGguf(plan.getMainFileName())),
                    NMsg.ofStyledPale(main.toString())));
        }
        // The size is read after the downloads; sizeOf gives 0 if the main file cannot be
        // measured.
        return new LlamaCppModelInfo(stripGguf(plan.getMainFileName()), plan.getMainFileName(),
                main, sizeOf(main), false);
    }

    /**
     * List the file(s) for a model id (all shard files for a split model).
     */
    public List<NPath> modelFiles(NaruSession session, String idOrName) {
        List<NPath> out = new ArrayList<>();
        if (NBlankable.isBlank(idOrName)) {
            return out;
        }
        String base = idOrName.trim();
        // Only the last path segment is kept, whether the separator is / or \, so a full path
        // selects files by their name.
        int slash = Math.max(base.lastIndexOf('/'), base.lastIndexOf('\\'));
        if (slash >= 0) {
            base = base.substring(slash + 1);
        }
        base = stripGguf(base).toLowerCase(Locale.ROOT);
        // The listing's id of a split model keeps its first shard's suffix; the base name selects
        // all its shards.
        Matcher shard = SHARD.matcher(base + ".gguf");
        if (shard.matches()) {
            base = shard.group(1);
        }
        NPath dir = LlamaCppPaths.modelsDir(session);
        if (!dir.exists() || !dir.isDirectory()) {
            return out;
        }
        for (NPath p : dir.list()) {
            if (p == null || !p.isRegularFile()) {
                continue;
            }
            String name = p.name();
            if (!name.toLowerCase(Locale.ROOT).endsWith(".gguf")) {
                continue;
            }
            Matcher m = SHARD.matcher(name);
            // Each file's key is its shard base, or its name without .gguf when it is not split.
            // Since base was lowercased, the key is compared in lower case.
            String seg = m.matches() ? m.group(1) : stripGguf(name);
            if (seg.toLowerCase(Locale.ROOT).equals(base)) {
                out.add(p);
            }
        }
        // Order follows dir.list(); no sorting is applied here.
        return out;
    }

    public boolean rmModel(String idOrName, NaruSession session, Consumer<NMsg> logger) {
        // Uses modelFiles rather than resolveLocalModelPath, so every shard of a split model is
        // deleted.
        List<NPath> files = modelFiles(session, idOrName);
        if (files.isEmpty()) {
            // An unknown model raises an error instead of returning false; true is the only value
            // this method returns.
            throw new NIllegalArgumentException(NMsg.ofC("model not found: %s", idOrName));
        }
        for (NPath f : files) {
            // If delete throws, files handled before it stay deleted and the rest remain.
            f.delete();
            if (logger != null) {
                logger.accept(NMsg.ofC("Deleted %s", NMsg.ofStyledPale(f.toString())));
            }
        }
        return true;
    }

    // ---- Server process control ----

    public static class StartResult {
        /**
         * alreadyStarted means a server answered before anything was done, and started means a
         * server answered before start returned. installed is true only on paths that reached the
         * spawn step.
         */
        private final boolean alreadyStarted;
        private final boolean alreadyInstalled;
        private final boolean started;
        private final boolean installed;
        private final String model;

        /**
         * The parameter order differs from the field order: alreadyStarted, started, installed,
         * alreadyInstalled, model.
         */
        public StartResult(boolean alreadyStarted, boolean started, boolean installed,
                           boolean alreadyInstalled, String model) {
            this.alreadyStarted = alreadyStarted;
            this.started = started;
            this.installed = installed;
            this.alreadyInstalled = alreadyInstalled;
            this.model = model;
        }

        public boolean alreadyStarted() {
            return alreadyStarted;
        }

        public boolean alreadyInstalled() {
            return alreadyInstalled;
        }

        public boolean started() {
            return started;
        }

        public boolean installed() {
            return installed;
        }

        /**
         * The model id or argument that was used; null when start gave up before choosing one.
         */
        public String model() {
            return model;
        }
    }

    /**
     * Example outcomes: a server already up gives alreadyStarted and started both true; a failed
     * install gives all flags false; no usable model leaves only alreadyInstalled possibly true.
     */
    public StartResult start(NaruSession session, String modelArg, Consumer<NMsg> logger) {
        // Already running?
        if (isRunning(session)) {
            if (logger != null) {
                logger.accept(NMsg.ofC("llama.cpp server is already running at %s",
                        NMsg.ofStyledPrimary1(getUrl(session))));
            }
            // installed and alreadyInstalled stay false here because the installation was never
            // checked.
            return new StartResult(true, true, false, false, modelArg);
        }

        // Installed?
        LlamaCppInstallationInfo installInfo = getInstallationInfo(session);
        boolean alreadyInstalled = installInfo.isInstalled();
        if (!alreadyInstalled) {
            if (logger != null) {
                logger.accept(NMsg.ofC("llama.cpp is not installed. Attempting installation first...").asWarning());
            }
            if (!install(session, logger)) {
                if (logger != null) {
                    logger.accept(NMsg.ofC("Installation failed. Cannot start llama.cpp server.").asError());
                }
                return new StartResult(false, false, false, false, null);
            }
            // Read again after installing so that the executable path reflects the new binary.
            installInfo = getInstallationInfo(session);
        }

        // Pick a model: explicit arg > default config > first local model.
        String modelName = modelArg;
        if (NBlankable.isBlank(modelName)) {
            // The default model may also be blank. resolveLocalModelPath then returns null and the
            // first-local-model fallback applies.
            modelName = LlamaCppPaths.defaultModel(session);
        }
        NPath modelPath = resolveLocalModelPath(session, modelName);

        // Only specs that look remote are pulled. An unknown plain name falls through to the first
        // local model instead.
        if (modelPath == null && !NBlankable.isBlank(modelName) && looksRemote(modelName)) {
            if (logger != null) {
                logger.accept(NMsg.ofC("Model %s is not local; provisioning it now...",
                        NMsg.ofStyledPrimary1(modelName)));
            }
            // Exceptions from pullModel are not caught here and leave start.
            LlamaCppModelInfo info = pullModel(modelName, session, logger);
            modelPath = info.getPath();
            modelName = info.getId();
        }

        if (modelPath == null) {
            List<LlamaCppModelInfo> local = listModels(session);
            if (!local.isEmpty()) {
                // The first entry of the sorted listing, meaning the alphabetically first id.
                modelPath = local.get(0).getPath();
                modelName = local.get(0).getId();
                if (logger != null) {
                    logger.accept(NMsg.ofC("No model specified; using %s",
                            NMsg.ofStyledPrimary1(modelName)));
                }
            }
        }

        if (modelPath == null) {
            if (logger != null) {
                logger.accept(NMsg.ofC("No model available. Pull one with '/llamacpp pull <repo>' or set llamacpp.model.").asError());
            }
            return new StartResult(false, false, false, alreadyInstalled, null);
        }

        // A blank recorded executable path falls back to the managed location. A bare name found
        // by the PATH lookup goes through NPath.of unchanged.
        NPath server = NBlankable.isBlank(installInfo.getExecutablePath())
                ? LlamaCppPaths.serverExecutable(session)
                : NPath.of(installInfo.getExecutablePath());
        NPath binDir = LlamaCppPaths.binDir(session);
        List<String> args = buildServerArgs(session, modelPath);

        if (logger != null) {
            logger.accept(NMsg.ofC("Starting llama.cpp server (%s) with model %s",
                    NMsg.ofStyledPrimary1(server.toString()),
                    NMsg.ofStyledPrimary2(modelName)));
        }

        try {
            boolean started = LlamaCppProcessManager.startProcess(server, binDir, args,
                    session != null ? session.workingDir() : null);
            if (!started) {
                if (logger != null) {
                    logger.accept(NMsg.ofC("Failed to spawn llama-server process.").asError());
                }
                return new StartResult(false, false, true, alreadyInstalled, modelName);
            }

            if (logger != null) {
                logger.accept(NMsg.ofC("Waiting for llama.cpp server to become ready (loading model)..."));
            }
            // Readiness is polled every 500 ms for up to 120 seconds of wall-clock time. Each poll
            // runs the two-endpoint probe, and probe time counts toward the limit.
            long startTime = System.currentTimeMillis();
            long timeout = 120_000;
            while (System.currentTimeMillis() - startTime < timeout) {
                if (isRunning(session)) {
                    long elapsed = System.currentTimeMillis() - startTime;
                    long pid = LlamaCppProcessManager.getManagedPid();
                    if (logger != null) {
                        logger.accept(NMsg.ofC("llama.cpp server started at %s (PID %s, ready in %s ms)",
                                NMsg.ofStyledPrimary1(getUrl(session)),
                                NMsg.ofStyledPrimary2(pid > 0 ? String.valueOf(pid) : "unknown"),
                                NMsg.ofStyledNumber(String.valueOf(elapsed))));
                    }
                    return new StartResult(false, true, true, alreadyInstalled, modelName);
                }
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the loop ends, which then falls through
                    // to the timeout report.
                    Thread.currentThread().interrupt();
                    break;
                }
            }

            if (logger != null) {
                logger.accept(NMsg.ofC("Timeout waiting for llama.cpp server to respond.").asError());
            }
            return new StartResult(false, false, true, alreadyInstalled, modelName);

        } catch (Exception ex) {
            if (logger != null) {
                logger.accept(NMsg.ofC("Error starting llama.cpp: %s", ex.getMessage()).asError());
            }
            return new StartResult(false, false, true, alreadyInstalled, modelName);
        }
    }

    /**
     * Example with a non-cpu backend, no llamacpp.ngl, llamacpp.ctx=4096 and
     * llamacpp.args="--threads 8": the result is -m model --host host --port port -ngl 999
     * --ctx-size 4096 --threads 8.
     */
    private List<String> buildServerArgs(NaruSession session, NPath modelPath) {
        List<String> args = new ArrayList<>();
        args.add("-m");
        args.add(modelPath.toString());
        args.add("--host");
        args.add(LlamaCppPaths.host(session));
        args.add("--port");
        args.add(String.valueOf(LlamaCppPaths.port(session)));
        String backend = LlamaCppPaths.backend(session);
        // GPU offload: explicit -ngl wins, otherwise offload all layers when not CPU.
        String ngl = LlamaCppPaths.config(session, "llamacpp.ngl");
        if (!NBlankable.isBlank(ngl)) {
            args.add("-ngl");
            args.add(ngl.trim());
        } else if (!"cpu".equals(backend)) {
            args.add("-ngl");
            args.add("999");
        }
        String ctx = LlamaCppPaths.config(session, "llamacpp.ctxSize");
        // llamacpp.ctxSize takes precedence; llamacpp.ctx is read only when the first is blank.
        if (NBlankable.isBlank(ctx)) {
            ctx = LlamaCppPaths.config(session, "llamacpp.ctx");
        }
        if (!NBlankable.isBlank(ctx)) {
            args.add("--ctx-size");
            args.add(ctx.trim());
        }
        String extra = LlamaCppPaths.config(session, "llamacpp.args");
        if (!NBlankable.isBlank(extra)) {
            // Extra arguments are split on whitespace with no quoting, so a value containing
            // spaces cannot be passed as a single token.
            for (String tok : extra.trim().split("\\s+")) {
                if (!tok.isEmpty()) {
                    args.add(tok);
                }
            }
        }
        return args;
    }

    /**
     * Stop the server.
     *
     * <ul>
     *   <li>Default: only stops servers started by NARU.</li>
     *   <li>{@code forceAll}: also stops a server that was not started by NARU.</li>
     * </ul>
     */
    public boolean stop(NaruSession session, boolean forceAll, Consumer<NMsg> logger) {
        // A server this program started is stopped without a probe first; a server started
        // elsewhere needs forceAll.
        boolean startedByNaru = LlamaCppProcessManager.isStartedByNaru();
        // The early true covers the case of no managed server, no forceAll and nothing answering.
        // With forceAll, the stop is attempted even when nothing answers.
        if (!startedByNaru && !forceAll && !isRunning(session)) {
            if (logger != null) {
                logger.accept(NMsg.ofC("llama.cpp server is not running."));
            }
            return true;
        }

        if (startedByNaru) {
            if (logger != null) {
                logger.accept(NMsg.ofC("Stopping NARU-managed llama.cpp server (PID %s)...",
                        NMsg.ofStyledPrimary2(String.valueOf(LlamaCppProcessManager.getManagedPid()))));
            }
            LlamaCppProcessManager.stopIfStartedByNaru();
        } else if (forceAll) {
            if (logger != null) {
                logger.accept(NMsg.ofC("Stopping external llama.cpp server..."));
            }
            LlamaCppProcessManager.stopExternalProcess();
        } else {
            if (logger != null) {
                logger.accept(NMsg.ofC("llama.cpp server was not started by NARU. Use '--all' or '--force' to stop external instances.").asWarning());
            }
            // false means a server started elsewhere is running and was left alone.
            return false;
        }

        // Wait for it to actually come down
        long startTime = System.currentTimeMillis();
        // Waits up to 5 seconds, polling every 200 ms, for the probe to stop answering.
        while (System.currentTimeMillis() - startTime < 5000) {
            if (!isRunning(session)) {
                if (logger != null) {
                    logger.accept(NMsg.ofC("llama.cpp server stopped successfully."));
                }
                return true;
            }
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }

        // After a timeout or an interrupt, one last probe decides the result.
        return !isRunning(session);
    }

    public StartResult restart(NaruSession session, String modelArg, Consumer<NMsg> logger) {
        // forceAll is true, so restart also stops a server this program did not start; the result
        // of stop is ignored.
        stop(session, true, logger);
        try {
            // One-second pause between stop and start. An interrupt here is ignored and start
            // still runs.
            Thread.sleep(1000);
        } catch (InterruptedException ignored) {
        }
        return start(session, modelArg, logger);
    }

    // ---- helpers ----

    private static boolean looksRemote(String spec) {
        String s = spec.trim().toLowerCase(Locale.ROOT);
        return s.startsWith("http://") || s.startsWith("https://")
                || s.startsWith("hf.co/") || (s.contains("/") && !s.contains("\\") && !s.contains(":"));
    }

    /**
     * The suffix test ignores case but keeps the case of the rest of the name; null is returned
     * unchanged.
     */
    private static String stripGguf(String name) {
        if (name != null && name.toLowerCase(Locale.ROOT).endsWith(".gguf")) {
            return name.substring(0, name.length() - ".gguf".length());
        }
        return name;
    }

    /**
     * Returns 0 on any error, like the size fallback in listModels.
     */
    private static long sizeOf(NPath p) {
        try {
            return p.contentLength();
        } catch (Exception e) {
            return 0;
        }
    }
}
