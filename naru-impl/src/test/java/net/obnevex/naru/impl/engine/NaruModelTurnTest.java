/*
 * Drives a session's model turns end to end against a scripted model provider. Each test queues
 * replies in the script, starts a task on that provider's model and waits for it to finish. It
 * then checks the requests the script received and what the host interaction recorded. Before each
 * test the fixture writes alpha.txt into a temporary project, builds a session on that directory
 * with configureDefaults(false) and registers the script, so the file tests depend on that order.
 * A tool-call reply makes the engine run the tool and call the model again; that second request,
 * requests.get(1), ends with the tool result.
 */
package net.obnevex.naru.impl.engine;

import static net.obnevex.naru.impl.engine.NaruEngineTest.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruResourceType;
import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionUsageListener;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.api.model.NaruChunkKind;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruModelProtocol;
import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.model.NaruProviderRateLimitInfo;
import net.obnevex.naru.api.model.NaruStreamChunk;
import net.obnevex.naru.api.model.NaruThinkingExtraction;
import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.time.NDuration;

class NaruModelTurnTest {

    @TempDir
    Path tmp;
    /**
     * Interaction passed to the session; the tests read its output lines, its tool-call events and
     * its queue of pending input requests.
     */
    NaruEngineTest.Io host = new NaruEngineTest.Io();
    /**
     * Each model call consumes one queued reply, so a test must queue one reply per call its turn
     * makes.
     */
    Script model = new Script();
    NaruSession session;

    @BeforeEach
    void boot() throws Exception {
        Files.writeString(tmp.resolve("alpha.txt"), "one\ntwo\n");
        session = NaruWorkspaceBuilder.of().projectDirectory(NPath.of(tmp.toString())).build()
                .newSession().interaction(host).configureDefaults(false).build();
        session.registry().registerModelProvider(model);
    }

    @Test
    void promptStreamsItsAnswerInChunks() {
        AtomicLong tokens = new AtomicLong();
        ((NaruSessionImpl) session).addUsageListener(new NaruSessionUsageListener() {
            @Override
            public void onModelCall(NaruTask task, NaruModelKey key, long prompt, long completion, long hit, long miss, NDuration d) {
                tokens.addAndGet(prompt + completion);
            }

            @Override
            public void onProviderRateLimits(NaruProviderRateLimitInfo rateLimits) {
            }
        });
        model.replies.add(answer("Hello, world"));
        NaruTask t = run("hi");
        assertEquals(NaruTaskStatus.DONE, t.status());
        // The script splits "Hello, world" into "Hello," and " world". The prefix AGENT_RESPONSE:
        // is 15 characters, so the filter counts only output lines with text after it, and more
        // than one such line shows the answer arrived in pieces.
        assertTrue(host.out.stream().filter(f -> f.startsWith("AGENT_RESPONSE:") && f.length() > 15).count() > 1);
        assertEquals("Hello, world", t.history().get(t.history().size() - 1).getContent());
        // answer() reports 10 prompt and 5 completion tokens, so the single call adds 15.
        assertEquals(15, tokens.get());
    }

    @Test
    void fileReadReturnsTheFile() {
        model.replies.add(call("file_read", Map.of("path", "alpha.txt")));
        model.replies.add(answer("two lines"));
        run("read alpha.txt");
        // The tool result reaches the model verbatim as the last message of the second request.
        assertEquals("one\ntwo\n", lastMessage(model.requests.get(1)).getContent());
        assertEquals(NaruToolCallEvent.Kind.RESULT, host.calls.get(host.calls.size() - 1).kind());
    }

    @Test
    void deniedFileReadIsRefusedAndFailed() {
        // Denies READ on alpha.txt under the id deny-alpha; the refusal text must name that id.
        session.accessPolicy().putRule(new NaruPermissionRule().id("deny-alpha").resourceType(NaruResourceType.FILE)
                .patterns("alpha.txt").actions(NaruAction.READ).effect(NaruAccessEffect.DENY));
        model.replies.add(call("file_read", Map.of("path", "alpha.txt")));
        model.replies.add(answer("refused"));
        run("read alpha.txt");
        String refusal = lastMessage(model.requests.get(1)).getContent();
        // The refusal replaces the file content as the tool result sent back to the model.
        assertTrue(refusal.startsWith("ERROR: permission denied:") && refusal.contains("matched rule: deny-alpha"), refusal);
        NaruToolCallEvent last = host.calls.get(host.calls.size() - 1);
        assertEquals(NaruToolCallEvent.Kind.FAILED, last.kind());
        // The FAILED event carries exactly the text the model received.
        assertEquals(refusal, last.result());
    }

