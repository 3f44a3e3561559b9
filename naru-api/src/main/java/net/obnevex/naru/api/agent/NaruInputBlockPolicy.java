/*
 * Values accepted by the session builder's onInputBlock: wait or checkpoint.
 */
package net.obnevex.naru.api.agent;

public enum NaruInputBlockPolicy {
    BLOCK,
    HIBERNATE
}
