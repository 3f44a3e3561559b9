/*
 * Builds a borderless Swing frame that hosts several agent sessions, each a NaruSessionModel
 * paired with its own InteractionHost, and shows one of them at a time. openProject creates a
 * session and selects its row; the selection listener on the session list then calls
 * activateSession, which disposes the previous session's panes and builds fresh ones wired to the
 * chosen model. The active model, its host and the panes are held in fields that
 * disposeSessionViews releases before the next activation. Task selection, pending input requests
 * and permission jumps are routed between panes here, and code in the frame itself moves, resizes
 * and maximizes the window because the OS title bar is removed.
 */
package net.obnevex.naru.desktop;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.desktop.host.InteractionHost;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.ui.InputPane;
import net.obnevex.naru.desktop.ui.InspectorPane;
import net.obnevex.naru.desktop.ui.PermissionsPane;
import net.obnevex.naru.desktop.ui.StatusBar;
import net.obnevex.naru.desktop.ui.TaskPane;
import net.obnevex.naru.desktop.ui.ToolsPane;
import net.obnevex.naru.desktop.ui.TranscriptPane;
import net.obnevex.naru.desktop.ui.WorkbenchPane;
import net.obnevex.nuts.io.NPath;

/**
 * Main window for the NARU desktop client.
 * <p>
 * Layout (borderless; a custom title bar replaces the OS frame):
 * <pre>
 * ,--------------------------------------------------------------.
 * | File  View  Session  Help       [session]      [_][[]][x]      |  top bar
 * +---------+---------------------------------+--------------------+
 * | status (North)                                                 |
 * +---------+---------------------------------+--------------------+
 * | session | conversation / session log      |  task tools        |
 * |  list + |                                 |  task permissions  |
 * |  tasks  |                                 |  inspect/workspace |
 * +---------+---------------------------------+--------------------+
 * | input (South)                                                  |
 * `--------------------------------------------------------------'
 * </pre>
 */
public final class MainWindow extends JFrame {
//============================================================================= 
//                             Fields                             
//============================================================================= 

  private static final int EDGE = 6;
  /**
   * Swapped wholesale between the welcome panel and the active session's body; addWelcome and
   * activateSession both empty it first, so it holds only one of them at a time.
   */
  private final JPanel center = new JPanel(new BorderLayout());


  // ---- session list: one InteractionHost per session ----
  private final DefaultListModel<SessionEntry> sessionRows = new DefaultListModel<>();
  /**
   * One JList reused across activations: each sessionRail call places it in a new scroll pane, and
   * its selection listener, registered once in the constructor, is what activates a session.
   */
  private final JList<SessionEntry> sessionList = new JList<>(sessionRows);
    /**
     * Creation-ordered list of open sessions; sessionRows mirrors it entry for entry after each
     * rebuild, so list indices match positions here.
     */
    private final List<SessionEntry> sessions = new ArrayList<>();
    /**
     * Conversation pane of the active session; its task filter follows the task selected in the
     * task list.
     */
    private TranscriptPane transcript;
    /**
     * Full unfiltered transcript: events that never carry a task (loading,
     * warnings, decisions) as well as everything the per-task Conversation tab
     * shows. Per-task events live in both.
     */
    private TranscriptPane sessionLogPane;
    private InputPane input;
    private StatusBar statusBar;
    private ToolsPane tools;
    private TaskPane taskPane;
    private WorkbenchPane workbench;
    private InspectorPane inspector;
    private PermissionsPane permissionsPane;
    /**
     * Model and host of the session currently shown; both are null when none is active, and
     * activateSession replaces them together from the selected entry.
     */
    private NaruSessionModel session;
    private InteractionHost host;
    /**
     * Lives outside the per-session views, so it survives activations; it reads either the active
     * session's number or "No session".
     */
    private final JLabel activeSessionLabel = new JLabel("No session");
    /** Offset between mouse and window during drag. */
    private Point dragOffset;
    /**
     * Set only by toggleMaximize, and while true the title-bar drag is ignored; iconifying through
     * setState leaves it unchanged.
     */
    private boolean maximized;
    /** Source of the per-session numbers shown in the session rail. */
    private int nextSessionNumber = 1;
    /**
     * Scope of the Task permissions tab. Tasks have no individual permissions
     * yet, so the tab only shows which task is selected.
     */
    private final JLabel taskScopeHeader = new JLabel("No task selected");

