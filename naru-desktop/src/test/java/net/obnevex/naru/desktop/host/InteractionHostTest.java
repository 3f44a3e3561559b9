/*
 * Checks how InteractionHost hands queued transcript events to its sink. Writes and stream
 * fragments made off the EDT reach the sink in batches, and the sink calls run on the EDT, whether
 * they come from the flush timer or from an explicit drain. The second test fills a small host
 * past its bound and expects the excess to be counted and reported as one Lagged event at the end
 * of the batch.
 */
package net.obnevex.naru.desktop.host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NMsg;

class InteractionHostTest {

    /**
     * Proxy task that answers only id(); every other method returns null, so the host is expected
     * to read nothing else from it.
     */
    static NaruTask task(long id) {
        return (NaruTask) Proxy.newProxyInstance(NaruTask.class.getClassLoader(), new Class<?>[] {NaruTask.class},
                (p, m, a) -> m.getName().equals("id") ? id : null);
    }

    @Test
    void timerFlushesBatchesOnTheEdt() throws Exception {
        // Synchronized because the sink adds from the EDT while the test thread polls the size.
        List<TranscriptEvent> seen = Collections.synchronizedList(new ArrayList<>());
        List<Boolean> onEdt = Collections.synchronizedList(new ArrayList<>());
        InteractionHost host = new InteractionHost("t", 1000, (batch, h) -> {
            onEdt.add(SwingUtilities.isEventDispatchThread());
            seen.addAll(batch);
        });
        // The timer is started on the EDT, so the sink calls are expected to come from it and not
        // from the worker.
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
        // Polls for up to five seconds for the 100 lines plus the 2 fragments, since the timer
        // flushes asynchronously.
        while (seen.size() < 102 && System.currentTimeMillis() < end) {
            Thread.sleep(20);
        }
        assertEquals(102, seen.size());
        assertTrue(onEdt.stream().allMatch(b -> b));
        TranscriptEvent.Chunk first = (TranscriptEvent.Chunk) seen.get(0);
        assertEquals("line 0", first.text());
        // A plain write carries no task, so the test expects -1 as its task id.
        assertEquals(-1L, first.taskId());
        TranscriptEvent.Chunk a = (TranscriptEvent.Chunk) seen.get(100);
        TranscriptEvent.Chunk b = (TranscriptEvent.Chunk) seen.get(101);
        // Both fragments of task 3 share one block, and only the second, sent with true, is final.
        assertEquals(a.blockId(), b.blockId());
        assertEquals(3L, b.taskId());
        assertTrue(b.finalFragment() && !a.finalFragment());
        host.close();
    }

    @Test
    void overflowIsDroppedAndReportedAsLagged() throws Exception {
        List<TranscriptEvent> seen = new ArrayList<>();
        // No timer is started here, so nothing reaches the sink until the explicit drain.
        InteractionHost host = new InteractionHost("t", 5, (batch, h) -> seen.addAll(batch));
        for (int i = 0; i < 10; i++) {
            host.stream(null, NaruLogMode.MODEL_RESPONSE, "x", false);
        }
        SwingUtilities.invokeAndWait(host::drainAllOnEdt);
        // With a bound of 5, ten fragments leave five queued and five dropped; the drain delivers
        // those five, then Lagged(5), six events in all.
        assertEquals(5, host.droppedEvents());
        assertEquals(6, seen.size());
        assertEquals(new TranscriptEvent.Lagged(5), seen.get(5));
    }
}
