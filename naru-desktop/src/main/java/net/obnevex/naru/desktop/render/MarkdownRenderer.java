package net.obnevex.naru.desktop.render;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;

import javax.swing.SwingUtilities;

import net.obnevex.naru.desktop.model.BlockStyle;
import net.obnevex.naru.desktop.model.TranscriptBlock;
import net.obnevex.naru.desktop.model.TranscriptModel;

/**
 * Converts closed blocks to HTML on a background worker thread and hands
 * the result back on the EDT through {@link TranscriptBlock#setHtml}.
 *
 * <p>Blocks whose HTML is already current ({@link TranscriptBlock#htmlIsCurrent})
 * are skipped, and a block is queued at most once at a time. Results carry
 * the content length they were rendered for and are accepted only if it
 * still matches. Rows repaint through the callback on the EDT.</p>
 */
public final class MarkdownRenderer {

    /**
     * This bounds the memory held by pending conversions. Requests beyond it are dropped in
     * request().
     */
    private static final int QUEUE_CAPACITY = 2048;

    /** Repaint sink: receives the blocks whose conversion just finished
        (on the EDT). */
    public interface Callback {
        void rowsChanged(List<TranscriptBlock> rows);
    }

    private final BlockingQueue<TranscriptBlock> queue
        = new ArrayBlockingQueue<>(QUEUE_CAPACITY);

    /** Ids of blocks already sitting in the queue — one pending
        conversion per block no matter how often it is requested. */
    private final Set<String> scheduled = Collections.synchronizedSet(new HashSet<>());

    private final Thread worker;
    private volatile boolean running = true;
    private volatile Callback callback;

    public MarkdownRenderer(Callback callback) {
        this.callback = callback;
        worker = new Thread(this::loop, "naru-markdown-renderer");
        // As a daemon thread, the worker does not keep the JVM alive after the UI exits.
        worker.setDaemon(true);
        worker.start();
    }

    public void setCallback(Callback callback) {
        this.callback = callback;
    }

    /** Schedules a conversion for a CLOSED, not-yet-rendered block
        (open blocks and current HTML are skipped). Non-blocking: if the
        bounded queue is full the request is dropped and may be made
        again later. */
    public void request(TranscriptBlock block) {
        if (block == null || !block.isClosed() || block.htmlIsCurrent()) {
            return;
        }
        // An empty block is marked current directly on the caller's thread, without a trip through
        // the worker.
        if (block.length() == 0) {
            block.setHtml("", 0); // nothing to render; mark done
            return;
        }
        // A false result means the block is already queued, so this request is dropped.
        if (!scheduled.add(block.id())) {
            return;
        }
        if (!queue.offer(block)) {
            // Overflow: do NOT keep the id "scheduled" for a request
            // that never entered the queue — otherwise this block is
            // deduped out forever. Clearing lets a later request()
            // re-offer it when there is room again.
            scheduled.remove(block.id());
        }
    }

    /** Requests conversion for every block in a range of the model's
        VISIBLE rows. */
    public void requestVisible(TranscriptModel model,
                               int firstRow, int lastRow) {
        if (lastRow < firstRow) {
            return;
        }
        int size = model.visibleSize();
        // Clamps to existing rows, e.g. size 10 and rows -3..50 visit 0..9. An empty model visits
        // none.
        for (int row = Math.max(0, firstRow);
             row <= Math.min(size - 1, lastRow); row++) {
            request(model.visibleAt(row));
        }
    }

    private void loop() {
        while (running) {
            TranscriptBlock b;
            try {
                b = queue.take();
            } catch (InterruptedException e) {
                return;
            }
            // This length is sent with the result. The EDT compares it with the block's length and
            // drops the HTML if the block was reopened or grew in the meantime.
            int lengthAtRender = b.length();
            String text = b.text();
            // Markdown-styled blocks go through the converter; all
            // others become escaped preformatted text.
            String html = BlockStyle.forBlock(b).markdown()
                ? MarkdownHtml.toHtml(text)
                : "<pre>" + escape(text) + "</pre>";
            SwingUtilities.invokeLater(() -> {
                // Accept only if the content did not grow while we
                // converted.
                if (b.isClosed() && b.length() == lengthAtRender) {
                    b.setHtml(html, lengthAtRender);
                }
                // The id is freed even when the result is discarded, so a later request can queue
                // the block again.
                scheduled.remove(b.id());
                // The volatile field is read once, so a concurrent setCallback(null) cannot clear
                // it between the check and the call.
                Callback c = callback;
                if (c != null) {
                    c.rowsChanged(List.of(b));
                }
            });
        }
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;")
            .replace(">", "&gt;");
    }

    public void shutdown() {
        running = false;
        // Interrupting the worker wakes a blocked take(), which makes the loop return. Clearing
        // running alone would leave it waiting for the next block.
        worker.interrupt();
    }

    /** Number of blocks waiting for conversion. */
    public int pending() {
        // Only counts blocks still in the queue, not the one currently being converted.
        return queue.size();
    }
}
