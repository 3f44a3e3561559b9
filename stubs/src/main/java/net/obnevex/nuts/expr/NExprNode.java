// Stand-in for the outside library net.obnevex.nuts: only what this project calls.
package net.obnevex.nuts.expr;

/** A parsed expression; nothing in this tree looks inside it. */
public final class NExprNode {
    NExprNode() {
    }
}
