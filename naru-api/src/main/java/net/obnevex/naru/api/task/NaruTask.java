package net.obnevex.naru.api.task;

import java.util.Collection;
import java.util.List;

import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.model.NaruMessage;
import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.scheduler.NaruTaskStatus;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NOptional;

/** One schedulable unit of work inside a session. */
public interface NaruTask {

    long id();

    String name();

    NaruSession session();

    /** The actor the task runs as (checked by the access policy). */
    NaruActor currentActor();

    NaruTaskStatus status();

    default boolean isCompleted() {
        NaruTaskStatus s = status();
        return s != null && s.isCompleted();
    }

    /** A held task is not scheduled until {@link #unhold()}. */
    boolean isHeld();

    /** Whether this is the session's foreground task. */
    boolean isFg();

    boolean isKillRequested();

    boolean isInterruptRequested();

    /** The failure or kill reason, if any. */
    NOptional<String> error();

    /** Every message of the task's conversation. */
    List<NaruMessage> history();

    /** The messages currently sent to the model. */
    List<NaruMessage> contextView();

    /** The selected model, or null when none. */
    NaruModelConfig model();

    void setModel(NaruModelConfig model);

    /** Sends a request to the model, streaming the answer to the session; blocks until the reply is complete. */
    NaruModelResponse chat(NaruModelConfig model, NaruModelRequest request);

    /** Parks the task on input (BLOCKED_ON_INPUT) until the frontend delivers a line, which is returned. */
    String requestInput(NMsg prompt);

    NaruTaskMode taskMode();

    NaruTask taskMode(NaruTaskMode mode);

    /** Makes this the foreground task. */
    NaruTask fg();

    NaruTask unhold();

    /** Puts this task in the background. */
    NaruTask bg();

    NaruTask hold();

    /** Asks the running statement or model turn to stop; the task goes on. */
    void interrupt();

    /** Ends the task as KILLED with the reason as its error. */
    void kill(String reason);

    NPath projectDir();

    NPath workingDir();

    /** Names of the tool tags granted to the task. */
    Collection<String> findToolTagNames();

    /** Writes a message of this task. */
    void log(NaruLogMode mode, NMsg message);
}
