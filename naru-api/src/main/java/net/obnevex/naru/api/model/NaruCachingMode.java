/*
 * Lists the prompt-caching modes: the two explicit modes count as client-controlled, and only the
 * resource-based mode counts as stateful.
 */
package net.obnevex.naru.api.model;

public enum NaruCachingMode {
    NONE,
    AUTOMATIC_PREFIX,
    EXPLICIT_INLINE,
    EXPLICIT_RESOURCE;
    public boolean isClientControlled() {
        return this == EXPLICIT_INLINE || this == EXPLICIT_RESOURCE;
    }
    public boolean isStateful() {
        return this == EXPLICIT_RESOURCE;
    }
}
