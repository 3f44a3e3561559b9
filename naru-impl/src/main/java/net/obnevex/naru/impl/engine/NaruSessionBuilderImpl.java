/*
 * Gathers session settings through fluent setters and turns them into a started NaruSessionImpl in
 * build(). The work-strategy setters overwrite one another: task, statements and script set a
 * SCRIPT main task, and interactive sets an INTERACTIVE one, so the last call wins. build() puts
 * the workspace listener ahead of the caller's listeners and resolves the directory. It then logs
 * the banner if asked and starts the session before returning it.
 */
package net.obnevex.naru.impl.engine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.obnevex.naru.api.agent.NaruInteraction;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.agent.NaruSessionBuilder;
import net.obnevex.naru.api.agent.NaruSessionListener;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.registry.NaruToolTag;
import net.obnevex.naru.api.scheduler.NaruTaskMode;
import net.obnevex.naru.api.task.NaruTaskSpec;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

/**
 * Builds and starts a session. The work strategy (task, statements, script, interactive) becomes
 * the session's foreground main task; the workspace tracker is the first listener.
 */
public class NaruSessionBuilderImpl implements NaruSessionBuilder {
    private final NaruWorkspaceImpl workspace;
    private final List<NaruSessionListener> listeners = new ArrayList<>();
    private NaruInteraction interaction;
    /**
     * Null means no main task, so the session starts without running one.
     */
    private NaruTaskSpec mainTask;
    private NaruTaskMode mainMode = NaruTaskMode.SCRIPT;
    private boolean banner;
    /**
     * Console output is on unless configureDefaults(false) is called.
     */
    private boolean defaults = true;
    private NMsg bannerMessage;
    private NPath directory;
    private Predicate<NaruDirective> directiveFilter;
    private Predicate<NaruTool> toolFilter;
    private Predicate<NaruToolTag> tagFilter;

    public NaruSessionBuilderImpl(NaruWorkspaceImpl workspace) {
        this.workspace = workspace;
    }

    @Override
    public NaruSessionBuilder interaction(NaruInteraction interaction) {
        this.interaction = interaction;
        return this;
    }

    @Override
    public NaruSessionBuilder task(NaruTaskSpec task) {
        this.mainTask = task;
        // Resets the mode, so calling interactive() and then task() ends in SCRIPT mode.
        this.mainMode = NaruTaskMode.SCRIPT;
        return this;
    }

    @Override
    public NaruSessionBuilder statements(String... lines) {
        // The lines become the statements of a task named "main".
        return task(NaruTaskSpec.of().name("main").statements(lines));
    }

    @Override
    public NaruSessionBuilder script(InputStream in) {
        // Every line is read as UTF-8, one statement per line, before this returns; closing the
        // reader also closes the given stream. An IOException surfaces unchecked.
        try (BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            return statements(r.lines().toArray(String[]::new));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public NaruSessionBuilder interactive() {
        // A spec with only a name and no statements; the INTERACTIVE mode is what drives it.
        this.mainTask = NaruTaskSpec.of().name("main");
        this.mainMode = NaruTaskMode.INTERACTIVE;
        return this;
    }

    @Override
    public NaruSessionBuilder banner(boolean value) {
        this.banner = value;
        return this;
    }

    /** No effect: the session has no terminal of its own. */
    @Override
    public NaruSessionBuilder richTerm(boolean value) {
        return this;
    }

    @Override
    public NaruSessionBuilder bannerMessage(NMsg message) {
        this.bannerMessage = message;
        return this;
    }

    @Override
    public NMsg bannerMessage() {
        // The default names the implementation version and the directory. It falls back to the
        // workspace default directory the same way build() does.
        return bannerMessage != null ? bannerMessage
                : NMsg.ofC("naru %s - %s", workspace.implVersion().value(), directory == null ? workspace.defaultSessionDirectory() : directory);
    }

    @Override
    public NaruSessionBuilder sessionListener(NaruSessionListener listener) {
        // Null listeners are ignored.
        if (listener != null) listeners.add(listener);
        return this;
    }

    /** With false, a session without interaction prints nothing to the console. */
    @Override
    public NaruSessionBuilder configureDefaults(boolean value) {
        this.defaults = value;
        return this;
    }

    @Override
    public NaruSessionBuilder directory(NPath directory) {
        this.directory = directory;
        return this;
    }

    @Override
    public NaruSessionBuilder directiveFilter(Predicate<NaruDirective> filter) {
        this.directiveFilter = filter;
        return this;
    }

    @Override
    public NaruSessionBuilder toolFilter(Predicate<NaruTool> filter) {
        this.toolFilter = filter;
        return this;
    }

    @Override
    public NaruSessionBuilder tagFilter(Predicate<NaruToolTag> filter) {
        this.tagFilter = filter;
        return this;
    }

    @Override
    public NaruSession build() {
        List<NaruSessionListener> all = new ArrayList<>();
        // The workspace listener goes first, so it sees each event before any caller listener.
        all.add(workspace.sessionListener());
        all.addAll(listeners);
        // The delegate wraps the combined list and becomes the session's first listener.
        NaruSessionImpl s = new NaruSessionImpl(workspace, interaction,
                directory == null ? workspace.defaultSessionDirectory() : directory,
                directiveFilter, toolFilter, tagFilter, defaults, new NaruSessionListenerDelegate(all),
                mainTask, mainMode);
        // The banner is logged before start(), so it comes out ahead of the start events and the
        // main task. It goes to the interaction if there is one, else to the console.
        if (banner) s.log(NaruLogMode.SCRIPT, bannerMessage());
        s.start();
        return s;
    }
}
