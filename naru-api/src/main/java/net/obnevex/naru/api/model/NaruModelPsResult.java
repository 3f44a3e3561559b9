package net.obnevex.naru.api.model;

import java.time.Instant;

/**
 * A model currently loaded by a provider, with its memory use in bytes (0 when unknown).
 */
public class NaruModelPsResult {

    private final NaruModelKey model;
    private final long size;
    private final long sizeVram;

    /** expiresAt (when the provider unloads it) is not kept: nothing reads it. */
    public NaruModelPsResult(NaruModelKey model, long size, Instant expiresAt, long sizeVram) {
        this.model = model;
        this.size = size;
        this.sizeVram = sizeVram;
    }

    public NaruModelKey getModel() {
        return model;
    }

    public long getSize() {
        return size;
    }

    public long getSizeVram() {
        return sizeVram;
    }
}
