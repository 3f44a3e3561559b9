package net.obnevex.naru.desktop.model;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.desktop.util.ToolCardText;

/**
 * One transcript row: the text of one streamed block (or tool card). Appended on the EDT; the
 * text is also read by the markdown renderer thread, hence the synchronised buffer.
 */
public final class TranscriptBlock {

    private final String id;
    private final NaruLogMode mode;
    private final long taskId;
    private final StringBuilder text = new StringBuilder();
    private final long openedNanos = System.nanoTime();
    private volatile long closedNanos = -1L;
    private volatile boolean collapsed;
    private volatile NaruToolCallEvent toolCall;
    private volatile String html;
    private volatile int renderedLength = -1;

    /** {@code index} (position at creation) is not kept. */
    public TranscriptBlock(String id, NaruLogMode mode, long taskId, int index) {
        this.id = id;
        this.mode = mode;
        this.taskId = taskId;
        this.collapsed = mode != null && BlockStyle.of(mode).collapsedByDefault();
    }

    public String id() {
        return id;
    }

    public NaruLogMode mode() {
        return mode;
    }

    public long taskId() {
        return taskId;
    }

    public synchronized int length() {
        return text.length();
    }

    public synchronized String text() {
        return text.toString();
    }

    public synchronized void append(String s) {
        if (s != null) {
            text.append(s);
        }
    }

    public boolean isClosed() {
        return closedNanos >= 0;
    }

    public void close() {
        if (closedNanos < 0) {
            closedNanos = System.nanoTime();
        }
    }

    public boolean isCollapsed() {
        return collapsed;
    }

    public void setCollapsed(boolean collapsed) {
        this.collapsed = collapsed;
    }

    public void setToolCall(NaruToolCallEvent call) {
        this.toolCall = call;
    }

    public boolean isToolCard() {
        return toolCall != null;
    }

    public String html() {
        return html;
    }

    /** HTML rendered from the first {@code renderedLength} chars of the text. */
    public void setHtml(String html, int renderedLength) {
        this.renderedLength = renderedLength;
        this.html = html;
    }

    public boolean htmlIsCurrent() {
        return html != null && renderedLength == length();
    }

    /** Open-to-close time, or null while the block is open. */
    public String elapsedLabel() {
        long c = closedNanos;
        return c < 0 ? null : ToolCardText.duration((c - openedNanos) / 1_000_000L);
    }
}
