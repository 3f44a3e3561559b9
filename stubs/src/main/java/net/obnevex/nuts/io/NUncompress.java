// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.io;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;

/** Extracts a .zip or a .tar.gz archive (a zip is told by its first bytes) into a directory. */
public final class NUncompress {
    private NPath source;
    private NPath target;

    public static NUncompress of() {
        return new NUncompress();
    }

    public NUncompress source(NPath source) {
        this.source = source;
        return this;
    }

    public NUncompress target(NPath target) {
        this.target = target;
        return this;
    }

    public NUncompress run() {
        Path root = Paths.get(target.toString()).toAbsolutePath().normalize();
        NPath.io(() -> {
            Files.createDirectories(root);
            try (InputStream in = new BufferedInputStream(source.getInputStream())) {
                in.mark(4);
                int b0 = in.read();
                int b1 = in.read();
                in.reset();
                if (b0 == 'P' && b1 == 'K') {
                    unzip(in, root);
                } else {
                    untar(new GzipCompressorInputStream(in), root);
                }
            }
            return null;
        });
        return this;
    }

    private static void unzip(InputStream in, Path root) throws IOException {
        ZipInputStream zin = new ZipInputStream(in);
        for (ZipEntry e; (e = zin.getNextEntry()) != null; ) {
            Path p = root.resolve(e.getName());
            if (e.isDirectory()) {
                Files.createDirectories(p);
            } else {
                Files.createDirectories(p.getParent());
                Files.copy(zin, p, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    private static void untar(InputStream in, Path root) throws IOException {
        TarArchiveInputStream tin = new TarArchiveInputStream(in);
        for (TarArchiveEntry e; (e = tin.getNextEntry()) != null; ) {
            Path p = root.resolve(e.getName());
            if (e.isDirectory()) {
                Files.createDirectories(p);
                continue;
            }
            Files.createDirectories(p.getParent());
            Files.copy(tin, p, StandardCopyOption.REPLACE_EXISTING);
            if ((e.getMode() & 0100) != 0) {
                p.toFile().setExecutable(true);
            }
        }
    }
}
