package net.obnevex.naru.api.registry;

import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;

/**
 * A group of tools opened for a session and closed with it.
 */
public interface NaruToolset {

    String id();

    List<NaruTool> tools();

    default void open(NaruSession session) {
    }

    default void close() {
    }
}
