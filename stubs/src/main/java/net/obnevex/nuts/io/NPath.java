// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Stream;
import net.obnevex.nuts.util.NOptional;

/** A local file-system path over java.nio. */
public final class NPath {
    private final Path path;

    private NPath(Path path) {
        this.path = path;
    }

    public static NPath of(String path) {
        return new NPath(Paths.get(path));
    }

    public static NPath ofUserHome() {
        return of(System.getProperty("user.home"));
    }

    public static NPath ofUserDirectory() {
        return of(System.getProperty("user.dir"));
    }

    /** Creates a new temporary directory. */
    public static NPath ofTempFolder(String prefix) {
        return io(() -> new NPath(Files.createTempDirectory(prefix)));
    }

    public NPath toAbsolute() {
        return new NPath(path.toAbsolutePath());
    }

    public NPath normalize() {
        return new NPath(path.normalize());
    }

    public NPath resolve(String other) {
        return new NPath(path.resolve(other));
    }

    public NPath parent() {
        Path p = path.toAbsolutePath().getParent();
        return p == null ? null : new NPath(p);
    }

    public String name() {
        Path n = path.getFileName();
        return n == null ? "" : n.toString();
    }

    public NOptional<Path> toPath() {
        return NOptional.of(path);
    }

    public boolean exists() {
        return Files.exists(path);
    }

    public boolean isDirectory() {
        return Files.isDirectory(path);
    }

    public boolean isRegularFile() {
        return Files.isRegularFile(path);
    }

    public long contentLength() {
        return io(() -> Files.size(path));
    }

    /** Direct children. */
    public List<NPath> list() {
        return io(() -> {
            try (Stream<Path> s = Files.list(path)) {
                return s.map(NPath::new).toList();
            }
        });
    }

    /** All descendants, this path included. */
    public Stream<NPath> walk() {
        return io(() -> {
            try (Stream<Path> s = Files.walk(path)) {
                return s.map(NPath::new).toList().stream();
            }
        });
    }

    public NPath mkdirs() {
        io(() -> Files.createDirectories(path));
        return this;
    }

    public NPath mkParentDirs() {
        NPath p = parent();
        if (p != null) {
            p.mkdirs();
        }
        return this;
    }

    public NPath delete() {
        io(() -> {
            Files.delete(path);
            return null;
        });
        return this;
    }

    /** Deletes this path and everything under it; does nothing when absent. */
    public NPath deleteTree() {
        if (Files.exists(path, java.nio.file.LinkOption.NOFOLLOW_LINKS)) {
            io(() -> {
                try (Stream<Path> s = Files.walk(path)) {
                    for (Path p : s.sorted(Comparator.reverseOrder()).toList()) {
                        Files.delete(p);
                    }
                }
                return null;
            });
        }
        return this;
    }

    public String readString() {
        return io(() -> Files.readString(path, StandardCharsets.UTF_8));
    }

    public NPath writeString(String text, NPathOption... options) {
        io(() -> Files.writeString(path, text, StandardCharsets.UTF_8));
        return this;
    }

    public InputStream getInputStream() {
        return io(() -> Files.newInputStream(path));
    }

    public OutputStream getOutputStream() {
        return io(() -> Files.newOutputStream(path));
    }

    @Override
    public String toString() {
        return path.toString();
    }

    interface IoCall<T> {
        T call() throws IOException;
    }

    static <T> T io(IoCall<T> call) {
        try {
            return call.call();
        } catch (IOException e) {
            throw new UncheckedIOException(e.getMessage(), e);
        }
    }
}
