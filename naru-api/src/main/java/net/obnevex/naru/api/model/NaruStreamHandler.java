/*
 * Callback that receives streamed chunks one at a time; by default it never reports itself
 * cancelled.
 */
package net.obnevex.naru.api.model;

public interface NaruStreamHandler {

    void onChunk(NaruStreamChunk chunk);

    default boolean isCancelled() {
        return false;
    }

}
