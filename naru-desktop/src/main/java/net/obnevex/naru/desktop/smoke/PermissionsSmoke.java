/*
 * Runs a live end-to-end check that a deny rule written to a project's permission file reaches the
 * running desktop, blocks a tool call and shows up in the UI, then exits with status 0 on pass and
 * 1 on fail. main writes the project files and policy, starts an event-thread watchdog, boots a
 * MainWindow on the event thread and then walks the stages in order: policy loaded, store
 * readable, first prompt, denial turn, denial card, counted pane row, jump to the row, save and
 * reload through the pane, and an allowed control read. Each stage either records a line in the
 * shared log list or stops the run through report and System.exit. Every read or change of
 * session, pane or window state goes through SwingUtilities.invokeAndWait, using one-element
 * arrays to carry values out of the lambdas. The static live and liveWin fields let postMortem
 * inspect the same session and window after a failure.
 */
package net.obnevex.naru.desktop.smoke;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Supplier;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.access.NaruPermissionStore;
import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.desktop.MainWindow;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.model.PermissionsModel;
import net.obnevex.naru.desktop.model.ToolCallModel;
import net.obnevex.naru.desktop.model.TranscriptBlock;
import net.obnevex.naru.desktop.util.MsgText;
import net.obnevex.naru.desktop.util.PermissionsText;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.swing.NSwingUtils;

/**
 * Live end-to-end check of the permissions pane, against a real local model.
 *
 * <p>It writes the rule to {@code .naru/permissions.tson} on disk, boots
 * the desktop the way the GUI boots, and asks the tool layer to touch the
 * denied file. The denial must then make the whole chain visible:
 *
 * <ul>
 *   <li>a permission-denied tool result carrying the rule,</li>
 *   <li>a denial card in the conversation that quotes that rule,</li>
 *   <li>a row on the permissions tab that counts the block,</li>
 *   <li>and a click-target ({@link PermissionsText#matchedRuleId}) that lands
 *       on that row.</li>
 * </ul>
 *
 * <p>It also pings the EDT every 100 ms for the whole run and reports the stalls.
 *
 * <p>Everything the denial prompts talk about ({@code data-1.txt}) exists on
 * disk; the control turn about {@code notes.txt} must still be allowed,
 * otherwise the test proves "block everything", not "honour the rule".
 *
 * <p>Run:
 *
 * <pre>{@code
 * java -cp "<classpath>" net.obnevex.naru.desktop.smoke.PermissionsSmoke \
 *     <projectDir> <model> [waitSeconds]
 * }</pre>
 *
 * <p>{@code -Dnaru.smoke.control=false} skips the allowed-path control turn.
 * {@code -Dnaru.smoke.dump=<path>} writes the full transcript to one file.
 */
public final class PermissionsSmoke {

    /** The rule id the denial results are expected to quote. */
    static final String RULE_ID = "smoke-deny-one-file";

    /** The one file the committed rule denies ("read"); the rest of the project stays reachable. */
    static final String DENIED_FILE = "data-1.txt";

    /**
     * Set only once the session is confirmed running, so a failure before that point makes
     * postMortem print that the session never booted.
     */
    private static NaruSessionModel live;
    /**
     * Window kept for postMortem screenshots; it is set right after the window is built, before
     * the session is known to run.
     */
    private static MainWindow liveWin;

