// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.command;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.obnevex.nuts.artifact.NDefinitionFilter;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.artifact.NVersion;
import net.obnevex.nuts.util.NOptional;

/**
 * Searches the versions of one artifact present in the local Maven repository
 * ({@code maven.repo.local} or ~/.m2/repository), highest first.
 */
public final class NSearch {
    private final NId id;
    private final List<NDefinitionFilter> filters = new ArrayList<>();
    private boolean latest;

    private NSearch(NId id) {
        this.id = id;
    }

    public static NSearch of(NId id) {
        return new NSearch(id);
    }

    public NSearch addDefinitionFilter(NDefinitionFilter filter) {
        filters.add(filter);
        return this;
    }

    /** Keeps the highest matching version only. */
    public NSearch latest(boolean latest) {
        this.latest = latest;
        return this;
    }

    public Result getResultIds() {
        String repo = System.getProperty("maven.repo.local");
        Path dir = (repo == null || repo.isBlank() ? Paths.get(System.getProperty("user.home"), ".m2", "repository") : Paths.get(repo))
                .resolve(id.groupId().replace('.', '/')).resolve(id.artifactId());
        List<NId> found = new ArrayList<>();
        if (!id.groupId().isEmpty() && Files.isDirectory(dir)) {
            try (Stream<Path> s = Files.list(dir)) {
                for (Path v : s.toList()) {
                    String version = v.getFileName().toString();
                    NId hit = NId.of(id.shortName() + "#" + version);
                    if (Files.isRegularFile(v.resolve(id.artifactId() + "-" + version + ".pom"))
                            && (id.version().isBlank() || id.version().equals(hit.version()))
                            && filters.stream().allMatch(f -> f.acceptDefinition(hit))) {
                        found.add(hit);
                    }
                }
            } catch (IOException ignored) {
            }
        }
        found.sort(Comparator.comparing(NId::version, Comparator.<NVersion>reverseOrder()));
        return new Result(latest && found.size() > 1 ? found.subList(0, 1) : found, "artifact " + id);
    }

    public static final class Result {
        private final List<NId> ids;
        private final String name;

        Result(List<NId> ids, String name) {
            this.ids = ids;
            this.name = name;
        }

        public NOptional<NId> findFirst() {
            return ids.isEmpty() ? NOptional.ofNamedEmpty(name) : NOptional.of(ids.get(0));
        }
    }
}
