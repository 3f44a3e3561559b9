/*
 * Describes one configuration key, with a description and an optional list of allowed values, and
 * produces command-line completion candidates for it. Instances are immutable: withValues returns
 * a copy. Equality and hashing use only the key text, so two keys that differ only in description
 * or values are equal and collapse in sets and maps.
 */
package net.obnevex.naru.api.registry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import net.obnevex.nuts.cmdline.NArgCompleteCandidate;

public final class NaruConfigKey {

    private final String key;
    private final String description;
    /**
     * A null list means no value suggestions are offered, while an empty list also yields none; a
     * non-null list is copied and wrapped unmodifiable.
     */
    private final List<String> values;

    public static NaruConfigKey of(String key, String description) {
        return new NaruConfigKey(key, description, null);
    }

    private NaruConfigKey(String key, String description, List<String> values) {
        this.key = Objects.requireNonNull(key, "key");
        this.description = description == null ? "" : description;
        this.values = values == null ? null : Collections.unmodifiableList(new ArrayList<>(values));
    }

    /**
     * A null varargs array becomes an empty list rather than null.
     */
    public NaruConfigKey withValues(String... values) {
        return withValues(values == null ? List.of() : Arrays.asList(values));
    }

    public NaruConfigKey withValues(List<String> values) {
        return new NaruConfigKey(key, description, values);
    }

    public String key() {
        return key;
    }

    public String description() {
        return description;
    }

    public List<String> values() {
        return values;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruConfigKey)) {
            return false;
        }
        NaruConfigKey that = (NaruConfigKey) o;
        return key.equals(that.key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }

    @Override
    public String toString() {
        return key;
    }

    public static void addCandidates(List<NArgCompleteCandidate> out, String current, Collection<NaruConfigKey> keys) {
        for (NaruConfigKey key : keys) {
            addCandidates(out, current, key);
        }
    }

    /**
     * current must be non-null. Once current contains '=', only value completions for this exact
     * key are produced; before that, the key itself and the "key=" form are offered.
     */
    public static void addCandidates(List<NArgCompleteCandidate> out, String current, NaruConfigKey key) {
        String k = key.key();
        String withEq = k + "=";
        if (current.indexOf('=') >= 0) {
            if (!current.startsWith(withEq)) {
                return;
            }
            if (key.values() == null) {
                return;
            }
            // For example, key "model.timeout" with values ["10s","30s"] and current
            // "model.timeout=1" offers only "model.timeout=10s".
            for (String v : key.values()) {
                String candidate = withEq + v;
                if (candidate.startsWith(current)) {
                    out.add(NArgCompleteCandidate.of(candidate, v + " — " + key.description()));
                }
            }
            return;
        }
        // With current "model.t", both "model.timeout" and "model.timeout=" match and are added,
        // so one key can contribute two candidates.
        String annotated = k + " — " + key.description();
        if (k.startsWith(current)) {
            out.add(NArgCompleteCandidate.of(k, annotated));
        }
        if (withEq.startsWith(current)) {
            out.add(NArgCompleteCandidate.of(withEq, k + "= — " + key.description()));
        }
    }
}
