/*
 * Runs the llama.cpp extension end to end through real engine sessions, and is skipped on Windows.
 * A python3 host.py process, started once for the class, serves the release list and the model
 * repository. Each test builds a workspace whose env.tson points the llamacpp.* settings at that
 * host, at a server url on a free port, and at its own home and models directories under the
 * shared temp directory. The nested Session helper runs one task at a time, waits for it, and
 * records its output and tool-call events. One test drives install, pull, run, ps, stop, rm and
 * uninstall through /llamacpp directives; the other starts llama-server itself and calls each tool
 * through model turns.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.condition.DisabledOnOs;
import org.junit.jupiter.api.condition.OS;
import org.junit.jupiter.api.io.TempDir;

/**
 * The llama.cpp part through engine sessions, against the stand-ins of stubs/llamacpp: host.py
 * (release list and model repository) and llama-server (the server the part installs and runs).
 */
@DisabledOnOs(OS.WINDOWS)
class NaruLlamaCppTest {
    /**
     * Resolved against the working directory, so the tests expect to run from the module directory
     * with stubs/llamacpp beside it.
     */
    static final Path STUBS = Path.of(System.getProperty("user.dir")).resolve("../stubs/llamacpp").normalize();
    /**
     * Static, so both tests share one directory: hub holds the repository files the host serves,
     * and each test works in a subdirectory named after its session.
     */
    @TempDir
    static Path tmp;
    static Process host;
    static String hostUrl;
    static Process external;

    @BeforeAll
    static void startHost() throws IOException {
        // Arguments are port 0 and the hub directory; stderr is merged, so the first line read is
        // whatever the host prints first.
        host = new ProcessBuilder("python3", STUBS.resolve("host.py").toString(), "0", tmp.resolve("hub").toString())
                .redirectErrorStream(true).start();
        String line = new BufferedReader(new InputStreamReader(host.getInputStream())).readLine();
        // readLine blocks until the host prints; it must announce "listening on <url>" or class
        // setup fails, showing the line it did print.
        assertTrue(line != null && line.startsWith("listening on "), String.valueOf(line));
        hostUrl = line.substring("listening on ".length()).trim();
    }

    @AfterAll
    static void stopAll() {
        // Stops a server the extension started before killing the host and the external process;
        // either process field may still be null.
        LlamaCppProcessManager.stopIfStartedByNaru();
        for (Process p : new Process[]{host, external}) {
            if (p != null) {
                p.destroy();
            }
        }
    }

