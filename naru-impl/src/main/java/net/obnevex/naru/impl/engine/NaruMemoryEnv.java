package net.obnevex.naru.impl.engine;

import net.obnevex.naru.api.agent.NaruEnv;

/** The workspace agent env: nothing in the tree reads or writes it yet. */
public class NaruMemoryEnv implements NaruEnv {
}
