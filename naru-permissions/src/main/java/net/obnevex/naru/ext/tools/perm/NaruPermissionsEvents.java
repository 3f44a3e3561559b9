package net.obnevex.naru.ext.tools.perm;

/**
 * Log‑event ids of the permissions runtime.
 */
public final class NaruPermissionsEvents {

    /** A project permission file was found and loaded. */
    public static final String POLICY_LOADED = "perm.policy-loaded";

    /**
     * Event ids share the "perm." prefix. They are plain string identifiers, so renaming one
     * changes what is logged.
     */
    public static final String GRANT = "perm.grant";

    public static final String REVOKE = "perm.revoke";

    public static final String DEFAULT = "perm.default";

    /** An access request was denied. */
    public static final String DENIED = "perm.denied";

    private NaruPermissionsEvents() {
    }
}
