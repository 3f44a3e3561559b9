/*
 * Component that supplies configuration keys for a given session.
 */
package net.obnevex.naru.api.registry;

import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.spi.NComponent;

public interface NaruConfigKeyProvider extends NComponent {

    String name();

    List<NaruConfigKey> configKeys(NaruSession session);
}
