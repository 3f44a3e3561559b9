package net.obnevex.naru.api.model;

/**
 * Wire protocol bound to one model: performs the calls.
 */
@FunctionalInterface
public interface NaruModelProtocol {

    /**
     * Runs one call and blocks until it ends. THINKING and ANSWER chunks go to handler (may be
     * null) as they arrive; the call stops early when handler.isCancelled() or the thread is
     * interrupted. Failures are thrown as unchecked exceptions.
     */
    NaruModelResponse chat(NaruModelRequest request, NaruStreamHandler handler);
}
