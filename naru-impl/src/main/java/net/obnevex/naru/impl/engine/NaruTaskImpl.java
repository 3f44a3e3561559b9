/*
 * Keeps one task's state and runs its statements on a thread of its own, which the first unhold()
 * starts with run(). run() passes each statement to runStatement(), which first waits in
 * checkpoint() while the task is held. It then sends the text either to runDirective(), which does
 * a registry lookup, an access check and then executes the directive, or to
 * NaruModelTurn.runPrompt(). An interactive task then loops on requestInput(), parking on an
 * InputRequest future until the interaction answers or the request is cancelled. The lock guards
 * held, thread creation, error and the single final transition in end(), and kill() wakes the task
 * thread through the lock and cancelPending().
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessGuard;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruPrincipal;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.agent.NaruInputRequest;
import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruToolCallEvent;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.cmdline.NCmdLine;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.time.NDuration;
import net.obnevex.nuts.util.NOptional;

/**
 * A task: created held, it runs on its own daemon thread once unheld. Each statement is a
 * directive ("/name args") or a prompt (a model turn); an interactive task then asks its
 * session's interaction for lines until the interaction is closed or the request cancelled.
 * A failing statement fails a non-interactive task; an interactive one prints the error and asks
 * again.
 */
public class NaruTaskImpl implements NaruTask {
    private final NaruSessionImpl session;
    private final long id;
    private final long parentId;
    private final String name;
    private final List<String> statements;
    /**
     * Every iteration must hold the list's own monitor, as contextView() does; model turns append
     * to it from the task thread while other threads read it.
     */
    private final List<NaruMessage> history = Collections.synchronizedList(new ArrayList<>());
    /**
     * Copy-on-write because status() and cancelPending() iterate it from other threads while
     * requestInput() adds and removes entries on the task thread.
     */
    private final List<InputRequest> pending = new CopyOnWriteArrayList<>();
    /**
     * Monitor for waiting and notifying on held and kill, for starting the thread once, for
     * setting error, and for the one-time transition in end().
     */
    private final Object lock = new Object();
    /**
     * Buffers fragments only while the session has no interaction; it is guarded by synchronizing
     * on itself.
     */
    private final StringBuilder partial = new StringBuilder();
    private volatile NaruTaskStatus status = NaruTaskStatus.READY;
    private volatile NaruTaskMode mode = NaruTaskMode.SCRIPT;
    /**
     * True from creation, so no statement runs before the first unhold().
     */
    private volatile boolean held = true;
    private volatile boolean killRequested;
    private volatile boolean interruptRequested;
    private volatile String error;
    private volatile NaruModelConfig model;
    private volatile Thread thread;
    /**
     * Stays zero until end() records the completion time.
     */
    private volatile long endedMillis;

    NaruTaskImpl(NaruSessionImpl session, long id, NaruTaskSpec spec) {
        this.session = session;
        this.id = id;
        this.parentId = spec.parentId();
        // Example: with no name, task 7 is called "task-7".
        this.name = spec.name() == null ? "task-" + id : spec.name();
        this.statements = spec.statements();
        String m = spec.model();
        // A null or blank model string leaves model null.
        if (m != null && !m.isBlank()) {
            model = NaruModelTurn.parseModel(m);
        }
    }

    @Override
    public long id() {
        return id;
    }

