/*
 * Plug-in component that compacts a conversation context from a request into a result, optionally
 * remembering the last result.
 */
package net.obnevex.naru.api.context;

import net.obnevex.nuts.spi.NComponent;

public interface NaruContextCompactor extends NComponent {
    String name();

    NaruCompactionResult compact(NaruCompactionRequest request);

    /**
     * The default keeps nothing and returns null, so callers must handle a null result when an
     * implementation does not track its last compaction.
     */
    default NaruCompactionResult lastResult() {
        return null;
    }
}
