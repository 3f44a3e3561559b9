// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.artifact;

/** Artifact coordinates: {@code group:artifact}, with an optional {@code #version} or {@code :version}. */
public final class NId {
    private final String groupId;
    private final String artifactId;
    private final NVersion version;

    NId(String groupId, String artifactId, NVersion version) {
        this.groupId = groupId == null ? "" : groupId.trim();
        this.artifactId = artifactId == null ? "" : artifactId.trim();
        this.version = version == null ? NVersion.of("") : version;
    }

    /** Parses {@code g:a#v}, {@code g:a:v}, {@code g:a} or a bare artifact id. */
    public static NId of(String id) {
        String s = id.trim();
        String v = "";
        int hash = s.indexOf('#');
        if (hash >= 0) {
            v = s.substring(hash + 1);
            s = s.substring(0, hash);
        }
        String[] parts = s.split(":", -1);
        if (parts.length == 1) {
            return new NId("", parts[0], NVersion.of(v));
        }
        return new NId(parts[0], parts[1], NVersion.of(parts.length > 2 ? parts[2] : v));
    }

    public static NId of(String groupId, String artifactId) {
        return new NId(groupId, artifactId, null);
    }

    public String groupId() {
        return groupId;
    }

    public String artifactId() {
        return artifactId;
    }

    public NVersion version() {
        return version;
    }

    public String shortName() {
        return groupId.isEmpty() ? artifactId : groupId + ":" + artifactId;
    }

    public NIdBuilder builder() {
        return new NIdBuilder(groupId, artifactId, version);
    }

    @Override
    public String toString() {
        return version.isBlank() ? shortName() : shortName() + "#" + version;
    }
}
