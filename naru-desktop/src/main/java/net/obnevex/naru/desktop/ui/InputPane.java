/*
 * Builds the request composer panel: a hidden question bar on top, the ComposerArea in the middle,
 * and a tool row with the Send button below. Typed text reaches the session in one of two ways: as
 * an answer through echoAndDeliver while a question is shown, or otherwise through submit. The
 * session pushes questions in through the input listener, and showPrompt renders them as numbered
 * choice buttons. Every model event reruns updateEnabledState, which uses selectedTaskId, set by
 * the owner, to decide whether the pending question belongs to the task in view. dispose detaches
 * both session hooks.
 */
package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.desktop.model.InputPrompt;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.util.MsgText;

public final class InputPane extends JPanel implements NaruSessionModel.Listener {

    private final NaruSessionModel session;
    private final ComposerArea area;
    private final JLabel reason = new JLabel(" ");
    private final JButton send = new JButton("Send");
    private final JComboBox<String> model = new JComboBox<>(new String[] {
        "Choose model…", "Default model", "Local model"
    });
    private final JComboBox<String> agentMode = new JComboBox<>(new String[] {
        "Agent", "Ask", "Plan"
    });
    private final JButton attach = new JButton("＋ Attach");
    private final JPanel promptPanel = new JPanel(new BorderLayout());
    private final JLabel promptQuestion = new JLabel(" ");
    private final JPanel promptChoices = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
    /**
     * The question the choice bar currently answers; null when no bar is shown, and nulled by
     * clearPrompt before any answer is delivered.
     */
    private NaruInputRequest shownFor;
    /**
     * Stays -1 until the owner calls setSelectedTaskId; updateEnabledState compares it with the
     * pending request's task id.
     */
    private long selectedTaskId = -1L;

    public InputPane(NaruSessionModel session) {
        super(new BorderLayout(6, 4));
        this.session = session;
        this.area = new ComposerArea(session::complete);
        setBorder(BorderFactory.createEmptyBorder(6, 8, 8, 8));

        JScrollPane scroller = new JScrollPane(area);
        scroller.setBorder(BorderFactory.createLineBorder(getBackground().darker()));

        promptPanel.setVisible(false);
        promptQuestion.setFont(promptQuestion.getFont().deriveFont(Font.BOLD));
        promptPanel.add(promptQuestion, BorderLayout.NORTH);
        promptPanel.add(promptChoices, BorderLayout.SOUTH);

        JPanel tools = new JPanel(new BorderLayout());
        JPanel left = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
        model.setToolTipText("Model selection · provider data will be connected here");
        agentMode.setToolTipText("Conversation mode · mode actions will be connected here");
        attach.setToolTipText("Attach files to this task conversation");
        attach.addActionListener(e -> {
            JFileChooser chooser = new JFileChooser();
            chooser.setMultiSelectionEnabled(true);
            if (chooser.showOpenDialog(this) == JFileChooser.APPROVE_OPTION) {
                attach.setText("＋ " + chooser.getSelectedFiles().length + " attached");
            }
        });
        left.add(model);
        left.add(agentMode);
        left.add(attach);
        tools.add(left, BorderLayout.WEST);

        JPanel right = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
        right.add(reason);
        send.addActionListener(this::doSend);
        right.add(send);
        tools.add(right, BorderLayout.EAST);

        add(promptPanel, BorderLayout.NORTH);
        add(scroller, BorderLayout.CENTER);
        add(tools, BorderLayout.SOUTH);
        installKeys();

        session.setInputListener(this::showPrompt);
        session.addListener(this);
        // Sets the enabled state and reason text once, before any model event has arrived.
        sessionModelChanged();
    }

    private void installKeys() {
        // The composer owns the key bindings; this only wires sending and history.
        area.setOnSend(() -> doSend(null));
        area.setHistory(session::historyPrev, session::historyNext);
    }

    // ------------------------------------------------------------------
    // The pending task's question, offered as choices
    // ------------------------------------------------------------------

