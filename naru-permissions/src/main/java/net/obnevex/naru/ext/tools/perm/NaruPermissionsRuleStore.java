package net.obnevex.naru.ext.tools.perm;

import java.util.ArrayList;
import java.util.List;

import net.obnevex.naru.api.access.NaruAccessEffect;
import net.obnevex.naru.api.access.NaruAccessPolicy;
import net.obnevex.naru.api.access.NaruPermissionRule;
import net.obnevex.naru.api.agent.NaruLogMode;
import net.obnevex.naru.api.agent.NaruSession;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NElementFormatterStyle;
import net.obnevex.nuts.elem.NElementReader;
import net.obnevex.nuts.elem.NElementWriter;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;

/**
 * the rule store for one session, a helper of the permissions extension: it
 * reads and writes the project policy file and saves / restores the
 * session-scoped rules.
 * <p>The project policy file is a TSON object with a {@code defaultEffect}
 * attribute and a {@code rules} array. An invalid / missing file means
 * "no project rules" — never blocks boot.
 */
public class NaruPermissionsRuleStore {
    /**
     * the project policy file, relative to the project directory.
     */
    public static final String PROJECT_FILE = ".naru/permissions.tson";
    /**
     * Fixed at construction; every read and write goes through this session's project dir and
     * policy.
     */
    private final NaruSession session;

    public NaruPermissionsRuleStore(NaruSession session) {
        this.session = session;
    }

    /**
     * the session this store is bound to.
     */
    public NaruSession session() {
        return session;
    }

    // ---- project policy rules --------------------------------------------------

    /**
     * the project policy file for this session: {@code <projectDir>/.naru/permissions.tson}.
     * a session without a project dir has no project file.
     */
    public NPath projectFile() {
        NPath pd = session.projectDir();
        return pd == null ? null : pd.resolve(PROJECT_FILE);
    }

    /**
     * read the project policy file and apply it to the session policy. Rules are
     * tagged {@link NaruPermissionsExtension#SOURCE_PROJECT} so a subsequent
     * reload replaces the previous project rules without touching anything else.
     * Also applies an optional top-level {@code defaultEffect} from the file.
     */
    public void loadProjectRules() {
        NPath file = projectFile();
        NaruAccessPolicy policy = session.accessPolicy();
        // Clear the old project rules first, so rules deleted from the file disappear on reload,
        // and a missing or unreadable file leaves no project rules.
        policy.removeRules(NaruPermissionsExtension.SOURCE_PROJECT);
        if (file == null || !file.isRegularFile()) {
            return;
        }
        NElement root = readRoot(file);
        if (root == null) {
            return;
        }
        for (NaruPermissionRule r : readRules(root)) {
            // tag with the project source so a reload can swap just these.
            policy.putRule(r.source(NaruPermissionsExtension.SOURCE_PROJECT));
        }
        String def = readDefaultEffect(root);
        if (def != null) {
            // Runs after the rules are applied; an unknown value is warned about and leaves the
            // default effect as it was, so an invalid file never blocks boot.
            try {
                policy.defaultEffect(NaruPermissionsUtil.parseEffect(def));
            } catch (RuntimeException e) {
                warn(NMsg.ofC("invalid defaultEffect in %s: %s", file, e.getMessage()));
            }
        }
    }

    /**
     * the project policy file's rules as an editable snapshot; unparseable
     * nodes are skipped, a missing/invalid file yields an empty list.
     */
    public List<NaruPermissionRule> readProjectRules() {
        NPath file = projectFile();
        if (file == null || !file.isRegularFile()) {
            // A new mutable list, so callers can edit the snapshot.
            return new ArrayList<>();
        }
        NElement root = readRoot(file);
        return root == null ? new ArrayList<>() : readRules(root);
    }

    /**
     * the {@code defaultEffect} declared in the project policy file, or the
     * given fallback when the file (or the attribute) is absent or invalid.
     */
    public NaruAccessEffect readProjectDefaultEffect(NaruAccessEffect fallback) {
        NPath file = projectFile();
        if (file == null || !file.isRegularFile()) {
            return fallback;
        }
        NElement root = readRoot(file);
        String def = root == null ? null : readDefaultEffect(root);
        if (def == null) {
            return fallback;
        }
        // Like loadProjectRules, an invalid effect here falls back instead of throwing.
        try {
            return NaruPermissionsUtil.parseEffect(def);
        } catch (RuntimeException e) {
            return fallback;
        }
    }

