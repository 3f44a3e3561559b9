package net.obnevex.naru.impl.engine;

import java.util.List;

import net.obnevex.naru.api.model.NaruModelConfig;
import net.obnevex.naru.api.model.NaruModelRequest;
import net.obnevex.naru.api.model.NaruModelResponse;
import net.obnevex.naru.api.registry.NaruDirective;
import net.obnevex.naru.api.registry.NaruTool;
import net.obnevex.naru.api.task.NaruTask;

/** The model turn (placeholder until its own body is written). */
public final class NaruModelTurn {

    private NaruModelTurn() {
    }

    public static void runPrompt(NaruTask task, String prompt) {
        throw new UnsupportedOperationException("model turn not available");
    }

    public static NaruModelResponse chat(NaruTask task, NaruModelConfig model, NaruModelRequest request) {
        throw new UnsupportedOperationException("model turn not available");
    }

    public static List<NaruDirective> builtinDirectives() {
        return List.of();
    }

    public static List<NaruTool> builtinTools() {
        return List.of();
    }
}
