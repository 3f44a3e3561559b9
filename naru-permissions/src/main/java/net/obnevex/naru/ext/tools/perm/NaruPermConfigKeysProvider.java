/*
 * Advertises the session configuration keys of the permissions module under the provider name
 * "permissions". Each key has a description and its allowed values: whether rules are loaded and
 * persisted, the fallback effect, and whether the built-in defaults are installed. The session
 * argument is not consulted, so every session gets the same three keys.
 */
package net.obnevex.naru.ext.tools.perm;

import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.registry.NaruConfigKey;
import net.obnevex.naru.api.registry.NaruConfigKeyProvider;

public class NaruPermConfigKeysProvider implements NaruConfigKeyProvider {

    @Override
    public String name() {
        return "permissions";
    }

    @Override
    public List<NaruConfigKey> configKeys(NaruSession session) {
        return List.of(
            NaruConfigKey.of("naru.perm.enabled", "load and persist access-control rules for this session")
                .withValues("true", "false"),
            NaruConfigKey.of("naru.perm.defaultEffect",
                    "fallback effect when no rule matches (a project permission file overrides it)")
                .withValues("allow", "deny"),
            NaruConfigKey.of("naru.perm.builtins",
                    "install the built-in safe defaults (an agent may not edit policy or read secrets)")
                .withValues("true", "false")
        );
    }
}