    @Test
    void directiveLifecycleAndPrompt() throws Exception {
        // The port is picked before any server exists, so its url can be written into the
        // workspace settings.
        int port = freePort();
        Session s = session("lifecycle", "http://127.0.0.1:" + port);
        assertTrue(s.ok("/llamacpp status").contains("Installed    : NO"));
        assertTrue(s.ok("/llamacpp install").contains("Installed binary: "));
        String status = s.ok("/llamacpp");
        assertTrue(status.contains("Installed    : YES (Version: 1000 (naru stand-in), Backend: cpu"), status);
        assertTrue(status.contains("STOPPED"), status);
        assertTrue(s.ok("/llamacpp pull test/tiny-GGUF:Q8_0").contains("tiny-Q8_0"));
        assertTrue(s.ok("/llamacpp pull " + hostUrl + "/test/tiny-GGUF/resolve/main/tiny-Q4_K_M.gguf").contains("tiny-Q4_K_M"));
        // Asking for a quantisation the repository lacks fails and lists the ones it has, here
        // only Q4_K_M and Q8_0.
        assertTrue(s.error("/llamacpp pull test/tiny-GGUF:Q2_K")
                .contains("Error pulling model: no 'Q2_K' quantisation in HuggingFace repository 'test/tiny-GGUF' (available: Q4_K_M, Q8_0)"));
        String list = s.ok("/llamacpp list");
        assertTrue(list.contains("2 local model(s)") && list.contains("tiny-Q4_K_M") && list.contains("tiny-Q8_0"), list);

        assertTrue(s.ok("/llamacpp run tiny-Q4_K_M").contains("llama.cpp server started at http://127.0.0.1:" + port));
        assertTrue(LlamaCppProcessManager.isStartedByNaru());
        assertTrue(s.ok("/llamacpp ps").contains("1 served model(s)"));
        // last is the output of the ps call just made; served models are named with the llamacpp:
        // provider prefix.
        assertTrue(s.last.contains("llamacpp:tiny-Q4_K_M"), s.last);
        status = s.ok("/llamacpp status");
        assertTrue(status.contains("RUNNING at http://127.0.0.1:" + port) && status.contains("Managed by NARU: YES"), status);

        // a prompt answered by the llamacpp provider through the running stand-in, with a tool call
        String out = s.prompt("llamacpp:tiny-Q4_K_M", "Call the llamacpp_list tool");
        NaruToolCallEvent call = s.finalCall("llamacpp_list");
        assertTrue(call.result().contains("\"id\":\"tiny-Q4_K_M\""), call.result());
        assertTrue(out.contains("The llamacpp_list tool returned: \"["), out);
        out = s.prompt("llamacpp:tiny-Q4_K_M", "Hello llama, say something");
        assertTrue(out.contains("You said: Hello llama, say something"), out);

        assertTrue(s.ok("/llamacpp restart tiny-Q8_0").contains("llama.cpp server started at"));
        assertTrue(s.ok("/llamacpp ps").contains("llamacpp:tiny-Q8_0"), s.last);
        assertTrue(s.ok("/llamacpp stop").contains("llama.cpp server stopped successfully."));
        assertFalse(LlamaCppProcessManager.isStartedByNaru());
        assertTrue(s.error("/llamacpp ps").contains("llama.cpp server is not running."));
        s.ok("/llamacpp rm tiny-Q8_0");
        assertFalse(Files.exists(tmp.resolve("lifecycle/models/tiny-Q8_0.gguf")));
        // A second removal of the same model fails, so rm reports an unknown id rather than
        // ignoring it.
        assertTrue(s.error("/llamacpp rm tiny-Q8_0").contains("Error deleting model: model not found: tiny-Q8_0"));
        s.ok("/llamacpp uninstall");
        assertTrue(s.ok("/llamacpp status").contains("Installed    : NO"));
        // Uninstall leaves the models directory alone: tiny-Q4_K_M is still listed, tiny-Q8_0
        // having been removed above.
        assertTrue(s.ok("/llamacpp list").contains("1 local model(s)"));

        // F16 is not taken for BF16, and a split model is removed by the id the listing gives it
        Path wide = Files.createDirectories(tmp.resolve("hub/test/wide-GGUF"));
        // Writes four eight-byte files starting with the letters GGUF into the served hub: a BF16
        // file, an F16 file, and a Q4_K_M model split in two parts.
        for (String f : List.of("wide-BF16.gguf", "wide-F16.gguf", "wide-Q4_K_M-00001-of-00002.gguf", "wide-Q4_K_M-00002-of-00002.gguf")) {
            Files.write(wide.resolve(f), new byte[]{'G', 'G', 'U', 'F', 3, 0, 0, 0});
        }
        // The F16 quantisation must pick wide-F16.gguf, not wide-BF16.gguf, whose name also ends
        // in F16.
        assertTrue(s.ok("/llamacpp pull test/wide-GGUF:F16").contains("Model wide-F16 ready"), s.last);
        // With no quantisation given, Q4_K_M is pulled, and the split model is known by the name
        // of its first part.
        assertTrue(s.ok("/llamacpp pull test/wide-GGUF").contains("wide-Q4_K_M-00001-of-00002"), s.last);
        s.ok("/llamacpp rm wide-Q4_K_M-00001-of-00002");
        // Removing the first part by its listed id must delete the second part too, leaving
        // tiny-Q4_K_M and wide-F16.
        assertFalse(Files.exists(tmp.resolve("lifecycle/models/wide-Q4_K_M-00002-of-00002.gguf")));
        assertTrue(s.ok("/llamacpp list").contains("2 local model(s)"), s.last);
    }

