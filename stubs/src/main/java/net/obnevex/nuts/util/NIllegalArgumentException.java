// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import net.obnevex.nuts.text.NMsg;

public class NIllegalArgumentException extends NException {
    public NIllegalArgumentException(NMsg message) {
        super(message);
    }
}
