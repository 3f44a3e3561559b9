package net.obnevex.naru.api.agent;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalStateException;

/**
 * Indicates that a session already has a turn in flight and the effective
 * {@link NaruBusyPolicy} is {@code REJECT}.
 */
public class NaruSessionBusyException extends NIllegalStateException {

    /**
     * The session id appears only in the message; no field exposes it.
     */
    public NaruSessionBusyException(String sessionId) {
        super(NMsg.ofC("session '%s' is busy", sessionId));
    }
}
