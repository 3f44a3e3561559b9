package net.obnevex.naru.api.access;

import java.util.List;

import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.io.NPath;

/**
 * Reads and writes the project policy file ({@code .naru/permissions.tson}) of a
 * session. String results are {@code null} on success, else a one-line reason.
 */
public interface NaruPermissionStore {

    /** The store of the session: its session extension named "permissions", or null when absent. */
    static NaruPermissionStore of(NaruSession session) {
        if (session == null || session.registry() == null) {
            return null;
        }
        return session.registry().extension("permissions", NaruPermissionStore.class).orNull();
    }

    String name();

    /** The project policy file, or null when the session has no project directory. */
    NPath projectFile();

    /** The rules of the project file as an editable list; empty when there is no file. */
    List<NaruPermissionRule> readProjectRules();

    /** The default effect of the project file, or {@code fallback} when absent. */
    NaruAccessEffect readProjectDefaultEffect(NaruAccessEffect fallback);

    /** Re-reads the project file into the live policy. */
    String reloadProjectRules();

    /** Writes rules and default effect to the project file; the live policy is untouched. */
    String writeProjectRules(List<NaruPermissionRule> rules, NaruAccessEffect defaultEffect);
}
