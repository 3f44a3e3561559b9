package net.obnevex.naru.api.store;

import java.util.List;

/**
 * Outcome of saveHistory: message counts and the stored ids in history order.
 */
public record NaruHistorySave(long taskId, int created, int reused, int removed, List<String> ids) {
}
