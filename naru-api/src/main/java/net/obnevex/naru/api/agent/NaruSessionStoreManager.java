package net.obnevex.naru.api.agent;

import java.util.List;

/**
 * Manages (list/purge/delete) the resources held by one
 * {@code NaruSessionStore}. Backends may leave the optional mutations
 * unsupported.
 */
public interface NaruSessionStoreManager {

    /**
     * Lists the resources held by the store.
     */
    List<NaruResourceInfo> list();

    /**
     * Purge resources previously marked for deletion; returns the number
     * physically removed.
     */
    int purge();

    /**
     * Resolve a user-typed uuid or display name to its canonical uuid; null when
     * unresolved.
     */
    String findByUuidOrName(String uuidOrName);

    /**
     * Permanently delete one resource by UUID.
     */
    boolean delete(String sessionId);

    /**
     * Change the display name of an existing resource. Defaults to
     * {@code false} for backends that do not support renaming.
     */
    default boolean rename(String resourceId, String displayName) {
        // A false return can mean renaming is unsupported or that the resource was not found.
        return false;
    }

    /** Change a resource collaboration visibility; false when unsupported/unresolved. */
    default boolean setVisibility(String resourceId, NaruVisibility visibility) {
        // As with rename, false covers both unsupported backends and unresolved ids.
        return false;
    }
}
