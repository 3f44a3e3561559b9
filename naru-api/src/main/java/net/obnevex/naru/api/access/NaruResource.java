/*
 * Represents an immutable, typed target of an access check and converts it to and from the element
 * tree. Each factory picks a NaruResourceType, derives a locator and optional attributes, and
 * passes them to the single private constructor. That constructor rejects a null type or a blank
 * locator and freezes an ordered copy of the attributes. The with-methods build new instances
 * through the same constructor, so every instance passes the same checks. toElement and
 * of(NElement) form a pair in which attribute values are written as strings and read back as
 * strings, while equality and hashing look only at type and locator.
 */
package net.obnevex.naru.api.access;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NToElement;
import net.obnevex.nuts.io.NPath;
import net.obnevex.nuts.text.NMsg;
import net.obnevex.nuts.util.NBlankable;
import net.obnevex.nuts.util.NIllegalArgumentException;
import net.obnevex.nuts.util.NOptional;

/**
 * A target that a policy guards: a file, a directory, a URL, a tool, a shell
 * command, etc. Resources are addressed by a type and a locator plus optional
 * type-specific attributes.
 *
 * <p>NaruResource is a value object. Construct via the typed factory methods
 * ({@link #file(NPath, String)}, {@link #url(String)}, {@link #tool(String, Set)}, ...).</p>
 */
public final class NaruResource implements NToElement {

    private final NaruResourceType type;
    private final String locator;
    private final String scope;
    /**
     * Unmodifiable and in insertion order; values may be null, for example the provider of a model
     * resource created with a null provider.
     */
    private final Map<String, Object> attributes;

    private NaruResource(NaruResourceType type, String locator, String scope,
                         Map<String, Object> attributes) {
        if (type == null) {
            throw new NIllegalArgumentException(NMsg.ofC("resource type must not be null"));
        }
        if (NBlankable.isBlank(locator)) {
            throw new NIllegalArgumentException(NMsg.ofC("resource locator must not be blank"));
        }
        this.type = type;
        this.locator = locator;
        this.scope = scope;
        // Copying into a LinkedHashMap keeps the caller's iteration order and detaches the stored
        // map from later changes to the caller's map; the values themselves are shared, not
        // copied.
        this.attributes = (attributes == null)
                ? Collections.<String, Object>emptyMap()
                : Collections.<String, Object>unmodifiableMap(new LinkedHashMap<String, Object>(attributes));
    }

    // ---- factories ----

    public static NaruResource of(NaruResourceType type, String locator) {
        return new NaruResource(type, locator, null, null);
    }

    public static NaruResource file(NPath path, String projectRel) {
        // A null path gives a null locator, which the constructor rejects, so a path is
        // effectively required; projectRel becomes the scope.
        String loc = (path == null) ? null : path.toString();
        return new NaruResource(NaruResourceType.FILE, loc, projectRel, null);
    }

    public static NaruResource dir(NPath path, String projectRel) {
        String loc = (path == null) ? null : path.toString();
        return new NaruResource(NaruResourceType.DIR, loc, projectRel, null);
    }

    public static NaruResource tool(String toolName, Set<String> toolTags) {
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        // A null or empty tag set adds no attribute, so such a tool serializes without an
        // attributes object.
        if (toolTags != null && !toolTags.isEmpty()) {
            attrs.put("tags", toolTags);
        }
        return new NaruResource(NaruResourceType.TOOL, toolName, null, attrs);
    }

    public static NaruResource directive(String directiveName) {
        return new NaruResource(NaruResourceType.DIRECTIVE, directiveName, null, null);
    }

    public static NaruResource url(String url) {
        return new NaruResource(NaruResourceType.URL, url, null, null);
    }

    public static NaruResource model(String provider, String model) {
        // Example: provider "p" and model "m" give locator "p/m"; a null provider gives just "m",
        // but the provider key is still stored with a null value, and a null model with a null
        // provider fails as a blank locator.
        String loc = (provider == null) ? model : (provider + "/" + model);
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        attrs.put("provider", provider);
        attrs.put("model", model);
        return new NaruResource(NaruResourceType.MODEL, loc, null, attrs);
    }

