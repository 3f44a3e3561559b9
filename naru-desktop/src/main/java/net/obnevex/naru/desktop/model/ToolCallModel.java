/*
 * Keeps a bounded ledger of tool calls, fed on the EDT. The public apply picks the tool-call
 * events out of a batch and hands each one to the private apply. A STARTED event appends a row.
 * Other kinds replace the earliest open row with the same task, and with the same call id or the
 * same tool name. Listeners are notified once per batch that held at least one such event.
 */
package net.obnevex.naru.desktop.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.desktop.host.TranscriptEvent;
import net.obnevex.naru.desktop.util.EDT;
import net.obnevex.naru.desktop.util.PermissionsText;
import net.obnevex.naru.desktop.util.ToolCardText;

/**
 * The session's tool-call ledger, one row per call, fed from the host's
 * {@link TranscriptEvent.ToolCall} events on the EDT. Keeps the newest {@link #MAX_ROWS} rows.
 */
public final class ToolCallModel {

    public static final int MAX_ROWS = 500;

    public enum Status { OK, RUNNING, WAITING, FAILED }

    public interface Listener {
        void toolCallsChanged();
    }

    /** One call; {@code result} is null while it runs, {@code measuredDuration} null when unmeasured. */
    public record Row(long taskId, String toolName, String callId, Map<String, Object> arguments,
                      String result, int resultChars, String measuredDuration, Status status) {
    }

    /**
     * Arrival order, oldest first, so index 0 is the one evicted.
     */
    private final List<Row> rows = new ArrayList<>();
    private final List<Listener> listeners = new ArrayList<>();
    private long droppedRows;

    /** Applies the tool-call events of a flushed batch. EDT only. */
    public void apply(List<TranscriptEvent> batch) {
        EDT.check("ToolCallModel.apply");
        boolean changed = false;
        for (TranscriptEvent e : batch) {
            if (e instanceof TranscriptEvent.ToolCall tc && tc.call() != null) {
                apply(tc.call());
                changed = true;
            }
        }
        if (changed) {
            for (Listener l : List.copyOf(listeners)) {
                l.toolCallsChanged();
            }
        }
    }

    /** STARTED opens a row; PARKED, RESULT and FAILED settle the oldest open row of the same call. */
    private void apply(NaruToolCallEvent e) {
        // The loop stops at the first match, so only RUNNING or WAITING rows are eligible and the
        // earliest wins.
        int open = -1;
        if (e.kind() != NaruToolCallEvent.Kind.STARTED) {
            for (int i = 0; i < rows.size() && open < 0; i++) {
                Row r = rows.get(i);
                // Without a call id, two open calls of the same tool in one task are told apart
                // only by order, so the earlier one settles first.
                if ((r.status() == Status.RUNNING || r.status() == Status.WAITING) && r.taskId() == e.taskId()
                        && (e.callId() == null || e.callId().isBlank()
                            ? Objects.equals(r.toolName(), e.toolName()) : e.callId().equals(r.callId()))) {
                    open = i;
                }
            }
        }
        Status status = switch (e.kind()) {
            case STARTED -> Status.RUNNING;
            case PARKED -> Status.WAITING;
            // A RESULT whose text PermissionsText.isDenial accepts is shown as FAILED, not OK.
            case RESULT -> PermissionsText.isDenial(e.result()) ? Status.FAILED : Status.OK;
            case FAILED -> Status.FAILED;
        };
        Row row = new Row(e.taskId(), e.toolName(), e.callId(), e.arguments(), e.result(),
                e.result() == null ? 0 : e.result().length(), ToolCardText.duration(e.durationMillis()), status);
        // Settling replaces the row in place, keeping its position and not counting toward the
        // cap.
        if (open >= 0) {
            rows.set(open, row);
            return;
        }
        // A non-STARTED event with no open row, such as a RESULT seen without its STARTED, still
        // gets a row of its own.
        rows.add(row);
        // For example, the 501st row evicts index 0, so the size stays 500 and droppedRows becomes
        // 1.
        if (rows.size() > MAX_ROWS) {
            rows.remove(0);
            droppedRows++;
        }
    }

    public List<Row> rows() {
        return List.copyOf(rows);
    }

    public int size() {
        return rows.size();
    }

    public long droppedRows() {
        return droppedRows;
    }

    public void addListener(Listener l) {
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }
}
