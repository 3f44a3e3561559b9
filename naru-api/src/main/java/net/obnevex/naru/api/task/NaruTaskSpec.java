package net.obnevex.naru.api.task;

import java.util.Arrays;
import java.util.List;

/** Description of a task to spawn ({@code NaruSession.newTask}). */
public final class NaruTaskSpec {

    private String name;
    private List<String> statements = List.of();
    private long parentId = -1;
    private String model;

    private NaruTaskSpec() {
    }

    public static NaruTaskSpec of() {
        return new NaruTaskSpec();
    }

    public String name() {
        return name;
    }

    public NaruTaskSpec name(String name) {
        this.name = name;
        return this;
    }

    /** Statements the task runs, in order. */
    public List<String> statements() {
        return statements;
    }

    public NaruTaskSpec statements(String... statements) {
        this.statements = statements == null ? List.of() : List.copyOf(Arrays.asList(statements));
        return this;
    }

    /** The parent task id, negative for a root task. */
    public long parentId() {
        return parentId;
    }

    public NaruTaskSpec parentId(long parentId) {
        this.parentId = parentId;
        return this;
    }

    /** The model to use, or null for the session default. */
    public String model() {
        return model;
    }

    public NaruTaskSpec model(String model) {
        this.model = model;
        return this;
    }
}
