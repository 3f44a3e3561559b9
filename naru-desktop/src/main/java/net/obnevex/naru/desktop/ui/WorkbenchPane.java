/*
 * Shows three views of the current session's project: a file tree with a syntax-coloured preview,
 * the Git diff of the working tree, and an editor for the session's routines. Each view is keyed
 * to the selected task id. A new id or a construction calls refresh, which rebuilds the tree from
 * the task's project directory (or the session's), refills the routine names and starts a diff
 * load. Tree nodes carry Path objects and are filled lazily: a "…" placeholder child is swapped
 * for the real entries in populate. The diff runs git on a background worker, and a load counter
 * keeps a slow, older result from overwriting a newer one.
 */
package net.obnevex.naru.desktop.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextPane;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingWorker;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.text.Style;
import javax.swing.text.StyleConstants;
import javax.swing.text.StyleContext;
import javax.swing.text.StyledDocument;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;

import net.obnevex.naru.api.agent.NaruResourceInfo;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.routine.NaruRoutine;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.nuts.io.NPath;

/// The Workbench tab: a lightweight project explorer with
/// syntax-colored source preview, the project's Git diff, and the
/// routine editor. The explorer refreshes per task selection;
/// routines are read and saved through the selected task.
public final class WorkbenchPane extends JPanel {

    /**
     * The session may still be null here, in which case refresh, loadRoutine and saveRoutine
     * return early or clear the editor.
     */
    private final NaruSessionModel model;
    private final JTabbedPane tabs = new JTabbedPane();
    private final JTree tree = new JTree(new DefaultMutableTreeNode("Project"));
    private final JTextPane fileView = new JTextPane();
    private final JTextArea diffView = TextAreas.readOnly();
    private final DefaultListModel<String> routineRows = new DefaultListModel<>();
    private final JList<String> routines = new JList<>(routineRows);
    private final JTextArea routineEditor = TextAreas.monospace(0, 0);
    /**
     * -1 means no task is selected: selectedTask returns null for any negative id, and projectRoot
     * then falls back to the session's project directory.
     */
    private long taskId = -1L;
    /** Counts diff loads, so only the newest one shows its result. */
    private long diffLoads;

    public WorkbenchPane(NaruSessionModel model) {
        super(new BorderLayout());
        this.model = model;
        tabs.addTab("Explorer", explorer());
        tabs.addTab("Changes", changes());
        tabs.addTab("Routines", routineEditor());
        add(tabs, BorderLayout.CENTER);
        // With no session yet, refresh returns at once and the tree keeps its "Project"
        // placeholder root.
        refresh();
    }

    /**
     * Every call rebuilds the tree and routine list and starts a new diff load, even when the id
     * is unchanged.
     */
    public void setSelectedTaskId(long id) {
        taskId = id;
        refresh();
    }

    /**
     * Null when the chosen NPath is null or cannot be turned into a Path; refresh then skips the
     * tree, and loadDiff shows its prompt.
     */
    private Path projectRoot() {
        NaruTask t = selectedTask();
        return path(t == null ? model.projectDir() : t.projectDir());
    }