    /** Negative for a root task. */
    public long parentId() {
        return parentId;
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public NaruSessionImpl session() {
        return session;
    }

    /** Set while a model turn runs: its tool calls act as the agent on the user's behalf. */
    volatile boolean agentTurn;

    @Override
    public NaruActor currentActor() {
        NaruPrincipal user = NaruPrincipal.user(System.getProperty("user.name"));
        // The user principal comes from the JVM user.name property; during a model turn, task 3
        // acts as "agent-3" on that user's behalf.
        return agentTurn ? NaruActor.agent("agent-" + id, user) : NaruActor.user(user);
    }

    /** BLOCKED_ON_INPUT while an input request of the task is pending. */
    @Override
    public NaruTaskStatus status() {
        NaruTaskStatus s = status;
        // Example: RUNNING with one undone request reports BLOCKED_ON_INPUT, while a completed
        // status is reported as is even if a request is still listed.
        return !s.isCompleted() && pending.stream().anyMatch(r -> !r.future.isDone()) ? NaruTaskStatus.BLOCKED_ON_INPUT : s;
    }

    @Override
    public boolean isHeld() {
        return held;
    }

    @Override
    public boolean isFg() {
        return session.foregroundTaskId() == id;
    }

    @Override
    public boolean isKillRequested() {
        return killRequested;
    }

    /** Soft flag: set by interrupt(), cleared when the next statement starts. */
    @Override
    public boolean isInterruptRequested() {
        return interruptRequested;
    }

    @Override
    public NOptional<String> error() {
        return NOptional.ofNullable(error);
    }

    /** The live, mutable conversation (synchronized list; the model turn appends to it). */
    @Override
    public List<NaruMessage> history() {
        return history;
    }

    @Override
    public List<NaruMessage> contextView() {
        synchronized (history) {
            // The copy is a snapshot, so later appends from a model turn do not change what the
            // caller holds.
            return new ArrayList<>(history);
        }
    }

    @Override
    public NaruModelConfig model() {
        return model;
    }

    @Override
    public void setModel(NaruModelConfig model) {
        this.model = model;
    }

    @Override
    public NaruModelResponse chat(NaruModelConfig model, NaruModelRequest request) {
        return NaruModelTurn.chat(this, model, request);
    }

    @Override
    public NaruTaskMode taskMode() {
        return mode;
    }

    @Override
    public NaruTask taskMode(NaruTaskMode mode) {
        // A null mode resets the task to SCRIPT; the interactive loop in run() reads this on every
        // pass.
        this.mode = mode == null ? NaruTaskMode.SCRIPT : mode;
        return this;
    }

    @Override
    public NaruTask fg() {
        session.foreground(id);
        return this;
    }

    /** Leaves the foreground if this task holds it. */
    @Override
    public NaruTask bg() {
        session.background(id);
        return this;
    }

    /** The task stops before its next statement until unhold(). */
    @Override
    public NaruTask hold() {
        // Takes effect only at the next checkpoint(), so a statement that is already running
        // finishes first.
        held = true;
        return this;
    }

    /** Resumes a held task; the first call starts its thread. */
    @Override
    public NaruTask unhold() {
        synchronized (lock) {
            held = false;
            // Only one thread is ever created, and a killed or completed task is not started;
            // notifyAll wakes a thread parked in checkpoint().
            if (thread == null && !killRequested && !status.isCompleted()) {
                thread = new Thread(this::run, "naru-task-" + id);
                thread.setDaemon(true);
                thread.start();
            }
            lock.notifyAll();
        }
        return this;
    }

    /** Sets the soft interrupt flag that the model turn checks. */
    @Override
    public void interrupt() {
        interruptRequested = true;
    }

    /** Ends the task as KILLED with that reason; pending input is cancelled. */
    @Override
    public void kill(String reason) {
        if (status.isCompleted()) return;
        Thread t;
        synchronized (lock) {
            // The first reason recorded wins; later kill or end calls keep it.
            if (error == null) error = reason == null ? "killed" : reason;
            killRequested = true;
            t = thread;
            lock.notifyAll();
        }
        // Makes a requestInput() blocked on the task thread throw, after which it sees
        // killRequested and raises Killed.
        cancelPending(error);
        // A task that was never unheld has no thread to end it, so it ends here. Otherwise the
        // interrupt wakes the thread from lock.wait() or future.get(), and run() ends the task as
        // KILLED.
        if (t == null) {
            end(NaruTaskStatus.KILLED, null);
        } else {
            t.interrupt();
        }
    }

    @Override
    public NPath projectDir() {
        return session.projectDir();
    }

    @Override
    public NPath workingDir() {
        return session.workingDir();
    }

    @Override
    public Collection<String> findToolTagNames() {
        return session.registry().activeTagNames();
    }

    @Override
    public void log(NaruLogMode mode, NMsg message) {
        stream(mode, String.valueOf(message), true);
    }

    // ---- what the model turn uses ----

    /** Tools offered to the model (after the workspace and session tool/tag filters). */
    public List<NaruTool> tools() {
        return session.registry().tools();
    }

    /** One output fragment of this task (to the interaction, else to NOut once final). */
    public void stream(NaruLogMode mode, String text, boolean finalFragment) {
        NaruInteraction in = session.interaction();
        // With an interaction, each fragment is forwarded as it comes. Without one, fragments are
        // joined until the final one: "Hel" then the final "lo" prints "Hello" to the session
        // console once.
        if (in != null) {
            in.stream(this, mode, text, finalFragment);
            return;
        }
        synchronized (partial) {
            partial.append(text == null ? "" : text);
            if (finalFragment) {
                session.console(partial.toString());
                partial.setLength(0);
            }
        }
    }

    /** Sends a tool-call event to the interaction. */
    public void fireToolCall(NaruToolCallEvent event) {
        NaruInteraction in = session.interaction();
        if (in != null) in.toolCall(event);
    }

    /** Sends the usage of one model call to the session usage listeners. */
    public void fireUsage(NaruModelKey model, long promptTokens, long completionTokens, long cacheHitTokens,
                          long cacheMissTokens, NDuration elapsed) {
        session.fireUsage(this, model, promptTokens, completionTokens, cacheHitTokens, cacheMissTokens, elapsed);
    }

    /**
     * Parks the calling thread (the task is BLOCKED_ON_INPUT meanwhile) until the interaction
     * delivers a line; a cancel (or a closed interaction) throws CancellationException.
     */
    @Override
    public String requestInput(NMsg prompt) {
        NaruInteraction in = session.interaction();
        if (in == null) throw new IllegalStateException("no interaction to ask for input");
        InputRequest r = new InputRequest(prompt);
        // Registered before asking, so status() reports BLOCKED_ON_INPUT and a kill or end can
        // cancel the request through cancelPending().
        pending.add(r);
        try {
            // A kill that came before the add is never seen by cancelPending(), so it is checked
            // here; a kill after the add cancels the request through cancelPending().
            if (killRequested || in.isClosed()) {
                r.cancel(killRequested ? error : "interaction closed");
            } else {
                in.requestInput(r);
            }
            // Blocks until deliver() or cancel() completes the future.
            return r.future.get();
        } catch (InterruptedException | ExecutionException | CancellationException e) {
            // Once a kill is requested, every failure becomes Killed, which run() ends as KILLED.
            if (killRequested) throw new Killed();
            if (e instanceof InterruptedException) Thread.currentThread().interrupt();
            // A cancel may arrive directly or wrapped in ExecutionException. Either way the caller
            // gets a CancellationException with the reason, and any other cause is turned into one
            // carrying its text.
            Throwable c = e instanceof ExecutionException ? e.getCause() : e;
            throw c instanceof CancellationException ? (CancellationException) c : new CancellationException(String.valueOf(c));
        } finally {
            // Removed in every case, so a finished request no longer makes status() report
            // BLOCKED_ON_INPUT.
            pending.remove(r);
        }
    }

    void cancelPending(String reason) {
        // Cancelling a future that is already completed has no effect, so answered requests keep
        // their value.
        pending.forEach(r -> r.cancel(reason));
    }

    long endedMillis() {
        return endedMillis;
    }

    // ---- the task thread ----

    private void run() {
        status = NaruTaskStatus.RUNNING;
        try {
            // A Failed thrown by one statement skips the rest and goes to the catch below.
            for (String s : statements) {
                runStatement(s);
            }
            // The mode is read again on each pass, so switching to SCRIPT ends the loop after the
            // current line.
            while (mode == NaruTaskMode.INTERACTIVE) {
                // Checked before prompting, so a held task does not ask for input.
                checkpoint();
                String line;
                try {
                    line = requestInput(NMsg.ofC("%s>", name));
                } catch (CancellationException e) {
                    // A closed interaction or a cancelled request ends the loop normally, giving
                    // DONE, or KILLED if a kill was requested.
                    break;
                }
                runStatement(line);
            }
            end(killRequested ? NaruTaskStatus.KILLED : NaruTaskStatus.DONE, null);
        } catch (Failed e) {
            end(NaruTaskStatus.FAILED, e.getMessage());
        } catch (Throwable e) {
            // Killed, a thread interrupt or any other error ends here; end() keeps a reason
            // already set by kill().
            end(killRequested ? NaruTaskStatus.KILLED : NaruTaskStatus.FAILED, String.valueOf(e));
        }
    }

    private void checkpoint() {
        synchronized (lock) {
            // kill() sets killRequested and calls notifyAll, which releases this loop even while
            // the task is still held.
            while (held && !killRequested) {
                // The task is READY while it is parked, and unhold() sets it back to RUNNING
                // below.
                status = NaruTaskStatus.READY;
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    // re-checked below
                }
            }
        }
        if (killRequested) throw new Killed();
        status = NaruTaskStatus.RUNNING;
    }

