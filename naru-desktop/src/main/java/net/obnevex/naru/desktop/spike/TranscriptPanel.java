/*
 * Shows a transcript as a list of rows keyed by block id. Chunk events append text to a row and
 * create it if needed, Opened creates an empty row, and Closed marks a row finished. Each row
 * lives both in the list model, which sets display order by first appearance, and in a map used
 * for lookup by id. applyBatch counts events, records its slowest run, and keeps the view on the
 * last row when the user was already near the bottom. The renderer mode is fixed at construction.
 */
package net.obnevex.naru.desktop.spike;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.desktop.host.TranscriptEvent;

/**
 * Transcript pane: an append-only list of blocks, fed in coalesced batches.
 *
 * <p>Two renderers: {@link Renderer#LABEL} draws each block as a single-line
 * {@code JLabel}; {@link Renderer#HTML} renders the block text through a
 * {@code JEditorPane} as HTML.
 */
public class TranscriptPanel extends JPanel {

    /**
     * One transcript block; its text only grows by appending.
     */
    public static final class Row {
        final String id;
        final NaruLogMode mode;
        final StringBuilder text = new StringBuilder();
        /**
         * True when the latest chunk was not final; Closed clears it.
         */
        boolean streamed;
        /**
         * Set by a final fragment or by Closed and never cleared afterwards.
         */
        boolean finished;
        boolean collapsed;

        Row(String id, NaruLogMode mode) {
            this.id = id;
            this.mode = mode;
        }
    }

    public enum Renderer {LABEL, HTML}

    /**
     * The list model and rowsById are always updated together, so each id maps to exactly one
     * displayed row.
     */
    private final DefaultListModel<Row> model = new DefaultListModel<>();
    private final JList<Row> list = new JList<>(model);
    private final JScrollPane scroll = new JScrollPane(list);
    private final Map<String, Row> rowsById = new HashMap<>();
    /**
     * The counters are atomic so their getters can be called from a thread other than the EDT.
     */
    private final AtomicLong appliedEvents = new AtomicLong();
    private final AtomicLong maxApplyMillis = new AtomicLong();
    private final Renderer renderer;

    public TranscriptPanel(Renderer renderer) {
        super(new BorderLayout());
        this.renderer = renderer;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        add(scroll, BorderLayout.CENTER);
    }

    /** EDT only. Append-only; text NEVER shrinks. */
    public void applyBatch(List<TranscriptEvent> batch) {
        long t0 = System.nanoTime();
        // Bottom position is read before appending, because new rows raise the scrollbar maximum
        // and would make the view look scrolled up.
        boolean stick = isNearBottom();
        for (TranscriptEvent e : batch) {
            if (e instanceof TranscriptEvent.Chunk c) {
                Row row = rowsById.get(c.blockId());
                // A chunk for an unknown id creates its row, so an Opened event is not required
                // first.
                if (row == null) {
                    row = new Row(c.blockId(), c.mode());
                    rowsById.put(c.blockId(), row);
                    model.addElement(row);
                }
                row.text.append(c.text());
                // A non-final chunk arriving after a final one sets streamed again, while finished
                // stays true.
                row.streamed = !c.finalFragment();
                if (c.finalFragment()) row.finished = true;
            } else if (e instanceof TranscriptEvent.Closed cl) {
                Row row = rowsById.get(cl.blockId());
                if (row != null) {
                    row.finished = true;
                    row.streamed = false;
                }
            } else if (e instanceof TranscriptEvent.Opened o) {
                // A repeated Opened for an existing id is ignored, so duplicates never add a
                // second row.
                if (!rowsById.containsKey(o.blockId())) {
                    Row row = new Row(o.blockId(), o.mode());
                    rowsById.put(o.blockId(), row);
                    model.addElement(row);
                }
            }
        }
        // Counts every event in the batch, including types that match no branch.
        appliedEvents.addAndGet(batch.size());
        if (stick && !model.isEmpty()) {
            list.ensureIndexIsVisible(model.getSize() - 1);
        }
        // Duration is truncated to whole milliseconds, so a 0.8 ms batch records 0.
        long dt = (System.nanoTime() - t0) / 1_000_000;
        maxApplyMillis.accumulateAndGet(dt, Math::max);
    }

