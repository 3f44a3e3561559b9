// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.artifact;

import java.util.Objects;

/** A version string, compared segment by segment (numbers numerically, qualifiers below releases). */
public final class NVersion implements Comparable<NVersion> {
    private final String value;

    private NVersion(String value) {
        this.value = value == null ? "" : value.trim();
    }

    public static NVersion of(String value) {
        return new NVersion(value);
    }

    public String value() {
        return value;
    }

    public boolean isBlank() {
        return value.isEmpty();
    }

    @Override
    public int compareTo(NVersion o) {
        String[] a = value.split("[.\\-]");
        String[] b = o.value.split("[.\\-]");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            if (i >= a.length) {
                return isNumber(b[i]) ? -1 : 1;
            }
            if (i >= b.length) {
                return isNumber(a[i]) ? 1 : -1;
            }
            int c;
            if (isNumber(a[i]) && isNumber(b[i])) {
                c = new java.math.BigInteger(a[i]).compareTo(new java.math.BigInteger(b[i]));
            } else if (isNumber(a[i]) != isNumber(b[i])) {
                c = isNumber(a[i]) ? 1 : -1;
            } else {
                c = a[i].compareToIgnoreCase(b[i]);
            }
            if (c != 0) {
                return c;
            }
        }
        return 0;
    }

    private static boolean isNumber(String s) {
        return !s.isEmpty() && s.chars().allMatch(Character::isDigit);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NVersion && Objects.equals(((NVersion) o).value, value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
