package net.obnevex.naru.ext.tools.llamacpp;

import java.util.Collections;
import java.util.List;

import net.obnevex.naru.api.registry.NaruToolset;
import net.obnevex.naru.api.registry.NaruToolsetProvider;
import net.obnevex.nuts.elem.NObjectElement;

public class NaruLlamaCppToolsetProvider implements NaruToolsetProvider {
    @Override
    public String name() {
        return "llamacpp";
    }

    @Override
    public List<String> supportedTypes() {
        return Collections.singletonList("llamacpp");
    }

    /**
     * The config element is ignored, so every toolset gets the same tools and differs only
     * by id.
     */
    @Override
    public NaruToolset createToolset(String id, NObjectElement config) {
        return new NaruLlamaCppToolset(id);
    }
}
