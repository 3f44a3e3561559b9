/*
 * Lists the tool calls of one task, chosen through setTaskFilter, from a ToolCallModel this pane
 * listens to, and shows the selected call's header, arguments and full result in a read-only text
 * area. Every model change runs toolCallsChanged, which rebuilds the list, restores the earlier
 * selection and rewrites the count note. showDetail renders the selection and also sets the
 * permissions button's text and enabled state, which further depend on whether
 * setJumpToPermissions has supplied a callback. dispose removes the model listener.
 */
package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListCellRenderer;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;

import net.obnevex.naru.desktop.model.ToolCallModel;
import net.obnevex.naru.desktop.model.ToolCallModel.Row;
import net.obnevex.naru.desktop.util.PermissionsText;
import net.obnevex.naru.desktop.util.ToolCardText;

/**
 * The tool calls of the selected task as one scrollable ledger.
 *
 * <p>Selecting a call shows its arguments and the <b>full</b> result in a single
 * text area. When the result is a permission denial, the same area carries a
 * note naming the rule that produced it, and a button jumps to the Permissions
 * tab, which is where the rule is edited.
 */
public final class ToolsPane extends JPanel implements ToolCallModel.Listener {

	private final ToolCallModel model;
	private final DefaultListModel<ToolCallModel.Row> rows = new DefaultListModel<>();
	private final JList<ToolCallModel.Row> list = new JList<>(rows);
	private final JTextArea detail = TextAreas.readOnly();
	private final JLabel note = new JLabel(" ");
	private final JButton toPermissions = new JButton("Permission rule…");

	/** Receives the rule id of the selected denial; null means no rule matched or nothing is selected. */
	private Consumer<String> onJumpToPermissions;

	/** Row count at the last refresh; new rows scroll into view while nothing is selected. */
	private int previousRows;

