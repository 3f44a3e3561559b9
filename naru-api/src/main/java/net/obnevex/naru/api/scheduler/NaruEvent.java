package net.obnevex.naru.api.scheduler;

import java.util.Map;

/** An entry of the session event log, e.g. "perm.grant" with its payload. */
public record NaruEvent(String name, Map<String, Object> payload) {
}
