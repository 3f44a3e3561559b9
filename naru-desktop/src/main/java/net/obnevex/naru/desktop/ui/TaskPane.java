package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.util.List;
import java.util.function.LongConsumer;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.JToggleButton;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;

import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.model.NaruSessionModel.TaskRow;
import net.obnevex.naru.desktop.util.TaskText;

/**
 * The live task tree plus a detail view of the selected task. Subscribes to
 * {@link NaruSessionModel} so it reflects every snapshot, and makes liveness
 * legible with a summary line and colour-coded rows.
 *
 * <p>A task may be foreground, held, or both. The buttons reflect the selected
 * task's state and clicking one asks the session for the opposite.
 */
public final class TaskPane extends JPanel implements NaruSessionModel.Listener {

    /**
     * Subscribes in the constructor and is detached only by dispose(), so a pane that is never
     * disposed stays registered.
     */
    private final NaruSessionModel session;
    private final DefaultListModel<TaskRow> rows =new DefaultListModel<>();
    private final JList<TaskRow> list = new JList<>(rows);
    private final JTextArea detail = TextAreas.readOnly();
    private final JLabel note = new JLabel(" ");
    private final JLabel actionNote = new JLabel(" ");
    private final JButton holdButton = new JButton("Hold");
    private final JButton interruptButton = new JButton("Interrupt");
    private final JButton killButton = new JButton("Kill");
    private final JButton fgButton = new JButton("Foreground");
    private final JLabel empty = new JLabel("no tasks running");
    /** Shows the full tree, including routines and spawned work, instead of only the interactive tasks. */
    private final JToggleButton allTasks = new JToggleButton("All tasks");
    /**
     * Always the inverse of the allTasks toggle. The toggle's listener and selectTask both keep
     * the two in step.
     */
    private boolean interactiveOnly = true;
    private LongConsumer taskSelection = id -> {
    };
    /**
     * -1 means no task's detail is shown. Task ids are taken to be non-negative, which the shownId
     * >= 0 check relies on.
     */
    private long shownId = -1L;
    /** Set while the rows are rebuilt, so the transient empty selection is not reported. */
    private boolean rebuilding;