    /**
     * persist rules (and default effect, ALLOW when {@code null}) to the project
     * policy file, creating its parent directory if needed. Returns {@code null}
     * on success or a one-line error reason (no project dir; write failures).
     */
    public String writeProjectRules(List<NaruPermissionRule> rules, NaruAccessEffect defaultEffect) {
        NPath file = projectFile();
        if (file == null) {
            return "this session has no project directory, so there is no project policy file";
        }
        NObjectElementBuilder root = NObjectElementBuilder.of();
        // Written lower-case, e.g. DENY becomes "deny"; parseEffect upper-cases it again on read.
        root.set("defaultEffect", (defaultEffect == null ? NaruAccessEffect.ALLOW : defaultEffect).name().toLowerCase());
        NArrayElementBuilder elements = NElement.ofArrayBuilder();
        // A null list writes an empty rules array, replacing whatever the file held.
        for (NaruPermissionRule r : rules == null ? List.<NaruPermissionRule>of() : rules) {
            elements.add(r.toElement());
        }
        root.set("rules", elements.build());
        try {
            NPath parent = file.parent();
            // Creates the .naru directory on first write.
            if (parent != null && !parent.isDirectory()) {
                parent.mkdirs();
            }
            NElementWriter.ofTson()
                    .ntf(false)
                    .formatter(NElementFormatterStyle.PRETTY)
                    .write(root.build(), file);
        } catch (Exception e) {
            return "cannot write " + file + ": " + e.getMessage();
        }
        return null;
    }

    /**
     * parse the project policy file into its root element, or warn & return
     * null (a resilience policy shared by the read paths).
     */
    private NElement readRoot(NPath file) {
        try {
            return NElementReader.ofTson().read(file);
        } catch (Exception e) {
            // Parse failures become a warning and a null root, so an invalid file never blocks
            // boot.
            warn(NMsg.ofC("cannot read permission file %s: %s", file, e.getMessage()));
            return null;
        }
    }

    // ---- session-scoped policy state ------------------------------------------
    //
    // Only the session rules (session / spawn sources) and the current default
    // effect are saved with the session state.

    /**
     * the session-scoped rules + default effect, as a root element.
     */
    public NElement saveSessionRules() {
        NaruAccessPolicy policy = session.accessPolicy();
        NObjectElementBuilder root = NObjectElementBuilder.of();
        root.set("defaultEffect", policy.defaultEffect().name().toLowerCase());
        NArrayElementBuilder rules = NElement.ofArrayBuilder();
        // Only session and spawn rules are saved; built-in and project rules are reinstalled from
        // their own sources.
        for (NaruPermissionRule r : policy.rules()) {
            if (isSessionSource(r.source())) {
                rules.add(r.toElement());
            }
        }
        root.set("rules", rules.build());
        return root.build();
    }

    /**
     * restore a saved session state: removes the current session/spawn rules
     * then re-applies the snapshot. A no-op without a saved state.
     */
    public void loadSessionRules(NElement state) {
        if (state == null || !state.isAnyObject()) {
            return;
        }
        NaruAccessPolicy policy = session.accessPolicy();
        // replace the session-scoped rules.
        for (NaruPermissionRule r : new ArrayList<>(policy.rules())) {
            if (isSessionSource(r.source())) {
                policy.removeRule(r.id());
            }
        }
        for (NaruPermissionRule r : readRules(state)) {
            // rules without a session source are tagged as session rules.
            String src = isSessionSource(r.source()) ? r.source() : NaruPermissionsExtension.SOURCE_SESSION;
            policy.putRule(r.source(src));
        }
        String def = readDefaultEffect(state);
        if (def != null) {
            // An unknown value throws from parseEffect after the rules have been restored.
            policy.defaultEffect(NaruPermissionsUtil.parseEffect(def));
        }
    }

    /**
     * whether a rule source denotes a session-scoped rule (session or spawn source).
     */
    static boolean isSessionSource(String source) {
        // "perm:session" and "perm:spawn:12" are true; "perm:project", "core" and null are false.
        return source != null && (source.equals(NaruPermissionsExtension.SOURCE_SESSION)
                || source.startsWith(NaruPermissionsExtension.SOURCE_SPAWN_PREFIX));
    }

    // ---- TSON parsing ----------------------------------------------------------

    /**
     * read the {@code rules} list of a permissions document.
     */
    private static List<NaruPermissionRule> readRules(NElement root) {
        List<NaruPermissionRule> out = new ArrayList<>();
        if (root == null || !root.isAnyObject()) {
            return out;
        }
        NObjectElement o = root.asObject().get();
        NElement rules = o.get("rules").orNull();
        if (rules == null || !rules.isAnyArray()) {
            return out;
        }
        for (NElement c : rules.asArray().get().children()) {
            try {
                NaruPermissionRule r = NaruPermissionRule.of(c);
                if (r == null) {
                    continue;
                }
                if (r.id() == null || r.id().isBlank()) {
                    // Rules without an id get one from the element's hash, e.g. hash 255 gives
                    // "rule-ff".
                    r = r.id("rule-" + Integer.toHexString(c.hashCode()));
                }
                out.add(r);
            } catch (Exception ignored) {
                // skip unreadable rules rather than block the boot.
            }
        }
        return out;
    }

    private static String readDefaultEffect(NElement root) {
        if (root == null || !root.isAnyObject()) {
            return null;
        }
        NObjectElement o = root.asObject().get();
        // Only a string-valued defaultEffect is read; anything else counts as absent.
        return o.getStringValue("defaultEffect").orNull();
    }

    private void warn(NMsg msg) {
        try {
            // Logging failures are swallowed so the read path still returns normally.
            session.log(NaruLogMode.SCRIPT, NMsg.ofC("⚠ permissions: %s", msg));
        } catch (Exception ignored) {
        }
    }
}