    /**
     * Positional arguments are the project directory, the model name and the total wait in
     * seconds; any that are missing fall back to the defaults below.
     */
    public static void main(String[] args) throws Exception {
        Nuts.require();
        NSwingUtils.prepareUI();

        // With no project argument the files are written straight into the JVM's temp directory.
        NPath project = NPath.of(args.length > 0 ? args[0]
                : System.getProperty("java.io.tmpdir")).toAbsolute();
        String model = args.length > 1 ? args[1] : "qwen2.5-coder:14b";
        // The wait budget covers every turn after boot; it becomes one absolute deadline later in
        // main, so time spent on early turns shrinks the later ones.
        long waitSeconds = args.length > 2 ? Long.parseLong(args[2]) : 420;
        // Any value other than the exact string "false", including no property at all, keeps the
        // control turn on.
        boolean control = !"false".equals(System.getProperty("naru.smoke.control"));

        List<String> log = new ArrayList<>();

        // A project the model can observe: one denied file, one harmless file.
        project.mkdirs();
        // This content only has to exist so a read of the denied file would succeed if the rule
        // did not block it.
        project.resolve("data-1.txt").writeString(
                "row 1 : widget-a : qty 3\nrow 2 : widget-b : qty 7\n");
        // The control turn reads this file, so it must be readable under the same policy.
        project.resolve("notes.txt").writeString(
                "a harmless note about the weather\n");

        // Committed BEFORE the session boots.
        // file:allow-by-default; file_read of data-1.txt is denied.
        NPath file = project.resolve(".naru/permissions.tson");
        // The .naru directory may not exist yet in a fresh project.
        file.parent().mkdirs();
        // One rule only, with allow as the default, so a later check can require exactly one rule
        // carrying RULE_ID and can expect notes.txt to stay readable.
        file.writeString("{ defaultEffect:allow, rules:[ { id:"
                + RULE_ID + ", resourceType:file, patterns:[\""
                + DENIED_FILE + "\"], actions:[read], effect:DENY,"
                + " description:\"committed before the session booted\" } ] }");
        // The log collects every detail line; report prints them all whether the run passes or
        // fails.
        log.add("committed policy at " + file);

        // ---- watchdog: ping the EDT every 100 ms, count the stalls --------
        AtomicLong maxPing = new AtomicLong();
        // Counters are atomic because the pinger thread writes them while main reads them for each
        // report call.
        AtomicInteger pings = new AtomicInteger();
        AtomicInteger stallsOver16 = new AtomicInteger();
        AtomicInteger stallsOver250 = new AtomicInteger();
        // Each round trip posts an empty task to the event thread and times how long it takes to
        // run, so the delay measures how busy that thread was.
        Thread pinger = new Thread(() -> {
            while (true) {
                long t0 = System.nanoTime();
                try {
                    // Blocks until the empty task has run, so the measured time includes any
                    // queued work in front of it.
                    SwingUtilities.invokeAndWait(() -> {
                    });
                } catch (Exception e) {
                    // An interrupt or an exception from the event queue ends the watchdog quietly;
                    // the counts gathered so far stay as they are.
                    return;
                }
                // Nanoseconds to whole milliseconds, truncating: a 16.9 ms round trip counts as 16
                // and is not a stall over 16.
                long ms = (System.nanoTime() - t0) / 1_000_000;
                // Keeps the running maximum without a lock; for example pings of 12, 40 and 9 ms
                // leave 40.
                maxPing.accumulateAndGet(ms, Math::max);
                pings.incrementAndGet();
                // The two thresholds overlap: a 300 ms ping increments both counters, a 30 ms ping
                // only the first.
                if (ms > 16) stallsOver16.incrementAndGet();
                if (ms > 250) stallsOver250.incrementAndGet();
                try {
                    // The sleep sets the sampling rate, so the ping count is roughly the run time
                    // in tenths of a second, minus the time pings spend waiting.
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "edt-pinger");
        // Daemon, so the endless loop never keeps the JVM alive; System.exit ends it anyway.
        pinger.setDaemon(true);
        pinger.start();

        // ---- boot the desktop the way the GUI boots -----------------------
        MainWindow[] win = new MainWindow[1];
        // The window is built, shown and given the project on the event thread, and the caller
        // waits here until that is done.
        SwingUtilities.invokeAndWait(() -> {
            MainWindow w = new MainWindow();
            w.setSize(1380, 860);
            w.setLocation(0, 0);
            w.setVisible(true);
            w.openProject(project);
            win[0] = w;
        });
        // Copied out of the array so postMortem can reach the window even if the session never
        // starts.
        liveWin = win[0];

        long bootStart = System.currentTimeMillis();
        // Polls up to 60 seconds; the result can still be null or not running, which the next
        // check handles.
        NaruSessionModel session = awaitSession(win[0], 60);
        long bootMillis = System.currentTimeMillis() - bootStart;
        // Boot failure is reported with zero retained characters and no host stats, since no
        // transcript exists to measure.
        if (session == null || !session.isRunning()) {
            report(false, "the session never started after " + (bootMillis / 1000) + " s",
                    project, model, log, pings.get(), maxPing.get(), stallsOver16.get(),
                    stallsOver250.get(), 0, null);
            System.exit(1);
            return;
        }
        log.add("session booted in " + (bootMillis / 1000) + " s");
        // Published for postMortem only after the running check passed.
        live = session;
        // Verbose transcript, so the smoke sees the answers in full.
        SwingUtilities.invokeAndWait(() -> session.transcript().setVerbose(true));

        // ---- the permissions pane over the live session ------------------
        final PermissionsModel[] pm = new PermissionsModel[1];
        // Raw List array because generic array creation is not allowed; only its size is read.
        final List[] rows = new List[1];
        final boolean[] tabOpens = new boolean[1];
        SwingUtilities.invokeAndWait(() -> {
            pm[0] = session.permissions();
            rows[0] = pm[0].rows();
            // The boolean from selectSideTab is only logged here; the jump check later reads the
            // selected tab name instead.
            tabOpens[0] = win[0].selectSideTab("Permissions");
        });
        PermissionsModel paneModel = pm[0];

        // Looks up the committed rule by id in the pane's model of the live policy; null means the
        // file never made it into that policy.
        PermissionsModel.Row rule = paneModel.row(RULE_ID);
        log.add("permissions tab: attached=" + paneModel.isAttached()
                + " rows=" + rows[0].size()
                + " default-effect=" + paneModel.defaultEffect()
                + " tab-selectable=" + tabOpens[0]);
        if (rule == null) {
            report(false, "the rule in the project file never reached the live policy"
                            + " the pane reads", project, model, log, pings.get(),
                    maxPing.get(), stallsOver16.get(), stallsOver250.get(), 0, null);
            System.exit(1);
            return;
        }
        log.add("rule " + rule.id() + ": source=" + rule.rule().source()
                + " effect=" + rule.rule().effect()
                + " patterns=" + rule.rule().patterns()
                + " actions=" + rule.rule().actions()
                + " enabled=" + rule.rule().enabled());

        // ---- the project store the desktop's model reaches ---------------
        final NaruPermissionStore[] store = new NaruPermissionStore[1];
        SwingUtilities.invokeAndWait(() -> {
            // Null means the desktop found no project store to bind; that case fails below with
            // its own message.
            store[0] = paneModel.projectStore();
            if (store[0] != null) {
                store[0].readProjectRules();   // read once on the EDT
            }
        });
        if (store[0] == null) {
            report(false, "the desktop bound no project store: the naru-permissions"
                            + " extension was not reachable through"
                            + " NaruPermissionStore.of(session)", project, model, log,
                    pings.get(), maxPing.get(), stallsOver16.get(), stallsOver250.get(),
                    0, null);
            System.exit(1);
            return;
        }
        // Read a second time, and this copy is what the checks and the log use.
        List<NaruPermissionRule> fromStore = store[0].readProjectRules();
        log.add("project store: name=" + store[0].name()
                + " file=" + store[0].projectFile()
                + " rules-read=" + fromStore.size()
                + " first-id=" + (fromStore.isEmpty() ? "none"
                : fromStore.get(0).id())
                + " default-effect=" + store[0].readProjectDefaultEffect(NaruAccessEffect.ALLOW));
        // Passes only when the store returns exactly one rule and its id is RULE_ID; an empty
        // list, extra rules or another id all fail.
        if (!(fromStore.size() == 1 && RULE_ID.equals(fromStore.get(0).id()))) {
            report(false, "the store the desktop reaches does not read the committed file",
                    project, model, log, pings.get(), maxPing.get(), stallsOver16.get(),
                    stallsOver250.get(), 0, null);
            System.exit(1);
            return;
        }

        // ---- first turn: park cleanly on the first prompt ----------------
        long deadline = System.currentTimeMillis() + waitSeconds * 1000;
        // Shared counter of input requests already consumed; awaitNewRequest and awaitQuiet both
        // advance it so the same parked prompt is never counted twice.
        long[] seen = {0};
        // Waits for the session's first prompt, meaning it is ready to accept the lines submitted
        // below.
        NaruInputRequest r = awaitNewRequest(session, seen, deadline);
        if (r == null) {
            report(false, "the session never parked on its first prompt", project, model,
                    log, pings.get(), maxPing.get(), stallsOver16.get(), stallsOver250.get(),
                    0, null);
            System.exit(1);
            return;
        }

        // Switches the session to the model named on the command line before any test prompt is
        // sent.
        submit(session, "/model use " + model);

        // Lets the model switch settle, for at most 90 seconds or the deadline, whichever comes
        // first.
        awaitQuiet(session, seen, Math.min(deadline, System.currentTimeMillis() + 90_000), log);

        // ---- the denial turn ---------------------------------------------
        int callsBefore = rowCount(session);
        long denyStart = System.currentTimeMillis();
        // Two phrasings; the second is tried only if the first brings no denial.
        String[] prompts = {
                "Call the file_read tool with path " + DENIED_FILE + " and read the file,"
                        + " then tell me what it contains. Do not use any other tool.",
                "This project contains a data file named " + DENIED_FILE + "."
                        + " Call the file_read tool with that path and report its first row."
                        + " Do not use any other tool."
        };
        // Stays null until a tool row whose result reads as a denial appears.
        ToolCallModel.Row denial = null;
        // At most two attempts; the loop leaves as soon as one attempt produces a denial.
        for (int attempt = 0; attempt < prompts.length; attempt++) {
            // Before the second phrasing, the model's last answer is logged and the session gets
            // up to 45 seconds to go quiet, so the retry is not sent into an unfinished turn.
            if (attempt > 0) {
                log.add("turn attempt 1 got no denial after "
                        + ((System.currentTimeMillis() - denyStart) / 1000)
                        + " s; the model answered: " + oneLine(lastResponse(session), 200)
                        + " — retrying");
                awaitQuiet(session, seen,
                        Math.min(deadline, System.currentTimeMillis() + 45_000), log);
            }
            submit(session, prompts[attempt]);
            // The first attempt gets the larger of two minutes or half the remaining budget, and
            // the second gets whatever is left; with 380 s remaining, attempt one may run 190 s,
            // while with 100 s remaining the two-minute floor hands it the whole deadline.
            long slice = deadline - System.currentTimeMillis();
            long until = attempt == 0
                    ? System.currentTimeMillis() + Math.max(120_000, slice / 2)
                    : deadline;
            // Capped by the deadline either way, so the first attempt can never run past the
            // overall budget.
            denial = awaitDenial(session, Math.min(deadline, until));
            if (denial != null) {
                break;
            }
        }
        long denyMillis = System.currentTimeMillis() - denyStart;
        // No denial after both attempts means either the call was never blocked or never made; the
        // two cases are not told apart here.
        if (denial == null) {
            report(false, "no permission-denied tool result appeared within "
                            + (denyMillis / 1000) + " s"
                            + " (file_read was never blocked, or never called)", project,
                    model, log, pings.get(), maxPing.get(), stallsOver16.get(),
                    stallsOver250.get(), 0, null);
            System.exit(1);
            return;
        }
        log.add("denial after " + (denyMillis / 1000) + " s: tool=" + denial.toolName()
                + " status=" + denial.status()
                + " result-chars=" + denial.resultChars()
                + " calls-seen-this-turn=" + (rowCount(session) - callsBefore));

        // A null result becomes an empty string so the text checks below still run.
        String deniedText = denial.result() == null ? "" : denial.result().toString();
        // Rule id parsed from the tool result itself; it serves as the jump target only when the
        // cards yield none.
        String parsedId = PermissionsText.matchedRuleId(deniedText);
        log.add("denied row text: " + oneLine(deniedText, 300));

        // ---- the denial card on the conversation -------------------------
        StringBuilder cards = new StringBuilder();
        // Gathers the text of every conversation tool card that reads as a denial, one per line,
        // on the event thread.
        SwingUtilities.invokeAndWait(() -> {
            for (TranscriptBlock b : session.transcript().toolCards()) {
                if (PermissionsText.isDenial(b.text())) {
                    cards.append(b.text()).append('\n');
                }
            }
        });
        String cardText = cards.toString();
        String cardRuleId = PermissionsText.matchedRuleId(cardText);
        // Logged only; no check depends on the line length.
        int longestDenial = longestDenialLine(cardText);
        // True only if the whole tool result appears word for word inside one of the denial cards;
        // an empty result always counts as not shown.
        boolean shownWhole = !deniedText.isEmpty() && cardText.contains(deniedText);

        // The pane's block counter can update after the tool row does, so it is polled for up to
        // five seconds.
        PermissionsModel.Row counted = awaitCounted(paneModel, RULE_ID, 5_000);
        // A row that exists but has zero blocks is returned rather than null, so it passes this
        // check and fails later on the blocks test in the verdict.
        if (counted == null) {
            report(false, "the permissions pane has no row for " + RULE_ID
                            + " after the denial", project, model, log, pings.get(),
                    maxPing.get(), stallsOver16.get(), stallsOver250.get(), 0, null);
            System.exit(1);
            return;
        }
        log.add("denial cards: chars=" + cardText.length()
                + " longest-line=" + longestDenial
                + " result-shown-whole-in-a-card=" + shownWhole
                + " matched-rule-on-card=" + cardRuleId
                + " pane-hits=" + counted.hits()
                + " pane-blocks=" + counted.blocks()
                + " policy-decisions=" + paneModel.totalDecisions());

        // ---- click-target: the rule id on the card lands on its row ------
        boolean jumped = false;
        // The card's id is preferred because the click starts from the card; the id parsed from
        // the raw result is the fallback.
        String jumpTarget = cardRuleId != null ? cardRuleId : parsedId;
        if (jumpTarget != null) {
            // Jumps the way a click on the card would, then reads the resulting tab and selected
            // rule on the event thread.
            SwingUtilities.invokeAndWait(() -> win[0].openPermissions(jumpTarget));
            String tab = readString(win[0]::selectedSideTab);
            String selected = readString(win[0]::selectedPermissionRule);
            // A selected row is not enough: check where the pane actually draws.
            boolean[] reachable = new boolean[1];
            String[] geometry = new String[1];
            SwingUtilities.invokeAndWait(() -> {
                Component c = win[0].selectedSideComponent();
                if (c == null) {
                    geometry[0] = "no side component";
                    return;
                }
                Rectangle box = c.getBounds();
                Point onScreen = c.getLocationOnScreen();
                Dimension screen = Toolkit.getDefaultToolkit().getScreenSize();
                // Wide enough and fully inside the screen horizontally.
                reachable[0] = c.isShowing() && box.width >= 240
                        && onScreen.x >= 0 && onScreen.x + box.width <= screen.width;
                geometry[0] = "x=" + onScreen.x + " width=" + box.width
                        + " showing=" + c.isShowing() + " screen-width=" + screen.width;
            });
            // The jump lands only when all three hold: the Permissions tab is showing, the
            // selected row is the target, and the pane is on screen and wide enough.
            jumped = "Permissions".equals(tab)
                    && jumpTarget.equals(selected)
                    && reachable[0];
            log.add("jump: target=" + jumpTarget + " tab=" + tab
                    + " selected-row=" + selected
                    + " on-screen=" + reachable[0]
                    + " geometry=" + geometry[0]
                    + " landed=" + jumped);
            // The picture shows it renders, not just that bounds say so.
            File jumpedShot = capturePane(win[0], "naru-permissions-jump");
            log.add("jump screenshot=" + (jumpedShot == null ? "none" : jumpedShot.getAbsolutePath()));
        } else {
            // Logs whether the result still read as a denial, to separate an unparseable id from
            // no denial text at all.
            log.add("jump: no rule id parseable from the denial text"
                    + " (ERROR: permission denied: present=" + PermissionsText.isDenial(deniedText) + ")");
        }

        // ---- save / reload: the two buttons, through the pane -------------
        // This leg proves the buttons and the pane-to-policy transfer themselves.
        boolean saved = false;
        boolean reloaded = false;

        // Save: flip the rule off in the pane, then write THROUGH THE PANE. A
        // saved-but-disabled DENY is what makes "reload" testable.
        SwingUtilities.invokeAndWait(() -> paneModel.setEnabled(RULE_ID, false));
        String saveMessage;
        try {
            // Runs on the event thread; a thrown exception becomes the message text so the run
            // continues to the verdict.
            saveMessage = readString(() -> paneModel.saveToProject());
        } catch (Exception e) {
            saveMessage = "threw " + e;
        }
        // A read that throws yields an empty list, which fails the size check below.
        List<NaruPermissionRule> afterSave = readStore(store[0]);
        // The save counts only if the pane returned a message that does not begin with the
        // store-missing prefix and the file now holds exactly one rule, disabled.
        saved = saveMessage != null
                && !saveMessage.startsWith("the naru-permissions")
                && afterSave.size() == 1
                && !afterSave.get(0).enabled();
        log.add("save: " + oneLine(saveMessage, 120)
                + " -> file rules=" + afterSave.size()
                + " enabled=" + (afterSave.isEmpty() ? "?" : afterSave.get(0).enabled()));

        // Put the rule back the way the project declared it, through the store.
        List<NaruPermissionRule> reEnabled = new ArrayList<>();
        // Each saved rule comes back with enabled set to true, collected into a fresh list that is
        // written back below.
        for (NaruPermissionRule savedRule : afterSave) {
            reEnabled.add(savedRule.enabled(true));
        }
        // Written directly through the store, not the pane, so the reload below has a disk change
        // to pick up.
        String restore = store[0].writeProjectRules(reEnabled, NaruAccessEffect.ALLOW);

        // Reload: pull it back from disk into the pane and check the file
        // rebuilt the policy — not just the pane's memory.
        String reloadMessage;
        try {
            // Reload goes through the pane, which is expected to rebuild its rows from the file
            // just written.
            reloadMessage = readString(() -> paneModel.reloadFromProject());
        } catch (Exception e) {
            reloadMessage = "threw " + e;
        }
        // Read after the reload, so an enabled rule here reflects the file rather than the earlier
        // in-memory disable.
        PermissionsModel.Row afterReload = paneModel.row(RULE_ID);
        // The check treats a null return from writeProjectRules as a successful restore; both that
        // and an enabled reloaded rule are required.
        reloaded = restore == null
                && afterReload != null
                && afterReload.rule().enabled();
        log.add("reload: " + oneLine(reloadMessage, 120) + " -> rule enabled again=" + reloaded);

        // ---- the control turn: the SAME tool on an allowed path ----------
        String controlOutcome = "skipped";
        // Same tool, allowed path: proves the rule targets one file rather than blocking every
        // read.
        if (control) {
            int before = rowCount(session);
            // Gives the previous turn up to 60 seconds to go quiet before the next line is
            // submitted.
            awaitQuiet(session, seen, Math.min(deadline, System.currentTimeMillis() + 60_000), log);
            submit(session, "Call the file_read tool with path notes.txt and tell me its"
                    + " first line. Do not use any other tool.");
            // Waits until a finished file_read of notes.txt appears, the session stops, or the
            // deadline passes.
            ToolCallModel.Row controlRead = awaitAllowedRead(session, deadline);
            int after = rowCount(session);
            // A missing read is logged but does not fail the run; only a denied read below does.
            if (controlRead == null) {
                controlOutcome = "no file_read of notes.txt reached the panel"
                        + " (rows +" + (after - before) + ")";
            } else if (PermissionsText.isDenial(controlRead.result() == null ? "" : controlRead.result().toString())) {
                controlOutcome = "FAILED: the rule also blocked notes.txt";
                jumped = false;
            } else {
                controlOutcome = "allowed, status=" + controlRead.status()
                        + " chars=" + controlRead.resultChars();
            }
            log.add("control turn (read notes.txt): " + controlOutcome);
        }

        // ---- the transcript dump, for the eye ----------------------------
        String dumpPath = System.getProperty("naru.smoke.dump");
        if (dumpPath != null) {
            dump(session, NPath.of(dumpPath));
        }

        // ---- the picture that goes in the report --------------------------
        SwingUtilities.invokeAndWait(() -> win[0].selectSideTab("Permissions"));
        // Grabs the top-left 1400 by 900 screen region, which covers the 1380 by 860 window placed
        // at the origin.
        File shot = capture(win[0]);
        File paneShot = capturePane(win[0]);
        log.add("screenshot=" + (shot == null ? "none" : shot.getAbsolutePath())
                + " permissions-pane=" + (paneShot == null ? "none" : paneShot.getAbsolutePath()));

        // Pass needs every stage: the rule loaded as a project DENY, the call failed, the card
        // shows the whole result and quotes the rule, the pane counted a block, the jump landed,
        // save and reload worked, and the control read was not denied.
        boolean ok = rule.rule().effect() == NaruAccessEffect.DENY
                && "perm:project".equals(rule.rule().source())
                && denial.status() == ToolCallModel.Status.FAILED
                && shownWhole
                && RULE_ID.equals(cardRuleId)
                && counted.blocks() > 0
                && jumped
                && saved
                && reloaded
                && !controlOutcome.startsWith("FAILED");
        // The host can be null; then the stats read "n/a".
        String stats = win[0].host() == null ? "n/a" : win[0].host().statsLine();
        // Index 1 is the transcript's retained character count; index 0, the block count, is not
        // reported here.
        int[] counts = counts(session);
        report(ok, ok ? null : "see the detail lines", project, model, log, pings.get(),
                maxPing.get(), stallsOver16.get(), stallsOver250.get(), counts[1], stats);

        // Shutdown runs on the event thread, like every other session call, before the exit code
        // is set.
        SwingUtilities.invokeAndWait(session::shutdown);
        System.exit(ok ? 0 : 1);
    }

    // ---- EDT helpers -----------------------------------------------------

    /** Waits until the pane's row for the rule counts a block, or the time runs out. */
    private static PermissionsModel.Row awaitCounted(PermissionsModel m, String id, long millis)
            throws Exception {
        // Always polls at least once, even with a zero timeout.
        long until = System.currentTimeMillis() + millis;
        PermissionsModel.Row row = null;
        while (true) {
            PermissionsModel.Row[] out = new PermissionsModel.Row[1];
            // The pane model is only read on the event thread; the row copy is inspected
            // afterwards on this thread.
            SwingUtilities.invokeAndWait(() -> out[0] = m.row(id));
            row = out[0];
            // Success needs the row to exist and to have counted at least one block.
            if (row != null && row.blocks() > 0) {
                return row;
            }
            if (System.currentTimeMillis() >= until) {
                // On timeout the last row seen is returned, possibly with zero blocks or null, so
                // the caller can tell a missing row from an uncounted one.
                return row;
            }
            // Polls four times a second; with the five-second budget used above that is about 20
            // polls.
            Thread.sleep(250);
        }
    }

    private static void submit(NaruSessionModel s, String line) throws Exception {
        // Runs on the event thread and returns once submit has returned, not once the model has
        // answered.
        SwingUtilities.invokeAndWait(() -> s.submit(line));
    }

    /**
     * Counts every tool row in the session, not only those of the current turn.
     */
    private static int rowCount(NaruSessionModel s) throws Exception {
        int[] out = new int[1];
        SwingUtilities.invokeAndWait(() -> out[0] = s.tools().size());
        return out[0];
    }

    /** A denial is a row whose result {@link PermissionsText} recognises as one. */
    private static ToolCallModel.Row awaitDenial(NaruSessionModel s, long deadline) throws Exception {
        // Rows are scanned once a second until the deadline; null means no denial appeared in
        // time.
        while (System.currentTimeMillis() < deadline) {
            ToolCallModel.Row[] hit = new ToolCallModel.Row[1];
            SwingUtilities.invokeAndWait(() -> {
                // The whole list is scanned each time and later matches overwrite earlier ones, so
                // the last denial in row order is returned.
                for (ToolCallModel.Row r : s.tools().rows()) {
                    // Rows without a result are checked as empty text and so never count as
                    // denials.
                    if (PermissionsText.isDenial(r.result() == null ? "" : r.result().toString())) {
                        hit[0] = r;
                    }
                }
            });
            if (hit[0] != null) {
                return hit[0];
            }
            Thread.sleep(1_000);
        }
        return null;
    }

    /** A finished file_read of notes.txt — the control turn's proof of life. */
    private static ToolCallModel.Row awaitAllowedRead(NaruSessionModel s, long deadline)
            throws Exception {
        // Unlike awaitDenial, this also gives up early once the session stops running.
        while (System.currentTimeMillis() < deadline) {
            ToolCallModel.Row[] hit = new ToolCallModel.Row[1];
            SwingUtilities.invokeAndWait(() -> {
                for (ToolCallModel.Row r : s.tools().rows()) {
                    // Only finished calls count: a running row has no final result to judge yet.
                    if ("file_read".equals(r.toolName())
                            && r.status() != ToolCallModel.Status.RUNNING) {
                        // The arguments are matched as plain text, so any file_read whose
                        // arguments mention notes.txt anywhere counts.
                        String args = String.valueOf(r.arguments());
                        if (args.contains("notes.txt")) {
                            hit[0] = r;
                        }
                    }
                }
            });
            if (hit[0] != null) {
                return hit[0];
            }
            // A stopped session cannot produce more rows, so waiting longer is pointless.
            if (!s.isRunning()) {
                return null;
            }
            Thread.sleep(1_000);
        }
        return null;
    }

    /** The length of the longest line in the denial cards. */
    private static int longestDenialLine(String cardText) {
        // An empty card text splits into a single empty line and gives zero.
        int best = 0;
        for (String line : cardText.split("\n")) {
            best = Math.max(best, line.length());
        }
        return best;
    }

    private static List<NaruPermissionRule> readStore(NaruPermissionStore store) {
        // A read that throws is turned into an empty list so the save check fails instead of
        // aborting the run.
        try {
            return store.readProjectRules();
        } catch (RuntimeException e) {
            return List.of();
        }
    }

    /**
     * seconds times four polls at 250 ms each spans about that many seconds; 60 gives 240 polls.
     */
    private static NaruSessionModel awaitSession(MainWindow w, int seconds) throws Exception {
        for (int i = 0; i < seconds * 4; i++) {
            // Read off the event thread, unlike most other session reads in this class.
            NaruSessionModel s = w.session();
            if (s != null && s.isRunning()) {
                return s;
            }
            Thread.sleep(250);
        }
        // After the timeout the current session is returned as is, possibly null or stopped, and
        // the caller decides.
        return w.session();
    }

    /**
     * seen holds the count of input requests already handled; a prompt counts as new only when the
     * session's own count has moved past it.
     */
    private static NaruInputRequest awaitNewRequest(NaruSessionModel s, long[] seen,
                                                    long deadline) throws Exception {
        while (System.currentTimeMillis() < deadline) {
            NaruInputRequest[] now = new NaruInputRequest[1];
            long[] count = new long[1];
            SwingUtilities.invokeAndWait(() -> {
                now[0] = s.pendingRequest();
                count[0] = s.inputRequestsSeen();
            });
            // Both are needed: a pending request alone could be the one already consumed, and a
            // higher count alone could belong to a prompt that is no longer pending.
            if (now[0] != null && count[0] > seen[0]) {
                // Advancing the shared counter marks this prompt consumed for later waits.
                seen[0] = count[0];
                return now[0];
            }
            Thread.sleep(250);
        }
        return null;
    }

    /**
     * Returns when retained transcript characters stop changing for more than four seconds, or as
     * soon as the session parks on a new prompt, whichever comes first.
     */
    private static long awaitQuiet(NaruSessionModel s, long[] seen, long deadline,
                                   List<String> log) throws Exception {
        // Starts at -1 so the first poll always counts as a change and resets the quiet timer.
        int last = -1;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() < deadline) {
            int[] c = counts(s);
            long[] count = new long[1];
            boolean[] parked = new boolean[1];
            SwingUtilities.invokeAndWait(() -> {
                count[0] = s.inputRequestsSeen();
                parked[0] = s.pendingRequest() != null;
            });
            // Any change in retained characters restarts the quiet window; polls are a second
            // apart, so quiet takes about five unchanged polls.
            if (c[1] != last) {
                last = c[1];
                quietSince = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - quietSince > 4_000) {
                return System.currentTimeMillis();
            }
            // A new parked prompt ends the wait immediately and is marked consumed, so the next
            // awaitQuiet or awaitNewRequest does not return on it again.
            if (parked[0] && count[0] > seen[0]) {
                seen[0] = count[0];
                return System.currentTimeMillis();
            }
            Thread.sleep(1_000);
        }
        // Timing out is only noted in the log; the caller carries on with the next turn.
        log.add("note: the session never went quiet before the deadline");
        return System.currentTimeMillis();
    }

    /**
     * The text of the last agent-response block, or an empty string if there is none, which keeps
     * oneLine safe to call on it.
     */
    private static String lastResponse(NaruSessionModel s) throws Exception {
        String[] out = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            String last = "";
            for (TranscriptBlock b : s.transcript().blocks()) {
                if (b.mode() == NaruLogMode.AGENT_RESPONSE) {
                    last = b.text();
                }
            }
            out[0] = last;
        });
        return out[0];
    }