    public TaskPane(NaruSessionModel session) {
        super(new BorderLayout());
        this.session = session;
        list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        list.setCellRenderer((jl, value, index, selected, focus) -> {
            JLabel label = new JLabel(TaskText.rowLabel(value));
            label.setBorder(BorderFactory.createEmptyBorder(2, 6, 2, 6));
            label.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
            label.setForeground(color(value, jl));
            label.setOpaque(true);
            label.setBackground(selected ? jl.getSelectionBackground() : jl.getBackground());
            return label;
        });
        list.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !rebuilding) {
                showSelected();
            }
        });
        detail.setText("select a task to see its frames");
        JScrollPane listScroll = new JScrollPane(list);
        listScroll.setMinimumSize(new Dimension(240, 120));

        JScrollPane detailScroll = new JScrollPane(detail);
        detailScroll.setMinimumSize(new Dimension(240, 80));
        empty.setHorizontalAlignment(SwingConstants.CENTER);
        empty.setForeground(Color.GRAY);

        JPanel listArea = new JPanel(new BorderLayout());
        listArea.add(listScroll, BorderLayout.CENTER);
        listArea.add(empty, BorderLayout.SOUTH);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, listArea, detailScroll);
        split.setResizeWeight(0.55);
        split.setDividerLocation(220);

        // Header: the "interactive tasks" framing — the tasks you talk to.
        // The toggle reveals the full tree (routines, spawned work).
        JPanel listHeader = new JPanel(new BorderLayout());
        JLabel sessionTitle = new JLabel("  Interactive tasks");
        sessionTitle.setHorizontalAlignment(SwingConstants.LEFT);
        sessionTitle.setForeground(Color.GRAY);
        allTasks.setToolTipText("Show the full task tree, including routines and spawned work");
        allTasks.addActionListener(e -> {
            interactiveOnly = !allTasks.isSelected();
            sessionModelChanged();
        });
        listHeader.add(sessionTitle, BorderLayout.CENTER);
        listHeader.add(allTasks, BorderLayout.EAST);

        add(listHeader, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        add(buttons(), BorderLayout.SOUTH);

        note.setFont(note.getFont().deriveFont(Font.PLAIN, 11f));
        note.setForeground(Color.GRAY);
        actionNote.setFont(actionNote.getFont().deriveFont(Font.PLAIN, 11f));
        actionNote.setForeground(new Color(150, 110, 60));

        // Registers before the first fill, so the rows, the selection and the summary all come
        // from sessionModelChanged from the start.
        session.addListener(this);
        sessionModelChanged();
        updateButtons();
    }

    private JPanel buttons() {
        JPanel panel = new JPanel(new BorderLayout());
        // Two rows of two: a flow row would hide Kill and Foreground in the narrow rail.
        JPanel bar = new JPanel(new GridLayout(0, 2, 6, 2));
        // The direction is decided at click time from the selected row, not from the button's
        // label.
        holdButton.addActionListener(e -> act(heldSelected()
                ? NaruSessionModel.TaskAction.RESUME : NaruSessionModel.TaskAction.HOLD));
        interruptButton.addActionListener(e -> act(NaruSessionModel.TaskAction.INTERRUPT));
        killButton.addActionListener(e -> act(NaruSessionModel.TaskAction.KILL));
        fgButton.addActionListener(e -> act(foregroundSelected()
                ? NaruSessionModel.TaskAction.BACKGROUND : NaruSessionModel.TaskAction.FOREGROUND));
        for (JButton b : List.of(holdButton, interruptButton, killButton, fgButton)) {
            b.setFont(b.getFont().deriveFont(Font.PLAIN, 11f));
            bar.add(b);
        }
        panel.add(bar, BorderLayout.NORTH);
        panel.add(note, BorderLayout.CENTER);
        panel.add(actionNote, BorderLayout.SOUTH);
        return panel;
    }

    /**
     * Fire one action at the selected task and report the request's outcome,
     * or the session's failure message, in the action note.
     */
    private void act(NaruSessionModel.TaskAction action) {
        TaskRow r = list.getSelectedValue();
        if (r == null) {
            actionNote.setText("select a task first");
            return;
        }
        String failure = session.taskAction(r.id(), action);
        // A null return from the session means the request went through. Any other value is shown
        // as-is.
        actionNote.setText(failure == null ? action.label() + " #" + r.id() : failure);
        // Re-reads the selected task, so the detail and the Hold/Resume label follow the action at
        // once.
        showSelected();
    }

    private boolean foregroundSelected() {
        TaskRow r = list.getSelectedValue();
        return r != null && r.foreground();
    }

    /** The selected task's hold state, which decides the button's direction. */
    private boolean heldSelected() {
        TaskRow r = list.getSelectedValue();
        return r != null && r.held();
    }

    private void showSelected() {
        TaskRow r = list.getSelectedValue();
        if (r == null) {
            shownId = -1L;
            detail.setText("select a task to see its frames");
            updateButtons();
            taskSelection.accept(-1L);
            return;
        }
        shownId = r.id();
        detail.setText(TaskText.detail(session.taskDetail(r.id())));
        // From the header on, not scrolled to the end of the text.
        detail.setCaretPosition(0);
        taskSelection.accept(r.id());
        updateButtons();
    }

    /** Receives the selected task id, or -1 when nothing is selected. */
    public void setTaskSelectionListener(LongConsumer listener) {
        // A null listener becomes a no-op, so accept() never meets null. The current selection is
        // pushed right away, so a late subscriber starts in sync.
        taskSelection = listener == null ? id -> {
        } : listener;
        TaskRow selected = list.getSelectedValue();
        taskSelection.accept(selected == null ? -1L : selected.id());
    }

    /** Detach from the session model before the window closes. */
    public void dispose() {
        session.removeListener(this);
    }

    /** Hold, interrupt and kill only make sense against a live task. */
    private void updateButtons() {
        TaskRow r = list.getSelectedValue();
        boolean live = r != null && !r.status().isCompleted();
        holdButton.setEnabled(live);
        holdButton.setText(r != null && r.held() ? "Resume" : "Hold");
        killButton.setEnabled(live);
        interruptButton.setEnabled(live);
        // Foreground stays enabled for completed tasks. Only the other three need a live task.
        fgButton.setEnabled(r != null);
        // Names what a click does: a foreground task goes to the background.
        fgButton.setText(r != null && r.foreground() ? "Background" : "Foreground");
    }

    // ---- probes of what the pane renders -----

    /** The hold button's text and whether it is enabled. */
    public String holdButtonState() {
        return holdButton.getText() + "/" + (holdButton.isEnabled() ? "enabled" : "disabled");
    }

    /**
     * Select a task by id, exactly as a click in the list would. Returns false
     * if the task is not in the shown rows. Switches to the full tree first
     * when the interactive filter is on and the session has the task.
     */
    public boolean selectTask(long id) {
        // Only switches when the session knows the id. It also switches when the task is already
        // visible under the filter.
        if (interactiveOnly && session.tasks().stream().anyMatch(r -> r.id() == id)) {
            interactiveOnly = false;
            allTasks.setSelected(true);
            sessionModelChanged();
        }
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).id() == id) {
                // Selecting programmatically fires the list's selection listener, which runs
                // showSelected.
                list.setSelectedIndex(i); // fires showSelected(), like a click
                showSelected();           // deterministic even when it was already selected
                return true;
            }
        }
        return false;
    }

    /** Rows currently shown in the list. */
    public int taskCount() {
        return rows.size();
    }

    /** The label text a given row is drawn with — the rendered line a user sees. */
    public String rowLabelAt(int i) {
        TaskRow r = rows.get(i);
        Component c = list.getCellRenderer().getListCellRendererComponent(list, r, i, false, false);
        // Any renderer that does not return a JLabel yields an empty string.
        return c instanceof JLabel l ? l.getText() : "";
    }

    public String detailText() {
        return detail.getText();
    }

    public String detailPreferredSize() {
        Dimension p = detail.getPreferredSize();
        return p.width + "x" + p.height;
    }

    public String monitorNote() {
        return note.getText();
    }

    public String actionNote() {
        return actionNote.getText();
    }

    private static Color color(TaskRow t, JList<?> l) {
        Color base = switch (t.status()) {
            case RUNNING -> new Color(80, 130, 200);
            case BLOCKED_ON_INPUT, BLOCKED_ON_EVENT -> new Color(200, 150, 50);
            case FAILED -> new Color(190, 80, 70);
            case DONE -> new Color(60, 140, 90);
            case KILLED -> new Color(150, 110, 60);
            case READY -> Color.GRAY;
        };
        // dark() treats a channel sum under 384, an average below 128, as a dark background. For
        // example, RUNNING (80,130,200) is lightened to (170,220,255), with blue capped at 255.
        return dark(l) ? lighten(base) : base; // keep status legible on a dark LAF
    }

    private static boolean dark(JList<?> l) {
        Color c = l.getBackground();
        return c.getRed() + c.getGreen() + c.getBlue() < 384;
    }

    private static Color lighten(Color c) {
        return new Color(Math.min(255, c.getRed() + 90),
                Math.min(255, c.getGreen() + 90), Math.min(255, c.getBlue() + 90));
    }

    @Override
    public void sessionModelChanged() {
        List<TaskRow> current = current();
        empty.setText(interactiveOnly ? "no interactive tasks" : "no tasks in this session");
        // only touch the list model when the rows the user can see actually change
        boolean same = current.size() == rows.size();
        if (same) {
            for (int i = 0; i < current.size(); i++) {
                if (!current.get(i).equals(rows.get(i))) {
                    same = false;
                    break;
                }
            }
        }
        if (same) {
            // The rows are equal, but a repaint picks up colours after a look-and-feel or
            // background change.
            list.repaint();
            // the shown task's detail can still need a refresh when it completed
            // or its model label is pending, even though the rows are unchanged.
            if (shownId >= 0) {
                // Looks only in the filtered rows, so a task hidden by the filter counts as gone
                // and its detail is cleared.
                TaskRow selected = selectedById(shownId);
                if (selected == null) {
                    detail.setText(TaskText.detail(null));
                    shownId = -1L;
                } else if (selected.status().isCompleted() || session.isTaskModelLabelPending(shownId)) {
                    showSelected();
                }
            }
            updateNote(current);
            updateButtons();
            return;
        }
        TaskRow wasSelected = list.getSelectedValue();
        // Clearing drops the selection; the listener stays quiet until it is restored below.
        rebuilding = true;
        rows.clear();
        for (TaskRow r : current) {
            rows.addElement(r);
        }
        // The selection is restored by task id, so rows added or reordered ahead of it leave the
        // same task selected.
        for (int i = 0; wasSelected != null && i < rows.size(); i++) {
            if (rows.get(i).id() == wasSelected.id()) {
                list.setSelectedIndex(i);
            }
        }
        // With nothing to restore, the first row is selected, so a non-empty list always shows a
        // task's detail.
        if (list.getSelectedIndex() < 0 && !current.isEmpty()) {
            list.setSelectedIndex(0);
        }
        rebuilding = false;
        if (list.getSelectedIndex() >= 0) {
            showSelected();
        } else {
            shownId = -1L;
            showSelected();
        }
        updateNote(current);
        updateButtons();
    }

    private TaskRow selectedById(long id) {
        for (TaskRow r : current()) {
            if (r.id() == id) {
                return r;
            }
        }
        return null;
    }

    private List<TaskRow> current() {
        List<TaskRow> all = session.tasks();
        // A task stays in the interactive view if it is a conversation or is blocked waiting for
        // input.
        return interactiveOnly
                ? all.stream().filter(r -> r.conversation() || waitingOnUser(r)).toList()
                : all;
    }

    /** A task blocked on input is still yours to answer, so it earns its place on the panel. */
    private static boolean waitingOnUser(TaskRow r) {
        return r.status() == NaruTaskStatus.BLOCKED_ON_INPUT;
    }

    private void updateNote(List<TaskRow> current) {
        // RUNNING and READY both count as live. Both blocked states count toward "waiting for
        // input". DONE, FAILED and KILLED count only in the total.
        int running = 0, blocked = 0;
        for (TaskRow r : current) {
            switch (r.status()) {
                case RUNNING, READY -> running++;
                case BLOCKED_ON_INPUT, BLOCKED_ON_EVENT -> blocked++;
            }
        }
        // The "no tasks" label shows only when the filtered list is empty.
        empty.setVisible(current.isEmpty());
        // For example, three rows with two RUNNING and one BLOCKED_ON_EVENT give "3 tasks · 2 live
        // · 1 waiting for input". With no blocked tasks the last part is left out.
        String summary = current.size() + " task" + (current.size() == 1 ? "" : "s")
                + " · " + running + " live"
                + (blocked == 0 ? "" : " · " + blocked + " waiting for input");
        // only replace the label when its text actually changes
        if (!summary.equals(note.getText())) {
            note.setText(summary);
        }
    }

}
