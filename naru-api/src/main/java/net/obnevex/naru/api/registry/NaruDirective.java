package net.obnevex.naru.api.registry;

import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.naru.api.routine.NaruStmtResult;
import net.obnevex.nuts.cmdline.NArgCompletePosition;
import net.obnevex.nuts.cmdline.NArgCompleteResult;
import net.obnevex.nuts.cmdline.NCmdLine;

/**
 * A "/name args..." command run by the engine.
 */
public interface NaruDirective {

    String name();

    /** Other names the directive answers to. */
    default List<String> aliases() {
        return List.of();
    }

    String getDescription();

    /** Runs "/name rest..."; cmdLine holds the words after the name. */
    NaruStmtResult execute(NaruDirectiveCallContext context, NCmdLine cmdLine);

    /** Completion of a directive line; null means none (callers fall back to file names). */
    default NArgCompleteResult resolveCandidates(NCmdLine cmdLine, NArgCompletePosition position, NaruSession session) {
        return null;
    }
}
