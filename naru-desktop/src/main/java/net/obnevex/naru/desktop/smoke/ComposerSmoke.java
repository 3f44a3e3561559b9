/*
 * Drives a live MainWindow with java.awt.Robot keystrokes to check the composer: Ctrl+Space must
 * show a candidate list, Enter must take the highlighted candidate, Shift+Enter must add a
 * newline, and a plain Enter must deliver the draft to a task parked on input. main runs these
 * steps in order after waiting for a running session, finding or creating a parked input request,
 * selecting that task and forcing focus onto the composer. A daemon pinger thread measures how
 * long the EDT takes to answer and keeps the results in shared atomic counters. The log and
 * failures lists collect lines that finish prints with a verdict, and the exit code is 0 only when
 * failures is empty. Swing state is read through invokeAndWait helpers.
 */
package net.obnevex.naru.desktop.smoke;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.desktop.MainWindow;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.ui.ComposerArea;
import net.obnevex.naru.desktop.ui.InputPane;
import net.obnevex.naru.desktop.ui.TaskPane;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.swing.NSwingUtils;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.swing.plaf.UIPlafManager;

import org.fife.ui.rsyntaxtextarea.RSyntaxTextArea;

/// Verifies the `ComposerArea` inside the running window.
public final class ComposerSmoke {

    /**
     * Written by the pinger thread and read by main and finish: pings counts completed EDT round
     * trips, maxPing holds the longest in milliseconds, and stalls16 counts those over 16 ms.
     */
    private static final AtomicInteger pings = new AtomicInteger();
    private static final AtomicLong maxPing = new AtomicLong();
    private static final AtomicInteger stalls16 = new AtomicInteger();
    /**
     * Lines gathered during the run and printed in order by finish; failures holds the reasons
     * that turn the verdict to FAIL.
     */
    private static final List<String> log = new ArrayList<>();
    private static final List<String> failures = new ArrayList<>();

    private ComposerSmoke() {
    }

