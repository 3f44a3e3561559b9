package net.obnevex.naru.api.store;

import java.time.Instant;

/**
 * Decides which versions gc keeps.
 */
@FunctionalInterface
public interface NaruVersionPolicy {

    boolean protects(NaruVersionRef version, long headSeq, Instant now);
}
