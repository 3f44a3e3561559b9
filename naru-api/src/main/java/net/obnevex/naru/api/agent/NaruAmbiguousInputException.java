package net.obnevex.naru.api.agent;

import java.util.List;

import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * Indicates that multiple input requests are pending, so a line cannot be
 * delivered without naming one of them.
 */
public class NaruAmbiguousInputException extends NIllegalArgumentException {

    /**
     * Copied by List.copyOf in the constructor, so later changes to the caller's list never show
     * here; a null list or null entry throws.
     */
    private final List<NaruPendingInput> pendingInputs;

    public NaruAmbiguousInputException(List<NaruPendingInput> pendingInputs) {
        super(NMsg.ofC("multiple input requests are pending: %s", pendingInputs));
        this.pendingInputs = List.copyOf(pendingInputs);
    }

    public List<NaruPendingInput> pendingInputs() {
        return pendingInputs;
    }
}
