// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.util;

import net.obnevex.nuts.text.NMsg;

public class NException extends RuntimeException {
    public NException(NMsg message) {
        super(message == null ? null : message.toString());
    }
}
