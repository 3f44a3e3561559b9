/*
 * End-to-end tests of the workspace, sessions, tasks and data stores. The tests drive tasks
 * through Io, which records output and queues input requests so a test can answer them one by one.
 * Each waiting step uses await() or a timed poll. The store tests run one shared exercise()
 * against the file store and the jdbc store, selected through system properties that are cleared
 * after each test.
 */
package net.obnevex.naru.impl.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Assumptions;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.store.NaruDataStore;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.command.NSearch;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

class NaruEngineTest {
    @TempDir
    Path dir;
    NaruWorkspace ws;
    /**
     * One recorder per test instance, shared by every session that newSession() builds.
     */
    final Io io = new Io();

    @BeforeEach
    void setUp() {
        // Each test gets a fresh workspace rooted at its own temporary directory.
        ws = NaruWorkspaceBuilder.of().projectDirectory(NPath.of(dir.toString())).build();
    }

    @Test
    void sessionStartsAndIsListed() {
        // Defaults are turned off, so only the session's built-in behaviour is tested.
        NaruSession s = ws.newSession().interaction(io).configureDefaults(false).build();
        assertTrue(s.isRunning());
        assertSame(s, ws.session(s.uuid()).get());
        s.stop();
        assertFalse(ws.sessions().contains(s));
    }

    @Test
    void printRunsToDone() {
        NaruTask t = newSession().newTask(NaruTaskSpec.of().statements("/print x y")).unhold();
        await(t::isCompleted);
        assertEquals(NaruTaskStatus.DONE, t.status());
        // Io stores entries as "MODE:text", so the check is a substring match.
        assertTrue(io.out.toString().contains("x y"));
    }

    @Test
    void unknownDirectiveFails() {
        NaruTask t = newSession().newTask(NaruTaskSpec.of().statements("/nope 1")).unhold();
        await(t::isCompleted);
        assertEquals(NaruTaskStatus.FAILED, t.status());
        assertTrue(t.error().get().contains("unknown directive /nope"));
    }

