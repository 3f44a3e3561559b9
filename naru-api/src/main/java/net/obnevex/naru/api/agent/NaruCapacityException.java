package net.obnevex.naru.api.agent;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalStateException;

/**
 * Indicates that no live session slot is available.
 */
public class NaruCapacityException extends NIllegalStateException {

    /**
     * The cap appears only in the message; no field keeps it.
     */
    public NaruCapacityException(int cap) {
        super(NMsg.ofC("no live session slot available (cap %s)", cap));
    }
}
