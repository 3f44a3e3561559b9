package net.obnevex.naru.api.agent;

import java.io.InputStream;
import java.time.Duration;
import java.util.function.Predicate;

import net.obnevex.naru.api.access.NaruActor;
import net.obnevex.naru.api.access.NaruPrincipal;
import net.obnevex.naru.api.model.NaruModelFilter;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.store.NaruSessionScope;
import net.obnevex.naru.api.store.NaruSessionStore;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

/**
 * Configures and runs a session. Persistence is optional.
 */
public interface NaruSessionBuilder {

    /**
     * Configured interaction behaviour.
     */
    NaruSessionBuilder interaction(NaruInteraction interaction);

    // ---- work: one strategy each ----

    /**
     * Prepare a singleton input-only session run
     */
    NaruSessionBuilder task(NaruTaskSpec task);

    /**
     * Input-only session: input lines come from {@code lines}.
     */
    NaruSessionBuilder statements(String... lines);

    /**
     * Input-only session: input lines come from an InputStream, each line is a
     * statement.
     */
    NaruSessionBuilder script(InputStream in);

    /**
     * No prepared input source: each turn must be submitted explicitly.
     */
    NaruSessionBuilder interactive();

    /** Print configured console banner during {@code build()}. */
    NaruSessionBuilder banner(boolean value);

    /** Independently control rich header/content display during {@code build()}. */
    NaruSessionBuilder richTerm(boolean value);

    /** Override the default console banner during {@code build()}. */
    NaruSessionBuilder bannerMessage(NMsg message);

    /** Message printed by {@code build()} when banner is enabled. */
    NMsg bannerMessage();

    /** Register a listener for raw messages, tool calls, status and usage. */
    NaruSessionBuilder sessionListener(NaruSessionListener listener);

    /** Register default frontend listeners for console/artifact events. */
    default NaruSessionBuilder configureDefaults(boolean value) { throw new UnsupportedOperationException(); }

    // ---- directory ----
    /**
     * Directory allocated to the session.
     */
    NaruSessionBuilder directory(NPath directory);

    // ---- identity ----
    /**
     * User principal owning the session.
     */
    default NaruSessionBuilder user(NaruPrincipal user) {
        // Every default setter here throws UnsupportedOperationException; a setting is accepted
        // only where an implementation overrides it.
        throw new UnsupportedOperationException();
    }

    /**
     * Explicit user actor for the session.
     */
    default NaruSessionBuilder userActor(NaruActor actor) {
        throw new UnsupportedOperationException();
    }

    /**
     * Explicit session id; omit to let the store assign one.
     */
    default NaruSessionBuilder id(String sessionId) {
        throw new UnsupportedOperationException();
    }


    /**
     * Has no doc of its own; like the other optional settings, it is unsupported unless
     * overridden.
     */
    default NaruSessionBuilder checkpointEachMessage(boolean value) {
        throw new UnsupportedOperationException();
    }

    // ---- persistence ----
    /**
     * Optional persistence store; omit for a purely transient session.
     */
    default NaruSessionBuilder store(NaruSessionStore store) {
        throw new UnsupportedOperationException();
    }

    /**
     * Persistence scope (ignored when no store is set).
     */
    default NaruSessionBuilder scope(NaruSessionScope scope) {
        // Setting a scope without a store has no effect.
        throw new UnsupportedOperationException();
    }

    /**
     * Policy applied when the conversation reaches a blocking user-input call:
     * {@code BLOCK} waits for the input, {@code HIBERNATE} checkpoints the
     * session to the store and returns control instead of blocking.
     */
    default NaruSessionBuilder onInputBlock(NaruInputBlockPolicy policy) {
        // HIBERNATE checkpoints to the store, so it needs a configured store to have anything to
        // write to.
        throw new UnsupportedOperationException();
    }

    /** Continuous wait time after quiescence before input-only turns hibernate. */
    default NaruSessionBuilder hibernateAfter(Duration grace) {
        // The wait is continuous time after quiescence, and applies only to input-only turns
        // (task, statements or script).
        throw new UnsupportedOperationException();
    }

    /** Whether model frontends should stream. */
    default NaruSessionBuilder streaming(boolean streaming) {
        throw new UnsupportedOperationException();
    }

    /** Default busy policy used when submit does not provide one. */
    default NaruSessionBuilder busy(NaruBusyPolicy policy) {
        // Used only when a submit gives no policy of its own; with REJECT, a busy session yields
        // NaruSessionBusyException.
        throw new UnsupportedOperationException();
    }

    /** Start with this listener receiving watched turn events. */
    default NaruSessionBuilder listener(NaruTurnEventListener listener) {
        throw new UnsupportedOperationException();
    }

    /** Override maximum simultaneously activated sessions for this builder. */
    default NaruSessionBuilder maxLiveSessions(int max) {
        // Limits how many sessions are live at once; NaruCapacityException reports this cap when
        // no slot is free.
        throw new UnsupportedOperationException();
    }

    /** Override capacity wait timeout for this builder. */
    default NaruSessionBuilder capacityTimeout(Duration timeout) {
        // How long to wait for a live-session slot before giving up.
        throw new UnsupportedOperationException();
    }

    // ---- selection criteria ----
    /**
     * Include directives matching the filter.
     */
    NaruSessionBuilder directiveFilter(Predicate<NaruDirective> filter);

    /**
     * Include registry tools matching the filter.
     */
    NaruSessionBuilder toolFilter(Predicate<NaruTool> filter);

    /**
     * Include registry tool tags matching the filter.
     */
    NaruSessionBuilder tagFilter(Predicate<NaruToolTag> filter);

    /**
     * Include model declarations matching the filter.
     */
    default NaruSessionBuilder modelFilter(NaruModelFilter filter) {
        throw new UnsupportedOperationException();
    }

    /**
     * Build and start the session.
     *
     * @return the (running) session
     */
    NaruSession build();

    /**
     * Build a handle that opens the session lazily on submitted turns.
     */
    default NaruSessionHandle buildHandle() {
        // Unlike build(), starts nothing here; the session opens only when a turn is submitted.
        throw new UnsupportedOperationException();
    }

}
