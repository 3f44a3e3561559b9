/*
 * Registers one tool tag, "perm", under the provider name "permissions", so tools that read the
 * access policy, and edit it when granted, can be grouped under it.
 */
package net.obnevex.naru.ext.tools.perm;

import java.util.List;

import net.obnevex.naru.api.registry.DefaultNaruToolTag;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.registry.NaruToolTagProvider;

public class NaruPermToolTagProvider implements NaruToolTagProvider {

    @Override
    public String name() {
        return "permissions";
    }

    @Override
    public List<NaruToolTag> tags() {
        return List.of(
            new DefaultNaruToolTag("perm", "read the access policy and, when granted, add or remove rules")
        );
    }
}
