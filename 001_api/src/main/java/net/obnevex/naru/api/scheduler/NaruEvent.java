package net.obnevex.naru.api.scheduler;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** An entry of the session event log, e.g. "perm.grant" with its payload. */
public record NaruEvent(String name, Map<String, Object> payload) {

    /** The payload is copied, unmodifiable; null gives an empty map. */
    public NaruEvent {
        payload = payload == null ? Map.of() : Collections.unmodifiableMap(new LinkedHashMap<String, Object>(payload));
    }
}
