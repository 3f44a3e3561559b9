/*
 * Keeps one desktop session's state for the UI across three kinds of thread. A single daemon
 * worker thread builds the session, creates the interactive conversation task, then polls the task
 * list every 500 ms and finally stops the session. Host batches, poll results and token updates
 * are applied on the EDT, where open input requests, task rows and the model label change and
 * listeners fire. Typed lines go through submit to the oldest open input request, and that task's
 * row is marked running at once. Fields shared with the worker are volatile, atomic or concurrent.
 */
package net.obnevex.naru.desktop.model;

import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

import javax.swing.SwingUtilities;

import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionUsageListener;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruProviderRateLimitInfo;
import net.obnevex.naru.api.registry.NaruLineCompletion;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.naru.api.task.NaruTaskStackFrame;
import net.obnevex.naru.api.task.NaruTaskStackItem;
import net.obnevex.naru.desktop.host.InteractionHost;
import net.obnevex.naru.desktop.host.TranscriptEvent;
import net.obnevex.naru.desktop.util.TaskText;
import net.obnevex.naru.impl.engine.NaruSessionImpl;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;

/**
 * The per-session facade every pane uses. {@link #start()} builds the session off the EDT from
 * the workspace factory and runs an interactive foreground task that parks on input; the
 * composer feeds it through {@link #submit}. Host batches, task polls and input requests end up
 * on the EDT, where listeners are fired.
 */
public final class NaruSessionModel {

    /**
     * Called with no details after a change; a listener re-reads the getters it shows.
     */
    public interface Listener {
        void sessionModelChanged();
    }

    /** One task row in tree order (children right after their parent). */
    public record TaskRow(long id, NaruTaskStatus status, boolean held, boolean foreground, boolean conversation,
                          int depth, long parentId, Instant created, String name, String error) {
    }

    /** The detail view of one task; {@code pc} &lt; 0 and null fields mean unknown. */
    public record TaskDetail(long id, String name, NaruTaskStatus status, boolean held, boolean foreground,
                             boolean killRequested, boolean interruptRequested, long parentId, long pc,
                             Instant created, Object ran, NaruTaskMode taskMode, Enum<?> schedulerMode,
                             Object model, String error, List<NaruTaskStackFrame> frames,
                             List<NaruTaskStackItem> stacktrace) {
    }

    /**
     * The label is display text; taskAction maps each constant to one task call.
     */
    public enum TaskAction {
        HOLD("Hold"), RESUME("Resume"), INTERRUPT("Interrupt"), KILL("Kill"),
        FOREGROUND("Foreground"), BACKGROUND("Background");

        private final String label;

        TaskAction(String label) {
            this.label = label;
        }

        public String label() {
            return label;
        }
    }

    /**
     * The poll uses a fixed delay: the next poll starts 500 ms after the previous one ends, so
     * slow polls never overlap.
     */
    private static final long POLL_MILLIS = 500;

    private final Supplier<NaruWorkspace> workspaceFactory;
    private final NPath dir;
    private final InteractionHost host;
    private final TranscriptModel transcript = new TranscriptModel();
    private final ToolCallModel tools = new ToolCallModel();
    private final PermissionsModel permissions = new PermissionsModel();
    private final List<Listener> listeners = new ArrayList<>();
    /** Open input requests by task id, oldest first. EDT only. */
    private final Map<Long, NaruInputRequest> requests = new LinkedHashMap<>();
    /**
     * Records when this model first saw each task, not an engine time. It is written on the worker
     * thread during polls and read on the EDT by taskDetail.
     */
    private final Map<Long, Instant> firstSeen = new ConcurrentHashMap<>();
    /**
     * Set by the first poll that sees a task completed, so together with firstSeen it gives a run
     * time accurate to about one poll interval.
     */
    private final Map<Long, Instant> completedAt = new ConcurrentHashMap<>();
    /** The model label last put into each task's detail. EDT only. */
    private final Map<Long, String> detailModels = new HashMap<>();
    private final List<String> history = new ArrayList<>();
    /**
     * The position in history for the previous and next keys; a value equal to history.size()
     * means past the newest line.
     */
    private int historyIndex;
    private Consumer<NaruInputRequest> inputListener;
    private ScheduledExecutorService poller;
    /**
     * Set on the worker thread once the session is built; it is null before that and after a
     * failed start, which task(), foregroundTaskId and poll check for.
     */
    private volatile NaruSession session;
    /**
     * Always replaced whole by an unmodifiable list and never changed in place, so the EDT can
     * read it while the worker builds the next one.
     */
    private volatile List<TaskRow> rows = List.of();
    private volatile String status = "not started";
    private volatile String modelLabel = "none";
    private volatile boolean running;
    private volatile boolean shutdown;
    private volatile long inputRequestsSeen;
    private volatile long lastPollMillis;
    private volatile long maxPollMillis;
    /**
     * Added to from engine threads by the usage listener.
     */
    private final AtomicLong tokensIn = new AtomicLong();
    private final AtomicLong tokensOut = new AtomicLong();

