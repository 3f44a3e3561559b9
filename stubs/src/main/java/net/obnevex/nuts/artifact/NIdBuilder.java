// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.artifact;

public final class NIdBuilder {
    private String groupId;
    private String artifactId;
    private NVersion version;

    NIdBuilder(String groupId, String artifactId, NVersion version) {
        this.groupId = groupId;
        this.artifactId = artifactId;
        this.version = version;
    }

    public String groupId() {
        return groupId;
    }

    public NIdBuilder groupId(String groupId) {
        this.groupId = groupId;
        return this;
    }

    public String artifactId() {
        return artifactId;
    }

    public NIdBuilder artifactId(String artifactId) {
        this.artifactId = artifactId;
        return this;
    }

    public NVersion version() {
        return version;
    }

    public String shortName() {
        return build().shortName();
    }

    public NId build() {
        return new NId(groupId, artifactId, version);
    }
}
