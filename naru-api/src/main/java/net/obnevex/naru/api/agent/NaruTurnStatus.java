/*
 * Terminal states a turn result can report through its status field.
 */
package net.obnevex.naru.api.agent;

public enum NaruTurnStatus {
    HIBERNATED,
    COMPLETED,
    INTERRUPTED,
    FAILED
}
