package net.obnevex.naru.desktop.host;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BiConsumer;

import javax.swing.SwingUtilities;
import javax.swing.Timer;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.desktop.util.MsgText;
import net.obnevex.nuts.text.NMsg;

/**
 * The {@link NaruInteraction} of one desktop session. Engine threads never block here: every
 * callback becomes a {@link TranscriptEvent} on a queue, which a Swing timer drains on the EDT in
 * batches and hands to the sink. Output beyond {@code capacity} queued events is dropped and
 * reported as {@link TranscriptEvent.Lagged}; input requests and the close event are never dropped.
 */
public final class InteractionHost implements NaruInteraction {

    private static final int DEFAULT_CAPACITY = 50_000;
    private static final int FLUSH_MILLIS = 30;
    private static final int MAX_BATCH = 5_000;

    private final String name;
    private final int capacity;
    private volatile BiConsumer<List<TranscriptEvent>, InteractionHost> sink;
    private final LinkedBlockingQueue<TranscriptEvent> queue = new LinkedBlockingQueue<>();
    /** Open block per task and mode ("task:MODE"), so fragments of one stream share a block. */
    private final Map<String, String> openBlocks = new ConcurrentHashMap<>();
    private final AtomicLong blockSeq = new AtomicLong();
    private final AtomicLong dropped = new AtomicLong();
    private final AtomicLong queued = new AtomicLong();
    private long droppedReported;
    private long batches;
    private int maxBatch;
    private Timer timer;
    private volatile boolean closed;

    public InteractionHost() {
        this("desktop", DEFAULT_CAPACITY, null);
    }

    public InteractionHost(String name, int capacity, BiConsumer<List<TranscriptEvent>, InteractionHost> sink) {
        this.name = name;
        this.capacity = capacity;
        this.sink = sink;
    }

    /** Where the flushed batches go (called on the EDT). */
    public void setSink(BiConsumer<List<TranscriptEvent>, InteractionHost> sink) {
        this.sink = sink;
    }

    // ---- NaruInteraction (any thread) ----

    @Override
    public void write(NaruLogMode mode, NMsg message) {
        String text = message == null ? "" : MsgText.plain(message.toString());
        offer(new TranscriptEvent.Chunk("b" + blockSeq.incrementAndGet(), mode, -1L, text, true), true);
    }

    @Override
    public void stream(NaruTask task, NaruLogMode mode, String text, boolean finalFragment) {
        long taskId = task == null ? -1L : task.id();
        String key = taskId + ":" + mode;
        String id = finalFragment ? openBlocks.remove(key) : openBlocks.get(key);
        if (id == null) {
            if (finalFragment && (text == null || text.isEmpty())) {
                return;
            }
            id = "b" + blockSeq.incrementAndGet();
            if (!finalFragment) {
                openBlocks.put(key, id);
            }
        }
        offer(new TranscriptEvent.Chunk(id, mode, taskId, text == null ? "" : text, finalFragment),
                !finalFragment);
    }

    @Override
    public void requestInput(NaruInputRequest request) {
        offer(new TranscriptEvent.InputRequested(request), false);
    }

    @Override
    public void toolCall(NaruToolCallEvent event) {
        offer(new TranscriptEvent.ToolCall(event), !event.isFinal());
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    /** A one-block line the desktop adds to a task's conversation (the user's answer). */
    public void echo(long taskId, String text) {
        offer(new TranscriptEvent.Chunk("b" + blockSeq.incrementAndGet(), NaruLogMode.SCRIPT, taskId, text, true),
                false);
    }

    /** Final fragments, results, input requests and the close event are never dropped. */
    private void offer(TranscriptEvent e, boolean mayDrop) {
        if (closed && !(e instanceof TranscriptEvent.HostClosed)) {
            return;
        }
        if (mayDrop && queue.size() >= capacity) {
            dropped.incrementAndGet();
            return;
        }
        queue.add(e);
        queued.incrementAndGet();
    }

    // ---- EDT side ----

    /** Starts the EDT timer that flushes the queue to the sink. EDT only. */
    public void startFlushTimer() {
        if (timer == null) {
            timer = new Timer(FLUSH_MILLIS, e -> flush());
            timer.start();
        }
    }

    /** Hands at most one batch to the sink; returns whether anything was flushed. EDT only. */
    private boolean flush() {
        BiConsumer<List<TranscriptEvent>, InteractionHost> s = sink;
        if (s == null || queue.isEmpty() && dropped.get() == droppedReported) {
            return false;
        }
        List<TranscriptEvent> batch = new ArrayList<>(Math.min(queue.size() + 1, MAX_BATCH + 1));
        queue.drainTo(batch, MAX_BATCH);
        long d = dropped.get();
        if (d != droppedReported) {
            droppedReported = d;
            batch.add(new TranscriptEvent.Lagged(d));
        }
        batches++;
        maxBatch = Math.max(maxBatch, batch.size());
        s.accept(batch, this);
        if (closed && queue.isEmpty() && timer != null) {
            timer.stop();
        }
        return true;
    }

    /** Flushes everything queued now. EDT only. */
    public void drainAllOnEdt() {
        while (flush()) {
            // next batch
        }
    }

    /**
     * Closes the host from any thread: the engine then cancels the pending input requests (see
     * {@link #isClosed}), later output is ignored, and a final {@link TranscriptEvent.HostClosed}
     * is flushed.
     */
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        offer(new TranscriptEvent.HostClosed("the desktop session was closed"), false);
        if (SwingUtilities.isEventDispatchThread()) {
            drainAllOnEdt();
        } else {
            SwingUtilities.invokeLater(this::drainAllOnEdt);
        }
    }

    public long droppedEvents() {
        return dropped.get();
    }

    public String statsLine() {
        return name + " queued=" + queued.get() + " pending=" + queue.size() + " dropped=" + dropped.get()
                + " batches=" + batches + " maxBatch=" + maxBatch + (closed ? " closed" : "");
    }
}