    private void showPrompt(NaruInputRequest request) {
        // Queued on the event dispatch thread, so the panel's Swing components are only changed
        // there whichever thread the session calls from.
        SwingUtilities.invokeLater(() -> {
            shownFor = request;
            promptChoices.removeAll();

            // A null prompt becomes an empty string; the plain text is parsed into a question, its
            // choices and an optional trailing hint.
            InputPrompt p = InputPrompt.parse(MsgText.plain(request.prompt() == null ? "" : request.prompt().toString()));
            if (p.choices().isEmpty()) {
                // Nothing to offer: the draft stays a free-text answer.
                shownFor = request;
                clearPrompt();
                area.requestFocusInWindow();
                return;
            }

            promptQuestion.setText("<html><b>Agent asks:</b> " + escape(p.question()) + "</html>");
            int n = 0;
            for (String c : p.choices()) {
                final int number = ++n;
                JButton b = new JButton(number + ". " + abbrev(c));
                // The number is 1-based and captured per button, so the second choice's button
                // delivers "2" rather than the choice text.
                b.addActionListener(e -> answer(p.choices().get(number - 1), number));
                promptChoices.add(b);
            }
            if (p.trailingHint() != null) {
                promptChoices.add(new JLabel("<html><font size=2 color=gray>"
                        + escape(p.trailingHint()) + "</font></html>"));
            }

            // Cancel abandons the pending question.
            JButton skip = new JButton("Cancel");
            skip.setToolTipText("Abandons the question; the task fails rather than parking forever");
            // Tells the session to abandon the question, then hides the bar.
            skip.addActionListener(e -> {
                session.cancelPendingInput("cancelled from the desktop");
                clearPrompt();
            });
            promptChoices.add(skip);

            promptPanel.setVisible(true);
            // Buttons were added and the panel's visibility changed, so layout has to be redone.
            promptPanel.revalidate();
            area.requestFocusInWindow();
            updateEnabledState();
        });
    }

    private void answer(String choice, int number) {
        // The bar may already be gone after a send, a Cancel or a task switch, so a late click
        // does nothing.
        if (shownFor == null) {
            return;
        }
        // Held locally because clearPrompt nulls shownFor.
        NaruInputRequest r = shownFor;
        clearPrompt();
        // The choice number is delivered; the text is shown for humans.
        session.echoAndDeliver(String.valueOf(number), r);
    }

    private void clearPrompt() {
        shownFor = null;
        promptPanel.setVisible(false);
        promptChoices.removeAll();
        updateEnabledState();
    }

    private static String abbrev(String s) {
        // Flattens newlines and trims so the label fits one line; a 60-character choice shows its
        // first 48 characters and an ellipsis.
        String x = s.replace('\n', ' ').trim();
        return x.length() > 48 ? x.substring(0, 48) + "…" : x;
    }

    private static String escape(String s) {
        // Ampersands are replaced first so the entities made for < and > are not escaped again;
        // the results go inside html labels.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }

    // ------------------------------------------------------------------
    // Submitting
    // ------------------------------------------------------------------

    private void doSend(ActionEvent e) {
        String line = area.composerText();
        // Read before clearPrompt can run, since clearPrompt would null it.
        NaruInputRequest r = shownFor;
        // composerText is trimmed, so a whitespace-only draft is neither sent nor cleared.
        if (line.isEmpty()) {
            return;
        }
        if (r != null) {
            clearPrompt();
            session.echoAndDeliver(line, r);
        } else {
            session.submit(line);
        }
        // Empties the draft and discards its undo edits, so Ctrl+Backspace cannot bring back sent
        // text.
        area.clearForSend();
        updateEnabledState();
    }

    private void updateEnabledState() {
        String why = session.inputDisabledReason();
        NaruInputRequest pending = session.pendingRequest();
        boolean matchesTask = pending != null && selectedTaskId == pending.task().id();
        // Input is enabled only when the session accepts input and a pending request belongs to
        // the selected task; with no pending request, both the composer and Send stay disabled.
        boolean can = session.canAcceptInput() && matchesTask;
        area.setEnabled(can);
        send.setEnabled(can);
        if (can) {
            reason.setText(" ");
        } else {
            // A question owned by another task gets its own reason: with task 7 pending and task 3
            // selected, the label reads "Select task #7 to answer its question".
            if (pending != null && !matchesTask) {
                why = "Select task #" + pending.task().id() + " to answer its question";
            }
            reason.setText("<html><i>" + escape(why) + "</i></html>");
            reason.setForeground(new Color(180, 95, 60));
        }
    }

    public void sessionModelChanged() {
        updateEnabledState();
    }

    /** Puts the caret in the composer. */
    public void focusInput() {
        area.requestFocusInWindow();
    }

    public void setSelectedTaskId(long taskId) {
        this.selectedTaskId = taskId;
        NaruInputRequest pending = session.pendingRequest();
        // Selecting the task that owns the pending question redraws its bar; selecting any other
        // task hides a bar left over from before.
        if (pending != null && pending.task().id() == taskId) {
            showPrompt(pending);
        } else if (shownFor != null) {
            clearPrompt();
        }
        updateEnabledState();
    }

    public void dispose() {
        session.removeListener(this);
        session.setInputListener(null);
    }
}
