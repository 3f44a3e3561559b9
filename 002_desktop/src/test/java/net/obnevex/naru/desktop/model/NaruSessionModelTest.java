package net.obnevex.naru.desktop.model;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.concurrent.Callable;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.desktop.host.InteractionHost;
import net.obnevex.nuts.io.NPath;

class NaruSessionModelTest {

    private static boolean await(Callable<Boolean> onEdt, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        boolean[] ok = new boolean[1];
        while (System.currentTimeMillis() < end) {
            SwingUtilities.invokeAndWait(() -> {
                try {
                    ok[0] = onEdt.call();
                } catch (Exception e) {
                    throw new IllegalStateException(e);
                }
            });
            if (ok[0]) {
                return true;
            }
            Thread.sleep(50);
        }
        return false;
    }

    @Test
    void printTypedInTheComposerReachesTheTranscript() throws Exception {
        NPath dir = NPath.ofTempFolder("naru-desktop-test-");
        InteractionHost host = new InteractionHost();
        NaruSessionModel[] m = new NaruSessionModel[1];
        SwingUtilities.invokeAndWait(() -> {
            host.startFlushTimer();
            m[0] = new NaruSessionModel(() -> NaruWorkspaceBuilder.of().projectDirectory(dir).build(), dir, host);
            m[0].start();
        });
        NaruSessionModel model = m[0];
        try {
            assertTrue(await(() -> model.isRunning() && model.canAcceptInput(), 30_000),
                    "no question from the conversation task: " + model.statusText());
            long taskId = model.pendingRequest().task().id();
            assertTrue(await(() -> model.tasks().stream().anyMatch(r -> r.id() == taskId && r.conversation()
                    && r.status() == NaruTaskStatus.BLOCKED_ON_INPUT), 5_000));
            long asked = model.inputRequestsSeen();
            SwingUtilities.invokeAndWait(() -> model.submit("/print hello"));
            assertTrue(await(() -> model.transcript().blocks().stream()
                    .anyMatch(b -> b.taskId() == taskId && b.text().contains("hello") && !b.text().startsWith("›")),
                    10_000), "no printed block");
            assertTrue(await(() -> model.inputRequestsSeen() > asked, 10_000), "the task did not ask again");
        } finally {
            SwingUtilities.invokeAndWait(model::shutdown);
        }
        assertTrue(host.isClosed());
    }
}
