// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

import net.obnevex.nuts.util.NOptional;

/** Supplies the value of a variable by name; empty when unknown. */
@FunctionalInterface
public interface NExprVarResolver {
    NOptional<Object> resolve(String name);
}
