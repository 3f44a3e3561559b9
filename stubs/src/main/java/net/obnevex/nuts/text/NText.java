// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.text;

public final class NText {
    private final String text;

    private NText(String text) {
        this.text = text == null ? "" : text;
    }

    public static NText ofPlain(String text) {
        return new NText(text);
    }

    public static NText of(String text) {
        return new NText(text);
    }

    @Override
    public String toString() {
        return text;
    }
}