    @Test
    void interactiveParksRunsAndIsReleasedOnClose() throws Exception {
        // The first queued request comes from the interactive loop in run(), since there are no
        // statements.
        NaruTask t = newSession().newTask(NaruTaskSpec.of().name("ask")).taskMode(NaruTaskMode.INTERACTIVE).fg().unhold();
        NaruInputRequest r = io.requests.poll(5, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(NaruTaskStatus.BLOCKED_ON_INPUT, t.status());
        r.deliver("/print hello");
        // A second request shows the delivered line has run and the loop has asked again.
        assertNotNull(io.requests.poll(5, TimeUnit.SECONDS));
        assertTrue(io.out.toString().contains("hello"));
        // The test expects closing the interaction to end the loop and the task to finish as DONE.
        io.closed = true;
        await(t::isCompleted);
        assertEquals(NaruTaskStatus.DONE, t.status());
    }

    @Test
    void holdResumeKill() throws Exception {
        NaruTask t = newSession().newTask(NaruTaskSpec.of()).taskMode(NaruTaskMode.INTERACTIVE).unhold();
        io.requests.poll(5, TimeUnit.SECONDS).deliver("/print before");
        NaruInputRequest r = io.requests.poll(5, TimeUnit.SECONDS);
        // Held before answering, so the task is still parked when the answer arrives.
        t.hold();
        r.deliver("/print after");
        // The answer has arrived, but runStatement() waits in checkpoint(), which reports READY;
        // the line has not printed yet.
        await(() -> t.status() == NaruTaskStatus.READY);
        assertFalse(io.out.toString().contains("after"));
        t.unhold();
        assertNotNull(io.requests.poll(5, TimeUnit.SECONDS));
        assertTrue(io.out.toString().contains("after"));
        // The kill finds the task parked on its next request; cancelling it ends the task as
        // KILLED with this reason as its error.
        t.kill("stopped by test");
        await(t::isCompleted);
        assertEquals(NaruTaskStatus.KILLED, t.status());
        assertEquals("stopped by test", t.error().get());
    }

    @AfterEach
    void clearStoreSettings() {
        // The jdbc tests set these properties JVM-wide, so they are cleared to keep other tests
        // from seeing them.
        for (String p : List.of("naru.store.jdbctest.provider", "naru.jdbc.url", "naru.jdbc.user", "naru.jdbc.password")) {
            System.clearProperty(p);
        }
    }

    @Test
    void fileDataStore() {
        // Skipped unless the dev profile can be found.
        assumeProfileInstalled();
        NaruDataStore ds = ws.dataStore("x");
        ds.put("a/1", NElement.ofString("v"));
        ds.put("b", NElement.ofNumber(2));
        assertEquals("v", ds.get("a/1").get().asStringValue().get());
        // A prefix match on the decoded key: "a/" matches "a/1" but not "b".
        assertEquals(List.of("a/1"), ds.keys("a/"));
        assertTrue(ds.delete("a/1"));
        assertFalse(ds.get("a/1").isPresent());
        assertEquals(List.of("b"), ds.keys(null));
    }

    /** The jdbc store as the program opens it: naru-jdbc and its drivers only in the workspace's extension class loader. */
    @Test
    void jdbcDataStoreOnH2() {
        exercise(jdbcDataStore());
        // The file shows the embedded database sits under the project's .naru/stores/jdbctest
        // directory.
        assertTrue(Files.exists(dir.resolve(".naru/stores/jdbctest/naru-store.mv.db")));
    }

    /** On PostgreSQL when NARU_TEST_PG_URL (system property or env, with NARU_TEST_PG_USER / NARU_TEST_PG_PASSWORD) is set. */
    @Test
    void jdbcDataStoreOnPostgresql() {
        String url = setting("NARU_TEST_PG_URL");
        Assumptions.assumeTrue(url != null, "NARU_TEST_PG_URL not set");
        System.setProperty("naru.jdbc.url", url);
        if (setting("NARU_TEST_PG_USER") != null) {
            System.setProperty("naru.jdbc.user", setting("NARU_TEST_PG_USER"));
        }
        if (setting("NARU_TEST_PG_PASSWORD") != null) {
            System.setProperty("naru.jdbc.password", setting("NARU_TEST_PG_PASSWORD"));
        }
        NaruDataStore s = jdbcDataStore();
        // Leftover rows from earlier runs are removed, because exercise() asserts exact key lists
        // and counts.
        for (String k : s.keys(null)) {
            s.delete(k);
        }
        exercise(s);
    }

    private NaruDataStore jdbcDataStore() {
        assumeProfileInstalled();
        // The property naru.store.<name>.provider picks the provider for the store with that name.
        System.setProperty("naru.store.jdbctest.provider", "jdbc");
        return ws.dataStore("jdbctest");
    }

    static void assumeProfileInstalled() {
        Assumptions.assumeTrue(NSearch.of(NId.of("net.obnevex.naru.extensions:naru-profile-dev"))
                .getResultIds().findFirst().isPresent(), "default profile not installed");
    }

    static String setting(String name) {
        // A system property overrides the environment, and a blank value counts as unset.
        String v = System.getProperty(name, System.getenv(name));
        return v == null || v.isBlank() ? null : v;
    }

    static void exercise(NaruDataStore s) {
        s.put("a/1", NElement.ofString("x"));
        s.put("a/2", NElement.ofNumber(2));
        s.put("b/1", NElement.ofObjectBuilder().set("k", "v").build());
        // Overwrites a/1 with "y", which later checks expect.
        s.put("a/1", NElement.ofString("y"));
        assertEquals("y", s.get("a/1").get().asStringValue().get());
        assertEquals(2L, s.get("a/2").get().asLongValue().get());
        assertEquals("v", s.get("b/1").get().asObject().get().getStringValue("k").get());
        assertEquals(List.of("a/1", "a/2"), s.keys("a/"));
        assertEquals(3, s.keys(null).size());
        assertTrue(s.delete("a/2"));
        assertFalse(s.delete("a/2"));
        assertTrue(s.get("a/2").isEmpty());

        // The work throws after a buffered put and delete, so afterwards neither t/1 nor the
        // deletion of a/1 may be in the store.
        assertThrows(IllegalStateException.class, () -> s.transaction(t -> {
            t.put("t/1", NElement.ofString("lost"));
            t.delete("a/1");
            assertEquals("lost", t.get("t/1").get().asStringValue().get());
            throw new IllegalStateException("boom");
        }));
        assertTrue(s.get("t/1").isEmpty());
        assertEquals("y", s.get("a/1").get().asStringValue().get());
        // The delete returns true because b/1 exists, and the commit leaves exactly a/1 and t/2.
        assertEquals(Boolean.TRUE, s.transaction(t -> {
            t.put("t/2", NElement.ofString("kept"));
            return t.delete("b/1");
        }));
        assertEquals(List.of("a/1", "t/2"), s.keys(null));
    }

    private NaruSession newSession() {
        return ws.newSession().interaction(io).configureDefaults(false).build();
    }

    static void await(BooleanSupplier condition) {
        // Polls every 10 ms for up to five seconds; the final assert reports "timed out" if the
        // condition still fails.
        long end = System.currentTimeMillis() + 5000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            LockSupport.parkNanos(10_000_000L);
        }
        assertTrue(condition.getAsBoolean(), "timed out");
    }

    /** Records each output as "MODE:text", the tool-call events and the input requests. */
    static class Io implements NaruInteraction {
        final List<String> out = new CopyOnWriteArrayList<>();
        final List<NaruToolCallEvent> calls = new CopyOnWriteArrayList<>();
        /**
         * A blocking queue, so a test can take requests in order and wait for the next one with a
         * timeout.
         */
        final BlockingQueue<NaruInputRequest> requests = new LinkedBlockingQueue<>();
        /**
         * Volatile because the task thread reads it through isClosed().
         */
        volatile boolean closed;

        @Override
        public void write(NaruLogMode mode, NMsg message) {
            out.add(mode + ":" + message);
        }

        @Override
        public void stream(NaruTask task, NaruLogMode mode, String text, boolean finalFragment) {
            out.add(mode + ":" + text);
        }

        @Override
        public void requestInput(NaruInputRequest request) {
            requests.add(request);
        }

        @Override
        public void toolCall(NaruToolCallEvent event) {
            calls.add(event);
        }

        @Override
        public boolean isClosed() {
            return closed;
        }
    }
}
