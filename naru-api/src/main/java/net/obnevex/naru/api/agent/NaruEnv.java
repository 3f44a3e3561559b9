package net.obnevex.naru.api.agent;

/** A key/value environment (the project env or the agent env of a workspace). */
public interface NaruEnv {
}
