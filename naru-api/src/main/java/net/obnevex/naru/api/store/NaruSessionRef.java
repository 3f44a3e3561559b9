package net.obnevex.naru.api.store;

import java.time.Instant;

/**
 * A stored session as listed.
 */
public record NaruSessionRef(String uuid, String name, NaruSessionScope scope, Instant creationInstant,
                             Instant modificationInstant, int taskCount, int messageCount) {
}
