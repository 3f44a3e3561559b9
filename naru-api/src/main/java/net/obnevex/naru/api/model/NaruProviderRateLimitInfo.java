package net.obnevex.naru.api.model;

/**
 * Rate-limit values reported by a provider (for example the x-ratelimit-* headers); no provider
 * of this tree reports any.
 */
public final class NaruProviderRateLimitInfo {
}