    private JSplitPane explorer() {
        tree.setRootVisible(true);
        tree.setShowsRootHandles(true);
        // File names below the root, not full paths.
        tree.setCellRenderer(new DefaultTreeCellRenderer() {
            @Override
            public Component getTreeCellRendererComponent(JTree t, Object v, boolean sel, boolean exp,
                                                          boolean leaf, int row, boolean focus) {
                Object u = v instanceof DefaultMutableTreeNode d ? d.getUserObject() : null;
                // Row 0 is the root and keeps its full path; deeper Path nodes show only their
                // file name, and string nodes such as the "…" placeholder or an error text show as
                // they are.
                return super.getTreeCellRendererComponent(t, row > 0 && u instanceof Path p ? p.getFileName() : v,
                        sel, exp, leaf, row, focus);
            }
        });
        tree.addTreeWillExpandListener(new TreeWillExpandListener() {
            @Override
            public void treeWillExpand(TreeExpansionEvent event) {
                // Fills a folder just before it opens, so only expanded directories are ever
                // listed.
                populate((DefaultMutableTreeNode) event.getPath().getLastPathComponent());
            }

            @Override
            public void treeWillCollapse(TreeExpansionEvent event) {
            }
        });
        tree.addTreeSelectionListener(e -> {
            Object node = tree.getLastSelectedPathComponent();
            Object value = node instanceof DefaultMutableTreeNode d ? d.getUserObject() : null;
            // Placeholder and error nodes hold strings and directories fail the check, so only a
            // regular file opens the preview.
            if (value instanceof Path p && Files.isRegularFile(p)) {
                openFile(p);
            }
        });
        fileView.setEditable(false);
        fileView.setFont(new Font(Font.MONOSPACED, Font.PLAIN, 12));
        JScrollPane preview = new JScrollPane(fileView);
        preview.setBorder(BorderFactory.createTitledBorder("File preview"));
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), preview);
        split.setResizeWeight(.30);
        return split;
    }

    private JPanel changes() {
        JPanel p = new JPanel(new BorderLayout());
        JButton refresh = new JButton("Refresh diff");
        refresh.addActionListener(e -> loadDiff());
        p.add(refresh, BorderLayout.NORTH);
        p.add(new JScrollPane(diffView), BorderLayout.CENTER);
        return p;
    }

    private JPanel routineEditor() {
        JPanel p = new JPanel(new BorderLayout());
        routines.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Skipping adjusting events keeps a drag over the list from reloading the editor for every
        // row it passes.
        routines.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                loadRoutine();
            }
        });
        JButton save = new JButton("Save routine");
        save.addActionListener(e -> saveRoutine());
        JPanel editor = new JPanel(new BorderLayout());
        editor.add(new JScrollPane(routineEditor), BorderLayout.CENTER);
        editor.add(save, BorderLayout.SOUTH);
        JSplitPane split = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(routines), editor);
        split.setResizeWeight(.30);
        p.add(split);
        return p;
    }

    private void refresh() {
        NaruSession s = model.session();
        if (s == null) {
            return;
        }
        Path root = projectRoot();
        if (root != null) {
            DefaultMutableTreeNode n = new DefaultMutableTreeNode(root);
            // Lazy populate: a placeholder child makes the root expandable;
            // its real children are listed on expansion.
            if (Files.isDirectory(root)) {
                // Without a child, the root would be drawn as a leaf with no expand handle.
                n.add(new DefaultMutableTreeNode("…"));
            }
            tree.setModel(new DefaultTreeModel(n));
            // setModel shows the root expanded without a will-expand event: list it now.
            populate(n);
        }
        routineRows.clear();
        try {
            for (NaruResourceInfo r : s.routines()) {
                routineRows.addElement(r.getName());
            }
        } catch (RuntimeException ignored) {
            // A failure leaves the routine list as far as it got.
        }
        loadDiff();
    }

    private void populate(DefaultMutableTreeNode node) {
        Object value = node.getUserObject();
        if (!(value instanceof Path dir) || !Files.isDirectory(dir)) {
            return;
        }
        // A node counts as unfilled when its only child holds the text "…"; a node with other
        // children is already listed and returns, while a folder that was listed empty has no
        // children and is listed again on the next expansion.
        if (node.getChildCount() == 1
                && "…".equals(String.valueOf(((DefaultMutableTreeNode) node.getChildAt(0)).getUserObject()))) {
            node.removeAllChildren();
        } else if (node.getChildCount() > 0) {
            return;
        }
        try (Stream<Path> paths = Files.list(dir)) {
            // The key !isDirectory is false for folders, so folders sort ahead of files; names
            // then sort case-insensitively.
            paths.sorted(Comparator.comparing((Path x) -> !Files.isDirectory(x))
                            .thenComparing(x -> x.getFileName().toString(), String.CASE_INSENSITIVE_ORDER))
                    .limit(400)
                    .forEach(x -> {
                        DefaultMutableTreeNode child = new DefaultMutableTreeNode(x);
                        if (Files.isDirectory(x)) {
                            // Each subfolder gets its own placeholder and is listed only when it
                            // is expanded.
                            child.add(new DefaultMutableTreeNode("…"));
                        }
                        node.add(child);
                    });
        } catch (Exception e) {
            // The placeholder is gone, so the error takes its place instead of an empty folder.
            node.add(new DefaultMutableTreeNode("cannot list: " + e));
        }
        ((DefaultTreeModel) tree.getModel()).nodeStructureChanged(node);
    }

    private void openFile(Path p) {
        try {
            // Bytes that are not valid UTF-8 make readString throw, and the catch shows its
            // message in the preview.
            String text = Files.readString(p, StandardCharsets.UTF_8);
            fileView.setText(text);
            // The document holds the text with its line ends read as \n, so the offsets are taken
            // from it rather than from the raw file text.
            colorize(fileView.getDocument().getText(0, fileView.getDocument().getLength()));
        } catch (Exception ex) {
            fileView.setText("Unable to read file: " + ex.getMessage());
        }
    }

    private void colorize(String text) {
        StyledDocument d = fileView.getStyledDocument();
        StyleContext sc = StyleContext.getDefaultStyleContext();
        // Passing true replaces all attributes, so no colour is left over from before the passes.
        d.setCharacterAttributes(0, d.getLength(),
                sc.getStyle(StyleContext.DEFAULT_STYLE), true);
        Style kw = fileView.addStyle("kw", null);
        Style str = fileView.addStyle("str", null);
        Style comment = fileView.addStyle("comment", null);
        StyleConstants.setForeground(kw, new Color(130, 70, 180));
        StyleConstants.setBold(kw, true);
        StyleConstants.setForeground(str, new Color(40, 130, 80));
        StyleConstants.setForeground(comment, Color.GRAY);
        // The passes run keywords, then strings, then comments; each later pass sets the
        // foreground over earlier ones, so a keyword inside a string or comment takes that colour.
        apply(d, text, "\\b(class|interface|enum|public|private|protected|static|final|void|int|long|boolean|if|else|for|while|return|new|import|package|try|catch|throw|extends|implements|var)\\b", kw);
        // Double- or single-quoted literals; a backslash escapes the next character, so \" does
        // not end the string.
        apply(d, text, "\"[^\"\\\\]*(\\\\.[^\"\\\\]*)*\"|'[^'\\\\]*(\\\\.[^'\\\\]*)*'", str);
        apply(d, text, "//[^\\n]*|/\\*[\\s\\S]*?\\*/", comment);
    }

    private void apply(StyledDocument d, String text, String regex, Style style) {
        Matcher m = Pattern.compile(regex).matcher(text);
        while (m.find()) {
            d.setCharacterAttributes(m.start(), m.end() - m.start(), style, false);
        }
    }

    private void loadDiff() {
        Path root = projectRoot();
        if (root == null) {
            diffView.setText("Select a task or project directory to inspect its Git diff.");
            return;
        }
        diffView.setText("Loading project diff…");
        // The worker captures this number, and done compares it against the field to know whether
        // a newer load has started.
        long load = ++diffLoads;
        new SwingWorker<String, Void>() {
            @Override
            protected String doInBackground() throws Exception {
                // Compares the working tree to HEAD; stderr is merged into stdout, so git's error
                // text reaches the view.
                Process p = new ProcessBuilder("git", "-C", root.toString(), "diff", "--no-ext-diff", "HEAD", "--")
                        .redirectErrorStream(true).start();
                // The output is read to its end before waitFor, so git cannot stall on a full pipe
                // while this thread waits on its exit.
                String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
                int code = p.waitFor();
                // Exit 0 with blank output means no changes; any other exit code shows a notice
                // followed by git's own output.
                return code == 0 ? (out.isBlank() ? "No changes in the working tree" : out)
                        : "Git diff unavailable (is this a Git repository?)\n" + out;
            }

            @Override
            protected void done() {
                // A later load's diff is on its way; this older one is dropped.
                if (load != diffLoads) {
                    return;
                }
                try {
                    // get rethrows a worker failure, for example git being unavailable to start,
                    // and the catch shows its message.
                    diffView.setText(get());
                    diffView.setCaretPosition(0);
                } catch (Exception e) {
                    diffView.setText("Git diff unavailable: " + e.getMessage());
                }
            }
        }.execute();
    }

    private void loadRoutine() {
        String name = routines.getSelectedValue();
        NaruTask task = selectedTask();
        NaruSession s = model.session();
        // No chosen routine or no session empties the editor rather than leaving the previous
        // routine's text.
        if (name == null || s == null) {
            routineEditor.setText("");
            return;
        }
        if (task == null) {
            routineEditor.setText("Select a task to edit this session routine.");
            return;
        }
        try {
            // The read passes false where saveRoutine passes true; a null result shows an empty
            // editor.
            NaruRoutine r = s.routine(name, task, false).orNull();
            routineEditor.setText(r == null ? "" : r.getFormattedText());
        } catch (RuntimeException ex) {
            routineEditor.setText("Routine unavailable: " + ex.getMessage());
        }
    }

    private void saveRoutine() {
        String name = routines.getSelectedValue();
        NaruTask task = selectedTask();
        NaruSession s = model.session();
        if (name == null || task == null || s == null) {
            return;
        }
        try {
            NaruRoutine r = s.routine(name, task, true).orNull();
            if (r == null) {
                return;
            }
            // The routine is cleared and rebuilt from the editor's lines, so its stored text
            // matches the editor exactly.
            r.clear();
            // \R matches any line break, and the limit -1 keeps trailing empty strings, so blank
            // lines at the end survive the save.
            for (String line : routineEditor.getText().split("\\R", -1)) {
                r.appendLine(line);
            }
            JOptionPane.showMessageDialog(this, "Routine saved.");
        } catch (RuntimeException ex) {
            JOptionPane.showMessageDialog(this, "Could not save routine: " + ex.getMessage(), "Routine", JOptionPane.ERROR_MESSAGE);
        }
    }

    private NaruTask selectedTask() {
        NaruSession s = model.session();
        // Any negative id, including the initial -1, means no task without asking the session.
        if (s == null || taskId < 0) {
            return null;
        }
        try {
            // A lookup failure is treated the same as an absent task.
            return s.findTask(taskId).orNull();
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Path path(NPath p) {
        try {
            // The NPath goes through its string form to an absolute, normalized Path; any failure
            // in that gives null.
            return p == null ? null : Paths.get(p.toString()).toAbsolutePath().normalize();
        } catch (Exception e) {
            return null;
        }
    }
}
