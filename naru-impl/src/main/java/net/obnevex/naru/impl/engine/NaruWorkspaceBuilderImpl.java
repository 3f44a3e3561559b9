/*
 * Collects extension ids and an optional project directory, then build turns them into a new
 * workspace. Extensions keep the order they were added in, duplicates included, and the workspace
 * constructor drops null entries. Each setter returns the same builder so calls can be chained.
 * Each build call makes a separate workspace from the current state.
 */
package net.obnevex.naru.impl.engine;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;
import java.util.function.Supplier;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruWorkspace;
import net.obnevex.naru.api.agent.NaruWorkspaceBuilder;
import net.obnevex.nuts.artifact.NId;
import net.obnevex.nuts.io.NPath;

public class NaruWorkspaceBuilderImpl implements NaruWorkspaceBuilder {
    private final List<NId> extensions = new ArrayList<>();
    private NPath projectDirectory;

    @Override
    public NaruWorkspaceBuilder importExtension(NId extension) {
        this.extensions.add(extension);
        return this;
    }

    public <T> NaruWorkspaceBuilder configure(Class<T> api, Supplier<T> supplier) {
        return this;
    }

    public <T> NaruWorkspaceBuilder configureSession(Class<T> api, Function<NaruSession, T> supplier) {
        return this;
    }

    @Override
    public NaruWorkspaceBuilder projectDirectory(NPath projectDirectory) {
        this.projectDirectory = projectDirectory;
        return this;
    }

    @Override
    public NaruWorkspace build() {
        // When no project directory was set, the user directory is used, so the workspace always
        // has a directory for its registration and env files.
        return new NaruWorkspaceImpl(extensions.toArray(new NId[0]))
                .projectDirectory(projectDirectory == null ? NPath.ofUserDirectory() : projectDirectory);
    }

    @Override
    public String toString() {
        // When no directory was set, this shows the user.dir system property instead.
        return "NaruWorkspaceBuilder(" + (projectDirectory == null ? System.getProperty("user.dir") : projectDirectory.toString()) + ")";
    }
}