    public NaruSessionModel(Supplier<NaruWorkspace> workspaceFactory, NPath dir, InteractionHost host) {
        this.workspaceFactory = workspaceFactory;
        this.dir = dir;
        this.host = host;
        // The host hands each flushed batch over on the EDT; its own argument is not needed here.
        host.setSink((batch, h) -> onBatch(batch));
    }

    // ---- lifecycle ----

    /** Builds and starts the session on a worker thread; returns at once. */
    public void start() {
        // Runs at most once: a poller exists after the first call, and a closed model never
        // starts.
        if (poller != null || shutdown) {
            return;
        }
        // One daemon thread runs the build, every poll and the final stop in order, so none of
        // them overlap, and it does not keep the JVM alive.
        poller = Executors.newSingleThreadScheduledExecutor(r -> {
            Thread t = new Thread(r, "naru-desktop-session");
            t.setDaemon(true);
            return t;
        });
        status = "starting…";
        fire();
        poller.execute(() -> {
            try {
                // The host is the session's interaction, so engine output and input requests come
                // back through its queue to onBatch.
                NaruSession s = workspaceFactory.get().newSession()
                        .directory(dir).interaction(host).configureDefaults(false).build();
                s.start();
                // Token counts come only from the engine's implementation class; any other session
                // leaves the counters at zero.
                if (s instanceof NaruSessionImpl impl) {
                    impl.addUsageListener(new Usage());
                }
                // The conversation task is made interactive, put in the foreground and released;
                // when it asks for input, the request arrives as an InputRequested event.
                NaruTask main = s.newTask(NaruTaskSpec.of().name("conversation"));
                main.taskMode(NaruTaskMode.INTERACTIVE);
                main.fg().unhold();
                // Published before started runs, so the EDT sees the session by then.
                session = s;
                SwingUtilities.invokeLater(() -> started(s));
                // A shutdown during the build leaves polling unscheduled.
                if (!shutdown) poller.scheduleWithFixedDelay(this::poll, 0, POLL_MILLIS, TimeUnit.MILLISECONDS);
            } catch (Throwable e) {
                host.write(NaruLogMode.SCRIPT, NMsg.ofC("the session failed to start: %s", e));
                SwingUtilities.invokeLater(() -> {
                    status = "failed: " + e;
                    fire();
                });
            }
        });
    }

    /**
     * Runs on the EDT; if a shutdown came first, it wins and the model stays closed.
     */
    private void started(NaruSession s) {
        if (shutdown) {
            return;
        }
        running = true;
        status = "running";
        permissions.attach(s);
        fire();
    }

    /** Stops polling, closes the host (releasing parked tasks) and stops the session. EDT. */
    public void shutdown() {
        if (shutdown) {
            return;
        }
        shutdown = true;
        running = false;
        status = "closed";
        permissions.detach();
        // The host is closed before the session stops, so the engine sees it closed and cancels
        // parked input requests.
        host.close();
        requests.clear();
        if (poller != null) {
            // The stop is queued behind any poll already waiting; poller.shutdown still lets this
            // submitted task run but accepts no new ones.
            poller.execute(() -> {
                NaruSession s = session;
                if (s != null) {
                    try {
                        s.stop();
                    } catch (RuntimeException e) {
                        // the session may already be gone
                    }
                    // the last rows show how the tasks ended
                    List<TaskRow> last = new ArrayList<>();
                    for (NaruTask t : s.tasks()) {
                        // Empty maps mean no children are followed, so each listed task becomes a
                        // flat row at depth 0.
                        addTree(t, 0, -1L, Map.of(), Map.of(), last);
                    }
                    // Rows are written here because applyRows ignores polls once shutdown is set.
                    rows = List.copyOf(last);
                }
            });
            poller.shutdown();
        }
        fire();
    }

