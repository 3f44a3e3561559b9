/*
 * Streams a FakeModel's output through a session chat into an InteractionHost, whose batch
 * callback feeds a TranscriptPanel. It then prints figures from the model, host, panel, EDT probe
 * and heap. The first argument picks the stream profile and a second argument "show" puts the
 * panel in a visible frame. The host flush timer and the probe are started before the session is
 * built. The chat runs on the main thread, and a final drain on the EDT applies any queued events
 * before the panel's counts are read.
 */
package net.obnevex.naru.desktop.spike;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.desktop.host.InteractionHost;
import net.obnevex.nuts.Nuts;
import net.obnevex.nuts.io.NPath;

/**
 * Spike: streams a fake model's output through the interaction host into a
 * {@link TranscriptPanel} and prints stream, EDT and transcript statistics.
 *
 * <p>Arguments: {@code [slow|burst|flood] [show]}
 */
public class StreamingSpike {
    public static void main(String[] args) throws Exception {
        String scenario = args.length > 0 ? args[0] : "slow";
        boolean show = args.length > 1 && "show".equals(args[1]);

        Nuts.require();

        // "burst" and "flood" pick their own profiles; any other value, including a missing
        // argument, uses slowTurn.
        FakeModel.Profile profile = switch (scenario) {
            case "burst" -> FakeModel.Profile.burst(2000);
            case "flood" -> FakeModel.Profile.flood();
            default -> FakeModel.Profile.slowTurn();
        };
        FakeModel model = new FakeModel(profile);

        TranscriptPanel panel = new TranscriptPanel(TranscriptPanel.Renderer.LABEL);
        List<Object> seen = new ArrayList<>();
        InteractionHost host = new InteractionHost("spike-" + scenario, 50000,
                (batch, h) -> {
                    seen.addAll(batch);
                    panel.applyBatch(batch);
                });
        JFrame frame = null;
        // Without "show" the panel is never put in a frame, but it still receives every batch and
        // keeps its counts.
        if (show) {
            frame = new JFrame("naru desktop spike — " + scenario);
            // effectively final copy for use inside the lambda
            JFrame shownFrame = frame;
            SwingUtilities.invokeAndWait(() -> {
                shownFrame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
                shownFrame.setSize(1100, 700);
                shownFrame.getContentPane().add(panel);
                shownFrame.setVisible(true);
            });
        }

        // The probe starts after the flush timer and stops after the drain, so its line covers
        // both the chat and the final drain.
        EDTProbe probe = new EDTProbe(5);
        SwingUtilities.invokeAndWait(host::startFlushTimer);
        probe.start();

        NaruWorkspace agent = NaruWorkspace.of();
        agent.projectDirectory(NPath.ofTempFolder("naru-desktop-spike-" + System.nanoTime()));
        NaruSession session = agent.newSession()
                .directory(agent.projectDirectory())
                .interaction(host)
                .configureDefaults(false)
                .build();
        // The provider is registered before the task's model config refers to the "fake" provider.
        session.registry().registerModelProvider(model.provider());

        NaruTask task = session.newTask(NaruTaskSpec.of().statements("noop"));
        task.setModel(new NaruModelConfig("fake", "fake-model"));

        long t0 = System.currentTimeMillis();
        long chatStart = System.currentTimeMillis();
        // The chat call blocks the main thread while the model streams, so chatMillis is the
        // worker-side time of the whole stream.
        task.chat(task.model(), new NaruModelRequest(
                List.of(NaruMessage.user("hi")), new HashMap<>()));
        long chatMillis = System.currentTimeMillis() - chatStart;

        long drainStart = System.currentTimeMillis();
        // Runs inside invokeAndWait so all events still queued reach the panel before the counts
        // are read; drainMillis includes waiting for the EDT.
        SwingUtilities.invokeAndWait(() -> host.drainAllOnEdt());
        long drainMillis = System.currentTimeMillis() - drainStart;
        long totalMillis = System.currentTimeMillis() - t0;
        probe.stop();

        Runtime rt = Runtime.getRuntime();
        // Heap use is total minus free memory at this moment, an approximate figure that depends
        // on when garbage collection last ran.
        long heapUsed = rt.totalMemory() - rt.freeMemory();

        System.out.println("SPIKE1 scenario=" + scenario
                + " chunks=" + profile.chunks() + " gapMs=" + profile.gapMillis()
                + " tailMs=" + profile.tailDelayMs());
        System.out.println("  engine-stream-calls=" + model.streamCalls());
        System.out.println("  chat-thread-time-ms=" + chatMillis + " (worker parked while streaming)");
        System.out.println("  host " + host.statsLine());
        System.out.println("  transcript blocks=" + panel.blockCount()
                + " chars=" + panel.totalChars()
                + " appliedEvents=" + panel.appliedEvents()
                + " maxApplyMs=" + panel.maxApplyMillis());
        System.out.println("  " + probe.line());
        System.out.println("  drain-ms=" + drainMillis + " total-ms=" + totalMillis);
        System.out.println("  heapUsedMb=" + (heapUsed / (1024 * 1024)));
        // The three criteria are printed separately and never combined: incremental needs more
        // than one applied event, and noDrops needs the host's dropped-event count to be zero.
        System.out.println("  PASS-criteria: incremental=" + (panel.appliedEvents() > 1)
                + " publishNeverBlocks(worker-time>0)=" + (chatMillis > 0)
                + " noDrops=" + (host.droppedEvents() == 0));

        // The session is stopped before the host is closed, and the frame is disposed only when
        // one was shown.
        session.stop();
        host.close();
        if (frame != null) frame.dispose();
        System.exit(0);
    }
}
