/*
 * Drives the desktop task monitor end to end against a live session and prints the outcome. main
 * opens a real window on a project directory and waits for its session model. It then runs five
 * stages in order: a spawned tree, hold/resume, two model tasks, kill/interrupt, and
 * foreground/kill on the tree rows. Each stage reads the pane back through polling helpers that
 * hop onto the event-dispatch thread via onEdtReturn. A daemon pinger thread meanwhile fills
 * atomic counters, the stall-time list and the stack-dump list, and report prints them with the
 * accumulated log lines. A failed stage goes through fail, which uses the static live, liveWin and
 * livePane fields to dump rows, capture the pane and shut the session down before System.exit.
 */
package net.obnevex.naru.desktop.smoke;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.desktop.MainWindow;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.ui.TaskPane;
import net.obnevex.naru.desktop.util.TaskText;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.swing.NSwingUtils;

/**
 * End-to-end check for the long-task monitor panel.
 * <p>
 * It boots the real {@link MainWindow}, spawns a small tree of tasks
 * (one parent, two children and a separate one) through the live
 * {@link NaruSession}, reads the {@link TaskPane} back through its test
 * accessors, and drives the {@code Hold/Resume}, {@code Kill} and
 * {@code Interrupt} buttons as well as the foreground and kill actions.
 * Unless {@code -Dnaru.smoke.model=false} is given, two more tasks are run
 * on the given model so the panel's list is read while both are live at the
 * same time; what the scheduler did with them is reported, not assumed.
 * <p>
 * It also watches the event-dispatch thread with a cheap ping and reports how
 * often it stalls and how slow the worst ping was.
 * <p>
 * Arguments: project directory, model name, and a wait budget in seconds
 * (default 420). Every outcome is printed and the verdict is a
 * {@code VERDICT=} line.
 */
public final class TaskSmoke {

    /**
     * Set only after the session has booted; fail and postMortem read it so an early failure can
     * still dump task rows and shut the session down, and both skip that work while it is still
     * null.
     */
    private static NaruSessionModel live;
    /**
     * Read only by postMortem, which captures the pane only when both this and livePane are
     * non-null.
     */
    private static MainWindow liveWin;
    /**
     * Assigned before the null check in main, so it can hold null when the window has no TaskPane;
     * postMortem then skips its capture.
     */
    private static TaskPane livePane;
    /**
     * Synchronized because the pinger thread adds to it while report iterates it under its lock;
     * the pinger checks the size before each add and is the only writer, so it never grows past
     * three dumps.
     */
    private static final List<String> edtStacks = Collections.synchronizedList(new ArrayList<>());

