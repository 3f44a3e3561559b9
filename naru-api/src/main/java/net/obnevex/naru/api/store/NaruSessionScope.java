/*
 * The two scopes a session can be stored under.
 */
package net.obnevex.naru.api.store;

public enum NaruSessionScope {
    PUBLIC,
    PRIVATE
}
