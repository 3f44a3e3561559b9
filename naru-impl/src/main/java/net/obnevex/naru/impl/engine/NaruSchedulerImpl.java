package net.obnevex.naru.impl.engine;

import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.scheduler.NaruScheduler;

/** Passes run by the workspace maintenance thread for one session. */
class NaruSchedulerImpl implements NaruScheduler {
    /** Completed tasks stay listed this long. */
    static final long RETENTION_MILLIS = 60_000;
    private final NaruSessionImpl session;

    NaruSchedulerImpl(NaruSessionImpl session) {
        this.session = session;
    }

    @Override
    public void runRetention() {
        long now = System.currentTimeMillis();
        for (NaruTaskImpl t : session.taskImpls()) {
            if (t.endedMillis() > 0 && now - t.endedMillis() > RETENTION_MILLIS) session.deregister(t.id());
        }
    }

    /** Input requests of a closed interaction are cancelled, which releases their tasks. */
    @Override
    public void runBlockedDrain() {
        NaruInteraction in = session.interaction();
        if (in != null && in.isClosed()) {
            session.taskImpls().forEach(t -> t.cancelPending("interaction closed"));
        }
    }
}
