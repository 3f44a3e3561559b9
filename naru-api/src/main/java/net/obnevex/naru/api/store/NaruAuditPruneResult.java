/*
 * Totals reported by one audit prune: records and bodies removed, bytes, bodies still referenced,
 * and drops per task.
 */
package net.obnevex.naru.api.store;

import java.util.Map;

public record NaruAuditPruneResult(int removedRecords, int removedBodies, long bytes,
                                   int remainingReferencedBodies, Map<String, Integer> droppedByTask) {
}
