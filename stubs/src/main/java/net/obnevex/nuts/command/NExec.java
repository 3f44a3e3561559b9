// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.command;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.Charset;
import java.util.List;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalStateException;

/** Runs an OS command (looked up on PATH) and waits for it, capturing its output. */
public final class NExec {
    private final List<String> command;
    private boolean failFast = true;
    private int exitCode = -1;

    private NExec(List<String> command) {
        this.command = command;
    }

    public static NExec ofSystem(String... command) {
        return new NExec(List.of(command));
    }

    /** When true (the default) a non-zero exit code throws. */
    public NExec failFast(boolean failFast) {
        this.failFast = failFast;
        return this;
    }

    public NExec run() {
        exec(false);
        return this;
    }

    /** Runs the command and returns its standard output. */
    public String grabbedOut() {
        return exec(false);
    }

    /** Runs the command and returns its standard output and error, merged. */
    public String grabbedAll() {
        return exec(true);
    }

    public int exitCode() {
        return exitCode;
    }

    private String exec(boolean mergeErr) {
        ProcessBuilder pb = new ProcessBuilder(command).redirectErrorStream(mergeErr);
        if (!mergeErr) {
            pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        }
        String out;
        try {
            Process p = pb.start();
            p.getOutputStream().close();
            out = new String(p.getInputStream().readAllBytes(), Charset.defaultCharset());
            exitCode = p.waitFor();
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new NIllegalStateException(NMsg.ofC("interrupted while running %s", command));
        }
        if (failFast && exitCode != 0) {
            throw new NIllegalStateException(NMsg.ofC("command %s exited with code %s", command, exitCode));
        }
        return out;
    }
}
