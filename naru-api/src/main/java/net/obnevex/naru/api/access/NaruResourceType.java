/*
 * Names a resource type by a trimmed, non-blank id string, with a set of predefined constants and
 * room for any other id. Instances are not cached, because of(String) creates a new object on
 * every call. Comparisons must therefore use equals, which compares ids, rather than ==. The type
 * serializes to a plain string element and parses back through the same validation.
 */
package net.obnevex.naru.api.access;

import java.util.Objects;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;

/**
 * Type tag of a {@link NaruResource}. Built-in types cover files, directories,
 * URLs, host names, tools, directives, models and more; other types can be
 * created without changing this class (use {@link #of(String)}).
 */
public final class NaruResourceType implements NToElement {

    public static final NaruResourceType FILE = of("file");
    public static final NaruResourceType DIR = of("dir");
    public static final NaruResourceType URL = of("url");
    public static final NaruResourceType HOST = of("host");
    public static final NaruResourceType TOOL = of("tool");
    public static final NaruResourceType DIRECTIVE = of("directive");
    public static final NaruResourceType MODEL = of("model");
    public static final NaruResourceType MCP_TOOL = of("mcp-tool");
    public static final NaruResourceType SHELL = of("shell");
    public static final NaruResourceType PROCESS = of("process");
    public static final NaruResourceType ENV = of("env");
    public static final NaruResourceType TASK = of("task");
    public static final NaruResourceType SESSION = of("session");
    public static final NaruResourceType SKILL = of("skill");
    /**
     * The wildcard id "*"; isAny recognizes it by id, so a "*" parsed from an element also counts.
     */
    public static final NaruResourceType ANY = of("*");

    private final String id;

    private NaruResourceType(String id) {
        this.id = id;
    }

    public static NaruResourceType of(String id) {
        if (NBlankable.isBlank(id)) {
            throw new NIllegalArgumentException(NMsg.ofC("resource type id must not be blank"));
        }
        // Trimming makes " file " equal to FILE.
        return new NaruResourceType(id.trim());
    }

    public String id() {
        return id;
    }

    /** Whether this is the wildcard type {@code *}. */
    public boolean isAny() {
        return "*".equals(id);
    }

    @Override
    public NElement toElement() {
        return NElement.ofString(id);
    }

    public static NaruResourceType of(NElement element) {
        if (element == null || element.isNull()) {
            return null;
        }
        // An element that is not a string gives null, while a blank string throws through
        // of(String).
        String text = element.asStringValue().orNull();
        return (text == null) ? null : of(text);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruResourceType)) {
            return false;
        }
        return id.equals(((NaruResourceType) o).id);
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