    public boolean isRunning() {
        return running;
    }

    // ---- host batches (EDT) ----

    private void onBatch(List<TranscriptEvent> batch) {
        // The transcript and tool models see the whole batch before input requests are recorded.
        transcript.apply(batch);
        tools.apply(batch);
        boolean changed = false;
        for (TranscriptEvent e : batch) {
            if (e instanceof TranscriptEvent.InputRequested ir && !shutdown) {
                // Requests are keyed by task id, so a second request from the same task replaces
                // the first and keeps its place in the order. Requests that arrive after shutdown
                // are ignored.
                requests.put(ir.request().task().id(), ir.request());
                inputRequestsSeen++;
                notifyInput(ir.request());
                changed = true;
            } else if (e instanceof TranscriptEvent.HostClosed) {
                requests.clear();
                changed = true;
            }
        }
        if (changed) {
            fire();
        }
    }

    private void notifyInput(NaruInputRequest r) {
        Consumer<NaruInputRequest> l = inputListener;
        if (l != null && r != null) {
            l.accept(r);
        }
    }

    // ---- input ----

    /** The oldest open input request, or null. */
    public NaruInputRequest pendingRequest() {
        // Insertion order makes the first value the request of the task that asked earliest.
        return requests.isEmpty() ? null : requests.values().iterator().next();
    }

    public long inputRequestsSeen() {
        return inputRequestsSeen;
    }

    /** Receives each new input request (null clears). */
    public void setInputListener(Consumer<NaruInputRequest> listener) {
        inputListener = listener;
    }

    /** A typed line: answers the pending request, and goes to the history. */
    public void submit(String line) {
        // Every line goes to history, even when no task is waiting; the index moves past the
        // newest, so historyPrev returns this line first.
        history.add(line);
        historyIndex = history.size();
        NaruInputRequest r = pendingRequest();
        if (r != null) {
            echoAndDeliver(line, r);
        } else {
            host.write(NaruLogMode.SCRIPT, NMsg.ofC("not sent, no task is waiting for input: %s", line));
        }
    }

    /** Shows the answer in the task's conversation, then delivers it. */
    public void echoAndDeliver(String value, NaruInputRequest r) {
        // The echo is queued on the host before the task is released, so it comes ahead of
        // anything the task writes in reply.
        host.echo(r.task().id(), "› " + value);
        r.deliver(value);
        answered(r);
    }

    public void cancelPendingInput(String reason) {
        NaruInputRequest r = pendingRequest();
        if (r != null) {
            // The request leaves the map before it is cancelled.
            answered(r);
            r.cancel(reason);
        }
    }

    /**
     * Only a BLOCKED_ON_INPUT row of that task changes; other rows keep what the last poll saw.
     * The listener then gets the next pending request, or null, which clears it.
     */
    private void answered(NaruInputRequest r) {
        requests.remove(r.task().id());
        // the task runs again at once; the next poll may only see it ask for the next line
        rows = rows.stream().map(x -> x.id() == r.task().id() && x.status() == NaruTaskStatus.BLOCKED_ON_INPUT
                ? new TaskRow(x.id(), NaruTaskStatus.RUNNING, x.held(), x.foreground(), x.conversation(), x.depth(),
                x.parentId(), x.created(), x.name(), x.error()) : x).toList();
        fire();
        notifyInput(pendingRequest());
    }

    public boolean canAcceptInput() {
        return running && pendingRequest() != null;
    }

    /** Why the composer is disabled; never null. */
    public String inputDisabledReason() {
        if (!running) {
            return "session " + status;
        }
        // Returns an empty string when input is accepted.
        return pendingRequest() == null ? "no task is waiting for input" : "";
    }

    public NaruLineCompletion.Result complete(String line, int caret) {
        // Passes whatever session is current; before the build finishes, that is null.
        return NaruLineCompletion.complete(session, line, caret);
    }

