package net.obnevex.naru.desktop.smoke;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import javax.imageio.ImageIO;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.desktop.MainWindow;
import net.obnevex.naru.desktop.model.InputPrompt;
import net.obnevex.naru.desktop.model.NaruSessionModel;
import net.obnevex.naru.desktop.model.ToolCallModel;
import net.obnevex.naru.desktop.model.TranscriptBlock;
import net.obnevex.naru.desktop.spike.FakeModel;
import net.obnevex.naru.desktop.util.MsgText;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.swing.NSwingUtils;

/**
 * End-to-end run against a real model: one real {@link MainWindow}, its
 * prompts answered from a script.
 *
 * <p>While the script runs, a pinger measures how long the EDT takes to answer a
 * trivial {@code invokeAndWait}, and each turn reports how much the transcript grew.
 *
 * <p>Arguments: project directory, model name, overall wait in seconds.
 */
public final class EndToEndSmoke {

    public static void main(String[] args) throws Exception {
        Nuts.require();
        NSwingUtils.prepareUI();

        NPath project = NPath.of(args.length > 0 ? args[0] : System.getProperty("java.io.tmpdir"))
                .toAbsolute();
        String model = args.length > 1 ? args[1] : "qwen2.5-coder:14b";
        // The third argument is seconds for the whole scripted run, turned into one deadline
        // below.
        long waitSeconds = args.length > 2 ? Long.parseLong(args[2]) : 240;

        // Files for the scripted turns to list and read.
        project.mkdirs();
        project.resolve("alpha.txt").writeString("one\ntwo\nthree\n");
        project.resolve("beta.txt").writeString("x".repeat(400) + "\n");

        // EDT pinger: how long a trivial invokeAndWait waits, sampled every 100 ms.
        AtomicLong maxEdtPingMillis = new AtomicLong();
        AtomicInteger pings = new AtomicInteger();
        AtomicInteger stallsOver16 = new AtomicInteger();
        AtomicInteger stallsOver250 = new AtomicInteger();
        AtomicInteger stallsOver1000 = new AtomicInteger();
        Thread pinger = new Thread(() -> {
            while (true) {
                long t0 = System.nanoTime();
                try {
                    SwingUtilities.invokeAndWait(() -> {
                    });
                } catch (Exception e) {
                    // Any failure of invokeAndWait, including interruption, ends the pinger for
                    // good. Later counts stop growing rather than erroring.
                    return;
                }
                // The value stored is milliseconds; the report prints it
                // as max-ping-ms. It measures the EDT queue wait plus one empty task.
                long ms = (System.nanoTime() - t0) / 1_000_000;
                maxEdtPingMillis.accumulateAndGet(ms, Math::max);
                pings.incrementAndGet();
                if (ms > 16) stallsOver16.incrementAndGet();
                if (ms > 250) stallsOver250.incrementAndGet();
                if (ms > 1000) stallsOver1000.incrementAndGet();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "edt-pinger");
        // Daemon, so the endless loop alone does not keep the JVM running.
        pinger.setDaemon(true);
        pinger.start();

        // The real window, visible, so it can be captured for the screenshot too.
        MainWindow[] win = new MainWindow[1];
        // Built, shown and pointed at the project on the EDT. The session comes up afterwards and
        // is polled for below.
        SwingUtilities.invokeAndWait(() -> {
            MainWindow w = new MainWindow();
            w.setSize(1400, 900);
            w.setLocation(40, 40);
            w.setVisible(true);
            w.openProject(project);
            win[0] = w;
        });

        long bootStart = System.currentTimeMillis();
        NaruSessionModel session = awaitSession(win[0], 60);
        long bootMillis = System.currentTimeMillis() - bootStart;
        if (session == null) {
            // The session never came up, so stats are null and the transcript and screenshot sizes
            // are reported as 0.
            report(false, "the session never started", project, model, pings.get(),
                    maxEdtPingMillis.get(), stallsOver16.get(), stallsOver250.get(), stallsOver1000.get(),
                    null, 0, 0, 0L);
            System.exit(1);
            return;
        }

        // Script: switch model, then three turns. The last one asks the model to call
        // ask_user, which the UI should show as a numbered agent question.
        List<String> script = new ArrayList<>(List.of(
                "/model use " + model,
                "List the files in this project, say which one is largest, and say hello.",
                "Read alpha.txt and count its lines.",
                "Call the ask_user tool with question \"Which colour should I use?\" and choices [\"red\", \"blue\"]. Then tell me the colour you were told."
        ));
        List<String> log = new ArrayList<>();
        log.add("session booted in " + bootMillis / 1000 + " s (off the EDT)");

        // Optional long turn: writes an inventory file with the given number of lines
        // and asks for one paragraph per hundred lines of it.
        // Enabled with -Dnaru.smoke.prefill=<lines>.
        String prefill = System.getProperty("naru.smoke.prefill");
        if (prefill != null) {
            // A non-numeric property value throws out of main before any turn is sent.
            int lines = Integer.parseInt(prefill);
            StringBuilder inventory = new StringBuilder();
            for (int i = 1; i <= lines; i++) {
                // For example, i = 5 gives "item 0005 : widget-5 : qty 5", and i = 100 gives qty 3
                // (100 % 97). Numbers above 9999 are printed with more than four digits.
                inventory.append("item ").append(String.format("%04d", i)).append(" : widget-")
                        .append(i).append(" : qty ").append(i % 97).append('\n');
            }
            project.resolve("inventory.txt").writeString(inventory.toString());
            log.add("wrote inventory.txt with " + lines + " lines for the long turn");
            // Names the tool explicitly and forbids any other tool call.
            script.add(
                    "Call the file_read tool with path inventory.txt and read the whole file. Then,"
                            + " from that one read, write one short paragraph for every hundred lines,"
                            + " from line 1 to line " + lines + ", one paragraph after another."
                            + " Do not call any other tool and do not stop until line " + lines + ".");
        }

        // Verbose transcript rows on for the whole run.
        SwingUtilities.invokeAndWait(() -> session.transcript().setVerbose(true));
        log.add("verbose transcript rows enabled for the run");

        boolean ok = true;
        // One deadline shared by every turn, not per turn. A slow early turn leaves less time for
        // the later ones.
        long deadline = System.currentTimeMillis() + waitSeconds * 1000L;
        // A one-element array so helpers can advance the counter in place. A request is accepted
        // only when inputRequestsSeen exceeds this value, so one parked request is never answered
        // twice.
        long[] seen = {0};
        int nextLine = 0;
        int askUserAnswers = 0;
        int askUserChoices = 0;
        int turns = 0;
        while (nextLine < script.size()) {
            NaruInputRequest r = awaitNewRequest(session, seen, deadline);
            if (r == null) {
                ok = false;
                log.add("no new prompt reached the host before the deadline; next unsent line: "
                        + script.get(nextLine));
                break;
            }
            String text = MsgText.plain(r.prompt() == null ? "" : r.prompt().toString());
            List<String> choices = InputPrompt.parse(text).choices();
            // A prompt that parses into choices is an agent question. It is answered with "1" and
            // does not use up a script line, so the loop runs until every line has been sent.
            boolean askUser = !choices.isEmpty();
            String answer = askUser ? firstChoice(text) : script.get(nextLine++);
            if (askUser) {
                askUserAnswers++;
                // Holds the choice count of the most recent question only.
                askUserChoices = choices.size();
                log.add("agent question: " + abbrev(InputPrompt.parse(text).question())
                        + " with " + choices.size() + " choices " + choices);
            } else {
                turns++;
            }
            long t0 = System.currentTimeMillis();
            // submit runs on the EDT, like every other session access in this class.
            SwingUtilities.invokeAndWait(() -> session.submit(answer));
            log.add((askUser ? "answered agent question with " : "sent ") + abbrev(answer)
                    + " [" + abbrev(text) + "]");
            if (!askUser) {
                // Wait for the turn to settle: a new request is pending, or the
                // transcript has stopped growing.
                long settled = awaitQuiet(session, seen, deadline);
                int[] c = counts(session);
                // Time runs from submit to settle, or to the deadline if the turn never settled.
                log.add("turn took " + (settled - t0) / 1000 + " s; blocks=" + c[0]
                        + " chars=" + c[1]);
            }
        }
        // One more bounded wait for the session to park again; this may be the agent
        // question raised by the last script line.
        NaruInputRequest after = awaitNewRequest(session, seen,
                Math.min(deadline, System.currentTimeMillis() + 90_000));
        if (after == null) {
            ok = false;
            log.add("the session never parked again after the last turn");
        } else {
            String afterText = MsgText.plain(after.prompt() == null ? "" : after.prompt().toString());
            List<String> afterChoices = InputPrompt.parse(afterText).choices();
            if (!afterChoices.isEmpty()) {
                // An agent question from a tool call: answer with the first choice and
                // require the task to resume and park again.
                askUserAnswers++;
                askUserChoices = afterChoices.size();
                log.add("agent question from a real tool call: "
                        + abbrev(InputPrompt.parse(afterText).question()) + " with "
                        + afterChoices.size() + " choices " + afterChoices
                        + " (the buttons the user would click)");
                long t0 = System.currentTimeMillis();
                // "1" picks the first numbered choice, as in firstChoice.
                SwingUtilities.invokeAndWait(() -> session.submit("1"));
                NaruInputRequest resumed = awaitNewRequest(session, seen,
                        Math.min(deadline, System.currentTimeMillis() + 120_000));
                if (resumed == null) {
                    ok = false;
                    log.add("the task never parked again after the agent question was answered");
                } else {
                    log.add("the parked task resumed on the answer and parked again after "
                            + (System.currentTimeMillis() - t0) / 1000 + " s");
                }
            } else {
                log.add("parked on the idle prompt after the last script line (requests seen="
                        + seen[0] + ", turns=" + turns + ")");
            }
        }
        log.add("totals: requests=" + seen[0] + " turns=" + turns
                + " agent questions answered=" + askUserAnswers + " choices on the last one="
                + askUserChoices);
        if (askUserAnswers == 0) {
            log.add("note: this run never received a numbered agent question, so the "
                    + "choice-button path was only exercised by its unit tests");
        }

        // Final transcript size and how many blocks were trimmed.
        int[] finalCounts = counts(session);
        log.add("transcript ended with blocks=" + finalCounts[0] + " chars=" + finalCounts[1]
                + " trimmed=" + trimmed(session));

        // Every tool call the model made must show as a row in the Tools panel and a
        // card in the console, settled, with long results present in full.
        String toolFailure = toolEvidence(session, log);
        if (toolFailure != null) {
            ok = false;
            log.add("TOOL EVIDENCE FAILED: " + toolFailure);
        }

        // Log the mode and state of the last visible block.
        SwingUtilities.invokeAndWait(() -> {
            // Guarded because an empty visible list has no last element.
            if (!session.transcript().visible().isEmpty()) {
                TranscriptBlock b = session.transcript().visible()
                        .get(session.transcript().visible().size() - 1);
                log.add("last block mode=" + b.mode() + " closed=" + b.isClosed()
                        + " text=" + abbrev(b.text()));
            }
        });

        // Optional dump of the whole transcript to a file for close reading.
        String dumpPath = System.getProperty("naru.smoke.dump");
        if (dumpPath != null) {
            dump(session, NPath.of(dumpPath));
        }

        // Optional stream load: a fake model streams thinking and answer text through
        // the real session for about the given number of seconds, while the EDT pings
        // keep being counted. Enabled with -Dnaru.smoke.stream=<seconds>.
        String stream = System.getProperty("naru.smoke.stream");
        if (stream != null) {
            // Measured BEFORE the load, so the numbers belong to the load and not to
            // whatever happened while the session was booting.
            long before = maxEdtPingMillis.get();
            int beforeStalls16 = stallsOver16.get();
            int beforeStalls250 = stallsOver250.get();
            int beforePings = pings.get();
            int[] c0 = counts(session);
            long t0 = System.currentTimeMillis();
            String outcome = runStreamLoad(win[0], session, Integer.parseInt(stream), c0, log);
            long dt = System.currentTimeMillis() - t0;
            int[] c1 = counts(session);
            log.add("stream load " + (outcome == null ? "ok" : "FAILED: " + outcome)
                    + " in " + dt / 1000 + " s; blocks=" + c0[0] + "->" + c1[0]
                    + " chars=" + c0[1] + "->" + c1[1] + " added=" + (c1[1] - c0[1]));
            log.add("stream EDT: pings=" + (pings.get() - beforePings)
                    + " max-ping-before=" + before + "ms max-ping-now=" + maxEdtPingMillis.get() + "ms"
                    + " stalls>16ms=+" + (stallsOver16.get() - beforeStalls16)
                    + " stalls>250ms=+" + (stallsOver250.get() - beforeStalls250)
                    + " stats=" + (win[0].host() == null ? "n/a" : win[0].host().statsLine()));
            if (outcome != null) ok = false;
        }

        // Screenshot with the Tools tab selected, then back to Tasks.
        SwingUtilities.invokeAndWait(() -> win[0].selectSideTab("Task tools"));
        // invokeAndWait returns only after the Tools tab was selected on the EDT, so the capture
        // follows the switch.
        File shot = capture(win[0]);
        SwingUtilities.invokeAndWait(() -> win[0].selectSideTab("Tasks"));
        String stats = win[0].host() == null ? "n/a" : win[0].host().statsLine();
        int[] counts = counts(session);

        // Shut the session down and make sure no task is left parked.
        String stuck = awaitCloseReleases(session, win[0]);
        boolean released = stuck == null;
        if (!released) log.add("closing the window left a task parked: " + stuck);
        else log.add("closing the window released every parked task");

        report(ok && released, String.join("\n  ", log), project, model, pings.get(),
                maxEdtPingMillis.get(), stallsOver16.get(), stallsOver250.get(), stallsOver1000.get(),
                stats, counts[0], counts[1], shot == null ? 0 : shot.length());
        // The exit status carries the verdict: 0 on pass, 1 otherwise. It also ends the JVM while
        // the window is still open.
        System.exit(ok && released ? 0 : 1);
    }

    /**
     * Registers a fake model provider, streams from it on a worker thread for about
     * {@code seconds}, and logs the transcript growth along the way. Returns a
     * failure description, or {@code null} when the stream finished cleanly.
     */
    private static String runStreamLoad(MainWindow w, NaruSessionModel session, int seconds, int[] before,
                                        List<String> log) throws Exception {
        NaruSession s = session.session();
        if (s == null) return "the session is not up, so there is no registry to add a provider to";
        long gap = 18L;
        // Each chunk is emitted twice (thinking, then answer) gap ms apart, so the chunk count is
        // halved. For example, 60 s with an 18 ms gap gives 60000 / 36 = 1666 chunks, or about
        // 59.98 s of emission.
        int chunks = (int) (seconds * 1000L / (2 * gap));
        FakeModel model = new FakeModel(new FakeModel.Profile(chunks, 20, gap, true, 0));
        s.registry().registerModelProvider(model.provider());

        NaruTask task = s.newTask(NaruTaskSpec.of().statements("smoke-stream"));
        task.setModel(new NaruModelConfig("fake", "fake-model"));
        log.add("stream load: fake provider, " + chunks + " chunks x " + model.profile().chunkChars()
                + " chars every " + gap + " ms, emitted twice (thinking then answer) = about " + seconds
                + " s, " + (chunks * 2L * model.profile().chunkChars() / 1024) + " KiB");

        Throwable[] failure = new Throwable[1];
        Thread worker = new Thread(() -> {
            try {
                task.chat(task.model(), new NaruModelRequest(
                        List.of(NaruMessage.user("stream for me")), new HashMap<>()));
            } catch (Throwable t) {
                failure[0] = t;
            }
        }, "smoke-stream-worker");
        worker.setDaemon(true);
        worker.start();

        long tStart = System.currentTimeMillis();
        // Allows 120 s past the nominal stream length before the stream is declared hung.
        long until = tStart + (seconds + 120L) * 1000;
        // Starts at 0 so the first report comes after the first 2 s sleep, then about every 30 s.
        // Nothing is logged while the transcript has not grown past the starting size.
        long nextReport = 0;
        while (worker.isAlive() && System.currentTimeMillis() < until) {
            Thread.sleep(2000);
            long elapsed = (System.currentTimeMillis() - tStart) / 1000;
            if (elapsed >= nextReport) {
                nextReport = elapsed + 30;
                int[] now = counts(session);
                if (now[1] > before[1]) {
                    log.add("  stream so far: +" + (now[1] - before[1]) + " chars, blocks="
                            + now[0] + " after " + elapsed + " s");
                }
            }
        }
        if (worker.isAlive()) {
            // The worker is a daemon and is interrupted here. It is never joined, so it may still
            // be running when this returns.
            worker.interrupt();
            return "the fake stream never finished within " + (seconds + 120) + " s";
        }
        // Deliver anything the host still holds before the caller reads the counters.
        if (w.host() != null) SwingUtilities.invokeAndWait(w.host()::drainAllOnEdt);
        // Read only after isAlive() returned false, and thread termination makes the worker's
        // write visible here.
        if (failure[0] != null) return "the stream threw " + failure[0];
        return null;
    }

    /**
     * Shuts the session down and waits for no task to be BLOCKED_ON_INPUT. Returns a
     * description of a task that is still parked after a grace period, or
     * {@code null} when all of them released.
     */
    private static String awaitCloseReleases(NaruSessionModel session, MainWindow w) throws Exception {
        SwingUtilities.invokeAndWait(session::shutdown);
        // Give parked tasks up to 10 s to settle before judging.
        for (int i = 0; i < 40; i++) {
            String stuck = null;
            for (NaruSessionModel.TaskRow t : session.tasks()) {
                if (t.status() == NaruTaskStatus.BLOCKED_ON_INPUT) {
                    stuck = "task #" + t.id() + " " + t.name() + " still BLOCKED_ON_INPUT";
                }
            }
            if (stuck == null) return null;
            Thread.sleep(250);
            // The last pass sleeps and then returns, so the loop always ends through a return.
            if (i == 39) return stuck + " (after 10 s)";
        }
        return "unreachable";
    }

    private static NaruSessionModel awaitSession(MainWindow w, int seconds) throws Exception {
        // seconds * 4 polls of 250 ms. With 60 this gives about 60 s.
        for (int i = 0; i < seconds * 4; i++) {
            NaruSessionModel s = w.session();
            if (s != null && s.isRunning()) return s;
            Thread.sleep(250);
        }
        // May return a session that exists but is not running. The caller treats only null as a
        // failed boot.
        return w.session();
    }

    /** Waits until a request newer than anything already seen is parked, or the deadline passes. */
    private static NaruInputRequest awaitNewRequest(NaruSessionModel s, long[] seen, long deadline)
            throws Exception {
        while (System.currentTimeMillis() < deadline) {
            NaruInputRequest[] now = new NaruInputRequest[1];
            long[] count = new long[1];
            // Reads the pending request and the request count in one EDT task, so the pair comes
            // from the same moment.
            SwingUtilities.invokeAndWait(() -> {
                now[0] = s.pendingRequest();
                count[0] = s.inputRequestsSeen();
            });
            // The seen count advances only when a request is returned. An older request still
            // parked keeps being skipped.
            if (now[0] != null && count[0] > seen[0]) {
                seen[0] = count[0];
                return now[0];
            }
            Thread.sleep(250);
        }
        return null;
    }

    /**
     * The same test as awaitNewRequest, made once and without advancing seen. This leaves the
     * request for awaitNewRequest to claim.
     */
    private static boolean requestWaiting(NaruSessionModel s, long[] seen) throws Exception {
        boolean[] out = new boolean[1];
        SwingUtilities.invokeAndWait(() ->
                out[0] = s.pendingRequest() != null && s.inputRequestsSeen() > seen[0]);
        return out[0];
    }

    /**
     * Waits for the in-flight turn to settle: a new request is pending, or the
     * retained transcript size has stayed the same for eight samples in a row
     * (500 ms apart). Returns the settle time, or the time the deadline passed.
     */
    private static long awaitQuiet(NaruSessionModel s, long[] seen, long deadline) throws Exception {
        // Starts at -1 so the first sample can never count as unchanged. Eight equal samples 500
        // ms apart mean about 4 s without growth.
        long previous = -1;
        int stable = 0;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(500);
            if (requestWaiting(s, seen)) return System.currentTimeMillis();
            long chars = counts(s)[1];
            if (chars == previous) {
                if (++stable >= 8) return System.currentTimeMillis();
            } else {
                stable = 0;
                previous = chars;
            }
        }
        return System.currentTimeMillis();
    }

    /** Always the first listed option: the smoke needs A path, not the best one. */
    private static String firstChoice(String prompt) {
        // The prompt text is not read. "1" always selects the first numbered option.
        return "1";
    }

    private static int trimmed(NaruSessionModel s) throws Exception {
        int[] out = new int[1];
        SwingUtilities.invokeAndWait(() -> out[0] = s.transcript().trimmedBlocks());
        return out[0];
    }

    private static int[] counts(NaruSessionModel s) throws Exception {
        // Index 0 holds total blocks and index 1 holds retained chars, both read on the EDT.
        int[] out = new int[2];
        SwingUtilities.invokeAndWait(() -> {
            out[0] = s.transcript().totalBlocks();
            out[1] = s.transcript().retainedChars();
        });
        return out;
    }

    /** Writes every block with its mode and whether it is closed. */
    private static void dump(NaruSessionModel s, NPath file) throws Exception {
        SwingUtilities.invokeAndWait(() -> {
            StringBuilder sb = new StringBuilder();
            for (TranscriptBlock b : s.transcript().blocks()) {
                sb.append("── ").append(b.mode()).append(b.isClosed() ? " [closed]" : " [open]")
                        .append(" ──\n").append(b.text()).append('\n');
            }
            try {
                file.writeString(sb.toString());
                System.out.println("  transcript-dump=" + file);
            } catch (Exception e) {
                System.out.println("  transcript-dump failed: " + e);
            }
        });
    }

    /**
     * Returns a failure text, or null on success. A run that called no tools also returns null.
     */
    private static String toolEvidence(NaruSessionModel session, List<String> log) throws Exception {
        String[] failure = new String[1];
        SwingUtilities.invokeAndWait(() -> {
            List<ToolCallModel.Row> rows = session.tools().rows();
            List<TranscriptBlock> cards = session.transcript().toolCards();
            int ok = 0, failed = 0, unsettled = 0, longest = 0, over300 = 0, shownWhole = 0;
            StringBuilder all = new StringBuilder();
            for (TranscriptBlock c : cards) all.append(c.text()).append('\n');
            String transcript = all.toString();
            for (ToolCallModel.Row r : rows) {
                switch (r.status()) {
                    case OK -> ok++;
                    case FAILED -> failed++;
                    default -> unsettled++;
                }
                longest = Math.max(longest, r.resultChars());
                // 300 chars is the limit past which the console abbreviates. Only results above it
                // are checked for appearing whole.
                if (r.resultChars() > 300) {
                    // Results longer than 300 chars must appear whole in the cards.
                    over300++;
                    if (transcript.contains(r.result())) shownWhole++;
                }
            }
            log.add("tool calls: panel-rows=" + rows.size() + " cards=" + cards.size()
                    + " ok=" + ok + " failed=" + failed + " unsettled=" + unsettled
                    + " open-cards=" + session.transcript().openToolCards()
                    + " longest-result=" + longest + " chars"
                    + " longer-than-300=" + over300 + " shown-whole=" + shownWhole
                    + " panel-evictions=" + session.tools().droppedRows()
                    + " transcript-trimmed=" + session.transcript().trimmedBlocks());
            // The model picks the tool itself; a run that called none is noted, not
            // failed.
            if (rows.isEmpty()) {
                log.add("note: this run called no tools, so the card path was only exercised by "
                        + "its unit tests — use a prompt that makes the model read a file");
            } else if (cards.isEmpty()) {
                failure[0] = "the panel listed " + rows.size() + " calls but the transcript drew no card";
            } else if (unsettled > 0 || session.transcript().openToolCards() > 0) {
                // Every call must have settled by now, in the panel and in the console.
                failure[0] = unsettled + " panel rows and "
                        + session.transcript().openToolCards()
                        + " cards were still marked running at the end of the run";
            } else if (over300 != shownWhole && session.transcript().trimmedBlocks() == 0) {
                // A long result missing from the cards while nothing was trimmed.
                failure[0] = over300 + " results were longer than the console's abbreviation but "
                        + "only " + shownWhole + " are present in full, with nothing trimmed";
            }
        });
        return failure[0];
    }

    private static File capture(MainWindow w) {
        try {
            // Captures a fixed 1400x900 screen area from the top-left corner of the screen, not
            // the window's own bounds. On any failure, such as a headless display, this returns
            // null and the report shows 0 bytes.
            BufferedImage img = new Robot().createScreenCapture(
                    new Rectangle(1400, 900));
            File f = new File(System.getProperty("java.io.tmpdir"), "naru-phase1-smoke.png");
            ImageIO.write(img, "png", f);
            return f;
        } catch (Exception e) {
            return null;
        }
    }

    private static void report(boolean ok, String detail, NPath project, String model,
                               int pings, long maxPing, int over16, int over250, int over1000,
                               String stats, int blocks, int chars, long shotBytes) {
        System.out.println("SMOKE phase1");
        System.out.println("  project=" + project);
        System.out.println("  model=" + model);
        System.out.println("  transcript-blocks=" + blocks + " retained-chars=" + chars);
        System.out.println("  edt-pings=" + pings + " max-ping-ms=" + maxPing);
        System.out.println("  stalls-over-16ms=" + over16 + " over-250ms=" + over250 + " over-1s=" + over1000);
        System.out.println("  host-stats=" + stats);
        System.out.println("  screenshot-bytes=" + shotBytes);
        System.out.println("  detail:\n  " + detail);
        System.out.println("  VERDICT=" + (ok ? "PASS — Phase 1 ran end-to-end" : "FAIL — see the detail above"));
    }

    private static String abbrev(String s) {
        // Newlines are flattened and the text is cut to 60 chars plus an ellipsis, so log entries
        // stay on one line.
        String x = s.replace('\n', ' ').trim();
        return x.length() > 60 ? x.substring(0, 60) + "…" : x;
    }
}
