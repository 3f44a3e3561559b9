package net.obnevex.naru.api.store;

import java.time.Duration;
import java.time.Instant;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * What audit pruning keeps: at most maxRecordsPerTask per task (negative for no cap), overridden
 * per task id by maxRecordsForTask, and only records younger than maxAge (null for any age).
 */
public record NaruAuditRetention(int maxRecordsPerTask, Map<Long, Integer> maxRecordsForTask, Duration maxAge) {

    public NaruAuditRetention {
        maxRecordsForTask = Collections.unmodifiableMap(maxRecordsForTask == null ? new HashMap<>() : new HashMap<>(maxRecordsForTask));
    }

    /** A record without timestamp is kept. */
    public boolean keeps(Instant timestamp) {
        return maxAge == null || timestamp == null || !timestamp.isBefore(Instant.now().minus(maxAge));
    }
}
