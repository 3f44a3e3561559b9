package net.obnevex.naru.ext.tools.llamacpp;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.platform.NOsFamily;
import net.obnevex.nuts.util.NBlankable;

/**
 * Static tracker for the llama-server process Naru is willing to manage.
 * <ul>
 *   <li>{@code managedProcess} holds the {@link Process} returned by
 *       {@link ProcessBuilder#start()} — no polling is needed to discover
 *       a process from {@code tasklist}/{@code pgrep}, because we already
 *       hold the handle.</li>
 *   <li>A shutdown hook is registered once, so JVM exit stops what we
 *       manage.</li>
 *   <li>{@link #stopExternalProcess()} uses the OS kill tool for llama-server
 *       processes we didn't start ourselves.</li>
 * </ul>
 * All public methods are safe to call from any thread.
 */
public class LlamaCppProcessManager {

    /**
     * Coordination lock guarding the managed process handle and PID.
     */
    private static final Object lock = new Object();

    /**
     * Process currently managed; {@code null} if none has been started
     * from this JVM. If it has died, a new start launches a fresh server.
     */
    private static Process managedProcess;

    /**
     * PID of the managed process, captured at startup time and reported
     * by {@link #getManagedPid()}.
     */
    private static long managedPid = -1;

    /**
     * Both the static initializer and every start call ensureShutdownHook; compareAndSet lets only
     * the first caller register, so the JVM never gets two hooks.
     */
    private static final AtomicBoolean shutdownHookRegistered
            = new AtomicBoolean(false);

    static {
        // Registering at class load means a JVM exit stops a managed server even if startProcess
        // is never reached again.
        ensureShutdownHook();
    }

    /**
     * Runtime.addShutdownHook throws IllegalStateException once shutdown has begun; that case is
     * swallowed and the flag stays set.
     */
    private static void ensureShutdownHook() {
        if (shutdownHookRegistered.compareAndSet(false, true)) {
            try {
                Runtime.getRuntime().addShutdownHook(new Thread(
                        LlamaCppProcessManager::stopIfStartedByNaru,
                        "naru-llamacpp-shutdown"));
            } catch (IllegalStateException ignored) {
                // shutdown already in progress; ignore.
            }
        }
    }

    /**
     * {@code true} if Naru tracks a running process. Does not say anything
     * about other processes on the machine.
     */
    public static boolean isStartedByNaru() {
        synchronized (lock) {
            // A handle whose process has exited reads as not started, without clearing the field.
            return managedProcess != null && managedProcess.isAlive();
        }
    }

    /**
     * PID of the running llama-server process (or {@code -1} if there isn't).
     */
    public static long getManagedPid() {
        synchronized (lock) {
            if (managedProcess != null && managedProcess.isAlive()) {
                return managedPid;
            }
            return -1;
        }
    }