    public static void main(String[] args) throws Exception {
        Nuts.require();
        NSwingUtils.prepareUI();
        // FlatDark is applied last, so it is the look and feel expected for the run; the one
        // actually in effect is logged once the window is up.
        UIPlafManager.getCurrentManager().apply("FlatLight");
        UIPlafManager.getCurrentManager().apply("FlatDark");

        // Robot cannot send keys or take screenshots without a display, so a headless run exits
        // with code 1 before any window is built.
        if (GraphicsEnvironment.isHeadless()) {
            System.out.println("SMOKE composer\n  VERDICT=FAIL — this run needs a display (Robot)");
            System.exit(1);
        }

        // The project folder comes from the first argument or a fixed folder under the temp
        // directory, made absolute and created if it does not exist.
        NPath project = NPath.of(args.length > 0 ? args[0]
                : System.getProperty("java.io.tmpdir") + "/naru-composer-smoke").toAbsolute();
        project.mkdirs();

        // Started before the window is built, so the ping counters also cover startup and project
        // opening.
        startPinger();

        // The one-element array carries the window built on the EDT out of the invokeAndWait
        // lambda.
        MainWindow[] win = new MainWindow[1];
        SwingUtilities.invokeAndWait(() -> {
            MainWindow w = new MainWindow();
            w.setSize(1380, 860);
            w.setLocation(0, 0);
            w.setVisible(true);
            w.openProject(project);
            win[0] = w;
        });
        log.add("laf=" + UIManager.getLookAndFeel().getName()
                + "/" + UIManager.getLookAndFeel().getID());

        // Waits up to 90 s; a null result means awaitSession has already recorded the failure.
        NaruSessionModel session = awaitSession(win[0], 90);
        if (session == null) {
            finish(false, project);
            System.exit(1);
        }
        log.add("tasks: " + describe(session));

        // Prefers a request that is already pending, waiting up to 30 s for one, and otherwise
        // parks one itself; -1 from both ends the run.
        long parkedId = awaitParkedTask(session, 30);
        if (parkedId < 0) {
            parkedId = parkOne(session);
        }
        if (parkedId < 0) {
            finish(false, project);
            System.exit(1);
        }
        log.add("input parked on task #" + parkedId + ", composer enabled=" + onEdtReturn(() -> composerEnabled(win[0])));
        final long parked = parkedId;
        // Selects the parked task in the task rail; the fixed 400 ms pause gives the UI time to
        // react before the enabled check.
        onEdt(() -> {
            TaskPane rail = find(win[0], TaskPane.class);
            if (rail != null) {
                rail.selectTask(parked);
            }
        });
        Thread.sleep(400);

        // Only records the failure; the keystroke tests still run so the report shows how far the
        // composer works.
        if (!onEdtReturn(() -> composerEnabled(win[0]))) {
            fail("the composer stayed disabled with a parked request on the selected task");
        }

        Robot robot = new Robot();
        ComposerArea area = onEdtReturn(() -> find(win[0], ComposerArea.class));
        if (area == null) {
            finish(false, project);
            System.exit(1);
        }
        log.add("composer class=" + area.getClass().getSimpleName()
                + " rows=" + onEdtReturn(() -> area.getLineCount())
                + " wrap=" + onEdtReturn(area::getLineWrap));

        // Robot keystrokes go to whatever component owns focus, so without focus on the composer
        // none of the later checks would mean anything and the run stops.
        if (!awaitFocus(area, win[0], robot)) {
            fail("the composer never took focus, so nothing below is a keystroke test");
            finish(false, project);
            System.exit(1);
        }

        // Snapshot taken so the report can count only the stalls from the first keystroke onward.
        int stallsBefore = stalls16.get();

        // Type `/mod` into the composer, then ask for completion with Ctrl+Space.
        type(robot, KeyEvent.VK_SLASH);
        for (int vk : new int[]{KeyEvent.VK_M, KeyEvent.VK_O, KeyEvent.VK_D}) {
            type(robot, vk);
        }
        // Taken just before the Ctrl+Space chord, so askToPaintMicros covers the keystroke, the
        // completion work, painting and up to one 20 ms polling step of await.
        long keyDown = System.nanoTime();
        robot.keyPress(KeyEvent.VK_CONTROL);
        robot.keyPress(KeyEvent.VK_SPACE);
        robot.keyRelease(KeyEvent.VK_SPACE);
        robot.keyRelease(KeyEvent.VK_CONTROL);

        boolean shown = await(10000, () -> onEdtReturnBool(area::isCompletionVisible));
        // Kept in microseconds and divided by 1000 for the log, for example 123456 µs is logged as
        // 123 ms.
        long askToPaintMicros = (System.nanoTime() - keyDown) / 1000;
        if (!shown) {
            fail("Ctrl+Space did not open the candidate list in the real window");
        }
        int count = onEdtReturn(area::completionCount);
        log.add("ctrl+space: " + count + " candidates, "
                + (askToPaintMicros / 1000) + "ms from the keystroke to the list being visible"
                + ", engine work " + onEdtReturn(area::lastCompletionMicros) + "µs"
                + " (" + onEdtReturn(area::lastCompletionCount) + " rows)");

        onEdt(() -> {
            for (int i = 0; i < Math.min(5, area.completionCount()); i++) {
                log.add("  candidate[" + i + "] = " + area.completionLabelAt(i));
            }
        });
        // Null means no showing JPopupMenu was found in the window's component tree, which the log
        // reports as a heavyweight popup.
        String where = popupOnScreen(win[0], area);
        log.add("popup: "
                + (where == null
                ? "heavyweight (its own window, inside the screen shot)"
                : "at " + where + ", caret at " + onEdtReturn(() -> area.getLocationOnScreen())));
        File open = capture(robot, "naru-composer-open");
        log.add("screenshot: " + open);

        // Read before Enter so the check can require the whole text to equal the candidate's
        // insert text, meaning the typed /mod must have been replaced, not appended to.
        String wanted = onEdtReturn(area::selectedCompletionInsert);
        int beforeLen = onEdtReturn(() -> area.getText().length());
        type(robot, KeyEvent.VK_ENTER);
        boolean applied = await(3000, () -> onEdtReturnBool(() -> area.getText().equals(wanted)));
        log.add("accept: \"" + areaText(area) + "\" (was " + beforeLen + " chars, insert \"" + wanted + "\")");
        if (!applied) {
            fail("Enter did not leave the highlighted candidate as the whole line");
        }
        if (onEdtReturn(area::isCompletionVisible)) {
            fail("the list stayed open after the candidate was taken");
        }
        File accepted = capture(robot, "naru-composer-accepted");
        log.add("screenshot: " + accepted);

        // Shift+Enter with no list open must be a newline, not a send.
        type(robot, KeyEvent.VK_ENTER, KeyEvent.VK_SHIFT);
        type(robot, KeyEvent.VK_X);
        boolean twoLines = await(3000, () -> onEdtReturnBool(() -> area.getLineCount() >= 2));
        log.add("shift+enter: line count " + onEdtReturn(area::getLineCount)
                + ", composer text \"" + areaText(area) + "\"");
        if (!twoLines) {
            fail("Shift+Enter did not add a newline in the real window");
        }

        String draft = areaText(area);
        // Separate snapshot so the send line reports only the stalls that happen while the draft
        // is delivered.
        int stallsBeforeSend = stalls16.get();
        type(robot, KeyEvent.VK_ENTER);
        // Released when the task's row is gone or no longer BLOCKED_ON_INPUT; rowFor reads the
        // model's task list on the EDT.
        boolean released = await(10000, () -> onEdtReturnBool(() -> {
            NaruSessionModel.TaskRow r = rowFor(session, parked);
            return r == null || r.status() != NaruTaskStatus.BLOCKED_ON_INPUT;
        }));
        log.add("send: \"" + draft.replace("\n", " ") + "\" released task #" + parkedId
                + " (" + (released ? "no longer BLOCKED_ON_INPUT" : "still blocked") + ")"
                + ", " + (stalls16.get() - stallsBeforeSend) + " EDT stalls over 16ms during the send");
        if (!released) {
            fail("Enter with the list closed did not deliver the draft to the parked task");
        }

        log.add("edt stalls over 16ms since the first keystroke: " + (stalls16.get() - stallsBefore)
                + " of " + pings.get() + " pings (max " + maxPing.get() + "ms)");

        // Counts the syntax text areas found in the main panes and in the whole window.
        List<String> areas = onEdtReturn(() -> {
            List<String> out = new ArrayList<>();
            for (String pane : List.of("TaskPane", "InspectorPane", "WorkbenchPane")) {
                Component c = findByName(win[0], pane);
                out.add(pane + "=" + (c == null ? "absent" : countMonospace((Container) c) + " monospace area(s)"));
            }
            out.add("window total RSTA=" + countRsta(win[0]));
            return out;
        });
        for (String line : areas) {
            log.add("reuse: " + line);
        }

        finish(failures.isEmpty(), project);
        System.exit(failures.isEmpty() ? 0 : 1);
    }

