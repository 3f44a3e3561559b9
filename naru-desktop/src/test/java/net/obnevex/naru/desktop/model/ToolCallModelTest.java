/*
 * Feeds ToolCallModel batches of tool-call transcript events and checks its rows. A started event
 * opens a RUNNING row, and a later result for the same call turns it OK or FAILED, with its size
 * and duration. A second test overfills the model and expects the oldest row to be dropped and
 * counted.
 */
package net.obnevex.naru.desktop.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.model.NaruToolCall;
import net.obnevex.naru.desktop.host.TranscriptEvent;

class ToolCallModelTest {

    /**
     * Wraps each tool-call event as a transcript event, the form in which batches reach the model.
     */
    private static List<TranscriptEvent> batch(NaruToolCallEvent... events) {
        List<TranscriptEvent> out = new ArrayList<>();
        for (NaruToolCallEvent e : events) {
            out.add(new TranscriptEvent.ToolCall(e));
        }
        return out;
    }

    @Test
    void rowsFollowTheCallEvents() throws Exception {
        ToolCallModel model = new ToolCallModel();
        // An array cell so the listener lambda can count; the test expects one call per apply, not
        // one per event.
        int[] fired = new int[1];
        model.addListener(() -> fired[0]++);
        NaruToolCall read = new NaruToolCall("c1", "file_read", Map.of("path", "a.txt"));
        NaruToolCall denied = new NaruToolCall("c2", "file_read", Map.of("path", "data-1.txt"));
        // Both applies run on the EDT, where the model is updated.
        SwingUtilities.invokeAndWait(() -> {
            model.apply(batch(NaruToolCallEvent.started(4, read), NaruToolCallEvent.started(4, denied)));
            assertEquals(2, model.size());
            ToolCallModel.Row r = model.rows().get(0);
            assertEquals(ToolCallModel.Status.RUNNING, r.status());
            assertNull(r.result());
            assertEquals("a.txt", r.arguments().get("path"));
            // The second event is a result whose text starts with ERROR:, and the test expects its
            // row to become FAILED.
            model.apply(batch(NaruToolCallEvent.result(4, read, "hello", 1530),
                    NaruToolCallEvent.result(4, denied, "ERROR: permission denied: rule r1", 3)));
        });
        List<ToolCallModel.Row> rows = model.rows();
        assertEquals(2, rows.size());
        assertEquals(ToolCallModel.Status.OK, rows.get(0).status());
        // Five is the length of "hello".
        assertEquals(5, rows.get(0).resultChars());
        // The started event for this call was applied first, so a duration is measured.
        assertNotNull(rows.get(0).measuredDuration());
        assertEquals(ToolCallModel.Status.FAILED, rows.get(1).status());
        assertEquals(4L, rows.get(1).taskId());
        assertEquals(2, fired[0]);
    }

    @Test
    void keepsTheNewestRows() throws Exception {
        ToolCallModel model = new ToolCallModel();
        List<TranscriptEvent> many = new ArrayList<>();
        // MAX_ROWS + 1 events, one more than the model keeps.
        for (int i = 0; i <= ToolCallModel.MAX_ROWS; i++) {
            many.add(new TranscriptEvent.ToolCall(
                    NaruToolCallEvent.failed(1, new NaruToolCall("c" + i, "t", Map.of()), "boom", -1)));
        }
        SwingUtilities.invokeAndWait(() -> model.apply(many));
        assertEquals(ToolCallModel.MAX_ROWS, model.size());
        assertEquals(1, model.droppedRows());
        // c0, the oldest row, was dropped, so c1 is now first.
        assertEquals("c1", model.rows().get(0).callId());
        // These calls had no started event and a -1 duration, and the test expects no measured
        // duration.
        assertNull(model.rows().get(0).measuredDuration());
    }
}
