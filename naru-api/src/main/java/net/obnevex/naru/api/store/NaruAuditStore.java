package net.obnevex.naru.api.store;

import java.time.Instant;
import java.util.List;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.util.NOptional;

/**
 * Audit trail of one session (model requests and responses); bodies are stored once by hash.
 */
public interface NaruAuditStore {

    /** Stores the record with a new id; non-null bodies are stored by reference. */
    void append(NaruAuditRecord record, String requestBody, String responseBody);

    /** Newest first, without bodies; since is inclusive (null for all), limit < 0 for all. */
    List<NaruAuditRecord> listRefs(int limit, Instant since);

    /** As listRefs, with bodies resolved. */
    List<NaruAuditRecord> read(int limit, Instant since);

    NOptional<NElement> resolveBody(String ref);

    /** Size of the stored bodies. */
    long payloadBytes();

    NaruAuditPruneResult prune(NaruAuditRetention retention);
}
