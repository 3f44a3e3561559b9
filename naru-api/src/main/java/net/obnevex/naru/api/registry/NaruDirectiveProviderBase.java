/*
 * Collects the directives a subclass registers, in registration order, and hands them out as a
 * read-only view.
 */
package net.obnevex.naru.api.registry;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A directive provider whose directives are registered by its constructor.
 */
public class NaruDirectiveProviderBase implements NaruDirectiveProvider {

    private final String name;
    /**
     * Duplicates are not checked, so registering the same directive twice lists it twice.
     */
    private final List<NaruDirective> directives = new ArrayList<>();

    public NaruDirectiveProviderBase(String name) {
        this.name = name;
    }

    protected void registerDirective(NaruDirective directive) {
        directives.add(directive);
    }

    @Override
    public String name() {
        return name;
    }

    @Override
    public List<NaruDirective> directives() {
        // The view follows later registrations rather than copying the list.
        return Collections.unmodifiableList(directives);
    }
}