    // ---- measurable surface for the spike ----

    public int blockCount() {
        return model.getSize();
    }

    public long totalChars() {
        long total = 0;
        for (int i = 0; i < model.size(); i++) {
            total += model.get(i).text.length();
        }
        return total;
    }

    public long appliedEvents() {
        return appliedEvents.get();
    }

    public long maxApplyMillis() {
        return maxApplyMillis.get();
    }

    /**
     * Queues {@code jumps} scrolls to random rows on the EDT and returns the
     * milliseconds spent queuing them.
     */
    public long stressScroll(int jumps) {
        long t0 = System.nanoTime();
        int size = model.getSize();
        // The size check means an empty list queues nothing; the returned time covers queuing
        // only, not the scrolling itself.
        for (int i = 0; i < jumps && size > 0; i++) {
            // idx falls in the range 0 to size-1.
            int idx = (int) (Math.random() * size);
            SwingUtilities.invokeLater(() -> list.ensureIndexIsVisible(idx));
        }
        return (System.nanoTime() - t0) / 1_000_000;
    }

    private boolean isNearBottom() {
        JScrollBar bar = scrollBar();
        if (bar == null) {
            return true;
        }
        // Near bottom means within 40 units of the end: with maximum 1000 and visible amount 300,
        // a value of 660 gives 960 >= 960, so the view sticks.
        return bar.getValue() + bar.getVisibleAmount() >= bar.getMaximum() - 40;
    }

    private JScrollBar scrollBar() {
        return scroll.getVerticalScrollBar();
    }

    // -----------------------------------------------------------------
    // renderers
    // -----------------------------------------------------------------

    private final class RowRenderer extends DefaultListCellRenderer {
        /**
         * One editor pane is reused for every cell, so each call overwrites the previous cell's
         * content.
         */
        private final JEditorPane htmlPane = new JEditorPane();

        @Override
        public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                                                      boolean sel, boolean focus) {
            Row row = (Row) value;
            if (renderer == Renderer.LABEL) {
                // LABEL mode passes the one-line summary, not the raw text, to the default
                // renderer.
                JLabel label = (JLabel) super.getListCellRendererComponent(l, oneLine(row), index, sel, focus);
                label.setForeground(colorFor(row.mode));
                label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
                label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
                return label;
            }
            htmlPane.setBackground(sel ? l.getSelectionBackground() : l.getBackground());
            htmlPane.setContentType("text/html");
            // Text is escaped first and then wrapped, so block text cannot add HTML tags.
            htmlPane.setText("<html><body style='margin:0'>" + escape(row.text.toString()) + "</body></html>");
            htmlPane.setCaretPosition(0);
            return htmlPane;
        }
    }

    /**
     * Newlines become spaces, and text over 400 characters is cut: a 500-character block shows 400
     * characters then " …[500 chars]". The prefix is the mode and ▣ when finished, ▸ otherwise.
     */
    private static String oneLine(Row row) {
        String s = row.text.toString();
        s = s.replace('\n', ' ');
        if (s.length() > 400) {
            s = s.substring(0, 400) + " …[" + row.text.length() + " chars]";
        }
        return row.mode + " " + (row.finished ? "▣" : "▸") + " " + s;
    }

    private static Color colorFor(NaruLogMode mode) {
        // The look-and-feel text color, or dark gray when it is absent, is used only for RAW.
        Color base = UIManager.getColor("textText");
        if (base == null) {
            base = Color.DARK_GRAY;
        }
        // The switch expression has no default, so an added NaruLogMode constant makes it fail to
        // compile until it is handled here.
        return switch (mode) {
            case DEBUG, TRACE, SCHEDULER -> new Color(130, 130, 140);
            case PROGRESS -> new Color(200, 160, 60);
            case SCRIPT -> new Color(90, 120, 190);
            case RAW -> base;
            case MODEL_THINKING -> new Color(150, 120, 200);
            case MODEL_RESPONSE, AGENT_RESPONSE -> new Color(60, 140, 90);
        };
    }

    private static String escape(String s) {
        // Ampersands are replaced first so the entities added afterwards are not escaped again;
        // "a<b\nc" becomes "a&lt;b<br>c".
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\n", "<br>");
    }
}