    /**
     * Instance field initializers, taskFilter included, run before this body, so the first refresh
     * below sees a filter of -1 and lists no calls.
     */
    public ToolsPane(ToolCallModel model) {
        super(new BorderLayout());
        this.model = model;

        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer(new RowRenderer());
        list.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        // Each selection change, including the one caused by clearing the list model, re-renders
        // the detail area.
        list.addListSelectionListener(e -> showDetail());

        detail.setText("Select a call to see its arguments and its full result.");

        note.setFont(note.getFont().deriveFont(Font.PLAIN, 11f));
        note.setForeground(Color.GRAY);
        note.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));

        toPermissions.setToolTipText("Open the Permissions tab on the rule that produced this denial");
        // Stays disabled until showDetail finds a denial on the selected call.
        toPermissions.setEnabled(false);
        toPermissions.addActionListener(e -> {
            if (onJumpToPermissions == null) return;
            Row r = list.getSelectedValue();
            // The rule id is re-read from the selected row's result at click time, so it matches
            // whatever row is selected now.
            onJumpToPermissions.accept(r == null ? null : PermissionsText.matchedRuleId(r.result()));
        });

        JPanel bar = new JPanel(new BorderLayout());
        bar.add(toPermissions, BorderLayout.WEST);
        bar.setBorder(BorderFactory.createEmptyBorder(2, 4, 2, 4));

        add(bar, BorderLayout.NORTH);
        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(list), new JScrollPane(detail));
        split.setResizeWeight(0.45);
		add(split, BorderLayout.CENTER);
        add(note, BorderLayout.SOUTH);

        // The immediate refresh fills the list and the note without waiting for the first model
        // event.
        model.addListener(this);
        toolCallsChanged();
    }

	@Override
    public void toolCallsChanged() {
        // A negative filter matches nothing, so -1 leaves the ledger empty; otherwise only rows
        // whose taskId equals the filter are kept, in model order.
        List<Row> current = model.rows().stream().filter(r -> taskFilter >= 0 && r.taskId() == taskFilter).toList();
        // Read before clearing, because clearing the list model drops the selection.
        Row wasSelected = list.getSelectedValue();
        rows.clear();
        for (Row r : current) rows.addElement(r);
        // keep the selected call selected across refreshes
        if (wasSelected != null) {
            // Finds the previous selection by Row.equals, else by its call (task, call id, tool
            // and arguments), so a call whose result or status arrived stays selected.
            int idx = rows.indexOf(wasSelected);
            // Runs only when the equals lookup failed; the loop condition stops at the first row
            // with the same task, call id, tool name and arguments.
            for (int i = 0; i < rows.size() && idx < 0; i++) {
                Row r = rows.get(i);
                if (r.taskId() == wasSelected.taskId() && Objects.equals(r.callId(), wasSelected.callId())
                        && Objects.equals(r.toolName(), wasSelected.toolName())
                        && Objects.equals(r.arguments(), wasSelected.arguments())) {
                    idx = i;
                }
            }
            if (idx >= 0) {
                list.setSelectedIndex(idx);
                showDetail();
            }
        } else if (rows.size() > previousRows && !rows.isEmpty()) {
            list.ensureIndexIsVisible(rows.size() - 1);
        }
        previousRows = rows.size();
        int n = current.size();
        // For example 3 calls with 2 dropped rows gives "3 calls · 2 older calls dropped"; a
        // single call reads "1 call".
        note.setText(n + " call" + (n == 1 ? "" : "s")
                + (model.droppedRows() > 0 ? " · " + model.droppedRows() + " older calls dropped" : "")
                + (n >= ToolCallModel.MAX_ROWS ? " · list capped at 500" : ""));
        // With no selection the detail area switches between the empty-list and select-a-call
        // prompts to match the new row count.
        if (list.getSelectedIndex() < 0) showDetail();
    }

    private void showDetail() {
        Row r = list.getSelectedValue();
        if (r == null) {
            // Also reached during the rebuild, when the list model is cleared.
            detail.setText(rows.isEmpty() ? "No tool calls yet." : "Select a call to see its arguments and its full result.");
            detail.setCaretPosition(0);
            toPermissions.setEnabled(false);
            return;
        }
        StringBuilder sb = new StringBuilder();
        sb.append(r.toolName() == null ? "(unnamed tool)" : r.toolName());
        String d = r.measuredDuration();
        if (d != null) sb.append("  · ").append(d);
        // The first line reads tool, optional duration and status; a blank call id is left out of
        // the second line.
        sb.append("  · ").append(r.status()).append('\n');
        sb.append("task #").append(r.taskId());
        if (r.callId() != null && !r.callId().isBlank()) {
            sb.append("  · call ").append(r.callId());
        }
        sb.append('\n');
        sb.append("arguments  ").append(ToolCardText.arguments(r.arguments())).append("\n\n");
        // A null result is shown as a call still running rather than as an empty result.
        if (r.result() == null) {
            sb.append("(no result yet — the call is still running)");
        } else {
            sb.append(r.result());
        }
        // The denial note is appended after the result text, so the full result stays visible
        // above it.
        if (PermissionsText.isDenial(r.result())) {
            String id = PermissionsText.matchedRuleId(r.result());
            sb.append("\n\n── denied by ")
              .append(id == null ? "the default effect (no rule matched)" : "rule " + id)
              .append(" — the Permissions tab edits it");
            // The button is enabled only once a jump callback exists, even though the note is
            // shown either way.
            toPermissions.setEnabled(onJumpToPermissions != null);
            toPermissions.setText(id == null ? "Open Permissions" : "Rule " + id + "…");
        } else {
            toPermissions.setEnabled(false);
        }
        detail.setText(sb.toString());
        detail.setCaretPosition(0);
    }

    /** Detach from the model before the window closes. */
    public void dispose() {
        model.removeListener(this);
    }

    /** Receives the rule id to open in the Permissions tab. */
    public void setJumpToPermissions(Consumer<String> jump) {
        onJumpToPermissions = jump;
        // Re-rendering lets the permissions button pick up the new callback for the current
        // selection.
        showDetail();
    }

    // the task whose calls are listed; -1 lists none
    private long taskFilter = -1;

	/**
	 * Changing the filter rebuilds the list straight away; a selected call from another task has
	 * no match and is dropped.
	 */
	public void setTaskFilter(long taskId) {
        taskFilter = taskId;
        toolCallsChanged();
    }

	private static String line(Row r) {
        String name = r.toolName() == null || r.toolName().isBlank() ? "(unnamed)" : r.toolName();
        String d = r.measuredDuration();
        // For example task 7, tool "read", status OK and a 120-char result gives "#7  read  · OK
        // · 120 chars"; a denied result adds " (denied)".
        return "#" + r.taskId() + "  " + name
                + (d != null ? "  · " + d : "")
                + "  · " + r.status()
                + (PermissionsText.isDenial(r.result()) ? " (denied)" : "")
                + (r.result() == null ? "" : "  · " + r.resultChars() + " chars");
    }

    /** Draws each call as one monospace line, coloured by status. */
    private static final class RowRenderer extends DefaultListCellRenderer {
        @Override
        public Component getListCellRendererComponent(JList<?> l, Object value, int index,
                                                               boolean selected, boolean focus) {
            // The line text goes through the default renderer, which supplies the look-and-feel
            // selection colours.
            JLabel label = (JLabel) super.getListCellRendererComponent(l, line((Row) value), index, selected, focus);
            label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            label.setBorder(BorderFactory.createEmptyBorder(1, 6, 1, 6));
            // Selected rows keep the selection foreground so they stay readable on the selection
            // background.
            if (!selected) label.setForeground(colour((Row) value, l));
            return label;
        }

        private Color colour(Row r, JList<?> l) {
            Color base = switch (r.status()) {
                case OK      -> new Color(60, 140, 90);
                case RUNNING -> new Color(80, 130, 200);
                case WAITING -> new Color(200, 150, 50);
                case FAILED  -> new Color(190, 80, 70);
            };
            return dark(l) ? lighten(base) : base;
        }

        private boolean dark(JList<?> l) {
            Color c = l.getBackground();
            // A channel sum under 384, roughly half of the 765 maximum, counts as dark; for
            // example a (60,63,65) background sums to 188.
            return c.getRed() + c.getGreen() + c.getBlue() < 384;
        }

        private Color lighten(Color c) {
            // Each channel rises by 90 and is capped at 255, so FAILED's (190,80,70) becomes
            // (255,170,160).
            return new Color(Math.min(255, c.getRed() + 90), Math.min(255, c.getGreen() + 90), Math.min(255, c.getBlue() + 90));
        }
    }
}
