package net.obnevex.naru.api.registry;

import java.util.Set;

import net.obnevex.naru.api.model.NaruToolDefinition;
import net.obnevex.naru.api.task.NaruTask;
import net.obnevex.nuts.text.NText;

/**
 * A tool the model may call.
 */
public interface NaruTool {

    String name();

    /** Tag names used by the tag filter and access rules. */
    default Set<String> tags() {
        return Set.of();
    }

    NText getDescription(NaruTask task);

    /** The definition offered to the model. */
    NaruToolDefinition getDefinition(NaruTask task);

    /** Runs the call; the returned text is sent back to the model. */
    String execute(NaruToolCallContext context);

    /** Essential tools are offered whatever the tag filter says. */
    default boolean isEssential() {
        return false;
    }
}
