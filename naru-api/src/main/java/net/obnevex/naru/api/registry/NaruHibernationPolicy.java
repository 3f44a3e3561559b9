/*
 * Names two hibernation policies.
 */
package net.obnevex.naru.api.registry;

public enum NaruHibernationPolicy {
    PINS,
    RESTARTABLE
}