    /**
     * With history [a, b] and index 2, previous gives b, then a, then null. Starting from index 0,
     * next gives b, then the empty string at index 2, then null.
     */
    public String historyPrev() {
        if (historyIndex == 0) {
            return null;
        }
        return history.get(--historyIndex);
    }

    public String historyNext() {
        if (historyIndex >= history.size()) {
            return null;
        }
        historyIndex++;
        return historyIndex == history.size() ? "" : history.get(historyIndex);
    }

    // ---- tasks ----

    /** Snapshot of the session's tasks, off the EDT; applied on the EDT when it changed. */
    private void poll() {
        // Runs on the worker thread; it builds the rows and the model label there and hands the
        // rows to the EDT.
        NaruSession s = session;
        if (s == null || shutdown) {
            return;
        }
        long t0 = System.nanoTime();
        List<NaruTask> all = s.tasks();
        Map<Long, NaruTask> byId = new LinkedHashMap<>();
        // Children come from the session's parent lookup; parentOf is the inverse map and is used
        // to find the roots.
        Map<Long, long[]> children = new HashMap<>();
        Map<Long, Long> parentOf = new HashMap<>();
        for (NaruTask t : all) {
            byId.put(t.id(), t);
        }
        for (NaruTask t : all) {
            long[] c = s.findTaskIdsByParent(t.id());
            children.put(t.id(), c);
            for (long id : c) {
                parentOf.put(id, t.id());
            }
        }
        List<TaskRow> out = new ArrayList<>();
        for (NaruTask t : all) {
            Long p = parentOf.get(t.id());
            // Roots are tasks with no parent, or whose parent is missing from this snapshot, so
            // orphans still show at depth 0.
            if (p == null || !byId.containsKey(p)) {
                addTree(t, 0, -1L, byId, children, out);
            }
        }
        // The status bar shows the foreground task's model, or none.
        NaruTask fg = byId.get(s.foregroundTaskId());
        NaruModelConfig m = fg == null ? null : fg.model();
        String label = m == null ? "none" : m.toText();
        // A new model (/model use) is news for the status bar even when no task row changed.
        boolean modelChanged = !label.equals(modelLabel);
        modelLabel = label;
        // Time spent building the snapshot, in whole milliseconds, kept as the last value and the
        // largest value.
        long ms = (System.nanoTime() - t0) / 1_000_000L;
        lastPollMillis = ms;
        maxPollMillis = Math.max(maxPollMillis, ms);
        SwingUtilities.invokeLater(() -> applyRows(out, modelChanged));
    }

    private void addTree(NaruTask t, int depth, long parentId, Map<Long, NaruTask> byId,
                         Map<Long, long[]> children, List<TaskRow> out) {
        // computeIfAbsent keeps the first instant across later polls.
        Instant created = firstSeen.computeIfAbsent(t.id(), k -> Instant.now());
        NaruTaskStatus st = t.status();
        if (st != null && st.isCompleted()) {
            completedAt.putIfAbsent(t.id(), Instant.now());
        }
        out.add(new TaskRow(t.id(), st, t.isHeld(), t.isFg(), t.taskMode() == NaruTaskMode.INTERACTIVE,
                depth, parentId, created, t.name(), t.error().orNull()));
        for (long c : children.getOrDefault(t.id(), new long[0])) {
            NaruTask child = byId.get(c);
            // Depth is capped at 64; deeper descendants get no rows.
            if (child != null && depth < 64) {
                addTree(child, depth + 1, t.id(), byId, children, out);
            }
        }
    }

    private void applyRows(List<TaskRow> out, boolean modelChanged) {
        if (shutdown) {
            return;
        }
        // Requests whose task completed, for example one killed while parked, are dropped. TaskRow
        // is a record, so an unchanged snapshot compares equal and fires nothing.
        boolean pruned = requests.values().removeIf(r -> r.task().isCompleted());
        if (pruned || modelChanged || !out.equals(rows)) {
            rows = List.copyOf(out);
            fire();
        }
    }

    public List<TaskRow> tasks() {
        return rows;
    }

    public long lastTaskPollMillis() {
        return lastPollMillis;
    }

