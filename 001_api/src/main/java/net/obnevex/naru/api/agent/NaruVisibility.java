package net.obnevex.naru.api.agent;

/** Who may see a stored resource. */
public enum NaruVisibility {
    PRIVATE,
    PUBLIC
}
