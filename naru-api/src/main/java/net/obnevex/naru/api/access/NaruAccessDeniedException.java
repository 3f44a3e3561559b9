package net.obnevex.naru.api.access;

/**
 * Thrown when an operation is refused by the access policy. The decision
 * carries the rule that denied the request plus a reason.
 */
public class NaruAccessDeniedException extends RuntimeException {

    /**
     * Transient, so the decision is not serialized. After deserialization decision() returns null.
     */
    private final transient NaruAccessDecision decision;

    public NaruAccessDeniedException(NaruAccessDecision decision) {
        // A null decision still yields a non-null message.
        super(decision == null ? "access denied" : decision.reason());
        this.decision = decision;
    }

    public NaruAccessDecision decision() {
        return decision;
    }
}
