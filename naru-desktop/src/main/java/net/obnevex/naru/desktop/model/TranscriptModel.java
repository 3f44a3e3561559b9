package net.obnevex.naru.desktop.model;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.desktop.host.TranscriptEvent;
import net.obnevex.naru.desktop.util.EDT;
import net.obnevex.naru.desktop.util.ToolCardText;

/**
 * The UI-facing transcript: an ordered list of {@link TranscriptBlock}s
 * fed from {@link TranscriptEvent} batches.
 *
 * <p>Threading: {@link #apply} and {@link #clear} are EDT-only
 * ({@link EDT#check}); read accessors share the EDT contract.</p>
 *
 * <p><b>Retained memory.</b> The model keeps a running count of the
 * raw output it holds ({@link #retainedChars}) and, when it exceeds
 * {@link #setMaxChars}, trims blocks from the top, oldest first.</p>
 *
 * <p><b>Visible view.</b> Unless verbose, blocks whose
 * {@link BlockStyle#verboseOnly() style is verbose-only} are hidden.
 * All public row indices are resolved against the current view — see
 * {@link #visible()}.</p>
 */
public final class TranscriptModel {

    /** Retained-chars budget before oldest-first trimming. */
    public static final int DEFAULT_MAX_CHARS = 4 * 1024 * 1024;

    /** A finished tool card longer than this is collapsed. */
    public static final int TOOL_CARD_COLLAPSE_CHARS = 1200;

    private final List<TranscriptBlock> blocks = new ArrayList<>();
    /** The visible subsequence of {@link #blocks}, rebuilt when
        {@link #viewDirty} is set. The index space consumers use. */
    private final List<TranscriptBlock> view = new ArrayList<>();
    private final Map<String, TranscriptBlock> byId = new HashMap<>();
    private final List<Listener> listeners = new ArrayList<>();
    private boolean verbose;
    private int maxChars = DEFAULT_MAX_CHARS;
    private int retainedChars;
    private int trimmedBlocks;
    private String openBlockId;
    private long cardSequence;
    /** Open tool cards by card key (task + call id or tool name),
        oldest first. Values are card block ids. */
    private final Map<String, Deque<String>> openCards = new HashMap<>();

    /** Listener of transcript changes. {@code structural} when
        rows were added/removed/trimmed (full table refresh needed);
        a content-only growth notifies with {@code structural=false}. */
    public interface Listener {
        void transcriptChanged(boolean structural);
    }

    /** Applies a drained batch. Chunks are appended to their block
        (creating it if it does not exist yet); lifecycle events open
        and close blocks and tool cards. EDT-only. */
    public void apply(List<TranscriptEvent> batch) {
        EDT.check("TranscriptModel.apply");
        boolean structural = false;
        boolean text = false;
        for (TranscriptEvent e : batch) {
            if (e instanceof TranscriptEvent.Chunk c) {
                boolean isNew = byId.get(c.blockId()) == null;
                TranscriptBlock b = blockFor(c.blockId(), c.mode(),
                    c.taskId());
                structural |= isNew;
                int before = b.length();
                String add = c.text();
                if (c.finalFragment() && !add.isEmpty()
                        && !add.endsWith("\n")) {
                    add += "\n";
                }
                b.append(add);
                retainedChars += b.length() - before;
                if (c.finalFragment()) {
                    close(c.blockId());
                }
                text = true;
            } else if (e instanceof TranscriptEvent.Opened o) {
                boolean isNew = byId.get(o.blockId()) == null;
                blockFor(o.blockId(), o.mode(), o.taskId());
                structural |= isNew;
                openBlockId = o.blockId();
            } else if (e instanceof TranscriptEvent.Closed cl) {
                structural |= close(cl.blockId()) != null;
            } else if (e instanceof TranscriptEvent.ToolCall tc) {
                structural |= toolCard(tc.call());
                text = true;
            } else if (e instanceof TranscriptEvent.Lagged) {
                structural = true;
            } else if (e instanceof TranscriptEvent.HostClosed hc) {
                structural |= closeOpen() != null;
                // A closed host can never deliver the open cards'
                // results — settle them so they do not stay open.
                structural |= settleOpenCards(hc.reason());
            }
        }
        structural |= trim();
        if (structural) {
            rebuildView();
        }
        fire(structural, text);
    }

