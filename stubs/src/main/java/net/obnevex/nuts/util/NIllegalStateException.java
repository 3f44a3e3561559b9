// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import net.obnevex.nuts.text.NMsg;

public class NIllegalStateException extends NException {
    public NIllegalStateException(NMsg message) {
        super(message);
    }
}
