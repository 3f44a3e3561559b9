/*
 * Classifies token counts. Every kind consumes context, only output and thinking are billed, and
 * each kind maps to a fixed wire field name.
 */
package net.obnevex.naru.api.model;

public enum NaruTokenKind {

    INPUT,

    OUTPUT,

    THINKING;

    /**
     * All three cases return true, so this currently never excludes a kind.
     */
    public boolean consumesContext() {
        return switch (this) {
            case INPUT, OUTPUT -> true;
            case THINKING -> true;
        };
    }

    public boolean isBilled() {
        return switch (this) {
            case INPUT -> false;
            case OUTPUT, THINKING -> true;
        };
    }

    public String wireName() {
        return switch (this) {
            case INPUT -> "input_tokens";
            case OUTPUT -> "output_tokens";
            case THINKING -> "thinking_tokens";
        };
    }
}