    private void runStatement(String statement) {
        checkpoint();
        // Cleared per statement, so an interrupt applies only to the statement running when it was
        // set.
        interruptRequested = false;
        String line = statement == null ? "" : statement.trim();
        // Blank lines are skipped, but only after checkpoint(), so a hold still stops them.
        if (line.isEmpty()) return;
        String err = null;
        boolean printed = false;
        try {
            if (line.startsWith("/")) {
                NaruStmtResult r = runDirective(line.substring(1));
                // a directive prints its own output and errors; its value is for scripts
                if (r != null && !r.success()) {
                    err = r.error() == null ? "directive failed: " + line : r.error();
                    // A failed directive has already printed its error (runDirective logs unknown
                    // or denied directives), so it is not logged twice.
                    printed = true;
                }
            } else {
                NaruModelTurn.runPrompt(this, line);
            }
        } catch (RuntimeException e) {
            // A runtime error during a kill, such as an interrupted model call, becomes Killed, so
            // the task ends KILLED and not FAILED.
            if (killRequested) throw new Killed();
            err = e.getMessage() == null ? e.toString() : e.getMessage();
        }
        if (err != null) {
            if (!printed) {
                log(NaruLogMode.SCRIPT, NMsg.ofC("%s", err).asError());
            }
            // A script task stops at the first error; an interactive task has already printed it
            // and keeps asking.
            if (mode != NaruTaskMode.INTERACTIVE) throw new Failed(err);
        }
    }

