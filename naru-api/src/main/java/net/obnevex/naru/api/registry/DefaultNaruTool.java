/*
 * Gives tools a fixed name and an ordered, read-only tag set; subclasses still supply the
 * description, the definition and the execution.
 */
package net.obnevex.naru.api.registry;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Base tool holding a name and tags.
 */
public abstract class DefaultNaruTool implements NaruTool {

    private final String name;
    private final Set<String> tags;

    protected DefaultNaruTool(String name, String... tags) {
        this.name = name;
        // Duplicate tags collapse while first-seen order is kept; a null tag element makes List.of
        // throw.
        this.tags = tags == null ? Set.of() : Collections.unmodifiableSet(new LinkedHashSet<>(List.of(tags)));
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public Set<String> tags() {
        return tags;
    }
}