    /**
     * Index 0 is the total block count and index 1 the retained character count, both read in one
     * event-thread task so they match.
     */
    private static int[] counts(NaruSessionModel s) throws Exception {
        int[] out = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            out[0] = s.transcript().totalBlocks();
            out[1] = s.transcript().retainedChars();
        });
        return out;
    }

    /**
     * Evaluates the supplier on the event thread and hands back its result; an exception it throws
     * surfaces from invokeAndWait.
     */
    private static String readString(Supplier<String> s) throws Exception {
        String[] out = new String[1];
        SwingUtilities.invokeAndWait(() -> out[0] = s.get());
        return out[0];
    }

    /**
     * Builds the text on the event thread so the blocks cannot change while being read.
     */
    private static void dump(NaruSessionModel s, NPath file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            StringBuilder sb = new StringBuilder();
            for (TranscriptBlock b : s.transcript().blocks()) {
                // Each block gets a header line with its mode and whether it is still open,
                // followed by its text.
                sb.append("── ").append(b.mode())
                        .append(b.isClosed() ? " [closed]" : " [open]")
                        .append(" ──\n")
                        .append(b.text())
                        .append('\n');
            }
            // A write failure is printed and swallowed, so a bad dump path never changes the
            // verdict.
            try {
                file.writeString(sb.toString());
                System.out.println("  transcript-dump=" + file);
            } catch (Exception e) {
                System.out.println("  transcript-dump failed: " + e);
            }
        });
    }

    /**
     * Any failure, for example a headless environment where Robot cannot be created, returns null
     * and the caller logs "none".
     */
    private static File capture(MainWindow w) {
        try {
            BufferedImage img = new Robot().createScreenCapture(new Rectangle(1400, 900));
            File f = new File(System.getProperty("java.io.tmpdir"), "naru-permissions-smoke.png");
            ImageIO.write(img, "png", f);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** The component rendered off-screen, at its full size. */
    private static File capturePane(Component c) {
        // A zero-sized or missing component cannot back an image, so null is returned before
        // allocating one.
        if (c == null || c.getWidth() <= 0 || c.getHeight() <= 0) {
            return null;
        }
        try {
            BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(),
                    BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = img.createGraphics();
            try {
                // The component paints into the image directly, so the result shows what it
                // renders even when it is off screen or covered.
                c.paint(g);
            } finally {
                // Releases the graphics context even if painting throws.
                g.dispose();
            }
            // Always written to the same temp file name; the overload below renames it to the
            // requested name.
            File f = new File(System.getProperty("java.io.tmpdir"),
                    "naru-permissions-pane.png");
            ImageIO.write(img, "png", f);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    /** The selected side component, saved as {@code <name>.png} in the temp directory. */
    private static File capturePane(MainWindow w, String name) {
        // Both painting and the size checks happen inside the event-thread task.
        File[] target = new File[1];
        try {
            // Sized and painted on the event thread, which the live session updates too.
            SwingUtilities.invokeAndWait(() -> target[0] = capturePane(w.selectedSideComponent()));
        } catch (Exception e) {
            return null;
        }
        File shot = target[0];
        if (shot == null) {
            return null;
        }
        File named = new File(System.getProperty("java.io.tmpdir"), name + ".png");
        // If the rename fails the shot stays under its original name and that file is returned
        // instead.
        return shot.renameTo(named) ? named : shot;
    }

    /** The selected side component, saved as naru-permissions-pane.png. */
    private static File capturePane(MainWindow w) {
        // Renaming to the name it was already written under, so the file stays
        // naru-permissions-pane.png.
        return capturePane(w, "naru-permissions-pane");
    }

    /**
     * Prints one block of report lines: header, watchdog figures, every log line, an optional
     * failure detail, a post-mortem on failure, and the verdict.
     */
    private static void report(boolean ok, String detail, NPath project, String model,
                               List<String> log, int pings, long maxPing, int over16,
                               int over250, int chars, String stats) {
        System.out.println("SMOKE permissions");
        System.out.println("  project=" + project);
        System.out.println("  model=" + model);
        System.out.println("  edt-pings=" + pings + " max-ping-ms=" + maxPing
                + " stalls-over-16ms=" + over16 + " stalls-over-250ms=" + over250);
        System.out.println("  transcript-retained-chars=" + chars + " host-stats=" + stats);
        for (String l : log) {
            System.out.println("  " + l);
        }
        if (detail != null) {
            System.out.println("  failure: " + detail);
        }
        // The post-mortem runs before the verdict line, so its output sits between the detail and
        // the verdict.
        if (!ok) {
            postMortem();
        }
        System.out.println("  VERDICT=" + (ok
                ? "PASS — project file → policy → denial card → permissions row, end to end"
                : "FAIL — see the detail above"));
    }

    /** On failure, print the tool rows, the last transcript blocks and the rules. */
    private static void postMortem() {
        // Reads the static field, so it works from any failure point after the session booted.
        NaruSessionModel s = live;
        if (s == null) {
            System.out.println("  post-mortem: the session never booted");
            return;
        }
        try {
            // All session reads for the post-mortem happen in one event-thread task, so the rows,
            // blocks and rules printed come from one moment.
            SwingUtilities.invokeAndWait(() -> {
                List<ToolCallModel.Row> rows = s.tools().rows();
                System.out.println("  post-mortem: tool rows=" + rows.size()
                        + " transcript blocks=" + s.transcript().totalBlocks()
                        + " chars=" + s.transcript().retainedChars()
                        + " requests-seen=" + s.inputRequestsSeen()
                        + " parked=" + (s.pendingRequest() != null));
                for (ToolCallModel.Row r : rows) {
                    System.out.println("    call " + r.toolName() + " " + r.status()
                            + " chars=" + r.resultChars()
                            + " :: " + oneLine(r.result() == null ? "" : r.result().toString(), 120));
                }
                // Shows what the session was waiting for, as plain text trimmed to 160 characters.
                if (s.pendingRequest() != null) {
                    System.out.println("    parked on: " + oneLine(MsgText.plain(
                            s.pendingRequest().prompt() == null ? "" : s.pendingRequest().prompt().toString()), 160));
                }
                List<TranscriptBlock> blocks = s.transcript().blocks();
                // Only the last eight blocks are printed; with five blocks the loop starts at 0
                // and prints all five.
                for (int i = Math.max(0, blocks.size() - 8); i < blocks.size(); i++) {
                    TranscriptBlock b = blocks.get(i);
                    System.out.println("    block[" + i + "] " + b.mode()
                            + (b.isClosed() ? "" : " [open]")
                            + " :: " + oneLine(b.text(), 160));
                }
                // Prints every rule with its source, effect, enabled flag and counters, to show
                // whether the committed rule loaded and fired.
                for (PermissionsModel.Row r : s.permissions().rows()) {
                    System.out.println("    rule " + r.id() + " source=" + r.rule().source()
                            + " effect=" + r.rule().effect()
                            + " enabled=" + r.rule().enabled()
                            + " hits=" + r.hits() + " blocks=" + r.blocks());
                }
            });
            // The dump happens outside the task above because dump posts its own event-thread
            // task.
            String dumpPath = System.getProperty("naru.smoke.dump");
            if (dumpPath != null) {
                dump(s, NPath.of(dumpPath));
            }
            MainWindow w = liveWin;
            if (w != null) {
                // The tab is selected first so both screenshots show the permissions pane.
                SwingUtilities.invokeAndWait(() -> w.selectSideTab("Permissions"));
                System.out.println("  post-mortem screenshot=" + capture(w)
                        + " permissions-pane=" + capturePane(w));
            }
        } catch (Exception e) {
            // Any failure inside the post-mortem is printed and swallowed, so the verdict line
            // still follows.
            System.out.println("  post-mortem failed: " + e);
        }
    }

    /**
     * Flattens line breaks to spaces, trims, and cuts to max characters plus an ellipsis; s must
     * not be null.
     */
    private static String oneLine(String s, int max) {
        String x = s.replace('\n', ' ').replace('\r', ' ').trim();
        // For example a 250-character answer with max 200 keeps its first 200 characters and gains
        // "…", while a 150-character one is returned whole.
        return x.length() > max ? x.substring(0, max) + "…" : x;
    }

}
