// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

public interface NBlankable {
    boolean isBlank();

    static boolean isBlank(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof NBlankable b) {
            return b.isBlank();
        }
        return value.toString().isBlank();
    }
}