    public long maxTaskPollMillis() {
        return maxPollMillis;
    }

    public long foregroundTaskId() {
        NaruSession s = session;
        return s == null ? -1L : s.foregroundTaskId();
    }

    /** Runs an action on a task; null when accepted, else why not. */
    public String taskAction(long id, TaskAction action) {
        NaruTask t = task(id);
        if (t == null) {
            return "task #" + id + " is gone";
        }
        switch (action) {
            case RESUME -> t.unhold();
            case FOREGROUND -> t.fg();
            case BACKGROUND -> t.bg();
            case HOLD -> t.hold();
            case INTERRUPT -> t.interrupt();
            case KILL -> t.kill("stopped from the desktop task monitor");
        }
        // An extra poll right away shows the action's effect without waiting for the next
        // scheduled poll.
        if (poller != null && !shutdown) {
            poller.execute(this::poll);
        }
        return null;
    }

    public TaskDetail taskDetail(long id) {
        NaruTask t = task(id);
        if (t == null) {
            return null;
        }
        // The parent comes from the last polled rows; it is -1 when the task is not among them.
        long parentId = -1L;
        for (TaskRow r : rows) {
            if (r.id() == id) {
                parentId = r.parentId();
            }
        }
        Instant created = firstSeen.get(id);
        Instant done = completedAt.get(id);
        String model = modelText(t);
        // Remembered so isTaskModelLabelPending can tell when the detail view shows an old model.
        detailModels.put(id, model);
        // The pc, scheduler mode, frames and stack trace are not read from the task and are passed
        // as unknown. The ran value is the run time, set only once the task was seen completed.
        return new TaskDetail(id, t.name(), t.status(), t.isHeld(), t.isFg(), t.isKillRequested(),
                t.isInterruptRequested(), parentId, -1L, created,
                done == null ? null : TaskText.age(created, done), t.taskMode(), null,
                model, t.error().orNull(), List.of(), List.of());
    }

    /** True while the task's model label differs from the one last put into its detail. */
    public boolean isTaskModelLabelPending(long id) {
        NaruTask t = task(id);
        return t != null && !Objects.equals(modelText(t), detailModels.get(id));
    }

    private static String modelText(NaruTask t) {
        NaruModelConfig m = t.model();
        return m == null ? null : m.toText();
    }

    private NaruTask task(long id) {
        NaruSession s = session;
        return s == null ? null : s.findTask(id).orNull();
    }

    // ---- labels and parts ----

    public String statusText() {
        return status;
    }

    public String model() {
        return modelLabel;
    }

    /** Tokens of the model calls seen since the session started. */
    public String tokensLabel() {
        return "tokens " + tokensIn.get() + " in · " + tokensOut.get() + " out";
    }

    /** Counts each model call's tokens (the engine's own listener, not in the API's session). */
    private final class Usage implements NaruSessionUsageListener {
        @Override
        public void onModelCall(NaruTask task, NaruModelKey model, long promptTokens, long completionTokens,
                                long cacheHitTokens, long cacheMissTokens, NDuration elapsed) {
            // Called on engine threads; the counters are atomic, and listeners fire later on the
            // EDT.
            tokensIn.addAndGet(promptTokens);
            tokensOut.addAndGet(completionTokens);
            SwingUtilities.invokeLater(NaruSessionModel.this::fire);
        }

        @Override
        public void onProviderRateLimits(NaruProviderRateLimitInfo rateLimits) {
        }
    }

    public String saveState() {
        return "never (transient session)";
    }

    public NaruSession session() {
        return session;
    }

    public NPath projectDir() {
        return dir;
    }

    public TranscriptModel transcript() {
        return transcript;
    }

    public ToolCallModel tools() {
        return tools;
    }

    public PermissionsModel permissions() {
        return permissions;
    }

    public void addListener(Listener l) {
        // Null and duplicate listeners are ignored.
        if (l != null && !listeners.contains(l)) {
            listeners.add(l);
        }
    }

    public void removeListener(Listener l) {
        listeners.remove(l);
    }

    private void fire() {
        // Iterates over a copy, so a listener may add or remove listeners while being notified.
        for (Listener l : List.copyOf(listeners)) {
            l.sessionModelChanged();
        }
    }
}