    private NaruStmtResult runDirective(String text) {
        // Example: "print x y" gives the name "print", and the rest " x y" is parsed as the
        // command line.
        int sp = 0;
        while (sp < text.length() && !Character.isWhitespace(text.charAt(sp))) sp++;
        String dname = text.substring(0, sp);
        NaruDirective d = session.registry().findDirective(dname).orNull();
        String error = null;
        if (d == null) {
            error = "unknown directive /" + dname;
        } else {
            NaruResource res = NaruResource.directive(d.name());
            // The directive is checked as a CALL on its resource before it runs.
            NaruAccessDecision dec = NaruAccessGuard.check(this, res, NaruAction.CALL);
            if (!dec.allowed()) error = NaruAccessGuard.denyMessage(this, res, NaruAction.CALL, dec);
        }
        if (error != null) {
            log(NaruLogMode.SCRIPT, NMsg.ofC("%s", error).asError());
            return NaruStmtResult.ofError(error);
        }
        // The directive gets a supplier of this task as its context.
        return d.execute(() -> this, NCmdLine.parse(text.substring(sp)));
    }

    private void end(NaruTaskStatus s, String err) {
        synchronized (lock) {
            // Only the first end counts; later calls from kill() or run() return here.
            if (status.isCompleted()) return;
            if (err != null && error == null) error = err;
            endedMillis = System.currentTimeMillis();
            status = s;
        }
        // Outside the lock; releases any request still parked once the task has a final status.
        cancelPending("task ended");
    }

    @Override
    public String toString() {
        // Uses status(), so a task waiting for input shows as BLOCKED_ON_INPUT.
        return "NaruTask(#" + id + " " + name + " " + status() + ")";
    }

    private static class Killed extends RuntimeException {
        Killed() {
            // Suppression and the stack trace are turned off because these exceptions only carry
            // control flow out of the task thread.
            super("killed", null, false, false);
        }
    }

    private static class Failed extends RuntimeException {
        Failed(String message) {
            super(message, null, false, false);
        }
    }

    /** One pending request; answered once through deliver or cancel. */
    private class InputRequest implements NaruInputRequest {
        private final NMsg prompt;
        /**
         * A CompletableFuture completes once, so a deliver after a cancel, or the reverse, is
         * ignored.
         */
        private final CompletableFuture<String> future = new CompletableFuture<>();

        InputRequest(NMsg prompt) {
            this.prompt = prompt;
        }

        @Override
        public NMsg prompt() {
            return prompt;
        }

        @Override
        public NaruTask task() {
            return NaruTaskImpl.this;
        }

        @Override
        public void deliver(String value) {
            future.complete(value);
        }

        @Override
        public void cancel(String reason) {
            future.completeExceptionally(new CancellationException(reason == null ? "input cancelled" : reason));
        }
    }
}
