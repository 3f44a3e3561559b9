package net.obnevex.naru.api.agent;

/** Who may see a stored resource; the tree names no value. */
public enum NaruVisibility {
}