    /**
     * Scans every live thread and returns the first whose name starts with AWT-EventQueue: its
     * name, state, CPU milliseconds and top frames. If several threads match, whichever the map
     * yields first wins; with none, a fixed placeholder is returned.
     */
    private static String edtStackDump() {
        for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
            if (!e.getKey().getName().startsWith("AWT-EventQueue")) {
                continue;
            }
            StringBuilder sb = new StringBuilder(e.getKey().getName())
                    .append(" [").append(e.getKey().getState()).append("]")
                    .append(" cpu=").append(edtCpuMillis(e.getKey())).append("ms");
            StackTraceElement[] st = e.getValue();
            // Caps the dump at 26 frames; a shorter stack is printed whole.
            for (int i = 0; i < Math.min(26, st.length); i++) {
                sb.append("\n      at ").append(st[i]);
            }
            return sb.toString();
        }
        return "(no EDT thread)";
    }

    /** CPU millis spent by thread {@code t} per com.sun.management, or {@code "?"} if unsupported. */
    private static String edtCpuMillis(Thread t) {
        try {
            // Only the com.sun.management extension of the bean is used; any other bean, or one
            // without per-thread CPU time, yields "?".
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            if (!(bean instanceof com.sun.management.ThreadMXBean cpu) || !cpu.isThreadCpuTimeSupported()) {
                return "?";
            }
            // Turns measurement on if it was off, so a dump taken before main's own enabling step
            // still gets a figure.
            if (!cpu.isThreadCpuTimeEnabled()) {
                cpu.setThreadCpuTimeEnabled(true);
            }
            // Nanoseconds to milliseconds by integer division, e.g. 2_500_000_000 ns gives 2500; a
            // -1 reading for a thread that has died becomes 0.
            return String.valueOf(cpu.getThreadCpuTime(t.getId()) / 1_000_000L);
        } catch (RuntimeException | LinkageError e) {
            return "?";
        }
    }

    /**
     * Hop 4 presses the pane's Kill button and then waits for this exact text in the task's error,
     * so it must match the reason the desktop's own kill path records.
     */
    private static final String KILL_REASON = "stopped from the desktop task monitor";

    /**
     * Arguments: project directory (default a naru-task-smoke folder in the temp directory), model
     * name, and wait budget in seconds (default 420). The process exits 0 only when every claim
     * holds, otherwise 1.
     */
    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws Exception {
        Nuts.require();
        NSwingUtils.prepareUI();
        // Made absolute so the logged project path and the task-report path under it do not depend
        // on the working directory.
        NPath project = NPath.of(args.length > 0 ? args[0]
                : new File(System.getProperty("java.io.tmpdir"), "naru-task-smoke").getPath()).toAbsolute();
        String model = args.length > 1 ? args[1] : "qwen2.5-coder:14b";
        // Only hop 3 uses this budget. Its deadline is computed right before the two tasks are
        // spawned and then capped at 180 s after spawn, so with the default 420 the 180 s cap
        // governs. A non-numeric argument throws NumberFormatException before anything starts.
        long waitSeconds = args.length > 2 ? Long.parseLong(args[2]) : 420;
        // Only the exact value "false" turns the model stages off; an unset property or any other
        // value keeps them on.
        boolean useModel = !"false".equals(System.getProperty("naru.smoke.model"));
        // Created before the window opens so openProject has a directory to work in.
        project.mkdirs();

        List<String> log = new ArrayList<>();
        // Set before the pinger starts so every stall time recorded later is measured from this
        // instant.
        runStart = System.currentTimeMillis();
        try {
            // Enables CPU accounting up front so the cpu= figure in later stack dumps covers the
            // run; any failure only loses that figure.
            ThreadMXBean bean = ManagementFactory.getThreadMXBean();
            if (bean instanceof com.sun.management.ThreadMXBean cpu && cpu.isThreadCpuTimeSupported()) {
                cpu.setThreadCpuTimeEnabled(true);
            }
        } catch (RuntimeException | LinkageError ignored) {
            // best-effort diagnosis only
        }
        // A cheap event-dispatch-thread heartbeat: a busy EDT shows up here as a
        // slow or missing ping, and a ping stuck over a second dumps the EDT stack.
        AtomicLong maxPing = new AtomicLong();
        // Counts completed pings, including ones that gave up after the 120 s cap.
        AtomicInteger pings = new AtomicInteger();
        // Pings slower than 16 ms, about one frame at 60 Hz.
        AtomicInteger stallsOver16 = new AtomicInteger();
        // Pings slower than 250 ms; any single one makes the final verdict fail through edtOk.
        AtomicInteger stallsOver250 = new AtomicInteger();
        // Each round posts a runnable that sets a flag, then waits in 5 ms sleeps for it. For
        // example, an event thread busy for 300 ms gives ms=300, which counts toward both stall
        // counters and records the wall-clock time of the stall.
        Thread pinger = new Thread(() -> {
            AtomicBoolean ran = new AtomicBoolean();
            while (true) {
                long t0 = System.nanoTime();
                // The flag is reset before the next runnable is posted so this round waits for its
                // own runnable.
                ran.set(false);
                SwingUtilities.invokeLater(() -> ran.set(true));
                long ms = 0;
                boolean dumped = false;
                // The assignment inside the condition refreshes ms on every pass; the wait ends
                // when the runnable has run or after 120 s, and a ping that never ran is still
                // counted at about 120000 ms.
                while (!ran.get() && (ms = (System.nanoTime() - t0) / 1_000_000L) < 120_000) {
                    // A mid-wait dump after one second catches what is blocking the event thread
                    // while it is still blocked; dumped limits this to one per ping.
                    if (ms > 1000 && !dumped && edtStacks.size() < 3) {
                        dumped = true;
                        edtStacks.add(edtStackDump());
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException ie) {
                        return;
                    }
                }
                // Recomputed because the value from the loop condition is stale once the flag
                // turned true.
                ms = (System.nanoTime() - t0) / 1_000_000L;
                maxPing.accumulateAndGet(ms, Math::max);
                pings.incrementAndGet();
                if (ms > 16) {
                    stallsOver16.incrementAndGet();
                }
                if (ms > 250) {
                    stallsOver250.incrementAndGet();
                    stallAtMillis.add(System.currentTimeMillis());
                }
                // A ping over a second can also add a dump once it finishes, so one slow ping may
                // leave two stacks, both within the cap of three.
                if (ms > 1000 && edtStacks.size() < 3) {
                    edtStacks.add(edtStackDump());
                }
                try {
                    // The 100 ms pause bounds the pinger to about ten pings a second, so it adds
                    // little load to the thread it measures.
                    Thread.sleep(100);
                } catch (InterruptedException ie) {
                    return;
                }
            }
        }, "edt-pinger");
        // Daemon so the pinger never keeps the JVM alive; every exit path also ends the process
        // through System.exit.
        pinger.setDaemon(true);
        pinger.start();
        // Single-slot array so the lambda run on the event thread can hand the window back.
        MainWindow[] win = new MainWindow[1];
        // Builds, shows and opens the window on the event thread. invokeAndWait guarantees win[0]
        // is set before the next line, and 1380x860 at the origin fits inside the 1400x900 region
        // that capture grabs.
        SwingUtilities.invokeAndWait(() -> {
            MainWindow w = new MainWindow();
            w.setSize(1380, 860);
            w.setLocation(0, 0);
            w.setVisible(true);
            w.openProject(project);
            win[0] = w;
        });
        liveWin = win[0];

        long bootStart = System.currentTimeMillis();
        // Polls for up to 60 s, i.e. 240 checks 250 ms apart.
        NaruSessionModel session = awaitSession(win[0], 60);
        long bootMillis = System.currentTimeMillis() - bootStart;
        // Checked again because awaitSession returns the window's session even when it timed out,
        // which may be null or not running.
        if (session == null || !session.isRunning()) {
            report(false, "the session never started after " + bootMillis / 1000 + " s", project, model, log, pings.get(), maxPing.get(), stallsOver16.get(), stallsOver250.get());
            System.exit(1);
            return;
        }
        // From here on, fail can shut the session down.
        live = session;
        log.add("session booted in " + bootMillis / 1000 + " s");

        // The engine-level session: tasks are created and queried directly on it, while
        // view-facing actions go through the model.
        NaruSession s = session.session();

        // ---- hop 1: spawn a small tree through the live session ----------------
        //
        // A parent with two children plus one task of its own, built through the
        // API; the panel is what is checked for drawing it.
        NaruTask parent = s.newTask(NaruTaskSpec.of().name("smoke-parent")
                .statements("/print p"));
        // Both children name the parent through parentId; hop 1 expects the pane to draw them on
        // the two rows directly below it, child-a first.
        NaruTask childA = s.newTask(NaruTaskSpec.of().name("smoke-child-a").parentId(parent.id())
                .statements("/print a"));
        NaruTask childB = s.newTask(NaruTaskSpec.of().name("smoke-child-b").parentId(parent.id())
                .statements("/print b"));
        // A task with no statements; its held flag is logged here, and hop 2 resumes it through
        // the pane and then expects its row to leave the monitor.
        NaruTask gripper = s.newTask(NaruTaskSpec.of().name("smoke-gripper"));
        log.add("spawned parent#" + parent.id() + " children#" + childA.id() + ",#" + childB.id()
                + " gripper#" + gripper.id()
                + " held=" + parent.isHeld() + "/" + childA.isHeld() + "/" + gripper.isHeld());

        // Besides finding the pane, taskPane clicks the first toggle in it when that toggle is not
        // selected.
        TaskPane pane = taskPane(win[0]);
        // Published before the null check so postMortem can capture whatever pane was found.
        livePane = pane;
        if (pane == null) {
            report(false, "the session rail did not hold a TaskPane", project, model, log, pings.get(), maxPing.get(), stallsOver16.get(), stallsOver250.get());
            System.exit(1);
            return;
        }
        // Waits up to 8 s for four rows and returns whatever was last read; with fewer rows the
        // index checks below fail instead of the wait throwing.
        List<String> labels = awaitRows(pane, 4, 8_000);
        // Each index is -1 when no row starts with that task's id.
        int ip = indexOf(labels, parent.id());
        int ia = indexOf(labels, childA.id());
        int ib = indexOf(labels, childB.id());
        int ig = indexOf(labels, gripper.id());
        // Each label() call re-reads every row on the event thread, so these checks see the pane
        // as it is now rather than the list read above. Example: parent at row 3 requires child-a
        // at 4 and child-b at 5, both starting with three spaces and └, child-a naming ←#parent,
        // while the parent row has no indent. The gripper may sit anywhere.
        boolean treeOk = ip >= 0 && ia == ip + 1 && ib == ip + 2 && ig >= 0
                && !label(pane, ip).startsWith("   ")
                && label(pane, ia).startsWith("   └") && label(pane, ib).startsWith("   └")
                && label(pane, ia).contains("←#" + parent.id());
        log.add("tree: rows=" + labels.size() + " parent@" + ip + " child-a@" + ia
                + " child-b@" + ib + " gripper@" + ig
                + " note=" + oneLine(monitorNote(pane), 80));
        // The engine's own parent link is checked independently of the drawing: exactly two ids,
        // in either order, each one of the two children.
        long[] kids = s.findTaskIdsByParent(parent.id());
        boolean spawnTree = kids.length == 2
                && (kids[0] == childA.id() || kids[0] == childB.id())
                && (kids[1] == childA.id() || kids[1] == childB.id());
        log.add("tree: findTaskIdsByParent(parent)=" + kids.length + " ids=" + Arrays.toString(kids)
                + " both-children=" + spawnTree);
        // Every row label goes into the log, capped at 150 characters each.
        for (String l : labels) {
            log.add("  row " + oneLine(l, 150));
        }

        // The pane must be on the real screen and wide enough to use, and the
        // side tabs must be laid out.
        String[] geometry = new String[1];
        // The pane counts as reachable only if it is showing, at least 240 px wide, and fully
        // inside the screen horizontally. Example: a 300 px pane at x=1080 on a 1366 px screen
        // ends at 1380 and fails.
        boolean[] reachable = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            // getLocationOnScreen throws for a component that is not showing, so a hidden pane
            // gets (-1,-1), which also fails the x >= 0 test.
            Point onScreen = pane.isShowing() ? pane.getLocationOnScreen() : new Point(-1, -1);
            Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
            reachable[0] = pane.isShowing() && pane.getWidth() >= 240
                    && onScreen.x >= 0 && onScreen.x + pane.getWidth() <= screen.width;
            geometry[0] = "rail x=" + onScreen.x + " width=" + pane.getWidth() + " height=" + pane.getHeight()
                    + " screen=" + screen.width;
        });
        log.add("pane: on-screen=" + reachable[0] + " geometry=" + geometry[0]);
        // Selects each side tab in turn, so the last tab in its list stays selected afterwards.
        final int tabProblems = sweepSideTabs(win[0], log);
        // Taken after the tab sweep, so the picture shows the pane as the sweep left it.
        File treeShot = capturePane(pane, "naru-task-tree");
        log.add("tree screenshot=" + (treeShot == null ? "none" : treeShot.getAbsolutePath()));

        // Any failed tree check, the off-screen pane or a tab problem ends the run here; fail
        // calls System.exit, so the return is never reached in practice.
        if (!treeOk || !spawnTree || !reachable[0] || tabProblems > 0) {
            fail(project, model, log, pings, maxPing, stallsOver16, stallsOver250,
                    "hop 1 (spawn tree in the real session rail; tabs that are not laid out=" + tabProblems + ")");
            return;
        }

        // ---- hop 2: hold and resume ---------------------------------------------
        //
        // The foreground task is held and resumed through the pane's button; after
        // each click the engine's held state, the row's H flag and the button's own
        // label are read back.
        long mainId = s.foregroundTaskId();
        NaruTask main = s.findTask(mainId).orNull();
        boolean mainHeldBefore = main != null && main.isHeld();
        // holdButtonState yields strings of the form label/enabled, compared exactly in
        // buttonFlips below.
        String state0 = holdState(pane, mainId);
        // clickHold presses whichever of Hold or Resume the pane shows, so the same helper drives
        // both directions.
        boolean clickedHold = clickHold(pane, mainId);
        // The waits run one after another: the engine gets up to 3 s, then the row gets up to 4 s
        // more to show the H flag.
        boolean engineHeld = awaitHeld(main, true, 3_000);
        boolean rowGainedH = awaitFlag(pane, mainId, 'H', true, 4_000);
        String state1 = holdState(pane, mainId);
        // The action notes are only logged and never checked.
        String noteAfterHold = actionNote(pane);
        boolean clickedResume = clickHold(pane, mainId);
        boolean engineFree = awaitHeld(main, false, 3_000);
        boolean rowLostH = awaitFlag(pane, mainId, 'H', false, 4_000);
        String state2 = holdState(pane, mainId);
        String noteAfterResume = actionNote(pane);
        // Requires the exact sequence Hold, then Resume, then Hold again, all enabled, read after
        // each step.
        boolean buttonFlips = "Hold/enabled".equals(state0)
                && "Resume/enabled".equals(state1)
                && "Hold/enabled".equals(state2);
        log.add("hold/resume: main#" + mainId + " was-held=" + mainHeldBefore
                + " clicked=" + (clickedHold && clickedResume)
                + " button=" + state0 + " -> " + state1 + " -> " + state2
                + " flips=" + buttonFlips
                + " engine-held=" + engineHeld + " row-gained-H=" + rowGainedH
                + " engine-free=" + engineFree + " row-lost-H=" + rowLostH
                + " notes=" + oneLine(noteAfterHold, 30) + " / " + oneLine(noteAfterResume, 30));

        // The same button on the separately spawned task: it is expected to come
        // out of hold and then leave the monitor once it ends.
        boolean clickedGripper = clickHold(pane, gripper.id());
        boolean gripperUnheld = awaitHeld(gripper, false, 3_000);
        boolean gripperRowLostH = awaitFlag(pane, gripper.id(), 'H', false, 3_000);
        // Waits up to 6 s for the row to disappear, since the engine drops a task once it ends and
        // the monitor lists live tasks only.
        boolean gripperRowGone = awaitRowGone(pane, gripper.id(), 6_000);
        log.add("hold/resume on a fresh task: clicked=" + clickedGripper
                + " resumed=" + gripperUnheld + " row-lost-H=" + gripperRowLostH
                + " then-row-deregistered=" + gripperRowGone
                + " (the engine drops a task the moment it ends, so the monitor's rows are"
                + " live tasks only — history belongs to the Phase 3 event log)");

        // Any missing click, engine state or H-flag change on the foreground row fails hop 2; the
        // gripper's row checks are not part of this test.
        if (!buttonFlips || !engineHeld || !rowGainedH || !engineFree || !rowLostH
                || !gripperUnheld || !clickedHold || !clickedResume || !clickedGripper) {
            fail(project, model, log, pings, maxPing, stallsOver16, stallsOver250,
                    "hop 2 (the hold/resume button does not reach the engine, or the row flag"
                            + " and the button's own label do not follow: "
                            + state0 + " / " + state1 + " / " + state2 + ")");
            return;
        }

        // ---- hop 3: two tasks live at the same time ----------------------------
        //
        // Two more tasks are created on the given model and resumed, and the rows
        // are sampled to see whether both are ever live at the same time; the run
        // reports what the scheduler did with them instead of asserting it.
        int frames = -1;
        // -1 marks figures that were never measured, which is what the report shows when the model
        // stages are skipped.
        int traceItems = -1;
        boolean detailShown = false;
        String detailHead = "skipped";
        NaruTask liveA = null;
        NaruTask liveB = null;
        int maxRunning = 0;
        int maxLiveAtOnce = 0;
        int samples = 0;
        boolean bothLive = false;
        boolean killed = false;
        boolean killShown = false;
        boolean sawKilledRow = false;
        boolean killRowGone = false;
        boolean killReasonKept = false;
        boolean interrupted = false;
        // Starts true so that skipping the model stages does not fail the detail claim.
        boolean detailOk = true;
        // Overall budget for hop 3, measured from just before the two tasks are spawned.
        long deadline = System.currentTimeMillis() + waitSeconds * 1000;
        if (useModel) {
            liveA = s.newTask(NaruTaskSpec.of().name("live-a").model(model)
                    .statements("Write twenty lines, each one a fruit name followed by a full sentence about it. Answer directly."));
            liveB = s.newTask(NaruTaskSpec.of().name("live-b").model(model)
                    .statements("Count from one to thirty, one number per line, each followed by the word ready. Answer directly."));
            long spawnAt = System.currentTimeMillis();
            // Each resume selects the row and then runs the model action; a null notice is logged
            // as ok, anything else as its text.
            String resumeA = action(pane, session, liveA.id(), NaruSessionModel.TaskAction.RESUME);
            String resumeB = action(pane, session, liveB.id(), NaruSessionModel.TaskAction.RESUME);
            log.add("parallel: started #" + liveA.id() + " and #" + liveB.id()
                    + " on model " + model + " resolved=" + (liveA.model() == null ? "none" : liveA.model().toText())
                    + " resume-a=" + (resumeA == null ? "ok" : oneLine(resumeA, 60))
                    + " resume-b=" + (resumeB == null ? "ok" : oneLine(resumeB, 60)));
            // Sampling stops at whichever comes first: the overall deadline or 180 s after
            // spawning.
            long sampleDeadline = Math.min(deadline, spawnAt + 180_000L);
            long bestAt = 0;
            StringBuilder trace = new StringBuilder();
            String lastPair = "";
            // Every 150 ms the model's rows are snapshotted on the event thread and only the two
            // spawned tasks are counted. alive means not completed, running means status RUNNING.
            // Example: A RUNNING and B live but not running gives alive=2 and running=1, which
            // ends sampling; both live with neither running records bothLive but keeps sampling.
            while (System.currentTimeMillis() < sampleDeadline) {
                List<NaruSessionModel.TaskRow> rows = snapshot(session);
                samples++;
                int running = 0;
                int alive = 0;
                boolean a = false;
                boolean b = false;
                for (NaruSessionModel.TaskRow r : rows) {
                    if (r.id() != liveA.id() && r.id() != liveB.id()) {
                        continue;
                    }
                    if (!r.status().isCompleted()) {
                        alive++;
                        if (r.id() == liveA.id()) {
                            a = true;
                        } else {
                            b = true;
                        }
                    }
                    if (r.status() == NaruTaskStatus.RUNNING) {
                        running++;
                    }
                }
                maxRunning = Math.max(maxRunning, running);
                maxLiveAtOnce = Math.max(maxLiveAtOnce, alive);
                // A row that has left the model shows as "gone"; the trace only grows when the
                // pair of cells changes, each change stamped with whole seconds since spawn.
                String pair = cellOf(rows, liveA.id()) + " | " + cellOf(rows, liveB.id());
                if (!pair.equals(lastPair)) {
                    lastPair = pair;
                    trace.append(pair).append('@').append((System.currentTimeMillis() - spawnAt) / 1000).append("s  ");
                }
                if (a && b) {
                    // Both live is recorded; sampling stops once one of them is also running.
                    bothLive = true;
                    // Overwritten on every sample that sees both live, so it holds the most recent
                    // such sample; when the loop breaks on that sample it is also the first one.
                    bestAt = System.currentTimeMillis();
                    if (running >= 1 && alive >= 2) {
                        break;
                    }
                }
                // Read from the engine tasks rather than the rows, so sampling also ends when both
                // finished between two snapshots.
                if (liveA.isCompleted() && liveB.isCompleted()) {
                    break;
                }
                Thread.sleep(150);
            }
            log.add("parallel: ended after " + (System.currentTimeMillis() - spawnAt) / 1000
                    + "s — " + diagnosis(liveA) + " / " + diagnosis(liveB));
            // -1 when both were never seen live together, which drops the timing part from the log
            // line.
            long waitMillis = bestAt == 0 ? -1 : bestAt - spawnAt;
            log.add("parallel: samples=" + samples
                    + " both-live-at-once=" + bothLive
                    + " max-live-at-once=" + maxLiveAtOnce
                    + " max-RUNNING-at-once=" + maxRunning
                    + (waitMillis < 0 ? "" : " first-both-live-after-" + waitMillis / 1000 + "s")
                    + " (a max-RUNNING of 1 with both tasks live means the scheduler serialises"
                    + " ticks, which this run reports rather than assumes)");
            log.add("parallel: trace #" + liveA.id() + " | #" + liveB.id()
                    + " -> " + oneLine(trace.toString(), 400));
            // The model's last and worst task-poll durations, logged to put any event-thread
            // stalls in context.
            log.add("parallel: task-poll cost last=" + session.lastTaskPollMillis()
                    + "ms worst=" + session.maxTaskPollMillis() + "ms");
            {
                // Taken after sampling, so it shows the state at the moment sampling stopped.
                File parallelShot = capturePane(pane, "naru-task-parallel");
                log.add("parallel screenshot=" + (parallelShot == null ? "none" : parallelShot.getAbsolutePath()));
            }
            // Only seeing both tasks live at once gates hop 3; the RUNNING count is reported, not
            // required.
            if (!bothLive) {
                fail(project, model, log, pings, maxPing, stallsOver16, stallsOver250,
                        "hop 3 (two tasks never appeared live at the same time; samples=" + samples + ")");
                return;
            }
        } else {
            log.add("parallel: SKIPPED by -Dnaru.smoke.model=false");
        }

        if (liveA != null) {
            NaruTask a = liveA;
            // Passes only when selecting the row succeeds and the rendered detail text names this
            // task as "Task #id".
            detailShown = onEdtReturn(() -> pane.selectTask(a.id()) && pane.detailText().contains("Task #" + a.id()));
            detailHead = onEdtReturn(pane::detailText);
            NaruSessionModel.TaskDetail d = onEdtReturn(() -> session.taskDetail(a.id()));
            // Both counts stay -1 when the model returns no detail for the task.
            frames = d == null ? -1 : d.frames().size();
            traceItems = d == null ? -1 : d.stacktrace().size();
            log.add("detail: selected-and-rendered=" + detailShown + " frames=" + frames
                    + " stacktrace-items=" + traceItems
                    + " head=" + oneLine(detailHead.split("\n")[0], 120));
            int detailChars = detailHead.length();
            int detailLines = (int) detailHead.lines().count();
            log.add("detail: text chars=" + detailChars + " lines=" + detailLines
                    + " area=" + onEdtReturn(() -> pane.detailPreferredSize()));
            // Only the selection and rendering gate the detail claim; the frame and stack counts
            // are reported.
            detailOk = detailShown;
        }

        // ---- hop 4: kill the second task and interrupt the first ----------------
        //
        // Both go through the per-row buttons, so the whole view -> model -> view
        // path runs.
        if (liveB != null) {
            // The Kill press goes through the row's own button; the action note is read right
            // after the click.
            long clickAt = System.currentTimeMillis();
            final boolean clicked = click(pane, liveB.id(), "Kill");
            String note = actionNote(pane);
            // The engine gets 5 s to reach KILLED, then the error text gets up to 5 s more to
            // contain the desktop's kill reason.
            NaruTaskStatus after = awaitEngineStatus(liveB, NaruTaskStatus.KILLED, 5_000);
            String reason = awaitReason(liveB, KILL_REASON, 5_000);
            killReasonKept = reason.contains(KILL_REASON);
            // Either a drawn KILLED status within 3 s or the row leaving within 8 s counts as
            // shown, since the engine may drop the killed task before the pane draws it.
            sawKilledRow = awaitStatus(pane, liveB.id(), NaruTaskStatus.KILLED, 3_000);
            killRowGone = awaitRowGone(pane, liveB.id(), 8_000);
            killShown = sawKilledRow || killRowGone;
            // Needs the click, the engine status KILLED, a note starting with Kill and the
            // engine's kill-requested flag all at once.
            killed = clicked && after == NaruTaskStatus.KILLED
                    && note.startsWith("Kill") && liveB.isKillRequested();
            log.add("kill: clicked=" + clicked + " engine-status=" + after
                    + " kill-requested=" + liveB.isKillRequested() + " reason=" + reason
                    + " note=" + oneLine(note, 60) + " saw-KILLED-row=" + sawKilledRow
                    + " row-gone=" + killRowGone
                    + " in-" + (System.currentTimeMillis() - clickAt) / 1000 + "s");
        }
        if (liveA != null) {
            NaruTask a = liveA;
            // The interrupt flag is read once right after the click, with no waiting.
            boolean clicked = click(pane, a.id(), "Interrupt");
            interrupted = clicked && a.isInterruptRequested();
            NaruSessionModel.TaskDetail d = onEdtReturn(() -> session.taskDetail(a.id()));
            log.add("interrupt: clicked=" + clicked + " engine-flag=" + a.isInterruptRequested()
                    + " rendered-in-detail=" + (d != null && d.interruptRequested())
                    + " status-after=" + (d == null ? "gone" : d.status())
                    + " (soft flag: the task keeps running until it checks it)");
            // Do not let a task keep a model turn alive past the smoke.
            onEdtReturn(() -> session.taskAction(a.id(), NaruSessionModel.TaskAction.KILL));
        }
        // Only checked when the model stages ran; the interrupt result is not part of this test
        // but is required in the final verdict.
        if (useModel && liveB != null && (!killed || !killShown || !killReasonKept)) {
            fail(project, model, log, pings, maxPing, stallsOver16, stallsOver250,
                    "hop 4 (the Kill button did not terminalise the task as the desktop's own"
                            + " kill, or the monitor never reflected it: clicked=" + killed
                            + " shown=" + killShown + " reason-kept=" + killReasonKept + ")");
            return;
        }

        // ---- hop 5: foreground and kill on the tree rows -------------------------
        String fg = action(pane, session, parent.id(), NaruSessionModel.TaskAction.FOREGROUND);
        boolean isFg = parent.isFg();
        boolean fgOnRow = awaitFlag(pane, parent.id(), 'F', true, 3_000);
        // The parent is killed through the model action rather than a button, and a null notice is
        // required for a pass; the children's rows are not checked.
        String killParent = action(pane, session, parent.id(), NaruSessionModel.TaskAction.KILL);
        boolean parentKilledRow = awaitStatus(pane, parent.id(), NaruTaskStatus.KILLED, 3_000);
        // Short-circuits: the row-gone wait only runs when no KILLED row was seen within 3 s.
        boolean parentKillShown = parentKilledRow || awaitRowGone(pane, parent.id(), 5_000);
        log.add("buttons on the tree rows: foreground=" + (fg == null ? "ok" : fg)
                + " engine-fg=" + isFg + " row-gained-F=" + fgOnRow
                + " kill-parent=" + (killParent == null ? "ok" : killParent)
                + " status=" + parent.status() + " drawn-KILLED=" + parentKilledRow
                + " row-left-the-monitor=" + parentKillShown);

        // Writes the model's rows to task-report.txt under the project directory; a failure there
        // is printed and does not affect the verdict.
        dump(session, project.resolve("task-report.txt"));
        File shot = capture(win[0]);
        File paneShot = capturePane(pane, "naru-task-final");
        log.add("screenshot=" + (shot == null ? "none" : shot.getAbsolutePath())
                + " task-pane=" + (paneShot == null ? "none" : paneShot.getAbsolutePath()));

        boolean holdResumeOk = clickedHold && clickedResume && clickedGripper && buttonFlips && engineHeld
                && rowGainedH && engineFree && rowLostH && gripperUnheld;
        // A single ping over 250 ms anywhere in the run fails the verdict even when every stage
        // passed.
        boolean edtOk = stallsOver250.get() == 0;
        // With the model stages off, only the tree, hold/resume, foreground, detail, parent kill
        // and event-thread claims count.
        boolean ok = treeOk && spawnTree && reachable[0] && holdResumeOk && fgOnRow && detailOk
                && killParent == null && parentKillShown && edtOk
                && (!useModel || (bothLive && killed && killShown && killReasonKept && interrupted));
        System.out.println("  claims: spawn-tree=" + treeOk + " pane-on-screen=" + reachable[0]
                + " side-tabs-laid-out=" + (tabProblems == 0) + "(" + tabProblems + ")"
                + " hold/resume=" + holdResumeOk
                + " foreground=" + fgOnRow
                + " parallel-live=" + bothLive
                + " (samples=" + samples + " max-live-at-once=" + maxLiveAtOnce
                + " max-RUNNING-at-once=" + maxRunning + ")");
        System.out.println("  claims: kill=" + (killed && killShown && killReasonKept)
                + " (engine=" + (liveB == null ? "n/a" : liveB.status())
                + " saw-KILLED-row=" + sawKilledRow + " row-gone=" + killRowGone
                + " reason-kept=" + killReasonKept + ")"
                + " interrupt=" + interrupted
                + " detail=" + detailOk + " (frames=" + frames + " stacktrace=" + traceItems + ")");
        // The window's host may be absent, in which case n/a is printed.
        String stats = win[0].host() == null ? "n/a" : win[0].host().statsLine();
        System.out.println("  host-stats=" + stats);
        report(ok, ok ? null : "see the detail lines", project, model, log, pings.get(), maxPing.get(), stallsOver16.get(), stallsOver250.get());

        // Shuts the session down on the event thread before exiting, as fail does on the failure
        // path.
        SwingUtilities.invokeAndWait(session::shutdown);
        System.exit(ok ? 0 : 1);
    }

    /**
     * Finds the {@link TaskPane} in the window and, if the pane holds a toggle
     * button that is not selected, clicks it.
     */
    private static TaskPane taskPane(MainWindow w) throws Exception {
        TaskPane[] out = new TaskPane[1];
        SwingUtilities.invokeAndWait(() -> out[0] = find(w, TaskPane.class));
        TaskPane pane = out[0];
        if (pane == null) {
            return null;
        }
        SwingUtilities.invokeAndWait(() -> {
            // Only the first toggle button found depth-first is considered; an already selected
            // toggle is left alone.
            JToggleButton b = find(pane, JToggleButton.class);
            if (b != null && !b.isSelected()) {
                b.doClick();
            }
        });
        return pane;
    }

    /**
     * Depth-first pre-order search of c's descendants, not c itself: each child is tested before
     * its own children, and the first match in that order is returned, or null.
     */
    private static <T> T find(Container c, Class<T> kind) {
        for (Component x : c.getComponents()) {
            if (kind.isInstance(x)) {
                return kind.cast(x);
            }
            if (x instanceof Container inner) {
                T found = find(inner, kind);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The widget each tab must put on screen, or null where the type is not the point. */
    private static final Map<String, String> TAB_WIDGETS = Map.of(
            "Task tools", "ToolsPane",
            "Inspect", "InspectorPane",
            "Workspace", "WorkbenchPane",
            "Conversation", "TranscriptPane",
            "Session log", "TranscriptPane");

    /**
     * Selects every side tab and checks its component is showing, at least
     * 200x120, and of the expected widget class; returns how many are missing,
     * too small or the wrong widget. Each tab is also captured to a PNG.
     */
    private static int sweepSideTabs(MainWindow w, List<String> log) throws Exception {
        // The counter lives in an array because the event-thread lambda increments it; it is read
        // only after each invokeAndWait has returned.
        int[] problems = new int[1];
        // "Task permissions" has no entry in TAB_WIDGETS, so any widget class passes for it and
        // only its size and visibility are checked.
        for (String title : List.of("Task tools", "Task permissions", "Inspect",
                "Workspace", "Conversation", "Session log")) {
            String[] line = new String[1];
            File[] shot = new File[1];
            SwingUtilities.invokeAndWait(() -> {
                // A tab that cannot be selected counts as a problem and gets no screenshot.
                if (!w.selectSideTab(title)) {
                    line[0] = title + "=missing";
                    problems[0]++;
                    return;
                }
                Component c = w.selectedSideComponent();
                if (c == null) {
                    line[0] = title + "=no component";
                    problems[0]++;
                    return;
                }
                String size = c.getWidth() + "x" + c.getHeight();
                // Shown means showing on screen and at least 200x120 px; e.g. a 180x400 panel
                // fails on width.
                boolean shown = c.isShowing() && c.getWidth() >= 200 && c.getHeight() >= 120;
                String want = TAB_WIDGETS.get(title);
                // Compares the simple class name, so a subclass with another name counts as the
                // wrong widget.
                boolean right = want == null || want.equals(c.getClass().getSimpleName());
                line[0] = title + "=" + c.getClass().getSimpleName() + " " + size
                        + (shown && right ? " shown"
                        : " " + (shown ? "WRONG WIDGET" : "NOT SHOWN"));
                if (!shown || !right) {
                    problems[0]++;
                }
                // The file name keeps only the title's letters in lower case, e.g. "Session log"
                // becomes naru-tab-sessionlog.png; painting happens directly here since this runs
                // on the event thread.
                shot[0] = capturePane(c, "naru-tab-" + title.replaceAll("[^A-Za-z]", "").toLowerCase());
            });
            log.add("  tab " + line[0] + " png=" + (shot[0] == null ? "none" : shot[0].getAbsolutePath()));
        }
        return problems[0];
    }

    /**
     * Formats one trace cell: the status name, or ? when absent, plus any error in braces cut to
     * 50 characters; "gone" when the row is no longer in the model.
     */
    private static String cellOf(List<NaruSessionModel.TaskRow> rows, long id) {
        for (NaruSessionModel.TaskRow r : rows) {
            if (r.id() == id) {
                return (r.status() == null ? "?" : r.status().name())
                        + (r.error() == null ? "" : "{" + oneLine(r.error(), 50) + "}");
            }
        }
        return "gone";
    }

    /**
     * One-line summary of a task for the hop 3 log: id, status, error if any, and the role and
     * content of the last history message.
     */
    private static String diagnosis(NaruTask t) {
        if (t == null) {
            return "(none)";
        }
        StringBuilder sb = new StringBuilder()
                .append('#').append(t.id()).append(' ').append(t.status());
        // Tolerates both a null error holder and an empty one; either way no err= part is added.
        String err = t.error() == null ? null : t.error().orNull();
        if (err != null) {
            sb.append(" err=").append(oneLine(err, 90));
        }
        // Any failure reading the history only drops the last= part.
        try {
            List<NaruMessage> h = t.history();
            if (h != null && !h.isEmpty()) {
                NaruMessage m = h.get(h.size() - 1);
                sb.append(" last=").append(m.getRole()).append(':').append(oneLine(String.valueOf(m.getContent()), 90));
            }
        } catch (RuntimeException ignored) {
            // diagnosis only
        }
        return sb.toString();
    }

    /**
     * Selects the task and runs the model action on the EDT, returning the
     * action's notice.
     */
    private static String action(TaskPane pane, NaruSessionModel s, long id, NaruSessionModel.TaskAction a) throws Exception {
        // The selection result is ignored, so the model action runs even when the row cannot be
        // selected.
        return onEdtReturn(() -> {
            pane.selectTask(id);
            return s.taskAction(id, a);
        });
    }

    /**
     * Selects the row and presses the button with the given text on the EDT —
     * only when it is enabled.
     */
    private static boolean click(TaskPane pane, long id, String buttonText) throws Exception {
        // Returns false without clicking when the row cannot be selected or no enabled button
        // carries exactly that text; doClick fires the button's listeners on the event thread
        // before this returns.
        return onEdtReturn(() -> {
            if (!pane.selectTask(id)) {
                return false;
            }
            JButton b = findButton(pane, buttonText);
            if (b != null && b.isEnabled()) {
                b.doClick();
                return true;
            }
            return false;
        });
    }

    /**
     * Same depth-first order as find; the first button whose text equals the given text exactly
     * wins.
     */
    private static JButton findButton(Container c, String text) {
        for (Component x : c.getComponents()) {
            if (x instanceof JButton b && text.equals(b.getText())) {
                return b;
            }
            if (x instanceof Container inner) {
                JButton found = findButton(inner, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * Same as click but matches a button labelled either Hold or Resume, so one call works
     * whichever state the row is in.
     */
    private static boolean clickHold(TaskPane pane, long id) throws Exception {
        return onEdtReturn(() -> {
            if (!pane.selectTask(id)) {
                return false;
            }
            JButton b = findHoldButton(pane);
            if (b != null && b.isEnabled()) {
                b.doClick();
                return true;
            }
            return false;
        });
    }

    /** The button currently labelled {@code Hold} or {@code Resume}. */
    private static JButton findHoldButton(Container c) {
        for (Component x : c.getComponents()) {
            if (x instanceof JButton b && ("Hold".equals(b.getText()) || "Resume".equals(b.getText()))) {
                return b;
            }
            if (x instanceof Container inner) {
                JButton found = findHoldButton(inner);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /**
     * The hold button's state for the selected row, read on the EDT, or
     * {@code "(no row)"} when the row cannot be selected.
     */
    private static String holdState(TaskPane pane, long id) throws Exception {
        // The row is selected first so the state read belongs to that task.
        return onEdtReturn(() -> pane.selectTask(id) ? pane.holdButtonState() : "(no row)");
    }

    /**
     * Polls the task's held state until it equals {@code want} or
     * {@code millis} elapses.
     */
    private static boolean awaitHeld(NaruTask t, boolean want, long millis) throws Exception {
        // A null task fails at once; otherwise the held flag is checked every 120 ms, and a read
        // that throws ends the wait with false.
        if (t == null) {
            return false;
        }
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            try {
                if (t.isHeld() == want) {
                    return true;
                }
            } catch (RuntimeException engineGone) {
                // the task can no longer be read
                return false;
            }
            Thread.sleep(120);
        }
        return false;
    }

    /**
     * Reads the count and every label inside one event-thread task, so the list is a consistent
     * snapshot of the rows.
     */
    private static List<String> labelsOf(TaskPane pane) throws Exception {
        return onEdtReturn(() -> {
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < pane.taskCount(); i++) {
                rows.add(pane.rowLabelAt(i));
            }
            return rows;
        });
    }

    private static List<NaruSessionModel.TaskRow> snapshot(NaruSessionModel s) throws Exception {
        // Read on the event thread so the row list is taken in one step between refreshes.
        return onEdtReturn(s::tasks);
    }

    private static String label(TaskPane pane, int i) throws Exception {
        // Negative or out-of-range indexes give an empty label, so the startsWith checks in hop 1
        // fail instead of throwing.
        if (i < 0) {
            return "";
        }
        List<String> ls = labelsOf(pane);
        return i < ls.size() ? ls.get(i) : "";
    }

    private static String monitorNote(TaskPane pane) throws Exception {
        return onEdtReturn(pane::monitorNote);
    }

    private static String actionNote(TaskPane pane) throws Exception {
        return onEdtReturn(pane::actionNote);
    }

    /**
     * Polls the row labels until the panel shows at least {@code n} rows or
     * {@code millis} elapses; returns the last labels read.
     */
    private static List<String> awaitRows(TaskPane pane, int n, long millis) throws Exception {
        // Returns the last list read; with a budget of zero or less it returns the empty list
        // without reading.
        long until = System.currentTimeMillis() + millis;
        List<String> ls = List.of();
        while (System.currentTimeMillis() < until) {
            ls = labelsOf(pane);
            if (ls.size() >= n) {
                return ls;
            }
            Thread.sleep(150);
        }
        return ls;
    }

    /**
     * Polls the live row until its flags carry or lose {@code flag}, re-reading
     * the row every turn.
     */
    private static boolean awaitFlag(TaskPane pane, long id, char flag, boolean want, long millis) throws Exception {
        // A row that is absent never counts, even when the flag is meant to be gone, so a row that
        // vanishes makes this wait return false.
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            List<String> ls = labelsOf(pane);
            int i = indexOf(ls, id);
            if (i >= 0 && flagIn(ls.get(i), flag) == want) {
                return true;
            }
            Thread.sleep(120);
        }
        return false;
    }

    /** Whether {@code flag} appears between the label's first {@code [} and the following {@code ]}. */
    private static boolean flagIn(String label, char flag) {
        // Looks only inside the first bracket pair. Example: "x [HF] y" with 'F' is true; a label
        // with no '[' or no closing ']' after it is false.
        int open = label.indexOf('[');
        int close = label.indexOf(']', open + 1);
        return open >= 0 && close > open && label.substring(open + 1, close).indexOf(flag) >= 0;
    }

    /**
     * Polls the live row's status until it <em>is</em> {@code want} or
     * {@code millis} elapses.
     */
    private static boolean awaitStatus(TaskPane pane, long id, NaruTaskStatus want, long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            List<String> ls = labelsOf(pane);
            int i = indexOf(ls, id);
            // The status name must be surrounded by spaces, so a status written at the very end of
            // a label does not match.
            if (i >= 0 && ls.get(i).contains(" " + want.name() + " ")) {
                return true;
            }
            Thread.sleep(120);
        }
        return false;
    }

    /**
     * Polls until the live row has been deregistered or {@code millis} elapses.
     */
    private static boolean awaitRowGone(TaskPane pane, long id, long millis) throws Exception {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            // Re-reads all labels each turn; returns true as soon as no row starts with the id.
            if (indexOf(labelsOf(pane), id) < 0) {
                return true;
            }
            Thread.sleep(120);
        }
        return false;
    }

    /**
     * Polls the engine status until it <em>is</em> {@code want} or the budget
     * ends, returning the last status read ({@code null} when the read threw).
     */
    private static NaruTaskStatus awaitEngineStatus(NaruTask t, NaruTaskStatus want, long millis) throws Exception {
        // Unlike awaitHeld, a read that throws does not end the wait: it records null and polls
        // again, so the result is null only if the last read threw.
        long until = System.currentTimeMillis() + millis;
        NaruTaskStatus last = null;
        while (System.currentTimeMillis() < until && last != want) {
            try {
                last = t.status();
            } catch (RuntimeException engineGone) {
                last = null;
            }
            if (last == want) {
                return last;
            }
            Thread.sleep(120);
        }
        return last;
    }

    /**
     * Polls the task's error text until it contains {@code needle} or the
     * budget ends; a read that throws is reported in the returned text.
     */
    private static String awaitReason(NaruTask t, String needle, long millis) throws Exception {
        // A null error is read as the text "null", and a read that throws becomes its own message;
        // both keep polling until the needle appears or the budget ends, returning the last text
        // cut to 120 characters.
        long until = System.currentTimeMillis() + millis;
        String reason = "";
        while (System.currentTimeMillis() < until) {
            String raw;
            try {
                raw = String.valueOf(t.error().orNull());
            } catch (RuntimeException e) {
                raw = "error() threw " + e;
            }
            reason = oneLine(raw, 120);
            if (reason.contains(needle)) {
                return reason;
            }
            Thread.sleep(120);
        }
        return reason;
    }

    /**
     * Finds the row for {@code id}, skipping the tree prefix a child row's
     * label carries.
     */
    private static int indexOf(List<String> labels, long id) {
        // The trailing space keeps #1 from matching a row for #12. Example: "   └ #12 ..." is
        // trimmed, loses one └ and is trimmed again to "#12 ...", which matches id 12.
        String key = "#" + id + " ";
        for (int i = 0; i < labels.size(); i++) {
            String head = labels.get(i).trim();
            if (head.startsWith("└")) {
                head = head.substring(1).trim();
            }
            if (head.startsWith(key)) {
                return i;
            }
        }
        return -1;
    }

    private static void submit(NaruSessionModel s, String line) throws Exception {
        // Runs submit on the event thread and waits for it to return.
        SwingUtilities.invokeAndWait(() -> s.submit(line));
    }

    private static NaruSessionModel awaitSession(MainWindow w, int seconds) throws Exception {
        // seconds × 4 polls, 250 ms apart, e.g. 60 gives 240; a session counts as ready only when
        // it is running and has an engine session.
        for (int i = 0; i < seconds * 4; i++) {
            NaruSessionModel s = w.session();
            if (s != null && s.isRunning() && s.session() != null) {
                return s;
            }
            Thread.sleep(250);
        }
        // On timeout the current value is returned anyway, which may be null or not running, so
        // callers must check it.
        return w.session();
    }

    /**
     * seen is an in/out counter: a pending request is returned only when the request count has
     * moved past it, and seen is then advanced; null means the deadline passed.
     */
    private static NaruInputRequest awaitNewRequest(NaruSessionModel s, long[] seen, long deadline) throws Exception {
        while (System.currentTimeMillis() < deadline) {
            NaruInputRequest[] now = new NaruInputRequest[1];
            long[] count = new long[1];
            SwingUtilities.invokeAndWait(() -> {
                now[0] = s.pendingRequest();
                count[0] = s.inputRequestsSeen();
            });
            if (now[0] != null && count[0] > seen[0]) {
                seen[0] = count[0];
                return now[0];
            }
            Thread.sleep(250);
        }
        return null;
    }

    private static void awaitQuiet(NaruSessionModel s, long deadline, List<String> log) throws Exception {
        // Quiet means the transcript's block count has not changed for over 4 s, sampled every 500
        // ms; e.g. counts 10, 12, 12, … return about 4.5 s after the last change.
        int last = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            int total = onEdtReturn(() -> s.transcript().totalBlocks());
            if (total != last) {
                last = total;
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 4000) {
                return;
            }
            Thread.sleep(500);
        }
        // Reached only when the deadline passes first; the shortfall is logged rather than thrown.
        log.add("note: the transcript never went quiet before the deadline");
    }

    /**
     * Writes a row count followed by each row's label as TaskText formats it; any exception is
     * printed instead of thrown.
     */
    private static void dump(NaruSessionModel s, NPath file) {
        try {
            StringBuilder sb = new StringBuilder();
            List<NaruSessionModel.TaskRow> rows = onEdtReturn(s::tasks);
            sb.append("rows=").append(rows.size()).append('\n');
            for (NaruSessionModel.TaskRow r : rows) {
                sb.append(TaskText.rowLabel(r)).append('\n');
            }
            file.writeString(sb.toString());
            System.out.println("  task-report=" + file);
        } catch (Exception e) {
            System.out.println("  task-report failed: " + e);
        }
    }

    private static File capture(MainWindow w) {
        try {
            // Grabs the fixed 1400x900 screen region at the origin, which covers the window placed
            // at 0,0; in a headless environment Robot throws and null is returned.
            BufferedImage img = new Robot().createScreenCapture(new Rectangle(1400, 900));
            File f = new File(System.getProperty("java.io.tmpdir"), "naru-task-smoke.png");
            ImageIO.write(img, "png", f);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * PNG of ONE component painted into an off-screen buffer — the component
     * and nothing else, unlike the whole-screen capture of {@link #capture}.
     * Returns {@code null} rather than throwing: a failure here must not take
     * the report down with it.
     */
    private static File capturePane(Component c, String name) {
        // A missing or zero-sized component has nothing to paint, so no file is written.
        if (c == null || c.getWidth() <= 0 || c.getHeight() <= 0) {
            return null;
        }
        try {
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_ARGB);
            Graphics g = img.createGraphics();
            try {
                // Painted on the event thread, which refreshes the rows meanwhile.
                if (SwingUtilities.isEventDispatchThread()) {
                    c.paint(g);
                } else {
                    SwingUtilities.invokeAndWait(() -> c.paint(g));
                }
            } finally {
                // The graphics context is disposed even when painting throws.
                g.dispose();
            }
            // A fixed name per call site, so a later capture with the same name replaces the
            // earlier file.
            File f = new File(System.getProperty("java.io.tmpdir"), name + ".png");
            ImageIO.write(img, "png", f);
            return f;
        } catch (Exception paintRefused) {
            return null;
        }
    }

    /**
     * Failure path in a fixed order: log the stage, print the report, dump rows and the pane while
     * the session still runs, then shut the session down and exit with 1.
     */
    private static void fail(NPath project, String model, List<String> log,
                             AtomicInteger pings, AtomicLong maxPing, AtomicInteger over16, AtomicInteger over250, String hop) {
        log.add("FAILED HOP: " + hop);
        report(false, hop, project, model, log, pings.get(), maxPing.get(), over16.get(), over250.get());
        postMortem();
        if (live != null) {
            try {
                SwingUtilities.invokeAndWait(live::shutdown);
            } catch (Exception ignored) {
                // best-effort: we are already exiting
            }
        }
        System.exit(1);
    }

    /**
     * Prints the header, event-thread statistics with stall times, any stack dumps, every log
     * line, the failure detail when given, and the VERDICT line last.
     */
    private static void report(boolean ok, String detail, NPath project, String model, List<String> log,
                               int pings, long maxPing, int over16, int over250) {
        System.out.println("SMOKE tasks");
        System.out.println("  project=" + project);
        System.out.println("  model=" + model);
        System.out.println("  edt-pings=" + pings + " max-ping-ms=" + maxPing
                + " stalls-over-16ms=" + over16 + " stalls-over-250ms=" + over250 + stallTimes());
        // The synchronized list's lock must be held while iterating it, because the pinger can
        // still add a dump at this point.
        synchronized (edtStacks) {
            for (String s : edtStacks) {
                System.out.println("  edt-busy:" + s);
            }
        }
        for (String l : log) {
            System.out.println("  " + l);
        }
        if (detail != null) {
            System.out.println("  failure: " + detail);
        }
        System.out.println("  VERDICT=" + (ok
                ? "PASS — spawn tree, hold/resume, live parallel tasks, kill/interrupt, frames"
                : "FAIL — see the detail above"));
    }

    // Every instant a stall above 250 ms was observed; reported as seconds since
    // the smoke started.
    private static final List<Long> stallAtMillis = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set at the start of main; stallTimes subtracts it from each recorded stall.
     */
    private static long runStart;

    /**
     * Empty when there was no stall over 250 ms. Example: runStart 1000 and a stall at 6500 print
     * 5 inside stall-at-seconds[…].
     */
    private static String stallTimes() {
        if (stallAtMillis.isEmpty()) {
            return "";
        }
        StringBuilder sb = new StringBuilder(" stall-at-seconds[");
        synchronized (stallAtMillis) {
            for (int i = 0; i < stallAtMillis.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                sb.append((stallAtMillis.get(i) - runStart) / 1000);
            }
        }
        return sb.append(']').toString();
    }

    /**
     * Prints the model's row count, transcript size and whether a request is parked, then every
     * row label cut to 160 characters, all read on the event thread; any failure is printed rather
     * than thrown.
     */
    private static void postMortem() {
        NaruSessionModel s = live;
        if (s == null) {
            return;
        }
        try {
            SwingUtilities.invokeAndWait(() -> {
                List<NaruSessionModel.TaskRow> rows = s.tasks();
                System.out.println("  post-mortem: task rows=" + rows.size()
                        + " transcript blocks=" + s.transcript().totalBlocks()
                        + " parked=" + (s.pendingRequest() != null));
                for (NaruSessionModel.TaskRow r : rows) {
                    System.out.println("    " + oneLine(TaskText.rowLabel(r), 160));
                }
            });
            // The last picture of the panel, so a failure leaves evidence of what
            // stood on screen.
            MainWindow w = liveWin;
            TaskPane p = livePane;
            if (w != null && p != null) {
                System.out.println("  post-mortem task-pane=" + capturePane(p, "naru-task-failure"));
            }
        } catch (Exception e) {
            System.out.println("  post-mortem failed: " + e);
        }
    }

    /** A value-returning body run by {@link #onEdtReturn}. */
    @FunctionalInterface
    interface Edt<T> {
        /**
         * May throw a checked exception, which onEdtReturn wraps so it can cross the event-thread
         * boundary.
         */
        T get() throws Exception;
    }

    /**
     * Runs {@code body} on the EDT and hands its value back to the calling
     * thread. An exception {@code body} throws is wrapped in a
     * {@link RuntimeException}.
     */
    @SuppressWarnings("unchecked")
    private static <T> T onEdtReturn(Edt<T> body) throws Exception {
        // The value travels back through a one-slot array; an exception from the body is wrapped
        // in a RuntimeException, which invokeAndWait then reports to the caller wrapped in an
        // InvocationTargetException. The cast is unchecked, so a wrong T only fails where the
        // caller uses the value.
        Object[] box = new Object[1];
        SwingUtilities.invokeAndWait(() -> {
            try {
                box[0] = body.get();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        return (T) box[0];
    }

    private static String oneLine(String s, int max) {
        // Null becomes "null", line breaks become spaces, and anything longer than max is cut with
        // an ellipsis, e.g. "abcdefg" with max 5 gives "abcde…".
        String x = String.valueOf(s).replace('\n', ' ').replace('\r', ' ').trim();
        return x.length() > max ? x.substring(0, max) + "…" : x;
    }
}
