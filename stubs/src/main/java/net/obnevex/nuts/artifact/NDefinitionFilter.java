// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.artifact;

/** Filters artifact definitions; here only by version. */
public final class NDefinitionFilter {
    private final NVersionFilter versionFilter;

    private NDefinitionFilter(NVersionFilter versionFilter) {
        this.versionFilter = versionFilter;
    }

    public static NDefinitionFilter ofVersion(NVersionFilter filter) {
        return new NDefinitionFilter(filter);
    }

    public boolean acceptDefinition(NId id) {
        return versionFilter.acceptVersion(id.version());
    }
}
