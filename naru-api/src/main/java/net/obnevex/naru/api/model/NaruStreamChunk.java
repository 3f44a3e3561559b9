/*
 * Read-only view of one streamed output piece: its kind, text, index, provider, how thinking was
 * extracted, and whether it is complete.
 */
package net.obnevex.naru.api.model;

public interface NaruStreamChunk {

    NaruChunkKind kind();

    String text();

    int index();

    String provider();

    NaruThinkingExtraction extraction();

    boolean complete();
}
