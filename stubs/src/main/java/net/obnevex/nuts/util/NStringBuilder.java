// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

public final class NStringBuilder {
    private final StringBuilder sb = new StringBuilder();

    private NStringBuilder() {
    }

    public static NStringBuilder of() {
        return new NStringBuilder();
    }

    public NStringBuilder println(String line) {
        sb.append(line).append('\n');
        return this;
    }

    @Override
    public String toString() {
        return sb.toString();
    }
}
