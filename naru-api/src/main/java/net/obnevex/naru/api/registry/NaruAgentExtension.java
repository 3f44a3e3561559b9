/*
 * Named plug-in component with an open hook that receives a workspace; the default hook does
 * nothing.
 */
package net.obnevex.naru.api.registry;

import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.nuts.spi.NComponent;

public interface NaruAgentExtension extends NComponent {

    String name();

    default void open(NaruWorkspace workspace) {}

}