    /**
     * Kept so disposeSessionViews can remove it from the model it was added to before the next
     * activation.
     */
    private NaruSessionModel.Listener selectionSync;





    /** Tabbed container of the right area (Task tools / permissions / inspector / workspace). */
    private JTabbedPane sideTabs;
    /** Tabbed container of the conversation area (Conversation / Session log). */
    private JTabbedPane conversationTabs;
    /** The tabbed region last selected through {@link #selectSideTab(String)}. */
    private JTabbedPane lastTabbedPane;

    /**
     * Creates an empty main window with no active session.
     */
    public MainWindow() {
        // The frame is made undecorated before it is ever displayed, since Frame refuses that
        // change on a displayable frame; the top bar then stands in for the title bar.
        super("NARU");
        setUndecorated(true);
        // Closing is left to the WINDOW_CLOSING handler below, which the Exit item and the close
        // button also reach by dispatching that event.
        setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        setLayout(new BorderLayout());
        add(topBar(), BorderLayout.NORTH);
        add(center, BorderLayout.CENTER);
        installResizeSupport();
        addWelcome();
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // Panes are detached from the active model first, then each open session, active
                // or not, is shut down before the JVM exits.
                disposeSessionViews();
                for (SessionEntry entry : sessions) {
                    entry.model.shutdown();
                }
                dispose();
                System.exit(0);
            }
        });
        // Acts once per settled change; the identity check skips the session already shown, and a
        // null value, as after the rows are cleared, does nothing.
        sessionList.addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                SessionEntry item = sessionList.getSelectedValue();
                if (item != null && item.model != session) {
                    activateSession(item);
                }
            }
        });
    }

    // ------------------------------------------------------------------
    // top bar
    // ------------------------------------------------------------------
    private JPanel topBar() {
        // Builds the menus, the centered session title and the window buttons, then makes the
        // remaining parts of the bar drag the window.
        JPanel shell = new JPanel(new BorderLayout());

        JMenuBar menus = new JMenuBar();

        // ------------------------------------------------------------------
        // File
        // ------------------------------------------------------------------
        JMenu file = new JMenu("File");
        JMenuItem newSession = new JMenuItem("New session\u2026");
        newSession.addActionListener(e -> createSession());
        JMenuItem close = new JMenuItem("Close session");
        close.addActionListener(e -> closeSession());
        JMenuItem exit = new JMenuItem("Exit");
        // Goes through the same closing handler as the window's close button, so sessions are shut
        // down before exit.
        exit.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        file.add(newSession);
        file.add(close);
        file.addSeparator();
        file.add(exit);

        // ------------------------------------------------------------------
        // View
        // ------------------------------------------------------------------
        JMenu view = new JMenu("View");
        JMenuItem conversation = new JMenuItem("Conversation");
        // The View items call selectSideTab, which finds these titles in the conversation tabs;
        // before any session is active they do nothing.
        conversation.addActionListener(e -> selectSideTab("Conversation"));
        JMenuItem log = new JMenuItem("Session log");
        log.addActionListener(e -> selectSideTab("Session log"));
        view.add(conversation);
        view.add(log);

        JMenu sessionMenu = new JMenu("Session");
        JMenuItem stop = new JMenuItem("Stop current session");
        // Same action as File > Close session.
        stop.addActionListener(e -> closeSession());
        sessionMenu.add(stop);

        JMenu help = new JMenu("Help");
        help.add(new JMenuItem("About NARU"));

        menus.add(file);
        menus.add(view);
        menus.add(sessionMenu);
        menus.add(help);

        // Title: active session name, centered in the top bar.
        shell.add(menus, BorderLayout.WEST);
        JPanel bar = new JPanel(new FlowLayout(FlowLayout.CENTER, 8, 4));
        bar.add(activeSessionLabel);
        JButton settings = new JButton("\u2699");
        settings.setToolTipText("Settings (coming soon)");
        settings.addActionListener(e -> JOptionPane.showMessageDialog(this,
                "Settings will be available here.", "Settings", JOptionPane.INFORMATION_MESSAGE));
        bar.add(settings);
        JPanel controls = new JPanel(new FlowLayout(FlowLayout.RIGHT, 2, 2));
        JButton min = new JButton("\u2014");
        min.setToolTipText("Minimize");
        min.addActionListener(e -> setState(Frame.ICONIFIED));
        JButton max = new JButton("\u25a1");
        max.setToolTipText("Maximize / restore");
        max.addActionListener(e -> toggleMaximize());
        JButton quit = new JButton("\u00d7");
        quit.setToolTipText("Close");
        quit.addActionListener(e -> dispatchEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING)));
        controls.add(min);
        controls.add(max);
        controls.add(quit);
        shell.add(bar, BorderLayout.CENTER);
        shell.add(controls, BorderLayout.EAST);
        shell.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, Color.GRAY));
        // Moves the window by the offset between pointer and window origin taken on press.
        // Example: pressing at screen (500, 300) with the window at (400, 280) stores (100, 20);
        // dragging to (600, 350) places the window at (500, 330). Dragging is ignored while
        // maximized.
        MouseAdapter drag = new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                if (e.getButton() == MouseEvent.BUTTON1 && !maximized) {
                    dragOffset = e.getLocationOnScreen();
                    Point p = getLocation();
                    dragOffset.translate(-p.x, -p.y);
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (dragOffset != null && !maximized) {
                    Point p = e.getLocationOnScreen();
                    setLocation(p.x - dragOffset.x, p.y - dragOffset.y);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                // Clearing the offset makes drag events without a preceding left press do nothing.
                dragOffset = null;
            }
        };
        // Must run after all children are added, because installDrag walks the component tree only
        // once.
        installDrag(shell, drag);
        return shell;
    }

    /** Drag the window from any non-button area of the title bar. */
    private void installDrag(Component c, MouseAdapter drag) {
        // A menu bar, button or list stops the walk, so neither it nor its children get the drag
        // listeners; any other component gets them and passes them on to its children recursively.
        if (c instanceof JMenuBar || c instanceof JButton
                || c instanceof AbstractButton
                || c instanceof JList) {
            return; // buttons and the list keep their own behavior
        }
        c.addMouseListener(drag);
        c.addMouseMotionListener(drag);
        if (c instanceof Container container) {
            for (Component child : container.getComponents()) {
                installDrag(child, drag);
            }
        }
    }

    /**
     * Toggles between normal and fully maximized state; the flag also blocks title-bar drag while
     * maximized.
     */
    private void toggleMaximize() {
        if (maximized) {
            setExtendedState(JFrame.NORMAL);
            maximized = false;
        } else {
            setExtendedState(JFrame.MAXIMIZED_BOTH);
            maximized = true;
        }
    }

    private void createSession() {
        // Sessions created from the menu or the + button open the process working directory,
        // falling back to "." when the property is missing, made absolute.
        openProject(NPath.of(System.getProperty("user.dir", ".")).toAbsolute());
    }

    /**
     * Resize the undecorated window by dragging any edge or corner: left and top
     * edges move the origin too.
     */
    private void installResizeSupport() {
        // Edge resize for the undecorated frame: mouseMoved records which edges lie within EDGE
        // pixels of the pointer and sets the matching cursor, a left press there freezes the start
        // point and bounds, and each drag recomputes bounds from that frozen start instead of
        // adding up deltas.
        MouseAdapter resize = new MouseAdapter() {
            // Window-edge bitmask: 1 = west, 2 = east, 4 = north, 8 = south.
            private int direction;
            private Point origin;
            private Rectangle bounds;

            @Override
            public void mouseMoved(MouseEvent e) {
                direction = resizeDirection(e.getPoint(), EDGE);
                setCursor(Cursor.getPredefinedCursor(cursorFor(direction)));
            }

            @Override
            public void mouseExited(MouseEvent e) {
                if (direction == 0) {
                    setCursor(Cursor.getDefaultCursor());
                }
            }

            @Override
            public void mousePressed(MouseEvent e) {
                // A press away from every edge leaves origin null, so the following drag is
                // ignored.
                if (e.getButton() == MouseEvent.BUTTON1 && direction != 0) {
                    origin = e.getLocationOnScreen();
                    bounds = getBounds();
                }
            }

            @Override
            public void mouseDragged(MouseEvent e) {
                if (origin == null) {
                    return;
                }
                Point now = e.getLocationOnScreen();
                int dx = now.x - origin.x;
                int dy = now.y - origin.y;
                // Works on a copy of the bounds captured at press time. Example: west edge, bounds
                // x=100 width=1000, pointer moved dx=-50 gives x=50 width=1050, so the east edge
                // stays put.
                Rectangle b = new Rectangle(bounds);
                if ((direction & 1) != 0) {   // west edge: move the origin too
                    b.x += dx;
                    b.width -= dx;
                }
                if ((direction & 2) != 0) {   // east edge
                    b.width += dx;
                }
                if ((direction & 4) != 0) {   // north edge: move the origin too
                    b.y += dy;
                    b.height -= dy;
                }
                if ((direction & 8) != 0) {   // south edge
                    b.height += dy;
                }
                // A result narrower than 720 or shorter than 480 is dropped as a whole, so the
                // window keeps its last accepted bounds on both axes.
                if (b.width >= 720 && b.height >= 480) {
                    setBounds(b);
                }
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                origin = null;
            }
        };
        addMouseListener(resize);
        addMouseMotionListener(resize);
    }

    /**
     * Builds the edge bitmask for a point in frame coordinates; left wins over right and top over
     * bottom. Example with edge 6 on a 1280x800 frame: (2, 797) is within 6 of the left and beyond
     * 794 at the bottom, giving 1 | 8 = 9, the south-west corner.
     */
    private int resizeDirection(Point p, int edge) {
        int d = 0;
        if (p.x < edge) {
            d |= 1;
        } else if (p.x > getWidth() - edge) {
            d |= 2;
        }
        if (p.y < edge) {
            d |= 4;
        } else if (p.y > getHeight() - edge) {
            d |= 8;
        }
        return d;
    }

    /**
     * Only the four single edges and four corners have a resize cursor; 0 and any other value get
     * the default cursor.
     */
    private int cursorFor(int d) {
        return switch (d) {
            case 1 -> Cursor.W_RESIZE_CURSOR;
            case 2 -> Cursor.E_RESIZE_CURSOR;
            case 4 -> Cursor.N_RESIZE_CURSOR;
            case 8 -> Cursor.S_RESIZE_CURSOR;
            case 1 | 4 -> Cursor.NW_RESIZE_CURSOR;
            case 2 | 4 -> Cursor.NE_RESIZE_CURSOR;
            case 1 | 8 -> Cursor.SW_RESIZE_CURSOR;
            case 2 | 8 -> Cursor.SE_RESIZE_CURSOR;
            default -> Cursor.DEFAULT_CURSOR;
        };
    }

    /**
     * Replaces whatever the center holds with a greeting panel; used at startup and when the last
     * session closes.
     */
    private void addWelcome() {
        JPanel p = new JPanel(new BorderLayout());
        JLabel hello = new JLabel("<html><div style='padding:18px'>"
                + "<b>NARU desktop</b><br>Create a session from the File menu or the + button."
                + "</div></html>");
        hello.setBorder(BorderFactory.createEmptyBorder(20, 20, 20, 20));
        p.add(hello, BorderLayout.NORTH);

        center.removeAll();
        center.add(p, BorderLayout.CENTER);
        center.revalidate();
    }
    // ------------------------------------------------------------------
    // session creation
    // ------------------------------------------------------------------

    /**
     * Create the model and wire the panes lazily on the EDT.
     *
     * @param dir project directory of the new session
     */
    public void openProject(NPath dir) {
        // Runs on the event thread. Each session gets its own InteractionHost, with its flush
        // timer started before the model exists, and the workspace is built by a deferred lambda
        // handed to the model rather than here. Selecting the new last row fires the list
        // listener, which activates the session, so its panes exist before start() is called.
        SwingUtilities.invokeLater(() -> {
            host = new InteractionHost();
            host.startFlushTimer();
            NaruSessionModel created = new NaruSessionModel(() -> newWorkspace(dir), dir, host);
            // Numbers come from a counter that never goes back: closing Session 2 of three and
            // creating another gives Session 4.
            sessions.add(new SessionEntry(nextSessionNumber++, created, host));
            rebuildSessionList();
            sessionList.setSelectedIndex(sessions.size() - 1);
            created.start();
        });
    }

    /**
     * Rebuilds the visible rows from sessions in order; clearing the model also empties the
     * selection.
     */
    private void rebuildSessionList() {
        sessionRows.clear();
        for (SessionEntry entry : sessions) {
            sessionRows.addElement(entry);
        }
    }

    /**
     * Tears down the previous views, then builds a full set of panes for the chosen model. Order
     * matters: sideTabs creates tools, inspector and workbench before the task selection listener
     * that uses them is installed, and sessionModelChanged runs last, once every pane is in place.
     */
    private void activateSession(SessionEntry selected) {
        disposeSessionViews();
        session = selected.model;
        host = selected.host;
        transcript = new TranscriptPane(session);
        // The two transcript panes start with different filters, -1 here and Long.MIN_VALUE for
        // the log; only this Conversation pane is refiltered later by the task listener.
        transcript.setTaskFilter(-1L);
        sessionLogPane = new TranscriptPane(session);
        sessionLogPane.setTaskFilter(Long.MIN_VALUE);
        transcript.setJumpToPermissions(ruleId -> openPermissions(ruleId));
        sessionLogPane.setJumpToPermissions(ruleId -> openPermissions(ruleId));
        input = new InputPane(session);
        statusBar = new StatusBar(session);
        TaskPane tasks = new TaskPane(session);
        taskPane = tasks;
        JTabbedPane conversationViews = new JTabbedPane();
        conversationTabs = conversationViews;
        conversationViews.addTab("Conversation", transcript);
        conversationViews.addTab("Session log", sessionLogPane);
        JTabbedPane taskTools = sideTabs(tasks, session);
        // A pane filled while hidden shows its tail when its tab comes back.
        conversationViews.addChangeListener(e -> ((TranscriptPane) conversationViews.getSelectedComponent()).followTail());
        // One-element arrays let the lambdas below keep mutable state across calls; Long.MIN_VALUE
        // as start value makes the first real task id count as new.
        long[] shownTask = {Long.MIN_VALUE};
        tasks.setTaskSelectionListener(id -> {
            // The same task again (a poll while a question is open) changes nothing: no forced
            // Conversation tab, no rebuilt explorer.
            if (id == shownTask[0]) {
                return;
            }
            shownTask[0] = id;
            transcript.setTaskFilter(id);
            tools.setTaskFilter(id);
            input.setSelectedTaskId(id);
            // The header treats any negative id as no task: -1 shows "No task selected", 7 shows
            // "Task #7".
            taskScopeHeader.setText(id < 0 ? "No task selected" : "Task #" + id);
            if (workbench != null) {
                workbench.setSelectedTaskId(id);
            }
            if (inspector != null) {
                inspector.setSelectedTaskId(id);
            }
            // New task: always open its Conversation.
            conversationViews.setSelectedIndex(0);
        });
        // A request awaiting input wins over whatever the user looks at, once: later changes
        // leave the user's own selection alone.
        NaruInputRequest[] shownRequest = {null};
        // Runs on each model notification but acts only when the pending request differs by
        // identity from the last one handled, so once the user moves away they are not pulled back
        // by the same request.
        selectionSync = () -> {
            NaruInputRequest pending = session.pendingRequest();
            if (pending != null && pending != shownRequest[0]) {
                shownRequest[0] = pending;
                tasks.selectTask(pending.task().id());
            }
        };
        session.addListener(selectionSync);

        JSplitPane sessionAndConversation = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                sessionRail(tasks), conversationViews);
        // Extra width goes 33% to the rail and 67% to the conversation; the outer split gives 78%
        // to that pair and the rest to the side tabs.
        sessionAndConversation.setResizeWeight(0.33);
        JSplitPane whole = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                sessionAndConversation, taskTools);
        whole.setResizeWeight(0.78);

        JPanel body = new JPanel(new BorderLayout());
        body.add(whole, BorderLayout.CENTER);
        body.add(input, BorderLayout.SOUTH);
        body.add(statusBar, BorderLayout.NORTH);

        center.removeAll();
        center.setLayout(new BorderLayout());
        center.add(body, BorderLayout.CENTER);
        center.revalidate();
        center.repaint();
        // The title shows the entry's own number, not its position in the list.
        activeSessionLabel.setText("Session " + selected.number);
        tasks.sessionModelChanged();
    }

    /** Left rail: the session list on top, the task list below it. */
    private JPanel sessionRail(TaskPane tasks) {
        // Called on each activation: the shared session list is reinstalled in a new rail, while
        // the task list below it comes from the new TaskPane.
        JPanel rail = new JPanel(new BorderLayout());
        rail.setPreferredSize(new Dimension(210, 100));
        rail.setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.GRAY));

        JPanel sessionHeader = new JPanel(new BorderLayout());
        sessionHeader.add(new JLabel("  SESSIONS"), BorderLayout.WEST);
        JButton add = new JButton("+");
        add.setToolTipText("Create a session");
        add.addActionListener(e -> createSession());
        sessionHeader.add(add, BorderLayout.EAST);

        sessionList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // Renders each entry by its toString, padded, copying the list's selection colors by hand
        // since a fresh label is returned for each cell.
        sessionList.setCellRenderer((list, value, index, selected, focus) -> {
            JLabel label = new JLabel("  " + value.toString());
            label.setOpaque(true);
            label.setBackground(selected ? list.getSelectionBackground() : list.getBackground());
            label.setForeground(selected ? list.getSelectionForeground() : list.getForeground());
            label.setBorder(BorderFactory.createEmptyBorder(8, 4, 8, 4));
            return label;
        });

        JPanel top = new JPanel(new BorderLayout());
        top.add(sessionHeader, BorderLayout.NORTH);
        top.add(new JScrollPane(sessionList), BorderLayout.CENTER);

        JSplitPane left = new JSplitPane(JSplitPane.VERTICAL_SPLIT, top, tasks);
        left.setResizeWeight(0.25);
        // Starts the divider at 205 pixels; the 0.25 weight then hands a quarter of later extra
        // height to the session list.
        left.setDividerLocation(205);
        rail.add(left, BorderLayout.CENTER);
        return rail;
    }

    /**
     * Binds a display number to its model and its host, so switching sessions restores both;
     * toString is the text the session list shows.
     */
    private record SessionEntry(int number, NaruSessionModel model, InteractionHost host) {
        @Override
        public String toString() {
            return "Session " + number;
        }
    }

    /**
     * Right area: task tools, task permissions, inspector and workspace tabs.
     * Planned tabs show a dimmed placeholder.
     */
    private JTabbedPane sideTabs(TaskPane tasks, NaruSessionModel session) {
        // Builds the right-hand tabs and stores tools, permissionsPane, inspector and workbench in
        // fields as a side effect. Tab titles are looked up by text in selectSideTab and
        // selectedPermissionRule, so renaming a tab means updating those strings.
        JTabbedPane tabs = new JTabbedPane();
        // Fixed sizes, else the widest text in any tab (a long diff) squeezes the conversation.
        tabs.setPreferredSize(new Dimension(460, 100));
        tabs.setMinimumSize(new Dimension(240, 100));
        tools = new ToolsPane(session.tools());
        tabs.addTab("Task tools", tools);
        JPanel taskPermissions = new JPanel(new BorderLayout());
        // The shared scope header is moved into each new Task permissions tab; the task listener
        // updates its text.
        taskPermissions.add(taskScopeHeader, BorderLayout.NORTH);
        JLabel pendingPermissions = new JLabel(
                "Per-task permissions and approvals will appear here.", JLabel.CENTER);
        pendingPermissions.setForeground(Color.GRAY);
        taskPermissions.add(pendingPermissions, BorderLayout.CENTER);
        tabs.addTab("Task permissions", taskPermissions);
        tabs.addTab("Permissions", permissionsPane = new PermissionsPane(session));
        tools.setJumpToPermissions(ruleId -> openPermissions(ruleId));
        inspector = new InspectorPane(session);
        tabs.addTab("Inspect", inspector);
        workbench = new WorkbenchPane(session);
        tabs.addTab("Workspace", workbench);
        sideTabs = tabs;
        return tabs;
    }

    // ------------------------------------------------------------------
    // Views sync, tool->permissions jump
    // ------------------------------------------------------------------

    /**
     * Switch to the Permissions tab and select the rule (none when the id is null or unknown).
     */
    public void openPermissions(String ruleId) {
        // Returns without effect when no session views exist, since then no tab titled
        // "Permissions" is found.
        if (!selectSideTab("Permissions")) return;
        permissionsPane.selectRule(ruleId);
    }

    /**
     * Searches the side tabs first, then the conversation tabs, so a title present in both
     * resolves to the side one. Returns false when neither holds the title; on success it
     * remembers the pane for selectedSideTab and selectedSideComponent.
     */
    public boolean selectSideTab(String title) {
        JTabbedPane tabs = tabsHolding(title);
        if (tabs == null) return false;
        tabs.setSelectedIndex(tabs.indexOfTab(title));
        lastTabbedPane = tabs;
        return true;
    }

    private JTabbedPane tabsHolding(String title) {
        JTabbedPane tabs = sideTabs;
        if (tabs != null && tabs.indexOfTab(title) >= 0) return tabs;
        tabs = conversationTabs;
        if (tabs != null && tabs.indexOfTab(title) >= 0) return tabs;
        return null;
    }

    private JTabbedPane tabsHoldingAny() {
        // Fallback for the queries below before any tab was chosen through selectSideTab: the side
        // tabs when present.
        return sideTabs != null ? sideTabs : conversationTabs;
    }

    public String selectedSideTab() {
        JTabbedPane tabs = lastTabbedPane != null ? lastTabbedPane : tabsHoldingAny();
        // Null when no views exist or the pane has no selected tab; otherwise the selected title
        // of the last pane chosen, so after choosing "Session log" this reports that tab rather
        // than a side tab.
        return tabs == null || tabs.getSelectedIndex() < 0 ? null : tabs.getTitleAt(tabs.getSelectedIndex());
    }

    public Component selectedSideComponent() {
        JTabbedPane tabs = lastTabbedPane != null ? lastTabbedPane : tabsHoldingAny();
        // Same pane choice as selectedSideTab; null when no session views exist.
        return tabs == null ? null : tabs.getSelectedComponent();
    }

    /**
     * Selected rule id when the permission tab is active.
     */
    public String selectedPermissionRule() {
        // Answers only while selectedSideTab reports the Permissions tab; any other tab, or no
        // session, gives null.
        return "Permissions".equals(selectedSideTab()) ? permissionsPane.selectedRuleId() : null;
    }

    // ------------------------------------------------------------------
    // workspace / lifecycle
    // ------------------------------------------------------------------
    private static NaruWorkspace newWorkspace(NPath dir) {
        // Each call builds a new workspace rooted at the given project directory.
        return NaruWorkspaceBuilder.of()
                .projectDirectory(dir)
                .build();
    }

    /**
     * Finds the active model's entry by identity, tears down its views and shuts it down, then
     * rebuilds the rows. With sessions left, selecting row 0 activates the first one through the
     * list listener, because session is now null; with none left the welcome panel returns.
     */
    private void closeSession() {
        SessionEntry active = null;
        for (SessionEntry entry : sessions) {
            if (entry.model == session) {
                active = entry;
                break;
            }
        }
        disposeSessionViews();
        if (active != null) {
            active.model.shutdown();
            sessions.remove(active);
        }
        session = null;
        host = null;
        sessionRows.clear();
        for (SessionEntry entry : sessions) {
            sessionRows.addElement(entry);
        }
        if (!sessions.isEmpty()) {
            sessionList.setSelectedIndex(0);
        } else {
            activeSessionLabel.setText("No session");
            addWelcome();
        }
    }

    /** Dispose panes and detach from the active model. */
    private void disposeSessionViews() {
        // Removes the selection listener only from the model it was registered on, which must
        // happen before session is reassigned. The tab references are cleared too, so the tab
        // queries report nothing until the next activation.
        if (session != null && selectionSync != null) {
            session.removeListener(selectionSync);
        }
        selectionSync = null;
        if (transcript != null) {
            transcript.dispose();
            transcript = null;
        }
        if (sessionLogPane != null) {
            sessionLogPane.dispose();
            sessionLogPane = null;
        }
        if (tools != null) {
            tools.dispose();
            tools = null;
        }
        if (taskPane != null) {
            taskPane.dispose();
            taskPane = null;
        }
        if (inspector != null) {
            inspector.dispose();
            inspector = null;
        }
        workbench = null;
        if (permissionsPane != null) permissionsPane.dispose();
        if (input != null) {
            input.dispose();
            input = null;
        }
        if (statusBar != null) {
            statusBar.dispose();
            statusBar = null;
        }
        sideTabs = null;
        conversationTabs = null;
        lastTabbedPane = null;
    }

    // ------------------------------------------------------------------
    // accessors
    // ------------------------------------------------------------------

    /** The active session model. */
    public NaruSessionModel session() {
        // Null while no session is active.
        return session;
    }

    /**
     * Host of the active session, or of the session just created by openProject.
     */
    public InteractionHost host() {
        return host;
    }
}