    private TranscriptBlock close(String id) {
        TranscriptBlock b = byId.get(id);
        if (b == null || b.isClosed()) {
            return null;
        }
        b.close();
        if (id.equals(openBlockId)) {
            openBlockId = null;
        }
        return b;
    }

    /** Closes the open block; returns it, or null if none was open. */
    public TranscriptBlock closeOpen() {
        String id = openBlockId;
        return id == null ? null : close(id);
    }

    private TranscriptBlock blockFor(String id, NaruLogMode mode,
                                     long taskId) {
        TranscriptBlock b = byId.get(id);
        if (b != null) {
            return b;
        }
        b = new TranscriptBlock(id, mode, taskId, blocks.size());
        blocks.add(b);
        byId.put(id, b);
        openBlockId = id;
        viewDirty = true;
        return b;
    }

    /** Opens, reuses or finishes the block carrying a tool call's card.
        STARTED/PARKED append the header to an open card (PARKED reuses
        the oldest open card of the same key); any other kind binds to
        the oldest open card of the key (or a new one), appends header
        and body, and closes it. Returns whether a new block was
        created. */
    private boolean toolCard(NaruToolCallEvent event) {
        if (event == null) {
            return false;
        }
        String key = cardKey(event);
        if (event.kind() == NaruToolCallEvent.Kind.STARTED
                || event.kind() == NaruToolCallEvent.Kind.PARKED) {
            // A PARKED event reuses the card already open for its key.
            TranscriptBlock b = null;
            if (event.kind() == NaruToolCallEvent.Kind.PARKED) {
                Deque<String> q = openCards.get(key);
                String openId = q == null ? null : q.peekFirst();
                b = openId == null ? null : byId.get(openId);
                if (b != null && b.isClosed()) {
                    b = null;
                }
            }
            boolean added = false;
            if (b == null) {
                b = cardBlock(event);
                openCards.computeIfAbsent(key,
                    k -> new ArrayDeque<>()).addLast(b.id());
                b.setToolCall(event);
                added = true;
            }
            appendText(b, ToolCardText.header(event));
            return added;
        }
        // Bind to the OLDEST open card of this key.
        Deque<String> q = openCards.get(key);
        String openId = q == null ? null : q.pollFirst();
        if (q != null && q.isEmpty()) {
            openCards.remove(key);
        }
        TranscriptBlock b = openId == null ? null : byId.get(openId);
        boolean added = false;
        if (b == null || b.isClosed()) {
            b = cardBlock(event);
            added = true;
        }
        b.setToolCall(event);
        appendText(b, ToolCardText.header(event));
        String body = ToolCardText.cardBody(event);
        if (body != null && !body.isEmpty()) {
            appendText(b, body.endsWith("\n") ? body : body + "\n");
        }
        // The card is finished.
        close(b.id());
        if (b.length() > TOOL_CARD_COLLAPSE_CHARS) {
            b.setCollapsed(true);
        }
        return added;
    }

    /** Creates the block of a new card under its own "tc" id, styled
        SCRIPT, without taking over the currently open block. */
    private TranscriptBlock cardBlock(NaruToolCallEvent event) {
        String id = "tc" + (++cardSequence);
        String previous = openBlockId;
        TranscriptBlock b = blockFor(id, NaruLogMode.SCRIPT,
            event.taskId());
        // Restore only if the caller really had a DIFFERENT open block
        // — when none was open the nulling is harmless (the next
        // {@code blockFor} re-sets openBlockId itself).
        openBlockId = previous == null || previous.equals(id)
            ? null : previous;
        return b;
    }

    /** Open-card key: tasks never share a card; within a task follow
        the call id when the provider sent one, else the tool name. */
    private static String cardKey(NaruToolCallEvent event) {
        String id = event.callId();
        String key = id == null || id.isBlank()
            ? String.valueOf(event.toolName()) : id;
        return event.taskId() + "\u0000" + key;
    }

    /** Closes every open card with a one-line "no result" tail.
        Used when the host transport closes. Returns whether any card
        changed. */
    private boolean settleOpenCards(String reason) {
        if (openCards.isEmpty()) {
            return false;
        }
        boolean changed = false;
        for (Deque<String> q : openCards.values()) {
            for (String id : q) {
                TranscriptBlock b = byId.get(id);
                if (b == null || b.isClosed()) {
                    continue;
                }
                appendText(b, "\u2717 no result: "
                    + (reason == null ? "the host closed" : reason)
                    + "\n");
                close(id);
                changed = true;
            }
        }
        openCards.clear();
        return changed;
    }