    /**
     * Supplier-like callback that onEdtReturn runs on the EDT to hand a value back to the calling
     * thread.
     */
    @FunctionalInterface
    interface Edt<T> {
        T get();
    }

    /**
     * True only when a ComposerArea is found and enabled and an InputPane is found anywhere in the
     * window.
     */
    private static boolean composerEnabled(MainWindow w) {
        ComposerArea composer = find(w, ComposerArea.class);
        InputPane inputPane = find(w, InputPane.class);
        return composer != null && composer.isEnabled() && inputPane != null;
    }

    /**
     * Escapes newlines so the text fits on one log line, and gives "?" when the EDT call fails,
     * because onEdtReturn rethrows as RuntimeException.
     */
    private static String areaText(ComposerArea area) {
        try {
            return onEdtReturn(area::getText).replace("\n", "\\n");
        } catch (Exception e) {
            return "?";
        }
    }

    /// Where the completion popup is on screen, or null when no showing
    /// `JPopupMenu` is found inside the window.
    private static String popupOnScreen(MainWindow w, ComposerArea area) {
        // Takes the first JPopupMenu found depth first; if it stops showing between the isShowing
        // check and getLocationOnScreen, the exception makes the result null.
        JPopupMenu popup = find(w, JPopupMenu.class);
        if (popup != null && popup.isShowing()) {
            try {
                return popup.getLocationOnScreen() + " " + popup.getSize();
            } catch (Exception e) {
                return null;
            }
        }
        return null;
    }