    @Test
    void toolsInModelTurns() throws Exception {
        int port = freePort();
        Session s = session("tools", "http://127.0.0.1:" + port);
        Path gguf = Files.write(tmp.resolve("served.gguf"), new byte[]{'G', 'G', 'U', 'F', 3, 0, 0, 0});
        // a llama-server this test runs itself (not managed by NARU): the model of the turns
        external = new ProcessBuilder(STUBS.resolve("llama-server").toString(), "-m", gguf.toString(),
                "--host", "127.0.0.1", "--port", String.valueOf(port)).redirectErrorStream(true).start();
        // Polls for up to 5 seconds (50 tries of 100 ms); if the server never answers, the loop
        // just ends and the tool assertions below fail.
        for (int i = 0; i < 50 && !LlamaCppService.of().isRunning(s.session); i++) {
            Thread.sleep(100);
        }
        String m = "llamacpp:served";
        assertTrue(s.tool(m, "Call the llamacpp_install tool").startsWith("SUCCESS: llama.cpp installed at "));
        assertTrue(s.tool(m, "Call the llamacpp_status tool").contains("\"running\":true"));
        assertTrue(s.tool(m, "Call the llamacpp_pull tool with model \"test/tiny-GGUF\"")
                .startsWith("SUCCESS: model tiny-Q4_K_M available at "));
        assertTrue(s.tool(m, "Call the llamacpp_pull tool with model test/missing-GGUF")
                .startsWith("ERROR: cannot read HuggingFace repository 'test/missing-GGUF': HTTP 404"));
        assertTrue(s.tool(m, "Call the llamacpp_list tool").contains("\"file\":\"tiny-Q4_K_M.gguf\""));
        assertEquals("[{\"id\":\"served\",\"size\":0,\"sizeVram\":0}]", s.tool(m, "Call the llamacpp_ps tool"));
        // start does not launch a second server when one already answers at the configured url.
        assertEquals("llama.cpp server is already running at http://127.0.0.1:" + port,
                s.tool(m, "Call the llamacpp_start tool with model tiny-Q4_K_M"));
        // With force_all false, the tool leaves a server NARU did not start running; isAlive below
        // confirms it.
        assertTrue(s.tool(m, "Call the llamacpp_stop tool with force_all false").contains("was not started by NARU"));
        assertEquals("SUCCESS: model tiny-Q4_K_M deleted.", s.tool(m, "Call the llamacpp_rm tool with model tiny-Q4_K_M"));
        assertTrue(external.isAlive());
        // Waits up to 5 seconds for the process to exit; the field still refers to it, so
        // stopAll's destroy reaches it too.
        external.destroy();
        external.waitFor(5, TimeUnit.SECONDS);
    }

    /**
     * Binding port 0 lets the OS choose a free port; the socket is closed on return so the server
     * can bind that port.
     */
    static int freePort() throws IOException {
        try (ServerSocket ss = new ServerSocket(0)) {
            return ss.getLocalPort();
        }
    }

    /** A session of a new workspace whose project env points the llamacpp.* settings here. */
    static Session session(String name, String url) throws IOException {
        Path dir = Files.createDirectories(tmp.resolve(name));
        Files.createDirectories(dir.resolve(".naru/config"));
        // Paths and urls are pasted into the TSON text without escaping, so they must not contain
        // quotes or backslashes; releasesUrl and hfUrl both point at the host.
        Files.writeString(dir.resolve(".naru/config/env.tson"), "{\n"
                + "  \"llamacpp.home\": \"" + dir.resolve("home") + "\",\n"
                + "  \"llamacpp.modelsDir\": \"" + dir.resolve("models") + "\",\n"
                + "  \"llamacpp.url\": \"" + url + "\",\n"
                + "  \"llamacpp.releasesUrl\": \"" + hostUrl + "/repos/ggml-org/llama.cpp/releases\",\n"
                + "  \"llamacpp.hfUrl\": \"" + hostUrl + "\"\n}\n");
        Session s = new Session();
        // The helper is both the session's interaction and the holder of the built session, so
        // that session's writes and tool calls land in this object.
        s.session = NaruWorkspaceBuilder.of().projectDirectory(NPath.of(dir.toString())).build()
                .newSession().directory(NPath.of(dir.toString())).interaction(s).build();
        return s;
    }

