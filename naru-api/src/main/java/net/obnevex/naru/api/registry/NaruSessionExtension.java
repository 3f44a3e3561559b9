package net.obnevex.naru.api.registry;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.elem.NElement;

/**
 * SPI: a per-session plugin whose state is saved with the session.
 */
public interface NaruSessionExtension {

    /** Also the key of its saved state. */
    String name();

    /** Extensions open in ascending order. */
    default int order() {
        return 0;
    }

    default void open(NaruSession session) {
    }

    /** Restores the state returned by save. */
    default void load(NaruSession session, NElement state) {
    }

    /** Null means nothing to save. */
    default NElement save(NaruSession session) {
        return null;
    }

    default void close() {
    }
}
