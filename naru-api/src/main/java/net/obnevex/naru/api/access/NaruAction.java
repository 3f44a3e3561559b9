package net.obnevex.naru.api.access;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * The verb being requested against a {@link NaruResource}.
 *
 * <p>Actions come with short aliases ({@code read}/{@code r}), and
 * {@code ANY} matches every action.</p>
 */
public final class NaruAction implements NToElement {

    /**
     * Registry keyed by the lower-cased id and each alias. It must be declared before the
     * constants below, because they register through of() during class initialization. Reads and
     * writes lock the map itself.
     */
    private static final Map<String, NaruAction> KNOWN =
            Collections.synchronizedMap(new LinkedHashMap<String, NaruAction>());

    public static final NaruAction READ = of("read", "r");
    public static final NaruAction WRITE = of("write", "w");
    public static final NaruAction EXECUTE = of("execute", "x");
    public static final NaruAction CALL = of("call");
    public static final NaruAction DELETE = of("delete", "d");
    public static final NaruAction LIST = of("list", "ls");
    public static final NaruAction FETCH = of("fetch");
    public static final NaruAction APPEND = of("append", "a");
    public static final NaruAction CREATE = of("create", "c");
    /** Wildcard: matches every action. */
    public static final NaruAction ANY = of("*");

    private final String id;
    private final List<String> aliases;

    private NaruAction(String id, List<String> aliases) {
        this.id = id;
        this.aliases = aliases == null
                ? Collections.<String>emptyList()
                : Collections.unmodifiableList(aliases);
    }

    public static NaruAction of(String id) {
        return of(id, new String[0]);
    }

    public static NaruAction of(String id, String... aliases) {
        if (NBlankable.isBlank(id)) {
            throw new NIllegalArgumentException(NMsg.ofC("action id must not be blank"));
        }
        String key = id.trim();
        // The lookup ignores case and also finds aliases, so of("R") returns READ. The aliases
        // passed in that call are then ignored.
        NaruAction known = KNOWN.get(key.toLowerCase());
        if (known != null) {
            return known;
        }
        // The stored id keeps the caller's case, trimmed. The aliases are stored as given.
        NaruAction action = new NaruAction(key, Arrays.asList(aliases));
        synchronized (KNOWN) {
            // putIfAbsent keeps the first registration. An alias already taken, such as "r", stays
            // with its earlier action, and this call still returns its own new instance.
            KNOWN.putIfAbsent(key.toLowerCase(), action);
            for (String alias : aliases) {
                if (!NBlankable.isBlank(alias)) {
                    KNOWN.putIfAbsent(alias.toLowerCase(), action);
                }
            }
        }
        return action;
    }

    /** Resolve an action token (id or alias) to an instance; unknown tokens become a new action. */
    public static NaruAction parse(String token) {
        if (NBlankable.isBlank(token)) {
            throw new NIllegalArgumentException(NMsg.ofC("action must not be blank"));
        }
        // Tokens are matched case-insensitively, e.g. "LS" resolves to LIST.
        String key = token.trim().toLowerCase();
        NaruAction known = KNOWN.get(key);
        if (known != null) {
            return known;
        }
        // An unknown token is registered as a new action with no aliases.
        return of(token.trim());
    }

    public String id() {
        return id;
    }

    public List<String> aliases() {
        return aliases;
    }

    public boolean isAny() {
        return "*".equals(id);
    }

    /** Two actions match when this is {@code ANY} or their ids are equal. */
    public boolean matches(NaruAction other) {
        // Only the receiver acts as a wildcard, so READ.matches(ANY) is false. The id comparison
        // is case-sensitive.
        return isAny() || (other != null && id.equals(other.id));
    }

    @Override
    public NElement toElement() {
        return NElement.ofString(id);
    }

    public static NaruAction of(NElement element) {
        if (element == null || element.isNull()) {
            return null;
        }
        String s = element.asStringValue().orNull();
        return s == null ? null : parse(s);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruAction)) {
            return false;
        }
        // Equality is by exact id only; aliases play no part.
        return id.equals(((NaruAction) o).id);
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }

    @Override
    public String toString() {
        return id;
    }
}
