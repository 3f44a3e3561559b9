/*
 * Per-session usage sink that receives token counts and timing for each model call, plus provider
 * rate-limit reports.
 */
package net.obnevex.naru.api.agent;

import net.obnevex.naru.api.model.NaruModelKey;
import net.obnevex.naru.api.model.NaruProviderRateLimitInfo;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.time.NDuration;

/**
 * Session-local usage telemetry sink.
 */
public interface NaruSessionUsageListener {

    /**
     * Reports the task, selected model, prompt, completion, cache-hit and cache-miss tokens, and
     * elapsed time.
     */
    void onModelCall(
            NaruTask task,
            NaruModelKey selectedModel,
            long promptTokens,
            long completionTokens,
            long cacheHitTokens,
            long cacheMissTokens,
            NDuration elapsed
    );

    void onProviderRateLimits(NaruProviderRateLimitInfo rateLimits);
}
