package net.obnevex.naru.api.registry;

import java.util.List;

/**
 * A fixed list of tools with nothing to open or close.
 */
public class DefaultNaruToolset implements NaruToolset {

    private final String id;
    private final List<NaruTool> tools;

    public DefaultNaruToolset(String id, List<NaruTool> tools) {
        this.id = id;
        this.tools = tools == null ? List.of() : List.copyOf(tools);
    }

    @Override
    public String id() {
        return id;
    }

    @Override
    public List<NaruTool> tools() {
        return tools;
    }
}
