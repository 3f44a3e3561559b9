package net.obnevex.naru.api.store;

/**
 * The stored session version is not the expected one.
 */
public class NaruSessionConflictException extends RuntimeException {

    public NaruSessionConflictException(String uuid, long expectedVersion, long actualVersion) {
        super("session " + uuid + " changed: expected version " + expectedVersion + " but found " + actualVersion);
    }
}
