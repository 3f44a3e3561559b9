// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

public interface NBlankable {
    static boolean isBlank(Object value) {
        return value == null || value.toString().isBlank();
    }
}