    public static NaruResource shell(String command) {
        return new NaruResource(NaruResourceType.SHELL, command, null, null);
    }

    // ---- accessors ----

    public NaruResourceType type() {
        return type;
    }

    public String locator() {
        return locator;
    }

    public NOptional<String> scope() {
        return NOptional.ofNullable(scope);
    }

    public Map<String, Object> attributes() {
        return attributes;
    }

    public NOptional<Object> attribute(String name) {
        // An absent key and a key mapped to null both give an empty optional.
        return NOptional.ofNullable(attributes.get(name));
    }

    /** Returns a copy of this resource with the given attribute set, or removed when the value is null. */
    public NaruResource withAttribute(String name, Object value) {
        // Starts from a mutable copy because the stored map is unmodifiable; the result goes
        // through the constructor again, so validation still applies.
        Map<String, Object> attrs = new LinkedHashMap<String, Object>(attributes);
        if (value == null) {
            attrs.remove(name);
        } else {
            attrs.put(name, value);
        }
        return new NaruResource(type, locator, scope, attrs);
    }

    /** Returns a copy with the scope set. */
    public NaruResource withScope(String scope) {
        return new NaruResource(type, locator, scope, attributes);
    }

    // ---- NToElement ----

    @Override
    public NElement toElement() {
        NObjectElementBuilder builder = NObjectElementBuilder.of();
        builder.set("type", type.id());
        builder.set("locator", locator);
        if (scope != null) {
            builder.set("scope", scope);
        }
        if (!attributes.isEmpty()) {
            NObjectElementBuilder attrsBuilder = NObjectElementBuilder.of();
            for (Map.Entry<String, Object> e : attributes.entrySet()) {
                Object v = e.getValue();
                // Each non-null value is stored through String.valueOf, so a tag Set becomes its
                // string form and of(NElement) later reads it back as a String rather than a Set.
                attrsBuilder.set(e.getKey(), v == null ? null
                        : NElement.ofString(String.valueOf(v)));
            }
            builder.set("attributes", attrsBuilder.build());
        }
        return builder.build();
    }

    public static NaruResource of(NElement element) {
        // Absent or null input gives null rather than an error; any other non-object element
        // throws.
        if (element == null || element.isNull()) {
            return null;
        }
        if (!element.isAnyObject()) {
            throw new NIllegalArgumentException(NMsg.ofC("resource must be an object, got %s", element));
        }
        NObjectElement obj = element.asObject().get();
        // A missing type reaches NaruResourceType.of(null) and fails as blank; a missing locator
        // fails in the constructor.
        NaruResourceType type = NaruResourceType.of(obj.getStringValue("type").orNull());
        String locator = obj.getStringValue("locator").orNull();
        String scope = obj.getStringValue("scope").orNull();
        Map<String, Object> attrs = new LinkedHashMap<String, Object>();
        NElement attrsElement = obj.get("attributes").orNull();
        if (attrsElement != null && attrsElement.isAnyObject()) {
            NObjectElement attrsObj = attrsElement.asObject().get();
            for (NElement child : attrsObj.children()) {
                // Children that are not named pairs, and pairs whose key is not a string, are
                // skipped; a value that is not a string is stored as null.
                if (child.isNamedPair()) {
                    NPairElement pair = child.asPair().get();
                    String k = pair.key().asStringValue().orNull();
                    String v = pair.value().asStringValue().orNull();
                    if (k != null) {
                        attrs.put(k, v);
                    }
                }
            }
        }
        return new NaruResource(type, locator, scope, attrs);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof NaruResource)) {
            return false;
        }
        NaruResource other = (NaruResource) o;
        // Scope and attributes are ignored, so two file resources with the same path but different
        // scopes are equal; hashCode uses the same two fields to stay consistent with this.
        return type.equals(other.type) && locator.equals(other.locator);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, locator);
    }

    @Override
    public String toString() {
        // Example: a shell resource for the command ls prints "shell ls".
        return type.id() + " " + locator;
    }
}
