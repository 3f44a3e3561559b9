/*
 * Shows a one-line summary of the session and refreshes it each time the session model calls
 * sessionModelChanged. Every refresh sets all five labels from the session model, so text set
 * through setStatusText lasts only until the next change. dispose unregisters the listener that
 * the constructor adds.
 */
package net.obnevex.naru.desktop.ui;

import java.awt.Color;
import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.desktop.model.NaruSessionModel;

/**
 * Bottom status line: a single glanceable summary of the session — status text,
 * the model, active and waiting tasks, token use, and the save state.
 */
public final class StatusBar extends JPanel implements NaruSessionModel.Listener {

    private final NaruSessionModel session;
    private final JLabel status = new JLabel("not started");
    private final JLabel model = new JLabel();
    private final JLabel tasks = new JLabel();
    private final JLabel tokens = new JLabel();
    private final JLabel save = new JLabel();

    public StatusBar(NaruSessionModel session) {
        this.session = session;
        setLayout(new BoxLayout(this, BoxLayout.X_AXIS));
        setBorder(BorderFactory.createCompoundBorder(
            BorderFactory.createMatteBorder(1, 0, 0, 0, Color.GRAY.darker()),
            BorderFactory.createEmptyBorder(3, 8, 3, 8)));
        Font small = status.getFont().deriveFont(Font.PLAIN, 11f);
        for (JLabel l : new JLabel[] {status, model, tasks, tokens, save}) {
            l.setFont(small);
            l.setForeground(Color.GRAY);
        }
        add(status);
        add(sep());
        add(model);
        add(sep());
        // The glue takes the spare width, pushing the tasks, tokens and save labels to the right
        // edge.
        add(Box.createHorizontalGlue());
        add(tasks);
        add(sep());
        add(tokens);
        add(sep());
        add(save);
        session.addListener(this);
        // Called once so the labels show the current state before any change arrives.
        sessionModelChanged();
    }

    private static JLabel sep() {
        JLabel l = new JLabel("  ·  ");
        l.setForeground(Color.GRAY);
        return l;
    }

    /** Sets the status text until the next model change replaces it. */
    public void setStatusText(String text) {
        status.setText(text);
    }

    public void dispose() {
        session.removeListener(this);
    }

    @Override
    public void sessionModelChanged() {
        status.setText(session.statusText());
        model.setText("model " + session.model());
        int blocked = 0;
        int active = 0;
        // Counts the waiting tasks (BLOCKED_ON_INPUT) and the tasks not completed; a waiting task
        // that is not completed counts in both. Three tasks where one runs, one waits and one is
        // completed give "2 tasks (1 waiting)".
        for (NaruSessionModel.TaskRow t : session.tasks()) {
            if (t.status() == NaruTaskStatus.BLOCKED_ON_INPUT) {
                blocked++;
            }
            if (!t.status().isCompleted()) {
                active++;
            }
        }
        tasks.setText(active + " task" + (active == 1 ? "" : "s")
            + (blocked > 0 ? " (" + blocked + " waiting)" : ""));
        tokens.setText(session.tokensLabel());
        save.setText("saved " + session.saveState());
    }
}
