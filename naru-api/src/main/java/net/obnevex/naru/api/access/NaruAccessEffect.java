package net.obnevex.naru.api.access;

/**
 * The verdict of a permission rule.
 *
 * <ul>
 *   <li>{@link #ALLOW} — the request is permitted.</li>
 *   <li>{@link #DENY} — the request is refused.</li>
 * </ul>
 */
public enum NaruAccessEffect {
    ALLOW,
    DENY;

    /**
     * True only for ALLOW.
     */
    public boolean allows() {
        return this == ALLOW;
    }
}
