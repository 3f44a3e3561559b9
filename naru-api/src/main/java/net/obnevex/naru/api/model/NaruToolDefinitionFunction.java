/*
 * Builds the OpenAI-style function definition from a name, a description and a flat parameter
 * list, turning each parameter into a JSON schema property and collecting the names of the
 * required ones.
 */
package net.obnevex.naru.api.model;

import java.util.List;

import net.obnevex.naru.api.registry.NaruToolParameter;
import net.obnevex.nuts.elem.NArrayElementBuilder;
import net.obnevex.nuts.elem.NElement;
import net.obnevex.nuts.elem.NObjectElementBuilder;
import net.obnevex.nuts.text.NText;

/**
 * A function tool: name, description and flat parameters.
 */
public class NaruToolDefinitionFunction implements NaruToolDefinition {

    private final String name;
    private final NText description;
    private final List<NaruToolParameter> parameters;

    public NaruToolDefinitionFunction(String name, NText description, NaruToolParameter... parameters) {
        this.name = name;
        this.description = description;
        // The varargs array is copied into an immutable list; a null array means no parameters,
        // but a null element in the array makes List.of throw NullPointerException.
        this.parameters = parameters == null ? List.of() : List.of(parameters);
    }

    public String name() {
        return name;
    }

    @Override
    public NElement toElement() {
        NObjectElementBuilder props = NObjectElementBuilder.of();
        NArrayElementBuilder required = NArrayElementBuilder.of();
        for (NaruToolParameter p : parameters) {
            // A missing description is written as an empty string, so each property always has
            // both type and description.
            props.set(p.name(), NObjectElementBuilder.of().set("type", p.type())
                    .set("description", p.description() == null ? "" : p.description()).build());
            if (p.required()) {
                required.add(NElement.ofString(p.name()));
            }
        }
        // required is always present, as an empty array when no parameter is required; with a
        // required path and an optional force it holds just ["path"].
        NElement schema = NObjectElementBuilder.of().set("type", "object")
                .set("properties", props.build()).set("required", required.build()).build();
        return NObjectElementBuilder.of().set("type", "function")
                .set("function", NObjectElementBuilder.of().set("name", name)
                        .set("description", description == null ? "" : description.toString())
                        .set("parameters", schema).build())
                .build();
    }
}
