// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.artifact;

import java.util.function.Predicate;

public final class NVersionFilter {
    private final Predicate<NVersion> predicate;

    private NVersionFilter(Predicate<NVersion> predicate) {
        this.predicate = predicate;
    }

    public static NVersionFilter ofPredicate(Predicate<NVersion> predicate) {
        return new NVersionFilter(predicate);
    }

    public boolean acceptVersion(NVersion version) {
        return predicate.test(version);
    }
}
