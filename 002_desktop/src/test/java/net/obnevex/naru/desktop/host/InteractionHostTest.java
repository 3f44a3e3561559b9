package net.obnevex.naru.desktop.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;

class InteractionHostTest {

    static NaruTask task(long id) {
        return (NaruTask) Proxy.newProxyInstance(NaruTask.class.getClassLoader(), new Class<?>[] {NaruTask.class},
                (p, m, a) -> m.getName().equals("id") ? id : null);
    }

    /** Records how it was answered. */
    static final class Request implements NaruInputRequest {
        String delivered;
        String cancelled;

        @Override
        public NMsg prompt() {
            return NMsg.ofP("?");
        }

        @Override
        public NaruTask task() {
            return InteractionHostTest.task(7);
        }

        @Override
        public void deliver(String value) {
            delivered = value;
        }

        @Override
        public void cancel(String reason) {
            cancelled = reason;
        }
    }

    @Test
    void timerFlushesBatchesOnTheEdt() throws Exception {
        List<TranscriptEvent> seen = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> onEdt = Collections.synchronizedList(new ArrayList<>());
        InteractionHost host = new InteractionHost("t", 1000, (batch, h) -> {
            onEdt.add(SwingUtilities.isEventDispatchThread());
            seen.addAll(batch);
        });
        SwingUtilities.invokeAndWait(host::startFlushTimer);
        Thread worker = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                host.write(NaruLogMode.SCRIPT, NMsg.ofC("line %s", i));
            }
            host.stream(task(3), NaruLogMode.AGENT_RESPONSE, "hel", false);
            host.stream(task(3), NaruLogMode.AGENT_RESPONSE, "lo", true);
        });
        worker.start();
        worker.join();
        long end = System.currentTimeMillis() + 5000;
        while (seen.size() < 102 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(102, seen.size());
        assertTrue(onEdt.stream().allMatch(b -> b));
        TranscriptEvent.Chunk first = (TranscriptEvent.Chunk) seen.get(0);
        assertEquals("line 0", first.text());
        assertEquals(-1L, first.taskId());
        TranscriptEvent.Chunk a = (TranscriptEvent.Chunk) seen.get(100);
        TranscriptEvent.Chunk b = (TranscriptEvent.Chunk) seen.get(101);
        assertEquals(a.blockId(), b.blockId());
        assertEquals(3L, b.taskId());
        assertTrue(b.finalFragment() && !a.finalFragment());
        host.close();
    }

    @Test
    void overflowIsDroppedAndReportedAsLagged() throws Exception {
        List<TranscriptEvent> seen = new ArrayList<>();
        InteractionHost host = new InteractionHost("t", 5, (batch, h) -> seen.addAll(batch));
        for (int i = 0; i < 10; i++) {
            host.stream(null, NaruLogMode.MODEL_RESPONSE, "x", false);
        }
        SwingUtilities.invokeAndWait(host::drainAllOnEdt);
        assertEquals(5, host.droppedEvents());
        assertEquals(6, seen.size());
        assertEquals(new TranscriptEvent.Lagged(5), seen.get(5));
    }

    @Test
    void closeReleasesParkedRequests() throws Exception {
        List<TranscriptEvent> seen = new ArrayList<>();
        InteractionHost host = new InteractionHost("t", 100, (batch, h) -> seen.addAll(batch));
        Request parked = new Request();
        Request answered = new Request();
        host.requestInput(parked);
        host.requestInput(answered);
        SwingUtilities.invokeAndWait(host::drainAllOnEdt);
        ((TranscriptEvent.InputRequested) seen.get(1)).request().deliver("42");
        SwingUtilities.invokeAndWait(host::close);
        assertTrue(parked.cancelled != null && parked.delivered == null);
        assertEquals("42", answered.delivered);
        assertNull(answered.cancelled);
        assertTrue(seen.get(seen.size() - 1) instanceof TranscriptEvent.HostClosed);
        assertTrue(host.isClosed());
        Request late = new Request();
        host.requestInput(late);
        assertTrue(late.cancelled != null);
    }
}
