/*
 * Checks that an interactive task blocks on input, resumes when the answer is delivered from the
 * Swing event thread, asks again, and is freed when the host closes. The host's batch callback and
 * the main thread share the latches, atomic references and counters declared first. The callback
 * stores the first two InputRequested requests and releases a latch for each. The main thread
 * waits on those latches, samples task status after each step, prints what it saw, and derives a
 * PASS/FAIL verdict from five booleans before ending the JVM.
 */
package net.obnevex.naru.desktop.spike;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.desktop.host.InteractionHost;
import net.obnevex.naru.desktop.host.TranscriptEvent;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

/**
 * Spike: an interactive task blocks on input, the answer is delivered from
 * the EDT, the task asks again, and closing the host must release the
 * blocked task. Prints the observations and a PASS/FAIL verdict.
 */
public class ParkingSpike {
    public static void main(String[] args) throws Exception {
        Nuts.require();

        // These latches, references and counters are written by the host's batch callback and read
        // by the main thread, so they use thread-safe types.
        CountDownLatch firstRequest = new CountDownLatch(1);
        CountDownLatch secondRequest = new CountDownLatch(1);
        AtomicReference<NaruInputRequest> first = new AtomicReference<>();
        AtomicReference<NaruInputRequest> second = new AtomicReference<>();
        AtomicInteger requestsSeen = new AtomicInteger();
        AtomicInteger chunksSeen = new AtomicInteger();

        InteractionHost host = new InteractionHost("spike-parking", 50000,
                (batch, h) -> {
                    for (TranscriptEvent e : batch) {
                        if (e instanceof TranscriptEvent.InputRequested ir) {
                            requestsSeen.incrementAndGet();
                            // compareAndSet from null fills first on the first request and second
                            // on the next; a third or later request is only counted in
                            // requestsSeen.
                            if (first.compareAndSet(null, ir.request())) {
                                firstRequest.countDown();
                            } else if (second.compareAndSet(null, ir.request())) {
                                secondRequest.countDown();
                            }
                        } else if (e instanceof TranscriptEvent.Chunk) {
                            chunksSeen.incrementAndGet();
                        }
                    }
                });

        NaruWorkspace agent = NaruWorkspace.of();
        agent.projectDirectory(NPath.ofTempFolder("naru-desktop-park-" + System.nanoTime()));
        NaruSession session = agent.newSession()
                .directory(agent.projectDirectory())
                .interaction(host)
                .configureDefaults(false)
                .build();
        // The flush timer is started on the EDT and finishes before session.start(), so the host
        // is already flushing when the first events arrive.
        SwingUtilities.invokeAndWait(() -> {
            host.startFlushTimer();
            host.write(NaruLogMode.SCHEDULER, NMsg.ofC("spike: session started"));
        });
        session.start();

        // an interactive task that asks for input and waits
        NaruTask asker = session.newTask(NaruTaskSpec.of().name("desktop-parking"));
        // The mode is set before the fg().unhold() call, so the task already has INTERACTIVE mode
        // when that call runs.
        asker.taskMode(NaruTaskMode.INTERACTIVE);
        asker.fg().unhold();

        // Waits at most 20 seconds; on timeout got1 is false, so parked is null, blockedBefore is
        // false and the prompt prints as "n/a".
        boolean got1 = firstRequest.await(20, TimeUnit.SECONDS);
        NaruTask parked = got1 ? first.get().task() : null;
        boolean blockedBefore = parked != null
                && parked.status() == NaruTaskStatus.BLOCKED_ON_INPUT;
        String promptText = got1 ? abbrev(first.get().prompt().toString()) : "n/a";

        // ---- the answer comes FROM THE EDT, like a real user's click
        long t0 = System.nanoTime();
        if (got1) {
            // Delivery runs inside invokeAndWait, so deliverMillis covers the EDT queueing as well
            // as deliver itself; with no request nothing is delivered.
            SwingUtilities.invokeAndWait(() -> first.get().deliver("42"));
        }
        long deliverMillis = (System.nanoTime() - t0) / 1_000_000;
        // The fixed 1.5 second pause gives the task time to move on before its status is sampled.
        Thread.sleep(1500);
        String statusAfterAnswer = parked == null ? "n/a" : String.valueOf(parked.status());

        // wait for a second input request from the same task
        boolean got2 = secondRequest.await(15, TimeUnit.SECONDS);
        // Without a second request, pending falls back to the original task, so the close check
        // below still has a task to inspect.
        NaruTask pending = got2 ? second.get().task() : asker;
        boolean sameTaskAskedAgain = got2 && parked != null && second.get().task().id() == parked.id();
        // resumed is true only when a second request arrived and its task has the same id as the
        // first request's task.
        boolean resumed = sameTaskAskedAgain;

        // ---- closing the host should release the blocked task
        SwingUtilities.invokeAndWait(host::close);
        Thread.sleep(1500);
        NaruTaskStatus statusAfterClose;
        try {
            // If reading the status throws, statusAfterClose stays null and releasedByClose
            // becomes false.
            statusAfterClose = pending.status();
        } catch (Exception gone) {
            // the status may no longer be readable once the session is gone
            statusAfterClose = null;
        }
        boolean releasedByClose = statusAfterClose != null && statusAfterClose.isCompleted();
        String taskListAfterClose;
        boolean noBlockedWorkers;
        try {
            List<String> statuses = new ArrayList<>();
            // Each entry has the form name=status, so the BLOCKED_ON_INPUT check below only needs
            // to match the suffix.
            for (NaruTask t : session.tasks()) {
                statuses.add(t.name() + "=" + t.status());
            }
            taskListAfterClose = String.join(" ", statuses);
            noBlockedWorkers = statuses.stream().noneMatch(s -> s.endsWith("=" + NaruTaskStatus.BLOCKED_ON_INPUT));
        } catch (Exception stopped) {
            // If the task list cannot be read, the check falls back to the single pending task; a
            // null status counts as not blocked.
            taskListAfterClose = "session already stopped (" + stopped.getMessage() + ")";
            noBlockedWorkers = statusAfterClose != NaruTaskStatus.BLOCKED_ON_INPUT;
        }

        System.out.println("SPIKE2 parking");
        System.out.println("  request-reached-host=" + got1 + " prompt-text=" + promptText);
        System.out.println("  task-was-blocked-before-answer=" + blockedBefore);
        System.out.println("  deliver-from-edt-ms=" + deliverMillis);
        System.out.println("  task-resumed-after-answer=" + resumed
                + " (sameTaskAskedAgain=" + sameTaskAskedAgain + ") statusAfterAnswer=" + statusAfterAnswer);
        System.out.println("  second-request-seen=" + got2 + " requestsSeen=" + requestsSeen.get()
                + " chunksSeen=" + chunksSeen.get());
        System.out.println("  close-released-parked-task=" + releasedByClose + " statusAfterClose=" + statusAfterClose);
        System.out.println("  no-worker-left-BLOCKED_ON_INPUT=" + noBlockedWorkers
                + " tasks-after-close=[" + taskListAfterClose + "]");
        System.out.println("  host-stats=" + host.statsLine());
        // PASS needs all five flags; got2 and sameTaskAskedAgain take part only through resumed.
        System.out.println("  VERDICT=" + (got1 && blockedBefore && resumed && releasedByClose && noBlockedWorkers
                ? "PASS — the seam works, Phase 1 may proceed"
                : "FAIL — stop and fix the engine before writing widgets"));

        // Errors from terminate are ignored, so the exit below is still reached.
        try {
            session.terminate();
        } catch (Exception ignored) {
        }
        // The JVM exits with status 0 whether the verdict is PASS or FAIL, which also stops any
        // threads still running.
        System.exit(0);
    }

    /**
     * Null prints as "null" and newlines become spaces; text over 40 characters keeps its first 40
     * plus an ellipsis, so a 55-character prompt prints as 40 characters and "…".
     */
    private static String abbrev(String s) {
        if (s == null) return "null";
        String x = s.replace('\n', ' ');
        return x.length() > 40 ? x.substring(0, 40) + "…" : x;
    }
}
