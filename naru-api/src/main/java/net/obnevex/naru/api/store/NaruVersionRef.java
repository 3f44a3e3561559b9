package net.obnevex.naru.api.store;

import java.time.Instant;

/**
 * One committed version: sequence number, content hash, creation time, reason, optional label.
 */
public record NaruVersionRef(long seq, String hash, Instant created, String reason, String label, boolean head) {

    public boolean isHead() {
        return head;
    }

    public NaruVersionRef withLabel(String label) {
        return new NaruVersionRef(seq, hash, created, reason, label, head);
    }
}
