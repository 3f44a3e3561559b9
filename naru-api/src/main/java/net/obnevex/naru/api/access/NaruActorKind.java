package net.obnevex.naru.api.access;

/** The kind of actor performing an operation (see {@link NaruActor}). */
public enum NaruActorKind {
    /**
     * An actor built without an explicit kind gets one inferred from its principal, with USER as
     * the fallback.
     */
    USER,
    AGENT,
    SYSTEM
}
