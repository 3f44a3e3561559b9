/*
 * Predicate over a model key and an optional task, deciding whether a session may use that model.
 * Filters compose with and, or and negate into new lambdas that call the originals lazily, so and
 * and or short-circuit. The static factories build common filters: all or none, by provider id, or
 * local-only. localOnly first asks the session's registered provider whether it is local, and
 * otherwise falls back to a fixed list of provider ids.
 */
package net.obnevex.naru.api.model;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.function.Predicate;

import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.util.NBlankable;

@FunctionalInterface
public interface NaruModelFilter {

    boolean accept(NaruModelKey model, NaruTask task);


    default NaruModelFilter and(NaruModelFilter other) {
        return (m, t) -> this.accept(m, t) && other.accept(m, t);
    }

    default NaruModelFilter or(NaruModelFilter other) {
        return (m, t) -> this.accept(m, t) || other.accept(m, t);
    }

    default NaruModelFilter negate() {
        return (m, t) -> !this.accept(m, t);
    }


    /**
     * Adapts a key-only predicate; the task argument is ignored.
     */
    static NaruModelFilter of(Predicate<NaruModelKey> predicate) {
        return (m, t) -> predicate.test(m);
    }

    static NaruModelFilter allowAll() {
        return (m, t) -> true;
    }

    static NaruModelFilter denyAll() {
        return (m, t) -> false;
    }

    /**
     * Ids are normalized once, when the filter is built. A model with a null key or null provider
     * is always rejected, and an empty or all-blank id list rejects every model. For example,
     * providers(" OpenX ") accepts provider "openx" and "OPENX".
     */
    static NaruModelFilter providers(String... providerIds) {
        Set<String> names = normalized(providerIds);
        return (m, t) -> m != null && m.provider() != null
                && names.contains(m.provider().toLowerCase(Locale.ROOT));
    }

    /**
     * Because providers rejects null keys and null providers, this negation accepts them.
     */
    static NaruModelFilter denyProviders(String... providerIds) {
        return providers(providerIds).negate();
    }

    static NaruModelFilter localOnly() {
        return (m, t) -> {
            if (m == null || m.provider() == null) {
                return false;
            }
            if (t != null) {
                // The registry lookup needs a task to reach its session; with a null task, or a
                // provider that is not registered, the decision falls back to the id-based check
                // below.
                NaruModelProvider p = t.session().registry().provider(m.provider()).orNull();
                if (p != null) {
                    return p.isLocal(t.session());
                }
            }
            return isConventionallyLocal(m.provider());
        };
    }

    /**
     * Matching is case-insensitive: the first id matches as a substring anywhere in the provider
     * id, and the other three must match exactly.
     */
    static boolean isConventionallyLocal(String providerId) {
        if (providerId == null) {
            return false;
        }
        String id = providerId.toLowerCase(Locale.ROOT);
        return id.contains("ollama")
                || id.equals("llamacpp")
                || id.equals("llama-cpp")
                || id.equals("colibri");
    }

    /**
     * Blank ids are dropped, and the rest are trimmed and lowercased, so duplicates that differ
     * only in case or whitespace collapse into one entry.
     */
    private static Set<String> normalized(String... providerIds) {
        Set<String> set = new LinkedHashSet<>();
        if (providerIds != null) {
            for (String id : providerIds) {
                if (!NBlankable.isBlank(id)) {
                    set.add(id.trim().toLowerCase(Locale.ROOT));
                }
            }
        }
        return set;
    }
}
