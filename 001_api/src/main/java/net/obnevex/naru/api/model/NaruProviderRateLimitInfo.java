package net.obnevex.naru.api.model;

import java.util.Map;

/**
 * Rate-limit values reported by a provider (for example the x-ratelimit-* headers), by name.
 */
public record NaruProviderRateLimitInfo(String provider, Map<String, String> limits) {
}
