/*
 * A tool that returns a file's text. The path is resolved against the project directory, or the
 * working directory when there is none. It is refused if it leaves that root, then checked as a
 * READ with the access guard. Every failure is returned to the model as text rather than thrown.
 */
package net.obnevex.naru.impl.tools;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import net.obnevex.naru.api.access.NaruAccessDecision;
import net.obnevex.naru.api.access.NaruAccessGuard;
import net.obnevex.naru.api.access.NaruAction;
import net.obnevex.naru.api.access.NaruResource;
import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.model.NaruToolDefinitionFunction;
import net.obnevex.naru.api.registry.DefaultNaruTool;
import net.obnevex.naru.api.registry.NaruToolCallContext;
import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NText;
import net.obnevex.nuts.util.NBlankable;

/**
 * {@code file_read(path)}: the text of a file under the project, checked as a FILE READ.
 */
public class FileReadTool extends DefaultNaruTool {

    public FileReadTool() {
        super("file_read");
    }

    @Override
    public NText getDescription(NaruTask task) {
        return NText.ofPlain("Reads a text file of the project and returns its content.");
    }

    @Override
    public NaruToolDefinition getDefinition(NaruTask task) {
        return new NaruToolDefinitionFunction(name(), getDescription(task),
                NaruToolParameter.string("path", "File path, relative to the project directory.", true).build());
    }

    @Override
    public String execute(NaruToolCallContext context) {
        String p = context.stringArg("path").orNull();
        if (NBlankable.isBlank(p)) {
            return "ERROR: 'path' is required";
        }
        NaruTask task = context.task();
        // Without a project directory, paths are read relative to the session's working directory.
        NPath dir = task.projectDir() != null ? task.projectDir() : task.workingDir();
        Path root = Paths.get(dir.toString()).toAbsolutePath().normalize();
        // normalize() removes "..", so "../x" lands outside root and is refused below; an absolute
        // path resolves to itself and must also lie under root.
        Path file = root.resolve(p.trim()).normalize();
        if (!file.startsWith(root)) {
            return "ERROR: " + p + " is outside the project " + root;
        }
        // The resource carries the absolute path together with its path relative to root.
        NaruResource res = NaruResource.file(NPath.of(file.toString()), root.relativize(file).toString());
        NaruAccessDecision d = NaruAccessGuard.check(task, res, NaruAction.READ);
        if (!d.allowed()) {
            return NaruAccessGuard.denyMessage(task, res, NaruAction.READ, d);
        }
        // Checked after the access check; a directory also gives "no such file".
        if (!Files.isRegularFile(file)) {
            return "ERROR: no such file: " + p;
        }
        try {
            return Files.readString(file);
        } catch (IOException e) {
            return "ERROR: cannot read " + p + ": " + e.getMessage();
        }
    }
}
