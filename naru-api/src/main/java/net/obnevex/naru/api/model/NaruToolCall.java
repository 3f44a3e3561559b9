/*
 * Holds one tool call the model asked for and converts it to and from the element tree: toElement
 * writes id, name and arguments through elementOf, and of reads them back through valueOf. The two
 * static converters call themselves on map values and list items, so nested arguments survive a
 * round trip. Whole numbers come back as Long and other numbers as Double.
 */
package net.obnevex.naru.api.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.elem.NPairElement;
import net.obnevex.nuts.elem.NToElement;

/**
 * One tool call requested by the model: call id, tool name and parsed arguments.
 */
public final class NaruToolCall implements NToElement {

    private final String id;
    private final String name;
    private final Map<String, Object> arguments;

    public NaruToolCall(String id, String name, Map<String, Object> arguments) {
        this.id = id;
        this.name = name;
        // The map is copied into a LinkedHashMap before being wrapped, so later changes to the
        // caller's map do not reach this call and argument order is kept; null becomes an empty
        // map.
        this.arguments = arguments == null ? Collections.emptyMap()
                : Collections.unmodifiableMap(new LinkedHashMap<>(arguments));
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /** Read-only; values are String, Long, Double, Boolean, List, Map or null. */
    public Map<String, Object> getArguments() {
        return arguments;
    }

    /** {id, name, arguments:{...}}. */
    @Override
    public NElement toElement() {
        NObjectElementBuilder b = NObjectElementBuilder.of();
        // id and name are left out when null, while arguments is always written, as an empty
        // object when there are none.
        if (id != null) {
            b.set("id", id);
        }
        if (name != null) {
            b.set("name", name);
        }
        return b.set("arguments", elementOf(arguments)).build();
    }

    public static NaruToolCall of(NElement e) {
        // Anything that is not an object, including null, yields null rather than a call.
        if (e == null || !e.isAnyObject()) {
            return null;
        }
        NObjectElement o = e.asObject().get();
        // Arguments that are absent or not an object, such as a string or an array, give a null
        // map, so the call ends up with an empty argument map.
        Object args = valueOf(o.get("arguments").orNull());
        @SuppressWarnings("unchecked")
        Map<String, Object> map = args instanceof Map ? (Map<String, Object>) args : null;
        return new NaruToolCall(o.getStringValue("id").orNull(), o.getStringValue("name").orNull(), map);
    }

    static NElement elementOf(Object v) {
        if (v == null) {
            return NElement.ofNull();
        }
        // An element already in tree form is passed through unchanged.
        if (v instanceof NElement e) {
            return e;
        }
        if (v instanceof Map<?, ?> m) {
            NObjectElementBuilder b = NObjectElementBuilder.of();
            // Keys are turned into text with String.valueOf, so a null key becomes the key "null".
            m.forEach((k, x) -> b.set(String.valueOf(k), elementOf(x)));
            return b.build();
        }
        if (v instanceof Iterable<?> it) {
            NArrayElementBuilder b = NArrayElementBuilder.of();
            it.forEach(x -> b.add(elementOf(x)));
            return b.build();
        }
        // Boxed whole numbers are widened to long; any other Number, such as Float or BigDecimal,
        // is written as a double.
        if (v instanceof Integer || v instanceof Long || v instanceof Short || v instanceof Byte) {
            return NElement.ofNumber(((Number) v).longValue());
        }
        if (v instanceof Number n) {
            return NElement.ofNumber(n.doubleValue());
        }
        if (v instanceof Boolean bo) {
            return NElement.ofBoolean(bo);
        }
        // Anything else, for example an enum or a character, is written as its toString text.
        return NElement.ofString(String.valueOf(v));
    }

    /** Inverse of elementOf; a primitive that is not a string is read back from its text. */
    static Object valueOf(NElement e) {
        if (e == null || e.isNull()) {
            return null;
        }
        if (e.isAnyObject()) {
            Map<String, Object> m = new LinkedHashMap<>();
            for (NElement c : e.asObject().get().children()) {
                // Only named pairs are read; other children of an object are skipped.
                if (c.isNamedPair()) {
                    NPairElement p = c.asPair().get();
                    m.put(p.key().asStringValue().orNull(), valueOf(p.value()));
                }
            }
            return m;
        }
        if (e.isAnyArray()) {
            List<Object> l = new ArrayList<>();
            for (NElement c : e.asArray().get()) {
                l.add(valueOf(c));
            }
            return l;
        }
        if (e.isAnyString()) {
            return e.asStringValue().get();
        }
        // Primitives that are not strings are classified from their trimmed text: "true" or
        // "false" gives a Boolean, then Long is tried before Double, so "42" gives Long 42 and
        // "4.5" gives Double 4.5; text that fits neither is returned as is.
        String s = e.toString().trim();
        if (s.equals("true") || s.equals("false")) {
            return Boolean.valueOf(s);
        }
        try {
            return Long.parseLong(s);
        } catch (NumberFormatException ignored) {
        }
        try {
            return Double.parseDouble(s);
        } catch (NumberFormatException ignored) {
        }
        return s;
    }
}
