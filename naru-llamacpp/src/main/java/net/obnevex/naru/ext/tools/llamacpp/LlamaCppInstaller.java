/*
 * Installs llama.cpp by resolving a release and downloading its archive, plus an optional cudart
 * archive, into a per-tag staging directory. Both archives are extracted into one folder, and
 * every extracted file is copied flat into the bin directory. Uninstall first calls
 * LlamaCppProcessManager.stopIfStartedByNaru, then deletes the bin directory, optionally the
 * models directory, and finally the home directory if it is left empty. Both report through an
 * optional logger and return their outcome as a boolean.
 */
package net.obnevex.naru.ext.tools.llamacpp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.function.Consumer;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.command.NExec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.io.NUncompress;
import net.obnevex.nuts.platform.NEnv;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;

/**
 * Downloads, extracts and installs the llama.cpp release archive for the
 * current host into the llama.cpp bin directory.
 */
public final class LlamaCppInstaller {

    private LlamaCppInstaller() {
    }

    public static boolean install(NaruSession session, Consumer<NMsg> logger) {
        LlamaCppRelease release = LlamaCppPlatform.resolve(session, logger);
        // A null release ends the install before any directory is touched.
        if (release == null) {
            return false;
        }
        if (logger != null) {
            logger.accept(NMsg.ofC("Installing llama.cpp %s for %s/%s...",
                    NMsg.ofStyledPrimary1(release.getTag()),
                    NMsg.ofStyledPrimary2(LlamaCppPlatform.osKey()),
                    NMsg.ofStyledPrimary3(LlamaCppPlatform.archKey())));
        }

        NPath home = LlamaCppPaths.home(session);
        NPath staging = home.resolve("tmp").resolve(release.getTag());
        try {
            // Clears leftovers from an earlier attempt with the same tag; any failure here is
            // ignored.
            staging.deleteTree();
        } catch (Exception ignored) {
        }
        staging.mkdirs();

        NPath mainArchive = staging.resolve(release.getAssetName());
        NPath extractDir = staging.resolve("extract");
        extractDir.mkdirs();

        try {
            LlamaCppDownloader.download(release.getAssetUrl(), mainArchive, logger);
            NUncompress.of().source(mainArchive).target(extractDir).run();

            // If a cudart archive is part of the release, extract it on top of the main one.
            if (!NBlankable.isBlank(release.getCudartAssetUrl())) {
                NPath cudartArchive = staging.resolve(release.getCudartAssetName());
                LlamaCppDownloader.download(release.getCudartAssetUrl(), cudartArchive, logger);
                NUncompress.of().source(cudartArchive).target(extractDir).run();
            }

            // This only checks that the extracted files include llama-server. The path of the
            // installed copy comes from LlamaCppPaths afterward.
            NPath server = findServer(extractDir);
            if (server == null) {
                if (logger != null) {
                    logger.accept(NMsg.ofC("Archive did not contain a llama-server executable.").asError());
                }
                return false;
            }

            NPath binDir = LlamaCppPaths.binDir(session);
            // Wipe and recreate the bin dir.
            binDir.deleteTree();
            binDir.mkdirs();

            // Subdirectories are dropped: every regular file lands directly in the bin directory
            // under its own name.
            copyTreeFlattened(extractDir, binDir);

            NPath installedServer = LlamaCppPaths.serverExecutable(session);
            if (!NEnv.of().osFamily().isWindow()) {
                try {
                    // Only the server gets the executable bit here, and a failed chmod does not
                    // fail the install.
                    NExec.ofSystem("chmod", "+x", installedServer.toString()).failFast(false).run();
                } catch (Exception ignored) {
                }
            }

            try {
                // Records the installed tag next to the binaries; a failed write does not fail the
                // install.
                binDir.resolve("llamacpp-release.txt").writeString(release.getTag());
            } catch (Exception ignored) {
            }

            if (logger != null) {
                logger.accept(NMsg.ofC("llama.cpp %s installed to %s",
                        NMsg.ofStyledPrimary1(release.getTag()),
                        NMsg.ofStyledPale(installedServer.toString())));
            }
            return true;
        } catch (Exception e) {
            if (logger != null) {
                logger.accept(NMsg.ofC("llama.cpp installation failed: %s", e.getMessage()).asError());
            }
            return false;
        } finally {
            try {
                // Runs on every path out of the try, including the early false return. Archives
                // are therefore not left behind unless the deletion itself fails, and that failure
                // is ignored.
                staging.deleteTree();
            } catch (Exception ignored) {
            }
        }
    }

    public static boolean uninstall(NaruSession session, boolean purgeModels, Consumer<NMsg> logger) {
        LlamaCppProcessManager.stopIfStartedByNaru();
        NPath home = LlamaCppPaths.home(session);
        NPath binDir = LlamaCppPaths.binDir(session);
        // Becomes true when the bin directory or the models directory existed and was deleted. A
        // missing directory is not an error and leaves it false.
        boolean removed = false;
        try {
            if (binDir.exists()) {
                binDir.deleteTree();
                removed = true;
                if (logger != null) {
                    logger.accept(NMsg.ofC("Removed %s", NMsg.ofStyledPale(binDir.toString())));
                }
            }
        } catch (Exception e) {
            // A failed deletion is only logged, and uninstall still goes on to the models and home
            // cleanup.
            if (logger != null) {
                logger.accept(NMsg.ofC("Could not remove %s: %s", binDir, e.getMessage()));
            }
        }
        if (purgeModels) {
            NPath modelsDir = LlamaCppPaths.modelsDir(session);
            try {
                if (modelsDir.exists()) {
                    modelsDir.deleteTree();
                    removed = true;
                    if (logger != null) {
                        logger.accept(NMsg.ofC("Purged models directory %s", NMsg.ofStyledPale(modelsDir.toString())));
                    }
                }
            } catch (Exception e) {
                if (logger != null) {
                    logger.accept(NMsg.ofC("Could not purge %s: %s", modelsDir, e.getMessage()));
                }
            }
        }
        // Try to clean home if empty.
        try {
            if (home.exists()) {
                List<NPath> children = home.list();
                // A null listing counts as empty. Home is removed only when nothing remains in it,
                // including tmp leftovers or models kept because purge was off.
                if (children == null || children.isEmpty()) {
                    home.delete();
                }
            }
        } catch (Exception ignored) {
        }
        return removed;
    }

    /**
     * Returns the first regular file named llama-server, or llama-server.exe on Windows, in walk
     * order. A null or missing root, or any walk error, gives null.
     */
    static NPath findServer(NPath root) {
        if (root == null || !root.exists()) return null;
        String name = NEnv.of().osFamily().isWindow() ? "llama-server.exe" : "llama-server";
        try {
            for (NPath p : root.walk().toList()) {
                if (p.isRegularFile() && name.equals(p.name())) {
                    return p;
                }
            }
        } catch (Exception ignored) {
        }
        return null;
    }

    static void copyTreeFlattened(NPath src, NPath dst) {
        // Files with the same name in different folders map to one target, and the one visited
        // later is written last. An IOException stops the copy as a RuntimeException, which
        // install turns into false.
        for (NPath p : src.walk().toList()) {
            if (!p.isRegularFile()) continue;
            NPath target = dst.resolve(p.name());
            try (InputStream in = p.getInputStream();
                 OutputStream out = target.getOutputStream()) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
