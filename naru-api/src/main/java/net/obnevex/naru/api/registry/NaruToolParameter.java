/*
 * Describes one tool parameter; it can only be created through the string, bool and integer
 * factories, so its type is always one of those three schema names.
 */
package net.obnevex.naru.api.registry;

/**
 * One flat parameter of a function tool; type is the JSON schema type.
 */
public final class NaruToolParameter {

    private final String name;
    private final String description;
    private final String type;
    private final boolean required;

    private NaruToolParameter(String name, String description, String type, boolean required) {
        this.name = name;
        this.description = description;
        this.type = type;
        this.required = required;
    }

    /**
     * A null description is allowed; NaruToolDefinitionFunction writes it as an empty string.
     */
    public static Builder string(String name, String description, boolean required) {
        return new Builder(name, description, "string", required);
    }

    public static Builder bool(String name, String description, boolean required) {
        return new Builder(name, description, "boolean", required);
    }

    public static Builder integer(String name, String description, boolean required) {
        return new Builder(name, description, "integer", required);
    }

    public String name() {
        return name;
    }

    public String description() {
        return description;
    }

    /** "string", "boolean" or "integer". */
    public String type() {
        return type;
    }

    public boolean required() {
        return required;
    }

    public static final class Builder {
        /**
         * The builder holds a finished value from the start, so build returns the same instance on
         * each call and there is nothing to set in between.
         */
        private final NaruToolParameter value;

        private Builder(String name, String description, String type, boolean required) {
            value = new NaruToolParameter(name, description, type, required);
        }

        public NaruToolParameter build() {
            return value;
        }
    }
}
