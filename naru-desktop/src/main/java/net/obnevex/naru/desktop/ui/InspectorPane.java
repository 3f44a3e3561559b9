/*
 * Shows five read-only tabs about the selected task and the session: context, token budget,
 * skills, tool tags and a plans notice. sessionModelChanged rebuilds every tab's text from the
 * model's session and the selected task. It runs on each model event and on each setSelectedTaskId
 * call. The project skills folder is listed only when the task whose skills are shown changes, and
 * the text is cached in skillsText meanwhile. dispose detaches the pane from the model.
 */
package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.stream.Stream;

import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.desktop.model.NaruSessionModel;

public final class InspectorPane extends JPanel implements NaruSessionModel.Listener {

    private final NaruSessionModel model;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTextArea context = area();
    private final JTextArea budget = area();
    private final JTextArea skills = area();
    private final JTextArea tags = area();
    private final JTextArea plans = area();
    /**
     * -1 means no task is selected; sessionModelChanged skips the lookup for any negative id.
     */
    private long taskId = -1L;
    /**
     * Task id that skillsText was built for: -1 for the no-task text, and Long.MIN_VALUE when
     * nothing is cached, which forces the next refresh to list the folder again.
     */
    private long skillsForTask = Long.MIN_VALUE;
    private String skillsText = "";

    public InspectorPane(NaruSessionModel model) {
        super(new BorderLayout());
        this.model = model;
        tabs.addTab("Context · task", scroll(context));
        tabs.addTab("Budget · session", scroll(budget));
        tabs.addTab("Skills · task", scroll(skills));
        tabs.addTab("Tags · task", scroll(tags));
        tabs.addTab("Plans · session", scroll(plans));
        add(tabs);
        model.addListener(this);
        sessionModelChanged();
    }

    private static JTextArea area() {
        return TextAreas.readOnly();
    }

    private static JScrollPane scroll(JTextArea a) {
        return new JScrollPane(a);
    }

    public void setSelectedTaskId(long id) {
        taskId = id;
        // A different task drops the cache so the refresh below reads its skills fresh;
        // reselecting the same task keeps the cached text.
        if (skillsForTask != id) {
            skillsForTask = Long.MIN_VALUE;
        }
        sessionModelChanged();
    }

    @Override
    public void sessionModelChanged() {
        NaruSession s = model.session();
        // Without a session, the tabs keep whatever text they last had.
        if (s == null) {
            return;
        }
        NaruTask t = null;
        if (taskId >= 0) {
            // A failed lookup is handled like a missing task, so the context tab falls back to the
            // session's paths.
            try {
                t = s.findTask(taskId).orNull();
            } catch (RuntimeException e) {
                // treated as no task selected
            }
        }
        if (t == null) {
            context.setText("Select a live task to inspect its project context.\n\n"
                    + "Session project: " + s.projectDir() + "\n"
                    + "Session working directory: " + s.workingDir());
        } else {
            context.setText("Task #" + t.id()
                    + "\nMode: " + t.taskMode()
                    + "\nProject: " + t.projectDir()
                    + "\nWorking directory: " + t.workingDir()
                    + "\n\nContext messages: " + safeContextSize(t)
                    + "\nHistory messages: " + safeHistorySize(t));
        }

        budget.setText(model.tokensLabel()
                + "\n\nSession totals reflect calls observed by this desktop session.\n"
                + "Message-type percentages will appear when the budget service exposes those aggregates.");

        tags.setText(t == null ? "Select a task to inspect its granted tool tags." : String.join("\n", t.findToolTagNames()));
        // Lists again only when the shown task changes, so ordinary model events reuse skillsText
        // instead of reading the disk each time.
        if (skillsForTask != (t == null ? -1L : t.id())) {
            skillsForTask = t == null ? -1L : t.id();
            skillsText = readSkills(t);
        }
        skills.setText(skillsText);
        plans.setText("Plans are session scoped.\n\nThe desktop project does not statically depend on the optional plan extension. "
                + "This panel is reserved for its active plan, items, dependencies, and progress when a runtime adapter is available.");
    }

    private static int safeContextSize(NaruTask t) {
        // A failure reads as 0, so a zero count can also mean the view could not be read.
        try {
            return t.contextView().size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static int safeHistorySize(NaruTask t) {
        try {
            return t.history().size();
        } catch (RuntimeException e) {
            return 0;
        }
    }

    private static String readSkills(NaruTask t) {
        if (t == null) {
            return "Select a task to inspect available skills.";
        }
        Path p;
        try {
            // Any failure building the path, such as a null project directory, yields a general
            // note instead.
            p = Paths.get(t.projectDir().toString()).resolve(".naru/skills");
        } catch (Exception e) {
            return "Skills are managed by the skills extension and project .naru/skills roots.";
        }
        if (!Files.isDirectory(p)) {
            return "No project .naru/skills folder found.\n\n"
                    + "The skills extension may also provide user and store roots.";
        }
        // Only direct entries are listed, not the contents of subfolders; try-with-resources
        // closes the directory stream.
        try (Stream<Path> f = Files.list(p)) {
            StringBuilder b = new StringBuilder("Project skills · ").append(p).append("\n\n");
            // Sorted by file name, with folders marked ▸ and files marked •, so a folder a and a
            // file b.md print as "▸ a" then "• b.md".
            f.sorted(Comparator.comparing(x -> x.getFileName().toString()))
                    .forEach(x -> b.append(Files.isDirectory(x) ? "▸ " : "• ").append(x.getFileName()).append('\n'));
            return b.toString();
        } catch (Exception e) {
            return "Could not list project skills: " + e.getMessage();
        }
    }

    public void dispose() {
        // Stops model events from reaching this pane.
        model.removeListener(this);
    }
}