    /** Records what the session writes; one task at a time. */
    static class Session implements NaruInteraction {
        NaruSession session;
        final StringBuffer out = new StringBuffer();
        /**
         * Guarded by this object's monitor: toolCall and finalCall are synchronized, and run
         * clears the list under the same lock.
         */
        final List<NaruToolCallEvent> calls = new ArrayList<>();
        String last;
        /**
         * The task of the latest run; ok, error and prompt read its error after run returns.
         */
        NaruTask task;

        @Override
        public void write(NaruLogMode mode, NMsg message) {
            out.append(message).append('\n');
        }

        @Override
        public void stream(NaruTask task, NaruLogMode mode, String text, boolean finalFragment) {
            // Fragments are joined as they come, with a newline only after the final fragment of a
            // stream.
            out.append(text).append(finalFragment ? "\n" : "");
        }

        @Override
        public void requestInput(NaruInputRequest request) {
            // Cancelling every input request keeps a task from waiting for an answer the test
            // never gives.
            request.cancel("no input in tests");
        }

        @Override
        public synchronized void toolCall(NaruToolCallEvent event) {
            calls.add(event);
        }

        String run(NaruTaskSpec spec) throws InterruptedException {
            out.setLength(0);
            synchronized (this) {
                calls.clear();
            }
            task = session.newTask(spec);
            task.unhold();
            // Polls every 100 ms for up to 1800 tries, about 3 minutes, then fails with the output
            // gathered so far.
            for (int i = 0; i < 1800 && !task.isCompleted(); i++) {
                Thread.sleep(100);
            }
            assertTrue(task.isCompleted(), "task did not end: " + out);
            return last = out.toString();
        }

        /** A directive that succeeds. */
        String ok(String statement) throws InterruptedException {
            String r = run(NaruTaskSpec.of().statements(statement));
            // A directive counts as successful when its task's error is absent.
            assertTrue(task.error().orNull() == null, statement + " -> " + task.error().orNull() + "\n" + r);
            return r;
        }

        /** A directive that fails: its error. */
        String error(String statement) throws InterruptedException {
            run(NaruTaskSpec.of().statements(statement));
            String e = task.error().orNull();
            assertTrue(e != null, statement + " did not fail:\n" + last);
            return e;
        }

        String prompt(String model, String prompt) throws InterruptedException {
            String r = run(NaruTaskSpec.of().model(model).statements(prompt));
            assertTrue(task.error().orNull() == null, prompt + " -> " + task.error().orNull() + "\n" + r);
            return r;
        }

        synchronized NaruToolCallEvent finalCall(String tool) {
            // Takes the first final event for the tool; without one, the AssertionError lists
            // every recorded call and the last output.
            return calls.stream().filter(c -> c.isFinal() && tool.equals(c.toolName())).findFirst()
                    .orElseThrow(() -> new AssertionError("no call of " + tool + " in " + calls + "\n" + last));
        }

        /** The result of the one tool the prompt makes the model call; the answer quotes it. */
        String tool(String model, String prompt) throws InterruptedException {
            String out = prompt(model, prompt);
            // The tool name is the prompt's third word: "Call the llamacpp_pull tool with ..."
            // gives llamacpp_pull, so every prompt passed here must start with "Call the <tool>".
            String tool = prompt.split(" ")[2];
            NaruToolCallEvent c = finalCall(tool);
            assertTrue(out.contains("The " + tool + " tool returned: \""), out);
            return c.result();
        }
    }
}
