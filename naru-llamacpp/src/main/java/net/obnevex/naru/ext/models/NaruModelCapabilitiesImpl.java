package net.obnevex.naru.ext.models;

import net.obnevex.naru.api.model.NaruCachingMode;
import net.obnevex.naru.api.model.NaruModelCapabilities;

/**
 * Plain value implementation of {@link NaruModelCapabilities}.
 */
public record NaruModelCapabilitiesImpl(boolean supportsVision, boolean supportsTools, boolean supportsThinking,
                                        boolean supportsJsonMode, long contextLength,
                                        NaruCachingMode cachingMode) implements NaruModelCapabilities {
}
