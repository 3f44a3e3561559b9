/*
 * Lists the lifecycle states a summary can be in.
 */
package net.obnevex.naru.api.model;

public enum NaruSummaryState {
    ACTIVE,
    UNDONE,
    SUPERSEDED
}