    /// Parks an input request on the live session's foreground task from a
    /// separate thread, then waits for the session to publish it.
    private static long parkOne(NaruSessionModel session) {
        // The foreground task id is read on the EDT; -1 means the model has no live session.
        long fg = onEdtReturn(() -> {
            NaruSession s = session.session();
            return s == null ? -1L : s.foregroundTaskId();
        });
        if (fg < 0) {
            fail("the session has no foreground task to park on");
            return -1;
        }
        // join waits at most 15 s, so the run goes on even if the thread is still inside
        // requestInput.
        Thread t = new Thread(() -> {
            NaruTask task = session.session().findTask(fg).orNull();
            if (task != null) {
                task.requestInput(NMsg.ofC("which model should answer this? (parked by ComposerSmoke)"));
            }
        }, "smoke-park");
        t.start();
        try {
            t.join(15000);
        } catch (InterruptedException ignored) {
            Thread.currentThread().interrupt();
        }
        // Whether the request landed is judged only by the model publishing a pending request
        // within 20 s.
        long parked = awaitParkedTask(session, 20);
        if (parked < 0) {
            fail("requestInput did not park task #" + fg + " and publish a pending request");
        }
        return parked;
    }

    /**
     * Polls every 200 ms and returns the id of the task behind the pending request, which need not
     * be the foreground task; -1 after the deadline.
     */
    private static long awaitParkedTask(NaruSessionModel session, int seconds) {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < until) {
            Long fromPending = onEdtReturn(() -> {
                return session.pendingRequest() == null ? null : session.pendingRequest().task().id();
            });
            if (fromPending != null) {
                return fromPending;
            }
            sleep(200);
        }
        return -1;
    }

    /**
     * Linear scan of the model's rows; null when no row has the id, which the send check treats as
     * released.
     */
    private static NaruSessionModel.TaskRow rowFor(NaruSessionModel session, long id) {
        for (NaruSessionModel.TaskRow r : session.tasks()) {
            if (r.id() == id) {
                return r;
            }
        }
        return null;
    }

    /**
     * Lists every row as id, status and interactive or batch, keeping a trailing comma, and gives
     * "none" when there are no rows.
     */
    private static String describe(NaruSessionModel session) {
        StringBuilder sb = new StringBuilder();
        for (NaruSessionModel.TaskRow r : session.tasks()) {
            sb.append('#').append(r.id()).append(' ').append(r.status())
                    .append(r.conversation() ? " (interactive)" : " (batch)").append(", ");
        }
        return sb.length() == 0 ? "none" : sb.toString();
    }

    /**
     * Tries for up to 8 s with 80 ms between attempts, then checks once more after the deadline.
     */
    private static boolean awaitFocus(ComposerArea area, MainWindow w, Robot robot) throws Exception {
        long until = System.currentTimeMillis() + 8000;
        while (System.currentTimeMillis() < until) {
            if (onEdtReturnBool(area::isFocusOwner)) {
                return true;
            }
            // Keep raising the window and requesting focus until it lands.
            onEdt(() -> {
                w.toFront();
                w.requestFocus();
                area.requestFocusInWindow();
            });
            robot.delay(80);
        }
        return onEdtReturnBool(area::isFocusOwner);
    }

    /**
     * The 30 ms delay after each key gives the EDT time to process it before the next key is sent.
     */
    private static void type(Robot robot, int vk) {
        robot.keyPress(vk);
        robot.keyRelease(vk);
        robot.delay(30);
    }

    /**
     * Here modifierKey is a single key code, pressed before the key and released after it.
     */
    private static void type(Robot robot, int vk, int modifierKey) {
        robot.keyPress(modifierKey);
        robot.keyPress(vk);
        robot.keyRelease(vk);
        robot.keyRelease(modifierKey);
        robot.delay(30);
    }

    /**
     * Captures a fixed 1380 by 880 region from the screen origin, which covers the window placed
     * at 0,0 with size 1380 by 860; the PNG in the temp directory is overwritten each run, and any
     * error gives null, logged as "screenshot: null".
     */
    private static File capture(Robot robot, String name) {
        try {
            BufferedImage img = robot.createScreenCapture(new Rectangle(1380, 880));
            File f = new File(System.getProperty("java.io.tmpdir"), name + ".png");
            ImageIO.write(img, "png", f);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Counts every RSyntaxTextArea at any depth, including ones nested inside another counted
     * component, since the recursion runs for matches too.
     */
    private static int countRsta(Container c) {
        int n = 0;
        for (Component x : c.getComponents()) {
            if (x instanceof RSyntaxTextArea) {
                n++;
            }
            if (x instanceof Container inner) {
                n += countRsta(inner);
            }
        }
        return n;
    }

    /**
     * Here a text area counts as monospace when its font family is anything other than
     * "SansSerif".
     */
    private static int countMonospace(Container c) {
        int n = 0;
        for (Component x : c.getComponents()) {
            if (x instanceof RSyntaxTextArea t && !t.getFont().getFamily().equals("SansSerif")) {
                n++;
            }
            if (x instanceof Container inner) {
                n += countMonospace(inner);
            }
        }
        return n;
    }

    /**
     * Matches on the simple class name only, returning the first match in depth-first order; the
     * container passed in is never tested itself.
     */
    private static Component findByName(Container c, String simpleName) {
        for (Component x : c.getComponents()) {
            if (x.getClass().getSimpleName().equals(simpleName)) {
                return x;
            }
            if (x instanceof Container inner) {
                Component f = findByName(inner, simpleName);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }

    /**
     * Returns the first instance in depth-first order, testing each component before its children;
     * the container passed in is not itself tested.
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

    /**
     * Polls every 150 ms; after the deadline a running session is still accepted even if its
     * session() is null, and only a missing or stopped model records a failure.
     */
    private static NaruSessionModel awaitSession(MainWindow w, int seconds) throws Exception {
        long until = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < until) {
            NaruSessionModel s = w.session();
            if (s != null && s.isRunning() && s.session() != null) {
                return s;
            }
            Thread.sleep(150);
        }
        NaruSessionModel s = w.session();
        if (s != null && s.isRunning()) {
            return s;
        }
        fail("the session never started within " + seconds + "s");
        return null;
    }

    /**
     * Polls every 20 ms and checks once more after the deadline, so a condition that turns true at
     * the last moment still counts.
     */
    private static boolean await(long millis, BooleanSupplier body) {
        long until = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < until) {
            if (body.getAsBoolean()) {
                return true;
            }
            sleep(20);
        }
        return body.getAsBoolean();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Any exception from the EDT call reads as false, so the await loops keep polling instead of
     * aborting.
     */
    private static boolean onEdtReturnBool(BooleanSupplier body) {
        try {
            return onEdtReturn(body::getAsBoolean);
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Every 50 ms posts an empty task with invokeAndWait and times the round trip; the thread ends
     * on an exception or an interrupt, and as a daemon it never holds up System.exit.
     */
    private static void startPinger() {
        Thread pinger = new Thread(() -> {
            while (true) {
                long t = System.currentTimeMillis();
                try {
                    SwingUtilities.invokeAndWait(() -> {
                    });
                } catch (Exception e) {
                    return;
                }
                long d = System.currentTimeMillis() - t;
                pings.incrementAndGet();
                maxPing.accumulateAndGet(d, Math::max);
                if (d > 16) {
                    stalls16.incrementAndGet();
                }
                try {
                    Thread.sleep(50);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "edt-pinger");
        pinger.setDaemon(true);
        pinger.start();
    }

    private static void onEdt(Runnable body) throws Exception {
        SwingUtilities.invokeAndWait(body);
    }

    /**
     * The one-element array carries the value out of the lambda; any failure, including one thrown
     * by body, is rethrown wrapped in RuntimeException.
     */
    private static <T> T onEdtReturn(Edt<T> body) {
        try {
            Object[] box = new Object[1];
            SwingUtilities.invokeAndWait(() -> box[0] = body.get());
            @SuppressWarnings("unchecked")
            T value = (T) box[0];
            return value;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Failures are only recorded here; whether the run passes is decided when finish is called.
     */
    private static void fail(String message) {
        failures.add(message);
    }

    /**
     * ok comes from the caller, so early exits print FAIL even if failures is empty; the counters,
     * log lines and failures are printed before the verdict.
     */
    private static void finish(boolean ok, NPath project) {
        System.out.println("SMOKE composer");
        System.out.println("  project=" + project);
        System.out.println("  edt-pings=" + pings.get() + " max-ping-ms=" + maxPing.get()
                + " stalls-over-16ms=" + stalls16.get());
        for (String l : log) {
            System.out.println("  " + l);
        }
        for (String f : failures) {
            System.out.println("  failure: " + f);
        }
        System.out.println("  VERDICT="
                + (ok
                ? "PASS — Ctrl+Space opens the engine's candidates in the real window, Enter takes the highlighted row at the engine's span, Shift+Enter writes a newline and the send still reaches the parked task"
                : "FAIL — see the failures above"));
    }
}