    /** Appends text to a block and keeps the retained-chars count in
        step. Null or empty text is ignored. */
    private void appendText(TranscriptBlock b, String s) {
        if (s == null || s.isEmpty()) {
            return;
        }
        int before = b.length();
        b.append(s);
        retainedChars += b.length() - before;
    }

    /** Number of cards still waiting for a result. */
    public int openToolCards() {
        int n = 0;
        for (Deque<String> q : openCards.values()) {
            n += q.size();
        }
        return n;
    }

    private void forgetCard(String id) {
        Iterator<Map.Entry<String, Deque<String>>> it = openCards.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<String, Deque<String>> e = it.next();
            e.getValue().remove(id);
            if (e.getValue().isEmpty()) {
                it.remove();
            }
        }
    }

    /** Trims while over budget: the first block when it is closed or
        the only one left, otherwise the second block when that one is
        closed. Returns whether anything was removed. */
    private boolean trim() {
        if (retainedChars <= maxChars) {
            return false;
        }
        boolean removed = false;
        while (retainedChars > maxChars && !blocks.isEmpty()) {
            TranscriptBlock first = blocks.get(0);
            if (first.isClosed() || blocks.size() <= 1) {
                blocks.remove(0);
                byId.remove(first.id());
                forgetCard(first.id());
                retainedChars -= first.length();
                trimmedBlocks++;
                removed = true;
                continue;
            }
            TranscriptBlock next = blocks.get(1);
            if (!next.isClosed()) {
                break;
            }
            blocks.remove(1);
            byId.remove(next.id());
            forgetCard(next.id());
            retainedChars -= next.length();
            trimmedBlocks++;
            removed = true;
        }
        return removed;
    }

    private boolean viewDirty = true;

    /** The current view (verbose-only blocks filtered unless verbose),
        cached and rebuilt when marked dirty. Every public index is in
        this space. */
    public List<TranscriptBlock> visible() {
        if (viewDirty) {
            view.clear();
            for (TranscriptBlock b : blocks) {
                if (verbose
                        || !BlockStyle.forBlock(b).verboseOnly()) {
                    view.add(b);
                }
            }
            viewDirty = false;
        }
        return view;
    }

    /** The block at a VIEW row, {@code null} when out of range. */
    public TranscriptBlock visibleAt(int row) {
        List<TranscriptBlock> v = visible();
        return row < 0 || row >= v.size() ? null : v.get(row);
    }

    /** The retained blocks in order, as a read-only copy. */
    public List<TranscriptBlock> blocks() {
        return List.copyOf(blocks);
    }

    /** The tool cards among the retained blocks, oldest first. */
    public List<TranscriptBlock> toolCards() {
        List<TranscriptBlock> out = new ArrayList<>();
        for (TranscriptBlock b : blocks) {
            if (b.isToolCard()) {
                out.add(b);
            }
        }
        return out;
    }

    public int visibleSize() {
        return visible().size();
    }

    public int totalBlocks() {
        return blocks.size();
    }

    public int trimmedBlocks() {
        return trimmedBlocks;
    }

    public boolean isVerbose() {
        return verbose;
    }

    /** Switches the verbosity view. No-op on an unchanged value. */
    public void setVerbose(boolean value) {
        if (verbose != value) {
            verbose = value;
            viewDirty = true;
            rebuildView();
            fire(true, false);
        }
    }

    /** Retained raw-text budget in chars. Values below 1024 clamp up. */
    public void setMaxChars(int value) {
        maxChars = Math.max(1024, value);
    }

    public int retainedChars() {
        return retainedChars;
    }

    public TranscriptBlock openBlock() {
        return openBlockId == null ? null : byId.get(openBlockId);
    }

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void rebuildView() {
        viewDirty = true;
        visible();
    }

    private void fire(boolean structural, boolean text) {
        if (!structural && !text) {
            return;
        }
        List<Listener> copy = new ArrayList<>(listeners);
        for (Listener l : copy) {
            l.transcriptChanged(structural);
        }
    }

    /** Drops everything. EDT-only. */
    public void clear() {
        EDT.check("TranscriptModel.clear");
        blocks.clear();
        byId.clear();
        view.clear();
        openCards.clear();
        openBlockId = null;
        retainedChars = 0;
        trimmedBlocks = 0;
        viewDirty = true;
        fire(true, false);
    }
}
