// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.log;

import net.obnevex.nuts.text.NMsg;

@FunctionalInterface
public interface NLogger {
    void log(NMsg message);
}