    @Test
    void askUserParksAndResumesOnTheAnswer() throws Exception {
        model.replies.add(call("ask_user", Map.of("question", "Which colour?", "choices", List.of("red", "blue"))));
        model.replies.add(answer("blue it is"));
        NaruTask t = start("ask me");
        // ask_user parks the task and posts an input request; the poll waits at most 10 seconds,
        // and null means nothing was asked.
        NaruInputRequest r = host.requests.poll(10, TimeUnit.SECONDS);
        assertNotNull(r);
        assertEquals(NaruTaskStatus.BLOCKED_ON_INPUT, t.status());
        // Choices are listed numbered from 1.
        assertTrue(r.prompt().toString().contains("1. red\n2. blue"));
        // Answering "2" picks the second choice, so the tool result sent to the model is "blue".
        r.deliver("2");
        await(t::isCompleted);
        assertEquals("blue", lastMessage(model.requests.get(1)).getContent());
        assertTrue(host.calls.stream().anyMatch(e -> e.kind() == NaruToolCallEvent.Kind.PARKED));
    }

    @Test
    void modelUseWithoutModelIsAnError() {
        // "/model use" without a model name; the task is created held and only runs once unhold is
        // called.
        NaruTask t = session.newTask(NaruTaskSpec.of().statements("/model use"));
        t.unhold();
        await(t::isCompleted);
        assertEquals(NaruTaskStatus.FAILED, t.status());
        assertTrue(t.error().get().contains("missing model"));
    }

    private NaruTask start(String prompt) {
        NaruTask t = session.newTask(NaruTaskSpec.of().statements(prompt));
        // "script" matches the provider's name(); the script ignores the model id "m".
        t.setModel(new NaruModelConfig("script", "m"));
        return t.unhold();
    }

    private NaruTask run(String prompt) {
        NaruTask t = start(prompt);
        await(t::isCompleted);
        return t;
    }

    private static NaruMessage lastMessage(NaruModelRequest r) {
        return r.messages().get(r.messages().size() - 1);
    }

    private static NaruModelResponse answer(String text) {
        // Plain answer with no thinking and no tool calls, reporting 10 prompt and 5 completion
        // tokens.
        return new NaruModelResponse(text, null, null, 10, 5, 0, 0);
    }

    private static NaruModelResponse call(String tool, Map<String, Object> args) {
        // A single tool call with id c1 and no content, so the script streams no chunks for it.
        return new NaruModelResponse(null, null, List.of(new NaruToolCall("c1", tool, args)), 0, 0, 0, 0);
    }

    record Chunk(NaruChunkKind kind, String text, int index, String provider, NaruThinkingExtraction extraction,
                 boolean complete) implements NaruStreamChunk {
    }

    /** Answers each call with the next scripted reply; an answer streams in two chunks. */
    static class Script implements NaruModelProvider {
        /**
         * Replies are taken from the head in the order they were added.
         */
        final Deque<NaruModelResponse> replies = new ArrayDeque<>();
        /**
         * Requests are added on the thread running the task and read by the test thread once the
         * task completes.
         */
        final List<NaruModelRequest> requests = new CopyOnWriteArrayList<>();

        @Override
        public String name() {
            return "script";
        }

        @Override
        public NaruModelProtocol createProtocol(NaruModelConfig config, NaruSession s) {
            // The protocol ignores the config and session; every call records its request and
            // replays the next reply.
            return (request, handler) -> {
                requests.add(request);
                NaruModelResponse r = replies.poll();
                String c = r.content();
                if (c != null) {
                    // Splits at half the length, for example "two lines" (9) into "two " and
                    // "lines"; only the second chunk is marked complete.
                    handler.onChunk(new Chunk(NaruChunkKind.ANSWER, c.substring(0, c.length() / 2), 0, "script", null, false));
                    handler.onChunk(new Chunk(NaruChunkKind.ANSWER, c.substring(c.length() / 2), 1, "script", null, true));
                }
                return r;
            };
        }
    }
}