    /**
     * Starts llama-server with the given binary in the background and
     * registers the process as managed.
     * <p>
     * If we already manage a process and it's actually alive, this method
     * does nothing and returns {@code true} (no duplicate launch). If
     * there's no managed process or it's already dead, starts a new one.
     *
     * @param server  path to the llama-server executable.
     * @param binDir  directory where the binary lives — added to the
     *                dynamic library search path, and used as cwd when
     *                {@code workingDir} is not a directory.
     * @param args    full list of arguments passed to the server.
     * @param workingDir    directory to run the process in.
     * @return        {@code true} if the process started without
     *                synchronous errors ({@link ProcessBuilder#start()}
     *                returned). Does not guarantee the server finished
     *                loading the model.
     * @throws IOException if the process could not be started.
     */
    public static boolean startProcess(NPath server, NPath binDir,
            List<String> args, NPath workingDir) throws IOException {
        // The lock spans the whole start so two concurrent callers cannot both see no live process
        // and launch two servers.
        synchronized (lock) {
            ensureShutdownHook();

            // Process we already manage alive? Don't stack another one on top.
            if (managedProcess != null && managedProcess.isAlive()) {
                return true;
            }

            List<String> command = new ArrayList<>();
            command.add(server.toString());
            command.addAll(args);

            ProcessBuilder pb = new ProcessBuilder(command);

            // cwd = workingDir when it exists, otherwise binDir.
            NPath cwd = (workingDir != null && workingDir.isDirectory())
                    ? workingDir : binDir;
            // If neither workingDir nor binDir is a directory, the child inherits the JVM's
            // working directory.
            if (cwd != null && cwd.isDirectory()) {
                pb.directory(new File(cwd.toString()));
            }

            // Add binDir to the dynamic library PATH in a cross-platform way.
            Map<String, String> env = pb.environment();
            // binDir is prepended so its libraries win over ones already on the path, e.g. on
            // Windows PATH "C:\Windows" with binDir "C:\llama" becomes "C:\llama;C:\Windows". A
            // blank existing value gives just binDir.
            if (binDir != null) {
                String bin = binDir.toString();
                NOsFamily os = NEnv.of().osFamily();
                if (os.isWindow()) {
                    String path = env.get("PATH");
                    env.put("PATH", NBlankable.isBlank(path) ? bin
                            : bin + File.pathSeparator + path);
                } else if (os.isMacOs()) {
                    // macOS gets both variables set.
                    String dyld = env.get("DYLD_LIBRARY_PATH");
                    String ld = env.get("LD_LIBRARY_PATH");
                    env.put("DYLD_LIBRARY_PATH", NBlankable.isBlank(dyld) ? bin
                            : bin + File.pathSeparator + dyld);
                    env.put("LD_LIBRARY_PATH", NBlankable.isBlank(ld) ? bin
                            : bin + File.pathSeparator + ld);
                } else {
                    String ld = env.get("LD_LIBRARY_PATH");
                    env.put("LD_LIBRARY_PATH", NBlankable.isBlank(ld) ? bin
                            : bin + File.pathSeparator + ld);
                }
            }

            // llama-server output (stdout/stderr) is discarded.
            pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            // With output discarded, no pipe is left unread, so a chatty server cannot stall on a
            // full buffer; a failed model load leaves no output here either.
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);

            Process proc = pb.start();

            // The handle is replaced only after start returned; if start throws, the old dead
            // handle stays.
            managedProcess = proc;
            try {
                // pid() may throw UnsupportedOperationException; -1 then means unknown, the same
                // value as no process.
                managedPid = proc.pid();
            } catch (Throwable ignored) {
                managedPid = -1;
            }
            return true;
        }
    }

    /**
     * Sends the signal to graceful-shutdown the llama-server process that
     * Naru manages (if any). Waits a few seconds for the process to
     * terminate; if it doesn't terminate, forces {@code destroyForcibly}.
     * Clears the handle and PID from memory.
     *
     * @return {@code true} if there was a managed process;
     *         {@code false} if there was no managed process (nothing
     *         happened).
     */
    public static boolean stopIfStartedByNaru() {
        synchronized (lock) {
            if (managedProcess == null) {
                return false;
            }
            try {
                // A dead handle still returns true and is cleared by the finally block.
                if (managedProcess.isAlive()) {
                    managedProcess.destroy();
                    try {
                        // destroy asks for normal termination first; the worst case is two
                        // 5-second waits, about 10 seconds with the lock held.
                        if (!managedProcess.waitFor(5, TimeUnit.SECONDS)) {
                            managedProcess.destroyForcibly();
                            managedProcess.waitFor(5, TimeUnit.SECONDS);
                        }
                    } catch (InterruptedException ie) {
                        // The interrupt flag is restored so the caller still sees it.
                        managedProcess.destroyForcibly();
                        Thread.currentThread().interrupt();
                    }
                }
                return true;
            } catch (Exception e) {
                // Best-effort: if we failed to kill it, clear the handle
                // anyway so we don't keep a zombie reference.
                return true;
            } finally {
                // Runs on every path, including failures, so the next start launches a fresh
                // server.
                managedProcess = null;
                managedPid = -1;
            }
        }
    }

    /**
     * Administrative method that forcibly stops any llama-server process
     * in the system, including ones not started by this JVM.
     * <p>
     * On Linux/macOS uses {@code pkill -f llama-server}; on Windows
     * {@code taskkill /IM llama-server.exe /F}. A failing exit status is
     * ignored (failFast=false).
     * <p>
     * Always stops the Naru-managed process and clears its handle and PID
     * first.
     *
     * @return {@code true} if the kill command ran (it doesn't
     *         guarantee there was a process to kill); {@code false}
     *         if running the command threw an exception.
     */
    public static boolean stopExternalProcess() {
        // Clear tracking first — this is admin mode, we kill everything.
        stopIfStartedByNaru();

        NOsFamily osFamily = NEnv.of().osFamily();
        try {
            if (osFamily.isWindow()) {
                // taskkill matches the image name; pkill -f matches the full command line, so any
                // process with "llama-server" in its arguments is also killed.
                NExec.ofSystem("taskkill", "/IM", "llama-server.exe", "/F")
                        .failFast(false).run();
            } else {
                // pkill -f: matches any process whose full command line
                // contains "llama-server".
                NExec.ofSystem("pkill", "-f", "llama-server")
                        .failFast(false).run();
            }
            // true even when nothing matched, since failFast(false) ignores the exit status.
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
