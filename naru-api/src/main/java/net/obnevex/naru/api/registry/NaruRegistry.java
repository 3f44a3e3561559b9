package net.obnevex.naru.api.registry;

import java.util.Map;

import net.obnevex.naru.api.model.NaruModelProvider;
import net.obnevex.nuts.util.NOptional;

/**
 * What a session has loaded: directives, model providers and session extensions.
 */
public interface NaruRegistry {

    /** Visible directives by name; aliases map to the same directive. */
    Map<String, NaruDirective> directives();

    /** By name or alias. */
    NOptional<NaruDirective> findDirective(String name);

    /** By provider id. */
    NOptional<NaruModelProvider> provider(String name);

    /** Adds or replaces the provider of the same name. */
    void registerModelProvider(NaruModelProvider provider);

    /** The session extension of that name, when it is of that type. */
    <T> NOptional<T> extension(String name, Class<T> type);
}
